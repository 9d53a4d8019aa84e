package mrf.j3d;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;

import javax.vecmath.Point3f;
import javax.vecmath.Tuple3f;
import javax.vecmath.Vector3f;

import mrf.DataGenerator;
import mrf.DataPotential;
import mrf.Site;

/**
 * Pulls each site towards the nearest data point of its data source (a
 * Shape3DDataGenerator), with the weight exp(-d*d/(2*variance*variance)) of
 * the distance d (see GeometryArrayDatum).  Only the given percentage of the
 * sites, those nearest to their data, are pulled.
 */
public class PointDataPotential implements DataPotential
{
	static int numSitesPercent = 100;

	String name;
	Shape3DDataGenerator dataSource;
	float potentialCoefficient = 0.1f;

	/** the sites of the data cliques, and for each site (by key) its nearest data point */
	ArrayList dataSites = new ArrayList();
	Hashtable nearestData = new Hashtable();

	public PointDataPotential(String name, DataGenerator dataSource)
	{
		this.name = name;
		this.dataSource = (Shape3DDataGenerator)dataSource;
	}

	/**
	 * Sets the percentage of the sites that the data pull (the "Data Num Sites" parameter).
	 */
	public static void setNumSitesPercent(int percent)
	{
		numSitesPercent = percent;
	}

	public String getName()
	{
		return "PointDataPotential:" + name;
	}

	public void setCoefficient(float value)
	{
		potentialCoefficient = value;
	}

	/**
	 * Pairs each of the sites with its nearest data point.
	 */
	public synchronized void computeDataCliques(Collection selectedSites)
	{
		dataSites = new ArrayList(selectedSites);
		updateDataPotentials();
	}

	/**
	 * Reads the data points again (they may have moved) and pairs the sites with the nearest.
	 */
	public synchronized void updateDataPotentials()
	{
		Point3f[] data = dataSource.getDataPoints();
		nearestData.clear();
		// With no data points every site is left without a datum, and computeGradient adds
		// nothing.
		if (data.length == 0)
			return;
		Iterator siteIter = dataSites.iterator();
		while (siteIter.hasNext())
			{
				Site site = (Site)siteIter.next();
				Point3f p = new Point3f((Tuple3f)site.getVariables());
				Point3f nearest = data[0];
				// The comparison is strict, so of equally near data points the first one in the
				// array wins.
				for (int j = 1; j < data.length; j++)
					if (data[j].distanceSquared(p) < nearest.distanceSquared(p))
						nearest = data[j];
				nearestData.put(site.getKey(), nearest);
			}
	}

	/**
	 * Adds coefficient*weight*(datum - site) to the gradient of each given site that has a datum.
	 */
	public synchronized void computeGradient(Collection selectedSites, Hashtable siteDataGradients)
	{
		ArrayList sites = new ArrayList();
		ArrayList toData = new ArrayList();
		Iterator siteIter = selectedSites.iterator();
		while (siteIter.hasNext())
			{
				Site site = (Site)siteIter.next();
				Point3f nearest = (Point3f)nearestData.get(site.getKey());
				// Sites given here that were not paired in the last update get no data pull.
				if (nearest == null)
					continue;
				Vector3f offset = new Vector3f(nearest);
				offset.sub((Tuple3f)site.getVariables());
				sites.add(site);
				toData.add(offset);
			}
		if (sites.size() == 0)
			return;

		float[] distances = new float[sites.size()];
		float meanDistance = 0.0f;
		for (int i = 0; i < distances.length; i++)
			{
				distances[i] = ((Vector3f)toData.get(i)).length();
				meanDistance += distances[i]/distances.length;
			}
		float[] sorted = distances.clone();
		Arrays.sort(sorted);
		// Rounds the share up and pulls at least one site. For example, 7 sites at 50% give (350 +
		// 99) / 100 = 4, and 0% still gives 1.
		int numPulled = Math.max(1, (sorted.length*numSitesPercent + 99)/100);
		// The min keeps the index inside the array when the percentage is above 100. Every site at
		// exactly this distance is pulled, so ties can pull more than numPulled sites.
		float maxDistance = sorted[Math.min(sorted.length, numPulled) - 1];
		// With auto variance, the mean site-to-datum distance is used as the width of the weight.
		float variance = GeometryArrayDatum.autoVarianceEnabled() ? meanDistance : GeometryArrayDatum.getGlobalVariance();

		for (int i = 0; i < distances.length; i++)
			{
				if (distances[i] > maxDistance)
					continue;
				// A zero variance would divide by zero, so every pulled site then gets the full
				// weight 1.
				float weight = (variance > 0.0f)
					? (float)Math.exp(-distances[i]*distances[i]/(2.0f*variance*variance)) : 1.0f;
				Vector3f offset = (Vector3f)toData.get(i);
				// The offset is scaled in place and, for a site without a gradient yet, stored in
				// the table as is, so the table then owns this object.
				offset.scale(potentialCoefficient*weight);
				Object key = ((Site)sites.get(i)).getKey();
				Vector3f gradient = (Vector3f)siteDataGradients.get(key);
				if (gradient == null)
					siteDataGradients.put(key, offset);
				else
					gradient.add(offset);
			}
	}
}
