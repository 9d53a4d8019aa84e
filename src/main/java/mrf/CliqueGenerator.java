package mrf;

import java.util.Iterator;

/**
 * Produces the cliques of a site, each with the clique potentials that act on it.
 */
public interface CliqueGenerator
{
	/**
	 * Returns an Iterator over the Clique objects that contain the given site.
	 */
	public Iterator getCliqueIterator(Site site);

	/**
	 * Sets the coefficient of the clique potential with the given name.
	 */
	public void setCliquePotentialCoefficient(String potentialName, float coeffValue);

	/**
	 * Sets the spatial scale of all clique potentials.
	 */
	public void setScale(float scaleValue);
}
