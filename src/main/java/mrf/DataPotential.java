package mrf;

import java.util.Collection;
import java.util.Hashtable;

/**
 * An energy term between the sites and the data of a DataGenerator.
 */
public interface DataPotential
{
	/**
	 * Finds the data that act on each of the given sites.
	 */
	public void computeDataCliques(Collection selectedSites);

	/**
	 * Brings the data distributions up to date with the data source.
	 */
	public void updateDataPotentials();

	/**
	 * Adds the data gradient of each given site to siteDataGradients, under the site's key.
	 */
	public void computeGradient(Collection selectedSites, Hashtable siteDataGradients);
}
