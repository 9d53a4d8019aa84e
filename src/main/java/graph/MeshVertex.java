package graph;

import java.util.ArrayList;

/**
 * A node of a MeshGraph: the vertex with the given index of the graph's geometry.
 */
public class MeshVertex implements GraphNode
{
	protected int index;
	protected MeshGraph graph;

	/** the edges and faces this vertex belongs to */
	ArrayList edges = new ArrayList();
	ArrayList faces = new ArrayList();

	public MeshVertex(int index, MeshGraph graph)
	{
		this.index = index;
		this.graph = graph;
	}

	public int getIndex()
	{
		return index;
	}

	/**
	 * Returns the nodes at the other ends of this vertex's edges.
	 */
	public GraphNode[] getDestinations()
	{
		GraphNode[] destinations = new GraphNode[edges.size()];
		for(int i = 0; i < edges.size(); i++)
		{
			GraphNode[] edgeNodes = ((GraphEdge)edges.get(i)).getGraphNodes();
			destinations[i] = (edgeNodes[0] == this) ? edgeNodes[1] : edgeNodes[0];
		}
		return destinations;
	}

	public GraphFace[] getFaces()
	{
		return (GraphFace[])faces.toArray(new GraphFace[faces.size()]);
	}

	/**
	 * Returns the edge joining this vertex to the other one, or null.
	 */
	GraphEdge getEdge(GraphNode other)
	{
		for(int i = 0; i < edges.size(); i++)
		{
			GraphNode[] edgeNodes = ((GraphEdge)edges.get(i)).getGraphNodes();
			if(edgeNodes[0] == other || edgeNodes[1] == other)
			{
				return (GraphEdge)edges.get(i);
			}
		}
		return null;
	}
}
