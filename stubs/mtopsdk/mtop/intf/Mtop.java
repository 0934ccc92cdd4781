// Stand-in for the mtop SDK (mtopsdk, not on Maven Central): sends an mtop call to the HTTP
// gateway named by the setting (system property) mtop.gateway, by default <http base of the
// server stand-in>/gw. The call is
//   GET <gateway>/<API_NAME>/<VERSION>/?data=<URL-encoded JSON object of the request's fields>
// where the fields are the request object's instance fields other than API_NAME, VERSION,
// NEED_ECODE and NEED_SESSION (null ones left out), e.g. {"mailNo":"..","orderCode":"..","tradeId":1}.
// The gateway answers JSON {"api":..,"v":..,"ret":["SUCCESS::..."],"data":{..}}; the part of
// ret[0] before "::" is the result code ("SUCCESS" or an error code) and the rest its message.
package mtopsdk.mtop.intf;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import mtopsdk.mtop.domain.IMTOPDataObject;
import mtopsdk.mtop.domain.MtopResponse;
import standin.Wire;

public class Mtop {

    /** Blocks until the answer comes; network and format failures give code "NETWORK_ERROR". */
    public static MtopResponse syncRequest(IMTOPDataObject request) {
        try {
            String api = null;
            String version = null;
            JSONObject data = new JSONObject();
            for (Class<?> c = request.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers()) || f.isSynthetic()) {
                        continue;
                    }
                    f.setAccessible(true);
                    Object v = f.get(request);
                    String name = f.getName();
                    if ("API_NAME".equals(name)) {
                        api = (String) v;
                    } else if ("VERSION".equals(name)) {
                        version = (String) v;
                    } else if (!"NEED_ECODE".equals(name) && !"NEED_SESSION".equals(name) && v != null) {
                        data.put(name, v);
                    }
                }
            }
            String gateway = System.getProperty("mtop.gateway", Wire.httpBase() + "/gw");
            URL url = new URL(gateway + "/" + api + "/" + version + "/?data="
                    + URLEncoder.encode(data.toString(), "UTF-8"));
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) > 0; ) {
                buf.write(b, 0, n);
            }
            in.close();
            conn.disconnect();
            String body = buf.toString("UTF-8");
            JSONArray ret = new JSONObject(body).optJSONArray("ret");
            String first = ret == null ? "" : ret.optString(0, "");
            int sep = first.indexOf("::");
            return new MtopResponse(sep < 0 ? first : first.substring(0, sep), sep < 0 ? "" : first.substring(sep + 2), body);
        } catch (Exception e) {
            return new MtopResponse("NETWORK_ERROR", String.valueOf(e.getMessage()), null);
        }
    }
}
