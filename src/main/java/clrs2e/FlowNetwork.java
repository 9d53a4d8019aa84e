package clrs2e;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A flow network on a fixed number of vertex slots, kept as adjacency lists of
 * FlowNetworkEdges. Each edge added comes with its reverse edge, so the lists also
 * describe the residual network.
 */
public class FlowNetwork
{
	Vertex[] vertices;
	ArrayList[] adjacency;
	int numAdded = 0;

	public FlowNetwork(int cardV)
	{
		vertices = new Vertex[cardV];
		adjacency = new ArrayList[cardV];
	}

	/**
	 * Puts the vertex into the slot of its index (or the next free slot if it has none).
	 */
	public Vertex addVertex(Vertex v)
	{
		if(v.index < 0)
		{
			v.index = numAdded;
		}
		vertices[v.index] = v;
		adjacency[v.index] = new ArrayList();
		numAdded++;
		return v;
	}

	/**
	 * Adds the edge u->v with capacity c_uv and its reverse v->u with capacity c_vu.
	 */
	public void addEdge(Vertex u, Vertex v, double c_uv, double c_vu)
	{
		FlowNetworkEdge uv = new FlowNetworkEdge(v, c_uv);
		FlowNetworkEdge vu = new FlowNetworkEdge(u, c_vu);
		uv.reverse = vu;
		vu.reverse = uv;
		adjacency[u.index].add(uv);
		adjacency[v.index].add(vu);
	}

	public int getCardV()
	{
		return vertices.length;
	}

	public Vertex getVertex(int index)
	{
		return vertices[index];
	}

	/**
	 * Iterates over the vertices in the order of their indices.
	 */
	public Iterator vertexIterator()
	{
		ArrayList added = new ArrayList();
		for(int i = 0; i < vertices.length; i++)
		{
			if(vertices[i] != null)
			{
				added.add(vertices[i]);
			}
		}
		return added.iterator();
	}

	/**
	 * Iterates over the edges going out of u (ingoing false) or coming into u (ingoing true).
	 */
	public FlowNetworkEdgeIterator flowNetworkEdgeIterator(Vertex u, boolean ingoing)
	{
		return new FlowNetworkEdgeIterator(adjacency[u.index].iterator(), ingoing);
	}
}
