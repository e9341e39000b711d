import org.junit.Test;

public class LaunchTest {
    @Test
    public void logosMusicQuestionAndMainMenu() throws Throwable {
        Emulator.run("LaunchJobs", "logosMusicQuestionAndMainMenu");
    }
}
