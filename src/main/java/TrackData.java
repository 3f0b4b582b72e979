/*
 * Parses a track from a stream: a header of three ints (cycle length, count, total length), then
 * one type byte and one flag byte per cycle entry, from which per-entry offsets and remapped types
 * are built.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class TrackData
{
	int count;
	int totalLength;
	Utils owner;
	public short[] offsets;
	private byte[] flagsBytes;
	public byte[] typesOrKinds;
	private int cycleLength;

	public TrackData()
	{
		this.count = 0;
		this.totalLength = 0;
	}

	/**
	 * Reads the track at once, so the stream must be positioned at the header.
	 */
	public TrackData(final DataInputStream dataInputStream)
	{
		this.count = 0;
		this.totalLength = 0;
		this.readTrack(dataInputStream);
	}

	private void readTrack(final DataInputStream dataInputStream)
	{
		try
		{
			this.cycleLength = dataInputStream.readInt();
			this.count = dataInputStream.readInt();
			this.totalLength = dataInputStream.readInt();
			this.typesOrKinds = new byte[this.cycleLength];
			this.flagsBytes = new byte[this.cycleLength];
			this.offsets = new short[this.cycleLength];
			short n = 0;
			for (int i = 0; i < this.cycleLength; ++i)
			{
				final byte typeOrKind = dataInputStream.readByte();
				final byte byte2 = dataInputStream.readByte();
				this.typesOrKinds[i] = typeOrKind;
				this.flagsBytes[i] = byte2;
				// A flag other than -1 places the entry at flag times totalLength, while -1
				// entries take the next sequential slot; with totalLength 10, flags -1, 3, -1 give
				// offsets 0, 30, 10.
				if (byte2 != (byte)(-1))
				{
					this.offsets[i] = (short)(byte2 * this.totalLength);
				}
				else
				{
					this.offsets[i] = n;
					n += (short)this.totalLength;
				}
				// Types 1 and 2 are stored swapped
				byte typeOrKind2 = typeOrKind;
				if (typeOrKind == 3)
				{
					typeOrKind2 = 3;
				}
				else if (typeOrKind == 1)
				{
					typeOrKind2 = 2;
				}
				else if (typeOrKind == 2)
				{
					typeOrKind2 = 1;
				}
				this.typesOrKinds[i] = typeOrKind2;
			}
		}
		catch (IOException ex) {}
	}
}
