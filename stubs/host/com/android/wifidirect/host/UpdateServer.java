package com.android.wifidirect.host;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the app's update server (updates.example), which can't be had here: a small HTTP server
 * on 127.0.0.1 that serves, by path, the version document and the APK files it is given, and answers
 * 404 for anything else. While it is up, the JVM's http.proxyHost/http.proxyPort point at it, so the
 * app's HttpURLConnection sends its absolute URL here; close() stops it and clears both settings.
 * Made only by tests and the start.
 */
public class UpdateServer implements AutoCloseable {

    public static final String VERSION_PATH = "/apps/wifiqt/version.xml";
    public static final String APK_PATH = "/apps/wifiqt/wifi_quicktrans.apk";

    private final HttpServer server;
    private final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
    private final Map<String, Integer> hits = new ConcurrentHashMap<String, Integer>();

    public UpdateServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            hits.merge(path, 1, Integer::sum);
            byte[] body = files.get(path);
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    /** Serves body at path (e.g. an APK); null stops serving it. */
    public void serve(String path, byte[] body) {
        if (body == null) {
            files.remove(path);
        } else {
            files.put(path, body);
        }
    }

    /** Serves the version document at VERSION_PATH; its url names APK_PATH on the app's update host. */
    public void serveVersion(int versionCode, String versionName, String desc) {
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<update>\n"
                + "    <versionCode>" + versionCode + "</versionCode>\n"
                + "    <versionName>" + versionName + "</versionName>\n"
                + "    <apkName>wifi_quicktrans.apk</apkName>\n"
                + "    <url>http://updates.example" + APK_PATH + "</url>\n"
                + "    <desc>" + desc + "</desc>\n</update>\n";
        serve(VERSION_PATH, xml.getBytes(StandardCharsets.UTF_8));
    }

    /** How many requests asked for path. */
    public int hits(String path) {
        return hits.getOrDefault(path, 0);
    }

    @Override
    public void close() {
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }
}
