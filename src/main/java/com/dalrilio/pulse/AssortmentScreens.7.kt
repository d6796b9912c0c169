package com.dalrilio.pulse

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Each lambda in a top-level val is created once, so every composition passes the same instance.
 */
internal val pharmacyPickerContent: @Composable () -> Unit = {
    Column(
        modifier = Modifier.padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(text = "Выберите аптеку", style = MaterialTheme.typography.titleLarge)
        Text(text = "Карточка аптеки откроется здесь.", color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

internal val searchIconLambda: @Composable () -> Unit = {
    androidx.compose.material3.Icon(
        imageVector = PulseIcons.search,
        contentDescription = "Поиск аптек",
        modifier = Modifier.size(18.dp),
    )
}

/**
 * The RowScope receiver matches the content slot of Material3 buttons, so this lambda and the
 * three like it can be passed directly as button content.
 */
internal val showMoreButtonText: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
    Text("Показать ещё")
}

internal val resetButtonText: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
    Text("Сбросить")
}

/**
 * Screen readers announce this description, since the icon has no text label.
 */
internal val closeIconLambda: @Composable () -> Unit = {
    androidx.compose.material3.Icon(
        imageVector = PulseIcons.x,
        contentDescription = "Закрыть выбор препаратов",
        modifier = Modifier.size(20.dp),
    )
}

internal val cancelButtonText: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
    Text("Отмена")
}

internal val applyButtonText: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
    Text("Применить")
}
