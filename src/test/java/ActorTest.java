/*
 * Each JUnit case passes the class and method name of an ActorJobs case to Emulator.run.
 */
import org.junit.Test;

public class ActorTest {
    @Test
    public void levelUpRaisesStats() throws Throwable {
        Emulator.run("ActorJobs", "levelUpRaisesStats");
    }

    @Test
    public void healGoesToWoundedAlly() throws Throwable {
        Emulator.run("ActorJobs", "healGoesToWoundedAlly");
    }
}
