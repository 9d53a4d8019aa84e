package video1394;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point2f;
import javax.vecmath.Point3f;

import org.junit.AfterClass;
import org.junit.Test;

import serialsensors.DirectedPerceptionPanTilt;

public class SceneGrabTest {

	/** a scan finds the laser line and prints 3-D points on the wall 1 m away that the stand-in shows. */
	@Test
	public void scanPrintsPointsOnTheWall() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush sends every println to the buffer. The finally restores System.out even if the
		// scan throws.
		System.setOut(new PrintStream(printed, true));
		try {
			SceneGrab.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		List<float[]> points = new ArrayList<float[]>();
		for (String line : printed.toString().split("\n")) {
			// Only lines of three numbers count as points, so the other text main prints is
			// skipped. E admits exponents.
			if (line.matches("-?[0-9.E-]+ -?[0-9.E-]+ -?[0-9.E-]+")) {
				String[] xyz = line.split(" ");
				points.add(new float[] {Float.parseFloat(xyz[0]), Float.parseFloat(xyz[1]), Float.parseFloat(xyz[2])});
			}
		}
		assertTrue(points.size() > 1000);
		float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE;
		for (float[] p : points) {
			assertTrue(Float.isFinite(p[0]) && Float.isFinite(p[1]));
			// z is within 5 cm of the 1 m wall.
			assertEquals(1.0, p[2], 0.05);
			minX = Math.min(minX, p[0]);
			maxX = Math.max(maxX, p[0]);
		}
		// the line moved over the wall with the pan
		assertTrue(maxX - minX > 0.15);
	}

	/** With the laser turned out of the camera's view no line is found and no points come back. */
	@Test
	public void noPointsWhenTheLineIsOutOfView() {
		CameraParameters params = new CameraParameters(6.4, 4.8, 8.0, 800, 600, 0, 0);
		SystemParameters sysParams = new SystemParameters(new Point2f(-0.2f, 0.1f), 0,
				new double[] {-1, 0, 0, -0.5}, new double[] {1, 0, 0, -0.5}, 0, 1);
		SceneGrab grab = new SceneGrab(2);
		DirectedPerceptionPanTilt panTilt = new DirectedPerceptionPanTilt(0, 9600);
		// -60 degrees at 77.77 positions per degree gives position -4666.
		panTilt.movePanTo((int) (-60 * 77.77));
		BufferedImage bi = grab.captureImage(params, 1);
		ThreeViews3DPoints points = grab.pointDetect(params, sysParams, bi, panTilt, 2, 1, 12, 30);
		assertEquals(0, points.getNumLines());
	}

	/** A gap before a line's last point is filled up to that point, and the two edges of a line may differ in length. */
	@Test
	public void lineGapsAreFilledAndEdgesOfUnequalLengthPaired() {
		// The rows run 0, 1 and 4, so rows 2 and 3 are filled in. That gives five points, one per
		// row, ending at x = 14.
		Point2f[] filled = PointExtract.fillLine(new Point2f[] {new Point2f(10, 0), new Point2f(10, 1), new Point2f(14, 4)});
		assertEquals(5, filled.length);
		for (int y = 0; y < filled.length; y++)
			assertEquals(y, filled[y].y, 0);
		assertEquals(14, filled[4].x, 0);

		Point2f[] left = {new Point2f(10, 0), new Point2f(10, 1), new Point2f(10, 2)};
		Point2f[] right = {new Point2f(14, 0), new Point2f(14, 1)};
		// The left edge has three points and the right two, so only two midpoints come back. The
		// second one, (12, 1), halves 10 and 14.
		Point2f[] mid = PointExtract.lineMidPoint(left, right);
		assertEquals(2, mid.length);
		assertEquals(new Point2f(12, 1), mid[1]);
	}

	/** The camera ray through the image point meets the plane z = 2 (made as calibrate makes it) in front of the camera. */
	@Test
	public void cameraRayMeetsThePlaneInFront() {
		// The line through (0.5, 0, -1) and the origin reaches z = 2 at t = -2, which is x = -1.
		Point3f p = Triangulate.linePlaneIntersection(new Point3f(0.5f, 0, -1), new Point3f(0, 0, 0),
				new Point3f(1, 0, 2), new Point3f(-1, 1, 2), new Point3f(1, 1, 2));
		assertEquals(-1, p.x, 1e-5);
		assertEquals(0, p.y, 1e-5);
		assertEquals(2, p.z, 1e-5);
	}

	/** removes the debugging images and line files the scanner writes */
	@AfterClass
	public static void removeDebugFiles() {
		// delete returns false for a file that is not there, so a test that wrote none of these
		// files still passes.
		for (String name : new String[] {"testRed.png", "testMedian.png", "edgeImage.png", "out2DLineLeft.m"})
			new File(name).delete();
	}
}
