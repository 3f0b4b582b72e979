/*
 * Drives one emulated session through JUnit, in method-name order, because each test starts from
 * the screen, menu index and flags that the previous test left in the static state of Utils and
 * Engine. Emulator.key sends key codes, Emulator.screen returns the frame as ARGB pixels 240 wide,
 * and Emulator.waitFor polls a condition while the game's own thread catches up.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.Rectangle;

/** The front end as a player meets it, in order: start, intro, menu, About, More games, pause, orientation, a new game, exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest
{
	/**
	 * Opaque ARGB colour expected at the left edge of the highlighted menu row.
	 */
	private static final int MENU_BAR = 0xFF804000;

	@BeforeClass
	public static void start()
	{
		Emulator.start();
	}

	/**
	 * Presses -2 until item is selected: four presses, one per menu entry, reach any entry from
	 * any start, and the assertion fails the test if it was not reached.
	 */
	private static void toMenuEntry(int item)
	{
		for (int i = 0; i < 4 && Utils.menuItems[Utils.menuIndex] != item; i++)
		{
			Emulator.key(-2);
		}
		assertEquals(item, Utils.menuItems[Utils.menuIndex]);
	}

	@Test
	public void a_startShowsTheIntroAndReadsTheAboutText()
	{
		assertTrue(Utils.display.getCurrent() instanceof SplashCanvas);
		assertNotNull(Utils.gameScreen);
		assertTrue(Utils.running);
		assertTrue(Game_CoD5_1P.aboutText.startsWith("Call of Duty: World at War\nA first-person"));
	}

	@Test
	public void b_theSoundAnswerEndsTheIntroAndPicksTheMusic()
	{
		final SplashCanvas splash = (SplashCanvas)Utils.display.getCurrent();
		// The answer key is sent again on every poll, so a press that the intro was not yet ready
		// to take is repeated until musicChosen turns true.
		assertTrue(Emulator.waitFor(() -> {
			splash.keyPressed(-6);
			return Utils.musicChosen;
		}));
		assertTrue(Emulator.waitFor(() -> Utils.display.getCurrent() == Utils.gameScreen && !Utils.running));
		assertTrue(Emulator.waitFor(() -> Utils.music != null));
	}

	@Test
	public void c_menuMovesAndWraps()
	{
		assertTrue(Emulator.waitFor(() -> Utils.menuItems != null));
		assertEquals(4, Utils.menuItems.length);
		final int[] first = Emulator.screen();
		Emulator.key(-2);
		assertEquals(1, Utils.menuIndex);
		final int[] second = Emulator.screen();
		// Index of the first item's top-left pixel: four rows of font height plus 8 are centred in
		// 320, so a 16-pixel font gives (320 - 96) >> 1 = 112, and row = 112 * 240.
		final int row = (320 - 4 * (Utils.font.getHeight() + 8) >> 1) * 240;
		assertEquals(MENU_BAR, first[row]);
		assertTrue(second[row] != MENU_BAR);
		// -1 moves up and wraps: from 1, two presses give 0 and then 3, and three more step back
		// to 0.
		Emulator.key(-1);
		Emulator.key(-1);
		assertEquals(3, Utils.menuIndex);
		Emulator.key(-1);
		Emulator.key(-1);
		Emulator.key(-1);
		assertEquals(0, Utils.menuIndex);
	}

	@Test
	public void d_aboutWrapsScrollsAndLeaves()
	{
		toMenuEntry(Utils.ABOUT);
		Emulator.key(-5);
		assertNotNull(Utils.aboutLines);
		// aboutLines holds one start offset per wrapped line in [1], so the About text wraps to
		// seven lines.
		assertEquals(7, Utils.aboutLines[1].length);
		final int[] top = Emulator.screen();
		// -2 scrolls by one line, which must change the frame; -7 leaves and drops the wrapped
		// lines.
		Emulator.key(-2);
		assertEquals(1, Utils.aboutTop);
		assertFalse(java.util.Arrays.equals(top, Emulator.screen()));
		Emulator.key(-7);
		assertNull(Utils.aboutLines);
	}

	@Test
	public void e_moreGamesShowsItsScreenAndGoesBack()
	{
		toMenuEntry(Utils.MORE_GAMES);
		Emulator.key(-6);
		assertTrue(Utils.keyLockout);
		assertEquals("http://localhost/moregames", Utils.exitUrl);
		assertEquals(0xFF206020, Emulator.screen()[150 * 240 + 120]);
		Emulator.key(-7);
		assertFalse(Utils.keyLockout);
		assertEquals(0, Emulator.screen()[150 * 240 + 120] & 0xFFFFFF);
	}

	@Test
	public void f_pauseStopsTheMusicUntilShownAgain()
	{
		Utils.midlet.pauseApp();
		assertTrue(Utils.paused);
		assertNull(Utils.music);
		Utils.gameScreen.showNotify();
		assertFalse(Utils.paused);
		assertNotNull(Utils.music);
	}

	@Test
	public void g_landscapeShowsThePictureAndPauses()
	{
		final DeviceDisplayImpl display = (DeviceDisplayImpl)DeviceFactory.getDevice().getDeviceDisplay();
		// The finally block restores portrait so that later tests run in portrait even when an
		// assertion here fails.
		display.setDisplayRectangle(new Rectangle(0, 0, 320, 240));
		MIDletBridge.getMIDletAccess(Utils.midlet).getDisplayAccess().sizeChanged();
		try
		{
			assertEquals(0xFF404040, Emulator.screen()[120 * 240 + 120]);
			assertTrue(Utils.paused);
		}
		finally
		{
			display.setDisplayRectangle(new Rectangle(0, 0, 240, 320));
			MIDletBridge.getMIDletAccess(Utils.midlet).getDisplayAccess().sizeChanged();
		}
		Emulator.screen();
		assertFalse(Utils.paused);
	}

	@Test
	public void h_newGameLoadsPlaysTheMovieThenTheWorld()
	{
		toMenuEntry(Utils.NEW_GAME);
		Emulator.key(-5);
		assertTrue(Emulator.waitFor(() -> Utils.state == 4 && !Utils.loading && Utils.movie != null));
		Emulator.key(-5);
		assertNull(Utils.movie);
		assertTrue(Emulator.waitFor(() -> Engine.viewLeft == 120));
		Utils.gameScreen.keyPressed(-3);
		// Positions carry 10 fraction bits, so this waits until the held -3 key has moved the
		// player left of pixel 200.
		assertTrue(Emulator.waitFor(() -> Engine.player.x < 200 << 10));
		Utils.gameScreen.keyReleased(-3);
		Emulator.key(-7);
		assertTrue(Emulator.waitFor(() -> Utils.state == 0 && Utils.menuItems != null));
	}

	@Test
	public void i_exitEndsTheMidlet()
	{
		toMenuEntry(Utils.EXIT);
		Emulator.key(-6);
		// State 3 together with a null MIDlet context shows that the MIDlet was destroyed.
		assertTrue(Emulator.waitFor(() -> Utils.state == 3 && MIDletBridge.getMIDletContext(Utils.midlet) == null));
	}
}
