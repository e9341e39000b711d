import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

/**
 * Job 6, run inside MicroEmulator: evolution. Scene 86 as a new game; its first person gives the
 * party monsters 14, 44 and 29 (level 99, potential 0). Link rows: 14 -> 15 needs potential 30,
 * items 45, 46, 47 and, as a type 2 monster, the hatching circle; 29 -> 30 needs potential 20 and
 * the same items; 44 has no further form. It starts and leaves the scene as MenuJobs does.
 */
public class EvolutionJobs {
    /**
     * 怪兽属性 -> 进化宠物 on monster 14: the requirements show potential 30 against 0 and the
     * missing hatching circle; confirming is refused, the SMS offer declined, nothing changes.
     */
    public static void unmetFromAttributes() {
        MenuJobs.inScene();
        Play.press(Play.SOFT_RIGHT);
        Play.waitFor("\u7cfb\u7edf\u8bbe\u7f6e");
        Play.press(Play.DOWN);
        Play.press(Play.FIRE);
        Play.press(Play.FIRE);
        Play.waitFor("\u654f\u6377:");
        Play.press(Play.FIRE);
        Play.press(Play.DOWN);
        Play.press(Play.FIRE);
        Play.press(Play.FIRE);
        String shown = Play.waitFor("\u602a\u517d14\u8fdb\u5316\u4e3a\u602a\u517d15");
        shown += Play.watch(1000);
        MenuJobs.drawn(shown, "\u6f5c\u529b:30(0)");
        MenuJobs.drawn(shown, "\u5b75\u5316\u9b54\u6cd5\u9635");
        Play.press(Play.FIRE);
        Play.waitFor("\u8fdb\u5316\u6761\u4ef6\u672a\u6ee1\u8db3\uff0c\u65e0\u6cd5");
        Play.press(Play.FIRE);
        Play.waitFor("\u9700\u53d1\u9001\u77ed\u4fe1");
        Play.press(Play.SOFT_RIGHT);
        assertEquals(14, GameState.party[0].roleId);
        MenuJobs.close();
    }

    /**
     * The evolution menu of script command 59 (scene 86, node 8 at (288, 64)): monster 44 is in
     * its final form; monster 29 with potential 20 and the three items evolves into 30 and the game
     * is saved.
     */
    public static void successFromEvolutionMenu() throws Exception {
        MenuJobs.inScene();
        GameState.maxLevel = 100;
        while (GameMain.scene.playerNode.posX < 282) {
            Play.hold(Play.RIGHT, 80);
        }
        Play.press(Play.UP);
        Play.press(Play.FIRE);
        Play.waitFor("\u8981\u8fdb\u5316\u54ea\u53ea\u5ba0\u7269\uff1f");
        Play.press(Play.DOWN);
        Play.press(Play.FIRE);
        Play.waitFor("\u8fd9\u53ea\u602a\u517d\u5df2\u7ecf\u662f\u6700\u7ec8\u5f62");
        Play.press(Play.FIRE);
        Actor pet = GameState.party[2];
        pet.tier = 20;
        GameState.addItemCount(45, 1);
        GameState.addItemCount(46, 1);
        GameState.addItemCount(47, 1);
        Play.waitFor("\u8981\u8fdb\u5316\u54ea\u53ea\u5ba0\u7269\uff1f");
        Play.press(Play.DOWN, 2);
        Play.press(Play.FIRE);
        Play.press(Play.FIRE);
        MenuJobs.drawn(Play.waitFor("\u602a\u517d29\u8fdb\u5316\u4e3a\u602a\u517d30"), "\u6f5c\u529b:20(20)");
        Play.press(Play.FIRE);
        Play.waitFor("\u8fdb\u5316\u6210\u529f\uff01");
        Play.press(Play.FIRE);
        assertEquals(30, pet.roleId);
        assertEquals(0, GameState.getItemCount(45) + GameState.getItemCount(46) + GameState.getItemCount(47));
        RecordStore store = RecordStore.openRecordStore("Save43", false);
        assertEquals(2, store.getNumRecords());
        store.closeRecordStore();
        MenuJobs.close();
    }
}
