/*
 * Runs S3TransferManager transfers in a launched game host against two local servers. A plain HTTP
 * server serves /session credentials with a bucket and region. An HTTPS server acts as the bucket,
 * recording PUT keys and answering other requests with PHOTO. base starts both once and installs
 * the trusting socket factory. Each test calls initWithUrl, feeds the host "wait" commands to let
 * time pass, enqueues a JSON transfer with a callback id, and checks the file, the stored keys and
 * the lines LuaJ received.
 */
package app.s3transfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import cclua.LuaJ;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import game.Rummy;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.GameHost;

/**
 * Go.initS3 and Go.s3Handle against an S3 stand-in on 127.0.0.1: the session reply names region
 * "local-1", which the AWS SDK's regions override file maps to this server.
 */
@RunWith(RobolectricTestRunner.class)
public class S3TransferTest {
    private static final byte[] PHOTO = "photo bytes".getBytes();
    /**
     * Static and concurrent: handler threads add keys, and the set keeps them across tests.
     */
    private static final Set<String> stored = ConcurrentHashMap.newKeySet();
    private static HttpServer server;
    private static HttpsServer s3;
    private static SSLSocketFactory trusting;

    /** S3 speaks TLS: a certificate for 127.0.0.1 made here, served by s3 and trusted by the client. */
    private static SSLContext tls() throws Exception {
        File keys = new File(Files.createTempDirectory("s3").toFile(), "s3.p12");
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", keys.getPath(),
                "-storetype", "PKCS12", "-storepass", "secret", "-alias", "s3", "-keyalg", "RSA", "-dname", "CN=127.0.0.1",
                "-ext", "SAN=ip:127.0.0.1", "-validity", "2").inheritIO().start().waitFor();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keys)) {
            store.load(in, "secret".toCharArray());
        }
        KeyManagerFactory km = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        km.init(store, "secret".toCharArray());
        TrustManagerFactory tm = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same store serves as trust material, so the client trusts exactly this self-signed
        // certificate.
        tm.init(store);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(km.getKeyManagers(), tm.getTrustManagers(), null);
        trusting = context.getSocketFactory();
        return context;
    }

    private static String base() throws Exception {
        // Only the first call starts the servers and writes the regions file; later calls reuse
        // them.
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            // createContext matches by path prefix, so /session is answered here, while
            // /no-session matches no context and gets 404 from the server.
            server.createContext("/session", exchange -> reply(exchange, 200, ("{\"data\":{\"session_token\":\"t\","
                    + "\"secret_access_key\":\"s\",\"access_key_id\":\"a\",\"bucket\":\"game-bucket\","
                    + "\"region\":\"local-1\",\"expiration\":1}}").getBytes(), null));
            server.start();
            s3 = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            s3.setHttpsConfigurator(new HttpsConfigurator(tls()));
            s3.createContext("/game-bucket/", exchange -> {
                // Path-style addressing: the key includes the /game-bucket/ prefix, as the upload
                // test's expected key shows.
                String key = exchange.getRequestURI().getPath();
                if (exchange.getRequestMethod().equals("PUT")) {
                    // The request body is read to the end before replying.
                    exchange.getRequestBody().readAllBytes();
                    stored.add(key);
                    // Every ETag is the MD5 of PHOTO, which is also the content uploaded in the
                    // upload test, so the hashes agree.
                    reply(exchange, 200, new byte[0], PHOTO);
                } else {
                    reply(exchange, 200, PHOTO, PHOTO);
                }
            });
            s3.start();
            File regions = File.createTempFile("regions", ".xml");
            Files.write(regions.toPath(), ("<XML><Regions><Region><Name>local-1</Name><Endpoint><ServiceName>s3</ServiceName>"
                    + "<Http>false</Http><Https>true</Https><Hostname>127.0.0.1:" + s3.getAddress().getPort()
                    + "</Hostname></Endpoint></Region></Regions></XML>").getBytes());
            System.setProperty("com.amazonaws.regions.RegionUtils.fileOverride", regions.getPath());
        }
        // HttpsURLConnection's default factory is replaced by the one that trusts the generated
        // certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(trusting);
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static void reply(HttpExchange exchange, int code, byte[] body, byte[] etagOf) throws java.io.IOException {
        if (etagOf != null) {
            try {
                // %032x restores the leading zeros that BigInteger drops, giving a 32-digit hex
                // ETag in quotes.
                String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(etagOf)));
                exchange.getResponseHeaders().add("ETag", "\"" + md5 + "\"");
            } catch (java.security.NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
        // sendResponseHeaders treats 0 as chunked and -1 as no body, so an empty body is sent as
        // -1.
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Each test is a new process: no S3 session (GameHost.launch clears the rest). */
    @Before
    @After
    public void freshProcess() throws Exception {
        // sInstance is private and static, so reflection sets it to null.
        Field manager = S3TransferManager.class.getDeclaredField("sInstance");
        manager.setAccessible(true);
        manager.set(null, null);
    }

    @Test
    public void downloadArrivesAndLuaGetsItsPath() throws Exception {
        String url = base();
        Rummy rummy = GameHost.launch();
        S3TransferManager.initWithUrl(url + "/session");
        // Half a second of host time passes between init and enqueue, which the no-session test
        // skips.
        GameHost.feed(Collections.singletonList("wait 500"));
        // Type 1 is a download of avatars/p1.png, reported on callback 7.
        S3TransferManager.enqueueTransfer("{\"path\":\"avatars/p1.png\",\"type\":1}", 7);
        GameHost.feed(Collections.singletonList("wait 3000"));

        // The download lands in the app's external Pictures directory under the key's last path
        // segment.
        File file = new File(rummy.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "p1.png");
        assertArrayEquals(PHOTO, Files.readAllBytes(file.toPath()));
        assertTrue(LuaJ.received.contains("callback 7 {\"success\":true,\"filepath\":\"" + file.getPath() + "\"}"));
        assertTrue(LuaJ.received.stream().anyMatch(l -> l.startsWith("event S3_PROGRESS {\"bytesCurrent\":")));
    }

    @Test
    public void withoutASessionLuaHearsS3null() throws Exception {
        String url = base();
        GameHost.launch();
        S3TransferManager.initWithUrl(url + "/no-session");
        S3TransferManager.enqueueTransfer("{\"path\":\"avatars/p1.png\",\"type\":1}", 8);
        GameHost.feed(Collections.singletonList("wait 1000"));

        assertTrue(LuaJ.received.contains("callback 8 {\"success\":false,\"msg\":\"s3null\"}"));
    }

    @Test
    public void uploadReachesPackageSourceNameKey() throws Exception {
        String url = base();
        Rummy rummy = GameHost.launch();
        File photo = new File(rummy.getFilesDir(), "face.png");
        Files.write(photo.toPath(), PHOTO);
        S3TransferManager.initWithUrl(url + "/session");
        GameHost.feed(Collections.singletonList("wait 500"));
        // Type 2 uploads the file at path with source avatar, reported on callback 9.
        S3TransferManager.enqueueTransfer("{\"path\":\"" + photo.getPath() + "\",\"type\":2,\"source\":\"avatar\"}", 9);
        GameHost.feed(Collections.singletonList("wait 3000"));

        // The stored key is bucket, package name, source and file name, and the callback's
        // filepath is that key without the bucket.
        assertTrue(stored.contains("/game-bucket/in.brarolia.debug/avatar/face.png"));
        assertTrue(LuaJ.received.contains("callback 9 {\"success\":true,\"filepath\":\"in.brarolia.debug/avatar/face.png\"}"));
    }
}
