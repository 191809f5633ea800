package com.valtarex.protocols.ssl;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;

/**
 * Cache key of an SSL context: its private key, certificates and CA certificates.
 */
public class ContextKey {
    private final Object[] parts;

    public ContextKey(PrivateKey key, X509Certificate[] certs, X509Certificate[] caCerts) {
        parts = new Object[] { key, certs, caCerts };
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ContextKey && Arrays.deepEquals(parts, ((ContextKey) other).parts);
    }

    @Override
    public int hashCode() {
        return Arrays.deepHashCode(parts);
    }
}
