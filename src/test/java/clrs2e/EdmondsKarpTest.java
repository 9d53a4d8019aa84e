package clrs2e;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Maximum flow on a network where the first shortest path blocks the second one, so the
 * second augmenting path must cancel flow along a reverse (residual) edge.
 */
public class EdmondsKarpTest {

	@Test
	public void secondPathCancelsFlowOfTheFirst() {
		FlowNetwork network = new FlowNetwork(7);
		Vertex s = network.addVertex(new Vertex("s"));
		Vertex a = network.addVertex(new Vertex("a"));
		Vertex b = network.addVertex(new Vertex("b"));
		Vertex c = network.addVertex(new Vertex("c"));
		Vertex e = network.addVertex(new Vertex("e"));
		Vertex f = network.addVertex(new Vertex("f"));
		Vertex t = network.addVertex(new Vertex("t"));
		// Every capacity is 1. The shortest path s-a-b-t is found first, which blocks s-c-b-t at
		// b-t. The second path must then be s-c-b-a-e-f-t, taking a->b's flow back along the
		// reverse edge.
		network.addEdge(s, a, 1, 0);
		network.addEdge(s, c, 1, 0);
		network.addEdge(a, b, 1, 0);
		network.addEdge(c, b, 1, 0);
		network.addEdge(b, t, 1, 0);
		network.addEdge(a, e, 1, 0);
		network.addEdge(e, f, 1, 0);
		network.addEdge(f, t, 1, 0);

		new EdmondsKarp().computeMaxFlow(network, s, t);

		assertEquals(2.0, flowOut(network, s), 0.0);
		// The sum at t is -2, because flow arriving at t counts as negative net flow.
		assertEquals(2.0, -flowOut(network, t), 0.0);
		FlowNetworkEdgeIterator edges = network.flowNetworkEdgeIterator(a, false);
		while (edges.hasNext()) {
			// next() returns the edge's other vertex; the edge itself comes from getEdge().
			if (edges.next() == b) {
				// a->b carried the first path's flow, which the second path took back
				assertEquals(0.0, edges.getNetFlow(), 0.0);
				assertEquals(1.0, ((FlowNetworkEdge) edges.getEdge()).capacity, 0.0);
			}
		}
	}

	/**
	 * Sums the net flow over the edges the iterator yields for v.
	 */
	private static double flowOut(FlowNetwork network, Vertex v) {
		double flow = 0;
		FlowNetworkEdgeIterator edges = network.flowNetworkEdgeIterator(v, false);
		while (edges.hasNext()) {
			edges.next();
			flow += edges.getNetFlow();
		}
		return flow;
	}
}
