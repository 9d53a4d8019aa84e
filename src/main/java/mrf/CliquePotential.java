package mrf;

/**
 * An energy term defined on the cliques of one type (getCliqueType(): 0 for
 * single sites, 1 for pairs of neighbouring sites).
 */
public interface CliquePotential
{
	/**
	 * Returns the gradient (change) this potential asks for at the first site of the clique.
	 */
	public Object computePotentialGradient(Clique c);

	/**
	 * Returns the energy of the clique when its first site takes the given label.
	 */
	public Object computePotentialValue(Clique c, int labelNum);

	/**
	 * Returns true if the sites must estimate their curvature for this potential.
	 */
	public boolean requiresCurvature();

	/**
	 * Returns the type of clique this potential acts on.
	 */
	public int getCliqueType();

	public void setCoefficient(float value);

	public void setScale(float value);

	public String getName();
}
