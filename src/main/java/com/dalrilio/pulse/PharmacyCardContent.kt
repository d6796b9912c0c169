/*
 * Renders one pharmacy card: name, territory, address, chain, the annual figure and the month
 * figure with its change. The activeRubles flag switches these figures between amounts and
 * quantities. A star button adds or removes the pharmacy as a favorite, and in the favorites-only
 * view two buttons move the card up or down in the favorites order. Every action runs in the given
 * coroutine scope and writes to state shared with the caller. It sets changing to disable the
 * buttons, clears error, and on success replaces favoriteKeys and increases mutation by one. The
 * move actions also reorder rows.
 */
package com.dalrilio.pulse

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The state holders are passed in rather than created here, so the screen and every card built
 * with the same holders read and write the same values.
 */
internal class PharmacyCardContent(
    private val favoritesOnly: Boolean,
    private val scope: CoroutineScope,
    private val store: PulseDataStore,
    private val account: AccountActions,
    private val loaded: LoadedOverview,
    private val mr: RepresentativeRow,
    private val choices: PharmacyPreferences,
    private val point: PharmacyRow,
    private val row: PharmacyListRow,
    private val activeRubles: State<Boolean>,
    private val changing: MutableState<Boolean>,
    private val mutation: MutableIntState,
    private val error: MutableState<String?>,
    private val favoriteKeys: MutableState<List<String>>,
    private val rows: MutableState<List<PharmacyListRow>>,
) {
/**
 * Lays out the text column beside the favorite button, then adds a row of move buttons only when
 * favoritesOnly is set.
 */
@Composable
operator fun invoke(
    cardScope: ColumnScope,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The weight takes all width the star button leaves, so the button stays at the right
        // edge; there is no end padding because the button follows.
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(start = 12.dp, top = 12.dp, bottom = 12.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = point.name ?: "Название не указано",
                style = MaterialTheme.typography.titleSmall,
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = territoryLabel(point),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Text(
                text = point.address ?: "Адрес не указан",
                style = MaterialTheme.typography.bodySmall,
            )
            // Unlike name and address, which fall back only on null, ifBlank also replaces an
            // empty or whitespace-only chain string.
            Text(
                text = point.chains.ifBlank { "Сеть не определена" },
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(4.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Bottom,
            ) {
                // Value and unit come from the same flag, so a ruble total is never formatted as a
                // quantity.
                Text(
                    text = measureWithUnit(if (activeRubles.value) row.annual_amount else row.annual_quantity, activeRubles.value),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                )
                // Both the month value and its month-over-month change are picked by the same flag
                // so they describe one measure.
                val monthValue = if (activeRubles.value) row.month_amount else row.month_quantity
                val monthMom = if (activeRubles.value) row.month_amount_mom else row.month_quantity_mom
                // Without a month value there is nothing to compare, so a dash is shown.
                val monthMetric = monthValue?.let { growthText(it, monthMom) } ?: "—"
                // The colour is chosen from the formatted string, so the dash case also goes
                // through growthColor.
                Text(
                    text = monthMetric,
                    style = MaterialTheme.typography.bodySmall,
                    color = growthColor(monthMetric),
                )
            }
        }
        // The keys leave out the state holders because the lambda reads their current values
        // through .value each time it runs. It has to be rebuilt when point changes.
        val favoriteAction: () -> Unit = remember(scope, store, account, loaded, mr, choices, point) {
            {
                // changing is set before any work so the buttons are disabled for the whole call.
                scope.launch {
                    changing.value = true
                    error.value = null
                    runCatching {
                        // A pharmacy that is already a favorite is removed, otherwise it is added;
                        // the call gives back the resulting favorite keys.
                        favoriteKeys.value = toggleFavoritePharmacy(store, account, loaded, choices, mr, point)
                        // The counter grows only after the new keys are stored; a failure leaves
                        // it unchanged.
                        mutation.intValue += 1
                    }.onFailure { throwable -> if (throwable is CancellationException) throw throwable; error.value = "Не удалось сохранить избранное." }
                    changing.value = false
                }
            }
        }
        // While any action on the shared changing flag runs, the button is disabled, so a second
        // tap cannot start a parallel call.
        IconButton(
            onClick = favoriteAction,
            enabled = !changing.value,
        ) {
            // The icon state comes from favoriteKeys.
            val isFav = favoriteKeys.value.contains(point.pharmacy_key)
            FavoriteStar(isFav, if (isFav) "Убрать из избранного" else "В избранное")
        }
    }
    // Reordering is offered only in the favorites-only list, where rows holds the favorites in
    // their stored order.
    if (favoritesOnly) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            val moveUpAction: () -> Unit = remember(scope, choices, account, mr, point) {
                {
                    scope.launch {
                        changing.value = true
                        error.value = null
                        // A failed move puts the cards back in the order shown before it.
                        val shown = rows.value
                        runCatching {
                            // The stored move swaps with the neighbour in the order as shown
                            // before this move.
                            val visible = rows.value.map { it.point.pharmacy_key }
                            // Move the card one place up in the local list right away.
                            val index = rows.value.indexOfFirst { it.point == point }
                            // The index must be above zero, which rules out the top card and a
                            // missing one. For example, with rows [A, B, C], moving C turns index
                            // 2 into [A, C, B].
                            if (index > 0) {
                                rows.value = rows.value.toMutableList().apply { add(index - 1, removeAt(index)) }
                            }
                            // The move and the read of the keys run together off the main thread,
                            // so favoriteKeys reflects the order just stored; -1 means one place
                            // up.
                            favoriteKeys.value = withContext(Dispatchers.IO) {
                                choices.move(account.session.userId, mr.mr_key, point.pharmacy_key, -1, visible)
                                choices.favoriteKeys(account.session.userId, mr.mr_key)
                            }
                            error.value = null
                            mutation.intValue += 1
                        }.onFailure { throwable -> if (throwable is CancellationException) throw throwable; rows.value = shown; error.value = "Не удалось изменить порядок избранного." }
                        changing.value = false
                    }
                }
            }
            // The top card has no place to move up, so its button is disabled.
            TextButton(
                onClick = moveUpAction,
                enabled = !changing.value && rows.value.firstOrNull()?.point != point,
            ) {
                Text("↑")
            }
            val moveDownAction: () -> Unit = remember(scope, choices, account, mr, point) {
                {
                    scope.launch {
                        changing.value = true
                        error.value = null
                        val shown = rows.value
                        runCatching {
                            val visible = rows.value.map { it.point.pharmacy_key }
                            // Move the card one place down in the local list right away.
                            val index = rows.value.indexOfFirst { it.point == point }
                            // The index must be non-negative and below lastIndex, which rules out
                            // the last card and a missing one. For example, with rows [A, B, C],
                            // moving A turns index 0 into [B, A, C].
                            if (index >= 0 && index < rows.value.lastIndex) {
                                rows.value = rows.value.toMutableList().apply { add(index + 1, removeAt(index)) }
                            }
                            favoriteKeys.value = withContext(Dispatchers.IO) {
                                // Direction 1 moves one place down; visible is still the order
                                // from before the local swap.
                                choices.move(account.session.userId, mr.mr_key, point.pharmacy_key, 1, visible)
                                choices.favoriteKeys(account.session.userId, mr.mr_key)
                            }
                            error.value = null
                            mutation.intValue += 1
                        }.onFailure { throwable -> if (throwable is CancellationException) throw throwable; rows.value = shown; error.value = "Не удалось изменить порядок избранного." }
                        changing.value = false
                    }
                }
            }
            TextButton(
                onClick = moveDownAction,
                enabled = !changing.value && rows.value.lastOrNull()?.point != point,
            ) {
                Text("↓")
            }
        }
    }
}
}
