import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Job 3, run inside MicroEmulator: scene 86 of a new game (tools/DataGen.java: the player at
 * (48, 84) facing node 3, who leads to scene 0 and back; Jennifer node 5 at (144, 64); the
 * dialog, choice and item persons nodes 21-23 at (48|96|144, 192); chests at (240|288, 224); a
 * wall column at x 352-367). The hero wears the emperor's outfit (GameState.phase 1, as the
 * fitting room sets it), so no random battle cuts a walk short.
 */
public class SceneJobs {
    private static boolean started;

    public static void walkTalkDialogChoiceItemChestCompanion() {
        begin();
        String loading = visitSceneZero();
        assertTrue(loading, showsTip(loading));
        BitmapFont p = GameMain.scene.playerNode;
        assertTrue("hint icon over node 3", BattleUi.emoteIcons.visible);

        walk(Play.RIGHT, 96);
        Play.press(Play.UP);
        Play.press(Play.FIRE);
        Play.waitFor("\u73cd\u59ae\u5f17\u52a0\u5165\u961f\u4f0d\u3002");
        Play.press(Play.FIRE);
        BitmapFont jennifer = GameMain.scene.followerNodeB;
        assertTrue(jennifer.visible);
        walk(Play.LEFT, 24);
        walk(Play.DOWN, 128);
        assertEquals(120, p.posX);
        assertEquals(207, p.posY);
        assertFalse("no hint in the open", BattleUi.emoteIcons.visible);
        assertEquals("Jennifer follows behind", p.posX, jennifer.posX);
        assertTrue("Jennifer follows behind", jennifer.posY < p.posY && jennifer.posY > 150);

        walk(Play.LEFT, 72);
        Play.press(Play.UP);
        Play.press(Play.FIRE);
        String dialog = Play.waitFor("\u6b22\u8fce\u6765\u5230\u65b0\u624b\u6751\u3002");
        assertTrue(dialog, Play.shows(dialog, "\u6751\u957f"));
        Play.press(Play.FIRE);

        walk(Play.RIGHT, 48);
        Play.press(Play.UP);
        Play.press(Play.FIRE);
        Play.waitFor("\u8981\u51fa\u53d1\u5417\uff1f");
        Play.press(Play.FIRE);
        Play.waitFor("\u5426");
        Play.press(Play.DOWN);
        Play.press(Play.FIRE);
        Play.sleep(500);
        assertEquals(1, GameMain.stats[61]);

        walk(Play.RIGHT, 48);
        Play.press(Play.UP);
        int potions = GameState.getItemCount(45);
        Play.press(Play.FIRE);
        Play.waitFor("\u83b7\u5f97\u4e86\u836f\u6c341x3");
        Play.press(Play.FIRE);
        assertEquals(potions + 3, GameState.getItemCount(45));

        walk(Play.RIGHT, 96);
        Play.press(Play.DOWN);
        int gold = GameState.getGold();
        Play.press(Play.FIRE);
        Play.waitFor("\u4f60\u83b7\u5f97\u4e86");
        Play.press(Play.FIRE);
        assertTrue(GameState.getGold() >= gold + 100);
        gold = GameState.getGold();
        Play.press(Play.FIRE);
        Play.waitFor("\u8fd9\u4e2a\u7bb1\u5b50\u7a7a\u4e86");
        Play.press(Play.FIRE);
        assertEquals(gold, GameState.getGold());

        walk(Play.RIGHT, 200);
        assertEquals("stopped by the wall at x 352", 344, p.posX);
        walk(Play.RIGHT, 16);
        assertEquals(344, p.posX);
    }

    /**
     * Rule: before scene 0 fills the party (stats[20] 0, stage table C), walking in scene 86 starts
     * no battle, even with the step countdown at its end; the first person still gives the party.
     */
    public static void noBattleBeforeTheParty() {
        begin();
        assertNull("a new game has no party yet", GameState.party[0]);
        GameState.phase = 0;
        GameState.maxLevel = 1;
        for (int i = 0; i < 4; i++) {
            walk(i % 2 == 0 ? Play.RIGHT : Play.LEFT, 96);
        }
        assertEquals("no battle stopped the walk", 48, GameMain.scene.playerNode.posX);
        visitSceneZero();
    }

    /** Rule: a chest's opened state (GameState.addTreasureBox/isBoxOpened) outlives leaving the scene. */
    public static void openedChestStaysEmptyAfterLeavingTheScene() {
        begin();
        visitSceneZero();
        standAt(288, 207, Play.DOWN);
        int runes = 0;
        for (int i = 8; i <= 16; i++) {
            runes += GameState.getItemCount(i);
        }
        Play.press(Play.FIRE);
        Play.waitFor("\u4f7f\u7528\u4e07\u80fd\u94a5\u5319\u540e\u4f60\u5f97\u5230");
        Play.press(Play.FIRE);
        int after = 0;
        for (int i = 8; i <= 16; i++) {
            after += GameState.getItemCount(i);
        }
        assertEquals("one rune 8-16 on the first playthrough", runes + 1, after);

        visitSceneZero();
        BitmapFont chest = GameMain.scene.findNodeByType(75, false);
        assertEquals("chest loads opened", 1, chest.animation);
        standAt(288, 207, Play.DOWN);
        Play.press(Play.FIRE);
        String shown = Play.waitFor("\u8fd9\u4e2a\u7bb1\u5b50\u7a7a\u4e86");
        assertTrue(shown, !Play.shows(shown, "\u4f7f\u7528\u4e07\u80fd\u94a5\u5319"));
        Play.press(Play.FIRE);
    }

    /** Rule: a player stored flipped (flag bit 0) walks left up to the map edge (x 8), not to x 0. */
    public static void flippedPlayerStopsAtTheMapEdge() {
        begin();
        standAt(48, 84, Play.LEFT);
        BitmapFont p = GameMain.scene.playerNode;
        p.flags |= 1;
        int[] seen = new int[3];
        for (int t = 0; t < 1500; t += 10) {
            if (t % 200 == 0) {
                GameMain.getCanvas().keyPressed(Play.LEFT);
            }
            Play.sleep(10);
            if (t >= 1200 && t % 100 == 0) {
                seen[(t - 1200) / 100] = p.posX;
            }
        }
        GameMain.getCanvas().keyReleased(Play.LEFT);
        Play.sleep(250);
        p.flags &= ~1;
        assertEquals("8 8 8", seen[0] + " " + seen[1] + " " + seen[2]);
    }

    /** Rule: the scene runs on with twenty nodes spawned onto the screen beyond the spare slots. */
    public static void manySpawnedNodesAreDrawn() {
        begin();
        standAt(48, 84, Play.UP);
        GameCanvas scene = GameMain.scene;
        BitmapFont[] spawned = new BitmapFont[20];
        for (int i = 0; i < spawned.length; i++) {
            spawned[i] = scene.spawnNode(scene.nodes[21], 1, 16 + 10 * i, 300);
        }
        int frames = scene.frameCount;
        Play.sleep(500);
        assertSame(scene, GameMain.scene);
        assertTrue("the scene runs on", scene.frameCount > frames + 2);
        assertTrue("the spawned nodes are drawn", scene.sortedCount > spawned.length);
        for (int i = 0; i < spawned.length; i++) {
            spawned[i].interactive = false;
        }
    }

    /** Rule: a person moved onto the standing player (as a script's move may) does not stop the scene. */
    public static void personMovedOntoTheStandingPlayer() {
        begin();
        standAt(48, 84, Play.UP);
        GameCanvas scene = GameMain.scene;
        BitmapFont person = scene.nodes[21];
        int x = person.posX, y = person.posY, frames = scene.frameCount;
        person.posX = scene.playerNode.posX;
        person.posY = scene.playerNode.posY;
        Play.sleep(500);
        assertTrue("the scene runs on", scene.frameCount > frames + 2);
        person.posX = x;
        person.posY = y;
        Play.sleep(300);
    }

    /** Starts scene 86 once per emulator and waits until it runs. */
    static void begin() {
        if (!started) {
            started = true;
            Play.startScene(86);
            enteredScene(86);
        }
        GameState.phase = 1;
    }

    /**
     * Talks to node 3 from the start point: scene 0 (the first visit fills the party) and back to
     * (48, 84); returns what was drawn meanwhile.
     */
    static String visitSceneZero() {
        standAt(48, 84, Play.UP);
        Play.press(Play.FIRE);
        String shown = Play.waitFor("\u4f60\u7684\u961f\u4f0d\u91cc\u6709\u4e86\u602a\u517d\u3002");
        Play.press(Play.FIRE);
        shown += Play.waitFor("\u83dc\u5355");
        enteredScene(86);
        assertNotNull(GameState.party[0]);
        assertEquals(1, GameMain.stats[20]);
        return shown;
    }

    /** Whether one of the loading screen's tips was drawn. */
    static boolean showsTip(String shown) {
        for (int i = 0; i < BattleUi.tips.length; i++) {
            if (Play.shows(shown, BattleUi.tips[i])) {
                return true;
            }
        }
        return false;
    }

    /** Puts the player at (x, y) and turns it with the key toward what blocks it there. */
    static void standAt(int x, int y, int key) {
        BitmapFont p = GameMain.scene.playerNode;
        if (p.posX != x || p.posY != y) {
            p.posX = x;
            p.posY = y;
            Play.sleep(300);
        }
        Play.press(key);
    }

    /** Waits until the given scene runs (its player was updated: the facing probe exists). */
    static void enteredScene(int id) {
        for (int i = 0; i < 150 && !(GameMain.sceneId == id && GameMain.scene != null && GameMain.scene.running
                && GameMain.scene.cursor != null); i++) {
            Play.sleep(100);
        }
        assertEquals(id, GameMain.sceneId);
        Play.sleep(500);
    }

    /**
     * Holds a direction key until the player has walked px (a multiple of 8) or stands blocked for
     * a second; the key is pressed again while the player stands, as the game clears keys now and
     * then. A step lands one frame after the key, so the key goes up one step early.
     */
    static void walk(int key, int px) {
        BitmapFont p = GameMain.scene.playerNode;
        int x = p.posX, y = p.posY, moved = 0, still = 0;
        do {
            if (still % 200 == 0) {
                GameMain.getCanvas().keyPressed(key);
            }
            Play.sleep(10);
            int now = Math.abs(p.posX - x) + Math.abs(p.posY - y);
            still = now == moved ? still + 10 : 0;
            moved = now;
        } while (moved < px - 8 && still < 1000);
        GameMain.getCanvas().keyReleased(key);
        Play.sleep(250);
    }
}
