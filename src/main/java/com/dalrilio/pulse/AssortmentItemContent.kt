/*
 * Draws one pharmacy card of the assortment list, with its SKUs to order and an expandable list of
 * assigned MRs. The class is built once with the states that all cards share and is then invoked
 * for each index. A tap on the card goes to AssortmentRowClick, and each SKU button goes to its
 * own AssortmentRowContent handler. Both handlers receive busyState and filtersState. A change
 * made through one card therefore recomposes every other card that reads those states, for example
 * when SKU buttons are disabled or the highlighted card changes.
 */
package com.dalrilio.pulse

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/**
 * The same instance serves every index, so any per-card state must live in remember blocks inside
 * invoke, keyed by the row.
 */
class AssortmentItemContent(
    private val items: List<AssortmentPoint>,
    private val scroll: LazyListState,
    private val activeTwoPanes: State<Boolean>,
    private val filtersState: MutableState<AssortmentFilters>,
    private val busyState: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val store: PulseDataStore,
    private val account: AccountActions,
    private val loaded: LoadedOverview,
    private val mr: RepresentativeRow,
    private val favorites: PharmacyPreferences,
    private val activeRubles: State<Boolean>,
    private val expandedState: MutableState<Boolean>,
    private val breakdownState: MutableState<Boolean>,
    private val changingState: MutableState<Boolean>,
    private val favoriteKeysState: MutableState<Set<String>>,
    private val errorState: MutableState<String?>
) {
    /**
     * Renders the card for items[index]. An index outside the list throws
     * IndexOutOfBoundsException before anything is drawn.
     */
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int
    ) {
        val item = items[index]
        // row is only another name for item.point, and the code below uses both names for the same
        // object.
        val row = item.point
        // Each card keeps its own breakdown state, so "View more" opens only the tapped card.
        val breakdown = remember(row.pharmacy_key) { mutableStateOf(false) }
        // In two-pane mode the pharmacy shown in the side pane is highlighted
        val active = activeTwoPanes.value && filtersState.value.card == row.pharmacy_key
        // The handler is rebuilt only when scroll or row change. The states are read when
        // clicked, so later values are still seen.
        val orderClick = remember(scroll, row) { AssortmentRowClick(row, busyState, scroll, filtersState) }
        // Both the border and the fill depend on active. When active, the card gets a 1 dp primary
        // border with 14 dp rounded corners and a surfaceVariant fill. Otherwise it has no border
        // and uses the surface colour.
        Card(
            onClick = orderClick,
            modifier = Modifier.fillMaxWidth().let { base ->
                if (active) base.border(1.dp, MaterialTheme.colorScheme.primary, shape = RoundedCornerShape(14.dp)) else base
            },
            colors = CardDefaults.cardColors(containerColor = if (active) MaterialTheme.colorScheme.surfaceVariant else MaterialTheme.colorScheme.surface)
        ) {
            Column(modifier = Modifier.fillMaxWidth().padding(12.dp)) {
                // The text column takes all the width left over through weight(1f), and
                // AssortmentDateStatus sits at the right edge at its natural width.
                Row(modifier = Modifier.fillMaxWidth()) {
                    Column(modifier = Modifier.weight(1f)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The star appears only when the favorite set contains the key made by
                            // favoriteDomainKey, not the raw pharmacy_key. The set must therefore
                            // hold keys in that same form.
                            if (favoriteKeysState.value.contains(favoriteDomainKey(item.point.pharmacy_key))) {
                                Text(
                                    text = "★",
                                    color = MaterialTheme.colorScheme.primary,
                                    modifier = Modifier.padding(end = 4.dp)
                                )
                            }
                            Text(item.point.account_name, fontWeight = FontWeight.SemiBold)
                        }
                        // The two detail lines pass field-name pairs to assortmentLocationText:
                        // account number with phone here, then city with state below.
                        Text(
                            assortmentLocationText(item.point, "account_no", "phone"),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                        Text(
                            assortmentLocationText(item.point, "city", "state"),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                        // The address parts are joined with slashes exactly as they come, so an
                        // empty address_line2 produces two slashes in a row before the pincode.
                        Text(
                            "${item.point.address_line1}/${item.point.address_line2}/${item.point.pincode}",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    AssortmentDateStatus(item.point)
                }
                Spacer(Modifier.height(10.dp))
                AppCaption("TO ORDER")
                // A card with no SKUs shows a placeholder and no buttons, which leaves only the
                // card tap and the View more toggle.
                if (item.point.skus.isEmpty()) {
                    Text(
                        "No active SKUs.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                } else {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(
                            6.dp
                        )
                    ) {
                        // There is one row per SKU, in list order, each with its name, its order
                        // label and its own button.
                        item.point.skus.forEach { sku ->
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Column(
                                    modifier = Modifier.weight(1f),
                                    verticalArrangement = Arrangement.spacedBy(2.dp)
                                ) {
                                    Text(sku.item_name, style = MaterialTheme.typography.bodySmall)
                                    Text(
                                        "Order: ${sku.order_label}",
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        style = MaterialTheme.typography.bodySmall
                                    )
                                    // This handler is built afresh for this SKU on every
                                    // recomposition of the card, unlike orderClick, which is
                                    // remembered. It captures the SKU together with the shared
                                    // expanded, error, busy and filter states.
                                    val addToOrderClick = AssortmentRowContent(
                                        account,
                                        loaded,
                                        mr,
                                        sku,
                                        expandedState,
                                        errorState,
                                        scope,
                                        busyState,
                                        filtersState
                                    )
                                    Row {
                                        // Every SKU button is disabled while busyState is true,
                                        // and the same flag applies across all cards.
                                        Button(
                                            onClick = addToOrderClick,
                                            enabled = !busyState.value,
                                            shape = RoundedCornerShape(8.dp)
                                        ) {
                                            Text("Add to Order")
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // The MR section appears only while this card's own breakdown flag is true. The
                // caption counts the entries in mr_names, so three names give "ASSIGNED TO 3 MRs",
                // and a name that appears twice is counted and listed twice.
                if (breakdown.value) {
                    Spacer(Modifier.height(10.dp))
                    AppCaption("ASSIGNED TO " + item.point.mr_names.size + " MRs")
                    // Each name is formatted by asmListLine and shown as its own small Text.
                    item.point.mr_names.forEach { name ->
                        Text(
                            text = asmListLine(name),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
                // Flips this card's breakdown flag, which shows or hides the MR list above and
                // swaps the label text. Zero content padding and a 28 dp height keep the link
                // compact under the SKUs.
                TextButton(
                    onClick = {
                        breakdown.value = !breakdown.value
                    },
                    contentPadding = PaddingValues(0.dp),
                    modifier = Modifier.height(28.dp)
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(
                            2.dp
                        )
                    ) {
                        // The label puts two spaces before the arrow glyph: UP while the list is
                        // open and DOWN while it is closed.
                        Text(
                            if (breakdown.value) "View less  " + Glyphs.UP else "View more  " + Glyphs.DOWN,
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }
        }
    }

}
