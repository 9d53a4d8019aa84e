package graph;

/**
 * An edge joining two DefaultGraphNodes, with a length (weight) that is set after it is made.
 */
public class DefaultGraphEdge extends GraphEdge
{
	DefaultGraphNode[] nodes = new DefaultGraphNode[2];
	float length = 0.0f;

	public DefaultGraphEdge(DefaultGraphNode[] nodes)
	{
		for(int i = 0; i < 2; i++)
		{
			this.nodes[i] = nodes[i];
		}
		nodes[0].destinations.add(nodes[1]);
		nodes[1].destinations.add(nodes[0]);
	}

	@Override
	public GraphNode[] getGraphNodes()
	{
		return nodes;
	}

	@Override
	public float getLength()
	{
		return length;
	}

	public void setLength(float length)
	{
		this.length = length;
	}
}
