/*
 * Shows the speech language label as a small gray caption in a Wear scaling list. The caption is
 * styled the same way as the auth token label, and the text comes from string resources through
 * the Context passed in.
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

class SettingsSpeechLanguageLabelItem(
    private val context: Context
) {
    @Composable
    fun ScalingLazyListItemScope.Content() {
        // This lookup runs each time Content composes, so the text follows the configuration of
        // that Context.
        val speechLanguageLabel = context.getString(R.string.speech_language_label)
        Text(
            text = speechLanguageLabel,
            modifier = Modifier
                .padding(top = 2.dp),
            color = Color.Gray,
            style = MaterialTheme.typography.caption2
        )
    }
}
