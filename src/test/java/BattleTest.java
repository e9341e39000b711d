/*
 * Wraps the BattleJobs cases as JUnit tests, each passing its class and method name to
 * Emulator.run. The letter prefixes fix their order under NAME_ASCENDING, since each case goes on
 * from the game state the one before it left.
 */
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 4: battles in scene 86. The cases play on in one game, in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
    @Test
    public void a_encounterWonByAttack() throws Throwable {
        Emulator.run("BattleJobs", "encounterWonByAttack");
    }

    @Test
    public void b_skillsCheckMpAndHp() throws Throwable {
        Emulator.run("BattleJobs", "skillsCheckMpAndHp");
    }

    @Test
    public void c_itemsBoughtAndUsed() throws Throwable {
        Emulator.run("BattleJobs", "itemsBoughtAndUsed");
    }

    @Test
    public void d_captureAndSwapFallen() throws Throwable {
        Emulator.run("BattleJobs", "captureAndSwapFallen");
    }

    @Test
    public void e_scriptedBattleWithoutCapture() throws Throwable {
        Emulator.run("BattleJobs", "scriptedBattleWithoutCapture");
    }

    @Test
    public void f_escape() throws Throwable {
        Emulator.run("BattleJobs", "escape");
    }

    /**
     * The fa_, fb_ and fc_ prefixes sort after f_ and before g_, so these three run between the
     * escape case and the defeat case.
     */
    @Test
    public void fa_drainHealsTheAttacker() throws Throwable {
        Emulator.run("BattleJobs", "drainHealsTheAttacker");
    }

    @Test
    public void fb_attackTurnsToSlotZero() throws Throwable {
        Emulator.run("BattleJobs", "attackTurnsToSlotZero");
    }

    @Test
    public void fc_fadedEnemiesReleased() throws Throwable {
        Emulator.run("BattleJobs", "fadedEnemiesReleased");
    }

    @Test
    public void g_defeatRevivesOrGoesToRestStop() throws Throwable {
        Emulator.run("BattleJobs", "defeatRevivesOrGoesToRestStop");
    }

    /**
     * Runs last, after the defeat case has moved the game to scene 2; it builds its own actors and
     * does not call ready().
     */
    @Test
    public void h_skills64And65() throws Throwable {
        Emulator.run("BattleJobs", "skills64And65");
    }
}
