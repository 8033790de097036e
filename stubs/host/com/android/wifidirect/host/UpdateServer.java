package com.android.wifidirect.host;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the app's update server (updates.example), which can't be had here: a small HTTPS server
 * on 127.0.0.1 that serves, by path, the version document and the APK files it is given, and answers
 * 404 for anything else. Its certificate names updates.example and is made by the JDK's keytool once per
 * run. While it is up, the JVM's https.proxyHost/https.proxyPort point at a small CONNECT proxy in front
 * of it, so the app's HttpsURLConnection tunnels to it, and only that certificate is trusted; close()
 * stops both and clears the settings. Made only by tests and the start.
 */
public class UpdateServer implements AutoCloseable {

    public static final String VERSION_PATH = "/apps/wifiqt/version.xml";
    public static final String APK_PATH = "/apps/wifiqt/wifi_quicktrans.apk";

    private static final char[] PASSWORD = "updates".toCharArray();
    private static SSLContext[] sContexts;

    private final HttpsServer server;
    private final ServerSocket proxy;
    private final SSLSocketFactory appFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
    private final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
    private final Map<String, Integer> hits = new ConcurrentHashMap<String, Integer>();

    public UpdateServer() throws IOException {
        SSLContext[] contexts = contexts();
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(contexts[0]));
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
        proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::tunnel, "UpdateServer proxy");
        accept.setDaemon(true);
        accept.start();
        HttpsURLConnection.setDefaultSSLSocketFactory(contexts[1].getSocketFactory());
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
    }

    /** The server's context (key for updates.example) and a client context that trusts only it. */
    private static synchronized SSLContext[] contexts() throws IOException {
        if (sContexts == null) {
            try {
                File store = File.createTempFile("updates", ".p12");
                store.delete();
                store.deleteOnExit();
                Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                        "-genkeypair", "-keystore", store.getPath(), "-storetype", "PKCS12",
                        "-storepass", new String(PASSWORD), "-alias", "updates", "-keyalg", "RSA",
                        "-keysize", "2048", "-validity", "2", "-dname", "CN=updates.example",
                        "-ext", "SAN=dns:updates.example").inheritIO().start();
                if (keytool.waitFor() != 0) {
                    throw new IOException("keytool failed");
                }
                KeyStore keys = KeyStore.getInstance("PKCS12");
                try (InputStream in = new FileInputStream(store)) {
                    keys.load(in, PASSWORD);
                }
                KeyStore trust = KeyStore.getInstance("PKCS12");
                trust.load(null, null);
                trust.setCertificateEntry("updates", keys.getCertificate("updates"));
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(keys, PASSWORD);
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(trust);
                SSLContext serverContext = SSLContext.getInstance("TLS");
                serverContext.init(kmf.getKeyManagers(), null, null);
                SSLContext clientContext = SSLContext.getInstance("TLS");
                clientContext.init(null, tmf.getTrustManagers(), null);
                sContexts = new SSLContext[] {serverContext, clientContext};
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                throw new IOException(e);
            }
        }
        return sContexts;
    }

    /** Answers each CONNECT with 200 and then joins the client to the HTTPS server, byte for byte. */
    private void tunnel() {
        while (!proxy.isClosed()) {
            Socket client;
            try {
                client = proxy.accept();
            } catch (IOException e) {
                continue; // closed
            }
            try {
                InputStream in = client.getInputStream();
                int last = 0;
                for (int b; (b = in.read()) != -1; ) {
                    // the request ends at an empty line
                    last = b == '\n' ? last + 1 : b == '\r' ? last : 0;
                    if (last == 2) {
                        break;
                    }
                }
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n"
                        .getBytes(StandardCharsets.US_ASCII));
                Socket target = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort());
                pipe(client, target);
                pipe(target, client);
            } catch (IOException e) {
                // the server is stopped: the client is let go
                try {
                    client.close();
                } catch (IOException ignored) {
                    // already closed
                }
            }
        }
    }

    private static void pipe(Socket from, Socket to) {
        Thread t = new Thread(() -> {
            try {
                from.getInputStream().transferTo(to.getOutputStream());
            } catch (IOException e) {
                // either side closed
            }
            try {
                to.shutdownOutput();
            } catch (IOException e) {
                // already closed
            }
        }, "UpdateServer pipe");
        t.setDaemon(true);
        t.start();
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
                + "    <url>https://updates.example" + APK_PATH + "</url>\n"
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
        try {
            proxy.close();
        } catch (IOException e) {
            // already closed
        }
        HttpsURLConnection.setDefaultSSLSocketFactory(appFactory);
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }
}
