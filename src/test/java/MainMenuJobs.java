import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 2, run inside MicroEmulator: the main menu, reached through the launch (music off). */
public class MainMenuJobs {
    private static final String LAUNCH_CHECK = "\u8bf7\u4f7f\u7528\u624b\u673a\u8fdb\u884c\u6e38\u620f\u3002";

    /** The launch up to the main menu, answering the music question with no (right soft). */
    public static void toMainMenu() {
        Play.startGame();
        Play.waitFor("\u662f\u5426\u5f00\u542f\u97f3\u4e50");
        Play.press(Play.SOFT_RIGHT);
        Play.waitFor(GameMain.MAIN_MENU[0]);
        assertFalse(GameUtils.musicEnabled);
    }

    /** At the main menu, picks entry i. */
    private static void choose(int i) {
        Play.waitFor(GameMain.MAIN_MENU[0]);
        Play.press(Play.DOWN, i);
        Play.waitFor(GameMain.MAIN_MENU[i]);
        Play.press(Play.FIRE);
    }

    /** Without a save there is nothing to continue; the menu comes back. */
    public static void continueWithoutSave() {
        choose(1);
        Play.waitFor("\u6ca1\u6709\u4efb\u4f55\u5b58\u6863\u3002");
        Play.press(Play.FIRE);
        Play.waitFor(GameMain.MAIN_MENU[0]);
    }

    /** The story, the controls and the version, page after page, then the menu again. */
    public static void helpText() {
        choose(2);
        String help = Play.waitFor("\u5927\u9a6f\u517d");
        for (int i = 0; i < 10 && !Play.shows(help, GameMain.MAIN_MENU[0]); i++) {
            Play.press(Play.FIRE);
            help += Play.watch(300);
        }
        assertTrue(help, Play.shows(help, "\u64cd\u4f5c\u8bf4\u660e") && Play.shows(help, "\u7248\u672c\u53f7"));
        // the keys named are the keys the game reads (right is the 6 key)
        assertTrue(help, Play.shows(help, "\u53f3\uff086\u952e\uff09"));
        Play.waitFor(GameMain.MAIN_MENU[0]);
    }

    /** The score ladder in the game's browser (the stand-in holds one record); unreachable, the browser says so. */
    public static void ladderFromScoreServer() {
        choose(4);
        Play.waitFor("Tester");
        backToGame();
        String gateway = System.getProperty("gateway");
        System.setProperty("gateway", "http://127.0.0.1:1");
        try {
            choose(4);
            Play.waitFor("\u65e0\u6cd5\u8fde\u63a5\u670d\u52a1\u5668\u3002");
            backToGame();
        } finally {
            System.setProperty("gateway", gateway);
        }
    }

    /** The browser's own menu (right soft): its third entry goes back to the game. */
    private static void backToGame() {
        Play.press(Play.SOFT_RIGHT);
        Play.waitFor("\u8fd4\u56de\u6e38\u620f");
        Play.press(Play.DOWN, 2);
        Play.press(Play.FIRE);
        Play.waitFor(GameMain.MAIN_MENU[0]);
    }

    /** The official site goes to the device (platformRequest; the test reads what it was asked); the menu comes back. */
    public static void moreGamesOpensOfficialSite() {
        choose(3);
        Play.waitFor(GameMain.MAIN_MENU[0]);
    }

    /** New game: a fresh game at scene 86, where under the emulator the launch check of state 0 stops it. */
    public static void newGameStopsAtLaunchCheck() {
        GameState.itemCounts[0] = 9;
        choose(0);
        Play.waitFor(LAUNCH_CHECK);
        assertEquals(86, GameMain.sceneId);
        assertEquals(0, GameState.itemCounts[0]);
        // The check repeats for good; back to the title as the game's own restoreScene(0, -1, -1, -1) does.
        GameMain.setState(1);
        Play.press(Play.FIRE);
        Play.waitFor(GameMain.MAIN_MENU[0]);
    }

    /** Exit asks about more games; yes hands the site to the device and ends the MIDlet (returned). Runs last. */
    public static Object quitWithMoreGamesPrompt() {
        GameMIDlet midlet = GameMIDlet.instance;
        choose(5);
        Play.waitFor("\u66f4\u591a\u7cbe\u5f69\u6e38\u620f");
        Play.press(Play.FIRE);
        for (int i = 0; i < 50 && GameMIDlet.instance != null; i++) {
            Play.sleep(100);
        }
        assertNull(GameMIDlet.game);
        assertNull(GameMIDlet.instance);
        return midlet;
    }
}
