/*
 * Runs each menu job as its own JUnit test: every test hands Emulator.run the class name MenuJobs
 * and one job name.
 */
import org.junit.Test;

public class MenuTest {
    @Test
    public void systemSettings() throws Throwable {
        // The job name is a plain string, so the compiler does not tie it to a method; renaming a
        // job means changing its string here too.
        Emulator.run("MenuJobs", "systemSettings");
    }

    @Test
    public void monsterAttributes() throws Throwable {
        Emulator.run("MenuJobs", "monsterAttributes");
    }

    @Test
    public void runes() throws Throwable {
        Emulator.run("MenuJobs", "runes");
    }

    @Test
    public void formationAndDiscard() throws Throwable {
        Emulator.run("MenuJobs", "formationAndDiscard");
    }

    @Test
    public void itemsAndAchievementPopup() throws Throwable {
        Emulator.run("MenuJobs", "itemsAndAchievementPopup");
    }

    @Test
    public void returnScroll() throws Throwable {
        Emulator.run("MenuJobs", "returnScroll");
    }

    @Test
    public void achievements() throws Throwable {
        Emulator.run("MenuJobs", "achievements");
    }

    @Test
    public void ladder() throws Throwable {
        Emulator.run("MenuJobs", "ladder");
    }

    @Test
    public void quests() throws Throwable {
        Emulator.run("MenuJobs", "quests");
    }

    @Test
    public void encyclopedia() throws Throwable {
        Emulator.run("MenuJobs", "encyclopedia");
    }

    @Test
    public void help() throws Throwable {
        // Each test declares throws Throwable, so whatever Emulator.run throws, assertion failures
        // included, reaches JUnit without being wrapped here.
        Emulator.run("MenuJobs", "help");
    }
}
