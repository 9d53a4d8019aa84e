/*
 * Represents one region of a graph segmentation as a digraph of member nodes, where each member
 * node's contents point back at the component that holds it. merge joins another component into
 * this one along the edges that connect the two. MinimumInternalDifference gives a threshold built
 * from each component's largest tree edge plus a size term. The index labels the component in
 * toString.
 */
package graph;

import java.util.ArrayList;
import java.util.Iterator;

public class ComponentGraph
{
	int index;
	int avgColor;
	/**
	 * Holds the member nodes and internal edges; merge only ever adds to it.
	 */
	public SortedMapDigraph digraph = null;
	
	public ComponentGraph(int index)
	{
		digraph = new SortedMapDigraph();
		this.index = index;
	}
	
	// Moves the nodes and edges of "takeMyElements" into this component and takes over
	// the edges of edgeList that join the two; returns the number of edges taken over.
	public int merge(ComponentGraph takeMyElements, ArrayList edgeList, boolean mergeHappens)
	{
		int mergedEdges = 0;
		Iterator edgeIterator = edgeList.iterator();
		
		// This scan must run before the node loop below, because it recognises a joining edge by
		// the components stored in its end nodes, and that loop rewrites those contents to this.
		while(edgeIterator.hasNext())
		{
			DefaultGraphEdge currentEdge = (DefaultGraphEdge)edgeIterator.next();
			GraphNode[] edgeNodes = (GraphNode[])currentEdge.getGraphNodes();
			ComponentGraph component1 = (ComponentGraph)((DefaultGraphNode)edgeNodes[0]).getContents();
			ComponentGraph component2 = (ComponentGraph)((DefaultGraphNode)edgeNodes[1]).getContents();
			
			if((component1 == this && component2 == takeMyElements) || (component2 == this && component1 == takeMyElements))
			{
				digraph.addEdge(currentEdge);
				// Removing through the iterator deletes the edge from the caller's list as well,
				// so no later merge can take it over a second time.
				edgeIterator.remove();
				mergedEdges++;
				mergeHappens = true;
			}
			else
			{
				mergeHappens = false;
			}
			
		}
		
		// Insert nodes and edges from takeMyElements into this Component
		Iterator nodeIter = takeMyElements.digraph.getNodes().iterator();
		while(nodeIter.hasNext())
		{
			DefaultGraphNode mergedNode = (DefaultGraphNode)nodeIter.next();
			mergedNode.setContents(this);
			digraph.addNode(mergedNode);
		}
		
		Iterator nodeIter1 = takeMyElements.digraph.getEdges().iterator();
		while(nodeIter1.hasNext())
		{
			digraph.addEdge((GraphEdge)nodeIter1.next());
		}
		
		return mergedEdges;
		
		
	}
	
	/**
	 * Returns min(intC1 + parameter/size1, intC2 + parameter/size2), where intC is the longest
	 * edge of the component's tree. Example: parameter 300, node1 with 4 nodes and longest edge 10
	 * gives 10 + 75 = 85; node2 with one node gives 0 + 300 = 300; the result is 85.
	 */
	public static float MinimumInternalDifference(ComponentGraph node1, ComponentGraph node2, float parameter, SortedMapDigraph minTree1, SortedMapDigraph minTree2)
	{
		float intC1 = 0.0f;
		float intC2 = 0.0f;
		
		// A single-node component has no internal edge, so its intC stays 0 and only the size term
		// counts.
		if(node1.digraph.size() > 1)
		{
			ArrayList<GraphEdge> edgesInComponent1List = new ArrayList<GraphEdge>(minTree1.getEdges()); 
			
			// The last edge from getEdges is taken as the longest, which holds only if that
			// collection is ordered by ascending length.
			GraphEdge maxEdgeC1 = edgesInComponent1List.get(edgesInComponent1List.size()-1); 
			
			if(maxEdgeC1 != null)
			{
				intC1 = maxEdgeC1.getLength();
			}
			else
			{
				System.out.println("Node 1 has a null edge.");
			}
		}
		
		if(node2.digraph.size() > 1)
		{
			ArrayList<GraphEdge> edgesInComponent2List = new ArrayList<GraphEdge>(minTree2.getEdges()); 
			
			GraphEdge maxEdgeC2 = edgesInComponent2List.get(edgesInComponent2List.size()-1); 
			
			if(maxEdgeC2 != null)
			{
				intC2 = maxEdgeC2.getLength();
			}
			else
			{
				System.out.println("Node 2 has a null edge.");
			}
		}
		float tau1 = parameter/node1.digraph.size();
		float tau2 = parameter/node2.digraph.size();
		
		return Math.min(intC1 + tau1, intC2 + tau2);
		
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	public int getIndex()
	{
		return index;
	}

	
	public int getAvgColor()
	{
		return avgColor;
	}
	
	public void setAvgColor(int avg)
	{
		avgColor = avg;
	}
	
	@Override
	public String toString()
	{
		//Go through list of nodes and then append it to the string and return the string.
		String str = new String(" ComponentGraphNode[" + index + "] { members : [");
		Iterator nodeIter = digraph.getNodes().iterator();
		while(nodeIter.hasNext())
		{
			GraphNode internalNode = (GraphNode)nodeIter.next();
			// Every index is followed by a comma, including the last, giving for example "members
			// : [3,7,] }".
			str = str + internalNode.getIndex() + ",";
		}
		
		str = str + "] }";
		return str;	
		
	}
}
