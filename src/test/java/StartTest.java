import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1: the sound question, the stored choice, the splash with the loading count, the main menu. */
public class StartTest
{
	@Test
	public void soundQuestionLeadsThroughTheSplashToTheMainMenu()
	{
		Phone.start();
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(1, GameScreen.state);
		// Record "A" holds {sound, volume}: sound off, volume 40.
		assertArrayEquals(new byte[] {0, 40}, Phone.record("A"));
		long start = System.currentTimeMillis();
		Phone.waitFor("the splash", () -> GameScreen.state == 0x11);
		// The splash comes at least 2.5 s after the answer.
		assertTrue(System.currentTimeMillis() - start > 2500);
		Phone.waitFor("the main menu", () -> GameScreen.state == 3);
		// The level has loaded by the time the main menu shows.
		assertTrue(GameScreen.levelLoaded && GameScreen.loadProgress > 0);
		assertEquals(1, GameScreen.menuIndex);
	}
}
