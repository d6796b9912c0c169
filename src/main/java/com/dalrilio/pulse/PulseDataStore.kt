package com.dalrilio.pulse

import android.content.Context
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase
import android.os.SystemClock
import android.util.Log
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.db.SimpleSQLiteQuery
import androidx.sqlite.db.SupportSQLiteOpenHelper
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

val workingDataUpdates = MutableStateFlow(0L)

/**
 * Throws IllegalStateException unless counts match meta, the catalog is non-empty with valid,
 * unique mr_key values, and every row's mr_key is in the catalog.
 */
fun validateCatalog(rows: List<OverviewRow>, catalog: List<RepresentativeRow>, meta: PackageMetadata) {
    val keys = catalog.map { it.mr_key }.toSet()
    check(rows.size == meta.row_count && catalog.size == meta.representative_count && catalog.isNotEmpty() &&
        catalog.all { it.mr_id > 0 && it.name.isNotBlank() && it.mr_key.matches(Regex("[a-f0-9]{64}")) } &&
        keys.size == catalog.size && rows.all { it.mr_key in keys })
}

fun fileSha256(file: File): String {
    val digest = MessageDigest.getInstance("SHA-256")
    FileInputStream(file).use { input -> val buffer = ByteArray(65_536)
        while (true) { val read = input.read(buffer); if (read < 0) break; digest.update(buffer, 0, read) }
    }
    // Two lowercase hex digits per byte, giving 64 characters.
    return digest.digest().joinToString("") { "%02x".format(it) }
}

class PulseDataStore(
    private val context: Context,
    private val namespace: String = "pulse-data",
    private val migrateLegacy: Boolean = true,
    private val convertOverride: ((File, File) -> Unit)? = null
) {
    private val prefs = context.getSharedPreferences(namespace, Context.MODE_PRIVATE)
    private val protection = DatabaseProtection(context, namespace)

    /**
     * Only hyphenated alphanumeric names with this namespace prefix pass. A name read from prefs
     * therefore cannot hold a path separator or name another namespace's file.
     */
    private fun validName(name: String) = name.startsWith("$namespace-") && name.endsWith(".db") &&
        name.matches(Regex("[a-zA-Z0-9-]+\\.db"))

    /**
     * Handles are cached by path only when not created from a file. Verification opens pass cache
     * = false so they never replace the shared handle. Files found plain open without the
     * protection factory.
     */
    private fun open(name: String, source: File? = null, cache: Boolean = source == null, factory: SupportSQLiteOpenHelper.Factory? = null): PulseDatabase {
        val path = context.getDatabasePath(name)
        opened[path.path]?.let { if (cache) return it }
        val builder = Room.databaseBuilder(context, PulseDatabase::class.java, name)
            .setJournalMode(RoomDatabase.JournalMode.TRUNCATE)
        if (source != null) builder.createFromFile(source)
        else if (!DatabaseProtection.plain(path)) builder.openHelperFactory(factory ?: protection.factory())
        return builder.build().also { if (cache) opened[path.path] = it }
    }

    private fun delete(name: String) {
        val key = context.getDatabasePath(name).path
        uncertainPointers.remove(key)
        if (browse?.first?.path == key) browse = null
        if (territoryOverview?.first?.path == key) territoryOverview = null
        validated.remove(key)
        opened.remove(key)?.close()
        context.deleteDatabase(name)
    }

    /**
     * Deletes namespace files that no pointer names. Files being prepared by an import, open
     * handles and files behind an uncertain pointer commit are skipped, because a restart could
     * still find a pointer to them.
     */
    fun cleanupInterruptedImports() = synchronized(lock) {
        val protected = setOfNotNull(prefs.getString("active", null), prefs.getString("base", null))
        context.databaseList().filter { validName(it) && it !in protected }.forEach {
            val path = context.getDatabasePath(it).path
            if (path !in preparing && path !in opened && path !in uncertainPointers) delete(it)
        }
    }

    private fun pointerSnapshot() = listOf("active", "package_id", "base", "base_package_id")
        .associateWith { prefs.getString(it, null) }

    /**
     * An exception from commit is treated the same as a false result.
     */
    private fun commitPointer(edit: SharedPreferences.Editor) = runCatching { edit.commit() }.getOrDefault(false)

    /**
     * A failed commit leaves the on-disk pointers unknown. Every file they could name is therefore
     * shielded from cleanup, and the earlier values are written back as a best effort whose result
     * is ignored.
     */
    private fun retainPointerFailure(before: Map<String, String?>, candidate: String) {
        listOfNotNull(candidate, before["active"], before["base"])
            .filter { validName(it) }
            .forEach { uncertainPointers += context.getDatabasePath(it).path }
        runCatching {
            prefs.edit().apply {
                before.forEach { (key, value) -> if (value == null) remove(key) else putString(key, value) }
            }.commit()
        }
    }

    /**
     * Clears uncertainty only for paths of this namespace. uncertainPointers is shared with stores
     * of other namespaces.
     */
    private fun pointerPersisted() {
        uncertainPointers.removeAll {
            val name = File(it).name
            context.getDatabasePath(name).path == it && validName(name)
        }
    }

    fun read(session: PulseSession): LoadedOverview? = synchronized(lock) {
        val active = prefs.getString("active", null)
        if (active == null) {
            if (prefs.contains("base")) incrementalBase(session)
            return null
        }
        if (!validName(active)) {
            purge()
            return null
        }
        if (DatabaseProtection.plain(context.getDatabasePath(active))) {
            val raw = try {
                SQLiteDatabase.openDatabase(context.getDatabasePath(active).path, null, SQLiteDatabase.OPEN_READONLY)
            } catch (error: Exception) {
                throw LocalDataFailure(error)
            }
            try {
                val matches = raw.rawQuery("SELECT user_id,scope_revision FROM package_metadata WHERE id=1", null).use { cursor ->
                    check(cursor.moveToFirst())
                    // A different user purges all data. A changed scope only demotes the file to
                    // base, where it can still serve as an incremental base.
                    if (cursor.getLong(0) != session.userId) {
                        purge()
                        false
                    } else if (cursor.getString(1) != session.scopeRevision) {
                        quarantine(active)
                        false
                    } else true
                }
                if (!matches) return null
                // Version 2 is read directly from the plain file. Version 3 continues to the Room
                // path below, which may convert it. Any other version yields no data.
                when (raw.version) {
                    2 -> return readLegacyMr(raw)
                    3 -> Unit
                    else -> return null
                }
            } catch (error: Exception) {
                throw LocalDataFailure(error)
            } finally {
                raw.close()
            }
        }
        val database = try {
            open(active)
        } catch (error: Exception) {
            throw LocalDataFailure(error)
        }
        try {
            val metadata = database.overview().metadata()
            if (metadata.user_id != session.userId) {
                purge()
                return null
            }
            if (metadata.scope_revision != session.scopeRevision) {
                quarantine(active)
                return null
            }
            // A cached validation is reused only while metadata and package_id are unchanged. A
            // plain file is still converted on every read.
            validated[context.getDatabasePath(active).path]?.takeIf {
                it.metadata == metadata && it.packageId == prefs.getString("package_id", null)
            }?.let { cached ->
                val current = if (migrateLegacy && DatabaseProtection.plain(context.getDatabasePath(active))) migrate(cached) else cached
                // The entry is stored under the converted file's path when migration renamed it.
                validated[context.getDatabasePath(current.databaseName!!).path] = current
                return current
            }
            val months = database.overview().months()
            val representatives = database.overview().representatives()
            validateCatalog(months, representatives, metadata)
            validatePharmacyCounts(database, metadata)
            val packageId = prefs.getString("package_id", "").orEmpty()
            val loaded = LoadedOverview(months, representatives, metadata, packageId, active, planCount(database))
            val current = if (migrateLegacy && DatabaseProtection.plain(context.getDatabasePath(active))) migrate(loaded) else loaded
            validated[context.getDatabasePath(current.databaseName!!).path] = current
            return current
        } catch (error: Exception) {
            opened.remove(context.getDatabasePath(active).path)
            validated.remove(context.getDatabasePath(active).path)
            runCatching { database.close() }
            throw LocalDataFailure(error)
        }
    }

    /**
     * The generation token changes on purge and quarantine. Long operations compare against the
     * value they started with.
     */
    fun generation(): String = synchronized(lock) { prefs.getString("generation", "").orEmpty() }

    fun savedFilesPresent(): Boolean = listOf("active", "base").any { key ->
        prefs.getString(key, null)?.takeIf(::validName)?.let(context::getDatabasePath)?.isFile == true
    }

    /**
     * Demotes the active file to base under a new generation, which makes installs started earlier
     * fail their generation checks. The old base is deleted only after a successful commit.
     */
    private fun quarantine(active: String) {
        val base = prefs.getString("base", null)
        val previous = pointerSnapshot()
        val committed = commitPointer(
            prefs.edit().putString("base", active).putString("base_package_id", prefs.getString("package_id", null))
                .remove("active").remove("package_id").putString("generation", UUID.randomUUID().toString())
        )
        val path = context.getDatabasePath(active).path
        if (committed) pointerPersisted() else listOfNotNull(active, previous["base"]).forEach {
            uncertainPointers += context.getDatabasePath(it).path
        }
        opened.remove(path)?.close()
        validated.remove(path)
        if (browse?.first?.path == path) browse = null
        if (committed && base != null && base != active && validName(base)) delete(base)
        if (namespace == "pulse-data") workingDataUpdates.value += 1
    }

    /**
     * Prefers the active file. The package id must be 64 lowercase hex characters. Plain files are
     * never offered, since installDelta requires an encrypted source.
     */
    fun incrementalBase(session: PulseSession): IncrementalBase? = synchronized(lock) {
        val active = prefs.getString("active", null)
        val name = active ?: prefs.getString("base", null) ?: return null
        val packageId = prefs.getString(if (active == null) "base_package_id" else "package_id", null)
            ?.takeIf { validName(name) && it.matches(Regex("[a-f0-9]{64}")) } ?: return null
        if (DatabaseProtection.plain(context.getDatabasePath(name))) return null
        return try {
            val database = open(name)
            val metadata = database.overview().metadata()
            if (metadata.user_id != session.userId) {
                purge()
                return null
            }
            // After demotion the same name is now the base pointer, so the returned base still
            // matches.
            if (active != null && metadata.scope_revision != session.scopeRevision) quarantine(name)
            IncrementalBase(name, packageId, metadata, context.getDatabasePath(name).length())
        } catch (error: Exception) {
            throw LocalDataFailure(error)
        }
    }

    /**
     * Converts a plain database to a protected copy under a new name. Any failure keeps the plain
     * file and returns the input unchanged.
     */
    private fun migrate(loaded: LoadedOverview): LoadedOverview {
        val old = loaded.databaseName ?: return loaded
        val new = "$namespace-${UUID.randomUUID()}.db"
        // The cached handle is closed so the file is read closed during conversion.
        opened.remove(context.getDatabasePath(old).path)?.close()
        try {
            if (convertOverride == null) protection.encryptCopy(context.getDatabasePath(old), context.getDatabasePath(new))
            else convertOverride.invoke(context.getDatabasePath(old), context.getDatabasePath(new))
            val database = open(new, null, false, null)
            try {
                check(
                    database.overview().metadata() == loaded.metadata &&
                        database.overview().months() == loaded.months &&
                        database.overview().representatives() == loaded.representatives &&
                        planCount(database) == loaded.planCount
                )
                validatePharmacyCounts(database, loaded.metadata)
            } catch (error: Throwable) {
                database.close()
                throw error
            }
            database.close()
            val previous = pointerSnapshot()
            if (!commitPointer(prefs.edit().putString("active", new))) {
                retainPointerFailure(previous, new)
                return loaded
            }
            pointerPersisted()
            delete(old)
            return loaded.copy(databaseName = new)
        } catch (error: Exception) {
            // A failed conversion keeps the existing database in use.
            return loaded
        } finally {
            // The converted copy survives only if it became active or might be the persisted
            // pointer after a failed commit. In every other case, including a failed check, it is
            // removed.
            if (prefs.getString("active", null) != new && context.getDatabasePath(new).path !in uncertainPointers) {
                delete(new)
            }
        }
    }

    @Throws(IOException::class, NoSuchAlgorithmException::class, JSONException::class)
    fun install(
        file: File,
        manifest: JSONObject,
        session: PulseSession,
        expectedGeneration: String = generation(),
        progress: (String) -> Unit = {},
        commitGuard: ((() -> LoadedOverview) -> LoadedOverview) = { it() }
    ): LoadedOverview {
        // Imports for the same namespace are serialized on a per-namespace lane. The long copy and
        // encryption steps therefore run without holding the global lock.
        val lane = synchronized(lock) { importLanes.getOrPut(context.getDatabasePath(namespace).path) { Any() } }
        return synchronized(lane) {
        fun current() = generation() == expectedGeneration

        check(current()) { "Working data was purged while downloading" }
        check(
            manifest.getInt("schema_version") == 3 && manifest.getLong("user_id") == session.userId &&
                manifest.getString("scope_revision") == session.scopeRevision
        )
        val capabilities = manifest.getJSONArray("capabilities")
        check(capabilities.length() == 1 && capabilities.getString(0) == "pharmacies_by_mr")
        check(file.length() == manifest.getLong("bytes"))
        progress("Проверяем загруженный файл")
        val packageId = fileSha256(file)
        check(packageId == manifest.getString("sha256") && packageId == manifest.getString("package_id"))
        val raw = "$namespace-${UUID.randomUUID()}.db"
        val encrypted = "$namespace-${UUID.randomUUID()}.db"
        // Registering both temporary paths under the lock makes purge and cleanup skip them while
        // the import runs.
        synchronized(lock) {
            check(current()) { "Working data was purged while downloading" }
            preparing += context.getDatabasePath(raw).path
            preparing += context.getDatabasePath(encrypted).path
        }
        val rawDatabase = open(raw, file, false, null)
        var committed = false
        try {
            progress("Подготавливаем данные")
            val metadata = rawDatabase.overview().metadata()
            val months = rawDatabase.overview().months()
            val representatives = rawDatabase.overview().representatives()
            check(metadata.user_id == session.userId && metadata.scope_revision == session.scopeRevision)
            check(
                metadata.source_revision == manifest.getLong("source_revision") &&
                    metadata.sales_as_of == manifest.getString("sales_as_of")
            )
            validateCatalog(months, representatives, metadata)
            check(
                months.size == manifest.getInt("rows") &&
                    representatives.size == manifest.getInt("representatives")
            )
            validatePharmacyCounts(rawDatabase, metadata)
            check(
                metadata.pharmacy_count == manifest.getInt("pharmacies") &&
                    metadata.dimension_count == manifest.getInt("dimensions") &&
                    metadata.fact_count == manifest.getInt("facts")
            )
            val importedPlanCount = planCount(rawDatabase)
            // Both sides are null when the tables and the employee_plan_v1 extension are absent.
            // If only one side is present, null never equals an Int and the check fails.
            check(importedPlanCount == manifest.optJSONObject("extensions")?.takeIf {
                it.has("employee_plan_v1")
            }?.getInt("employee_plan_v1"))
            rawDatabase.openHelper.readableDatabase.query("PRAGMA integrity_check").use {
                check(it.moveToFirst() && it.getString(0) == "ok")
            }
            rawDatabase.openHelper.readableDatabase.query("PRAGMA foreign_key_check").use { check(!it.moveToFirst()) }
            // The raw database is closed before encryptCopy reads its file. The generation checks
            // around the copy stop an import that a purge overtook.
            rawDatabase.close()
            check(current()) { "Working data was purged while preparing" }
            protection.encryptCopy(context.getDatabasePath(raw), context.getDatabasePath(encrypted), progress)
            progress("Завершаем обновление")
            check(current()) { "Working data was purged while preparing" }
            val encryptedDatabase = open(encrypted, null, false, null)
            try {
                check(
                    encryptedDatabase.overview().metadata() == metadata &&
                        encryptedDatabase.overview().months() == months &&
                        encryptedDatabase.overview().representatives() == representatives &&
                        planCount(encryptedDatabase) == importedPlanCount
                )
            } finally {
                encryptedDatabase.close()
            }
            // commitGuard decides whether and when this runs. The generation is checked again
            // under the lock because time passes between preparation and activation.
            val activate = {
                synchronized(lock) {
                    check(current()) { "Working data was purged while preparing" }
                    val previousActive = prefs.getString("active", null)
                    val previousBase = prefs.getString("base", null)
                    val previousPointers = pointerSnapshot()
                    RepresentativeRenames(
                        context,
                        if (namespace == "pulse-data") "pulse-representative-renames"
                        else "$namespace-representative-renames",
                        if (namespace == "pulse-data") "pulse-pharmacy-choices"
                        else "$namespace-pharmacy-choices",
                        if (namespace == "pulse-data") "pulse-mr-selection"
                        else "$namespace-mr-selection"
                    ).accept(
                        manifest,
                        LoadedOverview(months, representatives, metadata, packageId, encrypted, importedPlanCount)
                    )
                    val pointerCommitted = commitPointer(
                        prefs.edit().putString("active", encrypted).putString("package_id", packageId)
                            .remove("base").remove("base_package_id")
                    )
                    // committed is set before the result is checked, because a failed commit may
                    // still have reached disk. The finally block must then keep the encrypted file
                    // rather than delete a file the pointer may name.
                    committed = true
                    if (!pointerCommitted) {
                        retainPointerFailure(previousPointers, encrypted)
                        throw IllegalStateException("Active package pointer could not be persisted")
                    }
                    pointerPersisted()
                    if (namespace == "pulse-data") workingDataUpdates.value += 1
                    if (previousActive != null && validName(previousActive) && previousActive != encrypted) {
                        delete(previousActive)
                    }
                    if (previousBase != null && validName(previousBase) && previousBase != encrypted
                        && previousBase != previousActive) delete(previousBase)
                    LoadedOverview(months, representatives, metadata, packageId, encrypted, importedPlanCount)
                        .also { loaded ->
                            validated[context.getDatabasePath(encrypted).path] = loaded
                        }
                }
            }
            return commitGuard(activate)
        } finally {
            rawDatabase.close()
            synchronized(lock) {
                delete(raw)
                if (!committed) delete(encrypted)
                preparing -= context.getDatabasePath(raw).path
                preparing -= context.getDatabasePath(encrypted).path
            }
        }
        }
    }

    @Throws(IncrementalFailure::class, IOException::class, NoSuchAlgorithmException::class, JSONException::class)
    fun installDelta(
        file: File,
        offer: JSONObject,
        manifest: JSONObject,
        session: PulseSession,
        base: IncrementalBase,
        expectedGeneration: String = generation(),
        progress: (String) -> Unit = {},
        commitGuard: ((() -> LoadedOverview) -> LoadedOverview) = { it() },
        checkpoint: () -> Unit = {}
    ): LoadedOverview {
        val startedAt = SystemClock.elapsedRealtime()
        fun reportProgress(stage: String) {
            val elapsed = SystemClock.elapsedRealtime() - startedAt
            Log.i("PulseDelta", "elapsed_ms=$elapsed stage=$stage")
            progress(stage)
        }
        val lane = synchronized(lock) { importLanes.getOrPut(context.getDatabasePath(namespace).path) { Any() } }
        return synchronized(lane) {
            val staged = "$namespace-${UUID.randomUUID()}.db"
            val sourcePath = context.getDatabasePath(base.name)
            val stagedPath = context.getDatabasePath(staged)
            // With remaps the staged database is created by open instead of copied. The base is
            // then handed to IncrementalPackage.apply as a snapshot source with the captured
            // password.
            val remaps = offer.optInt("dimension_remaps", 0)
            var capturedPassword: ByteArray? = null
            val keyFactory: SupportSQLiteOpenHelper.Factory
            synchronized(lock) {
                // The base must still be the active or base pointer with its recorded package id.
                check(generation() == expectedGeneration && matchesBase(base))
                check(
                    manifest.getInt("schema_version") == 3 &&
                        manifest.getLong("user_id") == session.userId &&
                        manifest.getString("scope_revision") == session.scopeRevision
                )
                check(
                    manifest.getJSONArray("capabilities").let {
                        it.length() == 1 && it.getString(0) == "pharmacies_by_mr"
                    }
                )
                // Metadata must still equal what incrementalBase recorded.
                check(open(base.name).overview().metadata() == base.metadata)
                check(!DatabaseProtection.plain(sourcePath))
                // The staged file is opened with the key captured here. A byte copy of an
                // encrypted source can only be read with that source's key.
                keyFactory = protection.factory()
                capturedPassword = if (remaps > 0) protection.captureCopyPassword() else null
                // The source is marked as preparing so cleanup cannot delete it during the copy.
                preparing += sourcePath.path
                preparing += stagedPath.path
            }
        var database: PulseDatabase? = null
        var committed = false
        var retainPointer = false
        try {
            val prepared = try {
                reportProgress("Подготавливаем изменения")
                stagedPath.parentFile?.mkdirs()
                // Without dimension remaps the base file is copied as is and patched in place.
                if (remaps == 0) {
                    FileInputStream(sourcePath).use { input ->
                        FileOutputStream(stagedPath).use { output ->
                            val buffer = ByteArray(64 * 1024)
                            // checkpoint runs once per 64 KiB chunk so a long copy can be
                            // cancelled. The data is synced to disk before the file is opened.
                            while (true) {
                                checkpoint()
                                val read = input.read(buffer)
                                if (read < 0) break
                                output.write(buffer, 0, read)
                            }
                            output.fd.sync()
                        }
                    }
                }
                check(generation() == expectedGeneration)
                val stagedDatabase = open(staged, null, false, keyFactory).also { database = it }
                val writable = stagedDatabase.openHelper.writableDatabase
                // Only a byte copy can be expected to match the base metadata before patching.
                if (remaps == 0) check(stagedDatabase.overview().metadata() == base.metadata)
                IncrementalPackage.apply(
                    writable, file, offer, manifest, base, ::reportProgress, checkpoint,
                    capturedPassword?.let { IncrementalSnapshotSource(sourcePath, it) }
                )
                reportProgress("Проверяем состав данных")
                val metadata = stagedDatabase.overview().metadata()
                val months = stagedDatabase.overview().months()
                val representatives = stagedDatabase.overview().representatives()
                check(
                    metadata.user_id == session.userId &&
                        metadata.scope_revision == session.scopeRevision &&
                        metadata.source_revision == manifest.getLong("source_revision") &&
                        metadata.sales_as_of == manifest.getString("sales_as_of")
                )
                validateCatalog(months, representatives, metadata)
                validatePharmacyCounts(stagedDatabase, metadata)
                check(
                    months.size == manifest.getInt("rows") &&
                        representatives.size == manifest.getInt("representatives")
                )
                check(
                    metadata.pharmacy_count == manifest.getInt("pharmacies") &&
                        metadata.dimension_count == manifest.getInt("dimensions") &&
                        metadata.fact_count == manifest.getInt("facts")
                )
                val importedPlanCount = planCount(stagedDatabase)
                check(importedPlanCount == manifest.optJSONObject("extensions")?.takeIf {
                    it.has("employee_plan_v1")
                }?.getInt("employee_plan_v1"))
                // integrity_check returns a single "ok" row. cipher_integrity_check returns rows
                // only for failures, so an empty result passes.
                listOf("integrity_check", "cipher_integrity_check").forEach { pragma ->
                    checkpoint()
                    reportProgress(
                        if (pragma == "integrity_check") {
                            "Проверяем целостность данных"
                        } else {
                            "Проверяем защиту данных"
                        }
                    )
                    writable.query("PRAGMA $pragma").use {
                        if (pragma == "integrity_check") {
                            check(it.moveToFirst() && it.getString(0) == "ok")
                        } else {
                            check(!it.moveToFirst())
                        }
                    }
                    checkpoint()
                }
                // The handle is closed and cleared so the finally block does not close it again.
                // The file is then synced before activation.
                stagedDatabase.close()
                database = null
                RandomAccessFile(stagedPath, "rw").use { it.fd.sync() }
                LoadedOverview(
                    months, representatives, metadata, manifest.getString("package_id"), staged, importedPlanCount
                )
            } catch (error: Exception) {
                // Cancellation and a changed generation propagate unchanged. Any other preparation
                // error is wrapped in IncrementalFailure so callers can tell the cases apart.
                if (error is CancellationException || generation() != expectedGeneration) throw error
                throw IncrementalFailure(error)
            }
            // Failures from here on are rethrown without wrapping.
            reportProgress("Завершаем обновление")
            return commitGuard {
                synchronized(lock) {
                    check(generation() == expectedGeneration && matchesBase(base))
                    val previousPointers = pointerSnapshot()
                    RepresentativeRenames(
                        context,
                        if (namespace == "pulse-data") "pulse-representative-renames"
                        else "$namespace-representative-renames",
                        if (namespace == "pulse-data") "pulse-pharmacy-choices"
                        else "$namespace-pharmacy-choices",
                        if (namespace == "pulse-data") "pulse-mr-selection"
                        else "$namespace-mr-selection"
                    ).accept(manifest, prepared)
                    val pointerCommitted = commitPointer(
                        prefs.edit().putString("active", staged).putString("package_id", prepared.packageId)
                            .remove("base").remove("base_package_id")
                    )
                    // Set before the result is checked for the same reason as in install: after a
                    // failed commit the staged file may still be the persisted active pointer, so
                    // it must survive the finally block.
                    committed = true
                    retainPointer = !pointerCommitted
                    if (pointerCommitted) pointerPersisted() else retainPointerFailure(previousPointers, staged)
                    if (!pointerCommitted) {
                        throw IllegalStateException("Active package pointer could not be persisted")
                    }
                    // The base is removed only after the new pointer is persisted.
                    delete(base.name)
                    validated[stagedPath.path] = prepared
                    if (namespace == "pulse-data") workingDataUpdates.value += 1
                    val elapsed = SystemClock.elapsedRealtime() - startedAt
                    Log.i("PulseDelta", "elapsed_ms=$elapsed committed=true")
                    prepared
                }
            }
        } finally {
            // The captured password is zeroed whether or not the update succeeded.
            capturedPassword?.fill(0)
            database?.close()
            synchronized(lock) {
                if (!committed) delete(staged)
                preparing -= sourcePath.path
                preparing -= stagedPath.path
                // Once no pointer names the base, it is dropped here too, for example after a
                // purge during the update. It is kept while a failed pointer commit might still
                // reference it.
                if (!retainPointer
                    && prefs.getString("active", null) != base.name
                    && prefs.getString("base", null) != base.name
                ) delete(base.name)
            }
        }
        }
    }

    /**
     * && binds tighter than ||, so either the active pair or the base pair must match.
     */
    private fun matchesBase(base: IncrementalBase) =
        prefs.getString("active", null) == base.name && prefs.getString("package_id", null) == base.packageId ||
            prefs.getString("base", null) == base.name && prefs.getString("base_package_id", null) == base.packageId

    private fun validatePharmacyCounts(db: PulseDatabase, meta: PackageMetadata) {
        check(meta.pharmacy_count >= 0 && meta.dimension_count >= 0 && meta.fact_count >= 0)
        check(
            db.overview().pharmacyCount() == meta.pharmacy_count &&
                db.overview().dimensionCount() == meta.dimension_count &&
                db.overview().factCount() == meta.fact_count
        )
    }

    private fun planCount(db: PulseDatabase): Int? {
        val raw = db.openHelper.readableDatabase
        val tableCount = raw.query(
            "SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name IN " +
                "('employee_plan','employee_plan_metadata')"
        ).use { cursor ->
            check(cursor.moveToFirst())
            cursor.getInt(0)
        }
        // Neither plan table means no plan extension. Exactly one of them is invalid.
        if (tableCount == 0) return null
        check(tableCount == 2)
        val rowCount = raw.query(
            "SELECT extension_version,row_count FROM employee_plan_metadata WHERE id=1"
        ).use { cursor ->
            check(cursor.moveToFirst() && cursor.getInt(0) == 1)
            // There must be one metadata row, with extension_version 1 and a row_count from 0 to
            // 1,000,000.
            cursor.getInt(1).also { check(!cursor.moveToNext() && it in 0..1_000_000) }
        }
        raw.query("SELECT COUNT(*) FROM employee_plan").use { cursor ->
            check(cursor.moveToFirst() && cursor.getInt(0) == rowCount)
        }
        raw.query("SELECT COUNT(*) FROM employee_plan_metadata").use { cursor ->
            check(cursor.moveToFirst() && cursor.getInt(0) == 1)
        }
        val salesAsOf = raw.query("SELECT sales_as_of FROM package_metadata WHERE id=1").use { cursor ->
            check(cursor.moveToFirst()); cursor.getString(0)
        }
        // Counts invalid plan rows, which must be zero. For example, with sales_as_of
        // "2025-03-15", month "2025-03-01" needs quantity, amount and a period_end from
        // "2025-03-01" to "2025-03-15". Month "2025-04-01" must have all three null. "2025-13-01"
        // fails because date() returns NULL.
        raw.query("""SELECT COUNT(*) FROM employee_plan WHERE
            mr_key NOT IN (SELECT mr_key FROM representatives) OR
            month NOT GLOB '[0-9][0-9][0-9][0-9]-[0-9][0-9]-01' OR date(month) IS NOT month OR month<'2025-01-01' OR
            typeof(quantity_plan)<>'integer' OR typeof(amount_plan)<>'integer' OR
            (quantity IS NOT NULL AND typeof(quantity)<>'integer') OR (amount IS NOT NULL AND typeof(amount)<>'integer') OR
            (month>? AND (quantity IS NOT NULL OR amount IS NOT NULL OR period_end IS NOT NULL)) OR
            (month<=? AND (quantity IS NULL OR amount IS NULL OR period_end IS NULL OR date(period_end) IS NOT period_end OR
                substr(period_end,1,7)<>substr(month,1,7) OR period_end<month OR period_end>?))""",
            arrayOf(salesAsOf, salesAsOf, salesAsOf)
        ).use { cursor ->
            check(cursor.moveToFirst() && cursor.getInt(0) == 0)
        }
        // Each mr_key, month and sku_key combination may appear only once.
        raw.query(
            "SELECT 1 FROM employee_plan GROUP BY mr_key,month,sku_key HAVING COUNT(*)<>1 LIMIT 1"
        ).use { cursor -> check(!cursor.moveToFirst()) }
        // Every sum is read so that SQLite evaluates them all. Integer SUM raises an overflow
        // error, so a per-MR yearly total beyond the 64-bit range fails the import.
        raw.query(
            "SELECT SUM(quantity_plan),SUM(amount_plan),SUM(quantity),SUM(amount) FROM employee_plan GROUP BY mr_key,substr(month,1,4)"
        ).use { cursor ->
            while (cursor.moveToNext()) for (index in 0..3) if (!cursor.isNull(index)) cursor.getLong(index)
        }
        return rowCount
    }

    private fun readLegacyMr(raw: SQLiteDatabase): LoadedOverview {
        val representatives = raw.rawQuery(
            "SELECT mr_key,mr_id,name FROM representatives ORDER BY name,mr_id", null
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) add(
                    RepresentativeRow(cursor.getString(0), cursor.getLong(1), cursor.getString(2))
                )
            }
        }
        val months = raw.rawQuery(
            """SELECT mr_key,month,quantity,amount,quantity_mom,amount_mom,
                quantity_yoy,amount_yoy,period_end,mom_end,yoy_end
                FROM monthly_overview ORDER BY mr_key,month""", null
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) add(
                    OverviewRow(
                        cursor.getString(0), cursor.getString(1),
                        cursor.getLong(2), cursor.getLong(3),
                        if (cursor.isNull(4)) null else cursor.getLong(4),
                        if (cursor.isNull(5)) null else cursor.getLong(5),
                        if (cursor.isNull(6)) null else cursor.getLong(6),
                        if (cursor.isNull(7)) null else cursor.getLong(7),
                        cursor.getString(8), cursor.getString(9), cursor.getString(10)
                    )
                )
            }
        }
        val meta = raw.rawQuery(
            """SELECT id,user_id,scope_revision,source_revision,sales_as_of,
                row_count,representative_count FROM package_metadata WHERE id=1""", null
        ).use { cursor ->
            check(cursor.moveToFirst())
            PackageMetadata(
                cursor.getInt(0), cursor.getLong(1), cursor.getString(2),
                cursor.getLong(3), cursor.getString(4), cursor.getInt(5), cursor.getInt(6)
            )
        }
        validateCatalog(months, representatives, meta)
        return LoadedOverview(months, representatives, meta, prefs.getString("package_id", "").orEmpty())
    }

    /**
     * Runs under the global lock. The request is refused unless loaded still matches the persisted
     * active pointer and package id.
     */
    fun <T> query(
        session: PulseSession,
        loaded: LoadedOverview,
        checkRequest: () -> Unit = {},
        body: (OverviewDao) -> T
    ): T = synchronized(lock) {
        checkRequest()
        val name = loaded.databaseName ?: error("Pharmacy package not loaded")
        check(
            validName(name) && prefs.getString("active", null) == name &&
                prefs.getString("package_id", null) == loaded.packageId
        )
        val database = open(name)
        val metadata = database.overview().metadata()
        check(metadata.user_id == session.userId && metadata.scope_revision == session.scopeRevision)
        body(database.overview())
    }

    fun browseIndex(
        session: PulseSession,
        loaded: LoadedOverview,
        mr: String,
        year: Int,
        checkRequest: () -> Unit = {}
    ): PharmacyBrowseIndex = query(session, loaded, checkRequest) { dao ->
        check(loaded.representatives.any { it.mr_key == mr })
        val path = context.getDatabasePath(loaded.databaseName!!).path
        val key = BrowseKey(path, loaded.packageId, mr, year)
        // Only one browse index is cached, keyed by file, package, MR and year.
        browse?.takeIf { it.first == key }?.second?.let { return@query it }
        val paths = dao.territories(mr)
        val knownSkus = dao.knownSkus(mr).toSet()
        val pharmacies = dao.pharmacies(
            SimpleSQLiteQuery("SELECT * FROM pharmacies WHERE mr_key=? AND pharmacy_key LIKE 'P:%'", arrayOf(mr))
        )
        // For example, sales_as_of "2025-03-15" becomes "2025-03-01".
        val months = dao.browseCells(pharmacyBrowseCellsQuery(mr, year, loaded.metadata.sales_as_of.take(7) + "-01"))
        return@query PharmacyBrowseIndex(year, paths, knownSkus, pharmacies, months).also {
            // Indexes over 100,000 cells are not kept, and they also clear the previous entry.
            browse = if (it.cells.size <= 100_000) key to it else null
        }
    }

    suspend fun <T> queryCancellable(session: PulseSession, loaded: LoadedOverview, body: (OverviewDao) -> T): T =
        withContext(Dispatchers.IO) {
            // The context is captured so the blocking query can throw CancellationException
            // through ensureActive while holding the lock.
            val scopeContext = coroutineContext
            query(session, loaded, { scopeContext.ensureActive() }, body)
        }

    suspend fun browseIndexCancellable(
        session: PulseSession,
        loaded: LoadedOverview,
        mr: String,
        year: Int
    ): PharmacyBrowseIndex = withContext(Dispatchers.IO) {
        val scopeContext = coroutineContext
        browseIndex(session, loaded, mr, year) { scopeContext.ensureActive() }
    }

    suspend fun territoryOverviewCancellable(
        session: PulseSession,
        loaded: LoadedOverview,
        mr: String,
        paths: List<TerritoryPath>
    ): List<OverviewRow> = withContext(Dispatchers.IO) {
        val scopeContext = coroutineContext
        query(session, loaded, { scopeContext.ensureActive() }) { dao ->
            check(loaded.representatives.any { it.mr_key == mr })
            val path = context.getDatabasePath(loaded.databaseName!!).path
            // Path keys are deduplicated and sorted, so selection order and repeats hit the same
            // cache entry.
            val key = TerritoryKey(path, loaded.packageId, mr, paths.map { it.key }.distinct().sorted())
            territoryOverview?.takeIf { it.first == key }?.second?.let { return@query it }
            val mrMonths = loaded.months.filter { it.mr_key == mr }
            queryTerritoryMonths(dao, mr, paths, mrMonths).also {
                // A cancelled request throws here, so its result is neither returned nor cached.
                scopeContext.ensureActive()
                territoryOverview = key to it
            }
        }
    }

    /**
     * Clears every pointer and issues a new generation. Files of in-flight imports are left for
     * those imports, which then fail their generation checks.
     */
    fun purge() = synchronized(lock) {
        prefs.edit().clear().putString("generation", UUID.randomUUID().toString()).commit()
        context.databaseList().filter {
            validName(it) && context.getDatabasePath(it).path !in preparing
        }.forEach { delete(it) }
        protection.forget()
        if (namespace == "pulse-data") {
            File(context.filesDir, "pulse-download.sqlite").delete()
            workingDataUpdates.value += 1
        }
    }

    private data class BrowseKey(val path: String, val packageId: String, val mr: String, val year: Int)
    private data class TerritoryKey(
        val path: String,
        val packageId: String,
        val mr: String,
        val selected: List<String>
    )

    /**
     * This state is shared by every instance and namespace. It is only touched while holding lock.
     */
    companion object {
        private val lock = Any()
        private val opened = mutableMapOf<String, PulseDatabase>()
        private val validated = mutableMapOf<String, LoadedOverview>()
        private var browse: Pair<BrowseKey, PharmacyBrowseIndex>? = null
        private var territoryOverview: Pair<TerritoryKey, List<OverviewRow>>? = null
        private val importLanes = mutableMapOf<String, Any>()
        private val preparing = mutableSetOf<String>()
        private val uncertainPointers = mutableSetOf<String>()
    }
}
