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

import org.junit.AfterClass;
import org.junit.Test;

import serialsensors.DirectedPerceptionPanTilt;

public class SceneGrabTest {

	/** Job 3: a scan finds the laser line and prints 3-D points on the wall 1 m away that the stand-in shows. */
	@Test
	public void scanPrintsPointsOnTheWall() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			SceneGrab.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		List<float[]> points = new ArrayList<float[]>();
		for (String line : printed.toString().split("\n")) {
			if (line.matches("-?[0-9.E-]+ -?[0-9.E-]+ -?[0-9.E-]+")) {
				String[] xyz = line.split(" ");
				points.add(new float[] {Float.parseFloat(xyz[0]), Float.parseFloat(xyz[1]), Float.parseFloat(xyz[2])});
			}
		}
		assertTrue(points.size() > 1000);
		float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE;
		for (float[] p : points) {
			assertTrue(Float.isFinite(p[0]) && Float.isFinite(p[1]));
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
		panTilt.movePanTo((int) (-60 * 77.77));
		BufferedImage bi = grab.captureImage(params, 1);
		ThreeViews3DPoints points = grab.pointDetect(params, sysParams, bi, panTilt, 2, 1, 12, 30);
		assertEquals(0, points.getNumLines());
	}

	/** removes the debugging images and line files the scanner writes */
	@AfterClass
	public static void removeDebugFiles() {
		for (String name : new String[] {"testRed.png", "testMedian.png", "edgeImage.png", "out2DLineLeft.m"})
			new File(name).delete();
	}
}
