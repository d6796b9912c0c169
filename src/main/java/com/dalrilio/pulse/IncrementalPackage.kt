/*
 * Applies a downloaded delta package, which is a separate SQLite file, to the local database. It
 * first checks the offer and manifest against the base package and inspects the delta file's
 * schema, metadata and row counts. Only then does it attach the file and either patch tables in
 * place or rebuild them from an attached base snapshot. Before committing, every selected table is
 * checked against its expected row count and content hash, all inside one transaction. tableHash,
 * seedSnapshot and snapshotUnchangedRows all read the shared `tables` spec and the temp
 * `pulse_delta_*` tables, which apply creates and drops in its finally blocks.
 */
package com.dalrilio.pulse

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.os.SystemClock
import android.util.Log
import androidx.sqlite.db.SimpleSQLiteQuery
import androidx.sqlite.db.SupportSQLiteDatabase
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import org.json.JSONObject

object IncrementalPackage {
  /**
   * Maps each table name to a pair: its space-separated column list, then its primary-key column
   * list. The linked map keeps insertion order, which is the order tables are processed, seeded
   * and verified. Column order fixes both the hash encoding and the schema expected in the delta.
   */
  internal val tables = linkedMapOf(
    "representatives" to ("mr_key mr_id name" to "mr_key"),
    "monthly_overview" to ("mr_key month quantity amount quantity_mom amount_mom quantity_yoy amount_yoy period_end mom_end yoy_end" to "mr_key month"),
    "pharmacies" to ("mr_key pharmacy_key name address region region_level_1 region_level_2 district chains search_text" to "mr_key pharmacy_key"),
    "pharmacy_dimensions" to ("id analytic_key mr_key pharmacy_key manager_name sku chain_name" to ""),
    "pharmacy_facts" to ("dimension_id month quantity amount quantity_mom amount_mom quantity_yoy amount_yoy period_end mom_end yoy_end" to "dimension_id month"),
    "package_metadata" to ("id user_id scope_revision source_revision sales_as_of row_count representative_count pharmacy_count dimension_count fact_count" to ""),
    "employee_plan" to ("mr_key month sku_key sku quantity_plan amount_plan quantity amount period_end" to "mr_key month sku_key"),
    "employee_plan_metadata" to ("id extension_version row_count" to ""),
  )

  /**
   * Computes a canonical SHA-256 of a table's contents by reading it in primary-key order, 512
   * rows per query. checkpoint runs before each page and every 256 rows. rowsChecked receives the
   * running row total after each page.
   */
  fun tableHash(
    sql: SupportSQLiteDatabase,
    table: String,
    checkpoint: () -> Unit = {},
    rowsChecked: (Long) -> Unit = {},
  ): String {
    val spec = tables.getValue(table)
    // The digest is seeded with a tag that includes the table name, so identical rows in two
    // different tables give different hashes.
    val digest = MessageDigest.getInstance("SHA-256").apply { update("pulse-table-v1:$table".toByteArray()) }
    // Scratch space that is reused for the big-endian integer and length encodings.
    val buffer = ByteArray(8)
    val encoded = ByteArrayOutputStream(65_536)
    val columns = spec.first.split(*charArrayOf())
    val keys = spec.second.split(*charArrayOf())
    // Positions of the key columns in the selected column list, used to read the last row's key
    // from the cursor.
    val keyIndexes = keys.map(columns::indexOf)
    val keyList = keys.joinToString(",")
    // Key of the last row of the previous page; it is null on the first page, so that query has no
    // WHERE clause.
    var after: Array<Any?>? = null
    var count = 0L
    do {
      checkpoint()
      // The row-value comparison resumes strictly after the last key and matches the ORDER BY, so
      // each row is read exactly once. For monthly_overview it becomes "WHERE
      // (mr_key,month)>(?,?)".
      val condition = after?.let { " WHERE ($keyList)>(${(1..keys.size).joinToString(",") { "?" }})" }.orEmpty()
        val rows = sql.query(SimpleSQLiteQuery("SELECT ${columns.joinToString(",")} FROM $table$condition ORDER BY $keyList LIMIT 512", after)).use { cursor ->
          var rows = 0
          while (cursor.moveToNext()) {
            // count spans all pages and is post-incremented, so checkpoint fires at rows 0, 256,
            // 512 and so on.
            if (count++ % 256L == 0L) checkpoint()
            rows += 1
            // Each row starts with 'r' and each value with a type tag. 'n' is null, 'i' is
            // followed by 8 big-endian bytes, and 's' by a 4-byte length and the UTF-8 bytes. The
            // length prefix keeps ("ab","c") distinct from ("a","bc").
            encoded.write('r'.code)
            for (column in 0 until cursor.columnCount) when (cursor.getType(column)) {
              Cursor.FIELD_TYPE_NULL -> encoded.write('n'.code)
              Cursor.FIELD_TYPE_INTEGER -> {
                encoded.write('i'.code)
                val value = cursor.getLong(column)
                // Byte 7 gets the lowest byte, so the value 1 encodes as seven zero bytes followed
                // by 01.
                repeat(8) { buffer[7 - it] = (value ushr (8 * it)).toByte() }
                encoded.write(buffer, 0, 8)
              }
              Cursor.FIELD_TYPE_STRING -> {
                encoded.write('s'.code)
                val bytes = cursor.getString(column).toByteArray(Charsets.UTF_8)
                repeat(4) { buffer[3 - it] = (bytes.size ushr (8 * it)).toByte() }
                encoded.write(buffer, 0, 4)
                encoded.write(bytes, 0, bytes.size)
              }
              else -> error("Unsupported delta value")
            }
            // Flushes into the digest once about 48 KiB has built up, which bounds memory. The
            // split point does not change the result because the digest covers the concatenated
            // bytes.
            if (encoded.size() >= 49_152) {
              digest.update(encoded.toByteArray())
              encoded.reset()
            }
          }
          if (rows > 0) {
            // The last row of the page supplies the key for the next page's WHERE clause.
            check(cursor.moveToLast())
            after = Array(keys.size) { index ->
              when (cursor.getType(keyIndexes[index])) {
                Cursor.FIELD_TYPE_INTEGER -> cursor.getLong(keyIndexes[index])
                Cursor.FIELD_TYPE_STRING -> cursor.getString(keyIndexes[index])
                else -> error("Invalid delta primary key")
              }
            }
          }
          rows
        }
        // A page shorter than 512 rows ends the loop. A table whose row count is an exact multiple
        // of 512 costs one extra empty query.
        rowsChecked(count)
    } while (rows >= 512)
    // Feeds in whatever is left in the buffer after the final page.
    digest.update(encoded.toByteArray())
    return digest.digest().joinToString("") { "".format(it) }
  }

  /**
   * Validates the delta thoroughly before touching the local database, then applies and verifies
   * it in one transaction. Any failed check throws IllegalStateException. Passing a snapshot
   * switches from in-place patching to rebuilding the tables from the snapshot plus the upserts.
   */
  fun apply(
    sql: SupportSQLiteDatabase,
    file: File,
    offer: JSONObject,
    manifest: JSONObject,
    base: IncrementalBase,
    progress: (String) -> Unit,
    checkpoint: () -> Unit = {},
    snapshot: IncrementalSnapshotSource? = null,
  ) {
    checkpoint()
    // Only deltas with format version 1 are accepted.
    check(offer.getString("kind") == "delta" && offer.getInt("format_version") == 1)
    check(manifest.getString("package_id") == manifest.getString("sha256") &&
      manifest.getString("package_id").matches(Regex("")))
    // The file's size and SHA-256 must match the offer, and the offer must link this base package
    // to the manifest's target package.
    check(file.length() == offer.getLong("bytes") && fileSha256(file) == offer.getString("sha256") &&
      offer.getString("base_package_id") == base.packageId &&
      offer.getString("target_package_id") == manifest.getString("package_id"))
    // The user and the base revisions must match the base metadata, and the target source revision
    // may not be lower than the base's.
    check(offer.getLong("user_id") == base.metadata.user_id &&
      manifest.getLong("user_id") == base.metadata.user_id &&
      offer.getString("base_scope_revision") == base.metadata.scope_revision &&
      offer.getLong("base_source_revision") == base.metadata.source_revision &&
      offer.getString("scope_revision") == manifest.getString("scope_revision") &&
      manifest.getLong("source_revision") >= base.metadata.source_revision)
    // The employee_plan tables are included only when the manifest declares the employee_plan_v1
    // extension. All other tables are always selected.
    val selected = tables.keys.filter { !it.startsWith("employee_plan") || manifest.optJSONObject("extensions")?.has("employee_plan_v1") == true }
    val counts = offer.getJSONObject("counts")
    val hashes = offer.getJSONObject("table_hashes")
    // The counts and hashes must name exactly the selected tables, with none missing and none
    // extra.
    check(counts.keys().asSequence().toSet() == selected.toSet())
    check(hashes.keys().asSequence().toSet() == selected.toSet())
    val mrRemaps = offer.getInt("representative_remaps")
    val dimensionRemaps = offer.getInt("dimension_remaps")
    // Representative remaps are capped at 5,000 and dimension remaps at 2,000,000.
    check(mrRemaps in 0..<5_001 && dimensionRemaps in 0..<2_000_001)
    offer.getJSONObject("counts").getJSONObject("pharmacy_facts").let {
      Log.i("PulseDelta", "facts_target=${it.getLong("target_rows")} facts_upsert=${it.getLong("upsert")} facts_delete=${it.getLong("delete")} dimension_remaps=$dimensionRemaps")
    }
    // The delta is opened read-only on its own so that its structure can be checked before it is
    // attached to the main database.
    SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY).use { delta ->
      check(delta.version == 1)
      // The delta must hold one upsert and one delete table per selected table plus the three
      // fixed tables. The loop below rejects any view or trigger.
      val expectedTables = selected.flatMap { listOf("up_$it", "del_$it") }.toSet() +
        setOf("delta_metadata", "representative_remap", "dimension_remap")
      val actualTables = delta.rawQuery("SELECT name,type FROM sqlite_master WHERE type IN ('table','view','trigger')", null).use {
        buildSet { while (it.moveToNext()) { check(it.getString(1) == "table"); add(it.getString(0)) } }
      }
      check(actualTables == expectedTables)
      // delta_metadata must contain exactly one row, with id 1. Its document must repeat the
      // offer's fields, compared as strings, and carry the same per-table counts and hashes.
      delta.rawQuery("SELECT id,document FROM delta_metadata", null).use {
        check(it.moveToFirst() && it.getInt(0) == 1)
        val document = JSONObject(it.getString(1))
        check(!it.moveToNext())
        listOf("format_version", "base_package_id", "target_package_id", "base_scope_revision", "base_source_revision", "user_id", "scope_revision", "representative_remaps", "dimension_remaps").forEach { key ->
          check(document.get(key).toString() == offer.get(key).toString())
        }
        check(document.getJSONObject("counts").keys().asSequence().toSet() == selected.toSet())
        check(document.getJSONObject("table_hashes").keys().asSequence().toSet() == selected.toSet())
        selected.forEach { table ->
          check(document.getJSONObject("table_hashes").getString(table) == hashes.getString(table) &&
            hashes.getString(table).matches(Regex("")))
          listOf("upsert", "delete", "target_rows").forEach { key ->
            check(document.getJSONObject("counts").getJSONObject(table).getLong(key) ==
              counts.getJSONObject(table).getLong(key))
          }
        }
      }
      // For each selected table and each of the two prefixes, the delta table's columns must
      // equal, in order, the full column list for the upsert side or the key list for the delete
      // side. Its row count must equal the offer's upsert or delete count, which must be below
      // 30,000,001.
      selected.forEach { table ->
        listOf("", "del").forEach { prefix ->
          val columns = (if (prefix.isEmpty()) tables.getValue(table).first else tables.getValue(table).second).split(*charArrayOf())
          check(delta.rawQuery("PRAGMA table_info($prefix" + "_$table)", null).use { cursor ->
            buildList { while (cursor.moveToNext()) add(cursor.getString(1)) }
          } == columns)
          val rows = counts.getJSONObject(table).getLong(if (prefix.isEmpty()) "upsert" else "delete")
          check(rows in 0..<30_000_001L)
          delta.rawQuery("SELECT COUNT(*) FROM $prefix" + "_$table", null).use {
            check(it.moveToFirst() && it.getLong(0) == rows)
          }
        }
      }
      // Both remap tables must have their fixed two-column shape and exactly the number of rows
      // the offer announces.
      listOf("representative_remap" to mrRemaps, "dimension_remap" to dimensionRemaps).forEach { (table, count) ->
        check(delta.rawQuery("PRAGMA table_info($table)", null).use { cursor ->
          buildList { while (cursor.moveToNext()) add(cursor.getString(1)) }
        } == if (table == "representative_remap") listOf("old_key", "new_key") else listOf("old_id", "new_id"))
        delta.rawQuery("SELECT COUNT(*) FROM $table", null).use { check(it.moveToFirst() && it.getInt(0) == count) }
      }
      delta.rawQuery("PRAGMA integrity_check", null).use { check(it.moveToFirst() && it.getString(0) == "") }
    }
    progress("Применяем изменения")
    sql.execSQL("PRAGMA foreign_keys=OFF")
    sql.execSQL("ATTACH DATABASE ? AS pulse_delta KEY ''", arrayOf(file.path))
    // These flags record what was actually set up, so the finally blocks undo only that.
    var snapshotAttached = false
    var transaction = false
    try {
      if (snapshot != null) {
        sql.execSQL("ATTACH DATABASE ? AS pulse_base KEY ?", arrayOf(snapshot.file.path, String(snapshot.password, Charsets.US_ASCII)))
        snapshotAttached = true
      }
      try {
        // transaction is set only after begin succeeds, so endTransaction is never called without
        // a matching begin.
        if (snapshot != null) sql.beginTransactionNonExclusive() else sql.beginTransaction(); transaction = true
        // The PRIMARY KEY and UNIQUE constraints make the representative remap one-to-one, and a
        // duplicate aborts the insert. Snapshot mode always builds the map, even an empty one,
        // because seedSnapshot joins against it.
        if (mrRemaps > 0 || snapshot != null) {
          sql.execSQL("CREATE TEMP TABLE pulse_delta_mr_map(old_key TEXT NOT NULL PRIMARY KEY,new_key TEXT NOT NULL UNIQUE)")
          sql.execSQL("INSERT INTO temp.pulse_delta_mr_map SELECT old_key,new_key FROM pulse_delta.representative_remap")
        }
        if (snapshot == null && mrRemaps > 0) {
          val updated = listOf("representatives", "monthly_overview", "pharmacies", "pharmacy_dimensions", "employee_plan").filter(selected::contains)
          // Rewrites mr_key in place in every selected table that has that column, mapping each
          // old key to its new key.
          for (table in updated) sql.execSQL("UPDATE $table SET mr_key=(SELECT new_key FROM temp.pulse_delta_mr_map WHERE old_key=$table.mr_key) WHERE mr_key IN (SELECT old_key FROM temp.pulse_delta_mr_map)")
        }
        if (dimensionRemaps > 0 || snapshot != null) {
          progress("Обновляем связи данных")
          // The dimension map is also one-to-one; old ids must be positive and new ids non-zero.
          sql.execSQL("CREATE TEMP TABLE pulse_delta_dimension_map(old_id INTEGER NOT NULL PRIMARY KEY,new_id INTEGER NOT NULL UNIQUE,CHECK(old_id>0 AND new_id<>0))")
          sql.execSQL("INSERT INTO temp.pulse_delta_dimension_map SELECT old_id,new_id FROM pulse_delta.dimension_remap")
        }
        if (snapshot != null) {
          seedSnapshot(sql, selected, progress, checkpoint)
        } else {
          if (dimensionRemaps > 0) {
            // pharmacy_dimensions is rebuilt with remapped ids instead of being updated in place,
            // so remaps that swap or overlap ids never collide on the primary key mid-update. Rows
            // without a mapping keep their id through the COALESCE. Dropping the table drops its
            // indexes, so both are recreated after the rename.
            sql.execSQL("CREATE TABLE pulse_delta_reindexed_dimensions (\n                        id INTEGER NOT NULL PRIMARY KEY,analytic_key TEXT NOT NULL,mr_key TEXT NOT NULL,\n                        pharmacy_key TEXT NOT NULL,manager_name TEXT,sku TEXT,chain_name TEXT,\n                        FOREIGN KEY(mr_key,pharmacy_key) REFERENCES pharmacies(mr_key,pharmacy_key))")
            sql.execSQL("INSERT INTO pulse_delta_reindexed_dimensions SELECT COALESCE(m.new_id,d.id),d.analytic_key,d.mr_key,d.pharmacy_key,d.manager_name,d.sku,d.chain_name FROM pharmacy_dimensions d LEFT JOIN temp.pulse_delta_dimension_map m ON m.old_id=d.id")
            checkpoint()
            sql.execSQL("DROP TABLE pharmacy_dimensions")
            sql.execSQL("ALTER TABLE pulse_delta_reindexed_dimensions RENAME TO pharmacy_dimensions")
            progress("Обновляем индексы справочника")
            sql.execSQL("CREATE UNIQUE INDEX index_pharmacy_dimensions_analytic_key ON pharmacy_dimensions(analytic_key)")
            sql.execSQL("CREATE INDEX index_pharmacy_dimensions_mr_key_pharmacy_key ON pharmacy_dimensions(mr_key,pharmacy_key)")
            checkpoint()

              // pharmacy_facts is rebuilt the same way so that its dimension_id values follow the
              // new dimension ids.
              progress("Обновляем историю продаж")
              sql.execSQL("CREATE TABLE pulse_delta_reindexed_facts (\n                        dimension_id INTEGER NOT NULL,month TEXT NOT NULL,quantity INTEGER NOT NULL,amount INTEGER NOT NULL,\n                        quantity_mom INTEGER,amount_mom INTEGER,quantity_yoy INTEGER,amount_yoy INTEGER,\n                        period_end TEXT NOT NULL,mom_end TEXT NOT NULL,yoy_end TEXT NOT NULL,\n                        PRIMARY KEY(dimension_id,month),FOREIGN KEY(dimension_id) REFERENCES pharmacy_dimensions(id))")
              sql.execSQL("INSERT INTO pulse_delta_reindexed_facts SELECT COALESCE(m.new_id,f.dimension_id),${tables.getValue("pharmacy_facts").first.split(*charArrayOf()).drop(1).joinToString(",") { "" + it }} FROM pharmacy_facts f LEFT JOIN temp.pulse_delta_dimension_map m ON m.old_id=f.dimension_id")
              sql.execSQL("DROP TABLE pharmacy_facts")
              sql.execSQL("ALTER TABLE pulse_delta_reindexed_facts RENAME TO pharmacy_facts")
            
          }
          // Deletes run before upserts, so a key that is both deleted and upserted ends up holding
          // the upserted row. A composite key is matched as a row value with IN.
          selected.forEachIndexed { index, table ->
            checkpoint()
            progress("Применяем изменения: ${index + 1}/${selected.size}")
            val (columns, primaryKey) = tables.getValue(table)
            val rows = counts.getJSONObject(table)
            if (rows.getLong("delete") > 0) {
              val key = primaryKey.replace(' ', ',')
              sql.execSQL("DELETE FROM $table WHERE ${if (primaryKey.contains(' ')) "($key)" else key} IN(SELECT $key FROM pulse_delta.del_$table)")
            }
            if (rows.getLong("upsert") > 0) {
              val list = columns.replace(' ', ',')
              // INSERT OR REPLACE overwrites any existing row that has the same primary key.
              sql.execSQL("INSERT OR REPLACE INTO $table($list) SELECT $list FROM pulse_delta.up_$table")
            }
          }
        }
        // Each table must now have exactly target_rows rows and a tableHash equal to the expected
        // hash. A mismatch throws inside the transaction, so nothing is committed.
        progress("Проверяем изменения")
        selected.forEachIndexed { index, table ->
          val status = "Сверяем ${tableLabel(table)} · раздел ${index + 1}${selected.size}"
          progress(status)
          val rows = counts.getJSONObject(table)
          sql.query("SELECT COUNT(*) FROM $table").use { check(it.moveToFirst() && it.getLong(0) == rows.getLong("target_rows")) }
          // Hash progress is reported at most every 500 ms, plus once when the last row has been
          // checked.
          var reported = SystemClock.elapsedRealtime()
          check(tableHash(sql, table, checkpoint) { checked ->
            val now = SystemClock.elapsedRealtime()
            if (now - reported >= 500L || checked == rows.getLong("target_rows")) {
              progress("$status\nПроверено $checked${rows.getLong("target_rows")} записей")
              reported = now
            }
          } == hashes.getString(table))
        }
        // Runs after every table has matched and before the transaction is marked successful.
        ReferenceValidation.verify(sql, progress, checkpoint)
        sql.setTransactionSuccessful()
      } finally {
        // endTransaction commits only when setTransactionSuccessful was reached; otherwise it
        // rolls back.
        if (transaction) sql.endTransaction()
      }
    } finally {
      // Cleanup runs whether the apply succeeded or failed. IF EXISTS covers temp tables that were
      // never created.
      sql.execSQL("DROP TABLE IF EXISTS temp.pulse_delta_excluded_keys")
      sql.execSQL("DROP TABLE IF EXISTS temp.pulse_delta_mr_map")
      sql.execSQL("DROP TABLE IF EXISTS temp.pulse_delta_dimension_map")
      if (snapshotAttached) sql.execSQL("DETACH DATABASE pulse_base")
      sql.execSQL("DETACH DATABASE pulse_delta")
      sql.execSQL("PRAGMA foreign_keys=ON")
    }
  }

  /*
   * Rebuilds each selected table from the unchanged rows of the attached base
   * snapshot followed by the upserted rows of the delta.
   */
  private fun seedSnapshot(
    sql: SupportSQLiteDatabase,
    selected: List<String>,
    progress: (String) -> Unit,
    checkpoint: () -> Unit,
  ) {
    // The dimension indexes are dropped before the bulk inserts and rebuilt once at the end, so
    // the unique analytic_key index is built over the finished table.
    sql.execSQL("DROP INDEX index_pharmacy_dimensions_analytic_key")
    sql.execSQL("DROP INDEX index_pharmacy_dimensions_mr_key_pharmacy_key")
    // When selected, the employee_plan tables are created here with their full schema before being
    // filled.
    if ("employee_plan" in selected) {
      sql.execSQL("CREATE TABLE employee_plan(mr_key TEXT NOT NULL,month TEXT NOT NULL,sku_key TEXT NOT NULL,sku TEXT,quantity_plan INTEGER NOT NULL,amount_plan INTEGER NOT NULL,quantity INTEGER,amount INTEGER,period_end TEXT,PRIMARY KEY(mr_key,month,sku_key),FOREIGN KEY(mr_key) REFERENCES representatives(mr_key))")
      sql.execSQL("CREATE TABLE employee_plan_metadata(id INTEGER NOT NULL PRIMARY KEY,extension_version INTEGER NOT NULL,row_count INTEGER NOT NULL)")
    }
    selected.forEachIndexed { index, table ->
      checkpoint()
      progress("Обновляем данные: ${index + 1}/${selected.size}")
      val spec = tables.getValue(table)
      val columns = spec.first.split(*charArrayOf())
      val keys = spec.second.split(*charArrayOf())
      // Joins the representative map only for tables that have an mr_key column. The aliases r and
      // m are referenced by the remapped column expressions below.
      val mrJoin = if ("mr_key" in columns) " LEFT JOIN temp.pulse_delta_mr_map r ON r.old_key=b.mr_key" else ""
      val dimensionJoin = when (table) {
        "pharmacy_dimensions" -> " LEFT JOIN temp.pulse_delta_dimension_map m ON m.old_id=b.id"
        "pharmacy_facts" -> " LEFT JOIN temp.pulse_delta_dimension_map m ON m.old_id=b.dimension_id"
        else -> ""
      }
      // The lambda turns each column into an expression over the base alias b, substituting
      // remapped keys where a mapping exists.
      val source = snapshotUnchangedRows(sql, table, columns, keys, mrJoin + dimensionJoin) { column ->
        when {
          column == "mr_key" -> "COALESCE(r.new_key,b.mr_key)"
          table == "pharmacy_dimensions" && column == "" -> "COALESCE(m.new_id,b.id)"
          table == "pharmacy_facts" && column == "dimension_id" -> "COALESCE(m.new_id,b.dimension_id)"
          else -> "" + column
        }
      }
      // ORDER BY refers to the key columns by their position in the column list
      val keyList = keys.joinToString(",") { (columns.indexOf(it) + 1).toString() }
      // Takes the unchanged base rows plus every upserted row from the delta and inserts them in
      // primary-key order.
      sql.execSQL("INSERT INTO $table(${columns.joinToString(",")}) $source UNION ALL SELECT ${columns.joinToString(",")} FROM pulse_delta.up_$table ORDER BY $keyList")
    }
    // Recreates the two indexes that were dropped at the start.
    progress("Обновляем индексы справочника")
    sql.execSQL("CREATE UNIQUE INDEX index_pharmacy_dimensions_analytic_key ON pharmacy_dimensions(analytic_key)")
    sql.execSQL("CREATE INDEX index_pharmacy_dimensions_mr_key_pharmacy_key ON pharmacy_dimensions(mr_key,pharmacy_key)")
  }

  /**
   * Gives the label shown in verification progress. Tables without their own case fall through to
   * the generic default.
   */
  private fun tableLabel(table: String): String = when (table) {
    "employee_plan" -> ""
    "monthly_overview" -> "итоги по месяцам"
    "pharmacies" -> "список аптек"
    "pharmacy_dimensions" -> "препараты и назначения"
    "pharmacy_facts" -> ""
    "representatives" -> "список сотрудников"
    else -> "сведения об обновлении"
  }

  /**
   * Builds the SELECT of base rows whose keys the delta does not delete or upsert. As a side
   * effect it refills temp.pulse_delta_excluded_keys for this table. The returned SQL reads that
   * temp table, so it must be executed before the next call drops and recreates it.
   */
  internal fun snapshotUnchangedRows(
    sql: SupportSQLiteDatabase,
    table: String,
    columns: List<String>,
    keys: List<String>,
    joins: String,
    value: (String) -> String,
  ): String {
    // The caller's column and key lists must match the spec exactly, because they are pasted into
    // SQL.
    check(tables.getValue(table).first.split(*charArrayOf()) == columns &&
      tables.getValue(table).second.split(*charArrayOf()) == keys)
    sql.execSQL("DROP TABLE IF EXISTS temp.pulse_delta_excluded_keys")
    val keyList = keys.joinToString(",")
    // dimension_id keys are INTEGER; the other key columns are TEXT.
    val keyTypes = keys.joinToString(",") { "$it ${if (it == "" || it == "dimension_id") "INTEGER" else "TEXT"} NOT NULL" }
    sql.execSQL("CREATE TEMP TABLE pulse_delta_excluded_keys($keyTypes,PRIMARY KEY($keyList)) WITHOUT ROWID")
    // Deleted and upserted keys are both excluded. "WHERE 1" resolves SQLite's parsing ambiguity
    // between INSERT ... SELECT and ON CONFLICT, and DO NOTHING handles a key that appears in both
    // tables.
    listOf("del", "").forEach { operation ->
      sql.execSQL("INSERT INTO temp.pulse_delta_excluded_keys($keyList) SELECT $keyList FROM pulse_delta.${operation}_$table WHERE 1 ON CONFLICT($keyList) DO NOTHING")
    }
    // The excluded key is compared with the base row's remapped value, because delta keys are in
    // the target's key space. For example, if base mr_key "A" maps to "B" and the delta deletes
    // "B", COALESCE(r.new_key,b.mr_key) gives "B" and the row is skipped.
    val keyFilter = keys.joinToString(" AND ") { "${it}=${value(it)}" }
    return "SELECT ${columns.joinToString(",") { value(it) }} FROM pulse_base.$table$joins WHERE NOT EXISTS (SELECT 1 FROM temp.pulse_delta_excluded_keys k WHERE $keyFilter)"
  }


}
