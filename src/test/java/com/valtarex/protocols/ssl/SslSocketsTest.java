/*
 * Tests the TLS helpers. Once per class, the JDK's keytool makes two EC key pairs, client and
 * server, in one PKCS12 store. Each TLS context presents its own key through ClientKeyManager and
 * trusts only the other side's certificate through CertTrustManager. A loopback server that needs
 * client authentication then handshakes with SslSockets.handshake, with a timeout and without one,
 * and each side must see the other's name. A separate test makes CertTrustManager refuse a chain
 * it does not trust, and another checks LruCache's eviction order.
 */
package com.valtarex.protocols.ssl;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SslSocketsTest {
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();
    /**
     * Must match the store password passed to keytool below.
     */
    private static final char[] PASSWORD = "secret".toCharArray();
    private static KeyStore keys;

    @BeforeClass
    public static void makeKeys() throws Exception {
        File file = new File(folder.getRoot(), "keys.p12");
        // Both aliases go into the same store file, each with a self-signed certificate valid for
        // two days.
        for (String alias : new String[] { "client", "server" }) {
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-keyalg", "EC", "-alias", alias, "-dname", "CN=" + alias, "-validity", "2",
                    "-keystore", file.getPath(), "-storetype", "PKCS12", "-storepass", "secret").inheritIO().start();
            // A non-zero keytool exit fails the class setup.
            assertEquals(0, keytool.waitFor());
        }
        keys = KeyStore.getInstance("PKCS12");
        keys.load(new FileInputStream(file), PASSWORD);
    }

    private static X509Certificate cert(String alias) throws Exception {
        return (X509Certificate) keys.getCertificate(alias);
    }

    private static SSLContext context(String own, String trusted) throws Exception {
        SSLContext context = SSLContext.getInstance("TLS");
        // Each side presents its own key and certificate and trusts exactly one certificate, the
        // other side's; null selects the default random source.
        context.init(new KeyManager[] { new ClientKeyManager((PrivateKey) keys.getKey(own, PASSWORD), new X509Certificate[] { cert(own) }, null) },
                new TrustManager[] { new CertTrustManager(new X509Certificate[] { cert(trusted) }, null) }, null);
        return context;
    }

    @Test
    public void handshakeCompletesWithBothSidesTrusted() throws Exception {
        handshakeWith(5000);
    }

    @Test
    public void handshakeWithNoTimeoutStillWaitsForItsListener() throws Exception {
        handshakeWith(0);
    }

    private static void handshakeWith(int timeoutMillis) throws Exception {
        SSLServerSocket server = (SSLServerSocket) context("server", "client").getServerSocketFactory()
                .createServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        // Requiring client authentication lets the server side report the client's principal.
        server.setNeedClientAuth(true);
        // The server accepts and handshakes on its own thread, since the client's handshake blocks
        // until the server takes part.
        FutureTask<Principal> served = new FutureTask<>(() -> {
            try (SSLSocket socket = (SSLSocket) server.accept()) {
                socket.startHandshake();
                return socket.getSession().getPeerPrincipal();
            }
        });
        new Thread(served).start();
        SSLSocketFactory factory = context("client", "server").getSocketFactory();
        // The socket returned here has already completed its handshake, so its session already
        // holds the peer's principal.
        try (SSLSocket socket = SslSockets.handshake(null, "127.0.0.1", server.getLocalPort(), timeoutMillis,
                factory.getDefaultCipherSuites(), factory)) {
            assertEquals("CN=server", socket.getSession().getPeerPrincipal().getName());
            // The server side's result is awaited for at most 5 s.
            assertEquals("CN=client", served.get(5, TimeUnit.SECONDS).getName());
        } finally {
            // The server socket is closed even when an assertion fails.
            server.close();
        }
    }

    @Test(expected = CertificateException.class)
    public void refusesChainNotEndingAtCaCerts() throws Exception {
        // Only the server certificate is trusted, so a chain made of the self-signed client
        // certificate must be refused.
        new CertTrustManager(new X509Certificate[] { cert("server") }, null)
                .checkServerTrusted(new X509Certificate[] { cert("client") }, "EC");
    }

    @Test
    public void lruCacheDropsLeastRecentlyUsedEntry() {
        // With access order on, get(1) makes entry 1 the most recent, so putting 3 into a map of
        // size 2 drops 2.
        Map<Integer, String> cache = new LruCache<>(2, .75f, true);
        cache.put(1, "one");
        cache.put(2, "two");
        cache.get(1);
        cache.put(3, "three");
        assertEquals(new HashSet<>(Arrays.asList(1, 3)), cache.keySet());
    }
}
