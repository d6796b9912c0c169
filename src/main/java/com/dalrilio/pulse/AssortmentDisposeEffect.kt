/*
 * Saves the assortment filters, including the list's scroll position, when Compose disposes the
 * effect that returned this object. As a DisposableEffectResult, dispose() runs when the effect
 * leaves composition or its keys change.
 */
package com.dalrilio.pulse

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

class AssortmentDisposeEffect(
    private val effectScope: DisposableEffectScope,
    private val choices: AssortmentPreferences,
    private val account: AccountActions,
    private val mr: RepresentativeRow,
    private val scroll: LazyListState,
    private val filtersState: MutableState<AssortmentFilters>
) : DisposableEffectResult {
    override fun dispose() {
        // Persist the filters together with the current scroll position; failures are ignored
        runCatching {
            // The record is saved per user and per representative key. The copy replaces only
            // index and offset, taking the first visible item and its pixel offset at the moment
            // of disposal, and keeps every other filter field.
            choices.save(
                account.session.userId,
                mr.mr_key,
                filtersState.value.copy(
                    index = scroll.firstVisibleItemIndex,
                    offset = scroll.firstVisibleItemScrollOffset
                )
            )
        }
    }

}
