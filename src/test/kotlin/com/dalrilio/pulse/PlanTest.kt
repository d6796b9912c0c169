/*
 * Checks the Plan tab and the helpers behind it. The UI test opens the Plan tab in MainActivity
 * and compares every text under plan-list with a list built from StubSales plans using totalPlan,
 * fulfillmentText, measureWithUnit and dateText, in rubles, then boxes, then for a month without
 * actuals. The plain tests pin totalPlan's sums and null rules, the percent text, and the order
 * the two plan row comparators give.
 */
package com.dalrilio.pulse

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.v2.runAndroidComposeUiTest
import java.time.YearMonth
import kotlin.time.Duration.Companion.minutes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.host.PulseHost

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class PlanTest {
    @Before fun host() = PulseHost.prepare(RuntimeEnvironment.getApplication())

    /** The representative's plan rows of a month as the stand-in serves them: no actual after sales_as_of (2026-11-30). */
    private fun stubRows(month: String) = StubSales.plans.filter { it.getLong("mr_id") == 11L && it.getJSONObject("quantity_plan").has(month) }.map { plan ->
        val sku = plan.getString("sku_key")
        // The quantity plan is a JSON object keyed by "yyyy-MM".
        val planned = plan.getJSONObject("quantity_plan").getLong(month)
        // A plain string comparison works because the months are zero-padded "yyyy-MM"; 2026-12
        // therefore has no actuals.
        val reported = month <= "2026-11"
        // The quantity plan is scaled by 10 000, and the amount plan is planned × price × 100.
        // Actuals come in boxes (false) and rubles (true). The period end is the month's last day:
        // 2026-11 gives 2026-11-30.
        EmployeePlanRow("mr", "$month-01", sku, StubSales.skuNames.getValue(sku), planned * 10_000, planned * StubSales.price(sku) * 100,
            if (reported) StubSales.total(11, month, false, sku = sku) else null,
            if (reported) StubSales.total(11, month, true, sku = sku) else null,
            if (reported) YearMonth.parse(month).atEndOfMonth().toString() else null)
    }

    /**
     * The texts of one plan block: a missing actual shows "—", and listOfNotNull drops the "Факт
     * по" line when there is no period end.
     */
    private fun summary(title: String, total: PlanTotal, rubles: Boolean) = listOfNotNull(
        title, "План", measureWithUnit(total.target, rubles), "Факт", total.actual?.let { measureWithUnit(it, rubles) } ?: "—",
        "Выполнение", fulfillmentText(total.actual, total.target), total.periodEnd?.let { "Факт по ${dateText(it)}" })

    /** The texts the Plan tab should show: the month's total, then each product, largest plan first. */
    private fun expected(month: String, title: String, rubles: Boolean): List<String> {
        // Rubles sort by the amount plan, boxes by the quantity plan.
        val rows = stubRows(month).sortedByDescending { if (rubles) it.amount_plan else it.quantity_plan }
        return summary(title, totalPlan(rows, rubles), rubles) + "По препаратам" + rows.flatMap { summary(it.sku!!, totalPlan(listOf(it), rubles), rubles) }
    }

    /**
     * All texts of unmerged nodes under plan-list, in tree order.
     */
    private fun ComposeUiTest.shown() = onAllNodes(hasAnyAncestor(hasTestTag("plan-list")), useUnmergedTree = true).fetchSemanticsNodes()
        .flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    @Test fun planShowsTheMonthAgainstSales() = runAndroidComposeUiTest<MainActivity>(testTimeout = 3.minutes) {
        openWorkspace()
        openTab(Screen.Plan)
        awaitEquals(expected("2026-11", "План на ноябрь 2026", true)) { shown() }
        // In boxes the products reorder by their quantity plans.
        onNode(hasAnyAncestor(hasTestTag("unit-segment")) and (hasText("уп.") or hasText("Упаковки"))).performClick()
        awaitEquals(expected("2026-11", "План на ноябрь 2026", false)) { shown() }
        // A planned month without sales yet has no actual.
        onNodeWithTag("period-selector").performClick()
        onNodeWithText("Декабрь 2026").performClick()
        // December has plans but lies after the sales date, so every actual is "—".
        awaitEquals(expected("2026-12", "План на декабрь 2026", false)) { shown() }
        onNodeWithTag("period-selector").performClick()
        onNodeWithText("Май 2026").performClick()
        await(hasText("За этот месяц плана нет"))
    }

    /**
     * The same string serves as key and sku, and a null sku gets a blank key. The amount plan and
     * actual are ten times the quantity.
     */
    private fun row(sku: String?, plan: Long, actual: Long?, end: String? = "2026-03-31") =
        EmployeePlanRow("mr", "2026-03-01", sku ?: "", sku, plan, plan * 10, actual, actual?.times(10), end)

    @Test fun totalsSumPlansAndReportOnlyWholeActuals() {
        // Plans 20 + 30 = 50 and actuals 10 + 30 = 40. The period end is the earlier one,
        // 2026-03-15.
        assertEquals(PlanTotal(50, 40, "2026-03-15"), totalPlan(listOf(row("A", 20, 10), row("B", 30, 30, "2026-03-15")), false))
        // Rubles sum the ×10 columns: 500 and 400.
        assertEquals(PlanTotal(500, 400, "2026-03-15"), totalPlan(listOf(row("A", 20, 10), row("B", 30, 30, "2026-03-15")), true))
        // One row without an actual leaves the month without one; no rows give no actual either.
        assertEquals(PlanTotal(50, null, "2026-03-31"), totalPlan(listOf(row("A", 20, 10), row("B", 30, null, null)), false))
        assertEquals(PlanTotal(0, null, null), totalPlan(emptyList(), true))
        // The plan sum overflows Long, which throws instead of wrapping.
        assertThrows(ArithmeticException::class.java) { totalPlan(listOf(row("A", Long.MAX_VALUE, 1), row("B", 1, 1)), false) }
    }

    @Test fun fulfilmentIsAPercentWithOneDecimal() {
        // 1234 / 5000 is 24.68 %, shown as 24,7 with a comma separator.
        assertEquals("24,7%", fulfillmentText(1234, 5000))
        assertEquals("66,7%", fulfillmentText(2, 3))
        assertEquals("150,0%", fulfillmentText(3, 2))
        assertEquals("0,0%", fulfillmentText(0, 7))
        assertEquals("—", fulfillmentText(null, 7))
        // A zero target gives no percent.
        assertEquals("—", fulfillmentText(5, 0))
    }

    @Test fun productsGoLargestPlanFirstThenBySku() {
        val rows = listOf(row("B", 10, null), row("C", 30, null), row(null, 10, null), row("A", 10, null))
        // C's plan of 30 comes first. The three plans of 10 follow by SKU, with null before A and
        // B.
        assertEquals(listOf("C", null, "A", "B"), rows.sortedWith(PlanRowSkuComparator(PlanRowValueComparator(false))).map { it.sku })
        // Rubles order by the amount plan, which need not follow the quantity.
        val priced = listOf(row("A", 10, null).copy(amount_plan = 5), row("B", 1, null).copy(amount_plan = 9))
        // A has the larger quantity but the smaller amount plan, so rubles put B first.
        assertEquals(listOf("B", "A"), priced.sortedWith(PlanRowSkuComparator(PlanRowValueComparator(true))).map { it.sku })
        assertEquals(listOf("A", "B"), priced.sortedWith(PlanRowSkuComparator(PlanRowValueComparator(false))).map { it.sku })
    }
}
