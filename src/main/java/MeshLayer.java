import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

final class MeshLayer extends Track
{
	private Level animator;
	private TileData[] meshes;

	public MeshLayer()
	{
		this.animator = null;
	}

	@Override
	public final void load(final Level owner, final DataInputStream dataInputStream) throws IOException
	{
		super.load(owner, dataInputStream);
		this.meshes = new TileData[dataInputStream.readShort()];
		for (int i = 0; i < this.meshes.length; ++i)
		{
			this.meshes[i] = new TileData();
			((BaseRecord)this.meshes[i]).time = dataInputStream.readInt();
			this.meshes[i].kind = dataInputStream.readByte();
			this.meshes[i].active = (dataInputStream.readByte() != 0);
			if (this.animator == null)
			{
				(this.animator = new Level()).load(this.meshes[0].kind);
				this.animator.setVisible(false);
			}
		}
	}

	@Override
	public final void release()
	{
		if (this.animator != null)
		{
			this.animator.release();
		}
	}

	@Override
	public final void update(final int time)
	{
		if (this.animator == null)
		{
			return;
		}
		if (!super.owner.visible)
		{
			this.animator.setVisible(false);
			return;
		}
		findKeyframes(time, this.meshes);
		final TileData prevKeyframe;
		if ((prevKeyframe = (TileData)super.prevKeyframe) == null || !prevKeyframe.active)
		{
			this.animator.setVisible(false);
			return;
		}
		this.animator.setVisible(true);
		final int n = super.owner.time - ((BaseRecord)prevKeyframe).time;
		final Level animator = this.animator;
		final int n2 = n % animator.duration;
		this.animator.offsetX = super.owner.offsetX;
		this.animator.offsetY = super.owner.offsetY;
		this.animator.setTime(n2);
	}

	@Override
	public final void paint(final Graphics graphics, final int n, final int n2)
	{
		if (this.animator != null)
		{
			this.animator.render(graphics, n, n2);
		}
	}
}
