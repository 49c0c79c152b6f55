/*
 * Draws a Wear OS chat page as one stateless composable. The history, error text, typed text and
 * keyboard flag all come in as parameters, and every user action goes back out through a callback,
 * so the caller owns all changing state. From top to bottom the page shows a title, then either an
 * empty-state hint or a scrollable list of exchanges, then an optional error line, then a bottom
 * area. That bottom area switches on showKeyboard between a text field with send and back actions
 * and a row with write and back actions. A launched effect moves focus so that the text field or
 * the list receives input, and ChatBubble draws each history entry as the user's line followed by
 * the reply.
 */
package com.ralledor.assistant.wear

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.focusTarget
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.rotary.onRotaryScrollEvent
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.wear.compose.material.MaterialTheme
import androidx.wear.compose.material.Text
import kotlinx.coroutines.launch

/**
 * Entries are drawn in list order with the first one at the top, and nothing here scrolls to the
 * newest one, so the list keeps whatever position the user left it at. onSend and onTextChange can
 * only fire while showKeyboard is true; onWrite can only fire while it is false.
 */
@Composable
fun ChatPanel(
    history: List<ChatEntry>,
    errorMessage: String?,
    showKeyboard: Boolean,
    textInput: String,
    onTextChange: (String) -> Unit,
    onSend: () -> Unit,
    onWrite: () -> Unit,
    onBack: () -> Unit,
) {
    val focusRequester = remember { FocusRequester() }
    val listFocusRequester = remember { FocusRequester() }
    // listState and scope are shared with the rotary handler below. The scope is tied to this
    // composition, so scroll coroutines that are still running are cancelled when ChatPanel leaves
    // it.
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()

    // Runs again whenever showKeyboard changes or the history starts or stops being empty. While
    // the keyboard is shown, focus goes to the text field, which the focusRequester is attached to
    // only then; otherwise it goes to the history list, so the crown's rotary events reach it. A
    // failed request is swallowed, so the panel just stays unfocused instead of crashing.
    LaunchedEffect(showKeyboard, history.isEmpty()) {
        if (showKeyboard) {
            try {
                focusRequester.requestFocus()
            } catch (_: Throwable) {}
        } else if (history.isNotEmpty()) {
            runCatching { listFocusRequester.requestFocus() }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .padding(horizontal = 14.dp, vertical = 18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = "Conversacion",
            color = Color(0xFF90A4AE),
            style = MaterialTheme.typography.caption1,
            textAlign = TextAlign.Center,
        )

        // With an empty history there is no list node at all, which is why the focus effect above
        // skips the list request in that case.
        if (history.isEmpty()) {
            // weight(1f) gives this area, like the list in the other branch, the height left over
            // after the title, the error line and the bottom controls. That keeps the controls
            // pinned at the bottom however much content there is.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "Aun no hay conversacion.\nToca el avatar para hablar.",
                    color = Color(0xFF78909C),
                    style = MaterialTheme.typography.caption2,
                    textAlign = TextAlign.Center,
                )
            }
        } else {
            // Rotary events only reach a focused node, so focusTarget() must stay in this chain. It
            // takes focus without scrolling the pager to bring the list into view, so a swipe that
            // only peeks at this page still snaps back. The handler returns true, which consumes
            // each event. scrollBy is a suspend call, so it is launched in the composition scope
            // rather than run inside the callback.
            LazyColumn(
                state = listState,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .onRotaryScrollEvent { event ->
                        // Scroll the list with the watch's rotary input
                        scope.launch { listState.scrollBy(event.verticalScrollPixels) }
                        true
                    }
                    .focusRequester(listFocusRequester)
                    .focusTarget(),
                contentPadding = PaddingValues(horizontal = 0.dp, vertical = 4.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Each entry becomes one bubble. No key is given, so items are identified by
                // position, and inserting an entry anywhere but the end shifts every later item.
                items(history) { entry ->
                    ChatBubble(entry = entry)
                }
            }
        }

        // When shown, the error line takes height away from the weighted area above it. maxLines =
        // 2 caps that cost, so a long message is cut off rather than pushing the controls off
        // screen.
        if (errorMessage != null) {
            Text(
                text = errorMessage,
                color = Color(0xFFFF8A80),
                style = MaterialTheme.typography.caption2,
                textAlign = TextAlign.Center,
                maxLines = 2,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 2.dp),
            )
        }

        // Keyboard mode. The text field is controlled: it always shows textInput and only changes
        // when the caller passes back a new value after onTextChange.
        if (showKeyboard) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFF263238), RoundedCornerShape(8.dp))
                    .padding(horizontal = 8.dp, vertical = 6.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // ImeAction.Done only sets which action key the keyboard shows. No keyboardActions
                // are supplied, so pressing that key does not call onSend; sending happens only
                // through the Enviar label. singleLine keeps long input scrolling horizontally
                // inside the field.
                BasicTextField(
                    value = textInput,
                    onValueChange = onTextChange,
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(focusRequester),
                    textStyle = TextStyle(color = Color.White, fontSize = 12.sp),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    singleLine = true,
                    cursorBrush = SolidColor(Color.White),
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top,
            ) {
                // Nothing here clears textInput or closes the keyboard after sending; both are
                // left to the caller's onSend.
                Text(
                    text = "Enviar",
                    color = Color(0xFF80CBC4),
                    style = MaterialTheme.typography.caption2,
                    modifier = Modifier
                        .clickable(onClick = onSend)
                        .padding(vertical = 4.dp),
                )
                Text(
                    text = "Volver",
                    color = Color(0xFF90A4AE),
                    style = MaterialTheme.typography.caption2,
                    modifier = Modifier
                        .clickable(onClick = onBack)
                        .padding(vertical = 4.dp),
                )
            }
        } else {
            // Non-keyboard mode. Volver sits in the same place and calls onBack in both modes, so
            // going back works whether or not the field is open.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top,
            ) {
                Text(
                    text = "Escribir",
                    color = Color(0xFF80CBC4),
                    style = MaterialTheme.typography.caption2,
                    modifier = Modifier
                        .clickable(onClick = onWrite)
                        .padding(vertical = 4.dp),
                )
                Text(
                    text = "Volver",
                    color = Color(0xFF90A4AE),
                    style = MaterialTheme.typography.caption2,
                    modifier = Modifier
                        .clickable(onClick = onBack)
                        .padding(vertical = 4.dp),
                )
            }
        }
    }
}

/**
 * Draws one exchange at 88% of the available width, centered by the list's alignment, with a fixed
 * label above the user's text and another above the reply.
 */
@Composable
private fun ChatBubble(entry: ChatEntry) {
    Column(
        modifier = Modifier
            .fillMaxWidth(0.88f)
            .background(Color(0xFF111820), RoundedCornerShape(10.dp))
            .padding(horizontal = 8.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "Tu",
            color = Color(0xFF80CBC4),
            style = MaterialTheme.typography.caption2,
        )
        Text(
            text = entry.user,
            color = Color.White,
            style = MaterialTheme.typography.caption1,
        )
        Spacer(Modifier.height(4.dp))
        Text(
            text = "NOVA",
            color = Color(0xFFCE93D8),
            style = MaterialTheme.typography.caption2,
        )
        // A null reply marks an answer still pending. A grey placeholder is shown instead of white
        // text, and it is replaced only when the caller recomposes with a history whose entry has
        // the reply set.
        Text(
            text = entry.assistant ?: "Pensando…",
            color = if (entry.assistant != null) Color.White else Color(0xFF90A4AE),
            style = MaterialTheme.typography.caption1,
        )
    }
}
