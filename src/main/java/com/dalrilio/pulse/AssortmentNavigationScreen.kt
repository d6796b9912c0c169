/*
 * Shows an assortment screen as a list of pharmacies plus an optional detail pane, keeping the
 * whole screen state in local Compose state. AssortmentFilters is the single source for the
 * selection, the saved scroll position and the open card. The back stack handed to NavDisplay is
 * rebuilt from that value on each recomposition. Favorite toggles run saveFavorite on the IO
 * dispatcher and feed the returned key list back into the screen.
 */
package com.dalrilio.pulse

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation3.runtime.NavEntry
import androidx.navigation3.ui.NavDisplay
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Opening a pharmacy sets filters.card, closing clears it, and the list and detail panes read the
 * same state.
 */
@Composable
internal fun AssortmentScreen(
    store: PulseDataStore,
    account: AccountActions,
    loaded: LoadedOverview,
    mr: RepresentativeRow,
    favorites: PharmacyPreferences,
) {
    val scope = rememberCoroutineScope()
    var filters by remember { mutableStateOf(AssortmentFilters()) }
    // The filter index and offset are read only when this list state is first created, so later
    // filter copies do not move the list by themselves.
    val scroll = rememberLazyListState(
        initialFirstVisibleItemIndex = filters.index,
        initialFirstVisibleItemScrollOffset = filters.offset,
    )
    var territoryPaths by remember { mutableStateOf(emptyList<TerritoryPath>()) }
    var skus by remember { mutableStateOf(emptyList<AssortmentSku>()) }
    var points by remember { mutableStateOf(emptyList<AssortmentPoint>()) }
    var total by remember { mutableStateOf<AssortmentTotal?>(null) }
    var cardData by remember { mutableStateOf<PharmacyCardData?>(null) }
    var favoriteKeys by remember { mutableStateOf(favorites.favoriteBranchKeys) }
    var loading by remember { mutableStateOf(false) }
    var refreshing by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var skuPickerOpen by remember { mutableStateOf(false) }
    var territoryPickerOpen by remember { mutableStateOf(false) }
    var searchOpen by remember { mutableStateOf(false) }
    var changing by remember { mutableStateOf(false) }
    var search by remember { mutableStateOf<String?>(null) }
    var breakdown by remember { mutableStateOf(emptyList<AssortmentBreakdown>()) }

    // Stores the list scroll position in the filters so it can be restored later.
    fun rememberPosition() {
        filters = filters.copy(
            index = scroll.firstVisibleItemIndex,
            offset = scroll.firstVisibleItemScrollOffset,
        )
    }

    // Replaces the filters from any list callback and also clears the local search text before the
    // list jumps to its first item.
    fun change(next: AssortmentFilters) {
        // The open card survives only while the selection itself is unchanged;
        // the list always restarts at the top.
        filters = next.copy(
            card = next.card.takeIf {
                // For example, if next.skus differs from the current skus, card becomes null and
                // the back stack shrinks to just the list.
                next.skus == filters.skus &&
                    next.territories == filters.territories &&
                    next.search == filters.search
            },
            index = 0,
            offset = 0,
            pageSize = 50,
        )
        search = null
        // scrollToItem suspends, so it runs in the screen scope rather than inside this callback.
        scope.launch { scroll.scrollToItem(0) }
    }

    fun toggle(point: PharmacyRow) {
        // Ignoring taps while a save or a load is in progress keeps two saves from racing on the
        // same preference keys.
        if (changing || loading) return
        changing = true
        scope.launch {
            try {
                favoriteKeys = withContext(Dispatchers.IO) {
                    saveFavorite(store, account, loaded, favorites, mr, point)
                }
            } catch (cause: CancellationException) {
                // Cancellation is rethrown so that leaving the screen stops the coroutine instead
                // of being reported as a save error.
                throw cause
            } catch (cause: Exception) {
                error = "Не удалось сохранить избранное."
            } finally {
                // Runs on success, failure and cancellation, so the flag is always cleared.
                changing = false
            }
        }
    }

    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Both sizes must pass: a 700 by 400 dp window counts as narrow because its height is
        // under 480 dp.
        val isLargeEnough = maxWidth >= 680.dp && maxHeight >= 480.dp
        // Entry content reads this state, so lambdas created earlier still see the current width
        // class.
        val largeEnough by rememberUpdatedState(isLargeEnough)
        // A new strategy is built only when the width class flips, not on every size change.
        val strategy = remember(isLargeEnough) {
            PharmacySceneStrategy(isLargeEnough)
        }
        // For example, card "k1" gives the stack "list", "detail:k1", and a null card gives "list"
        // alone.
        val backStack = listOf("list") + filters.card?.let { listOf("detail:$it") }.orEmpty()
        NavDisplay(
            backStack = backStack,
            modifier = Modifier.fillMaxSize(),
            onBack = { filters = filters.copy(card = null) },
            sceneStrategies = listOf(strategy),
            entryProvider = { destination ->
                if (destination == "list") {
                    NavEntry(
                        destination,
                        // Shown in the detail pane while no pharmacy is open.
                        metadata = mapOf("detailPlaceholder" to @Composable { Text("Выберите аптеку") }),
                    ) {
                        AssortmentList(
                            filters = filters,
                            search = search,
                            territoryPaths = territoryPaths,
                            skus = skus,
                            points = points,
                            total = total,
                            favoriteKeys = favoriteKeys,
                            loading = loading,
                            refreshing = refreshing,
                            error = error,
                            skuPickerOpen = skuPickerOpen,
                            territoryPickerOpen = territoryPickerOpen,
                            searchOpen = searchOpen,
                            scroll = scroll,
                            wide = largeEnough,
                            onSearchChange = { search = it },
                            onSkuPickerChange = { skuPickerOpen = it },
                            onTerritoryPickerChange = { territoryPickerOpen = it },
                            onSearchOpenChange = { searchOpen = it },
                            onFiltersChange = { change(it) },
                            onToggleFavorite = { toggle(it) },
                            onOpen = { key ->
                                rememberPosition()
                                filters = filters.copy(card = key)
                            },
                        )
                    }
                } else {
                    NavEntry(destination) {
                        // The detail pane works from cardData and breakdown, while the list pane
                        // holds the filters.
                        AssortmentDetail(
                            card = cardData,
                            breakdown = breakdown,
                            favoriteKeys = favoriteKeys,
                            changing = changing,
                            wide = largeEnough,
                            onToggleFavorite = { toggle(it) },
                        )
                    }
                }
            },
        )
        // Enabled only while a card is open, so with no card the back press reaches outer
        // handlers.
        BackHandler(filters.card != null) {
            filters = filters.copy(card = null)
        }
    }
}

/**
 * Any exception thrown here reaches toggle's catch. If it happens before setFavoriteBranchKeys,
 * the stored preference keys stay unchanged.
 */
private suspend fun saveFavorite(
    store: PulseDataStore,
    account: AccountActions,
    loaded: LoadedOverview,
    favorites: PharmacyPreferences,
    mr: RepresentativeRow,
    point: PharmacyRow,
): List<String> {
    // This call is awaited before the current keys are read, so its failure aborts the toggle.
    store.loadFavoriteVisits(loaded.session.localeKey, point.key)
    // A favorite already there is removed; any other is added, and its visit is cached only when
    // the account accepted it. The local preference keys are updated either way.
    val current = favorites.favoriteBranchKeys
    // Because of the short-circuit, addFavorites is called only for keys not yet in the list.
    if (point.key !in current && account.addFavorites(mr, listOf(point.key))) {
        store.cacheFavoriteVisit(loaded.session.localeKey, FavoriteVisit(point.key))
    }
    // For example, with current a and b, toggling b gives a, and toggling c gives a, b and c.
    val keys = if (point.key in current) current - point.key else current + point.key
    favorites.setFavoriteBranchKeys(keys)
    // The same list is returned so the caller can show it without reading the preferences again.
    return keys
}
