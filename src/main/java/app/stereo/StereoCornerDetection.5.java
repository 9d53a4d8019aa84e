package app.stereo;
import java.util.ArrayList;

import javax.vecmath.Point2d;
import javax.vecmath.Vector2d;
import math.Matrix;

public class StereoCornerDetection {
	

	private Point2d[][] homoGrammerCornerSearch(Point2d[] initPoint,Point2d[] allPoint,double[] blockSize){
		//given initial five points and all detected corners and identify the other corners
		Matrix m = new Matrix(3,5,1.0);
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
		double thresh=(blockSize[0]*blockSize[0] +blockSize[1]*blockSize[1])/16.0;
		
		//one loop is to consider the search of the border 
		while(extendable){
			extendable = false;
			
			//run along the border and see if we can move the border
			//first manipulate the up border
			M = generateOriginPosition(startRow-1,startRow-1,startCol,endCol);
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
					if (x*x+y*y<thresh*(1+0.1*Math.abs(startRow))){
						cnt++;
						break;
					}
				}
			}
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
		if (distDistri1[0]> (meanHist1+maxHist1)/2&&
				distDistri1[0]> distDistri1[1]){
			//the smallest is a major one
			//have mindistance as the significant neighbor
			peakNum1 = 0;
		}else{
			for (int n = 1; n<slotNum-1;n++){
				if (distDistri1[n]>(meanHist1+maxHist1)/2&&
						distDistri1[n]>distDistri1[n-1] && distDistri1[n]>distDistri1[n+1]){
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
						distDistri2[n]>distDistri2[n-1] && distDistri2[n]>distDistri2[n+1]){
					peakNum2 = n;
					break;
				}
			}
		}
		
		double[] blockSize = new double[2];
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
			P[n] = P1*P2;
		}
		
		return P;
	}
	
	}
