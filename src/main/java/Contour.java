/** A collision outline: points and the normal of each edge, in 10-bit fixed point. */
final class Contour
{
	public int pointCount;
	public int[][] points;
	public int[][] normals;
	public boolean closed;

	public Contour(int pointCount, boolean closed)
	{
		this.pointCount = pointCount;
		this.closed = closed;
		this.points = new int[pointCount][2];
		this.normals = new int[pointCount][];
	}
}
