/*
 * Each JUnit test runs the same-named EvolutionJobs method inside the shared emulator, so failures
 * thrown by that job surface here.
 */
import org.junit.Test;

public class EvolutionTest {
    @Test
    public void unmetFromAttributes() throws Throwable {
        Emulator.run("EvolutionJobs", "unmetFromAttributes");
    }

    @Test
    public void successFromEvolutionMenu() throws Throwable {
        Emulator.run("EvolutionJobs", "successFromEvolutionMenu");
    }
}
