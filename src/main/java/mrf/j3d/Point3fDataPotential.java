package mrf.j3d;

import javax.vecmath.Tuple3f;
import javax.vecmath.Vector3f;

import mrf.Clique;
import mrf.CliquePotential;
import mrf.Site;

/**
 * The data clique potential of a Point3fDataCliqueGenerator: pulls the site
 * (first in the clique) towards its datum (the Point3f second in the clique).
 */
public class Point3fDataPotential implements CliquePotential
{
	String name;
	Point3fDataCliqueGenerator cliqueGenerator;
	float potentialCoefficient = 0.1f;
	float scale = 1f;

	public Point3fDataPotential(String name, Point3fDataCliqueGenerator cliqueGenerator)
	{
		this.name = name;
		this.cliqueGenerator = cliqueGenerator;
	}

	static Vector3f toDatum(Clique c)
	{
		Vector3f offset = new Vector3f((Tuple3f)c.sites.get(1));
		offset.sub((Tuple3f)((Site)c.sites.get(0)).getVariables());
		return offset;
	}

	public Object computePotentialGradient(Clique c)
	{
		Vector3f grad = toDatum(c);
		grad.scale(potentialCoefficient);
		return grad;
	}

	public Object computePotentialValue(Clique c, int labelNum)
	{
		return new Float(potentialCoefficient*toDatum(c).lengthSquared());
	}

	public boolean requiresCurvature() { return false; }

	/** the clique is a site and a datum */
	public int getCliqueType() { return 1; }

	public void setCoefficient(float value) { potentialCoefficient = value; }

	public void setScale(float value) { scale = value; }

	/** the name that parameter changes use: "Point3fDataPotential:" and the name given */
	public String getName() { return "Point3fDataPotential:" + name; }
}
