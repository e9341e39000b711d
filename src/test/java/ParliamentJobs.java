import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

/**
 * Job 8, run inside MicroEmulator: the parliament. In scene 86 the person below the start runs
 * command 67 (topic choice); the person in the council (scene 64) runs the debate (command 65).
 */
public class ParliamentJobs {
    static final String MENU = "\u83dc\u5355", VOTE = "\u5f00\u59cb\u8868\u51b3",
            PASSED = "\u672c\u6b21\u8bae\u9898\uff1a\u901a\u8fc7\uff01",
            PERSUADED = "\u672c\u6b21\u8bae\u9898\u901a\u8fc7\u4e86\u3002";

    /** Proposes topic 8 (cost 900, reward: 20 depot slots); its vote passes and the reward is given. */
    public static void topicPassesByVoteAndGivesItsReward() throws Exception {
        start(8, 100);
        proposeTopic(2, 8);
        assertEquals(100, GameState.getGold());
        assertEquals(8, GameState.tick);
        debate();
        Play.waitFor(PASSED);
        Play.press(Play.FIRE);
        inScene(86);
        assertTrue(GameState.ownedItems[8]);
        assertEquals(20, GameState.maxSlots);
    }

    /** The vote fails; persuading by battle wins the battle and passes the topic, with its reward. */
    public static void failedVoteIsPassedByPersuadingBattle() throws Exception {
        start(8, 0);
        talk(Play.UP, "\u4f60\u7684\u961f\u4f0d\u91cc\u6709\u4e86\u602a\u517d"); // scene 0 gives the party monsters
        Play.press(Play.FIRE);
        inScene(86);
        proposeTopic(2, 8);
        debate();
        Play.waitFor("\u4e0d\u901a\u8fc7");
        Play.press(Play.FIRE);
        Play.waitFor("\u8bae\u4f1a\u9898\u5931\u8d25\u4e86\uff01");
        Play.press(Play.FIRE);
        Play.waitFor("\u5f3a\u5236\u201c\u8bf4\u670d\u201d"); // the last entry of the menu
        choose(1); // try to persuade
        String shown = fireUntil(PERSUADED);
        assertTrue(shown, Play.shows(shown, "\u6218\u6597\u80dc\u5229")); // the battle was won
        Play.press(Play.FIRE);
        inScene(86);
        assertTrue(GameState.ownedItems[8]);
        assertEquals(20, GameState.maxSlots);
    }

    /** A new game at scene 86, story far enough for topic 8 (stats[0] 10), 1000 gold; topic's approval in percent. */
    static void start(int topic, int approval) throws Exception {
        Field costs = ItemData.class.getDeclaredField("costData");
        costs.setAccessible(true);
        ((short[][]) costs.get(ItemData.getInstance()))[topic][0] = (short) approval;
        newGame();
        GameMain.stats[0] = 10;
        GameState.addGold(1000);
    }

    /** Talks to the council's clerk below the start and chooses the entry (0 is cancel). */
    static void proposeTopic(int entry, int topic) {
        talk(Play.DOWN, "\u8bae\u9898" + topic);
        choose(entry);
        inScene(64);
    }

    /** Walks to the council's speaker, opens the debate and starts the vote. */
    static void debate() {
        Play.press(Play.RIGHT);
        talk(Play.DOWN, VOTE);
        choose(1);
    }

    /**
     * A new game at scene 86. The game runs once per test class, so a later test resets the game
     * state and sends the player back to the start of scene 86.
     */
    static void newGame() {
        GameCanvas old = GameMain.scene;
        if (old == null) {
            Play.startScene(86);
        } else {
            GameState.resetGame();
            GameMain.loadGame(true);
            GameMain.restoreScene(86, 48, 84, 0);
            for (int i = 0; i < 150 && GameMain.scene == old; i++) {
                Play.sleep(100);
            }
        }
        inScene(86);
        GameState.maxLevel = 1000; // no random encounter on the way (the count of map cells walked until one)
    }

    /** Walks in the direction up to a person, talks (fire) and waits for the text. */
    static void talk(int direction, String text) {
        for (int i = 0; i < 8; i++) {
            Play.hold(direction, 300);
            Screen.drawn();
            Play.press(Play.FIRE);
            Play.sleep(1000);
            if (Play.shows(Screen.drawn(), text)) {
                return;
            }
        }
        Play.waitFor(text);
    }

    static void inScene(int id) {
        for (int i = 0; i < 150 && (GameMain.sceneId != id || GameMain.scene == null || GameMain.scene.playerNode == null); i++) {
            Play.sleep(100);
        }
        Screen.drawn();
        Play.waitFor(MENU);
    }

    /** Moves the cursor of the menu on screen (its entries drawn) to the entry and confirms it. */
    static void choose(int entry) {
        for (int i = 0; i < 10 && cursor() != entry; i++) {
            Play.press(Play.DOWN);
        }
        assertEquals(entry, cursor());
        Play.press(Play.FIRE);
    }

    static int cursor() {
        try {
            Field f = BattleUi.class.getDeclaredField("savedCursorY");
            f.setAccessible(true);
            return f.getInt(null);
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }

    /** Presses fire until the text is drawn; returns all drawn texts. */
    static String fireUntil(String text) {
        StringBuffer seen = new StringBuffer();
        for (int i = 0; i < 80 && !Play.shows(seen.toString(), text); i++) {
            seen.append(Screen.drawn());
            if (!Play.shows(seen.toString(), text)) {
                Play.press(Play.FIRE);
                Play.sleep(300);
            }
        }
        seen.append(Screen.drawn());
        String all = seen.toString();
        assertTrue("never drawn: " + text + "; drawn: " + all.substring(Math.max(0, all.length() - 1500)), Play.shows(all, text));
        return all;
    }
}
