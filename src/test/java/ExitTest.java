/*
 * One step left from New game wraps to Exit, and after it MicroEmulator no longer holds a context
 * for the MIDlet.
 */
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 6: Exit ends the MIDlet. */
public class ExitTest
{
	@Test
	public void exitEndsTheMidlet()
	{
		Phone.startToMenu(false);
		Phone.press(Phone.LEFT);
		Phone.onGame(() -> Phone.screen.keyPressed(Phone.FIRE));
		assertNull(MIDletBridge.getMIDletContext(GameMidlet.midlet));
	}
}
