package app.stereo;

import app.ImageProcessor;
import app.JMiner;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;

import javax.vecmath.Point2d;
import javax.vecmath.Vector2d;
import math.Matrix;

public class StereoCornerDetection {

    JMiner jminer;

    /**
     * Routine to fit a polynomial in x of any degree to the corner locations. If
     * y_equals_fx is true, the model is y = f(x) = a_0*x^0 + a_1*x^1 + a_2*x^2 + ... +
     * a_degree*x^degree where (a_0, a_1, a_2, a_3, ..., a_degree) is the vector result.
     *  
     * If y_equals_fx is false then the model is x = f(y) = a_0*y^0 + a_1*y^1 + a_2*y^2 +
     * ... + a_degree*y^degree where (a_0, a_1, a_2, ..., a_degree) is the vector result.
     * 
     * @param cornerList
     * @param degree
     * @param y_equals_fx
     * @return the coefficients of the fitted polynomials.
     */
    float[] fitPolynomialtoCornerLocations(ArrayList<Corner> cornerList, int degree, boolean y_equals_fx) {
        // At least degree+1 corners are required to estimate a polynomial of degree
        // "degree"
        if (cornerList.size() <= degree) {
            degree = cornerList.size() - 1;
            if (degree == 0) {
                System.out.println("Only one corner in cornerList, cannot fit a polynomial.");
            } else {
                System.out.println("Only " + cornerList.size() + " corners in cornerList, fitting a degree " + degree
                        + " polynomial.");
            }
        }

        // Get the vector b for the prediction of the model parameters for y = f(x)
        Matrix b = new Matrix(cornerList.size(), 1);
        // Get the matrix M that contains the monomials of x such that
        // M*a = b
        Matrix M = new Matrix(cornerList.size(), degree + 1);
        if (y_equals_fx) {
            for (int i = 0; i < cornerList.size(); i++) {
                Corner thisCorner = cornerList.get(i);
                b.data[i][0] = thisCorner.location.y;
                M.data[i][0] = 1;
                for (int monomIndex = 1; monomIndex <= degree; monomIndex++) {
                    M.data[i][monomIndex] = M.data[i][monomIndex - 1] * thisCorner.location.x;
                }
            }
        } else {
            for (int i = 0; i < cornerList.size(); i++) {
                Corner thisCorner = cornerList.get(i);
                b.data[i][0] = thisCorner.location.x;
                M.data[i][0] = 1;
                for (int monomIndex = 1; monomIndex <= degree; monomIndex++) {
                    M.data[i][monomIndex] = M.data[i][monomIndex - 1] * thisCorner.location.y;
                }
            }
        }

        // Solve the linear equation system that minimizes the error ||M*a-b||^2: a =
        // (MtM)^-1*(Mtb)
        // MtM
        Matrix MtM = Matrix.multiply_M1tM2(M, M);
        // (MtM)^-1
        Matrix iMtM = MtM.invert();
        // Mtb
        Matrix Mtb = Matrix.multiply_M1tM2(M, b);
        // x = a
        Matrix x = Matrix.multiply(iMtM, Mtb);

        float[] coeffs = new float[degree + 1];
        for (int row = 0; row < x.getRows(); row++) {
            coeffs[row] = (float) x.data[row][0];
        }

        return coeffs;
    }

    /**
     * Routine meant to estimate the distance between two neighboring corners in the
     * image.
     * 
     * @param cornerList
     * @param upDown
     *            when true, the features are sorted from top to bottom, otherwise
     *            from left to right.
     * @return a two element vector {distance, scale}; both values are currently NaN.
     */
    float[] estimateInterpointDistanceFunction(ArrayList<Corner> cornerList, boolean upDown) {

        // Sort the cornerList either from top to bottom or from left to right
        if (upDown) {
            Collections.sort(cornerList, new Comparator<Corner>() {
                @Override
                public int compare(Corner c1, Corner c2) {
                    return Double.compare(c1.location.y, c2.location.y);
                }
            });
        } else {
            Collections.sort(cornerList, new Comparator<Corner>() {
                @Override
                public int compare(Corner c1, Corner c2) {
                    return Double.compare(c1.location.x, c2.location.x);
                }
            });
        }

        // Collect the distances between consecutive corners of the sorted list and
        // track the smallest one
        float minDistance = Float.MAX_VALUE;
        float minDistance2 = Float.MAX_VALUE;
        ArrayList<Float> corner2cornerDistanceList = new ArrayList<Float>();
        for (int cornerIndex = 0; cornerIndex < cornerList.size() - 1; cornerIndex++) {
            Corner thisCorner = cornerList.get(cornerIndex);
            Corner nextCorner = cornerList.get(cornerIndex + 1);
            Float corner2cornerDistance = new Float((float) thisCorner.location.distance(nextCorner.location));
            if (corner2cornerDistance < minDistance) {
                minDistance = corner2cornerDistance;
                int i = cornerIndex;
            }
            corner2cornerDistanceList.add(corner2cornerDistance);
        }

        // The distance function is not computed yet
        float distance = Float.NaN;
        float scalef = Float.NaN;

        // Return the result as a two element vector
        float[] distanceFunction = { distance, scalef };
        return distanceFunction;
    }

    /**
     * Method that finds the candidate vector with the smallest absolute dot product with
     * "testVec", i.e. the one closest to perpendicular to it.
     * 
     * @param testVec
     * @param candidateVecs
     * @return the index in candidateVecs of that vector, or -1 if there is none
     */
    int findMinAngleVectorIndex(Vector2d testVec, Vector2d[] candidateVecs) {
        double minAngle = Double.MAX_VALUE;
        int minIndex = -1;

        for (int i = 0; i < candidateVecs.length; i++) {
            double cosAngle = Math.abs(testVec.dot(candidateVecs[i]));
            if (cosAngle < minAngle) {
                minAngle = cosAngle;
                minIndex = i;
            }
        }
        return minIndex;
    }

    /**
     * Classifies a corner by comparing pixel intensities on both sides of each of its
     * two line directions.
     * 
     * @param position
     *            the position of each corner
     * @param lineDir1
     *            the direction1 of each corner
     * @param lineDir2
     *            the direction2 of each corner
     * @param I_pix
     *            image
     * @return the type of the corner
     */
    private int positionType(Point2d position, Vector2d lineDir1, Vector2d lineDir2, float[][][] I_pix) {
        int typeNum = 0;
        float difference1 = 0;
        for (int i = 5; i < 15; i++) {
            if (i == 0) {
                continue;
            }
            // the position for direction
            Point2d samplePoint1 = new Point2d();
            samplePoint1.x = position.x + lineDir1.x * i + lineDir2.x * 10;
            samplePoint1.y = position.y + lineDir1.y * i + lineDir2.y * 10;
            // the pixel intensity for this position
            float[] pixArrayValue1 = I_pix[(int) samplePoint1.y][(int) samplePoint1.x]; // Image Pixel value
            float pixValue1 = 0;
            for (int j = 0; j < pixArrayValue1.length; j++) {
                pixValue1 += pixArrayValue1[j];
            }
            pixValue1 /= pixArrayValue1.length;

            // the position for direction
            Point2d samplePoint2 = new Point2d();
            samplePoint2.x = position.x + lineDir1.x * i - lineDir2.x * 10;
            samplePoint2.y = position.y + lineDir1.y * i - lineDir2.y * 10;
            // the pixel intensity for this position
            float[] pixArrayValue2 = I_pix[(int) samplePoint2.y][(int) samplePoint2.x]; // Image Pixel value
            float pixValue2 = 0;
            for (int j = 0; j < pixArrayValue2.length; j++) {
                pixValue2 += pixArrayValue2[j];
            }
            pixValue2 /= pixArrayValue2.length;

            // calculate the difference between two pixel values
            difference1 = difference1 + Math.abs(pixValue1 - pixValue2);
        }

        float difference2 = 0;
        for (int i = 5; i < 15; i++) {
            if (i == 0) {
                continue;
            }
            // the position for direction
            Point2d samplePoint1 = new Point2d();
            samplePoint1.x = position.x + lineDir2.x * i + lineDir1.x * 10;
            samplePoint1.y = position.y + lineDir2.y * i + lineDir1.y * 10;
            // the pixel intensity for this position
            float[] pixArrayValue1 = I_pix[(int) samplePoint1.y][(int) samplePoint1.x]; // Image Pixel value
            float pixValue1 = 0;
            for (int j = 0; j < pixArrayValue1.length; j++) {
                pixValue1 += pixArrayValue1[j];
            }
            pixValue1 /= pixArrayValue1.length;

            // the position for direction
            Point2d samplePoint2 = new Point2d();
            samplePoint2.x = position.x + lineDir2.x * i - lineDir1.x * 10;
            samplePoint2.y = position.y + lineDir2.y * i - lineDir1.y * 10;
            // the pixel intensity for this position
            float[] pixArrayValue2 = I_pix[(int) samplePoint2.y][(int) samplePoint2.x]; // Image Pixel value
            float pixValue2 = 0;
            for (int j = 0; j < pixArrayValue2.length; j++) {
                pixValue2 += pixArrayValue2[j];
            }
            pixValue2 /= pixArrayValue2.length;

            // calculate the difference between two pixel values
            difference2 = difference2 + Math.abs(pixValue1 - pixValue2);
        }

        if (difference1 > 300 && difference2 > 300) {
            typeNum = 0; // both directions show a strong contrast
        }
        if (difference1 <= 300 && difference2 > 300) {
            typeNum = 1; // only direction 2 shows a strong contrast
        }
        if (difference1 > 300 && difference2 <= 300) {
            typeNum = 2; // only direction 1 shows a strong contrast
        }
        if (difference1 <= 300 && difference2 <= 300) {
            typeNum = 3; // neither direction shows a strong contrast
        }

        return typeNum;
    }

    private ArrayList[] findBoardEdges(Point2d[] cameraView, Point2d[] corner) {
        ArrayList[] edgeList = new ArrayList[4];
        for (int i = 0; i < 4; i++) {
            edgeList[i] = new ArrayList();
        }
        edgeList[0] = findPointInHorizontalLine(corner[0], corner[1], cameraView);
        edgeList[1] = findPointInHorizontalLine(corner[2], corner[3], cameraView);
        edgeList[2] = findPointInVerticalLine(corner[0], corner[2], cameraView);
        edgeList[3] = findPointInVerticalLine(corner[1], corner[3], cameraView);

        sortByRow(edgeList[0]);
        sortByRow(edgeList[1]);
        sortByColumn(edgeList[2]);
        sortByColumn(edgeList[3]);

        linearInterpolation(edgeList[0]);
        linearInterpolation(edgeList[1]);
        linearInterpolation(edgeList[2]);
        linearInterpolation(edgeList[3]);

        return edgeList;
    }

    private void sortByRow(ArrayList edgeList) {
        for (int i = 0; i < edgeList.size() - 1; i++) {
            for (int j = edgeList.size() - 1; j > i; j--) {
                Point2d pt1 = (Point2d) edgeList.get(j);
                Point2d pt2 = (Point2d) edgeList.get(j - 1);
                if (pt1.x < pt2.x) {
                    edgeList.remove(j);
                    edgeList.add(j - 1, pt1);
                }
            }
        }
    }

    private void sortByColumn(ArrayList edgeList) {
        for (int i = 0; i < edgeList.size() - 1; i++) {
            for (int j = edgeList.size() - 1; j > i; j--) {
                Point2d pt1 = (Point2d) edgeList.get(j);
                Point2d pt2 = (Point2d) edgeList.get(j - 1);
                if (pt1.y < pt2.y) {
                    edgeList.remove(j);
                    edgeList.add(j - 1, pt1);
                }
            }
        }
    }

    private ArrayList findPointInHorizontalLine(Point2d pt1, Point2d pt2, Point2d[] cameraView) {
        ArrayList lineList = new ArrayList();
        lineList.add(pt1);
        double k = (pt2.y - pt1.y) / (pt2.x - pt1.x);
        double b = pt2.y - pt2.x * k;
        for (int i = 0; i < cameraView.length; i++) {
            if (cameraView[i].x != pt1.x && cameraView[i].y != pt1.y && cameraView[i].x != pt2.x
                    && cameraView[i].y != pt2.y) {
                if (Math.abs(k * cameraView[i].x - cameraView[i].y + b) < 5) {
                    if (cameraView[i].distance(pt1) + cameraView[i].distance(pt2) < pt1.distance(pt2) + 10) {
                        lineList.add(cameraView[i]);
                    }
                }
            }
        }
        lineList.add(pt2);
        return lineList;
    }

    private ArrayList findPointInVerticalLine(Point2d pt1, Point2d pt2, Point2d[] cameraView) {
        ArrayList lineList = new ArrayList();
        lineList.add(pt1);
        double k = (pt2.x - pt1.x) / (pt2.y - pt1.y);
        double b = pt2.x - pt2.y * k;
        for (int i = 0; i < cameraView.length; i++) {
            if (cameraView[i].x != pt1.x && cameraView[i].y != pt1.y && cameraView[i].x != pt2.x
                    && cameraView[i].y != pt2.y) {
                if (Math.abs(-cameraView[i].x + k * cameraView[i].y + b) < 5) {
                    if (cameraView[i].distance(pt1) + cameraView[i].distance(pt2) < pt1.distance(pt2) + 10) {
                        lineList.add(cameraView[i]);
                    }
                }
            }
        }
        lineList.add(pt2);
        return lineList;
    }

    private void linearInterpolation(ArrayList edgeList) {
        int numPoint = edgeList.size();
        Point2d firstPoint = (Point2d) edgeList.get(0);
        Point2d lastPoint = (Point2d) edgeList.get(numPoint - 1);
        double avgDistance = firstPoint.distance(lastPoint) / (numPoint - 1);
        double realDistance = 0.0;
        int numDistance = 0;
        for (int i = 0; i < numPoint - 1; i++) {
            Point2d currentPoint = (Point2d) edgeList.get(i);
            Point2d nextPoint = (Point2d) edgeList.get(i + 1);
            if (currentPoint.distance(nextPoint) <= 1.3 * avgDistance) {
                realDistance = realDistance + currentPoint.distance(nextPoint);
                numDistance = numDistance + 1;
            }
        }
        realDistance = realDistance / numDistance;
        for (int i = 0; i < edgeList.size() - 1; i++) {
            Point2d currentPoint = (Point2d) edgeList.get(i);
            Point2d nextPoint = (Point2d) edgeList.get(i + 1);
            if (currentPoint.distance(nextPoint) > 1.2 * realDistance) {
                Point2d insertPoint = new Point2d();
                insertPoint.x = currentPoint.x
                        + (lastPoint.x - firstPoint.x) / firstPoint.distance(lastPoint) * realDistance;
                insertPoint.y = currentPoint.y
                        + (lastPoint.y - firstPoint.y) / firstPoint.distance(lastPoint) * realDistance;
                edgeList.add(i + 1, insertPoint);
            }
        }
    }

    /**
     * Method for testing the corner detection. It shows whether the returned corners
     * are reasonable by overlaying them over the calibration object in the image.
     * 
     * @param imgArr
     * @return The list of corner locations for each image in image
     */
    public Matrix[] detectImagesCorners(Image[] imgArr, Point[][] selectedPoints, Hashtable parameters) {
        int nImg = imgArr.length;
        ArrayList<Corner>[] imageCornerList = new ArrayList[nImg];
        Matrix featureLocations[] = new Matrix[nImg];
        int rwindowsize_x = ((Integer) parameters.get("refine_windowsize_x")).intValue();
        if (rwindowsize_x <= 0)
            rwindowsize_x = 21; // default
        int xwinSize = rwindowsize_x >> 1;

        int rwindowsize_y = ((Integer) parameters.get("refine_windowsize_y")).intValue();
        if (rwindowsize_y <= 0)
            rwindowsize_y = 21; // default
        int ywinSize = rwindowsize_y >> 1;

        // For each image
        for (int imgIndex = 0; imgIndex < nImg; imgIndex++) {

            // Get the image
            float[][][] I_pix = ImageProcessor.imageToFloatArray(imgArr[imgIndex]);

            // Get the list of possible corner locations
            imageCornerList[imgIndex] = findCalibrationPatternCorners(I_pix, parameters);

            // Refine the corner locations with subpixel accuracy
            refineCornerLocations(imageCornerList[imgIndex], I_pix, xwinSize, ywinSize);

            // Get the four corners of the board manually selected by the user
            Point2d[] boardCorners = new Point2d[selectedPoints[imgIndex].length];
            for (int i = 0; i < selectedPoints[imgIndex].length; i++) {
                boardCorners[i] = new Point2d(selectedPoints[imgIndex][i].x, selectedPoints[imgIndex][i].y);
            }

            // Find all the expected corners in the image
            Point2d[] cornerList = findAllRequiredCorners(imageCornerList[imgIndex], I_pix, boardCorners);
            featureLocations[imgIndex] = new Matrix(2, cornerList.length);
            for (int i = 0; i < cornerList.length; i++) {
                featureLocations[imgIndex].data[0][i] = cornerList[i].x;
                featureLocations[imgIndex].data[1][i] = cornerList[i].y;
            }

            // Plot the results to check if they are correct //
            // Refine the corner locations with subpixel accuracy
            refineCornerLocations(imageCornerList[imgIndex], I_pix, xwinSize, ywinSize);
            BufferedImage bufImage = null;
            if (I_pix[0][0].length == 1) { // monochrome image
                // Generate a 3 channel image
                float[][][] I_pix_color = new float[I_pix.length][I_pix[0].length][3];
                for (int r = 0; r < I_pix.length; r++) {
                    for (int c = 0; c < I_pix[0].length; c++) {
                        for (int comp = 0; comp < I_pix_color[0][0].length; comp++) {
                            I_pix_color[r][c][comp] = I_pix[r][c][0];
                        }
                    }
                }
                bufImage = ImageProcessor.render(I_pix_color);
            } else { // color image
                bufImage = ImageProcessor.render(I_pix);
            }
            plotCornersInImage(bufImage, cornerList, new Color(0, 255, 0), 3);
            jminer.makeImageFrame("image " + imgIndex + " corners", bufImage);
        }

        return featureLocations;
    }

    /**
     * Method for testing the corner detection. It shows whether the returned corners
     * are reasonable by overlaying them over the calibration object in the image.
     * 
     * @param imgArr
     * @return The list of corner locations for each image in image
     */
    public Matrix[] detectImagesCornersMatlab(Image[] imgArr, Point[][] selectedPoints, Hashtable parameters) {
        int nImg = imgArr.length;
        Matrix featureLocations[] = new Matrix[nImg];
        int rownumber = ((Integer) parameters.get("rownumber")).intValue();
        int colnumber = ((Integer) parameters.get("colnumber")).intValue();
        int rwindowsize_x = ((Integer) parameters.get("refine_windowsize_x")).intValue();
        if (rwindowsize_x <= 0)
            rwindowsize_x = 27; // default
        int xwinSize = rwindowsize_x >> 1;

        int rwindowsize_y = ((Integer) parameters.get("refine_windowsize_y")).intValue();
        if (rwindowsize_y <= 0)
            rwindowsize_y = 27; // default
        int ywinSize = rwindowsize_y >> 1;

        // For each image
        for (int imgIndex = 0; imgIndex < nImg; imgIndex++) {

            // Get the image
            float[][][] I_pix = ImageProcessor.imageToFloatArray(imgArr[imgIndex]);
            // Get the four corners of the board manually selected by the user
            Point2d[] boardCorners = new Point2d[selectedPoints[imgIndex].length];
            ArrayList<Corner> boardcornerList = new ArrayList<Corner>();
            int x[] = new int[4];
            int y[] = new int[4];
            Matrix a = null;
            Matrix b = null;
            for (int i = 0; i < selectedPoints[imgIndex].length; i++) {
                boardCorners[i] = new Point2d(selectedPoints[imgIndex][i].x, selectedPoints[imgIndex][i].y);
                boardcornerList.add(new Corner(boardCorners[i]));

                refineCornerLocations(boardcornerList, I_pix, xwinSize, ywinSize);

                boardCorners[i] = boardcornerList.get(i).location;

                x[i] = (int) boardCorners[i].x;
                y[i] = (int) boardCorners[i].y;
            }

            // Find all the expected corners in the image
            Point2d[] cornerArray = findAllRequiredCornersMatlab(I_pix, boardCorners, rownumber, colnumber);

            // Refine the corner locations with subpixel accuracy
            ArrayList<Corner> cornerList = new ArrayList<Corner>();
            for (int cornerIndex = 0; cornerIndex < cornerArray.length; cornerIndex++) {
                cornerList.add(new Corner(cornerArray[cornerIndex]));
            }

            refineCornerLocations(cornerList, I_pix, xwinSize, ywinSize);
            for (int cornerIndex = 0; cornerIndex < cornerArray.length; cornerIndex++) {
                cornerArray[cornerIndex].set(cornerList.get(cornerIndex).location);
            }

            featureLocations[imgIndex] = new Matrix(2, cornerArray.length);
            for (int i = 0; i < cornerArray.length; i++) {
                featureLocations[imgIndex].data[0][i] = cornerArray[i].x;
                featureLocations[imgIndex].data[1][i] = cornerArray[i].y;
            }

            // Plot the results to check if they are correct //
            BufferedImage bufImage = null;
            if (I_pix[0][0].length == 1) { // monochrome image
                // Generate a 3 channel image
                float[][][] I_pix_color = new float[I_pix.length][I_pix[0].length][3];
                for (int r = 0; r < I_pix.length; r++) {
                    for (int c = 0; c < I_pix[0].length; c++) {
                        for (int comp = 0; comp < I_pix_color[0][0].length; comp++) {
                            I_pix_color[r][c][comp] = I_pix[r][c][0];
                        }
                    }
                }
                bufImage = ImageProcessor.render(I_pix_color);
            } else { // color image
                bufImage = ImageProcessor.render(I_pix);
            }

            plotCornersInImage(bufImage, cornerArray, new Color(0, 255, 0), 3);

            jminer.makeImageFrame("image " + imgIndex + " corners", bufImage);

            Graphics2D g2 = (Graphics2D) bufImage.getGraphics();
            g2.setColor(Color.RED);
            g2.drawPolygon(x, y, x.length);
        }

        return featureLocations;
    }

    /**
     * Method for testing the corner detection. It shows whether the returned corners
     * are reasonable by overlaying them over the calibration object in the image.
     * 
     * @param imgArr
     * @return The list of corner locations for each image in image
     */
    public Matrix[] detectImagesCornersIPFit(Image[] imgArr, Point[][] selectedPoints, Hashtable params) {
        int nImg = imgArr.length;
        ArrayList<Corner>[] imageCornerList = new ArrayList[nImg];
        Matrix featureLocations[] = new Matrix[nImg];

        // For each image
        for (int imgIndex = 0; imgIndex < nImg; imgIndex++) {

            // Get the image
            float[][][] I_pix = ImageProcessor.imageToFloatArray(imgArr[imgIndex]);

            // Get the four corners of the board manually selected by the user
            Point2d[] boardCorners = new Point2d[selectedPoints[imgIndex].length];
            for (int i = 0; i < selectedPoints[imgIndex].length; i++) {
                boardCorners[i] = new Point2d(selectedPoints[imgIndex][i].x, selectedPoints[imgIndex][i].y);
            }

            // Plot the results to check if they are correct //
            BufferedImage bufImage = null;
            if (I_pix[0][0].length == 1) { // monochrome image
                // Generate a 3 channel image
                float[][][] I_pix_color = new float[I_pix.length][I_pix[0].length][3];
                for (int r = 0; r < I_pix.length; r++) {
                    for (int c = 0; c < I_pix[0].length; c++) {
                        for (int comp = 0; comp < I_pix_color[0][0].length; comp++) {
                            I_pix_color[r][c][comp] = I_pix[r][c][0];
                        }
                    }
                }
                bufImage = ImageProcessor.render(I_pix_color);
            } else { // color image
                bufImage = ImageProcessor.render(I_pix);
            }

            // Get the list of possible corner locations
            imageCornerList[imgIndex] = findPossibleCornersIPFit(I_pix, params);

            // Find all the expected corners in the image (! Be sure you are not trying to
            // do this with an already corrupted list of corners !)
            Point2d[][] cornerList = findAllRequiredCornersHomoGrammer(imageCornerList[imgIndex], I_pix, boardCorners);

            Point2d[] positionForShow = new Point2d[cornerList.length * cornerList[0].length];
            featureLocations[imgIndex] = new Matrix(2, cornerList.length * cornerList[0].length);
            for (int i = 0; i < cornerList.length; i++) {
                for (int j = 0; j < cornerList[0].length; j++) {
                    featureLocations[imgIndex].data[0][i * cornerList[0].length + j] = cornerList[i][j].x;
                    featureLocations[imgIndex].data[1][i * cornerList[0].length + j] = cornerList[i][j].y;
                    positionForShow[i * cornerList[0].length + j] = new Point2d(cornerList[i][j]);
                }
            }

            int winSize = ((Integer) params.get("winSize")).intValue();
            plotCornersInImage(bufImage, positionForShow, new Color(0, 255, 0), winSize * 2 + 1);

            jminer.makeImageFrame("image " + imgIndex + " corners", bufImage);
        }

        return featureLocations;
    }

}
