package clrs2e;

/**
 * A named vertex of a FlowNetwork. Its index is its slot in the network; a vertex made
 * without an index gets the next free slot when it is added to a network.
 */
public class Vertex
{
	int index;
	String name;

	public Vertex(String name)
	{
		this(-1, name);
	}

	public Vertex(int index, String name)
	{
		this.index = index;
		this.name = name;
	}

	public int getIndex()
	{
		return index;
	}

	public String getName()
	{
		return name;
	}
}
