package algorithms.morph.segmentation.watershed;

import java.io.Serializable;

/**
 * One voxel of the 3D watershed segmentation: its position, its grey level
 * (height), the label of the basin it belongs to and its distance to the
 * nearest labelled basin while flooding.
 */
public class WatershedPixel3D implements Serializable {
	private static final long serialVersionUID = 1L;

	public int X;
	public int Y;
	public int Z;
	public int Height;
	public int Label;
	public int Distance;

	/**
	 * Creates a fictitious voxel, used as a delimiter in the fifo queue
	 */
	public WatershedPixel3D() {
		X = -1;
		Y = -1;
		Z = -1;
		Height = -1000;
		Label = -1000;
		Distance = -1000;
	}

	/**
	 * Creates an unlabelled, unqueued voxel
	 * 
	 * @param x
	 * @param y
	 * @param z
	 *            slice index
	 * @param height
	 *            grey level of the voxel
	 */
	public WatershedPixel3D(int x, int y, int z, int height) {
		X = x;
		Y = y;
		Z = z;
		Height = height;
		Label = WatershedCommon.INIT;
		Distance = 0;
	}

	/**
	 * Two voxels are equal when they are at the same position
	 * 
	 * @param pixel
	 * @return true if both voxels have the same coordinates
	 */
	public boolean Equals(WatershedPixel3D pixel) {
		return X == pixel.X && Y == pixel.Y && Z == pixel.Z;
	}
}
