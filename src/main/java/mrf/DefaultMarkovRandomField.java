package mrf;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The state shared by the Markov random fields: the SiteGenerator holding the
 * sites, the clique and data generators, and whether the field is continuous
 * (relaxed by gradients) or discrete (labelled with getNumLabels() levels).
 * The minimization itself is done by the subclasses.
 */
public class DefaultMarkovRandomField
{
	protected SiteGenerator siteData = null;
	protected ArrayList cliqueGenerators = new ArrayList();
	protected ArrayList dataGenerators = new ArrayList();

	boolean continuous = true;
	int numLabels = 2;

	/**
	 * Creates a continuous field over the sites of siteData.
	 */
	public DefaultMarkovRandomField(SiteGenerator siteData)
	{
		this(siteData, true);
	}

	public DefaultMarkovRandomField(SiteGenerator siteData, boolean isContinuous)
	{
		this.siteData = siteData;
		this.continuous = isContinuous;
	}

	public void addCliqueGenerator(CliqueGenerator cliqueSource)
	{
		cliqueGenerators.add(cliqueSource);
	}

	public void addDataGenerator(DataGenerator dataSource)
	{
		dataGenerators.add(dataSource);
	}

	public SiteGenerator getSiteGenerator()
	{
		return siteData;
	}

	/**
	 * Returns the sites that are currently selected for minimization.
	 */
	public Collection getSelectedSites()
	{
		return siteData.getSelectedSites();
	}

	/**
	 * Adds each selected site's gradient to its value.
	 */
	public void updateSiteVariables()
	{
		siteData.updateSiteVariables(getSelectedSites());
	}

	public boolean isContinuous()
	{
		return continuous;
	}

	public int getNumLabels()
	{
		return numLabels;
	}

	public void setNumLabels(int numLabels)
	{
		this.numLabels = numLabels;
	}
}
