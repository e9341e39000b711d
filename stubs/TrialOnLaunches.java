/*
 * Stand-in for the trial library that GameMIDlet.startApp calls; the real library can't be had.
 * It always reports the trial over, so startApp returns before the game is created.
 */
import javax.microedition.midlet.MIDlet;

public class TrialOnLaunches {
    public static boolean expirationOnLaunches(MIDlet midlet) {
        return true;
    }

    public static void lshjavaCheckedExpiration() {
    }
}
