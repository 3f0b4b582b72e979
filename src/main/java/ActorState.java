/**
 * Holds an actor's position, size, frame index and count, mirroring and a FrameAnimator; new
 * instances start visible and mirrored, with zero size and frames.
 */
public final class ActorState
{
	public boolean visible;
	public int x;
	public int y;
	int width;
	int height;
	int frameIndex;
	int frameCount;
	boolean mirrored;
	FrameAnimator transform;

	public ActorState()
	{
		this.transform = new FrameAnimator();
		this.width = 0;
		this.height = 0;
		this.frameIndex = 0;
		this.frameCount = 0;
		this.mirrored = true;
		this.visible = true;
	}
}
