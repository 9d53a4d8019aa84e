package algorithms.morph.segmentation;

import algorithms.morph.segmentation.watershed.WatershedPixel3D;

import java.awt.Image;

/**
 *
 * This class is a simple container of the different intermediate results needed
 * all over the segmentation process: the watershed result, the candidate bone
 * images, the images of the internal cortex of the bones and the thresholds
 * used.
 *
 */
public class BoneFragmentsSegmentationResult {
	public WatershedPixel3D[][][] WatershedResult; //the watershed result in numerical format
	
	public int NumberOfFragments;
	public int BoneThreshold;
	public int MappedBoneThreshold;
    public int CorticalThreshold;
	public int MappedCorticalThreshold;

	public Image[] CandidateBones;
	public Image[] Cortical;
	public Image[] Bones;
	public Image[] Imposed;
	public Image[] Distance;
	
	

}
