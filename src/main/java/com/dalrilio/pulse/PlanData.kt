/*
 * Builds the query for one employee's plan rows in a year, sums rows into a target, an actual and
 * the earliest period end, and formats fulfillment as a comma-decimal percentage.
 */
package com.dalrilio.pulse

import androidx.sqlite.db.SimpleSQLiteQuery

import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Month is compared as ISO date text; 2025 selects from "2025-01-01" up to but not including
 * "2026-01-01", and the 9998 cap keeps year+1 four digits.
 */
fun employeePlanQuery(mr:String,year:Int):SimpleSQLiteQuery{
  require(year in 2025..9998)
  return SimpleSQLiteQuery(
    "SELECT * FROM employee_plan WHERE mr_key=? AND month>=? AND month<? ORDER BY month,sku",
    arrayOf(mr,"$year-01-01","${year+1}-01-01"))
}

/**
 * Overflow throws ArithmeticException; actual is null when rows are empty or any value is missing.
 */
fun totalPlan(rows:List<EmployeePlanRow>,rubles:Boolean):PlanTotal{
  var period:String?=null
  var target=0L
  for(row in rows){
    target=Math.addExact(target,if(rubles)row.amount_plan else row.quantity_plan)
    row.period_end?.let{val earliest=period;if(earliest==null||it<earliest)period=it}
  }
  val actual=if(rows.isEmpty()||rows.any{(if(rubles)it.amount else it.quantity)==null})null
  else rows.fold(0L){sum,row->Math.addExact(sum,(if(rubles)row.amount else row.quantity)!!)}
  return PlanTotal(target,actual,period)
}

/**
 * For 37 of 120, 30.833 rounds to "30,8%".
 */
fun fulfillmentText(actual:Long?,target:Long):String=
  if(actual==null||target<=0)"—"
  else BigDecimal.valueOf(actual).multiply(BigDecimal(100))
    .divide(BigDecimal.valueOf(target),1,RoundingMode.HALF_UP)
    .toPlainString().replace('.',',')+"%"
