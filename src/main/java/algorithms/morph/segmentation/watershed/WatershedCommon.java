package algorithms.morph.segmentation.watershed;

public class WatershedCommon {
	/// <summary>
	/// Value assigned to an uninitialised WaterShedLabel
	/// </summary>
	public static int INIT = -1;
	/// <summary>
	/// The value of a marker
	/// </summary>
	public static int MASK = -2;
	/// <summary>
	/// Label value indicating watershed state
	/// </summary>
	public static int WSHED = 0;
}
