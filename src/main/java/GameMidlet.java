import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the phone starts: it creates the game canvas, shows it, and ends the suite when
 * the main menu's Exit calls quit.
 */
public final class GameMidlet extends MIDlet
{
	public static GameMidlet midlet;

	private GameScreen screen = null;

	protected void startApp()
	{
		// startApp runs again after each pause; only the first call builds the screen, so resuming
		// shows the same game.
		if (screen == null)
		{
			midlet = this;
			screen = new GameScreen();
			// A plain screen is shown first: GameScreen.showNotify calls serviceRepaints, which
			// needs a current Displayable, and the host notifies the first one before it has any.
			Display.getDisplay(this).setCurrent(new Form(""));
		}
		Display.getDisplay(this).setCurrent(screen);
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
		screen.stopMusic();
	}

	public static void quit()
	{
		// notifyDestroyed does not call destroyApp, so quit calls it first to stop the music.
		midlet.destroyApp(true);
		midlet.notifyDestroyed();
	}
}
