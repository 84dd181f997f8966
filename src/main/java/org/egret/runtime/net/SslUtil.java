/*
 * Holds the default hostname verifier captured at class load, and a one-time install of a TLS
 * socket factory as the process-wide HttpsURLConnection default.
 */
package org.egret.runtime.net;

import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * SSL的工具.
 */
public class SslUtil {
	
    public final static HostnameVerifier trustAny = HttpsURLConnection.getDefaultHostnameVerifier();
    private static boolean sslInstalled = false;

    public static void installTrustAll() {
        if (sslInstalled)
            return;
        // The flag is set before the attempt, so a failing init is not retried; null trust
        // managers make init use the platform defaults.
        sslInstalled = true;
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, (TrustManager[]) null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
