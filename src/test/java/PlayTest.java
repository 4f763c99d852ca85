/*
 * Watches squirrels on level 1 land, walk and turn, moves the cursor with held arrow and digit
 * keys, and on level 10 waits for a pickup and a trap death. Squirrel indexes pass between the
 * Phone helpers, and the test thread polls GameScreen's public arrays.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 8: play on levels 1 and 10: drops, walking, turning, the cursor, selection, pickups, traps. */
public class PlayTest
{
	@BeforeClass
	public static void start()
	{
		Phone.startToMenu(false);
	}

	@Test
	public void squirrelsDropWalkAndTurnAtTheLedgeAndTheWall()
	{
		Phone.level(0);
		// Level 1 gives item 0 one use, while item 1 holds -1979 rather than a count.
		assertEquals(-1979, GameScreen.itemCounts[1]);
		assertEquals(1, GameScreen.itemCounts[0]);
		int i = Phone.squirrel("a squirrel", s -> true);
		// A new squirrel's x is the drop point plus 13, the same offset that Phone.select
		// subtracts to put the cursor on it.
		assertEquals(GameScreen.dropX + 13, GameScreen.posX[i]);
		Phone.waitFor("it to land", () -> GameScreen.posY[i] == 99);
		Phone.waitFor("it to turn at the ledge", () -> GameScreen.facing[i] == 0);
		// The ledge turn happens between x 100 and 120, and the wall turn left of 40.
		assertTrue(GameScreen.posX[i] >= 100 && GameScreen.posX[i] < 120);
		Phone.waitFor("it to turn at the wall", () -> GameScreen.facing[i] == 1);
		assertTrue(GameScreen.posX[i] < 40);
		int clock = GameScreen.timeLeft;
		Phone.sleep(300);
		assertTrue(GameScreen.timeLeft < clock);
	}

	@Test
	public void theCursorMovesAndFireSelectsAndZeroReleases()
	{
		Phone.level(0);
		int x = GameScreen.focusX;
		int y = GameScreen.focusY;
		// Unlike Phone.press, the key is held for 400 ms, so the cursor moves over several frames.
		Phone.onGame(() -> Phone.screen.keyPressed(Phone.RIGHT));
		Phone.sleep(400);
		Phone.onGame(() -> Phone.screen.keyReleased(Phone.RIGHT));
		assertTrue(GameScreen.focusX > x);
		assertEquals(y, GameScreen.focusY);
		int i = Phone.squirrel("a squirrel on the platform", s -> GameScreen.posY[s] == 99);
		Phone.give(i, '0');
		// '0' clears the selection and leaves the cursor on the squirrel it was placed on.
		assertEquals(-1, GameScreen.selectedActor);
		assertEquals(GameScreen.posY[i] - 26, GameScreen.focusY);
		assertEquals(GameScreen.posX[i] - 13, GameScreen.focusX, 20);
		x = GameScreen.focusX;
		y = GameScreen.focusY;
		Phone.onGame(() -> Phone.screen.keyPressed('3'));
		Phone.sleep(300);
		Phone.onGame(() -> Phone.screen.keyReleased('3'));
		// '3' moves the cursor right and up at once.
		assertTrue(GameScreen.focusX > x && GameScreen.focusY < y);
	}

	@Test
	public void aPickupAddsToItsItemAndATrapKills()
	{
		Phone.level(9);
		assertEquals(2, GameScreen.itemCounts[3]);
		// Level 10 starts with 2 of item 3, and the pickup brings it to 4.
		Phone.waitFor("the pickup", () -> GameScreen.itemCounts[3] == 4);
		int i = Phone.squirrel("a squirrel before the wall", s -> GameScreen.posY[s] == 259 && GameScreen.facing[s] == 1);
		Phone.give(i, '4');
		Phone.waitFor("the trap's death", () -> GameScreen.actionState[i] == 11, 30000);
		// After the death state 11, the squirrel's slot reads -1979.
		Phone.waitFor("the squirrel to go", () -> GameScreen.subPosX[i] == -1979);
	}
}
