/*
 * Confirms that rows in the sales tables point at existing parent rows. verify reads the table
 * names, and when matchesKnownSchema finds exactly the expected tables, foreign keys, primary keys
 * and key types, it runs one orphan-row query per link with progress and checkpoint callbacks
 * around each. Otherwise it falls back to SQLite's own foreign_key_check. Any violation throws
 * IllegalStateException.
 */
package com.dalrilio.pulse

import androidx.sqlite.db.SupportSQLiteDatabase

object ReferenceValidation {
    /**
     * columns and parentColumns pair up by index, and label is the status text shown for the link.
     */
    private data class Link(val child: String, val parent: String, val columns: List<String>, val parentColumns: List<String>, val label: String)

    private val links = listOf(
        Link("monthly_overview", "representatives", listOf("mr_key"), listOf("mr_key"), "итоги и сотрудники"),
        Link("pharmacies", "representatives", listOf("mr_key"), listOf("mr_key"), "аптеки и сотрудники"),
        Link("pharmacy_dimensions", "pharmacies", listOf("mr_key", "pharmacy_key"), listOf("mr_key", "pharmacy_key"), "препараты и аптеки"),
        Link("pharmacy_facts", "pharmacy_dimensions", listOf("dimension_id"), listOf(""), "продажи и препараты"),
        Link("employee_plan", "representatives", listOf("mr_key"), listOf("mr_key"), "планы и сотрудники"),
    )
    /**
     * Room and SQLite bookkeeping tables are allowed alongside the package tables.
     */
    private val knownTables = IncrementalPackage.tables.keys + setOf("room_master_table", "android_metadata", "sqlite_sequence")

    // True only when the database has exactly the expected foreign keys, primary keys and key column types.
    private fun matchesKnownSchema(sql: SupportSQLiteDatabase, present: Set<String>): Boolean {
        if (!knownTables.containsAll(present)) return false
        for (name in knownTables.filter(present::contains)) {
            // This is null when the table is the child of no link or of several, and then no
            // foreign keys are expected.
            val childLink = links.singleOrNull { it.child == name }
            val actualFKs = mutableListOf<List<String>>()
            sql.query("PRAGMA main.foreign_key_list($name)").use { while (it.moveToNext()) actualFKs.add(listOf(it.getInt(0).toString(), it.getInt(1).toString(), it.getString(2), it.getString(3), it.getString(4))) }
            // For pharmacy_dimensions this expects the rows 0,0,pharmacies,mr_key,mr_key and
            // 0,1,pharmacies,pharmacy_key,pharmacy_key, in the foreign_key_list column order id,
            // seq, table, from, to.
            val expectedFKs = childLink?.columns?.mapIndexed { i, c -> listOf("0", i.toString(), childLink.parent, c, childLink.parentColumns[i]) } ?: emptyList()
            if (actualFKs != expectedFKs) return false
            val linkedColumns = links.filter { it.child == name }.flatMap { it.columns } + links.filter { it.parent == name }.flatMap { it.parentColumns }
            val parentLink = links.firstOrNull { it.parent == name }
            // For representatives the first matching link gives mr_key, so the primary key must be
            // exactly that column.
            val primaryKeyByPosition = parentLink?.parentColumns
            val columnTypes = mutableMapOf<String, String>()
            val primaryKey = sortedMapOf<Int, String>()
            sql.query("PRAGMA main.table_info($name)").use {
                while (it.moveToNext()) {
                    val column = it.getString(1)
                    val type = it.getString(2).uppercase()
                    columnTypes[column] = type
                    // Column 5 of table_info is the 1-based primary-key position, or 0 otherwise,
                    // and the sorted map restores key order.
                    if (it.getInt(5) > 0) primaryKey[it.getInt(5)] = it.getString(1)
                }
            }
            if (primaryKeyByPosition != null && primaryKey.values.toList() != primaryKeyByPosition) return false
            linkedColumns.forEach { if (columnTypes[it] != if (it != "" && it != "dimension_id") "TEXT" else "INTEGER") return false }
        }
        /**
         * A present child whose parent table is missing also forces the fallback.
         */
        return links.none { present.contains(it.child) && !present.contains(it.parent) }
    }

    fun verify(sql: SupportSQLiteDatabase, progress: (String) -> Unit = {}, checkpoint: () -> Unit = {}) {
        val present = buildSet { sql.query("SELECT name FROM main.sqlite_master WHERE type='table'").use { while (it.moveToNext()) add(it.getString(0)) } }
        if (!matchesKnownSchema(sql, present)) {
            progress("Проверяем связи продаж и аптек")
            checkpoint()
            // Any returned row is a violation.
            sql.query("PRAGMA main.foreign_key_check").use { if (it.moveToFirst()) error("Check failed.") }
            checkpoint()
            return
        }
        val checked = links.filter { it.child in present }
        checked.forEachIndexed { index, link ->
            checkpoint()
            progress("Проверяем связи · ${index + 1}${checked.size}\n${link.label.replaceFirstChar { it.uppercase() }}")
            val childColumns = link.columns.joinToString(",", transform = { "$it COLLATE BINARY AS $it" })
            // Rows with a NULL key column are skipped, since SQLite foreign keys do not check
            // them.
            val allPresent = link.columns.joinToString(" AND ") { "$it IS NOT NULL" }
            val match = link.columns.indices.joinToString(" AND ") { "${link.parentColumns[it]}${link.columns[it]}" }
            // DISTINCT checks each key combination once, and LIMIT 1 stops at the first orphan.
            sql.query("SELECT 1 FROM (SELECT DISTINCT $childColumns FROM main.${link.child}) c WHERE $allPresent AND NOT EXISTS (SELECT 1 FROM main.${link.parent} p WHERE $match) LIMIT 1").use { if (it.moveToFirst()) error("Foreign key validation failed") }
            checkpoint()
        }
    }
}
