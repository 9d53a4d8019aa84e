package video1394;

/**
 * Colour conversions of camera frames, after the conversions of libdc1394.
 */
public class Conversions {

	/**
	 * Nearest neighbour demosaicing of a Bayer frame: each pixel of a 2x2 block
	 * takes the red and the blue sample of its block and the green sample of its
	 * own row in the block.
	 * @param bayer the frame, one byte a pixel, width*height bytes
	 * @param rgb receives the colour frame, 3 bytes a pixel in R, G, B order
	 * @param width frame width (even)
	 * @param height frame height (even)
	 * @param pattern the filter: Libdc1394.COLOR_FILTER_FORMAT7_RGGB, _GBRG, _GRBG or _BGGR
	 */
	public static void bayerNearestNeighbor(byte[] bayer, byte[] rgb, int width, int height, int pattern) {
		// row and column of the red sample in each 2x2 block; blue is on the other corner
		int redRow, redColumn;
		switch (pattern) {
		case Libdc1394.COLOR_FILTER_FORMAT7_RGGB:
			redRow = 0;
			redColumn = 0;
			break;
		case Libdc1394.COLOR_FILTER_FORMAT7_GRBG:
			redRow = 0;
			redColumn = 1;
			break;
		case Libdc1394.COLOR_FILTER_FORMAT7_GBRG:
			redRow = 1;
			redColumn = 0;
			break;
		case Libdc1394.COLOR_FILTER_FORMAT7_BGGR:
			redRow = 1;
			redColumn = 1;
			break;
		default:
			throw new IllegalArgumentException("not a Bayer pattern: " + pattern);
		}
		for (int y = 0; y < height; y += 2) {
			for (int x = 0; x < width; x += 2) {
				byte red = bayer[(y + redRow) * width + x + redColumn];
				byte blue = bayer[(y + 1 - redRow) * width + x + 1 - redColumn];
				for (int row = 0; row < 2; row++) {
					// green lies beside red in the red row, beside blue in the other
					byte green = bayer[(y + row) * width + x + (row == redRow ? 1 - redColumn : redColumn)];
					for (int column = 0; column < 2; column++) {
						int pixel = ((y + row) * width + x + column) * 3;
						rgb[pixel] = red;
						rgb[pixel + 1] = green;
						rgb[pixel + 2] = blue;
					}
				}
			}
		}
	}
}
