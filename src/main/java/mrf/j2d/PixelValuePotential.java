/*
 * Supplies a gradient that pulls an image site's current value toward its mean, for single- or
 * four-channel images. computePotentialGradient reads only the first site of the clique and
 * returns a Float or a Vector4f to match its node type. computePotentialValue always returns null,
 * so this term adds nothing to label energies.
 */
package mrf.j2d;

import graph.Image1DGraphNode;
import graph.Image4DGraphNode;

import javax.vecmath.Point4f;
import javax.vecmath.Vector4f;

import mrf.Clique;
import mrf.CliquePotential;

public class PixelValuePotential implements CliquePotential {

	public static String name = "PixelValuePotential";
	
  public static final float COEFF_INIT_MIN = 0.0f;
  /**
   * A default weight of 0.2, against 1.0 in the other potentials shown, scales each gradient to a
   * fifth of the raw difference.
   */
  public static final float COEFF_INIT_VAL = 0.2f;
  public static final float COEFF_INIT_MAX = 5.0f;

	float potentialCoefficient = COEFF_INIT_VAL;
  float scale = 1.0f;

  public PixelValuePotential() {
  }
	
	public Object computePotentialGradient(Clique c) {
    if (c.sites.get(0) instanceof graph.Image1DGraphNode) {
      Float sitePt = (Float)(((graph.Image1DGraphNode)c.sites.get(0)).getVariables());
      Float siteMean = (Float)(((graph.Image1DGraphNode)c.sites.get(0)).getMean());
      // Mean minus current value: with mean 120, value 100 and coefficient 0.2 the gradient is 4,
      // pointing toward the mean.
      float grad = (siteMean.floatValue() - sitePt.floatValue());
      grad *= potentialCoefficient;
      return new Float(grad);
	  } else if (c.sites.get(0) instanceof graph.Image4DGraphNode) {
      Point4f sitePt = (Point4f)(((graph.Image4DGraphNode)c.sites.get(0)).getVariables());
      Point4f siteMean = (Point4f)(((graph.Image4DGraphNode)c.sites.get(0)).getMean());
      // Same difference taken per channel; building a new vector from siteMean leaves the node's
      // mean untouched by sub and scale.
      Vector4f grad = new Vector4f(siteMean);
      grad.sub(sitePt);
      grad.scale(potentialCoefficient);
      return grad;
 		}
    // Sites of any other node type produce null.
    return null;
	}
	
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
