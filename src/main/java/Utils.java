import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The game's own core (static): start, states and screens, the frame loop, text, fixed point,
 * the animation tables and the entities' slots. An instance is an image that draws itself.
 */
public final class Utils
{
	/** Resource ids: the animation tables and the sprite images (id + sprite). */
	static final int ANIMATIONS = 33554432;
	static final int SPRITES = 16777216;

	/** String ids of the menu and the loading screen. */
	static final int NEW_GAME = 570360100;
	static final int ABOUT = 570360101;
	static final int MORE_GAMES = 570360102;
	static final int EXIT = 570360103;
	static final int LOADING = 570360104;

	public static Game_CoD5_1P midlet;
	public static Display display;
	public static GameScreen gameScreen;
	public static boolean mboxSupport;
	/** The intro (SplashCanvas) is on. */
	public static boolean running;
	public static boolean musicChosen;
	/** The More games screen is on. */
	public static boolean keyLockout;
	public static String exitUrl;
	public static boolean loading;
	public static boolean paused;
	public static int state;
	public static int pendingState;
	/**
	 * States index this array, so a state must be 0 to 6.
	 */
	public static Thread[] threads = new Thread[7];
	public static int threadCounter;

	static int[] menuItems;
	static int menuIndex;
	static char[][] aboutLines;
	static int aboutTop;
	static Level movie;
	static int movieTime;
	/** Direction keys held: 1 up, 2 down, 4 left, 8 right. */
	static int keys;
	static Player music;
	private static final String[] SOUND_FILES = { "mid", "wav", "mp3" };
	private static final String[] SOUND_TYPES = { "audio/midi", "audio/x-wav", "audio/mpeg" };

	public static BitmapFont font;
	public static int language;
	public static int maxWidth = 240;
	public static int maxHeight = 320;
	public static int clipWidth = 240;
	public static int clipHeight = 320;
	private static Hashtable strings;
	private static int clipX, clipY, clipW, clipH;

	public static int[][][] frameDurationTable;
	public static int[][][] partSpriteTable;
	public static byte[][] partCounts;
	public static short[][][] partOrderTable;
	public static int[][][] partOffsetTable;
	public static byte[][] groupCounts;
	public static short[][][] groupSprites;
	public static int[][][] groupOffsets;
	public static int[][] paletteTable;
	public static short[][] paletteKeys;
	public static short[][] paletteValues;
	public static int[] rectWidths;
	public static int[] rectHeights;
	public static int[] rectColors;
	public static int[] rectGroups;
	private static byte[] spriteFlags;
	private static Utils[] sprites;
	public static int hitGroup;
	public static boolean hitFlag;
	public static int hitX, hitY, hitWidth, hitHeight;

	/**
	 * slotAnimators is sized from this when the class loads; a later change does not resize it.
	 */
	public static int maxSlots = 64;
	/**
	 * Kinds must be 0 to 127.
	 */
	private static ActorSpec[] actorSpecs = new ActorSpec[128];
	/** The animation each draw slot index holds. */
	static FrameAnimator[] slotAnimators = new FrameAnimator[maxSlots];

	private Image image;

	public Utils(byte[] data)
	{
		this.image = Image.createImage(data, 0, data.length);
	}

	public final int getWidth()
	{
		return this.image.getWidth();
	}

	public final int getHeight()
	{
		return this.image.getHeight();
	}

	public final void draw(Graphics g, int x, int y)
	{
		g.drawImage(this.image, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/** Flags: 4 swaps the axes, 2 mirrors x, 1 mirrors y (the bits of the MIDP transforms). */
	public final void draw(Graphics g, int x, int y, int flags)
	{
		g.drawRegion(this.image, 0, 0, this.image.getWidth(), this.image.getHeight(), flags & 7, x, y, Graphics.TOP | Graphics.LEFT);
	}

	// Start, states and screens

	public static GameScreen createGameScreen()
	{
		display = Display.getDisplay(midlet);
		exitUrl = midlet.getAppProperty("MIDlet-Info-URL");
		font = new BitmapFont(0xFFFFFFFF00000000L | 0xFFFFFFL << 16);
		gameScreen = new GameScreen();
		// The game screen runs on its own thread.
		new Thread(gameScreen).start();
		return gameScreen;
	}

	public static boolean parseFlag(String value)
	{
		// Case is ignored. value must not be null.
		return "true".equals(value.toLowerCase());
	}

	public static void sleepFor(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e) {}
	}

	/** Enters a state; its worker runs Game_CoD5_1P.run. */
	public static void switchState(int newState)
	{
		// state is set before the worker starts, so the worker sees the new state.
		state = newState;
		threads[newState] = new Thread(midlet);
		threads[newState].start();
	}

	/** The load state waits for the state it started. */
	public static void finishLoad()
	{
		// Waits in 10 ms steps until this state's thread entry is cleared, and does not return
		// while it stays set.
		while (threads[state] != null)
		{
			sleepFor(10);
		}
	}

	public static void showMenu()
	{
		movie = null;
		aboutLines = null;
		menuIndex = 0;
		// More games is listed only when mboxSupport is on.
		menuItems = mboxSupport ? new int[] { NEW_GAME, ABOUT, MORE_GAMES, EXIT } : new int[] { NEW_GAME, ABOUT, EXIT };
	}

	/** Loads the world and movie 0, which the new game begins with. */
	public static void startNewGame()
	{
		// The animation tables are read only on the first new game.
		if (frameDurationTable == null)
		{
			loadAnimations();
		}
		Engine.loadMap(Engine.MAP);
		movie = new Level();
		movie.load(0);
		movieTime = 0;
		movie.setTime(0);
	}

	/** The frame loop: the intro first, then the states' updates and the screen. */
	public static void runGame()
	{
		// Waits until the game screen is showing before reading its size.
		while (display.getCurrent() != gameScreen)
		{
			sleepFor(50);
		}
		running = true;
		new SplashCanvas(midlet, gameScreen, gameScreen.getWidth(), gameScreen.getHeight());
		switchState(0);
		long last = System.currentTimeMillis();
		while (true)
		{
			final long now = System.currentTimeMillis();
			// Capped at 100 ms, so a long stall moves the world by at most 100 ms.
			final int delta = (int)Math.min(now - last, 100);
			last = now;
			// Updates stop during the intro, pauses and loading. Repainting goes on while loading,
			// so the loading text shows.
			if (!running && !paused && !loading)
			{
				update(delta);
			}
			if (!running && !paused)
			{
				gameScreen.repaint();
				gameScreen.serviceRepaints();
			}
			sleepFor(40);
		}
	}

	/**
	 * Shares the class lock with endMovie, which key handling also calls, so a movie is not
	 * released in the middle of an update.
	 */
	static synchronized void update(int delta)
	{
		if (state != 4)
		{
			return;
		}
		if (movie != null)
		{
			movieTime += delta;
			// Once the movie reaches its duration it is released, and the world takes over on the
			// next frame.
			if (movieTime >= movie.duration)
			{
				endMovie();
			}
			else
			{
				movie.setTime(movieTime);
			}
		}
		else
		{
			Engine.updateWorld(delta, keys, clipWidth, clipHeight);
		}
	}

	private static synchronized void endMovie()
	{
		if (movie != null)
		{
			movie.release();
			movie = null;
		}
	}

	public static void paintScreen(Graphics g)
	{
		// The size is re-read on every paint, so the clip and view follow the screen.
		final int w = clipWidth = maxWidth = gameScreen.getWidth();
		final int h = clipHeight = maxHeight = gameScreen.getHeight();
		g.setClip(0, 0, w, h);
		g.setColor(0);
		g.fillRect(0, 0, w, h);
		if (keyLockout)
		{
			SplashCanvas.drawMoreGame(g, w, h);
			return;
		}
		if (loading)
		{
			font.drawString(g, getString(LOADING), w >> 1, h >> 1, Graphics.HCENTER);
		}
		else if (state == 4)
		{
			if (movie != null)
			{
				movie.render(g, 0, 0);
			}
			else
			{
				Engine.drawWorld(g);
			}
		}
		else if (aboutLines != null)
		{
			final int lineHeight = font.getHeight();
			// Wrapped line i is given by aboutLines[1][i] and aboutLines[2][i] into the characters
			// of aboutLines[0]. Drawing starts at aboutTop and stops at the bottom of the screen.
			for (int i = aboutTop, y = 8; i < aboutLines[1].length && y < h; i++, y += lineHeight)
			{
				font.drawChars(g, aboutLines[0], aboutLines[1][i], aboutLines[2][i], 8, y, 0, 0, w, h, Graphics.LEFT);
			}
		}
		else if (state == 0 && menuItems != null)
		{
			final int lineHeight = font.getHeight() + 8;
			// Centres the menu. Example: height 320, 4 items of 20 start at 120.
			int y = h - menuItems.length * lineHeight >> 1;
			for (int i = 0; i < menuItems.length; i++, y += lineHeight)
			{
				if (i == menuIndex)
				{
					g.setColor(0x804000);
					g.fillRect(0, y - 4, w, lineHeight);
				}
				font.drawString(g, getString(menuItems[i]), w >> 1, y, Graphics.HCENTER);
			}
		}
	}

	public static void handleKey(int code, boolean pressed)
	{
		int action = 0;
		try
		{
			// getGameAction can throw for codes that map to no game action. Those leave action at
			// 0.
			action = gameScreen.getGameAction(code);
		}
		catch (Exception e) {}
		final int bit = action == Canvas.UP ? 1 : action == Canvas.DOWN ? 2 : action == Canvas.LEFT ? 4 : action == Canvas.RIGHT ? 8 : 0;
		// A release only clears its direction bit.
		if (!pressed)
		{
			keys &= ~bit;
			return;
		}
		keys |= bit;
		// Direction bits are still tracked during the intro, loading and More games, but nothing
		// else happens.
		if (running || keyLockout || loading)
		{
			return;
		}
		if (state == 4)
		{
			if (movie != null)
			{
				// Any key skips the movie.
				endMovie();
			}
			else if (code == -7)
			{
				switchState(0);
			}
		}
		else if (state != 0)
		{
			return;
		}
		else if (aboutLines != null)
		{
			if (code == -7)
			{
				aboutLines = null;
			}
			else if (action == Canvas.UP && aboutTop > 0)
			{
				aboutTop--;
			}
			else if (action == Canvas.DOWN && aboutTop < aboutLines[1].length - 1)
			{
				aboutTop++;
			}
		}
		else if (menuItems != null)
		{
			final int count = menuItems.length;
			// Read as -6, or fire from any code but -7.
			if (code == -6 || code != -7 && action == Canvas.FIRE)
			{
				choose(menuItems[menuIndex]);
			}
			else if (action == Canvas.UP)
			{
				// Adding count - 1 keeps the index non-negative when it wraps.
				menuIndex = (menuIndex + count - 1) % count;
			}
			else if (action == Canvas.DOWN)
			{
				menuIndex = (menuIndex + 1) % count;
			}
		}
	}

	private static void choose(int item)
	{
		if (item == NEW_GAME)
		{
			// loading is set before the load state starts, so the frame loop stops updating at
			// once. pendingState is where loading leads.
			pendingState = 4;
			loading = true;
			switchState(6);
		}
		else if (item == ABOUT)
		{
			// Leaves an 8-pixel margin on each side.
			aboutLines = font.wrapText(Game_CoD5_1P.aboutText, clipWidth - 16);
			aboutTop = 0;
		}
		else if (item == MORE_GAMES)
		{
			keyLockout = true;
		}
		else if (item == EXIT)
		{
			switchState(3);
		}
	}

	/** 11 leaves the More games screen. */
	public static void softKey(int id)
	{
		if (id == 11)
		{
			keyLockout = false;
		}
	}

	/** The game screen is full screen and adds no commands. */
	public static void handleCommand(Command command) {}

	public static void setPaused(boolean pause)
	{
		paused = pause;
		if (pause)
		{
			releaseAudio();
		}
	}

	/** Leaves a pause; the music plays again if the player chose it and the intro is over. */
	public static void resumeAudio()
	{
		if (!paused)
		{
			return;
		}
		paused = false;
		if (musicChosen && !running && music == null)
		{
			try
			{
				// the JAD's sound picks the file as in the intro: 0 midi, 1 wav, 2 mp3
				final String sound = midlet.getAppProperty("sound");
				// With no property, 2 is used. A value outside 0 to 2 throws, is caught, and
				// leaves music null.
				final int type = sound == null ? 2 : Integer.parseInt(sound.trim());
				music = Manager.createPlayer(midlet.getClass().getResourceAsStream("/sound1." + SOUND_FILES[type]), SOUND_TYPES[type]);
				// A loop count of -1 repeats forever.
				music.setLoopCount(-1);
				music.start();
			}
			catch (Exception e) {}
		}
	}

	public static void releaseAudio()
	{
		if (music != null)
		{
			try
			{
				music.stop();
				music.close();
			}
			catch (Exception e) {}
			// Cleared even after an error, so resumeAudio can create a new player.
			music = null;
		}
	}

	// Text

	/** Strings ship in /strings.txt as lines "id=text". */
	public static String getString(int id)
	{
		if (strings == null)
		{
			final Hashtable table = new Hashtable();
			// Parsed once, on first use, with the platform's default charset.
			final String text = new String(Engine.readAll(Utils.class.getResourceAsStream("/strings.txt")));
			int start = 0;
			while (start < text.length())
			{
				int end = text.indexOf('\n', start);
				end = end < 0 ? text.length() : end;
				final int equals = text.indexOf('=', start);
				// Skips lines without '=', or with it first, or where the next '=' lies on a later
				// line.
				if (equals > start && equals < end)
				{
					// trim removes a trailing carriage return. A later duplicate id replaces the
					// earlier one.
					table.put(new Integer(Integer.parseInt(text.substring(start, equals).trim())), text.substring(equals + 1, end).trim());
				}
				start = end + 1;
			}
			strings = table;
		}
		final String value = (String)strings.get(new Integer(id));
		// An unknown id gives "".
		return value == null ? "" : value;
	}

	public static void beginDraw(Graphics g)
	{
		// Only one clip is saved, so these calls cannot nest.
		clipX = g.getClipX();
		clipY = g.getClipY();
		clipW = g.getClipWidth();
		clipH = g.getClipHeight();
	}

	public static void endDraw(Graphics g)
	{
		g.setClip(clipX, clipY, clipW, clipH);
	}

	/** The index of key in the sorted a[lo + 1 .. hi], or -1. */
	public static int binarySearch(int[] a, int key, int lo, int hi)
	{
		// lo is exclusive and hi inclusive; start with lo = -1 to search from 0. Example: {1, 3,
		// 5, 7}, -1, 3 and key 5 give 2.
		while (hi - lo > 1)
		{
			final int mid = lo + hi >>> 1;
			if (a[mid] < key)
			{
				lo = mid;
			}
			else
			{
				hi = mid;
			}
		}
		// hi >= 0 covers an empty range given as hi = -1.
		return hi >= 0 && a[hi] == key ? hi : -1;
	}

	public static byte[] openData(int id)
	{
		return Engine.loadResource(id);
	}

	public static InputStream openStream(int id)
	{
		return new ByteArrayInputStream(Engine.loadResource(id));
	}

	// Fixed point, 10 bits

	public static int lerp(int a, int b, int f)
	{
		// f is in 1024ths. Example: lerp(0, 100, 512) = 50.
		return a + (int)((long)(b - a) * f >> 10);
	}

	public static int ratio(int a, int b)
	{
		// Example: ratio(1, 4) = 256. b must not be 0.
		return (int)(((long)a << 10) / b);
	}

	/** The whole part of a fixed-point value. */
	public static int fixedToInt(int value)
	{
		// The shift rounds toward minus infinity: -1 gives -1.
		return value >> 10;
	}

	/** A whole number in fixed point. */
	public static int intToFixed(int value)
	{
		return value << 10;
	}

	// Animations

	/** Reads the animation tables, one set per animation type, then palettes, rectangles and sprite flags. */
	static void loadAnimations()
	{
		try
		{
			final DataInputStream in = new DataInputStream(openStream(ANIMATIONS));
			// Counts are signed bytes, at most 127. A read error leaves the later tables null.
			final int types = in.readByte();
			frameDurationTable = new int[types][][];
			partSpriteTable = new int[types][][];
			partCounts = new byte[types][];
			partOrderTable = new short[types][][];
			partOffsetTable = new int[types][][];
			groupCounts = new byte[types][];
			groupSprites = new short[types][][];
			groupOffsets = new int[types][][];
			paletteTable = new int[types][];
			for (int t = 0; t < types; t++)
			{
				final int sequences = in.readByte();
				frameDurationTable[t] = new int[sequences][];
				partSpriteTable[t] = new int[sequences][];
				for (int s = 0; s < sequences; s++)
				{
					final int frames = in.readByte();
					frameDurationTable[t][s] = new int[frames];
					partSpriteTable[t][s] = new int[frames];
					for (int f = 0; f < frames; f++)
					{
						frameDurationTable[t][s][f] = in.readShort();
						partSpriteTable[t][s][f] = in.readByte();
					}
				}
				final int frameGroups = in.readByte();
				partCounts[t] = new byte[frameGroups];
				partOrderTable[t] = new short[frameGroups][];
				partOffsetTable[t] = new int[frameGroups][];
				for (int f = 0; f < frameGroups; f++)
				{
					final int parts = partCounts[t][f] = in.readByte();
					partOrderTable[t][f] = new short[parts];
					partOffsetTable[t][f] = new int[parts];
					for (int p = 0; p < parts; p++)
					{
						partOrderTable[t][f][p] = in.readByte();
						partOffsetTable[t][f][p] = in.readInt();
					}
				}
				final int groups = in.readByte();
				groupCounts[t] = new byte[groups];
				groupSprites[t] = new short[groups][];
				groupOffsets[t] = new int[groups][];
				for (int gi = 0; gi < groups; gi++)
				{
					final int count = groupCounts[t][gi] = in.readByte();
					groupSprites[t][gi] = new short[count];
					groupOffsets[t][gi] = new int[count];
					for (int j = 0; j < count; j++)
					{
						groupSprites[t][gi][j] = in.readShort();
						groupOffsets[t][gi][j] = in.readInt();
					}
				}
				paletteTable[t] = new int[in.readByte()];
				for (int v = 0; v < paletteTable[t].length; v++)
				{
					paletteTable[t][v] = in.readByte();
				}
			}
			final int palettes = in.readByte();
			paletteKeys = new short[palettes][];
			paletteValues = new short[palettes][];
			for (int p = 0; p < palettes; p++)
			{
				final int count = in.readByte();
				paletteKeys[p] = new short[count];
				paletteValues[p] = new short[count];
				for (int j = 0; j < count; j++)
				{
					paletteKeys[p][j] = in.readShort();
					paletteValues[p][j] = in.readShort();
				}
			}
			final int rects = in.readShort();
			rectWidths = new int[rects];
			rectHeights = new int[rects];
			rectColors = new int[rects];
			rectGroups = new int[rects];
			for (int r = 0; r < rects; r++)
			{
				rectWidths[r] = in.readShort();
				rectHeights[r] = in.readShort();
				rectColors[r] = in.readInt();
				rectGroups[r] = in.readByte();
			}
			spriteFlags = new byte[in.readShort()];
			in.readFully(spriteFlags);
			// The image cache has one entry per sprite flag. Images load only when asked for.
			sprites = new Utils[spriteFlags.length];
		}
		catch (IOException e) {}
	}

	public static boolean isSprite(int id)
	{
		// Ids from 1281 on are rectangles, at rectangle index id - 1281.
		return id < 1281;
	}

	public static Utils getSprite(int id, boolean cachedOnly)
	{
		// With cachedOnly, an image not yet loaded gives null.
		if (sprites[id] == null && !cachedOnly)
		{
			sprites[id] = new Utils(Engine.loadResource(SPRITES + id));
		}
		return sprites[id];
	}

	public static int getSpriteFlags(int id)
	{
		return spriteFlags[id];
	}

	public static int combineFlags(int transform, int flags)
	{
		// A bit set in both cancels out.
		return transform ^ flags;
	}

	/** Invisible rectangles (colour -1) are collision boxes. */
	public static boolean isCollidable(int id)
	{
		return !isSprite(id) && rectColors[id - 1281] == -1;
	}

	/** Lets go of the sprite images that an animation type uses. */
	public static void releaseSprite(int type, int variant)
	{
		// The next getSprite reloads these images. Rectangle ids are skipped.
		for (int gi = 0; gi < groupSprites[type].length; gi++)
		{
			for (int j = 0; j < groupSprites[type][gi].length; j++)
			{
				if (isSprite(groupSprites[type][gi][j]))
				{
					sprites[groupSprites[type][gi][j]] = null;
				}
			}
		}
	}

	public static void resetTile(int type, int variant)
	{
		releaseSprite(type, variant);
	}

	// Entities

	/** The spec of an object layer's kind: active means its entities start drawn. */
	public static ActorSpec getActorSpec(int kind)
	{
		// A spec is created on first use and kept across maps.
		if (actorSpecs[kind] == null)
		{
			actorSpecs[kind] = new ActorSpec();
		}
		return actorSpecs[kind];
	}

	/** A free index of Entity.states for a slot of key n, or -1. */
	public static int groupOf(int n)
	{
		for (int i = 0; i < maxSlots; i++)
		{
			// -32767 marks a free index, the same value findSlot treats as unused.
			if (Entity.states[i] == -32767)
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * An entity's slot event: 0 a logic slot (key below 19) runs for arg ms and advances the
	 * entity's animation while its state is 0; 2 a slot ends and frees what its index held;
	 * 3 a draw slot (keys 19 to 21) draws its animation at the entity's place in the view.
	 */
	public static void dispatch(int event, Entity entity, int key, int index, int arg, int arg2, Graphics g)
	{
		if (event == 0)
		{
			final int drawSlot = entity.getSlot(19);
			// The draw slot is found by key 19. Its animation advances only while this slot's
			// state is 0.
			if (Entity.states[index] == 0 && drawSlot != -1 && slotAnimators[drawSlot] != null)
			{
				slotAnimators[drawSlot].advance(arg);
			}
		}
		else if (event == 2)
		{
			slotAnimators[index] = null;
		}
		else if (event == 3 && slotAnimators[index] != null)
		{
			slotAnimators[index].paintAt(g, (entity.x >> 10) - Engine.viewLeft, (entity.y >> 10) - Engine.viewTop);
		}
	}

	/** The slot index n if it is in use, else -1. */
	public static int findSlot(int n)
	{
		// The range check comes before the array read.
		return n >= 0 && n < maxSlots && Entity.states[n] != -32767 ? n : -1;
	}

	/** Sets a slot's state: 0 runs, any other value holds it. */
	public static void applyFlag(int slot, int flag)
	{
		Entity.states[slot] = flag;
	}
}
