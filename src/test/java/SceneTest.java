/*
 * Each test hands Emulator.run the class name SceneJobs and one job name, and any failure of that
 * job fails the test. The letter prefixes with NAME_ASCENDING set the run order a to f, so each
 * job meets the game as the jobs before it left it.
 */
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 3: a scene (scene 86 of a new game). The cases play on in one game, in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SceneTest {
    /**
     * Keep the letter prefix when renaming: it alone puts this job ahead of b, which builds on the
     * game this one leaves.
     */
    @Test
    public void a_noBattleBeforeTheParty() throws Throwable {
        Emulator.run("SceneJobs", "noBattleBeforeTheParty");
    }

    @Test
    public void b_walkTalkDialogChoiceItemChestCompanion() throws Throwable {
        Emulator.run("SceneJobs", "walkTalkDialogChoiceItemChestCompanion");
    }

    @Test
    public void c_openedChestStaysEmptyAfterLeavingTheScene() throws Throwable {
        Emulator.run("SceneJobs", "openedChestStaysEmptyAfterLeavingTheScene");
    }

    /**
     * Renaming without keeping the prefix moves this job to another place in the run, and the
     * later jobs then start from a different game.
     */
    @Test
    public void d_flippedPlayerStopsAtTheMapEdge() throws Throwable {
        Emulator.run("SceneJobs", "flippedPlayerStopsAtTheMapEdge");
    }

    @Test
    public void e_manySpawnedNodesAreDrawn() throws Throwable {
        Emulator.run("SceneJobs", "manySpawnedNodesAreDrawn");
    }

    @Test
    public void f_personMovedOntoTheStandingPlayer() throws Throwable {
        Emulator.run("SceneJobs", "personMovedOntoTheStandingPlayer");
    }
}
