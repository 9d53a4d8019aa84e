package graph;

/**
 * An edge of a graph: it joins two nodes and has a length.
 */
public abstract class GraphEdge
{
	/**
	 * Returns the two nodes that this edge joins.
	 */
	public abstract GraphNode[] getGraphNodes();

	/**
	 * Returns the length (weight) of this edge.
	 */
	public abstract float getLength();
}
