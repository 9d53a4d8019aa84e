package mrf.j2d;

import graph.Image1DGraphNode;
import graph.Image4DGraphNode;

import javax.vecmath.Point4f;
import javax.vecmath.Vector4f;

import mrf.Clique;
import mrf.CliquePotential;

/**
 * Regularization term, which produces energy when there is a difference between a nodes value value and its neighbors
 */
public class BoundaryEnergyPotential implements CliquePotential
{
    /** name of this potential */
    public static String name =  "BoundaryEnergyPotential";

    /** values for coefficient */
    public static final float COEFF_INIT_MIN = 0f;
    public static final float COEFF_INIT_VAL = 1.0f;
    public static final float COEFF_INIT_MAX = 0.1f;

    /** coefficient value  */
    float potentialCoefficient = COEFF_INIT_VAL;

    /** scale value (not currently used) */
    float scale = 1f;

    /** the number of levels that the image potential should have */
	float numlevels = 0.0f;

    public BoundaryEnergyPotential( int numlevels )
    {
        this.numlevels = numlevels;
    }

    /** computes the gradient of the energy potential (not well defined)
     * returns null.
     */
	public Object computePotentialGradient(Clique c)
    {
		return null;
    }

    /** 
     * sets up the desired energy function
     * here the energy term is positive when the values differ and negative otherwise
     * @param c the clique we are operating on
     * @param labelNum the discrete energy level
	 */
	public Object computePotentialValue(Clique c, int labelNum)
    {
		if (c.sites.get(0) instanceof Image1DGraphNode)
			{
				int site_num = ((Image1DGraphNode)c.sites.get(0)).getIndex();

				// map the label onto the 0-255 range
				Float sitePt = new Float( (255.0f*labelNum)/(numlevels-1.0f) );
				Float neighborPt = (Float)((Image1DGraphNode)(c.sites.get(1))).getVariables();
			
				float label_energy = 0.0f;

				if (neighborPt.floatValue() != sitePt.floatValue())
					label_energy = 1.0f;
				else 
					label_energy = -1.0f;

				return new Float( label_energy * potentialCoefficient );
			}
		else if (c.sites.get(0) instanceof Image4DGraphNode)
			{
				// map the label onto the 0-255 range of each channel
				float level = (255.0f*labelNum)/(numlevels-1.0f);
				Point4f sitePt = new Point4f(level, level, level, level);
				Point4f neighborPt = (Point4f)((Image4DGraphNode)(c.sites.get(1))).getVariables();
			
				Vector4f label_energy = new Vector4f();
								
				if (sitePt.x != neighborPt.x)
					label_energy.x = 1.0f;
				else
					label_energy.x = 0.0f;
				
				if (sitePt.y != neighborPt.y)
					label_energy.y = 1.0f;
				else 
					label_energy.y = 0.0f;

				if (sitePt.z != neighborPt.z)
					label_energy.z = 1.0f;
				else 
					label_energy.z = 0.0f;

				if (sitePt.w != neighborPt.w)
					label_energy.w = 1.0f;
				else 
					label_energy.w = 0.0f;

				label_energy.scale( potentialCoefficient );
				return label_energy;
			}		
		else
			return null;
    }

    /** 
     * certain clique potentials require that we provide the global, i.e., LEX, curvature for the clique.
     * @return true if this potential requires the curvature
     */
    public boolean requiresCurvature() { return false; }

    /** 
     * allows applications to identify the kinds of cliques they are dealing with
     * possible values are Clique.FIRST_ORDER, Clique.SECOND_ORDER, Clique.THIRD_ORDER
     * @return the type of this clique
     */
    public int getCliqueType() {
		return 1;
    }
 
    /** 
     * the weight for this <CODE> PotentialFunction
     * @return the weight for the <CODE> PotentialFunction
     * @undocumented
     */
    public float getCoefficient() { return potentialCoefficient; }

    /** set the weight for this <CODE> PotentialFunction
     * @param value the weight to apply to this <CODE> PotentialFunction
     * @undocumented
     */
    public void setCoefficient(float value) { potentialCoefficient = value; }

    /** the scale for this <CODE> PotentialFunction
     * @return the scale for the <CODE> PotentialFunction
     * @undocumented
     */
    public float getScale() { return scale; }

    /** set the scale for this <CODE> PotentialFunction
     * @param value the scale to apply to this <CODE> PotentialFunction
     * @undocumented
     */
    public void setScale(float value) { scale = value; }

    /** the name of this <CODE> PotentialFunction
     * @return the name for this <CODE> PotentialFunction
     * @undocumented
     */
    public String getName() { return name; }

    /** the name of this <CODE> PotentialFunction
     * @return the name for this <CODE> PotentialFunction
     * @undocumented
     */
    public String toString() { String str = new String( name );  return str; }
}
