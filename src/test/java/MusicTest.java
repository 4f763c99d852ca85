import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.Test;

/**
 * Job 16, as far as the player: this machine has no audio device, so a tune gets its Player but
 * cannot start.
 */
public class MusicTest
{
	@Test
	public void theMenuTuneGetsAPlayerOnlyWithSoundOn() throws Exception
	{
		Phone.startToMenu(true);
		assertNotNull(player());
		Phone.press(Phone.LEFT, 2);
		// In Settings, the first fire turns sound off and drops the player; the second turns it on
		// and makes a new one.
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		assertNull(player());
		Phone.press(Phone.FIRE);
		assertNotNull(player());
	}

	/** The screen's player, read on the game's event thread between two frames. */
	static Player player() throws Exception
	{
		// musicPlayer is private, so it is read by reflection.
		Field field = GameScreen.class.getDeclaredField("musicPlayer");
		field.setAccessible(true);
		Player[] player = new Player[1];
		Phone.onGame(() ->
		{
			try
			{
				player[0] = (Player) field.get(Phone.screen);
			}
			catch (IllegalAccessException e)
			{
				throw new RuntimeException(e);
			}
		});
		return player[0];
	}
}
