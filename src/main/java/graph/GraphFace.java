package graph;

/**
 * A face (polygon) of a graph drawn on a surface.
 */
public interface GraphFace
{
	/**
	 * Returns the index of this face in its graph.
	 */
	public int getIndex();

	/**
	 * Returns the faces that share an edge with this face.
	 */
	public GraphFace[] getNeighbors();

	/**
	 * Returns the corners of this face, in order.
	 */
	public GraphNode[] getGraphNodes();
}
