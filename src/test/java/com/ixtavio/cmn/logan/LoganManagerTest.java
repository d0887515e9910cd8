/*
 * Tests LoganManager, a logging front end that writes lines at or above one level to a single file
 * in external storage and at or above another level to logcat, and that uploads that file. Uploads
 * are checked against a local TraceServer: its orders map, keyed by "advertise_sdk/" plus the
 * business type, holds the trace order that decides whether this device and package may upload.
 * The upload helper turns each callback outcome into a string, so each case is one assertEquals. A
 * bare LogImpl is checked first, before init.
 */
package com.ixtavio.cmn.logan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.util.Log;

import com.ixtavio.cmn.an.logan.api.LogInitParams;
import com.ixtavio.cmn.an.logan.api.UploadCallback;
import com.ixtavio.cmn.an.logan.api.UploadParams;
import com.ixtavio.cmn.logan.impl.LogImpl;
import com.nearme.log.TraceServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LoganManagerTest {

    private static String upload(UploadParams params) throws Exception {
        // Completes with whichever callback fires; the ten-second bound makes a callback that
        // never comes fail the test instead of hanging it.
        CompletableFuture<String> result = new CompletableFuture<>();
        UploadCallback callback = new UploadCallback() {
            @Override public void onUploaderSuccess() { result.complete("success"); }
            @Override public void onUploaderFailed(String error) { result.complete("failed: " + error); }
            @Override public void onDontNeedUpload(String reason) { result.complete("none: " + reason); }
        };
        LoganManager.upload(params, callback);
        return result.get(10, TimeUnit.SECONDS);
    }

    private static String order(String pkg, String imei, String openId) {
        // The window runs from 0 to one hour after now, so it always covers the moment of upload;
        // empty fields are used below as wildcards.
        return "traceId=7\ntracePkg=" + pkg + "\nimei=" + imei + "\nopenId=" + openId
                + "\nbeginTime=0\nendTime=" + (System.currentTimeMillis() + 3_600_000L);
    }

    @Test
    public void logsByLevelAndUploads() throws Exception {
        CompletableFuture<String> early = new CompletableFuture<>();
        // A LogImpl that was never initialised has no logger, so its upload fails with this exact
        // message.
        new LogImpl().upload(new UploadParams("ad", 0), new UploadCallback() {
            @Override public void onUploaderSuccess() { }
            @Override public void onUploaderFailed(String error) { early.complete(error); }
            @Override public void onDontNeedUpload(String reason) { }
        });
        assertEquals("mLogger is null", early.get());

        LogInitParams params = new LogInitParams();
        params.context = RuntimeEnvironment.getApplication();
        params.tag = "game";
        // Logcat keeps WARN and above, while the file keeps INFO and above, so verbose and debug
        // lines must stay out of the file.
        params.logcatLevel = Log.WARN;
        params.fileLevel = Log.INFO;
        params.pkgName = "com.example.game";
        params.imeiProvider = () -> "imei-1";
        params.openIdProvider = new LogInitParams.IOpenIdProvider() {
            @Override public String getFirstOpenId() { return "open-1"; }
            @Override public String getSecondOpenId() { return "open-2"; }
            @Override public String getThirdOpenId() { return "open-3"; }
        };
        // External storage is mounted so the log file goes under getExternalFilesDir.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        LoganManager.enableDebug();
        LoganManager.init(params);
        LoganManager.verbose("t", "verbose line");
        LoganManager.debug("t", "debug line");
        LoganManager.info("t", "info line");
        LoganManager.warn("t", "warn line", new IllegalStateException("boom"));
        File dir = new File(params.context.getExternalFilesDir(null), ".opos_ad_log");
        File[] files = dir.listFiles();
        assertEquals(1, files.length);
        String text = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
        assertFalse(text.contains("verbose line") || text.contains("debug line"));
        assertTrue(text.contains("info line") && text.contains("warn line") && text.contains("boom"));
        // debug was enabled before init, so lines below the logcat level still reach logcat
        assertEquals(4, ShadowLog.getLogsForTag("game").size());

        StringBuilder longMessage = new StringBuilder();
        // 700 appends of ten digits give 7000 characters; logcat entries go from 4 to 7, so this
        // one message is split into three entries.
        while (longMessage.length() < 7000) {
            longMessage.append("0123456789");
        }
        LoganManager.info("t", longMessage.toString());
        assertEquals(7, ShadowLog.getLogsForTag("game").size());

        Map<String, String> orders = new HashMap<>();
        try (TraceServer server = new TraceServer(0, orders)) {
            // The manager reads its server from this property; the finally block clears it so
            // other tests do not inherit it.
            System.setProperty("nearme.log.server", server.url());
            assertEquals("failed: uploadParams is null", upload(null));
            assertEquals("failed: businessType is null", upload(new UploadParams("", 0)));
            assertEquals("none: userTraceConfigDto is null", upload(new UploadParams("ad", 0)));
            orders.put("advertise_sdk/ad", order("com.other", "imei-1", ""));
            // Order package "com.other" is refused while the device's imei matches, so the package
            // is checked on its own.
            assertEquals("failed: pkgName do not match!", upload(new UploadParams("ad", 0)));
            orders.put("advertise_sdk/ad", order("", "imei-1", ""));
            assertEquals("success", upload(new UploadParams("ad", 0)));
            // The server stores each upload under traceId + "/" + file name, here traceId 7 from
            // order().
            assertTrue(new String(server.received().get("7/" + files[0].getName()), StandardCharsets.UTF_8)
                    .contains("info line"));
            orders.put("advertise_sdk/ad", order("game", "", "open-3"));
            assertEquals("success", upload(new UploadParams("ad", 0)));
            orders.put("advertise_sdk/ad", order("game", "", "open-9"));
            assertEquals("failed: imei or openid do not match!", upload(new UploadParams("ad", 0)));
        } finally {
            System.clearProperty("nearme.log.server");
        }
    }
}
