/*
 * Holds one HTTP request: a normalized URL, an upper-cased method, the body bytes, a parameter
 * table and an optional fragment. The constructor routes the target through setUrl, so every
 * stored URL passes the same rewriting.
 */
import java.util.Hashtable;

public class HttpRequest2 {
    private String url;
    private String method;
    private Hashtable params;
    private byte[] body;
    private String fragment;

    public HttpRequest2(String target, String requestMethod, byte[] contentBody, Hashtable parameters) {
        setUrl(target);
        // A null requestMethod throws here, because toUpperCase is called without a check.
        this.method = requestMethod.toUpperCase();
        this.body = contentBody;
        this.params = parameters;
    }

    public void putParam(String key, String value) {
        // The table is created on first use, so a request built with null parameters can still
        // take parameters.
        if (this.params == null) {
            this.params = new Hashtable();
        }
        this.params.remove(key);
        this.params.put(key, value);
    }

    public Hashtable getParams() {
        return this.params;
    }

    public String getMethod() {
        return method;
    }

    public byte[] getBody() {
        return body;
    }

    public String getUrl() {
        return this.url;
    }

    public void setFragment(String cardName) {
        fragment = cardName;
    }

    public String getFragment() {
        return fragment;
    }

    public void setUrl(String target) {
        url = TextUtils.replace(target, "&amp;", "&");
        url = TextUtils.replace(url, " ", "%20");
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://" + url;
        }
    }
}
