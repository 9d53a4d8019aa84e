package mrf.j3d;

import javax.vecmath.Point3f;
import javax.vecmath.Tuple3f;
import javax.vecmath.Vector3f;

import mrf.Clique;
import mrf.CliquePotential;
import mrf.Site;

/**
 * Surface smoothing: energy where a site lies off the centroid of its
 * neighbours (the umbrella operator, which points along the mean curvature
 * normal), so a bump is pulled down alike in every direction.  The clique is
 * the site followed by its neighbours.
 */
public class IsotropicCurvaturePotential implements CliquePotential
{
	/** name of this potential */
	public static String name = "IsotropicCurvaturePotential";

	/** coefficient value (the initial value of the panel's scrollbar) */
	float potentialCoefficient = 0.02f;

	/** scale value (not used) */
	float scale = 1f;

	/**
	 * Returns the offset from the site to the centroid of its neighbours, times the coefficient.
	 */
	static Vector3f toCentroid(Clique c)
	{
		Point3f centroid = new Point3f();
		for (int i = 1; i < c.sites.size(); i++)
			centroid.add((Tuple3f)((Site)c.sites.get(i)).getVariables());
		Vector3f offset = new Vector3f();
		if (c.sites.size() > 1)
			{
				centroid.scale(1.0f/(c.sites.size() - 1));
				offset.sub(centroid, (Tuple3f)((Site)c.sites.get(0)).getVariables());
			}
		return offset;
	}

	public Object computePotentialGradient(Clique c)
	{
		Vector3f grad = toCentroid(c);
		grad.scale(potentialCoefficient);
		return grad;
	}

	/**
	 * Returns the energy: the coefficient times the squared distance to the centroid.
	 */
	public Object computePotentialValue(Clique c, int labelNum)
	{
		return new Float(potentialCoefficient*toCentroid(c).lengthSquared());
	}

	public boolean requiresCurvature() { return true; }

	/** the clique is a site and its 1-ring */
	public int getCliqueType() { return 2; }

	public void setCoefficient(float value) { potentialCoefficient = value; }

	public void setScale(float value) { scale = value; }

	public String getName() { return name; }

	public String toString() { return name; }
}
