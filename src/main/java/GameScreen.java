/*
 * Full-screen canvas that hands keys, commands, the run loop and painting on to Utils. It checks
 * orientation on every paint. When the screen is wider than tall, it pauses the game, releases
 * audio and shows a centred background image on a white 320 by 240 area. Otherwise it resumes
 * audio and lets Utils paint the game. Soft key codes -21 and -22 are mapped to -6 and -7 before
 * Utils.handleKey sees them.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends Canvas implements Runnable, CommandListener
{
	private Image backgroundImage;
	private boolean landscape;

	public GameScreen()
	{
		this.setFullScreenMode(true);

		try
		{
			this.backgroundImage = Image.createImage("/n95.png");
		}
		catch (Exception e) {}

		if (this.getWidth() > this.getHeight())
		{
			this.landscape = true;
			// Starting in landscape pauses the game and releases audio, just as if the screen had
			// been hidden.
			hideNotify();
		}
	}

	@Override
	public final void hideNotify()
	{
		Utils.releaseAudio();
		Utils.setPaused(true);
	}

	@Override
	public final void showNotify()
	{
		Utils.resumeAudio();
	}

	@Override
	public final void keyPressed(int keyCode)
	{
		if (Utils.keyLockout)
		{
			// While keyLockout is set, the left soft key opens exitUrl and quits, and either soft
			// key calls softKey(11); the key is still passed to handleKey below.
			if (keyCode == -6 || keyCode == -21 || keyCode == 21)
			{
				exitToUrl(Utils.midlet, Utils.exitUrl);
				Utils.softKey(11);
			}

			else if (keyCode == -7 || keyCode == -22 || keyCode == 22)
			{
				Utils.softKey(11);
			}
		}

		if (keyCode == -21)
		{
			keyCode = -6;
		}
		else if (keyCode == -22)
		{
			keyCode = -7;
		}
		Utils.handleKey(keyCode, true);
	}

	@Override
	public final void keyReleased(int keyCode)
	{
		if (keyCode == -21)
		{
			keyCode = -6;
		}
		else if (keyCode == -22)
		{
			keyCode = -7;
		}
		Utils.handleKey(keyCode, false);
	}

	/**
	 * A failing platformRequest is ignored, so notifyDestroyed still runs.
	 */
	public static void exitToUrl(MIDlet midlet, String url)
	{
		try
		{
			try
			{
				midlet.platformRequest(url);
			}
			catch (Throwable e) {}

			midlet.notifyDestroyed();
		}
		catch (Exception e) {}
	}

	@Override
	public final void run()
	{
		Utils.runGame();
	}

	@Override
	public final void paint(Graphics graphics)
	{
		int width = this.getWidth();
		int height = this.getHeight();

		if (width > height)
		{
			this.landscape = true;
			Utils.releaseAudio();
			Utils.setPaused(true);
		}
		else
		{
			this.landscape = false;
			Utils.resumeAudio();
		}

		if (this.landscape)
		{
			graphics.setColor(0xFFFFFF);
			graphics.fillRect(0, 0, 320, 240);
			graphics.drawImage(this.backgroundImage, 160, 120, Graphics.HCENTER | Graphics.VCENTER);
		}
		else
		{
			Utils.paintScreen(graphics);
		}
	}

	@Override
	public final void pointerReleased(int x, int y) {}

	@Override
	public final void pointerPressed(int x, int y) {}

	@Override
	public final void pointerDragged(int x, int y) {}

	@Override
	public final void commandAction(Command command, Displayable displayable)
	{
		Utils.handleCommand(command);
	}
}
