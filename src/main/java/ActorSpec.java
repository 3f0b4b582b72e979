/** A keyframe of an animated sprite or of a typed text, and the spec of an object layer's kind. */
class ActorSpec extends BaseRecord
{
	public int x;
	public int y;
	public int type;
	public int subtype;
	public int layer;
	public int frameIndex;
	public boolean enabled;
	public boolean visible;
	public int textLength;
	public boolean mirrored;
	public boolean active;
}
