package algorithms.morph.segmentation;

import java.awt.Image;

/**
 *
 * This class is a simple container of the different intermediate results needed
 * all over the segmentation process: the candidate bone images, the images of
 * the internal cortex of the bones and the thresholds used.
 *
 */
public class BoneSegmentationResult {
	public Image[] CandidateBones = null;
	public Image[] Cortical = null;
	public Image[] Bones = null;
	public int BoneThreshold;
	public int CorticalThreshold;
	public int MappedBoneThreshold;
	public int MappedCorticalThreshold;
}
