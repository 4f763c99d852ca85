/*
 * Gives each item key from '1' to '6' to a squirrel picked through Phone, then waits for the
 * item's effect in the grid, the object arrays or the squirrel's action state. The static helpers
 * walker, object, block and digDown are also used by ContinueTest to build its saved states.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 9: each of the six items does its work on levels 1 to 6; an item at 0 does nothing. */
public class ItemsTest
{
	@BeforeClass
	public static void start()
	{
		Phone.startToMenu(false);
	}

	/**
	 * Picks a squirrel on the given feet row, facing right (1), in the left part of the level, so
	 * the level lies ahead of it.
	 */
	static int walker(int feet)
	{
		return Phone.squirrel("a squirrel walking right", s -> GameScreen.posY[s] == feet && GameScreen.facing[s] == 1
			&& GameScreen.posX[s] < 100);
	}

	static int object(char kind)
	{
		// Scans all 80 object slots, skipping those whose objX is -1979, and returns the first
		// slot of the given kind, or -1. Ropes, blockers and other objects share these arrays and
		// differ only in objKind.
		for (int i = 0; i < 80; i++)
		{
			if (GameScreen.objX[i] != -1979 && GameScreen.objKind[i] == kind)
			{
				return i;
			}
		}
		return -1;
	}

	@Test
	public void ropeLeadsDownFromTheLedgeAndAnItemAtZeroDoesNothing()
	{
		Phone.level(0);
		int i = walker(99);
		Phone.give(i, '1');
		assertEquals(0, GameScreen.itemCounts[0]);
		int j = Phone.squirrel("another squirrel", s -> s != i && GameScreen.posY[s] == 99);
		// Item 1 is now at 0, so a second '1' must leave no pending action and no change to the
		// count.
		Phone.give(j, '1');
		assertEquals(0, GameScreen.pendingAction[j]);
		assertEquals(0, GameScreen.itemCounts[0]);
		Phone.waitFor("the rope", () -> object('#') != -1 && GameScreen.objPhase[object('#')] == 1);
		assertTrue(GameScreen.objLimitY[object('#')] >= 260);
		// Either state 7 or the bottom row 259 passes, since the ride may end between two polls.
		Phone.waitFor("a ride down", () -> GameScreen.actionState[i] == 7 || GameScreen.posY[i] == 259, 30000);
	}

	@Test
	public void bridgeSpansTheGap()
	{
		Phone.level(1);
		Phone.give(walker(159), '2');
		// Cells 5 and 6 of row 8 become tile 4, while the edge cells 4 and 7 keep tile 2.
		Phone.waitFor("the bridge", () -> GameScreen.gridCells[5][8] == 4 && GameScreen.gridCells[6][8] == 4);
		assertEquals(2, GameScreen.gridCells[4][8]);
		assertEquals(2, GameScreen.gridCells[7][8]);
	}

	@Test
	public void blockerTurnsTheOthers()
	{
		int i = block();
		Phone.waitFor("another squirrel to turn at it", () ->
		{
			for (int j = 0; j < 30; j++)
			{
				// A turned squirrel is any other one on row 199 facing left (0) at an x above 115.
				if (j != i && GameScreen.subPosX[j] != -1979 && GameScreen.posY[j] == 199 && GameScreen.facing[j] == 0
					&& GameScreen.posX[j] > 115)
				{
					return true;
				}
			}
			return false;
		}, 30000);
	}

	/** Puts a blocker before the gap of level 3 and returns the squirrel that placed it. */
	static int block()
	{
		Phone.level(2);
		int i = Phone.squirrel("a squirrel before the gap", s -> GameScreen.posY[s] == 199 && GameScreen.facing[s] == 1
			&& GameScreen.posX[s] < 130);
		Phone.give(i, '3');
		// The action state is set at once on the key press, while the blocker object appears only
		// later.
		assertEquals(8, GameScreen.actionState[i]);
		Phone.waitFor("the blocker", () -> object('$') != -1);
		// The blocker object sits about 15 pixels right of the squirrel, give or take 3.
		assertEquals(GameScreen.posX[i] + 15, GameScreen.objX[object('$')], 3);
		return i;
	}

	@Test
	public void climbingTakesItOverTheWall()
	{
		Phone.level(3);
		int i = walker(259);
		Phone.give(i, '4');
		Phone.waitFor("the climb", () -> GameScreen.actionState[i] == 4, 30000);
		// Passing x 140 or leaving the level both count, so the check does not depend on what
		// happens after the climb.
		Phone.waitFor("the far side", () -> GameScreen.posX[i] > 140 || GameScreen.subPosX[i] == -1979, 30000);
	}

	@Test
	public void diggingDownOpensTheFloor()
	{
		digDown();
	}

	/** Digs down through the floor of level 5 and returns the column of the hole. */
	static int digDown()
	{
		Phone.level(4);
		int i = Phone.squirrel("a squirrel on the floor", s -> GameScreen.posY[s] == 159);
		Phone.give(i, '5');
		// Columns are 20 pixels wide, so a squirrel at x 130 digs in column 6.
		int column = GameScreen.posX[i] / 20;
		assertEquals(5, GameScreen.actionState[i]);
		Phone.waitFor("the hole", () -> GameScreen.gridCells[column][8] == 0, 30000);
		return column;
	}

	@Test
	public void diggingThroughOpensTheWall()
	{
		Phone.level(5);
		Phone.give(walker(259), '6');
		Phone.waitFor("the tunnel", () -> GameScreen.gridCells[6][12] == 0, 40000);
		// The tunnel opens row 12 of column 6, while row 11 above it still holds tile 1.
		assertEquals(1, GameScreen.gridCells[6][11]);
	}
}
