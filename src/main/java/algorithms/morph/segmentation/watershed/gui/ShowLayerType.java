/*
 * Names the three layer choices as constants: none, bones or fragments.
 */
package algorithms.morph.segmentation.watershed.gui;

public enum ShowLayerType
{
	NONE,
	
	BONES,
	
	FRAGMENTS
}
