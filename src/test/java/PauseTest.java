/*
 * Opens the pause menu first with soft right and then by making another screen current. Pausing
 * freezes the clock, Continue resumes play, Settings returns to the pause menu, and Restart level
 * reopens the level with a full clock.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Job 13: the pause menu from a soft key or from hiding the game: continue, restart, settings. */
public class PauseTest
{
	@Test
	public void thePauseMenuResumesRestartsAndOpensSettings()
	{
		Phone.startToMenu(false);
		Phone.level(0);
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(4, GameScreen.state);
		assertEquals(0, GameScreen.menuIndex);
		int clock = GameScreen.timeLeft;
		Phone.sleep(300);
		assertEquals(clock, GameScreen.timeLeft);
		Phone.press(Phone.FIRE);
		Phone.assertPlaying(0);

		// A Form made current hides the game, and the pause menu appears without any key press.
		Phone.onGame(() -> Phone.display().setCurrent(new Form("")));
		Phone.waitFor("the pause menu", () -> GameScreen.state == 4);
		Phone.onGame(() -> Phone.display().setCurrent(Phone.screen));
		Phone.press(Phone.RIGHT, 2);
		Phone.press(Phone.FIRE);
		assertEquals(0x13, GameScreen.state);
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(4, GameScreen.state);

		Phone.press(Phone.RIGHT);
		assertEquals(1, GameScreen.menuIndex);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the level prompt", () -> GameScreen.state == 0x0e);
		assertEquals(60000, GameScreen.timeLeft);
	}
}
