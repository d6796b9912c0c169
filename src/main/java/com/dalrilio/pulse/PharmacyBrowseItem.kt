package com.dalrilio.pulse

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope

/**
 * Content of one pharmacy list item: draws items[index] as a compact row or as a full card. The
 * delegates are shared screen state that is read on each run and handed to the actions.
 */
class PharmacyBrowseItem(
    private val items: List<AssortmentPoint>,
    private val activeCompactControls: Boolean,
    private val scroll: LazyListState,
    private val activeOverviewDelegate: State<*>,
    private val activeOnPeriodDelegate: State<*>,
    private val coroutineScope: CoroutineScope,
    private val store: PulseDataStore,
    private val account: AccountActions,
    private val loaded: LoadedOverview,
    private val mr: RepresentativeRow,
    private val favorites: PharmacyPreferences,
    private val activeWideList: Boolean,
    private val activeTwoPanesDelegate: State<*>,
    private val filtersDelegate: MutableState<*>,
    private val activeRublesDelegate: State<*>,
    private val favoriteKeysDelegate: MutableState<*>,
    private val changingDelegate: MutableState<*>,
    private val busyDelegate: MutableState<*>,
    private val errorDelegate: MutableState<*>,
    private val breakdownSkusDelegate: State<*>,
    private val expandedDelegate: MutableState<*>,
    private val breakdownDelegate: MutableState<*>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        // dirty starts from the caller's change bits. An argument whose bits are still unset is
        // compared here against the last composition.
        var dirty = changed
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        if (dirty and 6 == 0) {
            dirty = dirty or (if (composer.changed(itemScope)) 4 else 2)
        }
        if (dirty and 48 == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // The body is skipped, keeping the previous output, only when neither argument changed and
        // recomposition is not forced.
        if (composer.shouldExecute(dirty and 147 != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }
            // index comes from the lazy list and must be within items, or get throws.
            val item = items.get(index)
            composer.startReplaceGroup(-295131701)
            sourceInformation(composer, "CN(row):PharmacyBrowseScreen.kt#9ldg8o")
            val row = item.point
            // A row counts as selected only in two-pane mode and only when the filters' card key
            // equals this pharmacy's key.
            val selected = readActiveTwoPanes(activeTwoPanesDelegate) && readFilters(filtersDelegate).card == row.pharmacy_key
            if (activeCompactControls) {
                composer.startReplaceGroup(1653049207)
                sourceInformation(
                    composer,
                    "244@20322L362,246@20696L17,249@21048L49,241@20036L1082",
                )
                // In ruble mode the amount is shown instead of the quantity, and the same flag is
                // passed to measureWithUnit.
                val quantity = com.dalrilio.pulse.measureWithUnit(if (readActiveRubles(activeRublesDelegate)) item.amount else item.quantity, readActiveRubles(activeRublesDelegate))
                val isFavourite = readFavoriteKeys(favoriteKeysDelegate).contains(row.pharmacy_key)
                // This is false while a favorite change is in progress.
                val rememberIcon = !readChanging(changingDelegate)
                sourceInformationMarkerStart(composer, 1653057639, "CC(remember):PharmacyBrowseScreen.kt#9igjgp")
                // The click action is rebuilt only when the scroll state, either overview delegate
                // or the row changes. Otherwise the same instance is reused, so the row receives a
                // stable callback.
                val selectInvalid = composer.changed(scroll) or composer.changed(
                    activeOverviewDelegate,
                ) or composer.changed(activeOnPeriodDelegate) or composer.changed(row)
                var selectAction: Any? = composer.rememberedValue()
                if (selectInvalid || selectAction === Composer.Empty) {
                    selectAction = SelectPharmacyAction(
                        row,
                        busyDelegate,
                        scroll,
                        filtersDelegate,
                        activeOverviewDelegate,
                        activeOnPeriodDelegate,
                    )
                    composer.updateRememberedValue(selectAction)
                }
                val onClick = selectAction as Function0<Unit>
                sourceInformationMarkerEnd(composer)
                sourceInformationMarkerStart(composer, 1653069262, "CC(remember):PharmacyBrowseScreen.kt#9igjgp")
                // Services are compared by identity and mr and row by equality. Any difference
                // rebuilds the toggle action.
                val toggleInvalid = composer.changedInstance(
                    coroutineScope,
                ) or composer.changedInstance(store) or composer.changedInstance(
                    account,
                ) or composer.changedInstance(loaded) or composer.changed(
                    mr,
                ) or composer.changedInstance(favorites) or composer.changed(row)
                var toggleAction: Any? = composer.rememberedValue()
                if (toggleInvalid || toggleAction === Composer.Empty) {
                    toggleAction = TogglePharmacyFavoriteAction(
                        row,
                        coroutineScope,
                        changingDelegate,
                        busyDelegate,
                        store,
                        account,
                        loaded,
                        favorites,
                        mr,
                        favoriteKeysDelegate,
                        errorDelegate,
                    )
                    composer.updateRememberedValue(toggleAction)
                }
                val onToggleFavorite = toggleAction as Function0<Unit>
                sourceInformationMarkerEnd(composer)
                val breakdownSkus = readBreakdownSkus(breakdownSkusDelegate)
                // The breakdown can only be expanded when there is more than one SKU.
                val expandBreakdown = if (breakdownSkus.size > 1) {
                    // The remember below runs only in this branch, so each branch opens its own
                    // replace group. The empty group in the else branch keeps later remembered
                    // slots aligned when the SKU count crosses one.
                    composer.startReplaceGroup(-294362437)
                    sourceInformation(composer, "247@20793L74")
                    sourceInformationMarkerStart(composer, 1653072423, "CC(remember):PharmacyBrowseScreen.kt#9igjgp")
                    val expandInvalid = composer.changed(row)
                    var expandAction: Any? = composer.rememberedValue()
                    if (expandInvalid || expandAction === Composer.Empty) {
                        expandAction = ExpandBreakdownAction(row, expandedDelegate)
                        composer.updateRememberedValue(expandAction)
                    }
                    val onExpand = expandAction as Function0<Unit>
                    sourceInformationMarkerEnd(composer)
                    composer.endReplaceGroup()
                    onExpand
                } else {
                    composer.startReplaceGroup(-294284256)
                    composer.endReplaceGroup()
                    null as Function0<Unit>?
                }
                // Only one row can be expanded at a time, because expandedDelegate holds a single
                // pharmacy key. Controls are disabled while busy.
                CompactPharmacyItem(
                    row,
                    selected,
                    quantity,
                    isFavourite,
                    rememberIcon,
                    onClick,
                    onToggleFavorite,
                    expandBreakdown,
                    readExpanded(expandedDelegate) == row.pharmacy_key,
                    !readBusy(busyDelegate),
                    rememberComposableLambda(
                        10189819,
                        true,
                        PharmacyBreakdownContent(breakdownDelegate, activeRublesDelegate),
                        composer,
                        54,
                    ),
                    activeWideList,
                    composer,
                    0,
                    6,
                    0,
                )
                composer.endReplaceGroup()
            } else {
                composer.startReplaceGroup(1653086978)
                sourceInformation(
                    composer,
                    "250@21173L274,251@21647L119,251@21768L2277,250@21160L2885",
                )
                sourceInformationMarkerStart(composer, 1653084783, "CC(remember):PharmacyBrowseScreen.kt#9igjgp")
                // These are the same keys as the compact select action, so both layouts rebuild
                // their click handler under the same conditions.
                val cardInvalid = composer.changed(scroll) or composer.changed(
                    activeOverviewDelegate,
                ) or composer.changed(activeOnPeriodDelegate) or composer.changed(row)
                var cardAction: Any? = composer.rememberedValue()
                if (cardInvalid || cardAction === Composer.Empty) {
                    cardAction = SelectPharmacyCardAction(
                        row,
                        busyDelegate,
                        scroll,
                        filtersDelegate,
                        activeOverviewDelegate,
                        activeOnPeriodDelegate,
                    )
                    composer.updateRememberedValue(cardAction)
                }
                val clickAction = cardAction as Function0<Unit>
                sourceInformationMarkerEnd(composer)
                composer.startReplaceGroup(1653094469)
                sourceInformation(composer, "")
                val modifier = Modifier.fillMaxWidth()
                // A selected card gets a 1.dp primary border with 14.dp rounded corners. Other
                // cards keep the plain full-width modifier.
                val cardModifier = if (selected) {
                    composer.startReplaceGroup(-1182837518)
                    sourceInformation(composer, "250@21529L11")
                    modifier.border(1.dp, MaterialTheme.colorScheme.primary, RoundedCornerShape(14.dp))
                } else {
                    composer.startReplaceGroup(-1182835092)
                    modifier
                }
                composer.endReplaceGroup()
                composer.endReplaceGroup()
                // A selected card also uses surfaceVariant as its container color instead of
                // surface.
                val containerColor = if (selected) {
                    composer.startReplaceGroup(1653101771)
                    sourceInformation(composer, "251@21700L11")
                    MaterialTheme.colorScheme.surfaceVariant
                } else {
                    composer.startReplaceGroup(1653103236)
                    sourceInformation(composer, "251@21746L11")
                    MaterialTheme.colorScheme.surface
                }
                composer.endReplaceGroup()
                Card(
                    clickAction,
                    cardModifier,
                    false,
                    null,
                    CardDefaults.cardColors(containerColor),
                    null,
                    null,
                    null,
                    rememberComposableLambda(
                        166795300,
                        true,
                        PharmacyCardContent(coroutineScope, store, account, loaded, mr, favorites, row, item, activeRublesDelegate, breakdownSkusDelegate, expandedDelegate, busyDelegate, breakdownDelegate, changingDelegate, favoriteKeysDelegate, errorDelegate),
                        composer,
                        54,
                    ),
                    composer,
                    100663296,
                    236,
                )
                composer.endReplaceGroup()
            }
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Nothing changed, so the group's previous content is kept as is.
            composer.skipToGroupEnd()
        }
    }
}
