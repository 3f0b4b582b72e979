/*
 * Checks pure helpers on hand-made input with no emulator: the fixed-point arithmetic, binary
 * search, Ramp stepping one unit at a time, and a TrackData parse of a small byte array.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

/** The fixed-point helpers, the font's search, Ramp's segments and TrackData's reading. */
public class RulesTest
{
	@Test
	public void fixedPointGivesWhatTileLayerReads()
	{
		// The fraction is in 1024ths: 100 + 100 * 256 / 1024 = 125; 256 is 1/4, and 3000 >> 10 =
		// 2, which loses 952.
		assertEquals(125, Utils.lerp(100, 200, 256));
		assertEquals(-50, Utils.lerp(0, -100, 512));
		assertEquals(256, Utils.ratio(1, 4));
		assertEquals(2, Utils.fixedToInt(3000));
		assertEquals(2048, Utils.intToFixed(2));
		assertEquals(952, 3000 - Utils.intToFixed(Utils.fixedToInt(3000)));
	}

	@Test
	public void binarySearchFindsOrMisses()
	{
		final int[] codes = { 32, 65, 66, 90 };
		// The low bound is exclusive (-1) and the high bound is the last index; a miss, or an
		// empty array, gives -1.
		assertEquals(0, Utils.binarySearch(codes, 32, -1, 3));
		assertEquals(3, Utils.binarySearch(codes, 90, -1, 3));
		assertEquals(-1, Utils.binarySearch(codes, 67, -1, 3));
		assertEquals(-1, Utils.binarySearch(new int[0], 1, -1, -1));
	}

	/**
	 * Tracks the highest value seen in seen[0] and returns the final value.
	 */
	private static int run(Ramp ramp, int steps, int[] seen)
	{
		for (int i = 0; i < steps; i++)
		{
			ramp.advance(1);
			seen[0] = Math.max(seen[0], ramp.getValue());
		}
		return ramp.getValue();
	}

	@Test
	public void rampOvershootsSettlesAndHoldsItsPause()
	{
		final Ramp[] ramps = { new Ramp(), new Ramp(), new Ramp() };
		// Rising from 0 to 100 overshoots to 102 and settles at 100 within 130 steps, then holds
		// for 50 more steps before it finishes.
		Ramp.buildSegments(ramps, 0, 100, 1024, 0, 50);
		final int[] peak = { 0 };
		assertEquals(100, run(ramps[0], 130, peak));
		assertEquals(102, peak[0]);
		assertFalse(ramps[0].isFinished());
		run(ramps[0], 50, peak);
		assertTrue(ramps[0].isFinished());
	}

	@Test
	public void rampWaitsItsStartDelay()
	{
		final Ramp[] ramps = { new Ramp(), new Ramp(), new Ramp() };
		// Stays at 0 for 39 steps of its 40-step delay, then dips below 0 on the way up before
		// reaching 100.
		Ramp.buildShortSegments(ramps, 0, 100, 1024, 40, 0);
		final int[] peak = { 0 };
		assertEquals(0, run(ramps[0], 39, peak));
		assertTrue(run(ramps[0], 10, peak) < 0);
		assertEquals(100, run(ramps[0], 200, peak));
		assertTrue(ramps[0].isFinished());
	}

	@Test
	public void trackDataSwapsTypesOneAndTwoAndPlacesOffsets()
	{
		final byte[] data = { 0, 0, 0, 3, 0, 0, 0, 7, 0, 0, 0, 10, 1, -1, 2, 2, 3, -1 };
		final TrackData track = new TrackData(new DataInputStream(new ByteArrayInputStream(data)));
		// Entry types 1 and 2 come back swapped while 3 is kept; count is taken from the second
		// int.
		assertArrayEquals(new byte[] { 2, 1, 3 }, track.typesOrKinds);
		assertArrayEquals(new short[] { 0, 20, 10 }, track.offsets);
		assertEquals(7, track.count);
	}
}
