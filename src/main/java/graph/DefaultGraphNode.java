package graph;

import java.util.ArrayList;

/**
 * A graph node that carries an index and an arbitrary contents object. Two nodes with
 * the same index are equal, so the same pixel in graphs built from different image
 * planes is the same node.
 */
public class DefaultGraphNode implements GraphNode
{
	int index;
	Object contents = null;
	ArrayList destinations = new ArrayList();

	public DefaultGraphNode(int index)
	{
		this.index = index;
	}

	public int getIndex()
	{
		return index;
	}

	public Object getContents()
	{
		return contents;
	}

	public void setContents(Object contents)
	{
		this.contents = contents;
	}

	/**
	 * Returns the nodes that a DefaultGraphEdge joins to this node.
	 */
	public GraphNode[] getDestinations()
	{
		return (GraphNode[])destinations.toArray(new GraphNode[destinations.size()]);
	}

	/**
	 * A node of a digraph lies on no faces.
	 */
	public GraphFace[] getFaces()
	{
		return new GraphFace[0];
	}

	@Override
	public int hashCode()
	{
		return index;
	}

	@Override
	public boolean equals(Object obj)
	{
		return (obj instanceof DefaultGraphNode) && ((DefaultGraphNode)obj).index == index;
	}
}
