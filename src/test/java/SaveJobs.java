import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

/**
 * Job 10, run inside MicroEmulator: saving and loading through 菜单 → 系统设置 (保存游戏, 读取游戏)
 * into the two records of RecordStore "Save43": record 1 the game state, record 2 the settings.
 */
public class SaveJobs {
    static final String SYSTEM = "\u7cfb\u7edf\u8bbe\u7f6e", LOAD = "\u8bfb\u53d6\u6e38\u620f";

    /** A saved game (gold, place, hero's name) is restored in place after it changed. */
    public static void savedGameIsRestoredInPlace() throws Exception {
        newGameWithoutSave();
        GameState.addGold(1234);
        GameState.label = "\u5c0f\u660e";
        int x = GameMain.scene.playerNode.posX, y = GameMain.scene.playerNode.posY;
        systemMenu(0);
        Play.waitFor("\u4fdd\u5b58\u5b8c\u6bd5\u3002");
        RecordStore store = RecordStore.openRecordStore("Save43", true);
        assertEquals(2, store.getNumRecords());
        assertTrue(store.getRecordSize(1) > 1);
        store.closeRecordStore();
        Play.press(Play.FIRE);
        Play.press(Play.SOFT_RIGHT);
        Play.press(Play.SOFT_RIGHT);
        ParliamentJobs.inScene(86);
        Play.hold(Play.RIGHT, 600);
        GameState.addGold(-1000);
        GameState.label = "";
        assertTrue(GameMain.scene.playerNode.posX != x);
        GameCanvas before = GameMain.scene;
        systemMenu(1);
        for (int i = 0; i < 100 && GameMain.scene == before; i++) {
            Play.sleep(100);
        }
        ParliamentJobs.inScene(86);
        assertEquals(1234, GameState.getGold());
        assertEquals("\u5c0f\u660e", GameState.label);
        assertEquals(x, GameMain.scene.playerNode.posX);
        assertEquals(y, GameMain.scene.playerNode.posY);
    }

    /** Loading with nothing saved says "没有任何存档。" and changes nothing. */
    public static void loadWithoutSaveSaysNoSave() throws Exception {
        newGameWithoutSave();
        loadSaysNoSave();
    }

    /** With only the settings saved (record 1 the placeholder), loading also says "没有任何存档。". */
    public static void loadWithOnlySettingsSaysNoSave() throws Exception {
        newGameWithoutSave();
        GameMain.saveSlot(2);
        loadSaysNoSave();
    }

    static void loadSaysNoSave() throws Exception {
        GameState.addGold(77);
        systemMenu(1);
        Play.waitFor("\u6ca1\u6709\u4efb\u4f55\u5b58\u6863\u3002");
        assertEquals(77, GameState.getGold());
        Play.press(Play.FIRE);
        ParliamentJobs.inScene(86);
    }

    static void newGameWithoutSave() throws Exception {
        ParliamentJobs.newGame();
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            RecordStore.deleteRecordStore(names[i]);
        }
    }

    /** 菜单 → 系统设置 → the entry (0 save, 1 load). */
    static void systemMenu(int entry) {
        Play.press(Play.SOFT_RIGHT);
        Play.waitFor(SYSTEM);
        ParliamentJobs.choose(0);
        Play.waitFor(LOAD);
        ParliamentJobs.choose(entry);
    }
}
