package com.dalrilio.pulse

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Row with the territory button, which retries a failed territory load or opens the
// territory selection, and the sort order toggle. The filter and territory helpers
// used here are declared elsewhere in the same file.
@Composable
private fun PharmacyBrowseRow(
    sharedState: State<SharedTerritoryState?>, listState: LazyListState,
    retryRequested: MutableState<Boolean>, loadRequested: MutableState<Boolean>, filters: MutableState<PharmacyBrowseFilters>,
    sortLabel: MutableState<String>, sortRequested: MutableState<Boolean>, modifier: Modifier = Modifier
) {
    Row(modifier = modifier, horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        // The lambda reads sharedState at click time, so keying it on the State object alone still
        // sees the current territory state. The button is enabled when a load was requested and
        // territories are not explicitly unready (null counts as ready), or whenever an error is
        // present.
        TextButton(onClick = remember(sharedState) {
            {
                val state = sharedState.territoryState()
                // The state's own retry runs only while territories are unready and carry an
                // error. Every other case, including no state yet, sets retryRequested instead.
                if (state == null || state.ready || state.error == null) setRequested(retryRequested, true) else sharedState.territoryState()?.retry?.invoke()
            }
        }, enabled = (isRequested(loadRequested) && sharedState.territoryState()?.ready != false) || sharedState.territoryState()?.error != null, contentPadding = PaddingValues(horizontal = 4.dp)) {
            Icon(PulseIcons.mapPin, contentDescription = null, modifier = Modifier.size(18.dp)); Spacer(Modifier.width(7.dp))
            // The retry label uses the same unready-with-error test as the click handler. An empty
            // territory set shows the all-territories label.
            Text(if (sharedState.territoryState()?.ready == false && sharedState.territoryState()?.error != null) "Повторить загрузку территорий" else if (filters.currentFilters().territories.isEmpty()) "Все территории" else "Территории • ${filters.currentFilters().territories.size}", style = MaterialTheme.typography.labelMedium)
        }
        // Flipping the sort order reorders the list, so it jumps back to the first item.
        TextButton(onClick = remember(listState) {
            { changeFilters(filters, sortLabel, sortRequested, filters.currentFilters().copy(ascending = !filters.currentFilters().ascending)); listState.requestScrollToItem(0) }
        }, contentPadding = PaddingValues(horizontal = 0.dp)) {
            Icon(if (filters.currentFilters().ascending) PulseIcons.arrowUpNarrowWide else PulseIcons.arrowDownWideNarrow, contentDescription = null, modifier = Modifier.size(18.dp))
            Text(if (filters.currentFilters().ascending) "Сначала меньше" else "Сначала больше", style = MaterialTheme.typography.labelMedium)
        }
    }
}
