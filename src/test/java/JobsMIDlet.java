import javax.microedition.lcdui.Display;

/**
 * The MIDlet the tests start in MicroEmulator. The trial check in GameMIDlet.startApp stays in
 * force, so the tests begin behind it: this does what startApp does after the check, and the jobs
 * start the game thread or enter a scene themselves (Play).
 */
public class JobsMIDlet extends GameMIDlet {
    public void startApp() {
        if (game == null) {
            game = GameMain.getInstance();
            display = Display.getDisplay(this);
            display.setCurrent(GameMain.getCanvas());
            try {
                Play.recordScreen();
            } catch (Exception e) {
                throw new RuntimeException(e.toString());
            }
        }
    }
}
