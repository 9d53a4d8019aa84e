/*
 * Exercises the Surface Editing panel of RenderFrame, one test per tab, on meshes built in code:
 * unit triangle grids with an optionally raised centre, single triangles and point sets. Each test
 * gets a fresh RenderFrame and adds datasets through addDataset. The first call also opens the
 * panel on dataset 0 through the dataset menu. Buttons are clicked by their text on the event
 * thread, and results are read back as geometry from the renderer's scene graph.
 */
package mrf.gui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import app.RenderFrame;
import app.Renderer;

import assemble.AlignmentTool;

import com.sun.j3d.utils.geometry.Sphere;

import datastructures.j3d.surface.DynamicShape3D;

import gui.sharp3d.MarsRoverCrackUITest;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Vector;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedPointArray;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.Node;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.swing.AbstractButton;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.SwingUtilities;
import javax.vecmath.Color3f;
import javax.vecmath.Vector3d;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import utils.Java3DUtils;

/**
 * The Surface Editing panel, opened from the 3-D window's dataset menu on
 * meshes made here: one test per tab.
 */
public class MRF2DUserInterfaceTest {

	RenderFrame frame;
	/**
	 * Null until the first addDataset opens the panel; later datasets reuse it.
	 */
	Container panel;

	@Before
	public void openFrame() {
		frame = new RenderFrame("surface editing");
	}

	@After
	public void closeWindows() {
		for (Window w : Window.getWindows())
			w.dispose();
	}

	/** An n x n grid of unit spacing in the plane z=0, its centre raised by bump. */
	static IndexedTriangleArray grid(int n, float bump) {
		// Vertex i sits at (i % n, i / n, 0); only the centre index n*n/2, 4 for n 3 and 12 for n
		// 5, is raised by bump.
		float[] coords = new float[n*n*3];
		for (int i = 0; i < n*n; i++) {
			coords[i*3] = i%n;
			coords[i*3 + 1] = i/n;
			coords[i*3 + 2] = (i == n*n/2) ? bump : 0;
		}
		// Each of the (n-1)^2 quads becomes two triangles of 3 indices, e.g. n 3 gives 4 quads, 8
		// triangles and 24 indices.
		int[] indices = new int[(n - 1)*(n - 1)*6];
		int k = 0;
		for (int y = 0; y < n - 1; y++)
			for (int x = 0; x < n - 1; x++) {
				int v = y*n + x;
				// Both triangles share the diagonal from v to v+n+1.
				int[] quad = {v, v + 1, v + n + 1, v, v + n + 1, v + n};
				for (int q : quad)
					indices[k++] = q;
			}
		return triangles(coords, indices);
	}

	static IndexedTriangleArray triangles(float[] coords, int[] indices) {
		// Only coordinates are given, no normals or colours at construction.
		IndexedTriangleArray geometry = new IndexedTriangleArray(coords.length/3,
			GeometryArray.COORDINATES, indices.length);
		geometry.setCoordinates(0, coords);
		geometry.setCoordinateIndices(0, indices);
		return geometry;
	}

	/** Adds a dataset holding a shape for each geometry and opens the panel on the first dataset. */
	void addDataset(GeometryArray... geometries) throws Exception {
		BranchGroup group = new BranchGroup();
		Java3DUtils.setStandardPermissions(group);
		for (GeometryArray geometry : geometries) {
			DynamicShape3D shape = new DynamicShape3D();
			Java3DUtils.setStandardPermissions(geometry);
			Java3DUtils.setStandardPermissions(shape);
			shape.setGeometry(geometry);
			group.addChild(shape);
		}
		frame.addDataSet("dir", "mesh", "mesh", group);
		// The panel opens once, on the first dataset's menu; datasets added later only join the
		// scene.
		if (panel == null) {
			JMenu menu = (JMenu) frame.datasetlist.getMenuComponent(0);
			SwingUtilities.invokeAndWait(MarsRoverCrackUITest.item(menu, "Surface Editing")::doClick);
			// The Surface Editing panel takes over the frame's content pane, which is where
			// click() and named() search.
			panel = frame.getContentPane();
		}
	}

	void click(String text) throws Exception {
		AbstractButton button = (AbstractButton) MarsRoverCrackUITest.find(panel, text);
		SwingUtilities.invokeAndWait(button::doClick);
	}

	GeometryArray geometry(int setnum, int shapeIndex) {
		// saveGroup lists the shapes of a dataset's branch in order, so shapeIndex follows the
		// order of addDataset, with shapes grown later appended.
		Vector shapes = Renderer.saveGroup(frame.pane3d.searchTree(setnum));
		return (GeometryArray) ((Shape3D) shapes.get(shapeIndex)).getGeometry();
	}

	int numTriangles(int shapeIndex) {
		return ((IndexedTriangleArray) geometry(0, shapeIndex)).getIndexCount()/3;
	}

	float[] vertex(float[] data, int index) {
		return new float[] {data[index*3], data[index*3 + 1], data[index*3 + 2]};
	}

	/** Remesh: average edge length and removal of a group, then normals, curvatures, refine and compress on a bumped grid. */
	@Test
	public void remeshTab() throws Exception {
		// A right triangle with edges 1, 1 and sqrt(2), so its average edge length is (2 +
		// sqrt(2)) / 3.
		float[] triangle = {5, 0, 0, 6, 0, 0, 5, 1, 0};
		addDataset(grid(3, 0.5f), triangles(triangle, new int[] {0, 1, 2}));
		JList groups = (JList) named(panel, "Select Group");
		// List index 1 is the second shape, the triangle.
		SwingUtilities.invokeAndWait(() -> groups.setSelectedIndex(1));
		// The average is only printed, so System.out is captured for the click and restored in
		// finally.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			click("Selected Average Edge Length");
		} finally {
			System.setOut(out);
		}
		float average = (2 + (float) Math.sqrt(2))/3;
		assertTrue(printed.toString(), printed.toString().contains("3 selected vertices is " + average));
		click("Remove Selected Vertices");
		// Removing the triangle's vertices leaves it with no valid indices, while the grid keeps
		// its 9 vertices.
		assertEquals(0, ((IndexedTriangleArray) geometry(0, 1)).getValidIndexCount());
		assertEquals(9, geometry(0, 0).getVertexCount());

		click("Select All");
		click("Estimate Normals");
		// Vertex 2, the corner at (2,0), lies on flat ground, so its normal points straight up the
		// z axis.
		assertEquals(1.0f, vertex(geometry(0, 0).getNormalRefFloat(), 2)[2], 1e-6f);
		click("Estimate Curvatures");
		// Vertex 4 is the raised centre of the 3 x 3 grid.
		float[] peakColor = vertex(geometry(0, 0).getColorRefFloat(), 4);
		assertTrue("the raised vertex is painted convex (red)", peakColor[0] > 0.8f && peakColor[2] < 0.3f);

		click("Refine Mesh");
		// Refining adds a vertex on each of the grid's 16 edges (6 across, 6 up, 4 diagonals),
		// giving 25, and splits each of the 8 triangles into 4.
		assertEquals(9 + 16, geometry(0, 0).getVertexCount());
		assertEquals(8*4, numTriangles(0));
		click("Compress Mesh");
		assertTrue(geometry(0, 0).getVertexCount() < 25);
		assertTrue(numTriangles(0) < 32);
	}

	float[] colors(int shapeIndex) {
		return geometry(0, shapeIndex).getColorRefFloat();
	}

	void assertColor(Color3f expected, int shapeIndex) {
		float[] colors = colors(shapeIndex);
		for (int i = 0; i < geometry(0, shapeIndex).getVertexCount(); i++)
			assertEquals(new Color3f(vertex(colors, i)), expected);
	}

	/** Selection: all, none, a group from the list, invert; the mesh colours show it. */
	@Test
	public void selectionTab() throws Exception {
		float[] triangle = {5, 0, 0, 6, 0, 0, 5, 1, 0};
		addDataset(grid(3, 0), triangles(triangle, new int[] {0, 1, 2}));
		// The colour shapes carry when unselected.
		Color3f shapeColor = new Color3f(0.45f, 0.5f, 0.5f);
		assertColor(shapeColor, 0);
		click("Select All");
		assertColor(AlignmentTool.selectedVertexColor, 0);
		assertColor(AlignmentTool.selectedVertexColor, 1);
		click("De-Select All");
		assertColor(shapeColor, 0);
		assertColor(shapeColor, 1);
		JList groups = (JList) named(panel, "Select Group");
		// Picking group 1 selects only the triangle, so only shape 1 turns the selection colour.
		SwingUtilities.invokeAndWait(() -> groups.setSelectedIndex(1));
		assertColor(shapeColor, 0);
		assertColor(AlignmentTool.selectedVertexColor, 1);
		click("Invert Selection");
		assertColor(AlignmentTool.selectedVertexColor, 0);
		assertColor(shapeColor, 1);
	}

	/** Growth: a layer of tetrahedra and the next layer of triangles at the layer distance; stepping through particles. */
	@Test
	public void growthTab() throws Exception {
		addDataset(grid(3, 0));
		IndexedPointArray particles = new IndexedPointArray(2, GeometryArray.COORDINATES, 2);
		// Two particle positions, (0,0,2) and (1,1,3), stepped through as timesteps.
		particles.setCoordinates(0, new float[] {0, 0, 2, 1, 1, 3});
		particles.setCoordinateIndices(0, new int[] {0, 1});
		addDataset(particles);
		click("Select All");
		click("Estimate Normals");
		click("Grow Tetrahedra");
		// Growing adds a third shape, the layer of apexes.
		assertEquals(3, Renderer.saveGroup(frame.pane3d.searchTree(0)).size());
		// The average edge length of the 3 x 3 grid, 12 unit edges plus 4 diagonals of sqrt(2)
		// over 16, divided by sqrt(3).
		float layerDistance = (12 + 4*(float) Math.sqrt(2))/16/(float) Math.sqrt(3);
		float[] apexes = geometry(0, 2).getCoordRefFloat();
		assertTrue(((IndexedTriangleArray) geometry(0, 2)).getValidIndexCount() >= 3);
		for (int i = 0; i < geometry(0, 2).getVertexCount(); i++)
			assertEquals(layerDistance, apexes[i*3 + 2], 1e-5f);

		MarsRoverCrackUITest.select(frame, 1);
		click("Use selected object as particle data");
		assertEquals(new Vector3d(0, 0, 2), attractor());
		// Timesteps wrap: Next from the last particle goes back to the first, and Previous goes
		// back again.
		click("Next Timestep");
		assertEquals(new Vector3d(1, 1, 3), attractor());
		click("Next Timestep");
		assertEquals(new Vector3d(0, 0, 2), attractor());
		click("Previous Timestep");
		assertEquals(new Vector3d(1, 1, 3), attractor());
	}

	/** Render (on/off) shows the next layer as points, and switching it off takes away only those points. */
	@Test
	public void testRenderOffKeepsAPointCloudModel() throws Exception {
		IndexedPointArray cloud = new IndexedPointArray(1, GeometryArray.COORDINATES, 1);
		cloud.setCoordinates(0, new float[] {5, 5, 0});
		cloud.setCoordinateIndices(0, new int[] {0});
		addDataset(grid(3, 0), cloud);
		click("Select All");
		click("Estimate Normals");
		click("Render (on/off)");
		// Rendering adds the next layer as a third shape; switching it off removes that one and
		// leaves the cloud as shape 1.
		assertEquals(3, Renderer.saveGroup(frame.pane3d.searchTree(0)).size());
		click("Render (on/off)");
		assertEquals(2, Renderer.saveGroup(frame.pane3d.searchTree(0)).size());
		assertTrue(geometry(0, 1) instanceof IndexedPointArray);
	}

	/** Returns where the attractor sphere stands in the coordinates of the edited dataset. */
	Vector3d attractor() {
		// Looks in dataset 0's transform tree for a TransformGroup whose only child is a Sphere
		// and returns its translation.
		for (Object node : frame.pane3d.getAllClassNodes(frame.pane3d.searchTransformTree(0), TransformGroup.class)) {
			TransformGroup tg = (TransformGroup) node;
			if (tg.numChildren() == 1 && tg.getChild(0) instanceof Sphere) {
				Transform3D t = new Transform3D();
				tg.getTransform(t);
				Vector3d translation = new Vector3d();
				t.get(translation);
				return translation;
			}
		}
		return null;
	}

	/** Deformation: the MRF pulls a bump down (surface tension), Reset returns the frozen bump, Distort moves it. */
	@Test
	public void deformationTab() throws Exception {
		IndexedTriangleArray bumped = grid(5, 1.0f);
		// A copy of the starting coordinates, with the bump at index 12, the centre (2,2).
		float[] frozen = new float[25*3];
		bumped.getCoordinates(0, frozen);
		addDataset(bumped);
		click("Select All");
		click("Activate MRF (on/off)");
		click("Deform MRF (on/off)");
		// Polls up to 100 times at 50 ms until the centre's z falls to 0.8.
		for (int tries = 0; tries < 100 && geometry(0, 0).getCoordRefFloat()[12*3 + 2] > 0.8f; tries++)
			Thread.sleep(50);
		click("Deform MRF (on/off)");
		float[] deformed = geometry(0, 0).getCoordRefFloat().clone();
		assertTrue("the bump went down: " + deformed[12*3 + 2], deformed[12*3 + 2] <= 0.8f);
		// Index 7 is (2,1), the centre's neighbour, which the bump pulls up from 0.
		assertTrue("its neighbour came up", deformed[7*3 + 2] > 0.0f);

		click("Reset to Frozen Shape");
		// A tolerance of 0 demands that Reset restores the frozen coordinates exactly.
		assertArrayEquals(frozen, geometry(0, 0).getCoordRefFloat(), 0.0f);
		click("Distort Shape");
		float[] distorted = geometry(0, 0).getCoordRefFloat();
		for (int i = 0; i < 25; i++)
			assertNotEquals(frozen[i*3 + 2], distorted[i*3 + 2], 0.0f);
	}

	/** Add MRF Data Source: the points of another dataset pull the deformed surface towards them. */
	@Test
	public void dataSourcePullsTheSurface() throws Exception {
		addGridAndDataPoint();
		click("Select All");
		click("Activate MRF (on/off)");
		MarsRoverCrackUITest.select(frame, 1);
		click("Add MRF Data Source");
		click("Deform MRF (on/off)");
		// Vertex 4 is the grid centre (1,1), under the data point at height 0.5; the poll waits
		// until it rises to 0.25.
		for (int tries = 0; tries < 100 && geometry(0, 0).getCoordRefFloat()[4*3 + 2] < 0.25f; tries++)
			Thread.sleep(50);
		click("Deform MRF (on/off)");
		assertTrue(geometry(0, 0).getCoordRefFloat()[4*3 + 2] >= 0.25f);
	}

	/** Add MRF Data Source and the deformation controls used before Activate MRF throw nothing. */
	@Test
	public void deformationControlsBeforeActivatingTheMRF() throws Exception {
		// There is no assertion: the test passes if these clicks throw nothing.
		addGridAndDataPoint();
		MarsRoverCrackUITest.select(frame, 1);
		click("Add MRF Data Source");
		click("Adaptive DataVariance (on/off)");
	}

	/** a 3x3 grid and a dataset of one point above it */
	void addGridAndDataPoint() throws Exception {
		addDataset(grid(3, 0));
		IndexedPointArray data = new IndexedPointArray(1, GeometryArray.COORDINATES, 1);
		data.setCoordinates(0, new float[] {1, 1, 0.5f});
		data.setCoordinateIndices(0, new int[] {0});
		addDataset(data);
	}

	static Component named(Container container, String name) {
		for (Component c : container.getComponents()) {
			// Only a JList whose name matches is returned; other components with that name are
			// skipped.
			if (name.equals(c.getName()) && c instanceof JList)
				return c;
			if (c instanceof Container) {
				Component found = named((Container) c, name);
				if (found != null)
					return found;
			}
		}
		return null;
	}
}
