/*
 * Runs the two PageJobs deck checks, the long text painted whole and the form's end, by job name.
 */
import org.junit.Test;

/** Decks laid out inside MicroEmulator (PageJobs). */
public class PageLayoutTest {
    @Test
    public void longTextIsShownWhole() throws Throwable {
        Emulator.run("PageJobs", "longTextIsShownWhole");
    }

    @Test
    public void formEndsAtItsClosingTag() throws Throwable {
        Emulator.run("PageJobs", "formEndsAtItsClosingTag");
    }
}
