/*
 * Static image utilities for java.awt Images. Most methods first read pixel data through
 * PixelGrabber (getDataBytes, getDataInts, getColorModel, getDimension), split it into
 * per-component short planes, filter or remap those planes, and rebuild a BufferedImage from the
 * source colour model. Two segmentation paths build a 4-connected pixel graph. One merges
 * components while an edge's weight is below a per-component threshold; the other builds an s-t
 * flow network, runs Edmonds-Karp and splits recursively along saturated edges. Further groups set
 * up Markov random field meshes, render float arrays, convert between RGB and HSV, adjust
 * contrast, and build orientation-histogram descriptors.
 */
package app;

import algorithms.morph.segmentation.regiongrowing.RegionData;

import clrs2e.EdmondsKarp;
import clrs2e.FlowNetwork;
import clrs2e.FlowNetworkEdge;
import clrs2e.FlowNetworkEdgeIterator;
import clrs2e.Vertex;

import graph.ComponentGraph;
import graph.Curve2DGraph;
import graph.DefaultGraphEdge;
import graph.DefaultGraphNode;
import graph.GraphNode;
import graph.Image1DGraphNode;
import graph.Image4DGraphNode;
import graph.Quad2DGraph;
import graph.SortedMapDigraph;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BandedSampleModel;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ConvolveOp;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.awt.image.IndexColorModel;
import java.awt.image.Kernel;
import java.awt.image.PixelGrabber;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.media.j3d.IndexedLineArray;
import javax.media.j3d.IndexedQuadArray;
import javax.swing.JOptionPane;
import javax.vecmath.Point2d;
import javax.vecmath.Point4f;

import mrf.Site;
import mrf.gui.ImageMRFRenderer;
import mrf.j2d.BoundaryEnergyPotential;
import mrf.j2d.DerivativeEnergyPotential;
import mrf.j2d.Edge2DLengthPotential;
import mrf.j2d.Java1DRandomField;
import mrf.j2d.Java2DRandomField;
import mrf.j2d.Java4DRandomField;
import mrf.j2d.PixelLevelPotential;
import mrf.j2d.PixelValuePotential;
import mrf.j2d.SiteValuePotential;

/**
 * Holds only static methods and no fields. The raw HashMap, Map and Collection types used
 * throughout depend on this class-wide unchecked suppression.
 */
@SuppressWarnings("unchecked")
public class ImageProcessor
{

	/**
	 * Must run after computeMaxFlow on the same network, because it reads each edge's netFlow. It
	 * records every saturated edge, then puts each vertex into SegmentA or SegmentB according to
	 * its link to a saturated edge's start or end vertex. It returns the summed capacity of those
	 * edges. Vertices linked to no saturated edge go into neither map.
	 */
	private static double BiSegmentImageFromMaxFlow(FlowNetwork imageFlow, HashMap SegmentA, HashMap SegmentB) {
		// The three maps share the dense keys 0..k-1 in discovery order, so key i in each one
		// refers to the same saturated edge.
		HashMap minCutEdges = new HashMap();
		HashMap minCutNodesStart = new HashMap();
		HashMap minCutNodesEnd = new HashMap();

		// Find the edges in the residual graph could be MinCutSet
		int edgeIndex = 0;
		int numNodes = imageFlow.getCardV();
		for (Iterator vertexIter = imageFlow.vertexIterator(); vertexIter
				.hasNext();) {
			final Vertex startNode = (Vertex) vertexIter.next();
			// false selects the edges outgoing from startNode (true would be ingoing)
			FlowNetworkEdgeIterator edgeIter = imageFlow
					.flowNetworkEdgeIterator(startNode, false);

			while (edgeIter.hasNext()) {
				edgeIter.next();
				FlowNetworkEdge innerEdge = (FlowNetworkEdge) (edgeIter
						.getEdge());
				final double edgeCap = innerEdge.capacity;
				final double netFlow = innerEdge.netFlow;
				final Vertex endNode = innerEdge.vertex;
				// Exact double equality: an edge counts only when the max-flow pass left netFlow
				// equal to capacity. Zero-capacity edges are excluded, so an edge with no capacity
				// never qualifies even though its flow also equals zero.
				if (edgeCap == netFlow && edgeCap != 0) {
					minCutEdges.put(edgeIndex, innerEdge);
					minCutNodesStart.put(edgeIndex, startNode);
					minCutNodesEnd.put(edgeIndex, endNode);
					edgeIndex++;
				}
			}

		}

		// test connection to SegmentA and SegmentB
		for (Iterator vertexIter1 = imageFlow.vertexIterator(); vertexIter1
				.hasNext();) {
			Vertex eachNode = (Vertex) vertexIter1.next();
			for (int i = 0; i < minCutEdges.size(); i++) {
				Vertex startNode = (Vertex) minCutNodesStart.get(i);
				Vertex endNode = (Vertex) minCutNodesEnd.get(i);
				boolean isConnectA = ifConnect(startNode, eachNode, imageFlow);
				boolean isConnectB = ifConnect(endNode, eachNode, imageFlow);
				// ifInMinCutEdges returns true when the vertex is absent from the map. These flags
				// are therefore true for vertices that are not the start (A) or not the end (B) of
				// any saturated edge.
				boolean isNotInMinCutEdgesA = ifInMinCutEdges(eachNode,
						minCutNodesStart); // add Nodes set base on minCutEdges
				boolean isNotInMinCutEdgesB = ifInMinCutEdges(eachNode,
						minCutNodesEnd); // add Nodes set base on minCutEdges
				// The A test needs the vertex to be the edge's start or a direct out-neighbour of
				// it, not to be that edge's end, and not to be the end of any saturated edge. The
				// B test mirrors this with start and end swapped.
				if (((eachNode == startNode || isConnectA)
						&& eachNode != endNode && isNotInMinCutEdgesB)) {
					// Keyed by vertex index, which convertHashToFlow sets to the pixel index, so a
					// later put for the same pixel overwrites rather than duplicates.
					SegmentA.put(eachNode.getIndex(), eachNode);
					break;
				} else {
					if (((eachNode == endNode || isConnectB)
							&& eachNode != startNode && isNotInMinCutEdgesA)) {
						SegmentB.put(eachNode.getIndex(), eachNode);
						break;
					}
				}

			}

		}

		// Adds up the capacities of the saturated edges. For example, saturated edges of capacity
		// 2 and exp(-1) give about 2.37, and pushRelabelSegmentation compares that sum with its
		// threshold.
		double minCutValue = 0;
		for (int i = 0; i < minCutEdges.size(); i++) {
			FlowNetworkEdge minEdges = (FlowNetworkEdge) minCutEdges.get(i);
			minCutValue += minEdges.capacity;
		}
		return minCutValue;

	}

	/**
	 * Builds a fresh flow network over only the pixels whose indices are keys of Segments. The
	 * network keeps the same grid topology, edge costs and terminal capacities as the full image
	 * network. New Vertex objects carry the pixel index as both index and name, so the next
	 * bisection keys its segment maps by pixel index again.
	 */
	private static FlowNetwork convertHashToFlow(HashMap Segments,
			short[] pixelData, int height, int width, Vertex[] vertexArray) {
		int weightS = 0;
		int[] weightT = new int[width * height];

		// Generate flow network
		int numNodes = width * height + 2;
		// Capacity is sized for the whole image plus two terminals, whatever the subset size.
		FlowNetwork imageFlow = new FlowNetwork(numNodes);
		HashMap vertexList = new HashMap();
		int nodeIdx = 0;
		for (int i = 0; i < height; i++) {
			for (int j = 0; j < width; j++) {
				int vertexIndex = i * width + j;
				if (Segments.containsKey(vertexIndex)) {
					String vstring = new Integer(vertexIndex).toString();
					Vertex node = new Vertex(vertexIndex, vstring);
					vertexList.put(vertexIndex, node);
					imageFlow.addVertex(node);
					nodeIdx++;
				}
			}
		}
		// The terminals keep the full-image indices width*height and width*height+1, so they never
		// collide with a pixel index.
		Vertex t = new Vertex(numNodes - 1, "t");
		Vertex s = new Vertex(numNodes - 2, "s");
		// Removes the previous network's terminal indices from the caller's map, which changes
		// that map in place.
		if(Segments.containsKey(height * width))
			Segments.remove(height * width);
		if(Segments.containsKey(height * width + 1))
			Segments.remove(height * width + 1);
		// pushRelabelSegmentation takes getVertex(getCardV()-2) as source and
		// getVertex(getCardV()-1) as sink, so s and t are added after every pixel vertex, s before
		// t.
		imageFlow.addVertex(s);
		imageFlow.addVertex(t);

		for (int i = 0; i < height; i++) {
			for (int j = 0; j < width; j++) {
				int vertexIndex = i * width + j;
				int downNeighborIndex = vertexIndex + width;
				int rightNeighborIndex = vertexIndex + 1;
				int weightdown = 0;
				int weightright = 0;
				boolean containDownIndex = Segments.containsKey(downNeighborIndex);
				boolean containRightIndex = Segments.containsKey(rightNeighborIndex);
				boolean containIndex = Segments.containsKey(vertexIndex);

				// Integer division tests for a row below: with width 4 and height 3, pixel 9 has
				// down index 13 and 13/4 is 3, which is not below 3, so no edge is made. Both ends
				// must belong to the segment.
				if (((downNeighborIndex / width < height) && containDownIndex) && containIndex) {
					weightdown = Math.abs(pixelData[vertexIndex]
							- pixelData[downNeighborIndex]);
					// Capacity falls off steeply with intensity difference. A difference of 0
					// gives 1, 1 gives about 0.37, 2 gives about 0.018, and 4 or more is
					// practically zero, so cuts run between dissimilar neighbours.
					double edgeCost = Math.exp(-weightdown * weightdown);
					Vertex ver = (Vertex) vertexList.get(vertexIndex);
					Vertex verDown = (Vertex) vertexList.get(downNeighborIndex);
					imageFlow.addEdge(ver, verDown, edgeCost, 0);
					weightS += weightdown;
				}
				// rightNeighborIndex % width == 0 marks the last column: with width 4, pixel 3 has
				// right index 4 and 4 % 4 is 0, so pixel 3 gets no right edge.
				if ((rightNeighborIndex % width == 0) || !containRightIndex || !containIndex) {
					// no right neighbor inside this segment
				} else {
					weightright = Math.abs(pixelData[vertexIndex]
							- pixelData[rightNeighborIndex]);
					double edgeCost = Math.exp(-weightright * weightright);
					Vertex ver = (Vertex) vertexList.get(vertexIndex);
					Vertex verRight = (Vertex) vertexList
							.get(rightNeighborIndex);
					imageFlow.addEdge(ver, verRight, edgeCost, 0);
					weightS += weightright;
				}
				weightT[vertexIndex] = 2 * (weightdown + weightright);

			}
		}

		for (int i = 0; i < height; i++) {
			for (int j = 0; j < width; j++) {
				int vertexIndex = i * width + j;

				// Terminal links favour brightness 100 as the split. A pixel of 150 gets source
				// capacity 10 and sink capacity 2, a pixel of 100 or less gets the reverse, so
				// leaving a pixel on its unfavoured side costs 10.
				if (pixelData[vertexIndex] > 100) {
					if (Segments.containsKey(vertexIndex)) {
						Vertex ver = (Vertex) vertexList.get(vertexIndex);
						imageFlow.addEdge(s, ver, 10, 0);
						imageFlow.addEdge(ver, t, 2, 0);
					}
				}
				else
				{
					if (Segments.containsKey(vertexIndex)) {
						Vertex ver = (Vertex) vertexList.get(vertexIndex);
						imageFlow.addEdge(s, ver, 2, 0);
						imageFlow.addEdge(ver, t, 10, 0);
					}
				}
			}

		}
		return imageFlow;
	}

	/**
	 * Returns a two-element list: the pixel graph at position 0 and a map from Integer pixel index
	 * to component at position 1. Each pixel node holds its own one-node ComponentGraph with the
	 * same index as its contents. graphBasedSegmentationOfComponent finds the current component of
	 * an edge's endpoints through those contents.
	 */
	private static ArrayList constructImageGraph(short[] pixelData, int width, int height)
	{
		ArrayList returnList = new ArrayList();
		SortedMapDigraph sortedEdgeGraph = new SortedMapDigraph();
		Map componentMap = new HashMap();
		for (int i = 0; i < height; ++i)
		{
			for (int j = 0; j < width; ++j)
			{	int vertexIndex = i * width + j;
				DefaultGraphNode graphNode = new DefaultGraphNode(vertexIndex);
				ComponentGraph newComponent = new ComponentGraph(vertexIndex);
				newComponent.digraph.addNode(graphNode);
				graphNode.setContents(newComponent);
				sortedEdgeGraph.addNode(graphNode);
				// The map starts with one component per pixel; merging removes the absorbed
				// component's entry, so at the end the map's values are the surviving segments.
				componentMap.put(new Integer(vertexIndex), newComponent);
			}

		}
		for (int i = 0; i < height; ++i)
		{
			for (int j = 0; j < width; ++j)
			{
				int vertexIndex = i * width + j;
				int downNeighborIndex = vertexIndex + width;
				int rightNeighborIndex = vertexIndex + 1;

				// Same edge tests as the flow network: a down edge unless the pixel is in the
				// bottom row, and a right edge unless it is in the last column.
				if ((downNeighborIndex / width < height))
				{
					DefaultGraphNode[] edgeVertices = new DefaultGraphNode[2];
					edgeVertices[0] = (DefaultGraphNode) sortedEdgeGraph
							.getNode(vertexIndex);	
					edgeVertices[1] = (DefaultGraphNode) sortedEdgeGraph
							.getNode(downNeighborIndex);
					DefaultGraphEdge newEdge = new DefaultGraphEdge(
							edgeVertices);
					int edgeCost = Math.abs(pixelData[vertexIndex]
							- pixelData[downNeighborIndex]);
					// Edge length is the absolute intensity difference; for example, 120 next to
					// 95 gives 25.
					newEdge.setLength(edgeCost);
					sortedEdgeGraph.addEdge(newEdge);
				}
				if ((rightNeighborIndex % width != 0))
				{
					DefaultGraphNode[] edgeVertices = new DefaultGraphNode[2];
					edgeVertices[0] = (DefaultGraphNode) sortedEdgeGraph
							.getNode(vertexIndex);
					edgeVertices[1] = (DefaultGraphNode) sortedEdgeGraph
							.getNode(rightNeighborIndex);
					DefaultGraphEdge newEdge = new DefaultGraphEdge(
							edgeVertices);
					int edgeCost = Math.abs(pixelData[vertexIndex]
							- pixelData[rightNeighborIndex]);
					newEdge.setLength(edgeCost);
					sortedEdgeGraph.addEdge(newEdge);
				}
			}
		}
		returnList.add(sortedEdgeGraph);
		returnList.add(componentMap);
		return returnList;
	}

	/**
	 * Sweeps the edge list repeatedly. For each edge it finds the two endpoint components,
	 * computes a minimum spanning tree of each, gets a threshold from
	 * ComponentGraph.MinimumInternalDifference, and merges when the edge is shorter. It stops
	 * after 1000 sweeps or after a sweep with no merges. The returned collection is the values
	 * view of componentMap, which this method prunes as components are absorbed.
	 */
	public static Collection graphBasedSegmentationOfComponent(
			SortedMapDigraph sortedEdgeGraph, Map componentMap, float parameter) {

		// Never changes, so both spanning trees are recomputed for every edge visited.
		boolean mergeFlag = true;
		// traverse edges
		@SuppressWarnings("unchecked")
		ArrayList<DefaultGraphEdge> edgeList = new ArrayList<DefaultGraphEdge>(
				sortedEdgeGraph.getEdges());

		int edgeNum = edgeList.size();
		System.out.println("There are " + edgeNum
				+ " edges in the initial image.");
		int MaxTime = 1000; // Default Max time
		// Starts at 1 so that the first sweep always runs.
		int mergedEdges = 1;
		SortedMapDigraph minTree1 = null;
		SortedMapDigraph minTree2 = null;
		Collection components;


		// stop once an iteration merges nothing
		for (int iter = 0; iter < MaxTime && mergedEdges > 0; iter++) {
			mergedEdges = 0;
			for (int arrayIndex = 0; arrayIndex < edgeList.size(); arrayIndex++) {

				DefaultGraphEdge currentEdge = (DefaultGraphEdge) edgeList
						.get(arrayIndex);
				GraphNode[] edgeNodes = (GraphNode[]) currentEdge
						.getGraphNodes();
				ComponentGraph component1 = (ComponentGraph) ((DefaultGraphNode) edgeNodes[0])
						.getContents();
				ComponentGraph component2 = (ComponentGraph) ((DefaultGraphNode) edgeNodes[1])
						.getContents();

				if (mergeFlag) {
					minTree1 = component1.digraph
							.computeMinimumSpanningTree_Kruskal();
					minTree2 = component2.digraph
							.computeMinimumSpanningTree_Kruskal();
				}
				float MintValue = ComponentGraph
						.MinimumInternalDifference(component1,
								component2, parameter, minTree1, minTree2);
				// Strict comparison: an edge exactly equal to the threshold does not merge.
				if (currentEdge.getLength() < MintValue)
				{
					// merge receives the shared edge list and returns a count that is added to
					// this sweep's total; that count decides whether another sweep runs.
					mergedEdges = mergedEdges + component1.merge(component2,
							edgeList, mergeFlag);
					// The surviving component keeps its own key, and only the absorbed component's
					// key is dropped.
					componentMap.remove(new Integer(component2.getIndex()));
				}// end ifMerge link
			}// end forEVery edge in one iteration

			System.out.println("Iteration " + iter + " merged " + mergedEdges
					+ " edges.");
			System.out.println("There are " + edgeList.size()
					+ " edges in the segmented image.");

			
		}

		components = componentMap.values();
		System.out.println("There are " + components.size()
				+ " components in the segmented image.");
		return components;
	}

	/**
	 * Nested scan over both node sets using DefaultGraphNode.equals, so the cost is the product of
	 * the two sizes. Returned nodes are the instances from the first component.
	 */
	private static Collection intersect(ComponentGraph componentNode_a,
			ComponentGraph componentNode_b) {
		Collection intersectNodes = new ArrayList();
		Iterator internalNodeIter_a = componentNode_a.digraph.getNodes()
				.iterator();
		while (internalNodeIter_a.hasNext()) {
			DefaultGraphNode internalNode_a = (DefaultGraphNode) internalNodeIter_a
					.next();
			Iterator internalNodeIter_b = componentNode_b.digraph.getNodes()
					.iterator();
			while (internalNodeIter_b.hasNext()) {
				DefaultGraphNode internalNode_b = (DefaultGraphNode) internalNodeIter_b
						.next();
				if (internalNode_a.equals(internalNode_b)) {
					intersectNodes.add(internalNode_a);
				}
			}
		}
		return intersectNodes;
	}

	/**
	 * Intersects two partitions of the same pixels. For every pair of components that share nodes,
	 * the shared nodes are removed from both inputs and moved into a new component. The input
	 * components are therefore changed in place. Results are keyed by component index, so a later
	 * put with the same index replaces an earlier one.
	 */
	private static Collection computeOverlapRegion(Collection components_r,
			Collection components_g)
	{
		ComponentGraph newComponent = null;
		Collection intersectNodes = null;
		Map tempMap = new HashMap();
		Map newComponentMap = new HashMap();
		Iterator nodeIter_r = components_r.iterator();
		while (nodeIter_r.hasNext())
		{
			ComponentGraph componentNode_a = (ComponentGraph) nodeIter_r.next();
			Iterator nodeIter_b = components_g.iterator();
			while (nodeIter_b.hasNext())
			{
				ComponentGraph componentNode_b = (ComponentGraph) nodeIter_b
						.next();
				intersectNodes = intersect(componentNode_a, componentNode_b);

				if (intersectNodes.size() > 0
						&& !componentNode_b.equals(componentNode_a))
				{
					// Each pass replaces newComponent, so the component kept is indexed by the
					// last shared node in iteration order.
					Iterator nodeIter = intersectNodes.iterator();
					while (nodeIter.hasNext())
					{
						DefaultGraphNode intersectNode = (DefaultGraphNode) nodeIter
								.next();
						
						newComponent = new ComponentGraph(
								intersectNode.getIndex());
					}
					Iterator nodeIter1 = intersectNodes.iterator();
					while (nodeIter1.hasNext())
					{
						DefaultGraphNode intersectNode = (DefaultGraphNode) nodeIter1
								.next();
						// Nodes leave both source components before joining the new one, so no
						// node stays in two components at once.
						componentNode_a.digraph.removeNode(intersectNode);
						componentNode_b.digraph.removeNode(intersectNode);
						newComponent.digraph.addNode(intersectNode);
					}
					// The second component is kept only while it still has nodes, but the first is
					// put into the map unconditionally after its inner loop, even if it is now
					// empty.
					if (componentNode_b.digraph.size() > 0)
					{
						newComponentMap.put(componentNode_b.getIndex(),
								componentNode_b);
					}
					newComponentMap.put(newComponent.getIndex(), newComponent);
					intersectNodes.clear();

				} // end if has intersected nodes
			}
			newComponentMap.put(componentNode_a.getIndex(), componentNode_a);
		}
		Collection components_ab = newComponentMap.values();
		System.out.println("There are " + components_ab.size()
				+ " components in segmented image");
		return components_ab;
	}

	ImageProcessor()
	{
	}

	/**
	 * Builds a closed 60-vertex circle centred on the image and hands it to a Curve2DGraph with
	 * site-value and edge-length potentials. It then wires the graph into a Java2DRandomField and
	 * starts that field's minimizer thread, returning without waiting. Everything the minimizer
	 * uses is configured before the thread starts.
	 */
	public static void initializeCurve2DMRF(Image I1)
	{
		// set up image-specific information
		int width = ImageProcessor.getWidth(I1);
		int height = ImageProcessor.getHeight(I1);

		// set up model parameters, including initial curve shape (a circle)

		// radius (two thirds of half the smallest dimension of image)
		float r = 2f / 3f * (float) (width < height ? width / 2 : height / 2);
		// center
		Point2d circleCenter = new Point2d();
		circleCenter.x = width / 2.0f;
		circleCenter.y = height / 2.0f;
		// Each step is 2*PI/60, about 0.105 radians or 6 degrees. Segment i joins vertices i and
		// (i+1)%60, so segment 59 closes the loop back to vertex 0.
		int numsteps = 60;
		// delta theta
		float dtheta = 2f * (float) Math.PI / numsteps;
		// theta (initial is 0)
		float theta = 0;
		Site s = null;
		// set of all curve vertices that are allowed to change
		Set selectedSites = Collections.synchronizedSet(new HashSet());

		// follow conventions of this IndexedLineArray class
		int facesPerVertex = 2;
		int vertsPerFace = 2;
		// Three floats per vertex (x, y, z) with z kept at 0, since the curve lies in the image
		// plane.
		float vertexList[] = new float[ numsteps * 3];
		// Two vertex indices per line segment, giving 120 entries for 60 segments.
		int originalFaceList[]= new int[vertsPerFace*numsteps];
		
		
		// create vertices (points) and connect them by edges
		//    each edge has two vertices so face[] array is twice length of vertex[] array
		for (int i = 0; i < numsteps; i++) {
			// The radius uses integer halves first: a 300x200 image gives half the smaller side as
			// 100, r about 66.7, and a centre at (150, 100).
			theta = dtheta * i;
			vertexList[i*3+0] = (float) circleCenter.x + r * (float) Math.cos(theta);
			vertexList[i*3+1] = (float) circleCenter.y + r * (float) Math.sin(theta);
			vertexList[i*3+2] = 0;
			
			
			originalFaceList[i*vertsPerFace+0] = i;
			// The modulo joins the last vertex back to vertex 0 and keeps every index below
			// numsteps.
			originalFaceList[i*vertsPerFace+1] = (i+1)%numsteps;
			
			// also record each vertex (site) in set of possible sites
			selectedSites.add(new Integer(i));
		}

		// build (initial) 2d curve out of lines and initialized vertices
		IndexedLineArray initialCurve =
		  new IndexedLineArray(numsteps,  // total number of vertices
		  				   IndexedLineArray.COORDINATES,  // vertex format 
		  				   originalFaceList.length); // number of facets
		
		initialCurve.setCoordinates(0, vertexList);
		
		// set up list of vertices (in terms of index) that are in each edge 
		// (list contains pairs of vertex indices). Actual vertex positions
		// stored in vertex list
		initialCurve.setCoordinateIndices(0, originalFaceList);
		

		// now create graphical model with this initial curve
		// and specify parameters (potential functions)
		// and other MRF properties (graph structure)
		Curve2DGraph curve2DGraph = new Curve2DGraph(I1, initialCurve);

		// determine behavior of curve with prescribed CliquePotential objects
		// site value potential
		SiteValuePotential sitePotential = new SiteValuePotential();
		// Both potentials are added to the graph before the random field is built from it.
		curve2DGraph.addCliquePotential(sitePotential);

		// edge length potential
		Edge2DLengthPotential edgePotential = new Edge2DLengthPotential();
		curve2DGraph.addCliquePotential(edgePotential);

		// prepare MRF for creation and use with clique potentials
		Java2DRandomField curveEvolutionMRF = new Java2DRandomField(curve2DGraph);
		curveEvolutionMRF.setName("curveEvolutionMRF");

		// add graph structure definition
		curveEvolutionMRF.addCliqueGenerator(curve2DGraph);

		// set up set of possible changes that will be considered
		curve2DGraph.setSiteSelection(selectedSites);


		// assign initial values to sites
		//  strategy is to set original values in mean fields to current
		//   variable values in sites.
		curve2DGraph.setMeanVariables(selectedSites);


		// start the minimizer in its own thread
		curveEvolutionMRF.startThreadMinimizer();
	}

	/**
	 * Segments a byte image as one intensity plane. An int image is split into red, green and blue
	 * planes that are segmented separately and then intersected, red with green and then blue with
	 * that result. Byte input gives a grey image with a random level per component. Int input
	 * gives an RGB image where each component is filled with its mean colour.
	 */
	public static Image graphBasedSegmentation(float parameter, Image I1)
	{

		int width = ImageProcessor.getWidth(I1);
		int height = ImageProcessor.getHeight(I1);
		short[] I_r = new short[width * height];
		short[] I_g = new short[width * height];
		short[] I_b = new short[width * height];
		
		 Collection components = null;
		// Each getDataBytes call runs a full pixel grab. The call is repeated at the output stage
		// to choose the same branch.
		if (ImageProcessor.getDataBytes(I1) != null)
		{
			byte[] pixelD = ImageProcessor.getDataBytes(I1);
			System.out.println("pixelData.length in bytes is "
					+ pixelD.length);
			short[] pixelData = new short[pixelD.length];
			for (int i = 0; i < pixelD.length; i++)
				pixelData[i] = (short) (pixelD[i] & 0xFF);

			ArrayList mapList = constructImageGraph(pixelData, width, height);
			SortedMapDigraph sortedEdgeGraph = (SortedMapDigraph) mapList
					.get(0);
			Map componentMap = (Map) mapList.get(1);
			components = graphBasedSegmentationOfComponent(sortedEdgeGraph,
					componentMap, parameter);
		}

		else
		{
			int[] pixelData = ImageProcessor.getDataInts(I1);

			System.out.println("pixelData.length in integers is "
					+ pixelData.length);

			for (int r = 0; r < height; ++r)
			{
				int pix_rowoffset = r * width;
				for (int c = 0; c < width; ++c)
				{
					for (int b = 0; b < 3; ++b)
						if (b == 0)
						{
							// The shift 8*(2-b) picks bits 16-23, 8-15 and 0-7. Pixel 0x00FF8040
							// gives red 255, green 128 and blue 64.
							I_r[pix_rowoffset + c] = (short) ((pixelData[pix_rowoffset + c] >> (8 * (2 - b))) & 0xFF);
						}
						else if (b == 1)
						{
							I_g[pix_rowoffset + c] = (short) ((pixelData[pix_rowoffset + c] >> (8 * (2 - b))) & 0xFF);
						}
						else
						{
							I_b[pix_rowoffset + c] = (short) ((pixelData[pix_rowoffset + c] >> (8 * (2 - b))) & 0xFF);
						}
				}
			}
			
			 Collection components_r = null;
			 Collection components_g = null;
			 Collection components_b = null;

			ArrayList mapList_r = constructImageGraph(I_r, width, height);
			SortedMapDigraph sortedEdgeGraph_r = (SortedMapDigraph) mapList_r
					.get(0);
			Map componentMap_r = (Map) mapList_r.get(1);

			ArrayList mapList_g = constructImageGraph(I_g, width, height);
			SortedMapDigraph sortedEdgeGraph_g = (SortedMapDigraph) mapList_g
					.get(0);
			Map componentMap_g = (Map) mapList_g.get(1);

			ArrayList mapList_b = constructImageGraph(I_b, width, height);
			SortedMapDigraph sortedEdgeGraph_b = (SortedMapDigraph) mapList_b
					.get(0);
			Map componentMap_b = (Map) mapList_b.get(1);

			components_r = graphBasedSegmentationOfComponent(
					sortedEdgeGraph_r, componentMap_r, parameter);
			components_g = graphBasedSegmentationOfComponent(
					sortedEdgeGraph_g, componentMap_g, parameter);
			components_b = graphBasedSegmentationOfComponent(
					sortedEdgeGraph_b, componentMap_b, parameter);
			System.out.println("There are " + components_r.size()
					+ " components in red image plane.");
			System.out.println("There are " + components_b.size()
					+ " components in blue image plane.");
			System.out.println("There are " + components_g.size()
					+ " components in green image plane.");


			Collection components_rg = null;
			components_rg = computeOverlapRegion(components_r, components_g);
			// Blue is intersected with the red-green overlap, so the final components are pixel
			// sets that agree in all three planes.
			components = computeOverlapRegion(components_b, components_rg);
		}
		
		if (ImageProcessor.getDataBytes(I1) != null)
		{

			byte[] bpixels = new byte[width * height];
			Random randVal = new Random();
			Iterator nodeIter = components.iterator();


			while (nodeIter.hasNext())
			{
				ComponentGraph componentNode = (ComponentGraph) nodeIter.next();
				// nextInt()%255 lies in -254..254 and the mask maps it into 0..255, so -1 becomes
				// 255. Two components may draw the same level.
				byte grayLevel = (byte) ((randVal.nextInt() % 255) & 0xFF);
				Iterator internalNodeIter = componentNode.digraph.getNodes()
						.iterator();
				while (internalNodeIter.hasNext())
				{
					DefaultGraphNode internalNode = (DefaultGraphNode) internalNodeIter
							.next();
					int index = internalNode.getIndex();
					int y = index / width;
					int x = index - (y * width);
					bpixels[y * width + x] = ((byte) grayLevel);
				}
			}

			BufferedImage bImage = new BufferedImage(width, height,
					BufferedImage.TYPE_BYTE_GRAY);
			WritableRaster r = (WritableRaster) bImage.getRaster();
			byte[] imageDest = ((DataBufferByte) r.getDataBuffer()).getData();
			System.arraycopy(bpixels, 0, imageDest, 0, (width * height));
			return bImage;
		}

		else
		{
			// Per-component channel sums, reset after each component. A three-pixel component with
			// reds 10, 20 and 30 averages to 20.
			int avg_r = 0;
			int avg_g = 0;
			int avg_b = 0;
			short[] avgBytes = new short[3];
			Iterator nodeIter = components.iterator();
			while (nodeIter.hasNext())
			{
				ComponentGraph componentNode = (ComponentGraph) nodeIter.next();
				int componentSize = componentNode.digraph.size();
				Iterator internalNodeIter = componentNode.digraph.getNodes()
						.iterator();
				while (internalNodeIter.hasNext())
				{
					DefaultGraphNode internalNode = (DefaultGraphNode) internalNodeIter
							.next();
					int index = internalNode.getIndex();
					int y = index / width;
					int x = index - (y * width);
					avg_r = I_r[y * width + x] + avg_r;
					avg_b = I_b[y * width + x] + avg_b;
					avg_g = I_g[y * width + x] + avg_g;

				}
				if (componentSize > 0)
				{
					avg_r = avg_r / componentSize;
					avg_b = avg_b / componentSize;
					avg_g = avg_g / componentSize;
					avgBytes[0] = (short) (avg_r & 0xFF);
					avgBytes[1] = (short) (avg_g & 0xFF);
					avgBytes[2] = (short) (avg_b & 0xFF);
					// Packs the means as 0xRRGGBB; for example, (255, 128, 64) becomes 0xFF8040.
					componentNode.setAvgColor((int) ((avgBytes[0] & 0xFF) << 16)
							+ ((avgBytes[1] & 0xFF) << 8)
							+ (avgBytes[2] & 0xFF));
				}
				else
				{
					// An empty component has no pixels to paint, so its colour is never used.
					componentNode.setAvgColor(0);
				}
				avg_r = 0;
				avg_g = 0;
				avg_b = 0;
			}

			// Pixels that belong to no component keep the array default of 0, which is black.
			int[] rgbpixels = new int[width * height];
			Iterator nodeIter1 = components.iterator();

			while (nodeIter1.hasNext())
			{
				ComponentGraph componentNode = (ComponentGraph) nodeIter1
						.next();
				int colorLevel = componentNode.getAvgColor();
				Iterator internalNodeIter = componentNode.digraph.getNodes()
						.iterator();
				while (internalNodeIter.hasNext())
				{
					DefaultGraphNode internalNode = (DefaultGraphNode) internalNodeIter
							.next();
					int index = internalNode.getIndex();
					int y = index / width;
					int x = index - (y * width);
					rgbpixels[y * width + x] = colorLevel;
				}
			}


			BufferedImage rgbImage = new BufferedImage(width, height,
					BufferedImage.TYPE_INT_RGB);
			WritableRaster r = (WritableRaster) rgbImage.getRaster();
			int[] imageDest = ((DataBufferInt) r.getDataBuffer()).getData();
			System.arraycopy(rgbpixels, 0, imageDest, 0, (width * height));
			return rgbImage;
		}
		
		
	}

	/**
	 * Segments a byte image by repeated s-t min cuts, using the EdmondsKarp max-flow solver.
	 * Networks wait in a first-in-first-out list. Each one is solved, split by
	 * BiSegmentImageFromMaxFlow, and either accepted as final or rebuilt per half with
	 * convertHashToFlow and queued again. An int image is not segmented; its pixels are copied
	 * unchanged into an RGB image.
	 */
	public static Image pushRelabelSegmentation(float parameter, Image I1)
	{

		int width = ImageProcessor.getWidth(I1);
		int height = ImageProcessor.getHeight(I1);
		int weightS = 0;
		int[] weightT = new int[width * height];

		// Generate flow network
		int numNodes = width * height + 2;
		FlowNetwork imageFlow = new FlowNetwork(numNodes);

		// Indexed by pixel index, so vertexArray[i] is the vertex for pixel i; the terminals are
		// not stored in it.
		Vertex[] vertexArray = new Vertex[numNodes];
		int vIndex = 0;

		for (int i = 0; i < height; i++)
		{
			for (int j = 0; j < width; j++)
			{
				int vertexIndex = i * width + j;
				String vstring = new Integer(vertexIndex).toString();

				vertexArray[vIndex] = new Vertex(vertexIndex, vstring);
				imageFlow.addVertex(vertexArray[vIndex]);
				vIndex++;
			}
		}
		// The terminals are added after every pixel vertex, matching the positions the split loop
		// reads back with getVertex.
		Vertex s = new Vertex(numNodes - 2, "s");
		Vertex t = new Vertex(numNodes - 1, "t");
		imageFlow.addVertex(s);
		imageFlow.addVertex(t);

		if (ImageProcessor.getDataBytes(I1) != null)
		{
			byte[] pixelD = ImageProcessor.getDataBytes(I1);
			System.out.println("pixelData.length in bytes is "
					+ pixelD.length);

			short[] pixelData = new short[pixelD.length];
			for (int i = 0; i < pixelD.length; i++)
				pixelData[i] = (short) (pixelD[i] & 0xFF);

			for (int i = 0; i < height; i++)
			{
				for (int j = 0; j < width; j++)
				{
					int vertexIndex = i * width + j;
					int downNeighborIndex = vertexIndex + width;
					int rightNeighborIndex = vertexIndex + 1;
					int weightdown = 0;
					int weightright = 0;

					if ((downNeighborIndex / width < height))
					{
						weightdown = Math.abs(pixelData[vertexIndex]
								- pixelData[downNeighborIndex]);
						// Same capacity formula as convertHashToFlow, so the full-image network
						// and the rebuilt networks weigh neighbours the same way.
						double edgeCost = Math.exp(-weightdown * weightdown);
						imageFlow.addEdge(vertexArray[vertexIndex],
								vertexArray[downNeighborIndex], edgeCost, 0);
						weightS += weightdown;
					}
					if ((rightNeighborIndex % width == 0))
					{
						// no right neighbor on the last column
					}
					else
					{
						weightright = Math.abs(pixelData[vertexIndex]
								- pixelData[rightNeighborIndex]);
						double edgeCost = Math.exp(-weightright * weightright);
						imageFlow.addEdge(vertexArray[vertexIndex],
								vertexArray[rightNeighborIndex], edgeCost, 0);
						weightS += weightright;
					}
					weightT[vertexIndex] = 2 * (weightdown + weightright);

				}
			}

			for (int i = 0; i < height; i++)
			{
				for (int j = 0; j < width; j++)
				{
					int vertexIndex = i * width + j;

					// Brightness above 100 links a pixel to the source with capacity 10 and to the
					// sink with capacity 2; 100 or below reverses those capacities.
					if (pixelData[vertexIndex] > 100)
					{
						imageFlow
								.addEdge(s, vertexArray[vertexIndex], 10, 0);
						imageFlow.addEdge(vertexArray[vertexIndex], t, 2,
								0);
					}
					else
					{
						imageFlow.addEdge(s, vertexArray[vertexIndex], 2,
								0);
						imageFlow.addEdge(vertexArray[vertexIndex], t, 10,
								0);

					}

				}

			}

			EdmondsKarp methord = new EdmondsKarp();
			HashMap SegmentsA = new HashMap();
			HashMap SegmentsB = new HashMap();
			ArrayList<FlowNetwork> segFlows = new ArrayList<FlowNetwork>();
			segFlows.add(imageFlow);
			// flag becomes false only when an accepted cut leaves the list empty. Otherwise the
			// loop ends when the list runs out.
			boolean flag = true;
			float threshold = parameter;
			double minCutValue = 1000;
			ArrayList<HashMap> finalSegments = new ArrayList<HashMap>();
			while (flag && segFlows.size() > 0)
			{
				// Taking index 0 and appending at the end handles networks breadth-first, in the
				// order they were split.
				FlowNetwork tempFlow = (FlowNetwork) segFlows.get(0);
				segFlows.remove(0);
				SegmentsA = new HashMap();
				SegmentsB = new HashMap();

				int sizeFlow = tempFlow.getCardV();
				Vertex s_new = tempFlow.getVertex(sizeFlow - 2);
				Vertex t_new = tempFlow.getVertex(sizeFlow - 1);
				methord.computeMaxFlow(tempFlow, s_new, t_new);
				minCutValue = BiSegmentImageFromMaxFlow(tempFlow, SegmentsA,
						SegmentsB);
				// A cut no larger than parameter accepts both halves as final. With parameter 5, a
				// cut of about 2.37 is accepted, while a cut of 12 splits again.
				if (minCutValue <= threshold)
				{

					finalSegments.add(SegmentsA);
					finalSegments.add(SegmentsB);

					if (segFlows.size() < 1)
						flag = false;
				}
				else
				{

					// A half is refined only when it has more than 3 pixels and the other half has
					// more than 1. With A holding 10 pixels and B holding 1, A is not requeued and
					// goes straight to the final list.
					if (SegmentsA.size() > 3 && SegmentsB.size() > 1)
					{
						FlowNetwork SegmentFlowA = convertHashToFlow(SegmentsA, pixelData,
								height, width, vertexArray);
						segFlows.add(SegmentFlowA);
					}
					else
					{
						finalSegments.add(SegmentsA);
					}

					if (SegmentsB.size() > 3 && SegmentsA.size() > 1)
					{
						FlowNetwork SegmentFlowB = convertHashToFlow(SegmentsB, pixelData,
								height, width, vertexArray);
						segFlows.add(SegmentFlowB);
					}
					else
					{
						finalSegments.add(SegmentsB);
					}
				}

			}

			byte[] bpixels = new byte[width * height];
			Random randVal = new Random();
			for (int i = 0; i < finalSegments.size(); i++)
			{
				HashMap seg = (HashMap) finalSegments.get(i);
				// Same random-level scheme as graphBasedSegmentation; a pixel found in several
				// final segments takes the level of the last one listed.
				byte grayLevel = (byte) ((randVal.nextInt() % 255) & 0xFF);

				for (int w = 0; w < width; w++)
				{
					for (int h = 0; h < height; h++)
					{
						int vertexIndex = h * width + w;
						if (seg.containsKey(vertexIndex))
						{
							Vertex pixelNode = (Vertex) seg.get(vertexIndex);
							int index = pixelNode.getIndex();
							int y = index / width;
							int x = index - (y * width);
							bpixels[y * width + x] = ((byte) grayLevel);
						}
					}
				}
			}

			BufferedImage bImage = new BufferedImage(width, height,
					BufferedImage.TYPE_BYTE_GRAY);
			WritableRaster r = (WritableRaster) bImage.getRaster();
			byte[] imageDest = ((DataBufferByte) r.getDataBuffer()).getData();
			System.arraycopy(bpixels, 0, imageDest, 0, (width * height));

			return bImage;
		}

		else
		{
			// Int images skip segmentation: width*height packed pixels are copied as they are into
			// a TYPE_INT_RGB image.
			int[] pixelD = ImageProcessor.getDataInts(I1);
			System.out.println("pixelData.length in integers is "
					+ pixelD.length);

			BufferedImage rgbImage = new BufferedImage(width, height,
					BufferedImage.TYPE_INT_RGB);
			WritableRaster r = (WritableRaster) rgbImage.getRaster();
			int[] imageDest = ((DataBufferInt) r.getDataBuffer()).getData();
			System.arraycopy(pixelD, 0, imageDest, 0, (width * height));

			return rgbImage;
		}
	}

	/**
	 * Builds one mesh vertex per pixel at (x, y, 0) and a quad for each pixel outside the top row
	 * and last column. It adds pixel-value and derivative potentials and picks a Java1DRandomField
	 * for byte images or a Java4DRandomField for int images. Then it starts a renderer and the
	 * minimizer thread and returns. A 3x3 image yields 4 quads and 16 quad indices.
	 */
	public static void initializeSmoothFitting2DMRF(Image I1)
	{
		// set up image-specific information
		int width = ImageProcessor.getWidth(I1);
		int height = ImageProcessor.getHeight(I1);


		// set up model parameters,
		// including initial data structures to hold geometry

		Site s = null;

		// set of all vertices that are allowed to change
		Set selectedSites = Collections.synchronizedSet(new HashSet());

		int facesPerVertex = 2;
		int vertsPerFace = 4;
		float vertexList[] = new float[ width*height*3];
		// (width-1)*(height-1) quads with 4 indices each; the quad condition below produces
		// exactly that many.
		int originalFaceList[]= new int[vertsPerFace*(width-1)*(height -1)];
		
		
		// create one vertex per pixel and connect them into quads
		int faceNum = 0;
		for (int i = 0; i < height; i++) {
			for (int j = 0; j < width; j++) {
				// convert 2d array implemented in 1d array to 1d index
				int myIndex = i*width + j;
				vertexList[myIndex *3+0] = j;
				vertexList[myIndex *3+1] =  i;
				vertexList[myIndex *3+2] = 0;
				
				// also record each vertex (site) in set of possible sites
				selectedSites.add(new Integer(myIndex));
				
				// represent quadrilateral with one vertex at each corner 
				// for each non-edge pixel row and column add quad
				if ( (i >0) && (j < (width-1)))
				{
					// Corners are the pixel, the pixel above, above-right and right. For width 3,
					// pixel 3 (row 1, column 0) gives quad 3, 0, 1, 4.
					originalFaceList[faceNum*vertsPerFace+0] = myIndex;
					originalFaceList[faceNum*vertsPerFace+1] = myIndex - width;
					originalFaceList[faceNum*vertsPerFace+2] = myIndex - width +1;
					originalFaceList[faceNum*vertsPerFace+3] = myIndex + 1;
					faceNum++;					
				}
				
			}
			
		}
		
		// build the initial quad mesh out of the initialized vertices
		IndexedQuadArray initialQuads =
			new IndexedQuadArray(width*height,  // total number of vertices
		  				   IndexedQuadArray.COORDINATES,  // vertex format 
		  				   originalFaceList.length); // number of facets
		
		initialQuads.setCoordinates(0, vertexList);
		
		// set up list of vertices (in terms of index) that are in each quad;
		// actual vertex positions stored in vertex list
		initialQuads.setCoordinateIndices(0, originalFaceList);
		

		// now create graphical model with this initial mesh
		// and specify parameters (potential functions)
		// and other MRF properties (graph structure)
		Quad2DGraph quad2DGraph = new Quad2DGraph(I1, initialQuads);

		// pixel value potential
		PixelValuePotential pixelPotential = new PixelValuePotential();
		 quad2DGraph.addCliquePotential(pixelPotential);

		// quadrilateral derivative potential
		DerivativeEnergyPotential derivativePotential = 
			new DerivativeEnergyPotential();
		quad2DGraph.addCliquePotential(derivativePotential);
		


		// prepare MRF for creation and use with clique potentials
		
		if (ImageProcessor.getDataBytes(I1) != null)
		{
			Java1DRandomField smoothFittingMRF = new Java1DRandomField(quad2DGraph);

				
			smoothFittingMRF.setName("smoothFittingMRF");
	
			// add graph structure definition
			smoothFittingMRF.addCliqueGenerator(quad2DGraph);
	
			// set up set of possible changes that will be considered
			quad2DGraph.setSiteSelection(selectedSites);
	
			// Fetched only to log its length; the field gets image data through the Quad2DGraph
			// built from I1.
			byte[] pixelData = getDataBytes(I1);
			
			System.out.println("pixelData.length = "+pixelData.length);
					
			// initialize the mean values of all sites
			quad2DGraph.setMeanVariables(selectedSites);

			ImageMRFRenderer showMRF = new  ImageMRFRenderer();
			showMRF.addDeformationGenerator( smoothFittingMRF);
			showMRF.start();
	
			System.out.println("starting minimizer");
			smoothFittingMRF.startThreadMinimizer();
			
		}
		
		else
		{
		
			Java4DRandomField smoothFittingMRF = new Java4DRandomField(quad2DGraph);

				
			smoothFittingMRF.setName("smoothFittingMRF");
	
			// add graph structure definition
			smoothFittingMRF.addCliqueGenerator(quad2DGraph);
	
			// set up set of possible changes that will be considered
			quad2DGraph.setSiteSelection(selectedSites);
	
			int[] pixelData = getDataInts(I1);

			System.out.println("pixelData.length = "+pixelData.length);
		
					
			// initialize the mean values of all sites
			quad2DGraph.setMeanVariables(selectedSites);

			ImageMRFRenderer showMRF = new  ImageMRFRenderer();
			showMRF.addDeformationGenerator( smoothFittingMRF);
			showMRF.start();
	
			System.out.println("starting minimizer");
			smoothFittingMRF.startThreadMinimizer();
		}
		
	}
	
	/**
	 * Same pixel mesh as initializeSmoothFitting2DMRF, but with level-based pixel and boundary
	 * potentials for numlevels labels. Each site starts at its mean quantized to numlevels evenly
	 * spaced values in 0..255 before the minimizer thread starts.
	 */
	public static void initializeMultiLevel2DMRF(Image I1, int numlevels) {
		// set up image-specific information
		int width = ImageProcessor.getWidth(I1);
		int height = ImageProcessor.getHeight(I1);
		
		
		// set up model parameters,
		// including initial data structures to hold geometry
		
		Site s = null;
		
		// set of all vertices that are allowed to change
		Set selectedSites = Collections.synchronizedSet(new HashSet());
		
		int facesPerVertex = 2;
		int vertsPerFace = 4;
		float vertexList[] = new float[ width*height*3];
		int originalFaceList[]= new int[vertsPerFace*(width-1)*(height -1)];
		
		
		// create one vertex per pixel and connect them into quads
		int faceNum = 0;
		for (int i = 0; i < height; i++) {
			for (int j = 0; j < width; j++) {
				// convert 2d array implemented in 1d array to 1d index
				int myIndex = i*width + j;
				vertexList[myIndex *3+0] = j;
				vertexList[myIndex *3+1] =  i;
				vertexList[myIndex *3+2] = 0;
				
				// also record each vertex (site) in set of possible sites
				selectedSites.add(new Integer(myIndex));
				
				// represent quadrilateral with one vertex at each corner 
				// for each non-edge pixel row and column add quad
				if ( (i >0) && (j < (width-1)))
				{
					originalFaceList[faceNum*vertsPerFace+0] = myIndex;
					originalFaceList[faceNum*vertsPerFace+1] = myIndex - width;
					originalFaceList[faceNum*vertsPerFace+2] = myIndex - width +1;
					originalFaceList[faceNum*vertsPerFace+3] = myIndex + 1;
					faceNum++;					
				}
				
			}
			
		}
		
		// build the initial quad mesh out of the initialized vertices
		IndexedQuadArray initialQuads =
			new IndexedQuadArray(width*height,  // total number of vertices
		  				   IndexedQuadArray.COORDINATES,  // vertex format 
		  				   originalFaceList.length); // number of facets
		
		initialQuads.setCoordinates(0, vertexList);
		
		// set up list of vertices (in terms of index) that are in each quad;
		// actual vertex positions stored in vertex list
		initialQuads.setCoordinateIndices(0, originalFaceList);
		
		
		// now create graphical model with this initial mesh
		// and specify parameters (potential functions)
		// and other MRF properties (graph structure)
		Quad2DGraph quad2DGraph = new Quad2DGraph(I1, initialQuads);
		
		// pixel level potential
		PixelLevelPotential pixelPotential = new PixelLevelPotential(numlevels);
		 quad2DGraph.addCliquePotential(pixelPotential);
		
		// boundary energy potential
		BoundaryEnergyPotential derivativePotential = 
			new BoundaryEnergyPotential(numlevels);
		quad2DGraph.addCliquePotential(derivativePotential);
		
		
		Random randGen = new Random();
		// prepare MRF for creation and use with clique potentials
		
		if (ImageProcessor.getDataBytes(I1) != null)
		{
			// The extra false argument is passed to the constructor, as in the int-image branch.
			Java1DRandomField smoothFittingMRF = new Java1DRandomField(quad2DGraph,false);
			
			smoothFittingMRF.setNumLabels(numlevels);
			
			smoothFittingMRF.setName("multiLevelMRF");
			
			// add graph structure definition
			smoothFittingMRF.addCliqueGenerator(quad2DGraph);
			
			// set up set of possible changes that will be considered
			quad2DGraph.setSiteSelection(selectedSites);
						
			// initialize the mean values of all sites
			quad2DGraph.setMeanVariables(selectedSites);
			
			// start each site at its pixel value quantized to numlevels levels
			Iterator j = quad2DGraph.getSites().iterator();
			while (j.hasNext())
			{
				Image1DGraphNode site = (Image1DGraphNode) j.next();
				randGen.nextInt(numlevels);
				
				float pixVal = ((Float) site.getMean()).floatValue();
				// The step is 255/(numlevels-1); with 4 levels it is 85, so 100 becomes 85 and 200
				// becomes 170. A numlevels of 1 divides by zero, which makes the step infinite and
				// the start value NaN.
				float stepsize = 255.0f/(numlevels-1);
				float quant = Math.round(pixVal/stepsize)*stepsize;
				site.setVariables(new Float(quant));
			}
			
			
			byte[] pixelData = getDataBytes(I1);
			
			System.out.println("pixelData.length = "+pixelData.length);
			ImageMRFRenderer showMRF = new  ImageMRFRenderer();
			showMRF.addDeformationGenerator( smoothFittingMRF);
			showMRF.start();
			
			System.out.println("starting minimizer");
			smoothFittingMRF.startThreadMinimizer();
			
		}
		
		else
		{
			
			Java4DRandomField smoothFittingMRF = new Java4DRandomField(quad2DGraph,false);
			
			smoothFittingMRF.setNumLabels(numlevels);
			
			smoothFittingMRF.setName("multiLevelMRF");
			
			// add graph structure definition
			smoothFittingMRF.addCliqueGenerator(quad2DGraph);
			
			// set up set of possible changes that will be considered
			quad2DGraph.setSiteSelection(selectedSites);
			
			// initialize the mean values of all sites
			quad2DGraph.setMeanVariables(selectedSites);
			
			// start each site at its pixel value quantized to numlevels levels per channel
			Iterator j = quad2DGraph.getSites().iterator();
			while (j.hasNext())
			{
				Image4DGraphNode site = (Image4DGraphNode) j.next();
				
				Point4f pixVal = (Point4f) site.getMean();
				float stepsize = 255.0f/(numlevels-1);
				// Each of the four components is rounded to the nearest multiple of the step
				// separately.
				site.setVariables(new Point4f(Math.round(pixVal.x/stepsize)*stepsize, Math.round(pixVal.y/stepsize)*stepsize,
					Math.round(pixVal.z/stepsize)*stepsize, Math.round(pixVal.w/stepsize)*stepsize));
			}
			
			int[] pixelData = getDataInts(I1);
			
			System.out.println("pixelData.length = "+pixelData.length);
			
			ImageMRFRenderer showMRF = new  ImageMRFRenderer();
			showMRF.addDeformationGenerator( smoothFittingMRF);
			showMRF.start();
			
			System.out.println("starting minimizer");
			smoothFittingMRF.startThreadMinimizer();
		}
		
	}

	/**
	 * Forward-difference edge magnitude on an intensity plane. For every interior pixel it
	 * computes the square root of the squared differences with its right and lower neighbours.
	 * Border pixels stay 0. For example, 100 with a right neighbour of 130 and a lower one of 70
	 * gives sqrt(900+900), about 42.
	 */
	public static BufferedImage edgeDetect(Image I1)
	{
		// Palette images become RGB first, so the differences compare intensities instead of
		// palette indices.
		I1 = expandPalette(I1);
		int[] newImage;
		int[] newImageDetect;

		int width = ImageProcessor.getWidth(I1);
		int height = ImageProcessor.getHeight(I1);
		int no_of_pixels = width * height;
		int x, y;
		int xgrad;
		int ygrad;
		int tx;

		System.out.println("width is:" + width + "height is:" + height);
		// pixels grab from image
		byte[] image = (byte[]) ImageProcessor.getDataBytes(I1);
		ColorModel cm = ImageProcessor.getColorModel(I1);
		if (image == null)
		{
			// int pixels (RGB and grey BufferedImages): the mean of red, green and blue
			int[] pixels = ImageProcessor.getDataInts(I1);
			image = new byte[pixels.length];
			for (int i = 0; i < pixels.length; i++)
				image[i] = (byte) ((((pixels[i] >> 16) & 0xFF) + ((pixels[i] >> 8) & 0xFF) + (pixels[i] & 0xFF)) / 3);
			// A grey byte colour model replaces the source model so that the raster built below
			// has one byte per pixel, as the final copy expects.
			cm = new BufferedImage(1, 1, BufferedImage.TYPE_BYTE_GRAY).getColorModel();
		}
		// create compatible with the original data but int space
		newImage = new int[image.length];
		for (int i = 0; i < image.length; i++)
			newImage[i] = (int) (image[i] & 0xFF);

		newImageDetect = new int[image.length];

		// modify data and store into another container with int type
		for (x = 1; x < width - 1; x++)
		{
			for (y = 1; y < height - 1; y++)
			{
				// apply kernel and scaling
				xgrad = Math.abs((newImage[y * width + x])
						- (newImage[y * width + (x + 1)]));

				// apply kernel and scaling
				ygrad = Math.abs((newImage[y * width + x])
						- (newImage[(y + 1) * width + x]));

				// calculate sum of squares
				tx = xgrad * xgrad + ygrad * ygrad;

				// set new image with new data
				newImageDetect[y * width + x] = (int) (Math.sqrt(tx));
			}
		}

		// create new byte based image from the gradient magnitudes
		byte[] newImageBytes = new byte[image.length];
		for (int i = 0; i < image.length; i++)
			newImageBytes[i] = (byte) ((newImageDetect[i]) & 0xFF);

		image = newImageBytes;

		cm.getColorSpace();

		// A new raster from the colour model chosen above; one byte per pixel is copied in.
		WritableRaster r = cm.createCompatibleWritableRaster(width, height);

		BufferedImage bi = new BufferedImage(cm, r, false, null);
		byte[] imageDest = ((DataBufferByte) r.getDataBuffer()).getData();
		System.arraycopy(image, 0, imageDest, 0, width * height);

		return bi;
	}
	
	/**
	 * An image with a colour palette (a grey GIF or PNG) as an RGB image: the
	 * per-component operations read bytes as components, not palette indices.
	 */
	private static Image expandPalette(Image I)
	{
		// An image without a palette is returned as the same object.
		if (!(getColorModel(I) instanceof IndexColorModel))
			return I;
		int width = getWidth(I);
		int height = getHeight(I);
		int[] pixels = new int[width * height];
		try
		{
			// PixelGrabber fills the int array with default ARGB values. On interruption the stack
			// trace is printed and the partly filled array is still used.
			new PixelGrabber(I, 0, 0, width, height, pixels, 0, width).grabPixels();
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		// TYPE_INT_RGB drops alpha, so transparent palette entries come out with their stored
		// colour.
		BufferedImage rgb = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		rgb.setRGB(0, 0, width, height, pixels, 0, width);
		return rgb;
	}

	/**
	 * Gives one short plane per colour component, each indexed by pixel; byte and int storage are
	 * each unpacked in their own way.
	 */
	public static short[][] getImageDataShort(Image I)
	{
		I = expandPalette(I);
		if (isDataBytes(I))
		{
			return getImageByteDataShort(I);
		}
		return getImageIntegerDataShort(I);
	}
	
	/**
	 * Splits interleaved bytes into planes, with component c of pixel p read from
	 * image[p*numberOfComp+c]. Three-component bytes [10,20,30,40,50,60] become planes [10,40],
	 * [20,50] and [30,60].
	 */
	public static short[][] getImageByteDataShort(Image I1)
	{
		ColorModel cm = ImageProcessor.getColorModel(I1);
		int numberOfComp = cm.getNumComponents();
		int[] compSizes = new int[numberOfComp];
		for (int comp = 0; comp < compSizes.length; comp++)
		{
			compSizes[comp] = cm.getComponentSize(comp);
		}

		int[] minValues = new int[numberOfComp];
		int[] maxValues = new int[numberOfComp];
		for (int comp = 0; comp < compSizes.length; comp++)
		{
			minValues[comp] = 0;
			maxValues[comp] = (1 << compSizes[comp]) - 1;
		}

		// Store the components in a short array
		// instead of a byte array so we can
		// handle possibility of larger than byte color components.

		byte[] image = ImageProcessor.getDataBytes(I1);

		// Each plane holds one entry per pixel, assuming the byte count is a multiple of the
		// component count.
		short[][] data = new short[numberOfComp][image.length / numberOfComp];
		for (int index = 0, dataIndex = 0; index < image.length;)
		{
			for (int comp = 0; comp < numberOfComp; ++comp)
			{
				data[comp][dataIndex] = (short) (image[index++] & 0xFF);
			}
			dataIndex++;
		}
		return data;
	}

	/**
	 * Copies the ints the grabber returns straight into a TYPE_INT_RGB raster. getDataInts returns
	 * null for an image grabbed as bytes, which makes the array copy throw NullPointerException.
	 */
	public static BufferedImage convertGray16ToRGB(Image I)
	{

		int width;
		int height;
		width = ImageProcessor.getWidth(I);
		height = ImageProcessor.getHeight(I);
		BufferedImage bi = new BufferedImage(width, height,
				BufferedImage.TYPE_INT_RGB);
		int[] srcData = getDataInts(I);
		WritableRaster r = (WritableRaster) bi.getRaster();
		int[] imageDest = ((DataBufferInt) r.getDataBuffer()).getData();
		System.arraycopy(srcData, 0, imageDest, 0, (width * height));
		return bi;
	}


	/**
	 * Splits packed ints into planes by shift and mask, one plane entry per int.
	 */
	public static short[][] getImageIntegerDataShort(Image I1)
	{
		ColorModel cm = ImageProcessor.getColorModel(I1);
		int numberOfComp = cm.getNumComponents();
		int[] compSizes = new int[numberOfComp];
		int[] compShift = new int[numberOfComp];
		int sum = 0;
		for (int comp = 0; comp < compSizes.length; comp++)
		{
			compSizes[comp] = cm.getComponentSize(comp);
			// each component is shifted by the summed bit sizes
			// of the components before it

			compShift[comp] = sum;
			sum += compSizes[comp];
		}

		int[] minValues = new int[numberOfComp];
		int[] maxValues = new int[numberOfComp];
		for (int comp = 0; comp < compSizes.length; comp++)
		{
			minValues[comp] = 0;
			maxValues[comp] = (1 << compSizes[comp]) - 1;
		}

		// Store the components in a short array
		// so we can handle possibility of larger than byte color components.

		int[] image = getDataInts(I1);

		short[][] data = new short[numberOfComp][image.length];
		for (int index = 0, dataIndex = 0; index < image.length; index++, dataIndex++)
		{
			for (int comp = 0; comp < numberOfComp; ++comp)
			{
				// Masking with 2^bits-1 (255 for 8 bits) isolates one component after the shift.
				data[comp][dataIndex] = (short) ((image[index] >> compShift[comp]) & maxValues[comp]);
			}

		}
		return data;
	}

	/**
	 * Picks the rebuild that matches the storage of the image the planes came from; the colour
	 * model must be that image's, or one with the same layout.
	 */
	public static Image generateImageFromShortData(boolean isByteImage,
			ColorModel cm, int width, int height, short[][] data)
	{

		if (isByteImage)
		{
			return generateImageByteFromShortData(cm, width, height, data);
		}
		return generateImageIntegerFromShortData(cm, width, height, data);
	}

	/**
	 * Re-interleaves the planes into pixel-major bytes and copies them into a new raster made by
	 * the colour model.
	 */
	public static Image generateImageByteFromShortData(ColorModel cm,
			int width, int height, short[][] data)
	{
		int numberOfComp = cm.getNumComponents();
		int[] compSizes = new int[numberOfComp];
		for (int comp = 0; comp < compSizes.length; comp++)
		{
			compSizes[comp] = cm.getComponentSize(comp);
		}

		int[] minValues = new int[numberOfComp];
		int[] maxValues = new int[numberOfComp];
		for (int comp = 0; comp < compSizes.length; comp++)
		{
			minValues[comp] = 0;
			maxValues[comp] = (1 << compSizes[comp]) - 1;
		}


		byte[] image = new byte[data.length * data[0].length];

		for (int index = 0, dataIndex = 0; index < image.length;)
		{
			for (int comp = 0; comp < numberOfComp; ++comp)
			{
				// The cast keeps the low 8 bits, so a plane value of 300 is stored as 44.
				image[index++] = (byte) data[comp][dataIndex];
			}
			dataIndex++;
		}


		WritableRaster r = cm.createCompatibleWritableRaster(width, height);
		BufferedImage bi = new BufferedImage(cm, r, false, null);
		byte[] imageDest = ((DataBufferByte) r.getDataBuffer()).getData();
		System.arraycopy(image, 0, imageDest, 0, (width * height));
		return bi;
	}

	/**
	 * Packs each pixel's components into one int with the shifts used when reading.
	 */
	public static Image generateImageIntegerFromShortData(
			ColorModel cm, int width, int height, short[][] data)
	{
		int numberOfComp = cm.getNumComponents();
		int[] compSizes = new int[numberOfComp];
		int[] compShift = new int[numberOfComp];
		int sum = 0;
		for (int comp = 0; comp < compSizes.length; comp++)
		{
			compSizes[comp] = cm.getComponentSize(comp);
			compShift[comp] = sum;
			sum += compSizes[comp];
		}

		int[] minValues = new int[numberOfComp];
		int[] maxValues = new int[numberOfComp];
		for (int comp = 0; comp < compSizes.length; comp++)
		{
			minValues[comp] = 0;
			maxValues[comp] = (1 << compSizes[comp]) - 1;
		}


		int[] image = new int[data[0].length];
		for (int index = 0; index < image.length; index++)
		{
			int tempValue = 0;
			for (int comp = 0; comp < numberOfComp; ++comp)
			{
				// Values are added rather than ORed after shifting, so a value wider than its
				// component carries into the next one: 256 in plane 0 adds 1 at bit 8.
				tempValue += data[comp][index] << compShift[comp];
			}
			image[index] = tempValue;
		}


		WritableRaster r = cm.createCompatibleWritableRaster(width, height);
		BufferedImage bi = new BufferedImage(cm, r, false, null);
		int[] imageDest = ((DataBufferInt) r.getDataBuffer()).getData();
		// The colour model must create an int-backed raster; otherwise the DataBufferInt cast
		// throws ClassCastException.
		System.arraycopy(image, 0, imageDest, 0, (width * height));
		return bi;
	}

	/**
	 * Writes the planes into the array returned by getDataBytes or getDataInts, choosing by the
	 * image's storage type.
	 */
	public static void updateImageFromShortData(Image I, short[][] data)
	{
		int width = getWidth(I);
		int height = getHeight(I);
		ColorModel cm = getColorModel(I);

		if (isDataBytes(I))
		{
			updateImageByteFromShortData(I, cm, width, height, data);
		}
		else
		{
			updateImageIntegerFromShortData(I, cm, width, height, data);
		}
	}

	public static void updateImageByteFromShortData(Image I1, ColorModel cm,
			int width, int height, short[][] data)
	{
		int numberOfComp = cm.getNumComponents();
		int[] compSizes = new int[numberOfComp];
		for (int comp = 0; comp < compSizes.length; comp++)
		{
			compSizes[comp] = cm.getComponentSize(comp);
		}

		int[] minValues = new int[numberOfComp];
		int[] maxValues = new int[numberOfComp];
		for (int comp = 0; comp < compSizes.length; comp++)
		{
			minValues[comp] = 0;
			maxValues[comp] = (1 << compSizes[comp]) - 1;
		}


		byte[] image = new byte[data.length * data[0].length];

		for (int index = 0, dataIndex = 0; index < image.length;)
		{
			for (int comp = 0; comp < numberOfComp; ++comp)
			{
				image[index++] = (byte) data[comp][dataIndex];
			}
			dataIndex++;
		}

		byte[] srcData = getDataBytes(I1);
		// The copy happens only when lengths match exactly; otherwise nothing is written and
		// nothing is reported.
		if (srcData.length == image.length)
		{
			System.arraycopy(image, 0, srcData, 0, srcData.length);
		}
	}

	public static void updateImageIntegerFromShortData(Image I1, ColorModel cm,
			int width, int height, short[][] data)
	{
		int numberOfComp = cm.getNumComponents();
		int[] compSizes = new int[numberOfComp];
		int[] compShift = new int[numberOfComp];
		int sum = 0;
		for (int comp = 0; comp < compSizes.length; comp++)
		{
			compSizes[comp] = cm.getComponentSize(comp);
			compShift[comp] = sum;
			sum += compSizes[comp];
		}

		int[] minValues = new int[numberOfComp];
		int[] maxValues = new int[numberOfComp];
		for (int comp = 0; comp < compSizes.length; comp++)
		{
			minValues[comp] = 0;
			maxValues[comp] = (1 << compSizes[comp]) - 1;
		}


		int[] image = new int[data[0].length];
		for (int index = 0; index < image.length; index++)
		{
			int tempValue = 0;
			for (int comp = 0; comp < numberOfComp; ++comp)
			{
				tempValue += data[comp][index] << compShift[comp];
			}
			image[index] = tempValue;
		}

		int[] srcData = getDataInts(I1);
		if (srcData.length == image.length)
		{
			System.arraycopy(image, 0, srcData, 0, srcData.length);
		}
	}

	/**
	 * Copies raw pixel arrays only when both images use the same storage type and length; in every
	 * other case nothing happens.
	 */
	public static void copyImage(Image dest, Image source)
	{
		if (isDataBytes(source) && isDataBytes(dest))
		{
			byte[] srcData = getDataBytes(source);
			byte[] dstData = getDataBytes(dest);

			if (srcData.length == dstData.length)
			{
				System.arraycopy(srcData, 0, dstData, 0, srcData.length);
			}
		}
		else if (!isDataBytes(source) && !isDataBytes(dest))
		{
			int[] srcData = getDataInts(source);
			int[] dstData = getDataInts(dest);

			if (srcData.length == dstData.length)
			{
				System.arraycopy(srcData, 0, dstData, 0, srcData.length);
			}
		}
	}

	/**
	 * Builds a new raster from the source colour model and copies width*height pixel elements into
	 * it.
	 */
	public static Image cloneImage(Image I)
	{
		int width = getWidth(I);
		int height = getHeight(I);
		ColorModel cm = getColorModel(I);
		BufferedImage bi;
		if (isDataBytes(I))
		{
			byte[] srcData = getDataBytes(I);
			WritableRaster r = cm.createCompatibleWritableRaster(width, height);
			bi = new BufferedImage(cm, r, false, null);
			byte[] imageDest = ((DataBufferByte) r.getDataBuffer()).getData();
			System.arraycopy(srcData, 0, imageDest, 0, (width * height));
		}
		else
		{
			int[] srcData = getDataInts(I);
			WritableRaster r = cm.createCompatibleWritableRaster(width, height);
			bi = new BufferedImage(cm, r, false, null);
			int[] imageDest = ((DataBufferInt) r.getDataBuffer()).getData();
			System.arraycopy(srcData, 0, imageDest, 0, (width * height));
		}
		return bi;
	}

	/**
	 * Flips rows so that row y moves to row height-1-y; with height 4, row 0 becomes row 3.
	 * Three-component pixels copy all three values, and any other count copies component 0 only.
	 */
	public static Image mirrorImageY(Image I)
	{
		BufferedImage bi = toBufferedImage(I);

		int xpos, ypos, comp;

		int imgWidth = getWidth(I);
		int imgHeight = getHeight(I);
		float[][][] srcImagePixels = imageToFloatArray(I);

		int numComponents = srcImagePixels[0][0].length;

		float[][][] dstImagePixels = new float[imgHeight][imgWidth][numComponents];
		for (ypos = 0; ypos < imgHeight; ypos++)
		{
			for (xpos = 0; xpos < imgWidth; xpos++)
			{
				float[] rgbVals = srcImagePixels[ypos][xpos];
				if (numComponents == 3)
				{
					for (comp = 0; comp < rgbVals.length; comp++)
					{
						dstImagePixels[imgHeight - ypos - 1][xpos][comp] = rgbVals[comp];
					}
				}
				else
				{
					dstImagePixels[imgHeight - ypos - 1][xpos][0] = rgbVals[0];
				}
			}
		}

		// Rendered without autoscaling in the source type, so grey byte and 16-bit grey images
		// keep their type while other types go through the packed-int branch.
		return render(dstImagePixels, false, bi.getType());
	}

	/**
	 * Writes a Boolean presence flag, then, for a non-null image, the encoded bytes as one byte
	 * array object; deserializeImage reads the same two objects in the same order.
	 */
	public static void serializeImage(ObjectOutputStream out, Image img,
			String imgFormat) throws IOException
	{
		if (img != null)
		{
			out.writeObject(new Boolean(true));
			BufferedImage bi = toBufferedImage(img);
			ByteArrayOutputStream byteStreamOut = new ByteArrayOutputStream();
			ImageIO.write(bi, imgFormat,
					ImageIO.createImageOutputStream(byteStreamOut));
			out.writeObject(byteStreamOut.toByteArray());
		}
		else
		{
			out.writeObject(new Boolean(false));
		}
	}

	public static Image deserializeImage(ObjectInputStream in)
			throws IOException, ClassNotFoundException
	{
		Image img = null;
		// A false flag means no byte array follows, and null is returned.
		boolean hasImage = ((Boolean) in.readObject()).booleanValue();
		if (hasImage)
		{
			byte[] imageBytes = (byte[]) in.readObject();
			ByteArrayInputStream byteStreamIn = new ByteArrayInputStream(
					imageBytes);
			// ImageIO.read returns null when no reader recognises the bytes, so a true flag can
			// still yield null.
			img = (Image) ImageIO.read(ImageIO
					.createImageInputStream(byteStreamIn));
		}
		return img;
	}
	/**
	 * Flips columns so that column x moves to column width-1-x; with width 5, column 1 becomes
	 * column 3.
	 */
	public static Image mirrorImageX(Image I)
	{
		BufferedImage bi = toBufferedImage(I);

		int xpos, ypos, comp;

		int imgWidth = getWidth(I);
		int imgHeight = getHeight(I);
		float[][][] srcImagePixels = imageToFloatArray(I);

		int numComponents = srcImagePixels[0][0].length;

		float[][][] dstImagePixels = new float[imgHeight][imgWidth][numComponents];
		for (ypos = 0; ypos < imgHeight; ypos++)
		{
			for (xpos = 0; xpos < imgWidth; xpos++)
			{
				float[] rgbVals = srcImagePixels[ypos][xpos];
				if (numComponents == 3)
				{
					for (comp = 0; comp < rgbVals.length; comp++)
					{
						dstImagePixels[ypos][imgWidth - xpos - 1][comp] = rgbVals[comp];
					}
				}
				else
				{
					dstImagePixels[ypos][imgWidth - xpos - 1][0] = rgbVals[0];
				}
			}
		}

		return render(dstImagePixels, false, bi.getType());
	}

	/**
	 * Returns one count array per colour component, each with 2^bits bins, so 8-bit components get
	 * 256 bins. The counts come from the planes returned by getImageDataShort.
	 */
	public static int[][] getHistogram(Image I1)
	{
		int width = ImageProcessor.getWidth(I1);
		int height = ImageProcessor.getHeight(I1);
		ColorModel cm = ImageProcessor.getColorModel(I1);

		int numberOfComp = cm.getNumComponents();
		int[] compSizes = new int[numberOfComp];
		for (int comp = 0; comp < compSizes.length; comp++)
		{
			compSizes[comp] = cm.getComponentSize(comp);
		}

		int[] minValues = new int[numberOfComp];
		int[] maxValues = new int[numberOfComp];
		for (int comp = 0; comp < compSizes.length; comp++)
		{
			minValues[comp] = 0;
			maxValues[comp] = ((1 << compSizes[comp]) - 1);
		}

		int[][] counts = new int[numberOfComp][1];
		for (int comp = 0; comp < numberOfComp; ++comp)
			{counts[comp] = new int[maxValues[comp] - minValues[comp] + 1];
			}

		short[][] sourceData = getImageDataShort(I1);

		for (int y = 0; y < height; y++)
		{
			int yLine = y * width;
			for (int x = 0; x < width; x++)
			{
				for (int comp = 0; comp < numberOfComp; ++comp)
				{
					// Each sample value is used directly as the bin index, so it must lie between
					// 0 and 2^bits-1.
					counts[comp][sourceData[comp][yLine + x]]++;
				}
			}
		}

		return counts;
	}
	/**
	 * Equalizes each component through its cumulative histogram: map[v] = count(samples <= v) *
	 * max / pixelCount. For four 8-bit pixels 0, 0, 128 and 255, value 0 maps to 2*255/4 = 127,
	 * 128 maps to 191 and 255 maps to 255.
	 */
	public static Image histogramEqualize(Image I1)
	{
		I1 = expandPalette(I1);
		int width = ImageProcessor.getWidth(I1);
		int height = ImageProcessor.getHeight(I1);
		int no_of_pixels = width * height;
		ColorModel cm = ImageProcessor.getColorModel(I1);
		int numberOfComp = cm.getNumComponents();
		int[] compSizes = new int[numberOfComp];

		for (int comp = 0; comp < compSizes.length; comp++)
		{
			compSizes[comp] = cm.getComponentSize(comp);
		}

		int[] minValues = new int[numberOfComp];
		int[] maxValues = new int[numberOfComp];
		for (int comp = 0; comp < compSizes.length; comp++)
		{
			minValues[comp] = 0;
			maxValues[comp] = (1 << compSizes[comp]) - 1;
		}

		int[][] counts = getHistogram(I1);
		short[][] mapTable = new short[counts.length][1];
		for (int i = 0; i < mapTable.length; i++)
			mapTable[i] = new short[counts[i].length];

		for (int i = 0; i < counts.length; ++i)
		{
			int sumCounts = 0;
			for (int index = 0; index < counts[i].length; ++index)
			{
				sumCounts += counts[i][index];
				// Integer division truncates toward zero, and minValues is always 0 here, so the
				// offset adds nothing.
				mapTable[i][index] = (short) (sumCounts * maxValues[i]
						/ no_of_pixels + minValues[i]);
			}
		}
		short[][] sourceData = getImageDataShort(I1);

		for (int y = 0; y < height; y++)
		{
			int yLine = y * width;
			for (int x = 0; x < width; x++)
			{
				for (int comp = 0; comp < numberOfComp; ++comp)
				{
					sourceData[comp][yLine + x] = mapTable[comp][sourceData[comp][yLine
							+ x]
							- minValues[comp]];
				}
			}
		}

		return generateImageFromShortData(isDataBytes(I1), cm, width, height,
				sourceData);
	}

	/**
	 * Median filter with a sliding per-component value histogram. Each row starts with a fresh,
	 * fully counted window at x = 0 and then shifts one column per pixel. Window positions past
	 * the image edge are clamped, which repeats border pixels. 16-bit grey images go to
	 * ImageFilterUShortGray instead.
	 */
	public static Image ImageMedian(Image I1, int xDimenession, int yDimenession)
	{
		// A 1x1 window changes nothing, so the input image itself is returned.
		if (xDimenession <= 1 && yDimenession <= 1)
			return I1;
		I1 = expandPalette(I1);
		if (toBufferedImage(I1).getType() == BufferedImage.TYPE_USHORT_GRAY)
			return ImageFilterUShortGray(toBufferedImage(I1), xDimenession, yDimenession, true);

		int width = ImageProcessor.getWidth(I1);
		int height = ImageProcessor.getHeight(I1);
		ColorModel cm = ImageProcessor.getColorModel(I1);
		int numberOfComp = cm.getNumComponents();
		int[] compSizes = new int[numberOfComp];

		for (int comp = 0; comp < compSizes.length; comp++)
		{
			compSizes[comp] = cm.getComponentSize(comp);
		}

		int[] minValues = new int[numberOfComp];
		int[] maxValues = new int[numberOfComp];
		for (int comp = 0; comp < compSizes.length; comp++)
		{
			minValues[comp] = 0;
			maxValues[comp] = (1 << compSizes[comp]) - 1;
		}

		int[][] window_counts = new int[numberOfComp][1];
		for (int comp = 0; comp < numberOfComp; ++comp)
		{
			window_counts[comp] = new int[maxValues[comp] - minValues[comp] + 1];
		}
		short[][] sourceData = getImageDataShort(I1);
		short[][] destData = new short[sourceData.length][sourceData[0].length];

		// Kept across pixels and rows as the starting guess for each median search, which shortens
		// the walk when neighbouring medians are close.
		int[] median = new int[sourceData.length];
		for (int y = 0; y < height; ++y)
		{
			// initialize new line counts arrays to 0.
			for (int comp = 0; comp < numberOfComp; ++comp)
			{
				// Counts are reset at each row because the incremental update only handles a
				// one-column shift.
				window_counts[comp] = new int[maxValues[comp] - minValues[comp]
						+ 1];
			}
			for (int x = 0; x < width; ++x)
			{
				UpdateWindowCounts(window_counts, xDimenession, yDimenession,
						x, y, sourceData, width, height, x == 0);
				CalculateMedianAndSetToDest(median, window_counts, x, y,
						destData, width, height, xDimenession, yDimenession);
			}
		}

		return generateImageFromShortData(isDataBytes(I1), cm, width, height,
				destData);
	}

	/**
	 * Median or average filter of a 16-bit grey image (such as a CT slice), kept
	 * 16-bit: the window is placed and clamped at the borders as in ImageMedian
	 * and ImageAverage, whose colour-model path gives 8-bit RGB.
	 */
	private static Image ImageFilterUShortGray(BufferedImage I1, int xDimenession, int yDimenession, boolean median)
	{
		// For even sizes the window leans left and up: xDimenession 4 covers x-2 to x+1.
		int width = I1.getWidth();
		int height = I1.getHeight();
		// A single-band raster yields one int per pixel in row-major order.
		int[] sourceData = I1.getRaster().getPixels(0, 0, width, height, (int[]) null);
		int[] destData = new int[sourceData.length];
		// Reused for every pixel; each window fills all xDimenession*yDimenession slots before
		// sorting, so no stale values remain.
		int[] window = new int[xDimenession * yDimenession];
		for (int y = 0; y < height; ++y)
		{
			for (int x = 0; x < width; ++x)
			{
				int n = 0;
				long sum = 0;
				for (int yPix = y - yDimenession / 2, yWin = 0; yWin < yDimenession; ++yWin, ++yPix)
				{
					int yLine = Math.min(height - 1, Math.max(0, yPix)) * width;
					for (int xPix = x - xDimenession / 2, xWin = 0; xWin < xDimenession; ++xWin, ++xPix)
					{
						window[n] = sourceData[yLine + Math.min(width - 1, Math.max(0, xPix))];
						sum += window[n++];
					}
				}
				if (median)
				{
					Arrays.sort(window);
					// After sorting, n/2 is the middle slot; a 3x3 window picks index 4, the
					// fifth-smallest of nine.
					destData[y * width + x] = window[n / 2];
				}
				else
				{
					// Integer division truncates, and clamped border samples are counted each time
					// they repeat.
					destData[y * width + x] = (int) (sum / n);
				}
			}
		}
		BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_USHORT_GRAY);
		bi.getRaster().setPixels(0, 0, width, height, destData);
		return bi;
	}

	/**
	 * Keeps window_counts equal to the histogram of the window centred on (x, y). With firstTime
	 * set, the whole window is added. Otherwise one leaving column is removed and one entering
	 * column is added, which is valid only when the previous call was for x-1 on the same row.
	 */
	public static void UpdateWindowCounts(int[][] window_counts,
			int xDimenession, int yDimenession, int x, int y,
			short[][] sourceData, int width, int height, boolean firstTime)
	{
		// count all the points in the window centered for this pixel.
		// initialize window_counts at start up destructively
		// update window_counts at later times non destructively.
		int window_Pre_Y = yDimenession / 2;
		// The window covers offsets -pre to post-1. A size of 3 gives pre 1 and post 2 (offsets
		// -1..1), and a size of 4 gives -2..1.
		int window_Post_Y = yDimenession - window_Pre_Y;
		int window_Pre_X = xDimenession / 2;
		int window_Post_X = xDimenession - window_Pre_X;
		if (firstTime)
		{
			for (int yPix = y - window_Pre_Y, yWin = -window_Pre_Y; yWin < window_Post_Y; ++yWin, ++yPix)
			{
				int yActual = Math.min(height - 1, Math.max(0, yPix));
				int yLine = yActual * width;
				for (int xPix = x - window_Pre_X, xWin = -window_Pre_X; xWin < window_Post_X; ++xWin, ++xPix)
				{
					int xActual = Math.min(width - 1, Math.max(0, xPix));
					for (int comp = 0; comp < sourceData.length; ++comp)
					{
						window_counts[comp][sourceData[comp][yLine + xActual]]++;
					}
				}
			}
		}
		else
		{
			// drop the column leaving the window, then add the column entering it
			for (int xPix = x - window_Pre_X - 1, xActual = Math.min(width - 1,
					Math.max(0, xPix)), yPix = y - window_Pre_Y, yWin = -window_Pre_Y; yWin < window_Post_Y; ++yWin, ++yPix)
			{
				int yActual = Math.min(height - 1, Math.max(0, yPix));
				int yLine = yActual * width;
				for (int comp = 0; comp < sourceData.length; ++comp)
				{
					// Clamping matches the way columns were added. At x = 1, the leaving column -1
					// clamps to 0, which removes one of the two copies of column 0 counted at x =
					// 0.
					window_counts[comp][sourceData[comp][yLine + xActual]]--;
				}
			}
			for (int xPix = x + window_Post_X - 1, xActual = Math.min(width - 1,
					Math.max(0, xPix)), yPix = y - window_Pre_Y, yWin = -window_Pre_Y; yWin < window_Post_Y; ++yWin, ++yPix)
			{
				int yActual = Math.min(height - 1, Math.max(0, yPix));
				int yLine = yActual * width;
				for (int comp = 0; comp < sourceData.length; ++comp)
				{
					window_counts[comp][sourceData[comp][yLine + xActual]]++;
				}
			}
		}

	}

	/**
	 * Builds a running total of each component's histogram and returns the smallest value whose
	 * total reaches windowSize/2. For a 3x3 window the threshold is 4, so the result is the
	 * fourth-smallest sample. The previous median is the starting point, and the search walks down
	 * or up from it.
	 */
	public static void CalculateMedianAndSetToDest(int[] median,
			int[][] window_counts, int x, int y, short[][] destData, int width,
			int height, int xDimenession, int yDimenession)
	{
		int numOfComp = median.length;
		int[][] countsSums = new int[numOfComp][1];
		for (int comp = 0; comp < numOfComp; ++comp)
		{
			// The totals are rebuilt for every pixel: 256 entries per 8-bit component, or 65536
			// for a 16-bit one.
			countsSums[comp] = new int[window_counts[comp].length];
			int sum = 0;
			for (int index = 0; index < window_counts[comp].length; ++index)
			{
				sum += window_counts[comp][index];
				countsSums[comp][index] = sum;
			}
		}

		int pixelLocation = y * width + x;

		final int windowSize = xDimenession * yDimenession;
		final int medianThreshold = windowSize / 2;

		for (int comp = 0; comp < median.length; ++comp)
		{
			// We save old median as a starting point.
			int seed = median[comp];
			// Boundary correct old median value to create a valid starting
			// point.
			seed = Math.min(countsSums[comp].length - 1, Math.max(0, seed));

			// Since the old median value is stored a as a starting point
			// just repeatedly move the seed up and down until we get to the
			// correct point.
			if (countsSums[comp][seed] >= medianThreshold)
			{
				// Walks down while the previous bin's total still meets the threshold, which gives
				// the lowest qualifying value.
				while (seed > 0 && countsSums[comp][seed - 1] >= medianThreshold)
				{
					--seed;
				}
				median[comp] = seed;
			}
			else
			{
				// Walks up until the total reaches the threshold; the last bin's total equals the
				// window size, so the walk stops inside the array.
				while (seed < countsSums[comp].length
						&& countsSums[comp][seed] < medianThreshold)
				{
					++seed;
				}
				median[comp] = seed;
			}
			destData[comp][pixelLocation] = (short) median[comp];
		}
	}

	/**
	 * Maximum filter built on the same sliding histograms as ImageMedian. Unlike ImageMedian, it
	 * sends 16-bit grey images through the plane path too.
	 */
	public static Image ImageMaximum(Image I1, int xDimenession, int yDimenession)
	{
		if (xDimenession <= 1 && yDimenession <= 1)
			return I1;

		int width = ImageProcessor.getWidth(I1);
		int height = ImageProcessor.getHeight(I1);
		ColorModel cm = ImageProcessor.getColorModel(I1);
		int numberOfComp = cm.getNumComponents();
		int[] compSizes = new int[numberOfComp];

		for (int comp = 0; comp < compSizes.length; comp++)
		{
			compSizes[comp] = cm.getComponentSize(comp);
		}

		int[] minValues = new int[numberOfComp];
		int[] maxValues = new int[numberOfComp];
		for (int comp = 0; comp < compSizes.length; comp++)
		{
			minValues[comp] = 0;
			maxValues[comp] = (1 << compSizes[comp]) - 1;
		}

		int[][] window_counts = new int[numberOfComp][1];
		for (int comp = 0; comp < numberOfComp; ++comp)
		{
			window_counts[comp] = new int[maxValues[comp] - minValues[comp] + 1];
		}

		short[][] sourceData = getImageDataShort(I1);
		short[][] destData = new short[sourceData.length][sourceData[0].length];

		int[] maximum = new int[sourceData.length];

		for (int y = 0; y < height; ++y)
		{
			// initialize new line counts arrays to 0.
			for (int comp = 0; comp < numberOfComp; ++comp)
			{
				window_counts[comp] = new int[maxValues[comp] - minValues[comp]
						+ 1];
			}
			for (int x = 0; x < width; ++x)
			{
				UpdateWindowCounts(window_counts, xDimenession, yDimenession,
						x, y, sourceData, width, height, x == 0);
				CalculateMaximumAndSetToDest(maximum, window_counts, x, y,
						destData, width, height, xDimenession, yDimenession);
			}
		}

		return generateImageFromShortData(isDataBytes(I1), cm, width, height,
				destData);
	}

	public static void CalculateMaximumAndSetToDest(int[] maximum,
			int[][] window_counts, int x, int y, short[][] destData, int width,
			int height, int xDimenession, int yDimenession)
	{
		int pixelLocation = y * width + x;
		for (int comp = 0; comp < maximum.length; ++comp)
		{
			// The highest non-empty bin is the window maximum; the window is never empty, so a bin
			// is always found.
			int seed = window_counts[comp].length - 1;
			while (seed >= 0 && window_counts[comp][seed] == 0)
			{
				--seed;
			}
			maximum[comp] = seed;
			destData[comp][pixelLocation] = (short) maximum[comp];
		}
	}

	/**
	 * Minimum filter on the same sliding histograms, taking the lowest non-empty bin.
	 */
	public static Image ImageMinimum(Image I1, int xDimenession, int yDimenession)
	{
		if (xDimenession <= 1 && yDimenession <= 1)
			return I1;

		int width = ImageProcessor.getWidth(I1);
		int height = ImageProcessor.getHeight(I1);
		ColorModel cm = ImageProcessor.getColorModel(I1);
		int numberOfComp = cm.getNumComponents();
		int[] compSizes = new int[numberOfComp];

		for (int comp = 0; comp < compSizes.length; comp++)
		{
			compSizes[comp] = cm.getComponentSize(comp);
		}

		int[] minValues = new int[numberOfComp];
		int[] maxValues = new int[numberOfComp];
		for (int comp = 0; comp < compSizes.length; comp++)
		{
			minValues[comp] = 0;
			maxValues[comp] = (1 << compSizes[comp]) - 1;
		}

		int[][] window_counts = new int[numberOfComp][1];
		for (int comp = 0; comp < numberOfComp; ++comp)
		{
			window_counts[comp] = new int[maxValues[comp] - minValues[comp] + 1];
		}

		short[][] sourceData = getImageDataShort(I1);
		short[][] destData = new short[sourceData.length][sourceData[0].length];

		int[] minimum = new int[sourceData.length];

		for (int y = 0; y < height; ++y)
		{
			// initialize new line counts arrays to 0.
			for (int comp = 0; comp < numberOfComp; ++comp)
			{
				window_counts[comp] = new int[maxValues[comp] - minValues[comp]
						+ 1];
			}
			for (int x = 0; x < width; ++x)
			{
				UpdateWindowCounts(window_counts, xDimenession, yDimenession,
						x, y, sourceData, width, height, x == 0);
				CalculateMinimumAndSetToDest(minimum, window_counts, x, y,
						destData, width, height, xDimenession, yDimenession);
			}
		}
		return generateImageFromShortData(isDataBytes(I1), cm, width, height,
				destData);
	}

	public static void CalculateMinimumAndSetToDest(int[] minimum,
			int[][] window_counts, int x, int y, short[][] destData, int width,
			int height, int xDimenession, int yDimenession)
	{
		int pixelLocation = y * width + x;
		for (int comp = 0; comp < minimum.length; ++comp)
		{
			int seed = 0;
			while (seed < window_counts[comp].length
					&& window_counts[comp][seed] == 0)
			{
				++seed;
			}
			minimum[comp] = seed;
			destData[comp][pixelLocation] = (short) minimum[comp];
		}
	}

	/**
	 * Box average with sliding per-component sums instead of histograms; 16-bit grey images go to
	 * ImageFilterUShortGray.
	 */
	public static Image ImageAverage(Image I1, int xDimenession, int yDimenession)
	{
		if (xDimenession <= 1 && yDimenession <= 1)
			return I1;
		I1 = expandPalette(I1);
		if (toBufferedImage(I1).getType() == BufferedImage.TYPE_USHORT_GRAY)
			return ImageFilterUShortGray(toBufferedImage(I1), xDimenession, yDimenession, false);

		int width = ImageProcessor.getWidth(I1);
		int height = ImageProcessor.getHeight(I1);
		ColorModel cm = ImageProcessor.getColorModel(I1);
		int numberOfComp = cm.getNumComponents();
		int[] compSizes = new int[numberOfComp];

		for (int comp = 0; comp < compSizes.length; comp++)
		{
			compSizes[comp] = cm.getComponentSize(comp);
		}

		int[] minValues = new int[numberOfComp];
		int[] maxValues = new int[numberOfComp];
		for (int comp = 0; comp < compSizes.length; comp++)
		{
			minValues[comp] = 0;
			maxValues[comp] = (1 << compSizes[comp]) - 1;
		}

		int[] window_sums = new int[numberOfComp];

		short[][] sourceData = getImageDataShort(I1);
		short[][] destData = new short[sourceData.length][sourceData[0].length];

		for (int y = 0; y < height; ++y)
		{
			// initialize new line sums to 0.
			for (int comp = 0; comp < numberOfComp; ++comp)
			{
				window_sums[comp] = 0;
			}
			for (int x = 0; x < width; ++x)
			{
				UpdateWindowSum(window_sums, xDimenession, yDimenession, x, y,
						sourceData, width, height, x == 0);
				CalculateAverageAndSetToDest(window_sums, x, y, destData,
						width, height, xDimenession, yDimenession);
			}
		}

		return generateImageFromShortData(isDataBytes(I1), cm, width, height,
				destData);
	}

	/**
	 * Same window layout and column update as UpdateWindowCounts, but it keeps one running sum per
	 * component instead of a histogram.
	 */
	public static void UpdateWindowSum(int[] window_sums, int xDimenession,
			int yDimenession, int x, int y, short[][] sourceData, int width,
			int height, boolean firstTime)
	{
		// sum all the points in the window centered for this pixel.
		// initialize window_sums at start up destructively
		// update window_sums at later times non destructively.
		int window_Pre_Y = yDimenession / 2;
		int window_Post_Y = yDimenession - window_Pre_Y;
		int window_Pre_X = xDimenession / 2;
		int window_Post_X = xDimenession - window_Pre_X;
		if (firstTime)
		{
			for (int yPix = y - window_Pre_Y, yWin = -window_Pre_Y; yWin < window_Post_Y; ++yWin, ++yPix)
			{
				int yActual = Math.min(height - 1, Math.max(0, yPix));
				int yLine = yActual * width;
				for (int xPix = x - window_Pre_X, xWin = -window_Pre_X; xWin < window_Post_X; ++xWin, ++xPix)
				{
					int xActual = Math.min(width - 1, Math.max(0, xPix));
					for (int comp = 0; comp < sourceData.length; ++comp)
					{
						window_sums[comp] += sourceData[comp][yLine + xActual];
					}
				}
			}
		}
		else
		{
			for (int xPix = x - window_Pre_X - 1, xActual = Math.min(width - 1,
					Math.max(0, xPix)), yPix = y - window_Pre_Y, yWin = -window_Pre_Y; yWin < window_Post_Y; ++yWin, ++yPix)
			{
				int yActual = Math.min(height - 1, Math.max(0, yPix));
				int yLine = yActual * width;
				for (int comp = 0; comp < sourceData.length; ++comp)
				{
					window_sums[comp] -= sourceData[comp][yLine + xActual];
				}
			}
			for (int xPix = x + window_Post_X - 1, xActual = Math.min(width - 1,
					Math.max(0, xPix)), yPix = y - window_Pre_Y, yWin = -window_Pre_Y; yWin < window_Post_Y; ++yWin, ++yPix)
			{
				int yActual = Math.min(height - 1, Math.max(0, yPix));
				int yLine = yActual * width;
				for (int comp = 0; comp < sourceData.length; ++comp)
				{
					window_sums[comp] += sourceData[comp][yLine + xActual];
				}
			}
		}

	}

	public static void CalculateAverageAndSetToDest(int[] window_sums, int x,
			int y, short[][] destData, int width, int height, int xDimenession,
			int yDimenession)
	{
		int pixelLocation = y * width + x;
		final int windowSize = xDimenession * yDimenession;
		for (int comp = 0; comp < window_sums.length; ++comp)
		{
			// Dividing by the full window size matches the sample count, since clamped border
			// positions were each added. A 3x3 sum of 1000 gives 111.
			destData[comp][pixelLocation] = (short) (window_sums[comp] / windowSize);
		}
	}

	/**
	 * Keeps imagesData as a cache of plane data for consecutive slices I[first..first+size-1] and
	 * returns the new first index. It reloads only when z leaves the interior, recentring the
	 * range on z and clamping it to the stack ends. It keeps overlapping entries and loads only
	 * the slices that are new. With 10 slices, size 5, oldFirst 0 and z 4, the range becomes 2..6:
	 * two slices leave the front, slices 5 and 6 are added, and 2 is returned.
	 */
	public static int UpdateImagesBuffer(Image[] I,
			Vector<short[][]> imagesData, int z, int oldFirst)
	{
		int MaxImagesBufferSize = imagesData.size();
		int oldLast = oldFirst + MaxImagesBufferSize - 1;
		// Previous Buffer or equal buffer preferable
		if (z > oldFirst && z < oldLast)
		{
			return oldFirst;
		}
		// Boundary Buffer
		else if (z == oldFirst && oldFirst == 0 || z == oldLast
				&& oldLast == I.length - 1 || I.length == imagesData.size())
		{
			return oldFirst;
		}
		else
		{
			int newFirst = z - MaxImagesBufferSize / 2;
			int newLast = z + MaxImagesBufferSize / 2;
			// Clamping keeps the range inside 0..I.length-1 while keeping its length at the buffer
			// size.
			if (newFirst < 0)
			{
				newFirst = 0;
				newLast = newFirst + MaxImagesBufferSize - 1;
			}
			else if (newLast >= I.length)
			{
				newLast = I.length - 1;
				newFirst = newLast - (MaxImagesBufferSize - 1);
			}
			if (newFirst >= oldFirst && newLast <= oldLast)
			{
				// New Buffer is equal to or inside old range
				return oldFirst;
			}
			else if (newFirst > oldLast || newLast < oldFirst)
			{
				imagesData.clear();
				for (int i = newFirst; i <= newLast; i++)
				{
					imagesData.add(getImageDataShort(I[i]));
				}
				return newFirst;
			}
			else
			{
				if (newFirst < oldFirst)
				{
					// Moving toward lower slices: each step drops the last cached slice and puts a
					// newly loaded one at the front, keeping the order ascending.
					for (int i = oldFirst - 1; i >= newFirst; i--)
					{
						imagesData.remove(imagesData.size() - 1);
						imagesData.insertElementAt(getImageDataShort(I[i]), 0);
					}
					return newFirst;
				}
				else if (newLast > oldLast)
				{
					// Moving toward higher slices: each step drops the first cached slice and
					// appends the next one.
					for (int i = oldLast + 1; i <= newLast; i++)
					{
						imagesData.remove(0);
						imagesData.add(getImageDataShort(I[i]));
					}
					return newFirst;
				}
				JOptionPane.showMessageDialog(null,
						"You should never reach here: " + "newFirst: "
								+ newFirst + ", newLast: " + newLast
								+ ", oldFirst: " + oldFirst + ", oldLast: "
								+ oldLast + ", N.O. Images: " + I.length
								+ ", MaxBufferSize: " + MaxImagesBufferSize
								+ ", imagesData Size: " + imagesData.size()
								+ ", Z point: " + z);
				// An error has just occurred do Nothing
				return oldFirst;
			}
		}
	}

	/**
	 * Combines two images component by component into the destination's planes and builds a new
	 * image with the destination's colour model. The source is expected to match the destination
	 * in size and component layout.
	 */
	public static Image ImageCombine(Image destI, Image sourceI,
			ImageProcessorCombineFlags flags)
	{

		int width = ImageProcessor.getWidth(destI);
		int height = ImageProcessor.getHeight(destI);
		ColorModel cm = ImageProcessor.getColorModel(destI);
		short[][] destData = getImageDataShort(destI);
		short[][] sourceData = getImageDataShort(sourceI);

		ImageCombineInt(destData, sourceData, width, height, flags);

		return generateImageFromShortData(isDataBytes(destI), cm, width, height, destData);
	}
	
	private static void ImageCombineInt(short[][] destData, short[][] sourceData, 
		int width, int height, ImageProcessorCombineFlags flags)
	{
		for (int y = 0, yLine = 0; y < height; ++y, yLine += width)
		{
			for (int x = 0; x < width; ++x)
			{
				for (int comp = 0; comp < destData.length; ++comp)
				{
					// With four components, plane 3 (alpha) is left as the destination had it.
					if (destData.length != 4 || comp != 3)
					{
						switch (flags)
						{
							case And:
								destData[comp][yLine + x] &= sourceData[comp][yLine
										+ x];
								break;
							case Or:
								destData[comp][yLine + x] |= sourceData[comp][yLine
										+ x];
								break;
							case Xor:
								destData[comp][yLine + x] ^= sourceData[comp][yLine
										+ x];
								break;
							// SubSrc gives destination minus source, floored at 0: 100 and 30 give
							// 70, while 30 and 100, or two equal values, give 0.
							case SubSrc:
								if (destData[comp][yLine + x] > sourceData[comp][yLine
										+ x])
								{
									destData[comp][yLine + x] -= sourceData[comp][yLine
											+ x];
								}
								else
								{
									destData[comp][yLine + x] = (short) 0;
								}
								break;
							// SubDst gives source minus destination, floored at 0.
							case SubDst:
								if (destData[comp][yLine + x] < sourceData[comp][yLine
										+ x])
								{
									destData[comp][yLine + x] = (short) (sourceData[comp][yLine
											+ x] - destData[comp][yLine + x]);
								}
								else
								{
									destData[comp][yLine + x] = (short) 0;
								}
								break;
							// SubAbs gives the absolute difference, whichever value is larger.
							case SubAbs:
								destData[comp][yLine + x] = (short) Math.abs(sourceData[comp][yLine
										+ x] - destData[comp][yLine + x]);
								break;
						}
					}
				}
			}
		}
	}

	/**
	 * Looks up each sample in its component's table, so every table must have an entry for every
	 * sample value that occurs.
	 */
	public static Image ImageRemap(Image I, short[][] mapTable)
	{
		int width = ImageProcessor.getWidth(I);
		int height = ImageProcessor.getHeight(I);
		ColorModel cm = ImageProcessor.getColorModel(I);
		short[][] sourceData = getImageDataShort(I);
		short[][] destData = new short[sourceData.length][sourceData[0].length];

		for (int y = 0, yLine = 0; y < height; ++y, yLine += width)
		{
			for (int x = 0; x < width; ++x)
			{
				for (int comp = 0; comp < destData.length; ++comp)
				{
					destData[comp][yLine + x] = mapTable[comp][sourceData[comp][yLine
							+ x]];
				}
			}
		}
		return generateImageFromShortData(isDataBytes(I), cm, width, height,
				destData);
	}


	public static Vector<Point> ImageEdgeTracer(int x, int y, Image I,
			boolean removeEdge, short[] removeColor, int component)
	{
		int width = ImageProcessor.getWidth(I);
		int height = ImageProcessor.getHeight(I);
		ColorModel cm = ImageProcessor.getColorModel(I);
		short[][] sourceData = getImageDataShort(I);

		Vector<Point> edgePoints = ImageEdgeTracerInt(x, y, sourceData, width,
				height, removeEdge, removeColor, component);

		Image Iout = null;
		if (removeEdge)
		{
			Iout = generateImageFromShortData(isDataBytes(I), cm, width, height,
					sourceData);
			copyImage(I, Iout);
		}
		return edgePoints;
	}

	public static Vector<Point> ImageEdgeTracerInt(int x, int y,
			short[][] sourceData, int width, int height, boolean removeEdge,
			short[] removeColor, int component)
	{
		// (dx, dy) offsets of the 8 neighbours
		int[] locations =
			{ -1, -1, -1, 0, -1, 1, 0, -1, 0, 1, 1, -1, 1, 0, 1, 1 };
		int numberOfComp = sourceData.length;
		// Marks pixels when they are queued, so each pixel is queued at most once.
		boolean[] isAdded = new boolean[sourceData[0].length];

		Vector<Point> checkPoints = new Vector<Point>();
		Vector<Point> edgePoints = new Vector<Point>();
		checkPoints.add(new Point(x, y));
		int xPix, yPix;
		int pixelLocation = y * width + x;
		isAdded[pixelLocation] = true;
		while (checkPoints.size() > 0)
		{
			// Takes from the end, so the search goes depth-first.
			int index = checkPoints.size() - 1;
			Point testPoint = (Point) checkPoints.elementAt(index);
			checkPoints.removeElementAt(index);
			for (int i = 0; i < locations.length; i += 2)
			{
				xPix = testPoint.x + locations[i];
				yPix = testPoint.y + locations[i + 1];
				if (xPix < width && yPix < height && xPix >= 0 && yPix >= 0)
				{
					pixelLocation = yPix * width + xPix;
					// Neighbours are queued only when their value in the chosen component is
					// non-zero, so the search never spreads through zero pixels.
					if (isAdded[pixelLocation] == false
							&& sourceData[component][pixelLocation] != 0)
					{
						checkPoints.add(new Point(xPix, yPix));
						isAdded[pixelLocation] = true;
					}
				}
			}
			pixelLocation = testPoint.y * width + testPoint.x;
			// The start point is expanded even when it is zero but is reported only when non-zero.
			if (sourceData[component][pixelLocation] != 0)
			{
				edgePoints.add(new Point(testPoint.x, testPoint.y));
				if (removeEdge)
				{
					for (int comp = 0; comp < numberOfComp; ++comp)
					{
						// removeColor needs one entry per component. Painting does not affect the
						// search, because visits are already tracked in isAdded.
						sourceData[comp][pixelLocation] = removeColor[comp];
					}
				}
			}
		}
		return edgePoints;
	}

	/**
	 * Thresholds each colour component at its own computed level: values at or below it map to 0,
	 * higher values map to the component maximum, and alpha becomes fully opaque.
	 */
	private static Image ImageThresholdingOtsu_waseem(Image I1)
	{
		int width = ImageProcessor.getWidth(I1);
		int height = ImageProcessor.getHeight(I1);
		int totalPixels = width * height;
		int[][] histogram = getHistogram(I1);
		int[] thresholds = new int[histogram.length];
		for (int comp = 0; comp < histogram.length; ++comp)
		{
			thresholds[comp] = CalculateOtsuThreshold_waseem(histogram[comp],
					totalPixels);
		}

		short[][] mapTable = new short[histogram.length][1];
		for (int comp = 0; comp < histogram.length; ++comp)
		{
			mapTable[comp] = new short[histogram[comp].length];
			if (histogram.length == 4 && comp == 3)
			{ // Process Alpha channel
				for (int i = 0; i < histogram[comp].length; ++i)
					mapTable[comp][i] = (short) (histogram[comp].length - 1);
			}
			else
			{ // Process RGB channel
				for (int i = 0; i <= thresholds[comp]; ++i)
					mapTable[comp][i] = 0;
				for (int i = thresholds[comp] + 1; i < histogram[comp].length; ++i)
					mapTable[comp][i] = (short) (histogram[comp].length - 1);
			}
		}
		return ImageRemap(I1, mapTable);
	}

	/**
	 * Scans the candidate thresholds, updating the lower class's weight q1 and mean mu1 one bin at
	 * a time. For each bin it computes the between-class score q1*(1-q1)*(mu1-mu2)^2 and keeps the
	 * first bin with the highest score. Bins where q1 plus the bin probability is zero, or where
	 * q1 has reached 1, give NaN. NaN never compares greater, so such bins never replace the
	 * stored best.
	 */
	private static int CalculateOtsuThreshold_waseem(int[] histogram,
			int totalPixels)
	{
		double[] probability = new double[histogram.length];
		double mu = 0;
		double maxSigmaB = -1;

		for (int i = 0; i < histogram.length; ++i)
		{
			probability[i] = (double) histogram[i] / (double) totalPixels;
			mu = mu + histogram[i];
		}
		mu = mu / (double) totalPixels;
		double mu1 = 0;
		double q1 = probability[0];
		double mu2 = (mu - q1 * mu1) / (1 - q1);
		maxSigmaB = q1 * (1 - q1) * (mu1 - mu2) * (mu1 - mu2);
		int maxIndex = 0;
		for (int i = 1; i < histogram.length; ++i)
		{
			// q1,mu1 and q2,mu2 values that images are separated into black and
			// white classes
			mu1 = (q1 * mu1 + i * probability[i]) / (q1 + probability[i]);
			q1 = q1 + probability[i]; // cumulative sums

			mu2 = (mu - q1 * mu1) / (1 - q1);
			// between class variance
			double sigmaB = q1 * (1 - q1) * (mu1 - mu2) * (mu1 - mu2);
			if (sigmaB > maxSigmaB)
			{
				// the max of the between class variance and corresponding
				// optimal threshold
				maxSigmaB = sigmaB;
				maxIndex = i;
			}
		}
		return maxIndex;
	}

	/**
	 * Turns values inside [rangeStart, rangeEnd] black and all others the component maximum, with
	 * alpha fully opaque. For an 8-bit range of 50..100, 49 becomes 255, 50 through 100 become 0,
	 * and 101 becomes 255. A reversed range returns null.
	 */
	public static Image ImageIntensityThresholdRangeBlack(Image I1,
			int rangeStart, int rangeEnd)
	{
		if (rangeStart > rangeEnd)
			return null;

		int width = ImageProcessor.getWidth(I1);
		int height = ImageProcessor.getHeight(I1);

		int[][] histogram = getHistogram(I1);
		short[][] mapTable = new short[histogram.length][1];
		for (int comp = 0; comp < histogram.length; ++comp)
		{
			mapTable[comp] = new short[histogram[comp].length];
			if (histogram.length == 4 && comp == 3)
			{ // Process Alpha channel
				for (int i = 0; i < histogram[comp].length; ++i)
					mapTable[comp][i] = (short) (histogram[comp].length - 1);
			}
			else
			{ // Process RGB channel
				// The range is clamped to the highest bin, so a rangeEnd beyond the component's
				// depth covers everything from rangeStart up.
				int loopStart = Math.min(rangeStart, histogram[comp].length - 1);
				int loopEnd = Math.min(rangeEnd, histogram[comp].length - 1);
				for (int i = 0; i < loopStart; ++i)
				{
					mapTable[comp][i] = (short) (histogram[comp].length - 1);
				}
				for (int i = loopStart; i <= loopEnd; ++i)
				{
					mapTable[comp][i] = 0;
				}
				for (int i = loopEnd + 1; i < histogram[comp].length; ++i)
				{
					mapTable[comp][i] = (short) (histogram[comp].length - 1);
				}
			}
		}
		return ImageRemap(I1, mapTable);
	}

	/**
	 * Draws the regions black on a white canvas with the colour model and size of I1. Each region
	 * lists horizontal runs as consecutive start/end Point pairs, and both ends are included. The
	 * pair (2,5)-(4,5) paints x = 2..4 on row 5. Colour components become 0, and alpha is set
	 * fully opaque afterwards.
	 */
	public static Image GenerateRegionImage(Vector<RegionData> regions, Image I1)
	{
		int width = ImageProcessor.getWidth(I1);
		int height = ImageProcessor.getHeight(I1);
		ColorModel cm = ImageProcessor.getColorModel(I1);
		int numberOfComp = cm.getNumComponents();
		int[] compSizes = new int[numberOfComp];
		for (int comp = 0; comp < compSizes.length; comp++)
		{
			compSizes[comp] = cm.getComponentSize(comp);
		}

		int[] minValues = new int[numberOfComp];
		int[] maxValues = new int[numberOfComp];
		for (int comp = 0; comp < compSizes.length; comp++)
		{
			minValues[comp] = 0;
			maxValues[comp] = (1 << compSizes[comp]) - 1;
		}

		int[][] window_counts = new int[numberOfComp][1];
		for (int comp = 0; comp < numberOfComp; ++comp)
		{
			window_counts[comp] = new int[maxValues[comp] - minValues[comp] + 1];
		}

		short[][] sourceData = getImageDataShort(I1);
		short[][] destData = new short[sourceData.length][sourceData[0].length];
		// set to white
		for (int comp = 0; comp < numberOfComp; ++comp)
		{
			for (int i = 0; i < sourceData[0].length; ++i)
			{
				destData[comp][i] = (short) maxValues[comp];
			}
		}

		for (int i = 0; i < regions.size(); ++i)
		{
			RegionData region = (RegionData) regions.elementAt(i);
			for (int index = 0; index < region.HorizontalSegments.size(); index += 2)
			{
				Point startPoint = (Point) region.HorizontalSegments.elementAt(index);
				Point endPoint = (Point) region.HorizontalSegments.elementAt(index + 1);
				int yLine = startPoint.y * width;
				for (int x = startPoint.x; x <= endPoint.x; ++x)
				{
					for (int comp = 0; comp < numberOfComp; ++comp)
					{
						if (numberOfComp != 4 || comp != 3)
						{
							destData[comp][yLine + x] = 0;
						}
					}
				}
			}
		}

		// Set the alpha channel to fully opaque
		if (numberOfComp == 4)
		{
			int comp = 3;

			for (int y = 0, yLine = 0; y < height; ++y, yLine += width)
			{
				for (int x = 0; x < width; ++x)
				{
					destData[comp][yLine + x] = (short) maxValues[comp];
				}
			}
		}

		return generateImageFromShortData(isDataBytes(I1), cm, width, height,
				destData);
	}
	
	/**
	 * Does a full pixel grab in the image's own colour model. Byte delivery means byte storage; an
	 * int array, a failed grab or an interruption all return false.
	 */
	public static boolean isDataBytes(Image I)
	{
		try
		{
			PixelGrabber grabber = new PixelGrabber(I, 0, 0, -1, -1, false);
			if (grabber.grabPixels() == false)
			{
				return false;
			}
			return (grabber.getPixels() instanceof byte[]);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		return false;
	}

	// This method returns a buffered image with the contents of an image
	public static BufferedImage toBufferedImage(Image image)
	{
		if (image instanceof BufferedImage)
			{return (BufferedImage) image;
			}
		BufferedImage bi = null;
		int width = getWidth(image);
		int height = getHeight(image);
		ColorModel cm = getColorModel(image);
		cm.getColorSpace();
		// A raster made by the source colour model, so its layout matches the grabbed pixels.
		WritableRaster r = cm.createCompatibleWritableRaster(width, height);
		bi = new BufferedImage(cm, r, false, null);

		if (getDataBytes(image) != null)
		{
			byte[] imageSrc = getDataBytes(image);
			// one byte a pixel in, packed as the raster packs it (1-bit images)
			r.setDataElements(0, 0, width, height, imageSrc);
		}
		else
		{
			int[] imageSrc = getDataInts(image);
			int[] imageDest = ((DataBufferInt) r.getDataBuffer()).getData();
			// The int path needs the colour model to create an int-backed raster.
			System.arraycopy(imageSrc, 0, imageDest, 0, (width * height));
		}
		return bi;
	}

	/**
	 * Runs a full pixel grab just to learn the size; returns null if the grab fails or is
	 * interrupted.
	 */
	public static Dimension getDimension(Image I)
	{
		Dimension imageDimension = null;
		try
		{
			// use the pixel grabber class to store the pixels in an array
			PixelGrabber grabber = new PixelGrabber(I, 0, 0, -1, -1, false);
			if (grabber.grabPixels() == true)
			{
				imageDimension = new Dimension(grabber.getWidth(), grabber
						.getHeight());
			}
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		return imageDimension;
	}

	public static int getWidth(Image I)
	{
		// A failed grab leaves d null, so the field read throws NullPointerException; getWidth and
		// getHeight each run their own grab.
		Dimension d = getDimension(I);
		return d.width;
	}

	public static int getHeight(Image I)
	{
		Dimension d = getDimension(I);
		return d.height;
	}

	/**
	 * Returns null for int-delivered images, failed grabs and interruptions; callers use null to
	 * choose the int path.
	 */
	public static byte[] getDataBytes(Image I)
	{
		byte[] pixelData = null;

		try
		{
			// use the pixel grabber class to store the pixels in an array
			PixelGrabber grabber = new PixelGrabber(I, 0, 0, -1, -1, false);
			// get pixels as a byte array
			if (grabber.grabPixels() == true
					&& grabber.getPixels() instanceof byte[])
			{
				pixelData = (byte[]) grabber.getPixels();
			}
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		return pixelData;
	}

	/**
	 * Returns null, after printing a note, when the grabber delivers bytes.
	 */
	public static int[] getDataInts(Image I1)
	{
		int[] pixelData = null;
		try
		{
			// use the pixel grabber class to store the pixels in an array
			PixelGrabber grabber = new PixelGrabber(I1, 0, 0, -1, -1, false);
			// get pixels as a int array
			if (grabber.grabPixels() == true)
			{
				if (grabber.getPixels() instanceof int[])
				{
					pixelData = (int[]) grabber.getPixels();
				}
				else
				{
					System.out
							.println("This image has byte[] pixels not int[] pixels.");
				}
			}
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		return pixelData;
	}

	/**
	 * For short-backed rasters this is the DataBuffer's own backing array, so writes to it change
	 * the image; other buffer types give null.
	 */
	public static short[] getDataShorts(Image I)
	{
		BufferedImage bi;
		if (I instanceof BufferedImage)
		{
			bi = (BufferedImage) I;
		}
		else
		{
			bi = toBufferedImage(I);
		}
		short[] pixelData = null;
		WritableRaster pixelRaster = bi.getRaster();
		DataBuffer dataBuffer = pixelRaster.getDataBuffer();
		if (dataBuffer instanceof DataBufferUShort)
		{
			pixelData = ((DataBufferUShort) dataBuffer).getData();
		}
		else if (dataBuffer instanceof DataBufferShort)
		{
			pixelData = ((DataBufferShort) dataBuffer).getData();
		}
		else
		{
			System.out.println("This image does not contain short pixel data.");
		}
		return pixelData;
	}

	/**
	 * createImageFromPixelData
	 * 
	 * @param originalImage
	 *            Image
	 * @param pixelIntData
	 *            int[]
	 * @param pixelByteData
	 *            byte[]
	 * @return BufferedImage
	 */
	public static BufferedImage createImageFromPixelData(Image originalImage,
			int[] pixelIntData, byte[] pixelByteData)
	{
		int width = ImageProcessor.getWidth(originalImage);
		int height = ImageProcessor.getHeight(originalImage);
		System.out.println("width = " + width + " height = " + height);
		ColorModel cm = ImageProcessor.getColorModel(originalImage);
		BufferedImage bi = null;
		if (ImageProcessor.getDataBytes(originalImage) != null)
		{
			WritableRaster r = cm.createCompatibleWritableRaster(width, height);
			byte[] imageDest = ((DataBufferByte) r.getDataBuffer()).getData();
			System.arraycopy(pixelByteData, 0, imageDest, 0, (width * height));

			bi = new BufferedImage(cm, r, false, null);
		}
		else
		{
			WritableRaster r = cm.createCompatibleWritableRaster(width, height);
			int[] imageDest = ((DataBufferInt) r.getDataBuffer()).getData();
			System.arraycopy(pixelIntData, 0, imageDest, 0, (width * height));
			bi = new BufferedImage(cm, r, true, null);
		}
		return bi;
	}

	/**
	 * Grabs one pixel with forceRGB set, so the result is a default ARGB int such as 0xFFFF0000
	 * for opaque red. If the grab fails, pixelData stays null and the final read throws
	 * NullPointerException.
	 */
	public static int getPixelRGB(Image I1, int x, int y)
	{
		int[] pixelData = null;
		try
		{
			// use the pixel grabber class to store the pixels in an array
			PixelGrabber grabber = new PixelGrabber(I1, x, y, 1, 1, true);
			// get pixels as a int array
			if (grabber.grabPixels() == true)
			{
				if (grabber.getPixels() instanceof int[])
				{
					pixelData = (int[]) grabber.getPixels();
				}
				else
				{
					System.out
							.println("This image has byte[] pixels not int[] pixels.");
				}
			}
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		return pixelData[0];
	}

	/**
	 * The colour model reported by a full grab, or null if the grab fails or is interrupted.
	 */
	public static ColorModel getColorModel(Image I)
	{
		ColorModel cm = null;
		try
		{
			// use the pixel grabber class to specify the pixels required
			PixelGrabber grabber = new PixelGrabber(I, 0, 0, -1, -1, false);
			if (grabber.grabPixels())
				{cm = grabber.getColorModel();
				}
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		return cm;
	}

	/**
	 * Converts an image to [row][column][component] floats. Byte images give one 0..255 component,
	 * and 16-bit grey gives one component. Any other int image gives three: red, green and blue
	 * from bits 16-23, 8-15 and 0-7, with alpha dropped.
	 */
	public static float[][][] imageToFloatArray(Image inputImage)
	{
		int imgWidth = ImageProcessor.getWidth(inputImage);
		int imgHeight = ImageProcessor.getHeight(inputImage);
		float[][][] I_pix = (float[][][]) null;
		short[] I_pix_short = null;
		byte[] I_bpixels = null;
		int[] I_ipixels = null;

		if ((I_bpixels = getDataBytes(inputImage)) != null)
		{
			// convert one byte grayscale value into one float
			I_pix = new float[imgHeight][imgWidth][1];
			for (int r = 0; r < imgHeight; ++r)
			{
				int pix_rowoffset = r * imgWidth;
				for (int c = 0; c < imgWidth; ++c)
				{
					for (int b = 0; b < 1; ++b)
					{
						// Masking removes sign extension, so byte -1 becomes 255.
						I_pix[r][c][b] = ((short) I_bpixels[pix_rowoffset + c]) & 0xFF;
					}
				}
			}
		}
		else
		{
			// convert from 32bit int as packed RGB to 3 bytes stored
			// in floats.
			I_ipixels = getDataInts(inputImage);
			// use the image type to differentiate between 16 bit grayscale
			// (a short array) and 32bit rgb (with an int array)
			Raster imgRaster = toBufferedImage(inputImage).getData();
			DataBuffer imgDataBuffer = imgRaster.getDataBuffer();

			if (toBufferedImage(inputImage).getType() == BufferedImage.TYPE_USHORT_GRAY)
			{
				I_pix = new float[imgHeight][imgWidth][1];
				for (int r = 0; r < imgHeight; ++r)
				{
					int pix_rowoffset = r * imgWidth;
					for (int c = 0; c < imgWidth; ++c)
					{
						for (int b = 0; b < 1; ++b)
						{
							// The short cast makes values above 32767 negative: 40000 is stored as
							// -25536. render's 16-bit path and contrastImageWLWW undo this.
							short pixelVal = (short) ((imgDataBuffer.getElem(pix_rowoffset
									+ c)) & 0xFFFF);
							I_pix[r][c][b] = pixelVal;
						}
					}
				}
			}
			else
			{ // likely image of type: BufferedImage.TYPE_INT_RGB
				I_pix = new float[imgHeight][imgWidth][3];
				for (int r = 0; r < imgHeight; ++r)
				{
					int pix_rowoffset = r * imgWidth;
					for (int c = 0; c < imgWidth; ++c)
					{
						for (int b = 0; b < 3; ++b)
						{
							I_pix[r][c][b] = (I_ipixels[pix_rowoffset + c] >> 8 * (2 - b)) & 0xFF;
						}
					}
				}
			}
		}

		return I_pix;
	}

	/**
	 * Rounds to the nearest pixel and clamps to the array bounds. x = 2.5 picks column 3, and x =
	 * -0.7 rounds to -1 and clamps to 0.
	 */
	public static float[] nearestNeighborInterpolate(float[][][] image, float x,
			float y)
	{
		int width = image[0].length;
		int height = image.length;
		int components = image[0][0].length;

		// Use the nearest neighbor (point sampling) method
		int x0 = Math.round(x);
		if (x0 < 0)
			{x0 = 0;
			}
		if (x0 >= width)
			{x0 = width - 1;
			}

		int y0 = Math.round(y);
		if (y0 < 0)
			{y0 = 0;
			}
		if (y0 >= height)
			{y0 = height - 1;
			}

		float fxalpha_ybeta[] = new float[components];

		for (int comp = 0; comp < components; ++comp)
		{
			fxalpha_ybeta[comp] = image[y0][x0][comp];
		}

		return fxalpha_ybeta;
	}

	/**
	 * Blends the four surrounding pixels using the fractional parts alpha and beta. At x = 1.25, y
	 * = 2.5, column 1 weighs 0.75, column 2 weighs 0.25, and the two rows weigh 0.5 each. Points
	 * beyond the last column or row return zeros.
	 */
	public static float[] bilinearInterpolate(float[][][] image, float x, float y)
	{
		float alpha, beta;

		int width = image[0].length;
		int height = image.length;
		int components = image[0][0].length;

		// Use the bilinear method
		int x0 = (int) Math.floor(x);
		int y0 = (int) Math.floor(y);
		alpha = x - x0;
		beta = y - y0;

		float fxalpha_y0[] = new float[components];
		float fxalpha_y1[] = new float[components];
		float fxalpha_ybeta[] = new float[components];

		if ((x0 > width - 1) || (y0 > height - 1))
		{
			for (int i = 0; i < fxalpha_ybeta.length; ++i)
			{
				fxalpha_ybeta[i] = 0;
			}
			return fxalpha_ybeta;
		}

		int x1 = x0 + 1;
		int y1 = y0 + 1;

		// check if interpolated values would attempt to exceed
		// number of rows or columns in array
		if ((x0 == width - 1) || (y0 == height - 1))
		{
			for (int i = 0; i < fxalpha_ybeta.length; ++i)
			{
				if ((x0 == width - 1) && (y0 == height - 1))
				{
					fxalpha_ybeta[i] = 0;
				}
				else if (x0 == width - 1)
				{
					fxalpha_y0[i] = (1 - alpha) * image[y0][x0][i];
					fxalpha_y1[i] = (1 - alpha) * image[y1][x0][i];

					fxalpha_ybeta[i] = (1 - beta) * fxalpha_y0[i] + beta
							* fxalpha_y1[i];
				}
				else
				{ // y0 == height - 1
					fxalpha_y0[i] = (1 - alpha) * image[y0][x0][i] + alpha
							* image[y0][x1][i];

					fxalpha_ybeta[i] = (1 - beta) * fxalpha_y0[i];
				}
			}
			return fxalpha_ybeta;
		}

		if (x1 - x0 != 1 || y1 - y0 != 1)
		{
			System.out.println("bilinearInterpolate():ERROR!");
		}

		for (int comp = 0; comp < components; ++comp)
		{
			fxalpha_y0[comp] = (1 - alpha) * image[y0][x0][comp] + alpha
					* image[y0][x1][comp];
			fxalpha_y1[comp] = (1 - alpha) * image[y1][x0][comp] + alpha
					* image[y1][x1][comp];
			fxalpha_ybeta[comp] = (1 - beta) * fxalpha_y0[comp] + beta
					* fxalpha_y1[comp];
		}

		return fxalpha_ybeta;
	}

	/**
	 * Smallest value over every row, column and component; render uses it for autoscaling.
	 */
	static float minValue(float image[][][])
	{
		float minVal = java.lang.Float.MAX_VALUE;
		for (int r = 0; r < image.length; ++r)
		{
			for (int c = 0; c < image[0].length; ++c)
			{
				for (int comp = 0; comp < image[0][0].length; ++comp)
				{
					if (minVal > image[r][c][comp])
					{
						minVal = image[r][c][comp];
					}
				}
			}
		}
		return minVal;
	}

	static float maxValue(float image[][][])
	{
		float maxVal = java.lang.Float.MIN_VALUE;
		for (int r = 0; r < image.length; ++r)
		{
			for (int c = 0; c < image[0].length; ++c)
			{
				for (int comp = 0; comp < image[0][0].length; ++comp)
				{
					if (maxVal < image[r][c][comp])
					{
						maxVal = image[r][c][comp];
					}
				}
			}
		}
		return maxVal;
	}

	/**
	 * Single-plane overloads default to an 8-bit grey image without autoscaling.
	 */
	public static BufferedImage render(float image[][])
	{
		return render(image, false, BufferedImage.TYPE_BYTE_GRAY);
	}

	public static BufferedImage render(float image[][], int imageType)
	{
		return render(image, false, imageType);
	}

	public static BufferedImage render(float image[][], boolean autoscale)
	{
		return render(image, autoscale, BufferedImage.TYPE_BYTE_GRAY);
	}

	/**
	 * Wraps each value as a one-component pixel and passes it to the three-dimensional render.
	 */
	public static BufferedImage render(float image[][], boolean autoscale,
			int imageType)
	{
		float[][][] newImage = new float[image.length][image[0].length][1];
		for (int r = 0; r < image.length; ++r)
		{
			for (int c = 0; c < image[0].length; ++c)
			{
				newImage[r][c][0] = image[r][c];
			}
		}
		return render(newImage, autoscale, imageType);
	}

	public static BufferedImage render(float[][][] image)
	{
		return render(image, false);
	}

	/**
	 * An imageType of -1 lets the component count choose: one component gives grey bytes, and any
	 * other count gives packed RGB ints.
	 */
	public static BufferedImage render(float[][][] image, boolean autoscale)
	{
		return render(image, autoscale, -1);
	}

	public static BufferedImage render(float[][][] image, boolean autoscale,
			int imageType)
	{
		float imgScaleFactor = 1;
		float imgOffset = 0;

		if (autoscale)
		{
			float minVal = minValue(image);
			float maxVal = maxValue(image);
			final float MAX_PIXELVAL = 255;
			// Autoscale stretches the data range to 255 and shifts its minimum toward 0. Factors
			// between 0.75 and 1.25 are treated as 1, and offsets under 25.5 as 0. With min 10 and
			// max 210, the factor 1.275 is kept and the offset -10 is dropped.
			imgScaleFactor = MAX_PIXELVAL / (maxVal - minVal);

			imgOffset = -minVal;

			if ((imgScaleFactor < 1.25 && imgScaleFactor > .75))
				{imgScaleFactor = 1;
				}
			if (java.lang.Math.abs(imgOffset) < 25.5)
				{imgOffset = 0;
				}
			System.out.println("rendering image: scale = " + imgScaleFactor
					+ " offset = " + imgOffset);
		}

		int height = image.length;
		int width = image[0].length;
		int components = image[0][0].length;

		BufferedImage bImage = null;

		if ((imageType == -1 && components == 1)
				|| (imageType == BufferedImage.TYPE_BYTE_GRAY))
		{
			byte[] pixels = new byte[height * width];
			int offset = 0;

			for (int r = 0; r < height; ++r)
			{
				pixels[offset] = 0;
				for (int c = 0; c < width; ++c)
				{
					for (int comp = 0; comp < components; ++comp)
					{
						// With more than one component, each write replaces the previous one,
						// leaving the last component.
						pixels[offset] = (byte) ((int) (imgScaleFactor * (image[r][c][comp] + imgOffset)) & 0xFF);
					}
					++offset;
				}
			}
			bImage = new BufferedImage(width, height,
					BufferedImage.TYPE_BYTE_GRAY);
			WritableRaster r = (WritableRaster) bImage.getRaster();
			byte[] imageDest = ((DataBufferByte) r.getDataBuffer()).getData();
			System.arraycopy(pixels, 0, imageDest, 0, (width * height));
		}
		else if (imageType == BufferedImage.TYPE_USHORT_GRAY)
		{
			short[] pixels = new short[height * width];
			int offset = 0;

			for (int r = 0; r < height; ++r)
			{
				pixels[offset] = 0;
				for (int c = 0; c < width; ++c)
				{
					for (int comp = 0; comp < components; ++comp)
					{
						// The 16-bit mask undoes imageToFloatArray's sign: -25536 becomes 40000.
						pixels[offset] = (short) ((int) (imgScaleFactor * (image[r][c][comp] + imgOffset)) & 0xFFFF);
					}
					++offset;
				}
			}
			bImage = new BufferedImage(width, height,
					BufferedImage.TYPE_USHORT_GRAY);
			WritableRaster r = (WritableRaster) bImage.getRaster();
			short[] imageDest = ((DataBufferUShort) r.getDataBuffer())
					.getData();
			System.arraycopy(pixels, 0, imageDest, 0, (width * height));
		}
		else
		{

			int[] pixels = new int[height * width];
			int offset = 0;

			for (int r = 0; r < height; ++r)
			{
				pixels[offset] = 0;
				for (int c = 0; c < width; ++c)
				{
					for (int comp = 0; comp < components; ++comp)
					{
						// pack the components into one int, first component in the high byte
						pixels[offset] = pixels[offset] << 8
								| (((int) (imgScaleFactor * (image[r][c][comp] + imgOffset))) & 0xff);
					}
					++offset;
				}
			}
			bImage = new BufferedImage(width, height,
					BufferedImage.TYPE_INT_RGB);
			WritableRaster r = (WritableRaster) bImage.getRaster();

			int[] imageDest = ((DataBufferInt) r.getDataBuffer()).getData();
			System.arraycopy(pixels, 0, imageDest, 0, (width * height));
		}
		return bImage;
	}

	/**
	 * Returns hue in whole degrees, saturation in whole percent, and value as a whole percent of
	 * 255. (255, 128, 64) gives max 255, min 64 and delta 191, so saturation is 74, hue is
	 * (128-64)/191*60 = 20, and value is 100.
	 */
	public static float[] rgbToHsv(float r, float g, float b)
	{

		float tr;
		float tg;
		float tb;

		float max, min;

		final float MAX_PIXELVAL = 255;

		tr = r;
		tg = g;
		tb = b;

		if (tr > tg)
		{
			if (tr > tb)
			{
				max = tr; // r is largest
			}
			else
			{
				max = tb; // b is largest
			}
			if (tg < tb)
			{
				min = tg; // g is smallest
			}
			else
			{
				min = tb; // b is smallest
			}
		}
		else
		{
			if (tg > tb)
			{
				max = tg; // g is largest
			}
			else
			{
				max = tb; // b is largest
			}
			if (tr < tb)
			{
				min = tr; // r is smallest
			}
			else
			{
				min = tb; // b is smallest
			}
		}

		float tv = max; // this is the value

		float ts;
		float th;

		if (max != 0)
		{
			ts = (max - min) / max;
		}
		else
		{
			ts = 0;
		}

		if (ts == 0)
		{
			th = 0;
		}
		else
		{
			th = 0;
			float delta = max - min;

			// When channels tie for the maximum, red is tested first, then green.
			if (tr == max)
			{
				th = (tg - tb) / delta; // between yellow&magenta(vibrant red)
			}
			else if (tg == max)
			{
				th = 2 + (tb - tr) / delta; // between green&yellow(vibrant
											// green)
			}
			else if (tb == max)
			{
				th = 4 + (tr - tg) / delta; // between magenta&cyan(vibrant
											// blue)
			}
			th *= 60; // degrees

			if (th < 0)
			{
				th += 360;
			}
		}

		// Each result is truncated toward zero, so HSV to RGB round trips can drift by a few
		// units.
		th = (int) th;
		ts = (int) (ts * 100);
		tv = (int) ((tv * 100) / 255);

		if (th > 360)
			{th = 360;
			}
		if (th < 0)
			{th = 0;
			}

		if (ts > MAX_PIXELVAL)
			{ts = MAX_PIXELVAL;
			}
		if (ts < 0)
			{ts = 0;
			}

		if (tv > MAX_PIXELVAL)
			{tv = MAX_PIXELVAL;
			}
		if (tv < 0)
			{tv = 0;
			}

		float[] hsvVals = new float[]
			{ th, ts, tv };

		return hsvVals;

	}

	/**
	 * Takes hue in degrees and saturation and value in percent. The hue picks one of six 60-degree
	 * sectors. h = 20, s = 74, v = 100 fall in sector 0 with f = 1/3, p = 0.26 and t = 0.507,
	 * giving (255, 129, 66).
	 */
	public static float[] hsvToRgb(float h, float s, float v)
	{
		float tr = 0;
		float tg = 0;
		float tb = 0;

		float th = h;
		float ts = s / (float) 100.0;
		float tv = v / (float) 100.0;

		if (ts == 0)
		{
			// Zero saturation gives equal channels: v = 50 becomes 127 on all three.
			float f = (int) (tv * 255);
			tr = tg = tb = f;
		}
		else
		{
			if (th == 360)
				{th = 0;
				}
			th /= 60;

			float f = th - (int) th;

			float p = tv * (1 - ts);
			float q = tv * (1 - ts * f);
			float t = tv * (1 - ts * (1 - f));

			// A hue that lands outside sectors 0..5, such as a negative one, matches no case and
			// leaves all three channels at 0.
			switch ((int) th)
			{
				case 0:
					tr = (int) (tv * 255);
					tg = (int) (t * 255);
					tb = (int) (p * 255);
					break;
				case 1:
					tr = (int) (q * 255);
					tg = (int) (tv * 255);
					tb = (int) (p * 255);
					break;
				case 2:
					tr = (int) (p * 255);
					tg = (int) (tv * 255);
					tb = (int) (t * 255);
					break;
				case 3:
					tr = (int) (p * 255);
					tg = (int) (q * 255);
					tb = (int) (tv * 255);
					break;
				case 4:
					tr = (int) (t * 255);
					tg = (int) (p * 255);
					tb = (int) (tv * 255);
					break;
				case 5:
					tr = (int) (tv * 255);
					tg = (int) (p * 255);
					tb = (int) (q * 255);
					break;
			}
		}

		final float MAX_PIXELVAL = 255;

		if (tr > MAX_PIXELVAL)
			{tr = MAX_PIXELVAL;
			}
		if (tr < 0)
			{tr = 0;
			}

		if (tg > MAX_PIXELVAL)
			{tg = MAX_PIXELVAL;
			}
		if (tg < 0)
			{tg = 0;
			}

		if (tb > MAX_PIXELVAL)
			{tb = MAX_PIXELVAL;
			}
		if (tb < 0)
			{tb = 0;
			}

		float[] rgbVals = new float[]
			{ tr, tg, tb };

		return rgbVals;
	}

	/**
	 * Scales the HSV value of each RGB pixel, or the raw value of a one-component pixel. Values
	 * above 100 percent clamp each channel at 255 on the way back. The result goes through
	 * render's default type choice, so a 16-bit grey input comes out as 8-bit grey.
	 */
	public static BufferedImage brightenImage(float brightnessScale,
			Image sourceImage)
	{
		int xpos, ypos, comp;

		int imgWidth = getWidth(sourceImage);
		int imgHeight = getHeight(sourceImage);
		float[][][] srcImagePixels = imageToFloatArray(sourceImage);
		int numComponents = srcImagePixels[0][0].length;

		float[][][] dstImagePixels = new float[imgHeight][imgWidth][numComponents];

		System.out.println("brightnessScale = " + brightnessScale);

		for (ypos = 0; ypos < imgHeight; ++ypos)
		{
			for (xpos = 0; xpos < imgWidth; ++xpos)
			{
				float[] rgbVals = srcImagePixels[ypos][xpos];

				if (numComponents == 3)
				{
					float[] hsvVals = ImageProcessor.rgbToHsv(rgbVals[0],
							rgbVals[1], rgbVals[2]);

					// Scaling a value of 80 by 2 gives 160 percent, and hsvToRgb then clamps any
					// channel above 255.
					hsvVals[2] = brightnessScale * hsvVals[2];

					float[] new_rgbVals = ImageProcessor.hsvToRgb(hsvVals[0],
							hsvVals[1], hsvVals[2]);

					for (comp = 0; comp < rgbVals.length; comp++)
					{
						dstImagePixels[ypos][xpos][comp] = new_rgbVals[comp];
					}
				}
				else
				{
					// One-component values are scaled without a limit, and render's byte path
					// keeps only the low 8 bits: 200 * 1.5 = 300 becomes 44.
					dstImagePixels[ypos][xpos][0] = brightnessScale
							* rgbVals[0];
				}
			}
		}
		return render(dstImagePixels);
	}

	public static BufferedImage scaleImage(Image sourceImage, double scale,
			Component parent)
	{
		int imgWidth = getWidth(sourceImage);
		int imgHeight = getHeight(sourceImage);

		// Sizes are truncated, so 0.5 * 301 gives 150.
		int w = (int) (scale * imgWidth);
		int h = (int) (scale * imgHeight);

		int type = toBufferedImage(sourceImage).getType();
		BufferedImage dest = new BufferedImage(w, h, type);

		Graphics2D g2 = dest.createGraphics();
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
				RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		AffineTransform at = AffineTransform.getScaleInstance(scale, scale);
		// Draws the source through a scaling transform with bicubic interpolation; parent is
		// passed as the image observer.
		g2.drawImage(sourceImage, at, parent);

		g2.dispose();

		return dest;
	}
	
	public static BufferedImage scaleImage(float pctx, float pcty, Image sourceImage,
			Component parent)
	{
		int imgWidth = getWidth(sourceImage);
		int imgHeight = getHeight(sourceImage);

		int w = (int) (pctx * imgWidth);
		int h = (int) (pcty * imgHeight);

		// BufferedImage cannot be constructed with TYPE_CUSTOM, so such sources get an ARGB
		// destination.
		int type = toBufferedImage(sourceImage).getType();
		if (type == BufferedImage.TYPE_CUSTOM){
			type = BufferedImage.TYPE_INT_ARGB;
		}
		BufferedImage dest = new BufferedImage(w, h, type);

		Graphics2D g2 = dest.createGraphics();
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
				RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		AffineTransform at = AffineTransform.getScaleInstance(pctx, pcty);
		g2.drawImage(sourceImage, at, parent);

		g2.dispose();

		return dest;
	}

	/**
	 * Applies a linear contrast map. RGB pixels use (v + offset) * slope, and one-component pixels
	 * use (v - offset) * slope. With offset 20 and slope 1.5, 100 becomes 180 in colour but 120 in
	 * grey. The output keeps the source's image type.
	 */
	public static BufferedImage contrastImage(float offset, float slope,
			Image sourceImage)
	{
		int xpos, ypos, comp;

		int imgWidth = getWidth(sourceImage);
		int imgHeight = getHeight(sourceImage);
		float[][][] srcImagePixels = imageToFloatArray(sourceImage);

		int numComponents = srcImagePixels[0][0].length;

		float[][][] dstImagePixels = new float[imgHeight][imgWidth][numComponents];

		for (ypos = 0; ypos < imgHeight; ++ypos)
		{
			for (xpos = 0; xpos < imgWidth; ++xpos)
			{
				float[] rgbVals = srcImagePixels[ypos][xpos];

				if (numComponents == 3)
				{
					// rgbVals is the row array from srcImagePixels, so it is updated in place
					// before being copied.
					rgbVals[0] = (rgbVals[0] + offset) * slope;
					rgbVals[1] = (rgbVals[1] + offset) * slope;
					rgbVals[2] = (rgbVals[2] + offset) * slope;

					for (comp = 0; comp < rgbVals.length; comp++)
					{
						dstImagePixels[ypos][xpos][comp] = rgbVals[comp];
					}
				}
				else
				{
					dstImagePixels[ypos][xpos][0] = (rgbVals[0] - offset)
							* slope;
				}
			}
		}
		BufferedImage bi = toBufferedImage(sourceImage);

		return render(dstImagePixels, false, bi.getType());
	}
	
	/**
	 * Applies window level and window width to 16-bit grey images; other types are re-rendered
	 * unchanged in their own type. Each stored value is mapped back to the data range [min, max],
	 * clamped to level ± width/2, and stretched over 0..65535.
	 */
	public static BufferedImage contrastImageWLWW(int windowLevel, int windowWidth, Image sourceImage, int min, int max){
		
		int xpos, ypos;
		
		int imgWidth = getWidth(sourceImage);
		int imgHeight = getHeight(sourceImage);
		float[][][] srcImagePixels = imageToFloatArray(sourceImage);
		
		int numComponents = srcImagePixels[0][0].length;
		
		float[][][] dstImagePixels = new float[imgHeight][imgWidth][numComponents];
		
		
		BufferedImage bi = toBufferedImage(sourceImage);
		if (bi.getType() == BufferedImage.TYPE_USHORT_GRAY){
			int maxIntensity = 65535;

			// width/2 uses integer division, so a width of 401 gives a window of level ± 200.
			float minVals = windowLevel - (windowWidth/2);
			float maxVals = windowLevel + (windowWidth/2);

			for (ypos = 0; ypos < imgHeight; ++ypos)
			{
				for (xpos = 0; xpos < imgWidth; ++xpos)
				{
					float[] rgbVals = srcImagePixels[ypos][xpos];

					short shortval = (short) rgbVals[0];
					float floatval;
					if(shortval < 0){
						floatval = shortval + maxIntensity;
					}else{
						floatval = shortval;
					}

					//rescale image to original range and do windowing
					float scale =  maxIntensity / (float)(max - min );
					floatval = (floatval / scale) + min;

					float DICOMintensity = 0;
					if (floatval < minVals) 
						DICOMintensity = minVals;
					else if (floatval > maxVals)
						DICOMintensity = maxVals;
					else
						DICOMintensity = floatval;


					//rescale into range for 0 .. 65535
					float newscale = ( maxIntensity / (maxVals - minVals) );
					// With level 1000 and width 400 the window is 800..1200, so 2048 clamps to
					// 1200 and stretches to (1200-800) * 163.84 = 65535.
					int intVals =  (int) (((DICOMintensity - minVals) * newscale));
					
					dstImagePixels[ypos][xpos][0] = intVals ;

					// Values above 32768 are moved into the negative short range, so 65535 becomes
					// -1, which the mask in render's 16-bit branch turns back into 65535.
					if ( dstImagePixels[ypos][xpos][0]  > ((maxIntensity + 1)/2))
					{
						 dstImagePixels[ypos][xpos][0] -= (maxIntensity+1);
					}
				}
			}
		}
		else if (bi.getType() == BufferedImage.TYPE_CUSTOM){
			dstImagePixels = srcImagePixels;
			System.out.println("Custom type image!");
		}
		else{
			dstImagePixels = srcImagePixels;
			System.out.println("Change Image contrast with window Level and window width only implement on 16bit gray image not on other type yet.");
		}
		return render(dstImagePixels, false, bi.getType());
	}

	/**
	 * Builds a six-vertex network, runs Edmonds-Karp on it and repeats BiSegmentImageFromMaxFlow's
	 * saturated-edge grouping, keying the sets by vertex name. The sets are never printed; only
	 * "done!" is written.
	 */
	public static void main(String[] args)
	{
		int numNodes = 6;
		FlowNetwork currentFlow = new FlowNetwork(numNodes);

		// Set up Flow Network

		Vertex s = new Vertex("S");
		Vertex t = new Vertex("T");
		Vertex v1 = new Vertex("V1");
		Vertex v2 = new Vertex("V2");
		Vertex v3 = new Vertex("V3");
		Vertex v4 = new Vertex("V4");
		currentFlow.addVertex(s);
		currentFlow.addVertex(v1);
		currentFlow.addVertex(v2);
		currentFlow.addVertex(v3);
		currentFlow.addVertex(v4);
		currentFlow.addVertex(t);

		// Pixel-style links between the middle vertices, with the same exp(-d^2) form used for
		// image neighbours at d = 1.
		currentFlow.addEdge(v1, v2, Math.exp(-1), 0);
		currentFlow.addEdge(v1, v3, Math.exp(-1), 0);
		currentFlow.addEdge(v3, v4, 1, 0);
		currentFlow.addEdge(v2, v4, 1, 0);

		currentFlow.addEdge(s, v1, 2, 0);
		currentFlow.addEdge(s, v2, 10, 0);
		currentFlow.addEdge(s, v3, 10, 0);
		currentFlow.addEdge(s, v4, 10, 0);

		currentFlow.addEdge(v4, t, 2, 0);
		currentFlow.addEdge(v3, t, 2, 0);
		currentFlow.addEdge(v2, t, 2, 0);
		currentFlow.addEdge(v1, t, 10, 0);

		EdmondsKarp mymethord = new EdmondsKarp();
		mymethord.computeMaxFlow(currentFlow, s, t);

		HashMap minCutEdges = new HashMap();
		HashMap minCutNodesStart = new HashMap();
		HashMap minCutNodesEnd = new HashMap();

		// Find the edges in the residual graph could be MinCutSet
		int edgeIndex = 0;
		for (Iterator vertexIter = currentFlow.vertexIterator(); vertexIter
				.hasNext();) {
			final Vertex startNode = (Vertex) vertexIter.next();
			// false selects the edges outgoing from startNode (true would be ingoing)
			FlowNetworkEdgeIterator edgeIter = currentFlow
					.flowNetworkEdgeIterator(startNode, false);
			while (edgeIter.hasNext()) {
				edgeIter.next();
				FlowNetworkEdge innerEdge = (FlowNetworkEdge) (edgeIter
						.getEdge());
				final double edgeCap = innerEdge.capacity;
				final double netFlow = innerEdge.netFlow;
				final Vertex endNode = innerEdge.vertex;
				if (edgeCap == netFlow && edgeCap != 0) {
					minCutEdges.put(edgeIndex, innerEdge);
					minCutNodesStart.put(edgeIndex, startNode);
					minCutNodesEnd.put(edgeIndex, endNode);
					edgeIndex++;
				}
			}

		}

		// test connection to SegmentA and SegmentB
		HashMap NodesSetA = new HashMap();
		HashMap NodesSetB = new HashMap();
		for (Iterator vertexIter1 = currentFlow.vertexIterator(); vertexIter1
				.hasNext();) {
			Vertex eachNode = (Vertex) vertexIter1.next();
			for (int i = 0; i < minCutEdges.size(); i++) {
				Vertex startNode = (Vertex) minCutNodesStart.get(i);
				Vertex endNode = (Vertex) minCutNodesEnd.get(i);
				boolean isConnectA = ifConnect(startNode, eachNode, currentFlow);
				boolean isConnectB = ifConnect(endNode, eachNode, currentFlow);
				boolean isNotInMinCutEdgesA = ifInMinCutEdges(eachNode,
						minCutNodesStart); // add Nodes set base on minCutEdges
				boolean isNotInMinCutEdgesB = ifInMinCutEdges(eachNode,
						minCutNodesEnd); // add Nodes set base on minCutEdges
				if (((eachNode == startNode || isConnectA)
						&& eachNode != endNode && isNotInMinCutEdgesB)) {
					NodesSetA.put(eachNode.getName(), eachNode);
					break;
				} else {
					if (((eachNode == endNode || isConnectB)
							&& eachNode != startNode && isNotInMinCutEdgesA)) {
						NodesSetB.put(eachNode.getName(), eachNode);
						break;
					}
				}

			}

		}

		System.out.println("done!");

	}
	
	// true if NodeB is reached by an edge outgoing from NodeA
		private static boolean ifConnect(Vertex NodeA, Vertex NodeB,
				FlowNetwork current){
			// The Vertex returned by the iterator is compared by identity (==), so NodeB must be
			// the same object, not an equal one.
			boolean connect=false;
		FlowNetworkEdgeIterator edgeIter = current.flowNetworkEdgeIterator(NodeA, false);
			while (edgeIter.hasNext()) {
					Vertex otherNode = (Vertex) edgeIter.next();
					if (NodeB == otherNode){
						connect=true;
						break;
					}else
					{connect=false;
					}
				}
			return connect;
		}
		
		/**
		 * Returns NodeA and those of its direct out-neighbours whose edge carries positive net
		 * flow, keyed by vertex index.
		 */
		private static HashMap NodesreachBy(Vertex NodeA, FlowNetwork current){
			HashMap NodesSetA = new HashMap();
			NodesSetA.put(NodeA.getIndex(), NodeA);
		FlowNetworkEdgeIterator edgeIter = current.flowNetworkEdgeIterator(NodeA, false);	
			while (edgeIter.hasNext()) {
					Vertex otherNode = (Vertex) edgeIter.next();
				
					if ((edgeIter.getNetFlow()>0.0 ) && !( NodesSetA.containsValue(otherNode))) {
						NodesSetA.put(otherNode.getIndex(), otherNode);
						NodeA=otherNode;
					}
				}
			return NodesSetA;
		}
		
		/**
		 * Returns true when Node is absent. It looks up keys 0..size-1, which relies on the dense
		 * keys that the saturated-edge loops assign.
		 */
		private static boolean ifInMinCutEdges(Vertex Node, HashMap NodesSet){
			boolean notIn = true;
				for (int i = 0; i < NodesSet.size(); i++) {
					Vertex minCutNode = (Vertex) NodesSet.get(i);
					if (Node == minCutNode){
						notIn=false;
						break;
					}
				}
			return notIn;
		}
		
    /**
     * ConvolveOp with EDGE_NO_OP copies the border band, kernel radius wide, from the source
     * unchanged.
     */
    public static BufferedImage imageGaussianFilter(BufferedImage bi, int ksize, int sigma) {
        Kernel kernel = gaussianKernel(ksize, sigma);       
        ConvolveOp cvop = new ConvolveOp(kernel, ConvolveOp.EDGE_NO_OP, null);
        BufferedImage ri = cvop.filter(bi, null);
        return ri;
    }

    /**
     * Builds a normalized ksize x ksize Gaussian. For odd sizes the samples are centred: ksize 3
     * samples at -1, 0 and 1. For even sizes they sit half a pixel apart: ksize 4 samples at -1.5,
     * -0.5, 0.5 and 1.5, which keeps the kernel symmetric.
     */
    public static Kernel gaussianKernel(int ksize, int sigma) {
        // for an even ksize the samples are shifted by half a pixel
        int MODE = ksize % 2;
        double ADD = 0.5 * (1 - MODE);
        // Dividing by the total afterwards makes the weights sum to 1, so this constant cancels
        // out and only the shape depends on sigma.
        double NORMAL_CONSTANT = 1 / Math.sqrt (2*Math.PI) / sigma;
        int counts = 0;       
        int radius = (int) Math.floor(ksize / 2);       
        float sum = 0.0f;
        float[] kdata = new float[ksize * ksize];
        for (int y = -radius; y < radius + MODE; y++) {
            for (int x = -radius; x < radius + MODE; x++) {
                kdata[counts] = (float) (NORMAL_CONSTANT * Math.exp (-(Math.pow (x + ADD, 2) + Math.pow (y + ADD, 2)) / (2 * Math.pow (sigma, 2))));
                sum += kdata[counts];
                counts++;
            }
        }
        //normalize to 1
        for (int i = 0; i < kdata.length; i++) {kdata[i] /= sum;}
        Kernel kernel = new Kernel(ksize, ksize, kdata);
        return kernel;
    }
    
	public static BufferedImage imageResize(BufferedImage bi, double scale) {
        AffineTransform at = new AffineTransform();
        at.setToScale(scale, scale);
        // Null rendering hints give nearest-neighbour sampling; filter sizes the destination from
        // the scaled bounds.
        AffineTransformOp atop = new AffineTransformOp(at, null);
        BufferedImage ri = atop.filter(bi, null);
        return ri;
    }
	
    /**
     * Copies band 0 of each pixel into a new image of type 10, TYPE_BYTE_GRAY; the other bands are
     * not blended in. The sample array is sized for a buffer holding three elements per pixel.
     */
    public static BufferedImage rgb2Gray(BufferedImage bi) {
        DataBuffer db = bi.getData().getDataBuffer();
        SampleModel sm = bi.getData().getSampleModel();
        int wsize = bi.getWidth();
        int hsize = bi.getHeight();
        int[] rdata = new int[db.getSize() / 3];
        sm.getSamples(0, 0, wsize, hsize, 0, rdata, db);
        BufferedImage ri = new BufferedImage(wsize, hsize, 10);
        ri.getRaster().setPixels(0, 0, wsize, hsize, rdata);
        return ri;
    }
    
    // Compute Gradients and Angles from a Grayscale Image
    public static ArrayList<DataBufferFloat> imageGradient(BufferedImage bi) {
        // Pads by one zero pixel on each side so that every original pixel has a full 3x3
        // neighbourhood.
        bi = zeroEdge(bi, 3);
        DataBuffer db = bi.getData().getDataBuffer();
        SampleModel sm = bi.getData().getSampleModel();
        int wsize = bi.getWidth();
        int hsize = bi.getHeight();
        int size = (wsize - 2) * (hsize - 2);       
        float[] gadata = new float[size];
        float[] gtdata = new float[size];
        // Sobel masks divided by 8. A vertical step from 0 on the left to 80 on the right gives
        // sumx = 40 and sumy = 0, so the magnitude is 40 at angle 0.
        float[] kdatax = new float[] {-0.125f, 0, 0.125f, -0.25f, 0, 0.25f, -0.125f, 0, 0.125f};  // Gradient Mask in x direction
        float[] kdatay = new float[] {-0.125f, -0.25f, -0.125f, 0, 0, 0, 0.125f, 0.25f, 0.125f};  // Gradient Mask in y direction
        int counts = 0;
        int[] bidata = new int[9];
        for (int j = 1; j < hsize - 1; j++) {
            for (int i = 1; i < wsize - 1; i++) {
                float sumx = 0;
                float sumy = 0;
                sm.getPixels(i - 1, j - 1, 3, 3, bidata, db);
                for (int k = 0; k < 9; k++) {
                    sumx += kdatax[k] * bidata[k];
                    sumy += kdatay[k] * bidata[k];
                }
                gadata[counts] = (float) Math.sqrt (sumx * sumx + sumy * sumy);
                double theta = Math.atan2 (sumy, sumx);
                // atan2 returns -PI..PI; adding 2*PI to negative angles maps them into [0, 2*PI).
                if (theta < 0) {
                    gtdata[counts] = (float) (theta + 2 * Math.PI);
                } else {
                    gtdata[counts] = (float) theta; 
                }
                counts++;
            }
        }
        // Returns magnitude first and angle second, each with one float per original pixel in
        // row-major order.
        DataBufferFloat gadb = new DataBufferFloat(gadata, gadata.length);
        DataBufferFloat gtdb = new DataBufferFloat(gtdata, gtdata.length);
        ArrayList<DataBufferFloat> gdb = new ArrayList<DataBufferFloat>();
        gdb.add(gadb);
        gdb.add(gtdb);
        return gdb;
    }
    
    /**
     * Slides the kernel over a zero-padded copy of the image and returns the sums row by row, one
     * per original pixel. Kernel entry k multiplies window sample k directly, without flipping, so
     * an asymmetric kernel acts as a correlation.
     */
    public static DataBufferFloat imageConvolution(BufferedImage bi, Kernel kernel) {
        float[] kdata = new float[kernel.getWidth() * kernel.getHeight()];
        kernel.getKernelData(kdata);
        int ksize = kernel.getWidth();
        int offset = (ksize - 1) / 2;
        bi = zeroEdge(bi, ksize);
        DataBuffer db = bi.getData().getDataBuffer();
        SampleModel sm = bi.getData().getSampleModel();
        int wsize = bi.getWidth();
        int hsize = bi.getHeight();
        int risize = (wsize - offset) * (hsize - offset);
        int counts = 0;       
        int[] bidata = new int[kdata.length];
        float[] ridata = new float[risize];
        for (int j = offset; j < hsize - offset; j++) {
            for (int i = offset; i < wsize - offset; i++) {
                float sum = 0;
                sm.getPixels(i - offset, j - offset, ksize, ksize, bidata, db);
                for (int k = 0; k < kdata.length; k++) {
                    sum += kdata[k] * bidata[k];
                }
                ridata[counts] = sum;
                counts++;
            }
        }   
        DataBufferFloat ridb = new DataBufferFloat(ridata, ridata.length);
        return ridb;
    }
    
    public static BufferedImage zeroEdge(BufferedImage bi, int ksize) {
        Raster r = bi.getData();
        int wsize = bi.getWidth();
        int hsize = bi.getHeight();
        int offset = (ksize - 1) / 2;
        // Type 10 is TYPE_BYTE_GRAY, and new images start at zero, so the border is black. ksize 3
        // pads by 1 pixel and ksize 5 by 2.
        BufferedImage ri = new BufferedImage(wsize + 2 * offset, hsize + 2 * offset, 10);
        ri.getRaster().setRect(offset, offset, r);
        return ri;
    }
    
    /**
     * Computes one 128-float descriptor per complete 16x16 tile. The gradient magnitudes are
     * weighted by a 16x16 Gaussian with sigma 3, and angles are taken relative to the tile's
     * dominant direction. Each 4x4 cell of the tile then gets an 8-bin histogram, and the vector
     * is normalized to unit length. Partial tiles at the right and bottom are skipped, so a 70x50
     * image yields 4 x 3 = 12 descriptors, ordered column by column.
     */
    public static ArrayList<float[]> imageDescriptors(BufferedImage bi) {
        SampleModel sm = bi.getData().getSampleModel();
        ArrayList<DataBufferFloat> gdb = imageGradient(bi);
        DataBufferFloat gadb = gdb.get(0);
        DataBufferFloat gtdb = gdb.get(1);
        int wsize = bi.getWidth();
        int hsize = bi.getHeight();
        final int RSIZE = 16;
        int xsize = wsize / RSIZE;
        int ysize = hsize / RSIZE;
        Kernel kernel = gaussianKernel(RSIZE, 3);
        ArrayList<float[]> descriptors = new ArrayList<float[]>();
        float[] gadata = new float[256];
        float[] gtdata = new float[256];
        for (int i = 1; i <= xsize; i++) {
            for (int j = 1; j <= ysize; j++) {
                // For a single-band input, the image's own sample model addresses the per-pixel
                // gradient buffers by (x, y), so it can read each 16x16 block out of them.
                sm.getPixels((i - 1) * RSIZE, (j - 1) * RSIZE, 16, 16, gadata, gadb);
                float[] wadata = weightAmplitude(gadata, kernel);
                sm.getPixels((i - 1) * RSIZE, (j - 1) * RSIZE, 16, 16, gtdata, gtdb);
                int da = dominantAngle(wadata, gtdata);
                float[] sadata = shiftAngle(gtdata, da);              
                DataBufferFloat rwadb = new DataBufferFloat(wadata, wadata.length);
                DataBufferFloat rsadb = new DataBufferFloat(sadata, sadata.length);
                // Type 4 is DataBuffer.TYPE_FLOAT; this single-band 16x16 model slices the
                // weighted tile into 4x4 cells.
                SampleModel rsm = new BandedSampleModel(4, 16, 16, 1);
                int counts = 0;
                float[] descriptor = new float[128];
                for (int l = 1; l <= 4; l++) {
                    for (int k = 1; k <= 4; k++) {
                        float[] rwadata = new float[16];
                        rsm.getSamples((k - 1) * 4, (l - 1) * 4, 4, 4, 0, rwadata, rwadb);
                        float[] rsadata = new float[16];
                        rsm.getSamples((k - 1) * 4, (l - 1) * 4, 4, 4, 0, rsadata, rsadb);
                        float[] rwahist = amplitudeHistogram(rwadata, rsadata);
                        for (int m = 0; m < 8; m++) {
                            // Cells run row by row, k across and l down, and each cell fills the
                            // next 8 slots, so cell (k, l) starts at ((l-1)*4 + (k-1))*8.
                            descriptor[m + counts * 8] = rwahist[m];
                        }
                        counts++;
                    }
                }
                descriptor = normalizeVector(descriptor);
                descriptors.add(descriptor);              
            }
        }
        return descriptors;
    }
    
    /**
     * Multiplies element by element, so data must not be longer than the kernel; a 16x16 kernel
     * gives 256 weights.
     */
    public static float[] weightAmplitude(float[] data, Kernel kernel) {
        float[] kdata = new float[kernel.getWidth() * kernel.getHeight()];
        kernel.getKernelData(kdata);
        float[] wdata = new float[data.length];
        for (int i = 0; i < data.length; i++) {
            wdata[i] = data[i] * kdata[i];
        }
        return wdata;
    }
    
    /**
     * Builds a 36-bin histogram of 10-degree bins weighted by magnitude and returns the heaviest
     * bin's start in degrees. 1.0 radian is 57.3 degrees, which rounds to bin 6 (60 degrees); 355
     * degrees rounds to 36 and wraps to bin 0.
     */
    public static int dominantAngle(float[] gadata, float[] gtdata) {
        float[] gahist = new float[36];
        for (int i = 0; i < gtdata.length; i++) {
            int index = Math.round ((float) (180 * gtdata[i] / Math.PI / 10));
            if (index == 36) {
                index = 0;
            }
            gahist[index] += gadata[i];
        }
        int da = 10 * maxIndex(gahist);
        return da;
    }
    
    /**
     * Sorts the cell's relative angles into eight 45-degree bins by rounding. 100 degrees goes to
     * bin 2, and 350 degrees rounds to 8 and wraps to 0.
     */
    public static float[] amplitudeHistogram(float[] rwadata, float[] rsadata) {
        float[] rwahist = new float[8];
        for (int i = 0; i < rsadata.length; i++) {
            int index = Math.round (rsadata[i] / 45);
            if (index == 8) {
                index = 0;
            }
            rwahist[index] += rwadata[i];
        }
        return rwahist;
    }
    
    /**
     * Scales to unit Euclidean length; an all-zero vector divides 0 by 0 and every entry becomes
     * NaN.
     */
    public static float[] normalizeVector(float[] vector) {
        double sum = 0;
        float[] rv = new float[vector.length];
        for (int i = 0; i < vector.length; i++) {
            sum += Math.pow (vector[i], 2);
        }
        for (int i = 0; i < vector.length; i++) {
            rv[i] = (float) (vector[i] / Math.sqrt (sum));
        }
        return rv;
    }
    
    /**
     * Subtracts the dominant angle modulo 360 and converts the result to degrees. With da = 60, an
     * angle of 0.5 rad (28.6 degrees) becomes 328.6, and 2.0 rad (114.6 degrees) becomes 54.6.
     */
    public static float[] shiftAngle(float[] gtdata, int da) {
        double dt = Math.PI * da / 180;
        float[] sadata = new float[gtdata.length];
        for (int i = 0; i < gtdata.length; i++) {
            if (gtdata[i] < dt) {
                sadata[i] = (float) ((gtdata[i] + (float) (2 * Math.PI - dt)) * 180 / Math.PI);
            } else {
                sadata[i] = (float) ((gtdata[i] - dt) * 180 / Math.PI);
            }
        }
        return sadata;
    }
	
    /**
     * Returns the first index holding the largest value, so ties go to the lower index; an empty
     * array returns 0.
     */
    public static int maxIndex(float[] data) {
        int index = 0;
        for(int i = 1; i < data.length; i++) {
            if(data[i] > data[index]) {
                index = i;
            }
        }
        return index;
    }
    /**
     * Returns the first index holding the smallest value, with the same tie and empty-array rules
     * as maxIndex.
     */
    public static int minIndex(float[] data) {
        int index = 0;
        for(int i = 1; i < data.length; i++) {
            if(data[i] < data[index]) {
                index = i;
            }
        }
        return index;
    }

}
