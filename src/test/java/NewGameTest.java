/*
 * Starts a new game without sound and checks level 1's grid and open prompt. Record store B is
 * written only once fire starts play. The level text then pages down and up before fire closes it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 7: New game opens level 1 with its prompt and its text; fire starts play and saves. */
public class NewGameTest
{
	@Test
	public void newGameOpensLevelOneWithItsPromptAndPagedText()
	{
		Phone.startToMenu(false);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the level prompt", () -> GameScreen.state == 0x0e);
		assertEquals(0, GameScreen.levelIndex);
		assertEquals(1, GameScreen.gridCells[1][5]);
		assertEquals(3, GameScreen.gridCells[6][4]);
		assertTrue(GameScreen.dialogOpen);
		// Store B does not exist yet, so reaching the prompt alone writes no save.
		assertNull(Phone.record("B"));
		Phone.press(Phone.FIRE);
		assertEquals(5, GameScreen.state);
		assertNotNull(Phone.record("B"));
		assertEquals(2, GameScreen.pageCount);
		Phone.press(Phone.DOWN);
		assertEquals(1, GameScreen.pageIndex);
		Phone.press(Phone.UP);
		assertEquals(0, GameScreen.pageIndex);
		Phone.press(Phone.FIRE);
		assertFalse(GameScreen.dialogOpen);
	}
}
