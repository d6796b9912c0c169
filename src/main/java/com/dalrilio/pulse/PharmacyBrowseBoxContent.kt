/*
 * Picks a search layout from the box's constraints and the font scale, then shows the pharmacy
 * browse screen through a Navigation 3 NavDisplay whose back stack comes from the selected card in
 * filtersState. The back stack always starts with "list" and gains one "detail:<card>" key while a
 * card is set. toNavEntry turns each key into a NavEntry that renders list or detail content with
 * the states passed down. Both back paths, NavDisplay's onBack and the BackHandler, clear the
 * card, which drops the detail key. A layout pinned in layoutState overrides the computed one
 * while the search is expanded.
 */
package com.dalrilio.pulse

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.navigation3.runtime.NavEntry
import androidx.navigation3.ui.NavDisplay
import kotlinx.coroutines.CoroutineScope

/**
 * Box content of the pharmacy browse screen: picks the search layout for the available space and
 * shows the list, plus a detail destination while a card is selected.
 */
@Composable
internal fun BoxWithConstraintsScope.PharmacyBrowseBoxContent(
    pharmacyState: State<*>,
    listState: LazyListState,
    overviewState: State<*>,
    topState: State<*>,
    sheetState: State<*>,
    searchState: State<*>,
    sortState: State<*>,
    queryState: State<*>,
    scope: CoroutineScope,
    store: PulseDataStore,
    actions: AccountActions,
    overview: LoadedOverview,
    row: RepresentativeRow,
    preferences: PharmacyPreferences,
    resultsState: State<*>,
    countState: State<*>,
    flagState: State<*>,
    layoutState: MutableState<PharmacySearchLayout?>,
    filtersState: MutableState<PharmacyBrowseFilters>,
    slot13: MutableState<*>,
    slot14: MutableState<*>,
    slot15: MutableState<*>,
    slot16: MutableState<*>,
    slot17: MutableState<*>,
    slot18: MutableState<*>,
    slot19: MutableState<*>,
    slot20: MutableState<*>,
    slot21: MutableState<*>,
    slot22: MutableState<*>,
    slot23: MutableState<*>,
    slot24: MutableState<*>,
    slot25: MutableState<*>,
) {
    // The density is read from the composition so its font scale can feed the wide-layout decision
    // below.
    val density = LocalDensity.current
    val fontScale = density.fontScale
    // The box's maxWidth and maxHeight are passed as plain dp floats (Dp.value), not pixels,
    // together with the current font scale.
    val isWideLayout = pharmacyWideLayout(
        maxWidth.value,
        maxHeight.value,
        fontScale
    )
    // Read from a composition local, so this value changes when a provider higher up supplies a
    // different one.
    val isCompact = LocalCompactWindow.current
    // The comparison is strict: a box 399.dp high counts as limited, but one exactly 400.dp high
    // does not.
    val isLimitedHeight = maxHeight < 400.dp
    // The second argument is true when any of the three flags holds. For example, a 380.dp-high
    // box that is neither wide nor compact still passes true there. The first and third arguments
    // carry the wide and compact flags unchanged.
    val layout = PharmacySearchLayout(
        isWideLayout,
        isWideLayout || isCompact || isLimitedHeight,
        isCompact
    )
    // Null means no layout is pinned, so the computed layout is used.
    // A pinned layout in layoutState wins over the one computed from the constraints. Wrapping it
    // in rememberUpdatedState lets onExpandChange read the latest value without being recreated.
    val currentLayout = rememberUpdatedState(newValue = layoutState.value ?: layout)
    // While expanded, the layout in use is pinned; collapsing releases it again.
    val onExpandChange = remember(currentLayout) {
        { expanded: Boolean ->
            layoutState.value = if (expanded) currentLayout.value else null
        }
    }
    // Holds false on every composition. It is passed as a State to both entry kinds and is also
    // listed as a key of the entry provider.
    val expandedState = rememberUpdatedState(newValue = false)
    // Created once with no keys, so the same strategy instance survives recomposition. It is the
    // only scene strategy given to NavDisplay.
    val sceneStrategy = remember { PharmacySceneStrategy(false) }
    // Derived on each composition from the selected card: a null card gives ["list"], and a card
    // of 42 gives ["list", "detail:42"], so at most one detail entry sits above the list.
    val backStack = listOf("list") + (filtersState.value.card?.let { card -> listOf("detail:$card") } ?: emptyList())
    // onBack is remembered without keys and copies the filters with card set to null, which keeps
    // the other filter fields and shrinks the next back stack to just "list". The entry provider
    // is rebuilt only when one of its listed keys changes. filtersState and the slot states are
    // not keys, so the lambda keeps the holders it first captured and reads their current values
    // when entries compose.
    NavDisplay(
        backStack = backStack,
        modifier = Modifier.fillMaxSize(),
        onBack = remember { { filtersState.value = filtersState.value.copy(card = null) } },
        sceneStrategies = listOf(sceneStrategy),
        entryProvider = remember(
            currentLayout,
            pharmacyState,
            listState,
            overviewState,
            topState,
            sheetState,
            searchState,
            onExpandChange,
            sortState,
            expandedState,
            queryState,
            scope,
            store,
            actions,
            overview,
            row,
            preferences,
            resultsState,
            countState,
            flagState
        ) {
            { destination: String ->
                destination.toNavEntry(
                    currentLayout = currentLayout,
                    listState = listState,
                    searchState = searchState,
                    pharmacyState = pharmacyState,
                    onExpandChange = onExpandChange,
                    sortState = sortState,
                    expandedState = expandedState,
                    sheetState = sheetState,
                    topState = topState,
                    queryState = queryState,
                    scope = scope,
                    store = store,
                    actions = actions,
                    overview = overview,
                    row = row,
                    preferences = preferences,
                    resultsState = resultsState,
                    overviewState = overviewState,
                    slot13 = slot13,
                    filtersState = filtersState,
                    slot14 = slot14,
                    slot15 = slot15,
                    slot16 = slot16,
                    slot17 = slot17,
                    slot18 = slot18,
                    slot19 = slot19,
                    slot20 = slot20,
                    slot21 = slot21,
                    slot22 = slot22,
                    slot23 = slot23,
                    slot24 = slot24,
                    slot25 = slot25,
                    countState = countState,
                    flagState = flagState
                )
            }
        }
    )
    // Computed from the same filters value used for the back stack, so the handler is enabled
    // exactly when a detail key is present.
    val isDetail = filtersState.value.card != null
    BackHandler(enabled = isDetail) {
        // This has the same effect as onBack: clearing the card removes the detail key on the next
        // composition. While no card is selected the handler is disabled, so back presses go to
        // other handlers.
        filtersState.value = filtersState.value.copy(card = null)
    }
}

/**
 * Maps one back stack key to its NavEntry and forwards the screen's states. The list entry
 * receives slot13 through slot24 but not slot25, countState or flagState. The detail entry
 * receives a smaller subset that includes those three.
 */
internal fun String.toNavEntry(
    currentLayout: State<PharmacySearchLayout>,
    listState: LazyListState,
    searchState: State<*>,
    pharmacyState: State<*>,
    onExpandChange: (Boolean) -> Unit,
    sortState: State<*>,
    expandedState: State<Boolean>,
    sheetState: State<*>,
    topState: State<*>,
    queryState: State<*>,
    scope: CoroutineScope,
    store: PulseDataStore,
    actions: AccountActions,
    overview: LoadedOverview,
    row: RepresentativeRow,
    preferences: PharmacyPreferences,
    resultsState: State<*>,
    overviewState: State<*>,
    slot13: MutableState<*>,
    filtersState: MutableState<PharmacyBrowseFilters>,
    slot14: MutableState<*>,
    slot15: MutableState<*>,
    slot16: MutableState<*>,
    slot17: MutableState<*>,
    slot18: MutableState<*>,
    slot19: MutableState<*>,
    slot20: MutableState<*>,
    slot21: MutableState<*>,
    slot22: MutableState<*>,
    slot23: MutableState<*>,
    slot24: MutableState<*>,
    slot25: MutableState<*>,
    countState: State<*>,
    flagState: State<*>
): NavEntry<String> {
    // The match is on the whole key: only exactly "list" takes the first branch, and every other
    // key, such as "detail:42", becomes a detail entry. The list entry also carries a
    // "detailPlaceholder" metadata composable. Each entry's content passes its key on as
    // destination.
    return when (this) {
        "list" -> NavEntry(
            key = this,
            metadata = mapOf(
                "detailPlaceholder" to (@Composable { pharmacyPickerContent() })
            ),
            content = {
                ListEntryContent(
                    currentLayout = currentLayout,
                    listState = listState,
                    searchState = searchState,
                    pharmacyState = pharmacyState,
                    onExpandChange = onExpandChange,
                    sortState = sortState,
                    expandedState = expandedState,
                    sheetState = sheetState,
                    topState = topState,
                    queryState = queryState,
                    scope = scope,
                    store = store,
                    actions = actions,
                    overview = overview,
                    row = row,
                    preferences = preferences,
                    resultsState = resultsState,
                    overviewState = overviewState,
                    slot13 = slot13,
                    filtersState = filtersState,
                    slot14 = slot14,
                    slot15 = slot15,
                    slot16 = slot16,
                    slot17 = slot17,
                    slot18 = slot18,
                    slot19 = slot19,
                    slot20 = slot20,
                    slot21 = slot21,
                    slot22 = slot22,
                    slot23 = slot23,
                    slot24 = slot24,
                    destination = it
                )
            }
        )
        else -> NavEntry(
            key = this,
            content = {
                DetailEntryContent(
                    slot25 = slot25,
                    filtersState = filtersState,
                    row = row,
                    scope = scope,
                    store = store,
                    actions = actions,
                    overview = overview,
                    preferences = preferences,
                    countState = countState,
                    flagState = flagState,
                    sheetState = sheetState,
                    topState = topState,
                    slot22 = slot22,
                    slot23 = slot23,
                    queryState = queryState,
                    searchState = searchState,
                    slot19 = slot19,
                    slot21 = slot21,
                    expandedState = expandedState,
                    destination = it
                )
            }
        )
    }
}
