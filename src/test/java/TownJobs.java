import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Job 7, run inside MicroEmulator: the town services that the persons of scene 86 open
 * (tools/DataGen.java prints which node at which position runs which command). The player walks
 * to a person, faces it and presses fire. Each job sets up the gold, items and monsters it needs.
 */
public class TownJobs {
    private static boolean started;

    /** Scene 86 with the party of scene 0: monsters 14, 44 and 29 at level 99, all deployed. */
    private static void town() {
        if (!started) {
            started = true;
            Play.startScene(86);
            Play.waitFor("\u83dc\u5355");
            talk(48, 64);
            Play.waitFor("\u4f60\u7684\u961f\u4f0d\u91cc\u6709\u4e86\u602a\u517d\u3002");
            Play.press(Play.FIRE);
            Play.waitFor("\u83dc\u5355");
        }
        GameState.maxLevel = 1000000; // no random encounter on the way
    }

    /**
     * Puts the player below the person at (x, y) (persons stand on a 48 px grid from (48, 64);
     * walking is the scene job's), faces it with the up key and presses fire.
     */
    private static void talk(int x, int y) {
        BitmapFont p = GameMain.scene.playerNode;
        if (Math.abs(p.posY - (y + 20)) > 8 || Math.abs(p.posX - x) > 8) {
            // put below the person: walking is the scene job's
            p.posX = p.prevX = p.targetX = x;
            p.posY = p.prevY = p.targetY = y + 20;
            Play.sleep(300);
        }
        assertTrue("below " + x + "," + y + ": " + p.posX + "," + p.posY,
                Math.abs(p.posX - x) <= 8 && Math.abs(p.posY - (y + 20)) <= 8);
        GameMain.getCanvas().keyPressed(Play.UP);
        Play.sleep(300);
        GameMain.getCanvas().keyReleased(Play.UP);
        Play.sleep(200);
        Screen.drawn();
        Play.press(Play.FIRE);
    }

    /** Presses a key after forgetting what was drawn, and waits for a text. */
    private static String press(int key, String text) {
        Screen.drawn();
        Play.press(key);
        return Play.waitFor(text);
    }

    /**
     * Types text into the game's input form (an LCDUI Form with one TextField) and gives it the
     * command of the given type, as the device does when its soft key is pressed.
     */
    private static void enterText(String text, int commandType) throws Exception {
        for (long end = System.currentTimeMillis() + 15000; !(GameMIDlet.display.getCurrent() instanceof Form); Play.sleep(100)) {
            assertTrue("no input form", System.currentTimeMillis() < end);
        }
        Form form = (Form) GameMIDlet.display.getCurrent();
        ((TextField) form.get(0)).setString(text);
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        Vector commands = (Vector) m.invoke(form);
        m = Displayable.class.getDeclaredMethod("getCommandListener");
        m.setAccessible(true);
        for (int i = 0; i < commands.size(); i++) {
            Command c = (Command) commands.elementAt(i);
            if (c.getCommandType() == commandType) {
                Screen.drawn();
                ((CommandListener) m.invoke(form)).commandAction(c, form);
                Play.sleep(500);
                return;
            }
        }
        throw new AssertionError("no command " + commandType);
    }

    /** Leaves a service screen with the right soft key. */
    private static void leave() {
        tap(Play.SOFT_RIGHT);
        toMap();
    }

    /**
     * Waits until the scene runs again. A right soft key that ends a script's last screen is still
     * seen pressed by the scene in that frame and opens its menu, which is closed again.
     */
    private static void toMap() {
        int idle = 0;
        String shown = "";
        for (long end = System.currentTimeMillis() + 15000; idle < 2; ) {
            assertTrue("not back on the map: " + shown, System.currentTimeMillis() < end);
            Play.sleep(400);
            shown = Screen.drawn();
            if (Play.shows(shown, "\u7cfb\u7edf\u8bbe\u7f6e")) {
                tap(Play.SOFT_RIGHT);
                idle = 0;

            } else if (Play.shows(shown, "\u83dc\u5355")) {
                idle++;
            }
        }
    }

    private static void tap(int key) {
        Screen.drawn();
        GameMain.getCanvas().keyPressed(key);
        Play.sleep(100);
        GameMain.getCanvas().keyReleased(key);
        Play.sleep(300);
    }

    private static void setGold(int gold) {
        GameState.addGold(gold - GameState.getGold());
    }

    private static int partyCount() {
        int n = 0;
        for (int i = 0; i < GameState.party.length; i++) {
            if (GameState.party[i] != null) {
                n++;
            }
        }
        return n;
    }

    /** Depot (61): the deployed monster refused, store, view, take out, discard. */
    public static void depot() {
        town();
        Actor spare = new Actor(5, 3);
        GameState.party[3] = spare;
        GameState.party[4] = null;
        for (int i = 0; i < GameState.storedMonsters.length; i++) {
            GameState.storedMonsters[i] = null;
        }
        talk(384, 64);
        Play.waitFor("\u8eab\u4e0a(4/5)");
        Play.press(Play.FIRE);
        press(Play.FIRE, "\u51fa\u6218\u5ba0\u7269\u65e0\u6cd5\u5b58\u5165\u4ed3\u5e93\uff01");
        Play.press(Play.FIRE);
        Play.press(Play.DOWN, 3);
        Play.press(Play.FIRE);
        press(Play.FIRE, "\u8eab\u4e0a(3/5)");
        assertNull(GameState.party[3]);
        assertTrue(GameState.storedMonsters[0] == spare);
        // the storage column: view, then take out
        Play.press(Play.RIGHT);
        Play.press(Play.FIRE);
        Play.press(Play.DOWN, 2);
        press(Play.FIRE, "\u654f\u6377");
        Play.press(Play.SOFT_RIGHT);
        Play.press(Play.FIRE);
        press(Play.FIRE, "\u8eab\u4e0a(4/5)");
        assertTrue(GameState.party[3] == spare);
        // discard it from the party column
        Play.press(Play.DOWN, 3);
        Play.press(Play.FIRE);
        Play.press(Play.DOWN);
        press(Play.FIRE, "\u771f\u7684\u8981\u4e22\u5f03[" + spare.name + " Lv3]\u5417\uff1f");
        press(Play.FIRE, "\u8eab\u4e0a(3/5)");
        assertNull(GameState.party[3]);
        leave();
    }

    /** Depot (61): viewing the party row after an empty party slot shows that row's monster. */
    public static void depotViewAfterEmptySlot() {
        town();
        Actor spare = new Actor(5, 3);
        GameState.party[3] = null;
        GameState.party[4] = spare;
        talk(384, 64);
        Play.waitFor("\u8eab\u4e0a(4/5)");
        Play.press(Play.DOWN, 3);
        Play.press(Play.FIRE);
        Play.press(Play.DOWN, 2);
        press(Play.FIRE, "\u654f\u6377");
        String shown = Play.watch(500);
        assertTrue(shown, Play.shows(shown, spare.name + "|Lv3"));
        Play.press(Play.SOFT_RIGHT);
        GameState.party[4] = null;
        leave();
    }

    /** Item shop (58): buy and sell by quantity; short of gold; an item that can't be sold. */
    public static void itemShop() {
        town();
        for (int i = 0; i < GameState.itemCounts.length; i++) {
            GameState.itemCounts[i] = 0;
        }
        GameState.itemCounts[100] = 1; // a quest item, price 0
        setGold(120);
        talk(240, 64);
        Play.waitFor("\u9053\u5177\u5e97");
        press(Play.FIRE, "\u8d2d\u4e70\u91d1\u94b1");
        Play.press(Play.DOWN);
        Play.press(Play.FIRE);
        press(Play.RIGHT, "1/99");
        press(Play.RIGHT, "2/99");
        press(Play.FIRE, "\u8d2d\u4e70\u836f\u6c341x2\u6d88\u8d39\u91d1\u94b1100");
        assertEquals(20, GameState.getGold());
        assertEquals(2, GameState.getItemCount(45));
        Play.press(Play.FIRE); // the result stays until a key
        // one more potion is 50 gold; the offer of gold by SMS is declined
        press(Play.FIRE, "0/97");
        press(Play.RIGHT, "1/97");
        press(Play.FIRE, "\u60a8\u7684\u91d1\u94b1\u4e0d\u8db3\uff01");
        press(Play.FIRE, "\u77ed\u4fe1");
        tap(Play.SOFT_RIGHT);
        Play.waitFor("\u8d2d\u4e70\u91d1\u94b1\u5931\u8d25\u3002");
        Play.press(Play.FIRE);
        Play.press(Play.FIRE);
        assertEquals(2, GameState.getItemCount(45));
        // sell one of the two potions for a tenth of its price, then the quest item
        tap(Play.SOFT_RIGHT);
        Play.press(Play.DOWN);
        press(Play.FIRE, "\u51fa\u552e");
        press(Play.FIRE, "2/2");
        Play.press(Play.LEFT);
        press(Play.FIRE, "\u51fa\u552e\u836f\u6c341x1\u83b7\u5f97\u91d1\u94b15");
        assertEquals(25, GameState.getGold());
        assertEquals(1, GameState.getItemCount(45));
        Play.press(Play.FIRE);
        Play.press(Play.DOWN);
        Play.press(Play.FIRE);
        press(Play.FIRE, "\u6b64\u7269\u54c1\u4e0d\u80fd\u51fa\u552e");
        Play.press(Play.FIRE);
        Play.press(Play.FIRE);
        assertEquals(1, GameState.getItemCount(100));
        assertEquals(25, GameState.getGold());
        tap(Play.SOFT_RIGHT);
        Play.press(Play.DOWN, 2);
        Play.press(Play.FIRE);
        toMap();
    }

    /** Pet shop (69): closed until its council topic (20) has passed, then open. */
    public static void petShop() {
        town();
        GameState.ownedItems[20] = false;
        setGold(12345);
        talk(96, 128);
        press(Play.FIRE, "\u60a8\u672a\u5f00\u901a\u5ba0\u7269\u5546\u5e97");
        GameState.ownedItems[20] = true;
        press(Play.FIRE, "\u79bb\u5f00");
        press(Play.FIRE, "12345");
        tap(Play.SOFT_RIGHT);
        Play.press(Play.DOWN);
        Play.press(Play.FIRE);
        toMap();
    }

    /** Recruiting (52, 54): the monster joins after the next won battle (56) and is renamed. */
    public static void recruit() throws Exception {
        town();
        GameState.party[3] = null;
        GameState.party[4] = null;
        talk(96, 64);
        Play.sleep(500);
        talk(192, 64);
        StringBuffer seen = new StringBuffer();
        for (int i = 0; i < 80 && !Play.shows(seen.toString(), "\u8981\u7ed9\u5b83\u6362\u4e00\u4e2a\u540d\u5b57\u5417"); i++) {
            Play.press(Play.FIRE);
            seen.append(Screen.drawn());
        }
        Play.press(Play.FIRE);
        Play.press(Play.FIRE);
        enterText("\u5c0f\u767d", Command.OK);
        Play.waitFor("\u5c06\u602a\u517d14\u6539\u540d\u4e3a\u5c0f\u767d\u53ef\u4ee5\u5417\uff1f");
        Play.press(Play.FIRE);
        for (int i = 0; i < 20 && !Play.shows(Play.watch(400), "\u83dc\u5355"); i++) {
            Play.press(Play.FIRE);
        }
        toMap();
        assertNotNull(GameState.party[3]);
        assertEquals("\u5c0f\u767d", GameState.party[3].name);
        GameState.party[3] = null;
    }

    /** Inn (72): 100 gold heals the party; short of gold. */
    public static void inn() {
        town();
        GameState.ready = false; // no first-rest bonus
        setGold(50);
        GameState.party[0].hp = 1;
        talk(144, 128);
        Play.waitFor("\u5728\u8fd9\u4f11\u606f\u5417\uff1f");
        Play.press(Play.FIRE);
        press(Play.FIRE, "\u60a8\u7684\u94b1\u4e0d\u591f\uff01");
        Play.press(Play.FIRE);
        toMap();
        assertEquals(1, GameState.party[0].hp);
        setGold(150);
        talk(144, 128);
        Play.waitFor("\u5728\u8fd9\u4f11\u606f\u5417\uff1f");
        Play.press(Play.FIRE);
        Play.press(Play.FIRE);
        String shown = Play.watch(2000);
        if (Play.shows(shown, "\u4f60\u4e2d\u5956\u4e86")) { // a prize comes first and waits for a key
            Play.press(Play.FIRE);
        }
        shown += Play.waitFor("\u4f60\u7684\u5ba0\u7269\u5168\u90e8\u6062\u590d\u5230\u4e86\u6700\u4f73\u72b6\u6001\u3002");
        Play.press(Play.FIRE);
        toMap();
        assertEquals(GameState.party[0].maxHp, GameState.party[0].hp);
        if (!Play.shows(shown, "\u4f60\u4e2d\u5956\u4e86")) { // a 1 in 100 prize
            assertEquals(50, GameState.getGold());
        }
    }

    /** Fee gate (83): 2000 gold; short of gold, the SMS offer is declined and nothing is paid. */
    public static void feeGate() {
        town();
        GameMain.stats[11] = 0;
        setGold(100);
        talk(432, 128);
        Play.waitFor("\u4f60\u7684\u94b1\u4e0d\u591f\u4e86\u3002");
        press(Play.FIRE, "\u77ed\u4fe1");
        leave();
        assertEquals(100, GameState.getGold());
        setGold(2500);
        talk(432, 128);
        toMap();
        assertEquals(500, GameState.getGold());
    }

    /** Handing in a pet (64): a deployed one is refused (-1), a spare one is taken (1). */
    public static void handIn() {
        town();
        Actor spare = new Actor(5, 3);
        GameState.party[3] = spare;
        talk(432, 64);
        press(Play.FIRE, "\u51fa\u6218\u5ba0\u7269\u65e0\u6cd5\u4e0a\u4ea4\uff01");
        Play.press(Play.FIRE);
        toMap();
        assertEquals(-1, GameMain.stats[62]);
        assertTrue(GameState.party[3] == spare);
        talk(432, 64);
        Play.sleep(500);
        Play.press(Play.DOWN, 3);
        Play.press(Play.FIRE);
        toMap();
        assertEquals(1, GameMain.stats[62]);
        assertNull(GameState.party[3]);
    }

    /** Naming the hero (60): the name typed into the input form. */
    public static void heroName() throws Exception {
        town();
        talk(336, 64);
        enterText("\u963f\u660e", Command.OK);
        toMap();
        assertEquals("\u963f\u660e", GameState.label);
    }

    /** Tavern board (82): achievements uploaded under a name to the score server's stand-in. */
    public static void tavernBoard() throws Exception {
        town();
        // The server runs outside the emulator's class loader, which cannot load the JDK's HTTP server.
        ClassLoader system = ClassLoader.getSystemClassLoader();
        Class stand = system.loadClass("ScoreServer");
        Class http = system.loadClass("com.sun.net.httpserver.HttpServer");
        Object server = stand.getMethod("start", new Class[] {int.class}).invoke(null, new Object[] {new Integer(0)});
        String gateway = System.getProperty("gateway");
        try {
            Object address = http.getMethod("getAddress", new Class[0]).invoke(server, new Object[0]);
            System.setProperty("gateway", "http://127.0.0.1:" + ((java.net.InetSocketAddress) address).getPort());
            talk(384, 128);
            Play.waitFor("\u4e0a\u4f20\u4f60\u81ea\u5df1\u7684\u6210\u5c31");
            Play.press(Play.FIRE);
            Play.press(Play.DOWN);
            press(Play.FIRE, "\u786e\u8ba4\u8981\u8fdb\u884c\u6210\u5c31\u4e0a\u4f20\u5417");
            Play.press(Play.FIRE);
            Play.press(Play.FIRE);
            enterText("\u963f\u660e", Command.OK);
            Play.waitFor("\u4e0a\u4f20\u6210\u529f\uff01");
                Play.press(Play.FIRE);
            toMap();
            Vector records = (Vector) stand.getField("records").get(null);
            assertEquals("\u963f\u660e", ((String[]) records.lastElement())[1]);
        } finally {
            System.setProperty("gateway", gateway);
            http.getMethod("stop", new Class[] {int.class}).invoke(server, new Object[] {new Integer(0)});
        }
    }

    /**
     * Fitting room (81, 2): closed without Jennifer; after she joins (57), an unbought outfit
     * offers the SMS purchase, and a bought one is put on.
     */
    public static void fittingRoom() {
        town();
        GameState.transferFlags[1] = false;
        GameCanvas.ready = false; // no first-visit popup
        talk(336, 128);
        Play.waitFor("\u73cd\u59ae\u5f17\u7684\u8bd5\u8863\u95f4\uff0c\u5728\u73cd\u59ae\u5f17\u52a0\u5165\u961f\u4f0d\u540e\u624d\u4f1a\u5f00\u542f\u3002");
        Play.press(Play.FIRE);
        toMap();
        talk(144, 64);
        Play.waitFor("\u73cd\u59ae\u5f17\u52a0\u5165\u961f\u4f0d\u3002");
        Play.press(Play.FIRE);
        toMap();
        assertTrue(GameState.transferFlags[1]);
        GameCanvas.ready = false; // no first-visit popup
        talk(336, 128);
        Play.waitFor("\u73cd\u59ae\u5f17\u7684\u8bd5\u8863\u95f4");
        press(Play.RIGHT, "\u672a\u8d2d\u4e70");
        Play.press(Play.FIRE);
        press(Play.FIRE, "\u77ed\u4fe1");
        tap(Play.SOFT_RIGHT);
        Play.waitFor("\u672a\u8d2d\u4e70");
        assertFalse(GameState.featureUnlocked[1]);
        GameState.featureUnlocked[2] = true;
        press(Play.RIGHT, "\u5df2\u8d2d\u4e70");
        Play.press(Play.FIRE);
        Play.press(Play.FIRE);
        toMap();
        assertEquals(2, GameState.phase);
        GameState.phase = 0;
        GameState.featureUnlocked[2] = false;
    }

    /** Daily code chest (79): a wrong code; today's code gives an item once a day. */
    public static void dailyChest() throws Exception {
        town();
        talk(192, 128);
        enterText("1", Command.OK);
        Play.waitFor("\u5bc6\u7801\u9519\u8bef");
        Play.press(Play.FIRE);
        toMap();
        assertFalse(GameState.dailyCode().equals(GameState.recordStoreName));
        talk(192, 128);
        enterText(GameState.dailyCode(), Command.OK);
        Play.waitFor("x1\uff01");
        Play.press(Play.FIRE);
        toMap();
        assertEquals(GameState.dailyCode(), GameState.recordStoreName);
        talk(192, 128);
        Play.waitFor("\u60a8\u4eca\u5929\u5df2\u7ecf\u5f00\u8fc7\u5b9d\u7bb1\u4e86");
        Play.press(Play.FIRE);
        toMap();
    }
}
