/*
 * Checks movie 0 and its parts by painting into offscreen 240 by 320 images and sampling colours
 * with the alpha removed. A helper builds a fresh Level at a given time, so the tests do not
 * depend on one another. Track's keyframe search writes its result into the statics prevKeyframe
 * and nextKeyframe, which the tests read after each call. FrameAnimator is checked on its own, by
 * drawing it into a 20 by 20 image.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Movie 0 as a new game plays it, its tracks, and the animations they draw. */
public class MovieTest
{
	/**
	 * Plain 24-bit RGB values, compared only against pixels masked with 0xFFFFFF.
	 */
	private static final int RED = 0xD02020, YELLOW = 0xE0D020, BLUE = 0x2040E0, WHITE = 0xE0E0E0;

	/** The intro stays on its sound question, so the frame loop leaves the game to the test. */
	@BeforeClass
	public static void start()
	{
		Emulator.start();
		Utils.loadAnimations();
	}

	/**
	 * Clears to black before rendering, so unpainted pixels read 0, and strips alpha so the pixels
	 * compare with the RGB constants.
	 */
	private static int[] paint(Level movie)
	{
		final Image image = Image.createImage(240, 320);
		final Graphics g = image.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		movie.render(g, 0, 0);
		final int[] pixels = new int[240 * 320];
		image.getRGB(pixels, 0, 240, 0, 0, 240, 320);
		for (int i = 0; i < pixels.length; i++)
		{
			pixels[i] &= 0xFFFFFF;
		}
		return pixels;
	}

	private static int at(int[] pixels, int x, int y)
	{
		return pixels[y * 240 + x];
	}

	/**
	 * A new Level for each call, loaded with movie 0 and set to time, so the timings of earlier
	 * calls do not carry over.
	 */
	private static Level movie(int time)
	{
		final Level movie = new Level();
		movie.load(0);
		movie.setTime(time);
		return movie;
	}

	/** The rightmost white column of the typed text's row. */
	private static int textEnd(int[] pixels, int top)
	{
		// Only exact 0xFFFFFF counts, not WHITE, across 12 rows from top; -1 means no typed text
		// is shown.
		int end = -1;
		for (int y = top; y < top + 12; y++)
		{
			for (int x = 0; x < 240; x++)
			{
				end = at(pixels, x, y) == 0xFFFFFF ? Math.max(end, x) : end;
			}
		}
		return end;
	}

	@Test
	public void aNewGamePlaysMovieZeroThenTheWorld()
	{
		// State 4 is set before startNewGame, and update(1500) plays the movie to 1.5 s before the
		// whole screen is painted.
		Utils.state = 4;
		Utils.startNewGame();
		Utils.update(1500);
		final Image image = Image.createImage(240, 320);
		Utils.paintScreen(image.getGraphics());
		final int[] pixels = new int[240 * 320];
		image.getRGB(pixels, 0, 240, 0, 0, 240, 320);
		assertEquals(YELLOW, pixels[200 * 240 + 120] & 0xFFFFFF);
		assertEquals(WHITE, pixels[130 * 240 + 140] & 0xFFFFFF);
		assertTrue(textEnd(paint(Utils.movie), 40) > 16);
		assertTrue(java.util.Arrays.asList(0x303820, 0x485030).contains(pixels[300 * 240 + 10] & 0xFFFFFF));
		assertTrue(java.util.Arrays.stream(pixels).filter(p -> (p & 0xFFFFFF) == 0x485030).count() > 1000);
		// 1500 + 4500 reaches the movie's 6000 ms length, after which the world takes over with
		// entity 0 as the player and the view at 120.
		Utils.update(4500);
		assertNull(Utils.movie);
		assertSame(Entity.getEntity(0), Engine.player);
		assertEquals(120, Engine.viewLeft);
	}

	private static BaseRecord key(int time)
	{
		final BaseRecord key = new BaseRecord();
		key.time = time;
		return key;
	}

	@Test
	public void keyframesAreFoundAndInterpolatedAtAndBetweenThem()
	{
		// At a keyframe's own time the search returns the pair ending there, so at 1000 the factor
		// is 1024, a full step in tenths of 1024. At 1500 it is (1500 - 1000) * 1024 / (3000 -
		// 1000) = 256. Past the last key both ends are keys[2] with factor 0, and at time 0 there
		// is no previous keyframe.
		final BaseRecord[] keys = { key(0), key(1000), key(3000) };
		Track.findKeyframes(0, keys);
		assertNull(Track.prevKeyframe);
		Track.findKeyframes(1000, keys);
		assertSame(keys[0], Track.prevKeyframe);
		assertSame(keys[1], Track.nextKeyframe);
		assertEquals(1024, Track.interpolationFactor(1000, keys[0], keys[1]));
		Track.findKeyframes(1500, keys);
		assertSame(keys[1], Track.prevKeyframe);
		assertEquals(256, Track.interpolationFactor(1500, keys[1], keys[2]));
		Track.findKeyframes(9000, keys);
		assertSame(keys[2], Track.prevKeyframe);
		assertSame(keys[2], Track.nextKeyframe);
		assertEquals(0, Track.interpolationFactor(9000, keys[2], keys[2]));
	}

	@Test
	public void aMovieStopsAtItsLength()
	{
		// Time 60000 is clamped to the 6000 ms length, so the picture equals the one at 6000.
		final Level movie = movie(60000);
		assertEquals(6000, movie.time);
		assertEquals(YELLOW, at(paint(movie), 20, 280));
		assertArrayEquals(paint(movie(6000)), paint(movie));
	}

	@Test
	public void theNestedMovieLoopsAtItsOwnLength()
	{
		// 1500 and 4500 both show the white shape while 4000 does not, so the nested movie's time
		// wraps rather than running on.
		assertEquals(WHITE, at(paint(movie(1500)), 140, 130));
		assertEquals(WHITE, at(paint(movie(4500)), 140, 130));
		assertFalse(at(paint(movie(4000)), 140, 130) == WHITE);
	}

	@Test
	public void textIsTypedOverTime()
	{
		// At 1250 ms the text is only partly typed; it is complete by 2500, still unchanged at
		// 2900, and gone at 3000.
		final int part = textEnd(paint(movie(1250)), 40);
		final int whole = textEnd(paint(movie(2500)), 40);
		assertTrue(part > 16 && part < whole - 20);
		assertEquals(whole, textEnd(paint(movie(2900)), 40));
		assertEquals(-1, textEnd(paint(movie(3000)), 40));
	}

	/**
	 * Reads back only the pixel at the anchor point (10, 10).
	 */
	private static int drawn(FrameAnimator animator)
	{
		final Image image = Image.createImage(20, 20);
		animator.paintAt(image.getGraphics(), 10, 10);
		final int[] pixel = new int[1];
		image.getRGB(pixel, 0, 1, 10, 10, 1, 1);
		return pixel[0] & 0xFFFFFF;
	}

	@Test
	public void animationsStepLoopOrStopAndSwapPalettes()
	{
		final FrameAnimator animator = new FrameAnimator();
		// Looping sequence 0 shows red, then yellow after 250 ms, then red again by 450 ms.
		animator.initSequence(0, true, 0);
		assertEquals(RED, drawn(animator));
		animator.advance(250);
		assertEquals(YELLOW, drawn(animator));
		animator.advance(200);
		assertEquals(RED, drawn(animator));
		animator.initSequence(0, false, 0);
		// Without looping, advance reports the end and the last frame stays shown.
		assertTrue(animator.advance(450));
		assertTrue(animator.isFinished());
		assertEquals(YELLOW, drawn(animator));
		animator.initSequence(0, false, 0);
		animator.advance(250);
		// Run backwards, the sequence is back on red after 100 ms and reports its end at the first
		// frame.
		animator.reverse();
		assertFalse(animator.advance(100));
		assertEquals(RED, drawn(animator));
		assertTrue(animator.advance(200));
		// Palette 1 draws the same sequence in blue.
		animator.setType(0, 1);
		animator.initSequence(0, true, 0);
		assertEquals(BLUE, drawn(animator));
		animator.computeBounds();
		assertEquals(-8, animator.bounds[0]);
		assertEquals(16, animator.bounds[4]);
	}

	@Test
	public void hitTestFindsTheRectangleOfItsGroupPastASprite()
	{
		final FrameAnimator soldier = new FrameAnimator();
		soldier.setType(2, 0);
		soldier.initSequence(0, true, 0);
		Utils.hitGroup = 0;
		// With hitGroup 0 the test reports a hit and leaves the found rectangle in Utils.hitX and
		// Utils.hitHeight.
		assertTrue(soldier.hitTest());
		assertEquals(-6, Utils.hitX);
		assertEquals(20, Utils.hitHeight);
	}
}
