/*
 * Keeps a pool of 200 reusable entities that share one table of 500 key/value entries. Each entity
 * owns one contiguous run of that table, and the runs are laid out in pool order. Keys 0 to 21 are
 * kept sorted inside each run and map through Utils.groupOf to a value that indexes the shared
 * states array. During update, keys below 19 are passed to Utils.dispatch, and during draw, keys
 * 19 to 21 are. Inserting or removing an entry moves the rest of the table and shifts the run of
 * every later entity. initPool must run before the pool or the table is used.
 */
import javax.microedition.lcdui.Graphics;

public final class Entity
{
	public static int TILE_SIZE = 64;
	public static int MAX_ENTRIES = 256;
	public static int SIZE_SHIFT;
	public static int count;
	private static byte[] keys;
	private static short[] values;
	/**
	 * Indexed by a table value: -32767 means not in use, 0 means inserted or looked up, and 1
	 * means markSlot has flagged it.
	 */
	public static int[] states;
	/**
	 * One past the highest index allocated since clearPool; release never lowers it.
	 */
	public static int highestUsed;
	public static Entity[] pool;
	public int x;
	public int y;
	private boolean active;
	private boolean visible;
	private boolean flagC;
	private boolean flagD;
	private boolean flagE;
	public short typeId;
	/**
	 * Start of this entity's run in the shared table; slotCount is the exclusive end index, not a
	 * length, so the run is empty when the two are equal.
	 */
	private short firstSlot;
	private short slotCount;
	public short index;
	public byte kind;
	public short halfWidth;
	public short halfHeight;
	public byte group;
	/**
	 * Cached table value for each key 0 to 21, or -1 when the entity has no entry for that key.
	 */
	private short[] slotMap;

	static {
		// With the default tile size this is 64 << 3 = 512.
		Entity.SIZE_SHIFT = Entity.TILE_SIZE << 3;
	}

	public Entity()
	{
		this.slotMap = new short[22];
		this.reset();
	}

	public static void initPool()
	{
		count = 200;
		pool = new Entity[count];
		keys = new byte[500];
		values = new short[500];
		states = new int[Utils.maxSlots];
		clearPool();
	}

	public static void clearPool()
	{
		int i = 0;
		while (i < Utils.maxSlots)
		{
			states[i] = -32767;
			++i;
		}
		i = 0;
		while (i < 500)
		{
			// Values are left as they are, because a key of -1 alone marks a free entry.
			keys[i] = -1;
			++i;
		}
		i = 0;
		while (i < count)
		{
			if (pool[i] == null)
			{
				pool[i] = new Entity();
			}
			// Reset sets every run to [0,0), which matches the now empty table.
			pool[i].reset();
			++i;
		}
		highestUsed = 0;
	}

	public static final int[] getStates()
	{
		return states;
	}

	public static final int getCount()
	{
		return count;
	}

	public static final Entity getEntity(final int i)
	{
		return pool[i];
	}

	/**
	 * First-fit search for an entity whose typeId is -1; returns null when all of them are taken.
	 */
	public static final Entity allocate(final int typeId, final int x, final int y, final byte kind, final byte group)
	{
		int i = 0;
		while (i < count)
		{
			final Entity entity;
			if ((entity = pool[i]).typeId == -1)
			{
				entity.x = x;
				entity.y = y;
				entity.typeId = (short)typeId;
				entity.index = (short)i;
				entity.active = false;
				entity.visible = true;
				entity.flagE = false;
				entity.kind = kind;
				entity.group = group;
				if (kind != -1)
				{
					entity.visible = Utils.getActorSpec(kind).active;
				}
				if (Entity.highestUsed <= i)
				{
					Entity.highestUsed = i + 1;
				}
				return entity;
			}
			++i;
		}
		return null;
	}

	/**
	 * Clearing both key groups gives every entry state -32767 and an op 2 dispatch; x, y, index
	 * and group are kept.
	 */
	public static void release(final Entity entity)
	{
		entity.typeId = -1;
		entity.resetSlots(false);
		entity.resetSlots(true);
		entity.active = (entity.visible = (entity.flagC = (entity.flagD = (entity.flagE = false))));
		entity.kind = -1;
		entity.halfHeight = (entity.halfWidth = 0);
	}

	private final void reset()
	{
		this.x = 0;
		this.y = 0;
		this.active = (this.visible = (this.flagC = (this.flagD = (this.flagE = false))));
		this.typeId = -1;
		this.firstSlot = (this.slotCount = 0);
		this.index = -1;
		int i = 0;
		while (i < 22)
		{
			this.slotMap[i] = -1;
			++i;
		}
		this.kind = -1;
		this.halfHeight = (this.halfWidth = 0);
		this.group = 0;
	}

	public final int getTypeId()
	{
		return this.typeId;
	}

	public final void setTypeId(final int typeId)
	{
		this.typeId = (short)typeId;
	}

	public final int getIndex()
	{
		return this.index;
	}

	public final int getX()
	{
		return this.x;
	}

	public final int getY()
	{
		return this.y;
	}

	public final byte getKind()
	{
		return this.kind;
	}

	public final boolean isActive()
	{
		return this.active;
	}

	public final boolean isVisible()
	{
		return this.visible;
	}

	public final boolean isFlagC()
	{
		return this.flagC;
	}

	public final void setFlagC(final boolean flagC)
	{
		this.flagC = flagC;
	}

	public final boolean isFlagD()
	{
		return this.flagD;
	}

	public final void setFlagDOn()
	{
		this.flagD = true;
	}

	public final boolean isFlagE()
	{
		return this.flagE;
	}

	public final void setFlagE(final boolean flagE)
	{
		this.flagE = flagE;
	}

	public final void setX(final int x)
	{
		this.x = x;
	}

	public final void setY(final int y)
	{
		this.y = y;
	}

	public final void setActive(final boolean active)
	{
		this.active = active;
	}

	public final void setVisible(final boolean visible)
	{
		this.visible = visible;
	}

	public final int getSlot(final int n)
	{
		return this.slotMap[n];
	}

	/**
	 * Delegates to insertSlot, so a key that is missing gets added rather than reported absent.
	 */
	public final int lookupSlot(final int n)
	{
		return this.insertSlot(n);
	}

	public final void removeSlotIndex(final int n)
	{
		this.removeSlot(n);
	}

	public final void clearDrawSlots()
	{
		this.resetSlots(true);
	}

	public final int getSlotRaw(final int n)
	{
		return this.slotMap[n];
	}

	/**
	 * Example: a run [3,5) holding keys {2,7} and n = 5. Key 2 is not above 5, so the walk
	 * advances. Key 7 is greater, so every entry from index 4 up to the first -1 moves up by one.
	 * Key 5 is written at index 4, and the run becomes [3,6).
	 */
	public final int insertSlot(final int n)
	{
		short n2;
		if ((n2 = this.slotMap[n]) != -1)
		{
			// A cached hit only refreshes the state to 0.
			Entity.states[n2] = 0;
			return n2;
		}
		int firstSlot = this.firstSlot;
		final short slotCount = this.slotCount;
		int n3;
		while (true)
		{
			final byte b2 = Entity.keys[firstSlot];
			if (n == b2 && firstSlot < slotCount)
			{
				n2 = Entity.values[firstSlot];
				Entity.states[n2] = 0;
				return n2;
			}
			if (b2 == -1)
			{
				n3 = firstSlot;
				break;
			}
			// Keeps walking while n is not below the current key and the run end has not been
			// reached.
			if (n >= b2 && firstSlot != slotCount)
			{
				++firstSlot;
				continue;
			}
			// Keys stay sorted: shift the rest of the shared table up to open a gap
			n3 = firstSlot;
			do
			{
				++firstSlot;
			}
			while (Entity.keys[firstSlot] != -1);
			for (int j = firstSlot; j > n3; --j)
			{
				Entity.keys[j] = Entity.keys[j - 1];
				Entity.values[j] = Entity.values[j - 1];
			}
			Entity.keys[n3] = -1;
			break;
		}
		Entity.keys[n3] = (byte)n;
		Entity.values[n3] = (short)Utils.groupOf(n);
		if (Entity.values[n3] == -1)
		{
			System.out.println("Error");
		}
		// Whichever branch wrote the entry, firstSlot now sits at or past the old run end, so this
		// run grows and every later run moves up by one.
		if (firstSlot >= slotCount)
		{
			// Entities after this one see their ranges moved by one entry
			int n7 = this.index + 1;
			++this.slotCount;
			while (n7 < Entity.count)
			{
				++Entity.pool[n7].slotCount;
				++Entity.pool[n7].firstSlot;
				++n7;
			}
		}
		Entity.states[n2 = Entity.values[n3]] = 0;
		this.slotMap[n] = n2;
		return n2;
	}

	/**
	 * Because keys are sorted, the search stops once it meets a larger key. The table tail then
	 * moves down by one as far as the first -1. Finally the run shrinks, the value's state becomes
	 * -32767 and op 2 is dispatched with the key and value.
	 */
	public final void removeSlot(final int n)
	{
		int i = this.firstSlot;
		final short slotCount = this.slotCount;
		int n2 = -1;
		if (this.slotMap[n] == -1)
		{
			return;
		}
		this.slotMap[n] = -1;
		while (i < slotCount)
		{
			final byte b;
			if ((b = Entity.keys[i]) == n)
			{
				n2 = i;
				break;
			}
			if (b > n)
			{
				return;
			}
			++i;
		}
		if (n2 == -1)
		{
			return;
		}
		final byte b2 = Entity.keys[n2];
		final short n3 = Entity.values[n2];
		int n4 = n2;
		while (n4 < 499)
		{
			final byte b3 = Entity.keys[n4 + 1];
			if (Entity.keys[n4] == -1)
			{
				break;
			}
			Entity.keys[n4] = b3;
			Entity.values[n4] = Entity.values[n4 + 1];
			++n4;
		}
		// The downward shift cannot refill the last entry, so it is freed here.
		Entity.keys[499] = -1;
		int j = this.index + 1;
		--this.slotCount;
		while (j < Entity.count)
		{
			--Entity.pool[j].slotCount;
			--Entity.pool[j].firstSlot;
			++j;
		}
		Entity.states[n3] = -32767;
		Utils.dispatch(2, this, b2, n3, 0, 0, null);
	}

	public final void markSlot(final int n)
	{
		short n2;
		if ((n2 = this.slotMap[n]) != -1)
		{
			Entity.states[n2] = 1;
		}
	}

	public final void clearLogicSlots()
	{
		this.resetSlots(false);
	}

	/**
	 * When b is true this handles keys 19 to 21, which sit at the end of the run; when false it
	 * handles keys 0 to 18 at the start.
	 */
	private final void resetSlots(final boolean b)
	{
		int firstSlot = this.firstSlot;
		final short slotCount = this.slotCount;
		int slotCount2 = firstSlot;
		int n = 0;
		final int n2 = b ? 19 : 0;
		final int n3 = b ? 22 : 19;
		for (int i = n2; i < n3; ++i)
		{
			this.slotMap[i] = -1;
		}
		while (firstSlot < slotCount)
		{
			final byte b2 = Entity.keys[firstSlot];
			// The logic pass stops at the first draw key, since sorted order puts draw keys after
			// all logic keys.
			if ((b && b2 >= 19) || (!b && b2 < 19))
			{
				++n;
			}
			else if (b2 >= 19)
			{
				break;
			}
			++firstSlot;
		}
		if (b)
		{
			// Example: a run [10,15) with keys {1,4,19,20,21}. The draw pass counts n = 3, so its
			// block starts at 12. The logic pass counts n = 2, and its block starts at firstSlot
			// 10.
			slotCount2 = slotCount - n;
		}
		if (n == 0)
		{
			return;
		}
		// Park the removed entries at the end of the table, then close the gap they left
		int n4 = 499;
		int j = 0;
		while (j < n)
		{
			Entity.values[n4] = Entity.values[slotCount2 + j];
			Entity.keys[n4] = Entity.keys[slotCount2 + j];
			--n4;
			++j;
		}
		firstSlot = (++n4);
		for (int k = slotCount2 + n; k < firstSlot; ++k)
		{
			final byte b3 = Entity.keys[k];
			if (Entity.keys[slotCount2] == -1)
			{
				break;
			}
			Entity.keys[slotCount2] = b3;
			Entity.values[slotCount2] = Entity.values[k];
			++slotCount2;
		}
		this.slotCount -= (short)n;
		int l = this.index + 1;
		for (; l < Entity.count; ++l)
		{
			Entity.pool[l].slotCount -= (short)n;
			Entity.pool[l].firstSlot -= (short)n;
		}
		// Each parked entry gets state -32767 and an op 2 dispatch, and its key is then freed.
		int n6 = 0;
		while (n6 < n)
		{
			Entity.states[Entity.values[n4 + n6]] = -32767;
			Utils.dispatch(2, this, Entity.keys[n4 + n6], Entity.values[n4 + n6], 0, 0, null);
			Entity.keys[n4 + n6] = -1;
			++n6;
		}
	}

	public final void update(final int delta)
	{
		this.runSlots(delta, null, false);
	}

	public final void draw(final Graphics graphics)
	{
		this.runSlots(0, graphics, true);
	}

	/**
	 * Does nothing when Utils.findSlot returns -1 for n.
	 */
	public static final void setEntityFlag(final int n, final int n2)
	{
		int slot;
		if ((slot = Utils.findSlot(n)) != -1)
		{
			Utils.applyFlag(slot, n2);
		}
	}

	/**
	 * Walks the run from its last entry back to its first. Bounds are reread from the fields each
	 * step, so changes a dispatched handler makes to this run are followed. The walk ends early at
	 * a -1 key.
	 */
	private void runSlots(final int delta, final Graphics graphics, final boolean draw)
	{
		final boolean b2 = draw ? this.visible : this.active;
		if (b2)
		{
			final short firstSlot = this.firstSlot;
			final int slotCount = this.slotCount;
			int n2 = 1;
			int n3;
			int n4;
			byte b4;
			if (!draw)
			{
				// Update pass: each logic key is dispatched as op 0 with the frame delta.
				for (n3 = slotCount - n2, n4 = firstSlot; n3 >= n4 && (b4 = Entity.keys[n3]) != -1; ++n2, n3 = this.slotCount - n2, n4 = this.firstSlot)
				{
					if (b4 < 19)
					{
						Utils.dispatch(0, this, b4, Entity.values[n3], delta, 0, null);
					}
				}
			}
			else
			{
				for (n3 = slotCount - n2, n4 = firstSlot; n3 >= n4; n3 = (this.slotCount - n2), n4 = this.firstSlot)
				{
					if ((b4 = Entity.keys[n3]) == -1)
					{
						return;
					}
					if (b4 >= 19)
					{
						// Draw pass: each draw key is dispatched as op 3 with the graphics
						// context.
						Utils.dispatch(3, this, b4, Entity.values[n3], 0, 0, graphics);
					}
					++n2;
				}
			}
		}
	}
}
