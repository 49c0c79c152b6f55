/*
 * Suspends until the pager finishes animating to the target page index.
 */
package com.ralledor.assistant.wear

import androidx.compose.foundation.pager.PagerState
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.animateToPage(pagerState: PagerState, target: Int) {
    pagerState.animateScrollToPage(target)
}
