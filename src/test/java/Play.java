import java.lang.reflect.Field;

import org.junit.Assert;

/**
 * Plays the game inside MicroEmulator as a player would: keys go through GameCanvas2's key
 * handling, and what the game shows is read from the texts it draws (Screen).
 */
public class Play {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** Puts the recording graphics under the canvas; JobsMIDlet calls it once the canvas exists. */
    static void recordScreen() throws Exception {
        Field f = GameCanvas2.class.getDeclaredField("bufferGraphics");
        f.setAccessible(true);
        f.set(GameMain.getCanvas(), new Screen((javax.microedition.lcdui.Graphics) f.get(GameMain.getCanvas())));
    }

    public static void press(int key) {
        GameMain.getCanvas().keyPressed(key);
        sleep(250);
        GameMain.getCanvas().keyReleased(key);
        sleep(250);
    }

    public static void press(int key, int times) {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    /** Holds a key down for the given time (walking). */
    public static void hold(int key, int ms) {
        GameMain.getCanvas().keyPressed(key);
        sleep(ms);
        GameMain.getCanvas().keyReleased(key);
        sleep(250);
    }

    /** Waits until the game draws a text that contains the given one (see shows); fails after 15 s. */
    public static String waitFor(String text) {
        StringBuffer seen = new StringBuffer();
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; sleep(100)) {
            seen.append(Screen.drawn());
            if (shows(seen.toString(), text)) {
                return seen.toString();
            }
        }
        Assert.fail("never drawn: " + text + "; drawn: " + tail(seen.toString()));
        return null;
    }

    /**
     * Whether the drawn texts hold the text, also where the game wrapped it over lines: where a line
     * breaks follows the font's character widths, which differ from machine to machine.
     */
    public static boolean shows(String drawn, String text) {
        return drawn.indexOf(text) >= 0 || drawn.replace("|", "").indexOf(text) >= 0;
    }

    /** The texts drawn over the given time. */
    public static String watch(int ms) {
        Screen.drawn();
        sleep(ms);
        return Screen.drawn();
    }

    /** Starts the game's own thread: logo, music question, main menu. */
    public static void startGame() {
        new Thread(GameMIDlet.game).start();
    }

    /**
     * What the game thread does before its loop (the battle effects load once), then what the main
     * menu's new game does and state 0 after its launch checks: scene after scene, from the given one.
     */
    public static void startScene(final int sceneId) {
        BattleManager.getInstance().loadEffects();
        BattleManager.releaseEffectImages();
        GameMain.sceneId = sceneId;
        GameState.resetGame();
        GameMain.loadGame(true);
        GameMain.setState(0);
        new Thread() {
            public void run() {
                while (true) {
                    GameMain.enterScene();
                }
            }
        }.start();
    }

    public static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    private static String tail(String s) {
        return s.length() > 600 ? s.substring(s.length() - 600) : s;
    }
}
