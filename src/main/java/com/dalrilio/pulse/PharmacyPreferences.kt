/*
 * Keeps each representative's pharmacy list filters as a JSON string in shared preferences, and
 * favourite pharmacies in a Room database that is converted to an encrypted file when found in
 * plaintext. Both stores key their data by user and by the storage name that RepresentativeRenames
 * gives for a representative. Every database call runs under one process-wide lock and goes
 * through openFavorites, which reuses a cached handle or builds a new one. Handles that are not
 * cached are closed when the call ends, and close drops this namespace's cached handle.
 */
package com.dalrilio.pulse

import android.content.Context
import android.system.Os
import androidx.room.Room
import androidx.room.RoomDatabase
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * The pharmacy screen's state: the list filters (one preferences entry per
 * representative) and the favourites database, stored encrypted on disk.
 *
 * Opened database handles are shared by all instances in the process.
 */
class PharmacyPreferences(
    private val context: Context,
    private val namespace: String = "pulse-pharmacy-choices",
    renameNamespace: String = "pulse-representative-renames",
) {
    private val renames = RepresentativeRenames(context, renameNamespace)
    private val prefs = context.getSharedPreferences(namespace, Context.MODE_PRIVATE)
    private val dbName = "$namespace.db"

    /**
     * A missing entry parses "{}", so every field takes its default, and any parse failure returns
     * PharmacyFilters(). A JSON null or an empty "card" reads back as null.
     */
    fun filters(user: Long, mr: String): PharmacyFilters = runCatching {
        val json = JSONObject(prefs.getString(key(user, mr), "{}")!!)
        val territories = json.optJSONArray("territories") ?: JSONArray()
        PharmacyFilters(
            search = json.optString("search", ""),
            territories = (0 until territories.length()).map { territories.getString(it) }.toSet(),
            card = if (json.isNull("card")) null else json.optString("card").takeIf { it.isNotEmpty() },
            ascending = json.optBoolean("ascending", false),
        )
    }.getOrDefault(PharmacyFilters())

    /**
     * Territories are sorted, so equal sets always serialize to the same string. A null card is
     * written as JSON null, which filters reads back as null.
     */
    fun save(user: Long, mr: String, value: PharmacyFilters) {
        // commit(), not apply(): a failed write throws.
        check(
            prefs.edit().putString(
                key(user, mr),
                JSONObject()
                    .put("search", value.search)
                    .put("territories", JSONArray(value.territories.sorted()))
                    .put("card", value.card ?: JSONObject.NULL)
                    .put("ascending", value.ascending)
                    .toString(),
            ).commit(),
        )
    }

    /**
     * For user 7 and storage name "a" this gives "7:a"; storedFilterMrKeys strips the same prefix.
     */
    private fun key(user: Long, mr: String) = "$user:${storage(user, mr)}"
    private fun storage(user: Long, mr: String) = renames.storage(user, mr)

    /**
     * The lock is shared by all instances, so no two calls reach the database at once.
     */
    private fun <T> use(body: (FavoritesDao) -> T): T = synchronized(lock) {
        val database = openFavorites()
        try {
            body(database.favorites())
        } finally {
            // Handles that are not cached are closed after use.
            if (opened[context.getDatabasePath(dbName).path] !== database) database.close()
        }
    }

    /** Returns the cached handle while its file still exists; otherwise encrypts
     *  a plaintext database in place and opens it. */
    private fun openFavorites(): FavoritesDatabase {
        val path = context.getDatabasePath(dbName)
        val cached = opened[path.path]
        // A cached handle whose file has been deleted is closed and dropped, so a fresh database
        // is built below.
        if (cached != null) {
            if (path.exists()) return cached
            cached.close()
            opened.remove(path.path)
        }
        if (DatabaseProtection.plain(path)) {
            // The plaintext database must be readable before it is copied.
            val probe = Room.databaseBuilder(context, FavoritesDatabase::class.java, dbName)
                .setJournalMode(RoomDatabase.JournalMode.TRUNCATE)
                .build()
            // The count query throws if the favourites table cannot be read, and check then stops
            // the conversion.
            val readable = try {
                probe.openHelper.writableDatabase.query("SELECT COUNT(*) FROM favorites").use { it.moveToFirst() }
            } finally {
                probe.close()
            }
            check(readable)
            // The staged copy sits in the same directory under a random name, so the rename
            // replaces the plaintext file directly.
            val staged = File(path.parentFile, "$namespace-${UUID.randomUUID()}.db")
            try {
                DatabaseProtection(context, namespace).encryptCopy(path, staged)
                Os.rename(staged.path, path.path)
            } catch (_: Exception) {
            } finally {
                staged.delete()
            }
        }
        val builder = Room.databaseBuilder(context, FavoritesDatabase::class.java, dbName)
            .setJournalMode(RoomDatabase.JournalMode.TRUNCATE)
        // The file is checked again because the conversion above may not have happened.
        if (!DatabaseProtection.plain(path)) {
            builder.openHelperFactory(DatabaseProtection(context, namespace).factory(2048))
        }
        val database = builder.build()
        // Only encrypted databases are cached, at most four, oldest evicted first.
        if (!DatabaseProtection.plain(path)) {
            // LinkedHashMap keeps insertion order, so the first entry is the oldest cached handle;
            // a fifth handle closes and evicts it.
            if (opened.size >= 4) opened.entries.first().let { it.value.close(); opened.remove(it.key) }
            opened[path.path] = database
        }
        return database
    }

    /** The representative keys that have stored filters for this user. */
    fun storedFilterMrKeys(user: Long): Set<String> =
        prefs.all.keys.filter { it.startsWith("$user:") }.map { it.removePrefix("$user:") }.toSet()

    /**
     * The next database call reopens the file.
     */
    fun close() = synchronized(lock) {
        opened.remove(context.getDatabasePath(dbName).path)?.close()
    }

    /**
     * Checking for the file first avoids opening, and so creating, a database just to list keys.
     */
    fun storedMrKeys(user: Long): Set<String> =
        if (context.getDatabasePath(dbName).exists()) use { it.mrKeys(user).toSet() } else emptySet()

    fun favoriteKeys(user: Long, mr: String): List<String> =
        use { dao -> dao.rows(user, storage(user, mr)).map(FavoriteRow::pharmacy_key) }

    /**
     * A new favourite goes after the highest position: with positions 0 and 3 it gets 4, and with
     * no rows it gets 0. Removal leaves gaps in positions.
     */
    fun toggle(user: Long, mr: String, key: String) = use { dao ->
        val storage = storage(user, mr)
        dao.rows(user, storage).let { rows ->
            if (rows.any { it.pharmacy_key == key }) {
                dao.remove(user, storage, key)
            } else {
                dao.put(FavoriteRow(user, storage, key, (rows.maxOfOrNull { it.position } ?: -1) + 1))
            }
        }
    }

    /** Swap this key's position with its neighbour in the visible order. */
    fun move(user: Long, mr: String, key: String, direction: Int, visible: List<String>) {
        require(direction == -1 || direction == 1)
        // The method returns without touching the database if the key is absent or has no
        // neighbour. With visible [a, b], moving a by -1 or b by +1 does nothing.
        val index = visible.indexOf(key).takeIf { it >= 0 } ?: return
        val neighbour = visible.getOrNull(index + direction) ?: return
        synchronized(lock) {
            val database = openFavorites()
            try {
                // Both puts run in one transaction, so the two positions are always swapped
                // together. If either row is missing, nothing changes.
                database.runInTransaction {
                    val storage = storage(user, mr)
                    val rows = database.favorites().rows(user, storage)
                    val current = rows.firstOrNull { it.pharmacy_key == key } ?: return@runInTransaction
                    val other = rows.firstOrNull { it.pharmacy_key == neighbour } ?: return@runInTransaction
                    database.favorites().put(current.copy(position = other.position))
                    database.favorites().put(other.copy(position = current.position))
                }
            } finally {
                // This uses the same closing rule as use.
                if (opened[context.getDatabasePath(dbName).path] !== database) database.close()
            }
        }
    }

    companion object {
        private val lock = Any()
        /**
         * Maps each database path to its cached encrypted handle, for all instances in the
         * process.
         */
        private val opened = LinkedHashMap<String, FavoritesDatabase>()

        /**
         * Lets other code run a block under the same lock as the database calls.
         */
        internal fun <T> choicesGuard(body: () -> T): T = synchronized(lock) { body() }
    }
}
