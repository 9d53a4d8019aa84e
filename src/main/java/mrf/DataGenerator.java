package mrf;

import java.util.Collection;

/**
 * A source of data (measurements) whose data potentials pull the sites of a
 * Markov random field.
 */
public interface DataGenerator
{
	/**
	 * Returns the DataPotential objects of this source.
	 */
	public Collection getDataPotentials();

	/**
	 * Sets the coefficient of the data potential with the given name.
	 */
	public void setDataPotentialCoefficient(String potentialName, float coeffValue);
}
