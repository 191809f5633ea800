/*
 * Key manager over a single private key and its chain, under one alias, answering client and
 * server queries in the same way. An alias is offered only when the key's algorithm name equals
 * the requested key type. Issuers and the socket are not consulted. The chain and the key are
 * handed out only for that exact alias.
 */
package com.valtarex.protocols.ssl;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;

/**
 * Key manager over one private key and its certificate chain, under one alias.
 */
public class ClientKeyManager implements X509KeyManager {
    private final PrivateKey key;
    private final X509Certificate[] chain;
    private final String alias;

    /**
     * @param alias the alias of the key, or null for a default one
     */
    public ClientKeyManager(PrivateKey key, X509Certificate[] chain, String alias) {
        this.key = key;
        this.chain = chain;
        // A null alias becomes "client", so the lookups below never meet a null alias.
        this.alias = alias == null ? "client" : alias;
    }

    public String[] getClientAliases(String keyType, Principal[] issuers) {
        // With an EC key, keyType "EC" gives {alias} and "RSA" gives null; a null key never
        // matches.
        return key != null && key.getAlgorithm().equals(keyType) ? new String[] { alias } : null;
    }

    public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
        // Returns at the first acceptable type; the answer is the same alias whichever type
        // matched.
        for (String keyType : keyTypes) {
            if (getClientAliases(keyType, issuers) != null)
                return alias;
        }
        return null;
    }

    public String[] getServerAliases(String keyType, Principal[] issuers) {
        return getClientAliases(keyType, issuers);
    }

    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        // Wraps the single key type so that server selection runs the same check as client
        // selection.
        return chooseClientAlias(new String[] { keyType }, issuers, socket);
    }

    public X509Certificate[] getCertificateChain(String alias) {
        // Calls equals on the stored alias, so a null argument returns null instead of throwing.
        return this.alias.equals(alias) ? chain : null;
    }

    public PrivateKey getPrivateKey(String alias) {
        return this.alias.equals(alias) ? key : null;
    }
}
