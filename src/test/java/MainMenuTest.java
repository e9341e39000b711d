import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.Vector;

import javax.microedition.midlet.MIDlet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import com.sun.net.httpserver.HttpServer;

/**
 * Job 2. One game per class: the exit runs last (by name). The score server stand-in runs here and
 * the game reaches it through the gateway property; what the game hands to the device
 * (platformRequest) the emulator reports as a message, read here.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {
    private static final Vector messages = new Vector();
    private static HttpServer server;

    @BeforeClass
    public static void launchAndStartScoreServer() throws Throwable {
        Emulator.run("MainMenuJobs", "toMainMenu");
        server = ScoreServer.start(0);
        System.setProperty("gateway", "http://127.0.0.1:" + server.getAddress().getPort());
        ScoreServer.records.addElement(new String[] {"1001", "Tester", "7"});
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                messages.addElement(text);
            }
        });
    }

    @AfterClass
    public static void stopScoreServer() {
        server.stop(0);
    }

    @Test
    public void continueWithoutSave() throws Throwable {
        Emulator.run("MainMenuJobs", "continueWithoutSave");
    }

    @Test
    public void helpText() throws Throwable {
        Emulator.run("MainMenuJobs", "helpText");
    }

    @Test
    public void ladderFromScoreServer() throws Throwable {
        Emulator.run("MainMenuJobs", "ladderFromScoreServer");
    }

    @Test
    public void moreGamesOpensOfficialSite() throws Throwable {
        messages.clear();
        Emulator.run("MainMenuJobs", "moreGamesOpensOfficialSite");
        requested("http://portal.example");
    }

    @Test
    public void newGameStopsAtLaunchCheck() throws Throwable {
        Emulator.run("MainMenuJobs", "newGameStopsAtLaunchCheck");
    }

    @Test
    public void quitWithMoreGamesPrompt() throws Throwable {
        messages.clear();
        MIDlet ended = (MIDlet) Emulator.run("MainMenuJobs", "quitWithMoreGamesPrompt");
        requested("http://portal.example");
        assertNull(MIDletBridge.getMIDletContext(ended));
    }

    /** Waits until the emulator reports that the game asked the device to open the URL. */
    private static void requested(String url) throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            for (int j = 0; j < messages.size(); j++) {
                if (((String) messages.elementAt(j)).endsWith(": " + url)) {
                    return;
                }
            }
            Thread.sleep(100);
        }
        fail("not requested: " + url + "; " + messages);
    }
}
