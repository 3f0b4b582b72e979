import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/** Starts the game once, as MicroEmulator runs it, in a headless emulator that shares this class loader. */
final class Emulator
{
	interface Condition
	{
		boolean holds();
	}

	/**
	 * Set before the emulator is launched, under the class lock, so every test class that calls
	 * start shares one emulator and one game.
	 */
	private static boolean started;

	static synchronized void start()
	{
		if (!started)
		{
			started = true;
			// The system class loader puts the game's static fields in the same classes the tests
			// read.
			Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "240", "320", "--propertiesjad", "src/main/jad/Game_CoD5_1P.jad", "Game_CoD5_1P" });
			waitFor(() -> Utils.display != null && Utils.display.getCurrent() instanceof SplashCanvas);
		}
	}

	static boolean waitFor(Condition condition)
	{
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; )
		{
			if (condition.holds())
			{
				return true;
			}
			Utils.sleepFor(20);
		}
		// One last check after the ten-second deadline, so a condition met during the final sleep
		// still counts.
		return condition.holds();
	}

	/** Presses and lets go of a key on the game screen. */
	static void key(int code)
	{
		Utils.gameScreen.keyPressed(code);
		Utils.gameScreen.keyReleased(code);
	}

	/** The game screen as the program paints it. */
	static int[] screen()
	{
		final Image image = Image.createImage(240, 320);
		Utils.gameScreen.paint(image.getGraphics());
		final int[] pixels = new int[240 * 320];
		image.getRGB(pixels, 0, 240, 0, 0, 240, 320);
		return pixels;
	}
}
