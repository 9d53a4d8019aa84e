package graph;

import datastructures.j3d.surface.DynamicIndexedGeometryArray;
import datastructures.j3d.surface.DynamicIndexedGeometryArrayUpdater;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;

import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.IndexedLineArray;
import javax.media.j3d.IndexedQuadArray;
import javax.media.j3d.IndexedTriangleArray;
import javax.vecmath.Color3f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/**
 * The connectivity graph of an indexed geometry: one node per vertex, one edge
 * per pair of vertices that follow each other in a face (a line, triangle or
 * quadrilateral), one face per polygon.  Subclasses make the node, edge and
 * face objects.  The geometry itself is kept in a DynamicIndexedGeometryArray,
 * and the graph and the geometry listen to each other.
 */
public abstract class MeshGraph
{
	protected DynamicIndexedGeometryArray igeom = null;
	public ArrayList listenerList = new ArrayList();

	/** number of vertex indices per face: 1 points, 2 lines, 3 triangles, 4 quadrilaterals */
	protected int vertsPerFace = 0;

	/** the nodes, by their Integer vertex index */
	Hashtable nodes = new Hashtable();

	/** the faces, by their Integer face index */
	Hashtable faces = new Hashtable();

	public MeshGraph()
	{
	}

	/**
	 * Builds the graph of the given geometry.
	 */
	public MeshGraph(IndexedGeometryArray geometry)
	{
		// Listeners are joined before the graph is built; vertsPerFace must be set before
		// createGraph, which divides by it.
		igeom = createDynamicGeometry(geometry);
		igeom.addListener(this);
		addListener(igeom);
		computeVertsPerFace(igeom.getGeometry());
		createGraph();
	}

	public abstract GraphNode makeGraphNode(int coordinateIndex);

	public abstract GraphEdge makeGraphEdge(int[] coordinateIndices);

	public abstract GraphFace makeGraphFace(int faceIndex);

	/**
	 * Makes the dynamic (BY_REFERENCE) copy of the geometry that this graph works on.
	 */
	public DynamicIndexedGeometryArray createDynamicGeometry(IndexedGeometryArray geometry)
	{
		return new DynamicIndexedGeometryArray(geometry);
	}

	public void addListener(Object listener)
	{
		listenerList.add(listener);
	}

	public DynamicIndexedGeometryArray getGeometry()
	{
		return igeom;
	}

	/**
	 * Any geometry that is not a quad, triangle or line array counts as points, one index per
	 * face.
	 */
	public void computeVertsPerFace(IndexedGeometryArray geometry)
	{
		if(geometry instanceof IndexedQuadArray)
		{
			vertsPerFace = 4;
		}
		else if(geometry instanceof IndexedTriangleArray)
		{
			vertsPerFace = 3;
		}
		else if(geometry instanceof IndexedLineArray)
		{
			vertsPerFace = 2;
		}
		else
		{
			vertsPerFace = 1;
		}
	}

	/**
	 * Makes a node for every vertex of the geometry, an edge between the vertices
	 * that follow each other in a face, and (for polygons) a face for every polygon.
	 */
	public void createGraph()
	{
		IndexedGeometryArray geometry = igeom.getGeometry();
		// Only the first numValidIndices indices are read; any further indices in the array are
		// ignored.
		int[] indices = new int[igeom.numValidIndices];
		geometry.getCoordinateIndices(0, indices);

		for(int i = 0; i < igeom.numVertices; i++)
		{
			addNode(makeGraphNode(i));
		}

		// Indices left over after the last whole face are skipped: 10 indices of triangles give 3
		// faces and the tenth is unused.
		for(int faceIndex = 0; faceIndex < indices.length/vertsPerFace; faceIndex++)
		{
			int first = faceIndex*vertsPerFace;
			// Only triangles and quadrilaterals get face objects; lines and points get none.
			if(vertsPerFace > 2)
			{
				GraphFace face = makeGraphFace(faceIndex);
				faces.put(Integer.valueOf(faceIndex), face);
				for(int k = 0; k < vertsPerFace; k++)
				{
					((MeshVertex)getNode(indices[first + k])).faces.add(face);
				}
			}
			// Points get no edges. (k + 1)%vertsPerFace closes the polygon (c back to a); for
			// lines the second step is the same pair reversed and is found as already present.
			for(int k = 0; k < vertsPerFace && vertsPerFace > 1; k++)
			{
				int[] edgeIndices = {indices[first + k], indices[first + (k + 1)%vertsPerFace]};
				MeshVertex vertex0 = (MeshVertex)getNode(edgeIndices[0]);
				MeshVertex vertex1 = (MeshVertex)getNode(edgeIndices[1]);
				// A face with a repeated corner makes no edge from a vertex to itself, and a pair
				// already joined (by a neighbouring face) gets no second edge.
				if(vertex0 != vertex1 && vertex0.getEdge(vertex1) == null)
				{
					GraphEdge edge = makeGraphEdge(edgeIndices);
					vertex0.edges.add(edge);
					vertex1.edges.add(edge);
				}
			}
		}
	}

	public Enumeration getGraphNodeEnumeration()
	{
		return nodes.elements();
	}

	public GraphNode getNode(int index)
	{
		return (GraphNode)nodes.get(Integer.valueOf(index));
	}

	public void addNode(GraphNode node)
	{
		nodes.put(Integer.valueOf(node.getIndex()), node);
	}

	/**
	 * Removes the node and the edges that join it to the other nodes.
	 */
	public void removeNode(GraphNode node)
	{
		nodes.remove(Integer.valueOf(node.getIndex()));
		// Each edge is listed at both of its ends, so it is also taken from the other end's list.
		Iterator edgeIter = ((MeshVertex)node).edges.iterator();
		while(edgeIter.hasNext())
		{
			GraphEdge edge = (GraphEdge)edgeIter.next();
			GraphNode[] edgeNodes = edge.getGraphNodes();
			GraphNode otherNode = (edgeNodes[0] == node) ? edgeNodes[1] : edgeNodes[0];
			if(otherNode != null)
			{
				((MeshVertex)otherNode).edges.remove(edge);
			}
		}
	}

	/**
	 * Returns the average length of the edges of the given nodes.
	 */
	public float computeAverageEdgeLengthNodes(Collection selectedNodes)
	{
		float totalLength = 0.0f;
		int numEdges = 0;
		Iterator nodeIter = selectedNodes.iterator();
		while(nodeIter.hasNext())
		{
			Iterator edgeIter = ((MeshVertex)nodeIter.next()).edges.iterator();
			// An edge with both ends among selectedNodes is counted once per end; with all nodes
			// every edge counts twice, which leaves the average unchanged.
			while(edgeIter.hasNext())
			{
				totalLength += ((GraphEdge)edgeIter.next()).getLength();
				numEdges++;
			}
		}
		// Without this, no edges would give 0/0, which is NaN.
		if(numEdges == 0)
		{
			return 0.0f;
		}
		return totalLength/numEdges;
	}

	/**
	 * Returns the face with the given index, or null.
	 */
	public GraphFace getFace(int faceIndex)
	{
		return (GraphFace)faces.get(Integer.valueOf(faceIndex));
	}

	/**
	 * Replaces the geometry by one holding the given vertex data and indices
	 * (telling the geometry's listeners) and rebuilds the graph on it.
	 */
	protected void setMeshData(float[] coords, float[] normals, float[] colors, int[] indices)
	{
		// Vertex numbers and indices may all change, so the old nodes and faces are dropped and
		// the graph is built again on the new data.
		igeom.setGeometryData(igeom.getGeometry(), coords, normals, colors, indices);
		igeom.fireGeometryCapacityChangedEvent();
		nodes.clear();
		faces.clear();
		createGraph();
	}

	/**
	 * Returns the nodes of the given Integer vertex indices (those that are in this graph).
	 */
	Collection getNodes(Collection selectedIndices)
	{
		ArrayList selectedNodes = new ArrayList();
		// Holds the collection's lock while iterating, so code that changes the selection under
		// the same lock waits until this loop ends.
		synchronized(selectedIndices)
		{
			Iterator indexIter = selectedIndices.iterator();
			while(indexIter.hasNext())
			{
				GraphNode node = getNode(((Integer)indexIter.next()).intValue());
				if(node != null)
				{
					selectedNodes.add(node);
				}
			}
		}
		return selectedNodes;
	}

	/**
	 * Splits the triangles whose three vertices are selected into four, at the
	 * midpoints of their edges.  The midpoints are added to the selection; a
	 * neighbouring triangle with one or two split edges is split into two or
	 * three, so that the mesh stays closed.
	 */
	public void refineMesh(Collection selectedIndices)
	{
		// Only triangle meshes are refined; other geometries are left as they are.
		if(vertsPerFace != 3)
		{
			return;
		}
		DynamicIndexedGeometryArrayUpdater updater = igeom.getGeometryUpdater();
		int[] indices = updater.updateIndices;
		int numFaces = igeom.numValidIndices/3;

		// the edges of the selected triangles get a midpoint each
		Hashtable midpoints = new Hashtable();
		int numVertices = igeom.numVertices;
		for(int f = 0; f < numFaces; f++)
		{
			if(selectedIndices.contains(Integer.valueOf(indices[f*3]))
				&& selectedIndices.contains(Integer.valueOf(indices[f*3 + 1]))
				&& selectedIndices.contains(Integer.valueOf(indices[f*3 + 2])))
			{
				for(int k = 0; k < 3; k++)
				{
					// edgeKey ignores direction (edgeKey(7, 3) and edgeKey(3, 7) are both "3-7"),
					// so two triangles sharing an edge share one midpoint.
					String edgeKey = edgeKey(indices[f*3 + k], indices[f*3 + (k + 1)%3]);
					if(!midpoints.containsKey(edgeKey))
					{
						// Midpoints are numbered after the existing vertices: with 10 vertices,
						// one triangle's three edges get 10, 11 and 12.
						midpoints.put(edgeKey, Integer.valueOf(numVertices++));
					}
				}
			}
		}
		// No triangle with all three corners selected: the mesh is unchanged.
		if(midpoints.size() == 0)
		{
			return;
		}

		// copyOf pads the new vertices with zeros; the loop below fills in every midpoint that a
		// face uses.
		float[] coords = Arrays.copyOf(updater.updateCoords, numVertices*3);
		float[] normals = Arrays.copyOf(updater.updateNormals, numVertices*3);
		float[] colors = Arrays.copyOf(updater.updateColors, numVertices*3);
		ArrayList newIndices = new ArrayList();
		// All faces are visited, so a neighbour with one or two split edges is cut as well.
		for(int f = 0; f < numFaces; f++)
		{
			int[] corner = {indices[f*3], indices[f*3 + 1], indices[f*3 + 2]};
			int[] midpoint = new int[3];
			int numSplit = 0;
			int firstSplit = 0;
			for(int k = 0; k < 3; k++)
			{
				Integer m = (Integer)midpoints.get(edgeKey(corner[k], corner[(k + 1)%3]));
				midpoint[k] = (m == null) ? -1 : m.intValue();
				if(m != null)
				{
					int a = corner[k]*3;
					int b = corner[(k + 1)%3]*3;
					for(int c = 0; c < 3; c++)
					{
						// A shared midpoint is written once from each triangle with the same
						// value, since its two ends are original vertices that are never
						// overwritten.
						coords[midpoint[k]*3 + c] = 0.5f*(coords[a + c] + coords[b + c]);
						normals[midpoint[k]*3 + c] = 0.5f*(normals[a + c] + normals[b + c]);
						colors[midpoint[k]*3 + c] = 0.5f*(colors[a + c] + colors[b + c]);
					}
					selectedIndices.add(Integer.valueOf(midpoint[k]));
					// firstSplit is the split edge whose following edge (if any) is also split:
					// splits on edges 0 and 1 give 0, on 1 and 2 give 1, on 2 and 0 give 2.
					if(numSplit == 0 || (numSplit == 1 && firstSplit == 0 && k == 2))
					{
						firstSplit = k;
					}
					numSplit++;
				}
			}
			// name the corners so that the split edges start at a (and b)
			int a = corner[firstSplit], b = corner[(firstSplit + 1)%3], c = corner[(firstSplit + 2)%3];
			int mab = midpoint[firstSplit], mbc = midpoint[(firstSplit + 1)%3], mca = midpoint[(firstSplit + 2)%3];
			if(numSplit == 0)
			{
				addTriangle(newIndices, a, b, c);
			}
			else if(numSplit == 1)
			{
				addTriangle(newIndices, a, mab, c);
				addTriangle(newIndices, mab, b, c);
			}
			else if(numSplit == 2)
			{
				// Cuts off the corner at b, then splits the quadrilateral a, mab, mbc, c along
				// a-mbc.
				addTriangle(newIndices, mab, b, mbc);
				addTriangle(newIndices, a, mab, mbc);
				addTriangle(newIndices, a, mbc, c);
			}
			else
			{
				// Three corner triangles and the middle one.
				addTriangle(newIndices, a, mab, mca);
				addTriangle(newIndices, mab, b, mbc);
				addTriangle(newIndices, mca, mbc, c);
				addTriangle(newIndices, mab, mbc, mca);
			}
		}
		setMeshData(coords, normals, colors, toIntArray(newIndices));
	}

	static String edgeKey(int index0, int index1)
	{
		return Math.min(index0, index1) + "-" + Math.max(index0, index1);
	}

	static void addTriangle(ArrayList indexList, int a, int b, int c)
	{
		indexList.add(Integer.valueOf(a));
		indexList.add(Integer.valueOf(b));
		indexList.add(Integer.valueOf(c));
	}

	static int[] toIntArray(ArrayList indexList)
	{
		int[] array = new int[indexList.size()];
		for(int i = 0; i < array.length; i++)
		{
			array[i] = ((Integer)indexList.get(i)).intValue();
		}
		return array;
	}

	/**
	 * Coarsens the mesh among the selected vertices: the edges joining two
	 * selected vertices are collapsed, shortest first, each to its midpoint
	 * (at most one collapse around any vertex).  The faces that lose a corner
	 * become degenerate and the second vertex of each edge is no longer used;
	 * compressIndices() and compressVertices() then remove them.
	 */
	public void compressMesh(Collection selectedIndices)
	{
		ArrayList selectedEdges = new ArrayList();
		HashSet seen = new HashSet();
		Iterator nodeIter = getNodes(selectedIndices).iterator();
		while(nodeIter.hasNext())
		{
			Iterator edgeIter = ((MeshVertex)nodeIter.next()).edges.iterator();
			while(edgeIter.hasNext())
			{
				GraphEdge edge = (GraphEdge)edgeIter.next();
				GraphNode[] ends = edge.getGraphNodes();
				// Only edges with both ends selected; seen keeps an edge that is reached from both
				// ends from being listed twice.
				if(selectedIndices.contains(Integer.valueOf(ends[0].getIndex()))
					&& selectedIndices.contains(Integer.valueOf(ends[1].getIndex())) && seen.add(edge))
				{
					selectedEdges.add(edge);
				}
			}
		}
		// Shortest edges are collapsed first.
		Collections.sort(selectedEdges, new Comparator() {
			public int compare(Object edge0, Object edge1)
			{
				return Float.compare(((GraphEdge)edge0).getLength(), ((GraphEdge)edge1).getLength());
			}
		});

		DynamicIndexedGeometryArrayUpdater updater = igeom.getGeometryUpdater();
		// Copies, so the updater's arrays are not changed before setMeshData takes the new data.
		float[] coords = updater.updateCoords.clone();
		int[] indices = updater.updateIndices.clone();
		int[] replacement = new int[igeom.numVertices];
		for(int i = 0; i < replacement.length; i++)
		{
			replacement[i] = i;
		}
		HashSet locked = new HashSet();
		for(int e = 0; e < selectedEdges.size(); e++)
		{
			GraphNode[] ends = ((GraphEdge)selectedEdges.get(e)).getGraphNodes();
			// Both ends and all their neighbours are locked, so a kept vertex is never removed by
			// a later collapse and one lookup in replacement is enough.
			if(locked.contains(ends[0]) || locked.contains(ends[1]))
			{
				continue;
			}
			locked.add(ends[0]);
			locked.add(ends[1]);
			locked.addAll(Arrays.asList(ends[0].getDestinations()));
			locked.addAll(Arrays.asList(ends[1].getDestinations()));
			// ends[0] moves to the midpoint and stays; ends[1] keeps its coordinates but no index
			// uses it after the remapping.
			int kept = ends[0].getIndex();
			int removed = ends[1].getIndex();
			for(int c = 0; c < 3; c++)
			{
				coords[kept*3 + c] = 0.5f*(coords[kept*3 + c] + coords[removed*3 + c]);
			}
			replacement[removed] = kept;
		}
		// Faces that held both ends now have a repeated corner; compressIndices() removes them.
		for(int i = 0; i < indices.length; i++)
		{
			indices[i] = replacement[indices[i]];
		}
		// The kept vertex keeps its own normal and colour.
		setMeshData(coords, updater.updateNormals, updater.updateColors, indices);
	}

	/**
	 * Removes the faces (for points, the indices) that use a selected vertex;
	 * compressVertices() then removes the vertices themselves.
	 */
	public void removeVertices(Collection selectedIndices)
	{
		DynamicIndexedGeometryArrayUpdater updater = igeom.getGeometryUpdater();
		int[] indices = updater.updateIndices;
		ArrayList keptIndices = new ArrayList();
		// A face is dropped if any of its corners is selected; an incomplete face at the end is
		// dropped too. Vertex data is unchanged, so vertex numbers stay valid.
		for(int first = 0; first + vertsPerFace <= indices.length; first += vertsPerFace)
		{
			boolean keep = true;
			for(int k = 0; k < vertsPerFace; k++)
			{
				keep = keep && !selectedIndices.contains(Integer.valueOf(indices[first + k]));
			}
			for(int k = 0; keep && k < vertsPerFace; k++)
			{
				keptIndices.add(Integer.valueOf(indices[first + k]));
			}
		}
		setMeshData(updater.updateCoords, updater.updateNormals, updater.updateColors, toIntArray(keptIndices));
	}

	/**
	 * Removes the faces (lines) that have a corner twice.
	 */
	public void compressIndices()
	{
		DynamicIndexedGeometryArrayUpdater updater = igeom.getGeometryUpdater();
		int[] indices = updater.updateIndices;
		ArrayList keptIndices = new ArrayList();
		for(int first = 0; first + vertsPerFace <= indices.length; first += vertsPerFace)
		{
			// Fewer distinct corners than vertsPerFace means a corner repeats; point indices are
			// always kept.
			HashSet corners = new HashSet();
			for(int k = 0; k < vertsPerFace; k++)
			{
				corners.add(Integer.valueOf(indices[first + k]));
			}
			for(int k = 0; corners.size() == vertsPerFace && k < vertsPerFace; k++)
			{
				keptIndices.add(Integer.valueOf(indices[first + k]));
			}
		}
		// The geometry is rebuilt only if something was removed.
		if(keptIndices.size() != indices.length)
		{
			setMeshData(updater.updateCoords, updater.updateNormals, updater.updateColors, toIntArray(keptIndices));
		}
	}

	/**
	 * Removes the vertices that no index uses, numbering the others in order;
	 * the selection (Integer vertex indices) is renumbered the same way.
	 */
	public void compressVertices(Collection selectedIndices)
	{
		DynamicIndexedGeometryArrayUpdater updater = igeom.getGeometryUpdater();
		int[] indices = updater.updateIndices;
		int[] newIndex = new int[igeom.numVertices];
		// -1 marks an unused vertex; 0 marks a used one until the loop below numbers it.
		Arrays.fill(newIndex, -1);
		for(int i = 0; i < indices.length; i++)
		{
			newIndex[indices[i]] = 0;
		}
		int numUsed = 0;
		for(int j = 0; j < newIndex.length; j++)
		{
			if(newIndex[j] == 0)
			{
				// Used vertices are numbered in their old order: of vertices 0 to 4 with 0, 2 and
				// 4 used, 0 stays 0, 2 becomes 1, 4 becomes 2.
				newIndex[j] = numUsed++;
			}
		}
		// Every vertex is used: geometry and selection are left as they are.
		if(numUsed == newIndex.length)
		{
			return;
		}
		float[] coords = new float[numUsed*3];
		float[] normals = new float[numUsed*3];
		float[] colors = new float[numUsed*3];
		for(int j = 0; j < newIndex.length; j++)
		{
			if(newIndex[j] >= 0)
			{
				System.arraycopy(updater.updateCoords, j*3, coords, newIndex[j]*3, 3);
				System.arraycopy(updater.updateNormals, j*3, normals, newIndex[j]*3, 3);
				System.arraycopy(updater.updateColors, j*3, colors, newIndex[j]*3, 3);
			}
		}
		int[] newIndices = new int[indices.length];
		for(int i = 0; i < indices.length; i++)
		{
			newIndices[i] = newIndex[indices[i]];
		}
		synchronized(selectedIndices)
		{
			ArrayList renumbered = new ArrayList();
			Iterator indexIter = selectedIndices.iterator();
			while(indexIter.hasNext())
			{
				int j = ((Integer)indexIter.next()).intValue();
				// Selected indices of unused or out-of-range vertices are dropped from the
				// selection.
				if(j < newIndex.length && newIndex[j] >= 0)
				{
					renumbered.add(Integer.valueOf(newIndex[j]));
				}
			}
			selectedIndices.clear();
			selectedIndices.addAll(renumbered);
		}
		setMeshData(coords, normals, colors, newIndices);
	}

	/**
	 * Sets the normal of each selected vertex to the unit sum of the
	 * (area-weighted) normals of its faces.
	 */
	public void estimateNormals(Collection selectedIndices)
	{
		DynamicIndexedGeometryArrayUpdater updater = igeom.getGeometryUpdater();
		float[] coords = updater.updateCoords;
		float[] normals = updater.updateNormals;
		Iterator nodeIter = getNodes(selectedIndices).iterator();
		while(nodeIter.hasNext())
		{
			GraphNode vertex = (GraphNode)nodeIter.next();
			Vector3f normal = vertexNormal(coords, vertex);
			// A zero vector (no faces, or only degenerate ones) leaves the old normal in place.
			if(normal.length() > 0.0f)
			{
				normals[vertex.getIndex()*3] = normal.x;
				normals[vertex.getIndex()*3 + 1] = normal.y;
				normals[vertex.getIndex()*3 + 2] = normal.z;
			}
		}
		// The normals were written into the updater's own array; flag 2 copies only them into the
		// geometry.
		updater.updateFlags |= 2;
		igeom.getGeometry().updateData(updater);
	}

	public static Point3f point(float[] coords, int vertexIndex)
	{
		return new Point3f(coords[vertexIndex*3], coords[vertexIndex*3 + 1], coords[vertexIndex*3 + 2]);
	}

	/**
	 * Returns the unit normal at a vertex: the sum of the (area-weighted)
	 * normals of its faces; a zero vector where it has none.
	 */
	public static Vector3f vertexNormal(float[] coords, GraphNode vertex)
	{
		Vector3f normal = new Vector3f();
		GraphFace[] faces = vertex.getFaces();
		for(int j = 0; j < faces.length; j++)
		{
			GraphNode[] corners = faces[j].getGraphNodes();
			Vector3f edge1 = new Vector3f();
			Vector3f edge2 = new Vector3f();
			Vector3f faceNormal = new Vector3f();
			// The cross product's length is twice the triangle's area, so larger faces weigh more;
			// only the first three corners are used and their order decides the direction.
			edge1.sub(point(coords, corners[1].getIndex()), point(coords, corners[0].getIndex()));
			edge2.sub(point(coords, corners[2].getIndex()), point(coords, corners[0].getIndex()));
			faceNormal.cross(edge1, edge2);
			normal.add(faceNormal);
		}
		// Normalizing a zero vector would divide by zero.
		if(normal.length() > 0.0f)
			normal.normalize();
		return normal;
	}

	/**
	 * Returns the average length of the edges of all vertices.
	 */
	public float computeAverageEdgeLength()
	{
		return computeAverageEdgeLengthNodes(nodes.values());
	}

	/**
	 * Prints and returns the average length of the edges of the selected vertices.
	 */
	public float computeAverageEdgeLength(Collection selectedIndices)
	{
		float averageLength = computeAverageEdgeLengthNodes(getNodes(selectedIndices));
		System.out.println("Average edge length of the " + selectedIndices.size()
			+ " selected vertices is " + averageLength + ".");
		return averageLength;
	}

	/**
	 * Prints the numbers of vertices, edges, faces and indices of the graph and
	 * of selected vertices.
	 */
	public void printGraphInfo(Collection selectedIndices)
	{
		int numEdges = 0;
		Enumeration nodeEnum = nodes.elements();
		while(nodeEnum.hasMoreElements())
		{
			numEdges += ((MeshVertex)nodeEnum.nextElement()).edges.size();
		}
		// Every edge is listed at both of its ends, so the sum is halved.
		System.out.println("Graph has " + nodes.size() + " vertices, " + numEdges/2 + " edges, "
			+ faces.size() + " faces and " + igeom.numValidIndices + " valid indices; "
			+ selectedIndices.size() + " vertices are selected.");
	}

	/**
	 * Adds to the selection every vertex joined to a selected vertex by a path
	 * of edges (its connected group), and paints the selection in color.
	 */
	public void selectConnectedVertices(Collection selectedIndices, Color3f color)
	{
		ArrayList front = new ArrayList(getNodes(selectedIndices));
		while(!front.isEmpty())
		{
			GraphNode[] destinations = ((GraphNode)front.remove(front.size() - 1)).getDestinations();
			for(int j = 0; j < destinations.length; j++)
			{
				// The walk ends only because add returns false for an index already present, as a
				// Set's add does.
				if(selectedIndices.add(Integer.valueOf(destinations[j].getIndex())))
				{
					front.add(destinations[j]);
				}
			}
		}
		DynamicIndexedGeometryArrayUpdater updater = igeom.getGeometryUpdater();
		Iterator nodeIter = getNodes(selectedIndices).iterator();
		while(nodeIter.hasNext())
		{
			int offset = ((GraphNode)nodeIter.next()).getIndex()*3;
			updater.updateColors[offset] = color.x;
			updater.updateColors[offset + 1] = color.y;
			updater.updateColors[offset + 2] = color.z;
		}
		// Only the colours are copied into the geometry.
		updater.updateFlags |= 4;
		igeom.getGeometry().updateData(updater);
	}
}
