package graph;

import javax.vecmath.Point3f;
import javax.vecmath.Tuple3f;
import javax.vecmath.Vector3f;

import mrf.Site;

/**
 * The site of a three-dimensional mesh vertex: its value is the vertex position,
 * pulled back towards its mean position by the field.
 */
public class MRFMeshGraphNode extends MeshVertex implements Site
{
	Point3f p;
	Point3f pMean = null;
	Vector3f gradient;

	/**
	 * Creates the site for vertex index of the given graph.
	 */
	public MRFMeshGraphNode(int index, MeshGraph graph)
	{
		super(index, graph);

		p = new Point3f();
		gradient = new Vector3f(0.0f, 0.0f, 0.0f);
	}

	@Override
	public Object getVariables()
	{
		return p;
	}

	public void setVariables(Object setVars)
	{
		p.set((Tuple3f)setVars);
	}

	public Object getMean()
	{
		return pMean;
	}

	public void setMean(Object setVars)
	{
		if(pMean == null)
		{
			pMean = new Point3f();
		}
		pMean.set((Tuple3f)setVars);
	}

	public void update()
	{
		p.add(gradient);
		gradient.x = gradient.y = gradient.z = 0.0f;
	}

	@Override
	public void setGradient(Object gradient)
	{
		this.gradient = new Vector3f((Tuple3f)gradient);
	}

	@Override
	public Object getKey()
	{
		return Integer.valueOf(index);
	}
}
