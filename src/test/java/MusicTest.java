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
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		assertNull(player());
		Phone.press(Phone.FIRE);
		assertNotNull(player());
	}

	static Player player() throws Exception
	{
		Field field = GameScreen.class.getDeclaredField("musicPlayer");
		field.setAccessible(true);
		return (Player) field.get(Phone.screen);
	}
}
