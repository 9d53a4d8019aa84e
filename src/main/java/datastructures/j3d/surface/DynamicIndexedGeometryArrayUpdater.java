package datastructures.j3d.surface;

import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.GeometryUpdater;

/**
 * Changes the vertex data of a DynamicIndexedGeometryArray.  The update arrays
 * hold the vertex coordinates, normals and colours (three floats per vertex);
 * a caller writes into them, sets updateFlags (1 coordinates, 2 normals,
 * 4 colours, or'ed together) and calls updateData(updater) on the geometry,
 * which copies the flagged arrays into the geometry and clears updateFlags.
 */
public class DynamicIndexedGeometryArrayUpdater implements GeometryUpdater
{
	/**
	 * Bit 1 copies the coordinates, 2 the normals and 4 the colours; several bits may be set at
	 * once.
	 */
	public int updateFlags = 0;
	public float[] updateCoords = null;
	public float[] updateNormals = null;
	public float[] updateColors = null;
	/** the coordinate indices of the geometry (read only: changing them needs a new geometry array) */
	public int[] updateIndices = null;

	/**
	 * Creates an updater whose update arrays start as copies of the given data.
	 */
	public DynamicIndexedGeometryArrayUpdater(float[] coords, float[] normals, float[] colors)
	{
		// Cloned, so later writes into the update arrays leave the caller's arrays as they were.
		updateCoords = coords.clone();
		updateNormals = normals.clone();
		updateColors = colors.clone();
	}

	/**
	 * Called by Java 3D from GeometryArray.updateData(this): copies the flagged update arrays into the geometry.
	 */
	public void updateData(Geometry geometry)
	{
		GeometryArray geometryArray = (GeometryArray)geometry;

		if ((updateFlags & 1) != 0)
			System.arraycopy(updateCoords, 0, geometryArray.getCoordRefFloat(), 0, updateCoords.length);
		if ((updateFlags & 2) != 0)
			System.arraycopy(updateNormals, 0, geometryArray.getNormalRefFloat(), 0, updateNormals.length);
		if ((updateFlags & 4) != 0)
			System.arraycopy(updateColors, 0, geometryArray.getColorRefFloat(), 0, updateColors.length);

		// Cleared so the next updateData copies only the arrays flagged after this call.
		updateFlags = 0;
	}
}
