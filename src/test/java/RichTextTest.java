/*
 * Runs both RichText layout jobs by name; each reads the laid-out segments from RichText's private
 * pages field.
 */
import org.junit.Test;

public class RichTextTest {
    @Test
    public void longTextLaysOut() throws Throwable {
        Emulator.run("RichTextJobs", "longTextLaysOut");
    }

    @Test
    public void emoteStandsBeforeFollowingText() throws Throwable {
        Emulator.run("RichTextJobs", "emoteStandsBeforeFollowingText");
    }
}
