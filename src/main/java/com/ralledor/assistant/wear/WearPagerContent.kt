/*
 * Shows a full-screen black vertical pager of three pages that starts on the middle one, with each
 * page drawn by VerticalPagerContent for the selected character. The activity's faceRequest and
 * rotary wheel input can move the pager, and its focus is refreshed whenever the page changes.
 * When the activity sets showAvatarPicker, an AvatarPicker overlay is shown above the pager.
 */
package com.ralledor.assistant.wear

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.rotary.onRotaryScrollEvent
import kotlinx.coroutines.launch

@Composable
fun WearPagerContent(context: WearAssistActivity) {
    val character = NovaCharacters.byId(context.selectedCharacterId)
    // Pages are indexed 0 to 2 and start at 1, the only page the rotary handler moves away from.
    val pagerState = rememberPagerState(
        pageCount = { 3 },
        initialPage = 1,
    )
    val scope = rememberCoroutineScope()
    val pagerFocusRequester = remember { FocusRequester() }

    // React to face requests from the activity
    LaunchedEffect(context.faceRequest) {
        // Compose restarts this effect each time faceRequest changes, so each new request triggers
        // another call.
        scrollToAvatarPage(context, pagerState)
    }

    // Keep pager focus in sync with the current page
    LaunchedEffect(pagerState.currentPage) {
        // Runs again each time the settled current page changes.
        focusPagerOnAvatar(pagerState, pagerFocusRequester)
    }

    // Rotary events only reach a focused node, so the pager gets the focus requester and is made
    // focusable.
    VerticalPager(
        state = pagerState,
        modifier = Modifier.fillMaxSize()
            .background(Color.Black)
            .onRotaryScrollEvent { rotaryEvent ->
                val currentPage = pagerState.currentPage
                val wheelPixels = rotaryEvent.verticalScrollPixels

                // Rotary input only moves away from the middle page
                if (currentPage != 1 || wheelPixels == 0f) {
                    // Returning false leaves the event unconsumed, so other handlers can still
                    // receive it.
                    return@onRotaryScrollEvent false
                }

                // For example, 12f goes to page 2 and -12f goes to page 0.
                val targetPage = if (wheelPixels > 0) 2 else 0

                // The page animation suspends, so it runs in the composition's coroutine scope and
                // not in the event callback.
                scope.launch { animateToPage(pagerState, targetPage) }
                true
            }
            .focusRequester(pagerFocusRequester)
            .focusable(),
    ) { pageIndex ->
        VerticalPagerContent(context, character)(this, pageIndex)
    }

    if (context.showAvatarPicker) {
        // A selection stores the id on both the activity and its settings, closes the picker and
        // reports it, while dismissal only closes it.
        AvatarPicker(character, { selected ->
            context.selectedCharacterId = selected.id
            context.settings.selectedCharacterId = selected.id
            context.showAvatarPicker = false
            context.reportVoiceEvent("avatar", selected.id)
        }) {
            context.showAvatarPicker = false
        }
    }
}
