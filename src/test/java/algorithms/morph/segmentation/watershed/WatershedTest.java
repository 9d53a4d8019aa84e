/*
 * Runs immersion and marker watersheds on a 7x5 image, and on a three-slice stack of it, where a
 * 200 ridge at x = 3 divides two lower basins. Results are Hashtables keyed "x,y" in 2-D and
 * "x,y,z" in 3-D, with pixel objects as values. The helpers read back one label per column and
 * check the two basins and the watershed line.
 */
package algorithms.morph.segmentation.watershed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.Hashtable;

import org.junit.Test;

/**
 * Immersion (2-D, 3-D) and marker (Mayer, 2-D, 3-D) watersheds on two basins
 * separated by a ridge at x = 3.
 */
public class WatershedTest {

	/**
	 * The left basin bottoms at 10 on x = 0 and the right at 5 on x = 6; column 3 is the ridge.
	 */
	private static final int[] PROFILE = { 10, 20, 30, 200, 40, 20, 5 };

	/** 7x5 grey image, each column at PROFILE[x]; the slice index tilts the heights */
	private static Image ridge(int z) {
		BufferedImage image = new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 5; y++) {
			for (int x = 0; x < 7; x++) {
				// Adding y and z tilts each column slightly. The largest value is 200 + 4 + 2 =
				// 206, so it still fits one byte.
				int v = PROFILE[x] + z + y;
				image.setRGB(x, y, (v << 16) | (v << 8) | v);
			}
		}
		return image;
	}

	private static Image[] volume() {
		return new Image[] { ridge(0), ridge(1), ridge(2) };
	}

	/** label of column x, the same along the column; 0 on the ridge */
	private static int[] columnLabels(Hashtable<String, ?> pixels, String suffix) {
		int[] labels = new int[7];
		for (int x = 0; x < 7; x++) {
			for (int y = 0; y < 5; y++) {
				Object p = pixels.get(x + "," + y + suffix);
				int label = (p instanceof WatershedPixel) ? ((WatershedPixel) p).Label : ((WatershedPixel3D) p).Label;
				// From row 1 on, each label is compared with the row above, so a whole column must
				// share one label.
				if (y > 0) {
					assertEquals("column " + x, labels[x], label);
				}
				labels[x] = label;
			}
		}
		return labels;
	}

	private static void assertTwoBasinsAndALine(int[] labels) {
		assertTrue(labels[0] > 0 && labels[6] > 0);
		assertNotEquals(labels[0], labels[6]);
		// Columns 0 to 2 fall into one basin and columns 4 to 6 into the other.
		assertEquals(labels[0], labels[2]);
		assertEquals(labels[6], labels[4]);
		assertEquals(WatershedCommon.WSHED, labels[3]);
	}

	@Test
	public void immersion2D() {
		Hashtable<String, WatershedPixel> pixels = Watershed.WatershedImage(ridge(0));
		// 7 * 5 = 35, one entry per pixel; in 3-D it is 35 * 3 = 105.
		assertEquals(35, pixels.size());
		assertTwoBasinsAndALine(columnLabels(pixels, ""));
	}

	@Test
	public void immersion3D() throws Exception {
		Hashtable<String, WatershedPixel3D> pixels = Watershed.WatershedImage3D(volume());
		assertEquals(105, pixels.size());
		int[] first = columnLabels(pixels, ",0");
		assertTwoBasinsAndALine(first);
		// Slices 1 and 2 must repeat slice 0's label for every column.
		for (int z = 1; z < 3; z++) {
			int[] labels = columnLabels(pixels, "," + z);
			for (int x = 0; x < 7; x++) {
				assertEquals("one basin through the slices", first[x], labels[x]);
			}
		}
	}

	@Test
	public void marker2D() throws Exception {
		Hashtable<String, WatershedPixel> pixels = new WatershedGrayscaleMayer(4).ProcessFilter(ridge(0));
		assertTwoBasinsAndALine(columnLabels(pixels, ""));
		// The 8-connected marker watershed must split the image the same way as the 4-connected
		// one.
		pixels = new WatershedGrayscaleMayer(8).ProcessFilter(ridge(0));
		assertTwoBasinsAndALine(columnLabels(pixels, ""));
	}

	@Test
	public void marker3D() throws Exception {
		Hashtable<String, WatershedPixel3D> pixels = new WatershedGrayscaleMayer(4).ProcessFilter(volume());
		assertNotNull(pixels);
		int[] first = columnLabels(pixels, ",0");
		assertTwoBasinsAndALine(first);
		// Here only the right basin's column is compared across the stack.
		assertEquals(first[6], columnLabels(pixels, ",2")[6]);
	}
}
