package com.dalrilio.pulse

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.sqlite.db.SimpleSQLiteQuery
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadAvailableTerritories(
    store: PulseDataStore,
    session: PulseSession,
    overview: LoadedOverview,
    row: RepresentativeRow,
) = store.queryCancellable(session, overview) { dao -> dao.territories(row.mr_key) }

@Composable
internal fun rememberSharedTerritories(
    context: Context,
    store: PulseDataStore,
    session: PulseSession,
    loaded: LoadedOverview?,
    mr: RepresentativeRow?,
    namespace: String = "pulse-territory-selection"
): SharedTerritoryState? {
    // Without a database name or a representative there is nothing to load, so no state is created
    // and the controls fall back to their defaults.
    if (loaded?.databaseName == null || mr == null) return null
    val preferences = remember(namespace) { SharedTerritoryPreferences(context, namespace) }
    // The selection and the four states below share the same remember keys, so a change of user,
    // scope revision, representative or package resets all of them together. The selection is
    // first read back from preferences synchronously during composition.
    val selection = remember(session.userId, session.scopeRevision, mr.mr_key, loaded.packageId) {
        mutableStateOf(preferences.read(session.userId, mr.mr_key))
    }
    val available = remember(session.userId, session.scopeRevision, mr.mr_key, loaded.packageId) {
        mutableStateOf(emptyList<TerritoryPath>())
    }
    val ready = remember(session.userId, session.scopeRevision, mr.mr_key, loaded.packageId) {
        mutableStateOf(false)
    }
    val error = remember(session.userId, session.scopeRevision, mr.mr_key, loaded.packageId) {
        mutableStateOf<String?>(null)
    }
    // Bumping this counter is the only way to rerun the load for the same keys, because it is also
    // a key of the effect below.
    val retry = remember(session.userId, session.scopeRevision, mr.mr_key, loaded.packageId) { mutableIntStateOf(0) }
    // A change to any key cancels the running load and starts a new one.
    LaunchedEffect(session.userId, session.scopeRevision, mr.mr_key, loaded.packageId, retry.intValue) {
        try {
            val paths = withContext(Dispatchers.IO) { loadAvailableTerritories(store, session, loaded, mr) }
            // Drop stored keys that no longer exist among the available territories.
            val restored = selection.value.intersect(paths.map { it.key }.toSet())
            // The trimmed selection is saved before anything is published, so preferences stop
            // holding stale keys. For example, stored {A,B} with available keys {A,C} is saved and
            // shown as {A}. If the save throws, the catch below reports an error and ready is not
            // set.
            withContext(Dispatchers.IO) { preferences.save(session.userId, mr.mr_key, restored) }
            available.value = paths
            selection.value = restored
            ready.value = true
            error.value = null
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            error.value = "Не удалось открыть территории. Нажмите «Повторить загрузку территорий»."
        }
    }
    return SharedTerritoryState(
        paths = available.value,
        selected = selection.value,
        ready = ready.value,
        error = error.value,
        retry = remember(error, retry) { { error.value = null; retry.intValue++ } },
        select = remember(ready, available, selection, preferences, session, mr, error) { { value: Set<String> ->
            if (ready.value) {
                // Selections are ignored until the load has finished. Keys that are not available
                // are dropped: {A,X} against available {A,B} becomes {A}.
                val safe = value.intersect(available.value.map { it.key }.toSet())
                if (safe != selection.value) {
                    // The save runs on the calling thread. If it fails, the previous selection is
                    // kept and only the error message changes.
                    val saved = runCatching { preferences.save(session.userId, mr.mr_key, safe) }
                    if (saved.isSuccess) { selection.value = safe; error.value = null }
                    else error.value = "Не удалось сохранить выбор территории."
                }
            }
        } }
    )
}
/** The reset icon of the territory clear button. */
@Composable
private fun OverviewClearIcon() = OverviewTerritoriesContent.resetTerritoriesIcon()

@Composable
internal fun OverviewPeriodControls(
    month: Int,
    year: Int,
    currentYear: Int,
    onPeriod: (Int, Int) -> Unit,
    territory: SharedTerritoryState?,
    openTerritories: () -> Unit
) {
    // Both parts hide their small caption in compact windows.
    @Composable fun periodPart(modifier: Modifier) {
        Column(modifier, verticalArrangement = Arrangement.spacedBy(3.dp),
            horizontalAlignment = Alignment.Start) {
            if (!LocalCompactWindow.current) Text("Месяц анализа", style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant)
            PeriodSelector(month, year, currentYear, onPeriod = onPeriod)
        }
    }
    @Composable fun territoryPart(modifier: Modifier) {
        Column(modifier, verticalArrangement = Arrangement.spacedBy(3.dp),
            horizontalAlignment = Alignment.Start) {
            if (!LocalCompactWindow.current) Text("Территории", style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant)
            Row(verticalAlignment = Alignment.CenterVertically) {
                val description = territory?.description ?: "Все территории"
                // The button is enabled only when territories are ready or an error exists; a null
                // state leaves it disabled. When clicked, it opens the picker if ready, and
                // otherwise the enabled rule implies an error, so it retries instead.
                OutlinedButton(
                    onClick = {
                        if (territory?.ready == true || territory?.error == null) openTerritories()
                        else territory?.retry?.invoke()
                    },
                    modifier = Modifier.weight(1f).heightIn(min = 48.dp).testTag("overview-territories")
                        .semantics { contentDescription = "Выбрать территории: $description" },
                    shape = RoundedCornerShape(10.dp),
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
                    enabled = territory?.ready == true || territory?.error != null,
                    colors = ButtonDefaults.outlinedButtonColors(
                        containerColor = MaterialTheme.colorScheme.surface,
                        contentColor = MaterialTheme.colorScheme.onSurface
                    ),
                    contentPadding = PaddingValues(horizontal = 8.dp)
                ) {
                    // The label follows the same condition as the click handler, so it names the
                    // action the click will take.
                    Text(
                        if (territory?.ready == true || territory?.error == null)
                            territory?.label ?: "Все территории" else "Повторить загрузку территорий",
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.labelMedium
                    )
                }
                // The clear button appears only for a non-empty selection, and clearing goes
                // through select, so it is ignored before the load is ready.
                if (territory?.selected?.isNotEmpty() == true) {
                    IconButton(onClick = { territory.select(emptySet()) }, modifier = Modifier.testTag("clear-overview-territories")) {
                        OverviewClearIcon()
                    }
                }
            }
        }
    }
    // At 400dp with a font scale of 1.5 the parts are stacked. At a scale of 1.0 they share a row
    // in a 1.15:1 ratio.
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Stack the parts on narrow screens or when large text would not fit side by side.
        val stacked = maxWidth < 320.dp || LocalDensity.current.fontScale > 1.3f && maxWidth < 520.dp
        if (stacked) Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            periodPart(Modifier.fillMaxWidth())
            territoryPart(Modifier.fillMaxWidth())
        } else Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top) {
            periodPart(Modifier.weight(1.15f))
            territoryPart(Modifier.weight(1f))
        }
    }
}
/**
 * The representative's pharmacies are matched against the selected four-level paths, their fact
 * rows are queried in chunks of keys, and the partial monthly rows are merged into one row per
 * month.
 */
internal fun queryTerritoryMonths(
    dao: OverviewDao,
    mr: String,
    paths: List<TerritoryPath>,
    allMonths: List<OverviewRow>? = null
): List<OverviewRow> {
    // An empty path list throws IllegalArgumentException.
    require(paths.isNotEmpty())
    val selected = paths.toSet()
    val pharmacies = dao.pharmacies(SimpleSQLiteQuery("SELECT * FROM pharmacies WHERE mr_key=?",
        arrayOf(mr)))
    val matching = pharmacies.filter {
        selected.contains(TerritoryPath(it.region, it.region_level_1, it.region_level_2, it.district))
    }.map { it.pharmacy_key }
    // Every pharmacy of the representative is selected, so the unfiltered months already apply.
    if (allMonths != null && matching.isNotEmpty() && matching.size == pharmacies.size) {
        // The shortcut throws IllegalStateException if the supplied rows belong to another
        // representative.
        check(allMonths.all { it.mr_key == mr })
        return allMonths
    }
    // Chunks of 800 match the limit that territoryOverviewKeysQuery requires. Together with the
    // representative parameter this stays under SQLite's long-standing default of 999 bound
    // variables. For example, 1,700 keys make three queries of 800, 800 and 100 keys, and rows for
    // the same month from each query are summed.
    return matching.chunked(800).flatMap {
        dao.territoryMonths(territoryOverviewKeysQuery(mr, it))
    }.groupBy { it.month }.values.map { rows ->
        val first = rows.first()
        // Partial rows of one month must agree on representative and on all three period ends;
        // otherwise a check exception is thrown rather than merging different periods.
        check(rows.all { it.mr_key == mr && it.period_end == first.period_end &&
            it.mom_end == first.mom_end && it.yoy_end == first.yoy_end })
        // Overflow throws ArithmeticException instead of wrapping. A comparison total is null if
        // any chunk's value is null, which mirrors the all-or-nothing CASE in the SQL.
        first.copy(quantity = rows.sumOfExact { it.quantity }, amount = rows.sumOfExact { it.amount },
            quantity_mom = rows.sumOfOptionalExact { it.quantity_mom },
            amount_mom = rows.sumOfOptionalExact { it.amount_mom },
            quantity_yoy = rows.sumOfOptionalExact { it.quantity_yoy },
            amount_yoy = rows.sumOfOptionalExact { it.amount_yoy })
    }.sortedBy { it.month }
}
private inline fun List<OverviewRow>.sumOfExact(selector: (OverviewRow) -> Long): Long =
    fold(0L) { sum, row -> Math.addExact(sum, selector(row)) }
/**
 * The result is null as soon as one row yields null. An empty list gives 0, because all() is true
 * for no rows.
 */
private inline fun List<OverviewRow>.sumOfOptionalExact(selector: (OverviewRow) -> Long?): Long? =
    if (all { selector(it) != null }) sumOfExact { selector(it)!! } else null
/**
 * The CASE expressions keep a comparison sum only when every fact row has a value, since
 * COUNT(column) skips NULLs. For example, three rows with one missing quantity_mom give 2 ≠ 3, so
 * the result is NULL. Period ends take the minimum across rows.
 */
internal fun territoryOverviewKeysQuery(mr: String, keys: List<String>): SimpleSQLiteQuery {
    require(keys.isNotEmpty() && keys.size <= 800)
    val sql = """
SELECT d.mr_key,f.month,SUM(f.quantity) quantity,SUM(f.amount) amount,
        CASE WHEN COUNT(f.quantity_mom)=COUNT(*) THEN SUM(f.quantity_mom) END quantity_mom,
        CASE WHEN COUNT(f.amount_mom)=COUNT(*) THEN SUM(f.amount_mom) END amount_mom,
        CASE WHEN COUNT(f.quantity_yoy)=COUNT(*) THEN SUM(f.quantity_yoy) END quantity_yoy,
        CASE WHEN COUNT(f.amount_yoy)=COUNT(*) THEN SUM(f.amount_yoy) END amount_yoy,
        MIN(f.period_end) period_end,MIN(f.mom_end) mom_end,MIN(f.yoy_end) yoy_end
        FROM pharmacy_dimensions d JOIN pharmacy_facts f ON f.dimension_id=d.id
        WHERE d.mr_key=? AND d.pharmacy_key IN (${keys.joinToString(",") { "?" }})
        GROUP BY d.mr_key,f.month ORDER BY f.month
    """.trimIndent()
    // The representative is bound first and the pharmacy keys follow, matching the placeholder
    // order in the SQL.
    return SimpleSQLiteQuery(sql, arrayOf(mr) + keys.toTypedArray())
}
/**
 * The result has exactly the months of all, in their order. Months from filtered that are absent
 * from all are dropped; if filtered repeats a month, the last row wins. Months with no filtered
 * data keep the global period ends but get zero totals and null comparisons.
 */
internal fun completeTerritoryMonths(all: List<OverviewRow>, filtered: List<OverviewRow>): List<OverviewRow> {
    val byMonth = filtered.associateBy { it.month }
    return all.map { global ->
        byMonth[global.month] ?: global.copy(
            quantity = 0L, amount = 0L, quantity_mom = null, amount_mom = null,
            quantity_yoy = null, amount_yoy = null
        )
    }
}

/**
 * The Overview tab: the chosen representative's sales in the chosen month with the comparisons to
 * the month and the year before, and the year's chart and table. With territories chosen, every
 * figure comes from those territories' pharmacies; months they lack show zero.
 */
@Composable
fun ColumnScope.OverviewScreen(
    month: Int,
    year: Int,
    rubles: Boolean,
    onPeriod: (Int, Int) -> Unit,
    onRubles: (Boolean) -> Unit
) {
    val status = LocalDataStatus.current
    val account = LocalAccount.current ?: return
    val loaded = status.loaded
    val mr = status.selectedMr
    val calendarYear = rememberPulseCalendarYear()
    val context = LocalContext.current
    val store = remember { PulseDataStore(context) }
    if (loaded == null || mr == null) {
        Text(if (mr == null && loaded != null) "Выберите медицинского представителя вверху экрана." else "Продажи ещё не загружены. Обновите данные в настройках.")
        if (status.busy) { status.message?.let { Text(it, style = MaterialTheme.typography.bodySmall) }; LinearProgressIndicator(Modifier.fillMaxWidth()) }
        return
    }
    val territory = status.territory
    val chosen = territory?.chosen.orEmpty()
    var territoryDialog by remember { mutableStateOf(false) }
    var fullscreen by remember { mutableStateOf(false) }
    // The territory figures belong to one package, representative and selection; a change of any
    // of them drops them until the new ones arrive.
    var filtered by remember(loaded.packageId, mr.mr_key, chosen) { mutableStateOf<List<OverviewRow>?>(null) }
    var error by remember(loaded.packageId, mr.mr_key, chosen) { mutableStateOf<String?>(null) }
    val all = status.months
    LaunchedEffect(loaded.packageId, mr.mr_key, chosen) {
        if (chosen.isEmpty()) return@LaunchedEffect
        try {
            filtered = completeTerritoryMonths(all, store.territoryOverviewCancellable(account.session, loaded, mr.mr_key, chosen))
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            error = "Не удалось посчитать продажи по выбранным территориям."
        }
    }
    // Until the territory figures arrive nothing is shown, so the unfiltered figures are never
    // taken for the territories' own.
    val months = if (chosen.isEmpty()) all else filtered
    Column(
        Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).testTag("overview-screen"),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        OverviewPeriodControls(month, year, calendarYear, onPeriod, territory) { territoryDialog = true }
        UnitSegment(rubles, onRubles, Modifier.fillMaxWidth())
        territory?.error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        if (months == null) {
            if (error == null) LinearProgressIndicator(Modifier.fillMaxWidth())
        } else {
            fun code(index: Int) = String.format("%04d-%02d-01", year, index + 1)
            val byMonth = months.associateBy { it.month }
            fun measure(row: OverviewRow) = if (rubles) row.amount else row.quantity
            fun mom(row: OverviewRow) = growthText(measure(row), if (rubles) row.amount_mom else row.quantity_mom).ifEmpty { "—" }
            fun yoy(row: OverviewRow) = growthText(measure(row), if (rubles) row.amount_yoy else row.quantity_yoy).ifEmpty { "—" }
            val current = byMonth[code(month)]
            OverviewMonthSales(current, month, year, rubles, loaded.metadata.sales_as_of, ::measure, ::mom, ::yoy)
            val values = (0..11).map { index -> byMonth[code(index)]?.let(::measure) }
            SalesChart(values, year, month, rubles, months)
            val rows = listOf(
                "Продажи" to values.map { value -> value?.let { measureText(it, rubles) } ?: "—" },
                "Прирост к прошлому месяцу" to (0..11).map { index -> byMonth[code(index)]?.let(::mom) ?: "—" },
                "Прирост к прошлому году" to (0..11).map { index -> byMonth[code(index)]?.let(::yoy) ?: "—" }
            )
            val first = if (rubles) "Показатель, ₽" else "Показатель, уп."
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("Продажи по месяцам", Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
                MonthlyTableExpandButton({ fullscreen = true })
            }
            MonthlyTable(first, rows, year, rubles, month, months)
            if (fullscreen) MonthlyTableFullscreen("Продажи по месяцам · ${territory?.label ?: "Все территории"}", first, rows, year, rubles, month, months) { fullscreen = false }
        }
    }
    if (territoryDialog && territory != null) {
        TerritoryDialog(territory.paths, territory.selected, { territoryDialog = false }) {
            territory.select(it)
            territoryDialog = false
        }
    }
}

/**
 * The chosen month's total and its two comparisons, each over comparable days. A month without data
 * says so.
 */
@Composable
private fun OverviewMonthSales(
    current: OverviewRow?,
    month: Int,
    year: Int,
    rubles: Boolean,
    salesAsOf: String,
    measure: (OverviewRow) -> Long,
    mom: (OverviewRow) -> String,
    yoy: (OverviewRow) -> String
) {
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), color = MaterialTheme.colorScheme.surface) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(
                "Продажи за ${monthNames[month].lowercase()} $year",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            if (current == null) {
                Text("Нет данных за этот месяц. Продажи загружены по ${dateText(salesAsOf)}.", style = MaterialTheme.typography.bodyMedium)
                return@Column
            }
            Text(
                measureWithUnit(measure(current), rubles),
                Modifier.testTag("overview-month-value"),
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold
            )
            Text(periodRangeText(current.period_end), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OverviewComparison(latestSalesComparison(current.month), mom(current), periodRangeText(current.mom_end, includeYear = month == 0), "overview-mom", Modifier.weight(1f))
                OverviewComparison("Прирост к ${year - 1} году", yoy(current), periodRangeText(current.yoy_end, includeYear = true), "overview-yoy", Modifier.weight(1f))
            }
        }
    }
}

@Composable
private fun OverviewComparison(title: String, growth: String, period: String, tag: String, modifier: Modifier) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(title, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(growth, Modifier.testTag(tag), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold, color = growthColor(growth))
        Text("к $period", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
