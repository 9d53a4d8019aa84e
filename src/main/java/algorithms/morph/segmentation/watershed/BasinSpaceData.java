package algorithms.morph.segmentation.watershed;

/**
 * 
 * This class is a simple container for basin and space data together with
 * their label and dimensions.
 * 
 */
public class BasinSpaceData {
	public short[][] BasinData;
	public short[][] SpaceData;
	public int Label;
	public int Width;
	public int Height;
	public int Depth;

}
