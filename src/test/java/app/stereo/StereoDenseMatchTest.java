package app.stereo;

import static org.junit.Assert.assertEquals;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Hashtable;
import java.util.Random;

import javax.vecmath.Point2i;

import org.junit.Test;

public class StereoDenseMatchTest {

	static final int W = 80, H = 60, D = 4;

	/**
	 * A left image of the grey texture[row][col] and a right image in which
	 * every left pixel has moved D columns to the left (disparity D).
	 */
	static BufferedImage[] pair(int[][] texture) {
		BufferedImage left = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
		BufferedImage right = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
		for (int r = 0; r < H; r++)
			for (int c = 0; c < W; c++) {
				// Multiplying by 0x010101 copies the grey level into red, green and blue.
				left.setRGB(c, r, texture[r][c] * 0x010101);
				// Right column c shows left column c + D, so the texture is D columns wider than
				// the images.
				right.setRGB(c, r, texture[r][c + D] * 0x010101);
			}
		return new BufferedImage[] {left, right};
	}

	static Hashtable parameters(String costType, Dimension window, Rectangle region) {
		Hashtable parameters = new Hashtable();
		parameters.put("windowsizes", new Dimension[] {window});
		parameters.put("cost type", StereoDenseMatch.CostType.toTag(costType));
		// Must be at least D for the shift to be found.
		parameters.put("maxdisparity", new Integer(10));
		parameters.put("maxsequentialocclusions", new Integer(20));
		parameters.put("image region", region);
		return parameters;
	}

	/** checks that a disparity map holds D away from the borders: margin rows, margin + 8 columns */
	static void assertShift(float[][] map, int margin) {
		// Columns need 8 more pixels of margin than rows, for the disparity search along rows.
		for (int r = margin; r < H - margin; r++)
			for (int c = margin + 8; c < W - margin - 8; c++)
				assertEquals("row " + r + " col " + c, D, map[r][c], 0);
	}

	/** one channel (0 left-right, 1 right-left) of the maps of computeStereoDenseMatching */
	static float[][] channel(float[][][] maps, int channel) {
		float[][] map = new float[H][W];
		for (int r = 0; r < H; r++)
			for (int c = 0; c < W; c++)
				map[r][c] = maps[r][c][channel];
		return map;
	}

	/** a textured image and a copy shifted by D: both disparity maps hold D, for each cost type and region. */
	@Test
	public void shiftedCopyGivesTheShiftForEachCostType() {
		// A fixed seed keeps the texture, and so the result, the same on every run.
		Random random = new Random(3);
		int[][] texture = new int[H][W + D];
		for (int r = 0; r < H; r++)
			for (int c = 0; c < W + D; c++)
				texture[r][c] = random.nextInt(256);
		BufferedImage[] pair = pair(texture);
		// a region inside the image, and the whole image up to its borders
		for (Rectangle region : new Rectangle[] {new Rectangle(10, 0, W - 20, H), new Rectangle(0, 0, W, H)})
			for (int i = 0; i < StereoDenseMatch.costTypes.length; i++) {
				Hashtable parameters = parameters(StereoDenseMatch.costTypes[i], new Dimension(5, 3), region);
				float[][][] map = new StereoDenseMatch().computeStereoDenseMatching(pair[0], pair[1], parameters);
				assertShift(channel(map, 0), 12);
				assertShift(channel(map, 1), 12);
			}
	}

	/**
	 * A window of 9 columns by 1 row sees 9 vertical stripes of two grey levels,
	 * enough to tell where it is; 1 column by 9 rows sees one stripe only.
	 */
	@Test
	public void windowSizeIsColumnsByRows() {
		Random random = new Random(5);
		int[][] texture = new int[H][W + D];
		for (int c = 0; c < W + D; c++) {
			// Each column has one grey from top to bottom, so a 1-column window matches at every
			// shift onto a column of the same grey.
			int grey = random.nextBoolean() ? 60 : 200;
			for (int r = 0; r < H; r++)
				texture[r][c] = grey;
		}
		BufferedImage[] pair = pair(texture);
		Hashtable parameters = parameters("absdistance", new Dimension(9, 1), new Rectangle(10, 0, W - 20, H));
		assertShift(channel(new StereoDenseMatch().computeStereoDenseMatching(pair[0], pair[1], parameters), 0), 12);
	}

	/** the one-direction matching sets its own direction; its outlier repair (11 pixels around) keeps the shift */
	@Test
	public void singleMatchingGoesLeftToRight() {
		Random random = new Random(7);
		int[][] texture = new int[H][W + D];
		for (int r = 0; r < H; r++)
			for (int c = 0; c < W + D; c++)
				texture[r][c] = random.nextInt(256);
		BufferedImage[] pair = pair(texture);
		Hashtable parameters = parameters("sqrdistance", new Dimension(5, 3), new Rectangle(12, 12, W - 24, H - 24));
		// The region starts 12 pixels in, and the outlier repair reaches 11 pixels further.
		assertShift(new StereoDenseMatch().computeStereoDenseMatchingSingle(pair[0], pair[1], parameters), 12 + 11);
	}

	/** the matching costs read pixels 0..255, not signed bytes */
	@Test
	public void matchingCostsReadUnsignedPixels() {
		ImageData bright = new ImageData(), dark = new ImageData();
		bright.setColumns(1);
		bright.setComponents(1);
		// As a signed byte, 200 is -56. Unsigned reads give |200 - 100| = 100, 100^2 = 10000 and
		// 200 * 100 = 20000.
		bright.setData(new byte[] {(byte) 200});
		dark.setColumns(1);
		dark.setComponents(1);
		dark.setData(new byte[] {(byte) 100});
		Point2i origin = new Point2i(0, 0);
		assertEquals(100, bright.absDifference(origin, bright, origin, dark));
		assertEquals(100, bright.absDifference(0, 0, bright, 0, 0, dark));
		assertEquals(10000, bright.sqrDifference(origin, bright, origin, dark));
		assertEquals(20000, bright.mul(origin, bright, origin, dark), 0);
	}
}
