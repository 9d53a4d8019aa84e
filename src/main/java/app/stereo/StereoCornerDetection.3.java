package app.stereo;

import algorithms.ImplicitPolynomialFit;

import app.ImageProcessor;
import app.JMiner;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import javax.vecmath.Point2f;
import javax.vecmath.Point2i;
import javax.vecmath.Vector2d;

import math.ImplicitPolynomial;
import math.Matrix;

public class StereoCornerDetection {
	JMiner jminer;

	EdgeImages edgeImages = null;

	class EdgeImages {
		float[][][] df_dx = (float[][][]) null;

		float[][][] df_dy = (float[][][]) null;

		double avgDxMagnitude;

		double avgDyMagnitude;
	}

	Corner computeCornerIPFit(EdgeImages edgeImgs, HashMap exactEdgeLocation,
			int x, int y, int winSize, double thresholdCurvature,
			double thresholdFitError, double thresholdEdgeDistribution,
			double thresholdCornerAngle) {
		int imgComps = edgeImgs.df_dx[0][0].length;
		int n, m;
		Point2i mapIndex; // key into exactEdgeLocation
		Point2f exactLocation; // get exact edge location

		// decide how many rows and cols of positions and weights
		int numEdges = 0;
		for (m = -winSize; m <= winSize; m++) {
			for (n = -winSize; n <= winSize; n++) {
				boolean trueEdge = false; // if there is an edge on this point
				for (int comp = 0; comp < imgComps; comp++) {
					float edgeX = Math.abs(edgeImgs.df_dx[x + m][y + n][comp]);
					float edgeY = Math.abs(edgeImgs.df_dy[x + m][y + n][comp]);
					if (edgeX > 0 || edgeY > 0) {
						trueEdge = true;
						break;
					}
				}
				if (trueEdge) {
					numEdges++;
				}
			}
		}

		Corner thisCorner = null;

		Matrix positions = new Matrix(numEdges, 2);
		Matrix weights = new Matrix(numEdges, 1);
		numEdges = 0; // reset the number of edges
		float edgeMagnitude = 0;
		if (positions.rows > winSize * 2 + 1) {
			// a good initial distribution of edges is satisfied
			for (m = -winSize; m <= winSize; m++) {
				for (n = -winSize; n <= winSize; n++) {
					boolean trueEdge = false;
					edgeMagnitude = 0;
					for (int comp = 0; comp < imgComps; comp++) {
						float edgeX = Math.abs(edgeImgs.df_dx[x + m][y + n][comp]);
						float edgeY = Math.abs(edgeImgs.df_dy[x + m][y + n][comp]);
						edgeMagnitude += edgeX * edgeX + edgeY * edgeY;
						if (edgeX > 0 || edgeY > 0) {
							trueEdge = true;
							break;
						}
					}
					if (trueEdge) { // if there is an edge on this point
						mapIndex = new Point2i(m + x, n + y);
						exactLocation = (Point2f) exactEdgeLocation.get(mapIndex);
						positions.data[numEdges][0] = exactLocation.x - x;
						positions.data[numEdges][1] = exactLocation.y - y;
						weights.data[numEdges][0] = edgeMagnitude;
						numEdges++;
					}
				}
			}

			// fit conic curve to edges
			ImplicitPolynomial ipA = new ImplicitPolynomialFit()
					.weightedFitHyperbola(positions, weights);
			if (ipA == null) {
				return thisCorner;
			}
			// test if it is a hyperbolic conic
			double[] coeffsA = ipA.getCoefficients();
			double energy = coeffsA[3]
					* (coeffsA[5] * coeffsA[0] - coeffsA[2] * coeffsA[2] / 4)
					- coeffsA[4] / 2 * (coeffsA[0] * coeffsA[4] / 2 - coeffsA[1]
							* coeffsA[2] / 4) + coeffsA[1] / 2 * (coeffsA[2]
							* coeffsA[4] / 4 - coeffsA[1] * coeffsA[5] / 2);
			if (energy > thresholdCurvature) { // if not hyperbola, it is a line
				return thisCorner;
			}
			Matrix ctr_pt = new Matrix(3, 1);
			Matrix[] axis_vecs = new Matrix[2];
			for (int mm = 0; mm < 2; mm++) {
				axis_vecs[mm] = new Matrix(3, 1);
			}
			// move the hyperbola to standard position
			ImplicitPolynomial ipB = ipA.quadricToStandardPosition(ctr_pt,
					axis_vecs);
			double[] coeffsB = ipB.getCoefficients();
			if (coeffsB[3] < 0) {
				for (int i = 0; i < coeffsB.length; i++) {
					coeffsB[i] *= -1;
				}
			}
			if (coeffsB[5] > 0) {
				return thisCorner;
			}
			double b = Math.sqrt(coeffsB[3]);
			double a = Math.sqrt(-coeffsB[5]);
			// test if the hyperbola is too flat
			if ((a * a / (a * a + b * b)) < thresholdCornerAngle
					|| (b * b / (a * a + b * b)) < thresholdCornerAngle) {
				return thisCorner;
			}
			// calculate rotation matrix

			Matrix Q = new Matrix(2, 2);
			Q.data[0][0] = coeffsA[3];
			Q.data[1][0] = coeffsA[4] / 2;
			Q.data[0][1] = coeffsA[4] / 2;
			Q.data[1][1] = coeffsA[5];
			Matrix[] eigValueAndVec = Q.getSymmetricEigenValuesandVectors();
			Matrix rotation = eigValueAndVec[1];// save eigenVectors

			Matrix direction1 = new Matrix(2, 1);
			direction1.data[0][0] = a;
			direction1.data[1][0] = b;
			Matrix direction2 = new Matrix(2, 1);
			direction2.data[0][0] = -a;
			direction2.data[1][0] = b;
			direction1 = Matrix.multiply(rotation, direction1);
			direction2 = Matrix.multiply(rotation, direction2);
			Vector2d vecMax = new Vector2d(direction1.data[0][0],
					direction1.data[1][0]);
			Vector2d vecMin = new Vector2d(direction2.data[0][0],
					direction2.data[1][0]);
			vecMax.normalize();
			vecMin.normalize();
			// calculate residual
			double minResidual = 0;
			int cnt = 0;
			boolean[] validLabel = new boolean[positions.rows];
			for (n = 0; n < positions.rows; n++) {
				// vertical distance to each asymptote
				double dis1 = Math.abs(-(positions.data[n][0] - ctr_pt.data[0][0])
						* vecMax.y
						+ (positions.data[n][1] - ctr_pt.data[1][0]) * vecMax.x);
				double dis2 = Math.abs(-(positions.data[n][0] - ctr_pt.data[0][0])
						* vecMin.y
						+ (positions.data[n][1] - ctr_pt.data[1][0]) * vecMin.x);
				if (dis1 < dis2) {
					minResidual = dis1;
				} else {
					minResidual = dis2;
				}
				if (minResidual < 2) {
					cnt++;
					validLabel[n] = true;
				} else {
					validLabel[n] = false;
				}
			}
			// too few edges close to the fitted asymptotes
			if (cnt < winSize * 2 + 1) {
				return thisCorner;
			}
			// refit without the edges far from the fitted hyperbola

			if (cnt < positions.rows) {
				Matrix newPositions = new Matrix(cnt, 2);
				Matrix newWeights = new Matrix(cnt, 1);
				cnt = 0;
				for (int n0 = 0; n0 < validLabel.length; n0++) {
					if (validLabel[n0]) {
						newPositions.data[cnt][0] = positions.data[n0][0];
						newPositions.data[cnt][1] = positions.data[n0][1];
						newWeights.data[cnt][0] = weights.data[n0][0];
						cnt++;
					}
				}
				positions = newPositions;
				weights = newWeights;

				ipA = new ImplicitPolynomialFit().weightedFitHyperbola(
						positions, weights);
				if (ipA == null) {
					return thisCorner;
				}
				coeffsA = ipA.getCoefficients();
				// test if it is a hyperbolic conic
				energy = coeffsA[3]
						* (coeffsA[5] * coeffsA[0] - coeffsA[2] * coeffsA[2]
								/ 4) - coeffsA[4] / 2
						* (coeffsA[0] * coeffsA[4] / 2 - coeffsA[1] * coeffsA[2]
								/ 4) + coeffsA[1] / 2
						* (coeffsA[2] * coeffsA[4] / 4 - coeffsA[1]
								* coeffsA[5] / 2);
				if (energy > thresholdCurvature) {// if not hyperbola, it is a
					// line
					return thisCorner;
				}
				// calculate new center point and eigenVectors again
				ctr_pt = new Matrix(3, 1);
				axis_vecs = new Matrix[2];
				for (int mm = 0; mm < 2; mm++) {
					axis_vecs[mm] = new Matrix(3, 1);
				}
				// move the hyperbola to standard position
				ipB = ipA.quadricToStandardPosition(ctr_pt, axis_vecs);
				coeffsB = ipB.getCoefficients();
				if (coeffsB[3] < 0) {
					for (int i = 0; i < coeffsB.length; i++) {
						coeffsB[i] *= -1;
					}
				}
				if (coeffsB[5] > 0) {
					return thisCorner;
				}
				b = Math.sqrt(coeffsB[3]);
				a = Math.sqrt(-coeffsB[5]);
				// test if the hyperbola is too flat
				if ((a * a / (a * a + b * b)) < thresholdCornerAngle
						|| (b * b / (a * a + b * b)) < thresholdCornerAngle) {
					return thisCorner;
				}

				Q = new Matrix(2, 2);
				Q.data[0][0] = coeffsA[3];
				Q.data[1][0] = coeffsA[4] / 2;
				Q.data[0][1] = coeffsA[4] / 2;
				Q.data[1][1] = coeffsA[5];
				eigValueAndVec = Q.getSymmetricEigenValuesandVectors();
				rotation = eigValueAndVec[1];// save eigenVectors

				direction1 = new Matrix(2, 1);
				direction1.data[0][0] = a;
				direction1.data[1][0] = b;
				direction2 = new Matrix(2, 1);
				direction2.data[0][0] = -a;
				direction2.data[1][0] = b;
				direction1 = Matrix.multiply(rotation, direction1);
				direction2 = Matrix.multiply(rotation, direction2);
				vecMax = new Vector2d(direction1.data[0][0], direction1.data[1][0]);
				vecMin = new Vector2d(direction2.data[0][0], direction2.data[1][0]);
				vecMax.normalize();
				vecMin.normalize();
			}
			// calculate residual
			double residual = 0;
			double side1 = 0;// count inside points deviated to side 1 to test
			// if they distributed around the center evenly
			for (n = 0; n < positions.rows; n++) {
				double dis1 = Math.abs(-(positions.data[n][0] - ctr_pt.data[0][0])
						* vecMax.y
						+ (positions.data[n][1] - ctr_pt.data[1][0]) * vecMax.x);
				double dis2 = Math.abs(-(positions.data[n][0] - ctr_pt.data[0][0])
						* vecMin.y
						+ (positions.data[n][1] - ctr_pt.data[1][0]) * vecMin.x);
				if (dis1 < dis2) {
					residual += dis1;
					side1++;
				} else {
					residual += dis2;
				}
			}
			residual /= positions.rows;
			if (residual > thresholdFitError) {
				return thisCorner;
			}
			// test if edges inside window distributed around centre evenly
			if (side1 / positions.rows < thresholdEdgeDistribution
					|| side1 / positions.rows > 1
							- thresholdEdgeDistribution) {
				return thisCorner;
			}

			double J = coeffsA[3] * coeffsA[5] - (coeffsA[4] * coeffsA[4]) / 4;
			thisCorner = new Corner(J, residual, vecMax, vecMin, x
					+ ctr_pt.data[0][0], y + ctr_pt.data[1][0], energy);
		}
		return thisCorner;
	}

	ArrayList<Corner> findCalibrationPatternCorners(float[][][] I_pix,
			Hashtable parameters) {
		int imgHeight = I_pix.length;
		int imgWidth = I_pix[0].length;
		int imgComps = I_pix[0][0].length;
		int windowsize = ((Integer) parameters.get("windowsize")).intValue();
		if (windowsize <= 0) {
			windowsize = 7;
		}
		int winSize = windowsize >> 1;// suppose windowSize is odd
		// at first, blur the image
		float[][][] blurredImage = blurImage(I_pix);

		// then, compute image gradient
		float edge_threshold = ((Float) parameters.get("edge_threshold"))
				.floatValue();
		if (edge_threshold <= 0) {
			edge_threshold = 0;
		}
		edgeImages = computeImageGradientAndThreshold(blurredImage,
				edge_threshold, false);

		double threshold = ((Double) parameters.get("corner_threshold1"))
				.doubleValue();
		if (threshold <= 0) {
			threshold = 12.0
					* Math.sqrt(0.5
							* (edgeImages.avgDxMagnitude
									* edgeImages.avgDxMagnitude + edgeImages.avgDyMagnitude
									* edgeImages.avgDyMagnitude));
		}
		System.out.println("First threshold is " + threshold);
		ArrayList<Corner> cornerList = new ArrayList<Corner>();
		// select corners whose second eigenvalue is larger than threshold
		Matrix Q = new Matrix(2, 2);
		Matrix[] eigVals_eigVecs = null;
		Vector2d vecMax = new Vector2d();
		Vector2d vecMin = new Vector2d();

		Corner possibleCorner = null;
		for (int h = 0; h < imgHeight; h++) {
			for (int w = 0; w < imgWidth; w++) {
				if ((h - winSize) < 0 || (h + winSize) >= imgHeight
						|| (w - winSize) < 0 || (w + winSize) >= imgWidth) {
					continue; // window must lie inside the image
				}
				possibleCorner = computeCorner(edgeImages, w, h, winSize);
				if (possibleCorner != null
						&& possibleCorner.lambda[1] > threshold) {
					cornerList.add(possibleCorner);
				}
			}
		}

		System.out.println("There are " + cornerList.size()
				+ " corners initially detected.");
		// delete all the corners below the second threshold
		double meanVal = 0;
		for (int cornerIndex = 0; cornerIndex < cornerList.size(); cornerIndex++) {
			Corner thisCorner = cornerList.get(cornerIndex);
			meanVal += thisCorner.lambda[1];
		}
		meanVal /= cornerList.size();
		double threshHold = ((Double) parameters.get("corner_threshold2"))
				.doubleValue();
		if (threshHold <= 0) {
			threshHold = 12.5 * meanVal;
		}

		System.out.println("Second threshold is " + threshHold);

		for (int cornerIndex = 0; cornerIndex < cornerList.size(); cornerIndex++) {
			Corner thisCorner = cornerList.get(cornerIndex);
			if (thisCorner.lambda[1] < threshHold) {
				cornerList.remove(thisCorner);
				cornerIndex--;
			}
		}
		System.out.println("After thresholding there are " + cornerList.size()
				+ " corners.");

		// delete isolated corners
		ArrayList<Corner> centerList = new ArrayList<Corner>();
		double distanceThreshold = new Vector2d(winSize, winSize).length();
		for (int cornerIndex = 0; cornerIndex < cornerList.size(); cornerIndex++) {
			Corner thisCorner = cornerList.get(cornerIndex);
			for (int otherCornerIndex = 0; otherCornerIndex < cornerList.size(); otherCornerIndex++) {
				if (otherCornerIndex != cornerIndex) {
					Corner otherCorner = cornerList.get(otherCornerIndex);
					double cornerDistance = thisCorner.location
							.distance(otherCorner.location);
					if (cornerDistance < distanceThreshold) {
						thisCorner.numCloseCorners++;
					}
				}
			}
			if (thisCorner.numCloseCorners > 2.8 * winSize * winSize) {
				centerList.add(thisCorner);
			}
		}
		cornerList.clear();
		cornerList = centerList;
		System.out.println("After removing isolated corners there are "
				+ cornerList.size() + " corners.");
		// non-maximum suppression
		ArrayList<Corner> closeCorners = new ArrayList<Corner>();
		for (int repeat = 0; repeat < 3; repeat++) {
			for (int cornerIndex = 0; cornerIndex < cornerList.size(); cornerIndex++) {
				Corner thisCorner = cornerList.get(cornerIndex);
				closeCorners.add(thisCorner);
				double localMax = thisCorner.energy;
				Corner localMaxCorner = thisCorner;
				for (int otherCornerIndex = 0; otherCornerIndex < cornerList
						.size(); otherCornerIndex++) {
					if (otherCornerIndex != cornerIndex) {
						Corner otherCorner = cornerList.get(otherCornerIndex);
						double cornerDistance = thisCorner.location
								.distance(otherCorner.location);
						if (cornerDistance < 3.0 * distanceThreshold) {
							closeCorners.add(otherCorner);
							if (otherCorner.energy > localMax) {
								localMax = otherCorner.energy;
								localMaxCorner = otherCorner;
							}
						}
					}
				}
				for (int delCornerIndex = 0; delCornerIndex < closeCorners
						.size(); delCornerIndex++) {
					Corner delCorner = closeCorners.get(delCornerIndex);
					if (delCorner != localMaxCorner) {
						cornerList.remove(delCorner);
					}
				}
				closeCorners.clear();
			}
		}
		System.out.println("After non-maximum suppression there are "
				+ cornerList.size() + " corners.");
		return cornerList;
	}

	ArrayList<Corner> findPossibleCornersIPFit(float[][][] I_pix,
			Hashtable params) {
		int imgHeight = I_pix.length;
		int imgWidth = I_pix[0].length;
		int imgComps = I_pix[0][0].length;
		// parameters initialize
		int winSize = ((Integer) params.get("winSize")).intValue();
		double thresholdEdgeStrength = ((Double) params.get("edgeStrength"))
				.doubleValue();
		double thresholdCurvature = ((Double) params.get("curvature"))
				.doubleValue();
		double thresholdFitError = ((Double) params.get("fitError"))
				.doubleValue();
		double thresholdEdgeDistribution = ((Double) params
				.get("edgeDistribution")).doubleValue();
		double thresholdCornerAngle = ((Double) params.get("cornerAngle"))
				.doubleValue();

		// at first, blur the image
		float[][][] blurredImage = blurImage(I_pix);

		// then, compute image gradient
		edgeImages = computeImageGradientAndThreshold(blurredImage, 0, false);

		double threshold = 2 * thresholdEdgeStrength
				* Math.sqrt(0.5
						* (edgeImages.avgDxMagnitude * edgeImages.avgDxMagnitude + edgeImages.avgDyMagnitude
								* edgeImages.avgDyMagnitude));
		System.out.println("Threshold for edge image is " + threshold);
		HashMap exactEdgeLocation = edgeThinning(edgeImages, threshold, true);

		// display the gradient image

		int row = edgeImages.df_dx.length;
		int col = edgeImages.df_dx[0].length;
		float[][][] toFit = new float[row][col][1];
		for (int i = 0; i < row; i++) {
			for (int j = 0; j < col; j++) {
				if (Math.abs(edgeImages.df_dx[i][j][0]) > threshold
						|| Math.abs(edgeImages.df_dy[i][j][0]) > threshold) {
					toFit[i][j][0] = 10 * (float) Math.sqrt(edgeImages.df_dx[i][j][0]
							* edgeImages.df_dx[i][j][0] + edgeImages.df_dy[i][j][0]
							* edgeImages.df_dy[i][j][0]);
				} else {
					toFit[i][j][0] = 0;
				}
			}
		}
		jminer.makeImageFrame("Gradient", ImageProcessor.render(toFit));

		ArrayList<Corner> cornerList = new ArrayList<Corner>();
		Corner possibleCorner = null;
		for (int h = 0; h < imgHeight; h++) {
			for (int w = 0; w < imgWidth; w++) {
				if ((h - winSize) < 0 || (h + winSize) >= imgHeight
						|| (w - winSize) < 0 || (w + winSize) >= imgWidth) {
					continue; // window must lie inside the image
				}
				possibleCorner = computeCornerIPFit(edgeImages,
						exactEdgeLocation, h, w, winSize, thresholdCurvature,
						thresholdFitError, thresholdEdgeDistribution,
						thresholdCornerAngle);
				if (possibleCorner != null) {
					cornerList.add(possibleCorner);
				}
			}
		}
		System.out.println("There are " + cornerList.size()
				+ " corners initially detected.");
		double distanceThreshold = Math.sqrt(2) * winSize + 1;

		// keep the corner with the smaller absolute energy among close ones
		for (int cornerIndex = 0; cornerIndex < cornerList.size() - 1; cornerIndex++) {
			Corner thisCorner = cornerList.get(cornerIndex);
			for (int compareIndex = cornerIndex + 1; compareIndex < cornerList
					.size(); compareIndex++) {
				Corner otherCorner = cornerList.get(compareIndex);
				double cornerDistance = thisCorner.location
						.distance(otherCorner.location);
				if (cornerDistance < distanceThreshold) {
					if (Math.abs(thisCorner.energy) <= Math
							.abs(otherCorner.energy)) {
						cornerList.remove(compareIndex);
						compareIndex--;
					} else {
						cornerList.remove(cornerIndex);
						cornerIndex--;
						break;

					}
				}
			}
		}

		System.out.println("After non-minimum suppression there are "
				+ cornerList.size() + " corners.");
		return cornerList;
	}

	// detect corners by hyperbolic fit
	public Matrix hyperbolicCornerDetection(float[][][] I_pix, Hashtable params) {
		ArrayList<Corner> cornerList = new ArrayList<Corner>();
		cornerList = findPossibleCornersIPFit(I_pix, params);

		int N = cornerList.size();
		Matrix toReturn = new Matrix(N, 6);
		Corner temp = new Corner();
		for (int i = 0; i < N; i++) {
			temp = (Corner) cornerList.get(i);
			toReturn.data[i][0] = temp.location.x;
			toReturn.data[i][1] = temp.location.y;
			toReturn.data[i][2] = temp.eigVec[0].x;
			toReturn.data[i][3] = temp.eigVec[0].y;
			toReturn.data[i][4] = temp.eigVec[1].x;
			toReturn.data[i][5] = temp.eigVec[1].y;
		}
		return toReturn;
	}

	/**
	 * Get a part of the image
	 * 
	 * @param image
	 *            The image to get a part of
	 * @param x
	 *            The starting x value (corner of rectangle in upper left)
	 * @param y
	 *            The starting y value (corner of rectangle in upper left)
	 * @param w
	 *            The width of the rectangle
	 * @param h
	 *            The height of the rectangle
	 * @return An image that is the rectangle inside the original image
	 */
	float[][][] getSubImage(float[][][] image, int x, int y, int w, int h) {
		int components = image[0][0].length;
		float[][][] subImage = new float[h][w][components];
		for (int yPos = y; yPos < y + h; yPos++) {
			for (int xPos = x; xPos < x + w; xPos++) {
				for (int comp = 0; comp < components; comp++) {
					subImage[yPos - y][xPos - x][comp] = image[yPos][xPos][comp];
				}
			}
		}
		return subImage;
	}
}
