/*
 * Trust manager that accepts a chain, from a client or a server alike, when PKIX path validation
 * leads it to one of the given CA certificates. Each check turns the non-null CA certificates into
 * trust anchors, turns revocation checking off, and validates at the fixed date or at the current
 * time. Any failure, including an unknown algorithm, comes back as a CertificateException.
 */
package com.valtarex.protocols.ssl;

import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertPathValidator;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.X509TrustManager;

/**
 * Trust manager that trusts the certificate chains that end at one of the
 * given CA certificates.
 */
public class CertTrustManager implements X509TrustManager {
    private final X509Certificate[] caCerts;
    private final Date date;

    /**
     * @param date the time at which chains are checked, or null for the current time
     */
    public CertTrustManager(X509Certificate[] caCerts, Date date) {
        this.caCerts = caCerts;
        this.date = date;
    }

    /**
     * authType is ignored; clients and servers are judged by the same path check.
     */
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        checkTrusted(chain);
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        checkTrusted(chain);
    }

    public X509Certificate[] getAcceptedIssuers() {
        // Returns a copy of the array so that callers cannot replace entries in the trusted set;
        // the certificates themselves are shared.
        return caCerts.clone();
    }

    private void checkTrusted(X509Certificate[] chain) throws CertificateException {
        Set<TrustAnchor> anchors = new HashSet<TrustAnchor>();
        for (X509Certificate caCert : caCerts) {
            // Null entries are skipped; if every entry is null or the array is empty, the
            // PKIXParameters constructor throws, so every chain is rejected.
            if (caCert != null)
                anchors.add(new TrustAnchor(caCert, null));
        }
        try {
            PKIXParameters parameters = new PKIXParameters(anchors);
            // No CRL or OCSP lookup is made, so a revoked certificate still passes as long as its
            // path is valid.
            parameters.setRevocationEnabled(false);
            parameters.setDate(date);
            CertPathValidator.getInstance("PKIX").validate(
                    CertificateFactory.getInstance("X.509").generateCertPath(Arrays.asList(chain)), parameters);
        } catch (GeneralSecurityException e) {
            // Keeps the cause, so callers can tell a path failure from a missing provider.
            throw new CertificateException(e);
        }
    }
}
