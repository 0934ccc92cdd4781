package unnamed;

import com.alibaba.tcms.request.HttpMethod;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Makes GET calls: newCall(request).execute() gives the HttpResponse. The hosts the code names are
 * reached through the same settings as the IM HTTP service (system properties wx.http.base and
 * wx.http.redirect): with redirect on, a URL keeps its path and query and goes to the base's host.
 */
public class HttpClient {

    public BaseRequest newCall(HttpRequest2 request) {
        return new BaseRequest(redirect(request.getUrl()), null, HttpMethod.GET);
    }

    public static String redirect(String url) {
        String base = System.getProperty("wx.http.base");
        if (base == null || url == null || !"true".equals(System.getProperty("wx.http.redirect")) || url.startsWith(base)
                || !url.startsWith("http")) {
            return url;
        }
        try {
            URL u = new URL(url);
            URL b = new URL(base);
            return new URL(b.getProtocol(), b.getHost(), b.getPort(), u.getFile()).toString();
        } catch (MalformedURLException e) {
            return url;
        }
    }
}
