/*
 * Animates the pager to avatar page 1 when faceRequest is positive and another page is showing.
 */
package com.ralledor.assistant.wear

import androidx.compose.foundation.pager.PagerState
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.scrollToAvatarPage(
    activity: WearAssistActivity, pagerState: PagerState
) {
    if (activity.faceRequest > 0 && pagerState.currentPage != 1) {
        pagerState.animateScrollToPage(1)
    }
}
