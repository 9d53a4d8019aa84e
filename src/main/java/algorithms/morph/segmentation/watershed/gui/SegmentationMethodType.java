/*
 * Names the ten segmentation methods as constants, most of them as 2D and 3D pairs.
 */
package algorithms.morph.segmentation.watershed.gui;

public enum SegmentationMethodType
{
	Watershed2D,
	
	Watershed3D,
	
	Regiongrowing2D,
	
	Regiongrowing3D,
	
	BoneSegmentation2D,
	
	BoneSegmentation3D,
	
	Watershed2DMayer,
	
	Watershed3DMayer,
	
	FragmentSegmentation,
	
	RefineFragmentSegmentation
}
