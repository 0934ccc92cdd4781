package unnamed;

/**
 * A GET request for HttpClient, made with HttpRequestBuilder.
 */
public class HttpRequest2 {
    private final String url;

    private HttpRequest2(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public static class HttpRequestBuilder {
        private String url;

        public HttpRequestBuilder url(String url) {
            this.url = url;
            return this;
        }

        public HttpRequest2 build() {
            return new HttpRequest2(url);
        }
    }
}
