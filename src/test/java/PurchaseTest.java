/*
 * Runs the unpaid and paid SMS purchase jobs; each first deletes every record store, so neither
 * sees another's save.
 */
import org.junit.Test;

public class PurchaseTest {
    @Test
    public void unpaidSmsGrantsNothing() throws Throwable {
        Emulator.run("PurchaseJobs", "unpaidSmsGrantsNothing");
    }

    @Test
    public void paidSmsGrantsGoldAndSavesSettings() throws Throwable {
        Emulator.run("PurchaseJobs", "paidSmsGrantsGoldAndSavesSettings");
    }
}
