package app.stereo;

import algorithms.ImplicitPolynomialFit;

import app.ImageProcessor;
import app.JMiner;

import gui.ImageFrame;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.vecmath.Point2d;
import javax.vecmath.Point2f;
import javax.vecmath.Point2i;
import javax.vecmath.Vector2d;

import loaders.MatrixStream;
import math.ImplicitPolynomial;
import math.Matrix;

/**
 * Corner detection on stereo images: image filtering, gradients, edge
 * thresholding and corner plotting.
 */
public class StereoCornerDetection {

  JMiner jminer;

  public StereoCornerDetection(JMiner jminer) {
    this.jminer = jminer;
  }

  /**
   * This is set by the corner searches and read later by findAllBoardCorners and
   * findAllCornersOnLine.
   */
  EdgeImages edgeImages = null;
  float[][][] gradientMagnitude = null;

  /**
   * Arrays are indexed [row][column][component], the same as the input image.
   */
  class EdgeImages {
    float[][][] df_dx = null;
    float[][][] df_dy = null;
    double avgDxMagnitude;
    double avgDyMagnitude;
  }

    /**
     * Class that contains the horizontal and vertical image gradients
     */

    class EdgeImagesDouble {

        /**
         * Horizontal component of the gradient
         */
        double[][][] df_dx = null;
        /**
         * Vertical component of the gradient
         */
        double[][][] df_dy = null;
        /**
         * Average of the absolute value of the horizontal gradient
         */
        double avgDxMagnitude;
        /**
         * Average of the absolute value of the vertical gradient
         */
        double avgDyMagnitude;
    }

  /**
   * The corner point and associated data.
   */
  class Corner {

    /**
     * eigVec[0] pairs with lambda[0], the larger value from computeCorner.
     * findCalibrationPatternCorners filters on lambda[1].
     */
    Vector2d[] eigVec = new Vector2d[2];
    double[] lambda = new double[2];
    /**
     * location is (column, row), i.e. image x and y.
     */
    Point2d location = null;
    /**
     * This counts corners within the isolation radius, incremented by
     * findCalibrationPatternCorners.
     */
    int numCloseCorners = 0;
    double energy = 0;

    /**
     * row and col are stored swapped into location as (col, row).
     */
    Corner(double lambdaMax, double lambdaMin, Vector2d vecMax,
            Vector2d vecMin, double row, double col, double energy) {
      eigVec[0] = vecMax;
      eigVec[1] = vecMin;
      lambda[0] = lambdaMax;
      lambda[1] = lambdaMin;
      location = new Point2d(col, row);
      this.energy = energy;
    }

    Corner(Point2d position) {
      location = new Point2d(position);
    }

    Corner() {
    }

    @Override
    public String toString() {
      String outStr = new String();
      outStr = outStr + location.x + " " + location.y + " ";
      outStr = outStr + lambda[0] + " " + lambda[1] + " ";
      outStr = outStr + eigVec[0].x + " " + eigVec[0].y + " ";
      outStr = outStr + eigVec[1].x + " " + eigVec[1].y + " ";
      outStr = outStr + energy;
      return outStr;
    }
  }

  public BufferedImage convertToGrayScale(Image inputImage) {

    BufferedImage img = ImageProcessor.toBufferedImage(inputImage);

    BufferedImage grayImage = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
    // Drawing onto a TYPE_BYTE_GRAY image makes Java2D convert the colours to gray.
    grayImage.getGraphics().drawImage(img, 0, 0, null);

    return grayImage;

  }

  void plotCornerLinesInImage(BufferedImage bufImage,
          ArrayList<Corner> cornerList, Color color, int arclength) {
    if (cornerList != null) {
      int imgWidth = bufImage.getWidth();
      int imgHeight = bufImage.getHeight();
      WritableRaster raster = bufImage.getRaster();
      int numBands = raster.getNumBands();
      int[] pixelBlock = new int[(arclength + 1) * (arclength + 1) * numBands];
      Corner thisCorner = null;
      int pixVal = 0;
      for (int i = 0; i < cornerList.size(); i++) {
        thisCorner = cornerList.get(i);
        // x comes from location.x but is checked against the height and used as the raster row. y
        // comes from location.y and is used as the column.
        int x = (int) Math.round(thisCorner.location.x - arclength / 2);
        int y = (int) Math.round(thisCorner.location.y - arclength / 2);
        // If too close to edge then ignore.
        if ((x < 0) || ((x + arclength + 1) >= imgHeight)) {
          System.out.println("Ignoring corner near the top/bottom side of image.");
          continue;
        }
        if ((y < 0) || ((y + arclength + 1) >= imgWidth)) {
          System.out.println("Ignoring corner near the left/right side of image.");
          continue;
        }
        raster.getPixels(y, x, arclength, arclength, pixelBlock);
        for (int eigVecIndex = 0; eigVecIndex < 2; eigVecIndex++) {
          // Integer division sets the span, e.g. arclength 10 draws from −5 to 4 along each
          // eigenvector.
          for (float lambda = -arclength / 2; lambda < arclength / 2; lambda += 1.0f) {
            float posX = (int) (arclength / 2 + lambda * thisCorner.eigVec[eigVecIndex].x);
            float posY = (int) (arclength / 2 + lambda * thisCorner.eigVec[eigVecIndex].y);
            int offset = (int) Math.ceil((posX * arclength + posY) * numBands);
            for (int comp = 0; comp < numBands; comp++) {
              switch (comp) {
                case 0:
                  pixVal = color.getRed();
                  break;
                case 1:
                  pixVal = color.getGreen();
                  break;
                case 2:
                  pixVal = color.getBlue();
                  break;
              }
              pixelBlock[offset++] = pixVal;
            }
          }
        }
        raster.setPixels(y, x, arclength, arclength, pixelBlock);
      }
    }
  }

  /* Each row of corners: [x, y, eigVecMax(0), eigVecMax(1), eigVecMin(0), eigVecMin(1), ...] */
  public void plotCornerLinesInImage(BufferedImage bufImage,
          Matrix corners, Color color, int arclength) {
    if (corners != null) {
      int imgWidth = bufImage.getWidth();
      int imgHeight = bufImage.getHeight();
      WritableRaster raster = bufImage.getRaster();
      int numBands = raster.getNumBands();
      int[] pixelBlock = new int[(arclength + 1) * (arclength + 1) * numBands];
      int pixVal = 0;
      // Each row holds x, y and then the two direction vectors in columns 2–5, the layout
      // hyperbolicCornerDetection produces.
      for (int i = 0; i < corners.rows; i++) {
        int x = (int) Math.round(corners.data[i][0] - arclength / 2);
        int y = (int) Math.round(corners.data[i][1] - arclength / 2);
        // If too close to edge then ignore.
        if ((x < 0) || ((x + arclength + 1) >= imgHeight)) {
          System.out.println("Ignoring corner near the top/bottom side of image.");
          continue;
        }
        if ((y < 0) || ((y + arclength + 1) >= imgWidth)) {
          System.out.println("Ignoring corner near the left/right side of image.");
          continue;
        }
        raster.getPixels(y, x, arclength, arclength, pixelBlock);
        for (int eigVecIndex = 0; eigVecIndex < 2; eigVecIndex++) {
          for (float lambda = -arclength / 2; lambda < arclength / 2; lambda += 1.0f) {
            float posX = (int) (arclength / 2 + lambda * corners.data[i][eigVecIndex * 2 + 2]);
            float posY = (int) (arclength / 2 + lambda * corners.data[i][eigVecIndex * 2 + 3]);
            int offset = (int) Math.ceil((posX * arclength + posY) * numBands);
            for (int comp = 0; comp < numBands; comp++) {
              switch (comp) {
                case 0:
                  pixVal = color.getRed();
                  break;
                case 1:
                  pixVal = color.getGreen();
                  break;
                case 2:
                  pixVal = color.getBlue();
                  break;
              }
              pixelBlock[offset++] = pixVal;
            }
          }
        }
        raster.setPixels(y, x, arclength, arclength, pixelBlock);
      }
    }
  }

  void plotCornersInImage(BufferedImage bufImage, Point2d[] cornerList,
          Color color, int blockSize) {
    if (cornerList != null) {
      // Each corner is drawn as a solid block of blockSize pixels. Blocks near a border are
      // shifted to stay inside the image rather than skipped.
      int rowSize = bufImage.getWidth();
      int imgHeight = bufImage.getHeight();
      WritableRaster raster = bufImage.getRaster();
      int[] pixelBlock = new int[blockSize * blockSize * raster.getNumBands()];
      int offset = 0;
      Corner thisCorner = null;
      int pixVal = 0;

      int h = blockSize;
      int w = blockSize;

      for (int i = 0; i < w * h; i++) {
        // For each band in this pixel
        for (int comp = 0; comp < raster.getNumBands(); comp++) {
          // Find the value for this color band
          switch (comp) {
            case 0:
              pixVal = color.getRed();
              break;
            case 1:
              pixVal = color.getGreen();
              break;
            case 2:
              pixVal = color.getBlue();
              break;
          }
          // Put this color band in the pixel
          pixelBlock[offset++] = pixVal;
        }
      }
      for (int i = 0; i < cornerList.length; i++) {
        int x = (int) Math.round(cornerList[i].x - w / 2);
        int y = (int) Math.round(cornerList[i].y - h / 2);
        if (x < 0) {
          x = 0;
        }
        if (y < 0) {
          y = 0;
        }
        if (x > rowSize - w) {
          x = rowSize - w;
        }
        if (y > imgHeight - h) {
          y = imgHeight - h;
        }
        raster.setPixels(x, y, w, h, pixelBlock);
      }
    }
  }

  double[][][] doubleCorrelate2D(double[][][] signal, double[][] filter) {
    return doubleCorrelate2D(signal, filter, 0, 0, signal[0].length, signal.length);
  }

  /**
   * The output has the full signal size. Pixels outside the x, y, width, height region stay 0.
   */
  double[][][] doubleCorrelate2D(double[][][] signal, double[][] filter, int x, int y, int width, int height) {
    int filterWidth = filter[0].length;
    int filterHeight = filter.length;
    int halfWidth = filterWidth >> 1;
    int halfHeight = filterHeight >> 1;
    double[][][] filteredImage = new double[signal.length][signal[0].length][signal[0][0].length];

    int firstRow = y;
    int firstCol = x;
    int lastRow = y + height;
    int lastCol = x + width;

    for (int h = firstRow; h < lastRow; h++) {
      for (int w = firstCol; w < lastCol; w++) {
        for (int comp = 0; comp < signal[0][0].length; comp++) {
          filteredImage[h][w][comp] = 0;
          double pixValue = 0;
          for (int r = 0; r < filterHeight; r++) {
            // Offsets run 0, -1, +1, -2, +2, ... around the filter centre
            int rowOffset = ((r & 1) == 1) ? -((r + 1) >> 1) : ((r + 1) >> 1);
            for (int c = 0; c < filterWidth; c++) {
              int colOffset = ((c & 1) == 1) ? -((c + 1) >> 1) : ((c + 1) >> 1);
              if ((h + rowOffset >= 0) && (h + rowOffset < height) && (w + colOffset >= 0) && (w + colOffset < width)) {
                pixValue += filter[halfHeight + rowOffset][halfWidth + colOffset]
                        * signal[h + rowOffset][w + colOffset][comp];
              }
            }
          }
          filteredImage[h][w][comp] = pixValue;
        }
      }
    }
    return filteredImage;
  }

  float[][] floatCorrelate2D(float[][] signal, float[][] filter) {
    return floatCorrelate2D(signal, filter, 0, 0, signal[0].length, signal.length);
  }

  /**
   * Only pixels at least half a filter from the region edge are computed, so no bounds check is
   * needed. The outer halfHeight rows and halfWidth columns stay 0.
   */
  float[][] floatCorrelate2D(float[][] signal, float[][] filter, int x, int y, int width, int height) {
    int filterWidth = filter[0].length;
    int filterHeight = filter.length;
    int halfWidth = filterWidth >> 1;
    int halfHeight = filterHeight >> 1;
    float[][] filteredImage = new float[height][width];

    int firstRow = y + halfHeight;
    int firstCol = x + halfWidth;
    int lastRow = y + height - halfHeight;
    int lastCol = x + width - halfWidth;

    for (int h = firstRow; h < lastRow; h++) {
      for (int w = firstCol; w < lastCol; w++) {
        filteredImage[h][w] = 0;
        float pixValue = 0;
        for (int r = 0; r < filterHeight; r++) {
          int rowOffset = ((r & 1) == 1) ? -((r + 1) >> 1) : ((r + 1) >> 1);
          for (int c = 0; c < filterWidth; c++) {
            int colOffset = ((c & 1) == 1) ? -((c + 1) >> 1) : ((c + 1) >> 1);
            pixValue += filter[halfHeight + rowOffset][halfWidth + colOffset]
                    * signal[h + rowOffset][w + colOffset];
          }
        }
        filteredImage[h][w] = pixValue;
      }
    }
    return filteredImage;
  }

  float[][][] floatCorrelate2D(float[][][] signal, float[][] filter) {
    return floatCorrelate2D(signal, filter, 0, 0, signal[0].length, signal.length);
  }

  float[][][] floatCorrelate2D(float[][][] signal, float[][] filter, int x, int y, int width, int height) {
    int filterWidth = filter[0].length;
    int filterHeight = filter.length;
    int halfWidth = filterWidth >> 1;
    int halfHeight = filterHeight >> 1;
    float[][][] filteredImage = new float[signal.length][signal[0].length][signal[0][0].length];

    int firstRow = y;
    int firstCol = x;
    int lastRow = y + height;
    int lastCol = x + width;

    for (int h = firstRow; h < lastRow; h++) {
      for (int w = firstCol; w < lastCol; w++) {
        for (int comp = 0; comp < signal[0][0].length; comp++) {
          filteredImage[h][w][comp] = 0;
          float pixValue = 0;
          for (int r = 0; r < filterHeight; r++) {
            int rowOffset = ((r & 1) == 1) ? -((r + 1) >> 1) : ((r + 1) >> 1);
            for (int c = 0; c < filterWidth; c++) {
              int colOffset = ((c & 1) == 1) ? -((c + 1) >> 1) : ((c + 1) >> 1);
              if ((h + rowOffset >= 0) && (h + rowOffset < height) && (w + colOffset >= 0) && (w + colOffset < width)) {
                pixValue += filter[halfHeight + rowOffset][halfWidth + colOffset]
                        * signal[h + rowOffset][w + colOffset][comp];
              }
            }
          }
          filteredImage[h][w][comp] = pixValue;
        }
      }
    }
    return filteredImage;
  }

  EdgeImagesDouble gradient(double[][][] image, int x, int y, int w, int h) {
    int imgComps = image[0][0].length;

    EdgeImagesDouble edgeImgs = new EdgeImagesDouble();
    // This is a central difference, df/dx = (I[c+1] − I[c−1]) / 2. For example, values 10, 20, 40
    // give 15 at the middle pixel.
    double[][] horizEdgeFilter = {{-0.5, 0.0, 0.5}};
    edgeImgs.df_dx = doubleCorrelate2D(image, horizEdgeFilter, x, y, w, h);
    double[][] vertEdgeFilter = {{-0.5}, {0.0}, {0.5}};
    edgeImgs.df_dy = doubleCorrelate2D(image, vertEdgeFilter, x, y, w, h);
    return edgeImgs;
  }

  /*
   * Finds the gradient in column (X) and row (Y) direction for each
   * component of the whole image.
   */
  EdgeImages gradient(float[][][] image) {
    return gradient(image, 0, 0, image[0].length, image.length);
  }

  EdgeImages gradient(float[][][] image, int x, int y, int w, int h) {
    int imgComps = image[0][0].length;

    EdgeImages edgeImgs = new EdgeImages();
    float[][] horizEdgeFilter = {{-0.5f, 0.0f, 0.5f}};
    edgeImgs.df_dx = floatCorrelate2D(image, horizEdgeFilter, x, y, w, h);
    float[][] vertEdgeFilter = {{-0.5f}, {0.0f}, {0.5f}};
    edgeImgs.df_dy = floatCorrelate2D(image, vertEdgeFilter, x, y, w, h);
    return edgeImgs;
  }

  float[][][] blurImage(float[][][] image) {

    float[][] deltaFilter = {{1}}; // delta filter
    float[][] avgFilter3x3 = {{1, 1, 1},
    {1, 1, 1},
    {1, 1, 1}};
    float[][] avgFilter5x5 = {{1, 1, 1, 1, 1},
    {1, 1, 1, 1, 1},
    {1, 1, 1, 1, 1},
    {1, 1, 1, 1, 1},
    {1, 1, 1, 1, 1}};

    float[][] gaussFilter5x5 = {{2, 4, 5, 4, 2},
    {4, 9, 12, 9, 4},
    {5, 12, 15, 12, 5},
    {4, 9, 12, 9, 4},
    {2, 4, 5, 4, 2}};

    float[][] gauss5x5 = {{1, 4, 7, 4, 1},
    {4, 16, 26, 16, 4},
    {7, 26, 41, 26, 7},
    {4, 16, 26, 16, 4},
    {1, 4, 7, 4, 1}};

    // The weights sum to 159, and the second Gaussian's to 273. Scaling each filter to sum to 1
    // keeps the mean brightness; only the 159-weight filter is applied.
    for (int r = 0; r < gaussFilter5x5.length; r++) {
      for (int c = 0; c < gaussFilter5x5[0].length; c++) {
        gaussFilter5x5[r][c] *= 1.0f / 159.0f;
      }
    }
    for (int r = 0; r < gauss5x5.length; r++) {
      for (int c = 0; c < gauss5x5[0].length; c++) {
        gauss5x5[r][c] *= 1.0f / 273.0f;
      }
    }
    for (int r = 0; r < avgFilter5x5.length; r++) {
      for (int c = 0; c < avgFilter5x5[0].length; c++) {
        avgFilter5x5[r][c] *= (1.0f / 25.0f);
      }
    }
    // MATLAB: "h = fspecial('average') = 1/9*ones(3)"
    for (int r = 0; r < avgFilter3x3.length; r++) {
      for (int c = 0; c < avgFilter3x3[0].length; c++) {
        avgFilter3x3[r][c] *= (1.0f / 9.0f);
      }
    }

    // Correlate the image with the normalised 5x5 Gaussian filter
    float[][][] blurredPixels = StereoCornerDetection.this.floatCorrelate2D(image, gaussFilter5x5);
    return blurredPixels;
  }


  /**
   * Returns the thresholded image gradient of an image that has already
   * been blurred.
   *
   * @param blurredImage float[][][]
   * @return <EdgeImages> edgeImgs
   */
  EdgeImages computeImageGradientAndThreshold(float[][][] blurredImage, float edgeThreshold, boolean showImages) {

    EdgeImages edgeImgs = gradient(blurredImage);

    // Threshold the gradient images.
    thresholdEdgeImages(edgeImgs, edgeThreshold);
    return edgeImgs;
  }

  /**
   * Threshold image edges.
   */
  public void thresholdEdgeImages(EdgeImages edgeImgs, float edgeThreshold) {
    // A value is zeroed only when both |dx| and |dy| are within the threshold. The averages add to
    // the existing field values and measure the excess over the threshold; if nothing passes, they
    // become 0/0 = NaN.
    int numEdges = 0;
    for (int r = 0; r < edgeImgs.df_dx.length; r++) {
      for (int c = 0; c < edgeImgs.df_dx[0].length; c++) {
        for (int comp = 0; comp < edgeImgs.df_dx[0][0].length; comp++) {
          if ((Math.abs(edgeImgs.df_dx[r][c][comp]) <= edgeThreshold)
                  && (Math.abs(edgeImgs.df_dy[r][c][comp]) <= edgeThreshold)) {
            edgeImgs.df_dx[r][c][comp] = 0;
            edgeImgs.df_dy[r][c][comp] = 0;
          } else {
            edgeImgs.avgDxMagnitude += (Math.abs(edgeImgs.df_dx[r][c][comp]) - edgeThreshold);
            edgeImgs.avgDyMagnitude += (Math.abs(edgeImgs.df_dy[r][c][comp]) - edgeThreshold);
            numEdges++;
          }
        }
      }
    }
    edgeImgs.avgDxMagnitude /= (double) numEdges;
    edgeImgs.avgDyMagnitude /= (double) numEdges;
  }

  public void edgeThinning(EdgeImages edgeImgs, double threshold) {
    edgeThinning(edgeImgs, threshold, false);
  }


	// This method takes EdgeImages and remove all the non-local maxima edges.
	// It also find subpixel locations for the maxima edges using quadratic interpolation
	// between the maxima and its left and right neighbouring pixels.
	// The gradient images in edgeImgs are replaced by the thinned ones.
	public HashMap edgeThinning(EdgeImages edgeImgs, double threshold, boolean toReturn)
	{
		// The gradient images are replaced by new arrays. Only pixels that are strict local maxima
		// along the dominant direction keep their values, and the outer 1-pixel ring is always 0.
		int rows = edgeImgs.df_dx.length;
		int cols = edgeImgs.df_dx[0].length;
		int comps = edgeImgs.df_dx[0][0].length;
		
		float[][][] edgeX = new float[rows][cols][comps];
		float[][][] edgeY = new float[rows][cols][comps];
		
		// initialize output data
		for (int row = 0; row < rows; row ++)
		{
			for (int col = 0; col < cols; col ++)
			{
				for (int comp = 0; comp < comps; comp ++)
				{
					edgeX[row][col][comp] = 0;
					edgeY[row][col][comp] = 0;
				}
			}
		}
		
		// grayscale gradients
		float[][] gradient = new float[rows][cols];
		for (int row = 0; row < rows; row ++)
		{
			for (int col = 0; col < cols; col ++)
			{
				float grayValueX = 0, grayValueY = 0;
				for (int comp = 0; comp < comps; comp ++)
				{
					grayValueX += edgeImgs.df_dx[row][col][comp];
					grayValueY += edgeImgs.df_dy[row][col][comp];
				}
				// Components are averaged before the magnitude, so colour images are thinned on
				// one gray gradient.
				grayValueX /= comps;
				grayValueY /= comps;
				gradient[row][col] = (float)Math.sqrt(grayValueX*grayValueX+
													grayValueY*grayValueY);
			}
		}
		HashMap cornerLocation = new HashMap();
		for (int row = 1; row < rows - 1; row ++)
		{
			for (int col = 1; col < cols - 1; col ++)
			{
				float dx = 0, dy = 0;
				for (int comp = 0; comp < comps; comp ++)
				{
					dx += edgeImgs.df_dx[row][col][comp];
					dy += edgeImgs.df_dy[row][col][comp];
				}
				dx /= comps;
				dy /= comps;
				if(Math.abs(dx) > threshold || Math.abs(dy) > threshold){
					float maxValue = 0;
					int maxCase = 0;
					if(Math.abs(dx) > maxValue){
						maxValue = Math.abs(dx);
						maxCase = 1;
					}
					if(Math.abs(dy) > maxValue){
						maxValue = Math.abs(dy);
						maxCase = 2;
					}
					// 0.707107 ≈ 1/√2 projects the gradient onto a diagonal.
					if(Math.abs(dx+dy)*0.707107 > maxValue){
						maxValue = Math.abs(dx+dy);
						maxCase = 3;
					}
					if(Math.abs(dx-dy)*0.707107 > maxValue){
						maxValue = Math.abs(dx-dy);
						maxCase = 4;
					}
					Point2i[] edgePixLocation = new Point2i[3];
					float[] edgeGradientValue = new float[3];
					Point2f edgeExactLocation = new Point2f();
					
					switch(maxCase){
					case 1: 
						// Strict > comparisons drop pixels that tie with a neighbour, so a plateau
						// leaves no edge.
						if(gradient[row][col]>gradient[row][col+1] &&
							gradient[row][col]>gradient[row][col-1]){
							if(toReturn){
								edgePixLocation[0] = new Point2i(row,col-1);
								edgePixLocation[1] = new Point2i(row,col);
								edgePixLocation[2] = new Point2i(row,col+1);
								edgeGradientValue[0] = gradient[row][col-1];
								edgeGradientValue[1] = gradient[row][col];
								edgeGradientValue[2] = gradient[row][col+1];
								edgeExactLocation = computeMaxEdgeLocationIPFit(edgePixLocation, edgeGradientValue);
								cornerLocation.put(edgePixLocation[1], edgeExactLocation);
							}
							for (int comp=0; comp<comps; comp++){
								edgeX[row][col][comp] = edgeImgs.df_dx[row][col][comp];
								edgeY[row][col][comp] = edgeImgs.df_dy[row][col][comp];
							}
						}
						break;
					case 2: if(gradient[row][col]>gradient[row+1][col] &&
								gradient[row][col]>gradient[row-1][col]){
							if(toReturn){
								edgePixLocation[0] = new Point2i(row-1,col);
								edgePixLocation[1] = new Point2i(row,col);
								edgePixLocation[2] = new Point2i(row+1,col);
								edgeGradientValue[0] = gradient[row-1][col];
								edgeGradientValue[1] = gradient[row][col];
								edgeGradientValue[2] = gradient[row+1][col];
								edgeExactLocation = computeMaxEdgeLocationIPFit(edgePixLocation, edgeGradientValue);
								cornerLocation.put(edgePixLocation[1], edgeExactLocation);
							}
							for (int comp=0; comp<comps; comp++){
								edgeX[row][col][comp] = edgeImgs.df_dx[row][col][comp];
								edgeY[row][col][comp] = edgeImgs.df_dy[row][col][comp];
							}
						}
						break;
					case 3:	if(gradient[row][col]>gradient[row+1][col+1] &&
							gradient[row][col]>gradient[row-1][col-1]){
							if(toReturn){
								edgePixLocation[0] = new Point2i(row-1,col-1);
								edgePixLocation[1] = new Point2i(row,col);
								edgePixLocation[2] = new Point2i(row+1,col+1);
								edgeGradientValue[0] = gradient[row-1][col-1];
								edgeGradientValue[1] = gradient[row][col];
								edgeGradientValue[2] = gradient[row+1][col+1];
								edgeExactLocation = computeMaxEdgeLocationIPFit(edgePixLocation, edgeGradientValue);
								cornerLocation.put(edgePixLocation[1], edgeExactLocation);
							}
							for (int comp=0; comp<comps; comp++){
								edgeX[row][col][comp] = edgeImgs.df_dx[row][col][comp];
								edgeY[row][col][comp] = edgeImgs.df_dy[row][col][comp];
							}
						}
						break;
					case 4: 
						if(gradient[row][col]>gradient[row-1][col+1] &&
							gradient[row][col]>gradient[row+1][col-1]){
							if(toReturn){
								edgePixLocation[0] = new Point2i(row+1,col-1);
								edgePixLocation[1] = new Point2i(row,col);
								edgePixLocation[2] = new Point2i(row-1,col+1);
								edgeGradientValue[0] = gradient[row+1][col-1];
								edgeGradientValue[1] = gradient[row][col];
								edgeGradientValue[2] = gradient[row-1][col+1];
								edgeExactLocation = computeMaxEdgeLocationIPFit(edgePixLocation, edgeGradientValue);
								cornerLocation.put(edgePixLocation[1], edgeExactLocation);
							}
							for (int comp=0; comp<comps; comp++){
								edgeX[row][col][comp] = edgeImgs.df_dx[row][col][comp];
								edgeY[row][col][comp] = edgeImgs.df_dy[row][col][comp];
							}
						}
						break;
					default: break;
					}
				}
			}
		}
		
		edgeImgs.df_dx = edgeX;
		edgeImgs.df_dy = edgeY;
		if(toReturn){
			return cornerLocation;
		}
		else{
			return null;
		}
	}
	
	// This helper method takes three neighbouring pixel locations and their gradient magnitude
	// and returns their linearly interpolated maxima location.
	// The right neighbouring pixel location should be the direct neighbour of the local maxima edge.
	Point2f computeMaxEdgeLocationLinearIntre(Point2i[] edgePixLocation, float[] edgeGradientValue){
		if((edgePixLocation.length)!=(edgeGradientValue.length)){
			System.out.println("Not estimated. Input length different.");
			return null;
		}
		if(edgePixLocation.length < 3){
			System.out.println("Not estimated. Not enough data.");
			return null;
		}
		Point2f position;
		Point2f position2;
		float g1, g2, x;
		position = new Point2f(edgePixLocation[0].x, edgePixLocation[0].y);
		position2 = new Point2f(edgePixLocation[2].x, edgePixLocation[2].y);
		position2.sub(position);
		g1 = edgeGradientValue[1]-edgeGradientValue[0];
		g2 = edgeGradientValue[1]-edgeGradientValue[2];
		// The position denotates between edgePixLocation[0] and [2] at x which is estimated from the assumption:
		// gradientVaule[1]/gradientVaule[2] = g1/g2
		x = 0.25F + g1/2.0F/(g1+g2);
		// For example, gradients 2, 4, 3 give x = 0.25 + 2/6 ≈ 0.583 of the way from point 0 to
		// point 2. Equal outer values give 0.5, the middle pixel.
		position2.scale(x);
		position.add(position2);
		return position;
	}
	
	// This helper method takes three neighbouring pixel locations and their gradient magnitude
	// and returns the maxima location of the parabola fitted through them.
	// The right neighbouring pixel location should be the direct neighbour of the local maxima edge.
	Point2f computeMaxEdgeLocationIPFit(Point2i[] edgePixLocation, float[] edgeGradientValue){
		if((edgePixLocation.length)!=(edgeGradientValue.length)){
			System.out.println("Not estimated. Input length different.");
			return null;
		}
		if(edgePixLocation.length < 3){
			System.out.println("Not estimated. Not enough data.");
			return null;
		}
		Point2f position;
		Point2f position2;
		float z;
		// vertex of the parabola, in [-1, 1] relative to the middle pixel
		z = (edgeGradientValue[0]-edgeGradientValue[2])/2.0F/
			(edgeGradientValue[0]+edgeGradientValue[2]-2.0F*edgeGradientValue[1]);
		// When the middle value is a strict maximum, as edgeThinning guarantees, the denominator
		// is negative and |z| < 0.5. For example, values 2, 4, 3 give z = 1/6, so the result is
		// 7/12 of the way from point 0 to point 2.
		position = new Point2f(edgePixLocation[0].x, edgePixLocation[0].y);
		position2 = new Point2f(edgePixLocation[2].x, edgePixLocation[2].y);
		position2.sub(position);
		position2.scale((z+1.0F)/2.0F);
		position.add(position2);
		return position;
	}
	
	Corner computeCorner(EdgeImages edgeImgs, int x, int y, int winSize)
	{
		int imgHeight = edgeImgs.df_dx.length;
		int imgWidth = edgeImgs.df_dx[0].length;
		int imgComps = edgeImgs.df_dx[0][0].length;
		
		Corner thisCorner;
		Matrix C = new Matrix(2, 2);
		Matrix eigVals_eigVecs[] = null;
		Vector2d vecMax = new Vector2d(), vecMin = new Vector2d();
		int numEdges = 0; // number of non-zero edges
		thisCorner = null;
		
		// The window is (2·winSize+1)² pixels and must lie inside the image; the caller skips
		// windows that do not. Rows are indexed by y and columns by x.
		for (int m = -winSize; m <= winSize; m ++)
		{
			for (int n = -winSize; n <= winSize; n ++)
			{
				for (int comp = 0; comp < imgComps; comp ++)
				{
					float edgeX = Math.abs(edgeImgs.df_dx[y+m][x+n][comp]);
					float edgeY = Math.abs(edgeImgs.df_dy[y+m][x+n][comp]);
					if (edgeX != 0 || edgeY != 0) // if edge is not zero
					{
						numEdges ++;
					}
					// Absolute gradients are used, so the off-diagonal sum is never negative.
					C.data[0][0] += edgeX * edgeX;
					C.data[0][1] += edgeX * edgeY;
					C.data[1][0] += edgeY * edgeX;
					C.data[1][1] += edgeY * edgeY;
				}
			}
		}
		// More than winSize non-zero gradient samples, counted per component, are required. The
		// tensor is then averaged over that count.
		if (numEdges > winSize) // threshold for number of edges
		{
			// find eigens
			C = C.scale((float)1.0 / numEdges);
			eigVals_eigVecs = C.getSymmetricEigenValuesandVectors();
			double lambdaMax, lambdaMin;
			
			if (eigVals_eigVecs[0].data[0][0] > eigVals_eigVecs[0].data[0][1]) // eigenvalues have not been ordered
			{
				lambdaMax = eigVals_eigVecs[0].data[0][0];
				lambdaMin = eigVals_eigVecs[0].data[0][1];
				// eigenvectors are in the columns
				vecMax.x = eigVals_eigVecs[1].data[0][0];
				vecMax.y = eigVals_eigVecs[1].data[1][0];
				vecMin.x = eigVals_eigVecs[1].data[0][1];
				vecMin.y = eigVals_eigVecs[1].data[1][1];
			}
			else // eigenvalues are arranged as desired
			{
				lambdaMax = eigVals_eigVecs[0].data[0][1];
				lambdaMin = eigVals_eigVecs[0].data[0][0];
				// eigenvectors are in the columns
				vecMax.x = eigVals_eigVecs[1].data[0][1];
				vecMax.y = eigVals_eigVecs[1].data[1][1];
				vecMin.x = eigVals_eigVecs[1].data[0][0];
				vecMin.y = eigVals_eigVecs[1].data[1][0];
			}
			// corner response
			double dxx = C.data[0][0], dyy = C.data[1][1], dxy = C.data[0][1];
			// This is the Harris response det − 0.04·trace². For example, dxx = 4, dyy = 1, dxy =
			// 1 gives 3 − 0.04·25 = 2.
			double energy = (dxx*dyy - dxy*dxy) - 0.04 * C.trace() * C.trace();
			thisCorner = new Corner(lambdaMax, lambdaMin, vecMax, vecMin, y, x, energy);
		}
		return thisCorner;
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
					// In this method x indexes rows and y indexes columns, the reverse of
					// computeCorner. findPossibleCornersIPFit passes (h, w) to match this order.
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
		// At least 2*winSize + 2 edge pixels are needed, e.g. 8 when winSize is 3. Otherwise null
		// is returned without a fit.
		if (positions.rows > winSize * 2 + 1) {
			// a good initial distribution of edges is satisfied
			for (m = -winSize; m <= winSize; m++) {
				for (n = -winSize; n <= winSize; n++) {
					boolean trueEdge = false;
					edgeMagnitude = 0;
					for (int comp = 0; comp < imgComps; comp++) {
						float edgeX = Math.abs(edgeImgs.df_dx[x + m][y + n][comp]);
						float edgeY = Math.abs(edgeImgs.df_dy[x + m][y + n][comp]);
						// The loop stops at the first component that has an edge, so the weight
						// only sums squared gradients up to and including that component.
						edgeMagnitude += edgeX * edgeX + edgeY * edgeY;
						if (edgeX > 0 || edgeY > 0) {
							trueEdge = true;
							break;
						}
					}
					if (trueEdge) { // if there is an edge on this point
						// The key is (row, col), the same form edgeThinning uses. Every non-zero
						// pixel of the thinned images was stored there by edgeThinning(..., true),
						// so this lookup finds an entry when edgeImages came from that call.
						mapIndex = new Point2i(m + x, n + y);
						exactLocation = (Point2f) exactEdgeLocation.get(mapIndex);
						// Positions are made relative to the window centre (x, y), and ctr_pt is
						// expressed in that same frame.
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
			// This is the determinant of the symmetric 3x3 matrix [[c3, c4/2, c1/2], [c4/2, c5,
			// c2/2], [c1/2, c2/2, c0]] built from the fitted coefficients. Values above
			// thresholdCurvature reject the window.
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
			// The sign is flipped so the x² term of the standard form is non-negative. A hyperbola
			// then needs a non-positive y² term, which the next test checks.
			if (coeffsB[3] < 0) {
				for (int i = 0; i < coeffsB.length; i++) {
					coeffsB[i] *= -1;
				}
			}
			if (coeffsB[5] > 0) {
				return thisCorner;
			}
			double b = Math.sqrt(coeffsB[3]);
			// The flatness test needs both a²/(a²+b²) and b²/(a²+b²) to reach
			// thresholdCornerAngle. For example, a = b gives 0.5 each, which passes any threshold
			// up to 0.5.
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
			// Each distance is |cross(p − centre, v)| with v a unit vector, i.e. the perpendicular
			// distance to the line through the centre along v. Points within 2 pixels of the
			// nearer line count as inliers.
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
				// The fit, the hyperbola tests and the directions are all recomputed from the
				// inliers only. Any failed test in the refit also returns null.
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
			// side1 counts points nearer the vecMax line. The next test requires side1/rows to lie
			// within [t, 1 − t]. For example, t = 0.3 and 10 positions accept side1 from 3 to 7.
			if (residual > thresholdFitError) {
				return thisCorner;
			}
			// test if edges inside window distributed around centre evenly
			if (side1 / positions.rows < thresholdEdgeDistribution
					|| side1 / positions.rows > 1
							- thresholdEdgeDistribution) {
				return thisCorner;
			}

			// J is the determinant of the 2x2 matrix Q formed from c3, c4/2 and c5. The corner
			// stores J in lambda[0] and the mean residual in lambda[1], not eigenvalues.
			double J = coeffsA[3] * coeffsA[5] - (coeffsA[4] * coeffsA[4]) / 4;
			// The vector components are swapped to turn (row, col) vectors into (x, y) image
			// vectors. The Corner constructor takes (row, col) and stores location as (col, row),
			// so location.x is y + ctr_pt[1].
			thisCorner = new Corner(J, residual, new Vector2d(vecMax.y, vecMax.x), new Vector2d(vecMin.y, vecMin.x), x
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
		// Half the window size, e.g. 7 gives 3. The window then spans 7 pixels.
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
			// The default is 12 times the RMS of the two mean above-threshold gradients. For
			// example, both means at 2 give 24.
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
		// With an empty list this is 0/0 = NaN, and the default second threshold then removes
		// nothing.
		meanVal /= cornerList.size();
		double threshHold = ((Double) parameters.get("corner_threshold2"))
				.doubleValue();
		if (threshHold <= 0) {
			// The default is 12.5 times the mean smaller eigenvalue of the surviving corners.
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
		// The radius is √2·winSize, about 4.24 for winSize 3. A corner is kept only with more than
		// 2.8·winSize² neighbours inside it, i.e. 26 or more for winSize 3.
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
		// Within 3 radii, only the corner with the highest energy survives. Removals shift later
		// indices so some corners are not visited in a pass, and the pass is run three times.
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

		// The default edge threshold is 0, so every non-zero gradient counts in the averages. Only
		// this derived threshold decides which edges survive thinning.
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
				// (h, w) is passed as (x, y) because computeCornerIPFit treats x as the row.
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
		// The radius is √2·winSize + 1, e.g. 5.24 for winSize 3. Of two corners closer than this,
		// the one with the smaller |energy| stays.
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
						// On removal the index steps back so the element that moved into this slot
						// is still checked. A removed thisCorner breaks out and the outer index is
						// retried.
						cornerList.remove(compareIndex);
						compareIndex--;
					} else {
						// Taps that fall outside rows 0..height-1 or columns 0..width-1 are
						// skipped, which acts like zero padding. Border pixels therefore sum fewer
						// taps. With the 1x3 difference filter, column 0 gets 0.5·I[h][1] instead
						// of a central difference.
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
		// Each row holds location x, y, then eigVec[0] x, y and eigVec[1] x, y.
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

    /**
     * Return the sub image pointed by (x,y), with width w and height h
     * @param image float[h,w,c]
     * @return Sub-image based at (x,y)
     */
    double[][][] getSubImageDouble(float[][][] image, int x, int y, int w, int h) {
        int components = image[0][0].length;
        double[][][] subImage = new double[h][w][components];

        for (int yPos = y; yPos < y + h; yPos++) {
            for (int xPos = x; xPos < x + w; xPos++) {
                for (int comp = 0; comp < components; comp++) {
                    subImage[yPos - y][xPos - x][comp] = image[yPos][xPos][comp];
                }
            }
        }
        return subImage;
    }
    
    /**
     * Formats the first component of the image as text, two decimals per value.
     * @param image
     * @return the image as rows of text
     */
    String printFloatArray(float[][][] image) {
        String str = new String();

        int height = image.length;
        int width = image[0].length;
        int components = image[0][0].length;
        int dec = 100;
        for (int yPos = 0; yPos < height; yPos++) {
            for (int xPos = 0; xPos < width; xPos++) {
                for (int comp = 0; comp < 1; comp++) {
                    // One space is added for each power of ten below 100, e.g. 5 gets two and 50
                    // gets one. Values are cut to two decimals toward zero.
                    for (dec = 100; (image[yPos][xPos][comp] / dec) < 1.0f && dec > 1; dec /= 10) {
                        str += " ";
                    }
                    str += ((int) (image[yPos][xPos][comp] * 100)) / 100.0f + " ";

                }
            }
            str += "\n";
        }
        return str;
    }

    /**
     * Formats the image as text, two decimals per value.
     * @param image
     * @return the image as rows of text
     */
    String printFloatArray(float[][] image) {
        String str = new String();

        int height = image.length;
        int width = image[0].length;
        int dec = 100;
        for (int yPos = 0; yPos < height; yPos++) {
            for (int xPos = 0; xPos < width; xPos++) {
                for (dec = 100; (image[yPos][xPos] / dec) < 1.0f && dec > 1; dec /= 10) {
                    str += " ";
                }
                str += ((int) (image[yPos][xPos] * 100)) / 100.0f + " ";
            }
            str += "\n";
        }
        return str;
    }    

    // Writes M1 without roffset rows / coffset columns on each border to filename.m as a MATLAB script
    public static void savedata(Matrix M1, String filename, int roffset,int coffset) {
        // roffset rows and coffset columns are dropped from each border. Write errors are printed
        // and not thrown.
        Matrix M2 = new Matrix(M1.getRows()-2*roffset,M1.getColumns()-2*coffset);
        for (int r=0; r<M1.getRows()-2*roffset; r++) {
            for (int c=0; c<M1.getColumns()-2*coffset; c++) {
                M2.data[r][c] = M1.data[r+roffset][c+coffset];
            }
        }
        try {
            File myNewFile = new File(filename+".m");
            FileOutputStream ostream = new FileOutputStream(myNewFile);
            MatrixStream.matlabscriptCompatibleWrite(ostream, filename, M2);
            ostream.close();
        } catch (Exception exp) { exp.printStackTrace(); }
    }

    /**
     * performs sub-pixel corner localization, using a local wintx x winty neighborhood
     * @param cornerList
     * @param I_pix
     * @param wintx
     * @param winty 
     */
    void refineCornerLocations(ArrayList<Corner> cornerList, float[][][] I_pix, int wintx, int winty) {
        
        // Gaussian weighting mask over the window
        boolean line_feat = true;  
        // The mask is exp(−(x/wintx)²)·exp(−(y/winty)²). It is 1 at the centre and about 0.37 at
        // each window edge along one axis.
        double[][] mask = new double[winty*2+1][wintx*2+1];
        for (int x=-wintx; x<=wintx; x++) {
            for (int y=-winty; y<=winty; y++) {
                mask[y+winty][x+wintx] = Math.exp(-(x/(double)(wintx)) * (x/(double)(wintx)))*Math.exp(-(y/(double)(winty)) * (y/(double)(winty)));
            }
        }    

        float resolution = 0.005f;
        Vector2d v_extra = new Vector2d();
        int MaxIter = 10;
        int nx = I_pix[0].length;
        int ny = I_pix.length;
        
        int N = cornerList.size();
        Point2d xc2 = null;
        double[][] vIx = new double[1][3];
        double[][] vIy = new double[3][1];
        
        boolean[] type = new boolean[N];
        for (int i=0; i<type.length; i++) type[i]=false; 
        
        for (int i=0; i<N; i++) {
            Point2d xc = new Point2d(cornerList.get(i).location);
            // Both components are set to resolution + 1 so the loop condition holds on the first
            // pass.
            v_extra.x = v_extra.y = resolution +1;
                    
            // Iteration stops once an update moves the point by no more than 0.005 pixel, or after
            // 10 passes.
            for (int compt=0; v_extra.length()>resolution&& compt<MaxIter; compt++) {
                // Sub-pixel interpolation weights
                float cIx = (float)xc.x;
                float cIy = (float)xc.y;
                int crIx = (int) Math.round(cIx);
                int crIy = (int) Math.round(cIy);
                float itIx = cIx-crIx;
                float itIy = cIy-crIy;
                
                // These are linear interpolation weights for the left, centre and right taps. For
                // example, itIx = 0.3 gives 0, 0.7, 0.3, which samples the image at crIx + 0.3.
                if( itIx > 0 ) {
                    vIx[0][0]= 0;
                    vIx[0][1]= 1-itIx;
                    vIx[0][2]= itIx;
                } else {
                    vIx[0][0]= -itIx;
                    vIx[0][1]= 1+itIx;
                    vIx[0][2]= 0;
                }

                if( itIy > 0 ) {
                    vIy[0][0]= 0;
                    vIy[1][0]= 1-itIy;
                    vIy[2][0]= itIy;
                } else {
                    vIy[0][0]= -itIy;
                    vIy[1][0]= 1+itIy;
                    vIy[2][0]= 0;
                }
        

                // The sub-image always spans 2*wintx + 5 columns: the window plus 2 margin columns
                // each side. Near a border it is shifted inward rather than cut, which requires nx
                // ≥ 2*wintx + 5.
                int xmin, xmax;
                if( crIx-wintx-2 < 0 ) {
                    xmin = 0;
                    xmax = 2*wintx+4;
                } else if (crIx+wintx+2 >= nx) {
                    xmax = nx-1;
                    xmin = nx-2*wintx-5;
                } else {
                    xmin = crIx-wintx-2;
                    xmax = crIx+wintx+2;
                }

                int ymin, ymax;
                if( crIy-winty-2 < 0 ) {
                    ymin = 0;
                    ymax = 2*winty+4;
                } else if (crIy+winty+2 >= ny) {
                    ymax = ny-1;
                    ymin = ny-2*winty-5;
                } else {
                    ymin = crIy-winty-2;
                    ymax = crIy+winty+2;
                }

                // Apply Filter 
                double[][][] SI = getSubImageDouble(I_pix, xmin, ymin, xmax-xmin+1, ymax-ymin+1);
                // The sub-image is shifted by the sub-pixel offset before differentiating. The
                // loops below use only the inner 2*winty+1 rows and 2*wintx+1 columns, skipping
                // the 2-pixel margin.
                double[][][] subImage = doubleCorrelate2D(doubleCorrelate2D(SI, vIx),vIy); // shift by the sub-pixel offset

                // Compute image gradient
                EdgeImagesDouble edgeImgs = gradient(subImage, 0, 0,2*wintx+4+1, 2*winty+4+1);

                // Compute corner spatial distribution
                float[] bb = {0.0f,0.0f};
                float a = 0; 
                float b = 0; 
                float c = 0;
                
                // G is symm matrix
                for (int y=2;y<2+2*winty+1;y++) {
                    int offy = y-2-winty;
                    for (int x=2;x<2+2*wintx+1;x++) {
                        int offx = x-2-wintx;
                        int px = (int) cIx+offx;
                        int py = (int) cIy+offy;

                        float gradX = 0.0f;
                        for (int comp=0;comp<edgeImgs.df_dx[0][0].length;comp++)
                            gradX += edgeImgs.df_dx[y][x][comp];
                        gradX /= edgeImgs.df_dx[0][0].length;
                        
                        float gradY = 0.0f;
                        for (int comp=0;comp<edgeImgs.df_dy[0][0].length;comp++)
                            gradY += edgeImgs.df_dy[y][x][comp];
                        gradY /= edgeImgs.df_dy[0][0].length;

                        // The equations are G·q = bb, where G = [[a, b], [b, c]] and bb = Σ
                        // w·g·gᵀ·p over window pixels p. Their solution q minimises Σ w·(g·(q −
                        // p))².
                        bb[0] += gradX*gradX*mask[y-2][x-2]*(cIx+offx) + gradX*gradY*mask[y-2][x-2]*(cIy+offy);
                        bb[1] += gradX*gradY*mask[y-2][x-2]*(cIx+offx) + gradY*gradY*mask[y-2][x-2]*(cIy+offy);

                        a += gradX*gradX*mask[y-2][x-2];
                        b += gradX*gradY*mask[y-2][x-2];
                        c += gradY*gradY*mask[y-2][x-2];
                    }
                }
                
                // The solution uses Cramer's rule. If dt is 0, the division yields NaN or
                // infinity; NaN is caught below.
                float dt = a*c-b*b;
                xc2 = new Point2d();
                xc2.x = (c*bb[0]-b*bb[1])/dt;
                xc2.y = (a*bb[1]-b*bb[0])/dt;

                if (line_feat) {                
                    // Edge detection
                    Matrix G = new Matrix(2,2);
                    G.data[0][0] = a; G.data[0][1] = b; G.data[1][0] = b; G.data[1][1] = c;
                    Matrix[] svdG = G.MAXsvd(true);
                    Matrix S = svdG[1];
                    Matrix V = svdG[2];
                    
                    // When the first singular value exceeds the second by more than 50 times, the
                    // window holds one straight edge. The across-edge part of xc2 is kept, and the
                    // part along V's second column is replaced by that of xc.
                    if (S.data[0][0]/S.data[1][1] > 50) {
                        double proj = (xc.x-xc2.x)*V.data[0][1] + (xc.y-xc2.y)*V.data[1][1];
                        xc2.x = xc2.x + V.data[0][1]*proj;
                        xc2.y = xc2.y + V.data[1][1]*proj;
                    }
                }
                
                // A NaN estimate becomes (0, 0). The following step size is then large, so the
                // loop continues.
                if (Double.isNaN(xc2.x) || Double.isNaN(xc2.y)) { xc2.y = 0; xc2.x=0; }
                v_extra.set(xc); v_extra.sub(xc2);
                xc = xc2;
            }// end of for loop
            // This replaces the Corner's location object. Point2d objects obtained earlier from
            // the corner are not updated.
            cornerList.get(i).location = xc;
        }// end of loop over cornerList
    }

    public Point2d[] findAllRequiredCorners(ArrayList<Corner> imageCornerList, float[][][] I_pix, Point2d[] cornerBoard) {
        Point2d[] detectedCorner = new Point2d[imageCornerList.size()];

        for (int i = 0; i < imageCornerList.size(); i++) {
            Corner oneCorner = imageCornerList.get(i);
            detectedCorner[i] = new Point2d(oneCorner.location);
        }

        // A positive first x marks board corners supplied by the caller; otherwise they are
        // searched for among the detected corners.
        if (cornerBoard[0].x > 0) {
            cornerBoard = refineInputBoardCorners(detectedCorner, cornerBoard);
        } else {
            cornerBoard = findBoardCorners(detectedCorner, I_pix);
        }
        
        // The edge lists are 0: top (corner 0 to 1), 1: bottom (2 to 3), 2: left (0 to 2) and 3:
        // right (1 to 3), each sorted and gap-filled.
        ArrayList[] edgeList = findBoardEdges(detectedCorner, cornerBoard);
        
        ArrayList[] pointInRow = new ArrayList[edgeList[2].size()];
        pointInRow[0] = edgeList[0];
        pointInRow[pointInRow.length-1] = edgeList[1];
        for (int i=1; i<pointInRow.length-1; i++){    
            Point2d startPoint = (Point2d) edgeList[2].get(i);
            Point2d endPoint = (Point2d) edgeList[3].get(i);
            pointInRow[i] = findPointInHorizontalLine(startPoint, endPoint, detectedCorner);
            sortByRow(pointInRow[i]);
            linearInterpolation(pointInRow[i]);    
        }
        
        
        // construct the index of the all the N*M corners, according the order here
        int cols = pointInRow[0].size();
        // The interpolated grid only fixes rows and cols. Every position is overwritten below from
        // the homography, and both counts must be at least 2.
        int rows = pointInRow.length;
        Point2d[] matchedCorners = new Point2d[cols*rows];
        for(int i=0; i<rows; i++)
            for (int j=0; j< cols; j++)
                matchedCorners[i*cols+j] = (Point2d) pointInRow[i].get(j);
        
        // homography between the four board corners and the unit square
        Matrix X = new Matrix(3,4,1.0);
        // The unit-square columns are (0,1), (0,0), (1,1), (1,0) for board corners 0 to 3.
        X.data[0][0] = 0; X.data[0][1] = 0;
        X.data[1][1] = 0; X.data[1][3] = 0;
        Matrix x = new Matrix(3,4,1.0);
        for (int i=0; i<4; i++) {
                x.data[0][i] = cornerBoard[i].x;
                x.data[1][i] = cornerBoard[i].y;
        }
        Matrix []homoMA = StereoCalibrateAlgorithms.compute_homography(x, X);
        Matrix homo = homoMA[0];
        Matrix pts = new Matrix(3,cols*rows,1.0);
        for(int j=0; j<cols; j++)
            for (int i=0; i<rows; i++) {
                pts.data[0][j*rows+i] = 1.0/(rows-1)*i;
                pts.data[1][j*rows+i] = 1.0/(cols-1)*j;
            }
        Matrix XX = Matrix.multiply(homo, pts);
        // Points are laid out with index j*rows + i, so i runs fastest along the first unit
        // coordinate.
        for (int i=0; i<XX.columns; i++) {
            matchedCorners[i].x = XX.data[0][i] / XX.data[2][i];
            matchedCorners[i].y = XX.data[1][i] / XX.data[2][i];
        }
        return matchedCorners;
    }

    /**
     * This is a floor-based remainder with the sign of y. For example, matlabMod(−1, 2π) is about
     * 5.28, whereas Java's % gives −1.
     */
    public double matlabMod(double x, double y) {
        int n = (int) Math.floor(x/y);
        return x-n*y;
    }
    
    public Point2d[] findAllRequiredCornersMatlab(float[][][] I_pix, Point2d[] cornerBoard, int rownumber, int colnumber) {

        int cols = colnumber+1;
        int rows = rownumber+1;
        Point2d[] matchedCorners = new Point2d[cols*rows];
        
        // sort the cornerBoard[4] points by angle around their mean, then map them
        // onto the unit square
        Matrix X = new Matrix(3,4,1.0);
        // The unit-square columns are (0,0), (1,0), (1,1), (0,1). The corners are fed in
        // descending angle order, so corner 0 maps to (0,1).
        X.data[0][0] = 0; X.data[0][3] = 0;
        X.data[1][0] = 0; X.data[1][1] = 0;
        Matrix mean = new Matrix(2,1);
        for (int i=0; i<4; i++) { mean.data[0][0] += cornerBoard[i].x; mean.data[1][0] += cornerBoard[i].y; };
        mean.data[0][0]/=4; mean.data[1][0]/=4;
        double[] theta = new double[4];
        double[] theta2 = new double[4];
        double[] temp_theta = new double[4];
        Matrix x_v = new Matrix(3,4,1.0);
        for (int i=0; i<4; i++) {
                x_v.data[0][i] = cornerBoard[i].x - mean.data[0][0];
                x_v.data[1][i] = cornerBoard[i].y - mean.data[1][0];
                // y is negated because image rows grow downward, so the angles increase
                // counter-clockwise on screen.
                theta2[i] = Math.atan2(-x_v.data[1][i], x_v.data[0][i]); // to match the atan angle definition, i use the atan2
        }
        for (int i=0; i<4; i++) theta[i]  = theta2[i];
        // Angles are taken relative to corner 0 in [0, 2π), so corner 0 sorts first with angle 0.
        for (int i=0; i<4; i++) temp_theta[i] = matlabMod((theta[i]-theta[0]),(2*Math.PI));
        for (int i=0; i<4; i++) theta[i] = temp_theta[i];
        
        Arrays.sort(temp_theta);   // ascending order
        int[] ind_new = new int[4];
        // ind_new[j] is the index of the corner with the j-th smallest angle. With equal angles,
        // the later index wins.
        for (int i=0; i<4; i++) 
            for (int j=0; j<4; j++)
                if ( theta[i] == temp_theta[j] ) 
                    ind_new[j] = i;
        
        Matrix x = new Matrix(3,4,1.0);
        for (int i=0; i<4; i++) {
                x.data[0][i] = cornerBoard[ind_new[3-i]].x;
                x.data[1][i] = cornerBoard[ind_new[3-i]].y;
        }
        
        Matrix []homoMA = StereoCalibrateAlgorithms.compute_homography(x, X);
        Matrix homo = homoMA[0];
        Matrix pts = new Matrix(3,cols*rows,1.0);
        for(int j=0; j<cols; j++)
            for (int i=0; i<rows; i++) {
                pts.data[0][j*rows+i] = 1.0/(rows-1)*i;
                pts.data[1][j*rows+i] = 1.0/(cols-1)*j;
            }
        Matrix XX = Matrix.multiply(homo, pts);
        for (int i=0; i<XX.columns; i++) {
            matchedCorners[i] = new Point2d();
            // One pixel is subtracted from both coordinates of every projected point.
            matchedCorners[i].x = XX.data[0][i] / XX.data[2][i]-1;
            matchedCorners[i].y = XX.data[1][i] / XX.data[2][i]-1;
        }        
        return matchedCorners;
    }    
    
    
    public Point2d[][] findAllRequiredCornersHomoGrammer(ArrayList<Corner> imageCornerList, float[][][] I_pix, Point2d[] cornerBoard) {
        Vector2d[] edgeVectors = clusterEdgeVectors(imageCornerList);
        
        double[] initP = initialPossibility(imageCornerList, edgeVectors);
        // drop corners whose possibility is too low
        int m = 0;
        // Index n walks the original possibilities while m tracks the shrinking list. For example,
        // P = [0.9, 0.5, 0.8] removes list index 1 and keeps the other two.
        for (int n=0; n<initP.length; n++) {
            if (initP[n] <= 0.7) {
                imageCornerList.remove(m);
                m--;
            }
            m++;
        }
        
        // The directions and possibilities are recomputed from the pruned list. clusterEdgeVectors
        // may also reorder each corner's eigVec pair.
        edgeVectors = clusterEdgeVectors(imageCornerList);
        initP = initialPossibility(imageCornerList, edgeVectors);
        Point2d[] position = new Point2d[imageCornerList.size()];
        for (int n=0; n<imageCornerList.size(); n++) {
            position[n] = new Point2d(imageCornerList.get(n).location);
        }

        double[] blockSize = estimateBlockSize(imageCornerList, edgeVectors, initP); 
        int[][] neighborIndex = searchNeighbors(position, edgeVectors, blockSize);
        int[] initLabel = initialLabel(neighborIndex);
        int validNum = 0;
        for (int n=0; n<initLabel.length; n++) {
            if ( initLabel[n] != 0 ) 
                validNum ++;
        }
        
        Point2d[] newPosition = new Point2d[validNum];
        validNum = 0;
        for (int n=0; n<initLabel.length; n++) {
            if ( initLabel[n] != 0 ) {
                newPosition[validNum] = new Point2d(position[n]);
                validNum ++;
            }
        }
        
        Point2d[] initPoint = new Point2d[5];
        Point2d[][] matchedCorners = null;
        
        for (int n=0; n<initLabel.length; n++) {
            // Label 1 means all four neighbour slots are filled, so every neighborIndex entry used
            // below is a valid index.
            if ( initLabel[n] == 1) {  // here only search for good points. points near the margin may be missed out.
                initPoint[0] = new Point2d(position[n]);
                initPoint[1] = new Point2d(position[neighborIndex[n][0]]);
                initPoint[2] = new Point2d(position[neighborIndex[n][1]]);
                initPoint[3] = new Point2d(position[neighborIndex[n][2]]);
                initPoint[4] = new Point2d(position[neighborIndex[n][3]]);
                matchedCorners = homoGrammerCornerSearch(initPoint, newPosition, blockSize);
                // The first grid with more than 6 rows and more than 6 columns is returned.
                // Otherwise the last search result is returned, which may be null or smaller.
                if ( matchedCorners != null && matchedCorners.length > 6 &&  matchedCorners[0].length > 6 ) {
                    return matchedCorners;
                }
            }
        }
            
        return matchedCorners;
    }    
    

	private Point2d[][] homoGrammerCornerSearch(Point2d[] initPoint,Point2d[] allPoint,double[] blockSize){
		//given initial five points and all detected corners and identify the other corners
		Matrix m = new Matrix(3,5,1.0);
		// The five points map to grid (row, col) coordinates in this order: (0,0), (0,−1), (1,0),
		// (0,1), (−1,0). With searchNeighbors' slot order, +edgeVectors[0] lowers the column and
		// +edgeVectors[1] raises the row.
		for (int n = 0 ;n < m.columns;n++){
			m.data[0][n]= initPoint[n].x;
			m.data[1][n]= initPoint[n].y;
		}
		Matrix M = new Matrix(3,5,1.0);
		M.data[0][0] = 0;
		M.data[1][0] = 0;
		M.data[0][1] = 0;
		M.data[1][1] = -1;
		M.data[1][2] = 0;
		M.data[0][3] = 0;
		M.data[0][4] = -1;
		M.data[1][4] = 0;
		Matrix [] homo = StereoCalibrateAlgorithms.compute_homography(m, M);
		Matrix H =homo[0];
		
		//start iterative search
		//initial boudary corrdinates in its own homograph frame
		int startRow = -1; 
		int endRow = 1; 
		int startCol = -1; 
		int endCol = 1; 
		M = generateOriginPosition(startRow,endRow,startCol,endCol);
		H = reviseHomograph(allPoint,M,H,blockSize,initPoint);
		
		boolean extendable = true;
		// thresh is a squared distance equal to (block diagonal / 4)². For example, 20×20 blocks
		// give 800/16 = 50, a radius of about 7.1 pixels.
		double thresh=(blockSize[0]*blockSize[0] +blockSize[1]*blockSize[1])/16.0;
		
		//one loop is to consider the search of the border 
		while(extendable){
			extendable = false;
			
			//run along the border and see if we can move the border
			//first manipulate the up border
			M = generateOriginPosition(startRow-1,startRow-1,startCol,endCol);
			// Grid points are projected through H and divided by the third homogeneous component
			// to give image pixels.
			m = Matrix.multiply(H, M);
			for (int i = 0;i<m.columns;i++){
				m.data[0][i] = m.data[0][i]/m.data[2][i];
				m.data[1][i] = m.data[1][i]/m.data[2][i];
				m.data[2][i] = 1.0;
			}
			int cnt = 0;
			for (int i = 0;i<m.columns;i++){
				for (int j =0;j< allPoint.length;j++){
					double x = m.data[0][i] - allPoint[j].x;
					double y = m.data[1][i] - allPoint[j].y;
					// The tolerance grows by 10% per ring away from the start, since homography
					// error grows with distance.
					if (x*x+y*y<thresh*(1+0.1*Math.abs(startRow))){
						cnt++;
						break;
					}
				}
			}
			// A border moves out only if more than half of the predicted points on the new row or
			// column land near a detected corner. The loop ends after a full round in which no
			// side moves.
			if ((float)cnt/m.columns>0.5){
				//mostly close to corners in the next layer
				extendable = true;
				startRow = startRow-1;
				M = generateOriginPosition(startRow,endRow,startCol,endCol);
				H = reviseHomograph(allPoint,M,H,blockSize,initPoint);
			}
			
			//right border
			M = generateOriginPosition(startRow,endRow,endCol+1,endCol+1);
			m = Matrix.multiply(H, M);
			for (int i = 0;i<m.columns;i++){
				m.data[0][i] = m.data[0][i]/m.data[2][i];
				m.data[1][i] = m.data[1][i]/m.data[2][i];
				m.data[2][i] = 1.0;
			}
			cnt = 0;
			for (int i = 0;i<m.columns;i++){
				for (int j =0;j< allPoint.length;j++){
					double x = m.data[0][i] - allPoint[j].x;
					double y = m.data[1][i] - allPoint[j].y;
					if (x*x+y*y<thresh*(1+0.1*Math.abs(endCol))){
						cnt++;
						break;
					}
				}
			}
			if ((float)cnt/m.columns>0.5){
				//mostly close to corners in the next layer
				extendable = true;
				endCol = endCol+1;
				M = generateOriginPosition(startRow,endRow,startCol,endCol);
				H = reviseHomograph(allPoint,M,H,blockSize,initPoint);
			}
			
			//bottom border
			M = generateOriginPosition(endRow+1,endRow+1,startCol,endCol);
			m = Matrix.multiply(H, M);
			for (int i = 0;i<m.columns;i++){
				m.data[0][i] = m.data[0][i]/m.data[2][i];
				m.data[1][i] = m.data[1][i]/m.data[2][i];
				m.data[2][i] = 1.0;
			}
			cnt = 0;
			for (int i = 0;i<m.columns;i++){
				for (int j =0;j< allPoint.length;j++){
					double x = m.data[0][i] - allPoint[j].x;
					double y = m.data[1][i] - allPoint[j].y;
					if (x*x+y*y<thresh*(1+0.1*Math.abs(endRow))){
						cnt++;
						break;
					}
				}
			}
			if ((float)cnt/m.columns>0.5){
				//mostly close to corners in the next layer
				extendable = true;
				endRow = endRow+1;
				M = generateOriginPosition(startRow,endRow,startCol,endCol);
				H = reviseHomograph(allPoint,M,H,blockSize,initPoint);
			}		
			
			//left border
			M = generateOriginPosition(startRow,endRow,startCol-1,startCol-1);
			m = Matrix.multiply(H, M);
			for (int i = 0;i<m.columns;i++){
				m.data[0][i] = m.data[0][i]/m.data[2][i];
				m.data[1][i] = m.data[1][i]/m.data[2][i];
				m.data[2][i] = 1.0;
			}
			cnt = 0;
			for (int i = 0;i<m.columns;i++){
				for (int j =0;j< allPoint.length;j++){
					double x = m.data[0][i] - allPoint[j].x;
					double y = m.data[1][i] - allPoint[j].y;
					if (x*x+y*y<thresh*(1+0.1*Math.abs(startCol))){
						cnt++;
						break;
					}
				}
			}
			if ((float)cnt/m.columns>0.5){
				//mostly close to corners in the next layer
				extendable = true;
				startCol = startCol-1;
				M = generateOriginPosition(startRow,endRow,startCol,endCol);
				H = reviseHomograph(allPoint,M,H,blockSize,initPoint);
			}		
		}
		
		
		
		
		// The grid must be nearly centred on the start point. For example, startRow = −1 with
		// endRow = 4 sums to 3 and is rejected.
		if (Math.abs(startRow+endRow)>2 || Math.abs(startCol+endCol)>2){
			//the homograpy is not good
			return null;
		}else{
			//re-derive the position using the position of origin corner
			double baseDis = (initPoint[0].x-initPoint[1].x)*(initPoint[0].x-initPoint[1].x)+
					(initPoint[0].y-initPoint[1].y)*(initPoint[0].y-initPoint[1].y);
			M = generateOriginPosition(startRow,endRow,startCol,endCol);
			m = Matrix.multiply(H,M);
			for (int i = 0;i<m.columns;i++){
				m.data[0][i] = m.data[0][i]/m.data[2][i];
				m.data[1][i] = m.data[1][i]/m.data[2][i];
				m.data[2][i] = 1.0;
			}
			for (int i = 0;i<m.columns;i++){
				double x = m.data[0][i] - initPoint[0].x;
				double y = m.data[1][i] - initPoint[0].y;
				// ratio is the squared distance from the start point in units of the squared first
				// block step. It widens the snapping tolerance the same way as in reviseHomograph.
				double ratio = (x*x+y*y)/baseDis;
				for (int j =0;j< allPoint.length;j++){
					x = m.data[0][i] - allPoint[j].x;
					y = m.data[1][i] - allPoint[j].y;
					if (x*x+y*y<thresh*(1+0.1*ratio)){
						m.data[0][i] = allPoint[j].x;
						m.data[1][i] = allPoint[j].y;
						break;
					}
				}
			}
			//store them in a point array
			Point2d[][] toReturn = new Point2d[endRow-startRow+1][endCol-startCol+1];
			// Rows and columns follow generateOriginPosition's order: row-major, with the column
			// varying fastest.
			for (int i = 0;i<toReturn.length;i++){
				for (int j = 0;j<toReturn[0].length;j++){
					toReturn[i][j] = new Point2d(m.data[0][i*toReturn[0].length+j],
							m.data[1][i*toReturn[0].length+j]);
				}
			}
			
			return toReturn;
		}
	}
	
	private Matrix reviseHomograph(Point2d[] allPoint,Matrix M,Matrix H, double[]blockSize,Point2d[] initPoint){
		//snap the projected grid points to nearby detected corners and estimate a revised homograph
		double baseDis = (initPoint[0].x-initPoint[1].x)*(initPoint[0].x-initPoint[1].x)+
				(initPoint[0].y-initPoint[1].y)*(initPoint[0].y-initPoint[1].y);

		//first derive the detected position using current homography
		Matrix m = Matrix.multiply(H, M);
		// Each projected grid point snaps to the nearest detected corner within the tolerance; if
		// none qualifies, it keeps its projected position. The homography is then refitted to
		// these pairs.
		for (int i = 0;i<m.columns;i++){
			m.data[0][i] = m.data[0][i]/m.data[2][i];
			m.data[1][i] = m.data[1][i]/m.data[2][i];
			m.data[2][i] = 1.0;
		}
		//for each detected corner, see if there is one
		
		double thresh=(blockSize[0]*blockSize[0] +blockSize[1]*blockSize[1])/16.0;
		for (int i = 0;i<m.columns;i++){
			//use the distance to initial corners to estimate the dynamic range
			double x = m.data[0][i] - initPoint[0].x;
			double y = m.data[1][i] - initPoint[0].y;
			double ratio = (x*x+y*y)/baseDis;
			double xmin = m.data[0][i];
			double ymin = m.data[1][i];
			double minDis=999999;
			for (int j =0;j< allPoint.length;j++){
				x = m.data[0][i] - allPoint[j].x;
				y = m.data[1][i] - allPoint[j].y;
				if (x*x+y*y<minDis&& x*x+y*y<thresh*(1+0.1*ratio)){
					minDis = x*x+y*y;
					xmin = allPoint[j].x;
					ymin = allPoint[j].y;
				}
			}
			m.data[0][i] = xmin;
			m.data[1][i] = ymin;
		}
		Matrix [] homo = StereoCalibrateAlgorithms.compute_homography(m, M);
		Matrix newH = homo[0];
		return newH;
	}
	
	/**
	 * Row goes into data[0] and column into data[1], in row-major order. For example, rows −1..1
	 * and cols −1..1 give 9 columns starting (−1,−1), (−1,0), (−1,1).
	 */
	private Matrix generateOriginPosition(int startRow,int endRow,int startCol,int endCol){
		int rows = endRow-startRow+1;
		int cols = endCol-startCol+1;
		
		Matrix orig = new Matrix(3,rows*cols,1.0);
		for (int n = 0;n<rows;n++){
			for (int m = 0;m<cols;m++){
				orig.data[0][n*cols+m] = startRow+n;
				orig.data[1][n*cols+m] = startCol+m;
			}
		}
		return orig;
	}
	
	/**
	 * The pipeline runs in order: dominant directions, pruning, block size, neighbours, labels,
	 * board corners, then interpolation.
	 */
	public Point2d[][] findAllRequiredCornersIPFit(ArrayList<Corner> imageCornerList, float[][][]I_pix, Point2d[] cornerBoard){
		//find all the required corner points given initial candiate corners 
		//with their possible directions, positions and fitting parameters
		Vector2d[] edgeVectors = clusterEdgeVectors(imageCornerList);
		
		//initial possibility based on edge alignment 
		double[] initP = initialPossibility(imageCornerList, edgeVectors);	
		//kill those off board 
		int m = 0;
		for (int n = 0 ;n < initP.length;  n ++){
			if (initP[n]<=0.7){
				imageCornerList.remove(m);
				m --;
			}
			m ++;
		}
		//refine initial search
		edgeVectors = clusterEdgeVectors(imageCornerList);
		initP = initialPossibility(imageCornerList, edgeVectors);	
		
		//build the position array
		Point2d[] position = new Point2d[imageCornerList.size()];
		for (int n = 0; n< imageCornerList.size();n++){
			position[n] = new Point2d(imageCornerList.get(n).location);
		}
		//attempt to extract the two strick edge length
		double[] blockSize = estimateBlockSize(imageCornerList, edgeVectors,initP);
		
		//search for neightbors
		int[][] neighborIndex= searchNeighbors(position,edgeVectors,blockSize);
		//initial labels
		int[] initLabel = initialLabel(neighborIndex);
		//iterate the labels
		int[] finalLabel = iterLabelSui(neighborIndex, initLabel);
		
		//locate 4 corners of the calibration board
		Point2d[] boardCorners;
		//if board corners are given, refine them instead of searching along the board edge
		if (cornerBoard[0].x>0){
			boardCorners = refineInputBoardCorners(position,cornerBoard);
		}else{
			boardCorners = locateBoardCornerAlongBoardEdge(finalLabel, neighborIndex, position, edgeVectors);
		}
		//sort found corner into rows or columns
		int[] blockNum = sortBoardCorner(boardCorners,position,edgeVectors,blockSize);
		//intrepolate all missing corners
		Point2d[][] matchedCorners= intrepolateMissingCorners(boardCorners, blockNum, position);
		
		return matchedCorners;
	}
	
	private Vector2d[] clusterEdgeVectors (ArrayList<Corner> imageCornerList){
		//cluster alignment directions to get two major directions
		int N = imageCornerList.size();
		double [] thetas = new double[2*N];
		double meanThetaAll = 0;
		for (int n = 0 ;n < N;n ++ ){
			Corner tempCorner = imageCornerList.get(n);
			Vector2d vec1 = tempCorner.eigVec[0];
			Vector2d vec2 = tempCorner.eigVec[1];
			//get dirrection
			thetas[n*2] = Math.atan(vec1.y/vec1.x);
			thetas[n*2+1] = Math.atan(vec2.y/vec2.x);
			meanThetaAll = meanThetaAll+thetas[n*2]+thetas[n*2+1];
		}
		meanThetaAll = meanThetaAll/N/2;
		//wrap the angles around the mean until the mean settles
		double division = meanThetaAll;
		// Angles more than π/2 from the current mean are moved by π toward it. The loop repeats
		// until the mean changes by no more than 0.01 rad.
		do {
			division = meanThetaAll;
			meanThetaAll = 0;
			for (int n = 0 ;n < 2*N;n ++ ){
				if (division>0 && thetas[n]-division < -Math.PI/2){
					thetas[n]+=Math.PI;
				}
				if (division<0 && thetas[n]-division > Math.PI/2){
					thetas[n]-=Math.PI;
				}
				meanThetaAll = meanThetaAll+thetas[n];
			}
			meanThetaAll  = meanThetaAll/N/2.0;
		}while (Math.abs(division-meanThetaAll)>0.01);
		//gather two groups
		double meanThetaGroup1 = 0;
		double numGroup1 = 0;
		double meanThetaGroup2 = 0;
		double numGroup2 = 0;
		for (int n = 0 ;n < 2*N;n ++ ){
			// The two groups are split at the overall mean. The group means are then folded back
			// into [−π/2, π/2].
			if (thetas[n]<meanThetaAll){
				meanThetaGroup1+=thetas[n];
				numGroup1++;
			}else{
				meanThetaGroup2+=thetas[n];
				numGroup2++;
			}
		}
		meanThetaGroup1 = meanThetaGroup1/numGroup1;
		meanThetaGroup2 = meanThetaGroup2/numGroup2;
		//restrict to one quadradic
		if (meanThetaGroup1 < -Math.PI/2){
			meanThetaGroup1+=Math.PI;
		}
		if (meanThetaGroup1 > Math.PI/2){
			meanThetaGroup1-=Math.PI;
		}
		if (meanThetaGroup2 < -Math.PI/2){
			meanThetaGroup2+=Math.PI;
		}
		if (meanThetaGroup2 > Math.PI/2){
			meanThetaGroup2-=Math.PI;
		}
		
		// Group 1 is made the smaller angle, so edgeVectors[0] always has the smaller angle of the
		// two.
		if (meanThetaGroup1>meanThetaGroup2){
			double temp = meanThetaGroup1;
			meanThetaGroup1 = meanThetaGroup2;
			meanThetaGroup2 = temp;
		}
		//rearrange two edge vectors for each corner 
		//to make them close to the initial directions
		//make them into vectors 
		Vector2d[] toReturn = new Vector2d[2];
		toReturn[0] = new Vector2d(Math.cos(meanThetaGroup1),Math.sin(meanThetaGroup1));
		toReturn[1] = new Vector2d(Math.cos(meanThetaGroup2),Math.sin(meanThetaGroup2));
		
		for (int n = 0 ;n < N;n ++){
			
			Corner tempCorner = imageCornerList.get(n);
			// Corners are changed in place: eigVec[0] becomes the vector more parallel to the
			// first direction.
			if (Math.abs(tempCorner.eigVec[0].dot(toReturn[0]))<
					Math.abs(tempCorner.eigVec[1].dot(toReturn[0]))){
				//make 0 the closer one
				Vector2d temp = new Vector2d(tempCorner.eigVec[0]);
				tempCorner.eigVec[0] = tempCorner.eigVec[1];
				tempCorner.eigVec[1] = temp;
			}
		}
		
		return toReturn;
	}
	
	private double[] estimateBlockSize(ArrayList<Corner> imageCornerList,Vector2d[] edgeVectors,double[] possibility){
		//a function to estimate block size
		int N = imageCornerList.size();
		Vector2d dir = new Vector2d();
		ArrayList distanceArray1 = new ArrayList();
		ArrayList distanceArray2 = new ArrayList();
		double distance;
		Double temp = new Double(0);
		for (int m = 0;m<N-1;m++){
			for (int n = m+1;n<N;n++){
				// Only pairs where both corners have possibility above 0.9 are used. The pair
				// direction must be within about 26° of an edge direction (|cos| > 0.9).
				if (possibility[m]>0.9&&possibility[n]>0.9){
					Corner mCorner = imageCornerList.get(m);
					Corner nCorner = imageCornerList.get(n);
					dir.x = mCorner.location.x-nCorner.location.x;
					dir.y = mCorner.location.y-nCorner.location.y;
					dir.normalize();
					distance = mCorner.location.distance(nCorner.location);
					if (Math.abs(dir.dot(edgeVectors[0]))>0.9){
						distance = mCorner.location.distance(nCorner.location);
						temp = new Double(distance);
						distanceArray1.add(temp);
					}
					if (Math.abs(dir.dot(edgeVectors[1]))>0.9){
						distance = mCorner.location.distance(nCorner.location);
						temp = new Double(distance);
						distanceArray2.add(temp);
					}
				}
			}
		}
		
		//parse into an histogram to find a reasonable value
		double[] distances1 = new double[distanceArray1.size()];
		double maxdistance1 = -1;
		double mindistance1 = 9999;
		for (int n = 0;n< distanceArray1.size();n=n+1){
			temp = ((Double)distanceArray1.get(n)).doubleValue(); 
			distances1[n] = temp.doubleValue();
 			if (distances1[n]>maxdistance1) maxdistance1 = distances1[n];
			 if (distances1[n]<mindistance1)mindistance1 = distances1[n];
		}
		
		double[] distances2 = new double[distanceArray2.size()];
		double maxdistance2 = -1;
		double mindistance2 = 9999;
		for (int n = 0;n< distanceArray2.size();n=n+1){
			temp = ((Double)distanceArray2.get(n)).doubleValue(); 
			distances2[n] = temp.doubleValue();
 			if (distances2[n]>maxdistance2) maxdistance2 = distances2[n];
			 if (distances2[n]<mindistance2)mindistance2 = distances2[n];
		}
		
		int slotNum = 200;
		int[] distDistri1 = new int[slotNum];
		int[] distDistri2 = new int[slotNum];
		for (int n = 0;n<slotNum;n++){
			distDistri1[n] = 0;
			distDistri2[n] = 0;
		}
		// The histogram has 200 bins between the smallest and largest distance. If all distances
		// are equal, the bar size is 0 and the quotient is NaN; (int) of NaN is 0, so everything
		// lands in bin 0.
		double barSize1 = (maxdistance1-mindistance1)/slotNum;
		double barSize2 = (maxdistance2-mindistance2)/slotNum;
		//start accumulate
		for (int n = 0 ; n<distances1.length;n++){
			int barNum = (int)Math.floor((distances1[n]-mindistance1)/barSize1);
			if (barNum>= slotNum) barNum=slotNum-1;
			distDistri1[barNum]++;
		}
		for (int n = 0 ; n<distances2.length;n++){
			int barNum = (int)Math.floor((distances2[n]-mindistance2)/barSize2);
			if (barNum>= slotNum) barNum = slotNum-1;
			distDistri2[barNum]++;
		}
		//find the major peaks in the histogram 
		//whether the smallest distance is good
		int meanHist1 = 0;
		int maxHist1 = 0;
		int meanHist2 = 0;
		int maxHist2 = 0;
		for (int n = 0 ; n< slotNum;n++){
			meanHist1 = meanHist1 + distDistri1[n];
			meanHist2 = meanHist2 + distDistri2[n];
			if (distDistri1[n]>maxHist1) maxHist1 = distDistri1[n];
			if (distDistri2[n]>maxHist2) maxHist2 = distDistri2[n];
		}
		meanHist1 = meanHist1/slotNum;
		meanHist2 = meanHist2/slotNum;
		//search peaks in histograms
		int peakNum1 = 0;
		int peakNum2 = 0;
		// A peak is the first bin that exceeds the midpoint of the mean and maximum bin counts and
		// is a local maximum. Bin 0 is preferred when it qualifies. If no bin qualifies, bin 0 is
		// used.
		if (distDistri1[0]> (meanHist1+maxHist1)/2&&
				distDistri1[0]> distDistri1[1]){
			//the smallest is a major one
			//have mindistance as the significant neighbor
			peakNum1 = 0;
		}else{
			for (int n = 1; n<slotNum-1;n++){
				if (distDistri1[n]>(meanHist1+maxHist1)/2&&
						distDistri1[n]>=distDistri1[n-1] && distDistri1[n]>distDistri1[n+1]){
					peakNum1 = n;
					break;
				}
			}
		}
		
		if (distDistri2[0]> (meanHist2+maxHist2)/2&&
				distDistri2[0]> distDistri2[1]){
			//the smallest is a major one
			peakNum2 = 0;
		}else{
			for (int n = 1; n<slotNum-1;n++){
				if (distDistri2[n]>(meanHist2+maxHist2)/2&&
						distDistri2[n]>=distDistri2[n-1] && distDistri2[n]>distDistri2[n+1]){
					peakNum2 = n;
					break;
				}
			}
		}
		
		double[] blockSize = new double[2];
		// The block size is the centre of the peak bin. For example, minimum 10, bar 0.5 and peak
		// bin 20 give 10 + 0.5·20.5 = 20.25.
		blockSize[0] = mindistance1+barSize1*(peakNum1+0.5);
		blockSize[1] = mindistance2+barSize2*(peakNum2+0.5);
		
		return blockSize;
	}
	
	private double[] initialPossibility(ArrayList<Corner> imageCornerList, 
			Vector2d[] edgeVectors){
		//compute initial possibility based on alignment to the major directions
		//initialize possibilities
		int N = imageCornerList.size();
		double [] P = new double[N];
		for (int n = 0 ; n<N;n++){
			Corner thisCorner= imageCornerList.get(n);
			Vector2d dir1 = thisCorner.eigVec[0];
			Vector2d dir2 = thisCorner.eigVec[1];
			double P1 = dir1.dot(edgeVectors[0]);
			P1 = P1*P1;
			double P2 = dir2.dot(edgeVectors[1]);
			P2 = P2*P2;
			// The possibility is cos²θ₁·cos²θ₂. For example, both dot products at 0.9 give 0.656,
			// below the 0.7 cut used by callers.
			P[n] = P1*P2;
		}
		
		return P;
	}
	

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
				// The first corner within 0.4 block of the expected spot is taken, not the nearest
				// one. Slots are 0: +edge0, 1: +edge1, 2: −edge0, 3: −edge1, with −1 meaning none.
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
		// After the first pass only neighbours whose label is non-zero count. Labels are
		// recomputed until no label changes. Corners with fewer than two valid neighbours become 0
		// and can turn their neighbours invalid.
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
					// Labels 0 and 1 never change; only 2 and 3 are reconsidered, for at most 10
					// passes. initLabel is overwritten with each pass's result.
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
					// The pair partner is the first neighbour labelled 2. If none has label 2, the
					// last valid neighbour is used, or index 0 if every slot is −1.
					if (neighborIndice[n][m] < 0) {
						continue;
					} else {
						neighborIndex = neighborIndice[n][m];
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
				// (a, b) is each line's normal. Normals with |cos| > 0.8, within about 37° of each
				// other, count as parallel and are not intersected.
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
					// Each line is c + a·x + b·y = 0 with parameters [c, a, b]; this solves two
					// such lines by Cramer's rule.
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
		// theta is the line's slope angle in [−π/2, π/2]. rho is |cross(p2 − p1, p1)| / |p2 − p1|,
		// the distance from the origin to the line through p1 and p2.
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
			// The angular distance to each edge direction is taken modulo π, so a line and its
			// reverse match equally well.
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
		// Each direction group is split into two board sides by rho above or below the group's
		// mean rho. An empty group gives a NaN mean.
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
	
	/**
	 * A degree-1 implicit polynomial is fitted. locateBoardCornerAlongBoardEdge reads the
	 * coefficients as [c, a, b] of c + a·x + b·y = 0.
	 */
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
			// switchPoints swaps coordinates inside the Point2d objects, so callers holding these
			// points see the new values.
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
			if (cPosition[0].x > cPosition[2].x) {
				switchPoints(cPosition[0], cPosition[2]);
				switchPoints(cPosition[1], cPosition[3]);
			}
		} else {
			if (cPosition[0].y > cPosition[2].y) {
				switchPoints(cPosition[0], cPosition[2]);
				switchPoints(cPosition[1], cPosition[3]);
			}
		}
		
		// refine the position of some corner point
		for(int n=0;n<4;n++) {
			for(int m=0;m<position.length;m++) {
				// Each board corner snaps to the first detected corner within 10 pixels.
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
		// side1 and side2 run from corner 0 to 2 and from 1 to 3, with blockNum[1] steps. The
		// result is indexed [column along blockNum[1]][row along blockNum[0]].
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
		// The search radius is a quarter of the step. For example, 100 pixels over 5 blocks gives
		// steps of 20 and a radius of 5. blockNum must be at least 1.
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
			// Each interpolated spot snaps to the first detected corner within the radius; if
			// there is none, the interpolated point is kept.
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
			// Double.MIN_VALUE is the smallest positive double, not the most negative. These start
			// values are extremes only for points with non-negative coordinates.
			topR = new Point2d(Double.MIN_VALUE, Double.MAX_VALUE);
			botL = new Point2d(Double.MAX_VALUE, Double.MIN_VALUE);
			botR = new Point2d(Double.MIN_VALUE, Double.MIN_VALUE);

		// The corners are ranked by x+y (top-left smallest, bottom-right largest) and x−y
		// (top-right largest, bottom-left smallest). One point may fill more than one slot.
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
			// A later detected corner within 10 pixels replaces an earlier match. Each snap moves
			// the reference point for the following comparisons.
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
		// Points are copied only when the selected frame has enough calibration data; otherwise
		// all four stay at (0, 0).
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

    private Point2d[] findBoardCorners(Point2d detectCorner[], float[][][] I_pix) {
        int numP = 6;
        ArrayList[] possibleCorners = new ArrayList[4];
        Point2d[] corner = new Point2d[4];
        //initialization
        for (int i = 0; i < 4; i++) {
            corner[i] = new Point2d();
            possibleCorners[i] = new ArrayList();
        }
        // Each list holds the 6 best candidates and is seeded with extreme sentinels. Insertion at
        // j followed by removing index 6 keeps the list sorted and at size 6.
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
            // The top-left candidate chosen is the one whose best top edge and best left edge give
            // the largest product of point counts.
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
        // The bottom edge is y = k1·x + b1 and the right edge is x = k2·y + b2. Substituting gives
        // y = (k1·b2 + b1)/(1 − k1·k2). k1 must be non-zero for x.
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
            // A detected candidate within 6 pixels of the intersection replaces the computed
            // point.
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

    /**
     * Each end is classified with positionType. A non-zero type moves that side of the board in by
     * one point, and the edges are rebuilt before the far corner is checked.
     */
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
        // Type 1 moves the top edge in one row, type 2 moves the left edge in one column, and type
        // 3 moves both. Index 1 of a sorted edge list is the second point from that end.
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
        // findPatternCollinearCorners always returns null, so this loop body runs once. The
        // returned list holds the same Corner objects as cornerList, plus any found corners.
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
    		// The test corner itself has length 0 and gets NaN energy. Float orders NaN above
    		// every number, so it sorts as the weakest entry.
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
    		
    		// Edges within 45° of upDownVec, in either sense, go to the up/down list.
    		if (angle < Math.PI/4.0) {
    			// Map corner to the up/down list
    			if (cornerMapUpDown.size() < cornersPerSide) {
    				// Keys are negated energies, so firstKey is the strongest edge and lastKey,
    				// removed once a list holds 10, is the weakest. Equal energies share a key and
    				// the later corner replaces the earlier one.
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
    	// upDownVec is the caller's object and is overwritten here when its x component is 0.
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

    		// Only corners within π/40 (4.5°) of the first, strongest edge direction, in either
    		// sense, count as on the line. Equal distances share a key in the distance map.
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
    	
    	// upDown fits x = f(y) and left/right fits y = f(x), matching how getPointOnLine uses
    	// coord.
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
						// edgeEnergy accumulates along the walk and is divided by the distance
						// walked. A candidate needs 30% of the average edge energy and 10% of the
						// average corner energy.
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
		// This adds coeffs[k]·coord^k. For example, coeffs [1, 2, 3] at 2 give 1 + 4 + 12 = 17.
		float functionVal = coeffs[0];
		for (int coeffIdx = 1; coeffIdx < coeffs.length; coeffIdx++) {
			functionVal = (float)(functionVal + coeffs[coeffIdx]*Math.pow(coord, coeffIdx));
		}
		return functionVal;
	}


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
            // The degree is lowered to size − 1 so the system is not underdetermined. Corners with
            // repeated coordinates still make MtM singular.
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
        // Row i of M is [1, x, x², …] with x taken from the corner. The result solves the normal
        // equations MᵀM·a = Mᵀb.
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
            // This sorts the caller's list in place. The returned pair is always {NaN, NaN}.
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
        // The score is |dot|, which equals |cos| for unit vectors, so the most nearly
        // perpendicular vector wins. The result is −1 when candidateVecs is empty.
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

        // Each sum covers 10 samples, so 300 is an average absolute intensity difference of 30 per
        // sample. Every sample point must lie inside the image.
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
        // The first point of each list is the first corner argument and the last point is the
        // second, before sorting.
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
        // Adjacent swaps move smaller x toward the front, giving ascending x. sortByColumn does
        // the same by y.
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
        // The line is y = k·x + b through pt1 and pt2, and the 5-pixel test measures the vertical
        // offset. Vertical pairs belong in findPointInVerticalLine.
        double k = (pt2.y - pt1.y) / (pt2.x - pt1.x);
        double b = pt2.y - pt2.x * k;
        for (int i = 0; i < cameraView.length; i++) {
            // Exact equality is used, so any point sharing an x or a y value with either endpoint
            // is skipped.
            if (cameraView[i].x != pt1.x && cameraView[i].y != pt1.y && cameraView[i].x != pt2.x
                    && cameraView[i].y != pt2.y) {
                if (Math.abs(k * cameraView[i].x - cameraView[i].y + b) < 5) {
                    // The sum of distances to the endpoints must stay within 10 pixels of their
                    // separation, which keeps only points between them.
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
        // This mirrors the horizontal search with x = k·y + b, so the 5-pixel test is a horizontal
        // offset.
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
        // Gaps longer than 1.3 times the mean span per gap are left out of the mean step. For
        // example, points at 0, 10, 30, 40 give 13.3, so the mean step is 10.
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
        // With no qualifying gap this is 0/0 = NaN. The list must hold at least two points.
        realDistance = realDistance / numDistance;
        for (int i = 0; i < edgeList.size() - 1; i++) {
            Point2d currentPoint = (Point2d) edgeList.get(i);
            Point2d nextPoint = (Point2d) edgeList.get(i + 1);
            // One step along the overall direction is inserted after each gap above 1.2 steps,
            // e.g. 20 between 10 and 30. The inserted point is checked again, so long gaps receive
            // several points.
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
        // This is half of the refine window, e.g. the default 21 gives 10 pixels each side.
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

                // The whole growing list is refined on each pass, so the first corner is refined
                // four times and the last once.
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
            // When no grid is found, this image's entry in featureLocations stays null.
            if (cornerList == null) {
                System.out.println("No corner grid found in image " + imgIndex + ".");
                continue;
            }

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
            // The drawn squares match the corner search window, 2·winSize + 1 pixels wide.
            plotCornersInImage(bufImage, positionForShow, new Color(0, 255, 0), winSize * 2 + 1);

            jminer.makeImageFrame("image " + imgIndex + " corners", bufImage);
        }

        return featureLocations;
    }

}
