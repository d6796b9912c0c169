package com.dalrilio.pulse

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.v2.runAndroidComposeUiTest
import kotlin.time.Duration.Companion.minutes
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.host.PulseHost

/** The stand-in's sales (stubs/data/stub-sales.json), summed as the stand-in stores them in the package. */
internal object StubSales {
    /**
     * Read from the test classpath when the object is first used; a missing resource fails at the
     * !! rather than giving empty sales.
     */
    private val json = JSONObject(javaClass.classLoader!!.getResourceAsStream("stub-sales.json")!!.reader().readText())
    /**
     * Maps sku_key to price; price() uses getValue, so a sale whose SKU has no entry throws
     * instead of counting as zero.
     */
    private val prices = json.getJSONArray("skus").let { a -> (0 until a.length()).associate { a.getJSONObject(it).let { s -> s.getString("sku_key") to s.getLong("price") } } }
    val sales = json.getJSONArray("sales").let { a -> (0 until a.length()).map(a::getJSONObject) }
    val pharmacies = json.getJSONArray("pharmacies").let { a -> (0 until a.length()).map(a::getJSONObject) }
    val plans = json.getJSONArray("plans").let { a -> (0 until a.length()).map(a::getJSONObject) }
    val skuNames = json.getJSONArray("skus").let { a -> (0 until a.length()).associate { a.getJSONObject(it).let { s -> s.getString("sku_key") to s.getString("name") } } }
    fun price(sku: String) = prices.getValue(sku)

    /** The total of a month ("2026-11") or a year ("2026") of the representative's lines, in kopecks or ten-thousandths of a box as the package stores them, over [points] (all when null). */
    fun total(mr: Long, period: String, rubles: Boolean, points: Set<String>? = null, sku: String? = null): Long =
        sales.filter { it.getLong("mr_id") == mr && (points == null || it.getString("pharmacy_key") in points) && (sku == null || it.getString("sku_key") == sku) }
            .sumOf { line ->
                val quantity = line.getJSONObject("quantity")
                // Keys are matched by prefix, so "2026" sums the whole year and "2026-11" one
                // month. Example: 3 boxes of a 420 ₽ SKU give 3 × 420 × 100 = 126 000 kopecks in
                // rubles, or 3 × 10 000 = 30 000 in boxes.
                quantity.keys().asSequence().filter { it.startsWith(period) }.sumOf(quantity::getLong) * (if (rubles) price(line.getString("sku_key")) * 100 else 10_000L)
            }
}

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class OverviewTest {
    @Before fun host() = PulseHost.prepare(RuntimeEnvironment.getApplication())

    /**
     * Gives the expected month value, growth against [before] and growth against [yearAgo], all
     * for the lines with mr_id 11 and the same [points] filter.
     */
    private fun figures(month: String, before: String, yearAgo: String, rubles: Boolean, points: Set<String>? = null) = Triple(
        measureWithUnit(StubSales.total(11, month, rubles, points), rubles),
        growthText(StubSales.total(11, month, rubles, points), StubSales.total(11, before, rubles, points)),
        growthText(StubSales.total(11, month, rubles, points), StubSales.total(11, yearAgo, rubles, points)),
    )

    /**
     * Only the value is awaited; the two growth labels are asserted at once, so they must already
     * show when the new value appears.
     */
    private fun androidx.compose.ui.test.ComposeUiTest.awaitFigures(expected: Triple<String, String, String>) {
        await(hasTestTag("overview-month-value") and hasText(expected.first))
        onNodeWithTag("overview-mom").assertTextEquals(expected.second)
        onNodeWithTag("overview-yoy").assertTextEquals(expected.third)
    }

    /**
     * The steps run in order on shared screen state: October stays selected through the territory,
     * chart and unit checks.
     */
    @Test fun overviewFollowsPeriodTerritoryAndUnit() = runAndroidComposeUiTest<MainActivity>(testTimeout = 3.minutes) {
        openWorkspace()
        // The period starts at the month of sales_as_of (2026-11-30).
        awaitFigures(figures("2026-11", "2026-10", "2025-11", true))
        onNodeWithTag("period-selector").performClick()
        onNodeWithText("Октябрь 2026").performClick()
        awaitFigures(figures("2026-10", "2026-09", "2025-10", true))

        // ЦАО holds two of the representative's three pharmacies.
        // The button is enabled once the representative's territories have loaded.
        await(hasTestTag("overview-territories") and isEnabled())
        onNodeWithTag("overview-territories").performClick()
        awaitText("Выбор территории")
        onNodeWithText("Уровень 2").performClick()
        // onNode needs exactly one match, so the dialog must show a single text field and, after
        // the search, a single toggleable entry.
        onNode(hasSetTextAction()).performTextReplacement("ЦАО")
        onNode(isToggleable()).performClick()
        onNodeWithText("Применить").performClick()
        // Only these two pharmacy keys count, so the expected sums leave out the third pharmacy.
        awaitFigures(figures("2026-10", "2026-09", "2025-10", true, setOf("P:770101", "P:770102")))
        onNodeWithTag("clear-overview-territories").performClick()
        awaitFigures(figures("2026-10", "2026-09", "2025-10", true))

        onNodeWithTag("monthly-expand").performClick()
        await(hasTestTag("monthly-fullscreen"))
        // The ancestor filter keeps the match inside the fullscreen chart, away from the same
        // figure on the card; the unmerged tree exposes text inside the chart's nodes.
        onNode(hasAnyAncestor(hasTestTag("monthly-fullscreen")) and hasText(measureText(StubSales.total(11, "2026-10", true), true)), useUnmergedTree = true)
            .assertExists()
        onNode(hasAnyAncestor(hasTestTag("monthly-fullscreen")) and hasText("Продажи по месяцам · Все территории"), useUnmergedTree = true).assertExists()
        onNodeWithText("К карточке").performClick()
        // The fullscreen view must be gone before the unit switch, which is looked up by its text
        // on the card.
        waitUntil { onAllNodes(hasTestTag("monthly-fullscreen")).fetchSemanticsNodes().isEmpty() }

        onNodeWithText("Упаковки").performClick()
        awaitFigures(figures("2026-10", "2026-09", "2025-10", false))
    }

    /**
     * Builds a row whose amount is ten times the quantity and whose growth figure fills both mom
     * and yoy. By default its three end dates are the 28th of the month, for example "2026-02-01"
     * gives "2026-02-28".
     */
    private fun row(month: String, quantity: Long, mom: Long? = null, end: String = month.take(8) + "28") =
        OverviewRow("mr", month, quantity, quantity * 10, mom, mom?.times(10), mom, mom?.times(10), end, end, end)

    @Test fun territoryMonthsFollowTheRepresentativeMonths() {
        val all = listOf(row("2026-01-01", 50, 40, "2026-01-31"), row("2026-02-01", 60, 50), row("2026-03-01", 70, 60, "2026-03-15"))
        val filtered = listOf(row("2026-03-01", 7, 6), row("2025-12-01", 9, 9), row("2026-01-01", 1, 1), row("2026-01-01", 2, 1))
        // Traced: both January rows share a month and the later one (2) wins. February has no
        // filtered row, so it becomes 0. December 2025 is not among all's months and is dropped.
        val complete = completeTerritoryMonths(all, filtered)
        // Exactly the months of all, in their order; a repeated month keeps its last row.
        assertEquals(listOf("2026-01-01", "2026-02-01", "2026-03-01"), complete.map { it.month })
        assertEquals(listOf(2L, 0L, 7L), complete.map { it.quantity })
        // A month without territory sales keeps the global period ends with zero totals and no comparisons.
        assertEquals(all[1].copy(quantity = 0, amount = 0, quantity_mom = null, amount_mom = null, quantity_yoy = null, amount_yoy = null), complete[1])
        assertEquals(emptyList<OverviewRow>(), completeTerritoryMonths(emptyList(), filtered))
    }

    @Test fun figuresAreFormattedInTheirUnits() {
        // Amounts are kopecks, quantities ten-thousandths of a box, both rounded half up.
        assertEquals("124 ₽", measureWithUnit(12_350, true))
        // 12 349 kopecks is 123.49 ₽ and rounds down; 12 350 is 123.50 and rounds up to 124. 25
        // 000 ten-thousandths is 2.5 boxes, which rounds to 3.
        assertEquals("123 ₽", measureWithUnit(12_349, true))
        assertEquals("3 уп.", measureWithUnit(25_000, false))
        assertEquals("2 уп.", 24_999L.measureWithUnit(false))
        // Growth: one decimal with a comma, "+" only for growth, nothing without a positive base.
        assertEquals("+25,0%", growthText(125, 100))
        // (2 − 3) / 3 = −33.33…%, shown to one decimal.
        assertEquals("-33,3%", growthText(2, 3))
        assertEquals("0,0%", growthText(7, 7))
        assertEquals("", growthText(7, 0))
        assertEquals("", growthText(7, null))
        // Dates and periods.
        assertEquals("05.03.2026", dateText("2026-03-05"))
        assertEquals("2026-03", dateText("2026-03"))
        assertEquals("1–15 марта", periodRangeText("2026-03-15"))
        assertEquals("1–31 декабря 2025", periodRangeText("2025-12-31", includeYear = true))
        assertEquals("Прирост к октябрю", latestSalesComparison("2026-11-01"))
        assertEquals("Прирост к декабрю 2025", latestSalesComparison("2026-01-01"))
        // Only the months that end before their last day are footnoted.
        val rows = listOf(row("2024-02-01", 1, end = "2024-02-28"), row("2024-03-01", 1, end = "2024-03-31"), row("2023-04-01", 1, end = "2023-04-10"))
        // The expected text footnotes only February 2024, which ends on the 28th before its last
        // day, the 29th. March ends on its last day, and the April row belongs to 2023.
        assertEquals("2024 · уп. · Февраль по 28.02", monthFootnoteText(2024, false, rows))
    }
}
