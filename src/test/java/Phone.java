import java.util.function.BooleanSupplier;
import java.util.function.IntPredicate;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's headless mode inside the test's JVM (each test class has a JVM
 * of its own) and presses the phone's keys on the game's event thread.
 */
final class Phone
{
	/**
	 * Key codes as the screen receives them. Item and cursor keys are passed as their characters,
	 * such as '1' or '*'.
	 */
	static final int UP = -1;
	static final int DOWN = -2;
	static final int LEFT = -3;
	static final int RIGHT = -4;
	static final int FIRE = -5;
	static final int SOFT_LEFT = -6;
	static final int SOFT_RIGHT = -7;

	static GameScreen screen;

	private Phone()
	{
	}

	/** Starts the MIDlet and waits for the sound question. */
	static void start()
	{
		// Headless.main does not return, so it runs on a daemon thread that cannot keep the JVM
		// alive. Records kept in memory give each JVM a start with no stored settings or save.
		Thread host = new Thread(() -> Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory",
			"--device", "org/microemu/device/large/device.xml", "GameMidlet"}));
		host.setDaemon(true);
		host.start();
		// State 0x14 is the sound question.
		waitFor("the sound question", () -> GameMidlet.midlet != null
			&& display().getCurrent() instanceof GameScreen && GameScreen.state == 0x14);
		screen = (GameScreen) display().getCurrent();
	}

	/** Starts the MIDlet, answers the sound question and skips the wait to the main menu. */
	static void startToMenu(boolean sound)
	{
		start();
		// SOFT_LEFT answers sound on and SOFT_RIGHT sound off; fire skips the splash's wait.
		press(sound ? SOFT_LEFT : SOFT_RIGHT);
		press(FIRE);
		waitFor("the main menu", () -> GameScreen.state == 3);
	}

	static Display display()
	{
		return Display.getDisplay(GameMidlet.midlet);
	}

	/**
	 * Plays level n: from the main menu New game, from a level's prompt fire, and for another
	 * level, levelIndex is set and the pause menu's Restart level opens it.
	 */
	static void level(int n)
	{
		if (GameScreen.state == 3)
		{
			press(FIRE);
		}
		// State 5 is play.
		if (GameScreen.state != 5)
		{
			play();
		}
		if (GameScreen.levelIndex != n)
		{
			// Restart level opens whatever levelIndex holds. SOFT_LEFT opens the pause menu and
			// RIGHT moves to Restart, index 1.
			GameScreen.levelIndex = n;
			press(SOFT_LEFT);
			press(RIGHT);
			press(FIRE);
			play();
		}
		assertPlaying(n);
	}

	/** Fire on the level's prompt starts play, and again closes the level's text. */
	private static void play()
	{
		waitFor("the level prompt", () -> GameScreen.state == 0x0e);
		press(FIRE);
		// A level with text opens it after the prompt, and a second fire closes it.
		if (GameScreen.dialogOpen)
		{
			press(FIRE);
		}
	}

	static void assertPlaying(int n)
	{
		if (GameScreen.state != 5 || GameScreen.dialogOpen || GameScreen.levelIndex != n)
		{
			throw new AssertionError("not playing level " + n + " (state " + GameScreen.state + ")");
		}
	}

	/**
	 * Waits for a squirrel that is walking, with no item pending, that fire on it would select, and
	 * that matches the test. Fire takes the squirrel nearest the cursor, so none other may stand
	 * close by to its right or on another row.
	 */
	static int squirrel(String what, IntPredicate test)
	{
		int[] found = {-1};
		waitFor(what, () ->
		{
			for (int i = 0; i < 30; i++)
			{
				// -1979 in subPosX marks an empty slot.
				if (GameScreen.subPosX[i] != -1979 && GameScreen.actionState[i] == 0
					&& GameScreen.pendingAction[i] == 0 && test.test(i) && alone(i))
				{
					found[0] = i;
					return true;
				}
			}
			return false;
		}, 60000);
		return found[0];
	}

	private static boolean alone(int i)
	{
		for (int j = 0; j < 30; j++)
		{
			int dx = GameScreen.posX[j] - GameScreen.posX[i];
			// Another squirrel within 27 pixels across and under 40 down, standing to the right on
			// the same row or on any other row, could take the fire. One 10 pixels to the left on
			// the same row is allowed.
			if (j != i && GameScreen.subPosX[j] != -1979 && Math.abs(dx) <= 27
				&& Math.abs(GameScreen.posY[j] - GameScreen.posY[i]) < 40 && (dx >= 0 || GameScreen.posY[j] != GameScreen.posY[i]))
			{
				return false;
			}
		}
		return true;
	}

	/** Puts the cursor on a squirrel and selects it with fire. */
	static void select(int i)
	{
		onGame(() ->
		{
			// The cursor goes 13 left of and 26 above the squirrel, where '0' also leaves it.
			GameScreen.focusX = GameScreen.posX[i] - 13;
			GameScreen.focusY = GameScreen.posY[i] - 26;
		});
		press(FIRE);
		if (GameScreen.selectedActor != i)
		{
			throw new AssertionError("selected " + GameScreen.selectedActor + ", not " + i);
		}
	}

	/** Selects a squirrel and presses an item key. */
	static void give(int i, int key)
	{
		select(i);
		press(key);
	}

	/** Counts the squirrels still in the level. */
	static int squirrels()
	{
		int n = 0;
		for (int i = 0; i < 30; i++)
		{
			if (GameScreen.subPosX[i] != -1979)
			{
				n++;
			}
		}
		return n;
	}

	/** Runs the code on the game's event thread and waits for it. */
	static void onGame(Runnable code)
	{
		boolean[] done = new boolean[1];
		// finally sets done even when the code throws, so the caller is not left waiting until the
		// timeout.
		display().callSerially(() ->
		{
			try
			{
				code.run();
			}
			finally
			{
				done[0] = true;
			}
		});
		waitFor("the event thread", () -> done[0]);
	}

	/** Presses and releases a key, holding it across a frame so that play reads it. */
	static void press(int key)
	{
		onGame(() -> screen.keyPressed(key));
		// The key is held about 90 ms so a frame of play reads it, and released with 50 ms to
		// spare before the next press.
		sleep(90);
		onGame(() -> screen.keyReleased(key));
		sleep(50);
	}

	static void press(int key, int times)
	{
		for (int i = 0; i < times; i++)
		{
			press(key);
		}
	}

	/** The first record of a record store, or null when the store does not exist. */
	static byte[] record(String store)
	{
		byte[][] data = new byte[1][];
		onGame(() ->
		{
			try
			{
				// false: a missing store throws instead of being created, and the catch returns
				// null.
				RecordStore rs = RecordStore.openRecordStore(store, false);
				data[0] = rs.enumerateRecords(null, null, false).nextRecord();
				rs.closeRecordStore();
			}
			catch (Exception e)
			{
				data[0] = null;
			}
		});
		return data[0];
	}

	static void waitFor(String what, BooleanSupplier condition)
	{
		waitFor(what, condition, 20000);
	}

	static void waitFor(String what, BooleanSupplier condition, long millis)
	{
		// The wall clock is checked every 20 ms; the default wait is 20 s.
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out waiting for " + what + " (state " + GameScreen.state + ")");
			}
			sleep(20);
		}
	}

	static void sleep(long millis)
	{
		try
		{
			Thread.sleep(millis);
		}
		catch (InterruptedException e)
		{
			throw new RuntimeException(e);
		}
	}
}
