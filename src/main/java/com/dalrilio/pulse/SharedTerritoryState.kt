/*
 * Holds UI state for a territory filter. chosen is the paths whose key is selected. label names
 * the selection by its single item, by a shared prefix level that covers it exactly, or by a
 * count, and an empty selection means all territories.
 */
package com.dalrilio.pulse

data class SharedTerritoryState(
  val paths: List<TerritoryPath>,
  val selected: Set<String>,
  val ready: Boolean,
  val error: String? = null,
  val retry: () -> Unit = {},
  val select: (Set<String>) -> Unit
) {
  val chosen: List<TerritoryPath>
    get() = paths.filter { it.key in selected }

  val label: String
    get() {
      if (selected.isEmpty()) return "Все территории"
      val chosen = chosen
      if (chosen.size == 1) {
        val item = chosen.single()
        return item.region_level_2 ?: item.region_level_1 ?: item.district ?: item.region ?: "Не указано"
      }
      if (chosen.isNotEmpty()) {
        // Levels are tried in the order 0, 3, 1, 2. A level wins only if all chosen paths share
        // its prefix and every path with that prefix is selected.
        listOf(0, 3, 1, 2).forEach { level ->
          val prefixes = chosen.map { it.prefix(level) }.distinct()
          if (prefixes.size == 1) {
            val complete = paths
              .filter { it.prefix(level) == prefixes.single() }
              .map(TerritoryPath::key)
              .toSet()
            if (complete == selected) chosen.first().levelValue(level)?.let { return it }
          }
        }
      }
      return "Выбрано: ${selected.size}"
    }

  val description: String
    get() = if (chosen.size == 1) chosen.single().label else label
}
