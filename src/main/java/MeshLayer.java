/*
 * Track that plays a nested Level while the keyframe in effect is active. load reads the keyframes
 * and builds the nested Level once, from the first keyframe's kind, starting hidden. update hides
 * it when the owner is hidden or no active keyframe applies. Otherwise it copies the owner's
 * offsets and plays the nested Level from that keyframe's time, looping.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

final class MeshLayer extends Track
{
	private Level movie;
	private TileData[] keyframes;

	public MeshLayer()
	{
		this.movie = null;
	}

	@Override
	public final void load(final Level owner, final DataInputStream dataInputStream) throws IOException
	{
		super.load(owner, dataInputStream);
		this.keyframes = new TileData[dataInputStream.readShort()];
		for (int i = 0; i < this.keyframes.length; ++i)
		{
			this.keyframes[i] = new TileData();
			this.keyframes[i].time = dataInputStream.readInt();
			this.keyframes[i].kind = dataInputStream.readByte();
			this.keyframes[i].active = (dataInputStream.readByte() != 0);
			// Only the first pass through the loop creates the nested Level.
			if (this.movie == null)
			{
				(this.movie = new Level()).load(this.keyframes[0].kind);
				this.movie.setVisible(false);
			}
		}
	}

	@Override
	public final void release()
	{
		if (this.movie != null)
		{
			this.movie.release();
		}
	}

	@Override
	public final void update(final int time)
	{
		if (this.movie == null)
		{
			return;
		}
		if (!super.owner.visible)
		{
			this.movie.setVisible(false);
			return;
		}
		findKeyframes(time, this.keyframes);
		final TileData prevKeyframe;
		if ((prevKeyframe = (TileData)super.prevKeyframe) == null || !prevKeyframe.active)
		{
			this.movie.setVisible(false);
			return;
		}
		this.movie.setVisible(true);
		this.movie.offsetX = super.owner.offsetX;
		this.movie.offsetY = super.owner.offsetY;
		// Example: owner time 2500, keyframe time 1000 and nested duration 600 give (2500 - 1000)
		// % 600 = 300.
		this.movie.setTime((super.owner.time - prevKeyframe.time) % this.movie.duration);
	}

	@Override
	public final void paint(final Graphics graphics, final int x, final int y)
	{
		if (this.movie != null)
		{
			this.movie.render(graphics, x, y);
		}
	}
}
