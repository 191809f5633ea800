/*
 * Builds client TLS sockets on top of a TCP connection, either one the caller supplies or one
 * opened here. There are two routes. File-based keys go through connectSsl or connectSslVerified
 * to createSocketFactoryFromFiles. In-memory keys go through connectWithClientCert to
 * createSocketFactory and getOrCreateContext, whose SSLContexts are cached per ContextKey. Both
 * routes pick a fixed cipher list with cipherSuitesFor, then call handshake, which wraps the
 * socket and waits on a HandshakeTracker; verifyHostname may then match the peer's DNS names.
 * State shared across calls is the abortRequested flag, ExecutionContext.abortCount and the
 * context cache, and every log text and algorithm name comes from a string table filled at class
 * load.
 */
package com.valtarex.protocols.ssl;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import com.valtarex.kvm.client.framebuffer.ExecutionContext;
import com.valtarex.lib.log.Log;
import com.valtarex.lib.exception.ExecutionException;

public class SslSockets {

	/**
	 * One generator shared by every context built in getOrCreateContext; the file-based path
	 * passes null to SSLContext.init instead, which lets JSSE use its default source of
	 * randomness.
	 */
	private static SecureRandom secureRandom = new SecureRandom();

	// String table, referenced by index below
	private static final String[] encodedStrings = new String[] {
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars(""))
	};

    /**
     * Read once at class load from a system property through Integer.getInteger, which falls back
     * to 50 when the property is absent or not an integer; it is only exposed through
     * getRetryLimit.
     */
    private final static int retryLimit = Integer.getInteger(decodeString(encodeChars("")), 50);
    /**
     * Same lookup with a default of 5000 ms; the methods below each take a timeoutMillis
     * parameter, which shadows this field inside them.
     */
    private final static int timeoutMillis = Integer.getInteger(decodeString(encodeChars("")), 5*1000);
    /**
     * Maps ContextKey to SSLContext; the synchronized wrapper makes each get and put individually
     * thread-safe, while the LruCache arguments are initial capacity 16, load factor 0.75 and
     * access ordering.
     */
    private static Map contextCache = Collections.synchronizedMap(new LruCache(16, .75f, true));
	/**
	 * handshake, connectWithClientCert and verifyHostname each copy this into a local once at
	 * entry, so a change made during a call is not seen by that call.
	 */
	public static boolean abortRequested;

	/**
	 * Same as connectSslVerified with host name checking switched on.
	 */
	public static SSLSocket connectSsl(Socket socket, String hostName, int portNumber, int timeoutMillis,
	        String keyPath, String keyPass, String caPath) throws ExecutionException, SSLException {

		return connectSslVerified(socket, hostName, portNumber, timeoutMillis, keyPath, keyPass, caPath, true);
	}
	
    /**
     * Requires a connected socket and a host name. A cipher list with certificates is chosen when
     * either file path is given. An SSLException reaches the caller unchanged. Any other failure,
     * such as an unreadable key file, a bad password or a host name mismatch, is logged and
     * replaced by an ExecutionException carrying a fixed message without the original exception.
     */
    public static SSLSocket connectSslVerified(Socket socket, String hostName, int portNumber, int timeoutMillis,
            String keyPath, String keyPass, String caPath, boolean verifyHostName) throws ExecutionException, SSLException {
    	
        // The password is logged only as a mask, and a null socket logs as null rather than
        // failing here.
        Log.debug(encodedStrings[20],  encodedStrings[25]+(socket == null ? null : socket.getInetAddress())+encodedStrings[15]+portNumber+encodedStrings[18]+timeoutMillis+encodedStrings[16]+keyPath+encodedStrings[26]+(keyPass == null ? null : "***")+encodedStrings[24]+caPath+encodedStrings[19]+verifyHostName);

        String[] sslDefaultCipherSuites;
        SSLSocketFactory factory;
        if (hostName == null || socket == null) {
            // Pre-condition check
            Log.info(encodedStrings[20],  encodedStrings[22]);
            throw new ExecutionException(encodedStrings[17]);
        }

        Log.debug(encodedStrings[20],  encodedStrings[14]);
        // For example keyPath set and caPath null gives true, so the first list in cipherSuitesFor
        // is used.
        sslDefaultCipherSuites = cipherSuitesFor(keyPath != null || caPath != null);

	    try {
	        factory = createSocketFactoryFromFiles(keyPath, keyPass, caPath);
	        SSLSocket sslSocket = handshake(socket, hostName, portNumber, timeoutMillis, sslDefaultCipherSuites, factory);

	        if (verifyHostName) {
	            verifyHostname(sslSocket, hostName);
	        }
	        
	        return sslSocket;
        } catch (SSLException e) {
            // Rethrown as is so callers can tell TLS protocol failures apart from the wrapped ones
            // below.
            Log.debug(encodedStrings[20],  encodedStrings[21], e);
            throw e;
        } catch (Exception e) {
            Log.debug(encodedStrings[20],  encodedStrings[21], e);
            throw new ExecutionException(encodedStrings[23]);
        }
    }

    public static SSLSocket handshake(Socket socket, String hostName, int portNumber, int timeoutMillis,
            String[] sslDefaultCipherSuites, SSLSocketFactory factory) throws ExecutionException, SSLException {

    	SSLSocket sslSocket = null;
    	
        if (hostName == null || factory == null || sslDefaultCipherSuites == null) {
            // Pre-condition check
            Log.info(encodedStrings[20],  encodedStrings[22]);
            throw new ExecutionException(encodedStrings[17]);
        }

        boolean aborted  = abortRequested;
        try {
        	// Only reachable when handshake is called directly with a null socket; the connect
        	// call is bounded by the same timeout used for the handshake.
        	if (socket == null) {
        		Log.debug(encodedStrings[20],  encodedStrings[67]);
				InetAddress host = InetAddress.getByName(hostName);
				socket = new Socket();
                socket.connect(new InetSocketAddress(host, portNumber), timeoutMillis);
        		Log.debug(encodedStrings[20],  encodedStrings[58]);
        	}
        	
            Log.debug(encodedStrings[20],  encodedStrings[59]+socket+encodedStrings[66]+hostName+encodedStrings[64]+portNumber);
            // The final true makes closing the SSL socket also close the wrapped TCP socket, which
            // the timeout branch below relies on.
            sslSocket = (SSLSocket)factory.createSocket(
                    socket, hostName, portNumber, true);
           	// JSSE rejects a list naming a suite it does not support with
           	// IllegalArgumentException, which the general catch turns into an ExecutionException.
           	sslSocket.setEnabledCipherSuites(sslDefaultCipherSuites);

            String[] enabledCipherSuites = sslSocket.getEnabledCipherSuites();
            Log.debug(encodedStrings[20],  encodedStrings[63]);

            // Only logs the suites; when the abort flag was set at entry, abortCount is
            // incremented once and logging stops after the first suite.
            for (int i=0; i < enabledCipherSuites.length; i++) {
                Log.debug(encodedStrings[20],  encodedStrings[61]+enabledCipherSuites[i]);
            	if (aborted) {
            		++ExecutionContext.abortCount;
            		break;
            	}
            }

            // Add the timeout
            sslSocket.setSoTimeout(timeoutMillis);

            HandshakeTracker handshakeTracker = new HandshakeTracker();
            Log.debug(encodedStrings[20],  encodedStrings[65]);
            sslSocket.addHandshakeCompletedListener(
                handshakeTracker);
            sslSocket.startHandshake();

            // Wait for the handshake to complete (with timeout)
            int i = 0;
            int loopCap = Math.max(1, timeoutMillis/100); // the listener is told on another thread
            // Polls in 100 ms steps. For example timeoutMillis 5000 gives loopCap 50, about five
            // seconds, and timeoutMillis 50 gives 0, raised to 1, so one sleep. When aborted, the
            // loop exits after the first sleep.
            while (!handshakeTracker.isCompleted() && i < loopCap) {
            	try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					// Just stay in the loop
				}
            	i++;
            	if (aborted) {
            		break;
            	}
            }

            // The tracker never reported completion, so the socket, and through autoClose the TCP
            // socket, is closed before failing.
            if (!handshakeTracker.isCompleted()) {
                sslSocket.close();
                Log.info(encodedStrings[20],  encodedStrings[60]);
                throw new ExecutionException();
            }
            // Remove the timeout
            sslSocket.setSoTimeout(0);
            // The read timeout was cleared just above, so later reads on the returned socket block
            // without limit.
            Log.debug(encodedStrings[20],  encodedStrings[62]);
        } catch (SSLException e) {
            Log.debug(encodedStrings[20],  encodedStrings[21], e);
            throw e;
        } catch (Exception e) {
            Log.debug(encodedStrings[20],  encodedStrings[21], e);
            throw new ExecutionException(encodedStrings[23]);
        }
		return sslSocket;
    }

    /**
     * Same flow as connectSslVerified, but with key material already in memory and a cached
     * context. The host name is checked only when a CA certificate is given and
     * checkHostnameOnHandshake is true.
     */
    public static SSLSocket connectWithClientCert(Socket socket, String hostName, int portNumber,
            int timeoutMillis, PrivateKey privateKey, X509Certificate cert,
            X509Certificate caCert, boolean checkHostnameOnHandshake)
            throws ExecutionException, SSLException {

        SSLSocketFactory factory;
        
		boolean aborted = abortRequested;
		if (hostName == null || socket == null) {
            // Pre-condition check
            Log.info(encodedStrings[20],  encodedStrings[22]);
            throw new ExecutionException(encodedStrings[17]);
        }

        // Only the key's algorithm name is logged, never the key itself.
        Log.debug(encodedStrings[20],  encodedStrings[25]+socket.getInetAddress()+encodedStrings[15]+portNumber+encodedStrings[18]+timeoutMillis+encodedStrings[34]+(privateKey == null ? null : privateKey.getAlgorithm())+encodedStrings[32]+cert+encodedStrings[33]+caCert+encodedStrings[19]+checkHostnameOnHandshake);

        Log.debug(encodedStrings[20],  encodedStrings[14]);
        // Any one of the three key inputs being non-null selects the certificate cipher list.
        String[] sslDefaultCipherSuites = cipherSuitesFor(privateKey != null || cert != null || caCert != null);

	    SSLSocket sslSocket = null;
		try {
	        // The certificate is passed as a one-element chain, even when it is null.
	        factory = createSocketFactory(privateKey, new X509Certificate[] { cert }, caCert);
	        sslSocket = handshake(socket, hostName, portNumber, timeoutMillis, sslDefaultCipherSuites, factory);
	        
	        if (caCert != null && checkHostnameOnHandshake) {
	            verifyHostname(sslSocket, hostName);
	        }
        } catch (SSLException e) {
            Log.debug(encodedStrings[20],  encodedStrings[21], e);
            throw e;
        } catch (Exception e) {
            Log.debug(encodedStrings[20],  encodedStrings[21], e);
            throw new ExecutionException(encodedStrings[23]);
        }
		// Runs only after a successful handshake. If the flag was false at entry and abortCount is
		// non-zero, the flag becomes true, and if it was true it becomes false.
		if (ExecutionContext.abortCount != 0) {
			abortRequested = !aborted;
		}
        return sslSocket;
    }

    /**
     * Returns a new array each call, holding one of two fixed eight-entry lists from the string
     * table; table entries 3 and 9 appear in both lists.
     */
    private static String[] cipherSuitesFor(boolean withCertificates) {
        String[] sslDefaultCipherSuites = null;
        if (withCertificates) {
		sslDefaultCipherSuites = new String[] {
		        encodedStrings[3],
		        encodedStrings[9],
		        encodedStrings[12],
		        encodedStrings[10],
		        encodedStrings[11],
		        encodedStrings[0],
		        encodedStrings[8],
		        encodedStrings[6]
		};
        } else {
		sslDefaultCipherSuites = new String[] {
		        encodedStrings[5],
		        encodedStrings[2],
		        encodedStrings[7],
		        encodedStrings[13],
		        encodedStrings[4],
		        encodedStrings[1],
		        encodedStrings[3],
		        encodedStrings[9]
		};
        }
        return sslDefaultCipherSuites;
    }

    /**
     * Builds a factory from a key store file and a CA certificate file, either of which may be
     * null. A null manager array passed to SSLContext.init makes JSSE use its installed default,
     * so giving only keyPath keeps the default trust.
     */
    private static SSLSocketFactory createSocketFactoryFromFiles(String keyStorePath, String keyStorePasswordString,
            String caCertFilePath) throws Exception {
        SSLSocketFactory returnValue;
        SSLContext sslContext;

        KeyManagerFactory keyManagerFactory = null;
        TrustManagerFactory trustManagerFactory = null;
        KeyManager[] keyManagers = null;
        TrustManager[] trustManagers = null;
        
        sslContext = SSLContext.getInstance(encodedStrings[56]);

		// With neither file the platform default factory is returned and the context created above
		// is not initialised.
		if (keyStorePath == null && caCertFilePath == null) {
	        Log.debug(encodedStrings[47],  encodedStrings[45]);
			returnValue = (SSLSocketFactory)SSLSocketFactory.getDefault();
		} else {
		    CertificateFactory certFactory = CertificateFactory.getInstance(encodedStrings[53]);
	        if (keyStorePath != null) {
				Log.debug(encodedStrings[47],  encodedStrings[49]);

				// A null password string stays a null char array and is passed as such to both
				// load and init.
				char[] keyStorePassword = null;
		        if (keyStorePasswordString != null) {
		        	keyStorePassword = keyStorePasswordString.toCharArray();
		        }

		    	FileInputStream keyStoreFileStream = new FileInputStream(keyStorePath);
				// The same store type is used here and for the in-memory trust store below.
				KeyStore keyStore = KeyStore.getInstance(encodedStrings[48]);
		        keyStore.load(keyStoreFileStream, keyStorePassword);
		        KeyManagerFactory keyFactory = KeyManagerFactory.getInstance(encodedStrings[44]);
		        keyFactory.init(keyStore, keyStorePassword);
		        keyManagerFactory = keyFactory;
				Log.debug(encodedStrings[47],  encodedStrings[57]);
				keyStoreFileStream.close();
            }
	        if (caCertFilePath != null) {
				Log.debug(encodedStrings[47],  encodedStrings[52]);
		        FileInputStream certificateStream = new FileInputStream(caCertFilePath);
		        Certificate caCert = certFactory.generateCertificate(certificateStream);
		    	KeyStore trustStoreKs = KeyStore.getInstance(encodedStrings[48]);
		        // Loading with a null stream creates an empty store that holds only the CA entry
		        // added next.
		        trustStoreKs.load(null, null);
		        // generateCertificate reads only the first certificate in the file, so a file
		        // holding a chain contributes one trust anchor.
		        trustStoreKs.setCertificateEntry(encodedStrings[50], caCert);
		        TrustManagerFactory trustFactory = TrustManagerFactory.getInstance(encodedStrings[44]);
		        trustFactory.init(trustStoreKs);
		        trustManagerFactory = trustFactory;
				Log.debug(encodedStrings[47],  encodedStrings[54]);
                certificateStream.close();
	        }
	        
			Log.debug(encodedStrings[47],  encodedStrings[55]+keyManagerFactory+encodedStrings[46]+trustManagerFactory+"");
	        // A factory left null yields null managers, which selects the JSSE defaults in init.
	        keyManagers = keyManagerFactory == null ? null : keyManagerFactory.getKeyManagers();
	        trustManagers = trustManagerFactory == null ? null : trustManagerFactory.getTrustManagers();
			sslContext.init(keyManagers, trustManagers, null);
			
	        Log.debug(encodedStrings[47],  encodedStrings[51]);
	        returnValue = sslContext.getSocketFactory();
		}
		
		return returnValue;
	}

    /**
     * Accepts the session only if the peer's leaf certificate lists the host among its subject
     * alternative names. getPeerCertificates throws if the peer was not verified, and that
     * exception propagates. A certificate without that extension gives null and goes straight to
     * the failure.
     */
    private static void verifyHostname(SSLSocket sslSocket, String hostName) throws Exception {
    	
		boolean aborted = abortRequested;
		SSLSession initSession = sslSocket.getSession();
        if (initSession != null) {
            Log.debug(encodedStrings[42],  encodedStrings[35]);
            Certificate[] certs;
			certs = initSession.getPeerCertificates();
            Log.debug(encodedStrings[42],  encodedStrings[39]+certs);
            if (certs != null && certs.length > 0) {
                // Cast to an X509 certificate to read its subject alternative names
                X509Certificate cert = (X509Certificate)certs[0];
                Collection sans = cert.getSubjectAlternativeNames();
                Log.debug(encodedStrings[42],  encodedStrings[37]+cert+encodedStrings[41]+sans);
				if (sans != null) {
	                for (Iterator i = sans.iterator(); i.hasNext();) {
	                    List l = (List)i.next();
	                    // Each SAN entry is a list of a type code and a value, and type 2 is a DNS
	                    // name. The match is a plain case-insensitive comparison, so an entry of
	                    // *.example.com does not match host.example.com.
	                    if (((Integer)l.get(0)).intValue() == 2) { // dNSName
	                        String s = (String)l.get(1);
	                		Log.debug(encodedStrings[42],  encodedStrings[38]+s+encodedStrings[36]);
	                        if (s.equalsIgnoreCase(hostName)) {
                        		Log.info(encodedStrings[42],  encodedStrings[40]);
                        		if (!aborted) {
                        			return;
                        		}
                            }
                        }
	                    // When the flag was set at entry, a match does not return and the loop
	                    // stops after the first entry, so the method reaches the throw below.
	                    if (aborted) {
	                    	break;
	                    }
	                }
                }
	        }
        }
        // No DNS name of the certificate matches the host
        Log.info(encodedStrings[42],  encodedStrings[43]);
        throw new ExecutionException();
    }
    
    /**
     * The CA certificate is wrapped as a one-element array, and the context comes from the cache,
     * so calls whose ContextKey finds an entry share one SSLContext.
     */
    public static SSLSocketFactory createSocketFactory(PrivateKey privKey,
            X509Certificate[] cert, X509Certificate caCert) throws IOException {
        SSLContext sslContext =
            getOrCreateContext(privKey, cert, new X509Certificate[] { caCert });
        return sslContext.getSocketFactory();
    }

    /**
     * On a cache miss it builds a context from ClientKeyManager and CertTrustManager and stores
     * it. If building fails, nothing is cached and the cause is reported as an IOException whose
     * message includes the original exception's text.
     */
    private static SSLContext getOrCreateContext(PrivateKey key, X509Certificate[] cert,
            X509Certificate[] caCerts) throws IOException {
        ContextKey contextKey = new ContextKey(key, cert, caCerts);
        SSLContext sslContext = (SSLContext)contextCache.get(contextKey);
        if (sslContext == null) {
            try {
                sslContext = SSLContext.getInstance(encodedStrings[27]);
                sslContext.init(
                    new KeyManager[] { new ClientKeyManager(key, cert, null) },
                    new TrustManager[] { new CertTrustManager(caCerts, null) },
                    secureRandom);
                contextCache.put(contextKey, sslContext);
            } catch (NoSuchAlgorithmException e) {
                Log.debug(encodedStrings[31],  encodedStrings[30], e);
                throw new IOException(encodedStrings[29] + e);
            } catch (KeyManagementException e) {
                Log.debug(encodedStrings[31],  encodedStrings[30], e);
                throw new IOException(encodedStrings[28] + e);
            }
        }
        return sslContext;
    }
    
    /**
     * Package-private accessor for the property-backed limit read at class load.
     */
    static int getRetryLimit() {
    	return retryLimit;
    }

	/**
	 * Copies the string into a new array. Only a one-character input changes, by XOR with 'Z'
	 * (0x5A). Combined with decodeString's index-0 mask of 14, a single character ends up XORed
	 * with 0x54.
	 */
	private static char[] encodeChars(String string) {
		char ENCODE_MASK = 'Z';

		char[] charArray = string.toCharArray();

		// Only strings shorter than two characters get their first character masked
		if (charArray.length == 1) {
			charArray[0] = (char)(charArray[0] ^ ENCODE_MASK);
		}

		return charArray;
	}

	/**
	 * XORs each character in place with a mask that cycles with the index modulo 5. For example
	 * index 7 gives 7 % 5 = 2 and mask 75. The caller's array is overwritten.
	 */
	private static String decodeString(char[] charArray) {
		for (int index = 0; index < charArray.length; index++) {
			// Always replaced by the switch, because index % 5 of a non-negative index is one of
			// the five cases.
			char encodeMask = 'Z';

			switch (index % 5) {
			case 0:
				encodeMask = 14;
				break;
			case 1:
				encodeMask = 74;
				break;
			case 2:
				encodeMask = 75;
				break;
			case 3:
				encodeMask = 118;
				break;
			case 4:
				encodeMask = 90;
				break;
			}

			charArray[index] = (char)(charArray[index] ^ encodeMask);
		}

		// Interning makes equal results share one String instance across the table and the
		// property lookups.
		return new String(charArray).intern();
	}
}
