package datastructures.j3d.surface;

import javax.media.j3d.Shape3D;

/**
 * A Shape3D that shows a dynamic geometry: as a listener of a
 * DynamicIndexedGeometryArray it takes the new geometry array whenever that
 * array is replaced by one of another size.
 */
public class DynamicShape3D extends Shape3D implements DynamicIndexedGeometryArray.GeometryListener {

	public DynamicShape3D()
	{
		setCapability(ALLOW_GEOMETRY_READ);
		setCapability(ALLOW_GEOMETRY_WRITE);
	}

	public void geometryCapacityChanged(DynamicIndexedGeometryArray source)
	{
		setGeometry(source.getGeometry());
	}
}
