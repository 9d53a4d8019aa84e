package graph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedTriangleArray;
import javax.vecmath.Color3f;

import org.junit.Test;

/**
 * The three-dimensional mesh operations of MeshGraph on small triangle meshes.
 */
public class DefaultMeshGraphTest {

	/** Two triangles sharing the edge 1-2, and a separate triangle 4-5-6. */
	static DefaultMeshGraph mesh() {
		// Seven vertices of three coordinates each; vertex 3 is (9, 9, 9).
		float[] coords = {0, 0, 0, 1, 0, 0, 0, 1, 0, 9, 9, 9, 5, 0, 0, 6, 0, 0, 5, 1, 0};
		// Room for 7 vertices and 9 indices, which is three triangles.
		IndexedTriangleArray geometry = new IndexedTriangleArray(7, GeometryArray.COORDINATES, 9);
		geometry.setCoordinates(0, coords);
		geometry.setCoordinateIndices(0, new int[] {0, 1, 2, 1, 3, 2, 4, 5, 6});
		return new DefaultMeshGraph(geometry);
	}

	static Set<Integer> set(Integer... indices) {
		return new HashSet<Integer>(Arrays.asList(indices));
	}

	/** Selecting the connected group of one vertex reaches its piece of the mesh only. */
	@Test
	public void connectedGroupStaysInItsPiece() {
		Set<Integer> selected = set(0);
		mesh().selectConnectedVertices(selected, new Color3f(1, 0, 0));
		// Vertex 3 joins through the shared edge 1-2, while 4, 5 and 6 are never reached.
		assertEquals(set(0, 1, 2, 3), selected);
	}

	/** Refining one triangle splits its neighbour in two, so no edge is left with a vertex in its middle. */
	@Test
	public void refinementKeepsTheNeighbourClosed() {
		DefaultMeshGraph graph = mesh();
		Set<Integer> selected = set(0, 1, 2);
		graph.refineMesh(selected);
		// The selected triangle gains one midpoint per edge.
		assertEquals(7 + 3, graph.getGeometry().numVertices);
		// Triangle 0-1-2 becomes 4 triangles, the neighbour 1-3-2 becomes 2, and 4-5-6 stays 1.
		// That makes 7 triangles of 3 indices.
		assertEquals((4 + 2 + 1)*3, graph.getGeometry().numValidIndices);
		// The three midpoints are added to the selection.
		assertEquals(6, selected.size());
		// the neighbour (1, 3, 2) now uses the midpoint of 1-2 instead of that edge
		assertTrue(!Arrays.asList(graph.getNode(1).getDestinations()).contains(graph.getNode(2)));
		// Vertex 3 keeps three neighbours, and one of them is a new vertex with index 7 or more.
		assertEquals(3, graph.getNode(3).getDestinations().length);
		assertTrue(graph.getNode(3).getDestinations()[0].getIndex() >= 7
			|| graph.getNode(3).getDestinations()[1].getIndex() >= 7 || graph.getNode(3).getDestinations()[2].getIndex() >= 7);
	}

	/** Removing vertices, then unused ones, renumbers the rest and the selection. */
	@Test
	public void removalRenumbersVerticesAndSelection() {
		DefaultMeshGraph graph = mesh();
		// Removing vertex 0 drops triangle 0-1-2. The unused vertex 0 then goes, so 7 vertices
		// become 6 and every later index drops by one: 1-3-2 becomes 0-2-1 and 4-5-6 becomes
		// 3-4-5.
		graph.removeVertices(set(0));
		graph.compressIndices();
		Set<Integer> selected = set(0, 5);
		graph.compressVertices(selected);
		assertEquals(6, graph.getGeometry().numVertices);
		// Selected vertex 0 is dropped with its vertex, and 5 is renumbered to 4.
		assertEquals(set(4), selected);
		assertEquals(Arrays.toString(new int[] {0, 2, 1, 3, 4, 5}),
			Arrays.toString(graph.getGeometry().getGeometryUpdater().updateIndices));
	}
}
