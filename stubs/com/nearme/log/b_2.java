// Stand-in for the outside log library that LogImpl drives: it writes log files and logcat lines,
// fetches trace orders and uploads log files over HTTP. The trace server's address is the system
// property "nearme.log.server" (default http://127.0.0.1:8090).
package com.nearme.log;

import android.content.Context;

import com.nearme.log.f.c.e;
import com.usertrace.cdo.usertrace.domain.dto.UserTraceConfigDto;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

public final class b_2 {
    private static volatile b_2 current;

    private final Builder builder;
    private final Writer writer = new Writer();
    private volatile e uploadListener;

    private b_2(Builder builder) {
        this.builder = builder;
    }

    public static Builder d() {
        return new Builder();
    }

    /** The logger built last. */
    public static b_2 b() {
        return current;
    }

    public Writer a() {
        return writer;
    }

    public void a(e listener) {
        uploadListener = listener;
    }

    static String serverUrl() {
        return System.getProperty("nearme.log.server", "http://127.0.0.1:8090");
    }

    private static String encode(String s) throws IOException {
        return URLEncoder.encode(s == null ? "" : s, "UTF-8");
    }

    /**
     * Asks the trace server for the order of the business and type.
     */
    public void a(String business, String type, com.nearme.log.f.c.c_2 callback) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(serverUrl() + "/order?business=" + encode(business)
                    + "&type=" + encode(type)).openConnection();
            int code = conn.getResponseCode();
            if (code == 204) {
                callback.a((UserTraceConfigDto) null);
                return;
            }
            if (code != 200) {
                callback.a("order request failed: " + code);
                return;
            }
            Properties order = new Properties();
            try (InputStream in = conn.getInputStream()) {
                order.load(new StringReader(new String(readAll(in), "UTF-8")));
            }
            callback.a(new UserTraceConfigDto(Long.parseLong(order.getProperty("traceId")), order.getProperty("tracePkg"),
                    order.getProperty("imei"), order.getProperty("openId"),
                    Long.parseLong(order.getProperty("beginTime")), Long.parseLong(order.getProperty("endTime"))));
        } catch (IOException | RuntimeException ex) {
            callback.a("order request failed: " + ex);
        }
    }

    /**
     * Uploads the log files written between begin and end, then tells the listener.
     */
    public void a(String business, String traceId, long begin, long end, int option, String type) {
        e listener = uploadListener;
        try {
            File[] files = new File(builder.logDir).listFiles();
            int sent = 0;
            if (files != null) {
                for (File file : files) {
                    if (file.isFile() && file.lastModified() >= begin && file.lastModified() <= end) {
                        HttpURLConnection conn = (HttpURLConnection) new URL(serverUrl() + "/upload?traceId=" + encode(traceId)
                                + "&business=" + encode(business) + "&type=" + encode(type) + "&name="
                                + encode(file.getName())).openConnection();
                        conn.setDoOutput(true);
                        conn.setRequestMethod("POST");
                        try (OutputStream out = conn.getOutputStream()) {
                            Files.copy(file.toPath(), out);
                        }
                        if (conn.getResponseCode() != 200) {
                            throw new IOException("upload failed: " + conn.getResponseCode());
                        }
                        sent++;
                    }
                }
            }
            if (listener != null) {
                if (sent > 0) {
                    listener.a();
                } else {
                    listener.a("no log file in the trace's time span");
                }
            }
        } catch (IOException ex) {
            if (listener != null) {
                listener.a(ex.toString());
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Writes one line at a level: a is 2, b is 1, c is 3, d is 4 and e is 5. The last argument
     * prints it to logcat whatever the logcat level.
     */
    public final class Writer {
        public void a(String tag, String msg, boolean force) { write(2, tag, msg, force); }

        public void b(String tag, String msg, boolean force) { write(1, tag, msg, force); }

        public void c(String tag, String msg, boolean force) { write(3, tag, msg, force); }

        public void d(String tag, String msg, boolean force) { write(4, tag, msg, force); }

        public void e(String tag, String msg, boolean force) { write(5, tag, msg, force); }

        private void write(int level, String tag, String msg, boolean force) {
            if ((force || level >= builder.logcatLevel) && builder.printer != null) {
                builder.printer.print(level, tag, msg);
            }
            if (level >= builder.fileLevel && builder.logDir != null && !builder.logDir.isEmpty()) {
                Date now = new Date();
                File file = new File(builder.logDir, builder.prefix + "log_"
                        + new SimpleDateFormat("yyyyMMdd", Locale.US).format(now) + ".txt");
                synchronized (b_2.this) {
                    file.getParentFile().mkdirs();
                    try (FileWriter out = new FileWriter(file, true)) {
                        out.write(new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(now) + " " + level + " "
                                + tag + " " + msg + "\n");
                    } catch (IOException ignore) {
                    }
                }
            }
        }
    }

    public static final class Builder {
        LogPrinter printer;
        String prefix = "";
        String logDir;
        String mmapDir;
        int fileOption;
        int fileLevel;
        int logcatLevel;
        String pkgName;
        c_2.a imei;
        c_2.b openIds;

        public Builder a(LogPrinter printer) { this.printer = printer; return this; }

        /** Prefix of the log file names. */
        public Builder d(String prefix) { this.prefix = prefix; return this; }

        public Builder c(String logDir) { this.logDir = logDir; return this; }

        public Builder b(String mmapDir) { this.mmapDir = mmapDir; return this; }

        public Builder c(int fileOption) { this.fileOption = fileOption; return this; }

        public Builder a(int fileLevel) { this.fileLevel = fileLevel; return this; }

        public Builder b(int logcatLevel) { this.logcatLevel = logcatLevel; return this; }

        public Builder a(String pkgName) { this.pkgName = pkgName; return this; }

        public Builder a(c_2.a imei) { this.imei = imei; return this; }

        public Builder a(c_2.b openIds) { this.openIds = openIds; return this; }

        public b_2 a(Context context) {
            b_2 logger = new b_2(this);
            current = logger;
            return logger;
        }
    }
}
