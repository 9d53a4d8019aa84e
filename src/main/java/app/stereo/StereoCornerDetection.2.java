package app.stereo;
import java.util.HashMap;
import javax.vecmath.Point2f;
import javax.vecmath.Point2i;
import javax.vecmath.Vector2d;
import math.Matrix;

public class StereoCornerDetection 
{

	class EdgeImages
	{
		float[][][] df_dx  		= null;
		float[][][] df_dy 		= null;
		//average magnitudes of the directional gradient images
		double avgDxMagnitude;
		double avgDyMagnitude;
	}
	
	// This method takes EdgeImages and remove all the non-local maxima edges.
	// It also find subpixel locations for the maxima edges using quadratic interpolation
	// between the maxima and its left and right neighbouring pixels.
	// The gradient images in edgeImgs are replaced by the thinned ones.
	public HashMap edgeThinning(EdgeImages edgeImgs, double threshold, boolean toReturn)
	{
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
					C.data[0][0] += edgeX * edgeX;
					C.data[0][1] += edgeX * edgeY;
					C.data[1][0] += edgeY * edgeX;
					C.data[1][1] += edgeY * edgeY;
				}
			}
		}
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
			double energy = C.trace() - 0.04 * (dxx*dyy- dxy*dxy*dxy*dxy);
			thisCorner = new Corner(lambdaMax, lambdaMin, vecMax, vecMin, y, x, energy);
		}
		return thisCorner;
	}
};
