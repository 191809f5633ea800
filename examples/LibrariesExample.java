import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import com.valtarex.lib.dialog.DialogHelper;
import com.valtarex.lib.process.ProcessRunner;
import com.valtarex.protocols.ssl.CertTrustManager;
import com.valtarex.protocols.ssl.ClientKeyManager;
import com.valtarex.protocols.ssl.SslSockets;

/**
 * Calls the libraries as a caller would: a message box from a worker thread,
 * a command through ProcessRunner, and an SSL handshake with a loopback server.
 */
public class LibrariesExample {
    public static void main(String[] args) throws Exception {
        // A message from a worker thread: it waits until the box is closed.
        Thread worker = new Thread(() -> DialogHelper.showMessage(null, "Hello from a worker thread"));
        worker.start();
        worker.join();
        System.out.println("message box closed");

        // A command: the JDK's keytool makes a key pair with a self-signed certificate.
        File dir = Files.createTempDirectory("example").toFile();
        File store = new File(dir, "keys.p12");
        dir.deleteOnExit();
        store.deleteOnExit();
        int exit = ProcessRunner.execute(System.getProperty("java.home") + "/bin/keytool", "-genkeypair -keyalg EC"
                + " -alias example -dname CN=example -keystore " + store + " -storetype PKCS12 -storepass secret", false, true);
        System.out.println("keytool exit value: " + exit);

        // An SSL handshake: server and client each present that certificate and trust it.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(new FileInputStream(store), "secret".toCharArray());
        X509Certificate[] chain = { (X509Certificate) keys.getCertificate("example") };
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(new KeyManager[] { new ClientKeyManager((PrivateKey) keys.getKey("example", "secret".toCharArray()), chain, null) },
                new TrustManager[] { new CertTrustManager(chain, null) }, null);
        SSLServerSocket server = (SSLServerSocket) context.getServerSocketFactory()
                .createServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        server.setNeedClientAuth(true);
        new Thread(() -> {
            try (SSLSocket accepted = (SSLSocket) server.accept()) {
                accepted.startHandshake();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
        SSLSocketFactory factory = context.getSocketFactory();
        SSLSocket socket = SslSockets.handshake(null, "127.0.0.1", server.getLocalPort(), 5000,
                factory.getDefaultCipherSuites(), factory);
        System.out.println("handshake: " + socket.getSession().getProtocol() + " " + socket.getSession().getCipherSuite()
                + ", server " + socket.getSession().getPeerPrincipal());
        socket.close();
        server.close();
        System.exit(0);
    }
}
