package mrf;

import java.util.ArrayList;

/**
 * A group of sites (the first one is the site being updated) together with the
 * clique potentials that act on it.
 */
public class Clique
{
	public ArrayList sites = new ArrayList();
	public ArrayList potentials = new ArrayList();

	/**
	 * Returns the gradient of each potential of the clique, in the order of potentials.
	 */
	public Object[] getPotentialGradients()
	{
		Object[] gradients = new Object[potentials.size()];
		for(int i = 0; i < potentials.size(); i++)
		{
			gradients[i] = ((CliquePotential)potentials.get(i)).computePotentialGradient(this);
		}
		return gradients;
	}

	/**
	 * Returns the energy of each potential of the clique for the given label,
	 * in the order of potentials.
	 */
	public Object[] getPotentialValues(int labelNum)
	{
		Object[] values = new Object[potentials.size()];
		for(int i = 0; i < potentials.size(); i++)
		{
			values[i] = ((CliquePotential)potentials.get(i)).computePotentialValue(this, labelNum);
		}
		return values;
	}
}
