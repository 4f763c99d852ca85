/*
 * Measures how far GameScreen.timeLeft falls over a fixed wait before and after '*', then forces
 * the clock near zero and checks that fire after the failure reopens the same level with a full
 * clock. Both tests share one started MIDlet and leave level 1 playing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 10 and 12: '*' runs the clock twice as fast; when it runs out, fire starts the level again. */
public class ClockTest
{
	@BeforeClass
	public static void start()
	{
		Phone.startToMenu(false);
		Phone.level(0);
	}

	private static int drop(long millis)
	{
		int clock = GameScreen.timeLeft;
		Phone.sleep(millis);
		return clock - GameScreen.timeLeft;
	}

	@Test
	public void starDoublesTheSpeed()
	{
		int normal = drop(1500);
		Phone.press('*');
		assertTrue(GameScreen.doubleSpeed);
		int fast = drop(1500);
		// The fast drop must be more than 1.5 times the normal one rather than exactly twice,
		// which leaves room for sleep jitter.
		assertTrue(normal + " then " + fast, fast > normal * 3 / 2);
		Phone.press('*');
		assertTrue(!GameScreen.doubleSpeed);
	}

	@Test
	public void timeUpFailsTheLevelAndFireStartsItAgain()
	{
		Phone.onGame(() -> GameScreen.timeLeft = 200);
		Phone.waitFor("the failure", () -> GameScreen.state == 0x10);
		assertEquals(0, GameScreen.levelIndex);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the level prompt", () -> GameScreen.state == 0x0e);
		assertEquals(0, GameScreen.levelIndex);
		assertEquals(60000, GameScreen.timeLeft);
		Phone.level(0);
	}
}
