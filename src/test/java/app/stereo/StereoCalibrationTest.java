package app.stereo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.JMiner;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.ResourceBundle;

import javax.vecmath.Point2d;
import javax.vecmath.Vector3d;

import loaders.MatrixStream;
import math.Matrix;

import org.junit.After;
import org.junit.Test;

/**
 * Corner detection and camera / stereo-pair calibration on checkerboards
 * rendered through known pinhole cameras.
 */
public class StereoCalibrationTest {

	/**
	 * A board of 9 x 8 black and white squares of 30 mm on white paper, seen by a
	 * pinhole camera (focal length 700 pixels, 640 x 480) at X_camera = R X_board + T.
	 */
	public static class Board {
		/**
		 * CX and CY are the middle of the pixel grid, (640 - 1) / 2 and (480 - 1) / 2.
		 */
		public static final double FC = 700, CX = 319.5, CY = 239.5, SQUARE = 30;
		public static final int W = 640, H = 480, SQUARES_X = 9, SQUARES_Y = 8;
		double[][] r;
		double[] t;

		/** the board turned about x, y and z, its middle at the given depth */
		public Board(double ax, double ay, double az, double depth) {
			double[][] rx = { { 1, 0, 0 }, { 0, Math.cos(ax), -Math.sin(ax) }, { 0, Math.sin(ax), Math.cos(ax) } };
			double[][] ry = { { Math.cos(ay), 0, Math.sin(ay) }, { 0, 1, 0 }, { -Math.sin(ay), 0, Math.cos(ay) } };
			double[][] rz = { { Math.cos(az), -Math.sin(az), 0 }, { Math.sin(az), Math.cos(az), 0 }, { 0, 0, 1 } };
			r = multiply(rz, multiply(ry, rx));
			t = new double[3];
			for (int i = 0; i < 3; i++)
				t[i] = -(r[i][0] * SQUARES_X + r[i][1] * SQUARES_Y) * SQUARE / 2;
			t[2] += depth;
		}

		/** one of the four views the tests use */
		public static Board view(int k) {
			double[][] angles = { { 0.3, -0.2, 0.1 }, { -0.25, 0.3, -0.05 }, { 0.1, 0.35, 0.2 }, { -0.3, -0.25, -0.15 } };
			// The four depths are 600, 640, 680 and 720 mm.
			return new Board(angles[k][0], angles[k][1], angles[k][2], 600 + 40 * k);
		}

		/** the same board seen by a second camera at X_second = rs X_this + ts */
		Board seenFrom(double[][] rs, double[] ts) {
			// The zero-angle board only provides arrays. Both r and t are overwritten below, and t
			// is reset from ts first.
			Board b = new Board(0, 0, 0, 0);
			// rs (r X + t) + ts = (rs r) X + (rs t + ts).
			b.r = multiply(rs, r);
			for (int i = 0; i < 3; i++) {
				b.t[i] = ts[i];
				for (int j = 0; j < 3; j++)
					b.t[i] += rs[i][j] * t[j];
			}
			return b;
		}

		static double[][] multiply(double[][] a, double[][] b) {
			double[][] c = new double[3][3];
			for (int i = 0; i < 3; i++)
				for (int j = 0; j < 3; j++)
					for (int k = 0; k < 3; k++)
						c[i][j] += a[i][k] * b[k][j];
			return c;
		}

		/** the pixel of a point (x, y) of the board */
		public double[] project(double x, double y) {
			double[] p = new double[3];
			for (int i = 0; i < 3; i++)
				p[i] = r[i][0] * x + r[i][1] * y + t[i];
			// Ideal pinhole with no skew and no distortion, matching the zero kc the calibration
			// is expected to find.
			return new double[] { FC * p[0] / p[2] + CX, FC * p[1] / p[2] + CY };
		}

		/** the grey image, 4 x 4 samples for each pixel */
		public BufferedImage render() {
			Matrix h = new Matrix(3, 3);
			for (int i = 0; i < 3; i++) {
				h.data[i][0] = r[i][0];
				h.data[i][1] = r[i][1];
				h.data[i][2] = t[i];
			}
			Matrix k = new Matrix(3, 3);
			k.data[0][0] = k.data[1][1] = FC;
			k.data[0][2] = CX;
			k.data[1][2] = CY;
			k.data[2][2] = 1;
			// (K H)^-1 maps a homogeneous pixel to a board point up to scale. Dividing by the
			// third coordinate gives mm, and dividing by SQUARE gives square units.
			double[][] back = Matrix.multiply(k, h).invert().data;
			BufferedImage image = new BufferedImage(W, H, BufferedImage.TYPE_BYTE_GRAY);
			WritableRaster raster = image.getRaster();
			for (int v = 0; v < H; v++)
				for (int u = 0; u < W; u++) {
					double sum = 0;
					for (int a = 0; a < 16; a++) {
						// The 16 samples sit at offsets -0.375, -0.125, 0.125 and 0.375 around the
						// pixel centre, so edges come out anti-aliased.
						double uu = u + (a % 4 + 0.5) / 4 - 0.5, vv = v + (a / 4 + 0.5) / 4 - 0.5;
						double z = back[2][0] * uu + back[2][1] * vv + back[2][2];
						double x = (back[0][0] * uu + back[0][1] * vv + back[0][2]) / z / SQUARE;
						double y = (back[1][0] * uu + back[1][1] * vv + back[1][2]) / z / SQUARE;
						// Beyond one square outside the board is background (90). Squares whose
						// floor indices sum to an even number are black (30). Everything else,
						// white squares and the white margin, is 200.
						if (x < -1 || y < -1 || x > SQUARES_X + 1 || y > SQUARES_Y + 1)
							sum += 90;
						else if (x >= 0 && y >= 0 && x < SQUARES_X && y < SQUARES_Y
								&& ((int) Math.floor(x) + (int) Math.floor(y)) % 2 == 0)
							sum += 30;
						else
							sum += 200;
					}
					raster.setSample(u, v, 0, (int) Math.round(sum / 16));
				}
			return image;
		}

		/** the four outer inner corners, as a user clicks them */
		public Point[] clicks() {
			// The extreme inner corners, (1, 1) to (8, 7). Rounding to whole pixels puts each
			// click within about 0.7 pixel of the true corner.
			int[][] corners = { { 1, 1 }, { SQUARES_X - 1, 1 }, { SQUARES_X - 1, SQUARES_Y - 1 }, { 1, SQUARES_Y - 1 } };
			Point[] points = new Point[4];
			for (int i = 0; i < 4; i++) {
				double[] p = project(corners[i][0] * SQUARE, corners[i][1] * SQUARE);
				points[i] = new Point((int) Math.round(p[0]), (int) Math.round(p[1]));
			}
			return points;
		}

		/**
		 * Checks that every inner corner was found within 2 pixels and that every
		 * point found lies within 2 pixels of a corner of the squares.
		 */
		public void assertCornersFound(Matrix found) {
			for (int x = 0; x <= SQUARES_X; x++)
				for (int y = 0; y <= SQUARES_Y; y++) {
					double[] p = project(x * SQUARE, y * SQUARE);
					// Corners on the board's edge need not be found, but a point found there still
					// passes the second check.
					boolean inner = x > 0 && y > 0 && x < SQUARES_X && y < SQUARES_Y, seen = false;
					for (int j = 0; j < found.columns; j++)
						seen |= Math.hypot(found.data[0][j] - p[0], found.data[1][j] - p[1]) < 2;
					assertTrue("corner " + x + "," + y + " at " + Arrays.toString(p), seen || !inner);
				}
			for (int j = 0; j < found.columns; j++) {
				double nearest = Double.MAX_VALUE;
				for (int x = 0; x <= SQUARES_X; x++)
					for (int y = 0; y <= SQUARES_Y; y++) {
						double[] p = project(x * SQUARE, y * SQUARE);
						nearest = Math.min(nearest, Math.hypot(found.data[0][j] - p[0], found.data[1][j] - p[1]));
					}
				assertTrue("point " + found.data[0][j] + "," + found.data[1][j], nearest < 2);
			}
		}
	}

	/** the parameters that JMiner's Calibrate Camera reads from its resources */
	static Hashtable parameters(boolean ipMethod, boolean matlabMethod) {
		Hashtable parameters = newJMiner().getCalibrationParameters();
		parameters.put("IPMethod", Boolean.valueOf(ipMethod));
		parameters.put("MatlabMethod", Boolean.valueOf(matlabMethod));
		return parameters;
	}

	static JMiner jminer;

	/**
	 * One JMiner is shared within a test and dropped after it. This needs a display, since the
	 * default screen device cannot be had in a headless environment.
	 */
	static JMiner newJMiner() {
		if (jminer == null)
			jminer = new JMiner(null, GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
					.getDefaultConfiguration(), ResourceBundle.getBundle("resources.jminer"));
		return jminer;
	}

	@After
	public void closeWindows() {
		// Disposes every window the test opened, and clears the cache so the next test builds a
		// fresh JMiner.
		for (Frame f : Frame.getFrames())
			f.dispose();
		jminer = null;
	}

	/** each of the three detections finds the corners of three views. */
	@Test
	public void cornerDetectionsFindTheBoardCorners() {
		Board[] boards = { Board.view(0), Board.view(1), Board.view(2) };
		Image[] images = new Image[boards.length];
		Point[][] clicks = new Point[boards.length][];
		for (int i = 0; i < boards.length; i++) {
			images[i] = boards[i].render();
			clicks[i] = boards[i].clicks();
		}
		StereoCornerDetection detection = new StereoCornerDetection(newJMiner());
		// Each detection gets the flags of its own method: plain, Matlab, and IP fit.
		Matrix[][] found = { detection.detectImagesCorners(images, clicks, parameters(false, false)),
				detection.detectImagesCornersMatlab(images, clicks, parameters(false, true)),
				detection.detectImagesCornersIPFit(images, clicks, parameters(true, false)) };
		for (int method = 0; method < found.length; method++)
			for (int i = 0; i < boards.length; i++)
				boards[i].assertCornersFound(found[method][i]);
		// the grid between the clicks: 8 x 7 inner corners
		assertEquals(56, found[0][0].columns);
		assertEquals(56, found[1][0].columns);
	}

	/** the calibration recovers the focal length and the principal point. */
	@Test
	public void calibrationRecoversTheCamera() {
		Image[] images = new Image[4];
		Point[][] clicks = new Point[4][];
		for (int i = 0; i < 4; i++) {
			images[i] = Board.view(i).render();
			clicks[i] = Board.view(i).clicks();
		}
		Camera camera = new Camera();
		new StereoCalibrateAlgorithms(newJMiner()).calibFromGivenImages(camera, images, clicks, parameters(false, false));
		// 2 % is 14 pixels of focal length, and about 6.4 and 4.8 pixels of principal point.
		assertEquals(Board.FC, camera.focalDistance.x, 0.02 * Board.FC);
		assertEquals(Board.FC, camera.focalDistance.y, 0.02 * Board.FC);
		assertEquals(Board.CX, camera.ccd_center.x, 0.02 * Board.CX);
		assertEquals(Board.CY, camera.ccd_center.y, 0.02 * Board.CY);
		// the board of view 0 is about 600 mm away
		assertEquals(600, Math.sqrt(camera.features.Tkk[0].normSquared()), 60);

		// the decompositions this rests on: a rotation's singular values are 1, its
		// inverse is its transpose, and a wide matrix has a full V whose last column
		// spans its null space
		Matrix rotation = StereoCalibrateAlgorithms.rodrigues(camera.features.omkk[0])[0];
		Matrix[] usv = rotation.MAXsvd(true);
		// Every singular value of a rotation is 1; this checks the smallest one.
		assertEquals(1, usv[1].data[2][2], 1e-9);
		assertEquals(0, Matrix.sub(rotation.invert(), rotation.transpose()).norm(), 1e-9);
		Matrix wide = rotation.getSubBlock(0, 0, 3, 2);
		// wide has three columns but rank at most 2, so V is 3 x 3 and its third column is a unit
		// null vector.
		Matrix v = wide.MAXsvd(true)[2];
		assertEquals(3, v.rows);
		assertEquals(0, Matrix.multiply(wide, v.getColumn(2)).norm(), 1e-9);
		assertEquals(1, v.getColumn(2).norm(), 1e-9);
		Matrix[] eigen = Matrix.multiply_M1tM2(wide, wide).getSubBlock(0, 0, 2, 2).getSymmetricEigenValuesandVectors();
		Matrix vector = eigen[1].getColumn(1);
		// The eigenvalue in eigen[0].data[0][1] and eigenvector column 1 must satisfy A v = lambda
		// v.
		assertEquals(0, Matrix.sub(Matrix.multiply(Matrix.multiply_M1tM2(wide, wide).getSubBlock(0, 0, 2, 2), vector),
				vector.scale(eigen[0].data[0][1])).norm(), 1e-9);
	}

	/** a stereo pair with a known baseline and rotation. */
	@Test
	public void stereoCalibrationRecoversTheBaseline() {
		// Only turn.r is used. It is the rig's rotation, and the depth of 0 plays no part.
		Board turn = new Board(0.02, -0.05, 0.01, 0);
		double[] baseline = { -100, 2, 5 };
		Image[][] images = new Image[2][4];
		Point[][][] clicks = new Point[2][4][];
		for (int i = 0; i < 4; i++) {
			// The right camera sees X_right = turn.r X_left + baseline.
			Board[] seen = { Board.view(i), Board.view(i).seenFrom(turn.r, baseline) };
			for (int side = 0; side < 2; side++) {
				images[side][i] = seen[side].render();
				clicks[side][i] = seen[side].clicks();
			}
		}
		Camera left = new Camera(), right = new Camera();
		StereoCalibrateAlgorithms calibration = new StereoCalibrateAlgorithms(newJMiner());
		calibration.calibFromGivenImages(left, images[0], clicks[0], parameters(false, true));
		calibration.calibFromGivenImages(right, images[1], clicks[1], parameters(false, true));
		// The pair's relative pose is read from the left camera's translation and
		// rodriguesOrientation.
		StereoRectify.stereoCamerasCalib(left, right);
		// 2 mm of tolerance on a baseline of about 100 mm.
		assertEquals(baseline[0], left.translation.x, 2);
		assertEquals(baseline[1], left.translation.y, 2);
		assertEquals(baseline[2], left.translation.z, 2);
		Matrix om = new Matrix(3, 1);
		om.data[0][0] = left.rodriguesOrientation.x;
		om.data[1][0] = left.rodriguesOrientation.y;
		om.data[2][0] = left.rodriguesOrientation.z;
		Matrix rotation = StereoCalibrateAlgorithms.rodrigues(om)[0];
		Matrix truth = new Matrix(3, 3);
		truth.data = turn.r;
		// Compared as matrices, so the two rotations are checked directly rather than through
		// their axis-angle vectors.
		assertEquals(0, Matrix.sub(rotation, truth).norm(), 0.01);
	}

	/** a toolbox single-camera file is read into a camera. */
	@Test
	public void singleCameraFileIsRead() throws Exception {
		// Lines starting with % are comments. Pose entries carry a view suffix, _1 here.
		String file = "% calibration results\ntype = 'single';\nname = 'left camera';\nfc = [ 700.5, 701.5 ];\n"
				+ "cc = [ 320 240 ];\nkc = [ -0.1 0.01 0 0 0 ];\nalpha = 0;\nomc_1 = [ 0.1 0.2 0.3 ];\nTc_1 = [ 10 20 600 ];\n";
		Camera camera = Camera.readCameraCalibrationFile(new ByteArrayInputStream(file.getBytes()))[0];
		assertEquals("left camera", camera.name);
		assertEquals(new Point2d(700.5, 701.5), camera.focalDistance);
		assertEquals(new Point2d(320, 240), camera.ccd_center);
		assertEquals(-0.1, camera.radial_distortion_coeffs[0], 0);
		assertEquals(new Vector3d(0.1, 0.2, 0.3), camera.rodriguesOrientation);
		assertEquals(new Vector3d(10, 20, 600), camera.translation);
	}

	/** a camera written to a stream reads back with MatrixStream. */
	@Test
	public void writtenCameraReadsBack() throws Exception {
		Camera camera = new Camera();
		camera.name = "calibrated camera";
		camera.focalDistance = new Point2d(698.25, 699.5);
		camera.ccd_center = new Point2d(318.5, 241);
		camera.radial_distortion_coeffs = new double[] { -0.2, 0.05, 0.001, -0.002, 0 };
		camera.translation = new Vector3d(-100, 2, 5);
		camera.rodriguesOrientation = new Vector3d(0.02, -0.05, 0.01);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		camera.writeCameraCalibrationToStream(bytes);
		MatrixStream stream = new MatrixStream();
		stream.matlabCompatibleRead(new ByteArrayInputStream(bytes.toByteArray()));
		// The identifiers come back in this order, and the values below are indexed by it.
		assertEquals(Arrays.asList("name", "fc", "cc", "kc", "cam_T", "cam_om"), Arrays.asList(stream.getAllIdentifiers()));
		Object[] values = stream.getAllDataObjects();
		assertEquals("calibrated camera", values[0]);
		// fc is written as a row, so [0][1] is the y focal length.
		assertEquals(699.5, ((Matrix) values[1]).data[0][1], 0);
		assertEquals(0.001, ((Matrix) values[3]).data[0][2], 0);
		assertEquals(5, ((Matrix) values[4]).data[0][2], 0);
		assertEquals(-0.05, ((Matrix) values[5]).data[0][1], 0);
	}

	/**
	 * StereoRectify's main calibrates the stereo pair of a toolbox stereo
	 * file (six views of a 7 x 7 grid, with exact projections) named on its command line,
	 * for a turned rig and for one without rotation (rodrigues of the identity is a zero vector).
	 */
	@Test
	public void stereoRectifyMainReadsTheNamedFile() throws Exception {
		// The identity must give an exactly zero vector, with no tolerance.
		assertEquals(0, StereoCalibrateAlgorithms.rodrigues(Matrix.eye(3))[0].norm(), 0);
		for (Board turn : new Board[] { new Board(0.02, -0.05, 0.01, 0), new Board(0, 0, 0, 0) })
			assertMainCalibrates(turn, new double[] { -100, 2, 5 });
	}

	/**
	 * a toolbox stereo file of ten views, written in the textual order of
	 * their names (1, 10, 2, ...), is calibrated as well.
	 */
	@Test
	public void stereoRectifyMainReadsTenViewsInTextualOrder() throws Exception {
		assertMainCalibrates(new Board(0.02, -0.05, 0.01, 0), new double[] { -100, 2, 5 }, 10);
	}

	/**
	 * A rotation by a half turn, and by a little less, gives back its angle
	 * times its axis (the sign of the axis from R - R').
	 */
	@Test
	public void rodriguesOfAHalfTurnGivesItsAxis() {
		// A unit axis: 4 + 9 + 36 = 49, and 49 / 49 = 1.
		double[] n = { 2 / 7.0, 3 / 7.0, -6 / 7.0 };
		for (double theta : new double[] { Math.PI, Math.PI - 1e-5 }) {
			Matrix om = new Matrix(3, 1);
			for (int i = 0; i < 3; i++)
				om.data[i][0] = theta * n[i];
			Matrix back = StereoCalibrateAlgorithms.rodrigues(StereoCalibrateAlgorithms.rodrigues(om)[0])[0];
			// At exactly pi, R - R' vanishes and n and -n give the same rotation, so the sign is
			// taken from the result. Just below pi it must be +.
			double sign = theta == Math.PI ? Math.signum(back.data[0][0]) : 1;
			for (int i = 0; i < 3; i++)
				assertEquals(sign * theta * n[i], back.data[i][0], 1e-7);
		}
	}

	static void assertMainCalibrates(Board turn, double[] baseline) throws Exception {
		assertMainCalibrates(turn, baseline, 6);
	}

	static void assertMainCalibrates(Board turn, double[] baseline, int views) throws Exception {
		StringBuffer text = new StringBuffer();
		for (String side : new String[] { "left", "right" })
			text.append("fc_" + side + " = [ 700 ; 700 ];\ncc_" + side + " = [ 319.5 ; 239.5 ];\nkc_" + side
					+ " = [ 0 ; 0 ; 0 ; 0 ; 0 ];\n");
		String[] names = new String[views];
		for (int k = 0; k < views; k++)
			names[k] = "" + (k + 1);
		// String order. For ten views this is 1, 10, 2, ..., 9; for six it equals numeric order.
		Arrays.sort(names);
		for (String name : names) {
			int k = Integer.parseInt(name) - 1;
			// Views differ in tilt direction and roll, all at 600 mm.
			Board left = new Board(0.3 * Math.cos(k), 0.3 * Math.sin(k), 0.1 * k, 600);
			Board[] sides = { left, left.seenFrom(turn.r, baseline) };
			for (int s = 0; s < 2; s++) {
				// rodrigues of a 3 x 3 rotation returns the 3 x 1 vector written as omc.
				Matrix om = new Matrix(3, 3);
				om.data = sides[s].r;
				Matrix x = new Matrix(2, 49), points = new Matrix(3, 49), t = new Matrix(3, 1);
				for (int i = 0; i < 49; i++) {
					// A 7 x 7 grid of corners from 30 to 210 mm, column index i % 7 and row index
					// i / 7.
					points.data[0][i] = (1 + i % 7) * Board.SQUARE;
					points.data[1][i] = (1 + i / 7) * Board.SQUARE;
					double[] p = sides[s].project(points.data[0][i], points.data[1][i]);
					x.data[0][i] = p[0];
					x.data[1][i] = p[1];
				}
				for (int i = 0; i < 3; i++)
					t.data[i][0] = sides[s].t[i];
				String end = (s == 0 ? "_left_" : "_right_") + (k + 1);
				// Left entries carry "_left_". The right camera's pose is named omc_k and Tc_k
				// without a side.
				write(text, (s == 0 ? "omc_left_" : "omc_") + (k + 1), StereoCalibrateAlgorithms.rodrigues(om)[0]);
				write(text, (s == 0 ? "Tc_left_" : "Tc_") + (k + 1), t);
				write(text, "x" + end, x);
				write(text, "XX" + end, points);
			}
		}
		File file = File.createTempFile("stereo_inside_params", ".data");
		file.deleteOnExit();
		FileWriter writer = new FileWriter(file);
		writer.write(text.toString());
		writer.close();

		ByteArrayOutputStream output = new ByteArrayOutputStream();
		PrintStream out = System.out;
		// Output is captured to read the printed T_left. The finally restores System.out even if
		// main throws.
		System.setOut(new PrintStream(output, true));
		try {
			StereoRectify.main(new String[] { file.getPath() });
		} finally {
			System.setOut(out);
		}
		String printed = output.toString();
		// "T_left = [" is 10 characters, and the last occurrence is the final result.
		String line = printed.substring(printed.lastIndexOf("T_left = [") + 10);
		String[] t = line.substring(0, line.indexOf(']')).split(",");
		for (int i = 0; i < 3; i++)
			assertEquals(baseline[i], Double.parseDouble(t[i]), 0.5);
	}

	static void write(StringBuffer text, String name, Matrix m) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		MatrixStream.matlabscriptCompatibleWrite(bytes, name, m);
		text.append(bytes.toString());
	}
}
