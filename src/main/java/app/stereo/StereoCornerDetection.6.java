package app.stereo;

import algorithms.ImplicitPolynomialFit;
import app.JMiner;

import gui.ImageFrame;
import java.awt.Point;
import java.util.ArrayList;

import javax.vecmath.Point2d;
import javax.vecmath.Vector2d;

import math.ImplicitPolynomial;
import math.Matrix;

public class StereoCornerDetection {

	JMiner jminer;

    	/**
	 * for each corner point, search four neighbours by the two edges vector
	 * @param position
	 * @param edgeVectors
	 * @param blockSize
	 * @return 
	 */
	private int[][] searchNeighbors(Point2d[] position, Vector2d[] edgeVectors, 
		double[] blockSize) 
	{
		int[][] neighborIndex = new int[position.length][4];
		
		// set -1 for initial value
		for(int n=0;n<neighborIndex.length;n++){
			for(int m=0;m<4;m++) {
				neighborIndex[n][m] = -1;
			}
		}
		
		Point2d expectPosition = new Point2d();
		for(int n=0;n<position.length;n++) {
			expectPosition.x = position[n].x + edgeVectors[0].x * blockSize[0];
			expectPosition.y = position[n].y + edgeVectors[0].y * blockSize[0];
			for(int m=0;m<position.length;m++) {
				double distance = expectPosition.distance(position[m]);
				if (distance < blockSize[0] * 0.4) {
					neighborIndex[n][0] = m;
					break;
				}
			}
			// neighbor of Edge2
			expectPosition.x = position[n].x + edgeVectors[1].x * blockSize[1];
			expectPosition.y = position[n].y + edgeVectors[1].y * blockSize[1];
			for(int m=0;m<position.length;m++) {
				double distance = expectPosition.distance(position[m]);
				if (distance < blockSize[1] * 0.4) {
					neighborIndex[n][1] = m;
					break;
				}
			}
			// neighbor of Edge3
			expectPosition.x = position[n].x - edgeVectors[0].x * blockSize[0];
			expectPosition.y = position[n].y - edgeVectors[0].y * blockSize[0];
			for(int m=0;m<position.length;m++) {
				double distance = expectPosition.distance(position[m]);
				if (distance < blockSize[0] * 0.4) {
					neighborIndex[n][2] = m;
					break;
				}
			}
			// neighbor of Edge4
			expectPosition.x = position[n].x - edgeVectors[1].x * blockSize[1];
			expectPosition.y = position[n].y - edgeVectors[1].y * blockSize[1];
			for(int m=0;m<position.length;m++) {
				double distance = expectPosition.distance(position[m]);
				if (distance < blockSize[1] * 0.4) {
					neighborIndex[n][3] = m;
					break;
				}
			}
		}
		
		return neighborIndex;
	}
	
	/**
	 * label each corner
	 * 1: interior corner
	 * 2: edge corner
	 * 3: board corner
	 * 0: invalid corner
	 * @param neighborIndex
	 * @return 
	 */
	private int[] initialLabel(int[][] neighborIndex) {
	
		int[] label = new int[neighborIndex.length];
		
		// 0 for invalid point
		// 1 for interior point
		// 2 for edge point
		// 3 for board point
		for(int n=0;n<neighborIndex.length;n++) {
			int cnt = 0;
			for(int m=0;m<4;m++) {
				if (neighborIndex[n][m] != -1) {
					cnt++;
				}
			}
			if (cnt == 4) {
				label[n] = 1;
			} else if (cnt == 3) {
				label[n] = 2;
			} else if (cnt == 2) {
				label[n] = 3;
			} else{
				label[n] = 0;
			}
		}
		
		// should be improved, check the connectivity of each corner
		boolean change = true;
		int[] updateLabel = new int[label.length];
		while(change) {
			// update the label
			for(int n=0;n<neighborIndex.length;n++) {
				int cnt = 0;
				for(int m=0;m<4;m++) {
					if (neighborIndex[n][m] == -1) {
						continue;
					} if (label[neighborIndex[n][m]] != 0) {
						cnt++;
					}
				}
				
				if (cnt == 4) {
					updateLabel[n] = 1;
				} else if (cnt == 3) {
					updateLabel[n] = 2;
				} else if (cnt == 2) {
					updateLabel[n] = 3;		// 2nd order coner
				} else{
					updateLabel[n] = 0;
				}
				
			}
			
			change = false;
			for(int n=0;n<label.length;n++) {
				if (label[n] != updateLabel[n]) {
					label[n] = updateLabel[n];
					change = true;
				}
			}
		}
		
		return updateLabel;
	}
	
	/**
	 * iterative labeling 
	 * @param neighborIndex
	 * @param initLabel
	 * @return 
	 */
	private int[] iterLabelSui(int[][] neighborIndex, int[] initLabel) {

		int[] newLabel = new int[neighborIndex.length];
		boolean change = true;
		int iter = 10;
		while(change && iter > 0) {
			for(int n=0;n<neighborIndex.length;n++) {
				if (initLabel[n] == 0) {
					newLabel[n] = 0;
				} else if (initLabel[n] == 1) {
					newLabel[n] = 1;
				} else {
					int cnt = 0;
					for(int m=0;m<4;m++) {
						int index = neighborIndex[n][m];
						if (index == -1) {
							continue;
						} else if (initLabel[index] == 1) {
							cnt++;
						}
					}
					if (cnt >= 2) {
						newLabel[n] = 1;
					} else if (cnt == 1) {
						newLabel[n] = 2;
					} else {
						newLabel[n] = 3;
					}
				}
			}
			
			change = false;
			for(int n=0;n<initLabel.length;n++) {
				if (initLabel[n] != newLabel[n]) {
					initLabel[n] = newLabel[n];
					change = true;
				}
			}
			iter--;
		}
		
		return newLabel;
	}

	/**
	 * computing lines cross board corners 
	 *  for each board corner, there are four lines, use Hough transformation
	 * or K-means order lines 
	 * @param label
	 * @param neighborIndice
	 * @param position 
	 */
	private Point2d[] locateBoardCornerAlongBoardEdge(int[] label,
		int[][] neighborIndice, Point2d[] position, 
        Vector2d[] edgeVec)
	{
		// acquire coner points
		ArrayList[] cornerOnEdgeList = new ArrayList[4];
		for(int n=0;n<4;n++) {
			cornerOnEdgeList[n] = new ArrayList();
		}
		
		int N = 0;
		for(int n=0;n<label.length;n++) {
			if (label[n] == 2) {
				N++;
			}
		}
		
		int[] tCornerIndice = new int[N];
		double[] thetaAndRho = new double[N * 2];
		
		int cnt = 0;
		for(int n=0;n<label.length;n++) {
			if(label[n] == 2) {
				int neighborIndex = 0;
				
				// find the pair point
				for(int m=0;m<4;m++) {
					neighborIndex = neighborIndice[n][m];
					if (neighborIndex < 0) {
						continue;
					} else {
						if (label[neighborIndex] == 2) {
							break;
						} else {
							continue;
						}
					}
				}
				double[] temp = computeLineParams(position[n], position[neighborIndex]);
				tCornerIndice[cnt] = n;
				thetaAndRho[cnt*2] = temp[0];
				thetaAndRho[cnt*2+1] = temp[1];
				cnt++;
			}
		}
		
		// four mean clustering
		double[][] lineParam = new double[4][3];
			lineParam = fourMeanClusterLines(thetaAndRho, tCornerIndice, position, edgeVec);
		
		// Board corner points
		Point2d[] boardCorners = new Point2d[4];
		
		// compute the cross point for each pair lines
		cnt = 0;
		for(int n=0;n<3;n++) {
			//  if two lines is vertical, base on the angle of the lines from
			// previous calculation
			Vector2d dir1 = new Vector2d(lineParam[n][1], lineParam[n][2]);
			dir1.normalize();
			for(int m=n+1;m<4;m++) {
				Vector2d dir2 = new Vector2d(lineParam[m][1], lineParam[m][2]);
				dir2.normalize();
				if (Math.abs(dir1.dot(dir2)) > 0.8) {
					continue;
				} else {
					double a1 = lineParam[n][1];
					double b1 = lineParam[n][2];
					double c1 = lineParam[n][0];
					double a2 = lineParam[m][1];
					double b2 = lineParam[m][2];
					double c2 = lineParam[m][0];
					
					boardCorners[cnt] = new Point2d();
					boardCorners[cnt].y = (a2*c1 - a1*c2) / (a1*b2 - a2*b1);
					boardCorners[cnt].x = (b2*c1 - b1*c2) / (a2*b1 - a1*b2);
					cnt++;
				}
			}
		}
	
		return boardCorners;
	}
	
	/**
	 * compute line parameter, theta (slope) and rho (distance between origin
	 * and the line) 
	 * @param p1
	 * @param p2
	 * @return 
	 */
	public double[] computeLineParams(Point2d p1, Point2d p2) {
		double[] params = new double[2];
		params[0] = Math.atan((p1.y - p2.y)/(p1.x - p2.x));
		params[1] = Math.abs((p2.x-p1.x)*p1.y - (p2.y-p1.y)*p1.x) / 
			Math.sqrt((p2.x-p1.x)*(p2.x-p1.x)+(p2.y-p1.y)*(p2.y-p1.y));
		return params;
	}
	
	/**
	 * fit line into the set of points
	 * @param thetaAndRho
	 * @param position
	 * @return 
	 */
	private double[][] fourMeanClusterLines(double[] thetaAndRho,
		int[] tCornerIndice, Point2d[] position, Vector2d[] edgeVec) 
	{

		// Margin 0,1 for the same direction, and Margin 2,3 for the other
		double theta0 = Math.atan(edgeVec[0].y/edgeVec[0].x);
		double theta1 = Math.atan(edgeVec[1].y/edgeVec[1].x);
		
		double meanRho0 = 0;
		double meanRho1 = 0;
		ArrayList group0 = new ArrayList();
		ArrayList group1 = new ArrayList();
		
		for(int n=0;n<thetaAndRho.length;n+=2) {
			double disTheta0, disTheta1;
			if (Math.abs(thetaAndRho[n] - theta0) < 
			 Math.abs(thetaAndRho[n]-theta0-Math.PI))
			{
				disTheta0 = Math.abs(thetaAndRho[n] - theta0);
			} else {
				disTheta0 = Math.abs(thetaAndRho[n]-theta0-Math.PI);
			}
			
			if (Math.abs(thetaAndRho[n] - theta1) < 
			  Math.abs(thetaAndRho[n]-theta1-Math.PI))
			{
				disTheta1 = Math.abs(thetaAndRho[n] - theta1);
			} else {
				disTheta1 = Math.abs(thetaAndRho[n]-theta1-Math.PI);
			}

			if (disTheta0 < disTheta1) {
				group0.add(n);
				meanRho0 += thetaAndRho[n+1];
			} else {
				group1.add(n);
				meanRho1 += thetaAndRho[n+1];
			}
		}
		meanRho0 = meanRho0 / (double)group0.size();
		meanRho1 = meanRho1 / (double)group1.size();
		
		// we have to make line constraint x-----> y<------|    |
		ArrayList edge0 = new ArrayList();		// the same direction, rho above the mean
		ArrayList edge1 = new ArrayList();		// the same direction, rho not above the mean
		ArrayList edge2 = new ArrayList();		// the other direction, rho above the mean
		ArrayList edge3 = new ArrayList();		// the other direction, rho not above the mean
		
		for(int n=0;n<group0.size();n++) {
			int i = (Integer)group0.get(n);
			double rho = thetaAndRho[i+1];
			if( rho > meanRho0) {
				edge0.add(tCornerIndice[i/2]);
			} else {
				edge1.add(tCornerIndice[i/2]);
			}
		}
		
		for(int n=0;n<group1.size();n++) {
			int i = (Integer)group1.get(n);
			double rho = thetaAndRho[i+1];
			if( rho > meanRho1) {
				edge2.add(tCornerIndice[i/2]);
			} else {
				edge3.add(tCornerIndice[i/2]);
			}
		}
		
		// compute the parameters for each line separately
		double[][] toReturn = new double[4][3];
		Point2d[] edgePoints = new Point2d[edge0.size()];
		for(int n=0;n<edge0.size();n++) {
			int i = (Integer)edge0.get(n);
			edgePoints[n] = new Point2d(position[i]);
		}
		toReturn[0] = estimateLineParams(edgePoints);
		
		edgePoints = new Point2d[edge1.size()];
		for(int n=0;n<edge1.size();n++) {
			int i = (Integer)edge1.get(n);
			edgePoints[n] = new Point2d(position[i]);
		}
		toReturn[1] = estimateLineParams(edgePoints);

		edgePoints = new Point2d[edge2.size()];
		for(int n=0;n<edge2.size();n++) {
			int i = (Integer)edge2.get(n);
			edgePoints[n] = new Point2d(position[i]);
		}
		toReturn[2] = estimateLineParams(edgePoints);

		edgePoints = new Point2d[edge3.size()];
		for(int n=0;n<edge3.size();n++) {
			int i = (Integer)edge3.get(n);
			edgePoints[n] = new Point2d(position[i]);
		}
		toReturn[3] = estimateLineParams(edgePoints);
		
		return toReturn;
	}
	
	public double[] estimateLineParams(Point2d[] points) {
		
		int N = points.length;

		Matrix pts = new Matrix(N, 2);
							
		for (int n = 0; n < N; n++) {
				pts.data[n][0] = points[n].x;
				pts.data[n][1] = points[n].y;
		}

		//use a first degree polynomial, i.e. a line
		ImplicitPolynomialFit polyFit = new ImplicitPolynomialFit();
		ImplicitPolynomial IP = polyFit.eigenvalueFit(pts, 1);

		double[] params = IP.getCoefficients();
		
		return params;
	}
	
	/**
	 * make sure the corner points is Clockwise, and the first and third point
	 * is nearest to the first is on the same side as the first edge vector.
	 *        c1     d2---------d1
	 * 		   o        | pdh1	|  p1
	 *   e2          |        |		     e1
	 *      p2     o    |		    |     o
	 *         pdh2    ---------- 
	 *         c3     d4         d3
	 * @param cPosition
	 * @param position
	 * @param edgeVec
	 * @param blockSize 
	 */
	private int[] sortBoardCorner(Point2d[] cPosition, Point2d[] position,
		Vector2d[] edgeVec, double[] blockSize) 
	{
		// direction from the first to the second corner
		Vector2d c1c2 = new Vector2d(cPosition[1].x - cPosition[0].x, cPosition[1].y - cPosition[0].y);
		c1c2.normalize();
		
		double distance12 = cPosition[0].distance(cPosition[1]);
		double distance13 = cPosition[0].distance(cPosition[2]);
		
		// compute block number along two edges
		int[] numBlock = new int[2];
		if (Math.abs(c1c2.dot(edgeVec[0])) > Math.abs(c1c2.dot(edgeVec[1]))) {
			numBlock[0] = (int)Math.round(distance12/blockSize[0]);
			numBlock[1] = (int)Math.round(distance13/blockSize[1]);
		} else {
			numBlock[0] = (int)Math.round(distance12/blockSize[1]);
			numBlock[1] = (int)Math.round(distance13/blockSize[0]);
		}
		
		// make sure grid0 has no more blocks than grid1
		if (numBlock[0] > numBlock[1]) {
			switchPoints(cPosition[1], cPosition[2]);
			
			int tempI = numBlock[0];
			numBlock[0] = numBlock[1];
			numBlock[1] = tempI;
		}
		
		// make sure the first corner point connect to the first point
		// todo, should get a more robust way
		c1c2 = new Vector2d(cPosition[1].x - cPosition[0].x, cPosition[1].y - cPosition[0].y);		
		if (Math.abs(c1c2.dot(new Vector2d(1, 0))) >
			Math.abs(c1c2.dot(new Vector2d(0, 1))))
		{
			if (cPosition[0].x > cPosition[1].x) {
				switchPoints(cPosition[0], cPosition[1]);
				switchPoints(cPosition[2], cPosition[3]);
				
			}
		} else {
			if (cPosition[0].y < cPosition[1].y) {
				switchPoints(cPosition[0], cPosition[1]);
				switchPoints(cPosition[2], cPosition[3]);
				
			}
		}
		
    // make sure the P1 to p2
		c1c2 = new Vector2d(cPosition[2].x - cPosition[0].x, cPosition[2].y - cPosition[0].y);		
		if (Math.abs(c1c2.dot(new Vector2d(1, 0))) > 
			Math.abs(c1c2.dot(new Vector2d(0, 1))))
		{
			if (cPosition[0].x > cPosition[1].x) {
				switchPoints(cPosition[0], cPosition[2]);
				switchPoints(cPosition[1], cPosition[3]);
			}
		} else {
			if (cPosition[0].y > cPosition[1].y) {
				switchPoints(cPosition[0], cPosition[2]);
				switchPoints(cPosition[1], cPosition[3]);
			}
		}
		
		// refine the position of some corner point
		for(int n=0;n<4;n++) {
			for(int m=0;m<position.length;m++) {
				if (cPosition[n].distance(position[m]) < 10) {
					cPosition[n].x = position[m].x;
					cPosition[n].y = position[m].y;
					break;
				}
			}
		}
		
		return numBlock;
	}
	
	public void switchPoints(Point2d p1, Point2d p2) {
		double temp = p1.x;
		p1.x = p2.x;
		p2.x = temp;
		
		temp = p1.y;
		p1.y = p2.y;
		p2.y = temp;
	}
	
	/**
	 * intrepolate missing corners on the board
	 * @param boardCorners
	 * @param blockNum
	 * @param position
	 * @return 
	 */
	private Point2d[][] intrepolateMissingCorners(Point2d[] boardCorners,
		int[] blockNum, Point2d[] position)
	{
		int rows = blockNum[0] + 1;
		int cols = blockNum[1] + 1;
		
		// get the two side from corner1 and corner3
		Point2d[] side1 = intrepolateCornerInARow(boardCorners[0], 
			boardCorners[2], blockNum[1], position);
		Point2d[] side2 = intrepolateCornerInARow(boardCorners[1], 
			boardCorners[3], blockNum[1], position);
	
		// get all corners
		Point2d[][] matchedCorners = new Point2d[cols][rows];
		for(int n=0;n<cols;n++) {
			matchedCorners[n] = intrepolateCornerInARow(side1[n], side2[n], 
				blockNum[0], position);
		}
		
		return matchedCorners;
	}
	
	/**
	 * intrepolate corner in a row between two board corners
	 * @param startP
	 * @param endP
	 * @param blockNum
	 * @param position
	 * @return 
	 */
	private Point2d[] intrepolateCornerInARow(Point2d startP, Point2d endP, 
		int blockNum, Point2d[] position) 
	{
		// search within one quarter of step size
		double distance = startP.distance(endP);
		double threshold = distance/blockNum/4;
		Point2d[] cornerRow = new Point2d[blockNum+1];
		for (int n=0;n<blockNum+1;n++) {
			cornerRow[n] = new Point2d();
		}
		
		// the start and end point is true corner point
		cornerRow[0] = new Point2d(startP);
		cornerRow[blockNum] = new Point2d(endP);
		
		double stepX = (endP.x - startP.x) / blockNum;
		double stepY = (endP.y - startP.y) / blockNum;
		for(int n=1;n<blockNum;n++) {
			Point2d estimateP = new Point2d(startP.x + stepX*n, 
				startP.y + stepY*n);
			for(int m=0;m<position.length;m++) {
				if (estimateP.distance(position[m]) < threshold) {
					estimateP = new Point2d(position[m]);
					break;
				}
			}
			cornerRow[n] = new Point2d(estimateP);
		}

		return cornerRow;
	}
	/**
	 * boardCorners should be ordered like: 
	 *
	 *  0  1
	 *  2  3
	 *
	 * @param detectedCorner
	 * @param boardCorners
	 * @return
	 */
	public Point2d[] refineInputBoardCorners(Point2d[] detectedCorner, Point2d[] boardCorners) {
		
		// align the corners points;
		// not exactly the top left, top right, bottom left and bottom right
		Point2d topL, topR, botL, botR;
			topL = new Point2d(Double.MAX_VALUE, Double.MAX_VALUE);
			topR = new Point2d(Double.MIN_VALUE, Double.MAX_VALUE);
			botL = new Point2d(Double.MAX_VALUE, Double.MIN_VALUE);
			botR = new Point2d(Double.MIN_VALUE, Double.MIN_VALUE);

		for (int i = 0; i < 4; i++) {
			// find the top left corner
			if (boardCorners[i].x + boardCorners[i].y < topL.x + topL.y)
				topL.set(boardCorners[i]);
			// find the top right
			if (boardCorners[i].x - boardCorners[i].y > topR.x - topR.y)
				topR.set(boardCorners[i]);
			// find the bottom left
			if (boardCorners[i].x - boardCorners[i].y < botL.x - botL.y)
				botL.set(boardCorners[i]);
			// find the bottom right
			if (boardCorners[i].x + boardCorners[i].y > botR.x + botR.y)
				botR.set(boardCorners[i]);
		}

		// last step: refine the corners
		for (int i = 0; i < detectedCorner.length; i++) {
			if (topL.distance(detectedCorner[i]) < 10)
				topL.set(detectedCorner[i]);
			if (topR.distance(detectedCorner[i]) < 10)
				topR.set(detectedCorner[i]);
			if (botL.distance(detectedCorner[i]) < 10)
				botL.set(detectedCorner[i]);
			if (botR.distance(detectedCorner[i]) < 10)
				botR.set(detectedCorner[i]);
		}

		// output
		boardCorners[0].set(topL);
		boardCorners[1].set(topR);
		boardCorners[2].set(botL);
		boardCorners[3].set(botR);

		return boardCorners;
	}

	 public Point2d[] inputBoardCorners(Point2d[] detectedCorner, int imgIndex) {
		
		// find four mutual boardCorners.
		Point2d[] boardCorners = new Point2d[4];
		for (int i = 0; i < 4; i++)
			boardCorners[i] = new Point2d();

		// take the calibration points marked on the selected image
		Object[] objs = jminer.imageFrameTreePane.getSelectedObjects();
		if (objs[imgIndex] instanceof ImageFrame) {
      System.out.println("Object[" + imgIndex + "] is an ImageFrame");
      ImageFrame imgFrame = (ImageFrame)objs[imgIndex];
      if (imgFrame.myImagePane.hasSufficientCalibrationData()) {
        Point[] calibrationPoints = imgFrame.myImagePane.getCalibrationPoints();
	      for (int ptIdx = 0; ptIdx < calibrationPoints.length; ptIdx++) {
					boardCorners[ptIdx].x = calibrationPoints[ptIdx].x;
					boardCorners[ptIdx].y = calibrationPoints[ptIdx].y;
          System.out.println("calibrationPoint[" + ptIdx + "] = " +
              calibrationPoints[ptIdx]);
        }
      }
		}

		// align the corners points;
		// not exactly the top left, top right, bottom left and bottom right
		Point2d topL, topR, botL, botR;
			topL = new Point2d(Double.MAX_VALUE, Double.MAX_VALUE);
			topR = new Point2d(Double.MIN_VALUE, Double.MAX_VALUE);
			botL = new Point2d(Double.MAX_VALUE, Double.MIN_VALUE);
			botR = new Point2d(Double.MIN_VALUE, Double.MIN_VALUE);

		for (int i = 0; i < 4; i++) {
			// find the top left corner
			if (boardCorners[i].x + boardCorners[i].y < topL.x + topL.y)
				topL.set(boardCorners[i]);
			// find the top right
			if (boardCorners[i].x - boardCorners[i].y > topR.x - topR.y)
				topR.set(boardCorners[i]);
			// find the bottom left
			if (boardCorners[i].x - boardCorners[i].y < botL.x - botL.y)
				botL.set(boardCorners[i]);
			// find the bottom right
			if (boardCorners[i].x + boardCorners[i].y > botR.x + botR.y)
				botR.set(boardCorners[i]);
		}

		// last step: refine the corners
		for (int i = 0; i < detectedCorner.length; i++) {
			if (topL.distance(detectedCorner[i]) < 10)
				topL.set(detectedCorner[i]);			
			if (topR.distance(detectedCorner[i]) < 10)
				topR.set(detectedCorner[i]);			
			if (botL.distance(detectedCorner[i]) < 10)
				botL.set(detectedCorner[i]);
			if (botR.distance(detectedCorner[i]) < 10)
				botR.set(detectedCorner[i]);		
		}

		// output
		boardCorners[0].set(topL);
		boardCorners[1].set(topR);
		boardCorners[2].set(botL);
		boardCorners[3].set(botR);

		return boardCorners;
	}

Point2d[]  findSquare(Point2d[] cornerList) {
	for(int cornerIndex = 0; cornerIndex < cornerList.length; cornerIndex ++) {
		
	}
	return null;
}
}
