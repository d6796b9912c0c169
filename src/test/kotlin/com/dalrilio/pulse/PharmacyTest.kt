/*
 * Tests the pharmacies screen and the code under it, under Robolectric. Two UI tests drive
 * MainActivity through the Pharmacies and Favorites tabs. They compare what is on screen with
 * totals computed from StubSales: expected() and shown() both render rows as "name: amount", so
 * whole lists compare directly. The plain tests cover PharmacyBrowseIndex slicing and paging,
 * pharmacySliceBreakdownQuery against a hand-built SQLite database, and the save/read and
 * toggle/move round trips of the two preference stores.
 */
package com.dalrilio.pulse

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.v2.runAndroidComposeUiTest
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.host.PulseHost

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class PharmacyTest {
    /**
     * Prepares PulseHost for the application before each test, so every launch of MainActivity and
     * every preferences store starts from it.
     */
    @Before fun host() = PulseHost.prepare(RuntimeEnvironment.getApplication())

    /**
     * Kept as text because StubSales.total takes a period string: the bare year gives whole-year
     * totals, and "$year-10" gives one month.
     */
    private val year = pulseCalendarYear().toString()
    /**
     * Maps pharmacy_key to display name; associate keeps the last entry on a duplicate key.
     * shown() also uses the values to tell which text of a row is the name.
     */
    private val names = StubSales.pharmacies.associate { it.getString("pharmacy_key") to it.getString("name") }

    /** "name: value" of the representative's pharmacies over the year, largest first. */
    private fun expected(keys: List<String>, sku: String? = null) =
        keys.map { it to StubSales.total(11, year, true, setOf(it), sku) }.sortedByDescending { it.second }
            .map { (key, amount) -> "${names[key]}: ${measureWithUnit(amount, true)}" }

    /**
     * Reads the merged Text of each pharmacy-item node, in the order the tree yields them, so
     * comparing with expected() also checks the sort. The name is the first known pharmacy name
     * among the texts, and the amount is the first text ending in " ₽". If a row lacks either,
     * first throws and the test fails.
     */
    private fun ComposeUiTest.shown(): List<String> = onAllNodes(hasTestTag("pharmacy-item")).fetchSemanticsNodes().map { node ->
        val texts = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }
        "${names.values.first { it in texts }}: ${texts.first { it.endsWith(" ₽") }}"
    }

    /**
     * The representative's three pharmacies with no filter applied; every unfiltered expectation
     * below is built from them.
     */
    private val own = listOf("P:770101", "P:770102", "P:770201")

    @Test fun pharmaciesAreListedFilteredAndSorted() = runAndroidComposeUiTest<MainActivity>(testTimeout = 3.minutes) {
        openWorkspace()
        openTab(Screen.Pharmacies)
        awaitEquals(expected(own)) { shown() }
        // The header counts the three pharmacies and shows representative 11's total for the year
        // with no pharmacy or SKU restriction.
        onNodeWithText("Аптек: 3 · ${measureWithUnit(StubSales.total(11, year, true), true)}").assertExists()
        onNodeWithTag("pharmacy-sort").performClick()
        awaitEquals(expected(own).reversed()) { shown() }
        // The second click restores largest-first, which every later expected() list assumes.
        onNodeWithTag("pharmacy-sort").performClick()

        // One SKU: only the pharmacy that sells it, with that SKU's sales.
        onNodeWithTag("pharmacy-sku-filter").performClick()
        // The SKU is picked by its display name, as the dialog lists it.
        onNodeWithText(StubSales.skuNames.getValue("SKU-0301")).performClick()
        onNodeWithText("Применить").performClick()
        // Only P:770102 sells SKU-0301, and its amount is that SKU's total alone.
        awaitEquals(expected(listOf("P:770102"), "SKU-0301")) { shown() }
        onNodeWithTag("pharmacy-sku-filter").performClick()
        // Choosing all products resets the SKU filter, and the three pharmacies return with full
        // totals.
        onNodeWithText("Все препараты").performClick()
        onNodeWithText("Применить").performClick()
        awaitEquals(expected(own)) { shown() }

        onNodeWithTag("pharmacy-territory-filter").performClick()
        onNodeWithText("Уровень 2").performClick()
        // onNode needs exactly one match, so the territory dialog must show a single text field
        // and a single toggleable row for "ЦАО".
        onNode(hasSetTextAction()).performTextReplacement("ЦАО")
        onNode(isToggleable()).performClick()
        onNodeWithText("Применить").performClick()
        // The territory filter keeps P:770101 and P:770102; the search below applies on top of it.
        awaitEquals(expected(listOf("P:770101", "P:770102"))) { shown() }

        onNodeWithTag("pharmacy-search-toggle").performClick()
        onNodeWithTag("pharmacy-search").performTextReplacement("арбат")
        awaitEquals(expected(listOf("P:770102"))) { shown() }
        // A search that matches nothing shows the empty-state message, and no pharmacy-item rows
        // remain.
        onNodeWithTag("pharmacy-search").performTextReplacement("нет такой аптеки")
        awaitText("Нет продаж выбранных препаратов. Измените месяцы, территорию или поиск.")
        assertEquals(emptyList<String>(), shown())
    }

    /**
     * Matches nodes inside the pharmacy-item row that shows the pharmacy's name, whether the name
     * is on the row node itself or on a descendant. It is combined with another matcher to reach a
     * button in that one row.
     */
    private fun item(key: String) = names.getValue(key).let { hasAnyAncestor(hasTestTag("pharmacy-item") and (hasText(it) or hasAnyDescendant(hasText(it)))) }

    /**
     * For each known name, takes the first unmerged text node inside a favorite-item and records
     * its y position in the root. Names not starred give no node and are dropped by mapNotNull.
     * Sorting by y gives the top-to-bottom order.
     */
    private fun ComposeUiTest.favorites(): List<String> = names.values.mapNotNull { name ->
        onAllNodes(hasText(name) and hasAnyAncestor(hasTestTag("favorite-item")), useUnmergedTree = true).fetchSemanticsNodes()
            .firstOrNull()?.let { it.positionInRoot.y to name }
    }.sortedBy { it.first }.map { it.second }

    @Test fun cardBreakdownAndFavorites() = runAndroidComposeUiTest<MainActivity>(testTimeout = 3.minutes) {
        openWorkspace()
        openTab(Screen.Pharmacies)
        awaitEquals(expected(own)) { shown() }

        // The breakdown lists the pharmacy's SKUs with their sales over the chosen months.
        onNode(hasTestTag("pharmacy-breakdown") and item("P:770101")).performClick()
        // Waits for the breakdown rows to appear before asserting on them.
        await(hasTestTag("pharmacy-breakdown-rows"))
        // For each of the three SKUs, asserts that both the name and that SKU's yearly total for
        // P:770101 appear under the breakdown rows.
        listOf("SKU-0101", "SKU-0102", "SKU-0201").forEach { sku ->
            onNode(hasAnyAncestor(hasTestTag("pharmacy-breakdown-rows")) and hasText(StubSales.skuNames.getValue(sku)), useUnmergedTree = true).assertExists()
            onNode(hasAnyAncestor(hasTestTag("pharmacy-breakdown-rows")) and
                hasText(measureWithUnit(StubSales.total(11, year, true, setOf("P:770101"), sku), true)), useUnmergedTree = true).assertExists()
        }

        // The card opens on the latest month with data and shows the pharmacy's months.
        onNode(hasText(names.getValue("P:770101")) and hasAnyAncestor(hasTestTag("pharmacy-item")), useUnmergedTree = true).performClick()
        await(hasTestTag("pharmacy-card"))
        // Scrolls the card down to the monthly section. Months 10 and 11 must each show the
        // pharmacy's total in measureText form, which differs from measureWithUnit.
        onNodeWithTag("pharmacy-card").performScrollToNode(hasTestTag("pharmacy-monthly"))
        listOf("$year-10", "$year-11").forEach { month ->
            await(hasAnyAncestor(hasTestTag("pharmacy-monthly")) and hasText(measureText(StubSales.total(11, month, true, setOf("P:770101")), true)))
        }
        onNodeWithTag("pharmacy-card").performScrollToNode(hasTestTag("pharmacy-card-back"))
        onNodeWithTag("pharmacy-card-back").performClick()

        // Starred in this order, shown in this order; moving up changes it and the order is kept.
        listOf("P:770102", "P:770101").forEach { key ->
            onNode(hasContentDescription("В избранное") and item(key)).performClick()
            // Waiting for the description to flip means the second star is tapped only after the
            // first is stored, so the starring order is fixed.
            await(hasContentDescription("Убрать из избранного") and item(key))
        }
        openTab(Screen.Favorites)
        val (first, second) = names.getValue("P:770101") to names.getValue("P:770102")
        // P:770102 was starred first, so it lists first.
        awaitEquals(listOf(second, first)) { favorites() }
        // Taps the up arrow in the favorite-item that holds the first name.
        onNode(hasText("↑") and hasAnyAncestor(hasTestTag("favorite-item") and hasAnyDescendant(hasText(first)))).performClick()
        awaitEquals(listOf(first, second)) { favorites() }
        // Recreating the activity checks that the moved order is read back, not just kept in
        // memory.
        activity!!.recreate()
        awaitEquals(listOf(first, second)) { favorites() }
    }

    /**
     * Builds a PharmacyRow for representative "mr" with key, name, two territory levels and search
     * text. The remaining fields are null or blank.
     */
    private fun point(key: String, name: String, region: String, search: String) =
        PharmacyRow("mr", key, name, null, "ФО", region, null, null, "", search)

    /**
     * One month of one pharmacy and SKU, in 2026. The amount is quantity × 100, and a null mom
     * nulls its amount as well. For example, cell("A", "X", 1, 5) gives "2026-01-01", 5, 500, 5,
     * 500, "2026-01-28".
     */
    private fun cell(key: String, sku: String?, month: Int, quantity: Long, mom: Long? = quantity) =
        PharmacyBrowseCell(key, sku, "2026-%02d-01".format(month), quantity, quantity * 100, mom, mom?.times(100), "2026-%02d-28".format(month))

    @Test fun slicesFollowMonthsSkusTerritoriesAndSearch() {
        val a = point("A", "Аптека А", "Москва", "аптека а москва")
        val b = point("B", "Аптека Б", "Химки", "аптека б химки")
        // A sells X 5, Y 3 with no comparison, and a blank SKU 9 in January. B sells X 4 in
        // January, then X 10 and Y 0 in February.
        val cells = listOf(cell("A", "X", 1, 5), cell("A", "Y", 1, 3, null), cell("A", " ", 1, 9), cell("B", "X", 1, 4), cell("B", "X", 2, 10), cell("B", "Y", 2, 0))
        val index = PharmacyBrowseIndex(2026, emptyList(), setOf("X", "Y"), listOf(a, b), cells)
        // Months are zero-based: 0 is January, and setOf(1) below is February.
        val january = PharmacyBrowseFilters(year = 2026, months = setOf(0))
        val all = index.slice(january)
        // Blank SKUs stay out of the catalog; each SKU counts its pharmacies; a missing comparison empties the point's.
        assertEquals(listOf(AssortmentSku("X", 9, 900, 2), AssortmentSku("Y", 3, 300, 1)), all.catalog)
        // A counts all three January cells: 5 + 3 + 9 = 17 and 1700. The blank SKU still counts
        // here, although it is kept out of the catalog. The comparison is null because Y has none.
        assertEquals(AssortmentPoint(a, 17, 1700, null, null, "2026-01-28"), all.points.single { it.point == a })
        // Two pharmacies: 17 + 4 = 21 and 2100.
        assertEquals(AssortmentTotal(2, 21, 2100, null, null), all.total)
        // The same selection, spelled otherwise, is the same cached slice.
        assertSame(all, index.slice(january.copy(search = "  ", skus = setOf("Y"))))
        // Only B sold in February.
        assertEquals(listOf(b), index.slice(january.copy(months = setOf(1))).points.map { it.point })
        // Restricting to Y leaves A's 3; B sold no Y in January.
        assertEquals(listOf(3L), index.slice(january.copy(allSkus = false, skus = setOf("Y"))).points.map { it.quantity })
        assertEquals(listOf(b), index.slice(january.copy(territories = setOf(TerritoryPath("ФО", "Химки", null, null).key))).points.map { it.point })
        // The search is trimmed and case-folded, so " МОСКВА " matches A's search text.
        assertEquals(listOf(a), index.slice(january.copy(search = " МОСКВА ")).points.map { it.point })
        // Paging keeps the order of the values and pages the sorted list; ties go by name.
        val slice = PharmacyBrowseSlice(emptyList(), listOf(AssortmentPoint(b, 1, 5, null, null, ""), AssortmentPoint(a, 2, 5, null, null, "")), all.total)
        assertEquals(listOf(a, b), slice.page(true, false, 50).map { it.point })
        assertEquals(listOf(b), slice.page(false, true, 1).map { it.point })
    }

    @Test fun breakdownSumsTheChosenMonthsAndSkus() {
        // The configuration sets no database name, so the database lives in memory and is gone
        // after close.
        val helper = FrameworkSQLiteOpenHelperFactory().create(SupportSQLiteOpenHelper.Configuration.builder(RuntimeEnvironment.getApplication())
            .callback(object : SupportSQLiteOpenHelper.Callback(1) {
                override fun onCreate(db: SupportSQLiteDatabase) {}
                override fun onUpgrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) {}
            }).build())
        val db = helper.writableDatabase
        db.execSQL("CREATE TABLE pharmacy_dimensions(id INTEGER PRIMARY KEY, mr_key TEXT, pharmacy_key TEXT, sku TEXT)")
        db.execSQL("CREATE TABLE pharmacy_facts(dimension_id INTEGER, month TEXT, quantity INTEGER, amount INTEGER)")
        // Dimension 4 belongs to another representative, 3 to another pharmacy, and 5 to an
        // unrequested SKU.
        db.execSQL("INSERT INTO pharmacy_dimensions VALUES(1,'mr','A','Кардио'),(2,'mr','A','Назо'),(3,'mr','B','Кардио'),(4,'other','A','Кардио'),(5,'mr','A','Вита')")
        // Кардио for A gives 2 + 3 = 5 and 20 + 30 = 50; March is outside the requested months.
        // Назо has only a zero-quantity month.
        db.execSQL("INSERT INTO pharmacy_facts VALUES(1,'2026-01-01',2,20),(1,'2026-02-01',3,30),(1,'2026-03-01',50,500),(2,'2026-01-01',0,0),(3,'2026-01-01',7,70),(4,'2026-01-01',9,90),(5,'2026-01-01',1,10)")
        // Each result row is read as sku, quantity, amount.
        val rows = db.query(pharmacySliceBreakdownQuery("mr", "A", listOf("2026-01-01", "2026-02-01"), setOf("Кардио", "Назо"))).use { c ->
            buildList { while (c.moveToNext()) add(AssortmentBreakdown(c.getString(0), c.getLong(1), c.getLong(2))) }
        }
        // Only this pharmacy, representative, months and SKUs; months without sales drop out.
        assertEquals(listOf(AssortmentBreakdown("Кардио", 5, 50)), rows)
        helper.close()
    }

    @Test fun preferencesRoundTrip() = runBlocking(Dispatchers.IO) {
        val context = RuntimeEnvironment.getApplication()
        val browse = PharmacyBrowsePreferences(context)
        // Every field is set away from its default, so the round trip checks each one.
        val filters = PharmacyBrowseFilters(skus = setOf("X"), allSkus = false, territories = setOf("t"), search = "арбат", ascending = true,
            card = "P:1", index = 3, offset = 7, pageSize = 100, year = pulseCalendarYear() - 1, months = setOf(0, 5))
        browse.save(1, "mr", filters)
        assertEquals(filters, browse.read(1, "mr"))
        // Another first argument reads back the defaults; saved filters are kept per that key.
        assertEquals(PharmacyBrowseFilters(), browse.read(2, "mr"))

        val favorites = PharmacyPreferences(context)
        listOf("A", "B", "C").forEach { favorites.toggle(1, "mr", it) }
        // A second toggle removes B, and D is then appended: A, C, D.
        favorites.toggle(1, "mr", "B")
        favorites.toggle(1, "mr", "D")
        assertEquals(listOf("A", "C", "D"), favorites.favoriteKeys(1, "mr"))
        // D moves up one within A, C, D, giving A, D, C. A is already at the top, so moving it up
        // changes nothing.
        favorites.move(1, "mr", "D", -1, listOf("A", "C", "D"))
        favorites.move(1, "mr", "A", -1, listOf("A", "D", "C"))
        assertEquals(listOf("A", "D", "C"), favorites.favoriteKeys(1, "mr"))
        // Favorites are kept per representative.
        assertEquals(emptyList<String>(), favorites.favoriteKeys(1, "other"))
    }
}
