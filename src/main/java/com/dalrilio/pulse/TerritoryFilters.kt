/*
 * Shows a bottom sheet where the user picks territories on four levels (region, level 1, level 2
 * and district) and turns those picks into a set of path keys. The picks live in a list of four
 * sets of JSON path prefixes, one set per level. allowedTerritoryPaths keeps the paths that fit
 * every non-empty set, and it serves both to list the open level's candidates and to build the key
 * set passed to apply. choose toggles a pick and clears the levels below it, and
 * TerritoryFilterLabel shows the size of a filter's territories set.
 */
package com.dalrilio.pulse

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.json.JSONArray

/**
 * Picks stay in local state until Применить is pressed; dismiss and Отменить drop them. While a
 * level is open, its candidate list ignores some picks. Level 0 ignores every level. Level 1
 * ignores levels 1 and 2. Level 2 ignores only itself. Level 3 keeps only region picks. So on
 * level 2, picks on levels 0, 1 and 3 narrow the rows.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable internal fun TerritoryDialog(
    paths: List<TerritoryPath>,
    selected: Set<String>,
    dismiss: () -> Unit,
    apply: (Set<String>) -> Unit
) {
    // Built once from the preselected keys, since remember has no key, so later changes to paths
    // or selected do not reset it. A selected path with region A, level-1 value B and district D
    // adds ["A"] to level 0, ["A","B"] to level 1 and ["A","D"] to level 3.
    val levels = remember { mutableStateOf((0..3).map { level -> paths.filter { it.key in selected }.map { it.prefix(level) }.toSet() }) }
    val active = remember { mutableIntStateOf(0) }
    val query = remember { mutableStateOf("") }
    val names = listOf("Регион", "Уровень 1", "Уровень 2", "Район")
    // Only region picks decide whether the district tab exists; with no region picked, every path
    // counts.
    val firstLevelPaths = allowedTerritoryPaths(paths, listOf(levels.value[0]))
    val districtExists = firstLevelPaths.any { it.region == "Москва г" || it.region == "Санкт-Петербург г" }
    // Leaves the district tab when the picked regions no longer include either city, so active
    // stops pointing at a hidden segment once this effect runs.
    LaunchedEffect(districtExists) { if (!districtExists && active.intValue == 3) active.intValue = 0 }
    // Candidates of the active level are narrowed only by the levels above it
    val filters = levels.value.mapIndexed { i, set ->
        if (active.intValue == 0 || i == active.intValue || (active.intValue == 3 && i != 0) || (active.intValue == 1 && i == 2)) emptySet() else set
    }
    // distinctBy gives one row per value of the active level, which also keeps the LazyColumn keys
    // below unique. The search runs first, on every path, so a value stays when any of its paths
    // matches; without a value it tests "Не указано", and the path label as well.
    val candidates = allowedTerritoryPaths(paths, filters)
        .filter { active.intValue != 3 || it.region == "Москва г" || it.region == "Санкт-Петербург г" }
        .filter { (it.levelValue(active.intValue) ?: "Не указано").contains(query.value, true) || it.label.contains(query.value, true) }
        .distinctBy { it.prefix(active.intValue) }
    // Skipping the partially expanded state opens the sheet straight at full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val configuration = LocalConfiguration.current
    // Caps the content at 85% of screen height, e.g. 680 dp on an 800 dp screen, so the action row
    // below the scrolling part stays on screen.
    val maxHeight = configuration.screenHeightDp.dp * 0.85f

    ModalBottomSheet(
        onDismissRequest = dismiss,
        sheetState = sheetState,
        containerColor = MaterialTheme.colorScheme.surface,
        contentColor = MaterialTheme.colorScheme.onSurface
    ) {
        // imePadding lifts the content above the keyboard while the search field is in use.
        Column(
            Modifier
                .fillMaxWidth()
                .heightIn(max = maxHeight)
                .imePadding()
                .padding(horizontal = 16.dp)
                .padding(bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Выбор территории",
                    Modifier.weight(1f),
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.SemiBold
                )
                IconButton(onClick = dismiss) { Icon(Icons.Default.Close, null) }
            }

            // weight(1f) lets this scrolling part shrink, so the button Row after it stays pinned
            // at the bottom of the sheet.
            Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(
                    "Выберите регион и уточните территорию. Районы доступны в Москве и Санкт-Петербурге.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )

                // The district level is left out unless a city region is available, so segment
                // positions and level indices can differ; the click handler maps a position back
                // through segmentIndices and clears the search.
                val segmentIndices = names.indices.filter { it != 3 || districtExists }
                val segmentNames = segmentIndices.map { names[it] }
                // indexOf gives -1 while active is 3 and the district segment is hidden, until the
                // effect above resets active.
                val segmentIndex = segmentIndices.indexOf(active.intValue)
                PulseSegments(
                    segmentNames,
                    segmentIndex,
                    { active.intValue = segmentIndices[it]; query.value = "" }
                )

                // Counts the picks of the active level only, not the paths they match.
                Text(
                    "${names[active.intValue]} · выбрано ${levels.value[active.intValue].size}. Без выбора — все доступные значения.",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )

                CompactSearch(
                    query.value,
                    { query.value = it },
                    "Поиск на этом уровне"
                )

                // The max height bounds this list inside the vertical scroll; Compose rejects a
                // LazyColumn measured with unbounded height.
                LazyColumn(Modifier.fillMaxWidth().heightIn(max = 232.dp)) {
                    // Keying by the active-level prefix keeps equal names under different parents
                    // as separate rows.
                    items(candidates, key = { it.prefix(active.intValue) }) { path ->
                        Row(
                            Modifier.fillMaxWidth().heightIn(min = 48.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The box is on when the row's prefix is in the active level's set;
                            // toggling goes through choose, which also clears dependent levels.
                            Checkbox(
                                levels.value[active.intValue].contains(path.prefix(active.intValue)),
                                { levels.choose(active, path.prefix(active.intValue), it) }
                            )
                            Column(
                                Modifier.weight(1f),
                                verticalArrangement = Arrangement.Top
                            ) {
                                // Blank values and "Unknown" are shown as "Не указано".
                                val value = path.levelValue(active.intValue)
                                    ?.takeUnless { it.isBlank() || it == "Unknown" }
                                    ?: "Не указано"
                                Text(value, style = MaterialTheme.typography.bodyMedium)
                                if (active.intValue > 0) {
                                    // On level 2 the parent line shows region → level 1. On level
                                    // 1 and on districts it shows the region alone.
                                    val parent = listOfNotNull(path.region, if (active.intValue == 2) path.region_level_1 else null)
                                    Text(
                                        parent.joinToString(" → "),
                                        style = MaterialTheme.typography.labelSmall,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant
                                    )
                                }
                            }
                        }
                        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                    }
                    // Shown when the filters or the search leave no rows.
                    if (candidates.isEmpty()) {
                        item {
                            Text(
                                "Нет значений на выбранном уровне.",
                                modifier = Modifier.fillMaxWidth().padding(12.dp),
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }
                }

                // Clears the picks on every level but keeps the open tab and the search text.
                TextButton(onClick = { levels.value = List(4) { emptySet() } }) {
                    Text("Сбросить все уровни")
                }
            }

            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                OutlinedButton(
                    onClick = dismiss,
                    modifier = Modifier.weight(1f).heightIn(min = 48.dp)
                ) { Text("Отменить") }

                Button(
                    onClick = {
                        if (levels.value.all { it.isEmpty() }) apply(emptySet())
                        else apply(allowedTerritoryPaths(paths, levels.value).map { it.key }.toSet())
                    },
                    modifier = Modifier.weight(1f).heightIn(min = 48.dp)
                ) { Text("Применить") }
            }
        }
    }
}

// Toggles a value on the active level and clears the levels that depend on it
private fun MutableState<List<Set<String>>>.choose(active: MutableIntState, key: String, checked: Boolean) {
    val updated = value.toMutableList()
    // Adding a key already present or removing an absent one leaves the set as it was.
    updated[active.intValue] = if (checked) updated[active.intValue] + key else updated[active.intValue] - key
    // Picks below a changed level may no longer fit it, so they are cleared. A region change
    // clears levels 1 to 3, a level-1 change clears level 2, and a district change clears levels 1
    // and 2. A level-2 change clears nothing.
    when (active.intValue) {
        0 -> { updated[1] = emptySet(); updated[2] = emptySet(); updated[3] = emptySet() }
        1 -> updated[2] = emptySet()
        3 -> { updated[1] = emptySet(); updated[2] = emptySet() }
    }
    // Assigning a new list, rather than changing the old one, is what lets Compose see the change
    // and recompose.
    value = updated
}

// JSON key of the path down to the given level; districts are keyed by region only
fun TerritoryPath.prefix(level: Int): String = JSONArray(if (level == 3) listOf(region, district) else listOf(region, region_level_1, region_level_2).take(level + 1)).toString()
/**
 * Levels 0 to 3 are region, level 1, level 2 and district; any other level throws
 * IndexOutOfBoundsException.
 */
fun TerritoryPath.levelValue(level: Int): String? = listOf(region, region_level_1, region_level_2, district)[level]

/**
 * A path passes when each level's set is empty or holds the path's prefix for that level, so with
 * every set empty all paths pass. For example, [{["A"]}, {}, {}, {}] keeps every path in region A.
 */
fun allowedTerritoryPaths(paths: List<TerritoryPath>, levels: List<Set<String>>): List<TerritoryPath> = paths.filter { path ->
    levels.indices.all { i -> levels[i].isEmpty() || path.prefix(i) in levels[i] }
}

/** The territory filter's button label: all territories, or how many are chosen. */
@Composable
fun TerritoryFilterLabel(filters: PharmacyBrowseFilters) {
    // Shows the size of the filters' territories set, which counts path keys rather than picked
    // prefixes.
    Text(
        if (filters.territories.isEmpty()) "Все территории" else "Территории: ${filters.territories.size}",
        maxLines = 1,
        overflow = TextOverflow.Ellipsis
    )
}

