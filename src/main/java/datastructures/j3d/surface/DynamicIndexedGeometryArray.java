package datastructures.j3d.surface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.IndexedLineArray;
import javax.media.j3d.IndexedPointArray;
import javax.media.j3d.IndexedQuadArray;
import javax.media.j3d.IndexedTriangleArray;
import javax.vecmath.Color3f;

/**
 * An indexed geometry whose vertex data may change while it is shown.  It holds
 * a BY_REFERENCE copy of an IndexedGeometryArray (points, lines, triangles or
 * quadrilaterals): coordinates, normals and colours in float arrays of three
 * values per vertex, the coordinate indices used for all three.  The data are
 * changed through the DynamicIndexedGeometryArrayUpdater returned by
 * getGeometryUpdater(): write its update arrays, set its updateFlags, then call
 * getGeometry().updateData(getGeometryUpdater()).
 * <P>
 * Listeners: any object may be added with addListener(); the listeners are kept
 * in the public listenerList.  When the geometry array is replaced by one of
 * another size, fireGeometryCapacityChangedEvent() calls
 * geometryCapacityChanged(this) on every listener that implements
 * DynamicIndexedGeometryArray.GeometryListener; such a listener (for example a
 * shape showing the geometry) then takes the new array from getGeometry().
 * Other listeners (e.g. the MeshGraph built on this geometry) are only kept.
 */
public class DynamicIndexedGeometryArray
{
	/**
	 * Implemented by the listeners that must follow a change of the geometry array.
	 */
	public interface GeometryListener
	{
		/**
		 * Called after the geometry array of source was replaced; the new array is source.getGeometry().
		 */
		public void geometryCapacityChanged(DynamicIndexedGeometryArray source);
	}

	/**
	 * Raw list: any object may be a listener, but only GeometryListeners are called.
	 */
	public ArrayList listenerList = new ArrayList();

	protected IndexedGeometryArray geometry = null;
	protected DynamicIndexedGeometryArrayUpdater geometryUpdater = null;

	/** indices per face (1 points, 2 lines, 3 triangles, 4 quadrilaterals), vertices, indices and valid indices of the geometry */
	public int vertsPerFace = 0;
	public int numVertices = 0;
	public int numIndices = 0;
	public int numValidIndices = 0;

	/**
	 * Copies the vertices and coordinate indices of sourceGeometry into a new
	 * BY_REFERENCE geometry of the same kind.  Normals and colours are copied
	 * when the source has them (colours as COLOR_3), otherwise normals are zero
	 * and colours white.
	 */
	public DynamicIndexedGeometryArray(IndexedGeometryArray sourceGeometry)
	{
		int vertexCount = sourceGeometry.getVertexCount();
		int indexCount = sourceGeometry.getIndexCount();
		int sourceFormat = sourceGeometry.getVertexFormat();
		boolean byReference = (sourceFormat & GeometryArray.BY_REFERENCE) != 0;

		float[] coords = new float[vertexCount*3];
		float[] normals = new float[vertexCount*3];
		float[] colors = new float[vertexCount*3];
		int[] indices = new int[indexCount];

		// A BY_REFERENCE source must hold float reference arrays of at least vertexCount*3 values.
		if (byReference)
			System.arraycopy(sourceGeometry.getCoordRefFloat(), 0, coords, 0, coords.length);
		else
			sourceGeometry.getCoordinates(0, coords);

		if ((sourceFormat & GeometryArray.NORMALS) != 0)
			{
				if (byReference)
					System.arraycopy(sourceGeometry.getNormalRefFloat(), 0, normals, 0, normals.length);
				else
					sourceGeometry.getNormals(0, normals);
			}

		// The COLOR_4 bits include the COLOR_3 bit, so this test excludes four-component colours.
		// Those, and missing colours, become white.
		if ((sourceFormat & GeometryArray.COLOR_3) == GeometryArray.COLOR_3 && (sourceFormat & GeometryArray.COLOR_4) != GeometryArray.COLOR_4)
			{
				if (byReference)
					System.arraycopy(sourceGeometry.getColorRefFloat(), 0, colors, 0, colors.length);
				else
					sourceGeometry.getColors(0, colors);
			}
		else
			Arrays.fill(colors, 1.0f);

		sourceGeometry.getCoordinateIndices(0, indices);

		setGeometryData(sourceGeometry, coords, normals, colors, indices);
	}

	/**
	 * Replaces the geometry by a new BY_REFERENCE array of the same kind as
	 * kindGeometry holding exactly the given vertex data (three floats per
	 * vertex) and coordinate indices, with a new updater; the counts are set
	 * to match.  Java 3D wants at least one vertex and one face, so an empty
	 * mesh keeps an unused vertex and face (numVertices and numValidIndices
	 * are then 0).  The listeners are not told: call fireGeometryCapacityChangedEvent().
	 */
	public void setGeometryData(IndexedGeometryArray kindGeometry, float[] coords, float[] normals, float[] colors, int[] indices)
	{
		// At least one vertex is kept; for example empty coords give vertexCount 1 but numVertices
		// 0.
		int vertexCount = Math.max(1, coords.length/3);
		// 12 is divisible by 1, 2, 3 and 4, so the spare indices suit every kind.
		int indexCount = (indices.length > 0) ? indices.length : 12; // a whole number of faces of any kind
		// USE_COORD_INDEX_ONLY makes the coordinate indices serve the normals and colours as well.
		int format = GeometryArray.COORDINATES | GeometryArray.NORMALS | GeometryArray.COLOR_3
			| GeometryArray.BY_REFERENCE | GeometryArray.USE_COORD_INDEX_ONLY;

		if (kindGeometry instanceof IndexedQuadArray)
			{
				geometry = new IndexedQuadArray(vertexCount, format, indexCount);
				vertsPerFace = 4;
			}
		else if (kindGeometry instanceof IndexedTriangleArray)
			{
				geometry = new IndexedTriangleArray(vertexCount, format, indexCount);
				vertsPerFace = 3;
			}
		else if (kindGeometry instanceof IndexedLineArray)
			{
				geometry = new IndexedLineArray(vertexCount, format, indexCount);
				vertsPerFace = 2;
			}
		else
			{
				geometry = new IndexedPointArray(vertexCount, format, indexCount);
				vertsPerFace = 1;
			}

		// These capabilities let the data and indices be read and changed while the geometry is
		// live.
		geometry.setCapability(GeometryArray.ALLOW_REF_DATA_READ);
		geometry.setCapability(GeometryArray.ALLOW_REF_DATA_WRITE);
		geometry.setCapability(GeometryArray.ALLOW_COUNT_READ);
		geometry.setCapability(GeometryArray.ALLOW_FORMAT_READ);
		geometry.setCapability(IndexedGeometryArray.ALLOW_COORDINATE_INDEX_READ);
		geometry.setCapability(IndexedGeometryArray.ALLOW_COORDINATE_INDEX_WRITE);

		// The geometry gets its own copies, padded with zeros to vertexCount*3 values.
		geometry.setCoordRefFloat(Arrays.copyOf(coords, vertexCount*3));
		geometry.setNormalRefFloat(Arrays.copyOf(normals, vertexCount*3));
		geometry.setColorRefFloat(Arrays.copyOf(colors, vertexCount*3));
		geometry.setCoordinateIndices(0, indices);
		// In the empty case the valid count is 0, so none of the 12 spare indices is drawn.
		geometry.setValidIndexCount(indices.length);

		geometryUpdater = new DynamicIndexedGeometryArrayUpdater(coords, normals, colors);
		// A copy, so later changes to the caller's array do not reach the updater.
		geometryUpdater.updateIndices = indices.clone();
		// The real vertex count, not the padded vertexCount.
		numVertices = coords.length/3;
		numIndices = indexCount;
		numValidIndices = indices.length;
	}

	/**
	 * Returns the BY_REFERENCE geometry array.
	 */
	public IndexedGeometryArray getGeometry()
	{
		return geometry;
	}

	/**
	 * Returns the updater through which the vertex data are changed.
	 */
	public DynamicIndexedGeometryArrayUpdater getGeometryUpdater()
	{
		return geometryUpdater;
	}

	/**
	 * Adds a listener (see the class comment); a GeometryListener takes the
	 * geometry array at once.
	 */
	public void addListener(Object listener)
	{
		listenerList.add(listener);
		// A new GeometryListener is given the current array at once.
		if (listener instanceof GeometryListener)
			((GeometryListener)listener).geometryCapacityChanged(this);
	}

	/**
	 * Tells each GeometryListener of listenerList that the geometry array was replaced.
	 */
	public void fireGeometryCapacityChangedEvent()
	{
		for (int i = 0; i < listenerList.size(); i++)
			{
				if (listenerList.get(i) instanceof GeometryListener)
					((GeometryListener)listenerList.get(i)).geometryCapacityChanged(this);
			}
	}

	/**
	 * Returns the length of the three floats of vertex vertexIndex in data.
	 */
	public static float nativeLength(float[] data, int vertexIndex)
	{
		// For example, vertex 2 reads data[6..8]; with 3, 4, 0 the result is 5.
		int offset = vertexIndex*3;
		return (float)Math.sqrt(data[offset]*data[offset] + data[offset + 1]*data[offset + 1]
			+ data[offset + 2]*data[offset + 2]);
	}

	/**
	 * Colours the selected vertices (Integer indices) with selectedColor and all others with color.
	 */
	public void updateSelection(Collection selectedIndices, Color3f selectedColor, Color3f color)
	{
		float[] updateColors = geometryUpdater.updateColors;
		for (int j = 0; j < numVertices; j++)
			{
				// The collection must hold Integer values; other number types never match.
				Color3f vertexColor = selectedIndices.contains(Integer.valueOf(j)) ? selectedColor : color;
				updateColors[j*3] = vertexColor.x;
				updateColors[j*3 + 1] = vertexColor.y;
				updateColors[j*3 + 2] = vertexColor.z;
			}
		// The OR keeps any flags already set for the next update.
		geometryUpdater.updateFlags |= 4;
		geometry.updateData(geometryUpdater);
	}

	/**
	 * Makes the selection (Integer indices) hold the vertices it did not hold, and colours it.
	 */
	public void invertSelectedVertices(Collection selectedIndices, Color3f selectedColor, Color3f color)
	{
		// The whole inversion runs under the collection's lock, for code that synchronizes on the
		// same collection.
		synchronized (selectedIndices)
			{
				for (int j = 0; j < numVertices; j++)
					{
						Integer vertexIndex = Integer.valueOf(j);
						// remove reports whether the index was present; if it was not, it is
						// added. For example {0, 2} of 4 vertices becomes {1, 3}.
						if (!selectedIndices.remove(vertexIndex))
							selectedIndices.add(vertexIndex);
					}
			}
		// Colouring happens after the lock is released.
		updateSelection(selectedIndices, selectedColor, color);
	}
}
