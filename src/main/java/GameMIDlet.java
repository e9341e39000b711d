/*
 * Starts the game on the first startApp whose TrialOnLaunches.expirationOnLaunches check returns
 * false: it creates the GameMain singleton, shows its canvas and runs it on a new thread. Because
 * game stays set afterwards, later startApp calls do nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMIDlet extends MIDlet
{
	public GameMIDlet()
	{
		instance = this;
	}

	public void startApp() throws MIDletStateChangeException
	{
		if (game == null)
		{
			if (TrialOnLaunches.expirationOnLaunches(this))
			{
				return;
			} else {
				TrialOnLaunches.lshjavaCheckedExpiration();
			}

			game = GameMain.getInstance();

			display = Display.getDisplay(this);
			display.setCurrent(GameMain.getCanvas());

			new Thread(game).start();
		}
	}

	public void pauseApp()
	{
	}

	public void destroyApp(boolean unconditional)
	{
		Display.getDisplay(this).setCurrent(null);
        notifyDestroyed();

        game = null;
	}

	public static GameMIDlet	instance;
	public static GameMain		game;
	public static Display		display;
}
