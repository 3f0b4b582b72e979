/*
 * MIDlet entry point. The constructor registers itself with Utils, creates the game screen and
 * reads the mbox flag from an application property that defaults to false. startApp reloads the
 * about text, makes the remembered displayable current again and resumes audio when that is the
 * game screen. run carries out one task picked by Utils.state, keeps Utils.threadCounter up to
 * date and then clears the threads slot for the state current at that point.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class Game_CoD5_1P extends MIDlet implements Runnable
{
	private static GameScreen gameScreen;
	private static Displayable currentDisplayable;
	public static String aboutText;

	public Game_CoD5_1P()
	{
		Utils.midlet = this;
		currentDisplayable = gameScreen = Utils.createGameScreen();
		Utils.mboxSupport = Utils.parseFlag(getPropertyOrDefault("GLU-SUPPORT-MBOX", "false"));
		Utils.parseFlag(getPropertyOrDefault("GLU-SUPPORT-GPLUS", "false"));
	}

	private String loadAboutText()
	{
		String text = "";
		InputStream input = null;
		ByteArrayOutputStream buffer = null;

		try
		{
			// The resource is read one byte at a time into a buffer and decoded as UTF-8.
			input = this.getClass().getResourceAsStream("/migAbout.txt");
			if (input == null)
			{
				throw new IllegalArgumentException();
			}

			buffer = new ByteArrayOutputStream();
			int i = 0;
			while ((i = input.read()) != -1)
			{
				buffer.write(i);
			}

			text = new String(buffer.toByteArray(), "UTF-8");
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (buffer != null)
			{
				try
				{
					buffer.close();
				}
				catch (IOException e)
				{
				}
			}

			if (input != null)
			{
				try
				{
					input.close();
				}
				catch (IOException e) {}
			}
		}

		// Each '#' in the resource becomes a line break.
		return text.replace('#', '\n');
	}

	@Override
	public void destroyApp(boolean unconditional)
	{
	}

	@Override
	public void pauseApp()
	{
		Utils.setPaused(true);
	}

	@Override
	public void startApp()
	{
		// This runs on every startApp, including a resume after pauseApp.
		aboutText = loadAboutText();

		// Restore current displayable
		if (currentDisplayable != null)
		{
			if (Utils.display.getCurrent() != currentDisplayable)
			{
				Utils.display.setCurrent(currentDisplayable);
			}
		}

		if (currentDisplayable == gameScreen)
		{
			Utils.resumeAudio();
		}
	}

	public void run()
	{
		Utils.threadCounter++;
		try
		{
			// State 0 shows the menu, 4 starts a new game, 6 switches to pendingState and then
			// clears the loading flag, and 2 and 3 end the MIDlet.
			switch (Utils.state)
			{
				case 0:
					Utils.showMenu();
					break;
					
				case 2:
					this.platformRequest(null);
					Utils.sleepFor(100L);
					this.notifyDestroyed();
					break;
					
				case 3:
					this.notifyDestroyed();
					break;
					
				case 4:
					Utils.startNewGame();
					break;
					
				case 6:
					Utils.switchState(Utils.pendingState);
					Utils.finishLoad();
					Utils.loading = false;
					break;
			}
		}
		catch (Exception ex) {}
		Utils.threadCounter--;
		Utils.threads[Utils.state] = null;
	}

	public final String getPropertyOrDefault(String key, String defaultValue)
	{
		String appProperty;
		// A property that is present is returned trimmed of surrounding whitespace.
		if ((appProperty = this.getAppProperty(key)) == null)
		{
			return defaultValue;
		}
		return appProperty.trim();
	}
}
