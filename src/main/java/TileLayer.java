import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

final class TileLayer extends Track
{
	private SpriteData[] tiles;
	private ActorState tileState;

	TileLayer()
	{
		this.tileState = new ActorState();
	}

	@Override
	public final void load(final Level owner, final DataInputStream dataInputStream) throws IOException
	{
		super.load(owner, dataInputStream);
		this.tiles = new SpriteData[dataInputStream.readShort()];
		for (int i = 0; i < this.tiles.length; ++i)
		{
			this.tiles[i] = new SpriteData();
			((BaseRecord)this.tiles[i]).time = dataInputStream.readInt();
			this.tiles[i].x = dataInputStream.readShort();
			this.tiles[i].y = dataInputStream.readShort();
			this.tiles[i].width = dataInputStream.readShort();
			this.tiles[i].height = dataInputStream.readShort();
			this.tiles[i].frameIndex = dataInputStream.readInt();
			this.tiles[i].frameCount = dataInputStream.readInt();
			dataInputStream.readInt();
			this.tiles[i].type = dataInputStream.readByte();
			this.tiles[i].sequence = dataInputStream.readByte();
			dataInputStream.readByte();
			this.tiles[i].startTime = dataInputStream.readShort();
			dataInputStream.readByte();
			this.tiles[i].active = (dataInputStream.readByte() != 0);
		}
		this.tileState.visible = false;
	}

	@Override
	public final void reset()
	{
		for (int i = 0; i < this.tiles.length; ++i)
		{
			Utils.resetTile(this.tiles[i].type, 0);
		}
	}

	@Override
	public final void update(final int n)
	{
		if (!super.owner.visible)
		{
			this.tileState.visible = false;
			return;
		}
		findKeyframes(n, this.tiles);
		final SpriteData prevKeyframe;
		if ((prevKeyframe = (SpriteData)super.prevKeyframe) == null || !prevKeyframe.active)
		{
			this.tileState.visible = false;
			return;
		}
		this.tileState.visible = true;
		final SpriteData nextKeyframe = (SpriteData)super.nextKeyframe;
		final int interpolationFactor = interpolationFactor(n, prevKeyframe, nextKeyframe);
		final int lerp = Utils.lerp(prevKeyframe.x, nextKeyframe.x, interpolationFactor);
		final int lerp2 = Utils.lerp(prevKeyframe.y, nextKeyframe.y, interpolationFactor);
		final ActorState tileState = this.tileState;
		final int n2 = lerp + super.owner.progress;
		tileState.x = n2;
		tileState.y = lerp2 + super.owner.counter;
		ActorState tileState2 = this.tileState;
		tileState2.width = Utils.lerp(prevKeyframe.width, nextKeyframe.width, interpolationFactor);
		tileState2 = this.tileState;
		tileState2.height = Utils.lerp(prevKeyframe.height, nextKeyframe.height, interpolationFactor);
		this.tileState.frameIndex = Utils.lerp(prevKeyframe.frameIndex, nextKeyframe.frameIndex, interpolationFactor);
		this.tileState.frameCount = Utils.lerp(prevKeyframe.frameCount, nextKeyframe.frameCount, interpolationFactor);
		this.tileState.transform.type = prevKeyframe.type;
		this.tileState.transform.sequence = 0;
		final ActorState tileState3 = this.tileState;
		final byte sequence = prevKeyframe.sequence;
		tileState3.transform.initSequence(sequence, true, 0);
		final ActorState tileState5;
		final ActorState tileState4 = tileState5 = this.tileState;
		final int elapsed = super.owner.current;
		final int startTime = prevKeyframe.startTime;
		tileState5.transform.reset();
		tileState4.transform.advance(elapsed - startTime);
	}

	@Override
	public final void paint(final Graphics graphics, final int n, final int n2)
	{
		final ActorState tileState = this.tileState;
		final Graphics graphics2 = graphics;
		if (tileState.width == 0 || tileState.height == 0 || !tileState.visible)
		{
			return;
		}
		tileState.transform.computeBounds();
		final int n3 = tileState.transform.bounds[0];
		final int n4 = tileState.transform.bounds[1];
		final int n5 = tileState.transform.bounds[2] - tileState.transform.bounds[0];
		final int n6 = tileState.transform.bounds[3] - tileState.transform.bounds[1];
		final int n7 = n3 - tileState.transform.offsetX;
		final int n8 = n4 - tileState.transform.offsetY;
		// Number of tile copies needed to cover the clip area, plus one for a partial offset
		int n9 = tileState.width / n5 + ((tileState.width % n5 != 0) ? 1 : 0) + ((tileState.frameIndex % 1024 != 0) ? 1 : 0);
		int n10 = tileState.height / n6 + ((tileState.height % n6 != 0) ? 1 : 0) + ((tileState.frameCount % 1024 != 0) ? 1 : 0);
		final int n11 = tileState.frameIndex - Utils.intToFixed(Utils.fixedToInt(tileState.frameIndex));
		final int n12 = tileState.frameCount - Utils.intToFixed(Utils.fixedToInt(tileState.frameCount));
		final int n13 = tileState.x - n7 + Utils.fixedToInt(n11 * -n5);
		final int n14 = tileState.y - n8 + Utils.fixedToInt(n12 * -n6);
		graphics2.setClip(tileState.x, tileState.y, tileState.width, tileState.height);
		for (int i = 0; i < n10; ++i)
		{
			for (int j = 0; j < n9; ++j)
			{
				tileState.transform.paintAt(graphics2, j * n5 + n13, i * n6 + n14);
			}
		}
		if (tileState.mirrored)
		{
			graphics2.setClip(0, 0, Utils.clipWidth, Utils.clipHeight);
		}
	}
}
