package graph;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * A graph that keeps its nodes sorted by index and its edges sorted by length. Edges of
 * equal length are kept apart, in the order they were added.
 */
public class SortedMapDigraph implements Digraph
{
	TreeMap nodes = new TreeMap();
	// length -> list of the edges with that length
	TreeMap edges = new TreeMap();

	public SortedMapDigraph()
	{
	}

	public void addNode(GraphNode node)
	{
		nodes.put(Integer.valueOf(node.getIndex()), node);
	}

	/**
	 * Removes the node with the index of the given node, and the edges at it.
	 */
	public void removeNode(GraphNode node)
	{
		nodes.remove(Integer.valueOf(node.getIndex()));
		for(Iterator lengthIter = edges.values().iterator(); lengthIter.hasNext();)
		{
			ArrayList sameLength = (ArrayList)lengthIter.next();
			for(Iterator edgeIter = sameLength.iterator(); edgeIter.hasNext();)
			{
				GraphNode[] ends = ((GraphEdge)edgeIter.next()).getGraphNodes();
				if(ends[0].getIndex() == node.getIndex() || ends[1].getIndex() == node.getIndex())
				{
					edgeIter.remove();
				}
			}
			if(sameLength.isEmpty())
			{
				lengthIter.remove();
			}
		}
	}

	public GraphNode getNode(int index)
	{
		return (GraphNode)nodes.get(Integer.valueOf(index));
	}

	/**
	 * Returns the nodes in ascending order of index.
	 */
	public Collection getNodes()
	{
		return nodes.values();
	}

	/**
	 * Returns the number of nodes.
	 */
	public int size()
	{
		return nodes.size();
	}

	public void addEdge(GraphEdge edge)
	{
		Float length = Float.valueOf(edge.getLength());
		ArrayList sameLength = (ArrayList)edges.get(length);
		if(sameLength == null)
		{
			sameLength = new ArrayList();
			edges.put(length, sameLength);
		}
		sameLength.add(edge);
	}

	/**
	 * Returns the edges in ascending order of length.
	 */
	public Collection getEdges()
	{
		ArrayList sorted = new ArrayList();
		for(Iterator lengthIter = edges.values().iterator(); lengthIter.hasNext();)
		{
			sorted.addAll((Collection)lengthIter.next());
		}
		return sorted;
	}

	/**
	 * Returns a graph with all the nodes of this one and the edges of a minimum spanning
	 * tree (a forest if this graph is not connected), chosen by Kruskal's method.
	 */
	public SortedMapDigraph computeMinimumSpanningTree_Kruskal()
	{
		SortedMapDigraph tree = new SortedMapDigraph();
		// each node index -> the index standing for its tree so far
		HashMap treeOf = new HashMap();
		for(Iterator nodeIter = nodes.values().iterator(); nodeIter.hasNext();)
		{
			GraphNode node = (GraphNode)nodeIter.next();
			tree.addNode(node);
			treeOf.put(Integer.valueOf(node.getIndex()), Integer.valueOf(node.getIndex()));
		}
		for(Iterator edgeIter = getEdges().iterator(); edgeIter.hasNext();)
		{
			GraphEdge edge = (GraphEdge)edgeIter.next();
			GraphNode[] ends = edge.getGraphNodes();
			Integer root0 = findTree(treeOf, Integer.valueOf(ends[0].getIndex()));
			Integer root1 = findTree(treeOf, Integer.valueOf(ends[1].getIndex()));
			if(root0 != null && root1 != null && !root0.equals(root1))
			{
				treeOf.put(root1, root0);
				tree.addEdge(edge);
			}
		}
		return tree;
	}

	/**
	 * Follows the links of treeOf from index to the index that stands for its tree
	 * (null if the index is no node of this graph), shortening the links on the way.
	 */
	private static Integer findTree(HashMap treeOf, Integer index)
	{
		Integer root = index;
		while(root != null && !root.equals(treeOf.get(root)))
		{
			root = (Integer)treeOf.get(root);
		}
		while(root != null && !index.equals(root))
		{
			Integer next = (Integer)treeOf.get(index);
			treeOf.put(index, root);
			index = next;
		}
		return root;
	}
}
