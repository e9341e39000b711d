import org.junit.Test;

/** Job 3: a scene (scene 86 of a new game). */
public class SceneTest {
    @Test
    public void walkTalkDialogChoiceItemChestCompanion() throws Throwable {
        Emulator.run("SceneJobs", "walkTalkDialogChoiceItemChestCompanion");
    }

    @Test
    public void openedChestStaysEmptyAfterLeavingTheScene() throws Throwable {
        Emulator.run("SceneJobs", "openedChestStaysEmptyAfterLeavingTheScene");
    }
}
