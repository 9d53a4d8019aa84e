/*
 * Builds a synthetic calibrated stereo pair. view() renders what a pinhole camera with focal
 * length F, centred on the image, sees of the plane z = DEPTH covered in random grey squares, for
 * a left camera at the origin and a right one at rotation R and translation T. The test places
 * matching Camera objects in miner.stereoPair and creates both frames. It then runs rectification,
 * dense matching and reconstruction by clicking menu items found through their resource labels,
 * and counts reconstructed points near the plane.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.stereo.Camera;

import gui.ImageFrame;

import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.util.Random;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.Shape3D;
import javax.swing.JMenuItem;
import javax.swing.JTree;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;
import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.After;
import org.junit.Test;

public class JMinerStereoTest {

	static final int W = 121, H = 81;
	static final double F = 200, DEPTH = 250;

	@After
	public void closeWindows() {
		for (Frame f : Frame.getFrames())
			f.dispose();
	}

	/**
	 * A camera at X_cam = R X_left + T looking at a plane z = DEPTH (left frame)
	 * covered with random grey squares of side 3.
	 */
	static BufferedImage view(Matrix3d rotation, Vector3d translation) {
		BufferedImage image = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
		// Inverting X_cam = R X + T gives X = R^T (X_cam - T), so the camera origin in the left
		// frame is -R^T T and each pixel ray is turned by R^T.
		Matrix3d back = new Matrix3d(rotation);
		back.transpose();
		Vector3d origin = new Vector3d(translation);
		back.transform(origin);
		origin.negate();
		for (int v = 0; v < H; v++)
			for (int u = 0; u < W; u++) {
				// Back-projects pixel (u, v) to a ray with z = 1 through the centre ((W - 1) / 2,
				// (H - 1) / 2) = (60, 40).
				Vector3d ray = new Vector3d((u - (W - 1) / 2.0) / F, (v - (H - 1) / 2.0) / F, 1);
				back.transform(ray);
				// s is where the ray meets the plane z = DEPTH.
				double s = (DEPTH - origin.z) / ray.z;
				// Plane coordinates are floored to squares of side 3, and the pair is folded into
				// one seed, so a square gets the same grey in both views.
				long square = (long) Math.floor((origin.x + s * ray.x) / 3) * 7919 + (long) Math.floor((origin.y + s * ray.y) / 3);
				// Seeding Random with the square number makes its grey repeatable, from 28 to 227.
				image.setRGB(u, v, (new Random(square).nextInt(200) + 28) * 0x010101);
			}
		return image;
	}

	static void click(JMiner miner, String label) throws Exception {
		for (MenuElement menu : miner.frame.getJMenuBar().getSubElements())
			for (MenuElement item : menu.getSubElements()[0].getSubElements())
				if (((JMenuItem) item).getText().equals(miner.getString(label))) {
					SwingUtilities.invokeAndWait(() -> ((JMenuItem) item).doClick());
					return;
				}
		throw new AssertionError("no menu item " + label);
	}

	static void select(JMiner miner, String first, String second) throws Exception {
		JTree tree = (JTree) JMinerTest.find(miner, JTree.class);
		TreePath[] paths = {JMinerTest.path(tree, first), JMinerTest.path(tree, second)};
		SwingUtilities.invokeAndWait(() -> tree.setSelectionPaths(paths));
	}

	/**
	 * with a calibrated pair, select the left and right frames, Rectify Pair,
	 * select the rectified frames, Dense Matching, Reconstruct 3D: the points appear
	 * in the 3-D window, many at about the depth of the plane seen.
	 */
	@Test
	public void pairIsRectifiedMatchedAndReconstructed() throws Exception {
		Camera[] cameras = new Camera[2];
		for (int i = 0; i < 2; i++) {
			cameras[i] = new Camera();
			cameras[i].focalDistance = new Point2d(F, F);
			cameras[i].ccd_center = new Point2d((W - 1) / 2.0, (H - 1) / 2.0);
			// Both cameras share focal length and centre and have five zero distortion
			// coefficients.
			cameras[i].radial_distortion_coeffs = new double[5];
		}
		cameras[0].rodriguesOrientation = new Vector3d(0.03, 0.02, 0.01);
		cameras[0].translation = new Vector3d(-10, 0.3, 0.2);
		Matrix3d rotation = new Matrix3d();
		// The Rodrigues vector gives both the axis and the angle, its length (about 0.037 rad);
		// the right view is rendered with this rotation and camera 0's translation.
		rotation.set(new AxisAngle4d(cameras[0].rodriguesOrientation, cameras[0].rodriguesOrientation.length()));

		JMiner miner = JMinerTest.newJMiner();
		miner.stereoPair = cameras; // as Calibrate Stereo Pair leaves it
		// The left view uses the identity rotation and no translation.
		miner.createImageFrame("left", view(new Matrix3d(1, 0, 0, 0, 1, 0, 0, 0, 1), new Vector3d()));
		miner.createImageFrame("right", view(rotation, cameras[0].translation));

		select(miner, "left", "right");
		click(miner, "StereoMenu.rectify_label");
		select(miner, "Rectified left", "Rectified right");
		click(miner, "StereoMenu.dense_label");
		assertNotNull(JMinerTest.frame((JTree) JMinerTest.find(miner, JTree.class), "Disparity right-left Rectified left"));
		click(miner, "StereoMenu.reconstruct_label");
		Shape3D points = (Shape3D) miner.renderFrame.pane3d.searchTree(0).getChild(0);
		GeometryArray geometry = (GeometryArray) points.getGeometry();
		int nearThePlane = 0;
		Point3d point = new Point3d();
		for (int i = 0; i < geometry.getVertexCount(); i++) {
			geometry.getCoordinate(i, point);
			// Within 10% of DEPTH means z between 225 and 275.
			if (Math.abs(point.z - DEPTH) < 0.1 * DEPTH)
				nearThePlane++;
		}
		// one point for each pixel, also those that were not matched (disparity -1)
		assertEquals(W * H, geometry.getVertexCount());
		// More than a third of the 121 x 81 = 9801 pixels, that is over 3267 points, must land
		// near the plane.
		assertTrue(nearThePlane + " points near the plane", nearThePlane > W * H / 3);
		assertTrue(miner.renderFrame.isShowing());
		assertEquals(2, miner.renderFrame.objectList.size());
	}
}
