package mrf.j2d;

import graph.Image1DGraphNode;
import graph.Image4DGraphNode;

import javax.vecmath.Point4f;
import javax.vecmath.Vector4f;

import mrf.Clique;
import mrf.CliquePotential;

/** Regularization term, which produces energy when there is a difference between a nodes value value and its neighbors
 */
public class DerivativeEnergyPotential implements CliquePotential
{
    /** name of this potential */
    public static String name =  "DerivativePotential";

    /** values for coefficient */
    public static final float COEFF_INIT_MIN = 0f;
    public static final float COEFF_INIT_VAL = 0.1f;
    public static final float COEFF_INIT_MAX = 0.1f;

    /** coefficient value  */
    float potentialCoefficient = COEFF_INIT_VAL;

    /** scale value (not currently used) */
    float scale = 1f;

    /** computes the gradient of the energy potential:
     * the weighted difference between the neighbor's value and the site's value,
     * or null for unsupported node types.
     */
	public Object computePotentialGradient(Clique c)
    {
		if (c.sites.get(0) instanceof Image1DGraphNode)
			{
				Float sitePt = (Float)((Image1DGraphNode)c.sites.get(0)).getVariables();
				Float neighborPt = (Float)((Image1DGraphNode)(c.sites.get(1))).getVariables();

				
				float grad = neighborPt.floatValue() - sitePt.floatValue();

				grad *= potentialCoefficient;

				return new Float( grad );			
			}
		else if (c.sites.get(0) instanceof Image4DGraphNode)
			{

				Point4f sitePt = (Point4f)((Image4DGraphNode)c.sites.get(0)).getVariables();
				Point4f neighborPt = (Point4f)((Image4DGraphNode)(c.sites.get(1))).getVariables();

				Vector4f grad = new Vector4f( neighborPt );
				grad.sub(sitePt);

				grad.scale(potentialCoefficient); 				
				return grad;
			}
		else
			return null;
	}

    /** 
     * not implemented.
     * @param c the clique we are operating on
     * @param labelNum the discrete energy level
     * @return null
	 */
	public Object computePotentialValue(Clique c, int labelNum) { return null; }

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
