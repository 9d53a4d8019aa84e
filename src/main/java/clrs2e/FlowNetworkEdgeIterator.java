package clrs2e;

import java.util.Iterator;

/**
 * Iterates over the edges at one vertex of a FlowNetwork. next() returns the vertex at
 * the other end of the edge; getEdge() and getNetFlow() then describe that edge.
 */
public class FlowNetworkEdgeIterator implements Iterator
{
	Iterator edges;
	boolean ingoing;
	FlowNetworkEdge current;

	FlowNetworkEdgeIterator(Iterator edges, boolean ingoing)
	{
		this.edges = edges;
		this.ingoing = ingoing;
	}

	public boolean hasNext()
	{
		return edges.hasNext();
	}

	public Object next()
	{
		FlowNetworkEdge outgoing = (FlowNetworkEdge)edges.next();
		current = ingoing ? outgoing.reverse : outgoing;
		return outgoing.vertex;
	}

	/**
	 * Returns the FlowNetworkEdge that the last call to next() reached.
	 */
	public Object getEdge()
	{
		return current;
	}

	/**
	 * Returns the net flow on the edge that the last call to next() reached.
	 */
	public double getNetFlow()
	{
		return current.netFlow;
	}
}
