/*
 * Runs both parliament jobs through Emulator.run; each restarts the shared game at scene 86
 * through ParliamentJobs.newGame.
 */
import org.junit.Test;

public class ParliamentTest {
    @Test
    public void topicPassesByVoteAndGivesItsReward() throws Throwable {
        Emulator.run("ParliamentJobs", "topicPassesByVoteAndGivesItsReward");
    }

    @Test
    public void failedVoteIsPassedByPersuadingBattle() throws Throwable {
        Emulator.run("ParliamentJobs", "failedVoteIsPassedByPersuadingBattle");
    }
}
