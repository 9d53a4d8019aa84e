package graph;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A polygon (face) of a MeshGraph: the face with the given index of its geometry.
 */
public class MeshPolygon implements GraphFace
{
	int index;
	MeshGraph graph;

	public MeshPolygon(int index, MeshGraph graph)
	{
		this.index = index;
		this.graph = graph;
	}

	public int getIndex()
	{
		return index;
	}

	/**
	 * Returns the corner nodes of this polygon, in the order of the geometry's indices.
	 */
	public GraphNode[] getGraphNodes()
	{
		int[] cornerIndices = new int[graph.vertsPerFace];
		graph.getGeometry().getGeometry().getCoordinateIndices(index*graph.vertsPerFace, cornerIndices);
		GraphNode[] corners = new GraphNode[cornerIndices.length];
		for(int i = 0; i < cornerIndices.length; i++)
		{
			corners[i] = graph.getNode(cornerIndices[i]);
		}
		return corners;
	}

	/**
	 * Returns the polygons that share an edge (two following corners) with this one.
	 */
	public GraphFace[] getNeighbors()
	{
		ArrayList neighbors = new ArrayList();
		GraphNode[] corners = getGraphNodes();
		for(int i = 0; i < corners.length; i++)
		{
			GraphNode nextCorner = corners[(i + 1)%corners.length];
			GraphFace[] cornerFaces = corners[i].getFaces();
			for(int j = 0; j < cornerFaces.length; j++)
			{
				if(cornerFaces[j] != this && !neighbors.contains(cornerFaces[j])
					&& Arrays.asList(cornerFaces[j].getGraphNodes()).contains(nextCorner))
				{
					neighbors.add(cornerFaces[j]);
				}
			}
		}
		return (GraphFace[])neighbors.toArray(new GraphFace[neighbors.size()]);
	}
}
