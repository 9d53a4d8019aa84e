package app.stereo;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.util.Arrays;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.Shape3D;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.Test;

public class Stereo3DReconstructionTest {

	static final int W = 61, H = 41;
	static final double F = 200, B = 10;

	/**
	 * A pair of equal pinhole cameras B apart along x, with a slight roll between
	 * them (rectifying turns them about the optical axis only, so depth is kept and
	 * both rectified principal points stay at the image centre (30, 20)).
	 */
	static Camera[] pair() {
		Camera[] cameras = new Camera[2];
		for (int i = 0; i < 2; i++) {
			cameras[i] = new Camera();
			cameras[i].focalDistance = new Point2d(F, F);
			// Integer division gives exactly (30, 20) here, because (W - 1) and (H - 1) are even:
			// 60 / 2 and 40 / 2.
			cameras[i].ccd_center = new Point2d((W - 1) / 2, (H - 1) / 2);
			cameras[i].radial_distortion_coeffs = new double[5];
		}
		cameras[0].rodriguesOrientation = new Vector3d(0, 0, 0.001);
		// Only the left camera carries the pose of the right one relative to it, so the baseline
		// is B along x.
		cameras[0].translation = new Vector3d(-B, 0, 0); // X_right = R X_left + T
		return cameras;
	}

	/** a disparity of 8 everywhere gives one point per pixel, each at depth f B / d. */
	@Test
	public void pointsLieAtDepthFocalTimesBaselineOverDisparity() {
		Camera[] cameras = pair();
		BufferedImage image = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
		float[][] disparity = new float[H][W];
		for (int r = 0; r < H; r++)
			Arrays.fill(disparity[r], 8);
		Shape3D shape = new Stereo3DReconstruction().reconstructPoints(image, image, disparity, cameras[0], cameras[1]);
		GeometryArray points = (GeometryArray) shape.getGeometry();
		assertEquals(W * H, points.getVertexCount());
		Point3d point = new Point3d();
		for (int i = 0; i < W * H; i++) {
			points.getCoordinate(i, point);
			// f B / d = 200 * 10 / 8 = 250 for every pixel.
			assertEquals(F * B / 8, point.z, 1e-6);
		}
	}

	/** the point (12.5, -12.5, 250) seen at row 10, column 40 (left) and 32 (right) comes back */
	@Test
	public void triangulationGivesTheSeenPointBack() {
		Camera[] cameras = pair();
		ImageData pixels = new ImageData(new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB));
		// Left pixel: x = 200 * 12.5 / 250 + 30 = 40 and y = 200 * -12.5 / 250 + 20 = 10. The
		// right camera sees x - 10 = 2.5, which gives column 32, so the disparity is 8.
		Point3d point = new Stereo3DReconstruction().triangulate3D(10, 40, 10, 32, cameras[0], cameras[1], pixels, pixels,
				cameras[0].rodriguesOrientation, cameras[0].translation);
		assertEquals(12.5, point.x, 1e-6);
		assertEquals(-12.5, point.y, 1e-6);
		assertEquals(250, point.z, 1e-6);
	}
}
