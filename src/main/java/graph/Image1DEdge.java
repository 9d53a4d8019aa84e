/*
 * Undirected edge between two vertex indices of a Digraph, for a graph that has no faces. It
 * stores indices rather than nodes and looks them up in the graph whenever nodes are requested or
 * tested, so replaceGraphNode only rewrites indices. The face-related methods change nothing:
 * getGraphFaces returns null, the add methods return false and getNumPolygons returns 0. Length is
 * -1 until setLength is called.
 */
package graph;

public class Image1DEdge extends GraphEdge
{
	Digraph graph;
	int[] vertexIndices = new int[2];
	float length;
	
	/**
	 * Copies the first two entries of the given array, so the caller may reuse it afterwards.
	 */
	public Image1DEdge(int[] vertexIndices, Digraph graph)
	{
		for(int i = 0; i < 2; i++)
		{
			this.vertexIndices[i] = vertexIndices[i];
		}
		this.graph = graph;
		this.length = -1;
	}
	
	public GraphNode[] getGraphNodes()
	{
		
		GraphNode[] nodes = new GraphNode[2];
		
		for(int i = 0; i < 2; i++)
		{
			nodes[i] = (GraphNode)graph.getNode(vertexIndices[i]);
		}
		
		return nodes;
	}
	
	public GraphFace[] getGraphFaces()
	{
		return null;
	}

	private void updateLength()
	{

	}
	
	@Override
	public float getLength()
	{
		return length;
	}
	
	public void setLength(float length)
	{
		this.length = length;
	}

	public boolean addFace(GraphFace face)
	{
		return false;
	}
	
	public boolean addPolygon(GraphFace myPolygon)
	{
		return false;
	}

	public void removeFace(GraphFace face)
	{
	}

	public void removePolygon(GraphFace face)
	{
	}

	public void replaceGraphFace(GraphFace deleteMe, GraphFace insertMe)
	{
	}

	public void replacePolygon(GraphFace deleteMe, GraphFace insertMe)
	{
	}

	
	/**
	 * Matches by index, so if both ends hold deleteMe's index, both are replaced.
	 */
	public void replaceGraphNode(GraphNode deleteMe, GraphNode insertMe)
	{
		for(int i = 0; i < 2; i++)
		{
			if(vertexIndices[i] == deleteMe.getIndex())
			{
				vertexIndices[i] = insertMe.getIndex();
			}
		}
	}

	/**
	 * Looks up each endpoint in the graph and compares it with equals.
	 */
	public boolean contains(GraphNode testMe)
	{
		for(int i = 0; i < 2; i++)
		{
			if(graph.getNode(vertexIndices[i]).equals(testMe))
			{
				return true;
			}
		}
		
		return false;
	}

	public int getNumPolygons()
	{
		int numpoly = 0;
		
		return numpoly;
	}

	public String generateKey()
	{
		return null;
	}

	public static String generateEdgeKey(int endpt0, int endpt1)
	{
		return null;
	}

	public Object generateEdgeKeyFromIndices(int[] vertexIndices)
	{
		return null;
	}
	
	public static String generateEdgeKey(int[] vertexIndices)
	{
		return null;
	}

	/**
	 * The sum is symmetric, so {3,5} and {5,3} both hash to 8, in line with equals, which ignores
	 * endpoint order.
	 */
	@Override
	public int hashCode()
	{
		return vertexIndices[0] + vertexIndices[1];
	}

	@Override
	public boolean equals(Object obj)
	{
		if(obj == null)
		{
			return false;
		}

		// Checks the same order first and then the reversed order, so edge {3,5} equals {5,3}.
		if(vertexIndices[0] == ((Image1DEdge)obj).vertexIndices[0] && vertexIndices[1] == ((Image1DEdge)obj).vertexIndices[1])
		{
			return true;
		}
		else
		{
			if(vertexIndices[1] == ((Image1DEdge)obj).vertexIndices[0] && vertexIndices[0] == ((Image1DEdge)obj).vertexIndices[1])
			{
				return true;
			}
			else
			{
				return false;
			}
		}
	}
	
	public void printContents()
	{
		System.out.print(this);
	}

	@Override
	public String toString()
	{
		return new String("edge {" + vertexIndices[0] + "," + vertexIndices[1] + "} len=" + length + " ");
	}
}
