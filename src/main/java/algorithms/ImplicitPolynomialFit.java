package algorithms;

import math.ImplicitPolynomial;
import math.Matrix;

/**
 * Fits implicit polynomial curves to 2-D points by the eigenvector of the
 * smallest eigenvalue of the (weighted) scatter matrix of the monomials,
 * i.e. the coefficient vector of unit length with the least algebraic error.
 * The points are centred and scaled before the fit and the result is
 * transformed back to the original coordinates.
 */
public class ImplicitPolynomialFit {

	public ImplicitPolynomialFit() {
	}

	/**
	 * fits a polynomial of the given degree to the points
	 * @param points N x 2 (x, y)
	 * @return the fitted polynomial, or null if there are too few points
	 */
	public ImplicitPolynomial eigenvalueFit(Matrix points, int degree) {
		return weightedFit(points, null, degree);
	}

	/**
	 * fits a hyperbola (or a pair of crossing lines) to weighted points
	 * @param points N x 2 (x, y)
	 * @param weights N x 1
	 * @return the fitted conic, or null if there are too few points or the
	 *         best fitting conic is not a hyperbola
	 */
	public ImplicitPolynomial weightedFitHyperbola(Matrix points, Matrix weights) {
		ImplicitPolynomial ip = weightedFit(points, weights, 2);
		if (ip == null)
			return null;
		double[] c = ip.getCoefficients();
		if (c[4] * c[4] - 4 * c[3] * c[5] <= 0)
			return null;
		return ip;
	}

	ImplicitPolynomial weightedFit(Matrix points, Matrix weights, int degree) {
		int n = points.rows;
		int k = ImplicitPolynomial.numberOfCoefficients(degree);
		if (n < k - 1)
			return null;
		// weighted centre and scale
		double sw = 0, mx = 0, my = 0;
		for (int i = 0; i < n; i++) {
			double w = weights == null ? 1 : weights.data[i][0];
			sw += w;
			mx += w * points.data[i][0];
			my += w * points.data[i][1];
		}
		if (!(sw > 0))
			return null;
		mx /= sw;
		my /= sw;
		double spread = 0;
		for (int i = 0; i < n; i++) {
			double w = weights == null ? 1 : weights.data[i][0];
			double dx = points.data[i][0] - mx;
			double dy = points.data[i][1] - my;
			spread += w * (dx * dx + dy * dy);
		}
		double scale = Math.sqrt(spread / sw / 2);
		if (!(scale > 0))
			scale = 1;
		Matrix design = new Matrix(Math.max(n, k), k);
		for (int i = 0; i < n; i++) {
			double w = weights == null ? 1 : weights.data[i][0];
			double[] m = ImplicitPolynomial.monomials((points.data[i][0] - mx) / scale,
					(points.data[i][1] - my) / scale, degree);
			for (int j = 0; j < k; j++)
				design.data[i][j] = Math.sqrt(w) * m[j];
		}
		Matrix v;
		try {
			v = design.MAXsvd(false)[2];
		} catch (ArithmeticException e) {
			return null;
		}
		// substitute x' = (x - mx) / scale, y' = (y - my) / scale
		double[] c = new double[k];
		for (int t = 0; t <= degree; t++)
			for (int j = 0; j <= t; j++) {
				int i = t - j;
				double a = v.data[ImplicitPolynomial.indexOf(i, j)][k - 1] / Math.pow(scale, t);
				for (int p = 0; p <= i; p++)
					for (int q = 0; q <= j; q++)
						c[ImplicitPolynomial.indexOf(p, q)] += a * binomial(i, p) * Math.pow(-mx, i - p)
								* binomial(j, q) * Math.pow(-my, j - q);
			}
		double length = 0;
		for (int j = 0; j < k; j++)
			length += c[j] * c[j];
		length = Math.sqrt(length);
		for (int j = 0; j < k; j++)
			c[j] /= length;
		return new ImplicitPolynomial(degree, c);
	}

	static double binomial(int n, int k) {
		double b = 1;
		for (int i = 1; i <= k; i++)
			b = b * (n - k + i) / i;
		return b;
	}
}
