/*
 * Maps each pager page index to its screen and wires user actions back to mutable state on the
 * activity. Back actions from settings and chat only increment faceRequest, and scrollToAvatarPage
 * treats a positive count as a request to return to page 1. Chat edits write textInput directly,
 * so the panel renders whatever text the activity holds.
 */
package com.ralledor.assistant.wear

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput

/** Contenido de cada página del [VerticalPager]: ajustes, avatar o chat. */
internal class VerticalPagerContent(
    private val activity: WearAssistActivity,
    private val character: NovaCharacter,
) {
    @Composable
    operator fun invoke(scope: PagerScope, page: Int) {
        // Only 0 and 2 are matched explicitly, so page 1 and any other index fall into else and
        // show the avatar.
        when (page) {
            // Página superior: ajustes.
            0 -> SettingsPanel(
                onBack = { activity.faceRequest++ },
            )
            // Página inferior: chat.
            2 -> ChatPanel(
                history = activity.chatHistory,
                errorMessage = activity.errorMessage,
                showKeyboard = activity.showKeyboard,
                textInput = activity.textInput,
                onTextChange = { activity.textInput = it },
                onSend = { activity.sendText() },
                onWrite = {
                    activity.showKeyboard = true
                    activity.errorMessage = null
                },
                onBack = {
                    activity.showKeyboard = false
                    activity.faceRequest++
                },
            )
            // Página del medio: el avatar ocupa toda la pantalla.
            // Tap → onAvatarTap. Long-press → abrir el selector de avatar.
            else -> Box(
                modifier = Modifier.fillMaxSize().pointerInput(Unit) {
                    // Because pointerInput is keyed on Unit, this detector keeps running across
                    // recompositions. A long press stops speech before it opens the picker, then
                    // reports the event.
                    detectTapGestures(
                        onLongPress = {
                            activity.stopSpeech()
                            activity.showAvatarPicker = true
                            activity.reportVoiceEvent("selector_avatar", "abierto")
                        },
                        onTap = { activity.onAvatarTap() },
                    )
                },
                contentAlignment = Alignment.Center,
            ) {
                // The emotion is read from the activity on every recomposition, and the avatar
                // fills 80% of the box.
                NovaAvatar(
                    character = character,
                    emotion = activity.avatarEmotion(),
                    modifier = Modifier.fillMaxSize(0.8f),
                )
            }
        }
    }
}
