package assemble;

import javax.vecmath.Color3f;

/**
 * Colours shared by the surface editing tools.
 */
public class AlignmentTool
{
	/** the colour of selected mesh vertices */
	public static Color3f selectedVertexColor = new Color3f(0.9f, 0.7f, 0.1f);
}
