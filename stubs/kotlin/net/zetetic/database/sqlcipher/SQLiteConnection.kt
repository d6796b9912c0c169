// Host stand-in (JVM, Robolectric) for SQLCipher for Android's SQLiteConnection: only execute(),
// which a SQLiteDatabaseHook calls, run on the JDBC connection of SQLiteDatabase.kt.
package net.zetetic.database.sqlcipher

import android.os.CancellationSignal

class SQLiteConnection internal constructor(private val database: SQLiteDatabase) {
    fun execute(sql: String, bindArgs: Array<Any?>?, cancellationSignal: CancellationSignal?) {
        database.execSQL(sql, bindArgs ?: emptyArray())
    }
}
