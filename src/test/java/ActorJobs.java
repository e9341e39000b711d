import static org.junit.Assert.assertTrue;

/** Run inside MicroEmulator (the game's tables load through it): single actors, no scene. */
public class ActorJobs {
    /** A level-up from gainExp raises the stats. */
    public static void levelUpRaisesStats() {
        Actor a = new Actor(3, 1);
        int maxHp = a.maxHp;
        assertTrue(a.gainExp(ItemData.getChance(1)) > 0);
        assertTrue(a.maxHp + " after " + maxHp, a.maxHp > maxHp);
    }

    /** An enemy's single heal (skill 4: kind 3, one ally) goes to its wounded ally. */
    public static void healGoesToWoundedAlly() {
        Actor healer = new Actor(3, 5), well = new Actor(4, 5), hurt = new Actor(5, 5), foe = new Actor(6, 5);
        healer.camp = well.camp = hurt.camp = 1;
        healer.skillIds = new int[] {4};
        healer.mp = 100;
        hurt.hp = hurt.maxHp / 10;
        for (int i = 0; i < 50 && healer.actionState.skillId != 4; i++) {
            healer.chooseAction(new Actor[] {healer, well, hurt, foe});
        }
        assertTrue(healer.actionState.skillId == 4 && healer.actionState.targets[0] == hurt);
    }
}
