package datastructures.j3d.surface;

import graph.GraphNode;
import graph.MeshGraph;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

import javax.media.j3d.IndexedTriangleArray;
import javax.vecmath.Color3f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/**
 * A DynamicIndexedGeometryArray of triangles, which can paint the curvature
 * of its surface into its vertex colours.
 */
public class DynamicIndexedTriangleArray extends DynamicIndexedGeometryArray
{
	/** colours of the most concave, flat and most convex vertices */
	static final Color3f concaveColor = new Color3f(0.1f, 0.2f, 0.9f);
	static final Color3f flatColor = new Color3f(0.9f, 0.9f, 0.9f);
	static final Color3f convexColor = new Color3f(0.9f, 0.1f, 0.1f);

	public DynamicIndexedTriangleArray(IndexedTriangleArray sourceGeometry)
	{
		super(sourceGeometry);
	}

	/**
	 * Estimates the mean curvature at each selected vertex from the vertices of
	 * the mesh within the aperture distance (reached over its edges): on a
	 * convex surface of curvature k, a point at distance d lies k*d*d/2 below
	 * the tangent plane, so k = -2*sum(n.(q-p))/sum(|q-p|^2), n being the
	 * vertex normal (the area-weighted normal of its triangles).  Convex vertices are
	 * painted red, concave ones blue and flat ones white, in proportion to the
	 * largest curvature found.
	 */
	public void paintCurvatures(MeshGraph graph, Collection selectedIndices, float aperture)
	{
		float[] coords = geometryUpdater.updateCoords;
		float[] curvatures = new float[selectedIndices.size()];
		Object[] selected = selectedIndices.toArray();
		float maxCurvature = 0.0f;
		for (int i = 0; i < selected.length; i++)
			{
				GraphNode vertex = graph.getNode(((Integer)selected[i]).intValue());
				Point3f p = MeshGraph.point(coords, vertex.getIndex());
				Vector3f normal = MeshGraph.vertexNormal(coords, vertex);
				float heightSum = 0.0f;
				float distanceSum = 0.0f;
				HashSet reached = new HashSet();
				ArrayList front = new ArrayList();
				reached.add(vertex);
				front.add(vertex);
				while (!front.isEmpty())
					{
						GraphNode[] destinations = ((GraphNode)front.remove(front.size() - 1)).getDestinations();
						for (int j = 0; j < destinations.length; j++)
							{
								Point3f q = MeshGraph.point(coords, destinations[j].getIndex());
								if (p.distance(q) > aperture || !reached.add(destinations[j]))
									continue;
								Vector3f pq = new Vector3f();
								pq.sub(q, p);
								heightSum += normal.dot(pq);
								distanceSum += pq.lengthSquared();
								front.add(destinations[j]);
							}
					}
				if (distanceSum > 0.0f)
					curvatures[i] = -2.0f*heightSum/distanceSum;
				maxCurvature = Math.max(maxCurvature, Math.abs(curvatures[i]));
			}

		float[] updateColors = geometryUpdater.updateColors;
		for (int i = 0; i < selected.length; i++)
			{
				float t = (maxCurvature > 0.0f) ? curvatures[i]/maxCurvature : 0.0f;
				Color3f color = new Color3f();
				color.interpolate(flatColor, (t > 0.0f) ? convexColor : concaveColor, Math.abs(t));
				int offset = ((Integer)selected[i]).intValue()*3;
				updateColors[offset] = color.x;
				updateColors[offset + 1] = color.y;
				updateColors[offset + 2] = color.z;
			}
		geometryUpdater.updateFlags |= 4;
		geometry.updateData(geometryUpdater);
	}
}
