/*
 * Holds prebuilt composable lambdas for a pharmacy card screen: search and back icons, list item
 * headings, a warning note and a spacer. Kept as vals in an object, each lambda is created once
 * and the same instance is handed out on every recomposition. The members typed with a
 * LazyItemScope receiver match the content parameter of a lazy list item, so they can be passed
 * directly as item content. The others take no receiver and serve as icon slots or as Surface
 * content.
 */
package com.dalrilio.pulse

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.composables.icons.lucide.ArrowLeft
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.X

internal object PharmacyCardScreenLambdas {

    /**
     * Uses the same X glyph and 18dp size as clearSearchIcon. Only the contentDescription differs,
     * and that is the text a screen reader announces for the icon.
     */
    val closeSearchIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Lucide.X,
            contentDescription = "Закрыть поиск",
            modifier = Modifier.size(18.dp)
        )
    }

    val clearSearchIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Lucide.X,
            contentDescription = "Очистить поиск",
            modifier = Modifier.size(18.dp)
        )
    }

    /**
     * Holds the same content as backToPharmacyListIconCopy, but each is a separate lambda
     * instance.
     */
    val backToPharmacyListIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Lucide.ArrowLeft,
            contentDescription = "К списку аптек",
            modifier = Modifier.size(20.dp)
        )
    }

    val backToPharmacyListIconCopy: @Composable () -> Unit = {
        Icon(
            imageVector = Lucide.ArrowLeft,
            contentDescription = "К списку аптек",
            modifier = Modifier.size(20.dp)
        )
    }
    /**
     * The LazyItemScope receiver lets this run as an item's content. The body does not use the
     * scope.
     */
    val salesHistoryTitle: @Composable LazyItemScope.() -> Unit = {
        Text(
            "История продаж",
            style = MaterialTheme.typography.titleSmall
        )
    }

    val monthAssortmentLabel: @Composable LazyItemScope.() -> Unit = {
        Text(
            "Ассортимент за месяц",
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * Colour and style are read from MaterialTheme during composition, so they follow whatever
     * theme is in effect at that point.
     */
    val growthHint: @Composable LazyItemScope.() -> Unit = {
        Text(
            "Прирост к прошлому месяцу за сопоставимые дни",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall
        )
    }

    // Must be initialised before warningNoteSurface, which uses it as content.
    val warningNoteText: @Composable () -> Unit = {
        Text(
            text = "Здесь продажи, а не остатки. Отсутствие продаж не означает отсутствие препарата в аптеке.",
            modifier = Modifier.padding(12.dp),
            color = LocalPulseColors.current.warning,
            style = MaterialTheme.typography.bodySmall
        )
    }

    /**
     * LocalPulseColors.current is resolved where this lambda is composed, so the surface colour
     * comes from the provider above that item.
     */
    val warningNoteSurface: @Composable LazyItemScope.() -> Unit = {
        Surface(
            shape = RoundedCornerShape(10.dp),
            color = LocalPulseColors.current.warningSurface,
            content = warningNoteText
        )
    }

    val totalLabel: @Composable LazyItemScope.() -> Unit = {
        Text(
            "Итого по аптеке",
            style = MaterialTheme.typography.titleSmall
        )
    }

    /**
     * Adds a fixed 8dp vertical gap as a list item of its own.
     */
    val eightDpSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(8.dp))
    }
}
