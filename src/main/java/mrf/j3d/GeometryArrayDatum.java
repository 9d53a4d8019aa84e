package mrf.j3d;

/**
 * The spread (variance) of the data taken from a geometry array: a datum
 * pulls a site with the weight exp(-d*d/(2*variance*variance)) of its distance
 * d.  The variance is either the global one or, with adaptive variance,
 * set from the data themselves (the mean distance of the sites to their data).
 */
public class GeometryArrayDatum
{
	static boolean autoVariance = true;
	static float globalVariance = 0.1f;

	public static boolean autoVarianceEnabled()
	{
		return autoVariance;
	}

	public static void setAutoVariance(boolean enabled)
	{
		autoVariance = enabled;
	}

	public static float getGlobalVariance()
	{
		return globalVariance;
	}

	public static void setGlobalVariance(float variance)
	{
		globalVariance = variance;
	}
}
