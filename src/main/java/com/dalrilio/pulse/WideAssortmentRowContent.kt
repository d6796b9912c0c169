/*
 * Draws one striped row of a lazy list of month sales per SKU: a name cell that takes the spare
 * width, then a fixed-width value cell and a fixed-width growth cell. The rubles flag, fixed per
 * instance, picks amount and amount_mom or quantity and quantity_mom for both numeric cells, so
 * the two columns always describe the same measure. measureText and growthText do the formatting,
 * and growthColor picks the color from the already formatted growth string.
 */
package com.dalrilio.pulse

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

class WideAssortmentRowContent(
    private val items: List<SkuMonthSales>,
    private val rubles: Boolean,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val row = items[index]
        // Even indexes use the surface color and odd ones the stripe color, so rows 0, 2, 4
        // alternate with rows 1, 3, 5.
        val rowBackground = if (index % 2 == 0) {
            MaterialTheme.colorScheme.surface
        } else {
            LocalPulseColors.current.stripe
        }
        Row(
            Modifier
                .fillMaxWidth()
                .background(rowBackground)
                .heightIn(min = 36.dp)
                .padding(horizontal = 12.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null sku shows a fixed placeholder label, and weight gives this cell whatever
            // width the 136 dp and 128 dp cells leave.
            Text(
                row.sku ?: "Препарат не указан",
                Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium,
            )
            val value = measureText(if (rubles) row.amount else row.quantity, rubles)
            Text(
                value,
                Modifier.width(136.dp),
                textAlign = TextAlign.End,
                style = MaterialTheme.typography.bodyMedium,
            )
            val growth = growthText(
                if (rubles) row.amount else row.quantity,
                if (rubles) row.amount_mom else row.quantity_mom,
            )
            Text(
                growth,
                Modifier.width(128.dp),
                color = growthColor(growth),
                textAlign = TextAlign.End,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}
