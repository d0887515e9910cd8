/*
 * Drives the update path against a local ConfigServer: the check-update client's request and
 * response, a full CloudConfig that downloads, installs and reloads database and zip configs, and
 * the update manager's outcome for each config. The shared listener appends "id:step" on error
 * callbacks and "id:version" on install callbacks to steps, so tests compare an ordered list of
 * outcomes. Payloads are built in memory, from a real SQLite file read back as bytes and from a
 * zip holding an encoded manifest plus one plugin file.
 */
package com.heytap.nearx.cloudconfig.update

import android.content.Context
import com.heytap.baselib.database.DbConfig
import com.heytap.baselib.database.ITapDatabase
import com.heytap.baselib.database.TapDatabase
import com.heytap.common.Logger
import com.heytap.nearx.cloudconfig.CloudConfig
import com.heytap.nearx.cloudconfig.bean.CheckUpdateConfigItem
import com.heytap.nearx.cloudconfig.bean.ConfigTypes
import com.heytap.nearx.cloudconfig.bean.CoreEntity
import com.heytap.nearx.cloudconfig.bean.PluginInfo
import com.heytap.nearx.cloudconfig.bean.QueryParams
import com.heytap.nearx.cloudconfig.bean.TapManifest
import com.heytap.nearx.cloudconfig.condition.UpdateConditions
import com.heytap.nearx.cloudconfig.service.ConfigPathUtil
import com.heytap.nearx.cloudconfig.service.ServiceResolver
import com.heytap.nearx.cloudconfig.service.StateListener
import com.heytap.nearx.cloudconfig.storage.CoreEntityStore
import com.heytap.nearx.cloudconfig.storage.TapManifestStore
import com.heytap.nearx.net.HttpClient
import com.heytap.nearx.net.HttpRequest
import com.heytap.nearx.tap.DefaultRequestHandler
import com.heytap.okhttp.extension.HttpClientAdapter
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testing.await
import servers.ConfigServer

@RunWith(RobolectricTestRunner::class)
class ConfigUpdateTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val http = HttpClientAdapter(DefaultRequestHandler())
    private val steps = CopyOnWriteArrayList<String>()
    private val listener = object : StateListener {
        override fun onStateChanged(configId: String, state: Int, file: File) {}
        // Error callbacks record the failing step; the install callback at the end records the
        // installed version.
        override fun onStateChanged(type: Int, configId: String, step: Int, error: Throwable) { steps.add("$configId:$step") }
        override fun onStateChanged(type: Int, configId: String, version: Int) {}
        override fun onStateChanged(type: Int, configId: String, version: Int, path: String) { steps.add("$configId:$version") }
        override fun markDownloadFinished(configId: String) {}
    }

    /**
     * The temporary database is deleted after reading, so rows from an earlier call cannot leak
     * into the next payload under replace-on-conflict.
     */
    private fun databaseBytes(vararg names: String): ByteArray {
        TapDatabase(context, DbConfig("source", 1, CoreEntity::class.java)).apply {
            insert(names.map { CoreEntity(data1 = it) }, ITapDatabase.InsertType.TYPE_INSERT_REPLACE_ON_CONFLICT)
            close()
        }
        return context.getDatabasePath("source").readBytes().also { context.deleteDatabase("source") }
    }

    /**
     * The zip holds a TapManifest entry of version 2 listing plugin game, plus game.so, which the
     * installed store later resolves to a path.
     */
    private fun zipBytes(): ByteArray = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { zip ->
            mapOf("TapManifest" to TapManifest.ADAPTER.encode(TapManifest("zip", 2, listOf(PluginInfo("game")))), "game.so" to byteArrayOf(1))
                .forEach { (name, bytes) -> zip.putNextEntry(ZipEntry(name)); zip.write(bytes) }
        }
    }.toByteArray()

    @Test
    fun checkUpdateSendsRequestAndReadsAnswer() {
        ConfigServer(0, "/check", mapOf("db" to ConfigServer.Config(3, 1))).use { server ->
            val client = CheckUpdateClient(http, Logger(), server.url() + "/check?app=1", "prod", UpdateConditions(context, mapOf("k" to "v")))
            // "other" is not in the server table, so only db comes back, with version 3. The
            // second argument, 7, shows up as the request's region.
            val response = client.checkUpdate(listOf(CheckUpdateConfigItem("db", 0), CheckUpdateConfigItem("other", 1)), 7)
            assertEquals(listOf("db" to 3), response.item_list!!.map { it.config_code to it.version })
            assertEquals(200 to 3, response.error_code to response.product_max_version)
            val request = server.requests.single()
            assertEquals(Triple("prod", 7, mapOf("k" to "v")), Triple(request.product_id, request.system_condition!!.region, request.custom_params))
            // A non-200 status from the server is passed through as error_code.
            server.status = 503
            assertEquals(503, client.checkUpdate(listOf(CheckUpdateConfigItem("db", 0)), 0).error_code)
        }
        // Nothing listens on port 1, so the failed connection comes back as error_code -1 instead
        // of an exception.
        val down = CheckUpdateClient(http, Logger(), "http://127.0.0.1:1/check", "prod", UpdateConditions(context))
        assertEquals(-1, down.checkUpdate(listOf(CheckUpdateConfigItem("db", 0)), 0).error_code)
    }

    @Test
    fun cloudConfigInstallsAndReloadsDatabaseAndZipConfigs() {
        // broken is a valid zip cut to 50 bytes, so its download arrives but cannot be installed.
        val table = mapOf(
            "db" to ConfigServer.Config(2, 1, databaseBytes("x", "y")), "zip" to ConfigServer.Config(2, 3, zipBytes()),
            "text" to ConfigServer.Config(3, 2, byteArrayOf(1)), "broken" to ConfigServer.Config(2, 3, zipBytes().copyOf(50))
        )
        val codes = mapOf<Class<*>, Pair<String, Int>>(String::class.java to ("db" to 1), Int::class.java to ("zip" to 3), Long::class.java to ("text" to -1), Byte::class.java to ("broken" to 3))
        val byClass = object : ServiceResolver { override fun resolve(service: Class<*>) = codes.getValue(service) }
        ConfigServer(0, "/check", table).use { server ->
            System.setProperty("cloudconfig.update.url.release", server.url() + "/check")
            // String is registered in both resolver calls but is requested only once. The check
            // lists the four codes in first-registration order.
            fun build() = CloudConfig.Builder().resolver(byClass, String::class.java, Int::class.java, Long::class.java)
                .resolver(byClass, Byte::class.java, String::class.java).productId("e2e").httpClient(http).build(context)
            val cloudConfig = build()
            assertTrue(cloudConfig.isEnabled())
            await { cloudConfig.isReady() }
            assertEquals(listOf("db", "zip", "text", "broken"), server.requests.single().item_list.map { it.config_code })
            // The broken zip leaves its trace at status -4 and still in the initial state.
            assertEquals(-4 to ConfigTypes.STATE_INIT, cloudConfig.getConfigTrace("broken").let { it.status() to it.state })
            val db = CloudConfig.getProvider(cloudConfig, "db", 1) as CoreEntityStore
            assertEquals(listOf("x", "y"), db.query(QueryParams(String::class.java)).map { it.data1 })
            val zip = CloudConfig.getProvider(cloudConfig, "zip", 3) as TapManifestStore
            assertTrue(zip.query(QueryParams(String::class.java)).single().pluginList.single().path!!.endsWith("game.so"))

            // A second instance on the same context sees the installed files immediately, before
            // it is ready: db is local and text already has version 3 and type 2.
            val restarted = build()
            assertEquals(ConfigTypes.STATE_LOCAL, restarted.getConfigTrace("db").state)
            assertEquals(Triple(3, 2, ConfigTypes.STATE_LOCAL), restarted.getConfigTrace("text").let { Triple(it.configVersion, it.type(), it.state) })
            await { restarted.isReady() }
            // The recheck against the unchanged server leaves db at step -5, while its two
            // installed rows stay readable.
            assertEquals(-5, restarted.getConfigTrace("db").currentStep)
            assertEquals(2, (CloudConfig.getProvider(restarted, "db", 1) as CoreEntityStore).query(QueryParams(String::class.java)).size)
        }
    }

    @Test
    fun managerReportsEachOutcome() {
        val dir = ConfigPathUtil(context, "steps")
        // A local file of version 4 and type 2 for gone, so the server's -1 for gone has something
        // to delete.
        val gone = dir.file("gone", 4, 2).apply { parentFile!!.mkdirs(); writeText("old") }
        val table = mapOf(
            "gone" to ConfigServer.Config(-1, 2), "bad" to ConfigServer.Config(-2, 1), "off" to ConfigServer.Config(0, 1),
            "kept" to ConfigServer.Config(5, 2)
        )
        ConfigServer(0, "/check", table).use { server ->
            var offline = false
            val flaky = object : HttpClient { override fun execute(request: HttpRequest) = if (offline) throw SecurityException("offline") else http.execute(request) }
            val client = CheckUpdateClient(flaky, Logger(), server.url() + "/check", "steps", UpdateConditions(context))
            val manager = ConfigUpdateManager(dir, Logger(), listener, http, client, "", ConfigLogic(Logger(), listener))
            // Each code is sent with its current local version from the path util.
            fun check(vararg codes: String) = manager.checkUpdate(context, codes.map { CheckUpdateConfigItem(it, dir.getVersion(it)) })

            check("gone", "bad", "off")
            assertFalse(gone.exists())
            // Outcomes arrive in request order, and the local version ends at 5, the version
            // listed for kept.
            assertEquals(listOf("gone:-1", "bad:-2", "off:-3"), steps)
            assertEquals(5, dir.localVersion())

            steps.clear()
            // On the repeated check, bad and off add nothing, and missing, which is not in the
            // table, reports -11. After the status becomes 500, each requested code reports -101.
            check("bad", "missing", "off")
            server.status = 500
            check("bad", "off")
            assertEquals(listOf("missing:-11", "bad:-101", "off:-101"), steps)

            steps.clear()
            server.status = 200
            // Without a product max version in the answer, bad and off are reported again with -2,
            // and kept adds no entry.
            server.sendsMaxVersion = false
            check("bad", "off", "kept")
            assertEquals(listOf("bad:-2", "off:-2"), steps)

            steps.clear()
            // The client throws while offline, and that check records nothing. The next online
            // check reports bad once.
            offline = true
            check("bad")
            offline = false
            check("bad")
            assertEquals(listOf("bad:-2"), steps)
        }
    }
}
