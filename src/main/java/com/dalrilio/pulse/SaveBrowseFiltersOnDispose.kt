/*
 * Saves the browse filters with the list's current scroll position, under the session's user id
 * and representative key, when Compose disposes the effect.
 */
package com.dalrilio.pulse

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

/** Saves browse filters when the browse screen leaves composition. */
class SaveBrowseFiltersOnDispose(
    private val disposableEffectScope: DisposableEffectScope,
    private val choices: PharmacyBrowsePreferences,
    private val account: AccountActions,
    private val mr: RepresentativeRow,
    private val scroll: LazyListState,
    private val filtersState: MutableState<PharmacyBrowseFilters>,
) : DisposableEffectResult {

    override fun dispose() {
        // Any exception from reading or saving is caught and dropped, so dispose does not throw.
        runCatching {
            // The saved copy replaces index and offset with the first visible item and its scroll
            // offset.
            choices.save(
                account.session.userId,
                mr.mr_key,
                readFilters(filtersState).copy(
                    index = scroll.firstVisibleItemIndex,
                    offset = scroll.firstVisibleItemScrollOffset,
                ),
            )
        }
    }
}
