/*
 * Shows a single-line field for a URL inside a Box styled by the caller, bound both ways to the
 * caller's MutableState. Unlike the token field, it shows the text unmasked, uses a URI keyboard
 * and offers Next instead of Done.
 */
package com.ralledor.assistant.wear

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.wear.compose.foundation.lazy.ScalingLazyListItemScope

class SettingsUrlFieldItem(
    private val inputBoxModifier: Modifier,
    private val inputTextStyle: TextStyle,
    private val urlText: MutableState<String>
) {
    @Composable
    fun ScalingLazyListItemScope.Content() {
        Box(modifier = inputBoxModifier, contentAlignment = Alignment.TopStart) {
            BasicTextField(
                value = urlText.value,
                onValueChange = { urlText.value = it },
                modifier = Modifier.fillMaxWidth(),
                textStyle = inputTextStyle,
                singleLine = true,
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Uri,
                    imeAction = ImeAction.Next
                ),
                cursorBrush = SolidColor(Color.White)
            )
        }
    }
}
