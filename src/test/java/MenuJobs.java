import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

/**
 * Job 5, run inside MicroEmulator: the in-game menu (right soft key in a scene). The game starts
 * once per emulator in scene 86; its first person takes the hero to scene 0, which fills the party
 * with monsters 14, 44 and 29 (level 99, all three in battle).
 */
public class MenuJobs {
    private static boolean started;

    /** The scene of a new game with the party (taken once per emulator). */
    static void inScene() {
        if (!started) {
            started = true;
            Play.startScene(86);
            Play.waitFor("\u8bd5\u8863\u95f4");
            Play.sleep(1000);
            Play.press(Play.FIRE);
            Play.waitFor("\u4f60\u7684\u961f\u4f0d\u91cc\u6709\u4e86\u602a\u517d");
            Play.press(Play.FIRE);
            Play.sleep(3000);
        }
    }

    /** Each case starts in the scene, whatever screen an earlier case left open. */
    static void begin() {
        inScene();
        close();
    }

    /** From the scene: the menu, then the given entry (0 系统设置 .. 8 游戏帮助). */
    static void open(int entry) {
        Play.press(Play.SOFT_RIGHT);
        // The list is drawn from a cache when it shows unchanged, so no text marks it.
        Play.sleep(800);
        Play.press(Play.DOWN, entry);
        Play.press(Play.FIRE);
    }

    /** Backs out to the scene, which draws its soft key labels when it shows again. */
    static void close() {
        for (int i = 0; i < 6 && !Play.shows(Play.watch(700), "\u8bd5\u8863\u95f4"); i++) {
            Play.press(Play.SOFT_RIGHT);
        }
    }

    /** Waits until a scene other than the given one is loaded and shows (its soft key labels are drawn). */
    static void enter(GameCanvas old) {
        for (int i = 0; i < 100 && GameMain.scene == old; i++) {
            Play.sleep(100);
        }
        Play.watch(0);
        Play.waitFor("\u8bd5\u8863\u95f4");
        Play.sleep(1000);
    }

    /** Presses a key and returns what was drawn within the next second and a half. */
    static String after(int key) {
        Play.press(key);
        return Play.watch(1500);
    }

    static void drawn(String shown, String text) {
        assertTrue(text + " not in: " + shown, Play.shows(shown, text));
    }

    static int state() throws Exception {
        Field f = GameMain.class.getDeclaredField("state");
        f.setAccessible(true);
        return f.getInt(null);
    }

    /** 系统设置: load without a save, save, load restores, music on/off, back to the title. */
    public static void systemSettings() throws Exception {
        begin();
        open(0);
        Play.press(Play.DOWN);
        Play.press(Play.FIRE);
        Play.waitFor("\u6ca1\u6709\u4efb\u4f55\u5b58\u6863\u3002");
        Play.press(Play.FIRE);
        open(0);
        Play.press(Play.FIRE);
        Play.waitFor("\u4fdd\u5b58\u5b8c\u6bd5\u3002");
        Play.press(Play.FIRE);
        int gold = GameState.getGold();
        GameState.addGold(777);
        Play.press(Play.DOWN);
        GameCanvas old = GameMain.scene;
        Play.press(Play.FIRE);
        enter(old);
        assertEquals(gold, GameState.getGold());
        // The hero walks in one step after a load.
        Play.sleep(1000);
        open(0);
        boolean music = GameUtils.musicEnabled;
        Play.press(Play.DOWN, 2);
        Play.press(Play.FIRE);
        assertEquals(!music, GameUtils.musicEnabled);
        Play.sleep(1500);
        Play.press(Play.DOWN, 2);
        Play.press(Play.FIRE);
        assertEquals(music, GameUtils.musicEnabled);
        Play.press(Play.DOWN, 3);
        old = GameMain.scene;
        Play.press(Play.FIRE);
        Play.sleep(500);
        assertEquals(2, state());
        // Without the game's own thread no title shows; the harness's scene loop enters the scene again.
        enter(old);
    }

    /**
     * 怪兽属性 on the first pet: stats, skills and runes tabs; use an item with none and with a
     * potion; discarding a deployed monster is refused.
     */
    public static void monsterAttributes() {
        begin();
        open(1);
        Play.press(Play.FIRE);
        String shown = Play.waitFor("\u654f\u6377:");
        drawn(shown, "\u602a\u517d14|Lv99|");
        drawn(after(Play.RIGHT), "\u6280\u80fd14\u7684\u8bf4\u660e\u3002");
        Play.press(Play.RIGHT);
        Play.press(Play.RIGHT);
        Play.press(Play.FIRE);
        Play.press(Play.FIRE);
        Play.waitFor("\u4f60\u6ca1\u6709\u4efb\u4f55\u836f\u54c1\u53ef\u4ee5\u4f7f");
        Play.press(Play.FIRE);
        Actor pet = GameState.party[0];
        pet.hp = 10;
        GameState.addItemCount(45, 1);
        Play.press(Play.FIRE);
        Play.press(Play.FIRE);
        Play.press(Play.FIRE);
        Play.sleep(500);
        assertTrue("hp " + pet.hp, pet.hp > 10);
        assertEquals(0, GameState.getItemCount(45));
        Play.press(Play.FIRE);
        Play.press(Play.DOWN, 2);
        Play.press(Play.FIRE);
        Play.waitFor("\u51fa\u6218\u7684\u602a\u517d\u65e0\u6cd5\u4e22\u5f03\u3002");
        Play.press(Play.FIRE);
        assertTrue(GameState.party[0] == pet);
        close();
    }

    /**
     * Runes tab: none to inlay; three runes inlaid into slots 0 to 2 make the rune word of recipe
     * 2, 3, 4 (item 141, slot 6), which also unlocks achievement 35; destroying the first
     * rune breaks the word.
     */
    public static void runes() {
        begin();
        for (int id = 0; id < 32; id++) {
            GameState.addItemCount(id, -GameState.getItemCount(id));
        }
        open(1);
        Play.press(Play.FIRE);
        Play.waitFor("\u654f\u6377:");
        Play.press(Play.RIGHT, 2);
        Play.press(Play.FIRE);
        Play.waitFor("\u4f60\u6ca1\u6709\u4efb\u4f55\u7b26\u6587\uff01");
        Play.press(Play.FIRE);
        GameState.addItemCount(2, 1);
        GameState.addItemCount(3, 1);
        GameState.addItemCount(4, 1);
        Actor pet = GameState.party[0];
        for (int slot = 0; slot < 3; slot++) {
            Play.press(Play.FIRE);
            Play.press(Play.FIRE);
            Play.press(Play.DOWN);
            Play.press(Play.FIRE);
            Play.sleep(500);
            assertEquals(2 + slot, pet.effectSlots[slot]);
            if (slot < 2) {
                Play.press(Play.DOWN);
            }
        }
        Play.waitFor("\u6fc0\u6d3b\u7b26\u8bed\uff01");
        assertEquals(141, pet.effectSlots[6]);
        Play.press(Play.FIRE);
        Play.press(Play.UP, 2);
        Play.press(Play.FIRE);
        Play.press(Play.DOWN);
        Play.press(Play.FIRE);
        Play.waitFor("\u8981\u6467\u6bc1\u8fd9\u4e2a\u7b26\u6587\u5417\uff1f");
        Play.press(Play.FIRE);
        Play.waitFor("\u7b26\u8bed\u88ab\u7834\u574f\uff01");
        Play.press(Play.FIRE);
        assertEquals(1, pet.effectSlots[0]);
        assertEquals(0, GameState.getItemCount(2));
        // Rune word 141 unlocked achievement 35, which pops up once back in the scene.
        Play.press(Play.SOFT_RIGHT, 3);
        Play.waitFor("\u6210\u5c3135");
        Play.press(Play.FIRE);
        Play.waitFor("\u60a8\u7684\u6210\u5c31\u5df2\u7ecf\u589e\u52a0");
        Play.press(Play.FIRE);
        assertTrue(GameState.achievementDone[35]);
    }

    /**
     * 战斗设置: slots 2 and 1 are emptied, emptying the last one is refused; the monster no longer
     * deployed can then be discarded from 怪兽属性.
     */
    public static void formationAndDiscard() {
        begin();
        open(2);
        Play.waitFor("\u602a\u517d29");
        Play.press(Play.DOWN, 2);
        Play.press(Play.FIRE);
        Play.press(Play.FIRE);
        Play.press(Play.UP);
        Play.press(Play.FIRE);
        Play.press(Play.FIRE);
        Play.press(Play.UP);
        Play.press(Play.FIRE);
        Play.press(Play.FIRE);
        Play.waitFor("\u81f3\u5c11\u9700\u8981\u4e00\u4e2a\u51fa\u6218\u5ba0\u7269");
        Play.press(Play.FIRE);
        assertEquals(0, GameState.battleSlots[0]);
        assertEquals(-1, GameState.battleSlots[1]);
        assertEquals(-1, GameState.battleSlots[2]);
        close();
        open(1);
        Play.press(Play.DOWN, 2);
        Play.watch(0);
        Play.press(Play.FIRE);
        Play.waitFor("\u602a\u517d29|Lv99");
        Play.press(Play.FIRE);
        Play.press(Play.DOWN, 2);
        Play.press(Play.FIRE);
        Play.waitFor("\u771f\u7684\u8981\u4e22\u5f03[\u602a\u517d29");
        Play.press(Play.FIRE);
        Play.sleep(500);
        assertTrue(GameState.party[2] == null);
        close();
    }

    /**
     * 道具物品: a potion from the item tab; merging a single rune is refused; two of rune 31 make
     * item 32, whose achievement pops up once back in the scene.
     */
    public static void itemsAndAchievementPopup() {
        begin();
        GameState.addItemCount(45, 1);
        GameState.addItemCount(5, 1);
        GameState.addItemCount(31, 2);
        Actor pet = GameState.party[0];
        pet.hp = 10;
        open(3);
        Play.waitFor("\u836f\u6c341\u7684\u8bf4\u660e\u3002");
        Play.press(Play.FIRE);
        Play.waitFor("\u8bf7\u9009\u62e9\u4e00\u53ea\u5ba0\u7269");
        Play.press(Play.FIRE);
        Play.press(Play.SOFT_RIGHT);
        Play.waitFor("\u6ca1\u6709\u7269\u54c1\u4e86");
        Play.press(Play.FIRE);
        assertTrue("hp " + pet.hp, pet.hp > 10);
        assertEquals(0, GameState.getItemCount(45));
        Play.press(Play.RIGHT, 2);
        Play.press(Play.FIRE);
        Play.waitFor("\u6ca1\u6709\u8db3\u591f\u7684\u540c\u7c7b\u7b26\u6587\u3002");
        Play.press(Play.FIRE);
        Play.press(Play.DOWN);
        Play.press(Play.FIRE);
        Play.press(Play.FIRE);
        Play.waitFor("1/1");
        Play.press(Play.FIRE);
        Play.press(Play.FIRE);
        Play.waitFor("\u5408\u6210\u6210\u529f\uff01");
        Play.press(Play.FIRE);
        assertEquals(0, GameState.getItemCount(31));
        assertEquals(1, GameState.getItemCount(32));
        Play.press(Play.SOFT_RIGHT);
        Play.press(Play.SOFT_RIGHT);
        drawn(Play.waitFor("\u8fbe\u6210\uff01\u6210\u5c31\u79ef\u5206+10"), "\u6210\u5c3145");
        Play.press(Play.FIRE);
        Play.waitFor("\u60a8\u7684\u6210\u5c31\u5df2\u7ecf\u589e\u52a0");
        Play.press(Play.FIRE);
        assertTrue(GameState.achievementDone[45]);
    }

    /** The return scroll takes the hero to the rest stop of scene 2; its person leads back. */
    public static void returnScroll() {
        begin();
        GameState.addItemCount(59, 1);
        open(3);
        Play.press(Play.DOWN);
        Play.press(Play.FIRE);
        Play.waitFor("\u662f\u5426\u4f7f\u7528\u56de\u57ce\u5377\uff1f");
        GameCanvas old = GameMain.scene;
        Play.press(Play.FIRE, 2);
        enter(old);
        assertEquals(2, GameMain.sceneId);
        assertEquals(0, GameState.getItemCount(59));
        Play.hold(Play.UP, 700);
        old = GameMain.scene;
        Play.press(Play.FIRE);
        enter(old);
        assertEquals(86, GameMain.sceneId);
    }

    /** 成就查询: the point totals, a category tab and an achievement's description. */
    public static void achievements() {
        begin();
        open(4);
        drawn(Play.waitFor("\u603b\u5206:"), "\u5267\u60c5:");
        drawn(after(Play.RIGHT), "\u63a2\u7d22:0");
        drawn(after(Play.FIRE), "\u6210\u5c311\u7684\u8bf4\u660e\u3002");
        close();
    }

    /** 积分操作 -> 积分查询: the score ladder page from the score server's stand-in. */
    public static void ladder() throws Exception {
        // The server runs outside the emulator's class loader, which cannot load the JDK's HTTP server.
        Class stand = ClassLoader.getSystemClassLoader().loadClass("ScoreServer");
        Object server = stand.getMethod("start", new Class[] {int.class}).invoke(null, new Object[] {new Integer(0)});
        try {
            Class http = ClassLoader.getSystemClassLoader().loadClass("com.sun.net.httpserver.HttpServer");
            Object address = http.getMethod("getAddress", new Class[0]).invoke(server, new Object[0]);
            System.setProperty("gateway", "http://127.0.0.1:" + ((java.net.InetSocketAddress) address).getPort());
            ((java.util.Vector) stand.getField("records").get(null)).addElement(new String[] {"u1", "\u963f\u5f3a", "7"});
            begin();
            open(5);
            Play.press(Play.DOWN);
            Play.press(Play.FIRE);
            drawn(Play.waitFor("1. \u963f\u5f3a"), " \u6210\u5c31 7");
            Play.press(Play.SOFT_RIGHT);
            Play.press(Play.DOWN, 2);
            Play.press(Play.FIRE);
            close();
        } finally {
            ClassLoader.getSystemClassLoader().loadClass("com.sun.net.httpserver.HttpServer").getMethod("stop", new Class[] {int.class}).invoke(server, new Object[] {new Integer(0)});
        }
    }

    /** 任务查询: none at first; the first main quest once stats[0] reaches 1. */
    public static void quests() {
        begin();
        open(6);
        Play.waitFor("\u6ca1\u6709\u4efb\u4f55\u4efb\u52a1\u5b58\u5728\u3002");
        close();
        GameMain.stats[0] = 1;
        open(6);
        Play.waitFor("\u548c\u9547\u4e0a\u7684\u4eba\u8c08\u8c08\u3002");
        close();
        GameMain.stats[0] = 0;
    }

    /** 怪兽图鉴: the element tabs, a monster's page and the next form of its evolution chain. */
    public static void encyclopedia() {
        begin();
        open(7);
        drawn(Play.waitFor("\u98ce"), "\u706b");
        Play.press(Play.RIGHT);
        Play.press(Play.FIRE);
        String shown = Play.waitFor("\u8fdb\u5316\u53ef\u80fd");
        drawn(shown, "\u602a\u517d1|\u7279\u6709\u6280\u80fd|\u6280\u80fd1|");
        drawn(shown, "\u602a\u517d2");
        Play.press(Play.DOWN);
        Play.press(Play.FIRE);
        drawn(Play.waitFor("\u6280\u80fd2"), "\u602a\u517d3");
        close();
    }

    /** 游戏帮助: a help text, the evolution guide played through and the rune tutorial. */
    public static void help() {
        begin();
        open(8);
        Play.press(Play.FIRE);
        Play.waitFor("\u5f3a\u5927\u7684\u7b26\u6587\u7cfb\u7edf");
        Play.press(Play.FIRE);
        open(8);
        Play.press(Play.DOWN, 3);
        Play.press(Play.FIRE);
        Play.waitFor("\u8fdb\u5316\u6559\u7a0b");
        for (int i = 0; i < 30 && !Play.shows(Play.watch(500), "\u8bd5\u8863\u95f4"); i++) {
            Play.press(Play.FIRE);
        }
        open(8);
        Play.press(Play.DOWN, 4);
        Play.press(Play.FIRE);
        Play.waitFor("\u8fdb\u5165\u7b26\u6587");
        String shown = "";
        for (int i = 0; i < 30 && !Play.shows(shown, "\u8bd5\u8863\u95f4"); i++) {
            Play.press(Play.FIRE);
            shown += Play.watch(500);
        }
        drawn(shown, "\u9009\u62e9\u7a7a\u7684\u4f4d\u7f6e\u9576\u5d4c\u7b26\u6587");
        drawn(shown, "\u7b26\u6587\u6307\u5f15\u7ed3\u675f\u3002");
    }
}
