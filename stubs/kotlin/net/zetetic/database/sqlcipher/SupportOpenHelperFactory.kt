// Host stand-in (JVM, Robolectric) for SQLCipher for Android's SupportOpenHelperFactory, whose
// native library does not load on the JVM. The helper it makes opens the database file through
// SQLiteDatabase.kt (io.github.willena:sqlite-jdbc, SQLCipher 4 format) with the password as key, and
// runs the Room callback the way android.database.sqlite.SQLiteOpenHelper does: onConfigure, then
// onCreate / onUpgrade / onDowngrade in a transaction when user_version differs, then onOpen.
package net.zetetic.database.sqlcipher

import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper

class SupportOpenHelperFactory(
    private val password: ByteArray,
    private val hook: SQLiteDatabaseHook?,
    private val enableWriteAheadLogging: Boolean,
) : SupportSQLiteOpenHelper.Factory {
    constructor(password: ByteArray) : this(password, null, false)

    override fun create(configuration: SupportSQLiteOpenHelper.Configuration): SupportSQLiteOpenHelper =
        Helper(configuration, password.copyOf(), hook)

    private class Helper(
        private val configuration: SupportSQLiteOpenHelper.Configuration,
        private val password: ByteArray,
        private val hook: SQLiteDatabaseHook?,
    ) : SupportSQLiteOpenHelper {
        private var database: SQLiteDatabase? = null

        override val databaseName: String? get() = configuration.name

        // Empty body, so write-ahead logging is never switched on in this stub, and the
        // enableWriteAheadLogging constructor argument is likewise unused. The library's helper
        // applies the setting to the database it opens.
        override fun setWriteAheadLoggingEnabled(enabled: Boolean) {}

        override val writableDatabase: SupportSQLiteDatabase get() = open()

        override val readableDatabase: SupportSQLiteDatabase get() = open()

        @Synchronized
        private fun open(): SQLiteDatabase {
            database?.takeIf { it.isOpen }?.let { return it }
            // A null name throws here. The library's helper, like
            // android.database.sqlite.SQLiteOpenHelper, opens an in-memory database for a null
            // name.
            val name = checkNotNull(configuration.name) { "In-memory databases are not supported here" }
            val file = configuration.context.getDatabasePath(name)
            file.parentFile?.mkdirs()
            val opened = SQLiteDatabase.open(file.path, password, hook)
            try {
                val callback = configuration.callback
                callback.onConfigure(opened)
                val version = opened.version
                if (version != callback.version) {
                    opened.beginTransaction()
                    try {
                        when {
                            version == 0 -> callback.onCreate(opened)
                            version > callback.version -> callback.onDowngrade(opened, version, callback.version)
                            else -> callback.onUpgrade(opened, version, callback.version)
                        }
                        opened.version = callback.version
                        opened.setTransactionSuccessful()
                    } finally {
                        opened.endTransaction()
                    }
                }
                callback.onOpen(opened)
            } catch (error: Throwable) {
                opened.close()
                throw error
            }
            database = opened
            return opened
        }

        @Synchronized
        override fun close() {
            database?.close()
            database = null
        }
    }
}
