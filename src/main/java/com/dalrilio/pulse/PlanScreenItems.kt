/*
 * Holds fixed lazy-list item bodies for the plan screen as composable lambdas with a LazyItemScope
 * receiver, each created once and reusable. Three pass a title and subtitle to EmptyData for empty
 * states, and one draws a semibold section heading for the per-product list.
 */
package com.dalrilio.pulse

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal object PlanScreenItems {
    @JvmField
    val planNotLoadedItem: @Composable LazyItemScope.() -> Unit = {
        EmptyData(
            title = "План ещё не загружен",
            subtitle = "Обновите данные в настройках, чтобы загрузить планы сотрудников.",
        )
    }

    @JvmField
    val noRepresentativeItem: @Composable LazyItemScope.() -> Unit = {
        EmptyData(
            title = "Нет доступного сотрудника",
            subtitle = "Проверьте доступ к данным."
        )
    }

    /**
     * The subtitle asks the user to choose another month and notes that a plan covers the employee
     * as a whole.
     */
    @JvmField
    val noPlanForMonthItem: @Composable LazyItemScope.() -> Unit = {
        EmptyData(
            title = "За этот месяц плана нет",
            subtitle = "Выберите другой месяц. План относится к сотруднику целиком."
        )
    }

    @JvmField
    val bySkuHeaderItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            "По препаратам",
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleSmall
        )
    }
}
