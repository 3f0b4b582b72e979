/*
 * Track that fills a rectangle with repeated copies of one animated sprite. load reads keyframes
 * holding position, size, two fixed-point scroll values, sprite type, sequence and start time.
 * update interpolates between the surrounding keyframes into tileState, then rebuilds the sprite
 * animation at the owner's time minus startTime. paint tiles the sprite across the clipped
 * rectangle, shifted by the fractional part of each scroll value.
 */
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
			this.tiles[i].time = dataInputStream.readInt();
			this.tiles[i].x = dataInputStream.readShort();
			this.tiles[i].y = dataInputStream.readShort();
			this.tiles[i].width = dataInputStream.readShort();
			this.tiles[i].height = dataInputStream.readShort();
			this.tiles[i].frameIndex = dataInputStream.readInt();
			this.tiles[i].frameCount = dataInputStream.readInt();
			// Field read and dropped so the stream stays aligned for the next fields.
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
	public final void release()
	{
		for (int i = 0; i < this.tiles.length; ++i)
		{
			// Resets the sprite type of every keyframe through Utils.resetTile.
			Utils.resetTile(this.tiles[i].type, 0);
		}
	}

	@Override
	public final void update(final int time)
	{
		if (!super.owner.visible)
		{
			this.tileState.visible = false;
			return;
		}
		findKeyframes(time, this.tiles);
		final SpriteData prevKeyframe;
		if ((prevKeyframe = (SpriteData)super.prevKeyframe) == null || !prevKeyframe.active)
		{
			this.tileState.visible = false;
			return;
		}
		this.tileState.visible = true;
		final SpriteData nextKeyframe = (SpriteData)super.nextKeyframe;
		// Factor from Track used to blend each field between the previous and next keyframes.
		final int interpolationFactor = interpolationFactor(time, prevKeyframe, nextKeyframe);
		this.tileState.x = Utils.lerp(prevKeyframe.x, nextKeyframe.x, interpolationFactor) + super.owner.offsetX;
		this.tileState.y = Utils.lerp(prevKeyframe.y, nextKeyframe.y, interpolationFactor) + super.owner.offsetY;
		this.tileState.width = Utils.lerp(prevKeyframe.width, nextKeyframe.width, interpolationFactor);
		this.tileState.height = Utils.lerp(prevKeyframe.height, nextKeyframe.height, interpolationFactor);
		this.tileState.frameIndex = Utils.lerp(prevKeyframe.frameIndex, nextKeyframe.frameIndex, interpolationFactor);
		this.tileState.frameCount = Utils.lerp(prevKeyframe.frameCount, nextKeyframe.frameCount, interpolationFactor);
		this.tileState.transform.type = prevKeyframe.type;
		// The sequence restarts on every update and is advanced by the owner's time since
		// startTime, so the frame shown depends only on the current time.
		this.tileState.transform.sequence = 0;
		this.tileState.transform.initSequence(prevKeyframe.sequence, true, 0);
		this.tileState.transform.reset();
		this.tileState.transform.advance(super.owner.time - prevKeyframe.startTime);
	}

	@Override
	public final void paint(final Graphics graphics, final int x, final int y)
	{
		final ActorState tileState = this.tileState;
		if (tileState.width == 0 || tileState.height == 0 || !tileState.visible)
		{
			return;
		}
		tileState.transform.computeBounds();
		// Entries 4 and 5 of the computed bounds serve as the step between tile copies.
		final int tileWidth = tileState.transform.bounds[4];
		final int tileHeight = tileState.transform.bounds[5];
		final int originX = tileState.transform.bounds[0] - tileState.transform.offsetX;
		final int originY = tileState.transform.bounds[1] - tileState.transform.offsetY;
		// Number of tile copies needed to cover the clip area, plus one for a partial offset
		int columns = tileState.width / tileWidth + ((tileState.width % tileWidth != 0) ? 1 : 0) + ((tileState.frameIndex % 1024 != 0) ? 1 : 0);
		// Example: height 100 and tile height 32 give 3 rows, plus 1 for the remainder, plus 1
		// more when the vertical scroll has a fractional part, so 5.
		int rows = tileState.height / tileHeight + ((tileState.height % tileHeight != 0) ? 1 : 0) + ((tileState.frameCount % 1024 != 0) ? 1 : 0);
		// Fractional part of the scroll; multiplied by the negative tile width, it moves the grid
		// left by that fraction of a tile.
		final int scrollX = tileState.frameIndex - Utils.intToFixed(Utils.fixedToInt(tileState.frameIndex));
		final int scrollY = tileState.frameCount - Utils.intToFixed(Utils.fixedToInt(tileState.frameCount));
		final int startX = tileState.x - originX + Utils.fixedToInt(scrollX * -tileWidth);
		final int startY = tileState.y - originY + Utils.fixedToInt(scrollY * -tileHeight);
		graphics.setClip(tileState.x, tileState.y, tileState.width, tileState.height);
		for (int i = 0; i < rows; ++i)
		{
			for (int j = 0; j < columns; ++j)
			{
				tileState.transform.paintAt(graphics, j * tileWidth + startX, i * tileHeight + startY);
			}
		}
		// The full clip area is restored only when the state is mirrored.
		if (tileState.mirrored)
		{
			graphics.setClip(0, 0, Utils.clipWidth, Utils.clipHeight);
		}
	}
}
