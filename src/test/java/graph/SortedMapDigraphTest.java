/*
 * Builds a four-node graph with four edges of set lengths and checks the order in which getEdges
 * returns them, the edges Kruskal's spanning tree keeps, and what removing a node does to the
 * edges.
 */
package graph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;

import org.junit.Test;

/**
 * The edge order and spanning tree that the graph-based segmentation rests on.
 */
public class SortedMapDigraphTest {

	@Test
	public void edgesAscendByLengthAndSpanningTreeDropsTheLongest() {
		SortedMapDigraph graph = new SortedMapDigraph();
		DefaultGraphNode[] nodes = new DefaultGraphNode[4];
		for (int i = 0; i < 4; i++) {
			nodes[i] = new DefaultGraphNode(i);
			graph.addNode(nodes[i]);
		}
		DefaultGraphEdge e01 = edge(graph, nodes[0], nodes[1], 5);
		DefaultGraphEdge e12 = edge(graph, nodes[1], nodes[2], 1);
		DefaultGraphEdge e20 = edge(graph, nodes[2], nodes[0], 2);
		DefaultGraphEdge e23 = edge(graph, nodes[2], nodes[3], 2);

		ArrayList edges = new ArrayList(graph.getEdges());
		assertEquals(4, edges.size());
		// Ascending by length (1, 2, 2, 5); of the two edges of length 2, the one added first is
		// expected first.
		assertSame(e12, edges.get(0));
		assertSame(e20, edges.get(1));
		assertSame(e23, edges.get(2));
		assertSame(e01, edges.get(3));

		// Edges 1-2, 2-0 and 2-3 reach all four nodes, while 0-1 (length 5) would close the cycle
		// 0-1-2, so three edges remain.
		ArrayList tree = new ArrayList(graph.computeMinimumSpanningTree_Kruskal().getEdges());
		assertEquals(3, tree.size());
		assertSame(e23, tree.get(2));

		// A new node with index 2 is enough to remove node 2, and its three edges go with it,
		// leaving only 0-1.
		graph.removeNode(new DefaultGraphNode(2));
		assertEquals(3, graph.size());
		assertEquals(1, graph.getEdges().size());
	}

	private static DefaultGraphEdge edge(SortedMapDigraph graph, DefaultGraphNode a, DefaultGraphNode b, int length) {
		DefaultGraphEdge edge = new DefaultGraphEdge(new DefaultGraphNode[] { a, b });
		edge.setLength(length);
		graph.addEdge(edge);
		return edge;
	}
}
