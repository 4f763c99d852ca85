/*
 * Runs a game on one full-screen GameCanvas. A numeric state decides what run() updates, what the
 * paint passes draw and how each key press is handled, leading from a sound prompt through splash,
 * loading, menus and text pages into levels and their results. run() re-queues itself through
 * Display.callSerially about every 40 ms. During play, updateFrame advances input and camera, then
 * actors, pickups, objects, particles and the clock, with every step except input and camera
 * repeated in double-speed mode. Game state lives in static parallel-array pools that spawning,
 * collision, drawing and saving all scan. Images come from resources or from raw pixel strips
 * built into PNG bytes in memory, settings and saves go to record stores, and music plays through
 * a MIDI player.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {

	/**
	 * Holds at most one MIDI player: playMusic stops and replaces it, and stopMusic closes it and
	 * sets it back to null, which isMusicPlaying and setVolume both test for.
	 */
	private Player musicPlayer = null;

	public static Image backgroundImage;
	public static Image panelImage;

	/**
	 * Shared scratch buffer for painting, text loading and line justification. loadTextResource
	 * leaves the decoded text in it for layoutText to read next, and other users clear it with
	 * setLength(0) before use.
	 */
	public static final StringBuffer textBuffer = new StringBuffer();

	/**
	 * Indexed by resource number: loadImageSet loads "/<n>" into slot n. The palette strips fill
	 * slots 2 to 16 only until createSprite wraps them, after which those slots are set to null.
	 */
	public static Image[] images = new Image[52];
	/**
	 * Built by createSprites. Object kinds double as indexes here, so kinds 0x14 to 0x1b and the
	 * characters '"', '#' and '$' (34 to 36) pick their sprite directly.
	 */
	public static Sprite[] sprites = null;

	public static Sprite arrowSprite = null;
	public static int digitHeight;
	public static int arrowSpriteHeight;

	/**
	 * Two-frame end cap loaded in the constructor. Its frame size sets buttonWidth and
	 * buttonHeight, which every bar, panel and menu layout measures from, so it must load before
	 * the first paint.
	 */
	public static Sprite buttonSprite = null;
	public static int buttonWidth;
	public static int buttonHeight;
	public static int buttonHalfHeight;

	/**
	 * Size of images[0x21], the cursor drawn during play. It also sets the box findNearestActor
	 * searches and how close to the map edge clampFocus lets the cursor go.
	 */
	public static int itemWidth;
	public static int itemHeight;

	public static Image cursorImage;
	/**
	 * Memo for getCachedText, so that text drawn every frame does not re-scan the string resource
	 * each time; lookupString itself reopens and scans the resource on every call.
	 */
	public Hashtable stringCache = new Hashtable();

	/**
	 * loadProgress is bumped by each image, sprite and strip-sprite load, with an immediate
	 * repaint. loadTotal is the denominator for the percentage drawn in state 0x11, and a
	 * loadTotal of 0 hides the percentage.
	 */
	public static int loadTotal = 0;
	public static int loadProgress = 0;

	public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	public static Font currentFont = smallFont;
	/**
	 * Measured once, from the small font, when the object is built. drawInfoBox switches to the
	 * bold font but still lays out its text with this value.
	 */
	public int lineHeight = currentFont.getBaselinePosition() + 2;

	/**
	 * Screen state, matched in run, the paint passes and the key handlers. Values: 0x14 is the
	 * sound on/off prompt, 1 the splash, 0x11 loading, 3 the main menu, 4 the game menu and 5
	 * play. 6 is set once all actors and drops are gone, 0x10 when the clock runs out, 8 and 0x13
	 * are settings, 0x0b and 0x0c text pages, 0x0e the level-start screen and 0x0f the ending.
	 */
	public static int state;
	/**
	 * Milliseconds left on the splash (state 1) or loading (0x11) screen. run subtracts 40 per
	 * frame, and a fire press in either state sets it to 0 to skip the wait; 3000 ms lasts 75
	 * frames.
	 */
	public static int timer = 3000;

	/**
	 * Time at which run last finished a frame. run re-queues itself without doing any work until
	 * 40 ms have passed, which caps the loop near 25 frames a second.
	 */
	private static long lastFrameTime = 0;

	/**
	 * GameCanvas game action of the last key, or 9999 for none. 9999 matches no key code and no
	 * action, so flags computed with it all read false.
	 */
	public static int lastGameAction = 9999;

	/**
	 * Holds directions between frames during play: keyPressed sets bits in state 5 and keyReleased
	 * clears them key by key. The booleans below, by contrast, are recomputed on every press and
	 * release.
	 */
	public static int keyFlags = 0;
	public static boolean keyDown = false;
	public static int lastKeyCode = 0;

	public static boolean softLeftPressed;
	public static boolean softRightPressed;
	public static boolean fireKeyPressed;
	public static boolean upKeyPressed;
	public static boolean downKeyPressed;
	public static boolean leftKeyPressed;
	public static boolean rightKeyPressed;
	public static boolean key0Pressed;
	public static boolean key1Pressed;
	public static boolean key2Pressed;
	public static boolean key3Pressed;
	public static boolean key4Pressed;
	public static boolean key5Pressed;
	public static boolean key6Pressed;

	/**
	 * Steps from -3 to 3 and wraps. Its absolute value gives a 3,2,1,0,1,2,3 bounce for the
	 * level-start screen's arrows.
	 */
	public static int bounceOffset = 0;

	/**
	 * Set to -3 when a menu arrow key is pressed, then incremented each frame by run until it
	 * reaches 0. The arrow is drawn |value| pixels outward, so it jumps out and eases back over
	 * three frames.
	 */
	public int leftArrowAnim = 0;
	public int rightArrowAnim = 0;
	public int screenWidth = 240;

	/**
	 * transitionMode is 0 for no fade, 1 while closing to black and 2 while opening again.
	 * transitionStep counts 0..10, and paintFade turns it into the sizes of the border bars.
	 */
	public static int transitionMode = 0;
	public static int transitionStep = 0;

	/**
	 * Store "A" holds the settings record. saveStore is reused for the save slot by saveGame,
	 * loadGame and hasSave.
	 */
	public static RecordStore settingsStore = null;
	public static RecordStore saveStore = null;

	public static int[] crcTable = new int[256];

	/**
	 * Shared writing state for createPngImage: pngBuffer is sized up front, pngWritePos is the
	 * next byte to write, and pngChunkStart marks where the current chunk's type begins, which is
	 * where its CRC starts.
	 */
	public static int pngWritePos;
	public static int pngChunkStart;
	public static int pngLength;
	public static byte[] pngBuffer;

	/**
	 * Copied verbatim to the start of each built PNG; createPngImage fills in only the width and
	 * height bytes, then appends the header CRC after the copy.
	 */
	public static byte[] pngSignatureChunk =
	{
		(byte) 0x89, (byte) 0x50, (byte) 0x4E, (byte) 0x47, 13, 10, 0x1A, 10,
		0, 0, 0, 13, (byte) 'I', (byte) 'H', (byte) 'D', (byte) 'R',
		0, 0, 0, 0, 0, 0, 0, 0, 8, (byte) 0x03, 0, 0, 0
	};

	/**
	 * Appended unchanged after the image data to close every built PNG.
	 */
	public static byte[] pngEndChunk =
	{
		0, 0, 0, 0, (byte) 'I', (byte) 'E', (byte) 'N', (byte) 'D',
		(byte) 0xAE, (byte) 0x42, (byte) 0x60, (byte) 0x82
	};

	public static final Random random = new Random();

	/**
	 * Both persist in store "A". volume moves in steps of 5 between 0 and 100 and is passed
	 * straight to the player's VolumeControl.
	 */
	public static boolean soundOn;
	public static byte volume;

	/**
	 * Collision grid of 20-pixel cells indexed [x][y], built for each level by initGrid.
	 * dirtyCells lists the y * gridWidth + x indexes changed since loading, so a save stores only
	 * those cells.
	 */
	public static int gridWidth;
	public static int gridHeight;
	public static byte[][] gridCells = null;
	public static int[] dirtyCells = null;

	/**
	 * Draws the level's tile layer; loadLevel rebuilds it and releaseTileMap drops it when leaving
	 * play.
	 */
	public TileMap tileMap = null;

	/**
	 * textLines holds the wrapped lines, and pageIndex and pageCount drive paging. dialogOpen
	 * marks a level-intro page shown over play, which freezes updateFrame until fire closes it.
	 */
	public static Vector textLines;
	public static int linesPerPage;
	public static int pageIndex;
	public static int pageCount;
	public static boolean dialogOpen = false;

	/**
	 * textAreaX centres the 220-pixel text column on the 240-pixel screen: (240 - 220) / 2 = 10.
	 */
	public static int textAreaWidth = 220;
	public static int panelHeight = 0;
	public static int textAreaX = (240 - textAreaWidth) / 2;
	public static int panelY = 0;

	/**
	 * Object pool of 80 parallel slots, with objX set to -1979 for a free slot. objKind picks both
	 * behaviour and sprite, and objPhase tracks the life stage, 1 meaning armed for collisions.
	 * objStartX and objLimitY keep where a growing line starts and how far it reaches.
	 */
	public static int[] objX = new int[80];
	public static int[] objY = new int[80];
	public static int[] objStartX = new int[80];
	public static int[] objStartY = new int[80];
	public static int[] objCounter = new int[80];
	public static int[] objLimitY = new int[80];
	public static byte[] objDir = new byte[80];
	public static char[] objKind = new char[80];
	public static byte[] objSubState = new byte[80];
	public static byte[] objFrame = new byte[80];
	public static byte[] objAux = new byte[80];
	public static byte[] objPhase = new byte[80];
	public static Sprite[] objSprites = new Sprite[80];
	public static byte[] objWidth = new byte[80];
	public static byte[] objHeight = new byte[80];

	/**
	 * Actor pool of 30 parallel slots. subPosX and subPosY hold position in eighths of a pixel,
	 * and posX and posY the whole pixel (sub >> 3) at the bottom centre of the body. velX, driftX
	 * and fallSpeed are added to the sub-pixel values during movement.
	 */
	public static int[] subPosX = new int[30];
	public static int[] subPosY = new int[30];
	public static int[] posX = new int[30];
	public static int[] posY = new int[30];
	public static byte[] velX = new byte[30];
	public static byte[] driftX = new byte[30];
	public static byte[] fallSpeed = new byte[30];
	public static int[] animTick = new int[30];
	public static byte[] facing = new byte[30];
	public static int[] linkedIndex = new int[30];
	/**
	 * actionState is what the actor is doing now. pendingAction is an order from key 1, 2, 4 or 6
	 * that moveActor starts once the terrain ahead allows it.
	 */
	public static byte[] actionState = new byte[30];
	public static byte[] pendingAction = new byte[30];
	public static byte[] selectedFlag = new byte[30];
	public static boolean[] moving = new boolean[30];
	public static boolean[] onGround = new boolean[30];

	/**
	 * Copied from the current sprite by selectActorSprite; collision boxes and drawing both use
	 * these sizes.
	 */
	public static byte[] bodyWidth = new byte[30];
	public static byte[] halfWidth = new byte[30];
	public static byte[] bodyHeight = new byte[30];
	public static Sprite[] actorSprites = new Sprite[30];

	/**
	 * -1 when no actor is selected: the cursor then moves freely and fire picks an actor.
	 * Otherwise the camera follows this actor and keys 0 to 6 act on it.
	 */
	public static int selectedActor;
	/**
	 * Drop point read from the level: dropsLeft more actors appear there, one each time dropTimer
	 * (in ms) runs out.
	 */
	public static int dropX;
	public static int dropY;
	public static int dropTimer;
	public static int animFrame;
	public static int dropsLeft;
	public static int bonusLeft;
	/**
	 * Item stock for keys 1 to 6, slot n - 1 for key n. A value of -1979 marks a slot the level
	 * does not use, and the toolbar skips such slots.
	 */
	public static int[] itemCounts = new int[6];

	/**
	 * Pickup pool of 100 slots. pickupType is both the itemCounts slot and the icon frame,
	 * pickupValue is the amount added, and pickupPhase is a bob counter.
	 */
	public static int[] pickupX = new int[100];
	public static int[] pickupY = new int[100];
	public static char[] pickupType = new char[100];
	public static char[] pickupValue = new char[100];
	public static byte[] pickupPhase = new byte[100];

	/**
	 * Particle pool of 200 slots. Positions are in pixels, velocities in tenths of a pixel per
	 * frame, and accelerations are added to velocity every frame. A particle is drawn as its
	 * sprite, else its image, else a square of effectColor.
	 */
	public static int[] effectX = new int[200];
	public static int[] effectPosY = new int[200];
	public static int[] effectVelX = new int[200];
	public static int[] effectVelY = new int[200];
	public static int[] effectAccelX = new int[200];
	public static int[] effectAccelY = new int[200];
	public static int[] effectColor = new int[200];
	public static int[] effectSize = new int[200];
	public static int[] effectLife = new int[200];
	public static Image[] effectImages = new Image[200];
	public static int[] effectFrame = new int[200];
	public static Sprite[] effectSprites = new Sprite[200];

	/**
	 * Colours picked at random, one per particle, by spawnSparkBurst.
	 */
	public static final int[] hitColors =
	{
		0x593A2C,
		0xC4803B,
		0x724A29
	};

	/**
	 * Colours picked at random, one per particle, by spawnDustBurst and spawnSparks.
	 */
	public static final int[] sparkColors =
	{
		0xFFF159,
		0xFF6123,
		0xFFF159
	};

	static
	{
		// Builds the reflected CRC-32 table (polynomial 0xedb88320) that crc32 uses for PNG chunk
		// checksums. Each entry is its index shifted right eight times, XORing in the polynomial
		// whenever a 1 bit drops out.
		for (int i = 0; i < 256; i++)
		{
			int c = i;
			for (int k = 8; --k >= 0;)
			{
				if ((c & 1) != 0)
				{
					c = 0xedb88320 ^ (c >>> 1);
				}
				else
				{
					c = c >>> 1;
				}
			}
			crcTable[i] = c;
		}
	}

	/**
	 * Set once loadGameAssets finishes, so state 0x11 loads the assets only on its first visit.
	 */
	public static boolean levelLoaded = false;
	/**
	 * Whether store "B" holds a record, refreshed by openMainMenu. Without one, main-menu
	 * navigation never lands on item 0.
	 */
	public static boolean hasSave;

	/**
	 * Snapshot of keyFlags taken each play frame by updatePlayerAndCamera.
	 */
	public static boolean scrollLeft;
	public static boolean scrollRight;
	public static boolean scrollUp;
	public static boolean scrollDown;
	public static boolean actionPressed;
	/**
	 * World position of the free cursor's top-left corner; it is drawn and used for selection only
	 * while no actor is selected.
	 */
	public static int focusX;
	public static int focusY;
	/**
	 * Cursor momentum in pixels per frame; held directions build it up and it decays by 1 each
	 * frame.
	 */
	public static int scrollVelX;
	public static int scrollVelY;
	/**
	 * Runs each logic step twice per frame, including the clock, and speeds up camera following.
	 */
	public static boolean doubleSpeed;
	/**
	 * Saved, restored and zeroed by startNewGame.
	 */
	public static int attemptCount;
	public static int levelIndex;
	/**
	 * Milliseconds left on the level clock, 40 per logic step.
	 */
	public static int timeLeft;
	public static int mapCellsX;
	public static int mapCellsY;
	public static int mapWidth;
	public static int mapHeight;
	/**
	 * Asks paintGameWorld to redraw the toolbar; it is set wherever item counts, the selection or
	 * a selected actor's state may change what the toolbar shows.
	 */
	public static boolean redrawNeeded;
	/**
	 * Top-left of the view in world pixels; the play area is 240 by 286.
	 */
	public static int cameraX;
	public static int cameraY;
	public static int skyColor;

	public static int menuIndex;
	/**
	 * 0 is the sound row and 1 the volume row on the settings screens.
	 */
	public static int settingsRow;

	private Vector mainMenuItems = null;
	private Vector subMenuItems = null;

	public static int mainMenuCount;
	public static int subMenuCount;
	/**
	 * Starts at 250 when a level ends and drops by 40 per paint. While it is positive, the result
	 * panel is drawn higher, so it slides down to the centre.
	 */
	public int messageTimer;

	/**
	 * Loading runs inside run(), which comes through callSerially, so serviceRepaints is what
	 * makes each step appear on screen before loading goes on.
	 */
	private void addLoadProgress(int step)
	{
		loadProgress += step;
		repaint();
		serviceRepaints();
	}

	/**
	 * Each key adds two progress steps, one here and one inside loadImage.
	 */
	private void loadImageSet(int[] keys)
	{
		for (int i = 0, n = keys.length; i < n; i++)
		{
			addLoadProgress(1);
			collectGarbage();
			images[keys[i]] = loadImage("/" + keys[i]);
		}
	}

	/**
	 * Decodes a strip resource into the given image slots, in order. It is skipped when the first
	 * slot is already filled, and a failed strip leaves the slots as they were.
	 */
	private void loadPaletteImages(int[] keys, String path, byte[] sharedPalette)
	{
		int count = keys.length;
		if (images[keys[0]] != null)
		{
			return;
		}

		Image[] loaded;
		if ((loaded = loadImageStrip(path, sharedPalette)) != null)
		{
			for (int i = 0; i < count; i++)
			{
				images[keys[i]] = loaded[i];
			}
		}
	}

	/**
	 * Drops the old background before loading the next, so the two are never held at the same
	 * time.
	 */
	private void loadSplash()
	{
		backgroundImage = null;
		collectGarbage();
		backgroundImage = loadImage("/s.png");
	}

	/**
	 * Must run after loadImageSet and createSprites: the strip loaders write into sprites, and
	 * itemWidth reads images[0x21].
	 */
	private void loadHudAssets()
	{
		loadTitleSprites();
		loadMenuSprites();
		cursorImage = loadImage("/0");
		backgroundImage = loadImage("/b.png");

		itemWidth = images[0x21].getWidth();
		itemHeight = images[0x21].getHeight();
	}

	private static void releaseGrid()
	{
		clearGrid();
	}

	/**
	 * Loads strips 2 to 8 with the shared 768-byte palette (256 RGB triples) from s.pal and wraps
	 * each in a Sprite. The image slots are then dropped, since each Sprite keeps its own image.
	 */
	private void loadTitleSprites()
	{
		byte[] sharedPalette = readResourceBytes("s.pal", 0, 768);
		loadPaletteImages(new int[]
		{
			2, 3, 4, 5, 6, 7, 8
		}, "/s.p", sharedPalette);

		// The column count must match how the strip is laid out, because each frame's width is the
		// image width divided by it.
		sprites[2] = createSprite(images[2], 4, 1);
		sprites[3] = createSprite(images[3], 2, 1);
		sprites[4] = createSprite(images[4], 2, 1);
		sprites[5] = createSprite(images[5], 2, 1);
		sprites[6] = createSprite(images[6], 1, 1);
		sprites[7] = createSprite(images[7], 2, 1);
		sprites[8] = createSprite(images[8], 2, 1);

		images[2] = null;
		images[3] = null;
		images[4] = null;
		images[5] = null;
		images[6] = null;
		images[7] = null;
		images[8] = null;
		collectGarbage();
	}

	/**
	 * Same scheme for strips 9 to 16 from /sd.p; selectActorSprite uses these sprites for action
	 * states 9 to 16.
	 */
	private void loadMenuSprites()
	{
		byte[] sharedPalette = readResourceBytes("s.pal", 0, 768);
		loadPaletteImages(new int[]
		{
			9, 10, 11, 12, 13, 14, 15, 16
		}, "/sd.p", sharedPalette);

		sprites[9] = createSprite(images[9], 2, 1);
		sprites[10] = createSprite(images[10], 2, 1);
		sprites[11] = createSprite(images[11], 2, 1);
		sprites[12] = createSprite(images[12], 1, 1);
		sprites[13] = createSprite(images[13], 3, 1);
		sprites[14] = createSprite(images[14], 2, 1);
		sprites[15] = createSprite(images[15], 2, 1);
		sprites[16] = createSprite(images[16], 3, 1);

		images[9] = null;
		images[10] = null;
		images[11] = null;
		images[12] = null;
		images[13] = null;
		images[14] = null;
		images[15] = null;
		images[16] = null;
		collectGarbage();
	}

	/**
	 * Loads everything play needs in a fixed order: the digit and HUD images, the sprite table,
	 * the arrow, then the strips through loadHudAssets. playMenuMusic is guarded by
	 * isMusicPlaying, so calling it again here does not restart a tune that is already playing.
	 */
	private void loadGameAssets()
	{
		loadTotal = 75;
		playMenuMusic();
		loadImageSet(new int[]
		{
			0x32, 0x33, 0, 0x21, 0x25, 0x26, 0x27
		});
		createSprites();
		digitHeight = images[0x32].getHeight();
		arrowSprite = loadSprite("/sma.png", 2, 1);
		arrowSpriteHeight = arrowSprite.getHeight();
		loadHudAssets();
		levelLoaded = true;
	}

	/**
	 * Allocates the 52-slot sprite table and loads sprites whose slot number is also their
	 * resource name. Each frame count is the number of columns the sheet is split into.
	 */
	private void createSprites()
	{
		sprites = new Sprite[52];
		sprites[35] = loadSprite("/35", 2, 1);
		sprites[36] = loadSprite("/36", 4, 1);
		sprites[34] = loadSprite("/34", 2, 1);
		sprites[42] = loadSprite("/42", 7, 1);
		sprites[40] = loadSprite("/40", 7, 1);
		sprites[41] = loadSprite("/41", 2, 1);
		sprites[44] = loadSprite("/44", 6, 1);
		sprites[45] = loadSprite("/45", 2, 1);
		sprites[43] = loadSprite("/43", 6, 1);
		sprites[32] = loadSprite("/32", 4, 1);
		sprites[20] = loadSprite("/20", 2, 1);
		sprites[21] = loadSprite("/21", 2, 1);
		sprites[22] = loadSprite("/22", 2, 1);
		sprites[23] = loadSprite("/23", 2, 1);
		sprites[24] = loadSprite("/24", 1, 1);
		sprites[25] = loadSprite("/25", 3, 1);
		sprites[26] = loadSprite("/26", 2, 1);
		sprites[27] = loadSprite("/27", 1, 1);
		// sprites[45] is painted every play frame at this fixed spot and is never moved again.
		sprites[45].setPosition(0xCC, 1);
		collectGarbage();
	}

	/**
	 * Scans /s.b in order: an int count followed by that many UTF key and value pairs. Returns the
	 * trimmed value of the first matching key, or null when nothing matches or reading fails.
	 */
	private String lookupString(String key)
	{
		InputStream in = null;
		DataInputStream data = null;

		try
		{
			in = getClass().getResourceAsStream("/s.b");
			data = new DataInputStream(in);
			for (int i = data.readInt(); i > 0; i--)
			{
				String k = data.readUTF();
				String v = data.readUTF();
				if (k.equals(key))
				{
					return v.trim();
				}
			}
		}
		catch (Throwable t)
		{
			return null;
		}
		finally
		{
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (Throwable t)
				{
				}
			}
		}
		return null;
	}

	/**
	 * Memoised form of lookupString, used for text drawn every frame.
	 */
	private String getCachedText(String key)
	{
		if (stringCache.containsKey(key))
		{
			return (String) stringCache.get(key);
		}
		else
		{
			String value = lookupString(key);
			stringCache.put(key, value);
			return value;
		}
	}

	/**
	 * The three one-shot tunes play once (loop count 1), each replacing any tune already playing.
	 */
	private void playClearMusic()
	{
		playMusic("/mlc.mid", 1);
	}

	private void playStartMusic()
	{
		playMusic("/mls.mid", 1);
	}

	private void playFailMusic()
	{
		playMusic("/mlf.mid", 1);
	}

	/**
	 * Loops forever (-1) and starts only when nothing is playing, so repeated calls from the menus
	 * keep the same tune running.
	 */
	private void playMenuMusic()
	{
		if (!isMusicPlaying())
		{
			playMusic("/mm.mid", -1);
		}
	}

	/**
	 * Keeps currentFont in step with the Graphics font, because the text helpers measure widths
	 * with currentFont.
	 */
	private static void applyFont(Graphics g, Font font)
	{
		currentFont = font;
		g.setFont(currentFont);
	}

	/**
	 * Draws a dark copy one pixel lower, then the text on top in the caller's colour.
	 */
	private static void drawShadowText(String text, int x, int y, Graphics g)
	{
		int prevColor = g.getColor();
		g.setColor(0x383806);
		g.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
		g.setColor(prevColor);
		g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Centres within the current clip, not the screen, so callers set the clip first.
	 */
	private static void drawCenteredText(String text, int y, Graphics g)
	{
		int x = g.getClipX() + (g.getClipWidth() - currentFont.stringWidth(text)) / 2;
		drawShadowText(text, x, y, g);
	}

	/**
	 * Left and right alignment both keep a 3-pixel inset from the clip's edges.
	 */
	private static void drawLeftText(String text, int y, Graphics g)
	{
		int x = g.getClipX() + 3;
		drawShadowText(text, x, y, g);
	}

	private static void drawRightText(String text, int y, Graphics g)
	{
		int x = g.getClipX() + g.getClipWidth() - currentFont.stringWidth(text) - 3;
		drawShadowText(text, x, y, g);
	}

	// Draws digits, '/' and ':' from the bitmap font strip in image 50
	private static void drawDigits(String text, int x, int y, Graphics g)
	{
		// Each glyph is one twelfth of the strip, in the order "0123456789/:". The clip is
		// narrowed to one cell and the strip is drawn shifted left by index cells; other
		// characters just advance 3 pixels. The clip stays narrowed afterwards, so later drawing
		// must set it again.
		Image digits = images[50];
		int digitWidth = images[50].getWidth() / 12;
		int height = images[50].getHeight();
		for (int i = 0; i < text.length(); i++)
		{
			int index;
			if ((index = "0123456789/:".indexOf(text.charAt(i))) < 0)
			{
				x += 3;
			}
			else
			{
				g.setClip(x, y, digitWidth, height);
				g.drawImage(digits, x - digitWidth * index, y, Graphics.TOP | Graphics.LEFT);
				x += digitWidth + 1;
			}
		}
	}

	/**
	 * Decodes one-, two- and three-byte UTF-8 forms and drops the byte-order mark U+FEFF. Example:
	 * bytes C3 A9 give ((0xC3 & 0x1F) << 6) | (0xA9 & 0x3F) = 0xE9. Every lead byte of 0xE0 or
	 * above is read as a three-byte form.
	 */
	private static String decodeUtf8(byte[] data)
	{
		int len = data.length;
		char[] out = new char[len];
		int outPos = 0;
		for (int i = 0; i < len; i++)
		{
			int c = data[i] & 0xFF;
			if (c >= 128)
			{
				if (c < 224)
				{
					c = ((c & 0x1F) << 6) | (data[++i] & 0x3F);
				}
				else
				{
					c = ((c & 0xF) << 12) | ((data[++i] & 0x3F) << 6) | (data[++i] & 0x3F);
					if (c == 0xFEFF)
					{
						continue;
					}
				}
			}
			out[outPos++] = (char) c;
		}
		return new String(out, 0, outPos);
	}

	/**
	 * One frame of the main loop, run on the event thread through callSerially. Each state either
	 * re-queues the next frame or lets the loop stop; key handlers restart it through
	 * refreshScreen.
	 */
	public final void run()
	{
		// Called too early: re-queue and skip this frame.
		if (System.currentTimeMillis() - lastFrameTime < 40)
		{
			Display.getDisplay(GameMidlet.midlet).callSerially(this);
			return;
		}
		// Another screen is showing: stop without re-queueing; showNotify restarts the loop later.
		if (Display.getDisplay(GameMidlet.midlet).getCurrent() != this)
		{
			return;
		}
		switch (state)
		{
			// Loading screen: assets load once, blocking and with progress repaints; then the
			// timer runs out or is skipped and the main menu opens.
			case 0x11:
				if (!levelLoaded)
				{
					playMenuMusic();
					loadGameAssets();
				}
				if (timer > 0)
				{
					timer -= 40;
					Display.getDisplay(GameMidlet.midlet).callSerially(this);
					break;
				}

				openMainMenu();
				return;

			// Splash: once the timer runs out, switches to loading with the splash picture as
			// background and timer 0, so the menu opens as soon as loading ends.
			case 1:
				if (timer > 0)
				{
					timer -= 40;
				}
				else
				{
					state = 0x11;
					loadSplash();
					timer = 0;
					repaint();
				}
				Display.getDisplay(GameMidlet.midlet).callSerially(this);
				break;

			// Play runs game logic, then falls through to the same repaint and re-queue as the
			// other animated screens.
			case 5:
				updateFrame();
				// fall through

			case 6:
			case 0x0d:
			case 0x0e:
			case 0x0f:
			case 0x10:
			case 0x13:
				repaint();
				Display.getDisplay(GameMidlet.midlet).callSerially(this);
				break;

			// The game menu repaints every frame, so the game world stays drawn beneath it.
			case 4:
				if (leftArrowAnim != 0)
				{
					leftArrowAnim++;
				}
				if (rightArrowAnim != 0)
				{
					rightArrowAnim++;
				}
				repaint();
				Display.getDisplay(GameMidlet.midlet).callSerially(this);
				break;

			// The main menu keeps running only while an arrow animation is in progress; the next
			// key press restarts it.
			case 3:
				if (leftArrowAnim != 0 || rightArrowAnim != 0)
				{
					if (leftArrowAnim != 0)
					{
						leftArrowAnim++;
					}
					if (rightArrowAnim != 0)
					{
						rightArrowAnim++;
					}
					repaint();
					Display.getDisplay(GameMidlet.midlet).callSerially(this);
				}
				break;

			// Particle screen: runs until every particle has died, then switches to state 0x11.
			case 2:
				updateEffects();
				if (countEffects() == 0)
				{
					state = 0x11;
				}
				repaint();
				Display.getDisplay(GameMidlet.midlet).callSerially(this);
				break;

			default:
				break;
		}
		lastFrameTime = System.currentTimeMillis();
	}

	private static void updateKeyFlags(int keyCode)
	{
		// Every flag is recomputed from the current key on each press and release; on release
		// keyDown is false, so all flags clear. -6 and -7 are taken as the soft keys, and each
		// direction pairs a digit with a game action.
		softLeftPressed = keyDown && Math.abs(keyCode) == Math.abs(-6);
		softRightPressed = keyDown && Math.abs(keyCode) == Math.abs(-7);
		fireKeyPressed = keyDown && (keyCode == KEY_NUM5 || lastGameAction == FIRE);
		leftKeyPressed = keyDown && (keyCode == KEY_NUM4 || lastGameAction == LEFT);
		rightKeyPressed = keyDown && (keyCode == KEY_NUM6 || lastGameAction == RIGHT);
		upKeyPressed = keyDown && (keyCode == KEY_NUM2 || lastGameAction == UP);
		downKeyPressed = keyDown && (keyCode == KEY_NUM8 || lastGameAction == DOWN);
		key0Pressed = keyDown && keyCode == KEY_NUM0;
		key1Pressed = keyDown && keyCode == KEY_NUM1;
		key2Pressed = keyDown && keyCode == KEY_NUM2;
		key3Pressed = keyDown && keyCode == KEY_NUM3;
		key4Pressed = keyDown && keyCode == KEY_NUM4;
		key5Pressed = keyDown && keyCode == KEY_NUM5;
		key6Pressed = keyDown && keyCode == KEY_NUM6;
	}

	/**
	 * Sets every key field to 9999, which equals no key code and no game action, so all flags read
	 * false even while the key is still held.
	 */
	private static void clearKeys()
	{
		lastKeyCode = 9999;
		lastGameAction = 9999;
		updateKeyFlags(9999);
	}

	/**
	 * Common end of a handled key: forget the key, redraw, and restart the run loop, which several
	 * states let stop when idle.
	 */
	private void refreshScreen()
	{
		clearKeys();
		repaint();
		Display.getDisplay(GameMidlet.midlet).callSerially(this);
	}

	/**
	 * Third of the handlers keyPressed calls; it covers play, the level results, the level-start
	 * screen and the ending.
	 */
	private void handleKeyInState(int keyCode)
	{
		updateKeyFlags(keyCode);
		switch (state)
		{
			case 5:
				// While an intro page is open, keys only page through it; fire closes it and
				// forces a toolbar redraw.
				if (dialogOpen)
				{
					if (downKeyPressed)
					{
						if (pageIndex < pageCount - 1)
						{
							pageIndex++;
							refreshScreen();
							return;
						}
					}
					else if (upKeyPressed)
					{
						if (pageIndex > 0)
						{
							pageIndex--;
							refreshScreen();
							return;
						}
					}
					else if (fireKeyPressed)
					{
						dialogOpen = false;
						redrawNeeded = true;
					}
					return;
				}

				// keyFlags holds GameCanvas's key state bits, read in updatePlayerAndCamera. Here
				// '2', '8', '4', '6' and the game actions map straight to the keypad, and the
				// corner keys set diagonals while clearing the opposite bits.
				if (keyCode == KEY_NUM9)
				{
					keyFlags |= DOWN_PRESSED;
					keyFlags |= RIGHT_PRESSED;
					keyFlags &= ~(UP_PRESSED | LEFT_PRESSED);
				}
				else if (keyCode == KEY_NUM3)
				{
					keyFlags |= UP_PRESSED;
					keyFlags |= RIGHT_PRESSED;
					keyFlags &= ~(LEFT_PRESSED | DOWN_PRESSED);
				}
				else if (keyCode == KEY_NUM7)
				{
					keyFlags |= DOWN_PRESSED;
					keyFlags |= LEFT_PRESSED;
					keyFlags &= ~(UP_PRESSED | RIGHT_PRESSED);
				}
				else if (keyCode == KEY_NUM1)
				{
					keyFlags |= UP_PRESSED;
					keyFlags |= LEFT_PRESSED;
					keyFlags &= ~(RIGHT_PRESSED | DOWN_PRESSED);
				}
				else if (keyCode == KEY_NUM8 || lastGameAction == DOWN)
				{
					keyFlags |= DOWN_PRESSED;
				}
				else if (keyCode == KEY_NUM2 || lastGameAction == UP)
				{
					keyFlags |= UP_PRESSED;
				}
				else if (keyCode == KEY_NUM4 || lastGameAction == LEFT)
				{
					keyFlags |= LEFT_PRESSED;
					keyFlags &= ~RIGHT_PRESSED;
				}
				else if (keyCode == KEY_NUM6 || lastGameAction == RIGHT)
				{
					keyFlags |= RIGHT_PRESSED;
					keyFlags &= ~LEFT_PRESSED;
				}
				else if (keyCode == KEY_NUM5 || lastGameAction == FIRE)
				{
					keyFlags += FIRE_PRESSED;
				}

				// Either soft key opens the pause menu during play; '*' toggles doubleSpeed,
				// which runs the game logic twice per frame.
				if (!softLeftPressed && !softRightPressed)
				{
					if (keyCode == KEY_STAR)
					{
						doubleSpeed = !doubleSpeed;
						redrawNeeded = true;
						return;
					}
					break;
				}
				openGameMenu();
				return;

			// After a result, right soft or fire moves on. levelIndex was already advanced on a
			// clear, so startLevel gives the next level after a clear and the same level after a
			// failure. From 24 on, the ending is shown instead and both save stores are deleted.
			case 6:
			case 0x10:
				if (!softRightPressed && !fireKeyPressed)
				{
					break;
				}
				if (levelIndex < 24)
				{
					startLevel();
				}
				else
				{
					deleteStore("B");
					deleteStore("C");
					panelImage = loadImage("/e.png");
					// The page height leaves room for the ending picture above and the button row
					// below.
					loadTextPage("/cng.d",
								 320 - panelImage.getHeight() - buttonHeight);
					state = 0x0f;
				}
				repaint();
				return;

			// Level-start screen: fire begins play and saves this starting point to slot "B".
			case 0x0e:
				if (fireKeyPressed)
				{
					redrawNeeded = true;
					state = 5;
					saveGame("B");
					refreshScreen();
					return;
				}
				break;

			// Ending: up and down page through the text; soft left or fire frees the level data
			// and returns to the main menu.
			case 0x0f:
				if (downKeyPressed)
				{
					if (pageIndex < pageCount - 1)
					{
						pageIndex++;
						refreshScreen();
					}
				}
				else if (upKeyPressed && pageIndex > 0)
				{
					pageIndex--;
					refreshScreen();
				}
				if (!softLeftPressed && !fireKeyPressed)
				{
					break;
				}
				releaseTileMap();
				releaseGrid();
				panelImage = null;
				collectGarbage();
				openMainMenu();
				menuIndex = hasSave ? 0 : 1;
				return;

			default:
				break;
		}
	}

	private static void releaseKey(int keyCode)
	{
		updateKeyFlags(keyCode);
	}

	/**
	 * Records the key and maps it to a game action unless it is a soft key, then passes it to the
	 * title, menu and in-state handlers in that order. Each handler re-reads state, so a state set
	 * by one can be seen by the next in the same press. refreshScreen resets the game action, so a
	 * key that counted only through its action reads as nothing to later handlers.
	 */
	public final void keyPressed(int keyCode)
	{
		keyDown = true;
		lastKeyCode = keyCode;
		lastGameAction = 9999;
		if (Math.abs(lastKeyCode) != Math.abs(-6) &&
			Math.abs(lastKeyCode) != Math.abs(-7))
		{
			lastGameAction = getGameAction(lastKeyCode);
		}

		handleTitleKey(lastKeyCode);
		handleMenuKey(lastKeyCode);
		handleKeyInState(lastKeyCode);
	}

	/**
	 * Fire skips the splash or loading wait. On the sound prompt, left soft turns sound on and
	 * right soft turns it off; either choice is saved and the splash starts with a 3000 ms timer.
	 */
	private void handleTitleKey(int keyCode)
	{
		switch (state)
		{
			case 1:
			case 0x11:
				updateKeyFlags(keyCode);
				if (fireKeyPressed)
				{
					timer = 0;
					return;
				}
				break;

			case 0x14:
				if (Math.abs(keyCode) == Math.abs(-6))
				{
					soundOn = true;
					saveSettings();
					state = 1;
					timer = 3000;
					playMenuMusic();
				}
				if (Math.abs(keyCode) == Math.abs(-7))
				{
					soundOn = false;
					saveSettings();
					state = 1;
					timer = 3000;
					repaint();
					serviceRepaints();
				}
				// Any key on the prompt repaints and restarts the loop.
				refreshScreen();
				return;

			default:
				break;
		}
	}

	/**
	 * Acts on the main-menu entry, numbered in the order the constructor adds them. Items 0 and 1
	 * fade to black and set state 0; startLevel then sets 0x0e, which handleMenuKey checks before
	 * its refresh.
	 */
	private void activateMainMenuItem()
	{
		if (menuIndex == 0)
		{
			// Item 0 restores slot "B": readGameState starts that level, then overwrites it with
			// the saved values.
			waitFadeOut();
			state = 0;
			loadGame("B");
		}
		if (menuIndex == 1)
		{
			waitFadeOut();
			state = 0;
			restartGame();
			return;
		}
		if (menuIndex == 2)
		{
			// The page height leaves two and a half button heights for the buttons.
			loadTextPage("/ins.d", 320 - (buttonHeight * 2 + buttonHalfHeight));
			state = 0x0b;
			return;
		}
		if (menuIndex == 3)
		{
			textLines = null;
			collectGarbage();
			textLines = new Vector();
			// Rows per page: e.g. with buttonHeight 20 and lineHeight 14, (320 - 50) / 15 - 1 =
			// 17. pageCount rounds up, so 8 lines at 5 per page give 2 pages.
			linesPerPage = (320 - (buttonHeight * 2 + buttonHalfHeight)) / (lineHeight + 1) - 1;
			textLines.addElement("Suicidal Squirrels");
			textLines.addElement("(c)2007");
			textLines.addElement("Sample Publisher");
			textLines.addElement("www.publisher.example");
			textLines.addElement("");
			textLines.addElement("Developed by");
			textLines.addElement("Sample Studio");
			textLines.addElement("www.studio.example");
			pageCount =
				textLines.size() / linesPerPage +
				(textLines.size() % linesPerPage > 0 ? 1 : 0);
			pageIndex = 0;
			state = 0x0c;
			return;
		}
		if (menuIndex == 4)
		{
			state = 8;
			return;
		}
		if (menuIndex == 5)
		{
			state = 0;
			GameMidlet.quit();
		}
	}

	/**
	 * Game-menu entries: 0 resumes play, 1 restarts the level, 2 opens settings over the game, and
	 * 3 fades out, saves to slot "B" and returns to the main menu.
	 */
	private void activateSubMenuItem()
	{
		if (menuIndex == 0)
		{
			state = 5;
		}
		if (menuIndex == 1)
		{
			startLevel();
		}
		if (menuIndex == 2)
		{
			state = 0x13;
		}
		if (menuIndex == 3)
		{
			waitFadeOut();
			saveGame("B");
			openMainMenu();
		}
	}

	/**
	 * Second handler: menu navigation, the settings screens and text pages. Left and right on the
	 * menus start the arrow kick animation and wrap around.
	 */
	private void handleMenuKey(int keyCode)
	{
		updateKeyFlags(keyCode);
		int savedLimit;
		switch (state)
		{
			case 3:
				if (leftKeyPressed)
				{
					leftArrowAnim = -3;
					// Without a save index 0 is skipped: moving left from 1 wraps to the last item
					// and moving right from the last wraps to 1.
					savedLimit = hasSave ? 0 : 1;
					if (menuIndex > savedLimit)
					{
						menuIndex--;
					}
					else
					{
						menuIndex = mainMenuCount - 1;
					}
					refreshScreen();
					return;
				}
				if (rightKeyPressed)
				{
					rightArrowAnim = -3;
					// E.g. with 6 items and no save, right from item 5 wraps to item 1.
					menuIndex = menuIndex < mainMenuCount - 1 ? menuIndex + 1 : hasSave ? 0 : 1;
					refreshScreen();
					return;
				}
				if (fireKeyPressed)
				{
					activateMainMenuItem();
					// State stays 0 when the item quit or no level was started, and then no
					// refresh follows.
					if (state != 0)
					{
						refreshScreen();
						return;
					}
				}
				break;

			case 4:
				if (leftKeyPressed)
				{
					leftArrowAnim = -3;
					if (menuIndex > 0)
					{
						menuIndex--;
					}
					else
					{
						menuIndex = subMenuCount - 1;
					}
					refreshScreen();
					return;
				}
				if (rightKeyPressed)
				{
					rightArrowAnim = -3;
					if (menuIndex < subMenuCount - 1)
					{
						menuIndex++;
					}
					else
					{
						menuIndex = 0;
					}
					refreshScreen();
					return;
				}
				if (fireKeyPressed)
				{
					activateSubMenuItem();
					if (state != 0)
					{
						refreshScreen();
						return;
					}
				}
				break;

			// Settings, opened from the main menu (8) or over the game (0x13). Up and down wrap
			// between the two rows; left and right toggle sound or move volume by 5 within 0 to
			// 100, applied to the playing tune at once.
			case 8:
			case 0x13:
				if (upKeyPressed)
				{
					if (settingsRow > 0)
					{
						settingsRow--;
					}
					else
					{
						settingsRow = 1;
					}
					refreshScreen();
				}
				if (downKeyPressed)
				{
					if (settingsRow < 1)
					{
						settingsRow++;
					}
					else
					{
						settingsRow = 0;
					}
					refreshScreen();
				}
				if (rightKeyPressed)
				{
					if (settingsRow == 0)
					{
						soundOn = !soundOn;
						// Turning sound off stops the tune; turning it on restarts the menu tune
						// only in state 8.
						if (!soundOn)
						{
							stopMusic();
						}
						else if (state == 8)
						{
							playMenuMusic();
						}
					}
					if (settingsRow == 1)
					{
						if (volume < 100)
						{
							volume += 5;
						}
						setVolume(volume);
					}
					refreshScreen();
				}
				if (leftKeyPressed)
				{
					if (settingsRow == 0)
					{
						soundOn = !soundOn;
						if (!soundOn)
						{
							stopMusic();
						}
						else if (state == 8)
						{
							playMenuMusic();
						}
					}
					if (settingsRow == 1)
					{
						if (volume > 0)
						{
							volume -= 5;
						}
						setVolume(volume);
					}
					refreshScreen();
				}
				if (fireKeyPressed)
				{
					if (settingsRow == 0)
					{
						soundOn = !soundOn;
						if (!soundOn)
						{
							stopMusic();
						}
						else if (state == 8)
						{
							playMenuMusic();
						}
					}
					refreshScreen();
				}
				// Soft left discards changes: it stops the music and reloads the stored values.
				if (softLeftPressed)
				{
					stopMusic();
					loadSettings();
					if (state == 8)
					{
						menuIndex = 4;
						openMainMenu();
					}
					if (state == 0x13)
					{
						openGameMenu();
					}
					refreshScreen();
				}
				// Soft right keeps the changes and stores them.
				if (softRightPressed)
				{
					saveSettings();
					if (state == 8)
					{
						menuIndex = 4;
						openMainMenu();
					}
					if (state == 0x13)
					{
						openGameMenu();
					}
				}
				break;

			// Text pages: up and down page through the text, and fire or soft left returns to the
			// main menu.
			case 0x0b:
				if (downKeyPressed)
				{
					if (pageIndex < pageCount - 1)
					{
						pageIndex++;
						refreshScreen();
						return;
					}
					break;
				}
				if (upKeyPressed)
				{
					if (pageIndex > 0)
					{
						pageIndex--;
						refreshScreen();
						return;
					}
					break;
				}
				if (!fireKeyPressed && !softLeftPressed)
				{
					break;
				}
				menuIndex = 2;
				openMainMenu();
				refreshScreen();
				return;

			case 0x0c:
				if (downKeyPressed)
				{
					if (pageIndex < pageCount - 1)
					{
						pageIndex++;
						refreshScreen();
						return;
					}
					break;
				}
				if (upKeyPressed)
				{
					if (pageIndex > 0)
					{
						pageIndex--;
						refreshScreen();
						return;
					}
					break;
				}
				if (!fireKeyPressed && !softLeftPressed)
				{
					break;
				}
				menuIndex = 3;
				openMainMenu();
				refreshScreen();
				return;

			default:
				break;
		}
	}

	/**
	 * Clears the keyFlags bits the key set, both bits for a corner key. It then recomputes the
	 * per-event flags with keyDown false, which clears them all.
	 */
	public final void keyReleased(int keyCode)
	{
		lastGameAction = 9999;
		if (Math.abs(keyCode) != Math.abs(-6) &&
			Math.abs(keyCode) != Math.abs(-7))
		{
			lastGameAction = getGameAction(keyCode);
		}
		if (keyCode == KEY_NUM9)
		{
			keyFlags &= ~(RIGHT_PRESSED | DOWN_PRESSED);
		}
		else if (keyCode == KEY_NUM3)
		{
			keyFlags &= ~(UP_PRESSED | RIGHT_PRESSED);
		}
		else if (keyCode == KEY_NUM7)
		{
			keyFlags &= ~(LEFT_PRESSED | DOWN_PRESSED);
		}
		else if (keyCode == KEY_NUM1)
		{
			keyFlags &= ~(UP_PRESSED | LEFT_PRESSED);
		}
		else if (keyCode == KEY_NUM8 || lastGameAction == DOWN)
		{
			keyFlags &= ~DOWN_PRESSED;
		}
		else if (keyCode == KEY_NUM2 || lastGameAction == UP)
		{
			keyFlags &= ~UP_PRESSED;
		}
		else if (keyCode == KEY_NUM4 || lastGameAction == LEFT)
		{
			keyFlags &= ~LEFT_PRESSED;
		}
		else if (keyCode == KEY_NUM6 || lastGameAction == RIGHT)
		{
			keyFlags &= ~RIGHT_PRESSED;
		}
		else if (keyCode == KEY_NUM5 || lastGameAction == FIRE)
		{
			keyFlags &= ~FIRE_PRESSED;
		}
		keyDown = false;
		releaseKey(keyCode);
	}

	/**
	 * Draws the splash, particle, loading and sound-prompt screens. paint calls it after
	 * paintByState and paintMenu, and each of those draws only its own states.
	 */
	private void paintScreen(Graphics g)
	{
		switch (state)
		{
			case 1:
				g.setColor(0);
				g.fillRect(0, 0, 240, 320);
				if (backgroundImage != null)
				{
					g.drawImage(backgroundImage, 240 / 2, 320 / 2, Graphics.HCENTER | Graphics.VCENTER);
					return;
				}
				break;

			case 2:
				g.setColor(0);
				g.fillRect(0, 0, 240, 320);
				if (backgroundImage != null)
				{
					g.drawImage(backgroundImage, 240, 0, Graphics.TOP | Graphics.RIGHT);
				}
				drawEffects(g);
				return;

			case 0x11:
			{
				g.setColor(0);
				g.fillRect(0, 0, 240, 320);
				if (backgroundImage != null)
				{
					g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				}
				// The loading bar sits one button width above the bottom button row, where the
				// main menu bar also goes.
				int y = 320 - buttonHeight - buttonWidth;
				drawPanelFrame(g, y);
				if (loadTotal != 0)
				{
					textBuffer.setLength(0);
					// Fixed-point percentage: (p << 16) / (t << 8) is p/t with 8 fraction bits,
					// multiplied by 25600 (100 << 8) and shifted down 16. E.g. 30 of 75: 1966080 /
					// 19200 = 102, and 102 * 25600 >> 16 = 39, so 39% is shown.
					textBuffer.append((loadProgress << 8 << 8) / (loadTotal << 8) * 25600 >> 8 >> 8);
					textBuffer.append("%");
					g.setColor(0xffffff);
					drawCenteredText(textBuffer.toString(), y + (buttonHeight - lineHeight) / 2, g);
				}
				break;
			}

			case 0x14:
				g.setColor(0);
				g.fillRect(0, 0, 240, 320);
				g.setColor(0xffffff);
				drawCenteredText(lookupString("29"), (320 - lineHeight) / 2, g);
				drawLeftButton(g, getCachedText("30"));
				drawRightButton(g, getCachedText("31"));
				return;

			default:
				break;
		}
	}

	/**
	 * Main menu, settings and text pages, each drawn over the background picture.
	 */
	private void paintMenu(Graphics g)
	{
		switch (state)
		{
			case 3:
				paintBackground(g);
				paintMainMenu(g);
				return;

			case 8:
				paintBackground(g);
				paintSettings(g);
				break;

			case 0x0b:
			case 0x0c:
				paintBackground(g);
				paintTextScreen(g);
				return;

			default:
				break;
		}
	}

	/**
	 * Bottom-left soft-key bar: a 102-wide white strip starting at x = -2 with an inset olive box
	 * and dark outline, capped on its right by button frame 1 at x = 100. The label is centred in
	 * the bar.
	 */
	private void drawLeftButton(Graphics g, String label)
	{
		int height = buttonHeight;
		int y = 320 - height;
		int offsetX = -2;
		int shapeWidth = 100 + 2;

		g.setClip(0, 0, 240, 320);
		g.setColor(0xffffff);
		g.fillRect(offsetX, y, shapeWidth, height);
		g.setColor(0x81850D);
		g.fillRect(offsetX, y + 2, shapeWidth, height - 5);
		g.setColor(0x383806);
		g.drawRect(offsetX, y + 2, shapeWidth, height - 5);

		buttonSprite.setFrame(1);
		buttonSprite.setPosition(100, y);
		buttonSprite.paint(g);

		int textWidth = currentFont.stringWidth(label);
		g.setColor(0xffffff);
		drawShadowText(
			label,
			(shapeWidth - textWidth) / 2,
			y + (buttonHeight - lineHeight) / 2,
			g);
	}

	/**
	 * Mirror of drawLeftButton, from x = 138 to the right edge with the cap on its left. The label
	 * x is 240 - (102 + w) / 2, which is the bar centre 189 less half the text width.
	 */
	private void drawRightButton(Graphics g, String label)
	{
		int height = buttonHeight;
		int y = 320 - height;
		int startX = 138;
		int shapeWidth = 100 + 2;

		g.setClip(0, 0, 240, 320);
		g.setColor(0xffffff);
		g.fillRect(startX, y, shapeWidth, height);
		g.setColor(0x81850D);
		g.fillRect(startX, y + 2, shapeWidth, height - 5);
		g.setColor(0x383806);
		g.drawRect(startX, y + 2, shapeWidth, height - 5);

		int arrowX = startX - buttonWidth + 2;
		buttonSprite.setFrame(0);
		buttonSprite.setPosition(arrowX, y);
		buttonSprite.paint(g);

		int textWidth = currentFont.stringWidth(label);
		g.setColor(0xffffff);
		drawShadowText(
			label,
			240 - (shapeWidth + textWidth) / 2,
			y + (buttonHeight - lineHeight) / 2,
			g);
	}

	/**
	 * Cycles 3 steps each way; see bounceOffset.
	 */
	private static void advanceBounce()
	{
		if (bounceOffset < 3)
		{
			bounceOffset++;
		}
		else
		{
			bounceOffset = -3;
		}
	}

	private void drawBackButton(Graphics g)
	{
		drawLeftButton(g, lookupString("18"));
	}

	/**
	 * Centred level-start panel whose arrows bounce in and out, with the bounce advanced once per
	 * paint.
	 */
	private void paintOptionPicker(Graphics g)
	{
		advanceBounce();
		g.setClip(0, 0, 240, 320);

		int y = (320 - buttonHeight) / 2;
		drawPanelFrame(g, y);

		g.setColor(0xffffff);
		String text = getCachedText("23");
		drawCenteredText(text, y + (buttonHeight - lineHeight) / 2, g);

		int arrowOffset = buttonWidth;
		arrowSprite.setFrame(1);
		arrowSprite.setPosition(
			arrowOffset + buttonWidth - Math.abs(bounceOffset),
			y + (buttonHeight - arrowSpriteHeight) / 2);
		arrowSprite.paint(g);

		arrowSprite.setFrame(0);
		arrowSprite.setPosition(
			240 - arrowOffset - buttonWidth * 2 + Math.abs(bounceOffset),
			y + (buttonHeight - arrowSpriteHeight) / 2);
		arrowSprite.paint(g);
	}

	private static void paintBackground(Graphics g)
	{
		g.setClip(0, 0, 240, 320);
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		if (backgroundImage != null)
		{
			g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Centre bar inset by two button widths on each side, with caps one button width in; y is the
	 * bar's top.
	 */
	private static void drawPanelFrame(Graphics g, int y)
	{
		int sideWidth = buttonWidth;
		int innerX = sideWidth + buttonWidth;

		g.setColor(0xffffff);
		g.fillRect(innerX - 1, y, 240 - 2 * innerX + 1, buttonHeight);
		g.setColor(0x81850D);
		g.fillRect(innerX - 1, y + 2, 240 - 2 * innerX + 1, buttonHeight - 5);
		g.setColor(0x383806);
		g.drawRect(innerX - 1, y + 2, 240 - 2 * innerX + 1, buttonHeight - 5);

		buttonSprite.setFrame(0);
		buttonSprite.setPosition(sideWidth, y);
		buttonSprite.paint(g);
		buttonSprite.setFrame(1);
		buttonSprite.setPosition(240 - (sideWidth + buttonWidth), y);
		buttonSprite.paint(g);
	}

	/**
	 * The current item sits between two arrows that kick outward by the arrow animation counters.
	 */
	private void paintMainMenu(Graphics g)
	{
		g.setClip(0, 0, 240, 320);
		int y = 320 - buttonHeight - buttonWidth;
		drawPanelFrame(g, y);

		g.setColor(0xffffff);
		String text = mainMenuItems.elementAt(menuIndex).toString();
		drawCenteredText(text, y + (buttonHeight - lineHeight) / 2, g);

		int arrowOffset = buttonWidth;
		arrowSprite.setFrame(0);
		arrowSprite.setPosition(
			arrowOffset + buttonWidth + Math.abs(leftArrowAnim),
			y + (buttonHeight - arrowSpriteHeight) / 2);
		arrowSprite.paint(g);

		arrowSprite.setFrame(1);
		arrowSprite.setPosition(
			240 - arrowOffset - buttonWidth * 2 + Math.abs(rightArrowAnim),
			y + (buttonHeight - arrowSpriteHeight) / 2);
		arrowSprite.paint(g);
	}

	/**
	 * Same layout as the main menu, but centred vertically on screen.
	 */
	private void paintSubMenu(Graphics g)
	{
		g.setClip(0, 0, 240, 320);
		int y = (320 - buttonHeight) / 2;
		drawPanelFrame(g, y);

		g.setColor(0xffffff);
		String text = subMenuItems.elementAt(menuIndex).toString();
		drawCenteredText(text, y + (buttonHeight - lineHeight) / 2, g);

		int arrowOffset = buttonWidth;
		arrowSprite.setFrame(0);
		arrowSprite.setPosition(
			arrowOffset + buttonWidth + Math.abs(leftArrowAnim),
			y + (buttonHeight - arrowSpriteHeight) / 2);
		arrowSprite.paint(g);

		arrowSprite.setFrame(1);
		arrowSprite.setPosition(
			240 - arrowOffset - buttonWidth * 2 + Math.abs(rightArrowAnim),
			y + (buttonHeight - arrowSpriteHeight) / 2);
		arrowSprite.paint(g);
	}

	private void paintTextScreen(Graphics g)
	{
		drawPagedText(g);
		g.setClip(0, 0, 240, 320);
		drawBackButton(g);
	}

	/**
	 * Title tab above a text panel, aligned to the right edge. It starts 102 wide at x = 138 and
	 * grows leftward when the bold text plus 10 and the cap would not fit; it switches to the bold
	 * font and back to the small one.
	 */
	private void drawInfoBox(Graphics g, int y, String text)
	{
		applyFont(g, boldFont);

		int textHeight = lineHeight + 2;
		int shapeWidth = 100 + 2;
		int shapeHeight = buttonHeight;
		int innerX = 138;

		int width = currentFont.stringWidth(text) + 10;
		if (shapeWidth < width + buttonWidth + 2)
		{
			shapeWidth = width + buttonWidth + 2;
			innerX = 240 - shapeWidth;
		}

		g.setClip(0, 0, 240, 320);
		g.setColor(0xffffff);
		g.fillRect(innerX, y, shapeWidth, shapeHeight);
		g.setColor(0x81850D);
		g.fillRect(innerX, y + 2, shapeWidth, shapeHeight - 5);
		g.setColor(0x383806);
		g.drawRect(innerX, y + 2, shapeWidth, shapeHeight - 5);

		int arrowX = innerX - buttonWidth + 2;
		buttonSprite.setFrame(0);
		buttonSprite.setPosition(arrowX, y);
		buttonSprite.paint(g);

		int textWidth = currentFont.stringWidth(text);
		g.setColor(0xffffff);
		drawShadowText(
			text,
			240 - (shapeWidth + textWidth) / 2,
			y + (shapeHeight - textHeight) / 2,
			g);

		applyFont(g, smallFont);
	}

	/**
	 * The highlight spans nearly the full width. The clip then narrows to x 20..220 (textAreaX +
	 * 10, width 200), and label and value are placed 3 pixels inside it.
	 */
	private void drawMenuRow(Graphics g, String label, String value, int y,
							 boolean highlighted)
	{
		g.setClip(0, 0, 240, 320);
		g.setColor(0xffffff);

		if (highlighted)
		{
			g.setColor(0x383806);
			g.fillRect(2, y - 1, 240 - 4, lineHeight + 1);
			g.setColor(0xffffff);
		}

		g.setClip(textAreaX + 10, 0, textAreaWidth - 20, 320);
		drawLeftText(label.toLowerCase(), y, g);
		drawRightText(value.toLowerCase(), y, g);
	}

	/**
	 * Back and store buttons, a title tab over a panel three rows high centred vertically, and the
	 * sound and volume rows.
	 */
	private void paintSettings(Graphics g)
	{
		int blockHeight = lineHeight + 1;
		int firstRow = blockHeight;
		drawBackButton(g);
		drawRightButton(g, lookupString("17"));

		g.setClip(0, 0, 240, 320);

		int twoRows = firstRow + blockHeight;
		int totalHeight = twoRows + blockHeight;
		int y = (320 - totalHeight) / 2;

		drawInfoBox(g, y - buttonHeight - 2, getCachedText("4"));
		drawTextBackground(g, y, totalHeight);

		int offsetY = y + blockHeight / 2;

		// Each row's y is tested against a band one block high starting at y0, so only the row at
		// settingsRow is highlighted: for index 0 the first row falls inside and the second, one
		// block lower, lies one pixel past the band.
		int y0 = offsetY + settingsRow * blockHeight - 1;
		g.setColor(0xffffff);

		String soundValue = soundOn ? lookupString("19") : lookupString("20");
		drawMenuRow(g, lookupString("13"), soundValue, offsetY, offsetY >= y0 && offsetY <= y0 + blockHeight);

		int volumeY = offsetY + blockHeight;
		String volumeValue = new StringBuffer().append(volume).append("%").toString();
		drawMenuRow(g, lookupString("14"), volumeValue, volumeY, volumeY >= y0 && volumeY <= y0 + blockHeight);
	}

	/**
	 * Play-related screens: each draws the game world first, then its overlay. During play, the
	 * intro page is drawn over the world while it is open.
	 */
	private void paintByState(Graphics g)
	{
		switch (state)
		{
			case 4:
				paintGameWorld(g);
				paintSubMenu(g);
				return;

			case 5:
				paintGameWorld(g);
				if (dialogOpen)
				{
					drawPagedText(g);
					return;
				}
				break;

			case 6:
				paintGameWorld(g);
				paintLevelClear(g);
				return;

			case 0x0e:
				paintGameWorld(g);
				g.setClip(0, 0, 240, 320);
				paintOptionPicker(g);
				return;

			case 0x0f:
				paintEnding(g);
				break;

			case 0x10:
				paintGameWorld(g);
				paintLevelFailed(g);
				return;

			case 0x13:
				paintGameWorld(g);
				paintSettings(g);
				return;

			case 0x15:
				g.setColor(0);
				g.fillRect(0, 0, 240, 320);
				g.setColor(0xffffff);
				String text = getCachedText("22");
				drawCenteredText(text, 320 - lineHeight * 2, g);
				return;

			default:
				break;
		}
	}

	/**
	 * Rectangle test against a full 240 by 320 screen at the camera; edges that touch count as
	 * visible.
	 */
	private static boolean overlapsCamera(int x, int y, int w, int h)
	{
		if (x > cameraX + 240)
		{
			return false;
		}
		if (x + w < cameraX)
		{
			return false;
		}
		if (y > cameraY + 320)
		{
			return false;
		}
		if (y + h < cameraY)
		{
			return false;
		}
		return true;
	}

	/**
	 * World, HUD and toolbar, drawn back to front: tiles, pickups, objects, actors, particles,
	 * then the cursor and HUD.
	 */
	private void paintGameWorld(Graphics g)
	{
		// TileMap draws at its own offset, so the camera position is passed negated.
		tileMap.offsetX = -cameraX;
		tileMap.offsetY = -cameraY;
		// The bottom 34 rows hold the toolbar, so the world is clipped to 286.
		g.setClip(0, 0, 240, 286);
		tileMap.paint(g);
		drawPickups(g);
		drawObjects(g);
		drawActors(g);
		drawEffects(g);
		g.setClip(0, 0, 240, 286);

		if (selectedActor == -1)
		{
			g.drawImage(images[0x21], focusX - cameraX, focusY - cameraY,
						Graphics.TOP | Graphics.LEFT);
		}

		g.drawImage(images[0x26], 0, 0,
					Graphics.TOP | Graphics.LEFT);
		g.drawImage(images[0x27], 240, 0,
					Graphics.TOP | Graphics.RIGHT);

		if (doubleSpeed)
		{
			sprites[45].setFrame(0);
		}
		else
		{
			sprites[45].setFrame(1);
		}
		sprites[45].paint(g);

		textBuffer.setLength(0);
		// Number of actors still in play, moved 4 pixels left per digit so it stays near x = 25.
		textBuffer.append(countActive());
		drawDigits(
			textBuffer.toString(),
			25 - textBuffer.length() * 4,
			4,
			g);

		// Clock shown as m:ss; e.g. 65000 ms gives 65 s, shown as "1:05".
		int totalSeconds = timeLeft / 1000;
		int minutes = totalSeconds / 60;
		int seconds = totalSeconds % 60;
		textBuffer.setLength(0);
		textBuffer.append(minutes);
		textBuffer.append(":");
		if (seconds < 10)
		{
			textBuffer.append("0");
		}
		textBuffer.append(seconds);
		drawDigits(
			textBuffer.toString(),
			240 - textBuffer.length() * 4 - 5,
			4,
			g);

		// During play the toolbar is redrawn only when redrawNeeded is set; other states draw it
		// on every paint.
		if (redrawNeeded || state != 5)
		{
			g.setClip(0, 0, 240, 320);
			g.drawImage(images[0x25], 0, 286,
						Graphics.TOP | Graphics.LEFT);
			int drawX = 2;
			// Slots with count -1979 are skipped, and the rest are packed 18 pixels apart from x =
			// 2.
			for (int i = 0; i < 6; i++)
			{
				if (itemCounts[i] != -1979)
				{
					sprites[42].setFrame(i);
					sprites[42].setPosition(drawX, 286 + 3);
					sprites[42].paint(g);
					drawX += 18;
				}
			}
			if (selectedActor != -1)
			{
				sprites[42].setPosition(drawX, 286 + 3);
				sprites[42].setFrame(6);
				sprites[42].paint(g);
				// Over an idle selected actor with nothing pending, a second icon set is painted
				// on the same slots.
				if (actionState[selectedActor] == 0 && pendingAction[selectedActor] == 0)
				{
					int iconX = 2;
					for (int i = 0; i < 6; i++)
					{
						if (itemCounts[i] != -1979)
						{
							sprites[40].setFrame(i);
							sprites[40].setPosition(iconX, 286 + 3);
							sprites[40].paint(g);
							iconX += 18;
						}
					}
				}
			}
			sprites[41].setFrame(doubleSpeed ? 1 : 0);
			sprites[41].setPosition(221, 286 + 3);
			sprites[41].paint(g);
			drawX = 2;
			for (int i = 0; i < 6; i++)
			{
				if (itemCounts[i] != -1979)
				{
					textBuffer.setLength(0);
					textBuffer.append(itemCounts[i]);
					drawDigits(textBuffer.toString(), drawX + 6, 299, g);
					drawX += 18;
				}
			}
			redrawNeeded = false;
		}
	}

	private void paintLevelClear(Graphics g)
	{
		g.setClip(0, 0, 240, 320);
		int y = (320 - buttonHeight) / 2;
		if (messageTimer > 0)
		{
			// Slide-in offset: 64000 is 250 << 8 and 43520 is 170 << 8, so this is messageTimer *
			// 170 / 250. At 250 the panel is 170 px up, after one 40 ms paint (210) it is 142 px
			// up, and once the timer runs out it sits at the centre.
			y -= (messageTimer << 8 << 8) / 64000 * 43520 >> 8 >> 8;
		}
		drawPanelFrame(g, y);
		g.setColor(0xffffff);
		textBuffer.setLength(0);
		textBuffer.append(getCachedText("24"));
		textBuffer.append(" ");
		// levelIndex was advanced when the level ended, so here it equals the finished level's
		// 1-based number; the failed panel adds 1 to get the same number.
		textBuffer.append(levelIndex);
		textBuffer.append(" ");
		textBuffer.append(getCachedText("25"));

		g.setColor(0xffffff);
		drawCenteredText(
			textBuffer.toString(),
			y + (buttonHeight - lineHeight) / 2,
			g);
		messageTimer -= 40;
	}

	private void paintLevelFailed(Graphics g)
	{
		g.setClip(0, 0, 240, 320);
		int y = (320 - buttonHeight) / 2;
		if (messageTimer > 0)
		{
			// Same slide-in as the cleared panel.
			y -= (messageTimer << 8 << 8) / 64000 * 43520 >> 8 >> 8;
		}
		drawPanelFrame(g, y);
		g.setColor(0xffffff);
		textBuffer.setLength(0);
		textBuffer.append(getCachedText("24"));
		textBuffer.append(" ");
		textBuffer.append(levelIndex + 1);
		textBuffer.append(" ");
		textBuffer.append(getCachedText("26"));

		g.setColor(0xffffff);
		drawCenteredText(
			textBuffer.toString(),
			y + (buttonHeight - lineHeight) / 2,
			g);
		messageTimer -= 40;
	}

	/**
	 * Ending picture at the top, text pages below it shifted by its height, then the page counter
	 * and a back button.
	 */
	private void paintEnding(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		g.drawImage(panelImage, 240 / 2, 0, Graphics.TOP | Graphics.HCENTER);
		drawTextPanel(g, panelImage.getHeight() - panelY);
		drawPageNumber(g);
		drawLeftButton(g, lookupString("3"));
	}

	private static void startFade()
	{
		transitionMode = 1;
		transitionStep = 0;
	}

	/**
	 * Blocks, repainting synchronously, until paintFade has closed the bars (11 paints) and
	 * switched to mode 2, so the screen is black before the caller goes on.
	 */
	private void waitFadeOut()
	{
		startFade();
		do
		{
			repaint();
			serviceRepaints();
		}
		while (transitionMode == 1);
	}

	/**
	 * Runs only after a fade-out: repaints synchronously until the bars are fully open.
	 */
	private void waitFadeIn()
	{
		if (transitionMode == 2)
		{
			do
			{
				repaint();
				serviceRepaints();
			}
			while (transitionMode != 0);
		}
	}

	/**
	 * Steps the transition once per paint and draws four black bars closing in from the edges.
	 */
	private static void paintFade(Graphics g)
	{
		if (transitionMode != 0)
		{
			if (transitionMode == 1)
			{
				if (transitionStep < 10)
				{
					transitionStep++;
				}
				else
				{
					transitionMode = 2;
				}
			}
			else
			{
				if (transitionStep > 0)
				{
					transitionStep--;
				}
				else
				{
					transitionMode = 0;
				}
			}
			g.setClip(0, 0, 240, 320);
			g.setColor(0);
			// 2560 is 10 << 8, and 30720 and 40960 are 120 << 8 and 160 << 8. So the side bars are
			// step * 12 px wide and the top and bottom bars step * 16 px tall; at step 10 they
			// reach 120 and 160 and meet in the middle of 240 by 320.
			int i = (transitionStep << 8 << 8) / 2560 * 30720 >> 8 >> 8;
			int j = (transitionStep << 8 << 8) / 2560 * 40960 >> 8 >> 8;
			g.fillRect(0, 0, 240, j);
			g.fillRect(0, 320 - j, 240, j);
			g.fillRect(0, 0, i, 320);
			g.fillRect(240 - i, 0, i, 320);
		}
	}

	/**
	 * Every paint runs all four passes. Each state is drawn by whichever of the first three handle
	 * it, and the fade is drawn over everything.
	 */
	public final void paint(Graphics g)
	{
		applyFont(g, smallFont);
		paintByState(g);
		paintMenu(g);
		paintScreen(g);
		paintFade(g);
	}

	private static void resetSettings()
	{
		soundOn = true;
		volume = 40;
	}

	/**
	 * When store "A" is empty, adds one record holding the sound flag and volume; errors are
	 * ignored.
	 */
	private static void createSettingsStore()
	{
		try
		{
			settingsStore = RecordStore.openRecordStore("A", true);
			if (settingsStore.getNumRecords() == 0)
			{
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				dos.writeBoolean(soundOn);
				dos.writeByte(volume);
				settingsStore.addRecord(
					baos.toByteArray(),
					0,
					baos.toByteArray().length);
			}
			settingsStore.closeRecordStore();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Reads the first record of "A". On any failure, such as no store, no record or short data,
	 * the defaults are set and a new store is written.
	 */
	private void loadSettings()
	{
		boolean success = true;
		try
		{
			settingsStore = RecordStore.openRecordStore("A", false);
			RecordEnumeration en =
				settingsStore.enumerateRecords(
					null, null, false);
			int recordId = en.nextRecordId();
			byte[] data = settingsStore.getRecord(recordId);
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
			soundOn = dis.readBoolean();
			volume = dis.readByte();
			settingsStore.closeRecordStore();
		}
		catch (Exception e)
		{
			success = false;
		}
		if (!success)
		{
			resetSettings();
			createSettingsStore();
		}
	}

	/**
	 * Overwrites record 1, the ID that the first record of a new store receives.
	 */
	private static void saveSettings()
	{
		try
		{
			settingsStore = RecordStore.openRecordStore("A", false);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeBoolean(soundOn);
			dos.writeByte(volume);
			settingsStore.setRecord(1, baos.toByteArray(), 0,
									baos.toByteArray().length);
			settingsStore.closeRecordStore();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Save layout, read back in the same order by readGameState: level byte, clock, cursor, scroll
	 * speed, attempts and camera, then actors, objects, pickups and the changed grid cells.
	 */
	private static void writeGameState(DataOutputStream out) throws IOException
	{
		out.writeByte(levelIndex);
		out.writeInt(timeLeft);
		out.writeInt(focusX);
		out.writeInt(focusY);
		out.writeInt(scrollVelX);
		out.writeInt(scrollVelY);
		out.writeInt(attemptCount);
		out.writeInt(cameraX);
		out.writeInt(cameraY);
		writeActors(out);
		writeObjects(out);
		writePickups(out);
		writeGrid(out);
	}

	/**
	 * Replaces the named store with a single record of the whole game state. Deleting first keeps
	 * the store to one record, and loadGame reads only the first.
	 */
	private void saveGame(String name)
	{
		deleteStore(name);
		try
		{
			saveStore = RecordStore.openRecordStore(name, true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			writeGameState(dos);
			saveStore.addRecord(
				baos.toByteArray(),
				0,
				baos.toByteArray().length);
			saveStore.closeRecordStore();
		}
		catch (Exception e)
		{
			// On failure, slot "B" is deleted so that no partial save remains.
			deleteSaveSlot();
		}
		finally
		{
			if (saveStore != null)
			{
				try
				{
					saveStore.closeRecordStore();
				}
				catch (Exception e)
				{
				}
			}
		}
	}

	private static void deleteStore(String name)
	{
		try
		{
			RecordStore.deleteRecordStore(name);
		}
		catch (Exception e)
		{
		}
	}

	private void deleteSaveSlot()
	{
		deleteStore("B");
	}

	private void readGameState(DataInputStream in) throws IOException
	{
		// levelIndex is read first because startLevel below builds that level.
		levelIndex = in.readByte();
		int savedTime = in.readInt();
		// startLevel reloads the map, clears actors, objects and pickups and sets the level's full
		// clock, so it must run before the reads that refill them and the saved clock.
		startLevel();
		timeLeft = savedTime;
		focusX = in.readInt();
		focusY = in.readInt();
		scrollVelX = in.readInt();
		scrollVelY = in.readInt();
		attemptCount = in.readInt();
		cameraX = in.readInt();
		cameraY = in.readInt();
		readActors(in);
		readObjects(in);
		readPickups(in);
		readGrid(in);
	}

	/**
	 * Restores the game from the first record of the named store. A missing store or bad data
	 * leaves whatever readGameState got through before the failure.
	 */
	private void loadGame(String name)
	{
		try
		{
			saveStore = RecordStore.openRecordStore(name, false);
			RecordEnumeration en =
				saveStore.enumerateRecords(
					null, null, false);
			int recordId = en.nextRecordId();
			byte[] data = saveStore.getRecord(recordId);
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
			readGameState(dis);
			saveStore.closeRecordStore();
		}
		catch (Exception e)
		{
		}
		finally
		{
			if (saveStore != null)
			{
				try
				{
					saveStore.closeRecordStore();
				}
				catch (Exception e)
				{
				}
			}
		}
	}

	/**
	 * Opens without creating, so a missing store throws and reads as false. saveStore is closed
	 * and cleared before returning.
	 */
	private static boolean hasSave(String name)
	{
		boolean result;
		try
		{
			saveStore = RecordStore.openRecordStore(name, false);
			RecordEnumeration en =
				saveStore.enumerateRecords(
					null, null, false);
			result = en.numRecords() > 0;
			saveStore.closeRecordStore();
			saveStore = null;
			collectGarbage();
		}
		catch (Exception e)
		{
			result = false;
		}
		if (saveStore != null)
		{
			try
			{
				saveStore.closeRecordStore();
			}
			catch (Exception e)
			{
			}
		}
		saveStore = null;
		collectGarbage();
		return result;
	}

	private static void collectGarbage()
	{
		System.gc();
	}

	/**
	 * Returns null when the image cannot be created, but still counts a progress step.
	 * collectGarbage runs before and after each decode.
	 */
	private Image loadImage(String path)
	{
		Image img = null;
		collectGarbage();
		try
		{
			img = Image.createImage(path);
		}
		catch (Throwable t)
		{
		}
		addLoadProgress(1);
		collectGarbage();
		return img;
	}

	/**
	 * Counts two progress steps, one inside loadImage and one here.
	 */
	private Sprite loadSprite(String path, int columns, int rows)
	{
		Sprite sprite;
		try
		{
			Image img = loadImage(path);
			// Frames form a grid of columns by rows; any failure, including an
			// image that did not load, returns null.
			int frameWidth = img.getWidth() / columns;
			int frameHeight = img.getHeight() / rows;
			sprite = new Sprite(
				img,
				frameWidth,
				frameHeight);
		}
		catch (Exception e)
		{
			sprite = null;
		}
		addLoadProgress(1);
		collectGarbage();
		return sprite;
	}

	/**
	 * Counts one progress step; the image is already loaded.
	 */
	private Sprite createSprite(Image img, int columns, int rows)
	{
		Sprite sprite;
		try
		{
			int frameWidth = img.getWidth() / columns;
			int frameHeight = img.getHeight() / rows;
			sprite = new Sprite(
				img,
				frameWidth,
				frameHeight);
		}
		catch (Exception e)
		{
			sprite = null;
		}
		addLoadProgress(1);
		return sprite;
	}

	private static int countChar(String text, char ch)
	{
		int count = 0;
		for (int i = 0, n = text.length(); i < n; i++)
		{
			if (text.charAt(i) == ch)
			{
				count++;
			}
		}
		return count;
	}

	/**
	 * Widens a wrapped line toward the text width by inserting extra spaces after its spaces,
	 * working from the left. gap, the spaces per insert, is kept to 1 or 2, and extraSpace counts
	 * the insertions left. E.g. "a b c" with extraSpace 3: gap is 3 / 2 = 1, so one space goes
	 * after each space, giving "a  b  c" with 1 left unused. The text must contain a space or the
	 * division fails.
	 */
	private String justifyLine(String text, int extraSpace)
	{
		int gap = extraSpace / countChar(text, ' ');
		String spaces = " ";
		if (gap < 1)
		{
			gap = 1;
		}
		if (gap > 2)
		{
			gap = 2;
		}
		if (gap == 2)
		{
			spaces = "  ";
		}
		textBuffer.setLength(0);
		textBuffer.append(text);
		// i skips past the spaces just inserted so they are not widened again, and limit follows
		// the growing buffer.
		for (int i = 0, limit = textBuffer.length(); i < limit && extraSpace > 0; i++)
		{
			if (textBuffer.charAt(i) == ' ')
			{
				textBuffer.insert(i, spaces);
				i += gap;
				limit = textBuffer.length();
				extraSpace--;
			}
		}
		return textBuffer.toString();
	}

	private Vector wrapLines(String text, int maxWidth)
	{
		Vector lines = new Vector();
		// A trailing space lets indexOf find the end of the last word.
		text += " ";
		int totalWidth = 0;
		int wordStart = 0;
		int lastSpace = 0;
		int next;
		// Greedy wrap measuring one word at a time, with 7 pixels assumed per space. A line ends
		// when the next word would pass maxWidth or a newline lies in the pending text; full lines
		// are justified through justifyLine.
		while ((next = text.indexOf(" ", wordStart)) != -1)
		{
			int wordWidth = currentFont.stringWidth(text.substring(wordStart, next));
			// Words are split only at spaces, so a newline stays inside the pending text between
			// lastSpace and wordStart and is found here.
			int newlineIndex = text.substring(lastSpace, wordStart).indexOf('\n');
			if (totalWidth + wordWidth > maxWidth || newlineIndex != -1)
			{
				totalWidth = 0;
				if (newlineIndex != -1)
				{
					// The text before the newline becomes its own line, unjustified; the width of
					// the text after it starts the next line.
					if (newlineIndex > 0)
					{
						lines.addElement(text.substring(lastSpace,
														lastSpace + newlineIndex));
						totalWidth =
							currentFont.stringWidth(
								text.substring(lastSpace + newlineIndex, wordStart));
					}
					else
					{
						lines.addElement("");
					}
					lastSpace += newlineIndex + 1;
					wordStart = lastSpace;
				}
				else
				{
					// A single word wider than maxWidth at the start of a line goes on a line by
					// itself.
					if (lastSpace == wordStart)
					{
						lines.addElement(text.substring(wordStart, next));
						wordStart = next;
					}
					else if (!text.substring(lastSpace, wordStart).trim().equals(""))
					{
						String linePart = text.substring(lastSpace, wordStart);
						// The second argument is how many spaces fit in the leftover width: e.g.
						// 220 wide, a 200-pixel line and 4-pixel spaces give 5.
						lines.addElement(justifyLine(linePart, (textAreaWidth - currentFont.stringWidth(linePart)) / currentFont.stringWidth(" ")));
					}
					lastSpace = wordStart;
				}
			}
			else
			{
				totalWidth += wordWidth + 7;
				wordStart = next + 1;
			}
		}
		// The last line is added without justification.
		if (!text.substring(lastSpace, wordStart).trim().equals(""))
		{
			lines.addElement(text.substring(lastSpace, wordStart));
		}
		return lines;
	}

	/**
	 * Reads a text resource into textBuffer one char at a time, then re-encodes it with getBytes
	 * and decodes the bytes as UTF-8. It returns whether the read succeeded, but decodes whatever
	 * was read either way; layoutText reads the buffer next.
	 */
	private boolean loadTextResource(String path)
	{
		boolean ok = false;
		textBuffer.setLength(0);
		try
		{
			InputStreamReader reader = new InputStreamReader(getClass().getResourceAsStream(path));
			int c = reader.read();
			while (c != -1)
			{
				textBuffer.append((char) c);
				c = reader.read();
			}
			reader.close();
			ok = true;
			collectGarbage();
		}
		catch (Exception e)
		{
		}
		String decoded = decodeUtf8(textBuffer.toString().getBytes());
		textBuffer.setLength(0);
		textBuffer.append(decoded);
		collectGarbage();
		return ok;
	}

	// Builds an indexed PNG from raw pixel data; flip selects one of six orientations
	private static Image createPngImage(int width, int height, int paletteEntries, byte[] data,
										byte[] paletteData, int alphaIndex, int flip,
										int dataOffset, int paletteOffset)
	{
		// Flips 4 and 5 turn the picture a quarter turn, so the output width and height trade
		// places.
		if (flip > 3)
		{
			int swap = width;
			width = height;
			height = swap;
		}
		// Buffer size: the palette bytes, one filter byte plus width pixels per row, and 80 bytes
		// for the fixed chunks, exactly what the writes below use. A transparency chunk adds 12
		// bytes of framing plus alphaIndex + 1 entries.
		pngLength = paletteEntries * 3 + (width + 1) * height + 80;
		if (alphaIndex > -1)
		{
			pngLength += 13 + alphaIndex;
		}
		pngBuffer = new byte[pngLength];

		for (int i = 0; i < pngSignatureChunk.length; i++)
		{
			pngBuffer[i] = pngSignatureChunk[i];
		}

		// Only one byte is written for each, so width and height must be under 256. The CRC then
		// covers the 17 bytes from offset 12: the header chunk's type and its 13 data bytes.
		pngBuffer[19] = (byte) width;
		pngBuffer[23] = (byte) height;
		pngWritePos = 29;
		writePngInt(crc32(pngBuffer, 12, 17));
		writePngInt(paletteEntries * 3);
		pngChunkStart = pngWritePos;
		// "PLTE"
		writePngInt(1347179589L);
		for (int i = 0; i < paletteEntries * 3; i++)
		{
			pngBuffer[pngWritePos++] = paletteData[i + paletteOffset * 3];
		}
		writePngInt(crc32(pngBuffer, pngChunkStart, pngWritePos - pngChunkStart));

		// Palette entries 0 to alphaIndex - 1 get full opacity (-1 is 0xFF) and entry alphaIndex
		// gets none; the PNG standard treats the entries after it as opaque.
		if (alphaIndex > -1)
		{
			writePngInt(alphaIndex + 1);
			pngChunkStart = pngWritePos;
			// "tRNS"
			writePngInt(1951551059L);
			for (int i = 0; i < alphaIndex; i++)
			{
				pngBuffer[pngWritePos++] = -1;
			}
			pngBuffer[pngWritePos++] = 0;
			writePngInt(crc32(pngBuffer, pngChunkStart, pngWritePos - pngChunkStart));
		}

		int rawLength = (width + 1) * height;
		// The chunk data is 2 zlib header bytes, 5 stored-block header bytes and 4 Adler-32 bytes
		// around the raw rows, hence rawLength + 11.
		writePngInt(rawLength + 11);
		pngChunkStart = pngWritePos;
		// "IDAT" holding one uncompressed deflate block
		writePngInt(1229209940L);
		pngBuffer[pngWritePos++] = 0x78;
		pngBuffer[pngWritePos++] = (byte) 0xda;
		// A stored block marked final, followed by its 16-bit length low byte first and then that
		// length's one's complement. rawLength must stay within 65535; e.g. 255 by 255 needs 256 *
		// 255 = 65280.
		pngBuffer[pngWritePos++] = 1;
		pngBuffer[pngWritePos++] = (byte) (rawLength & 0xFF);
		pngBuffer[pngWritePos++] = (byte) (rawLength >>> 8 & 0xFF);
		pngBuffer[pngWritePos] = (byte) ~pngBuffer[pngWritePos - 2];
		pngWritePos++;
		pngBuffer[pngWritePos] = (byte) ~pngBuffer[pngWritePos - 2];
		pngWritePos++;

		int srcPos = pngWritePos;
		// Each row starts with filter byte 0 (none). Case 0 copies rows as they are, 1 mirrors
		// each row, 2 flips the rows top to bottom, 3 turns the picture 180 degrees, 4 turns it a
		// quarter clockwise and 5 a quarter counter-clockwise, the last two reading source columns
		// as output rows.
		switch (flip)
		{
			case 0:
			{
				int offset = dataOffset;
				for (int y = 0; y < height; y++)
				{
					pngBuffer[pngWritePos++] = 0;
					for (int x = 0; x < width; x++)
					{
						pngBuffer[pngWritePos++] = data[offset++];
					}
				}
				break;
			}

			case 1:
				for (int y = 0; y < height; y++)
				{
					int offset = (y + 1) * width - 1 + dataOffset;
					pngBuffer[pngWritePos++] = 0;
					for (int x = 0; x < width; x++)
					{
						pngBuffer[pngWritePos++] = data[offset--];
					}
				}
				break;

			case 2:
				for (int y = 0; y < height; y++)
				{
					int offset = (height - y - 1) * width + dataOffset;
					pngBuffer[pngWritePos++] = 0;
					for (int x = 0; x < width; x++)
					{
						pngBuffer[pngWritePos++] = data[offset++];
					}
				}
				break;

			case 3:
				for (int y = 0; y < height; y++)
				{
					int offset = (height - y) * width - 1 + dataOffset;
					pngBuffer[pngWritePos++] = 0;
					for (int x = 0; x < width; x++)
					{
						pngBuffer[pngWritePos++] = data[offset--];
					}
				}
				break;

			case 4:
			{
				// width and height are already swapped here, so height is the source row length,
				// and stepping offset by -height walks up a source column.
				int start = (width - 1) * height + dataOffset;
				for (int y = 0; y < height; y++)
				{
					int offset = start + y;
					pngBuffer[pngWritePos++] = 0;
					for (int x = 0; x < width; x++)
					{
						pngBuffer[pngWritePos++] = data[offset];
						offset -= height;
					}
				}
				break;
			}

			case 5:
			{
				int start = height + dataOffset - 1;
				for (int y = 0; y < height; y++)
				{
					int offset = start - y;
					pngBuffer[pngWritePos++] = 0;
					for (int x = 0; x < width; x++)
					{
						pngBuffer[pngWritePos++] = data[offset];
						offset += height;
					}
				}
				break;
			}

			default:
				break;
		}

		// Adler-32 of the raw scanlines
		int a = 1;
		int b = 0;
		for (int i = 0; i < rawLength; i++)
		{
			int sum = a + (pngBuffer[srcPos + i] & 0xFF);
			int total = sum + b;
			a = sum % 65521;
			b = total % 65521;
		}
		writePngInt(b << 16 | a);

		writePngInt(crc32(pngBuffer, pngChunkStart, pngWritePos - pngChunkStart));
		for (int i = 0; i < pngEndChunk.length; i++)
		{
			pngBuffer[pngWritePos++] = pngEndChunk[i];
		}

		collectGarbage();
		Image result = Image.createImage(pngBuffer, 0, pngWritePos);
		collectGarbage();
		pngBuffer = null;
		collectGarbage();
		return result;
	}

	/**
	 * Writes the low 32 bits big-endian, the byte order PNG uses for lengths, types and checksums.
	 */
	private static void writePngInt(long value)
	{
		pngBuffer[pngWritePos++] = (byte) (value >>> 24 & 0xff);
		pngBuffer[pngWritePos++] = (byte) (value >>> 16 & 0xff);
		pngBuffer[pngWritePos++] = (byte) (value >>> 8 & 0xff);
		pngBuffer[pngWritePos++] = (byte) (value & 0xff);
	}

	/**
	 * Table-driven CRC-32: starts from all ones and is inverted at the end. The result is masked
	 * into a long so it stays unsigned.
	 */
	private static long crc32(byte[] data, int offset, int length)
	{
		int crc = 0xffffffff;
		while (--length >= 0)
		{
			crc = crcTable[(crc ^ data[offset++]) & 0xFF] ^ (crc >>> 8);
		}
		return ~crc & 0xffffffffL;
	}

	/**
	 * Reads length bytes after skipping skip bytes. A length of 0 means the four bytes after the
	 * skip hold the length, big-endian. Returns null on any error.
	 */
	private byte[] readResourceBytes(String path, int skip, int length)
	{
		try
		{
			InputStream in = getClass().getResourceAsStream(new StringBuffer().append("/").append(path).toString());
			in.skip(skip);
			if (length == 0)
			{
				length = ((in.read() & 0xff) << 24 | (in.read() & 0xff) << 16 |
						  (in.read() & 0xff) << 8 | in.read() & 0xff);
			}
			byte[] data = new byte[length];
			in.read(data, 0, data.length);
			in.close();
			collectGarbage();
			return data;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			collectGarbage();
			return null;
		}
	}

	/**
	 * Strip format: an unsigned byte count, then for each image a width byte, a height byte and
	 * width * height palette indexes, row by row. Each image becomes a PNG with palette index 0
	 * transparent. An image that fails to build is left null, while a read error returns null for
	 * the whole strip.
	 */
	private Image[] loadImageStrip(String path, byte[] palette)
	{
		try
		{
			DataInputStream data = new DataInputStream(getClass().getResourceAsStream(path));
			char count = (char) data.readUnsignedByte();
			Image[] images = new Image[count];
			for (int i = 0; i < count; i++)
			{
				char w = (char) data.readUnsignedByte();
				char h = (char) data.readUnsignedByte();
				byte[] raw = new byte[w * h];
				data.read(raw, 0, raw.length);
				Image img = null;
				try
				{
					img = createPngImage(w, h, 256, raw, palette, 0, 0, 0, 0);
				}
				catch (Exception e)
				{
				}
				images[i] = img;
				collectGarbage();
			}
			data.close();
			return images;
		}
		catch (Exception ex)
		{
			return null;
		}
	}

	/**
	 * Remainder of a signed random int, so results run from -(max - 1) to max - 1; randomInt(5)
	 * gives -4..4.
	 */
	private static int randomInt(int max)
	{
		return random.nextInt() % max;
	}

	/**
	 * Same remainder made non-negative: 0..max - 1.
	 */
	private static int randomNonNegative(int max)
	{
		return Math.abs(random.nextInt() % max);
	}

	private static byte randomByte(int max)
	{
		return (byte) Math.abs(randomInt(max));
	}

	/**
	 * Does nothing while sound is off. Otherwise it replaces the current tune with a MIDI player
	 * from the resource, sets the volume after prefetch and starts it with the given loop count,
	 * -1 looping forever. Failures are ignored.
	 */
	private void playMusic(String path, int repeats)
	{
		if (!soundOn)
		{
			return;
		}
		stopMusic();
		try
		{
			musicPlayer = Manager.createPlayer(getClass().getResourceAsStream(path), "audio/midi");
			musicPlayer.realize();
			musicPlayer.prefetch();
			setVolume(volume);
			musicPlayer.setLoopCount(repeats);
			musicPlayer.start();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Affects only the current tune; new tunes get the volume from playMusic.
	 */
	private void setVolume(int level)
	{
		if (musicPlayer != null)
		{
			VolumeControl vc = (VolumeControl) musicPlayer.
				getControl("VolumeControl");
			vc.setLevel(level);
		}
	}

	private boolean isMusicPlaying()
	{
		if (musicPlayer == null)
		{
			return false;
		}
		int state = musicPlayer.getState();
		// Of the Player state constants only STARTED passes this mask.
		if ((state & Player.STARTED) == Player.STARTED)
		{
			return true;
		}
		return false;
	}

	/**
	 * Stops and fully releases the player, then forgets it so a new one can be made.
	 */
	public final void stopMusic()
	{
		try
		{
			if (musicPlayer != null)
			{
				musicPlayer.stop();
				musicPlayer.deallocate();
				musicPlayer.close();
				musicPlayer = null;
				collectGarbage();
			}
		}
		catch (Exception e)
		{
		}
	}

	private static void clearGrid()
	{
		gridCells = null;
		dirtyCells = null;
		collectGarbage();
	}

	/**
	 * (w + 10) / 20 rounds to the nearest cell; loadLevel passes whole cells, so 30 cells give
	 * (600 + 10) / 20 = 30. dirtyCells can hold a third of all cells, and addUnique stores a
	 * change only while a free slot remains.
	 */
	private static void initGrid(int worldWidth, int worldHeight)
	{
		mapWidth = worldWidth;
		mapHeight = worldHeight;
		gridWidth = (mapWidth + 10) / 20;
		gridHeight = (mapHeight + 10) / 20;
		clearGrid();
		gridCells = new byte[gridWidth][gridHeight];
		dirtyCells = new int[gridWidth * gridHeight / 3];
		clearIntArray(dirtyCells);
	}

	/**
	 * Writes outside the grid are ignored. This form does not record the change for saving;
	 * loadLevel uses it to fill the grid.
	 */
	private static void setGridCell(int x, int y, byte value)
	{
		if (x < 0 || y < 0 || x >= gridWidth || y >= gridHeight)
		{
			return;
		}
		gridCells[x][y] = value;
	}

	/**
	 * Also records the cell in dirtyCells so that writeGrid saves it.
	 */
	private static void setGridCellAndMark(int x, int y, byte value)
	{
		if (x < 0 || y < 0 || x >= gridWidth || y >= gridHeight)
		{
			return;
		}
		gridCells[x][y] = value;
		addUnique(dirtyCells, y * gridWidth + x);
	}

	/**
	 * Empties a cell and reruns markWallEdges over the whole grid, so markers appear wherever the
	 * removed cell opens a drop.
	 */
	private void clearCell(int x, int y)
	{
		setGridCellAndMark(x, y, (byte) 0);
		markWallEdges();
	}

	/**
	 * Cells outside the grid read as 10: walking actors turn at it, and a growing horizontal line
	 * is deleted.
	 */
	private static byte getGridCell(int x, int y)
	{
		if (x < 0 || y < 0 || x >= gridWidth || y >= gridHeight)
		{
			return 10;
		}
		return gridCells[x][y];
	}

	/**
	 * True when cell (x, y) and the cell below it are both empty. A start less than two rows from
	 * the bottom, or outside the grid, reads false; e.g. y = gridHeight - 1 checks one cell, found
	 * is 1, so false.
	 */
	private static boolean isColumnClear(int x, int y)
	{
		if (x < 0 || x > gridWidth - 1)
		{
			return false;
		}
		byte found = 0;
		for (; y < gridHeight && found < 2; found++, y++)
		{
			if (gridCells[x][y] != 0)
			{
				return false;
			}
		}
		if (found >= 2)
		{
			return true;
		}
		return false;
	}

	/**
	 * Writes 3 into the empty cell diagonally up and beside the top of each solid cell (1 or 2)
	 * that has empty space above it, when the side neighbour is empty and none of the three cells
	 * under that neighbour is 1, 2 or 4. Walking actors turn at a 3 or start pending action 1 or 2
	 * there. Markers are only added here, never removed.
	 */
	private static void markWallEdges()
	{
		for (int x = 0; x < gridWidth; x++)
		{
			// y starts at 1 so the cell above always exists, and ends 3 rows from the bottom so the
			// three cells below do too.
			for (int y = 1; y < gridHeight - 3; y++)
			{
				byte top = gridCells[x][y - 1];
				if (top == 0)
				{
					byte cell = gridCells[x][y];
					if (cell == 1 || cell == 2)
					{
						if (x > 0 && gridCells[x - 1][y] == 0)
						{
							boolean blocked = false;
							for (int i = 1; i <= 3 && !blocked; i++)
							{
								byte below = gridCells[x - 1][y + i];
								if (below == 1 || below == 2 || below == 4)
								{
									blocked = true;
								}
							}
							if (!blocked && gridCells[x - 1][y - 1] == 0)
							{
								gridCells[x - 1][y - 1] = 3;
							}
						}
						if (x < gridWidth - 1 && gridCells[x + 1][y] == 0)
						{
							boolean blocked = false;
							for (int i = 1; i <= 3 && !blocked; i++)
							{
								byte below = gridCells[x + 1][y + i];
								if (below == 1 || below == 2 || below == 4)
								{
									blocked = true;
								}
							}
							if (!blocked && gridCells[x + 1][y - 1] == 0)
							{
								gridCells[x + 1][y - 1] = 3;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Saves only the changed cells, as index and value; index is y * gridWidth + x.
	 */
	private static void writeGrid(DataOutputStream out)
	{
		try
		{
			int count = countUsed(dirtyCells);
			out.writeInt(count);
			for (int i = 0; i < count; i++)
			{
				int cell = getNthActive(dirtyCells, i);
				out.writeInt(cell);
				int y = cell / gridWidth;
				int x = cell % gridWidth;
				out.writeByte(gridCells[x][y]);
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Must follow startLevel's fresh grid. Cells that are now empty also lose their tile, so the
	 * picture matches the grid.
	 */
	private void readGrid(DataInputStream in)
	{
		try
		{
			int count = in.readInt();
			for (int i = 0; i < count; i++)
			{
				int cell = in.readInt();
				int y = cell / gridWidth;
				int x = cell % gridWidth;
				gridCells[x][y] = in.readByte();
				if (gridCells[x][y] == 0)
				{
					resetTile(x, y);
				}
			}
			// Ledge markers are not saved, so those that the changed cells make are set again.
			markWallEdges();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Releases the tile map, if any, and drops it.
	 */
	private void releaseTileMap()
	{
		if (tileMap != null)
		{
			tileMap.release(false);
		}
		tileMap = null;
		collectGarbage();
	}

	/**
	 * Reads the level resource "/<n>.b": chars for layer count, width and height in cells, then a
	 * leading char for each layer. Layer 0 is tiles, an extra char then one char per cell, column
	 * by column. Layer 1 is the collision grid, one byte per cell, row by row. Layer 2 lists drop
	 * entries, pickups, item stock and objects. A read error stops loading where it happens.
	 */
	private void loadLevel(int level)
	{
		try
		{
			releaseTileMap();
			InputStream in = getClass()
				.getResourceAsStream(new StringBuffer().append("/").append(level).append(".b").toString());
			DataInputStream data = new DataInputStream(in);
			char layerCount = data.readChar();
			mapCellsX = data.readChar();
			mapCellsY = data.readChar();
			// initGrid discards the old grid; the grid and the tile map share 20-pixel cells.
			initGrid(mapCellsX * 20, mapCellsY * 20);
			tileMap = new TileMap();
			tileMap.setTileset(0, cursorImage, 20, 20);
			tileMap.setMapSize(mapCellsX, mapCellsY);
			tileMap.setViewport(240, 286, skyColor);
			for (int layer = 0; layer < layerCount; layer++)
			{
				data.readChar();
				switch (layer)
				{
					case 0:
					{
						data.readChar();
						for (int x = 0; x < mapCellsX; x++)
						{
							for (int y = 0; y < mapCellsY; y++)
							{
								char tile = data.readChar();
								tileMap.setCell(0, x, y, tile);
							}
						}
						break;
					}

					case 1:
					{
						for (int y = 0; y < mapCellsY; y++)
						{
							for (int x = 0; x < mapCellsX; x++)
							{
								setGridCell(x, y, data.readByte());
							}
						}
						break;
					}

					case 2:
					{
						// Each drop entry sets the drop count, bonusLeft, the clock in seconds and
						// the drop point, so only the last entry's values remain.
						short spawnerCount = data.readShort();
						for (int i = 0; i < spawnerCount; i++)
						{
							dropsLeft = (byte) data.readChar();
							bonusLeft = (byte) data.readChar();
							timeLeft = data.readChar() * 1000;
							dropX = data.readInt();
							dropY = data.readInt();
						}
						short pickupCount = data.readShort();
						for (int i = 0; i < pickupCount; i++)
						{
							char type = data.readChar();
							char value = data.readChar();
							spawnPickup(data.readInt(), data.readInt(), type, value);
						}
						short itemCount = data.readShort();
						for (int i = 0; i < itemCount; i++)
						{
							char slot = data.readChar();
							// Only listed slots get a count; the others keep -1979 from resetLevel
							// and stay off the toolbar.
							itemCounts[slot] = (byte) data.readChar();
						}
						short objectCount = data.readShort();
						for (int i = 0; i < objectCount; i++)
						{
							char kind = data.readChar();
							int index = spawnObject(data.readInt(), data.readInt(), kind, (byte) 1);
							// Level objects start armed (phase 1), skipping the phase-0 start that
							// spawned objects go through.
							objPhase[index] = 1;
						}
						break;
					}

					default:
						break;
				}
			}
			data.close();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Wraps textBuffer to 214 pixels (234 minus the 20-pixel margin) and splits it into pages:
	 * rows per page is height / (lineHeight + 1) - 1, with the page count rounded up.
	 */
	private void layoutText(int height)
	{
		textLines = null;
		collectGarbage();
		int rowHeight = lineHeight + 1;
		int margin = 240 - textAreaWidth;
		linesPerPage = height / rowHeight - 1;
		textLines = wrapLines(textBuffer.toString(), 234 - margin);
		pageCount = textLines.size() / linesPerPage + (textLines.size() % linesPerPage > 0 ? 1 : 0);
		pageIndex = 0;
	}

	private void loadTextPage(String path, int height)
	{
		loadTextResource(path);
		layoutText(height);
	}

	/**
	 * A full-width panel that reaches 2 pixels past each side edge, so only its top and bottom
	 * borders show.
	 */
	private static void drawTextBackground(Graphics g, int y, int height)
	{
		g.setColor(0xffffff);
		g.fillRect(-2, y, 242, height);
		g.setColor(0x81850D);
		g.fillRect(-2, y + 2, 242, height - 5);
		g.setColor(0x383806);
		g.drawRect(-2, y + 2, 242, height - 5);
	}

	/**
	 * Centres a panel of the given height vertically and records its top in panelY for the text
	 * rows.
	 */
	private void drawTextFrame(Graphics g, int height)
	{
		panelHeight = height;
		panelY = (320 - panelHeight) / 2;
		g.setClip(0, 0, 240, 320);
		drawTextBackground(g, panelY - lineHeight / 2, panelHeight);
	}

	// Lines starting with '#' followed by a digit get a highlighted row with an item icon
	private void drawTextPanel(Graphics g, int offsetY)
	{
		// The icon frame is the digit after '#' minus '0', so "#3" shows frame 3. The 16-pixel
		// icon is bottom-aligned to its row and the text shifts 17 pixels right; textWidth is
		// measured before the two marker chars are removed.
		int first = pageIndex * linesPerPage;
		int size = textLines.size();
		int rowHeight = lineHeight + 1;
		g.setClip(0, 0, 240, 320);
		g.setColor(0xffffff);
		for (int i = first; i < size && i < first + linesPerPage; i++)
		{
			textBuffer.setLength(0);
			textBuffer.append((String) textLines.elementAt(i));
			int textWidth = currentFont.stringWidth(textBuffer.toString());
			int iconOffset = 0;
			if (textBuffer.length() != 0)
			{
				if (textBuffer.charAt(0) == '#')
				{
					char icon = textBuffer.charAt(1);
					textBuffer.delete(0, 2);
					g.setColor(0x333509);
					g.fillRect(0, panelY + offsetY + (i - first) * rowHeight - 1, 240, rowHeight);
					g.setColor(0xffffff);
					sprites[43].setFrame(icon - 48);
					sprites[43].setPosition(textAreaX + (textAreaWidth - textWidth) / 2,
											panelY + offsetY + (i - first) * rowHeight - (16 - rowHeight));
					sprites[43].paint(g);
					iconOffset += 17;
				}
				drawShadowText(textBuffer.toString(), textAreaX + (textAreaWidth - textWidth) / 2 + iconOffset,
							   panelY + offsetY + (i - first) * rowHeight, g);
			}
		}
	}

	private void drawPageNumber(Graphics g)
	{
		if (pageCount > 1)
		{
			textBuffer.setLength(0);
			textBuffer.append(pageIndex + 1);
			textBuffer.append("/");
			textBuffer.append(pageCount);
			drawRightButton(g, textBuffer.toString());
		}
	}

	/**
	 * The frame height holds linesPerPage rows plus half a row and 2 pixels. The title tab uses
	 * string 9 in play, 6 on state 0x0c and 5 otherwise.
	 */
	private void drawPagedText(Graphics g)
	{
		int rowHeight = lineHeight + 1;
		drawTextFrame(g, linesPerPage * rowHeight + 2 + rowHeight / 2);
		drawTextPanel(g, 0);
		drawPageNumber(g);
		if (state == 5)
		{
			drawInfoBox(g, panelY - buttonHeight - 8, getCachedText("9"));
			return;
		}
		if (state == 0x0c)
		{
			drawInfoBox(g, panelY - buttonHeight - 8, getCachedText("6"));
			return;
		}
		drawInfoBox(g, panelY - buttonHeight - 8, getCachedText("5"));
	}

	/**
	 * All objects of one kind share the Sprite in sprites[kind], so drawObjects sets position and
	 * frame just before each paint.
	 */
	private static void loadObjSprite(int index)
	{
		objSprites[index] = sprites[objKind[index]];
		objWidth[index] = (byte) objSprites[index].getWidth();
		objHeight[index] = (byte) objSprites[index].getHeight();
	}

	/**
	 * Scans from the top slot down; -1 when all 80 slots are in use.
	 */
	private static int findFreeObject()
	{
		int i = objX.length - 1;
		while (i >= 0)
		{
			if (objX[i] == -1979)
			{
				return i;
			}
			i--;
		}
		return -1;
	}

	/**
	 * New objects start in phase 0, the start of their growth or animation in updateObjects;
	 * returns -1 when the pool is full.
	 */
	private static int spawnObject(int x, int y, char kind, byte dir)
	{
		int index;
		if ((index = findFreeObject()) == -1)
		{
			return -1;
		}
		objX[index] = x;
		objY[index] = y;
		objStartX[index] = objX[index];
		objStartY[index] = objY[index];
		objCounter[index] = 0;
		objLimitY[index] = 0;
		objDir[index] = dir;
		objKind[index] = kind;
		objSubState[index] = 0;
		objFrame[index] = 0;
		objPhase[index] = 0;
		objAux[index] = 0;
		loadObjSprite(index);
		return index;
	}

	/**
	 * Writes the live count, then the slot index and fields of each live slot.
	 */
	private static void writeObjects(DataOutputStream out)
	{
		try
		{
			out.writeInt(countUsed(objX));
			for (int i = 0; i < 80; i++)
			{
				if (objX[i] != -1979)
				{
					out.writeByte(i);
					out.writeInt(objX[i]);
					out.writeInt(objY[i]);
					out.writeInt(objStartX[i]);
					out.writeInt(objStartY[i]);
					out.writeInt(objCounter[i]);
					out.writeInt(objLimitY[i]);
					out.writeByte(objDir[i]);
					out.writeChar(objKind[i]);
					out.writeByte(objSubState[i]);
					out.writeByte(objFrame[i]);
					out.writeByte(objPhase[i]);
				}
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Puts objects back in their saved slots and re-attaches each shared sprite by kind.
	 */
	private static void readObjects(DataInputStream in)
	{
		try
		{
			clearIntArray(objX);
			int count = in.readInt();
			for (int i = 0; i < count; i++)
			{
				int index = in.readByte();
				objX[index] = in.readInt();
				objY[index] = in.readInt();
				objStartX[index] = in.readInt();
				objStartY[index] = in.readInt();
				objCounter[index] = in.readInt();
				objLimitY[index] = in.readInt();
				objDir[index] = in.readByte();
				objKind[index] = in.readChar();
				objSubState[index] = in.readByte();
				objFrame[index] = in.readByte();
				objPhase[index] = in.readByte();
				loadObjSprite(index);
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Box test of the actor against each live object: dx and dy measure how far the actor's right
	 * and bottom edges pass the object's left and top, and the boxes overlap when both lie between
	 * 0 and the two sizes added together.
	 */
	private int checkCollisions(int actor)
	{
		int left = posX[actor] - halfWidth[actor];
		int top = posY[actor] - bodyHeight[actor];
		byte w = bodyWidth[actor];
		byte h = bodyHeight[actor];
		int third = w / 3;

		for (int i = objX.length - 1; i >= 0; i--)
		{
			int dx;
			int dy;
			if (objX[i] != -1979 && (dx = left + w - objX[i]) >= 0 && dx <= objWidth[i] + w
				&& (dy = top + h - objY[i]) >= 0 && dy <= objHeight[i] + h)
			{
				// '$' acts in any phase: it pushes the actor one pixel away and turns it to face
				// away from the object.
				if (objKind[i] == '$')
				{
					if (posX[actor] < objX[i])
					{
						if (facing[actor] == 1)
						{
							flipFacing(actor);
						}
						posX[actor]--;
						subPosX[actor] = posX[actor] << 3;
					}
					if (posX[actor] >= objX[i])
					{
						if (facing[actor] == 0)
						{
							flipFacing(actor);
						}
						posX[actor]++;
						subPosX[actor] = posX[actor] << 3;
					}
				}
				else if (objPhase[i] == 1)
				{
					// Other kinds act only when armed. Kinds 0x14 to 0x1b set an end state from 9
					// up, which updateLogic plays out before removing the actor; the actionState <
					// 9 test keeps an actor from being caught twice.
					if (objKind[i] == 0x14 && facing[actor] == 1)
					{
						// 0x14 catches only an actor facing right that has passed objX + 9, and
						// restarts the object's own animation.
						if (actionState[actor] < 9 && posX[actor] - (objX[i] + 9) >= 0)
						{
							objPhase[i] = 0;
							objFrame[i] = 0;
							actionState[actor] = 9;
							animTick[actor] = 0;
							selectActorSprite(actor);
						}
					}
					else if (objKind[i] == 0x15)
					{
						int gap;
						if (actionState[actor] < 9 && (gap = posX[actor] - (objX[i] + objWidth[i] / 2)) >= -2 && gap <= 2)
						{
							actionState[actor] = 10;
							animTick[actor] = 0;
							selectActorSprite(actor);
						}
					}
					else if (objKind[i] == 0x16)
					{
						if (actionState[actor] < 9)
						{
							// 0x16 also throws one particle drawn with sprites[10]; when the pool
							// is full, a plain particle is reclaimed for it.
							int expDir = randomInt(5);
							int spread = randomNonNegative(10);
							int index;
							if ((index = spawnEffect(posX[actor], posY[actor] - bodyHeight[actor],
													 expDir * (spread / 3), -60,
													 (expDir <= 0 ? -1 : 1) * randomNonNegative(2),
													 10, 2 + randomNonNegative(3), 0)) == -1)
							{
								index = findFreeEffect();
							}
							effectLife[index] = 14 + randomNonNegative(5);
							effectSprites[index] = sprites[10];
							actionState[actor] = 11;
							animTick[actor] = 0;
							selectActorSprite(actor);
						}
					}
					else if (objKind[i] == 0x17)
					{
						// 0x17, like 0x1b, catches only when the actor's bottom has passed at most
						// two thirds of the object's height.
						if (actionState[actor] < 9 && dy <= objHeight[i] / 3 * 2)
						{
							actionState[actor] = 12;
							animTick[actor] = 0;
							selectActorSprite(actor);
						}
					}
					else if (objKind[i] == 0x18)
					{
						int gap;
						if (actionState[actor] < 9 && (gap = posX[actor] - (objX[i] + 25)) >= -2 && gap <= 2)
						{
							actionState[actor] = 13;
							animTick[actor] = 0;
							selectActorSprite(actor);
						}
					}
					else if (objKind[i] == 0x19)
					{
						// 0x19 needs the actor's box in the middle of the object, a third of the
						// actor's width in from each side.
						if (actionState[actor] < 9 && dx >= w + third && dx <= objWidth[i] - third)
						{
							objPhase[i] = 0;
							objFrame[i] = 2;
							actionState[actor] = 14;
							animTick[actor] = 0;
							selectActorSprite(actor);
						}
					}
					else if (objKind[i] == 0x1a && facing[actor] == 1)
					{
						if (actionState[actor] < 9 && dx >= 7)
						{
							actionState[actor] = 15;
							animTick[actor] = 0;
							selectActorSprite(actor);
						}
					}
					else if (objKind[i] == 0x1b)
					{
						if (actionState[actor] < 9 && dy <= objHeight[i] / 3 * 2)
						{
							actionState[actor] = 16;
							animTick[actor] = 0;
							selectActorSprite(actor);
						}
					}
					else if (objKind[i] == '#')
					{
						// '#' moves the actor 5 pixels outside the object on the side objDir
						// picks, and links them, so state 7 slides the actor down to the object's
						// objLimitY.
						posX[actor] = objX[i] + objWidth[i] + 5;
						if (objDir[i] == 0)
						{
							posX[actor] = objX[i] - 5;
						}
						subPosX[actor] = posX[actor] << 3;
						actionState[actor] = 7;
						linkedIndex[actor] = i;
						selectActorSprite(actor);
					}
				}
			}
		}
		return -1979;
	}

	/**
	 * Advances each live object's animation or growth once per logic step.
	 */
	private void updateObjects()
	{
		for (int i = objX.length - 1; i >= 0; i--)
		{
			if (objX[i] != -1979)
			{
				char kind = objKind[i];

				// Kinds 0x15, 0x16, 0x17 and 0x1a loop a counter from -3 to 3 forever; drawObjects
				// shows abs(frame / 2), giving frames 1,1,0,0,0,1,1.
				if (kind == 0x15)
				{
					if (objFrame[i] < 3)
					{
						objFrame[i]++;
					}
					else
					{
						objFrame[i] = -3;
					}
				}

				if (kind == 0x16)
				{
					if (objFrame[i] < 3)
					{
						objFrame[i]++;
					}
					else
					{
						objFrame[i] = -3;
					}
				}

				if (kind == 0x17)
				{
					if (objFrame[i] < 3)
					{
						objFrame[i]++;
					}
					else
					{
						objFrame[i] = -3;
					}
				}

				if (kind == 0x1a)
				{
					if (objFrame[i] < 3)
					{
						objFrame[i]++;
					}
					else
					{
						objFrame[i] = -3;
					}
				}

				// '$' plays frames 0 to 7 once, then arms.
				if (kind == '$')
				{
					if (objFrame[i] < 7)
					{
						objFrame[i]++;
					}
					else
					{
						objPhase[i] = 1;
					}
				}
				else
				{
					// '"' grows sideways 6 pixels per step while its cell is empty, and leaving
					// the grid deletes it. On hitting something it writes 4 into the grid along
					// its span every 10 pixels (keeping 2s), writes 2 at both ends, clears the
					// cells just above the ends and arms.
					if (kind == '"')
					{
						if (objPhase[i] == 0)
						{
							objStartX[i] = objX[i];
							objPhase[i] = 2;
						}
						else if (objPhase[i] == 2)
						{
							byte tile = getGridCell(objX[i] / 20, objY[i] / 20);
							if (tile == 0)
							{
								if (objDir[i] == 1)
								{
									objX[i] += 6;
								}
								else
								{
									objX[i] -= 6;
								}
							}
							else
							{
								if (tile == 10)
								{
									objX[i] = -1979;
									continue;
								}

								if (objDir[i] == 1)
								{
									int x = objStartX[i];
									while (x < objX[i])
									{
										if (getGridCell(x / 20, (objY[i] + 2) / 20) != 2)
										{
											setGridCellAndMark(x / 20, (objY[i] + 2) / 20, (byte) 4);
										}
										x += 10;
									}
									setGridCellAndMark(objX[i] / 20, (objY[i] + 2) / 20, (byte) 2);
									setGridCellAndMark((objStartX[i] - 6) / 20, (objY[i] + 2) / 20, (byte) 2);
									clearCell((objX[i] - 6) / 20, (objY[i] - 2) / 20);
								}

								if (objDir[i] == 0)
								{
									int x = objStartX[i];
									while (x > objX[i])
									{
										if (getGridCell(x / 20, (objY[i] + 2) / 20) != 2)
										{
											setGridCellAndMark(x / 20, (objY[i] + 2) / 20, (byte) 4);
										}
										x -= 10;
									}
									setGridCellAndMark(objX[i] / 20, (objY[i] + 2) / 20, (byte) 2);
									setGridCellAndMark((objStartX[i] + 6) / 20, (objY[i] + 2) / 20, (byte) 2);
									clearCell((objX[i] + 6) / 20, (objY[i] - 2) / 20);
								}

								clearCell(objStartX[i] / 20, (objY[i] - 2) / 20);
								objPhase[i] = 1;
							}
						}
					}

					// '#' moves its lower end objLimitY down 6 pixels per step until the cell
					// under its probe side is filled.
					if (kind == '#')
					{
						if (objPhase[i] == 0)
						{
							objPhase[i] = 2;
							objLimitY[i] = objY[i] + objHeight[i];
						}
						else if (objPhase[i] == 2)
						{
							int probeX = objX[i] + objWidth[i] - 2;
							if (objDir[i] == 0)
							{
								probeX = objX[i] + 2;
							}
							byte tile = getGridCell(probeX / 20, objLimitY[i] / 20);
							if (tile == 0)
							{
								objLimitY[i] += 6;
							}
							else
							{
								objPhase[i] = 1;
							}
						}
					}

					// 0x14, like 0x19, plays forward to 3 (5 for 0x19), then counts up from -3
					// (-5) to 0, then arms; a collision sets phase 0 to play it again.
					if (kind == 0x14)
					{
						if (objPhase[i] == 0)
						{
							if (objFrame[i] < 3)
							{
								objFrame[i]++;
								continue;
							}
							objFrame[i] = -3;
							objPhase[i] = 2;
							continue;
						}
						if (objPhase[i] == 2)
						{
							if (objFrame[i] < 0)
							{
								objFrame[i]++;
							}
							else
							{
								objPhase[i] = 1;
							}
						}
					}

					if (kind == 0x19)
					{
						if (objPhase[i] == 0)
						{
							if (objFrame[i] < 5)
							{
								objFrame[i]++;
							}
							else
							{
								objFrame[i] = -5;
								objPhase[i] = 2;
							}
						}
						else if (objPhase[i] == 2)
						{
							if (objFrame[i] < 0)
							{
								objFrame[i]++;
							}
							else
							{
								objPhase[i] = 1;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * '#' and '"' are drawn even when their sprite is off screen, because their line can reach
	 * into view.
	 */
	private static void drawObjects(Graphics g)
	{
		for (int i = objX.length - 1; i >= 0; i--)
		{
			if (objX[i] != -1979)
			{
				int x = objX[i];
				int y = objY[i];
				if (objKind[i] == '#' || objKind[i] == '"' ||
					overlapsCamera(x, y, objWidth[i], objHeight[i]))
				{
					objSprites[i].setPosition(x - cameraX, y - cameraY);
					if (objKind[i] == '$')
					{
						// '$' shows frame / 2, stepping through frames 0 to 3 over its 8 steps.
						objSprites[i].setFrame(objFrame[i] / 2);
					}
					if (objKind[i] == 0x14)
					{
						objSprites[i].setFrame(Math.abs(objFrame[i] / 2));
					}
					if (objKind[i] == 0x15)
					{
						objSprites[i].setFrame(Math.abs(objFrame[i] / 2));
					}
					if (objKind[i] == 0x16)
					{
						objSprites[i].setFrame(Math.abs(objFrame[i] / 2));
					}
					if (objKind[i] == 0x17)
					{
						objSprites[i].setFrame(Math.abs(objFrame[i] / 2));
					}
					if (objKind[i] == 0x19)
					{
						objSprites[i].setFrame(Math.abs(objFrame[i] / 2));
					}
					if (objKind[i] == 0x1a)
					{
						objSprites[i].setFrame(Math.abs(objFrame[i] / 2));
					}
					if (objKind[i] == '"')
					{
						if (objPhase[i] == 2 || objPhase[i] == 1)
						{
							int ly = objY[i] - cameraY;
							g.setColor(0x653C13);
							g.drawLine(objStartX[i] - cameraX, ly,
									   objX[i] - cameraX, ly);
						}
						objSprites[i].setFrame(objDir[i]);
					}
					objSprites[i].paint(g);
					if (objKind[i] == '#' &&
						(objPhase[i] == 2 || objPhase[i] == 1))
					{
						// A vertical line and a 2-pixel bar from the sprite's bottom down to
						// objLimitY, on the side objDir picks.
						int wallX = objX[i] + objWidth[i] - 2 - cameraX;
						if (objDir[i] == 0)
						{
							wallX = objX[i] + 2 - cameraX;
						}
						int wallY1 = objY[i] + objHeight[i] - cameraY;
						int wallY2 = objLimitY[i] - cameraY;
						g.setColor(0x653C13);
						g.drawLine(wallX, wallY1, wallX, wallY2);
						g.fillRect(wallX, wallY1, 2, wallY2 - wallY1);
					}
				}
			}
		}
	}

	private static int findFreeActor()
	{
		int i = subPosX.length - 1;
		while (i >= 0)
		{
			if (subPosX[i] == -1979)
			{
				return i;
			}
			i--;
		}
		return -1;
	}

	/**
	 * Clears the selection on every live actor and asks for a toolbar redraw.
	 */
	private static void deselectActor()
	{
		selectedActor = -1;
		int i = subPosX.length - 1;
		while (i >= 0)
		{
			if (subPosX[i] != -1979)
			{
				selectedFlag[i] = 0;
			}
			i--;
		}
		redrawNeeded = true;
	}

	private static int countActive()
	{
		return countUsed(subPosX);
	}

	/**
	 * Finds the nearest actor whose mid-body is within itemWidth by itemHeight of the point,
	 * judged by the smallest dx + dy. Starting the best at one past each limit lets any actor in
	 * range win; on a tie, the higher slot, scanned first, is kept.
	 */
	private static int findNearestActor(int targetX, int targetY)
	{
		int bestX = itemWidth + 1;
		int bestY = itemHeight + 1;
		int bestIndex = -1;
		for (int i = subPosX.length - 1; i >= 0; i--)
		{
			int dx;
			int dy;
			if (subPosX[i] != -1979 && (dx = Math.abs(targetX - posX[i])) <= itemWidth
				&& (dy = Math.abs(targetY - (posY[i] - bodyHeight[i] / 2))) <= itemHeight
				&& dx + dy < bestX + bestY)
			{
				bestX = dx;
				bestY = dy;
				bestIndex = i;
			}
		}
		return bestIndex;
	}

	private static int findActorAtFocus()
	{
		return findNearestActor(
			focusX + itemWidth / 2,
			focusY + itemHeight / 2);
	}

	/**
	 * Picks the shared sprite for the action state and copies its size into the body fields;
	 * states 1 and 3 have no case and keep their previous sprite. Also resets animTick.
	 */
	private static int selectActorSprite(int actor)
	{
		switch (actionState[actor])
		{
			case 0:
				actorSprites[actor] = sprites[2];
				break;

			case 2:
				actorSprites[actor] = sprites[7];
				break;

			case 4:
				actorSprites[actor] = sprites[3];
				break;

			case 5:
				actorSprites[actor] = sprites[8];
				break;

			case 6:
				actorSprites[actor] = sprites[5];
				break;

			case 7:
				actorSprites[actor] = sprites[4];
				break;

			case 8:
				actorSprites[actor] = sprites[6];
				break;

			case 9:
				actorSprites[actor] = sprites[15];
				break;

			case 10:
				actorSprites[actor] = sprites[11];
				break;

			case 11:
				actorSprites[actor] = sprites[12];
				break;

			case 12:
				actorSprites[actor] = sprites[13];
				break;

			case 13:
				actorSprites[actor] = sprites[9];
				break;

			case 14:
				actorSprites[actor] = sprites[15];
				break;

			case 15:
				actorSprites[actor] = sprites[16];
				break;

			case 16:
				actorSprites[actor] = sprites[14];
				break;

			default:
				break;
		}
		bodyWidth[actor] = (byte) actorSprites[actor].getWidth();
		halfWidth[actor] = (byte) (bodyWidth[actor] / 2);
		bodyHeight[actor] = (byte) actorSprites[actor].getHeight();
		animTick[actor] = 0;
		return -1;
	}

	/**
	 * Starts the actor walking right at 1 pixel per step (velX 8 eighths), standing still and
	 * unselected.
	 */
	private static void initActor(int actor, int worldX, int worldY)
	{
		posX[actor] = worldX;
		posY[actor] = worldY;
		subPosX[actor] = worldX << 3;
		subPosY[actor] = worldY << 3;
		velX[actor] = 8;
		driftX[actor] = 0;
		fallSpeed[actor] = 0;
		actionState[actor] = 0;
		pendingAction[actor] = 0;
		selectedFlag[actor] = 0;
		facing[actor] = 1;
		selectActorSprite(actor);
	}

	/**
	 * Reverses direction and sets velX back to ±8, whatever speed it had before.
	 */
	private static void flipFacing(int actor)
	{
		if (facing[actor] == 1)
		{
			facing[actor] = 0;
			velX[actor] = -8;
		}
		else
		{
			facing[actor] = 1;
			velX[actor] = 8;
		}
	}

	private void moveActorTo(int actor, int x, int y)
	{
		moveActor(actor, x, y, false);
	}

	/**
	 * Moves an actor toward (nextX, nextY) in eighths of a pixel, reading the grid 10 pixels ahead
	 * in its facing direction at its current row, and the cell under nextY at its current x.
	 * Called with atTarget false for the vertical step and true for the walking step.
	 */
	private void moveActor(int actor, int nextX, int nextY, boolean atTarget)
	{
		moving[actor] = false;

		int faceX = nextX >> 3;
		int faceY = nextY >> 3;
		if (facing[actor] == 1)
		{
			faceX += 10;
		}
		else
		{
			faceX -= 10;
		}

		byte forwardTile = getGridCell(faceX > 0 ? faceX / 20 : -1, posY[actor] / 20);
		byte belowTile = getGridCell(posX[actor] / 20, faceY > 0 ? faceY / 20 : -1);
		boolean canStep = isColumnClear(faceX > 0 ? faceX / 20 : -1, posY[actor] / 20);

		// Ground under the new y: the fall stops, and when moving down the actor snaps up if it is
		// in the top half of a cell. E.g. posY 47 has offset 7, so posY becomes 39, the last row
		// of the cell above.
		if (belowTile == 1 || belowTile == 2 || belowTile == 4)
		{
			fallSpeed[actor] = 0;
			if (nextY > subPosY[actor])
			{
				onGround[actor] = true;
				int yOff = posY[actor] % 20;
				if (yOff < 10)
				{
					posY[actor] = posY[actor] - (yOff + 1);
					subPosY[actor] = posY[actor] << 3;
				}
				nextY = subPosY[actor];
			}
		}
		else
		{
			onGround[actor] = false;
		}

		// While not supported, a walking step with two empty cells ahead, at the actor's row and
		// below, starts pending action 2 at once.
		if (onGround[actor] == false && atTarget && canStep &&
			pendingAction[actor] == 2)
		{
			pendingAction[actor] = 0;
			actionState[actor] = 2;
			animTick[actor] = 0;
			selectActorSprite(actor);
			return;
		}

		// Marker ahead: a pending 1 or 2 starts here; otherwise the actor turns and keeps its x
		// this step.
		if (forwardTile == 3)
		{
			if (pendingAction[actor] == 1)
			{
				pendingAction[actor] = 0;
				actionState[actor] = 1;
				animTick[actor] = 0;
				selectActorSprite(actor);
				return;
			}
			if (pendingAction[actor] == 2)
			{
				pendingAction[actor] = 0;
				actionState[actor] = 2;
				animTick[actor] = 0;
				selectActorSprite(actor);
				return;
			}
			flipFacing(actor);
			nextX = subPosX[actor];
			moving[actor] = true;
		}
		else if (forwardTile == 10)
		{
			flipFacing(actor);
			nextX = subPosX[actor];
			moving[actor] = true;
		}
		else if (forwardTile == 1 || forwardTile == 2)
		{
			if (pendingAction[actor] == 6)
			{
				pendingAction[actor] = 0;
				actionState[actor] = 6;
				selectActorSprite(actor);
				if (facing[actor] == 0)
				{
					subPosX[actor] -= 2;
				}
				else
				{
					subPosX[actor] += 2;
				}
				moving[actor] = false;
			}
			else if (pendingAction[actor] == 4)
			{
				pendingAction[actor] = 0;
				actionState[actor] = 4;
				selectActorSprite(actor);
				moving[actor] = false;
			}
			else
			{
				flipFacing(actor);
				nextX = subPosX[actor];
				moving[actor] = true;
			}
		}

		subPosX[actor] = nextX;
		subPosY[actor] = nextY;
		posX[actor] = subPosX[actor] >> 3;
		posY[actor] = subPosY[actor] >> 3;
	}

	/**
	 * Writes the globals and item stock, a live count, then all 30 slots including free ones, so
	 * readActors can read a fixed 30.
	 */
	private static void writeActors(DataOutputStream out)
	{
		try
		{
			out.writeInt(selectedActor);
			out.writeInt(dropsLeft);
			out.writeInt(bonusLeft);
			for (int i = 0; i < itemCounts.length; i++)
			{
				out.writeInt(itemCounts[i]);
			}
			out.writeInt(countUsed(subPosX));
			for (int i = 0; i < 30; i++)
			{
				out.writeInt(subPosX[i]);
				out.writeInt(subPosY[i]);
				out.writeByte(velX[i]);
				out.writeByte(driftX[i]);
				out.writeByte(fallSpeed[i]);
				out.writeByte(animTick[i]);
				out.writeByte(facing[i]);
				out.writeInt(linkedIndex[i]);
				out.writeByte(actionState[i]);
				out.writeByte(pendingAction[i]);
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Restores every slot; free ones come back with -1979 in subPosX. selectActorSprite refreshes
	 * each sprite and body size from the saved action state.
	 */
	private static void readActors(DataInputStream in)
	{
		try
		{
			selectedActor = in.readInt();
			dropsLeft = in.readInt();
			bonusLeft = in.readInt();
			if (selectedActor != -1)
			{
				selectedFlag[selectedActor] = 1;
			}
			for (int i = 0; i < itemCounts.length; i++)
			{
				itemCounts[i] = in.readInt();
			}
			clearIntArray(subPosX);
			in.readInt();
			for (int i = 0; i < 30; i++)
			{
				subPosX[i] = in.readInt();
				subPosY[i] = in.readInt();
				posX[i] = subPosX[i] >> 3;
				posY[i] = subPosY[i] >> 3;
				velX[i] = in.readByte();
				driftX[i] = in.readByte();
				fallSpeed[i] = in.readByte();
				animTick[i] = in.readByte();
				facing[i] = in.readByte();
				linkedIndex[i] = in.readInt();
				actionState[i] = in.readByte();
				pendingAction[i] = in.readByte();
				selectActorSprite(i);
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Blanks the tile at a cell whose grid value has been cleared.
	 */
	private void resetTile(int x, int y)
	{
		tileMap.setCell(0, x, y, 0);
		tileMap.dirty = false;
	}

	/**
	 * One logic step: the dropper animation and new arrivals, then for each actor its collisions,
	 * pickups, the current action's animation and its movement.
	 */
	private void updateLogic()
	{
		// animFrame cycles 0 to 6; drawActors shows animFrame / 2.
		if (animFrame < 6)
		{
			animFrame++;
		}
		else
		{
			animFrame = 0;
		}
		if (dropsLeft > 0)
		{
			if (dropTimer <= 0)
			{
				// Arrivals appear 13 pixels right of and 27 pixels below the drop point; the next
				// one follows after 1000, 1500, 2000 or 2500 ms.
				int dropPx = dropX + 13;
				int dropPy = dropY + 27;
				initActor(findFreeActor(), dropPx, dropPy);
				spawnBurst(dropPx, dropPy, 0xFFE559, 20);
				dropsLeft--;
				dropTimer = 1000 + randomNonNegative(4) * 500;
			}
			else
			{
				dropTimer -= 40;
			}
		}
		for (int actor = subPosX.length - 1; actor >= 0; actor--)
		{
			if (subPosX[actor] != -1979)
			{
				checkCollisions(actor);
				collectPickups(actor);
				byte action = actionState[actor];
				int frames = 0;
				// frames is the action's animation length in steps. States with no case here (1
				// and 3) keep 0, so they complete on their first step.
				switch (action)
				{
					case 0:
						frames = 8;
						break;

					case 2:
					case 4:
					case 5:
					case 6:
					case 7:
					case 9:
					case 10:
					case 14:
						frames = 4;
						break;

					case 8:
					case 13:
						frames = 8;
						break;

					case 11:
					case 12:
						frames = 12;
						break;

					case 15:
						frames = 9;
						break;

					case 16:
						frames = 8;
						break;

					default:
						break;
				}
				// Still animating: states 9 to 16 give off their particle effect on each step.
				if (animTick[actor] < frames - 1)
				{
					animTick[actor]++;
					if (actionState[actor] == 9)
					{
						spawnHitBurst(posX[actor], posY[actor], 0xff0000, 20);
					}
					if (actionState[actor] == 10)
					{
						spawnSparks(posX[actor], posY[actor], 20);
					}
					if (actionState[actor] == 11)
					{
						spawnHitBurst(posX[actor] + halfWidth[actor] - 2,
									  posY[actor] - bodyHeight[actor] + 1, 0xff0000, 5);
					}
					if (actionState[actor] == 12)
					{
						spawnSmoke(posX[actor], posY[actor], 8);
					}
					if (actionState[actor] == 13)
					{
						spawnBlood(posX[actor], posY[actor], 10);
					}
					if (actionState[actor] == 14)
					{
						spawnBoomBurst(posX[actor], posY[actor], 0xff0000, 20);
					}
					if (actionState[actor] == 15)
					{
						spawnHitBurst(posX[actor], posY[actor], 0xff0000, 10);
					}
					if (actionState[actor] == 16)
					{
						spawnShards(posX[actor], posY[actor], 0xff0000, 5);
					}
				}
				else
				{
					// Animation done: states 9 and up remove the actor, and 8, 1 and 2 place their
					// object and return to walking. Other states start their loop again.
					if (actionState[actor] >= 9)
					{
						subPosX[actor] = -1979;
						continue;
					}
					animTick[actor] = 0;
					if (action == 8)
					{
						int blockerX = posX[actor];
						if (facing[actor] == 1)
						{
							blockerX += 15;
						}
						if (facing[actor] == 0)
						{
							blockerX -= 15;
						}
						byte tile;
						// A '$' is placed only if the cell 15 pixels ahead, just below the feet,
						// is solid.
						if ((tile = getGridCell(blockerX / 20, (posY[actor] + 2) / 20)) == 1 || tile == 2)
						{
							spawnObject(blockerX, posY[actor] - 17, '$', facing[actor]);
						}
						pendingAction[actor] = 0;
						actionState[actor] = 0;
						animTick[actor] = 0;
						selectActorSprite(actor);
						if (selectedActor == actor)
						{
							redrawNeeded = true;
						}
						continue;
					}
					if (action == 1)
					{
						int x = posX[actor] + 4;
						if (facing[actor] == 0)
						{
							x = posX[actor] - 16;
						}
						spawnObject(x, posY[actor] - 6, '#', facing[actor]);
						pendingAction[actor] = 0;
						actionState[actor] = 0;
						animTick[actor] = 0;
						selectActorSprite(actor);
						if (selectedActor == actor)
						{
							redrawNeeded = true;
						}
						continue;
					}
					if (action == 2)
					{
						int x = posX[actor] + 10 + 1;
						if (facing[actor] == 0)
						{
							x = posX[actor] - 10 - 1;
						}
						// The '"' starts just ahead at foot level, and the actor turns back.
						spawnObject(x, posY[actor] + 1, '"', facing[actor]);
						pendingAction[actor] = 0;
						actionState[actor] = 0;
						animTick[actor] = 0;
						flipFacing(actor);
						selectActorSprite(actor);
						if (selectedActor == actor)
						{
							redrawNeeded = true;
						}
						continue;
					}
				}
				// States 9, 10 and 14 stand still, and actions 8 and 2 are held still below as
				// well.
				if (actionState[actor] != 9 && actionState[actor] != 10 && actionState[actor] != 14)
				{
					if (actionState[actor] == 15)
					{
						velX[actor] = 12;
					}
					if (actionState[actor] == 12)
					{
						fallSpeed[actor] = 4;
					}
					if (action != 8 && action != 2)
					{
						// Sideways digging moves one eighth of a pixel per step, with a probe 10
						// pixels ahead. A probe cell other than 1 ends the dig, pushing the actor
						// back 24 pixels unless that cell is empty. Reaching the far edge of a
						// cell (x % 20 of 19 going right, 0 going left) clears that cell and its
						// tile.
						if (action == 6)
						{
							if (animTick[actor] == 0)
							{
								spawnDustBurst(posX[actor] + (facing[actor] == 1 ? halfWidth[actor] : -halfWidth[actor]),
											   posY[actor], facing[actor], 5);
							}
							if (facing[actor] == 0)
							{
								subPosX[actor]--;
							}
							else
							{
								subPosX[actor]++;
							}
							posX[actor] = subPosX[actor] >> 3;
							int probeX = posX[actor];
							if (facing[actor] == 1)
							{
								probeX += 10;
							}
							else
							{
								probeX -= 10;
							}
							byte tile = getGridCell(probeX / 20, posY[actor] / 20);
							if (tile != 1)
							{
								actionState[actor] = 0;
								selectActorSprite(actor);
								if (tile != 0)
								{
									if (facing[actor] == 0)
									{
										posX[actor] += 24;
									}
									else
									{
										posX[actor] -= 24;
									}
									subPosX[actor] = posX[actor] << 3;
								}
								if (selectedActor == actor)
								{
									redrawNeeded = true;
								}
							}
							else if ((facing[actor] == 0 && (probeX % 20) == 0) ||
									 (facing[actor] == 1 && (probeX % 20) == 19))
							{
								clearCell(probeX / 20, posY[actor] / 20);
								resetTile(probeX / 20, posY[actor] / 20);
								if (facing[actor] == 0)
								{
									if (getGridCell((probeX - 1) / 20, posY[actor] / 20) == 1)
									{
										posX[actor]--;
									}
								}
								else
								{
									if (getGridCell((probeX + 1) / 20, posY[actor] / 20) == 1)
									{
										posX[actor]++;
									}
								}
								subPosX[actor] = posX[actor] << 3;
							}
						}
						else if (action == 5)
						{
							// Digging down moves a quarter pixel per step, and dropping below the
							// map removes the actor. It ends on a cell other than 1; at the last
							// row of a cell (y % 20 == 19) it clears the cell and drops 2 pixels
							// into the next one.
							if (animTick[actor] == 0)
							{
								spawnSparkBurst(posX[actor], posY[actor] + bodyHeight[actor] / 2, 5);
							}
							subPosY[actor] += 2;
							posY[actor] = subPosY[actor] >> 3;
							if (posY[actor] > mapHeight)
							{
								subPosX[actor] = -1979;
							}
							else
							{
								byte tile = getGridCell(posX[actor] / 20, posY[actor] / 20);
								if (tile != 1)
								{
									actionState[actor] = 0;
									selectActorSprite(actor);
									if (selectedActor == actor)
									{
										redrawNeeded = true;
									}
								}
								else if ((posY[actor] % 20) == 19)
								{
									clearCell(posX[actor] / 20, posY[actor] / 20);
									resetTile(posX[actor] / 20, posY[actor] / 20);
									posY[actor] += 2;
									subPosY[actor] = posY[actor] << 3;
								}
							}
						}
						else if (action == 4)
						{
							// Climbing at 10 sub-pixels (1.25 pixels) per frame. It ends at a
							// solid cell at head height or when the cell ahead is empty; driftX is
							// then set to ±16, which the fall step adds to x, carrying the actor 2
							// pixels per frame over the top.
							subPosY[actor] -= 10;
							posY[actor] = subPosY[actor] >> 3;
							byte headTile = getGridCell(posX[actor] / 20,
														(posY[actor] - bodyHeight[actor]) / 20);
							byte leftFront = getGridCell((posX[actor] - 20) / 20,
														 (posY[actor] + bodyHeight[actor] / 3) / 20);
							byte rightFront = getGridCell((posX[actor] + 20) / 20,
														  (posY[actor] + bodyHeight[actor] / 3) / 20);
							if (headTile == 1 || headTile == 2)
							{
								actionState[actor] = 0;
								selectActorSprite(actor);
								driftX[actor] = 16;
								if (facing[actor] == 0)
								{
									driftX[actor] = -16;
								}
								if (selectedActor == actor)
								{
									redrawNeeded = true;
								}
							}
							if (facing[actor] == 0 && leftFront == 0)
							{
								actionState[actor] = 0;
								selectActorSprite(actor);
								driftX[actor] = -16;
								if (selectedActor == actor)
								{
									redrawNeeded = true;
								}
							}
							if (facing[actor] == 1 && rightFront == 0)
							{
								actionState[actor] = 0;
								selectActorSprite(actor);
								driftX[actor] = 16;
								if (selectedActor == actor)
								{
									redrawNeeded = true;
								}
							}
						}
						else if (action == 7)
						{
							// Slides down a linked '#' at 1.25 pixels per step until within 2
							// pixels of its lower end.
							if (posY[actor] + 2 < objLimitY[linkedIndex[actor]])
							{
								subPosY[actor] += 10;
								posY[actor] = subPosY[actor] >> 3;
							}
							else
							{
								actionState[actor] = 0;
								selectActorSprite(actor);
								if (selectedActor == actor)
								{
									redrawNeeded = true;
								}
							}
						}
						else
						{
							// Walking and falling: first the vertical step, with driftX added to x
							// as drift, then, once supported, one horizontal step by velX.
							// fallSpeed grows by 4 a frame up to 20 sub-pixels, 2.5 pixels per
							// frame.
							int fallY = subPosY[actor] + fallSpeed[actor] >> 3;
							if (fallY == mapHeight)
							{
								subPosX[actor] = -1979;
							}
							else
							{
								moveActorTo(
									actor,
									subPosX[actor] + driftX[actor],
									subPosY[actor] + fallSpeed[actor]);
								if (onGround[actor] == false)
								{
									if (fallSpeed[actor] < 20)
									{
										fallSpeed[actor] += 4;
									}
								}
								else
								{
									fallSpeed[actor] = 1;
									driftX[actor] = 0;
									moveActor(actor, subPosX[actor] + velX[actor],
											  subPosY[actor], true);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Draws the dropper, then each visible actor, mirrored when facing left, with a pending-action
	 * icon above its head and a box around the selected one.
	 */
	private static void drawActors(Graphics g)
	{
		sprites[32].setFrame(animFrame / 2);
		sprites[32].setPosition(dropX - cameraX, dropY - cameraY);
		sprites[32].paint(g);
		for (int i = subPosX.length - 1; i >= 0; i--)
		{
			if (subPosX[i] != -1979)
			{
				int x = posX[i] - halfWidth[i];
				int y = posY[i] - bodyHeight[i];
				if (overlapsCamera(x, y, bodyWidth[i], bodyHeight[i]))
				{
					x -= cameraX;
					y -= cameraY;
					if (facing[i] == 1)
					{
						actorSprites[i].setTransform(
							Sprite.TRANS_NONE);
					}
					else
					{
						actorSprites[i].setTransform(
							Sprite.TRANS_MIRROR);
					}
					if (actionState[i] == 2)
					{
						// State 2's sprite is drawn 9 pixels lower.
						y += 9;
					}
					int frame = animTick[i];
					// Turns animTick into a sheet frame: e.g. state 15 runs 9 steps and / 3 gives
					// frames 0 to 2, while state 11 runs 12 steps and / 12 stays at frame 0.
					switch (actionState[i])
					{
						case 0:
						case 2:
						case 4:
						case 5:
						case 6:
						case 7:
						case 9:
						case 10:
						case 14:
							frame /= 2;
							break;

						case 8:
							frame = 0;
							break;

						case 11:
							frame /= 12;
							break;

						case 12:
							frame /= 6;
							break;

						case 13:
							frame /= 4;
							break;

						case 15:
							frame /= 3;
							break;

						case 16:
							frame /= 4;
							break;

						default:
							break;
					}
					actorSprites[i].setFrame(frame);
					actorSprites[i].setPosition(x, y + 1);
					actorSprites[i].paint(g);
					if (pendingAction[i] != 0)
					{
						int ix = posX[i] - cameraX;
						int iy = posY[i] - bodyHeight[i] - cameraY;
						// The icon frame is pendingAction - 1, drawn 8 pixels left of posX and 18
						// pixels above the head.
						sprites[44].setFrame(pendingAction[i] - 1);
						sprites[44].setPosition(ix - 8, (iy - 16) - 2);
						sprites[44].paint(g);
					}
					if (selectedFlag[i] == 1)
					{
						g.setColor(0);
						g.drawRect(
							posX[i] - halfWidth[i] - cameraX - 2,
							posY[i] - bodyHeight[i] - cameraY - 2,
							bodyWidth[i] + 4,
							bodyHeight[i] + 4);
					}
				}
			}
		}
	}

	private static int findFreePickup()
	{
		int i = pickupX.length - 1;
		while (i >= 0)
		{
			if (pickupX[i] == -1979)
			{
				return i;
			}
			i--;
		}
		return -1;
	}

	/**
	 * Returns -1 when all 100 slots are in use; the bob phase starts at a random 0 to 3.
	 */
	private static int spawnPickup(int x, int y, int type, int value)
	{
		int index = findFreePickup();
		if (index == -1)
		{
			return -1;
		}
		pickupX[index] = x;
		pickupY[index] = y;
		pickupType[index] = (char) type;
		pickupValue[index] = (char) value;
		pickupPhase[index] = randomByte(4);
		return index;
	}

	private static void writePickups(DataOutputStream out)
	{
		try
		{
			out.writeInt(countUsed(pickupX));
			for (int i = 0; i < 100; i++)
			{
				if (pickupX[i] != -1979)
				{
					out.writeInt(pickupX[i]);
					out.writeInt(pickupY[i]);
					out.writeChar(pickupType[i]);
					out.writeChar(pickupValue[i]);
					out.writeByte(pickupPhase[i]);
				}
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Pickups refill from the top slot down, so their original slot numbers are not kept.
	 */
	private static void readPickups(DataInputStream in)
	{
		try
		{
			clearIntArray(pickupX);
			int count = in.readInt();
			for (int i = 0; i < count; i++)
			{
				int index = findFreePickup();
				pickupX[index] = in.readInt();
				pickupY[index] = in.readInt();
				pickupType[index] = in.readChar();
				pickupValue[index] = in.readChar();
				pickupPhase[index] = in.readByte();
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Pickups count as 17 by 17 for the test. A slot holding -1979 is first set to 0, so a pickup
	 * can add an item the level started without, and it shows on the next toolbar redraw.
	 */
	private static void collectPickups(int actor)
	{
		int left = posX[actor] - halfWidth[actor];
		int top = posY[actor] - bodyHeight[actor];
		int w = bodyWidth[actor];
		int h = bodyHeight[actor];
		for (int i = pickupX.length - 1; i >= 0; i--)
		{
			if (pickupX[i] != -1979)
			{
				int dx = left + w - pickupX[i];
				if (dx >= 0 && dx <= 17 + w)
				{
					int dy = top + h - pickupY[i];
					if (dy >= 0 && dy <= 17 + h)
					{
						if (itemCounts[pickupType[i]] < 0)
						{
							itemCounts[pickupType[i]] = 0;
						}
						itemCounts[pickupType[i]] +=
							pickupValue[i];
						redrawNeeded = true;
						spawnBurst(pickupX[i], pickupY[i], 0xF3E35D, 10);
						pickupX[i] = -1979;
					}
				}
			}
		}
	}

	/**
	 * The phase runs -4 to 4 and wraps; drawPickups adds abs(phase) to y, giving a 0 to 4 pixel
	 * bob.
	 */
	private static void animatePickups()
	{
		int i = pickupX.length - 1;
		while (i >= 0)
		{
			if (pickupX[i] != -1979)
			{
				if (pickupPhase[i] < 4)
				{
					pickupPhase[i]++;
				}
				else
				{
					pickupPhase[i] = -4;
				}
			}
			i--;
		}
	}

	private static void drawPickups(Graphics g)
	{
		for (int i = pickupX.length - 1; i >= 0; i--)
		{
			if (pickupX[i] != -1979)
			{
				int offset = Math.abs(pickupPhase[i]);
				int x = pickupX[i];
				int y = pickupY[i] + offset;
				int w = 17;
				int h = 16;
				if (overlapsCamera(x, y, w, h))
				{
					x -= cameraX;
					y -= cameraY;
					sprites[43].setFrame(pickupType[i]);
					sprites[43].setPosition(x, y);
					sprites[43].paint(g);
				}
			}
		}
	}

	private static void clearEffects()
	{
		clearIntArray(effectX);
		clearArray(effectImages);
		collectGarbage();
	}

	/**
	 * Reclaims the first live particle without a sprite, scanning from the top, by marking it
	 * free; returns -1 when there is none. The caller sets the fields it needs.
	 */
	private static int findFreeEffect()
	{
		int i = effectX.length - 1;
		while (i >= 0)
		{
			if (effectX[i] != -1979 && effectSprites[i] == null)
			{
				effectX[i] = -1979;
				return i;
			}
			i--;
		}
		return -1;
	}

	private static int spawnEffect(int x, int y, int velX, int velY, int accelX,
								   int accelY, int size, int color)
	{
		// effectX holds each particle's x and doubles as its in-use flag (-1979 free).
		// Returns -1 when all 200 are busy.
		for (int i = effectX.length - 1; i >= 0; i--)
		{
			if (effectX[i] == -1979)
			{
				effectX[i] = x;
				effectPosY[i] = y;
				effectVelX[i] = velX;
				effectVelY[i] = velY;
				effectAccelX[i] = accelX;
				effectAccelY[i] = accelY;
				effectSize[i] = size;
				effectColor[i] = color;
				effectLife[i] = 5 + randomNonNegative(5);
				effectImages[i] = null;
				effectSprites[i] = null;
				return i;
			}
		}
		return -1;
	}

	/**
	 * Position moves by velocity / 10 and velocity by acceleration; a particle whose life has run
	 * out is freed on the next step. E.g. spawnHitBurst's velY of -50 with accelY 10 rises 5, 4,
	 * 3, 2 and 1 pixels, stops, then falls back.
	 */
	private static void updateEffects()
	{
		int i = effectX.length - 1;
		while (i >= 0)
		{
			if (effectX[i] != -1979)
			{
				if (effectLife[i] <= 0)
				{
					effectX[i] = -1979;
				}
				else
				{
					effectLife[i]--;
					effectX[i] += effectVelX[i] / 10;
					effectPosY[i] += effectVelY[i] / 10;
					effectVelX[i] += effectAccelX[i];
					effectVelY[i] += effectAccelY[i];
				}
			}
			i--;
		}
	}

	/**
	 * Sprite particles loop frames 0,0,1,1 as effectFrame runs 0 to 3.
	 */
	private static void drawEffects(Graphics g)
	{
		for (int i = effectX.length - 1; i >= 0; i--)
		{
			if (effectX[i] != -1979)
			{
				int half = effectSize[i] / 2;
				int y = effectPosY[i] - cameraY;
				if (effectSprites[i] != null)
				{
					effectSprites[i].setPosition(
						effectX[i] + half - cameraX,
						y + half);
					effectSprites[i].setFrame(effectFrame[i] / 2);
					if (effectFrame[i] < 3)
					{
						effectFrame[i]++;
					}
					else
					{
						effectFrame[i] = 0;
					}
					effectSprites[i].paint(g);
				}
				else if (effectImages[i] != null)
				{
					g.drawImage(effectImages[i],
								effectX[i] + half - cameraX, y + half,
								Graphics.HCENTER | Graphics.VCENTER);
				}
				else
				{
					g.setColor(effectColor[i]);
					g.fillRect(effectX[i] - half - cameraX, y - half,
							   effectSize[i], effectSize[i]);
				}
			}
		}
	}

	private static int countEffects()
	{
		return countUsed(effectX);
	}

	/**
	 * Velocities are multiples of 8 from -24 to 24, with acceleration of the same sign (-1 for 0),
	 * so the particles speed up away from the centre.
	 */
	private static void spawnBurst(int x, int y, int color, int count)
	{
		for (int i = count - 1; i >= 0; i--)
		{
			int velX = randomInt(4) * 8;
			int velY = randomInt(4) * 8;
			spawnEffect(x, y, velX, velY, velX <= 0 ? -1 : 1, velY <= 0 ? -1 : 1,
						2 + randomNonNegative(3), color);
		}
	}

	/**
	 * Particles start up to 19 pixels above y, with upward speed 50, gravity 10, sideways speed
	 * dir * spread / 3 and a life of 10 to 14 steps.
	 */
	private static void spawnSparkBurst(int x, int y, int count)
	{
		for (int i = count - 1; i >= 0; i--)
		{
			int dir = randomInt(5);
			int spread = randomNonNegative(20);
			int idx = spawnEffect(x, y - spread,
								  dir * (spread / 3), -50,
								  dir <= 0 ? -randomNonNegative(2) : randomNonNegative(2),
								  10, 2 + randomNonNegative(3),
								  hitColors[randomNonNegative(3)]);
			if (idx != -1)
			{
				effectLife[idx] = 10 + randomNonNegative(5);
			}
		}
	}

	/**
	 * Sideways speed is set against the facing direction, so the dust flies back from the dig;
	 * gravity is 7.
	 */
	private static void spawnDustBurst(int x, int y, int dir, int count)
	{
		for (int i = count - 1; i >= 0; i--)
		{
			int dx = randomNonNegative(5) * (dir == 0 ? 1 : -1);
			int spread = randomNonNegative(20);
			int idx = spawnEffect(x, y - spread,
								  dx * (spread / 3), -30,
								  dx <= 0 ? -randomNonNegative(2) : randomNonNegative(2),
								  7, 2 + randomNonNegative(3),
								  sparkColors[randomNonNegative(3)]);
			if (idx != -1)
			{
				effectLife[idx] = 10 + randomNonNegative(5);
			}
		}
	}

	/**
	 * Like spawnSparkBurst, but with the caller's colour, a start at most 9 pixels up and sideways
	 * speed dir * spread / 4.
	 */
	private static void spawnHitBurst(int x, int y, int color, int count)
	{
		for (int i = count - 1; i >= 0; i--)
		{
			int dir = randomInt(5);
			int spread = randomNonNegative(10);
			int idx = spawnEffect(x, y - spread,
								  dir * (spread / 4), -50,
								  dir <= 0 ? -1 : 1,
								  10, 2 + randomNonNegative(3), color);
			if (idx != -1)
			{
				effectLife[idx] = 10 + randomNonNegative(5);
			}
		}
	}

	/**
	 * A slower burst: upward speed 20, gravity 5 and sideways speed dir * spread / 2.
	 */
	private static void spawnBoomBurst(int x, int y, int color, int count)
	{
		for (int i = count - 1; i >= 0; i--)
		{
			int dir = randomInt(5);
			int spread = randomNonNegative(10);
			int idx = spawnEffect(x, y - spread,
								  dir * (spread / 2), -20,
								  dir <= 0 ? -randomNonNegative(2) : randomNonNegative(2),
								  5, 2 + randomNonNegative(3), color);
			if (idx != -1)
			{
				effectLife[idx] = 10 + randomNonNegative(5);
			}
		}
	}

	/**
	 * Starts at foot level with x jittered by up to 9 pixels, rising slowly at speed 20 with
	 * gravity 5.
	 */
	private static void spawnSmoke(int x, int y, int count)
	{
		for (int i = count - 1; i >= 0; i--)
		{
			int dir = randomInt(5);
			int spread = randomNonNegative(10);
			int idx = spawnEffect(x + randomInt(10), y - 2,
								  dir * (spread / 2), -20,
								  dir <= 0 ? -randomNonNegative(2) : randomNonNegative(2),
								  5, 2 + randomNonNegative(3), 0xff00);
			if (idx != -1)
			{
				effectLife[idx] = 8 + randomNonNegative(5);
			}
		}
	}

	private static void spawnSparks(int x, int y, int count)
	{
		for (int i = count - 1; i >= 0; i--)
		{
			int dir = randomInt(5);
			int spread = randomNonNegative(10);
			int idx = spawnEffect(x, y - spread,
								  dir * (spread / 4), -50,
								  dir <= 0 ? -1 : 1,
								  10, 2 + randomNonNegative(3),
								  sparkColors[randomNonNegative(3)]);
			if (idx != -1)
			{
				effectLife[idx] = 10 + randomNonNegative(5);
			}
		}
	}

	/**
	 * Black particles thrown upward at speed 30 with gravity 10, living 8 to 12 steps.
	 */
	private static void spawnBlood(int x, int y, int count)
	{
		for (int i = count - 1; i >= 0; i--)
		{
			int dir = randomInt(5);
			int spread = randomNonNegative(10);
			int idx = spawnEffect(x, y - spread,
								  dir * (spread / 4), -30,
								  dir <= 0 ? -1 : 1, 10,
								  2 + randomNonNegative(3), 0);
			if (idx != -1)
			{
				effectLife[idx] = 8 + randomNonNegative(5);
			}
		}
	}

	/**
	 * Each particle also starts offset sideways by its direction value and lives 7 to 11 steps.
	 */
	private static void spawnShards(int x, int y, int color, int count)
	{
		for (int i = count - 1; i >= 0; i--)
		{
			int dir = randomInt(5);
			int spread = randomNonNegative(10);
			int idx = spawnEffect(x + dir, y - spread,
								  dir * (spread / 4), -30,
								  dir <= 0 ? -1 : 1,
								  10, 2 + randomNonNegative(3), color);
			if (idx != -1)
			{
				effectLife[idx] = 7 + randomNonNegative(5);
			}
		}
	}

	/**
	 * super(false) keeps keyPressed and keyReleased events coming. Settings load before anything
	 * plays, and buttonSprite loads before any painting because every bar measures from it. Menu
	 * labels come from the string resource in the order the activate methods number them, and the
	 * screen starts on the sound prompt.
	 */
	public GameScreen()
	{
		super(false);
		setFullScreenMode(true);
		menuIndex = 1;
		settingsRow = 0;
		resetSettings();
		loadSettings();
		buttonSprite = loadSprite("/smb.png", 2, 1);
		buttonWidth = buttonSprite.getWidth();
		buttonHeight = buttonSprite.getHeight();
		buttonHalfHeight = buttonHeight / 2;
		mainMenuItems = new Vector();
		mainMenuItems.addElement(lookupString("3"));
		mainMenuItems.addElement(lookupString("2"));
		mainMenuItems.addElement(lookupString("5"));
		mainMenuItems.addElement(lookupString("6"));
		mainMenuItems.addElement(lookupString("4"));
		mainMenuItems.addElement(lookupString("8"));
		mainMenuCount = mainMenuItems.size();
		subMenuItems = new Vector();
		subMenuItems.addElement(lookupString("3"));
		subMenuItems.addElement(lookupString("10"));
		subMenuItems.addElement(lookupString("4"));
		subMenuItems.addElement(lookupString("11"));
		subMenuCount = subMenuItems.size();
		state = 0x14;
	}

	/**
	 * Restarts the run loop, which stops itself while another screen is shown.
	 */
	public final void showNotify()
	{
		repaint();
		serviceRepaints();
		Display.getDisplay(GameMidlet.midlet).callSerially(this);
	}

	/**
	 * Moves play into the game menu when the canvas is hidden.
	 */
	public final void hideNotify()
	{
		if (state == 5)
		{
			openGameMenu();
		}
	}

	/**
	 * Deletes both save stores, then starts again from level 0.
	 */
	private void restartGame()
	{
		deleteStore("B");
		deleteStore("C");
		startNewGame();
	}

	private void startNewGame()
	{
		stopMusic();
		levelIndex = 0;
		attemptCount = 0;
		redrawNeeded = true;
		startLevel();
	}

	/**
	 * Rebuilds the level for levelIndex and shows the level-start screen. For levels 0 to 5 it
	 * also opens the intro page "/<n>.d", 160 pixels tall, over it; play begins when fire is
	 * pressed on the start screen.
	 */
	private void startLevel()
	{
		stopMusic();
		restartLevel();
		state = 0x0e;
		repaint();
		serviceRepaints();
		playStartMusic();
		if (levelIndex < 6)
		{
			textBuffer.setLength(0);
			textBuffer.append("/");
			textBuffer.append(levelIndex);
			textBuffer.append(".d");
			loadTextPage(textBuffer.toString(), 160);
			dialogOpen = true;
		}
	}

	/**
	 * Frees the level data, re-checks slot "B" and starts on item 1 when there is no save, since
	 * without one navigation never lands on item 0.
	 */
	private void openMainMenu()
	{
		releaseTileMap();
		releaseGrid();
		hasSave = hasSave("B");
		menuIndex = 0;
		if (menuIndex == 0 && !hasSave)
		{
			menuIndex = 1;
		}
		playMenuMusic();
		state = 3;
		waitFadeIn();
		repaint();
		serviceRepaints();
	}

	private static void openGameMenu()
	{
		menuIndex = 0;
		state = 4;
	}

	private static void clearArray(Object[] values)
	{
		for (int i = 0; i < values.length; i++)
		{
			values[i] = null;
		}
	}

	private static void clearIntArray(int[] values)
	{
		for (int i = 0, n = values.length; i < n; i++)
		{
			// -1979 is the free-slot mark shared by every pool and by itemCounts.
			values[i] = -1979;
		}
	}

	/**
	 * Stores the value in the first free slot; a full array drops it.
	 */
	private static void addToFreeSlot(int[] values, int value)
	{
		for (int i = 0, n = values.length; i < n; i++)
		{
			if (values[i] == -1979)
			{
				values[i] = value;
				return;
			}
		}
	}

	/**
	 * Returns the index-th live value in slot order, or -1979 past the end.
	 */
	private static int getNthActive(int[] values, int index)
	{
		int seen = 0;
		for (int i = 0, n = values.length; i < n; i++)
		{
			if (values[i] != -1979)
			{
				if (seen == index)
				{
					return values[i];
				}
				seen++;
			}
		}
		return -1979;
	}

	private static int countUsed(int[] values)
	{
		int count = 0;
		for (int i = 0, n = values.length; i < n; i++)
		{
			if (values[i] != -1979)
			{
				count++;
			}
		}
		return count;
	}

	private static boolean containsValue(int[] values, int value)
	{
		for (int i = 0, n = values.length; i < n; i++)
		{
			if (values[i] == value)
			{
				return true;
			}
		}
		return false;
	}

	private static void addUnique(int[] values, int value)
	{
		if (!containsValue(values, value))
		{
			addToFreeSlot(values, value);
		}
	}

	/**
	 * Order matters: the pools are emptied and the sky colour set before loadLevel fills them and
	 * builds the map. markWallEdges then runs over the loaded grid, and the camera is centred on
	 * the drop point before clamping.
	 */
	private void resetLevel()
	{
		clearIntArray(subPosX);
		clearIntArray(itemCounts);
		clearIntArray(objX);
		clearIntArray(pickupX);
		selectedActor = -1;
		clearEffects();
		skyColor = 0x72C8EF;
		loadLevel(levelIndex);
		// A level whose data leaves timeLeft at 0 gets 180000 ms, shown as 3:00.
		if (timeLeft == 0)
		{
			timeLeft = 180000;
		}
		doubleSpeed = false;
		markWallEdges();
		focusX = dropX;
		focusY = dropY;
		// Subtracting half of 240 by 320 puts the drop point in the middle of the screen.
		cameraX = focusX - 120;
		cameraY = focusY - 160;
		clampCamera();
		redrawNeeded = true;
	}

	private void restartLevel()
	{
		resetLevel();
		redrawNeeded = true;
	}

	/**
	 * Keeps the 240 by 286 view inside the map.
	 */
	private static void clampCamera()
	{
		if (cameraX < 0)
		{
			cameraX = 0;
		}
		if (cameraY < 0)
		{
			cameraY = 0;
		}
		if (cameraX + 240 > mapWidth)
		{
			cameraX = mapWidth - 240;
		}
		if (cameraY + 286 > mapHeight)
		{
			cameraY = mapHeight - 286;
		}
	}

	/**
	 * Keeps the cursor inside the map, then scrolls the camera just enough to keep the cursor in
	 * view.
	 */
	private static void clampFocus()
	{
		if (focusX < 0)
		{
			focusX = 0;
		}
		if (focusY < 0)
		{
			focusY = 0;
		}
		if (focusX > mapWidth - itemWidth)
		{
			focusX = mapWidth - itemWidth;
		}
		if (focusY > mapHeight - itemHeight)
		{
			focusY = mapHeight - itemHeight;
		}
		if (focusX < cameraX)
		{
			cameraX = focusX;
		}
		if (focusX + itemWidth > cameraX + 240)
		{
			cameraX = focusX + itemWidth - 240;
		}
		if (focusY < cameraY)
		{
			cameraY = focusY;
		}
		if (focusY + itemHeight > cameraY + 286)
		{
			cameraY = focusY + itemHeight - 286;
		}
	}

	/**
	 * Takes 40 ms off the clock per logic step, so double speed runs the clock twice as fast.
	 * Running out sets the failed state; with no actors, drops or particles left, the level counts
	 * as cleared and levelIndex advances. The state checks stop the second step of a double-speed
	 * frame from acting again.
	 */
	private void updateTimer()
	{
		if (state != 5)
		{
			return;
		}
		timeLeft -= 40;
		if (timeLeft < 0)
		{
			timeLeft = 0;
			state = 0x10;
			messageTimer = 250;
			playFailMusic();
			repaint();
			return;
		}
		if (countActive() == 0 && dropsLeft == 0 &&
			countEffects() == 0)
		{
			levelIndex++;
			state = 6;
			messageTimer = 250;
			playClearMusic();
			repaint();
			return;
		}
	}

	/**
	 * Puts the cursor over the selected actor before deselecting, so free movement resumes from
	 * there.
	 */
	private void focusOnSelected()
	{
		focusX = posX[selectedActor] - 13;
		focusY = posY[selectedActor] - 26;
		clampFocus();
	}

	/**
	 * Runs once per frame, before the logic steps. With an actor selected, the camera follows it
	 * and keys 0 to 6 act on it; with none, the cursor moves with momentum and fire selects an
	 * actor.
	 */
	private void updatePlayerAndCamera()
	{
		if (state != 5)
		{
			return;
		}
		scrollLeft = (keyFlags & LEFT_PRESSED) != 0;
		scrollRight = (keyFlags & RIGHT_PRESSED) != 0;
		scrollUp = (keyFlags & UP_PRESSED) != 0;
		scrollDown = (keyFlags & DOWN_PRESSED) != 0;
		actionPressed = (keyFlags & FIRE_PRESSED) != 0;
		if (selectedActor != -1)
		{
			int speed = 1;
			if (doubleSpeed)
			{
				speed++;
			}
			// The camera moves speed pixels (2 at double speed) toward keeping the actor 120
			// pixels from each side, one pixel more on the side the actor faces.
			if (posX[selectedActor] - 120 < cameraX)
			{
				cameraX -= speed;
				if (facing[selectedActor] == 0 &&
					posX[selectedActor] - 120 < cameraX)
				{
					cameraX--;
				}
			}
			if (posX[selectedActor] + 120 > cameraX + 240)
			{
				cameraX += speed;
				if (facing[selectedActor] == 1 &&
					posX[selectedActor] + 120 > cameraX + 240)
				{
					cameraX++;
				}
			}
			if (posY[selectedActor] - 160 < cameraY)
			{
				cameraY -= speed;
			}
			if (posY[selectedActor] + bodyHeight[selectedActor] + 160 > cameraY + 320)
			{
				cameraY += speed;
			}
			clampCamera();
			// Key 0 leaves the cursor over the actor and deselects it.
			if (key0Pressed)
			{
				focusOnSelected();
				deselectActor();
				clearKeys();
				return;
			}
			// Keys 1 to 6 work only on an idle actor with nothing pending; key n spends one from
			// slot n - 1, then deselects. Keys 1, 2, 4 and 6 set a pending action that moveActor
			// starts later, while 3 and 5 start states 8 and 5 at once. With none in stock the key
			// is ignored and left set.
			if (actionState[selectedActor] == 0 && pendingAction[selectedActor] == 0)
			{
				if (key1Pressed)
				{
					if (itemCounts[0] <= 0)
					{
						return;
					}
					itemCounts[0]--;
					pendingAction[selectedActor] = 1;
					focusOnSelected();
					deselectActor();
					keyFlags = 0;
				}
				if (key2Pressed)
				{
					if (itemCounts[1] <= 0)
					{
						return;
					}
					itemCounts[1]--;
					pendingAction[selectedActor] = 2;
					focusOnSelected();
					deselectActor();
					keyFlags = 0;
				}
				if (key3Pressed)
				{
					if (itemCounts[2] <= 0)
					{
						return;
					}
					itemCounts[2]--;
					actionState[selectedActor] = 8;
					selectActorSprite(selectedActor);
					focusOnSelected();
					deselectActor();
					keyFlags = 0;
				}
				if (key4Pressed)
				{
					if (itemCounts[3] <= 0)
					{
						return;
					}
					itemCounts[3]--;
					pendingAction[selectedActor] = 4;
					focusOnSelected();
					deselectActor();
					keyFlags = 0;
				}
				if (key5Pressed)
				{
					if (itemCounts[4] <= 0)
					{
						return;
					}
					itemCounts[4]--;
					// Digging down starts centred in the cell and 2 pixels lower: e.g. x 47
					// becomes 40, then 50.
					int savedX = posX[selectedActor];
					posX[selectedActor] =
						savedX / 20 * 20;
					if (savedX < posX[selectedActor])
					{
						posX[selectedActor] -= 10;
					}
					else
					{
						posX[selectedActor] += 10;
					}
					subPosX[selectedActor] = posX[selectedActor] << 3;
					posY[selectedActor] += 2;
					subPosY[selectedActor] = posY[selectedActor] << 3;
					actionState[selectedActor] = 5;
					selectActorSprite(selectedActor);
					focusOnSelected();
					deselectActor();
					keyFlags = 0;
				}
				if (key6Pressed)
				{
					if (itemCounts[5] <= 0)
					{
						return;
					}
					itemCounts[5]--;
					pendingAction[selectedActor] = 6;
					focusOnSelected();
					deselectActor();
					keyFlags = 0;
				}
				clearKeys();
				return;
			}
			return;
		}
		clampFocus();
		// Cursor momentum: velocity is applied, then decays by 1 toward 0, then a held key adds 2
		// while its size is below 6. Holding right from rest moves 0, 2, 3, 4, 5 and 6 pixels,
		// then alternates 7 and 6.
		if (scrollVelX != 0)
		{
			focusX += scrollVelX;
			if (focusX < 0)
			{
				focusX = 0;
			}
			if (focusX + itemWidth > mapWidth)
			{
				focusX = mapWidth - itemWidth;
			}
			if (focusX + itemWidth > mapWidth)
			{
				focusX = mapWidth - itemWidth;
			}
			if (scrollVelX < 0)
			{
				scrollVelX++;
			}
			else
			{
				scrollVelX--;
			}
		}
		if (scrollVelY != 0)
		{
			focusY += scrollVelY;
			if (focusY < 0)
			{
				focusY = 0;
			}
			if (focusY + itemHeight > mapHeight)
			{
				focusY = mapHeight - itemHeight;
			}
			if (scrollVelY < 0)
			{
				scrollVelY++;
			}
			else
			{
				scrollVelY--;
			}
		}
		if (scrollLeft && scrollVelX > -6)
		{
			scrollVelX -= 2;
		}
		if (scrollRight && scrollVelX < 6)
		{
			scrollVelX += 2;
		}
		if (scrollUp && scrollVelY > -6)
		{
			scrollVelY -= 2;
		}
		if (scrollDown && scrollVelY < 6)
		{
			scrollVelY += 2;
		}
		// Fire selects the actor nearest the cursor centre, if any is in range.
		if (actionPressed)
		{
			int selected = findActorAtFocus();
			if (selected != -1)
			{
				deselectActor();
				selectedFlag[selected] = 1;
				redrawNeeded = true;
				selectedActor = selected;
			}
			keyFlags = 0;
			clearKeys();
		}
	}

	/**
	 * Skips logic while the intro page, the game menu or in-game settings is up. Double speed
	 * repeats every step except input and camera.
	 */
	private void updateFrame()
	{
		if (dialogOpen)
		{
			return;
		}
		if (state == 4)
		{
			return;
		}
		if (state == 0x13)
		{
			return;
		}
		updatePlayerAndCamera();
		updateLogic();
		animatePickups();
		updateObjects();
		updateEffects();
		updateTimer();
		if (doubleSpeed)
		{
			updateLogic();
			animatePickups();
			updateObjects();
			updateEffects();
			updateTimer();
		}
	}
}
