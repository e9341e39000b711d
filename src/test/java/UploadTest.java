/*
 * These tests start a local HTTP server on a free port, point the "gateway" system property at it
 * and run one UploadJobs job through Emulator.run. They then check what the server saw. The static
 * fields hold the request count and timing for the slow server, and they are shared between its
 * handler threads and the test methods.
 */
import static org.junit.Assert.assertEquals;

import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** The score server stand-in runs here, outside the emulator (its class loader can't load the JDK's HTTP server). */
public class UploadTest {
    @Test
    public void uploadFromMenuStoresTheRecord() throws Throwable {
        HttpServer server = ScoreServer.start(0);
        try {
            System.setProperty("gateway", "http://127.0.0.1:" + server.getAddress().getPort());
            Emulator.run("UploadJobs", "uploadFromMenuSucceeds");
            // Exactly one record is kept, and element 1 of that record is the name the job typed
            // in.
            assertEquals(1, ScoreServer.records.size());
            assertEquals("\u5c0f\u660e", ((String[]) ScoreServer.records.elementAt(0))[1]);
        } finally {
            server.stop(0);
        }
    }

    /**
     * slowServer resets this count, its handler adds to it and uploadTimeoutSendsOnce reads it
     * after the job returns.
     */
    private static int requests;
    private static long firstAt;

    /** A stand-in that answers the first request only after the upload's 60 s wait, then refuses later ones. */
    private static HttpServer slowServer(final long hold) throws Throwable {
        requests = 0;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // With a cached pool each request runs on its own thread, so a request held by
        // Thread.sleep does not hold up the requests after it.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) {
                boolean first = requests++ == 0;
                if (first) {
                    firstAt = System.currentTimeMillis();
                }
                try {
                    // For example, with hold 80000 the first request is answered at firstAt + 80 s
                    // and later ones get a 404 at firstAt + 81 s, which is before the job's own
                    // wait ends at start + 82 s.
                    Thread.sleep(Math.max(0, firstAt + (first ? hold : hold + 1000) - System.currentTimeMillis()));
                    if (first) {
                        new ScoreServer().handle(exchange);
                    } else {
                        exchange.sendResponseHeaders(404, -1);
                        exchange.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        server.start();
        Emulator.run("GameMain", "getCanvas"); // boots the emulator first: the boot sets its own gateway
        System.setProperty("gateway", "http://127.0.0.1:" + server.getAddress().getPort());
        return server;
    }

    @Test
    public void uploadTimeoutSendsOnce() throws Throwable {
        // A hold of 62000 ms outlasts the upload's 60 s wait. The job sleeps 50 s, waits for the
        // timeout and then waits 6 s more, so the late answer arrives while the job still runs.
        HttpServer server = slowServer(62000);
        try {
            Emulator.run("UploadJobs", "uploadTimesOut");
            assertEquals(1, requests);
        } finally {
            server.stop(0);
            // The late answer goes through ScoreServer.handle and may store a record in the static
            // list, which would then leak into other tests.
            ScoreServer.records.removeAllElements();
        }
    }

    @Test
    public void uploadAfterTimeoutEndsOnItsOwnAnswer() throws Throwable {
        HttpServer server = slowServer(80000);
        try {
            Emulator.run("UploadJobs", "uploadAgainAfterTimeout");
        } finally {
            server.stop(0);
            ScoreServer.records.removeAllElements();
        }
    }

    @Test
    public void uploadWithoutServerFails() throws Throwable {
        HttpServer server = ScoreServer.start(0);
        int port = server.getAddress().getPort();
        // The port was bound and then released, so no server is listening on it when the upload
        // connects.
        server.stop(0);
        System.setProperty("gateway", "http://127.0.0.1:" + port);
        Emulator.run("UploadJobs", "uploadWithoutServerFails");
    }
}
