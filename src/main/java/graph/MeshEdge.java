package graph;

/**
 * An edge of a MeshGraph between two vertices of its geometry.
 */
public class MeshEdge extends GraphEdge
{
	MeshGraph graph;
	int[] vertexIndices = new int[2];

	public MeshEdge(int[] vertexIndices, MeshGraph graph)
	{
		this.vertexIndices[0] = vertexIndices[0];
		this.vertexIndices[1] = vertexIndices[1];
		this.graph = graph;
	}

	@Override
	public GraphNode[] getGraphNodes()
	{
		GraphNode[] nodes = new GraphNode[2];
		for(int i = 0; i < 2; i++)
		{
			nodes[i] = graph.getNode(vertexIndices[i]);
		}
		return nodes;
	}

	/**
	 * Returns the distance between the two vertices in the geometry's coordinates.
	 */
	@Override
	public float getLength()
	{
		float[] coords = graph.getGeometry().getGeometry().getCoordRefFloat();
		float dx = coords[vertexIndices[0]*3] - coords[vertexIndices[1]*3];
		float dy = coords[vertexIndices[0]*3 + 1] - coords[vertexIndices[1]*3 + 1];
		float dz = coords[vertexIndices[0]*3 + 2] - coords[vertexIndices[1]*3 + 2];
		return (float)Math.sqrt(dx*dx + dy*dy + dz*dz);
	}
}
