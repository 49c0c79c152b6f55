/*
 * Shows a single-line masked field for entering the auth token, inside a Box whose look is set by
 * the caller's modifier. The field reads from and writes to a MutableState that the caller owns.
 * The token text is therefore held by whoever created that state, not by this item.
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
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.wear.compose.foundation.lazy.ScalingLazyListItemScope

class SettingsTokenFieldItem(
    private val inputBoxModifier: Modifier,
    private val inputTextStyle: TextStyle,
    private val tokenText: MutableState<String>
) {
    @Composable
    fun ScalingLazyListItemScope.Content() {
        Box(modifier = inputBoxModifier, contentAlignment = Alignment.TopStart) {
            BasicTextField(
                value = tokenText.value,
                onValueChange = { tokenText.value = it },
                modifier = Modifier.fillMaxWidth(),
                textStyle = inputTextStyle,
                singleLine = true,
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Password,
                    imeAction = ImeAction.Done
                ),
                cursorBrush = SolidColor(Color.White),
                visualTransformation = PasswordVisualTransformation()
            )
        }
    }
}
