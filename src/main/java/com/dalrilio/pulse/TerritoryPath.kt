package com.dalrilio.pulse

import org.json.JSONArray

/**
 * Путь территории из четырёх уровней: [region, region_level_1, region_level_2, district].
 * Ключ пути — JSON-массив всех четырёх уровней (включая пустые).
 */
data class TerritoryPath(
    val region: String?,
    val region_level_1: String?,
    val region_level_2: String?,
    val district: String?
) {
    /**
     * Nulls stay as JSON null in fixed positions, so a null level and an empty level produce
     * different keys.
     */
    val key: String
        get() = JSONArray(listOf(region, region_level_1, region_level_2, district)).toString()

    val label: String
        get() = listOfNotNull(region, region_level_1, region_level_2, district)
            .filter { it.isNotBlank() }
            .joinToString(" → ")
            .ifEmpty { "Территория не указана" }
}
