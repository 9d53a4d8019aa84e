package math;

/**
 * A dense matrix of doubles with MATLAB semantics, as used by the port of
 * Bouguet's camera calibration toolbox in app.stereo.
 * The elements are stored as data[row][column].
 */
public class Matrix {
	public double[][] data;

	public int rows;

	public int columns;

	/**
	 * a rows x columns matrix filled with zeros
	 */
	public Matrix(int rows, int columns) {
		this.rows = rows;
		this.columns = columns;
		data = new double[rows][columns];
	}

	/**
	 * a rows x columns matrix with every element set to value
	 */
	public Matrix(int rows, int columns, double value) {
		this(rows, columns);
		for (int r = 0; r < rows; r++)
			for (int c = 0; c < columns; c++)
				data[r][c] = value;
	}

	/**
	 * a deep copy of m
	 */
	public Matrix(Matrix m) {
		this(m.rows, m.columns);
		for (int r = 0; r < rows; r++)
			System.arraycopy(m.data[r], 0, data[r], 0, columns);
	}

	public int getRows() {
		return rows;
	}

	public int getColumns() {
		return columns;
	}

	public Matrix copy() {
		return new Matrix(this);
	}

	/**
	 * sets every element to 0
	 */
	public void clear() {
		for (int r = 0; r < rows; r++)
			for (int c = 0; c < columns; c++)
				data[r][c] = 0;
	}

	/** A * B */
	public static Matrix multiply(Matrix a, Matrix b) {
		Matrix result = new Matrix(a.rows, b.columns);
		for (int r = 0; r < a.rows; r++)
			for (int k = 0; k < a.columns; k++) {
				double v = a.data[r][k];
				if (v == 0)
					continue;
				for (int c = 0; c < b.columns; c++)
					result.data[r][c] += v * b.data[k][c];
			}
		return result;
	}

	/** A' * B */
	public static Matrix multiply_M1tM2(Matrix a, Matrix b) {
		Matrix result = new Matrix(a.columns, b.columns);
		for (int k = 0; k < a.rows; k++)
			for (int r = 0; r < a.columns; r++) {
				double v = a.data[k][r];
				if (v == 0)
					continue;
				for (int c = 0; c < b.columns; c++)
					result.data[r][c] += v * b.data[k][c];
			}
		return result;
	}

	/** A * B' */
	public static Matrix multiply_M1M2t(Matrix a, Matrix b) {
		Matrix result = new Matrix(a.rows, b.rows);
		for (int r = 0; r < a.rows; r++)
			for (int c = 0; c < b.rows; c++) {
				double sum = 0;
				for (int k = 0; k < a.columns; k++)
					sum += a.data[r][k] * b.data[c][k];
				result.data[r][c] = sum;
			}
		return result;
	}

	/** M' * M */
	public Matrix multiply_MtM() {
		return multiply_M1tM2(this, this);
	}

	/** M * M' */
	public Matrix multiply_MMt() {
		return multiply_M1M2t(this, this);
	}

	/** element-wise A + B */
	public static Matrix add(Matrix a, Matrix b) {
		Matrix result = new Matrix(a.rows, a.columns);
		for (int r = 0; r < a.rows; r++)
			for (int c = 0; c < a.columns; c++)
				result.data[r][c] = a.data[r][c] + b.data[r][c];
		return result;
	}

	/** element-wise A - B */
	public static Matrix sub(Matrix a, Matrix b) {
		Matrix result = new Matrix(a.rows, a.columns);
		for (int r = 0; r < a.rows; r++)
			for (int c = 0; c < a.columns; c++)
				result.data[r][c] = a.data[r][c] - b.data[r][c];
		return result;
	}

	/** the cross product of two 3x1 vectors */
	public static Matrix cross(Matrix a, Matrix b) {
		Matrix result = new Matrix(3, 1);
		result.data[0][0] = a.data[1][0] * b.data[2][0] - a.data[2][0] * b.data[1][0];
		result.data[1][0] = a.data[2][0] * b.data[0][0] - a.data[0][0] * b.data[2][0];
		result.data[2][0] = a.data[0][0] * b.data[1][0] - a.data[1][0] * b.data[0][0];
		return result;
	}

	/** the n x n identity */
	public static Matrix Identity(int n) {
		Matrix result = new Matrix(n, n);
		for (int i = 0; i < n; i++)
			result.data[i][i] = 1;
		return result;
	}

	/** MATLAB eye(n) */
	public static Matrix eye(int n) {
		return Identity(n);
	}

	/** MATLAB zeros(rows, columns) */
	public static Matrix zeros(int rows, int columns) {
		return new Matrix(rows, columns);
	}

	/** MATLAB ones(rows, columns) */
	public static Matrix ones(int rows, int columns) {
		return new Matrix(rows, columns, 1);
	}

	/**
	 * MATLAB mean(m, 2): a rows x 1 column holding the mean of each row
	 */
	public static Matrix getRowAverage(Matrix m) {
		Matrix result = new Matrix(m.rows, 1);
		for (int r = 0; r < m.rows; r++) {
			double sum = 0;
			for (int c = 0; c < m.columns; c++)
				sum += m.data[r][c];
			result.data[r][0] = sum / m.columns;
		}
		return result;
	}

	/** a new matrix holding this one times factor */
	public Matrix scale(double factor) {
		Matrix result = new Matrix(rows, columns);
		for (int r = 0; r < rows; r++)
			for (int c = 0; c < columns; c++)
				result.data[r][c] = data[r][c] * factor;
		return result;
	}

	/** a new matrix holding the transpose of this one */
	public Matrix transpose() {
		Matrix result = new Matrix(columns, rows);
		for (int r = 0; r < rows; r++)
			for (int c = 0; c < columns; c++)
				result.data[c][r] = data[r][c];
		return result;
	}

	/** column c as a rows x 1 matrix */
	public Matrix getColumn(int c) {
		Matrix result = new Matrix(rows, 1);
		for (int r = 0; r < rows; r++)
			result.data[r][0] = data[r][c];
		return result;
	}

	/**
	 * the block of height rows and width columns whose top left element is
	 * data[row][col] (note that the column comes first)
	 */
	public Matrix getSubBlock(int col, int row, int width, int height) {
		Matrix result = new Matrix(height, width);
		for (int r = 0; r < height; r++)
			System.arraycopy(data[row + r], col, result.data[r], 0, width);
		return result;
	}

	/** the sum of the squares of the elements */
	public double normSquared() {
		double sum = 0;
		for (int r = 0; r < rows; r++)
			for (int c = 0; c < columns; c++)
				sum += data[r][c] * data[r][c];
		return sum;
	}

	/**
	 * MATLAB norm: the Euclidean length of a vector, the largest singular
	 * value of a matrix
	 */
	public double norm() {
		if (rows == 1 || columns == 1)
			return Math.sqrt(normSquared());
		return MAXsvd(false)[1].data[0][0];
	}

	/** the sum of the diagonal */
	public double trace() {
		double sum = 0;
		for (int i = 0; i < Math.min(rows, columns); i++)
			sum += data[i][i];
		return sum;
	}

	/**
	 * LU decomposition with partial pivoting of a square matrix, in place in
	 * lu; returns the sign of the row permutation, or 0 if it is singular
	 */
	private static int decomposeLU(double[][] lu, int[] pivot) {
		int n = lu.length;
		int sign = 1;
		for (int i = 0; i < n; i++)
			pivot[i] = i;
		for (int k = 0; k < n; k++) {
			int p = k;
			for (int i = k + 1; i < n; i++)
				if (Math.abs(lu[i][k]) > Math.abs(lu[p][k]))
					p = i;
			if (lu[p][k] == 0)
				return 0;
			if (p != k) {
				double[] t = lu[p];
				lu[p] = lu[k];
				lu[k] = t;
				int tp = pivot[p];
				pivot[p] = pivot[k];
				pivot[k] = tp;
				sign = -sign;
			}
			for (int i = k + 1; i < n; i++) {
				lu[i][k] /= lu[k][k];
				for (int j = k + 1; j < n; j++)
					lu[i][j] -= lu[i][k] * lu[k][j];
			}
		}
		return sign;
	}

	/** the determinant of a square matrix */
	public double determinant() {
		double[][] lu = copy().data;
		int sign = decomposeLU(lu, new int[rows]);
		double det = sign;
		for (int i = 0; i < rows; i++)
			det *= lu[i][i];
		return det;
	}

	/**
	 * the inverse of a square matrix, or null if the LU decomposition fails
	 * because it is singular
	 */
	public Matrix invert() {
		int n = rows;
		double[][] lu = copy().data;
		int[] pivot = new int[n];
		if (decomposeLU(lu, pivot) == 0)
			return null;
		Matrix result = new Matrix(n, n);
		for (int c = 0; c < n; c++) {
			double[] x = new double[n];
			for (int i = 0; i < n; i++) {
				double sum = pivot[i] == c ? 1 : 0;
				for (int k = 0; k < i; k++)
					sum -= lu[i][k] * x[k];
				x[i] = sum;
			}
			for (int i = n - 1; i >= 0; i--) {
				double sum = x[i];
				for (int k = i + 1; k < n; k++)
					sum -= lu[i][k] * x[k];
				x[i] = sum / lu[i][i];
			}
			for (int i = 0; i < n; i++)
				result.data[i][c] = x[i];
		}
		return result;
	}

	/**
	 * MATLAB [U,S,V] = svd(M)
	 */
	public Matrix[] MAXsvd() {
		return MAXsvd(true);
	}

	/**
	 * the singular value decomposition M = U*S*V' by one-sided Jacobi
	 * rotations, with the singular values in descending order on the diagonal
	 * of S. V is always the full columns x columns matrix. With full the
	 * result has MATLAB's svd(M) sizes (U rows x rows, S rows x columns),
	 * otherwise those of svd(M,0) (U rows x columns and S columns x columns
	 * when there are more rows than columns).
	 * @return {U, S, V}
	 */
	public Matrix[] MAXsvd(boolean full) {
		int m = rows;
		int n = columns;
		if (Double.isNaN(normSquared()) || Double.isInfinite(normSquared()))
			throw new ArithmeticException("svd of a matrix with NaN or infinite elements");
		double[][] w = copy().data;
		double[][] v = Identity(n).data;
		for (int sweep = 0; sweep < 100; sweep++) {
			boolean rotated = false;
			for (int i = 0; i < n - 1; i++)
				for (int j = i + 1; j < n; j++) {
					double alpha = 0, beta = 0, gamma = 0;
					for (int k = 0; k < m; k++) {
						alpha += w[k][i] * w[k][i];
						beta += w[k][j] * w[k][j];
						gamma += w[k][i] * w[k][j];
					}
					if (gamma == 0
							|| Math.abs(gamma) <= 1e-15 * Math.sqrt(alpha * beta))
						continue;
					rotated = true;
					double zeta = (beta - alpha) / (2 * gamma);
					double t = Math.signum(zeta) / (Math.abs(zeta) + Math.sqrt(1 + zeta * zeta));
					if (zeta == 0)
						t = 1;
					double cs = 1 / Math.sqrt(1 + t * t);
					double sn = cs * t;
					for (int k = 0; k < m; k++) {
						double a = w[k][i];
						w[k][i] = cs * a - sn * w[k][j];
						w[k][j] = sn * a + cs * w[k][j];
					}
					for (int k = 0; k < n; k++) {
						double a = v[k][i];
						v[k][i] = cs * a - sn * v[k][j];
						v[k][j] = sn * a + cs * v[k][j];
					}
				}
			if (!rotated)
				break;
		}
		// singular values are the column norms, sorted in descending order
		double[] sv = new double[n];
		Integer[] order = new Integer[n];
		for (int j = 0; j < n; j++) {
			double sum = 0;
			for (int k = 0; k < m; k++)
				sum += w[k][j] * w[k][j];
			sv[j] = Math.sqrt(sum);
			order[j] = j;
		}
		java.util.Arrays.sort(order, (a, b) -> Double.compare(sv[b], sv[a]));
		int p = Math.min(m, n);
		int uColumns = (full || m <= n) ? m : n;
		Matrix U = new Matrix(m, uColumns);
		Matrix S = new Matrix(full ? m : uColumns, n);
		Matrix V = new Matrix(n, n);
		for (int j = 0; j < n; j++) {
			int o = order[j];
			for (int k = 0; k < n; k++)
				V.data[k][j] = v[k][o];
			if (j < p) {
				S.data[j][j] = sv[o];
				if (sv[o] > 0)
					for (int k = 0; k < m; k++)
						U.data[k][j] = w[k][o] / sv[o];
			}
		}
		// complete U to orthonormal columns where the singular values are 0
		double tol = sv[order[0]] * Math.max(m, n) * 1e-15;
		int e = 0;
		for (int j = 0; j < uColumns; j++) {
			if (j < p && sv[order[j]] > tol)
				continue;
			for (int k = 0; k < m; k++)
				U.data[k][j] = 0;
			while (e < m) {
				double[] u = new double[m];
				u[e++] = 1;
				for (int pass = 0; pass < 2; pass++)
					for (int c = 0; c < uColumns; c++) {
						double dot = 0;
						for (int k = 0; k < m; k++)
							dot += U.data[k][c] * u[k];
						for (int k = 0; k < m; k++)
							u[k] -= dot * U.data[k][c];
					}
				double len = 0;
				for (int k = 0; k < m; k++)
					len += u[k] * u[k];
				len = Math.sqrt(len);
				if (len > 1e-8) {
					for (int k = 0; k < m; k++)
						U.data[k][j] = u[k] / len;
					break;
				}
			}
		}
		return new Matrix[] { U, S, V };
	}

	/**
	 * the eigenvalues and eigenvectors of a symmetric 2x2 matrix
	 * @return {1x2 eigenvalues (not ordered), 2x2 eigenvectors in the columns}
	 */
	public Matrix[] getSymmetricEigenValuesandVectors() {
		double a = data[0][0];
		double b = data[0][1];
		double d = data[1][1];
		Matrix values = new Matrix(1, 2);
		Matrix vectors = new Matrix(2, 2);
		double theta = 0.5 * Math.atan2(2 * b, a - d);
		double cs = Math.cos(theta);
		double sn = Math.sin(theta);
		values.data[0][0] = cs * cs * a + 2 * cs * sn * b + sn * sn * d;
		values.data[0][1] = sn * sn * a - 2 * cs * sn * b + cs * cs * d;
		vectors.data[0][0] = cs;
		vectors.data[1][0] = sn;
		vectors.data[0][1] = -sn;
		vectors.data[1][1] = cs;
		return new Matrix[] { values, vectors };
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer();
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < columns; c++)
				buffer.append(c == 0 ? "" : " ").append(data[r][c]);
			buffer.append("\n");
		}
		return buffer.toString();
	}
}
