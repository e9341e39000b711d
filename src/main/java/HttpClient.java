/*
 * Sends one GET or POST request and returns the whole response body as bytes. It splits the URL
 * into host, port and path, and when useGateway is set it sends the request to the gateway proxy with
 * the real host:port in a header. Redirects are followed by recursive calls, with URLs resolved
 * through Browser. The static fields record the last response's Content-Type and Set-Cookie, and a
 * gateway code that changes how later URLs are rewritten. Connections and streams are always
 * closed in finally.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

public class HttpClient {
    public static boolean useGateway = true;
    private static byte viaGatewayCode = 0;
    /**
     * Both are cleared at the start of every request, so after a failed or non-2xx call they are
     * null.
     */
    public static String lastContentType = null;
    public static String lastCookie = null;

    /**
     * Returns null for a null request or a blank URL, and returns a one-byte array {-1} for any
     * status other than 200, 301 or 302. Other failures are printed and rethrown.
     */
    public static byte[] sendHttpRequest(HttpRequest2 req, String referer,
                                         Browser b) throws Exception {
        if (req == null) {
            return null;
        }
        System.out.println(new StringBuffer()
                .append("sendHttpRequest: urlOld=")
                .append(req.getUrl()).toString());
        String urlOld = req.getUrl();

        if ((urlOld == null) || ("".equals(urlOld.trim()))) {
            return null;
        }
        String method = req.getMethod();
        Hashtable params = req.getParams();
        byte[] content = req.getBody();

        HttpConnection httpConn = null;
        InputStream in = null;

        OutputStream out = null;

        int respCode = -1;

        byte[] respData = null;
        int contentLen = 0;

        String contentType = null;

        lastContentType = null;
        lastCookie = null;
        try {
            String tempUrl = urlOld;
            String host = urlOld;
            String path = "";
            String port = null;

            if (tempUrl.toLowerCase().startsWith("http://")) {
                tempUrl = tempUrl.substring(7);
            }
            int slashPos = tempUrl.indexOf('/');
            if (slashPos > 0) {
                path = tempUrl.substring(slashPos);
                host = tempUrl.substring(0, slashPos);
            } else {
                host = tempUrl;
            }
            slashPos = host.indexOf(":");
            if (slashPos > -1) {
                port = host.substring(slashPos + 1);
                host = host.substring(0, slashPos);
            }

            // When no port is given, it defaults to 80, except for one specific host, which
            // defaults to 9080.
            if (port == null) {
                if (host.equals("content.example")) {
                    port = "9080";
                } else {
                    port = "80";
                }

            }

            // route through the WAP gateway proxy; the real host goes in X-Online-Host
            String url = "";
            if (useGateway) {
                // The system property "gateway" (http://host:port) names another gateway.
                String gateway = System.getProperty("gateway");
                url = new StringBuffer().append(gateway != null ? gateway : "http://10.0.0.172:80")
                        .append(path).toString();
            } else {
                url = urlOld;
            }
            // This check reads the code saved by an earlier response, so it never affects the
            // request that received the header.
            if (2 == viaGatewayCode) {

                url = stripRepeatedScheme(url);
            }
            // Only POST declares a form content type and a Content-Length, which is 0 when there
            // is no body. The two branches also pass different mode arguments to Connector.open.
            if ("POST".equals(method)) {
                System.out.println(new StringBuffer()
                        .append("sendHttpRequest POST \nurl: ").append(url)
                        .toString());
                httpConn = (HttpConnection) Connector.open(url, 3, true);
                httpConn.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded");
                httpConn
                        .setRequestProperty(
                                "Content-Length",
                                Integer
                                        .toString(content == null ? 0 : content.length));
            } else {
                System.out.println(new StringBuffer()
                        .append("sendHttpRequest GET \nurl: ").append(url)
                        .toString());
                httpConn = (HttpConnection) Connector.open(url, 1, true);
            }

            httpConn.setRequestMethod(method);

            // Headers from the request's params are set after the POST defaults, so a param with
            // the same name overrides them.
            if (params != null) {
                Enumeration enu = params.keys();

                while (enu.hasMoreElements()) {
                    String key = (String) enu.nextElement();
                    httpConn.setRequestProperty(key, (String) params.get(key));
                }
            }

            if ((referer != null) && (!"".equals(referer.trim()))) {
                httpConn.setRequestProperty("Referer", referer);
            }

            if (useGateway) {
                httpConn.setRequestProperty("X-Online-Host", new StringBuffer()
                        .append(host).append(":").append(port).toString());
            }
            if (("POST".equals(method)) && (content != null)) {
                out = ((OutputConnection) httpConn).openOutputStream();
                out.write(content);
                out.close();
                out = null;
            }

            respCode = httpConn.getResponseCode();

            in = ((InputConnection) httpConn).openInputStream();
            // The input stream is opened before the status is checked. The finally block closes it
            // again, along with the already closed connection, and any errors from that are
            // ignored.
            if ((respCode != 200) && (respCode != 302) && (respCode != 301)) {
                ((Connection) httpConn).close();

                return new byte[]{-1};
            }
            // The follow-up request is always a GET that keeps the original params. The old URL is
            // sent as the Referer, and there is no limit on how many redirects are followed.
            if ((respCode == 302) || (respCode == 301)) {

                String newUrl = httpConn.getHeaderField("Location");
                return sendHttpRequest(new HttpRequest2(b.resolveUrl(newUrl),
                        "GET", null, req.getParams()), b.resolveUrl(req.getUrl()), b);
            }
            // A header that is not a number is only logged, so the previous viaGatewayCode stays
            // in effect.
            try {
                String strCode = httpConn.getHeaderField("viagateway");
                if ((strCode != null) && (!strCode.equals(""))) {
                    viaGatewayCode = Byte.parseByte(strCode);
                }
            } catch (Exception e) {
                System.out.println("get header:[viagateway] error!");
                e.printStackTrace();
            }

            contentType = httpConn.getHeaderField("Content-Type");
            lastContentType = contentType;
            lastCookie = httpConn.getHeaderField("Set-Cookie");

            String tempHeader = httpConn.getHeaderField("Content-Length");
            int nLength = -1;
            try {
                nLength = Integer.parseInt(tempHeader);
            } catch (Exception e) {
                nLength = -1;
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int d = -1;

            // With a positive Content-Length, it reads at most that many bytes and stops early at
            // the end of the stream. A missing or invalid header gives -1, and then it reads until
            // the end of the stream.
            if (nLength > 0) {
                for (int i = 0; i < nLength && (d = in.read()) >= 0; i++) {
                    baos.write(d);
                }
            } else {
                while ((d = in.read()) != -1) {
                    baos.write(d & 0xFF);
                }
            }

            respData = baos.toByteArray();
            baos.close();
            baos = null;
        } catch (Exception e) {
            System.out.println(new StringBuffer()
                    .append("Error occurs in sendHttpRequest ")
                    .append(e.toString()).toString());
            throw e;
        } finally {
            // out is left open only when writing the body failed.
            if (out != null) {
                try {
                    out.close();
                } catch (Exception localException4) {
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (Exception localException2) {
                }
            }
            if (httpConn != null) {
                try {
                    ((Connection) httpConn).close();
                } catch (Exception localException3) {
                }
            }
        }
        return respData;
    }

    private static String stripRepeatedScheme(String url) {
        if (url == null) {
            return null;
        }
        String lowerUrl = url.toLowerCase();
        StringBuffer sb = new StringBuffer();
        int lastPos = 0;
        for (int pos = lowerUrl.indexOf("http://", 1); pos > 0; pos = lowerUrl
                .indexOf("http://", lastPos)) {
            sb.append(url.substring(lastPos, pos));
            lastPos = pos + 7;
        }
        if (lastPos < url.length()) {
            sb.append(url.substring(lastPos));
        }
        return sb.toString();
    }

    /**
     * Returns the part of the last Set-Cookie header before the first ';', or the whole value if
     * there is no ';'. For example, "sid=abc; Path=/" gives "sid=abc". Returns null if the last
     * response had no cookie.
     */
    public static String getSessionCookie() {
        String sessionId = null;
        if (lastCookie != null) {
            int pos = lastCookie.indexOf(';');
            if (pos < 0) {
                pos = lastCookie.length();
            }
            sessionId = lastCookie.substring(0, pos);
        }
        return sessionId;
    }
}
