import static org.junit.Assert.assertEquals;

import java.net.InetSocketAddress;

import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** The WML browser of the score ladder (BrowserJobs); the score server stand-in answers, and the requests are counted here. */
public class BrowserTest {
    private static int requests;

    @Test
    public void repeatedStartFetchesOnce() throws Throwable {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) {
                requests++;
                new ScoreServer().handle(exchange);
            }
        });
        server.start();
        try {
            Emulator.run("GameMain", "getCanvas"); // boots the emulator first: the boot sets its own gateway
            System.setProperty("gateway", "http://127.0.0.1:" + server.getAddress().getPort());
            Emulator.run("BrowserJobs", "repeatedStartFetchesOnce");
            assertEquals(1, requests);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void linksGoWhereTheyPoint() throws Throwable {
        Emulator.run("BrowserJobs", "linksGoWhereTheyPoint");
    }

    @Test
    public void formPostsEncodedToItsAction() throws Throwable {
        Emulator.run("BrowserJobs", "formPostsEncodedToItsAction");
    }
}
