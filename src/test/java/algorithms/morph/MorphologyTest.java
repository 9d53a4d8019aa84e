/*
 * Runs each morphology class on tiny row-major buffers and on image stacks, and compares the
 * results with answers worked out by hand. A neighbour count of 4 or 8 on a 2-D buffer acts as 6
 * or 26 on a volume given as one array per slice. The stack tests only check that the
 * half-transparent alpha survives each operation.
 */
package algorithms.morph;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.awt.Image;
import java.awt.image.BufferedImage;

import org.junit.Test;

/**
 * Regional maxima/minima, h-maxima, reconstruction by dilation and minima
 * imposition on small buffers whose answers are worked out by hand.
 */
public class MorphologyTest {

	/** 3x2: the 5 at (1,0) has only one higher pixel, the 9 down-left of it */
	private static short[] downLeft() {
		// Row-major with width 3: row 0 is 0 5 0 and row 1 is 9 0 0, so the 9 at (0,1) touches the
		// 5 only diagonally.
		return new short[] { 0, 5, 0, 9, 0, 0 };
	}

	@Test
	public void regionalMaximaAndMinimaFollowTheConnectivity() throws Exception {
		// With 8 neighbours the 5 sees the higher 9 and is not a maximum; with 4 neighbours it is
		// one, and the 9 is a maximum in both cases.
		assertArrayEquals(new short[] { 0, 0, 0, 1, 0, 0 }, new ReginalMaximum(8).regionalMaximumBuffer(downLeft(), 3, 2));
		assertArrayEquals(new short[] { 0, 1, 0, 1, 0, 0 }, new ReginalMaximum(4).regionalMaximumBuffer(downLeft(), 3, 2));

		// mirrored heights: the -5 at (1,0) is a minimum only without diagonals
		short[] data = new short[] { 0, -5, 0, -9, 0, 0 };
		assertArrayEquals(new short[] { 0, 0, 0, 1, 0, 0 }, new ReginalMinimum(8).reginalMinimumBuffer(data, 3, 2));
		assertArrayEquals(new short[] { 0, 1, 0, 1, 0, 0 }, new ReginalMinimum(4).reginalMinimumBuffer(data, 3, 2));
		// The minimum run must leave its input unchanged.
		assertArrayEquals("input restored", new short[] { 0, -5, 0, -9, 0, 0 }, data);

		// 3D, 6 neighbours: a plateau of 4 spread over two slices is one maximum
		short[][] volume = { { 1, 4, 1, 1 }, { 1, 4, 7, 1 } };
		// The slices {1,4,1,1} and {1,4,7,1} are 2x2. The 4 at (1,0) is in both slices, and with 6
		// neighbours the 7 at (0,1) of slice 1 touches only 1s, so both are maxima.
		assertArrayEquals(new short[][] { { 0, 1, 0, 0 }, { 0, 1, 1, 0 } }, new ReginalMaximum(4).regionalMaximumBuffer(volume, 2, 2));
		// 26 neighbours: the 7 touches the plateau diagonally
		assertArrayEquals(new short[][] { { 0, 0, 0, 0 }, { 0, 0, 1, 0 } }, new ReginalMaximum(8).regionalMaximumBuffer(volume, 2, 2));
	}

	@Test
	public void twentySixNeighboursOnASliceActAsEight() throws Exception {
		ReginalMaximum maximum = new ReginalMaximum(4);
		// 26 is a volume count; on a single slice it must behave like 8, so the 5 again loses to
		// its diagonal 9.
		maximum.setNumberOfNeighbours(26);
		assertArrayEquals(new short[] { 0, 0, 0, 1, 0, 0 }, maximum.regionalMaximumBuffer(downLeft(), 3, 2));
	}

	@Test
	public void minimumTakesTheThreeDimensionalNeighbourCounts() throws Exception {
		ReginalMinimum minimum = new ReginalMinimum();
		// The default constructor set to 6 gives the same plateau answer as the mirrored maximum
		// test, and 26 on a flat buffer then acts as 8.
		minimum.setNumberOfNeighbours(6);
		short[][] volume = { { -1, -4, -1, -1 }, { -1, -4, -7, -1 } };
		assertArrayEquals(new short[][] { { 0, 1, 0, 0 }, { 0, 1, 1, 0 } }, minimum.reginalMinimumBuffer(volume, 2, 2));
		minimum.setNumberOfNeighbours(26);
		assertArrayEquals(new short[] { 0, 0, 0, 1, 0, 0 }, minimum.reginalMinimumBuffer(new short[] { 0, -5, 0, -9, 0, 0 }, 3, 2));
	}

	/** two 3x2 half-transparent grey slices of downLeft() */
	private static Image[] translucentStack() {
		Image[] stack = new Image[2];
		for (int z = 0; z < stack.length; z++) {
			BufferedImage image = new BufferedImage(3, 2, BufferedImage.TYPE_INT_ARGB);
			for (int p = 0; p < 6; p++) {
				int v = downLeft()[p];
				// Alpha 0x80, with the grey value in red, green and blue.
				image.setRGB(p % 3, p / 3, 0x80000000 | (v << 16) | (v << 8) | v);
			}
			stack[z] = image;
		}
		return stack;
	}

	private static void assertAlphaKept(Image[] result) {
		for (Image image : result) {
			for (int p = 0; p < 6; p++) {
				// >>> 24 takes the alpha byte without sign extension.
				assertEquals(0x80, ((BufferedImage) image).getRGB(p % 3, p / 3) >>> 24);
			}
		}
	}

	@Test
	public void stacksKeepTheAlphaChannel() throws Exception {
		assertAlphaKept(new ReginalMaximum(8).regionalMaximum(translucentStack()));
		assertAlphaKept(new ReginalMinimum(8).reginalMinimum(translucentStack()));
		assertAlphaKept(new ExtendedReginalMaximum(8).extendedRegionalMaximum(translucentStack(), 1));
		assertAlphaKept(new ImageReconstruct(8).reconstruct(translucentStack(), translucentStack()));
		assertAlphaKept(new ImposeMinimum(8).imposeMinimum(translucentStack(), translucentStack()));
	}

	@Test
	public void hMaximaKeepOnlyPeaksHigherThanH() throws Exception {
		short[] profile = { 0, 3, 0, 10, 0 };
		// Of the two peaks only the 10 is marked, and the 3 is dropped.
		assertArrayEquals(new short[] { 0, 0, 0, 1, 0 },
				new ExtendedReginalMaximum(4).extendedRegionalMaximumBuffer(profile, 5, 5, 1, 0));
	}

	@Test
	public void reconstructionFloodsTheMarkedObjectOnly() throws Exception {
		// Width 5 and height 2: the 5s and the 3 below the first 5 form the object the marker
		// touches, and it is flooded up to the marker's 3 and no higher. The 7s form another
		// object and stay 0.
		short[] mask = { 5, 5, 0, 7, 7, 3, 0, 0, 7, 0 };
		short[] marker = { 0, 3, 0, 0, 0, 0, 0, 0, 0, 0 };
		assertArrayEquals(new short[] { 3, 3, 0, 0, 0, 3, 0, 0, 0, 0 },
				new ImageReconstruct(4).reconstructBuffer(mask, marker, 5, 2));

		// Two slices of 2x1: the marker's 4 passes down to the 5 below it and on to the 9 beside
		// that, each capped at 4, while the 0 keeps the top right at 0.
		short[][] mask3D = { { 5, 0 }, { 5, 9 } };
		short[][] marker3D = { { 4, 0 }, { 0, 0 } };
		assertArrayEquals(new short[][] { { 4, 0 }, { 4, 4 } },
				new ImageReconstruct(6).reconstructBuffer(mask3D, marker3D, 2, 1, 2));
	}

	@Test
	public void markerAboveMaskIsRefused() {
		try {
			// The marker's 2 exceeds the mask's 1 at the second pixel, so any exception passes the
			// test.
			new ImageReconstruct(4).reconstructBuffer(new short[] { 1, 1 }, new short[] { 0, 2 }, 2, 1);
			fail("marker above the mask was accepted");
		} catch (Exception expected) {
		}
	}

	@Test
	public void imposedMinimaAreOnlyTheMarkedOnes() throws Exception {
		// Only index 0 is marked. The 1 at index 3 is a dip of the image but unmarked, so it is
		// filled up to 6 like its surroundings, leaving index 0 as the single minimum at 0.
		short[] image = { 4, 2, 5, 1, 5 };
		short[] marker = { 1, 0, 0, 0, 0 };
		assertArrayEquals(new short[] { 0, 3, 6, 6, 6 },
				new ImposeMinimum(4).imposeMinimumBuffer(image, marker, 5, 1, 255, 0));
	}
}
