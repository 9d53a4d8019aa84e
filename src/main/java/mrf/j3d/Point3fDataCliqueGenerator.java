package mrf.j3d;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import javax.vecmath.Point3f;
import javax.vecmath.Tuple3f;

import mrf.Clique;
import mrf.CliqueGenerator;
import mrf.CliquePotential;
import mrf.DataGenerator;
import mrf.Site;

/**
 * Makes data cliques: a site together with the nearest data point of a
 * Shape3DDataGenerator, under the data clique potentials (Point3fDataPotential).
 */
public class Point3fDataCliqueGenerator implements CliqueGenerator
{
	Shape3DDataGenerator dataSource;
	ArrayList cliquePotentials = new ArrayList();

	public Point3fDataCliqueGenerator(DataGenerator dataSource)
	{
		this.dataSource = (Shape3DDataGenerator)dataSource;
	}

	public void addCliquePotential(CliquePotential potential)
	{
		cliquePotentials.add(potential);
	}

	/**
	 * Returns the clique of the site and its nearest datum (a Point3f), if there is data.
	 */
	public Iterator getCliqueIterator(Site site)
	{
		Point3f[] data = dataSource.getDataPoints();
		if (data.length == 0)
			return Collections.EMPTY_LIST.iterator();
		Point3f p = new Point3f((Tuple3f)site.getVariables());
		Point3f nearest = data[0];
		for (int j = 1; j < data.length; j++)
			if (data[j].distanceSquared(p) < nearest.distanceSquared(p))
				nearest = data[j];
		Clique clique = new Clique();
		clique.sites.add(site);
		clique.sites.add(nearest);
		clique.potentials.addAll(cliquePotentials);
		return Collections.singletonList(clique).iterator();
	}

	public void setCliquePotentialCoefficient(String potentialName, float coeffValue)
	{
		for (int i = 0; i < cliquePotentials.size(); i++)
			{
				CliquePotential potential = (CliquePotential)cliquePotentials.get(i);
				if (potential.getName().equals(potentialName))
					potential.setCoefficient(coeffValue);
			}
	}

	public void setScale(float scaleValue)
	{
		for (int i = 0; i < cliquePotentials.size(); i++)
			((CliquePotential)cliquePotentials.get(i)).setScale(scaleValue);
	}
}
