package app.stereo;

import app.ImageProcessor;
import app.JMiner;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.vecmath.Point2d;
import javax.vecmath.Point2f;
import javax.vecmath.Vector2d;

public class StereoCornerDetection {
    JMiner jminer;
    EdgeImages edgeImages = null;                          /** image derivatives df_dx and df_dy */
    float[][][] gradientMagnitude = null;
  
    private Point2d[] findBoardCorners(Point2d detectCorner[], float[][][] I_pix) {
        int numP = 6;
        ArrayList[] possibleCorners = new ArrayList[4];
        Point2d[] corner = new Point2d[4];
        //initialization
        for (int i = 0; i < 4; i++) {
            corner[i] = new Point2d();
            possibleCorners[i] = new ArrayList();
        }
        for (int j = 0; j < numP; j++) {
            possibleCorners[0].add(new Point2d(Double.MAX_VALUE, Double.MAX_VALUE));
        }
        for (int j = 0; j < numP; j++) {
            possibleCorners[1].add(new Point2d(Double.MIN_VALUE, Double.MAX_VALUE));
        }
        for (int j = 0; j < numP; j++) {
            possibleCorners[2].add(new Point2d(Double.MAX_VALUE, Double.MIN_VALUE));
        }
        for (int j = 0; j < numP; j++) {
            possibleCorners[3].add(new Point2d(Double.MIN_VALUE, Double.MIN_VALUE));
        }
        int nPoints = detectCorner.length;
        for (int i = 0; i < nPoints; i++) {//every detected corner
            //extract the four possible corners where edges settle 
            double xPlusY = detectCorner[i].x + detectCorner[i].y; //small x+y suggests top-left, large x+y suggests bottom-right
            double xMinusY = detectCorner[i].x - detectCorner[i].y; //large x-y suggests top-right, small x-y suggests bottom-left
            Point2d currentPoint = new Point2d(detectCorner[i].x, detectCorner[i].y);
            //possibleCorners top-left, six smallest (x+y)
            for (int j = 0; j < numP; j++) {
                Point2d pCorner = ((Point2d) possibleCorners[0].get(j));
                if (xPlusY < pCorner.x + pCorner.y) {
                    possibleCorners[0].add(j, currentPoint);
                    possibleCorners[0].remove((int) numP);
                    break;
                }
            }
            //possibleCorners top-right, six largest (x-y)
            for (int j = 0; j < numP; j++) {
                Point2d pCorner = ((Point2d) possibleCorners[1].get(j));
                if (xMinusY > pCorner.x - pCorner.y) {
                    possibleCorners[1].add(j, currentPoint);
                    possibleCorners[1].remove((int) numP);
                    break;
                }
            }
            //possibleCorners bottom-left, six smallest (x-y)
            for (int j = 0; j < numP; j++) {
                Point2d pCorner = ((Point2d) possibleCorners[2].get(j));
                if (xMinusY < pCorner.x - pCorner.y) {
                    possibleCorners[2].add(j, currentPoint);
                    possibleCorners[2].remove((int) numP);
                    break;
                }
            }
            //possibleCorners bottom-right, six largest (x+y)
            for (int j = 0; j < numP; j++) {
                Point2d pCorner = ((Point2d) possibleCorners[3].get(j));
                if (xPlusY > pCorner.x + pCorner.y) {
                    possibleCorners[3].add(j, currentPoint);
                    possibleCorners[3].remove((int) numP);
                    break;
                }
            }

        }//end for detected corners
        //end extraction of possible corners
        //find the corners that have most other corners in the edge line
        int totalNum = 0;
        Point2d realTopLeft = new Point2d();
        Point2d realTopRight = new Point2d();
        Point2d realBotLeft = new Point2d();
        Point2d realBotRight = new Point2d();
        for (int i = 0; i < numP; i++) {
            //for topLeft point
            int topEdgeNum = 0;
            int leftEdgeNum = 0;
            Point2d cornerTopLeft = (Point2d) possibleCorners[0].get(i);
            Point2d bestMatchTopRight = new Point2d();
            Point2d bestMatchBotLeft = new Point2d();
            for (int j = 0; j < numP; j++) {
                Point2d cornerTopRight = (Point2d) possibleCorners[1].get(j);
                ArrayList topEdge = findPointInHorizontalLine(cornerTopLeft, cornerTopRight, detectCorner);
                if (topEdge.size() > topEdgeNum) {
                    topEdgeNum = topEdge.size();
                    bestMatchTopRight = cornerTopRight;
                }
                Point2d cornerBotLeft = (Point2d) possibleCorners[2].get(j);
                ArrayList leftEdge = findPointInVerticalLine(cornerTopLeft, cornerBotLeft, detectCorner);
                if (leftEdge.size() > leftEdgeNum) {
                    leftEdgeNum = leftEdge.size();
                    bestMatchBotLeft = cornerBotLeft;
                }
            }
            if (topEdgeNum * leftEdgeNum > totalNum) {
                totalNum = topEdgeNum * leftEdgeNum;
                realTopLeft = cornerTopLeft;
                realTopRight = bestMatchTopRight;
                realBotLeft = bestMatchBotLeft;
            }
        }
        //find bottom right point as the intersection of the bottom edge
        //and the right edge
        int rightEdgeNum = 0;
        int botEdgeNum = 0;
        Point2d onRightEdge = new Point2d();
        Point2d onBotEdge = new Point2d();
        for (int i = 0; i < numP; i++) {
            Point2d cornerBotRight = (Point2d) possibleCorners[3].get(i);
            ArrayList rightEdge = findPointInVerticalLine(realTopRight, cornerBotRight, detectCorner);
            ArrayList botEdge = findPointInHorizontalLine(realBotLeft, cornerBotRight, detectCorner);
            if (rightEdge.size() > rightEdgeNum) {
                rightEdgeNum = rightEdge.size();
                onRightEdge = cornerBotRight;
            }
            if (botEdge.size() > botEdgeNum) {
                botEdgeNum = botEdge.size();
                onBotEdge = cornerBotRight;
            }
        }
        double k1 = (onBotEdge.y - realBotLeft.y) / (onBotEdge.x - realBotLeft.x);
        double b1 = realBotLeft.y - realBotLeft.x * k1;
        double k2 = (realTopRight.x - onRightEdge.x) / (realTopRight.y - onRightEdge.y);
        double b2 = realTopRight.x - realTopRight.y * k2;
        double y = (k1 * b2 + b1) / (1 - k1 * k2);
        double x = (y - b1) / k1;
        Point2d expectPosition = new Point2d(x, y);
        //find the closest detected corner in the right bottom
        boolean findLastCorner = false;
        for (int i = 0; i < numP; i++) {
            Point2d cornerBotRight = (Point2d) possibleCorners[3].get(i);
            if (expectPosition.distance(cornerBotRight) < 6.0) {
                realBotRight = cornerBotRight;
                System.out.println("Four board corners are already detected and now located");
                findLastCorner = true;
                break;
            }
        }
        if (!findLastCorner) {
            realBotRight = expectPosition;
            System.out.println("Four board corners are located and the right bottom one is interpolated");
        }
        corner[0] = realTopLeft;
        corner[1] = realTopRight;
        corner[2] = realBotLeft;
        corner[3] = realBotRight;
        corner = refineBoardCorners(corner, detectCorner, I_pix);

        return corner;
    }

    private Point2d[] refineBoardCorners(Point2d[] corner, Point2d[] detectCorner, float[][][] I_pix) {
        Point2d realTopLeft = new Point2d(corner[0]);
        Point2d realTopRight = new Point2d(corner[1]);
        Point2d realBotLeft = new Point2d(corner[2]);
        Point2d realBotRight = new Point2d(corner[3]);
        ArrayList edgeList[] = findBoardEdges(detectCorner, corner);
        //judge whether realTopLeft is not a real corner
        Vector2d lineDir1 = new Vector2d(realTopLeft.x - realBotLeft.x, realTopLeft.y - realBotLeft.y);
        lineDir1.scale(1.0 / lineDir1.length());
        Vector2d lineDir2 = new Vector2d(realTopLeft.x - realTopRight.x, realTopLeft.y - realTopRight.y);
        lineDir2.scale(1.0 / lineDir2.length());
        int positionType = positionType(realTopLeft, lineDir1, lineDir2, I_pix);
        if (positionType == 1) {
            realTopLeft = (Point2d) edgeList[2].get(1);
            realTopRight = (Point2d) edgeList[3].get(1);
        }
        if (positionType == 2) {
            realTopLeft = (Point2d) edgeList[0].get(1);
            realBotLeft = (Point2d) edgeList[1].get(1);
        }
        if (positionType == 3) {
            realTopRight = (Point2d) edgeList[3].get(1);
            realBotLeft = (Point2d) edgeList[1].get(1);
            //need to find relative accurate position of x
            realTopLeft = (Point2d) edgeList[2].get(1);
            ArrayList topEdge = findPointInHorizontalLine(realTopLeft, realTopRight, detectCorner);
            sortByRow(topEdge);
            linearInterpolation(topEdge);
            realTopLeft = (Point2d) topEdge.get(1);
        }
        if (positionType != 0) {
            corner[0] = realTopLeft;
            corner[1] = realTopRight;
            corner[2] = realBotLeft;
            edgeList = findBoardEdges(detectCorner, corner);
        }        //judge whether realBotRight is not a real corner
        lineDir1 = new Vector2d(realBotRight.x - realTopRight.x, realBotRight.y - realTopRight.y);
        lineDir1.scale(1.0 / lineDir1.length());
        lineDir2 = new Vector2d(realBotRight.x - realBotLeft.x, realBotRight.y - realBotLeft.y);
        lineDir2.scale(1.0 / lineDir2.length());
        positionType = positionType(realBotRight, lineDir1, lineDir2, I_pix);
        if (positionType == 1) {
            realBotLeft = (Point2d) edgeList[2].get(edgeList[2].size() - 2);
            realBotRight = (Point2d) edgeList[3].get(edgeList[3].size() - 2);
        }
        if (positionType == 2) {
            realTopRight = (Point2d) edgeList[0].get(edgeList[0].size() - 2);
            realBotRight = (Point2d) edgeList[1].get(edgeList[1].size() - 2);
        }
        if (positionType == 3) {
            realTopRight = (Point2d) edgeList[0].get(edgeList[0].size() - 2);
            realBotLeft = (Point2d) edgeList[2].get(edgeList[2].size() - 2);
            //need to find relative accurate position of x
            realBotRight = (Point2d) edgeList[3].get(edgeList[3].size() - 2);
            ArrayList botEdge = findPointInHorizontalLine(realBotLeft, realBotRight, detectCorner);
            sortByRow(botEdge);
            linearInterpolation(botEdge);
            realBotRight = (Point2d) botEdge.get(botEdge.size() - 2);
        }
        if (positionType != 0) {
            corner[1] = realTopRight;
            corner[2] = realBotLeft;
            corner[3] = realBotRight;
        }
        return corner;
    }

    /**
     * Find all corners that are on the checkerboard pattern, starting from the
     * corner closest to the mean position of the known corners.
     *
     * The checkerboard pattern is a square grid.  Using this property, a reasonable
     * estimator of a corner is that 4 edges originate from this corner.  Alternatively,
     * inside corners will be found where 4 edges meet in \epsilon-neighborhood of the corner
     *
     * The method used here identifies co-linear points.
     *
     * @param image - image the corners were detected in
     * @param cornerList - current list of known corners
     *
     * @return a copy of the corner list extended with the found corners
     *
     */
    private ArrayList<Corner> findAllBoardCorners(float[][][] image, ArrayList<Corner> cornerList) {
        // Make a new copy of the list to return and avoid side-effects.
        ArrayList<Corner> cornerListCopy = new ArrayList<Corner>();

        Point2d meanCornerPosition = new Point2d(0, 0);

        for (int cornerIndex = 0; cornerIndex < cornerList.size(); cornerIndex++) {
            meanCornerPosition.add(cornerList.get(cornerIndex).location);
            cornerListCopy.add(cornerList.get(cornerIndex));
        }
        meanCornerPosition.scale(1.0f / cornerList.size());

        // Find the corner closest to the average corner
        Corner centralCorner = cornerList.get(0);
        double minDistCornerIndex = 0;
        double minDistSq = meanCornerPosition.distanceSquared(centralCorner.location);
        for (int cornerIndex = 1; cornerIndex < cornerList.size(); cornerIndex++) {
            if (meanCornerPosition.distanceSquared(cornerList.get(cornerIndex).location) < minDistSq) {
                centralCorner = cornerList.get(cornerIndex);
                minDistCornerIndex = cornerIndex;
                minDistSq = centralCorner.location.distanceSquared(meanCornerPosition);
            }
        }

        // First compute the squared gradient magnitude of the image
        this.gradientMagnitude = new float[this.edgeImages.df_dx.length][this.edgeImages.df_dx[0].length][this.edgeImages.df_dx[0][0].length];
        for (int r = 0; r < this.gradientMagnitude.length; r++) {
            for (int c = 0; c < this.gradientMagnitude[0].length; c++) {
                for (int comp = 0; comp < this.gradientMagnitude[0][0].length; comp++) {
                    this.gradientMagnitude[r][c][comp] = this.edgeImages.df_dx[r][c][comp] * this.edgeImages.df_dx[r][c][comp]
                            + this.edgeImages.df_dy[r][c][comp] * this.edgeImages.df_dy[r][c][comp];
                }
            }
        }

        // Draw the gradient image
        this.jminer.makeImageFrame("gradientMagnitude", ImageProcessor.render(this.gradientMagnitude));

        Vector2d upDownVec = new Vector2d(0, 1);

        Corner searchCorner = centralCorner;
        while (searchCorner != null) {
            searchCorner = findPatternCollinearCorners(centralCorner, cornerListCopy, this.gradientMagnitude, upDownVec);
        }

        System.out.println("Corner list has " + cornerList.size() + " elements.");
        return cornerListCopy;
    }

    /**
     * Find corners that are collinear with the given corner on the checkerboard
     * pattern and add them to the corner list.
     *
     * The checkerboard pattern is a square grid.  Using this property, a reasonable
     * estimator of a corner is that 4 edges originate from this corner.  Alternatively,
     * inside corners will be found where 4 edges meet in \epsilon-neighborhood of the corner
     *
     * The method used here identifies co-linear points.
     *
     * @param testCorner - arbitrary corner
     * @param cornerList - current list of known corners, extended with the found corners
     * @param gradientMagnitude - squared gradient magnitude of the image
     * @param upDownVec - up/down direction; set from the corners if its x component is 0
     *
     * @return the next corner to search from, or null when the search is finished
     *
     */
    Corner findPatternCollinearCorners(Corner testCorner, ArrayList<Corner> cornerList, 
    		float[][][] gradientMagnitude, Vector2d upDownVec) {
    	// First, for each corner, determine the total gradient across the edge
    	// The result is a sorted list based on the edge energy.
    	Vector2d edgeVec = new Vector2d();
    	Vector2d leftRightVec = new Vector2d(1,0);
    	
    	TreeMap<Float, Corner> cornerMapUpDown = new TreeMap<Float, Corner>();
    	TreeMap<Float, Corner> cornerMapLeftRight = new TreeMap<Float, Corner>();

    	int cornersPerSide = 10;
    	for (int cornerIndex = 0; cornerIndex < cornerList.size(); cornerIndex++) {
    		Corner thisCorner = cornerList.get(cornerIndex);
    		edgeVec.sub(thisCorner.location, testCorner.location);
    		
    		double edgeLength = edgeVec.length();
    		edgeVec.x = edgeVec.x/edgeLength;
    		edgeVec.y = edgeVec.y/edgeLength;
    		
    		// Actual corners should have a larger edge energy than non-corners
    		double edgeEnergy = 0;
    		for (int alpha = 0; alpha < edgeLength; alpha++) {
    			float xPos = (float)(testCorner.location.x + alpha*edgeVec.x); 
    			float yPos = (float)(testCorner.location.y + alpha*edgeVec.y);

    			float[] interpolatePixel = ImageProcessor.nearestNeighborInterpolate(gradientMagnitude, xPos, yPos);
    			
    			for (int comp = 0; comp < interpolatePixel.length; comp++) {
    				edgeEnergy += interpolatePixel[comp];
    			}
    		}
    		// Normalize edge energy by length of the edge
    		edgeEnergy /= edgeLength;

    		double angle = edgeVec.angle(upDownVec);
    		if (angle > Math.PI/2.0) {
    			angle= Math.PI - angle;
    		}
    		
    		if (angle < Math.PI/4.0) {
    			// Map corner to the up/down list
    			if (cornerMapUpDown.size() < cornersPerSide) {
    				cornerMapUpDown.put(new Float(-edgeEnergy), thisCorner);
    			}
    			else {
    				cornerMapUpDown.put(new Float(-edgeEnergy), thisCorner);
        			cornerMapUpDown.remove(cornerMapUpDown.lastKey());    				
    			}
    		}
    		else {
    			// Map corner to the left/right list
    			if (cornerMapLeftRight.size() < cornersPerSide) {
    				cornerMapLeftRight.put(new Float(-edgeEnergy), thisCorner);
    			}
    			else {
    				cornerMapLeftRight.put(new Float(-edgeEnergy), thisCorner);
    				cornerMapLeftRight.remove(cornerMapLeftRight.lastKey());    				    				
    			}
    		}
    	}

    	// Determine the direction vector along the up/down and left/right axes
    	Corner cornerUpDown = cornerMapLeftRight.get(cornerMapLeftRight.firstKey());
    	if (upDownVec.x == 0) {
        	// Compute the direction vector and its perpendicular
    		edgeVec.sub(cornerUpDown.location, testCorner.location);
    		upDownVec.x = edgeVec.x;
    		upDownVec.y = edgeVec.y;
    		leftRightVec.x = -edgeVec.y;
    		leftRightVec.y = edgeVec.x;
    	}
    	
    	// Find all corners on the up/down direction
    	System.out.println("Corner list has " + cornerList.size() + " elements.");    	
    	findAllCornersOnLine(testCorner, cornerList, cornerMapUpDown, true);
    	System.out.println("After up/down search the corner list has " + cornerList.size() + " elements.");        	
    	// Find all corners on the left/right direction
    	findAllCornersOnLine(testCorner, cornerList, cornerMapLeftRight, false);
    	System.out.println("After left/right search the corner list has " + cornerList.size() + " elements.");        	

        Corner nextCorner = null;
        return nextCorner;
    }

    /**
     * Find all corners that are colinear with the given corner in cornersOnLineEdgeEnergyMap.
     * The cornerList gets the additional collinear corners added to it.
     *
     * @param testCorner - corner used for "start" of colinear search
     * @param cornerList - list of input corners + found corners
     * @param cornersOnLineEdgeEnergyMap - edge energy with respect to testCorner for each corner
     * @param upDown - true for the up/down direction, false for the left/right direction
     *
     * @return the closest corner on this collinear line.
     *
     */
    Corner findAllCornersOnLine(Corner testCorner, 
    		ArrayList<Corner> cornerList, 
    		SortedMap<Float, Corner> cornersOnLineEdgeEnergyMap,
    		boolean upDown) {
    	
    	ArrayList<Corner> newCornerList = new ArrayList<Corner>();

    	Corner closestCornerOnLine = null;
    	
    	Vector2d firstEdge = new Vector2d(0,0);
    	Vector2d edgeVec = new Vector2d(0,0);
    	
    	float avgEdgeEnergy = 0;
    	float avgCornerEnergy = 0;
    	
    	// Map of ordered corners based on their distance from the testCorner for this collinear line
    	ArrayList<Corner> cornersOnLine = new ArrayList<Corner>();
    	TreeMap<Float, Corner> cornersOnLineDistanceMap = new TreeMap<Float, Corner>();
    	Iterator<Float> cornerIter = cornersOnLineEdgeEnergyMap.keySet().iterator();
    	while (cornerIter.hasNext()) {
    		Float edgeEnergyFloat = cornerIter.next();
    		Corner thisCorner = cornersOnLineEdgeEnergyMap.get(edgeEnergyFloat);
    		
    		// Ignore any corner that does not have an edge direction that is
    		// nearly parallel to the edge direction of the first vector.
    		
    		if (firstEdge.length() == 0) {
    			firstEdge.sub(thisCorner.location, testCorner.location);
    		}
    		edgeVec.sub(thisCorner.location, testCorner.location);

    		double angle = firstEdge.angle(edgeVec);
    		if (angle > Math.PI/2.0) {
    			angle= Math.PI - angle;
    		}
    		
    		if (angle < Math.PI/40.0) {
	    		double edgeLength = edgeVec.length();

	    		// Save the edge energy and put the corner on a map mapping distance from test
	    		// corner with the corner.
	    		cornersOnLineDistanceMap.put(new Float(edgeLength), thisCorner);
	    		cornersOnLine.add(thisCorner);

	    		avgEdgeEnergy += edgeEnergyFloat;
	    		avgCornerEnergy += (float)thisCorner.energy;
    		}
    	}
    	
    	// Compute the average edge energy, corner energy, and square length
    	avgEdgeEnergy = avgEdgeEnergy/(float)cornersOnLineDistanceMap.size();
    	avgCornerEnergy = avgCornerEnergy/(float)cornersOnLineDistanceMap.size();
    	closestCornerOnLine = cornersOnLineDistanceMap.get(cornersOnLineDistanceMap.firstKey());

    	// Compute the square length in pixels
    	float squareSize = (float)cornersOnLineDistanceMap.firstKey();
    	
    	Corner possibleCorner = null;
    	int winSize = 3;
    	int imgHeight = this.edgeImages.df_dx.length;
    	int imgWidth = this.edgeImages.df_dx[0].length;
    	
    	// Model the set of corners in cornerList as a polynomial up to order degree
    	int modelDegree = 2;
    	int numSearchSquares = 8;
    	
    	float[] coeffs = this.fitPolynomialtoCornerLocations(cornersOnLine, modelDegree, !upDown);
    	
    	boolean optVerbose = false;
    	if (optVerbose) {
	    	System.out.println("coeffs=[ ");
	    	for (int coeffIndex = 0; coeffIndex < coeffs.length; coeffIndex++) {
	    		System.out.println(coeffs[coeffIndex] + " ");
	    	}
	    	System.out.println("]");
	    	
	    	System.out.println("testCorner = " + testCorner.location);
	    	for (int cornerIndex = 0; cornerIndex < cornersOnLine.size(); cornerIndex++) {
	    		System.out.println("Corner " + cornersOnLine.get(cornerIndex).location);
	    	}
    	}
    	
    	// Walk along the fitted curve in both directions from the test corner
    	Point2f ptOnLine = new Point2f();
    	float startPos;
    	if (upDown) {
    		startPos = (float) testCorner.location.y;
    	}
    	else {
    		startPos = (float)testCorner.location.x;
    	}
    	for (int direction = -1; direction <= 1; direction+=2) {
	    	float edgeEnergy = 0;
	    	for (float coord = startPos; Math.abs(startPos - coord) < numSearchSquares*squareSize; 
	    		coord += direction) {
	    		this.getPointOnLine(coeffs, coord, upDown, ptOnLine);
	
				float[] interpolatePixel = 
				ImageProcessor.nearestNeighborInterpolate(this.gradientMagnitude, ptOnLine.x, ptOnLine.y);
				for (int comp = 0; comp < interpolatePixel.length; comp++) {
					edgeEnergy += interpolatePixel[comp];
				}
				
				int x = Math.round(ptOnLine.x);
				int y = Math.round(ptOnLine.y);
				
				float pixelOffset = Math.abs(startPos - coord);
				
				if (y-winSize >= 0 && y+winSize < imgHeight &&
					x-winSize >= 0 && x+winSize < imgWidth) {
					possibleCorner = computeCorner(this.edgeImages, x, y, winSize);
	
					if (possibleCorner != null) {
						if ((edgeEnergy/pixelOffset >= .3*avgEdgeEnergy) &&  
							(possibleCorner.energy >= .1 * avgCornerEnergy)) {
							newCornerList.add(possibleCorner);   
						}
					}
				}
	    	}
    	}
    	
    	// Extend the cornerList with newly discovered corners
    	cornerList.addAll(newCornerList);

    	return closestCornerOnLine;
    }
    
    /*
     * Get a point on a given line.
     * 
     * @param coeffs - coefficient of the line
     * @param coord - coordinate of the line
     * @param upDown - true if coord belongs to y.  false if belongs to x
     * @param ptOnLine - (output) stores computed location
     */
    private void getPointOnLine(float[] coeffs, float coord, boolean upDown, Point2f ptOnLine) {
		float functionVal = evalPoly(coeffs, coord);

    	if (upDown) {
			ptOnLine.y = coord;
			ptOnLine.x = functionVal;
		}
		else {
			ptOnLine.y = functionVal;
			ptOnLine.x = coord;
		}
    }
	/**
	 * Evaluate the polynomial defined by coeffs at coord
	 * 
	 */
	private float evalPoly(float[] coeffs, float coord) {
		float functionVal = coeffs[0];
		for (int coeffIdx = 1; coeffIdx < coeffs.length; coeffIdx++) {
			functionVal = (float)(functionVal + coeffs[coeffIdx]*Math.pow(coord, coeffIdx));
		}
		return functionVal;
	}

}
