/*
 * Runs the three save and load jobs; each starts a new game at scene 86 and deletes every record
 * store first.
 */
import org.junit.Test;

public class SaveTest {
    @Test
    public void savedGameIsRestoredInPlace() throws Throwable {
        Emulator.run("SaveJobs", "savedGameIsRestoredInPlace");
    }

    @Test
    public void loadWithoutSaveSaysNoSave() throws Throwable {
        Emulator.run("SaveJobs", "loadWithoutSaveSaysNoSave");
    }

    @Test
    public void loadWithOnlySettingsSaysNoSave() throws Throwable {
        Emulator.run("SaveJobs", "loadWithOnlySettingsSaysNoSave");
    }
}
