package mrf.j2d;

import graph.Curve2DGraphNode;

import javax.vecmath.Point2f;
import javax.vecmath.Vector2f;

import mrf.Clique;
import mrf.CliquePotential;

/** in this implementation of a deformation function the term
 * is simply the the normalized difference of a the current edge + length
 * and the edge length from a given target mesh
 */
public class Edge2DLengthPotential implements CliquePotential
{
    /** the name of this <CODE> PotentialFunction */
    public static String name =  "Edge2DLengthPotential";

    /** default values for this potential. These must be sensical */
    public static final float COEFF_INIT_MIN = 0f;
    public static final float COEFF_INIT_VAL = 0.01f;
    public static final float COEFF_INIT_MAX = 0.1f;

    /** weight for this <CODE> PotentialFunction */
    float potentialCoefficient = COEFF_INIT_VAL;
    float scale = 1f;

    /** compute the gradient for this <CODE> PotentialFunction
     * @param c the clique that we are interested in
     * @return the edge vector scaled by the weighted, normalized difference between
     * the target (mean) edge length and the current edge length
     */
	public Object computePotentialGradient(Clique c)
    {
        Point2f sitePt = (Point2f)((Curve2DGraphNode)c.sites.get(0)).getVariables();
        Point2f neighborPt = (Point2f)((Curve2DGraphNode)(c.sites.get(1))).getVariables();

        Point2f sitePt_0 = (Point2f)((Curve2DGraphNode)c.sites.get(0)).getMean();
        Point2f neighborPt_0 = (Point2f)((Curve2DGraphNode)(c.sites.get(1))).getMean();

        Vector2f grad = new Vector2f( sitePt );
        grad.sub(neighborPt);

        Vector2f grad_0 = new Vector2f( sitePt_0 );
        grad_0.sub(neighborPt_0);

        // current edge length
        float edgeLength_actual = grad.length();

        // target edge length
        float edgeLength_target = grad_0.length();

        float magnitude = edgeLength_target - edgeLength_actual;
        if (Float.isNaN(magnitude) ||
            magnitude == Float.NEGATIVE_INFINITY ||
            magnitude == Float.POSITIVE_INFINITY)
            {
                System.out.println(name + "::magnitude = " + magnitude);
                System.out.println("sitePt = " + sitePt +
                                   " sitePt_0 = " + sitePt_0 +
                                   " neighborPt = " + neighborPt +
                                   " neighborPt_0 = " + neighborPt_0 +
                                   " grad = " + grad);
            }
        
        // note that we only scale the magnitude of the gradient and not the direction
        grad.scale(potentialCoefficient * magnitude / edgeLength_actual); 

        return grad;
    }

    /** not implemented.
     * @return null */
	public Object computePotentialValue(Clique c, int labelNum) { return null; }

    /** certain clique potentials require that we provide the global, i.e., LEX, curvature for the clique.
     * @return true if this potential requires the curvature
     */
    public boolean requiresCurvature() { return false; }


    /** allows applications to identify the kinds of cliques they are dealing with
     * possible values are Clique.FIRST_ORDER, Clique.SECOND_ORDER, Clique.THIRD_ORDER
     * @return the type of this clique
     */
    public int getCliqueType() {
		return 1;
    }
 
    /** the weight for this <CODE> PotentialFunction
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
