package mrf;

import java.util.Collection;

/**
 * Holds the sites of a Markov random field and the selection of sites that
 * the field minimizes.
 */
public interface SiteGenerator
{
	/**
	 * Selects the sites that take part in the minimization.
	 * @param selectedSites the Integer indices of the selected sites
	 */
	public void setSiteSelection(Collection selectedSites);

	/**
	 * Returns the selected sites (the Site objects).
	 */
	public Collection getSelectedSites();

	/**
	 * Adds the gradient of each given site to its value.
	 * @param selectedSites the Site objects to update
	 */
	public void updateSiteVariables(Collection selectedSites);

	/**
	 * Applies random fluctuations to the values of the given sites.
	 */
	public void perturbSites(Collection selectedSites);

	/**
	 * Resets the values of the given sites to their mean values.
	 */
	public void setToMean(Collection selectedSites);
}
