package mrf;

/**
 * A random variable of a Markov random field.  The site holds its current value
 * and the gradient which the next update will add to it.
 */
public interface Site
{
	/**
	 * Returns the current value of the site (a Float, or a vecmath tuple).
	 */
	public Object getVariables();

	/**
	 * Sets the change which the next update of the site adds to its value.
	 */
	public void setGradient(Object gradient);

	/**
	 * Returns the key (an Integer index) that identifies this site.
	 */
	public Object getKey();
}
