package graph;

/**
 * A vertex of a graph: it knows its index in the graph, the nodes it is joined to
 * and the faces it belongs to.
 */
public interface GraphNode
{
	/**
	 * Returns the index of this node in its graph.
	 */
	public int getIndex();

	/**
	 * Returns the nodes that share an edge with this node.
	 */
	public GraphNode[] getDestinations();

	/**
	 * Returns the faces that have this node as a corner.
	 */
	public GraphFace[] getFaces();
}
