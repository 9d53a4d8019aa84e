package datastructures;

/**
 * Describes the geometry of a Shape3D (as its user data): the geometry type,
 * with the codes of Java3DGeometryUtils.createIndexedGeometryArray
 * (1 triangles, 2 points, 8 quadrilaterals).
 */
public class SharpGeometryInfo {

	int geomType;

	public SharpGeometryInfo(int geomType)
	{
		this.geomType = geomType;
	}

	public String toString()
	{
		switch (geomType)
		{
		case 1:
			return "triangles";
		case 2:
			return "points";
		case 8:
			return "quadrilaterals";
		default:
			return "geometry type " + geomType;
		}
	}
}
