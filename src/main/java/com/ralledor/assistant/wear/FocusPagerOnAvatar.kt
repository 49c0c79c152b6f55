/*
 * Gives the pager focus only on page 1, the avatar page; runCatching swallows any focus-request
 * exception.
 */
package com.ralledor.assistant.wear

import androidx.compose.foundation.pager.PagerState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.focusPagerOnAvatar(pagerState: PagerState, pagerFocus: FocusRequester) {
    if (pagerState.currentPage == 1) runCatching { pagerFocus.requestFocus() }
}
