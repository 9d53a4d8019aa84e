package math;

/**
 * An implicit polynomial curve f(x,y) = 0 in the plane. The coefficients are
 * ordered by degree and, within a degree, by falling powers of x:
 * [1, x, y, x^2, xy, y^2, x^3, x^2y, ...].
 */
public class ImplicitPolynomial {
	int degree;

	double[] coefficients;

	public ImplicitPolynomial(int degree, double[] coefficients) {
		this.degree = degree;
		this.coefficients = coefficients;
	}

	public double[] getCoefficients() {
		return coefficients;
	}

	/**
	 * the number of coefficients of a polynomial of the given degree
	 */
	public static int numberOfCoefficients(int degree) {
		return (degree + 1) * (degree + 2) / 2;
	}

	/**
	 * the index of the coefficient of x^i y^j
	 */
	public static int indexOf(int i, int j) {
		int t = i + j;
		return t * (t + 1) / 2 + j;
	}

	/**
	 * the monomials [1, x, y, x^2, xy, y^2, ...] of a point
	 */
	public static double[] monomials(double x, double y, int degree) {
		double[] m = new double[numberOfCoefficients(degree)];
		for (int t = 0; t <= degree; t++)
			for (int j = 0; j <= t; j++)
				m[indexOf(t - j, j)] = Math.pow(x, t - j) * Math.pow(y, j);
		return m;
	}

	/**
	 * f(x,y)
	 */
	public double evaluate(double x, double y) {
		double[] m = monomials(x, y, degree);
		double sum = 0;
		for (int i = 0; i < m.length; i++)
			sum += coefficients[i] * m[i];
		return sum;
	}

	/**
	 * Moves a conic (degree 2) to standard position: its centre to the origin
	 * and its axes onto the coordinate axes, so that only the coefficients of
	 * 1, x^2 and y^2 remain. The axes are the eigenvectors of the quadratic
	 * part, in the order of Matrix.getSymmetricEigenValuesandVectors, so
	 * that a point (u,v) of the result lies at ctr + u*axis[0] + v*axis[1].
	 * @param ctr 3x1, receives the centre (x, y, 1)
	 * @param axis two 3x1 matrices, receive the unit axis directions (x, y, 0)
	 * @return the conic in standard position
	 */
	public ImplicitPolynomial quadricToStandardPosition(Matrix ctr, Matrix[] axis) {
		double[] c = coefficients;
		Matrix q = new Matrix(2, 2);
		q.data[0][0] = c[3];
		q.data[0][1] = c[4] / 2;
		q.data[1][0] = c[4] / 2;
		q.data[1][1] = c[5];
		double x0 = 0, y0 = 0;
		double det = q.determinant();
		if (det != 0) {
			// the gradient vanishes at the centre: 2*q*ctr + [c1 c2]' = 0
			x0 = -(q.data[1][1] * c[1] - q.data[0][1] * c[2]) / (2 * det);
			y0 = -(q.data[0][0] * c[2] - q.data[1][0] * c[1]) / (2 * det);
		}
		Matrix[] eigen = q.getSymmetricEigenValuesandVectors();
		Matrix r = eigen[1];
		// linear part after the translation, then in the rotated frame
		double lx = c[1] + 2 * c[3] * x0 + c[4] * y0;
		double ly = c[2] + c[4] * x0 + 2 * c[5] * y0;
		double[] s = new double[6];
		s[0] = evaluate(x0, y0);
		s[1] = lx * r.data[0][0] + ly * r.data[1][0];
		s[2] = lx * r.data[0][1] + ly * r.data[1][1];
		s[3] = eigen[0].data[0][0];
		s[4] = 0;
		s[5] = eigen[0].data[0][1];
		ctr.data[0][0] = x0;
		ctr.data[1][0] = y0;
		ctr.data[2][0] = 1;
		for (int i = 0; i < 2; i++) {
			axis[i].data[0][0] = r.data[0][i];
			axis[i].data[1][0] = r.data[1][i];
			axis[i].data[2][0] = 0;
		}
		return new ImplicitPolynomial(2, s);
	}
}
