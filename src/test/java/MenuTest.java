/*
 * Steps through the main menu and its Help, About and Settings screens, checking GameScreen's
 * state, menu index and page fields after each press. Every test ends with the main menu current,
 * so they can run in any order. The Settings test also reads record store A to see what was
 * stored.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 2 to 5: the main menu, Help, About and Settings; each test starts and ends in the main menu. */
public class MenuTest
{
	@BeforeClass
	public static void start()
	{
		Phone.startToMenu(true);
	}

	@Test
	public void leftAndRightStepThroughTheItemsWithoutContinue()
	{
		// Without a save, Continue at index 0 is skipped, so the menu starts at New game (1) and
		// wraps between 1 and 5.
		assertEquals(1, GameScreen.menuIndex);
		Phone.press(Phone.RIGHT, 4);
		assertEquals(5, GameScreen.menuIndex);
		Phone.press(Phone.RIGHT);
		assertEquals(1, GameScreen.menuIndex);
		Phone.press(Phone.LEFT);
		assertEquals(5, GameScreen.menuIndex);
		// This press wraps from 5 back to 1, so later tests start on New game.
		Phone.press(Phone.RIGHT);
		assertEquals(3, GameScreen.state);
	}

	@Test
	public void helpTurnsItsPagesAndGoesBack()
	{
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		assertEquals(0x0b, GameScreen.state);
		assertEquals(2, GameScreen.pageCount);
		// Two presses on the two-page text stop at the last page, index 1, rather than wrapping.
		Phone.press(Phone.DOWN, 2);
		assertEquals(1, GameScreen.pageIndex);
		Phone.press(Phone.UP);
		assertEquals(0, GameScreen.pageIndex);
		Phone.press(Phone.FIRE);
		assertEquals(3, GameScreen.state);
	}

	@Test
	public void aboutShowsTheCreditsAndGoesBack()
	{
		Phone.press(Phone.RIGHT, 2);
		Phone.press(Phone.FIRE);
		assertEquals(0x0c, GameScreen.state);
		assertEquals("Developed by", GameScreen.textLines.elementAt(5));
		assertEquals(1, GameScreen.pageCount);
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(3, GameScreen.state);
	}

	@Test
	public void settingsStoreWithSoftRightAndDropWithSoftLeft()
	{
		// Two steps left from New game, by way of 5, reach Settings at index 4.
		Phone.press(Phone.LEFT, 2);
		Phone.press(Phone.FIRE);
		assertEquals(8, GameScreen.state);
		Phone.press(Phone.RIGHT);
		assertFalse(GameScreen.soundOn);
		Phone.press(Phone.FIRE);
		assertTrue(GameScreen.soundOn);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.RIGHT);
		// One step right raised the volume by 5, from 40 to 45.
		assertEquals(45, GameScreen.volume);
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(3, GameScreen.state);
		assertArrayEquals(new byte[] {1, 45}, Phone.record("A"));

		Phone.press(Phone.LEFT, 2);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.LEFT, 2);
		Phone.press(Phone.UP);
		Phone.press(Phone.LEFT);
		assertFalse(GameScreen.soundOn);
		assertEquals(35, GameScreen.volume);
		// Soft left drops the changes not yet stored and brings back the stored values; the record
		// is left as it was.
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(3, GameScreen.state);
		assertTrue(GameScreen.soundOn);
		assertEquals(45, GameScreen.volume);
		assertArrayEquals(new byte[] {1, 45}, Phone.record("A"));
	}
}
