package mrf.j3d;

import graph.MRFMeshGraphNode;

import javax.vecmath.Tuple3f;
import javax.vecmath.Vector3f;

import mrf.Clique;
import mrf.CliquePotential;

/**
 * Surface tension: energy where a site's displacement from its mean (frozen)
 * position differs from the average displacement of its neighbours, so the
 * surface keeps its frozen shape while it moves, and a bumped site is pulled
 * back into line.  The clique is the site followed by its neighbours
 * (MRFMeshGraphNode sites).
 */
public class DisplacementPotential implements CliquePotential
{
	/** name of this potential */
	public static String name = "DisplacementPotential";

	/** coefficient value (the middle of the panel's tension slider) */
	float potentialCoefficient = 0.05f;

	/** scale value (not used) */
	float scale = 1f;

	static Vector3f displacement(MRFMeshGraphNode site)
	{
		Vector3f d = new Vector3f((Tuple3f)site.getVariables());
		d.sub((Tuple3f)site.getMean());
		return d;
	}

	/**
	 * Returns the average displacement of the neighbours less the site's own.
	 */
	static Vector3f displacementDifference(Clique c)
	{
		Vector3f difference = new Vector3f();
		if (c.sites.size() < 2)
			return difference;
		for (int i = 1; i < c.sites.size(); i++)
			difference.add(displacement((MRFMeshGraphNode)c.sites.get(i)));
		difference.scale(1.0f/(c.sites.size() - 1));
		difference.sub(displacement((MRFMeshGraphNode)c.sites.get(0)));
		return difference;
	}

	public Object computePotentialGradient(Clique c)
	{
		Vector3f grad = displacementDifference(c);
		grad.scale(potentialCoefficient);
		return grad;
	}

	public Object computePotentialValue(Clique c, int labelNum)
	{
		return new Float(potentialCoefficient*displacementDifference(c).lengthSquared());
	}

	public boolean requiresCurvature() { return false; }

	/** the clique is a site and its 1-ring */
	public int getCliqueType() { return 2; }

	public void setCoefficient(float value) { potentialCoefficient = value; }

	public void setScale(float value) { scale = value; }

	public String getName() { return name; }

	public String toString() { return name; }
}
