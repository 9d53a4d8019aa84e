package app.stereo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point2d;
import javax.vecmath.Vector3d;

import org.junit.Test;

public class StereoRectifyTest {

	/**
	 * Odd sizes put the principal point (W-1)/2 = 40, (H-1)/2 = 30 on a pixel centre.
	 */
	static final int W = 81, H = 61;
	/**
	 * On the plane at DEPTH one unit spans F/DEPTH = 2 pixels in the left image. So the dot at y =
	 * -8 lands near row 30 - 16 = 14, in the upper half, and the one at y = 9 near row 48, in the
	 * lower half.
	 */
	static final double F = 200, DEPTH = 100;
	/** two dark dots on a white plane at z = DEPTH of the left camera */
	static final double[][] DOTS = {{-2, -8}, {14, 9}};

	/** a pinhole camera with the principal point at the image centre and no distortion */
	static Camera camera(double f) {
		Camera camera = new Camera();
		camera.focalDistance = new Point2d(f, f);
		camera.ccd_center = new Point2d((W - 1) / 2.0, (H - 1) / 2.0);
		camera.radial_distortion_coeffs = new double[5];
		return camera;
	}

	/**
	 * The plane seen by a camera at X_cam = R X_left + T: each pixel's ray is cut
	 * with the plane and the pixel is black within 2 units of a dot.
	 */
	static BufferedImage view(Matrix3d rotation, Vector3d translation) {
		BufferedImage image = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
		Matrix3d back = new Matrix3d(rotation);
		back.transpose();
		Vector3d origin = new Vector3d(translation);
		back.transform(origin);
		origin.negate(); // the camera centre in the left frame
		for (int v = 0; v < H; v++)
			for (int u = 0; u < W; u++) {
				// The pixel's ray in camera coordinates, scaled so that z = 1, then turned into
				// the left frame.
				Vector3d ray = new Vector3d((u - (W - 1) / 2.0) / F, (v - (H - 1) / 2.0) / F, 1);
				back.transform(ray);
				// The ray parameter where the ray meets z = DEPTH. ray.z stays near 1 because the
				// rotation is small.
				double s = (DEPTH - origin.z) / ray.z;
				double x = origin.x + s * ray.x, y = origin.y + s * ray.y;
				boolean dark = false;
				for (double[] dot : DOTS)
					dark |= Math.hypot(x - dot[0], y - dot[1]) < 2;
				image.setRGB(u, v, dark ? 0 : 0xffffff);
			}
		return image;
	}

	/** the darkness-weighted mean row of the upper (top) or lower half of an image */
	static double darkRow(Image image, boolean top) {
		BufferedImage b = (BufferedImage) image;
		double sum = 0;
		int n = 0;
		for (int v = top ? 0 : H / 2; v < (top ? H / 2 : H); v++)
			for (int u = 0; u < W; u++) {
				// The image is only black or white, so the blue channel is enough: darkness is 255
				// for black and 0 for white.
				int darkness = 255 - (b.getRGB(u, v) & 0xff);
				sum += v * darkness;
				n += darkness;
			}
		// The dot must cover more than three black pixels' worth of darkness, so the mean row does
		// not rest on a sliver of a dot.
		assertTrue("a dot is seen", n > 3 * 255);
		return sum / n;
	}

	/** after rectifyImages each scene point lies on the same row in both images. */
	@Test
	public void rectifiedPairPutsScenePointsOnOneRow() {
		Camera left = camera(F), right = camera(F);
		left.rodriguesOrientation = new Vector3d(0.03, 0.02, 0.01); // X_right = R X_left + T
		left.translation = new Vector3d(-10, 0.3, 0.2);
		Matrix3d rotation = new Matrix3d();
		// The length of the Rodrigues vector is the angle and its direction is the axis.
		rotation.set(new AxisAngle4d(left.rodriguesOrientation, left.rodriguesOrientation.length()));

		Image leftImage = view(new Matrix3d(1, 0, 0, 0, 1, 0, 0, 0, 1), new Vector3d());
		Image rightImage = view(rotation, left.translation);
		// Without this check the test would also pass for a pair whose rows already matched.
		assertTrue("the pair is not rectified yet", Math.abs(darkRow(leftImage, true) - darkRow(rightImage, true)) > 3);

		Image[] rectified = new StereoRectify(null).rectifyImages(leftImage, rightImage, left, right);
		assertEquals(darkRow(rectified[0], true), darkRow(rectified[1], true), 0.3);
		assertEquals(darkRow(rectified[0], false), darkRow(rectified[1], false), 0.3);
	}
}
