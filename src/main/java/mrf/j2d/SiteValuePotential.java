/*
 * Computes, for a two-dimensional curve site, a gradient vector from its current position toward
 * its mean position, weighted by the coefficient. No label-based value is provided.
 */
package mrf.j2d;

import graph.Curve2DGraphNode;

import javax.vecmath.Point2f;
import javax.vecmath.Vector2f;

import mrf.Clique;
import mrf.CliquePotential;

/** Clique potential whose gradient pulls a Curve2DGraphNode site's variables
 *  toward the site's mean value.
 */

public class SiteValuePotential implements CliquePotential  {

	public static String name = "SiteValuePotential";
	
  public static final float COEFF_INIT_MIN = 0.0f;
  public static final float COEFF_INIT_VAL = 1.0f;
  public static final float COEFF_INIT_MAX = 5.0f;

	float potentialCoefficient = COEFF_INIT_VAL;
  float scale = 1.0f;

  public SiteValuePotential() {
  }
	
	/**
	 * The first site is cast to Curve2DGraphNode without a type check, so a clique whose first
	 * site is another node type raises ClassCastException here.
	 */
	public Object computePotentialGradient(Clique c) {
    Point2f sitePt = (Point2f)(((graph.Curve2DGraphNode)c.sites.get(0)).getVariables());
    Point2f siteMean = (Point2f)(((graph.Curve2DGraphNode)c.sites.get(0)).getMean());
    // With mean (3,4), position (1,1) and coefficient 1 the result is (2,3); a new vector is built
    // so the mean itself is not modified.
    Vector2f grad = new Vector2f(siteMean);
    grad.sub(sitePt);
    grad.scale(potentialCoefficient);
    return grad;
	}
	
	/**
	 * Always null, since this potential acts only through its gradient.
	 */
	public Object computePotentialValue(Clique c, int labelNum) {
    return null;
  }

  public boolean requiresCurvature() {
    return false;
  }

  public int getCliqueType() {
    return 0;
  }
  
  public float getCoefficient() {
    return potentialCoefficient;
  }
  public void setCoefficient(float value) {
    potentialCoefficient = value;
  }
  public float getScale() {
    return scale;
  }
  public void setScale(float value) {
    scale = value;
  }
  
  public String getName() {
    return name;
  }
  public String toString() {
    String str = new String(name);
    return str;
  }

}
