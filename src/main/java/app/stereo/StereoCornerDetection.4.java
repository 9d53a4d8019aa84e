package app.stereo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import javax.vecmath.Point2d;
import javax.vecmath.Vector2d;

import loaders.MatrixStream;
import math.Matrix;

public class StereoCornerDetection {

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
            v_extra.x = v_extra.y = resolution +1;
                    
            for (int compt=0; v_extra.length()>resolution&& compt<MaxIter; compt++) {
                // Sub-pixel interpolation weights
                float cIx = (float)xc.x;
                float cIy = (float)xc.y;
                int crIx = (int) Math.round(cIx);
                int crIy = (int) Math.round(cIy);
                float itIx = cIx-crIx;
                float itIy = cIy-crIy;
                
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
        

                int xmin, xmax;
                if( crIx-wintx-2 < 0 ) {
                    xmin = 0;
                    xmax = 2*wintx+4;
                } else if (crIx+wintx+2 >= nx) {
                    xmax = nx-1;
                    xmin = nx-2*wintx-5;
                } else {
                    xmin = crIx-wintx-3;
                    xmax = crIx+wintx+1;
                }

                int ymin, ymax;
                if( crIy-winty-2 < 0 ) {
                    ymin = 0;
                    ymax = 2*winty+4;
                } else if (crIy+winty+2 >= ny) {
                    ymax = ny-1;
                    ymin = ny-2*winty-5;
                } else {
                    ymin = crIy-winty-3;
                    ymax = crIy+winty+1;
                }

                // Apply Filter 
                double[][][] SI = getSubImageDouble(I_pix, xmin, ymin, xmax-xmin+1, ymax-ymin+1);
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

                        bb[0] += gradX*gradX*mask[y-2][x-2]*(cIx+offx) + gradX*gradY*mask[y-2][x-2]*(cIy+offy);
                        bb[1] += gradX*gradY*mask[y-2][x-2]*(cIx+offx) + gradY*gradY*mask[y-2][x-2]*(cIy+offy);

                        a += gradX*gradX*mask[y-2][x-2];
                        b += gradX*gradY*mask[y-2][x-2];
                        c += gradY*gradY*mask[y-2][x-2];
                    }
                }
                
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
                    
                    if (S.data[0][0]/S.data[1][1] > 50) {
                        xc2.x = xc2.x + V.data[0][1]*((xc.x-xc2.x)*V.data[0][1] + (xc.y-xc2.y)*V.data[1][1]);
                        xc2.y = xc2.y + V.data[1][1]*((xc.x-xc2.x)*V.data[0][1] + (xc.y-xc2.y)*V.data[1][1]);
                    }
                }
                
                if (Double.isNaN(xc2.x) || Double.isNaN(xc2.y)) { xc2.y = 0; xc2.x=0; }
                v_extra.set(xc); v_extra.sub(xc2);
                xc = xc2;
            }// end of for loop
            cornerList.get(i).location = xc;
        }// end of loop over cornerList
    }

    public Point2d[] findAllRequiredCorners(ArrayList<Corner> imageCornerList, float[][][] I_pix, Point2d[] cornerBoard) {
        Point2d[] detectedCorner = new Point2d[imageCornerList.size()];

        for (int i = 0; i < imageCornerList.size(); i++) {
            Corner oneCorner = imageCornerList.get(i);
            detectedCorner[i] = new Point2d(oneCorner.location);
        }

        if (cornerBoard[0].x > 0) {
            cornerBoard = refineInputBoardCorners(detectedCorner, cornerBoard);
        } else {
            cornerBoard = findBoardCorners(detectedCorner, I_pix);
        }
        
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
        int rows = pointInRow.length;
        Point2d[] matchedCorners = new Point2d[cols*rows];
        for(int i=0; i<rows; i++)
            for (int j=0; j< cols; j++)
                matchedCorners[i*cols+j] = (Point2d) pointInRow[i].get(j);
        
        // homography between the four board corners and the unit square
        Matrix X = new Matrix(3,4,1.0);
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
        for (int i=0; i<XX.columns; i++) {
            matchedCorners[i].x = XX.data[0][i] / XX.data[2][i]-1;
            matchedCorners[i].y = XX.data[1][i] / XX.data[2][i]-1;
        }
        return matchedCorners;
    }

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
                theta2[i] = Math.atan2(-x_v.data[1][i], x_v.data[0][i]); // to match the atan angle definition, i use the atan2
        }
        for (int i=0; i<4; i++) theta[i]  = theta2[i];
        for (int i=0; i<4; i++) temp_theta[i] = matlabMod((theta[i]-theta[0]),(2*Math.PI));
        for (int i=0; i<4; i++) theta[i] = temp_theta[i];
        
        Arrays.sort(temp_theta);   // ascending order
        int[] ind_new = new int[4];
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
        for (int n=0; n<initP.length; n++) {
            if (initP[n] <= 0.7) {
                imageCornerList.remove(m);
                m--;
            }
            m++;
        }
        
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
            if ( initLabel[n] == 1) {  // here only search for good points. points near the margin may be missed out.
                initPoint[0] = new Point2d(position[n]);
                initPoint[1] = new Point2d(position[neighborIndex[n][0]]);
                initPoint[2] = new Point2d(position[neighborIndex[n][1]]);
                initPoint[3] = new Point2d(position[neighborIndex[n][2]]);
                initPoint[4] = new Point2d(position[neighborIndex[n][3]]);
                matchedCorners = homoGrammerCornerSearch(initPoint, newPosition, blockSize);
                if ( matchedCorners != null && matchedCorners.length > 6 &&  matchedCorners[0].length > 6 ) {
                    return matchedCorners;
                }
            }
        }
            
        return matchedCorners;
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
    
}
