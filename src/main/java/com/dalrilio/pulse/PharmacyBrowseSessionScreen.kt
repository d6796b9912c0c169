/*
 * Shows a pharmacy sales browser that keeps the chosen periods, SKUs, sort and search as Compose
 * state, loads matching sales rows through loadResults, and renders a compact or full header above
 * a result list and two bottom sheets. On the first composition for a user it refreshes the cached
 * periods, picks stored or default filters and starts the first load. Later loads come from the
 * filter sheet, the SKU picker and the period reset token. loadResults cancels any running load,
 * so only the latest filter snapshot fills selectedRows, loadedPeriods and loadedSkus, and each
 * successful load saves the filters under a key built from user id and login.
 */
package com.dalrilio.pulse

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.util.Calendar
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * focusRequest affects the screen only when its sheet is pharmacy_summary, and
 * overviewPeriodResetToken resets the periods to the latest month each time it changes to a value
 * not yet handled.
 */
@Composable
fun PharmacyBrowseScreen(
    session: UserSession,
    store: PulseDataStore,
    focusRequest: HomeFocus? = null,
    onFocusConsumed: () -> Unit = {},
    overviewPeriodResetToken: Int = 0,
    onOpenPharmacy: (AccountActions, LoadedOverview, RepresentativeRow) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Keyed on userId, so switching user gives a fresh scroll position at the top.
    val listState = remember(session.userId) { LazyListState() }
    val territory by ProductionTerritoryStore.state.collectAsState()
    // The rememberSaveable values keyed on userId survive configuration changes but start over
    // from their defaults when the user changes.
    var expandedControls by rememberSaveable(session.userId) { mutableStateOf(true) }
    // selectedRows feeds both the list and the summary, and it is replaced only after a load
    // succeeds, so a failed load keeps the previous rows.
    var selectedRows by remember { mutableStateOf<List<SalesRow>>(emptyList()) }
    var pendingRows by remember { mutableStateOf<List<SalesRow>>(emptyList()) }
    var overviewRows by remember { mutableStateOf<List<OverviewRow>>(emptyList()) }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var sortKey by rememberSaveable(session.userId) { mutableStateOf("quantity") }
    var amountMode by rememberSaveable(session.userId) { mutableStateOf(false) }
    var refreshingResults by remember { mutableStateOf(false) }
    // Stays null until the first successful load; after that it marks later loads as refreshes and
    // overrides filters.periods in the summary and the sheets.
    var loadedPeriods by remember { mutableStateOf<List<String>?>(null) }
    // Holds the SKUs found in the last result, or a derived set when all SKUs are selected, and is
    // null before the first load.
    var loadedSkus by remember { mutableStateOf<Set<String>?>(null) }
    var showFilterSheet by rememberSaveable(session.userId) { mutableStateOf(false) }
    var showSkuPicker by rememberSaveable(session.userId) { mutableStateOf(false) }
    var showSearch by rememberSaveable(session.userId) { mutableStateOf(false) }
    var preferences by remember { mutableStateOf<PharmacyPreferences?>(null) }
    var filters by remember { mutableStateOf(PharmacyBrowseFilters(quickMonths = 3)) }
    // Holds the running load so that a new request can cancel it.
    var loadJob by remember { mutableStateOf<Job?>(null) }
    // Saved across recreation so a recreated screen does not reapply a token it has already
    // handled.
    var appliedOverviewPeriodResetToken by rememberSaveable(session.userId) { mutableStateOf(overviewPeriodResetToken) }
    // Preferences are loaded and saved under this key, so the same id with a different login gets
    // separate preferences.
    val resultKey = "${session.userId}|${session.login}"
    val compact = rememberLayoutProfile().compact
    val context = androidx.compose.ui.platform.LocalContext.current
    // The preselected SKU and period are taken only when the focus request targets the
    // pharmacy_summary sheet; any other sheet gives null.
    val rawSheetPreselectedSku = focusRequest?.sku?.takeIf { focusRequest?.sheet == "pharmacy_summary" }
    val rawSheetPreselectedPeriod = focusRequest?.period?.takeIf { focusRequest != null && focusRequest?.sheet == "pharmacy_summary" }

    fun pharmaService() = PharmaApiClient.create(context, session)
    val preferencesStore = remember { PharmacyPreferencesStore(context) }
    // Reloads whenever resultKey changes, and a failed load falls back to default
    // PharmacyPreferences, so preferences becomes non-null and persistFilters can run.
    LaunchedEffect(preferencesStore, resultKey) {
        preferences = runCatching { preferencesStore.load(resultKey) }.getOrDefault(PharmacyPreferences())
    }

    // Return rows are dropped, and a failure leaves overviewRows empty, which makes the compact
    // date line report that there is no data.
    LaunchedEffect(Unit) {
        runCatching { store.fetchAllRows() }.onSuccess { rows ->
            overviewRows = rows.filterNot { it.isReturn }
        }
    }

    fun openFilterSheet() {
        showFilterSheet = true
    }

    // The picker replaces the filter sheet, so the two sheets are not shown together.
    fun openSkuPicker() {
        showSkuPicker = true
        showFilterSheet = false
    }

    fun toggleSearch() {
        val next = !showSearch
        showSearch = next
        // Only on compact layouts, and only when search is being opened, the list scrolls to item
        // index 2.
        if (compact && next) scope.launch { listState.animateScrollToItem(2) }
    }

    // On compact layouts a preselected SKU from the focus request opens the filter sheet as soon
    // as it appears.
    LaunchedEffect(rawSheetPreselectedSku, compact) {
        if (compact && rawSheetPreselectedSku != null) showFilterSheet = true
    }

    // Stores the current filters, and a null rememberFilters keeps the stored flag. While
    // preferences is still null it returns without saving. State is updated first and the write
    // runs in a coroutine.
    fun persistFilters(rememberFilters: Boolean? = null) {
        val prefs = preferences ?: return
        val updated = prefs.copy(
            lastFilters = filters,
            rememberFilters = rememberFilters ?: prefs.rememberFilters
        )
        preferences = updated
        scope.launch { preferencesStore.save(resultKey, updated) }
    }

    fun loadResults(filtersSnapshot: PharmacyBrowseFilters) {
        loadJob?.cancel()
        loadJob = scope.launch {
            // The first load, while loadedPeriods is null, shows the loading state; each later
            // load sets refreshingResults instead, which keeps the old rows but hides the list.
            val refreshing = loadedPeriods != null
            var fallbackNotice: String? = null
            if (refreshing) refreshingResults = true else loading = true
            // filters is set before fetching, so the header already shows the requested periods
            // and SKUs while rows load.
            filters = filtersSnapshot
            // With allSkus the selected set is ignored and an empty list is passed.
            val rawSkus = if (filtersSnapshot.allSkus) emptyList() else filtersSnapshot.skus
            error = null
            runCatching {
                val response = fetchSelectedSalesRows(
                    store = store,
                    skus = rawSkus,
                    months = filtersSnapshot.periods.sorted()
                )
                val rows = response.rows
                // The fallback runs only when a single period returns nothing. It fetches rows for
                // empty month and SKU lists, removes returns and prepares a notice. The loaded
                // rows stay as they are, and the fallback rows only shape loadedSkus.
                if (rows.isEmpty() && filtersSnapshot.periods.size == 1) {
                    val previous = pharmaService()
                        .salesRows(month = emptyList(), skus = emptyList())
                        .filterNot { it.isReturn }
                    fallbackNotice = "За выбранный период данных нет. Показан последний доступный период."
                    rows to previous
                } else {
                    // Otherwise the same rows serve as both the shown rows and the source for the
                    // SKU set.
                    rows to rows
                }
            }.onSuccess { (rows, fallbackRows) ->
                pendingRows = rows
                loadedPeriods = filtersSnapshot.periods
                // For all SKUs, each SKU's rows are narrowed to its month with the highest summed
                // qty before topSkuForRows picks one with the chosen sort, and null results are
                // dropped. Example: SKU A with a 202401 row of qty 5 and 202402 rows of qty 3 and
                // 4 sums to 5 and 7, so only the 202402 rows are passed.
                loadedSkus = if (filtersSnapshot.allSkus) {
                    fallbackRows.groupBy { it.sku }
                        .mapNotNull { (_, skuRows) ->
                            OverviewAccessCheck.topSkuForRows(
                                skuRows.groupBy { it.month }
                                    .mapNotNull { (month, byMonth) -> month to byMonth.sumOf { row -> row.qty } }
                                    .maxByOrNull { it.second }
                                    ?.first
                                    ?.let { month -> skuRows.filter { row -> row.month == month } } ?: skuRows,
                                filtersSnapshot.sortBy
                            )
                        }
                        .toSet()
                } else {
                    // For a chosen set this keeps only SKUs present in the rows, so chosen {A, B}
                    // with rows only for A gives {A}, in filter order.
                    filtersSnapshot.skus.filter { sku -> rows.any { row -> row.sku == sku } }.toSet()
                }
                // The fallback notice is shown through the error text.
                if (fallbackNotice != null) error = fallbackNotice
                // The rows always follow the periods and SKUs just loaded, so an empty result
                // shows the no-sales message.
                selectedRows = rows
                // A successful load switches rememberFilters on, so the next start for this key
                // reuses these filters.
                persistFilters(rememberFilters = true)
            }.onFailure { throwable ->
                if (throwable is CancellationException) throw throwable
                // Other failures keep the previous rows and show the exception message, or a
                // default text when there is none.
                error = throwable.message ?: "Не удалось загрузить аптеки."
            }
            loading = false
            refreshingResults = false
        }
    }

    // Runs once per user. Fresh periods are cached only when non-empty, and any failure in
    // fetching them is swallowed, so the cached values read next are used either way.
    LaunchedEffect(session.userId) {
        runCatching {
            val current = pharmaService().periods()
            if (current.isNotEmpty()) store.cachePeriods(session.userId, current)
            val previous = pharmaService().previousPeriods()
            if (previous.isNotEmpty()) store.cachePreviousPeriods(session.userId, previous)
        }.getOrNull()
        val allMonths = store.readPeriods(session.userId).cache?.value.orEmpty()
        val defaultMonths = allMonths + store.readPreviousPeriods(session.userId).cache?.value.orEmpty()
        // Stored filters apply only when preferences has already loaded with rememberFilters true;
        // while preferences is still null the defaults below are used.
        val storedFilters = if (preferences?.rememberFilters == true) preferences?.lastFilters else null
        val initial = storedFilters ?: defaultFiltersForAccessCheck(
            preselectedPeriod = rawSheetPreselectedPeriod,
            preselectedSku = rawSheetPreselectedSku,
            availableMonths = defaultMonths,
            currentMonthProvider = { Calendar.getInstance()[Calendar.YEAR] * 100 + Calendar.getInstance()[Calendar.MONTH] + 1 }
        )
        filters = initial
        loadResults(initial)
    }

    // The check against the saved token skips both the first run and any token already handled.
    LaunchedEffect(overviewPeriodResetToken) {
        if (overviewPeriodResetToken == appliedOverviewPeriodResetToken) return@LaunchedEffect
        appliedOverviewPeriodResetToken = overviewPeriodResetToken
        val currentMonth = Calendar.getInstance()[Calendar.YEAR] * 100 + Calendar.getInstance()[Calendar.MONTH] + 1
        // Months from both caches are limited to those not after the current month, deduplicated
        // and sorted, so lastOrNull is the latest; with empty caches the reset periods are empty.
        val available = (
            store.readPeriods(session.userId).cache?.value.orEmpty() +
                store.readPreviousPeriods(session.userId).cache?.value.orEmpty()
            ).map { it.month }.filter { it <= currentMonth }.distinct().sorted()
        // The reset keeps the SKUs and sort but selects only the latest month and clears
        // quickMonths and search.
        val resetFilters = filters.copy(
            quickMonths = 0,
            periods = listOfNotNull(available.lastOrNull()),
            search = ""
        )
        // Reloads only when something would change, meaning the filters differ or the loaded
        // periods differ from the reset periods.
        if (filters != resetFilters || loadedPeriods != resetFilters.periods) loadResults(resetFilters)
    }

    // The summary uses what was actually loaded and falls back to the filters before the first
    // load.
    val summary = summarizePharmacyRows(selectedRows, loadedSkus ?: filters.skus.toSet(), loadedPeriods ?: filters.periods)
    // The sheets see these values: loaded periods, the current sortKey, the loaded SKU set when
    // all SKUs are selected, and the search text only on compact layouts.
    val viewFilters = filters.copy(
        sortBy = sortKey,
        periods = loadedPeriods ?: filters.periods,
        skus = if (filters.allSkus) (loadedSkus ?: filters.skus) else filters.skus,
        search = if (compact) filters.search else ""
    )

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // A width of at least 1024dp counts as wide and a height under 560dp as short;
            // shortWindow also keeps the result line to one line.
            val wide = maxWidth >= 1024.dp
            val shortWindow = maxHeight < 560.dp
            Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(if (compact) 4.dp else 8.dp)) {
                // The first button shows the periods joined and opens the filter sheet, and the
                // second shows how many SKUs are chosen and opens the picker.
                val filterControls: @Composable (Modifier) -> Unit = { modifier ->
                    Row(modifier, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(onClick = { showFilterSheet = true }, modifier = Modifier.weight(1f)) {
                            Text(filters.periods.joinToString(), maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                        OutlinedButton(onClick = { showSkuPicker = true }, modifier = Modifier.weight(1f)) {
                            Text(filters.skus.size.toString(), maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    }
                }
                // Collapses to a single line when expandedControls is false.
                val territoryControls: @Composable (Modifier) -> Unit = { modifier ->
                    Text(SharedTerritory.summary(territory), modifier = modifier, color = MaterialTheme.colorScheme.onSurfaceVariant, style = AppType.Subhead, maxLines = if (expandedControls) Int.MAX_VALUE else 1, overflow = TextOverflow.Ellipsis)
                }
                // Shows amount or quantity according to amountMode, followed by the pharmacy
                // count.
                val resultControls: @Composable (Modifier) -> Unit = { modifier ->
                    Text(
                        text = "${measureWithUnit(if (amountMode) summary.amount else summary.quantity, amountMode)} · ${summary.pharmacy_count} аптек",
                        modifier = modifier,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = AppType.Footnote,
                        maxLines = if (shortWindow) 1 else Int.MAX_VALUE
                    )
                }
                if (compact) {
                    CompactPharmacyControls(
                        filters,
                        amountMode,
                        when {
                            // Status text priority is loading first, then refreshing, otherwise
                            // the pharmacy count.
                            loading -> "Загружаем аптеки…"
                            refreshingResults -> "Обновляем результаты…"
                            else -> "${summary.pharmacy_count} аптек"
                        },
                        overviewRows.filter { it.month in filters.periods }.maxByOrNull { it.month }?.period_end?.let { "Данные по ${dateText(it)}" } ?: "За период данных нет",
                        if (loading || refreshingResults || !(filters.allSkus || filters.skus.isNotEmpty())) null else measureWithUnit(if (amountMode) summary.amount else summary.quantity, amountMode),
                        { value: Boolean ->
                            if (listState.firstVisibleItemIndex > 0 || listState.firstVisibleItemScrollOffset > 0) scope.launch { listState.scrollToItem(0) }
                            // Switching mode scrolls to the top only if the list is not already
                            // there, clears the search and closes the picker, the same as the full
                            // header below.
                            amountMode = value
                            filters = filters.copy(search = "")
                            showSkuPicker = false
                        },
                        { openFilterSheet() },
                        { showSkuPicker = true },
                        { expandedControls = !expandedControls },
                        (!loading && territory.let { it == null || it.ready }) || territory?.error != null,
                        { filters = filters.copy(search = "") },
                        { toggleSearch() },
                        showSearch,
                        { value: String ->
                            if (listState.firstVisibleItemIndex > 0 || listState.firstVisibleItemScrollOffset > 0) scope.launch { listState.scrollToItem(0) }
                            // Search edits also return the list to the top before the filter
                            // changes.
                            filters = filters.copy(search = value)
                        },
                        wide,
                        shortWindow,
                        { expandedControls = it }
                    )
                } else {
                    // Same mode handling as the compact callback: scroll to top if needed, clear
                    // search, close the picker.
                    ScreenHeading("Аптеки", amountMode) { value ->
                        if (listState.firstVisibleItemIndex > 0 || listState.firstVisibleItemScrollOffset > 0) scope.launch { listState.scrollToItem(0) }
                        amountMode = value
                        filters = filters.copy(search = "")
                        showSkuPicker = false
                    }
                    filterControls(Modifier.fillMaxWidth())
                    territoryControls(Modifier.fillMaxWidth())
                    if (showSearch) {
                        CompactSearch(
                            filters.search,
                            {
                                // Scrolling first means the filtered list starts from its
                                // beginning.
                                if (listState.firstVisibleItemIndex > 0 || listState.firstVisibleItemScrollOffset > 0) {
                                    scope.launch { listState.scrollToItem(0) }
                                }
                                filters = filters.copy(search = it)
                            },
                            "Название, адрес или сеть",
                            onShortWindowChanged = { expandedControls = it }
                        )
                    }
                    resultControls(Modifier.fillMaxWidth())
                }
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                // Shows both load failures and the fallback notice.
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                // One progress bar covers both the first load and later refreshes.
                if (refreshingResults || loading) LinearProgressIndicator(Modifier.fillMaxWidth())
                // The empty message tells a missing SKU selection apart from a selection that has
                // no sales.
                if (!loading && !refreshingResults && selectedRows.isEmpty()) {
                    Text(
                        if (!filters.allSkus && filters.skus.isEmpty()) "Выберите препараты, чтобы сравнить продажи по аптекам."
                        else "Нет продаж выбранных препаратов. Измените месяцы, территорию или поиск.",
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
                LazyColumn(
                    // While results refresh the list stays laid out but is hidden from view and accessibility.
                    modifier = Modifier.weight(1f).fillMaxWidth().testTag("pharmacy-results")
                        .let { if (refreshingResults) it.alpha(0f).clearAndSetSemantics {} else it },
                    state = listState,
                    contentPadding = PaddingValues(vertical = 4.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Each row shows only its SKU.
                    items(selectedRows) { salesRow ->
                        Text(salesRow.sku)
                    }
                }
            }
        }
        // onChange updates and saves the filters without loading, and onApply saves, loads and
        // closes. onReset keeps only the greatest loaded period by string order, so ["202401",
        // "202403"] becomes ["202403"], then clears SKUs and allSkus, sets the sort to quantity
        // and quickMonths to 3, and loads.
        if (showFilterSheet) PharmacyFilterSheet(
            filters = viewFilters,
            onDismiss = { showFilterSheet = false },
            onReset = {
                val reset = filters.copy(periods = listOfNotNull((loadedPeriods ?: filters.periods).maxOrNull()), skus = emptySet(), allSkus = false, sortBy = "quantity", quickMonths = 3)
                sortKey = "quantity"
                loadResults(reset)
                showFilterSheet = false
            },
            onSkuPickerRequested = ::openSkuPicker,
            onChange = {
                filters = it
                sortKey = it.sortBy
                persistFilters()
            },
            onApply = { filters = it; sortKey = it.sortBy; persistFilters(); loadResults(it); showFilterSheet = false }
        )
        // The picker gets the view periods, or the cached current periods when those are empty.
        // Confirming sets the SKUs, the all-medicines flag and sortKey, then loads using the
        // filters just assigned.
        if (showSkuPicker) PharmacyPharmaPickerSheet(
            store = store,
            curatedService = pharmaService(),
            session = session,
            periods = viewFilters.periods.ifEmpty { store.readPeriods(session.userId).cache?.value.orEmpty() },
            initialSelection = viewFilters.skus,
            initialAllMedicines = viewFilters.allSkus,
            onDismiss = { showSkuPicker = false },
            onConfirm = {
                filters = filters.copy(skus = it.selectedSkus, allSkus = it.allMedicines, sortBy = sortKey)
                showSkuPicker = false
                loadResults(filters)
            }
        )
    }
}

/**
 * Here amountMode is a string compared with "quantity" and "amount", and the sort chip is selected
 * only for "growth"; the caption appears only when labeled is true.
 */
@Composable
private fun ControlColumn(amountMode: String, sortKey: String, onAmount: (String) -> Unit, onSort: (String) -> Unit, onSearch: () -> Unit, searchActive: Boolean, labeled: Boolean, shortWindow: Boolean = false) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (labeled) Text("Режим", color = MaterialTheme.colorScheme.onSurfaceVariant, style = AppType.Footnote)
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            item { FilterChip(selected = amountMode == "quantity", onClick = { onAmount("quantity") }, label = { Text("Штуки") }) }
            item { FilterChip(selected = amountMode == "amount", onClick = { onAmount("amount") }, label = { Text("Руб") }) }
            item { FilterChip(selected = sortKey == "growth", onClick = { onSort("growth") }, label = { Text("Рост") }) }
        }
        // The hide-search button appears only while searchActive is true, and short windows get an
        // arrow icon with a shorter label.
        if (searchActive) OutlinedButton(onSearch, Modifier.fillMaxWidth()) {
            if (shortWindow) {
                Icon(Icons.Outlined.KeyboardArrowUp, null, modifier = Modifier.size(16.dp))
                Spacer(Modifier.width(7.dp))
                Text("Скрыть поиск", maxLines = 1, overflow = TextOverflow.Ellipsis)
            } else Text("Скрыть поиск аптеки")
        }
    }
}
