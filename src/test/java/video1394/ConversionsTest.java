package video1394;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class ConversionsTest {

	/**
	 * A 4x4 mosaic, row by row. Read as RGGB, the top-left block has red 200, greens 10 and 20,
	 * and blue 100.
	 */
	private static final byte[] MOSAIC = bytes(
			200, 10, 201, 11,
			20, 100, 21, 101,
			202, 12, 203, 13,
			22, 102, 23, 103);

	/** a 4x4 RGGB mosaic gives each pixel the red, blue and row green of its 2x2 block. */
	@Test
	public void rggbMosaicGivesTheColoursOfItsBlocks() {
		byte[] rgb = new byte[4 * 4 * 3];
		Conversions.bayerNearestNeighbor(MOSAIC, rgb, 4, 4, Libdc1394.COLOR_FILTER_FORMAT7_RGGB);
		assertArrayEquals(bytes(
				200, 10, 100, 200, 10, 100, 201, 11, 101, 201, 11, 101,
				200, 20, 100, 200, 20, 100, 201, 21, 101, 201, 21, 101,
				202, 12, 102, 202, 12, 102, 203, 13, 103, 203, 13, 103,
				202, 22, 102, 202, 22, 102, 203, 23, 103, 203, 23, 103), rgb);
	}

	/** The other patterns take red, green and blue from their own corners of a block. */
	@Test
	public void otherPatternsReadTheirOwnCorners() {
		// In GRBG the top-right 10 is red and the bottom-left 20 is blue, so pixel (0,0) gives 10,
		// 200, 20.
		assertArrayEquals(bytes(10, 200, 20, 10, 100, 20), firstColumn(Libdc1394.COLOR_FILTER_FORMAT7_GRBG));
		assertArrayEquals(bytes(20, 200, 10, 20, 100, 10), firstColumn(Libdc1394.COLOR_FILTER_FORMAT7_GBRG));
		assertArrayEquals(bytes(100, 10, 200, 100, 20, 200), firstColumn(Libdc1394.COLOR_FILTER_FORMAT7_BGGR));
	}

	@Test(expected = IllegalArgumentException.class)
	public void unknownPatternIsRefused() {
		// This is a colour-format constant, not a filter pattern.
		Conversions.bayerNearestNeighbor(MOSAIC, new byte[48], 4, 4, Libdc1394.COLOR_FORMAT7_RAW8);
	}

	/** RGB of pixels (0,0) and (0,1) */
	private static byte[] firstColumn(int pattern) {
		byte[] rgb = new byte[4 * 4 * 3];
		Conversions.bayerNearestNeighbor(MOSAIC, rgb, 4, 4, pattern);
		// Index 12 is four pixels of three bytes on, so it is the first pixel of the second row.
		return new byte[] {rgb[0], rgb[1], rgb[2], rgb[12], rgb[13], rgb[14]};
	}

	private static byte[] bytes(int... values) {
		byte[] bytes = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			bytes[i] = (byte) values[i];
		return bytes;
	}
}
