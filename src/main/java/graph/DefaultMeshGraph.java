/*
 * Builds the connectivity graph of a triangle or point mesh by supplying MeshGraph with its parts:
 * vertex, edge and face objects that all refer back to this graph, and a dynamic geometry wrapper
 * chosen by the Java 3D array type.
 */
package graph;

import datastructures.j3d.surface.DynamicIndexedGeometryArray;
import datastructures.j3d.surface.DynamicIndexedPointArray;
import datastructures.j3d.surface.DynamicIndexedTriangleArray;

import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.IndexedPointArray;
import javax.media.j3d.IndexedTriangleArray;

/**
 * The connectivity graph of a three-dimensional mesh (triangles or points):
 * MeshVertex nodes, MeshEdge edges and MeshPolygon faces.
 */
public class DefaultMeshGraph extends MeshGraph
{
	public DefaultMeshGraph(IndexedGeometryArray geometry)
	{
		super(geometry);
	}

	public GraphNode makeGraphNode(int coordinateIndex)
	{
		return new MeshVertex(coordinateIndex, this);
	}

	public GraphEdge makeGraphEdge(int[] coordinateIndices)
	{
		// The edge copies the first two indices and computes its length from the geometry's
		// current coordinates on every call.
		return new MeshEdge(coordinateIndices, this);
	}

	public GraphFace makeGraphFace(int faceIndex)
	{
		// faceIndex counts faces, not index entries: the polygon reads its corners starting at
		// faceIndex*vertsPerFace.
		return new MeshPolygon(faceIndex, this);
	}

	/**
	 * Triangles get a DynamicIndexedTriangleArray, points a DynamicIndexedPointArray.
	 */
	public DynamicIndexedGeometryArray createDynamicGeometry(IndexedGeometryArray geometry)
	{
		if(geometry instanceof IndexedTriangleArray)
		{
			return new DynamicIndexedTriangleArray((IndexedTriangleArray)geometry);
		}
		if(geometry instanceof IndexedPointArray)
		{
			return new DynamicIndexedPointArray((IndexedPointArray)geometry);
		}
		// Any other geometry type is left to MeshGraph's own choice.
		return super.createDynamicGeometry(geometry);
	}
}
