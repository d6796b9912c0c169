// Stand-in for the company's API server: sales data and the per-user SQLite data package built from it.
package stubs.api

import java.nio.file.Files
import java.security.MessageDigest
import java.sql.Connection
import java.sql.DriverManager
import java.sql.Types
import java.time.LocalDate
import java.time.YearMonth
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

internal class Representative(val mrId: Long, val mrKey: String, val name: String)
internal class Sku(val key: String, val name: String, val price: Long)
internal class Pharmacy(
    val key: String, val mrIds: List<Long>, val name: String, val address: String?, val region: String?,
    val regionLevel1: String?, val regionLevel2: String?, val district: String?, val chains: List<String>,
)
/** Units sold by one representative of one SKU in one pharmacy, per month. */
internal class Sales(val mrId: Long, val pharmacyKey: String, val skuKey: String, val quantity: MutableMap<YearMonth, Long>)
internal class Plan(val mrId: Long, val skuKey: String, val quantity: Map<YearMonth, Long>)

internal class BuiltPackage(val userId: Long, val bytes: ByteArray, val id: String, val contentId: String, val manifest: JSONObject)

private fun JSONObject.text(name: String): String? = if (isNull(name)) null else getString(name)
private fun JSONArray.objects(): List<JSONObject> = (0 until length()).map(::getJSONObject)
private fun JSONArray.longs(): List<Long> = (0 until length()).map(::getLong)
private fun JSONObject.months(): MutableMap<YearMonth, Long> =
    keys().asSequence().associateTo(sortedMapOf<YearMonth, Long>()) { YearMonth.parse(it) to getLong(it) }

internal fun sha256Hex(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

internal class SalesData(json: JSONObject) {
    var sourceRevision: Long = json.getLong("source_revision")
    private val salesAsOf: LocalDate = LocalDate.parse(json.getString("sales_as_of"))
    private val representatives = json.getJSONArray("representatives").objects()
        .map { Representative(it.getLong("mr_id"), it.getString("mr_key"), it.getString("name")) }
    private val skus = json.getJSONArray("skus").objects()
        .associate { it.getString("sku_key") to Sku(it.getString("sku_key"), it.getString("name"), it.getLong("price")) }
    private val pharmacies = json.getJSONArray("pharmacies").objects().map {
        val chains = it.getJSONArray("chains")
        Pharmacy(it.getString("pharmacy_key"), it.getJSONArray("mr_ids").longs(), it.getString("name"), it.text("address"),
            it.text("region"), it.text("region_level_1"), it.text("region_level_2"), it.text("district"),
            (0 until chains.length()).map(chains::getString))
    }
    private val sales = json.getJSONArray("sales").objects().map {
        Sales(it.getLong("mr_id"), it.getString("pharmacy_key"), it.getString("sku_key"), it.getJSONObject("quantity").months())
    }
    private val plans = json.getJSONArray("plans").objects()
        .map { Plan(it.getLong("mr_id"), it.getString("sku_key"), it.getJSONObject("quantity_plan").months()) }
    private val lastMonth = YearMonth.from(salesAsOf)

    init {
        val ids = representatives.map { it.mrId }.toSet()
        check(representatives.all { it.mrId > 0 && it.mrKey.matches(Regex("[a-f0-9]{64}")) } && ids.size == representatives.size)
        check(pharmacies.all { it.key.startsWith("P:") && ids.containsAll(it.mrIds) })
        check(sales.all { s -> s.skuKey in skus && pharmacies.any { it.key == s.pharmacyKey && s.mrId in it.mrIds } })
        check(sales.all { s -> s.quantity.keys.all { it <= lastMonth } })
        check(plans.all { it.mrId in ids && it.skuKey in skus && it.quantity.keys.all { m -> m >= YearMonth.of(2025, 1) } })
    }

    /** Changes with the set of representatives the user may see. */
    fun scopeRevision(mrIds: List<Long>): String =
        "scope-" + sha256Hex(representatives.filter { it.mrId in mrIds }.map { it.mrKey }.sorted()
            .joinToString(",").toByteArray()).take(16)

    /** A newly loaded sale: one more unit of the first listed sales line in the latest month. */
    fun publishNewData() {
        sourceRevision += 1
        val line = sales.first()
        line.quantity[lastMonth] = (line.quantity[lastMonth] ?: 0L) + 1
    }

    private fun periodEnd(month: YearMonth): LocalDate = if (month == lastMonth) salesAsOf else month.atEndOfMonth()

    /** End of the same stretch in an earlier month: a whole month compares with a whole month. */
    private fun comparableEnd(month: YearMonth, earlier: YearMonth): LocalDate {
        val end = periodEnd(month)
        return if (end == month.atEndOfMonth()) earlier.atEndOfMonth()
        else earlier.atDay(minOf(end.dayOfMonth, earlier.lengthOfMonth()))
    }

    private fun day(month: YearMonth) = month.atDay(1).toString()

    fun build(userId: Long, scope: List<Long>): BuiltPackage {
        val reps = representatives.filter { it.mrId in scope }.sortedBy { it.mrKey }
        val repById = reps.associateBy { it.mrId }
        val firstMonth = sales.flatMap { it.quantity.keys }.minOrNull() ?: lastMonth
        val months = generateSequence(firstMonth) { it.plusMonths(1) }.takeWhile { it <= lastMonth }.toList()
        // Quantity in a month, 0 inside the data range without sales, null before the data starts.
        // The package counts boxes in ten-thousandths and rubles in kopecks, as the app reads them.
        fun Sales.at(month: YearMonth): Long? = if (month < firstMonth) null else (quantity[month] ?: 0L) * BOX
        fun Sales.amount(quantity: Long?): Long? = quantity?.let { it / BOX * skus.getValue(skuKey).price * KOPECKS }
        fun List<Sales>.total(month: YearMonth, amount: Boolean): Long? =
            if (month < firstMonth) null else sumOf { (if (amount) it.amount(it.at(month)) else it.at(month)) ?: 0L }
        val lines = sales.filter { it.mrId in repById }
            .sortedWith(compareBy({ repById.getValue(it.mrId).mrKey }, { it.pharmacyKey }, { it.skuKey }))
        val pharmacyRows = pharmacies.flatMap { p -> p.mrIds.mapNotNull(repById::get).map { it to p } }
            .sortedWith(compareBy({ it.first.mrKey }, { it.second.key }))
        val planRows = plans.filter { it.mrId in repById }.flatMap { plan -> plan.quantity.map { (month, q) -> plan to (month to q) } }
            .sortedWith(compareBy({ repById.getValue(it.first.mrId).mrKey }, { it.second.first }, { it.first.skuKey }))

        val content = MessageDigest.getInstance("SHA-256")
        val file = Files.createTempFile("stand-in-package-", ".sqlite")
        Files.delete(file)
        val counts = IntArray(5) // overview rows, pharmacies, dimensions, facts, plan rows
        try {
            Class.forName("org.sqlite.JDBC")
            DriverManager.getConnection("jdbc:sqlite:$file").use { db ->
                db.autoCommit = false
                db.createStatement().use { statement -> SCHEMA.forEach(statement::execute) }
                fun insert(table: String, columns: String, rows: List<List<Any?>>): Int {
                    if (rows.isEmpty()) return 0
                    val marks = columns.split(",").joinToString(",") { "?" }
                    db.prepareStatement("INSERT INTO $table($columns) VALUES($marks)").use { statement ->
                        rows.forEach { row ->
                            row.forEachIndexed { index, value ->
                                when (value) {
                                    null -> statement.setNull(index + 1, Types.NULL)
                                    is Long -> statement.setLong(index + 1, value)
                                    is Int -> statement.setLong(index + 1, value.toLong())
                                    else -> statement.setString(index + 1, value.toString())
                                }
                            }
                            statement.executeUpdate()
                            if (table != "package_metadata") content.update("$table\u001f${row.joinToString("\u001f")}\u001e".toByteArray())
                        }
                    }
                    return rows.size
                }
                insert("representatives", "mr_key,mr_id,name", reps.map { listOf(it.mrKey, it.mrId, it.name) })
                counts[0] = insert("monthly_overview",
                    "mr_key,month,quantity,amount,quantity_mom,amount_mom,quantity_yoy,amount_yoy,period_end,mom_end,yoy_end",
                    reps.flatMap { rep ->
                        val own = lines.filter { it.mrId == rep.mrId }
                        months.map { m ->
                            val mom = m.minusMonths(1)
                            val yoy = m.minusYears(1)
                            listOf(rep.mrKey, day(m), own.total(m, false), own.total(m, true),
                                own.total(mom, false), own.total(mom, true), own.total(yoy, false), own.total(yoy, true),
                                periodEnd(m).toString(), comparableEnd(m, mom).toString(), comparableEnd(m, yoy).toString())
                        }
                    })
                counts[1] = insert("pharmacies",
                    "mr_key,pharmacy_key,name,address,region,region_level_1,region_level_2,district,chains,search_text",
                    pharmacyRows.map { (rep, p) ->
                        val chains = p.chains.joinToString(", ")
                        val search = listOfNotNull(p.name, p.address, p.region, p.regionLevel1, p.regionLevel2, p.district, chains, p.key)
                            .filter { it.isNotBlank() }.joinToString(" ").lowercase(Locale.ROOT)
                        listOf(rep.mrKey, p.key, p.name, p.address, p.region, p.regionLevel1, p.regionLevel2, p.district, chains, search)
                    })
                counts[2] = insert("pharmacy_dimensions", "id,analytic_key,mr_key,pharmacy_key,manager_name,sku,chain_name",
                    lines.mapIndexed { index, line ->
                        val rep = repById.getValue(line.mrId)
                        val chain = pharmacies.first { it.key == line.pharmacyKey }.chains.firstOrNull()
                        listOf(index + 1L, "${rep.mrKey}:${line.pharmacyKey}:${line.skuKey}", rep.mrKey, line.pharmacyKey,
                            rep.name, skus.getValue(line.skuKey).name, chain)
                    })
                counts[3] = insert("pharmacy_facts",
                    "dimension_id,month,quantity,amount,quantity_mom,amount_mom,quantity_yoy,amount_yoy,period_end,mom_end,yoy_end",
                    lines.flatMapIndexed { index, line ->
                        line.quantity.keys.sorted().map { m ->
                            val mom = m.minusMonths(1)
                            val yoy = m.minusYears(1)
                            listOf(index + 1L, day(m), line.at(m), line.amount(line.at(m)), line.at(mom), line.amount(line.at(mom)),
                                line.at(yoy), line.amount(line.at(yoy)),
                                periodEnd(m).toString(), comparableEnd(m, mom).toString(), comparableEnd(m, yoy).toString())
                        }
                    })
                if (planRows.isNotEmpty()) {
                    db.createStatement().use { statement -> PLAN_SCHEMA.forEach(statement::execute) }
                    counts[4] = insert("employee_plan", "mr_key,month,sku_key,sku,quantity_plan,amount_plan,quantity,amount,period_end",
                        planRows.map { (plan, value) ->
                            val (m, planned) = value
                            val sku = skus.getValue(plan.skuKey)
                            val actual = lines.filter { it.mrId == plan.mrId && it.skuKey == plan.skuKey }
                            val reported = m <= lastMonth
                            listOf(repById.getValue(plan.mrId).mrKey, day(m), sku.key, sku.name, planned * BOX, planned * sku.price * KOPECKS,
                                if (reported) actual.sumOf { it.at(m) ?: 0L } else null,
                                if (reported) actual.sumOf { it.amount(it.at(m)) ?: 0L } else null,
                                if (reported) periodEnd(m).toString() else null)
                        })
                    insert("employee_plan_metadata", "id,extension_version,row_count", listOf(listOf(1L, 1L, counts[4])))
                }
                insert("package_metadata",
                    "id,user_id,scope_revision,source_revision,sales_as_of,row_count,representative_count,pharmacy_count,dimension_count,fact_count",
                    listOf(listOf(1L, userId, scopeRevision(scope), sourceRevision, salesAsOf.toString(),
                        counts[0], reps.size, counts[1], counts[2], counts[3])))
                db.createStatement().use { it.execute("PRAGMA user_version = 3") }
                db.commit()
            }
            val bytes = Files.readAllBytes(file)
            val id = sha256Hex(bytes)
            val manifest = JSONObject()
                .put("package_id", id)
                .put("sha256", id)
                .put("bytes", bytes.size.toLong())
                .put("schema_version", 3)
                .put("capabilities", JSONArray().put("pharmacies_by_mr"))
                .put("user_id", userId)
                .put("scope_revision", scopeRevision(scope))
                .put("source_revision", sourceRevision)
                .put("sales_as_of", salesAsOf.toString())
                .put("rows", counts[0])
                .put("representatives", reps.size)
                .put("pharmacies", counts[1])
                .put("dimensions", counts[2])
                .put("facts", counts[3])
            if (planRows.isNotEmpty()) manifest.put("extensions", JSONObject().put("employee_plan_v1", counts[4]))
            return BuiltPackage(userId, bytes, id, content.digest().joinToString("") { "%02x".format(it) }, manifest)
        } finally {
            Files.deleteIfExists(file)
        }
    }

    companion object {
        const val BOX = 10_000L
        const val KOPECKS = 100L
        /** The app's schema, as its Room database creates it (PulseDatabase_Impl.createAllTables). */
        private val SCHEMA = listOf(
            "CREATE TABLE IF NOT EXISTS `monthly_overview` (`mr_key` TEXT NOT NULL, `month` TEXT NOT NULL, `quantity` INTEGER NOT NULL, `amount` INTEGER NOT NULL, `quantity_mom` INTEGER, `amount_mom` INTEGER, `quantity_yoy` INTEGER, `amount_yoy` INTEGER, `period_end` TEXT NOT NULL, `mom_end` TEXT NOT NULL, `yoy_end` TEXT NOT NULL, PRIMARY KEY(`mr_key`, `month`), FOREIGN KEY(`mr_key`) REFERENCES `representatives`(`mr_key`) ON UPDATE NO ACTION ON DELETE NO ACTION )",
            "CREATE TABLE IF NOT EXISTS `package_metadata` (`id` INTEGER NOT NULL, `user_id` INTEGER NOT NULL, `scope_revision` TEXT NOT NULL, `source_revision` INTEGER NOT NULL, `sales_as_of` TEXT NOT NULL, `row_count` INTEGER NOT NULL, `representative_count` INTEGER NOT NULL, `pharmacy_count` INTEGER NOT NULL DEFAULT 0, `dimension_count` INTEGER NOT NULL DEFAULT 0, `fact_count` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`id`))",
            "CREATE TABLE IF NOT EXISTS `representatives` (`mr_key` TEXT NOT NULL, `mr_id` INTEGER NOT NULL, `name` TEXT NOT NULL, PRIMARY KEY(`mr_key`))",
            "CREATE TABLE IF NOT EXISTS `pharmacies` (`mr_key` TEXT NOT NULL, `pharmacy_key` TEXT NOT NULL, `name` TEXT, `address` TEXT, `region` TEXT, `region_level_1` TEXT, `region_level_2` TEXT, `district` TEXT, `chains` TEXT NOT NULL, `search_text` TEXT NOT NULL, PRIMARY KEY(`mr_key`, `pharmacy_key`), FOREIGN KEY(`mr_key`) REFERENCES `representatives`(`mr_key`) ON UPDATE NO ACTION ON DELETE NO ACTION )",
            "CREATE TABLE IF NOT EXISTS `pharmacy_dimensions` (`id` INTEGER NOT NULL, `analytic_key` TEXT NOT NULL, `mr_key` TEXT NOT NULL, `pharmacy_key` TEXT NOT NULL, `manager_name` TEXT, `sku` TEXT, `chain_name` TEXT, PRIMARY KEY(`id`), FOREIGN KEY(`mr_key`, `pharmacy_key`) REFERENCES `pharmacies`(`mr_key`, `pharmacy_key`) ON UPDATE NO ACTION ON DELETE NO ACTION )",
            "CREATE UNIQUE INDEX IF NOT EXISTS `index_pharmacy_dimensions_analytic_key` ON `pharmacy_dimensions` (`analytic_key`)",
            "CREATE INDEX IF NOT EXISTS `index_pharmacy_dimensions_mr_key_pharmacy_key` ON `pharmacy_dimensions` (`mr_key`, `pharmacy_key`)",
            "CREATE TABLE IF NOT EXISTS `pharmacy_facts` (`dimension_id` INTEGER NOT NULL, `month` TEXT NOT NULL, `quantity` INTEGER NOT NULL, `amount` INTEGER NOT NULL, `quantity_mom` INTEGER, `amount_mom` INTEGER, `quantity_yoy` INTEGER, `amount_yoy` INTEGER, `period_end` TEXT NOT NULL, `mom_end` TEXT NOT NULL, `yoy_end` TEXT NOT NULL, PRIMARY KEY(`dimension_id`, `month`), FOREIGN KEY(`dimension_id`) REFERENCES `pharmacy_dimensions`(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION )",
            "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)",
            "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '8bfc148928084c426d110e855e498057')",
        )
        /** The plan extension tables, as the app creates them (IncrementalPackage). */
        private val PLAN_SCHEMA = listOf(
            "CREATE TABLE employee_plan(mr_key TEXT NOT NULL,month TEXT NOT NULL,sku_key TEXT NOT NULL,sku TEXT,quantity_plan INTEGER NOT NULL,amount_plan INTEGER NOT NULL,quantity INTEGER,amount INTEGER,period_end TEXT,PRIMARY KEY(mr_key,month,sku_key),FOREIGN KEY(mr_key) REFERENCES representatives(mr_key))",
            "CREATE TABLE employee_plan_metadata(id INTEGER NOT NULL PRIMARY KEY,extension_version INTEGER NOT NULL,row_count INTEGER NOT NULL)",
        )
    }
}
