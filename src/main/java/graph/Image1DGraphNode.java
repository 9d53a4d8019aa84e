/*
 * Keeps one float value, mean, normal and pending step for each graph vertex, boxed as Float
 * whenever they pass through the Site interface. setGradient stores a step, and update adds it to
 * the value and then clears it. The value and normal start at -1 until they are set. getImage
 * casts the owning graph to Quad2DGraph to reach its image.
 */
package graph;

import java.awt.Image;

import mrf.Site;

public class Image1DGraphNode extends MeshVertex implements Site
{
	public static boolean computeCurvatures = false;
	
	float p;
	float pMean;
	float n;
	float nMean;
	float kVal = 0.0f; 
	float gradient;
	
	/**
	 * Creates the site for vertex index of the given graph.
	 */
	public Image1DGraphNode(int index, MeshGraph graph)
	{
		super(index, graph);
		
		p = -1;
		n = -1;
		gradient = 0.0f;
	}
	
	public Image getImage()
	{
		return ((Quad2DGraph)graph).image;
	}
	
	// ---------------------------------------------------------------
	// 				MRF Site methods
	// ---------------------------------------------------------------
	public float getLocation()
	{
		return p;
	}
	
	@Override
	public Object getVariables()
	{
		// Returns a new boxed copy, so callers change the value only through setVariables or
		// addVariables.
		return new Float(p);
	}

	public void setMean(Object setVars)
	{
		float setPt = ((Float)setVars).floatValue();
		pMean = setPt;
	}

	public float getNormalMean()
	{
		return nMean;
	}
	
	public void setNormalMean(float n)
	{
		nMean = n;
	}

	public void setNormal(float n)
	{
		this.n = n;
	}

	public void setNormal(Object nVal)
	{
		n = ((Float) nVal).floatValue();
	}

	public float getNormal()
	{
		return n;
	}

	public Object getMean()
	{
		return new Float(pMean);
	}

	public void setVariables(Object setVars)
	{
		float setPt = ((Float)setVars).floatValue();
		p = setPt;
	}
	
	/**
	 * Example: p=2.0 with gradient 0.25 becomes 2.25, then the step resets to 0, so a second
	 * update leaves p unchanged.
	 */
	public void update()
	{
		p += gradient;
		gradient = 0.0f;
		
		if(computeCurvatures == true)
 		{
 			estimateSurfaceCurvatures();
 		}
	}
		
	@Override
	public void setGradient(Object gradient)
	{
		this.gradient = ((Float) gradient).floatValue();
	}
	
	/**
	 * Unboxes the Float, so a null argument throws NullPointerException.
	 */
	public void addVariables(Object mp)
	{
		float modVec = (Float)mp;
		p += modVec;
	}
	
	//---------------------------------------------------------------------------------
	// 					Site Interface Methods
	//---------------------------------------------------------------------------------
	
	@Override
	public Object getKey()
	{
		// The key is the vertex index boxed as an Integer.
		return new Integer(index);
	}	
	
	public float getMeanCurvature()
	{
		return kVal;
	}
	
	public void estimateSurfaceCurvatures()
	{
	}
	
	@Override
	public String toString()
	{
		String str = new String("meanValue = " + pMean + " Value = " + p + " Gradient = " + gradient);
		return str;
	}
}
