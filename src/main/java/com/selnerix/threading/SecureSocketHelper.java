/*
 * Builds an unconnected TLS client socket that presents a client certificate from a bundled PKCS12
 * keystore and checks the server in two stages. The chain first goes to the platform's default
 * trust managers. Only if they reject it or fail is each certificate hashed with SHA-1 and
 * compared with one pinned fingerprint; the whole chain is then revalidated with the matching
 * certificate as its sole anchor. Any setup failure is reported through Tools.handleException and
 * yields null.
 */
package com.selnerix.threading;

import com.selnerix.statusandroid.MainActivity;
import com.selnerix.statusandroid.R;
import com.selnerix.statusandroid.Tools;

import java.io.InputStream;
import java.net.Socket;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

public class SecureSocketHelper {
    /**
     * Returns a new socket on each call, which the caller must connect and handshake. The keystore
     * is read through MainActivity.mainActivity, so that must be set; if it is not, the exception
     * is caught below and null is returned.
     */
    public static SSLSocket getSocket() {
        try {
            // This is the only trust manager in the context. The client-side checks have empty
            // bodies, and all server checks lead into the socket overload.
            TrustManager[] trustManagers = new TrustManager[] { new X509ExtendedTrustManager() {
                public void checkClientTrusted(X509Certificate[] certs, String authType) {
                }
                
                @Override
                public void checkClientTrusted(X509Certificate[] certs, String authType, Socket socket) {
                }
                
                @Override
                public void checkClientTrusted(X509Certificate[] certs, String authType, SSLEngine engine) {
                }
                
                @Override
                public void checkServerTrusted(X509Certificate[] certs, String authType)
                    throws CertificateException {
                    // A null socket makes the main check skip the socket-aware path, so only the
                    // plain X509TrustManager check runs.
                    checkServerTrusted(certs, authType, (Socket) null);
                }
                
                @Override
                public void checkServerTrusted(X509Certificate[] certs, String authType, SSLEngine engine)
                    throws CertificateException {
                    // The engine is not passed on, so this form also gets only the plain check,
                    // without endpoint identification.
                    checkServerTrusted(certs, authType, (Socket) null);
                }
                
                @Override
                public void checkServerTrusted(X509Certificate[] certs, String authType, Socket socket)
                    throws CertificateException {
                    boolean ok = false;
                    try {
                        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                        // A null KeyStore makes the factory use the platform's default trusted
                        // certificates.
                        tmf.init((KeyStore) null);
                        for (TrustManager trustManager : tmf.getTrustManagers()) {
                            // With a socket, the extended check also applies the socket's
                            // SSLParameters, including the HTTPS endpoint identification set in
                            // getSocket. Because of the break, only the first usable trust manager
                            // decides.
                            if (socket != null && trustManager instanceof X509ExtendedTrustManager) {
                                ((X509ExtendedTrustManager) trustManager).checkServerTrusted(certs, authType, socket);
                                ok = true;
                                break;
                            }
                            // This path runs without a socket, or for a non-extended manager, and
                            // makes no host name check.
                            if (trustManager instanceof X509TrustManager) {
                                X509TrustManager x509tm = (X509TrustManager) trustManager;
                                x509tm.checkServerTrusted(certs, authType);
                                ok = true;
                                break;
                            }
                        }
                    } catch (CertificateException e) {
                    } catch (Exception ex) {
                        // A rejection (CertificateException) is swallowed and any other error is
                        // logged; either way ok stays false and the pinned-fingerprint fallback
                        // decides.
                        Tools.handleException(ex);
                    }
                    
                    // Fall back to the pinned certificate fingerprint
                    if (!ok) {
                        // fp is recomputed for each certificate and reset to empty when hashing
                        // fails, so a failed digest cannot match.
                        String fp = "";
                        for (X509Certificate cert : certs) {
                            try {
                                MessageDigest md = MessageDigest.getInstance("SHA-1");
                                byte[] digest = md.digest(cert.getEncoded());
                                // Spaces are removed from the hex text and letters upper-cased so
                                // it has the same form as the pinned constant.
                                fp = Tools.bytesToHex(digest).replace(" ", "").toUpperCase();
                            } catch (Exception ex) {
                                Tools.handleException(ex);
                                fp = "";
                            }
                            // The pinned certificate may sit anywhere in the presented chain, not
                            // only at its end.
                            String cafinger = "A21E8D278294A6A66DF010DCBFDBC94B196E43E7";
                            if (fp.equals(cafinger)) {
                                // A matching fingerprint alone is not enough: the full chain must
                                // still validate with that certificate as its only anchor. Only
                                // the first match is tried. A given socket brings its host name check.
                                ok = isChainAnchoredAt(cert, certs, authType, socket);
                                break;
                            }
                        }
                    }
                    // This throws when the default managers rejected the chain and either no
                    // certificate matched the pin or the anchored check failed.
                    if (!ok) {
                        throw new CertificateException();
                    }
                    
                }
                
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
                
            } };
            
            // The same password array unlocks both the keystore and its private key in the factory
            // below.
            InputStream fis = MainActivity.mainActivity.getResources().openRawResource(R.raw.client);
            KeyStore ks = KeyStore.getInstance("PKCS12");
            char[] passwd = "KEYSTORE_PASSWORD".toCharArray();
            ks.load(fis, passwd);
            
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("X509");
            keyManagerFactory.init(ks, passwd);
            // Only the first key manager the factory returns is used, and it must be an
            // X509KeyManager or setup aborts.
            KeyManager baseKeyManager = keyManagerFactory.getKeyManagers()[0];
            if (!(baseKeyManager instanceof X509KeyManager)) {
                throw new Exception("baseKeyManager must be x509 manager?!!?");
            }
            final X509KeyManager x509Manager = (X509KeyManager) baseKeyManager;
            
            // This wrapper delegates chain and key lookup to the keystore's manager but fixes
            // which alias is offered.
            X509KeyManager keyManager = new X509KeyManager() {
                // Always send the same certificate
                @Override
                public X509Certificate[] getCertificateChain(String alias) {
                    return x509Manager.getCertificateChain(alias);
                }
                
                @Override
                public String[] getServerAliases(String keyType, Principal[] issuers) {
                    // The server-side methods offer nothing, since this context only creates
                    // client sockets.
                    return new String[0];
                }
                
                @Override
                public String chooseServerAlias(String keyType, Principal[] issuers,
                    Socket socket) {
                    return null;
                }
                
                @Override
                public String[] getClientAliases(String keyType, Principal[] issuers) {
                    return new String[0];
                }
                
                @Override
                public String chooseClientAlias(String[] keyType, Principal[] issuers,
                    Socket socket) {
                    // The alias ignores the key types and issuers the server asks for, so the
                    // keystore entry under it is what getCertificateChain and getPrivateKey supply
                    // in the handshake.
                    return "localhost";
                }
                
                @Override
                public PrivateKey getPrivateKey(String alias) {
                    return x509Manager.getPrivateKey(alias);
                }
                
            };
            
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(new KeyManager[] { keyManager }, trustManagers, new SecureRandom());
            
            // createSocket() with no arguments gives an unconnected socket; UpdateThread connects
            // it and starts the handshake.
            SSLSocket sock = (SSLSocket) sc.getSocketFactory().createSocket();
            SSLParameters params = sock.getSSLParameters();
            // With this set, the socket-aware trust checks compare the server certificate with the
            // host the socket connected to.
            params.setEndpointIdentificationAlgorithm("HTTPS");
            sock.setSSLParameters(params);
            return sock;
        } catch (Exception e) {
            // UpdateThread treats null as no TLS socket and opens a plain socket instead.
            Tools.handleException(e);
            return null;
        }
        
    }
    
    /**
     * Returns true only if a trust manager whose sole trusted entry is anchor accepts certs, with
     * the socket's checks such as endpoint identification when a socket is given. A rejection or
     * any other error gives false.
     */
    private static boolean isChainAnchoredAt(X509Certificate anchor, X509Certificate[] certs, String authType,
        Socket socket) {
        try {
            // load(null, null) initialises an empty in-memory store, so the anchor, under alias
            // ca, is its only trusted entry.
            KeyStore anchorStore = KeyStore.getInstance(KeyStore.getDefaultType());
            anchorStore.load(null, null);
            anchorStore.setCertificateEntry("ca", anchor);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(anchorStore);
            // As in the main check, the first manager that can run decides, and true needs its
            // check to finish without throwing.
            for (TrustManager trustManager : tmf.getTrustManagers()) {
                if (socket != null && trustManager instanceof X509ExtendedTrustManager) {
                    ((X509ExtendedTrustManager) trustManager).checkServerTrusted(certs, authType, socket);
                    return true;
                }
                if (trustManager instanceof X509TrustManager) {
                    ((X509TrustManager) trustManager).checkServerTrusted(certs, authType);
                    return true;
                }
            }
        } catch (CertificateException e) {
        } catch (Exception ex) {
            Tools.handleException(ex);
        }
        return false;
    }
    
}
