import static org.junit.Assert.assertTrue;

/** Job 1, run inside MicroEmulator: the launch behind the trial check. */
public class LaunchJobs {
    public static void logosMusicQuestionAndMainMenu() {
        Play.startGame();
        Play.waitFor("\u662f\u5426\u5f00\u542f\u97f3\u4e50");
        Play.press(Play.FIRE);
        String menu = Play.waitFor("\u5f00\u59cb\u6e38\u620f");
        assertTrue(menu, menu.indexOf("\u662f\u5426\u5f00\u542f\u97f3\u4e50") >= 0);
    }
}
