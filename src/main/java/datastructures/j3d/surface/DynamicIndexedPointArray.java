/*
 * Makes a point-array geometry dynamic, with all behaviour inherited from
 * DynamicIndexedGeometryArray.
 */
package datastructures.j3d.surface;

import javax.media.j3d.IndexedPointArray;

/**
 * A DynamicIndexedGeometryArray of points.
 */
public class DynamicIndexedPointArray extends DynamicIndexedGeometryArray
{
	/**
	 * Takes only an IndexedPointArray, so the wrapped geometry always holds points.
	 */
	public DynamicIndexedPointArray(IndexedPointArray sourceGeometry)
	{
		super(sourceGeometry);
	}
}
