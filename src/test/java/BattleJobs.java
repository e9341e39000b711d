import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Iterator;

/**
 * Job 4, run inside MicroEmulator: random encounters and the scripted battle of scene 86. The
 * cases run in name order in one game: the first person gives the party, walking meets the
 * scene's stage table, and each case ends back on the map.
 */
public class BattleJobs {
    private static boolean started;

    /** Scene 86 with the party the first person gives (scene 0's three monsters). */
    static void ready() {
        if (!started) {
            started = true;
            Play.startScene(86);
            Play.waitFor("\u83dc\u5355");
            GameState.maxLevel = 1000;
            Play.press(Play.FIRE);
            Play.waitFor("\u4f60\u7684\u961f\u4f0d\u91cc\u6709\u4e86\u602a\u517d\u3002");
            Play.press(Play.FIRE);
        }
        GameState.maxLevel = 1000;
        if (at("startBattle")) {
            finish();
        }
        backOnMap();
    }

    /** Walks right and left until the next cell change starts a battle, then puts the cursor on the party. */
    static String encounter() {
        ready();
        GameState.maxLevel = 1;
        StringBuffer seen = new StringBuffer();
        for (int i = 0; i < 10 && !at("selectCommands"); i++) {
            Play.hold(i % 2 == 0 ? Play.RIGHT : Play.LEFT, 600);
            seen.append(Screen.drawn());
        }
        for (int i = 0; i < 20 && !(at("selectCommands") && at("selectTarget")); i++) {
            Play.sleep(200);
        }
        assertTrue("no battle", at("selectCommands"));
        for (int i = 0; i < 3; i++) {
            seen.append(Play.watch(500));
            if (popupUnit().camp != 0) {
                Play.press(Play.RIGHT);
            }
        }
        GameState.maxLevel = 1000;
        return seen.toString();
    }

    /** The game thread's stack holds the given method. */
    static boolean at(String method) {
        Iterator it = Thread.getAllStackTraces().values().iterator();
        while (it.hasNext()) {
            StackTraceElement[] st = (StackTraceElement[]) it.next();
            boolean game = false;
            boolean found = false;
            for (int i = 0; i < st.length; i++) {
                game |= st[i].getClassName().equals("Play$1");
                found |= st[i].getMethodName().equals(method);
            }
            if (game) {
                return found;
            }
        }
        return false;
    }

    static String stack() {
        Iterator it = Thread.getAllStackTraces().values().iterator();
        while (it.hasNext()) {
            StackTraceElement[] st = (StackTraceElement[]) it.next();
            String t = "";
            for (int i = 0; i < st.length; i++) t += "\n  " + st[i];
            if (t.indexOf("Play$1") >= 0) return t;
        }
        return "";
    }

    static Object field(String name) {
        try {
            Field f = BattleManager.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(BattleManager.getInstance());
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }

    static Actor[] battlers() {
        return (Actor[]) field("battlers");
    }

    /** The unit whose popup the cursor shows. */
    static Actor popupUnit() {
        Actor[] units = (Actor[]) field("popupUnits");
        boolean[] active = (boolean[]) field("popupActive");
        for (int i = 0; i < units.length; i++) {
            if (active[i] && units[i] != null) {
                return units[i];
            }
        }
        return null;
    }

    /** Presses a key and returns what was drawn from the press on, over ms more. */
    static String press(int key, int ms) {
        Screen.drawn();
        Play.press(key);
        Play.sleep(ms);
        return Screen.drawn();
    }

    /**
     * Plays the battle to its end: units left without a command act on their own, messages are
     * closed, a joining monster keeps its name. Returns all drawn meanwhile.
     */
    static String finish() {
        StringBuffer seen = new StringBuffer();
        for (long end = System.currentTimeMillis() + 90000; System.currentTimeMillis() < end && at("startBattle");) {
            if (at("moveWaitingToStorage")) {
                if (at("selectFromListOptions")) {
                    Play.press(Play.DOWN);
                    seen.append(press(Play.FIRE, 300));
                } else if (at("showMessage")) {
                    seen.append(press(Play.FIRE, 300));
                }
            } else if (at("chooseCommand")) {
                seen.append(press(Play.SOFT_RIGHT, 300));
            } else if (at("selectTarget") && at("selectCommands")) {
                seen.append(press(Play.SOFT_RIGHT, 300));
            } else if ((at("showMessage") || at("showChoiceMenuOpts")) && !at("moveWaitingToStorage")) {
                seen.append(press(Play.FIRE, 300));
            } else {
                seen.append(Play.watch(300));
            }
        }
        assertTrue(seen + stack(), !at("startBattle"));
        return seen + backOnMap();
    }

    /** Closes dialogs (achievements and the like) until the map shows its menu label. */
    static String backOnMap() {
        StringBuffer seen = new StringBuffer();
        for (int i = 0; i < 30 && !Play.shows(seen.toString(), "\u83dc\u5355"); i++) {
            String s = Play.watch(500);
            if (s.length() > 0 && !Play.shows(s, "\u83dc\u5355")) {
                Play.press(Play.FIRE);
            }
            seen.append(s);
        }
        return seen + Play.waitFor("\u83dc\u5355");
    }

    /** The job: a random encounter fought with 攻, won, with experience and a level-up. */
    public static void encounterWonByAttack() {
        ready();
        Actor first = GameState.party[0];
        first.level = 1;
        first.recalcAllStats();
        first.hp = first.maxHp;
        first.expProgress = ItemData.getChance(1) - 1;
        long defeated = GameState.counter;
        encounter();
        assertTrue(Play.shows(press(Play.FIRE, 300), "\u653b"));
        assertTrue(Play.shows(press(Play.FIRE, 300), "\u666e\u901a\u653b\u51fb"));
        Actor target = popupUnit();
        assertEquals(1, target.camp);
        Play.press(Play.FIRE);
        assertTrue(target.hp > 0);
        String s = press(Play.SOFT_RIGHT, 300);
        assertTrue(s, Play.shows(s, "\u6ca1\u6709\u8bbe\u7f6e\u7684\u602a\u7269"));
        s = finish();
        assertTrue(s, Play.shows(s, "\u6218\u6597\u80dc\u5229\uff01"));
        assertTrue(s, Play.shows(s, "\u7ecf\u9a8c +"));
        assertTrue(s, Play.shows(s, "\u602a\u517d14\u5347\u7ea7\u4e86\uff01"));
        assertTrue(target.hp <= 0);
        assertEquals(2, first.level);
        assertTrue(GameState.counter > defeated);
        first.level = 99;
        first.recalcAllStats();
        first.hp = first.maxHp;
    }

    /** 技: a skill needs its mp and hp ("你的魔法不足…", "你的生命不足…"); with enough mp it is chosen. */
    public static void skillsCheckMpAndHp() {
        ready();
        Actor first = GameState.party[GameState.battleSlots[0]];
        Actor third = GameState.party[GameState.battleSlots[2]];
        first.mp = 8;
        third.hp = 9;
        encounter();
        Play.press(Play.FIRE);
        Play.press(Play.RIGHT);
        String s = press(Play.FIRE, 300);
        assertTrue(s, Play.shows(s, "\u6280\u80fd14|\u6280\u80fd13|\u6280\u80fd12"));
        s = press(Play.FIRE, 300);
        assertTrue(s, Play.shows(s, "\u4f60\u7684\u9b54\u6cd5\u4e0d\u8db3"));
        Play.press(Play.FIRE);
        first.mp = 9;
        Play.press(Play.FIRE);
        Play.press(Play.FIRE);
        assertTrue(first.acted);
        assertEquals(1, first.actionState.kind);
        assertEquals(14, first.actionState.skillId);
        Play.press(Play.DOWN);
        Play.press(Play.FIRE);
        Play.press(Play.RIGHT);
        Play.press(Play.FIRE);
        s = press(Play.FIRE, 300);
        assertTrue(s, Play.shows(s, "\u4f60\u7684\u751f\u547d\u4e0d\u8db3"));
        Play.press(Play.FIRE);
        Play.press(Play.SOFT_RIGHT);
        finish();
        first.mp = first.maxMp;
        third.hp = third.maxHp;
    }

    /** 道: buying in battle without the money ("您的钱不够了。", then the SMS offer fails); with it, the potion heals. */
    public static void itemsBoughtAndUsed() {
        ready();
        Actor first = GameState.party[GameState.battleSlots[0]];
        first.hp = 1;
        int owned = GameState.getMonstersByType(1).length;
        int potions = GameState.getItemCount(45);
        GameState.addGold(-GameState.getGold());
        encounter();
        Play.press(Play.FIRE);
        Play.press(Play.RIGHT, 2);
        String s = press(Play.FIRE, 300);
        assertTrue(s, Play.shows(s, "\u4e70 \u836f\u6c341 100"));
        Play.press(Play.DOWN, owned);
        s = press(Play.FIRE, 300);
        assertTrue(s, Play.shows(s, "\u60a8\u7684\u94b1\u4e0d\u591f\u4e86\u3002"));
        s = press(Play.FIRE, 300);
        assertTrue(s, Play.shows(s, "\u8d2d\u4e70\u91d1\u5e015000"));
        s = press(Play.FIRE, 300);
        assertTrue(s, Play.shows(s, "\u77ed\u4fe1\u53d1\u9001\u5931\u8d25\uff01"));
        Play.press(Play.FIRE);
        assertEquals(0, GameState.getGold());
        assertEquals(potions, GameState.getItemCount(45));
        GameState.addGold(100);
        Play.press(Play.FIRE);
        Play.press(Play.DOWN, owned);
        s = press(Play.FIRE, 300);
        assertTrue(s, Play.shows(s, "\u4f60\u82b1\u4e86100\u91d1\u94b1"));
        Play.press(Play.FIRE);
        Play.press(Play.FIRE);
        assertTrue(first.acted);
        assertEquals(0, GameState.getGold());
        assertEquals(potions + 1, GameState.getItemCount(45));
        finish();
        assertTrue(first.hp > 1);
    }

    /**
     * A fallen monster: with no other living monster "你没有可以上替换的怪兽了。"; capture with item
     * 54; the captured monster joins after the win and, in the next battle, takes the fallen one's place.
     */
    public static void captureAndSwapFallen() {
        ready();
        GameState.addItemCount(54, 1);
        GameState.party[GameState.battleSlots[0]].hp = 0;
        encounter();
        for (int i = 0; i < 3 && popupUnit().hp > 0; i++) {
            Play.press(Play.UP);
        }
        Play.press(Play.FIRE);
        String s = press(Play.FIRE, 300);
        assertTrue(s, Play.shows(s, "\u4f60\u6ca1\u6709\u53ef\u4ee5\u4e0a\u66ff\u6362\u7684"));
        Play.press(Play.FIRE);
        Play.press(Play.DOWN, 2);
        Play.press(Play.FIRE);
        Play.press(Play.RIGHT, 2);
        Play.press(Play.FIRE);
        int[] items = GameState.getMonstersByType(1);
        for (int i = 0; items[i] != 54; i++) {
            Play.press(Play.DOWN);
        }
        Play.press(Play.FIRE);
        Actor wild = popupUnit();
        Play.press(Play.FIRE);
        s = finish();
        assertTrue(s, Play.shows(s, "\u6210\u529f\u7684\u6355\u6349\u5230\u4e86" + wild.name));
        assertTrue(s, Play.shows(s, wild.name + "\u52a0\u5165\u961f\u4f0d"));
        assertTrue(GameState.party[3] == wild);
        Actor fallen = GameState.party[GameState.battleSlots[0]];
        fallen.hp = 0;
        encounter();
        for (int i = 0; i < 3 && popupUnit() != fallen; i++) {
            Play.press(Play.UP);
        }
        Play.press(Play.FIRE);
        Play.press(Play.FIRE);
        s = press(Play.FIRE, 300);
        assertTrue(s, battlers()[0] == wild);
        assertEquals(3, GameState.battleSlots[0]);
        finish();
        fallen.hp = fallen.maxHp;
    }

    /** The scripted battle (command 56): four commands, no capture ("本次战斗无法捕捉怪兽。"), result in stats[12]. */
    public static void scriptedBattleWithoutCapture() {
        ready();
        GameState.addItemCount(54, 1);
        BitmapFont player = GameMain.scene.playerNode;
        player.posX = 192;
        player.posY = 90;
        Play.press(Play.UP);
        Play.press(Play.FIRE);
        for (int i = 0; i < 50 && !(at("selectCommands") && at("selectTarget")); i++) {
            Play.sleep(200);
        }
        Play.sleep(500);
        assertEquals(29, battlers()[3].roleId);
        Play.press(Play.FIRE);
        String s = press(Play.LEFT, 300);
        assertTrue(s, Play.shows(s, "\u9632") && !Play.shows(s, "\u9003"));
        Play.press(Play.LEFT);
        Play.press(Play.FIRE);
        int[] items = GameState.getMonstersByType(1);
        for (int i = 0; items[i] != 54; i++) {
            Play.press(Play.DOWN);
        }
        s = press(Play.FIRE, 300);
        assertTrue(s, Play.shows(s, "\u672c\u6b21\u6218\u6597\u65e0\u6cd5\u6355\u6349\u602a\u517d"));
        Play.press(Play.FIRE);
        s = finish();
        assertTrue(s, Play.shows(s, "\u6218\u6597\u80dc\u5229\uff01"));
        assertEquals(1, GameMain.stats[12]);
    }

    /** 逃: every unit tries to flee (50% each) until the battle ends without a win. */
    public static void escape() {
        ready();
        long defeated = GameState.counter;
        encounter();
        StringBuffer seen = new StringBuffer();
        for (long end = System.currentTimeMillis() + 90000; System.currentTimeMillis() < end && at("startBattle");) {
            if (at("chooseCommand")) {
                Play.press(Play.LEFT);
                seen.append(press(Play.FIRE, 300));
            } else if (at("selectTarget") && at("selectCommands")) {
                seen.append(press(popupUnit().camp == 0 ? Play.FIRE : Play.RIGHT, 300));
            } else if (at("showMessage") || at("showChoiceMenuOpts")) {
                seen.append(press(Play.FIRE, 300));
            } else {
                seen.append(Play.watch(300));
            }
        }
        String s = seen + backOnMap();
        assertTrue(s, Play.shows(s, "\u9003"));
        assertTrue(s, !Play.shows(s, "\u6218\u6597\u80dc\u5229"));
        assertEquals(defeated, GameState.counter);
    }

    /**
     * Defeat: the revive offer (5000 gold) revives in place when paid; without the gold, the SMS
     * offer fails ("短信发送失败！") and the party walks to the rest stop (scene 2) with 1 hp.
     */
    public static void defeatRevivesOrGoesToRestStop() {
        ready();
        GameState.addGold(5000 - GameState.getGold());
        weaken();
        encounter();
        String s = finish2();
        assertTrue(s, Play.shows(s, "\u6218\u6597\u5931\u8d25\uff01"));
        assertEquals(0, GameState.getGold());
        assertEquals(86, GameMain.sceneId);
        Actor first = GameState.party[GameState.battleSlots[0]];
        assertEquals(first.maxHp, first.hp);
        // after four paid revivals the revival is free, and it fills hp too
        GameState.rebirths = 4;
        weaken();
        encounter();
        s = finish2();
        assertTrue(s, Play.shows(s, "\u6625\u54e5\u4fe1\u5f92"));
        assertEquals(first.maxHp, first.hp);
        GameState.rebirths = 1;
        weaken();
        encounter();
        s = finish2();
        assertTrue(s, Play.shows(s, "\u77ed\u4fe1\u53d1\u9001\u5931\u8d25\uff01"));
        for (int i = 0; i < 50 && GameMain.sceneId != 2; i++) {
            Play.sleep(200);
        }
        assertEquals(2, GameMain.sceneId);
        assertEquals(1, first.hp);
    }

    /** Ability 66 of the attacker heals it by a fifth of its basic attack's damage. */
    public static void drainHealsTheAttacker() throws Exception {
        Actor a = new Actor(3, 50), d = new Actor(4, 1);
        d.camp = 1;
        d.evadeChance = 0;
        a.learnSkill(66);
        a.hp = 1;
        a.actionState.reset();
        a.actionState.kind = 0;
        a.actionState.targets[0] = d;
        BattleManager b = BattleManager.getInstance();
        Method reset = BattleManager.class.getDeclaredMethod("resetActions", new Class[0]);
        Method m = BattleManager.class.getDeclaredMethod("performAttack", new Class[] {Actor.class});
        reset.setAccessible(true);
        m.setAccessible(true);
        reset.invoke(b, new Object[0]);
        m.invoke(b, new Object[] {a});
        reset.invoke(b, new Object[0]);
        assertTrue("hp " + a.hp, a.hp > 1);
    }

    /** An enemy's attack whose target has fallen turns to the first living unit, also in slot 0. */
    public static void attackTurnsToSlotZero() throws Exception {
        ready();
        encounter();
        Actor[] units = battlers();
        units[0].hp = units[0].maxHp;
        Actor enemy = units[3] != null ? units[3] : units[4] != null ? units[4] : units[5];
        int hp = units[2].hp;
        units[2].hp = 0;
        enemy.actionState.reset();
        enemy.actionState.kind = 0;
        enemy.actionState.targets[0] = units[2];
        Method m = BattleManager.class.getDeclaredMethod("validateTargets", new Class[] {Actor.class});
        m.setAccessible(true);
        m.invoke(BattleManager.getInstance(), new Object[] {enemy});
        units[2].hp = hp;
        assertTrue(enemy.actionState.targets[0] == units[0]);
        finish();
    }

    /** Enemies that fade out (overkilled) have their sprites released after the battle, also past six. */
    public static void fadedEnemiesReleased() {
        for (int n = 0, faded = 0; n < 6 && faded < 7; n++) {
            encounter();
            Actor[] units = (Actor[]) battlers().clone();
            for (int i = 0; i < 3; i++) {
                if (units[i] != null) {
                    units[i].attack = units[i].magicAttack = 100000; // every enemy falls overkilled
                }
            }
            finish();
            for (int i = 0; i < units.length; i++) {
                if (units[i] != null && units[i].camp == 0) {
                    units[i].recalcAllStats();
                }
            }
            for (int i = 0; i < units.length; i++) {
                if (units[i] != null && units[i].camp == 1) {
                    faded += units[i].overkilled ? 1 : 0;
                    assertNull("battle " + n + ", faded " + faded, units[i].sprite);
                }
            }
        }
    }

    /** Skill 64 spends the target's effect 14 for bonus damage; skill 65 gives it effect 16. */
    public static void skills64And65() throws Exception {
        Actor a = new Actor(3, 50), d = new Actor(4, 50);
        d.camp = 1;
        BattleManager b = BattleManager.getInstance();
        Method m = BattleManager.class.getDeclaredMethod("computeSkillDamage", new Class[] {int.class, Actor.class, Actor.class});
        m.setAccessible(true);
        StatusEffect.addEffect(14, a, d, b);
        m.invoke(b, new Object[] {new Integer(64), a, d});
        assertNull(StatusEffect.findEffect(d, 14));
        m.invoke(b, new Object[] {new Integer(65), a, d});
        assertNotNull(StatusEffect.findEffect(d, 16));
        StatusEffect.removeEffect(16, d);
    }

    /** The party can't hurt and dies at the first hit. */
    static void weaken() {
        for (int i = 0; i < 3; i++) {
            if (GameState.battleSlots[i] >= 0) {
                Actor a = GameState.party[GameState.battleSlots[i]];
                a.hp = 1;
                a.mp = 0;
                a.attack = 0;
                a.magicAttack = 0;
                a.defense = 0;
                a.magicDefense = 0;
                a.evadeChance = 0;
            }
        }
    }

    /** Plays a lost battle to its end, answering yes to the revive and SMS offers. */
    static String finish2() {
        StringBuffer seen = new StringBuffer();
        for (long end = System.currentTimeMillis() + 90000; System.currentTimeMillis() < end && at("updateEncounter");) {
            if (at("selectTarget") && at("selectCommands")) {
                seen.append(press(Play.SOFT_RIGHT, 300));
            } else if (at("chooseCommand")) {
                seen.append(press(Play.SOFT_RIGHT, 300));
            } else if (at("showMessage") || at("showChoiceMenuOpts") || at("showConfirmBox")) {
                seen.append(press(Play.FIRE, 300));
            } else {
                seen.append(Play.watch(300));
            }
        }
        return seen.toString();
    }
}
