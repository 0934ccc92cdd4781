/*
 * Opens HTTP or HTTPS connections that carry the shared User-Agent header taken from HttpRequest,
 * and builds TLS socket factories. The String overload returns null for a null or empty string;
 * otherwise it parses the string and hands the URL to the URL overload, which picks the connection
 * type by protocol. createSSLSocketFactory also installs its factory as the process-wide default
 * for HttpsURLConnection.
 */
package com.alibaba.wxlib.util.https;

import android.text.TextUtils;

import com.alibaba.wxlib.util.http.HttpRequest;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class CreateHttpOrHtppsUtil {
    public static HttpURLConnection create(String str) throws NoSuchAlgorithmException, KeyManagementException, IOException
    {
        if (TextUtils.isEmpty(str)) {
            return null;
        }
        // A malformed string makes this constructor throw MalformedURLException, which is an
        // IOException and so leaves through the declared throws clause.
        URL localURL = new URL(str);
        return create(localURL);
    }

    public static HttpURLConnection create(URL url) throws NoSuchAlgorithmException, KeyManagementException, IOException {
        HttpURLConnection connection;
        HttpsURLConnection urlConnection;
        // Each HTTPS call builds a fresh TLS context. Its factory is set only on this one
        // connection, not as the global default.
        if (url.getProtocol().startsWith("https")) {
            SSLContext sc = SSLContext.getInstance("TLS");
            // default trust managers: the server certificate chain is validated
            sc.init(null, null, null);
           // openConnection does not connect yet, so the caller can still set request properties
           // and must connect or read to send the request.
           urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setSSLSocketFactory(sc.getSocketFactory());
           urlConnection.setRequestProperty("User-Agent", HttpRequest.sUserAgent);
            connection=urlConnection;
        } else {
           connection = (HttpURLConnection) url.openConnection();
           connection.setRequestProperty("User-Agent", HttpRequest.sUserAgent);
        }
        return connection;
    }

    public static SSLSocketFactory createSSLSocketFactory() throws NoSuchAlgorithmException, KeyManagementException {
        SSLContext sc = SSLContext.getInstance("TLS");
        // default trust managers: the server certificate chain is validated
        sc.init(null, null, null);
        SSLSocketFactory socketFactory = sc.getSocketFactory();
        // Side effect: every HttpsURLConnection created after this call that has no factory of its
        // own uses this one.
        HttpsURLConnection.setDefaultSSLSocketFactory(socketFactory);
        return socketFactory;
    }
}
