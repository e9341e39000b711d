import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * The score upload from the in-game menu (job 5's 积分操作), run inside MicroEmulator against the
 * score server stand-in: 菜单 → 积分操作 → 积分上传 → a name → "上传成功！".
 */
public class UploadJobs {
    static final String UPLOAD = "\u79ef\u5206\u4e0a\u4f20";

    /** The name typed in becomes the hero's name and the upload succeeds (the server is UploadTest's). */
    public static void uploadFromMenuSucceeds() throws Exception {
        upload("\u5c0f\u660e");
        Play.waitFor("\u4e0a\u4f20\u6210\u529f\uff01");
        assertEquals("\u5c0f\u660e", GameState.label);
        backToMap();
    }

    /** With the server gone the upload reports its failure and nothing succeeds. */
    public static void uploadWithoutServerFails() throws Exception {
        upload("\u5c0f\u7ea2");
        String shown = Play.waitFor("\u5931\u8d25");
        assertTrue(shown, !Play.shows(shown, "\u4e0a\u4f20\u6210\u529f"));
        backToMap();
    }

    /** The server answers after the upload's 60 s wait: it reports the timeout, and its worker sends nothing more (UploadTest counts). */
    public static void uploadTimesOut() throws Exception {
        upload("\u5c0f\u660e");
        Play.sleep(50000);
        Play.waitFor("\u8d85\u65f6");
        Play.sleep(6000);
        backToMap();
    }

    /**
     * Another upload while the timed-out one's worker still waits (answered at 80 s, the new one's
     * requests refused): the new upload ends on its own failure, not on the old answer.
     */
    public static void uploadAgainAfterTimeout() throws Exception {
        upload("\u5c0f\u660e");
        long start = System.currentTimeMillis();
        Play.sleep(50000);
        Play.waitFor("\u8d85\u65f6");
        backToMap();
        upload("\u5c0f\u7ea2");
        Play.sleep((int) Math.max(0, start + 82000 - System.currentTimeMillis()));
        String shown = Play.waitFor("\u5931\u8d25");
        assertTrue(shown, !Play.shows(shown, "\u4e0a\u4f20\u6210\u529f"));
        backToMap();
    }

    /** Closes the message and the in-game menu, back on the map. */
    static void backToMap() {
        Play.press(Play.FIRE);
        Play.press(Play.SOFT_RIGHT);
        ParliamentJobs.inScene(86);
    }

    /** A new game; 菜单 → 积分操作 → 积分上传, and the name typed into the input form and confirmed. */
    static void upload(String name) throws Exception {
        ParliamentJobs.newGame();
        Play.press(Play.SOFT_RIGHT);
        Play.waitFor("\u79ef\u5206\u64cd\u4f5c");
        ParliamentJobs.choose(5);
        Play.waitFor(UPLOAD);
        ParliamentJobs.choose(0);
        for (int i = 0; i < 50 && !(GameMIDlet.display.getCurrent() instanceof Form); i++) {
            Play.sleep(100);
        }
        Form form = (Form) GameMIDlet.display.getCurrent();
        ((TextField) form.get(0)).setString(name);
        BattleUi.instance.commandAction(new Command("\u786e\u8ba4", Command.OK, 1), form);
    }
}
