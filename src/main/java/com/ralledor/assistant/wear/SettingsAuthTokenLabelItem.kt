/*
 * Shows the auth token label as a small gray caption in a Wear scaling list. Content must be
 * called inside a ScalingLazyListItemScope, and the text is looked up through the Context passed
 * in.
 */
package com.ralledor.assistant.wear

import android.content.Context
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.wear.compose.foundation.lazy.ScalingLazyListItemScope
import androidx.wear.compose.material.MaterialTheme
import androidx.wear.compose.material.Text

class SettingsAuthTokenLabelItem(
    private val context: Context
) {
    @Composable
    fun ScalingLazyListItemScope.Content() {
        // This lookup runs each time Content composes, so the label follows the locale of that
        // Context.
        val authTokenLabel = context.getString(R.string.auth_token_label)
        Text(
            text = authTokenLabel,
            modifier = Modifier
                .padding(top = 2.dp),
            color = Color.Gray,
            style = MaterialTheme.typography.caption2
        )
    }
}
