import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;

import javax.microedition.media.Player;

import org.junit.Test;

/**
 * Jobs 11 and 16: level 1 cleared with a rope at double speed, then fire opens level 2; with sound
 * on, the level-start and cleared tunes each get a player of their own.
 */
public class ClearTest
{
	@Test
	public void clearingALevelShowsItAndFireOpensTheNext() throws Exception
	{
		Phone.startToMenu(true);
		// The menu tune's player is kept so the prompt's player can be checked as a new one.
		Player menu = MusicTest.player();
		Phone.press(Phone.FIRE);
		Phone.waitFor("the level prompt", () -> GameScreen.state == 0x0e);
		Player start = MusicTest.player();
		assertNotNull(start);
		assertNotSame(menu, start);
		Phone.level(0);
		// Item 1, the rope, leads from the platform at y 99 down; '*' doubles the clock so the
		// clear fits in 40 s.
		Phone.give(Phone.squirrel("a squirrel on the platform", s -> GameScreen.posY[s] == 99 && GameScreen.facing[s] == 1
			&& GameScreen.posX[s] >= 40 && GameScreen.posX[s] < 100), '1');
		Phone.press('*');
		Phone.waitFor("the level to be cleared", () -> GameScreen.state == 6, 40000);
		// levelIndex has already moved to the next level on the cleared screen.
		assertEquals(1, GameScreen.levelIndex);
		assertNotNull(MusicTest.player());
		assertNotSame(start, MusicTest.player());
		Phone.press(Phone.FIRE);
		Phone.waitFor("the next level's prompt", () -> GameScreen.state == 0x0e);
		assertEquals(1, GameScreen.levelIndex);
	}
}
