import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** The score server stand-in runs here, outside the emulator (its class loader can't load the JDK's HTTP server). */
public class UploadTest {
    @Test
    public void uploadFromMenuStoresTheRecord() throws Throwable {
        HttpServer server = ScoreServer.start(0);
        try {
            System.setProperty("gateway", "http://127.0.0.1:" + server.getAddress().getPort());
            Emulator.run("UploadJobs", "uploadFromMenuSucceeds");
            assertEquals(1, ScoreServer.records.size());
            assertEquals("\u5c0f\u660e", ((String[]) ScoreServer.records.elementAt(0))[1]);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void uploadWithoutServerFails() throws Throwable {
        HttpServer server = ScoreServer.start(0);
        int port = server.getAddress().getPort();
        server.stop(0);
        System.setProperty("gateway", "http://127.0.0.1:" + port);
        Emulator.run("UploadJobs", "uploadWithoutServerFails");
    }
}
