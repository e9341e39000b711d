/*
 * Collects an HTTP method, a URL and ordered name/value parameters, then joins the parameters into
 * a query string. Values may be plain Strings or ValueHolder widgets; a widget is read through
 * getValue only when buildQuery runs, so the string reflects the form state at that moment.
 */
import java.util.Vector;

/**
 * HTTP请求封装类。
 * 用于构建和管理HTTP请求参数。
 */
public class HttpRequest {
    public Browser context;    // Browser实例
    public String method;
    public String url;
    /**
     * paramNames and paramValues are parallel; duplicate names are kept as separate pairs.
     */
    public Vector paramNames = new Vector();
    public Vector paramValues = new Vector();

    /**
     * 创建一个HttpRequest实例。
     * @param context Browser实例。
     */
    public HttpRequest(Browser context) {
        this.context = context;
    }

    /**
     * 设置请求方法。默认为GET。
     * @param method 请求方法。
     */
    public void setMethod(String method) {
        // Null or empty gives GET; anything else is upper-cased, so "post" becomes "POST".
        if ((method == null) || (method.equals(""))) {
            this.method = "GET";
        } else {
            this.method = method.toUpperCase();
        }
    }

    /**
     * 设置URL
     * @param url 设置请求的URL。
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * 增加一项参数。
     * @param name 参数名。
     * @param value 参数值，可以是String对象或ValueHolder。
     */
    public void addParam(String name, Object value) {
        paramNames.addElement(name);
        paramValues.addElement(value);
    }

    /**
     * 获取请求方法。
     * @return 请求方法。
     */
    public String getMethod() {
        return method;
    }

    /**
     * 获取URL。
     * @return 请求的URL。
     */
    public String getUrl() {
        return url;
    }

    /**
     * 构造参数串。
     * @return 参数串，形式为：<br>
     * 参数名1=参数值&参数名2=参数值<br>
     * 如果参数为ValueHolder，会取其getValue()的结果。
     */
    public String buildQuery() {
        // Stays null when there are no parameters.
        String buf = null;
        int size = paramNames.size();
        for (int i = 0; i < size; i++) {
            String name = (String) paramNames.elementAt(i);
            Object value = paramValues.elementAt(i);
            // Example: "a" with "1" and "b" with a widget whose value is "x,y" give "a=1&b=x,y";
            // names and values are inserted without any encoding, and a null widget value becomes
            // the text "null".
            if (value instanceof ValueHolder) {
                if (buf == null) {
                    buf = name + "=" + ((ValueHolder) value).getValue();
                } else {
                    buf = buf + "&" + name + "=" + ((ValueHolder) value).getValue();
                }
            } else {
                if (buf == null) {
                    buf = name + "=" + (String) value;
                } else {
                    buf = buf + "&" + name + "=" + (String) value;
                }
            }
        }

        return buf;
    }
}
