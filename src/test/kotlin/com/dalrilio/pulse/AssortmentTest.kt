package com.dalrilio.pulse

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.v2.runAndroidComposeUiTest
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.SupportSQLiteQuery
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory
import kotlin.time.Duration.Companion.minutes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.host.PulseHost

/** The legal-entity pharmacy table ("Аптеки юрлица") and the rules under it. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class AssortmentTest {
    private val context get() = RuntimeEnvironment.getApplication()

    @Before fun host() = PulseHost.prepare(context)

    /** The stand-in's figure for ivanova's (mr 11) [pharmacy] in [month] over the SKU keys [skus]. */
    private fun value(pharmacy: String, skus: Set<String>, month: String = "2026-11", rubles: Boolean = true) = StubSales.sales
        .filter { it.getLong("mr_id") == 11L && it.getString("pharmacy_key") == pharmacy && it.getString("sku_key") in skus }
        .sumOf { it.getJSONObject("quantity").optLong(month) * (if (rubles) StubSales.price(it.getString("sku_key")) * 100 else 10_000) }

    /** The expected table: her pharmacies with sales of [skus], largest first. */
    private fun expected(
        skus: Set<String>, pharmacies: Set<String> = setOf("P:770101", "P:770102", "P:770201"), month: String = "2026-11", rubles: Boolean = true,
    ) = pharmacies.map { it to value(it, skus, month, rubles) }.filter { it.second != 0L }.sortedByDescending { it.second }

    private fun ComposeUiTest.text(tag: String) =
        onAllNodes(hasTestTag(tag), true).fetchSemanticsNodes().firstOrNull()?.config?.getOrElseNullable(SemanticsProperties.Text) { null }?.joinToString()

    /** How many items the table holds; none while it reloads. */
    private fun ComposeUiTest.items() = onAllNodes(hasTestTag("assortment-table"), true).fetchSemanticsNodes()
        .firstOrNull()?.config?.getOrElseNullable(SemanticsProperties.CollectionInfo) { null }?.rowCount

    /**
     * Waits for the table of [rows] (ranked in this order) and their total; [shown] are the rows on screen. The table
     * scrolls under its filters on a phone, so each row is scrolled to.
     */
    private fun ComposeUiTest.awaitTable(rows: List<Pair<String, Long>>, shown: List<String> = rows.map { it.first }, rubles: Boolean = true) {
        val total = measureWithUnit(rows.sumOf { it.second }, rubles)
        runCatching { waitUntil(timeoutMillis = 20_000) { items() == shown.size && text("assortment-total") == total && text("assortment-error") == null } }
            .onFailure { throw AssertionError("${items()} rows, total ${text("assortment-total")}, error ${text("assortment-error")}; expected $rows") }
        rows.forEachIndexed { index, (key, value) ->
            if (key !in shown) return@forEachIndexed
            onNodeWithTag("assortment-table", true).performScrollToKey(key)
            onNode(hasTestTag("assortment-row-$key") and hasAnyDescendant(hasText("${index + 1}")) and
                hasAnyDescendant(hasText(measureWithUnit(value, rubles))), true).assertExists()
        }
    }

    private fun ComposeUiTest.openTable() {
        onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))[1].performClick()
        onNodeWithText("Аптеки юрлица").performClick()
        await(hasTestTag("assortment-table"))
    }

    /** Clicks the button once it is enabled: the dialogs open once the package's SKUs and territories are read. */
    private fun ComposeUiTest.press(label: String) {
        waitUntil(timeoutMillis = 20_000) { onAllNodes(hasText(label) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText(label).performClick()
    }

    /** Ticks the SKUs named by their keys in the SKU dialog, then applies or cancels. */
    private fun ComposeUiTest.pickSkus(vararg keys: String, apply: Boolean = true) {
        press("Препараты")
        awaitText("Выбор препаратов")
        keys.forEach { onNodeWithTag("assortment-sku-${StubSales.skuNames.getValue(it)}", true).performClick() }
        onNodeWithText(if (apply) "Применить" else "Отмена").performClick()
        waitForIdle()
    }

    private fun ComposeUiTest.pickTerritory(level2: String, apply: Boolean) {
        press("Территории")
        awaitText("Выбор территории")
        onNodeWithText("Уровень 2").performClick()
        onNode(hasSetTextAction() and !hasTestTag("assortment-search")).performTextReplacement(level2)
        onNode(isToggleable() and !hasTestTag("assortment-favorites-only")).performClick()
        onNodeWithText(if (apply) "Применить" else "Отменить").performClick()
        waitForIdle()
    }

    private val all = setOf("SKU-0101", "SKU-0102", "SKU-0201", "SKU-0301")

    @Test fun tableFollowsSkusTerritoriesAndSearch() = runAndroidComposeUiTest<MainActivity>(testTimeout = 3.minutes) {
        openWorkspace()
        openTable()
        // No SKUs are chosen at first.
        await(hasTestTag("assortment-empty") and hasText("Выберите препараты, чтобы сравнить продажи по аптекам."))
        pickSkus(*all.toTypedArray())
        awaitTable(expected(all))
        // The order and the unit each change the table.
        press("По убыванию")
        awaitTable(expected(all).reversed())
        press("По возрастанию")
        onNodeWithText("уп.").performClick()
        awaitTable(expected(all, rubles = false), rubles = false)
        onNodeWithText("₽").performClick()
        // Cancel leaves the SKUs as they were; applying narrows the table.
        pickSkus("SKU-0101", apply = false)
        awaitTable(expected(all))
        pickSkus("SKU-0101")
        awaitTable(expected(all - "SKU-0101"))
        // ЦАО holds two of her three pharmacies.
        pickTerritory("ЦАО", apply = false)
        awaitTable(expected(all - "SKU-0101"))
        pickTerritory("ЦАО", apply = true)
        awaitTable(expected(all - "SKU-0101", setOf("P:770101", "P:770102")))
        // The search matches the pharmacy's name.
        onNodeWithTag("assortment-search").performTextReplacement("Арбат")
        onNodeWithTag("assortment-search-button").performClick()
        awaitTable(expected(all - "SKU-0101", setOf("P:770102")))
        // The period comes from the shared selector.
        onNodeWithTag("period-selector").performClick()
        onNodeWithText("Октябрь 2026").performClick()
        awaitTable(expected(all - "SKU-0101", setOf("P:770102"), "2026-10"))
        // Typing alone leaves the table as it is; the search button applies the text.
        onNodeWithTag("assortment-search").performTextReplacement("нет такой")
        Thread.sleep(1_000)
        awaitTable(expected(all - "SKU-0101", setOf("P:770102"), "2026-10"))
        onNodeWithTag("assortment-search-button").performClick()
        await(hasTestTag("assortment-empty") and hasText("Нет продаж выбранных препаратов. Измените месяц, территорию или поиск."))
    }

    @Test fun rowsExpandStarAndChoicesSurviveRestart() = runAndroidComposeUiTest<MainActivity>(testTimeout = 3.minutes) {
        openWorkspace()
        openTable()
        pickSkus(*all.toTypedArray())
        awaitTable(expected(all))
        // A row opens into its SKUs with their figures; a second tap closes it.
        val row = onNodeWithTag("assortment-row-P:770101", true)
        onNodeWithTag("assortment-table", true).performScrollToKey("P:770101")
        row.performSemanticsAction(SemanticsActions.OnClick)
        val own = StubSales.sales.filter { it.getLong("mr_id") == 11L && it.getString("pharmacy_key") == "P:770101" }.map { it.getString("sku_key") }
        waitUntil(timeoutMillis = 20_000) { items() == 3 + own.size }
        // The open row keeps its SKUs when the order flips.
        press("По убыванию")
        waitUntil(timeoutMillis = 20_000) { items() == 3 + own.size }
        own.forEach { sku ->
            val name = StubSales.skuNames.getValue(sku)
            onNodeWithTag("assortment-table", true).performScrollToKey("P:770101\u0000$name")
            onNode(hasTestTag("assortment-sku-row-$name") and hasAnyDescendant(hasText(measureWithUnit(value("P:770101", setOf(sku)), true))), true)
                .assertExists()
        }
        onNodeWithTag("assortment-table", true).performScrollToKey("P:770101")
        row.performSemanticsAction(SemanticsActions.OnClick)
        awaitTable(expected(all).reversed())
        press("По возрастанию")
        awaitTable(expected(all))
        // Only the starred pharmacy stays with the favorites-only toggle; ranks stay those of the whole list.
        onNodeWithTag("assortment-table", true).performScrollToKey("P:770102")
        onNodeWithTag("assortment-favorite-P:770102", true).performClick()
        onNodeWithTag("assortment-favorites-only").performClick()
        awaitTable(expected(all), listOf("P:770102"))
        onNodeWithTag("assortment-favorite-P:770102", true).performClick()
        await(hasTestTag("assortment-empty") and hasText("Среди найденных аптек нет избранных."))
        onNodeWithTag("assortment-favorites-only").performClick()
        // The name opens the pharmacy's card in place of the table; back returns to it.
        onNodeWithTag("assortment-table", true).performScrollToKey("P:770102")
        onNodeWithTag("assortment-name-P:770102", true).performSemanticsAction(SemanticsActions.OnClick)
        await(hasTestTag("assortment-card"))
        onNode(hasAnyAncestor(hasTestTag("assortment-card")) and hasText("Аптека на Арбате"), true).assertExists()
        onNodeWithTag("assortment-card-back").performClick()
        awaitTable(expected(all))
        // The SKUs, the territory and the search are kept across a restart.
        pickSkus("SKU-0201")
        pickTerritory("ЦАО", apply = true)
        onNodeWithTag("assortment-search").performTextReplacement("Арбат")
        onNodeWithTag("assortment-search-button").performClick()
        val narrowed = expected(all - "SKU-0201", setOf("P:770102"))
        awaitTable(narrowed)
        val activity = checkNotNull(activity)
        runOnUiThread { activity.recreate() }
        // The tab is kept; the segment starts at the pharmacy list again.
        awaitText("Аптеки юрлица", 60_000)
        onNodeWithText("Аптеки юрлица").performClick()
        awaitTable(narrowed)
    }

    /** An in-memory database with the package's pharmacy tables and a few hand-made rows. */
    private fun salesDb(): SupportSQLiteDatabase {
        val callback = object : SupportSQLiteOpenHelper.Callback(1) {
            override fun onCreate(db: SupportSQLiteDatabase) = Unit
            override fun onUpgrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
        }
        val db = FrameworkSQLiteOpenHelperFactory()
            .create(SupportSQLiteOpenHelper.Configuration.builder(context).name(null).callback(callback).build()).writableDatabase
        listOf(
            "CREATE TABLE pharmacies(mr_key TEXT, pharmacy_key TEXT, name TEXT, address TEXT, region TEXT, region_level_1 TEXT, region_level_2 TEXT, district TEXT, chains TEXT, search_text TEXT)",
            "CREATE TABLE pharmacy_dimensions(id INTEGER, mr_key TEXT, pharmacy_key TEXT, sku TEXT)",
            "CREATE TABLE pharmacy_facts(dimension_id INTEGER, month TEXT, quantity INTEGER, amount INTEGER, quantity_mom INTEGER, amount_mom INTEGER, period_end TEXT)",
            "INSERT INTO pharmacies VALUES('m','P:1','Альфа','ул. 1','R','A','X',NULL,'','альфа ул. 1'),('m','P:2','Бета','ул. 2','R','B','Y','D','','бета ул. 2')," +
                "('m','C:3','Гамма','ул. 3','R','A','X',NULL,'','гамма'),('o','P:1','Альфа','ул. 1','R','A','X',NULL,'','альфа')",
            "INSERT INTO pharmacy_dimensions VALUES(1,'m','P:1','Кардио'),(2,'m','P:1','Назо'),(3,'m','P:2','Кардио'),(4,'m','P:2','Назо'),(5,'m','C:3','Кардио'),(6,'o','P:1','Кардио')",
            // Month M is the one asked for; N's row must not count.
            "INSERT INTO pharmacy_facts VALUES(1,'M',10,1000,8,800,'e'),(2,'M',3,300,NULL,NULL,'e'),(3,'M',20,2000,20,2000,'e'),(4,'M',0,0,5,500,'e')," +
                "(5,'M',99,9900,1,1,'e'),(6,'M',99,9900,1,1,'e'),(1,'N',7,700,10,1000,'e')",
        ).forEach(db::execSQL)
        return db
    }

    private fun SupportSQLiteDatabase.rows(query: SupportSQLiteQuery, vararg columns: String) = query(query).use { c ->
        generateSequence { if (c.moveToNext()) columns.map { c.getColumnIndexOrThrow(it).let { i -> if (c.isNull(i)) null else c.getString(i) } } else null }.toList()
    }

    @Test fun queriesKeepActiveSkusOfTheChosenPointsAndMonth() {
        val db = salesDb()
        val both = setOf("Кардио", "Назо")
        // The catalog counts pharmacies with a nonzero SKU this month; other representatives and non-pharmacy points are left out.
        assertEquals(listOf(listOf("Кардио", "30", "3000", "2"), listOf("Назо", "3", "300", "1")),
            db.rows(assortmentCatalogQuery("m", "M"), "sku", "quantity", "amount", "pharmacy_count"))
        fun points(skus: Set<String>, paths: List<TerritoryPath> = emptyList(), search: String = "", rubles: Boolean = true, ascending: Boolean = false, limit: Int = 51) =
            db.rows(assortmentQuery("m", "M", skus, paths, search, rubles, ascending, limit), "pharmacy_key", "quantity", "amount", "quantity_mom", "amount_mom")
        // A MoM is null when one of its facts has none; an SKU without sales this month still adds its MoM.
        assertEquals(listOf(listOf("P:2", "20", "2000", "25", "2500"), listOf("P:1", "13", "1300", null, null)), points(both))
        assertEquals(listOf(listOf("P:2", "20", "2000", "20", "2000"), listOf("P:1", "10", "1000", "8", "800")), points(setOf("Кардио")))
        assertEquals(listOf(listOf("P:1", "3", "300", null, null)), points(setOf("Назо")))
        assertEquals(emptyList<Any>(), points(emptySet()))
        assertEquals(listOf("P:1", "P:2"), points(both, ascending = true).map { it[0] })
        assertEquals(listOf("P:2"), points(both, limit = 1).map { it[0] })
        // A null level of a path matches a null column; the search ignores case and outer blanks.
        assertEquals(listOf("P:1"), points(both, listOf(TerritoryPath("R", "A", "X", null))).map { it[0] })
        assertEquals(listOf("P:2"), points(both, search = " БЕТА ").map { it[0] })
        val summary = { skus: Set<String> ->
            db.rows(assortmentQuery("m", "M", skus, emptyList(), "", true, false, summary = true), "pharmacy_count", "quantity", "amount", "quantity_mom", "amount_mom")
        }
        assertEquals(listOf(listOf("2", "33", "3300", null, null)), summary(both))
        assertEquals(listOf(listOf("2", "30", "3000", "28", "2800")), summary(setOf("Кардио")))
        assertEquals(listOf(listOf("0", "0", "0", null, null)), summary(emptySet()))
        // An expanded row holds the pharmacy's chosen SKUs with sales this month.
        val breakdown = { key: String, skus: Set<String> -> db.rows(assortmentBreakdownQuery("m", key, "M", skus), "sku", "quantity", "amount") }
        assertEquals(listOf(listOf("Кардио", "10", "1000"), listOf("Назо", "3", "300")), breakdown("P:1", both))
        assertEquals(listOf(listOf("Назо", "3", "300")), breakdown("P:1", setOf("Назо")))
        assertEquals(listOf(listOf("Кардио", "20", "2000")), breakdown("P:2", both))
        assertThrows(IllegalArgumentException::class.java) { assortmentQuery("m", "M", both, emptyList(), "", true, false, limit = 0) }
        db.close()
    }

    @Test fun batchTotalsMerge() {
        assertEquals(AssortmentTotal(3, 15, 150, 4, null), mergeAssortmentTotals(listOf(
            AssortmentTotal(0, 5, 5, null, null), AssortmentTotal(2, 10, 100, 1, 2), AssortmentTotal(1, 5, 50, 3, null),
        )))
        assertEquals(AssortmentTotal(0, 0, 0, null, null), mergeAssortmentTotals(listOf(AssortmentTotal(0, 1, 1, 1, 1))))
        assertThrows(ArithmeticException::class.java) {
            mergeAssortmentTotals(listOf(AssortmentTotal(1, Long.MAX_VALUE, 0, null, null), AssortmentTotal(1, 1, 0, null, null)))
        }
    }

    @Test fun choicesRoundTripPerUserAndRepresentative() {
        val preferences = AssortmentPreferences(context)
        val filters = AssortmentFilters(setOf("Б", "А"), setOf("[\"R\"]"), "арбат", true, "P:1", 3, 12, 150)
        preferences.save(1, "m", filters)
        assertEquals(filters, preferences.read(1, "m"))
        assertEquals(AssortmentFilters(), preferences.read(2, "m"))
        assertEquals(AssortmentFilters(), preferences.read(1, "o"))
        // Out-of-range numbers are brought into range, an empty card is none, and unreadable text gives the defaults.
        preferences.save(1, "m", AssortmentFilters(card = "", index = -1, offset = -5, pageSize = 10))
        assertEquals(AssortmentFilters(), preferences.read(1, "m"))
        context.getSharedPreferences("pulse-assortment-choices", 0).edit().putString("1:m", "{oops").commit()
        assertEquals(AssortmentFilters(), preferences.read(1, "m"))
    }

    @Test fun skuTicksAddOrRemoveOneSkuOfTheDraft() {
        val draft = mutableStateOf(setOf("A"))
        val tick = AssortmentSkuSelection(AssortmentSku("B", 1, 1, 1), draft)
        tick(true)
        tick(true)
        assertEquals(setOf("A", "B"), draft.value)
        tick(false)
        tick(false)
        assertEquals(setOf("A"), draft.value)
    }
}
