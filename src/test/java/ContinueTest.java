/*
 * Each test changes a level, pauses with the left soft key so that nothing moves, copies the
 * GameScreen arrays it cares about, then saves, continues from the main menu and compares.
 * saveAndContinue needs the pause menu open with its first item selected. Every test starts from
 * wherever the previous one left the single shared MIDlet, so each one opens its own level first.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 14: Save and exit from the pause menu, then Continue from the main menu, resumes the level
 * with its clock, dug cells, squirrels, objects and pickups.
 */
public class ContinueTest
{
	@BeforeClass
	public static void start()
	{
		Phone.startToMenu(false);
	}

	/** From the pause menu, Save and exit, then Continue: returns with the level's prompt open. */
	private static int saveAndContinue()
	{
		int clock = GameScreen.timeLeft;
		// Three steps right from the pause menu's first item reach Save and exit.
		Phone.press(Phone.RIGHT, 3);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the main menu", () -> GameScreen.state == 3);
		assertTrue(GameScreen.hasSave);
		// With a save present, Continue is offered at index 0 and is selected first, so the next
		// fire picks it.
		assertEquals(0, GameScreen.menuIndex);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the level prompt", () -> GameScreen.state == 0x0e);
		return clock;
	}

	@Test
	public void continueResumesTheSavedClockAndDugCells()
	{
		int column = ItemsTest.digDown();
		Phone.press(Phone.SOFT_LEFT);
		int squirrels = Phone.squirrels();
		int clock = saveAndContinue();
		assertEquals(4, GameScreen.levelIndex);
		// The clock must be below the full 60000, so an equal value after continuing shows that it
		// was restored rather than reset.
		assertTrue(clock < 60000);
		assertEquals(clock, GameScreen.timeLeft);
		// Row 8 of the dug column still reads 0 after loading, so the hole came back with the
		// grid.
		assertEquals(0, GameScreen.gridCells[column][8]);
		assertEquals(squirrels, Phone.squirrels());
		// Fire past the reopened prompt, so the next test finds the level playing.
		Phone.level(4);
	}

	@Test
	public void squirrelsKeepTheirSlotsSoTheSelectedOneStaysSelected()
	{
		ItemsTest.block();
		int blocker = GameScreen.objX[ItemsTest.object('$')];
		int j = Phone.squirrel("another squirrel", s -> s != GameScreen.selectedActor);
		Phone.select(j);
		Phone.press(Phone.SOFT_LEFT);
		// Positions are compared slot by slot, so a squirrel that came back under another index
		// fails even if the same positions are present.
		int[] x = GameScreen.subPosX.clone();
		int[] y = GameScreen.subPosY.clone();
		saveAndContinue();
		assertArrayEquals(x, GameScreen.subPosX);
		assertArrayEquals(y, GameScreen.subPosY);
		assertEquals(j, GameScreen.selectedActor);
		assertEquals(blocker, GameScreen.objX[ItemsTest.object('$')]);
	}

	@Test
	public void aSquirrelOnARopeKeepsItsRope()
	{
		Phone.level(0);
		int i = ItemsTest.walker(99);
		Phone.give(i, '1');
		Phone.waitFor("a ride down", () -> GameScreen.actionState[i] == 7, 30000);
		Phone.press(Phone.SOFT_LEFT);
		int[] x = GameScreen.objX.clone();
		saveAndContinue();
		assertArrayEquals(x, GameScreen.objX);
		// The link is restored by index: the object the squirrel points to after loading is still
		// a rope ('#').
		assertEquals('#', GameScreen.objKind[GameScreen.linkedIndex[i]]);
	}

	@Test
	public void aHoleDugThroughAHighFloorIsStillALedge()
	{
		Phone.level(19);
		int i = Phone.squirrel("a squirrel over the pit", s -> GameScreen.posY[s] == 79 && GameScreen.posX[s] >= 205
			&& GameScreen.posX[s] < 235);
		Phone.give(i, '5');
		int column = GameScreen.posX[i] / 20;
		Phone.waitFor("the hole", () -> GameScreen.gridCells[column][5] == 0, 30000);
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(3, GameScreen.gridCells[column][3]);
		// A deep copy, column by column, lets assertArrayEquals on byte[][] compare every cell
		// after the reload.
		byte[][] grid = new byte[GameScreen.gridWidth][];
		for (int x = 0; x < grid.length; x++)
		{
			grid[x] = GameScreen.gridCells[x].clone();
		}
		saveAndContinue();
		assertArrayEquals(grid, GameScreen.gridCells);
	}

	@Test
	public void aPickupKeepsItsAmount()
	{
		Phone.level(17);
		Phone.waitFor("the first pickup", () -> GameScreen.itemCounts[5] == 1, 30000);
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(0, GameScreen.itemCounts[1]);
		saveAndContinue();
		// Continue opens the prompt, so fire resumes play before the second pickup can be taken.
		Phone.press(Phone.FIRE);
		Phone.waitFor("the second pickup", () -> GameScreen.itemCounts[1] != 0, 30000);
		// Item 1 held 0 at the save, so reaching 2 shows that the pickup's amount is applied after
		// a reload.
		assertEquals(2, GameScreen.itemCounts[1]);
	}
}
