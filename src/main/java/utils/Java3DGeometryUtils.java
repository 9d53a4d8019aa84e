package utils;

import javax.media.j3d.Appearance;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.IndexedPointArray;
import javax.media.j3d.IndexedQuadArray;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.Material;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.QuadArray;
import javax.media.j3d.TriangleArray;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;

/**
 * Geometry helpers. Geometry types: 1 triangles, 2 points, 8 quadrilaterals.
 */
public class Java3DGeometryUtils {

	/**
	 * Creates an indexed geometry array of the type (1 triangles, 2 points,
	 * 8 quadrilaterals) with the vertex count, index count and vertex format
	 * flags given, with the standard permissions set. Returns null for other types.
	 */
	public static IndexedGeometryArray createIndexedGeometryArray(int type, int vertices, int indices, int flags)
	{
		IndexedGeometryArray geometry = null;
		if (type == 1)
			geometry = new IndexedTriangleArray(vertices, flags, indices);
		else if (type == 2)
			geometry = new IndexedPointArray(vertices, flags, indices);
		else if (type == 8)
			geometry = new IndexedQuadArray(vertices, flags, indices);
		if (geometry != null)
			Java3DUtils.setStandardPermissions(geometry);
		return geometry;
	}

	/**
	 * A lit grey appearance that shows both sides of polygons.
	 */
	public static Appearance defaultAppearance()
	{
		Appearance appearance = new Appearance();
		Material material = new Material();
		material.setAmbientColor(new Color3f(0.2f, 0.2f, 0.2f));
		material.setDiffuseColor(new Color3f(0.7f, 0.7f, 0.7f));
		material.setSpecularColor(new Color3f(0.3f, 0.3f, 0.3f));
		material.setLightingEnable(true);
		material.setCapability(Material.ALLOW_COMPONENT_READ);
		material.setCapability(Material.ALLOW_COMPONENT_WRITE);
		appearance.setMaterial(material);
		appearance.setPolygonAttributes(new PolygonAttributes(PolygonAttributes.POLYGON_FILL,
			PolygonAttributes.CULL_NONE, 0.0f, true));
		Java3DUtils.setStandardPermissions(appearance);
		return appearance;
	}

	/**
	 * Makes the indexed twin of a point, triangle or quadrilateral array: the
	 * same vertices (coordinates, and normals and colours when the array holds
	 * them by copy) with one index per vertex.
	 */
	public static IndexedGeometryArray generateIndexedGeometryArray(GeometryArray geometry)
	{
		int type = 2;
		if (geometry instanceof TriangleArray) type = 1;
		else if (geometry instanceof QuadArray) type = 8;
		int format = geometry.getVertexFormat();
		boolean byCopy = (format & GeometryArray.BY_REFERENCE) == 0;
		int flags = GeometryArray.COORDINATES;
		if (byCopy) flags |= format & (GeometryArray.NORMALS | GeometryArray.COLOR_3 | GeometryArray.COLOR_4);
		int count = geometry.getVertexCount();
		IndexedGeometryArray indexed = createIndexedGeometryArray(type, count, count, flags);

		int[] indices = new int[count];
		for (int i = 0; i < count; i++) indices[i] = i;
		Point3f[] coordinates = new Point3f[count];
		for (int i = 0; i < count; i++) coordinates[i] = new Point3f();
		universalGetCoordinates(coordinates, geometry);
		indexed.setCoordinates(0, coordinates);
		indexed.setCoordinateIndices(0, indices);
		if ((flags & GeometryArray.NORMALS) != 0)
		{
			float[] normals = new float[3*count];
			geometry.getNormals(0, normals);
			indexed.setNormals(0, normals);
			indexed.setNormalIndices(0, indices);
		}
		if ((flags & (GeometryArray.COLOR_3 | GeometryArray.COLOR_4)) != 0)
		{
			float[] colors = new float[((flags & GeometryArray.COLOR_4) == GeometryArray.COLOR_4 ? 4 : 3)*count];
			geometry.getColors(0, colors);
			indexed.setColors(0, colors);
			indexed.setColorIndices(0, indices);
		}
		return indexed;
	}

	/**
	 * Copies the vertex coordinates of any geometry array into points, whether
	 * it holds them by copy or by reference (float, double, Point3f or Point3d
	 * arrays, or interleaved).
	 */
	public static void universalGetCoordinates(Point3f[] points, GeometryArray geometry)
	{
		int format = geometry.getVertexFormat();
		if ((format & GeometryArray.BY_REFERENCE) == 0)
		{
			geometry.getCoordinates(0, points);
			return;
		}
		if ((format & GeometryArray.INTERLEAVED) != 0)
		{
			// per vertex: texture coordinates, colour, normal, then coordinate
			int texSize = 0;
			if ((format & GeometryArray.TEXTURE_COORDINATE_2) != 0) texSize = 2;
			if ((format & GeometryArray.TEXTURE_COORDINATE_3) != 0) texSize = 3;
			if ((format & GeometryArray.TEXTURE_COORDINATE_4) != 0) texSize = 4;
			int stride = texSize*geometry.getTexCoordSetCount() + 3;
			if ((format & GeometryArray.COLOR_4) == GeometryArray.COLOR_4) stride += 4;
			else if ((format & GeometryArray.COLOR_3) != 0) stride += 3;
			if ((format & GeometryArray.NORMALS) != 0) stride += 3;
			float[] data = geometry.getInterleavedVertices();
			for (int i = 0; i < points.length; i++)
				points[i].set(data[i*stride + stride - 3], data[i*stride + stride - 2], data[i*stride + stride - 1]);
			return;
		}
		float[] floats = geometry.getCoordRefFloat();
		double[] doubles = geometry.getCoordRefDouble();
		Point3f[] points3f = geometry.getCoordRef3f();
		Point3d[] points3d = geometry.getCoordRef3d();
		for (int i = 0; i < points.length; i++)
		{
			if (floats != null) points[i].set(floats[3*i], floats[3*i + 1], floats[3*i + 2]);
			else if (doubles != null) points[i].set((float) doubles[3*i], (float) doubles[3*i + 1], (float) doubles[3*i + 2]);
			else if (points3f != null) points[i].set(points3f[i]);
			else if (points3d != null) points[i].set(points3d[i]);
		}
	}
}
