/** A keyframe of a movie track: the time (ms) at which it takes effect. */
class BaseRecord
{
	public int time;
}
