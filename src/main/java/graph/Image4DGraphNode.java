/*
 * Holds a graph vertex's current 4D position, a mean position and normals, and moves the position
 * by gradient steps: setGradient stores a copy of a step, and update adds it to the position and
 * then clears it. Getters return the live position and normal objects, so callers see later
 * in-place changes.
 */
package graph;

import java.awt.Image;

import javax.vecmath.Point4f;
import javax.vecmath.Tuple4f;
import javax.vecmath.Vector4f;

import mrf.Site;

public class Image4DGraphNode extends MeshVertex implements Site {
	public static boolean computeCurvatures = false;
	Point4f p;
	Point4f p0;
	Vector4f n;
	Vector4f n0;
	float kVal = 0.0f;
	Vector4f gradient;

	public Image4DGraphNode(int index, MeshGraph graph) {
		super( index, graph);
		p = new Point4f();
		n = new Vector4f();
		gradient = new Vector4f(0.0f,0.0f,0.0f,0.0f);
	}

	public Image getImage() {
    	return ((Quad2DGraph)graph).image;
	}

	public Point4f getLocation() {
		return this.p;
	}

	public Object getVariables() {
		return p;
	}
	public void setMean(Object setVars) {
		Tuple4f setPt = (Tuple4f) setVars;
		// Created lazily, so getMean returns null until the first call.
		if( p0 == null) p0 = new Point4f();
		p0.x = setPt.x;
		p0.y = setPt.y;
		p0.z = setPt.z;
		p0.w = setPt.w;
	}
	public Vector4f getNormalMean() {
		return n0;
	}
	public void setNormalMean(Vector4f n) {
		// Keeps the caller's vector itself, whereas setNormal copies values into n.
		n0 = n;
	}
	public void setNormal(Vector4f n) {
		this.n.set(n);
	}
	public void setNormal(float[] nVals) {
		// Only x and y are copied; z and w keep their earlier values.
		n.x = nVals[0];
		n.y = nVals[1];
	}

	public Vector4f getNormal() {
		return n;
	}
	public Object getMean() {
		return p0;
	}
	public void setVariables(Object setVars) {
		Tuple4f setPt = (Tuple4f) setVars;
		p.x = setPt.x;
		p.y = setPt.y;
		p.z = setPt.z;
		p.w = setPt.w;
	}

	public void update() {
		p.add( gradient);
		// Clearing means a second update without a new gradient leaves p unchanged.
		gradient.x = gradient.y = gradient.z = gradient.w = 0.0f;
		if( computeCurvatures)
			estimateSurfaceCurvatures();
	}

	public void setGradient(Object gradient) {
		this.gradient = new Vector4f( (Tuple4f) gradient);
	}

	public void addVariables( Object mp) {
		Tuple4f modVec = (Tuple4f) mp;
		p.x += modVec.x;
		p.y += modVec.y;
		p.z += modVec.z;
		p.w += modVec.w;
	}

	public Object getKey() {
		return new Integer( index);
	}

	public float getMeanCurvature() {
		return kVal;
	}

	public void estimateSurfaceCurvatures() {
	}

	public String toString() {
		String str = new String("meanValue = " + p0 + " Value = " + p
								 + " Gradient = " + gradient);
  		return str;
	}
}
