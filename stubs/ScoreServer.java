/*
 * Stand-in for the game's score server (plain Java SE), for runs and tests on this machine. Start it
 * with "java -cp target/classes ScoreServer 8080" and point the game's gateway at it with the system
 * property gateway=http://127.0.0.1:8080. Requests are routed on the X-Online-Host header, else on
 * Host, and the request target may be absolute or a plain path:
 * - POST api.examplestudio.example/record/Record: the record Settings.buildPayload writes. The user
 *   id, the player's name and the number of achievements are kept (one record per user id) and the
 *   game's success body is answered: one entry of type 0 whose byte value is 0.
 * - GET games.example/record/ladder.jsp?x6id=<user id>: a UTF-8 WML page listing the kept records,
 *   most achievements first, each linking to a page of its own (&id=<user id>).
 * Records live in memory only.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Vector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class ScoreServer implements HttpHandler {
    /** Each record is {user id, player name, achievement count}, most achievements first. */
    public static Vector records = new Vector();

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
    }

    public static HttpServer start(int port) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new ScoreServer());
        server.start();
        System.out.println("ScoreServer on port " + server.getAddress().getPort());
        return server;
    }

    public void handle(HttpExchange exchange) {
        try {
            String host = exchange.getRequestHeaders().getFirst("X-Online-Host");
            if (host == null) {
                host = exchange.getRequestHeaders().getFirst("Host");
            }
            if (host != null && host.indexOf(':') != -1) {
                host = host.substring(0, host.indexOf(':'));
            }
            String route = host + exchange.getRequestURI().getPath();
            byte[] body = readAll(exchange.getRequestBody());
            byte[] answer = null;
            String type = null;
            if (route.equals("api.examplestudio.example/record/Record") && store(body)) {
                answer = new byte[] { 0, 1, 0, 0, 1, 0, 0 };
                type = "application/octet-stream";
            } else if (route.equals("games.example/record/ladder.jsp")) {
                answer = ladderPage(exchange.getRequestURI().getRawQuery()).getBytes("UTF-8");
                type = "text/vnd.wap.wml; charset=utf-8";
            }
            if (answer == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", type);
                exchange.sendResponseHeaders(200, answer.length);
                OutputStream out = exchange.getResponseBody();
                out.write(answer);
                out.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            exchange.close();
        }
    }

    /** Reads the record as GameMain.writeSettings and writeGameState write it; false if it is not one. */
    static boolean store(byte[] body) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
            in.readUTF();
            String userId = in.readUTF();
            in.readInt();
            in.readInt();
            // settings: masterKeyOpened, featureUnlocked[9], expMultiplier, rebirths, two UTFs,
            // maxSlots, warehouseExpanded, activeSlot, menuState, total minutes
            in.skipBytes(12);
            in.readUTF();
            in.readUTF();
            in.skipBytes(8);
            int statsLength = in.readShort();
            int achievementLength = in.readShort();
            in.skipBytes(16);
            // game state: stats (ints), player x, y, facing (shorts), scene id, achievement flags
            in.skipBytes(statsLength * 4 + 7);
            int achievements = 0;
            for (int i = 0; i < achievementLength; i++) {
                if (in.readBoolean()) {
                    achievements++;
                }
            }
            // the player's name is the last UTF, before a long and a byte
            int end = body.length - 9;
            String name = null;
            for (int p = end - 2; p >= 0 && name == null; p--) {
                if (((body[p] & 0xff) << 8 | (body[p + 1] & 0xff)) == end - p - 2) {
                    name = new DataInputStream(new ByteArrayInputStream(body, p, end - p)).readUTF();
                }
            }
            if (name == null) {
                return false;
            }
            synchronized (records) {
                for (int i = records.size() - 1; i >= 0; i--) {
                    if (((String[]) records.elementAt(i))[0].equals(userId)) {
                        records.removeElementAt(i);
                    }
                }
                int at = 0;
                while (at < records.size() && Integer.parseInt(((String[]) records.elementAt(at))[2]) >= achievements) {
                    at++;
                }
                records.insertElementAt(new String[] { userId, name, "" + achievements }, at);
            }
            System.out.println("stored: " + userId + " " + name + " " + achievements);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    static String ladderPage(String query) {
        String viewer = param(query, "x6id");
        String shown = param(query, "id");
        StringBuffer page = new StringBuffer("<wml>\n<card id=\"ladder\" title=\"积分排行\">\n<p>\n");
        synchronized (records) {
            for (int i = 0; i < records.size(); i++) {
                String[] r = (String[]) records.elementAt(i);
                if (shown == null) {
                    page.append("<a href=\"ladder.jsp?x6id=").append(viewer).append("&amp;id=").append(r[0]).append("\">")
                            .append(i + 1).append(". ").append(escape(r[1])).append("</a> 成就 ").append(r[2])
                            .append(r[0].equals(viewer) ? " (我)" : "").append("<br/>\n");
                } else if (r[0].equals(shown)) {
                    page.append("第").append(i + 1).append("名<br/>\n名字：").append(escape(r[1])).append("<br/>\n成就：")
                            .append(r[2]).append("<br/>\nID：").append(r[0]).append("<br/>\n");
                }
            }
            if (records.size() == 0) {
                page.append("还没有记录。<br/>\n");
            }
        }
        if (shown != null) {
            page.append("<a href=\"ladder.jsp?x6id=").append(viewer).append("\">返回排行</a>\n");
        }
        return page.append("</p>\n</card>\n</wml>\n").toString();
    }

    static String param(String query, String name) {
        String[] pairs = query == null ? new String[0] : query.split("&");
        for (int i = 0; i < pairs.length; i++) {
            if (pairs[i].startsWith(name + "=")) {
                return escape(pairs[i].substring(name.length() + 1));
            }
        }
        return null;
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1;) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }
}
