package algorithms.morph.segmentation.watershed;

import java.io.Serializable;

/**
 * One pixel of the watershed segmentation: its position, its grey level
 * (height), the label of the basin it belongs to and its distance to the
 * nearest labelled basin while flooding.
 */
public class WatershedPixel implements Serializable {
	private static final long serialVersionUID = 1L;

	public int X;
	public int Y;
	public int Height;
	public int Label;
	public int Distance;

	/**
	 * Creates a fictitious pixel, used as a delimiter in the fifo queue
	 */
	public WatershedPixel() {
		X = -1;
		Y = -1;
		Height = -1000;
		Label = -1000;
		Distance = -1000;
	}

	/**
	 * Creates an unlabelled, unqueued pixel
	 * 
	 * @param x
	 * @param y
	 * @param height
	 *            grey level of the pixel
	 */
	public WatershedPixel(int x, int y, int height) {
		X = x;
		Y = y;
		Height = height;
		Label = WatershedCommon.INIT;
		Distance = 0;
	}

	/**
	 * Two pixels are equal when they are at the same position
	 * 
	 * @param pixel
	 * @return true if both pixels have the same coordinates
	 */
	public boolean Equals(WatershedPixel pixel) {
		return X == pixel.X && Y == pixel.Y;
	}
}
