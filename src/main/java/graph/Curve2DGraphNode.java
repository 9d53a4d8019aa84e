/*
 * Holds a 2D position and normal for one mesh vertex and passes them through the MRF Site
 * interface as generic Objects. A solver stores a pending step with setGradient, which copies the
 * given tuple into a new vector. update then adds that step to the position and zeroes it, so a
 * repeated update leaves the position where it is. The mean position and mean normal are kept
 * apart from the current values, and pMean stays null until the first setMean.
 */
package graph;

import javax.vecmath.Point2f;
import javax.vecmath.Tuple2f;
import javax.vecmath.Vector2f;

import mrf.Site;

public class Curve2DGraphNode extends MeshVertex implements Site
{
	MeshGraph graph = null;
	
	public static boolean computeCurvatures = false;
	
	Point2f pMean = null;
	Vector2f nMean = null;
	Point2f p;
	Vector2f n;
	Vector2f kVec = new Vector2f(0.0f, 0.0f);
	float kVal = 0.0f; 
	Vector2f gradient;
	
	/**
	 * Creates the site for vertex index of the given graph.
	 */
	public Curve2DGraphNode(int index, MeshGraph graph)
	{
		super(index, graph);
		
		p = new Point2f();
		n = new Vector2f();
		gradient = new Vector2f(0.0f, 0.0f);
	}
	
	public Point2f getLocation()
	{
		return p;
	}
	
	// ---------------------------------------------------------------
	// 				MRF Site methods
	// ---------------------------------------------------------------
	@Override
	public Object getVariables()
	{
		return p;
	}

	/**
	 * Copies the coordinates instead of keeping the caller's tuple, so later changes to the
	 * argument do not move the mean.
	 */
	public void setMean(Object setVars)
	{
		Tuple2f setPt = (Tuple2f)setVars;
		if(pMean == null)
		{
			pMean = new Point2f();
		}
		pMean.x = setPt.x;
		pMean.y = setPt.y;
	}

	public Vector2f getNormalMean()
	{
		return nMean;
	}
	
	/**
	 * Unlike setNormal, this keeps the reference itself, so the caller's vector and the stored
	 * mean stay shared.
	 */
	public void setNormalMean(Vector2f n)
	{
		nMean = n;
	}

	public void setNormal(Vector2f n)
	{
		this.n.set(n);
	}

	/**
	 * Reads only the first two entries of the array.
	 */
	public void setNormal(float[] nVals)
	{
		this.n.x = nVals[0];
		this.n.y = nVals[1];
	}

	public Vector2f getNormal()
	{
		return n;
	}

	public Object getMean()
	{
		return pMean;
	}

	public void setVariables(Object setVars)
	{
		Tuple2f setPt = (Tuple2f)setVars;
		p.x = setPt.x;
		p.y = setPt.y;
	}
	
	/**
	 * Example: p=(1,2) with gradient (0.5,-1) becomes (1.5,1), and the gradient resets to zero;
	 * computeCurvatures is a static flag shared by all instances.
	 */
	public void update()
	{
		p.add(this.gradient);
		gradient.y = gradient.x = 0.0f;
		
		if(computeCurvatures == true)
 		{
 			estimateSurfaceCurvatures();
 		}
	}
		
	@Override
	public void setGradient(Object gradient)
	{
		this.gradient = new Vector2f((Tuple2f) gradient);
	}
		
	public void addVariables(Object mp)
	{
		Tuple2f modVec = (Tuple2f)mp;
		p.x += modVec.x;
		p.y += modVec.y;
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
