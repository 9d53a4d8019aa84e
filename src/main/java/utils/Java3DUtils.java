/*
 * Scene graph helpers. setStandardPermissions grants an object every capability its scene graph
 * types call for, by testing it against each type in turn. convertToIndexedPointArray gathers the
 * vertices of the shapes below a branch group into one point array. That array gets the same
 * permissions, because Java3DGeometryUtils.createIndexedGeometryArray applies
 * setStandardPermissions to what it builds. Java3D only accepts capability changes before an
 * object goes live or is compiled, so both helpers are meant for graphs still being assembled.
 */
package utils;

import app.Renderer;

import java.util.Vector;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.Group;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.IndexedPointArray;
import javax.media.j3d.Node;
import javax.media.j3d.SceneGraphObject;
import javax.media.j3d.Shape3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Point3f;

/**
 * Scene graph helpers.
 */
public class Java3DUtils {

	/**
	 * Sets the capabilities that the viewer and editors need on a scene graph
	 * object before it goes live: reading and changing children, transforms,
	 * geometry and appearance, detaching branches, picking, and reading
	 * bounds and local-to-world transforms.
	 */
	public static void setStandardPermissions(SceneGraphObject object)
	{
		// The tests are separate ifs, not else-ifs, because the types nest and an object takes
		// every block it matches. For example, a BranchGroup gets the Node block, the Group block
		// and ALLOW_DETACH, and a TransformGroup gets Node, Group and its transform rights.
		if (object instanceof Node)
		{
			object.setCapability(Node.ALLOW_BOUNDS_READ);
			object.setCapability(Node.ALLOW_LOCAL_TO_VWORLD_READ);
			object.setCapability(Node.ALLOW_PICKABLE_READ);
			object.setCapability(Node.ALLOW_PICKABLE_WRITE);
			object.setCapability(Node.ENABLE_PICK_REPORTING);
			object.setCapability(Node.ALLOW_PARENT_READ);
		}
		if (object instanceof Group)
		{
			object.setCapability(Group.ALLOW_CHILDREN_READ);
			object.setCapability(Group.ALLOW_CHILDREN_WRITE);
			object.setCapability(Group.ALLOW_CHILDREN_EXTEND);
		}
		if (object instanceof BranchGroup)
			object.setCapability(BranchGroup.ALLOW_DETACH);
		if (object instanceof TransformGroup)
		{
			object.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
			object.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		}
		if (object instanceof Shape3D)
		{
			object.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
			object.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
			object.setCapability(Shape3D.ALLOW_APPEARANCE_READ);
			object.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
		}
		// An IndexedPointArray is a Geometry, a GeometryArray and an IndexedGeometryArray, so it
		// collects all three of these blocks.
		if (object instanceof Geometry)
			object.setCapability(Geometry.ALLOW_INTERSECT);
		if (object instanceof GeometryArray)
		{
			object.setCapability(GeometryArray.ALLOW_COUNT_READ);
			object.setCapability(GeometryArray.ALLOW_FORMAT_READ);
			object.setCapability(GeometryArray.ALLOW_COORDINATE_READ);
			object.setCapability(GeometryArray.ALLOW_COORDINATE_WRITE);
			object.setCapability(GeometryArray.ALLOW_NORMAL_READ);
			object.setCapability(GeometryArray.ALLOW_NORMAL_WRITE);
			object.setCapability(GeometryArray.ALLOW_COLOR_READ);
			object.setCapability(GeometryArray.ALLOW_COLOR_WRITE);
			object.setCapability(GeometryArray.ALLOW_TEXCOORD_READ);
			object.setCapability(GeometryArray.ALLOW_TEXCOORD_WRITE);
			// Without the reference-data read right, a live by-reference array could not hand over
			// the coordinate arrays that universalGetCoordinates reads through getCoordRefFloat
			// and its siblings.
			object.setCapability(GeometryArray.ALLOW_REF_DATA_READ);
			object.setCapability(GeometryArray.ALLOW_REF_DATA_WRITE);
		}
		if (object instanceof IndexedGeometryArray)
		{
			object.setCapability(IndexedGeometryArray.ALLOW_COORDINATE_INDEX_READ);
			object.setCapability(IndexedGeometryArray.ALLOW_COORDINATE_INDEX_WRITE);
			object.setCapability(IndexedGeometryArray.ALLOW_NORMAL_INDEX_READ);
			object.setCapability(IndexedGeometryArray.ALLOW_NORMAL_INDEX_WRITE);
			object.setCapability(IndexedGeometryArray.ALLOW_COLOR_INDEX_READ);
			object.setCapability(IndexedGeometryArray.ALLOW_COLOR_INDEX_WRITE);
			object.setCapability(IndexedGeometryArray.ALLOW_TEXCOORD_INDEX_READ);
			object.setCapability(IndexedGeometryArray.ALLOW_TEXCOORD_INDEX_WRITE);
		}
		// Appearance is not a Node, so an appearance takes only this block, granting read and
		// write on each of its attribute components.
		if (object instanceof Appearance)
		{
			object.setCapability(Appearance.ALLOW_MATERIAL_READ);
			object.setCapability(Appearance.ALLOW_MATERIAL_WRITE);
			object.setCapability(Appearance.ALLOW_COLORING_ATTRIBUTES_READ);
			object.setCapability(Appearance.ALLOW_COLORING_ATTRIBUTES_WRITE);
			object.setCapability(Appearance.ALLOW_POLYGON_ATTRIBUTES_READ);
			object.setCapability(Appearance.ALLOW_POLYGON_ATTRIBUTES_WRITE);
			object.setCapability(Appearance.ALLOW_POINT_ATTRIBUTES_READ);
			object.setCapability(Appearance.ALLOW_POINT_ATTRIBUTES_WRITE);
			object.setCapability(Appearance.ALLOW_LINE_ATTRIBUTES_READ);
			object.setCapability(Appearance.ALLOW_LINE_ATTRIBUTES_WRITE);
			object.setCapability(Appearance.ALLOW_TRANSPARENCY_ATTRIBUTES_READ);
			object.setCapability(Appearance.ALLOW_TRANSPARENCY_ATTRIBUTES_WRITE);
			object.setCapability(Appearance.ALLOW_RENDERING_ATTRIBUTES_READ);
			object.setCapability(Appearance.ALLOW_RENDERING_ATTRIBUTES_WRITE);
			object.setCapability(Appearance.ALLOW_TEXTURE_READ);
			object.setCapability(Appearance.ALLOW_TEXTURE_WRITE);
			object.setCapability(Appearance.ALLOW_TEXTURE_ATTRIBUTES_READ);
			object.setCapability(Appearance.ALLOW_TEXTURE_ATTRIBUTES_WRITE);
			object.setCapability(Appearance.ALLOW_TEXTURE_UNIT_STATE_READ);
			object.setCapability(Appearance.ALLOW_TEXTURE_UNIT_STATE_WRITE);
		}
	}

	/**
	 * Collects the vertices of every Shape3D below the group into one
	 * IndexedPointArray (one index per vertex). The coordinates stay in the
	 * local coordinates of their shapes.
	 */
	public static IndexedPointArray convertToIndexedPointArray(BranchGroup group)
	{
		// Each element of the returned Vector is cast to Shape3D and its geometry to GeometryArray
		// in the loop, so any other element or geometry type throws a ClassCastException there.
		Vector shapes = Renderer.saveGroup(group);
		Vector points = new Vector();
		for (int i = 0; i < shapes.size(); i++)
		{
			GeometryArray geometry = (GeometryArray) ((Shape3D) shapes.elementAt(i)).getGeometry();
			// universalGetCoordinates fills points that already exist instead of creating them, so
			// every slot is filled with a fresh Point3f first.
			Point3f[] shapePoints = new Point3f[geometry.getVertexCount()];
			for (int j = 0; j < shapePoints.length; j++) shapePoints[j] = new Point3f();
			Java3DGeometryUtils.universalGetCoordinates(shapePoints, geometry);
			for (int j = 0; j < shapePoints.length; j++) points.add(shapePoints[j]);
		}
		// Points keep shape order, then vertex order within each shape. For example, shapes of 3
		// and 4 vertices give 7 points, with the second shape's first vertex at index 3.
		Point3f[] coordinates = (Point3f[]) points.toArray(new Point3f[0]);
		int[] indices = new int[coordinates.length];
		// Index i points at vertex i, so the indexed array draws each gathered vertex exactly
		// once.
		for (int i = 0; i < indices.length; i++) indices[i] = i;
		// Type 2 makes createIndexedGeometryArray build an IndexedPointArray, which is why the
		// cast holds; the vertex count and index count are the same number.
		IndexedPointArray pointArray = (IndexedPointArray) Java3DGeometryUtils.createIndexedGeometryArray(2,
			coordinates.length, indices.length, GeometryArray.COORDINATES);
		pointArray.setCoordinates(0, coordinates);
		pointArray.setCoordinateIndices(0, indices);
		return pointArray;
	}
}
