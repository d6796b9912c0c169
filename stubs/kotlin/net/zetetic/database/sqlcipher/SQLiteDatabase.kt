// Host stand-in (JVM, Robolectric) for SQLCipher for Android's SQLiteDatabase, whose native library
// does not load on the JVM. It keeps the real class's name and the members the app reaches
// (DatabaseProtection: openDatabase, execSQL, rawExecSQL with sqlcipher_export, version, close; Room
// through SupportOpenHelperFactory: the SupportSQLiteDatabase members that androidx.sqlite's
// SupportSQLiteDriver and the app's raw queries use) and hands the work to one JDBC connection of
// io.github.willena:sqlite-jdbc (SQLite3 Multiple Ciphers) set to the SQLCipher 4 format, so a file
// written here has SQLCipher 4's layout and the password is its key. ATTACH ... KEY runs in SQLite
// itself. sqlcipher_export, which that library lacks, is done the way SQLCipher describes it: the
// main schema's tables are created in the attached database and filled, then its indexes, views and
// triggers. PRAGMA cipher_integrity_check is unknown there and returns no rows. preKey and postKey of
// a hook both run after the key is applied. Members the app never reaches throw
// UnsupportedOperationException.
package net.zetetic.database.sqlcipher

import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDoneException
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteTransactionListener
import android.os.CancellationSignal
import android.util.Pair
import androidx.sqlite.db.SimpleSQLiteQuery
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteProgram
import androidx.sqlite.db.SupportSQLiteQuery
import androidx.sqlite.db.SupportSQLiteStatement
import java.sql.Connection
import java.sql.PreparedStatement
import java.sql.SQLException
import java.sql.Types
import java.util.Locale
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.sqlite.mc.SQLiteMCSqlCipherConfig

class SQLiteDatabase private constructor(
    private val connection: Connection,
    private val file: String,
) : SupportSQLiteDatabase {
    /** Held by the thread that runs a transaction, for the whole transaction, like Android's session. */
    private val lock = ReentrantLock()
    private val levels = ArrayDeque<Boolean>()
    private var failed = false

    interface CursorFactory

    /** Runs sql (one statement); SELECT sqlcipher_export('name') is carried out as described above. */
    fun rawExecSQL(sql: String, vararg args: Any?) {
        val export = Regex("""\s*SELECT\s+sqlcipher_export\s*\(\s*'(\w+)'\s*\)\s*;?\s*""", RegexOption.IGNORE_CASE)
            .matchEntire(sql)
        if (export != null) export(export.groupValues[1]) else execSQL(sql, args)
    }

    private fun export(target: String) = lock.withLock {
        val objects = rows(
            "SELECT type,name,sql FROM main.sqlite_master WHERE sql IS NOT NULL AND name NOT LIKE 'sqlite_%' " +
                "ORDER BY CASE type WHEN 'table' THEN 0 ELSE 1 END,rowid",
            emptyArray()
        )
        val create = Regex("""^(CREATE\s+(?:UNIQUE\s+|VIRTUAL\s+)?(?:TABLE|INDEX|VIEW|TRIGGER)\s+)""", RegexOption.IGNORE_CASE)
        for ((type, name, sql) in objects.map { Triple(it[0] as String, it[1] as String, it[2] as String) }) {
            val prefix = create.find(sql) ?: error("Unsupported schema entry: $name")
            execSQL(prefix.value + "\"$target\"." + sql.substring(prefix.value.length))
            if (type == "table") execSQL("INSERT INTO \"$target\".\"${name.replace("\"", "\"\"")}\" SELECT * FROM main.\"${name.replace("\"", "\"\"")}\"")
        }
        if (rows("SELECT 1 FROM main.sqlite_master WHERE name='sqlite_sequence'", emptyArray()).isNotEmpty()) {
            execSQL("DELETE FROM \"$target\".sqlite_sequence")
            execSQL("INSERT INTO \"$target\".sqlite_sequence SELECT * FROM main.sqlite_sequence")
        }
    }

    private fun <T> guarded(body: () -> T): T = lock.withLock {
        try {
            body()
        } catch (error: SQLException) {
            throw SQLiteException(error.message, error)
        }
    }

    private fun prepare(sql: String, args: Array<out Any?>): PreparedStatement =
        connection.prepareStatement(sql).also { statement ->
            args.forEachIndexed { index, value ->
                when (value) {
                    null -> statement.setNull(index + 1, Types.NULL)
                    is ByteArray -> statement.setBytes(index + 1, value)
                    is Float, is Double -> statement.setDouble(index + 1, (value as Number).toDouble())
                    is Number -> statement.setLong(index + 1, value.toLong())
                    is Boolean -> statement.setLong(index + 1, if (value) 1 else 0)
                    else -> statement.setString(index + 1, value.toString())
                }
            }
        }

    /** Every row of the result, values as SQLite stores them (Long, Double, String, ByteArray, null). */
    private fun rows(sql: String, args: Array<out Any?>): List<Array<Any?>> = table(sql, args).second

    private fun table(sql: String, args: Array<out Any?>): kotlin.Pair<Array<String>, List<Array<Any?>>> = guarded {
        prepare(sql, args).use { statement ->
            if (!statement.execute()) return@guarded emptyArray<String>() to emptyList()
            statement.resultSet.use { result ->
                val meta = result.metaData
                val names = Array(meta.columnCount) { meta.getColumnLabel(it + 1) }
                val rows = ArrayList<Array<Any?>>()
                while (result.next()) rows += Array(names.size) { index ->
                    when (val value = result.getObject(index + 1)) {
                        is Int -> value.toLong()
                        is Float -> value.toDouble()
                        else -> value
                    }
                }
                names to rows
            }
        }
    }

    private fun cursor(sql: String, args: Array<out Any?>): Cursor {
        val (names, rows) = table(sql, args)
        // The whole result is read into memory before the cursor is returned, whereas SQLCipher's
        // cursor fills a window of rows as it is read.
        return MatrixCursor(names, rows.size).apply { rows.forEach(::addRow) }
    }

    private class Arguments : SupportSQLiteProgram {
        val values = ArrayList<Any?>()
        private fun set(index: Int, value: Any?) {
            while (values.size < index) values += null
            values[index - 1] = value
        }
        override fun bindNull(index: Int) = set(index, null)
        override fun bindLong(index: Int, value: Long) = set(index, value)
        override fun bindDouble(index: Int, value: Double) = set(index, value)
        override fun bindString(index: Int, value: String) = set(index, value)
        override fun bindBlob(index: Int, value: ByteArray) = set(index, value)
        override fun clearBindings() = values.clear()
        override fun close() {}
    }

    override fun compileStatement(sql: String): SupportSQLiteStatement = object : SupportSQLiteStatement {
        private val arguments = Arguments()
        override fun bindNull(index: Int) = arguments.bindNull(index)
        override fun bindLong(index: Int, value: Long) = arguments.bindLong(index, value)
        override fun bindDouble(index: Int, value: Double) = arguments.bindDouble(index, value)
        override fun bindString(index: Int, value: String) = arguments.bindString(index, value)
        override fun bindBlob(index: Int, value: ByteArray) = arguments.bindBlob(index, value)
        override fun clearBindings() = arguments.clearBindings()
        override fun close() {}
        override fun execute() = execSQL(sql, arguments.values.toTypedArray())
        override fun executeUpdateDelete(): Int = guarded {
            prepare(sql, arguments.values.toTypedArray()).use { it.executeUpdate() }
        }
        override fun executeInsert(): Long = guarded {
            val changed = executeUpdateDelete()
            if (changed > 0) simple("SELECT last_insert_rowid()", emptyArray())!!.toString().toLong() else -1L
        }
        override fun simpleQueryForLong(): Long = simple(sql, arguments.values.toTypedArray()).let {
            (it as? Number)?.toLong() ?: it.toString().toLong()
        }
        override fun simpleQueryForString(): String? = simple(sql, arguments.values.toTypedArray())?.toString()
    }

    private fun simple(sql: String, args: Array<out Any?>): Any? {
        val rows = rows(sql, args)
        if (rows.isEmpty()) throw SQLiteDoneException()
        return rows[0].firstOrNull()
    }

    private fun begin(statement: String) {
        lock.lock()
        try {
            if (levels.isEmpty()) {
                guarded { connection.createStatement().use { it.execute(statement) } }
                failed = false
            }
            levels.addLast(false)
        } catch (error: Throwable) {
            lock.unlock()
            throw error
        }
    }

    override fun beginTransaction() = begin("BEGIN EXCLUSIVE")

    override fun beginTransactionNonExclusive() = begin("BEGIN IMMEDIATE")

    override fun beginTransactionReadOnly() = begin("BEGIN DEFERRED")

    override fun beginTransactionWithListener(transactionListener: SQLiteTransactionListener) =
        throw UnsupportedOperationException("Not used by the app")

    override fun beginTransactionWithListenerNonExclusive(transactionListener: SQLiteTransactionListener) =
        throw UnsupportedOperationException("Not used by the app")

    override fun endTransaction() {
        check(lock.isHeldByCurrentThread && levels.isNotEmpty()) { "No transaction on this thread" }
        try {
            if (!levels.removeLast()) failed = true
            if (levels.isEmpty()) guarded {
                connection.createStatement().use { it.execute(if (failed) "ROLLBACK" else "COMMIT") }
            }
        } finally {
            lock.unlock()
        }
    }

    override fun setTransactionSuccessful() {
        check(lock.isHeldByCurrentThread && levels.isNotEmpty()) { "No transaction on this thread" }
        levels[levels.lastIndex] = true
    }

    override fun inTransaction(): Boolean = lock.isHeldByCurrentThread && levels.isNotEmpty()

    override val isDbLockedByCurrentThread: Boolean get() = lock.isHeldByCurrentThread

    /**
     * This never yields and always returns false in this stub, while SQLCipher's class, like
     * Android's, yields the lock when another thread waits for it and returns true when it did.
     */
    override fun yieldIfContendedSafely(): Boolean = false

    override fun yieldIfContendedSafely(sleepAfterYieldDelayMillis: Long): Boolean = false

    override var version: Int
        get() = (rows("PRAGMA user_version", emptyArray()).first()[0] as Number).toInt()
        set(value) = execSQL("PRAGMA user_version=$value")

    override val maximumSize: Long
        get() = (rows("PRAGMA max_page_count", emptyArray()).first()[0] as Number).toLong() * pageSize

    override fun setMaximumSize(numBytes: Long): Long = throw UnsupportedOperationException("Not used by the app")

    override var pageSize: Long
        get() = (rows("PRAGMA page_size", emptyArray()).first()[0] as Number).toLong()
        set(value) = execSQL("PRAGMA page_size=$value")

    override fun query(query: String): Cursor = cursor(query, emptyArray())

    override fun query(query: String, bindArgs: Array<out Any?>): Cursor = cursor(query, bindArgs)

    override fun query(query: SupportSQLiteQuery): Cursor =
        cursor(query.sql, Arguments().also { query.bindTo(it) }.values.toTypedArray())

    /**
     * The cancellation signal is ignored, so the query always runs to the end, unlike in
     * SQLCipher's class, where the signal can cancel it.
     */
    override fun query(query: SupportSQLiteQuery, cancellationSignal: CancellationSignal?): Cursor = query(query)

    override fun insert(table: String, conflictAlgorithm: Int, values: ContentValues): Long =
        throw UnsupportedOperationException("Not used by the app")

    override fun delete(table: String, whereClause: String?, whereArgs: Array<out Any?>?): Int =
        throw UnsupportedOperationException("Not used by the app")

    override fun update(
        table: String,
        conflictAlgorithm: Int,
        values: ContentValues,
        whereClause: String?,
        whereArgs: Array<out Any?>?,
    ): Int = throw UnsupportedOperationException("Not used by the app")

    override fun execSQL(sql: String) = execSQL(sql, emptyArray())

    override fun execSQL(sql: String, bindArgs: Array<out Any?>) {
        guarded { prepare(sql, bindArgs).use { it.execute() } }
    }

    /**
     * openDatabase ignores flags and factory, so OPEN_READONLY does not make the file read-only
     * here and this stays false, unlike SQLCipher's class, which opens the file read-only with
     * that flag.
     */
    override val isReadOnly: Boolean get() = false

    override val isOpen: Boolean get() = !connection.isClosed

    override fun needUpgrade(newVersion: Int): Boolean = newVersion > version

    override val path: String get() = file

    /**
     * The body is empty, so the locale is ignored, whereas SQLCipher's class, like Android's,
     * applies it to the database's localized collation.
     */
    override fun setLocale(locale: Locale) {}

    /**
     * The body is empty, so the value is ignored, whereas SQLCipher's class, like Android's, sets
     * the prepared statement cache size and rejects values above its maximum.
     */
    override fun setMaxSqlCacheSize(cacheSize: Int) {}

    override fun setForeignKeyConstraintsEnabled(enabled: Boolean) = execSQL("PRAGMA foreign_keys=${if (enabled) 1 else 0}")

    /**
     * This always returns false and never turns on write-ahead logging, while SQLCipher's class
     * switches the database to WAL and returns true when it can.
     */
    override fun enableWriteAheadLogging(): Boolean = false

    override fun disableWriteAheadLogging() {}

    override val isWriteAheadLoggingEnabled: Boolean get() = false

    override val attachedDbs: List<Pair<String, String>>
        get() = rows("PRAGMA database_list", emptyArray()).map { Pair(it[1] as String, it[2] as String) }

    override val isDatabaseIntegrityOk: Boolean
        get() = rows("PRAGMA integrity_check", emptyArray()).firstOrNull()?.get(0) == "ok"

    override fun close() = lock.withLock { connection.close() }

    companion object {
        const val OPEN_READWRITE = 0x00000000
        const val OPEN_READONLY = 0x00000001
        const val CREATE_IF_NECESSARY = 0x10000000

        /** Opens path; an empty password leaves the file plain, as SQLCipher does. */
        @JvmStatic
        fun openDatabase(
            path: String,
            password: String,
            factory: CursorFactory?,
            flags: Int,
            hook: SQLiteDatabaseHook?,
        ): SQLiteDatabase = open(path, password.toByteArray(Charsets.UTF_8), hook)

        internal fun open(path: String, password: ByteArray, hook: SQLiteDatabaseHook?): SQLiteDatabase {
            val config = SQLiteMCSqlCipherConfig.getV4Defaults()
            if (password.isNotEmpty()) config.withKey(String(password, Charsets.UTF_8))
            val connection = try {
                config.build().createConnection("jdbc:sqlite:$path")
            } catch (error: SQLException) {
                throw SQLiteException(error.message, error)
            }
            return SQLiteDatabase(connection, path).also { database ->
                hook?.preKey(SQLiteConnection(database))
                hook?.postKey(SQLiteConnection(database))
            }
        }
    }
}
