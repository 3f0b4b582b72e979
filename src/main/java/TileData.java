/** A keyframe of a nested movie: which movie plays and whether it shows. */
class TileData extends BaseRecord
{
	public int kind;
	public boolean active;
}
