/*
 * Checks the world that follows movie 0, and the map and entity code on their own input. It paints
 * into a shared image and reads pixels back from it. Map layers are built from bytes written with
 * DataOutputStream, including contour layers for collision and tile layers in raw and run-length
 * form. Positions are fixed point with 10 fraction bits, so pixel values are shifted by 10 in both
 * directions. The statics in Engine, Entity and Utils carry over between tests, so several tests
 * reset the view or the entity pool first.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The world after movie 0: map layers, entities and their slots, the player and collision. */
public class WorldTest
{
	private static final int WHITE = 0xE0E0E0, RED = 0xD02020, YELLOW = 0xE0D020;

	/** The intro stays on its sound question, so the frame loop leaves the game to the test. */
	@BeforeClass
	public static void start()
	{
		Emulator.start();
		Utils.loadAnimations();
		// Fixes the tile size to 16 so that pixel checks and the hand-made tile layers agree.
		Engine.tileWidth = Engine.tileHeight = 16;
	}

	/**
	 * The last image made by canvas(); at() always reads from it.
	 */
	private static Image image;

	private static Graphics canvas()
	{
		image = Image.createImage(240, 320);
		final Graphics g = image.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		return g;
	}

	private static int at(int x, int y)
	{
		final int[] pixel = new int[1];
		image.getRGB(pixel, 0, 1, x, y, 1, 1);
		return pixel[0] & 0xFFFFFF;
	}

	@Test
	public void thePlayerWalksToTheWallAndStopsThereInView()
	{
		Utils.state = 4;
		Utils.startNewGame();
		// 6000 ms plays movie 0 to its end, so the world and its player are live.
		Utils.update(6000);
		assertNull(Utils.movie);
		assertEquals(6, Engine.player.halfWidth);
		assertEquals(14, Engine.player.halfHeight);
		Utils.handleKey(-3, true);
		// Holding -3 for 40 updates of 100 ms never takes the player left of x 22: the half-width
		// of 6 puts its edge at 16, one tile from the left.
		for (int i = 0; i < 40; i++)
		{
			Utils.update(100);
			assertTrue(Engine.player.x >= 22 << 10);
		}
		Utils.handleKey(-3, false);
		assertTrue(Engine.player.x < 24 << 10);
		assertEquals(0, Engine.viewLeft);
		Utils.paintScreen(canvas());
		// The player's white and the wall tile's brown meet at that edge.
		assertEquals(WHITE, at(22, 160));
		assertEquals(0x8B6914, at(8, 160));
	}

	@Test
	public void aLayerSwitchedOffIsNotDrawnNorItsEntities()
	{
		Engine.loadMap(Engine.MAP);
		Engine.drawWorld(canvas());
		assertEquals(WHITE, at(120, 160));
		// Disables layer 3 and clears layer 0. Afterwards only the dark green at (10, 20) remains,
		// the player's pixel is black, the dirty flag is cleared, and entity 0 is no longer
		// visible.
		Engine.layers[3].setEnabledForLayer(false);
		Engine.layers[0].setEnabledDirty(false);
		Engine.drawWorld(canvas());
		assertEquals(0x2F4F2F, at(10, 20));
		assertEquals(0, at(200, 200));
		assertEquals(0, at(120, 160));
		assertTrue(Engine.layersDirty == false && !Entity.getEntity(0).isVisible());
	}

	/**
	 * A four-point square from 0 to 100; closed decides whether the edge from (0, 100) back to (0,
	 * 0) exists.
	 */
	private static MapLayer contours(boolean closed) throws IOException
	{
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(bytes);
		final short[] square = { 0, 0, 100, 0, 100, 100, 0, 100 };
		out.writeByte(1);
		out.writeInt(4);
		out.writeBoolean(closed);
		for (int i = 0; i < square.length; i++)
		{
			out.writeShort(square[i]);
		}
		return new MapLayer(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), 0);
	}

	/** Moves a box of ±5 pixels from one point to another; returns where it ends, in pixels. */
	private static int[] move(MapLayer walls, int x, int y, int toX, int toY)
	{
		final int[] start = { x << 10, y << 10 };
		final int[] end = { toX << 10, toY << 10 };
		// Box offsets from the position: left, top, right, bottom.
		final int[] dim = { -5 << 10, -5 << 10, 5 << 10, 5 << 10 };
		// resolveCollision is called only when a hit is found, and it changes end in place.
		if (walls.checkCollision(start, end, dim) != 0)
		{
			walls.resolveCollision(start, end, dim, new int[1]);
		}
		return new int[] { end[0] >> 10, end[1] >> 10 };
	}

	@Test
	public void aMoveIntoAWallSlidesAlongIt() throws IOException
	{
		// Moving from (50, 90) toward (60, 110) crosses the bottom edge at 100, so y stops by 95
		// (100 minus the half box of 5) while x still advances.
		final int[] end = move(contours(true), 50, 90, 60, 110);
		assertTrue(end[0] > 55);
		assertTrue(end[1] <= 95 && end[1] >= 90);
		final int[] corner = move(contours(true), 90, 90, 110, 110);
		assertTrue(corner[0] <= 95 && corner[1] <= 95);
		// A move that touches no edge ends exactly at its target.
		assertArrayEquals(new int[] { 30, 40 }, move(contours(true), 20, 40, 30, 40));
	}

	@Test
	public void onlyAClosedContourHasItsClosingEdge() throws IOException
	{
		// Moving left from x 10 to -20 crosses the edge x = 0, which exists only when the contour
		// is closed.
		assertTrue(move(contours(true), 10, 50, -20, 50)[0] >= 5);
		assertEquals(-20, move(contours(false), 10, 50, -20, 50)[0]);
	}

	private static MapLayer tiles(boolean runs) throws IOException
	{
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(bytes);
		// Header: tile width and height 16, then 3 columns by 2 rows, then the run-length flag.
		out.writeInt(16);
		out.writeInt(16);
		out.writeInt(3);
		out.writeInt(2);
		out.writeByte(runs ? 1 : 0);
		if (runs)
		{
			// The runs expand to the same six cells as the raw bytes: (0,1), (0,2) twice, (-1,-1),
			// (0,1), (0,2).
			final byte[][] run = { { 0, 1 }, { 0, 2 }, { -1, -1 }, { 0, 1 }, { 0, 2 } };
			final short[] lengths = { 1, 2, 1, 1, 1 };
			out.writeInt(run.length);
			for (int i = 0; i < run.length; i++)
			{
				out.write(run[i]);
				out.writeShort(lengths[i]);
			}
		}
		else
		{
			out.write(new byte[] { 0, 1, 0, 2, 0, 2, -1, -1, 0, 1, 0, 2 });
		}
		return new MapLayer(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
	}

	private static int[] drawn(MapLayer layer)
	{
		layer.draw(canvas());
		// 48 by 32 covers the 3 by 2 tiles of 16.
		final int[] pixels = new int[48 * 32];
		image.getRGB(pixels, 0, 48, 0, 0, 48, 32);
		return pixels;
	}

	@Test
	public void bothCompressionsDrawTheSameTiles() throws IOException
	{
		// A full-screen view from the origin, so the whole layer is drawn.
		Engine.viewLeft = Engine.viewTop = 0;
		Engine.viewRight = 240;
		Engine.viewBottom = 320;
		assertArrayEquals(drawn(tiles(false)), drawn(tiles(true)));
		// The samples fall in row-major cells 0, 1 and 3.
		assertEquals(0x8B6914, at(8, 8));
		assertEquals(0x404840, at(24, 8));
		assertEquals(0x231200, at(8, 24));
	}

	private static FrameAnimator marker()
	{
		final FrameAnimator animator = new FrameAnimator();
		animator.initSequence(0, true, 0);
		return animator;
	}

	@Test
	public void slotsKeepOrderRunDrawAndEnd()
	{
		Entity.initPool();
		Engine.viewLeft = Engine.viewTop = 0;
		// Both are inactive at first; only a is activated and updated.
		final Entity a = Entity.allocate(0, 20 << 10, 20 << 10, (byte)-1, (byte)0);
		final Entity b = Entity.allocate(1, 60 << 10, 20 << 10, (byte)-1, (byte)0);
		final int draw = a.lookupSlot(19);
		final int logic = a.lookupSlot(8);
		final int other = b.lookupSlot(20);
		// Asking again for the same slot number returns the same index, and the three slots are
		// distinct.
		assertEquals(draw, a.lookupSlot(19));
		assertEquals(3, new java.util.HashSet<Integer>(java.util.Arrays.asList(draw, logic, other)).size());
		Utils.slotAnimators[draw] = marker();
		Utils.slotAnimators[other] = marker();
		a.setActive(true);
		a.update(250);
		Graphics g = canvas();
		a.draw(g);
		b.draw(g);
		// After 250 ms, a's marker shows the yellow frame while b's never-updated marker is still
		// red.
		assertEquals(YELLOW, at(20, 20));
		assertEquals(RED, at(60, 20));

		// With its logic slot's flag set, a still draws yellow after the update.
		Entity.setEntityFlag(logic, 1);
		a.update(200);
		a.draw(canvas());
		assertEquals(YELLOW, at(20, 20));
		Entity.setEntityFlag(logic, 0);

		a.clearLogicSlots();
		// Clearing logic slots unmaps slot 8 and sets its state to -32767; the draw slots are
		// kept.
		assertEquals(-1, a.getSlot(8));
		assertEquals(-32767, Entity.states[logic]);
		a.update(200);
		a.draw(g = canvas());
		b.draw(g);
		assertEquals(YELLOW, at(20, 20));
		assertEquals(RED, at(60, 20));

		Entity.release(a);
		// Releasing a frees its draw slot's animator, while b keeps its own slot and drawing.
		assertNull(Utils.slotAnimators[draw]);
		b.draw(canvas());
		assertEquals(RED, at(60, 20));
		assertEquals(other, b.getSlot(20));
	}

	@Test
	public void allocationFailsWhenThePoolIsFull()
	{
		Entity.initPool();
		// Fills every pool entry; the next allocation returns null, highestUsed equals the pool
		// size, and allocation leaves entities inactive.
		for (int i = 0; i < Entity.getCount(); i++)
		{
			assertNotNull(Entity.allocate(0, 0, 0, (byte)-1, (byte)0));
		}
		assertNull(Entity.allocate(0, 0, 0, (byte)-1, (byte)0));
		assertEquals(Entity.getCount(), Entity.highestUsed);
		assertFalse(Entity.getEntity(0).isActive());
	}
}
