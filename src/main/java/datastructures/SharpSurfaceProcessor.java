package datastructures;

/**
 * The description of a surface made by the surface editor (the user data of
 * its Shape3D): its geometry type, 1 triangles or 2 points.
 */
public class SharpSurfaceProcessor extends SharpGeometryInfo {

	public SharpSurfaceProcessor(int geomType)
	{
		super(geomType);
	}
}
