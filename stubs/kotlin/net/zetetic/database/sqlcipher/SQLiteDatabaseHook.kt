// Host stand-in (JVM, Robolectric) for SQLCipher for Android's SQLiteDatabaseHook, whose native
// library does not load on the JVM. Same name and members as the real interface; see SQLiteDatabase.kt.
package net.zetetic.database.sqlcipher

interface SQLiteDatabaseHook {
    fun preKey(connection: SQLiteConnection)
    fun postKey(connection: SQLiteConnection)
}
