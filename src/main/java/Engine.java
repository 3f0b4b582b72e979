import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The engine: resources, the map and its view, 10-bit fixed-point geometry, the actor
 * definitions and the world (layers, entities and the player).
 */
public final class Engine
{
	/** Resource ids: the map, and the tile bank images (id + bank). */
	static final int MAP = 67108864;
	static final int TILE_BANKS = 83886080;
	/** The player's speed in fixed-point pixels per millisecond (96 pixels a second). */
	static final int SPEED = 96 * 1024 / 1000;

	public static int tileWidth;
	public static int tileHeight;
	public static int viewLeft, viewTop, viewRight, viewBottom;
	public static boolean layersDirty;
	static int mapWidth, mapHeight;
	static MapLayer[] layers;
	static byte[] layerKinds;
	static MapLayer collision;
	static Entity player;
	/**
	 * Bank numbers must be 0 to 7. Each bank image is loaded the first time drawTile needs it and
	 * then kept.
	 */
	private static Utils[] tileBanks = new Utils[8];

	private static short[] spriteIndexes;
	private static short[] firstFrames;
	private static byte[] frameTypes;
	private static short[] firstActions;
	private static byte[] actionTypes;
	private static short[] actionOffsets;
	public static short[] actionData;

	/**
	 * Reads byte by byte until the end. An IOException stops the read and returns the bytes read
	 * so far.
	 */
	static byte[] readAll(InputStream in)
	{
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		try
		{
			int b;
			while ((b = in.read()) != -1)
			{
				out.write(b);
			}
			in.close();
		}
		catch (IOException e) {}
		return out.toByteArray();
	}

	/** A resource by its id: /id.bin */
	public static byte[] loadResource(int id)
	{
		final InputStream in = Engine.class.getResourceAsStream("/" + id + ".bin");
		return in == null ? null : readAll(in);
	}

	/** Draws tile number tile of a bank image, whose tiles stand in rows of the map's tile size. */
	public static void drawTile(Graphics g, int x, int y, int bank, int tile)
	{
		if (tileBanks[bank] == null)
		{
			tileBanks[bank] = new Utils(loadResource(TILE_BANKS + bank));
		}
		final Utils image = tileBanks[bank];
		// Tile t sits at column t % columns and row t / columns. Example: a 128-pixel bank with
		// 16-pixel tiles has 8 columns, so tile 19 is at column 3, row 2, and the image is drawn
		// shifted by 48 and 32.
		final int columns = image.getWidth() / tileWidth;
		// clipRect only narrows the clip, so the current clip is saved here and restored after.
		// Otherwise each tile would shrink the clip for the next one.
		Utils.beginDraw(g);
		g.clipRect(x, y, tileWidth, tileHeight);
		image.draw(g, x - tile % columns * tileWidth, y - tile / columns * tileHeight);
		Utils.endDraw(g);
	}

	// Geometry, 10-bit fixed point

	public static int dot(int[] a, int[] b)
	{
		// The products are taken in long so two values near the int range do not overflow before
		// the shift.
		return (int)((long)a[0] * b[0] + (long)a[1] * b[1] >> 10);
	}

	public static void normalize(int[] in, int[] out)
	{
		// The result has length 1024. Example: (3, 4) at any scale gives (614, 819).
		final long length = (long)Math.sqrt((double)in[0] * in[0] + (double)in[1] * in[1]);
		if (length != 0)
		{
			// A zero vector leaves out unchanged. Normalizing in place works because each output
			// reads only its own input component and the shared length.
			out[0] = (int)(((long)in[0] << 10) / length);
			out[1] = (int)(((long)in[1] << 10) / length);
		}
	}

	/** Whether segment p0-p1 meets the area a box (dim: min x, min y, max x, max y) sweeps from start to end. */
	public static boolean segmentHitsBox(int[] p0, int[] p1, int[] start, int[] end, int[] dim)
	{
		// This is the rectangle that covers the box at both start and end, so it may cover more
		// than the swept area itself.
		final int left = Math.min(start[0], end[0]) + dim[0];
		final int top = Math.min(start[1], end[1]) + dim[1];
		final int right = Math.max(start[0], end[0]) + dim[2];
		final int bottom = Math.max(start[1], end[1]) + dim[3];
		// A quick reject when the segment's bounds miss that rectangle entirely.
		if (Math.max(p0[0], p1[0]) < left || Math.min(p0[0], p1[0]) > right || Math.max(p0[1], p1[1]) < top || Math.min(p0[1], p1[1]) > bottom)
		{
			return false;
		}
		final long dx = p1[0] - p0[0], dy = p1[1] - p0[1];
		int sides = 0;
		for (int corner = 0; corner < 4; corner++)
		{
			// The sign of the cross product tells which side of the line through p0-p1 a corner
			// lies on. sides gets 1 for positive, 2 for negative and 3 for a corner on the line.
			// The result 3 means the line passes through the rectangle.
			final long cross = dx * (((corner & 2) == 0 ? top : bottom) - p0[1]) - dy * (((corner & 1) == 0 ? left : right) - p0[0]);
			sides |= cross > 0 ? 1 : cross < 0 ? 2 : 3;
		}
		return sides == 3;
	}

	/**
	 * Whether a box moving from point to query crosses segment p0-p1 from the side its normal
	 * faces. hitInfo[0] gets the fraction of the move (in 1024ths) at which it touches.
	 */
	public static boolean sweepSegment(int[] p0, int[] p1, int[] point, int[] query, int[] dim, int[] hitInfo, int[] normal)
	{
		// This picks the corner that leads when the box moves against the normal. With normal x >
		// 0 that is the minimum-x corner.
		final int cornerX = normal[0] > 0 ? dim[0] : dim[2];
		final int cornerY = normal[1] > 0 ? dim[1] : dim[3];
		// These are the signed distances of that corner from the segment's line at the start and
		// end of the move, scaled by the 1024-length normal.
		final long before = (long)(point[0] + cornerX - p0[0]) * normal[0] + (long)(point[1] + cornerY - p0[1]) * normal[1];
		final long after = (long)(query[0] + cornerX - p0[0]) * normal[0] + (long)(query[1] + cornerY - p0[1]) * normal[1];
		// A hit needs the corner to start on the normal's side (or on the line) and end strictly
		// behind it. Moving away, moving parallel, or coming from the back never hits.
		if (before < 0 || after >= 0)
		{
			return false;
		}
		// before - after is positive here, so the fraction lies in 0 to 1023. Example: before 300
		// and after -100 give 300 * 1024 / 400 = 768.
		final int fraction = (int)((before << 10) / (before - after));
		final long x = point[0] + ((long)(query[0] - point[0]) * fraction >> 10);
		final long y = point[1] + ((long)(query[1] - point[1]) * fraction >> 10);
		// the box there must overlap the segment along its length
		final long dx = p1[0] - p0[0], dy = p1[1] - p0[1];
		long min = Long.MAX_VALUE, max = Long.MIN_VALUE;
		for (int corner = 0; corner < 4; corner++)
		{
			// Each corner is projected on the segment direction scaled by its squared length, so
			// the segment spans 0 to dx * dx + dy * dy.
			final long along = (x + dim[(corner & 1) == 0 ? 0 : 2] - p0[0]) * dx + (y + dim[(corner & 2) == 0 ? 1 : 3] - p0[1]) * dy;
			min = Math.min(min, along);
			max = Math.max(max, along);
		}
		// Touching exactly at an endpoint does not count as a hit.
		if (max <= 0 || min >= dx * dx + dy * dy)
		{
			return false;
		}
		hitInfo[0] = fraction;
		return true;
	}

	// Actor definitions

	public static int getSpriteIndex(int kind)
	{
		return spriteIndexes[kind];
	}

	public static int getSpriteCount()
	{
		return firstFrames.length;
	}

	public static int getFirstFrame(int sprite)
	{
		return firstFrames[sprite];
	}

	public static int getFrameCount()
	{
		return frameTypes.length;
	}

	public static int getFrameType(int frame)
	{
		return frameTypes[frame];
	}

	/** The first action of a frame; one past the last frame gives the action count. */
	public static int getFirstAction(int frame)
	{
		return firstActions[frame];
	}

	public static int getActionCount()
	{
		return actionTypes.length;
	}

	public static int getActionType(int action)
	{
		return actionTypes[action];
	}

	public static int getActionOffset(int action)
	{
		return actionOffsets[action];
	}

	// The world

	/**
	 * Reads a map: tile size and map size, the actor definitions, then its layers, each a mode
	 * byte and the layer's data (1 tiles, 2 an object layer's kind and active flag, then its
	 * objects, 3 collision). Clears the entity pool first and starts the entities after.
	 */
	static void loadMap(int id)
	{
		// The pool is created only once and is cleared on every load.
		if (Entity.pool == null)
		{
			Entity.initPool();
		}
		Entity.clearPool();
		// Slot animators belong to the previous map's entities.
		for (int i = 0; i < Utils.maxSlots; i++)
		{
			Utils.slotAnimators[i] = null;
		}
		final DataInputStream in = new DataInputStream(new ByteArrayInputStream(loadResource(id)));
		try
		{
			tileWidth = in.readInt();
			tileHeight = in.readInt();
			mapWidth = in.readInt();
			mapHeight = in.readInt();
			spriteIndexes = new short[in.readShort()];
			for (int i = 0; i < spriteIndexes.length; i++)
			{
				spriteIndexes[i] = in.readShort();
			}
			firstFrames = new short[in.readShort()];
			for (int i = 0; i < firstFrames.length; i++)
			{
				firstFrames[i] = in.readShort();
			}
			frameTypes = new byte[in.readShort()];
			// This array has one extra entry, set below to the action count, so
			// getFirstAction(frame + 1) also works for the last frame.
			firstActions = new short[frameTypes.length + 1];
			for (int i = 0; i < frameTypes.length; i++)
			{
				frameTypes[i] = in.readByte();
				firstActions[i] = in.readShort();
			}
			actionTypes = new byte[in.readShort()];
			actionOffsets = new short[actionTypes.length];
			firstActions[frameTypes.length] = (short)actionTypes.length;
			for (int i = 0; i < actionTypes.length; i++)
			{
				actionTypes[i] = in.readByte();
				actionOffsets[i] = in.readShort();
			}
			actionData = new short[in.readShort()];
			for (int i = 0; i < actionData.length; i++)
			{
				actionData[i] = in.readShort();
			}
			// The layer count is a signed byte. Any mode other than 1 or 3 is read as an object
			// layer.
			layers = new MapLayer[in.readByte()];
			layerKinds = new byte[layers.length];
			collision = null;
			for (int i = 0; i < layers.length; i++)
			{
				final int mode = in.readByte();
				// -1 marks a layer with no entities of its own; drawWorld relies on it.
				layerKinds[i] = -1;
				if (mode == 1)
				{
					layers[i] = new MapLayer(in);
				}
				else if (mode == 3)
				{
					// If the map has several collision layers, only the last one is kept.
					layers[i] = collision = new MapLayer(in, 0);
				}
				else
				{
					layerKinds[i] = in.readByte();
					Utils.getActorSpec(layerKinds[i]).active = in.readBoolean();
					layers[i] = new MapLayer(layerKinds[i]);
					layers[i].readObjects(in);
				}
			}
		}
		catch (IOException e) {}
		// Entity 0 is the player. Every entity is started before the first update.
		player = Entity.getEntity(0);
		for (int i = 0; i < Entity.highestUsed; i++)
		{
			if (Entity.getEntity(i).typeId != -1)
			{
				startEntity(Entity.getEntity(i));
			}
		}
		// A zero-length update with no keys places the view on the player before the first draw.
		updateWorld(0, 0, Utils.clipWidth, Utils.clipHeight);
	}

	/** Runs the actions of an entity's starting state (frame type 0): 19 animation type and variant, 8 sequence. */
	static void startEntity(Entity entity)
	{
		final int sprite = getSpriteIndex(entity.typeId);
		// A sprite's frames run up to the next sprite's first frame; the last sprite's frames run
		// to the frame count.
		final int end = sprite < getSpriteCount() - 1 ? getFirstFrame(sprite + 1) : getFrameCount();
		for (int frame = getFirstFrame(sprite); frame < end; frame++)
		{
			if (getFrameType(frame) != 0)
			{
				continue;
			}
			for (int action = getFirstAction(frame); action < getFirstAction(frame + 1); action++)
			{
				final int data = getActionOffset(action);
				if (getActionType(action) == 19)
				{
					final FrameAnimator animator = new FrameAnimator();
					animator.setType(actionData[data], actionData[data + 1]);
					animator.initSequence(0, true, 0);
					Utils.slotAnimators[entity.lookupSlot(19)] = animator;
				}
				else if (getActionType(action) == 8 && entity.getSlot(19) != -1)
				{
					// A type-8 action only works after a type-19 action in the same frame has set
					// up the draw slot, so action order matters.
					Utils.slotAnimators[entity.getSlot(19)].initSequence(actionData[data], true, 0);
					entity.lookupSlot(8);
				}
			}
			// Only the first type-0 frame is run.
			break;
		}
		entity.setActive(true);
	}

	/** Moves the player by the keys held (1 up, 2 down, 4 left, 8 right), updates the entities and follows the player. */
	static void updateWorld(int delta, int keys, int screenWidth, int screenHeight)
	{
		// Opposite keys held together cancel out.
		final int dx = ((keys & 8) != 0 ? 1 : 0) - ((keys & 4) != 0 ? 1 : 0);
		final int dy = ((keys & 2) != 0 ? 1 : 0) - ((keys & 1) != 0 ? 1 : 0);
		if (player.typeId != -1 && (dx != 0 || dy != 0))
		{
			final int[] start = { player.x, player.y };
			// Each axis moves at full speed, so a diagonal move covers about 1.41 times the
			// distance.
			final int[] end = { player.x + dx * SPEED * delta, player.y + dy * SPEED * delta };
			final int[] dim = { -player.halfWidth << 10, -player.halfHeight << 10, player.halfWidth << 10, player.halfHeight << 10 };
			// The cheap overlap test runs first. resolveCollision then pushes end in place, and
			// the result is used whether or not a push happened.
			if (collision != null && collision.checkCollision(start, end, dim) != 0)
			{
				collision.resolveCollision(start, end, dim, new int[1]);
			}
			player.x = end[0];
			player.y = end[1];
		}
		for (int i = 0; i < Entity.highestUsed; i++)
		{
			if (Entity.getEntity(i).typeId != -1)
			{
				Entity.getEntity(i).update(delta);
			}
		}
		// The view is centred on the player and clamped to the map. Example: map 400, screen 240,
		// player at 380 gives min(260, 160) = 160. A map narrower than the screen gives 0.
		viewLeft = Math.max(0, Math.min((player.x >> 10) - (screenWidth >> 1), mapWidth - screenWidth));
		viewTop = Math.max(0, Math.min((player.y >> 10) - (screenHeight >> 1), mapHeight - screenHeight));
		viewRight = viewLeft + screenWidth;
		viewBottom = viewTop + screenHeight;
	}

	/** Draws the enabled layers in order: tiles, and the entities of object layers. */
	static void drawWorld(Graphics g)
	{
		for (int i = 0; i < layers.length; i++)
		{
			if (!layers[i].isEnabled())
			{
				continue;
			}
			layers[i].draw(g);
			// Entities are drawn over their layer's tiles. Only entities whose kind matches an
			// object layer's kind are ever drawn.
			for (int e = 0; layerKinds[i] != -1 && e < Entity.highestUsed; e++)
			{
				if (Entity.getEntity(e).typeId != -1 && Entity.getEntity(e).kind == layerKinds[i])
				{
					Entity.getEntity(e).draw(g);
				}
			}
		}
		// The flag is cleared only after a full draw.
		layersDirty = false;
	}
}
