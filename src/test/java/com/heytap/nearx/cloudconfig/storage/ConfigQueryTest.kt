/*
 * Exercises the local query side of the config library under Robolectric: a registry that maps
 * service classes to a code and type pair, a factory that picks a store class by config type,
 * database-backed stores with their entity converter, zip-backed manifest stores, and the
 * observable query that joins a trace, a store and a converter. Each test seeds its input by
 * writing SQLite files or directories, then sets trace fields such as path, state, type and
 * version directly before querying. The results depend on those fields, as the downloading case
 * below returns nothing from a full file. Asynchronous effects such as state changes, observer
 * emissions and log lines are polled with await.
 */
package com.heytap.nearx.cloudconfig.storage

import android.content.Context
import com.heytap.baselib.database.DbConfig
import com.heytap.baselib.database.ITapDatabase
import com.heytap.baselib.database.TapDatabase
import com.heytap.nearx.cloudconfig.CloudConfig
import com.heytap.nearx.cloudconfig.annotation.DataColumn
import com.heytap.nearx.cloudconfig.bean.ConfigTypes
import com.heytap.nearx.cloudconfig.bean.CoreEntity
import com.heytap.nearx.cloudconfig.bean.MethodParams
import com.heytap.nearx.cloudconfig.bean.PluginInfo
import com.heytap.nearx.cloudconfig.bean.QueryParams
import com.heytap.nearx.cloudconfig.bean.TapManifest
import com.heytap.nearx.cloudconfig.service.ConfigService
import com.heytap.nearx.cloudconfig.service.ServiceRegistry
import com.heytap.nearx.cloudconfig.service.ServiceResolver
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testing.await
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ConfigQueryTest {
    /**
     * Target bean for the converter: each DataColumn index names an entity column (1 to data1, 2
     * to data2, 20 to data20). The unannotated untouched field must keep its initializer after
     * conversion, and count keeps -1 when the column text is not a number.
     */
    class Item {
        @DataColumn(1) var name: String = ""
        @DataColumn(2) var count: Int = -1
        @DataColumn(20) var last: String? = null
        var untouched = "x"
    }

    private val context: Context = RuntimeEnvironment.getApplication()
    private val cloudConfig = CloudConfig.Builder().build(context)

    /**
     * Resolver that returns the same code and type pair for every class, so services can be
     * registered without any real lookup.
     */
    private fun resolver(code: String, type: Int) = object : ServiceResolver {
        override fun resolve(service: Class<*>) = Pair(code, type)
    }

    /**
     * Inserts the rows with replace-on-conflict and closes the database so the file is complete
     * before a store opens it by path. In the offline case the name off_cfg_1 is chosen so that a
     * CloudConfig built for product off and config cfg finds a local file on start.
     */
    private fun database(name: String, vararg rows: CoreEntity): File {
        TapDatabase(context, DbConfig(name, 1, CoreEntity::class.java)).apply {
            insert(rows.toList(), ITapDatabase.InsertType.TYPE_INSERT_REPLACE_ON_CONFLICT)
            close()
        }
        return context.getDatabasePath(name)
    }

    /**
     * The tests rely on getConfigTrace returning the same trace object for an id, so this call and
     * a later lookup change one shared trace.
     */
    private fun trace(id: String, type: Int) = cloudConfig.getConfigTrace(id).apply { configType = type }

    /**
     * A trace needs both a path and the local state before a store returns rows; type 1 is the
     * database config, as the factory check below shows.
     */
    private fun readyTrace(id: String, path: String, type: Int = 1) =
        trace(id, type).apply { configPath = path; state = ConfigTypes.STATE_LOCAL }

    /**
     * Exact matches go into queries, and substring matches go into headers. Keys are column
     * indices as strings, so "1" to "nan" matches "banana" through data1.
     */
    private fun params(queries: Map<String, String> = emptyMap(), like: Map<String, String> = emptyMap()) =
        QueryParams(String::class.java).apply { this.queries.putAll(queries); headers.putAll(like) }

    @Test
    fun registryKeepsFirstResolverAndFactoryPicksStoreByType() {
        val registry = ServiceRegistry()
        // The second registration also names String, but the first resolver is kept for String;
        // Int only gets the second resolver.
        registry.register(resolver("first", 1), String::class.java)
        registry.register(resolver("second", 2), String::class.java, Int::class.java)
        assertEquals(Pair("first", 1), registry.resolve(String::class.java))
        assertEquals(Pair("second", 2), registry.resolve(Int::class.java))
        // A null resolver leaves Long resolving to the fallback pair.
        registry.register(null, Long::class.java)
        assertEquals(Pair("", -1), registry.resolve(Long::class.java))

        // Types 1, 2 and 3 each get their own store, and the unlisted type 7 falls back to the
        // database store.
        val stores = listOf(1, 2, 3, 7).map { ConfigService.defaultFactory.create(context, trace("t$it", it))::class.java.simpleName }
        assertEquals(listOf("CoreEntityStore", "TraceEntityStore", "TapManifestStore", "CoreEntityStore"), stores)
    }

    @Test
    fun databaseConfigQueriesConvertsAndSwitches() {
        // The second row has the non-numeric data2 "abc", so converting it to Item must leave
        // count at its default of -1.
        val file = database("core_v1", CoreEntity(data1 = "apple", data2 = "3", data20 = "z"), CoreEntity(data1 = "banana", data2 = "abc"))
        val store = CoreEntityStore(context, readyTrace("core", file.path))
        assertEquals(listOf("banana"), store.query(params(mapOf("1" to "banana"))).map { it.data1 })
        assertEquals(listOf("banana"), store.query(params(like = mapOf("1" to "nan"))).map { it.data1 })
        assertEquals(2, store.query(params()).size)

        val converter = CoreEntityConverter<Item>(Item::class.java, emptyArray(), cloudConfig)
        val items = store.query(params()).map { converter.convert(it) }
        assertEquals(listOf("apple" to 3, "banana" to -1), items.map { it.name to it.count })
        assertEquals("x" to "z", items[0].untouched to items[0].last)
        // convertQuery turns field names into column indices through DataColumn ("count" becomes
        // "2") and drops keys with no matching field. For the String and primitive int targets the
        // map passes through unchanged, and data1 is converted directly.
        assertEquals(mapOf("2" to "5"), converter.convertQuery(mapOf("count" to "5", "other" to "1")))
        assertEquals(mapOf("a" to "b"), CoreEntityConverter<String>(String::class.java, emptyArray(), cloudConfig).convertQuery(mapOf("a" to "b")))
        assertEquals(3, CoreEntityConverter<Int>(Int::class.javaPrimitiveType!!, emptyArray(), cloudConfig).convert(CoreEntity(data1 = "3")))

        val newer = database("core_v2", CoreEntity(data1 = "cherry"))
        // Reporting version 2 with a new path makes the same store read the newer file on its next
        // query.
        store.report("core", 2, newer.path)
        assertEquals(listOf("cherry"), store.query(params()).map { it.data1 })

        val dropped = readyTrace("gone", "").apply { state = ConfigTypes.STATE_UPDATED }
        val gone = CoreEntityStore(context, dropped)
        // Version -1 on an updated trace drops the config: the state goes back to local
        // asynchronously, the version becomes -1 and queries return nothing.
        gone.report("gone", -1, "/nowhere/gone_v1")
        await { dropped.state == ConfigTypes.STATE_LOCAL }
        assertEquals(-1, dropped.configVersion)
        assertTrue(gone.query(params()).isEmpty())
        // A store whose trace is still downloading returns no rows even though the file holds two
        // rows.
        assertTrue(CoreEntityStore(context, readyTrace("core", file.path).apply { state = ConfigTypes.STATE_DOWNLOADING }).query(params()).isEmpty())
    }

    @Test
    fun zipConfigListsPluginsAndPlaceholders() {
        val dir = File(context.filesDir, "zip_v4").apply { mkdirs() }
        // The manifest lists three plugins but only two apk files exist, so gamma has a null path
        // in the result.
        val manifest = TapManifest("zip", 4, listOf(PluginInfo("alpha"), PluginInfo("beta"), PluginInfo("gamma")))
        File(dir, "TapManifest").writeBytes(TapManifest.ADAPTER.encode(manifest))
        File(dir, "alpha.apk").writeText("a")
        File(dir, "beta.apk").writeText("b")
        val trace = readyTrace("zip", dir.path, 3).apply { configVersion = 4 }
        val store = TapManifestStore(trace)
        val read = store.query(params()).single()
        assertEquals(listOf(File(dir, "alpha.apk").absolutePath, File(dir, "beta.apk").absolutePath, null), read.pluginList.map { it.path })
        assertEquals(true to 0, read.isSuccess to read.errorCode)

        // For each current step, the store returns one placeholder manifest in place of the read
        // one, always marked unsuccessful. Steps -8 and -1 keep the trace version 4, while -3 and
        // -2 carry other versions and error codes.
        val placeholders = listOf(-8, -3, -2, -1).map { trace.currentStep = it; store.query(params()).single().let { m -> Triple(m.version, m.errorCode, m.isSuccess) } }
        assertEquals(listOf(Triple(4, 1, false), Triple(-2, 1, false), Triple(-3, 2, false), Triple(4, 1, false)), placeholders)
        // A missing directory, and a directory with plugin files but no TapManifest file, both
        // yield a default TapManifest.
        assertEquals(TapManifest(), TapManifestStore(readyTrace("none", File(dir, "missing").path, 3)).query(params()).single())
        val unlisted = File(context.filesDir, "zip_v5").apply { mkdirs(); File(this, "alpha.apk").writeText("a") }
        assertEquals(TapManifest(), TapManifestStore(readyTrace("unlisted", unlisted.path, 3)).query(params()).single())

        val heard = mutableListOf<String>()
        // Two calls are expected: one when the listener is set on this ready trace, and one from
        // the report with the matching id. The report for another id adds nothing, and zip-init
        // has a path but was never marked local, so it adds nothing either.
        store.setFileListener { id, file -> heard.add("$id:${file.name}") }
        store.report("other", 4, "")
        store.report("zip", 4, "")
        TapManifestStore(trace("zip-init", 3).apply { configPath = dir.path }).setFileListener { _, _ -> heard.add("init") }
        assertEquals(listOf("zip:zip_v4", "zip:zip_v4"), heard)
    }

    @Test
    fun observableQueryServesDirectAndObservedQueries() {
        val file = database("obs_v1", CoreEntity(data1 = "pear", data2 = "2"))
        cloudConfig.getConfigTrace("obs").apply { configPath = file.path; state = ConfigTypes.STATE_LOCAL }
        val converter = CoreEntityConverter<Item>(Item::class.java, emptyArray(), cloudConfig)
        // The first argument becomes an exact query on the name field, which the converter maps to
        // column 1. The second argument becomes the body and is returned when nothing matches.
        val byName = MethodParams("obs", listOf(MethodParams.ParameterHandler { p, v -> p.queries["name"] = v.toString() },
            MethodParams.ParameterHandler { p, v -> p.body = v }))
        val query = ObservableQuery(cloudConfig, byName, converter)
        val fallback = Item().apply { name = "default" }
        assertEquals(listOf(2), query.setArgs(arrayOf("pear", fallback)).adapt(false, Item::class.java) { it!!.map { i -> i.count } })
        assertEquals(listOf("default"), query.setArgs(arrayOf("plum", fallback)).adapt(false, Item::class.java) { it!!.map { i -> i.name } })

        val trace = cloudConfig.getConfigTrace("obs")
        // With the trace updated, observing emits once; switching it to local emits a second time.
        trace.state = ConfigTypes.STATE_UPDATED
        val emitted = AtomicInteger()
        val observed = ObservableQuery(cloudConfig, MethodParams("obs"), converter)
        observed.adapt(true, Item::class.java) { emitted.incrementAndGet() }
        await { emitted.get() == 1 }
        trace.state = ConfigTypes.STATE_LOCAL
        await { emitted.get() == 2 }

        database("off_cfg_1", CoreEntity(data1 = "fig"))
        // The offline instance resolves Item to config cfg with type -1 and finds the pre-written
        // off_cfg_1 file without any update step.
        val offline = CloudConfig.Builder().resolver(resolver("cfg", -1), Item::class.java).productId("off").build(context)
        val delivered = CopyOnWriteArrayList<String>()
        ObservableQuery(offline, MethodParams("cfg"), converter).adapt(true, Item::class.java) { delivered.addAll(it!!.map { i -> i.name }) }
        await { delivered == listOf("fig") }

        val empty = ObservableQuery(cloudConfig, MethodParams("nothing"), converter)
        // An id with no file yields null from queryEntities. Observing it while the trace is
        // updated logs, under the Observable tag, an error whose message equals the trace's
        // message().
        assertNull(empty.queryEntities(Item::class.java))
        cloudConfig.getConfigTrace("nothing").state = ConfigTypes.STATE_UPDATED
        empty.adapt(true, Item::class.java) { }
        await { ShadowLog.getLogsForTag("Observable").any { it.throwable?.message == cloudConfig.getConfigTrace("nothing").message() } }
    }
}
