/*
 * Names the three image views as constants: original, imposed minimum and distance.
 */
package algorithms.morph.segmentation.watershed.gui;

public enum ShowImageType
{
	ORIGINAL,
	
	IMPOSEDMINIMUM,
	
	DISTANCE	
}
