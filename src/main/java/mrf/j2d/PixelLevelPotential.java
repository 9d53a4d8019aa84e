/*
 * Scores how well a discrete label fits an image site: label numbers are spread evenly over the
 * 0–255 intensity range and compared with the site's mean. Only computePotentialValue does work,
 * and the gradient is always null. Single-channel sites yield one Float energy and four-channel
 * sites a Vector4f of per-channel energies, both weighted by the coefficient set through
 * setCoefficient.
 */
package mrf.j2d;

import graph.Image1DGraphNode;
import graph.Image4DGraphNode;

import javax.vecmath.Point4f;
import javax.vecmath.Vector4f;

import mrf.Clique;
import mrf.CliquePotential;

public class PixelLevelPotential implements CliquePotential {

	public static String name = "PixelLevelPotential";
	
  public static final float COEFF_INIT_MIN = 0.0f;
  public static final float COEFF_INIT_VAL = 1.0f;
  public static final float COEFF_INIT_MAX = 5.0f;

	float potentialCoefficient = COEFF_INIT_VAL;
  float scale = 1.0f;
  
  /**
   * Number of labels spread over 0–255, stored as a float so the level division stays in floating
   * point.
   */
  float numlevels = 0.0f;

  public PixelLevelPotential(int numlevels) {
  	this.numlevels = numlevels;
  }
	
	public Object computePotentialGradient(Clique c) {
    return null;
	}

	/**
	 * Only the first site of the clique is read, and null comes back when it is neither node type
	 * handled below.
	 */
	public Object computePotentialValue(Clique c, int labelNum) {

  	if (c.sites.get(0) instanceof graph.Image1DGraphNode) {
	    // retrieve img data from site
      int site_index = ((graph.Image1DGraphNode)c.sites.get(0)).getIndex();
      Float sitePt = (Float)(((graph.Image1DGraphNode)c.sites.get(0)).getMean());
      // Label k maps to 255*k/(numlevels-1), so with 3 levels label 0 is 0, label 1 is 127.5 and
      // label 2 is 255.
      Float level = new Float((255.0f*labelNum)/(numlevels-1.0f));
      // Dividing by 255 keeps the energy within 0..1 before weighting; a site mean of 100 against
      // level 127.5 gives about 0.108.
      float label_dist = (level - sitePt)/255.0f;
      float label_energy = Math.abs(label_dist);
      return new Float(label_energy*potentialCoefficient);
    } else if (c.sites.get(0) instanceof graph.Image4DGraphNode) {
	    // retrieve img data from site
      Point4f sitePt = (Point4f)(((graph.Image4DGraphNode)c.sites.get(0)).getMean());
      
      float level = (255.0f*labelNum)/(numlevels-1.0f);      
		  Vector4f label_dist = new Vector4f(level - sitePt.x,
                                         level - sitePt.y,
                                         level - sitePt.z,
                                         level - sitePt.w);
		  // Four-channel sites use squared rather than absolute distance, divided by 255 squared
		  // on the next step, so each channel also stays within 0..1 before the coefficient.
		  Vector4f label_energy =
			  new Vector4f(label_dist.x*label_dist.x,
                         label_dist.y*label_dist.y,
                         label_dist.z*label_dist.z,
                         label_dist.w*label_dist.w);
		  label_energy.scale(potentialCoefficient/(255.0f*255.0f));
		  return label_energy;
	  }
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
