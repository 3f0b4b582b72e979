/** A keyframe of a tiled animation: the rectangle it fills and its scroll (10-bit fixed point). */
class SpriteData extends BaseRecord
{
	public int x;
	public int y;
	public int width;
	public int height;
	public int frameIndex;
	public int frameCount;
	public int type;
	public byte sequence;
	public int startTime;
	public boolean active;
}
