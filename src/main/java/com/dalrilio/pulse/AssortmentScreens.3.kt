package com.dalrilio.pulse

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FilterList
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Content block of the assortment screen: the period selector, filters, search, totals,
// status texts and the lazy list of pharmacies.
@Composable
private fun assortmentScreenContent(
    scope: CoroutineScope,
    listState: LazyListState,
    pagingTriggerState: State<*>,
    moneyTextState: State<Boolean>,
    dataStore: PulseDataStore,
    actions: AccountActions,
    overview: LoadedOverview,
    row: RepresentativeRow,
    preferences: PharmacyPreferences,
    headingSubtitleState: State<String>,
    onPeriodChangeState: State<(Int, Int) -> Unit>,
    periodMonthState: State<Int>,
    periodYearState: State<Int>,
    pageState: MutableState<AssortmentState>,
    reloadKeyState: MutableState<Int>,
    scopeSheetOpenState: MutableState<Boolean>,
    filterOpenState: MutableState<Boolean>,
    loadedState: MutableState<Boolean>,
    searchVisibleState: MutableState<Boolean>,
    reportSyncingState: MutableState<Boolean>,
    statsState: MutableState<PharmacyStats>,
    overviewRowsState: State<List<OverviewRow>>,
    errorState: MutableState<String?>,
    visibleRowsState: MutableState<List<AssortmentRow>>,
    isLoadingMoreState: MutableState<Boolean>,
    nextPageState: MutableState<*>,
    endReachedState: MutableState<*>,
) {
    val moneyText by moneyTextState
    val headingSubtitle by headingSubtitleState
    val onPeriodChange by onPeriodChangeState
    val periodMonth by periodMonthState
    val periodYear by periodYearState
    // Writes through page go straight into pageState, so the caller sees search changes.
    var page by pageState
    var reloadKey by reloadKeyState
    var scopeSheetOpen by scopeSheetOpenState
    var filterOpen by filterOpenState
    val loaded by loadedState
    var searchVisible by searchVisibleState
    val reportSyncing by reportSyncingState
    val stats by statsState
    val overviewRows by overviewRowsState
    val error by errorState
    val visibleRows by visibleRowsState
    val isLoadingMore by isLoadingMoreState

Column(
                            Modifier.fillMaxSize(),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                            horizontalAlignment = Alignment.Start,
                        ) {
                            AssortmentHeading(moneyText, headingSubtitle)

                            Row(
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Box(
                                    Modifier.weight(1f),
                                    contentAlignment = Alignment.TopStart,
                                ) {
                                    // The period change is applied before reloadKey is bumped, so
                                    // the reload sees the new month and year. requestScrollToItem
                                    // does not suspend, which is why it needs no scope, unlike the
                                    // other scroll resets here.
                                    PeriodSelector(
                                        month = periodMonth,
                                        year = periodYear,
                                        today = pulseCalendarYear(),
                                        onSelect = { m, y ->
                                            onPeriodChange(m, y)
                                            reloadKey++
                                            listState.requestScrollToItem(0)
                                        },
                                    )
                                }
                                // Opens the scope sheet. The button label is the current scope
                                // from page.toScopeText(), cut to one line.
                                OutlinedButton(
                                    onClick = {
                                        scopeSheetOpen = true
                                    },
                                    modifier = Modifier
                                        .weight(1f)
                                        .heightIn(min = 48.dp)
                                        .semantics(mergeDescendants = false) {
                                            role = Role.Button
                                        },
                                    enabled = true,
                                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp),
                                ) {
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        Icon(
                                            Icons.Outlined.FilterList,
                                            null,
                                            Modifier.size(16.dp),
                                        )
                                        Spacer(Modifier.width(4.dp))
                                        Text(
                                            text = page.toScopeText(),
                                            style = MaterialTheme.typography.labelMedium,
                                            maxLines = 1,
                                            overflow = TextOverflow.Ellipsis,
                                            textAlign = TextAlign.Center,
                                            modifier = Modifier.fillMaxWidth(),
                                        )
                                    }
                                }
                            }

                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.SpaceBetween,
                            ) {
                                // The drug filter stays disabled until the first load finishes.
                                TextButton(
                                    onClick = { filterOpen = true },
                                    enabled = loaded,
                                    contentPadding = PaddingValues(horizontal = 4.dp, vertical = 0.dp),
                                ) {
                                    // With no drugs chosen the label is generic. Otherwise it
                                    // shows the count, e.g. 3 drugs give "3 препаратов".
                                    Text(
                                        text = if (page.skus.isEmpty()) "Препараты" else "${page.skus.size} препаратов",
                                        style = MaterialTheme.typography.labelMedium,
                                    )
                                }
                                // Bumping reloadKey forces a reload even when no filter or period
                                // has changed. The scroll back to the top runs in a coroutine
                                // because scrollToItem suspends.
                                TextButton(
                                    onClick = {
                                        reloadKey++
                                        scope.launch { listState.scrollToItem(0) }
                                    },
                                    contentPadding = PaddingValues(horizontal = 0.dp, vertical = 0.dp),
                                ) {
                                    Icon(Icons.Outlined.Refresh, null, Modifier.size(16.dp))
                                    Spacer(Modifier.width(4.dp))
                                    Text("Обновить", style = MaterialTheme.typography.labelMedium)
                                }
                            }

                            if (searchVisible) {
                                CompactSearch(
                                    page.search,
                                    { query ->
                                        page = page.copy(search = query)
                                        // Every query change starts a reload and returns the list
                                        // to the top.
                                        reloadKey++
                                        scope.launch { listState.scrollToItem(0) }
                                    },
                                    "Название, адрес или сеть",
                                )
                            }

                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.Start,
                            ) {
                                Column(
                                    Modifier.weight(1f),
                                    verticalArrangement = Arrangement.Top,
                                    horizontalAlignment = Alignment.Start
                                ) {
                                    // While the report syncs, the pharmacy count is replaced by a
                                    // syncing notice, so a stale count is not shown.
                                    Text(
                                        "${if (reportSyncing) "Обновляем результаты…" else "${stats.pharmacy_count} аптек"}",
                                        style = MaterialTheme.typography.labelMedium,
                                    )
                                    // periodMonth is zero-based, so it gets + 1 before formatting.
                                    // Month 0 gives the month part "01" and month 11 gives "12",
                                    // with the year zero-padded to four digits and the day fixed
                                    // at 01. The first overview row whose month string matches
                                    // exactly is used.
                                    val closest = overviewRows
                                        .firstOrNull { row ->
                                            row.month == "%04d-%02d-01".format(periodYear, periodMonth + 1)
                                        }
                                    // Falls back to the "no data for the month" text both when no
                                    // overview row matches and when the matching row has a null
                                    // period_end.
                                    val periodRange =
                                        closest?.period_end?.let { periodRangeText(it) }
                                            ?: "За месяц данных нет"
                                    Text(
                                        periodRange,
                                        style = MaterialTheme.typography.labelSmall,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant
                                    )
                                }
                                // The total is shown only when at least one drug is chosen and no
                                // sync is running. moneyText decides whether amount or quantity is
                                // shown and how its unit is formatted.
                                if (page.skus.isNotEmpty() && !reportSyncing) {
                                    Text(
                                        measureWithUnit(
                                            if (moneyText) stats.amount else stats.quantity,
                                            moneyText
                                        ),
                                        style = MaterialTheme.typography.titleSmall,
                                        fontWeight = FontWeight.SemiBold,
                                    )
                                }
                                // Toggling only shows or hides the search field. A query made only
                                // of whitespace is kept as it is when the field closes, and no
                                // reload happens.
                                IconButton(
                                    onClick = {
                                        searchVisible = !searchVisible
                                        // Closing the search drops a non-empty query and reloads the list
                                        if (!searchVisible && page.search.isNotBlank()) {
                                            page = page.copy(search = "")
                                            reloadKey++
                                            scope.launch { listState.scrollToItem(0) }
                                        }
                                    },
                                )
                                {
                                    Icon(
                                        Icons.Outlined.Search,
                                        contentDescription = "Поиск по аптекам",
                                    )
                                }
                            }

                            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                            error?.let {
                                Text(
                                    it,
                                    color = MaterialTheme.colorScheme.error,
                                )
                            }
                            // The progress bar shows during the first load and during every report
                            // sync.
                            if (reportSyncing || !loaded) {
                                LinearProgressIndicator(Modifier.fillMaxWidth())
                            }
                            // The empty-state text appears only after loading, outside a sync, and
                            // with no visible rows. It asks the user to pick drugs when none are
                            // chosen. Otherwise it says the chosen drugs have no sales.
                            if (loaded && !reportSyncing && visibleRows.isEmpty()) {
                                Text(
                                    if (page.skus.isEmpty()) "Выберите препараты, чтобы сравнить продажи по аптекам." else "Нет продаж выбранных препаратов. Измените месяц, территорию или поиск.",
                                    style = MaterialTheme.typography.bodyMedium,
                                )
                            }
                            // weight(1f) gives the list whatever height the controls above leave
                            // free.
                            LazyColumn(
                                modifier = Modifier
                                    .weight(1f)
                                    .fillMaxWidth()
                                    .then(
                                        // Keeps the list laid out but hidden while the report syncs
                                        if (reportSyncing) {
                                            // alpha(0f) only hides the pixels.
                                            // clearAndSetSemantics also drops the rows from the
                                            // accessibility tree, so screen readers skip them
                                            // while the report syncs. The list stays composed, so
                                            // listState and its scroll position carry over.
                                            Modifier
                                                .alpha(0f)
                                                .clearAndSetSemantics { }
                                        } else {
                                            Modifier
                                        },
                                    ),
                                state = listState,
                                contentPadding = PaddingValues(vertical = 4.dp),
                                verticalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                // Keys are pharmacy_id, so each id may appear only once in
                                // visibleRows, because a LazyColumn rejects duplicate keys. Rank
                                // is the position in the visible list plus one, so the first row
                                // shows rank 1.
                                itemsIndexed(
                                    visibleRows,
                                    key = { _, row -> row.pharmacy.pharmacy_id },
                                    contentType = { _, _ -> "pharmacy" },
                                ) { index, row ->
                                    PharmacyRow(
                                        rank = index + 1,
                                        row = row,
                                        monetary = moneyText
                                    )
                                }
                                // This tail item is always emitted under the fixed key "loading",
                                // and it stays empty unless more rows are loading. The list
                                // therefore always holds visibleRows.size + 1 items.
                                item(key = "loading", contentType = "tail") {
                                    when {
                                        isLoadingMore -> Box(
                                            Modifier.fillMaxWidth().padding(16.dp),
                                            contentAlignment = Alignment.Center,
                                        ) { CircularProgressIndicator() }
                                    }
                                }
                            }
                        }
}
