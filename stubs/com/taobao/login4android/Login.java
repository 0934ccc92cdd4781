// Stand-in for the host app's sign-in SDK (com.taobao.login4android, not on Maven Central): the user
// signed in to the host is named by the settings login4android.nick / login4android.password, and
// applyToken gets that user's IM token from the sign-in endpoint of the server stand-in
// (GET <http base>/token?nick=..&password=.. -> {"code":0,"token":..} or {"code":..,"message":..}).
package com.taobao.login4android;

import com.taobao.login4android.login.InternalTokenCallback;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import standin.Wire;

public class Login {

    /** Asks for a token of the signed-in user on a background thread; the answer comes there. */
    public static void applyToken(final InternalTokenCallback callback) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                String nick = System.getProperty("login4android.nick");
                if (nick == null || nick.length() == 0) {
                    callback.onFail("-1", "no user signed in");
                    return;
                }
                try {
                    URL url = new URL(Wire.httpBase() + "/token?nick=" + URLEncoder.encode(nick, "UTF-8")
                            + "&password=" + URLEncoder.encode(System.getProperty("login4android.password", ""), "UTF-8"));
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
                    ByteArrayOutputStream buf = new ByteArrayOutputStream();
                    byte[] b = new byte[4096];
                    for (int n; (n = in.read(b)) > 0; ) {
                        buf.write(b, 0, n);
                    }
                    in.close();
                    JSONObject json = new JSONObject(buf.toString("UTF-8"));
                    if (json.optInt("code", -1) == 0) {
                        callback.onSucess(json.getString("token"));
                    } else {
                        callback.onFail(String.valueOf(json.optInt("code", -1)), json.optString("message"));
                    }
                } catch (Exception e) {
                    callback.onFail("-10", String.valueOf(e.getMessage()));
                }
            }
        }, "Login.applyToken");
        t.setDaemon(true);
        t.start();
    }
}
