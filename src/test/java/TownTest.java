/*
 * Each test passes the class name TownJobs and one job name to Emulator.run. Any check is made
 * inside that job. Each test declares Throwable, so anything the call throws fails that test.
 */
import org.junit.Test;

/** Job 7: the town services of scene 86 (TownJobs runs them inside MicroEmulator). */
public class TownTest {
    @Test
    public void depot() throws Throwable {
        Emulator.run("TownJobs", "depot");
    }

    /**
     * Job names are plain strings, so the compiler cannot check them against the methods of
     * TownJobs, and a renamed job is caught only when the test runs.
     */
    @Test
    public void depotViewAfterEmptySlot() throws Throwable {
        Emulator.run("TownJobs", "depotViewAfterEmptySlot");
    }

    @Test
    public void itemShop() throws Throwable {
        Emulator.run("TownJobs", "itemShop");
    }

    @Test
    public void petShop() throws Throwable {
        Emulator.run("TownJobs", "petShop");
    }

    @Test
    public void recruit() throws Throwable {
        Emulator.run("TownJobs", "recruit");
    }

    @Test
    public void inn() throws Throwable {
        Emulator.run("TownJobs", "inn");
    }

    @Test
    public void feeGate() throws Throwable {
        Emulator.run("TownJobs", "feeGate");
    }

    @Test
    public void handIn() throws Throwable {
        Emulator.run("TownJobs", "handIn");
    }

    @Test
    public void heroName() throws Throwable {
        Emulator.run("TownJobs", "heroName");
    }

    @Test
    public void tavernBoard() throws Throwable {
        Emulator.run("TownJobs", "tavernBoard");
    }

    @Test
    public void fittingRoom() throws Throwable {
        Emulator.run("TownJobs", "fittingRoom");
    }

    @Test
    public void dailyChest() throws Throwable {
        Emulator.run("TownJobs", "dailyChest");
    }
}
