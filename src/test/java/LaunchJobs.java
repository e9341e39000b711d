import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/** Job 1, run inside MicroEmulator: the launch behind the trial check. */
public class LaunchJobs {
    private static final String MUSIC = "\u662f\u5426\u5f00\u542f\u97f3\u4e50";
    private static final String MENU = "\u5f00\u59cb\u6e38\u620f";
    private static final String RETURN = "\u662f\u5426\u8fd4\u56de\u6e38\u620f?";

    /** The trial stand-in reports the trial over: startApp returns before the game is created. */
    public static void trialCheckStopsStartApp() throws Exception {
        GameMain game = GameMIDlet.game;
        GameMIDlet midlet = GameMIDlet.instance;
        GameMIDlet.game = null;
        try {
            new GameMIDlet().startApp();
            assertNull(GameMIDlet.game);
        } finally {
            GameMIDlet.game = game;
            GameMIDlet.instance = midlet;
        }
    }

    /**
     * Two logos (pictures, no text) come first, then the loading screen and the music question; a
     * key that is neither answer leaves the question up; the left answer (yes) turns music on.
     */
    public static void logosMusicQuestionAndMainMenu() throws Exception {
        Field f = GameCanvas2.class.getDeclaredField("buffer");
        f.setAccessible(true);
        Image buffer = (Image) f.get(GameMain.getCanvas());
        int[] pixels = new int[buffer.getWidth() * buffer.getHeight()];
        int logos = 0;
        long last = 0;
        long counted = 0;
        Play.startGame();
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Play.sleep(100)) {
            buffer.getRGB(pixels, 0, buffer.getWidth(), 0, 0, buffer.getWidth(), buffer.getHeight());
            long frame = 0;
            for (int i = 0; i < pixels.length; i++) {
                frame = frame * 31 + (pixels[i] & 0xffffff);
            }
            if (Screen.drawn().length() > 0) {
                break;
            }
            // a picture counts once it stands (two samples alike), so a half-drawn one does not
            if (frame != 0 && frame == last && frame != counted) {
                logos++;
                counted = frame;
            }
            last = frame;
        }
        assertEquals("logos before the first text", 2, logos);
        Play.waitFor(MUSIC);
        Play.press(Play.DOWN);
        String shown = Play.watch(500);
        assertTrue(shown, Play.shows(shown, MUSIC) && !Play.shows(shown, MENU));
        Play.press(Play.FIRE);
        Play.waitFor(MENU);
        assertTrue(GameUtils.musicEnabled);
    }

    /**
     * Hidden by the system and shown again, the game asks whether to go back to it:
     * other keys are swallowed, left soft resumes, right soft ends the MIDlet (returned). Runs last.
     */
    public static Object whenHiddenAsksToReturnToGame() {
        hideAndShow();
        String shown = shown();
        assertTrue(shown, Play.shows(shown, RETURN));
        Play.press(Play.FIRE);
        Play.press(Play.DOWN);
        shown = shown();
        assertTrue(shown, Play.shows(shown, RETURN));
        Play.press(Play.SOFT_LEFT);
        assertFalse(Play.shows(shown(), RETURN));
        // nothing went to the game behind the prompt: the main menu still stands at its first entry
        String menu = Play.watch(1000);
        assertTrue(menu, Play.shows(menu, MENU) && !Play.shows(menu, "\u8bf7\u4f7f\u7528\u624b\u673a"));

        hideAndShow();
        assertTrue(Play.shows(shown(), RETURN));
        GameMIDlet midlet = GameMIDlet.instance;
        Play.press(Play.SOFT_RIGHT);
        assertNull(GameMIDlet.game);
        return midlet;
    }

    /** What the display shows now: the texts its current screen paints. */
    public static String shown() {
        Displayable current = Display.getDisplay(GameMIDlet.instance).getCurrent();
        if (current != GameMain.getCanvas()) {
            return "";
        }
        Image image = Image.createImage(GameCanvas2.screenWidth, GameCanvas2.screenHeight);
        Screen.drawn();
        GameMain.getCanvas().paint(new Screen(image.getGraphics()));
        return Screen.drawn();
    }

    /** The system covers the game (a call, say) and goes again; the canvas stays current. */
    private static void hideAndShow() {
        GameMain.getCanvas().hideNotify();
        Play.sleep(500);
        GameMain.getCanvas().showNotify();
        Play.sleep(500);
    }
}
