package clrs2e;

/**
 * A directed edge of a FlowNetwork, stored in the list of its tail vertex. Every edge
 * has a reverse edge (head to tail); their net flows are always opposite, so the
 * residual capacity of an edge is capacity - netFlow.
 */
public class FlowNetworkEdge
{
	public Vertex vertex;
	public double capacity;
	public double netFlow;

	FlowNetworkEdge reverse;

	FlowNetworkEdge(Vertex vertex, double capacity)
	{
		this.vertex = vertex;
		this.capacity = capacity;
		this.netFlow = 0;
	}
}
