package app.stereo;

import app.ImageProcessor;
import app.JMiner;

import java.awt.Color;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.ArrayList;

import javax.vecmath.Point2d;
import javax.vecmath.Vector2d;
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

  EdgeImages edgeImages = null;
  float[][][] gradientMagnitude = null;

  class EdgeImages {
    float[][][] df_dx = null;
    float[][][] df_dy = null;
    double avgDxMagnitude;
    double avgDyMagnitude;
  }

  class EdgeImagesDouble {
    double[][][] df_dx = null;
    double[][][] df_dy = null;
    double avgDxMagnitude;
    double avgDyMagnitude;
  }

  /**
   * The corner point and associated data.
   */
  class Corner {

    Vector2d[] eigVec = new Vector2d[2];
    double[] lambda = new double[2];
    Point2d location = null;
    int numCloseCorners = 0;
    double energy = 0;

    Corner(double lambdaMax, double lambdaMin, Vector2d vecMax,
            Vector2d vecMin, double row, double col, double energy) {
      eigVec[0] = vecMax;
      eigVec[1] = vecMin;
      lambda[0] = lambdaMax;
      lambda[1] = lambdaMin;
      location = new Point2d(row, col);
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
        raster.setPixels(x, y, w, h, pixelBlock);
      }
    }
  }

  double[][][] doubleCorrelate2D(double[][][] signal, double[][] filter) {
    return doubleCorrelate2D(signal, filter, 0, 0, signal[0].length, signal.length);
  }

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

}
