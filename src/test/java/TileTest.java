/*
 * Each test passes a TileJobs method name to Emulator.run, which fails the test when that job
 * fails.
 */
import org.junit.Test;

public class TileTest {
    @Test
    public void blinkingLayerShowsForItsVisibleTicks() throws Throwable {
        Emulator.run("TileJobs", "blinkingLayerShowsForItsVisibleTicks");
    }

    @Test
    public void scrolledInEmptyCellShowsNoOldTile() throws Throwable {
        Emulator.run("TileJobs", "scrolledInEmptyCellShowsNoOldTile");
    }
}
