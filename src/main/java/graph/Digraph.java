package graph;

/**
 * A directed graph whose nodes are found by their index.
 */
public interface Digraph
{
	/**
	 * Returns the node with the given index, or null if the graph has none.
	 */
	public GraphNode getNode(int index);
}
