/*
 * Plays the last level at double speed, using a bridge and then a rope, until it is cleared. Fire
 * then shows the ending and deletes record store B. Leaving the ending lands in a main menu
 * without Continue.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Job 15: clearing the last level removes the saves and shows the ending, then the main menu. */
public class EndTest
{
	@Test
	public void clearingTheLastLevelShowsTheEndingAndDropsContinue()
	{
		Phone.startToMenu(false);
		Phone.level(23);
		assertNotNull(Phone.record("B"));
		Phone.give(Phone.squirrel("a squirrel before the gap", s -> GameScreen.posY[s] == 99 && GameScreen.facing[s] == 1
			&& GameScreen.posX[s] < 60), '2');
		Phone.press('*');
		Phone.give(Phone.squirrel("a squirrel at the ledge", s -> GameScreen.posY[s] == 99 && GameScreen.facing[s] == 1
			&& GameScreen.posX[s] >= 120 && GameScreen.posX[s] < 200), '1');
		Phone.waitFor("the last level to be cleared", () -> GameScreen.state == 6, 60000);
		assertEquals(24, GameScreen.levelIndex);
		Phone.press(Phone.FIRE);
		assertEquals(0x0f, GameScreen.state);
		assertNull(Phone.record("B"));
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(3, GameScreen.state);
		assertFalse(GameScreen.hasSave);
		// Without a save, the main menu's first item is index 1, as on a fresh start.
		assertEquals(1, GameScreen.menuIndex);
	}
}
