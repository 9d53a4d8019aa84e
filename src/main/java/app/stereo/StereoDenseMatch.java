package app.stereo;

import app.ImageProcessor;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.vecmath.Point2f;
import javax.vecmath.Point2i;

public class StereoDenseMatch {

	/**
	 * Marks a pixel no path reached; UNKNOWN_DISPARITYVAL marks one a path reached more than once.
	 */
	static final int INITIAL_DISPARITYVAL = -1;
	static final int UNKNOWN_DISPARITYVAL = -2;
	public static final int LEFT_TO_RIGHT = 1;
	public static final int RIGHT_TO_LEFT = -1;
	/**
	 * Half-size of the outlier filter window, giving up to 23 x 23 pixels.
	 */
	static final int RAD = 11;
	
	public static enum CostType {
		SQRDISTANCE, sqrdistance, ABSDISTANCE, absdistance, CORRELATION, correlation, AREA_1, area_1, NOVALUE;

		/**
		 * Any name that is not an exact constant name, including null, maps to NOVALUE; both
		 * upper- and lower-case spellings are accepted.
		 */
		public static CostType toTag(String name) {
			CostType tag;
			try {
				tag = CostType.valueOf(name);
			} catch (Exception ex) {
				tag = NOVALUE;
			}
			return tag;
		}
	}

	public static final String[] costTypes = {"sqrdistance", "correlation", "absdistance", "area_1"};
	/**
	 * Perform stereo matching on a pair of stereo images in both directions.
	 * 
	 * @param I_left
	 * @param I_right
	 * @param parameters
	 * @return float[][][] disparity map; channel 0 corresponds to the
	 *         left-to-right disparityMap, channel 1 corresponds to the
	 *         right-to-left disparityMap
	 */
	public float[][][] computeStereoDenseMatching(Image I_left, Image I_right, Hashtable parameters) {

		// Writes "direction" into the caller's table; computeMatching reads it, and the last value
		// left behind is RIGHT_TO_LEFT.
		parameters.put("direction", new Integer(LEFT_TO_RIGHT));
		float[][] disparityMap_LR = computedenseMatching(I_left, I_right, parameters);

		parameters.put("direction", new Integer(RIGHT_TO_LEFT));
		// Images are passed in the same order for both passes; only direction reverses the sweep.
		float[][] disparityMap_RL = computedenseMatching(I_left, I_right, parameters);

		// Both maps are sized by the left image, so they share dimensions; output is indexed
		// [row][column][pass].
		float[][][] disparityMapAll = new float[disparityMap_LR.length][disparityMap_LR[0].length][2];
		for (int row = 0; row < disparityMapAll.length; row++) {
			for (int col = 0; col < disparityMapAll[0].length; col++) {
				for (int comp = 0; comp < disparityMapAll[0][0].length; comp++) {
					if (comp == 0) disparityMapAll[row][col][comp] = disparityMap_LR[row][col];
					else disparityMapAll[row][col][comp] = disparityMap_RL[row][col];
				}
			}
		}
		return disparityMapAll;
	}

	/**
	 * Runs only the left-to-right pass, then replaces local outliers within "image region" by a
	 * nearby inlier value.
	 */
	public float[][] computeStereoDenseMatchingSingle(Image I_left, Image I_right, Hashtable parameters) {
		//Modalities
		int I_left_width = ImageProcessor.getWidth(I_left);
		int I_left_height = ImageProcessor.getHeight(I_left);
		int I_right_width = ImageProcessor.getWidth(I_right);
		int I_right_height = ImageProcessor.getHeight(I_right);
		byte[] I_left_bpixels = null;
		int[]I_left_ipixels = null;
		byte[][]I_left_rgb = new byte[I_left_width*I_left_height][3];
		byte[] I_right_bpixels = null;
		int[]I_right_ipixels = null;
		byte[][]I_right_rgb = new byte[I_right_width*I_right_height][3];
		ImageData I_left_pix = new ImageData();
		ImageData I_right_pix = new ImageData();
		I_left_pix.setRows(I_left_height); I_left_pix.setColumns(I_left_width);
		I_right_pix.setRows(I_right_height); I_right_pix.setColumns(I_right_width);
		// When no byte data is returned, the image is read as packed ints and expanded to three
		// components.
		if ((I_left_bpixels = ImageProcessor.getDataBytes(I_left)) != null) {
				I_left_pix.setData(I_left_bpixels);
				I_left_pix.setComponents(1);
		}else{
			I_left_ipixels = ImageProcessor.getDataInts(I_left);
			for(int r=0; r<I_left_height; r++){
				int pix_rowoffset = r * I_left_width;
				for(int c=0; c<I_left_width; c++){
					for(int b=0; b<3;b++){
						// Splits a packed int into red, green, blue bytes, e.g. 0x102030 gives
						// {0x10, 0x20, 0x30}; the top byte is dropped.
						I_left_rgb[pix_rowoffset+c][b]=(byte)((I_left_ipixels[pix_rowoffset+c] >> (8 * (2 - b))) & 0xff);
					}
				}
			}
			I_left_pix.setData(I_left_rgb);
			I_left_pix.setComponents(3); 
		}
		if ((I_right_bpixels = ImageProcessor.getDataBytes(I_right)) != null) {
			I_right_pix.setData(I_right_bpixels);
			I_right_pix.setComponents(1);
		}else{
			I_right_ipixels = ImageProcessor.getDataInts(I_right);
			for(int r=0; r<I_right_height; r++){
				int pix_rowoffset = r * I_right_width;
				for(int c=0; c<I_right_width; c++){
					for(int b=0; b<3;b++){
						I_right_rgb[pix_rowoffset+c][b]=(byte)((I_right_ipixels[pix_rowoffset+c] >> (8 * (2 - b))) & 0xff);
					}
				}
			}
			I_right_pix.setData(I_right_rgb);
			I_right_pix.setComponents(3); 
		}
		float[][] disparityMap = (float[][]) null;
		parameters.put("direction", new Integer(LEFT_TO_RIGHT));
		disparityMap = computeMatching(I_left_pix, I_right_pix, parameters);
		Point2f curXY = new Point2f();
		boolean optVerbose = false;
		
		Rectangle reconstructionArea = (Rectangle) parameters.get("image region");
		int col_start = reconstructionArea.x;
		int col_end = reconstructionArea.x+reconstructionArea.width;
		int row_start = reconstructionArea.y;
		int row_end = reconstructionArea.y+reconstructionArea.height;
		
		// The map is corrected in place in row-major order, so a value replaced here feeds the
		// mean and spread of later windows; the region must lie inside the map because
		// disparityMap[r][c] is read unchecked.
		for (int r = row_start; r < row_end; r++) {
			for (int c = col_start; c < col_end; c++) {
				float sumValue = 0.0f;
				int count = 0;
				for (int y = Math.max(r - RAD, 0); y <= Math.min(r + RAD, disparityMap.length - 1); y++) {
					for (int x = Math.max(c - RAD, 0); x <= Math.min(c + RAD, disparityMap[y].length - 1); x++) {
						sumValue = disparityMap[y][x] + sumValue;
						count++;
					}
				}
				sumValue = sumValue / count;
				float stdDev = 0.0f;
				for (int y = Math.max(r - RAD, 0); y <= Math.min(r + RAD, disparityMap.length - 1); y++) {
					for (int x = Math.max(c - RAD, 0); x <= Math.min(c + RAD, disparityMap[y].length - 1); x++) {
						stdDev = (disparityMap[y][x] - sumValue) * (disparityMap[y][x] - sumValue) + stdDev;
					}
				}
				// Sample standard deviation over a window of up to 23 x 23 pixels clipped at the
				// borders; a 1 x 1 map gives count - 1 = 0 and a NaN spread.
				stdDev = stdDev / (count - 1);
				stdDev = (float) Math.sqrt(stdDev);
				float confThres = 1.0f;
				float threshold = confThres * stdDev;
				if(optVerbose){
					System.out.println("sumValue = " + sumValue + " threshold = " + threshold);
				}
				// A pixel is treated as an outlier when it is more than one standard deviation
				// from its local mean.
				if (Math.abs(disparityMap[r][c] - sumValue) > threshold) {
					//it is a invalid value which should be corrected.
					Point2f[] valid = searchValidPoints(r, c, disparityMap, sumValue, threshold);
					Point2f x_start = valid[0];
					Point2f x_end = valid[1];
					Point2f y_start = valid[2];
					Point2f y_end = valid[3];

					curXY.set(c, r);
					int minDistIndex = -1;
					float minDist = Float.MAX_VALUE;
					for(int i=0; i<valid.length; i++){
						float curDist = curXY.distance(valid[i]);
						if(curDist<minDist){
							minDist = curDist;
							minDistIndex = i;
						}
					}
					// Unfilled slots of valid stay at -Float.MAX_VALUE, so their distance
					// overflows to infinity and never wins; if no neighbour passed, minDistIndex
					// stays -1 and minDist stays Float.MAX_VALUE, and this branch writes 0 instead
					// of indexing with -1.
					if(Math.abs(minDist) > I_left_width){
						if(optVerbose){
							System.out.println("Invalid disparityMap value "+disparityMap[r][c]+" at (x,y)=("+c+","+r+"), setting disparity to 0.");
						}						
						disparityMap[r][c] = 0;
					}else{
						if(optVerbose){
							System.out.println("Fixing disparityMap value "+disparityMap[r][c]+" at (x,y)=("+c+","+r+"), setting disparity to "+disparityMap[(int) valid[minDistIndex].y][(int) valid[minDistIndex].x]+".");
						}
						disparityMap[r][c] = disparityMap[(int) valid[minDistIndex].y][(int) valid[minDistIndex].x];
					}
				}
			}
		}
		
		return disparityMap;
	}
	/**
	 * Perform stereo matching on a pair of stereo images in the direction
	 * given by the "direction" parameter.
	 * 
	 * @param I_left
	 * @param I_right
	 * @param parameters
	 * @return float[][] disparity map with the dimensions of the left image
	 */
	public float[][] computedenseMatching(Image I_left, Image I_right, Hashtable parameters) {
		
		//Modalities
		int I_left_width = ImageProcessor.getWidth(I_left);
		int I_left_height = ImageProcessor.getHeight(I_left);
		int I_right_width = ImageProcessor.getWidth(I_right);
		int I_right_height = ImageProcessor.getHeight(I_right);
		
		//Conventional images may require processing a byte array into separate channels
		byte[] I_left_bpixels = null;
		int[]I_left_ipixels = null;
		byte[][]I_left_rgb = new byte[I_left_width*I_left_height][3];
		byte[] I_right_bpixels = null;
		int[]I_right_ipixels = null;
		byte[][]I_right_rgb = new byte[I_right_width*I_right_height][3];
		
		ImageData I_left_pix = new ImageData();
		ImageData I_right_pix = new ImageData();

		I_left_pix.setRows(I_left_height); I_left_pix.setColumns(I_left_width);
		I_right_pix.setRows(I_right_height); I_right_pix.setColumns(I_right_width);
		
		//Put raw pixel data into a header-less image data structure and parse to disparitymap function.
		if ((I_left_bpixels = ImageProcessor.getDataBytes(I_left)) != null) {
				I_left_pix.setData(I_left_bpixels);
				I_left_pix.setComponents(1);
		}else{
			//If the image being used has packed RGB values, loop through pixel array and use bitmask/shift to get each channel separately.
			I_left_ipixels = ImageProcessor.getDataInts(I_left);
			for(int r=0; r<I_left_height; r++){
				int pix_rowoffset = r * I_left_width;
				for(int c=0; c<I_left_width; c++){
					for(int b=0; b<3;b++){
						I_left_rgb[pix_rowoffset+c][b]=(byte)((I_left_ipixels[pix_rowoffset+c] >> (8 * (2 - b))) & 0xff);
					}
				}
			}
			I_left_pix.setData(I_left_rgb);
			I_left_pix.setComponents(3); 
		}

		if ((I_right_bpixels = ImageProcessor.getDataBytes(I_right)) != null) {
			I_right_pix.setData(I_right_bpixels);
			I_right_pix.setComponents(1);
		}else{
			I_right_ipixels = ImageProcessor.getDataInts(I_right);
			for(int r=0; r<I_right_height; r++){
				int pix_rowoffset = r * I_right_width;
				for(int c=0; c<I_right_width; c++){
					for(int b=0; b<3;b++){
						I_right_rgb[pix_rowoffset+c][b]=(byte)((I_right_ipixels[pix_rowoffset+c] >> (8 * (2 - b))) & 0xff);
					}
				}
			}
			I_right_pix.setData(I_right_rgb);
			I_right_pix.setComponents(3); 
		}
		
		return computeMatching(I_left_pix, I_right_pix,parameters);
	}

	private float[][] computeMatching(ImageData I_left, ImageData I_right, Hashtable parameters) {
		
		int dir = ((Integer) parameters.get("direction")).intValue();

		// Dimension height is stored in index 0 and width in index 1, matching windowSize in
		// computeCosts.
		Dimension[] windowSizeDims = (Dimension[]) parameters.get("windowsizes");
		int[][] windowSizes = new int[windowSizeDims.length][2];

		for (int i = 0; i < windowSizeDims.length; i++) {
			windowSizes[i][0] = windowSizeDims[i].height;
			windowSizes[i][1] = windowSizeDims[i].width;
		}

		CostType costType = (CostType) parameters.get("cost type");
		int maxDisparity = ((Integer) parameters.get("maxdisparity")).intValue();
		int maxSequentialOcclusions = ((Integer) parameters.get("maxsequentialocclusions")).intValue();
		
		Rectangle reconstructionArea = (Rectangle) parameters.get("image region");
		int col_start = reconstructionArea.x;
		int col_end = reconstructionArea.x+reconstructionArea.width;
		int row_start = reconstructionArea.y;
		int row_end = reconstructionArea.y+reconstructionArea.height;
		
		//Defaults
		int direction = dir;
		int I_rows_subsample = 1;
		int I_cols_subsample = 1;
		
		// Find max window sizes
		int max_window_width = Integer.MIN_VALUE;
		int max_window_height = Integer.MIN_VALUE;
		
		for (int row = 0; row < windowSizes.length; row++) {
			if (windowSizes[row][0] > max_window_height)
				max_window_height = windowSizes[row][0];
			if (windowSizes[row][1] > max_window_width)
				max_window_width = windowSizes[row][1];

		}
		
		int img_rows = I_left.getRows();
		int img_cols = I_left.getColumns();
		int img_comp = I_left.getComponents();

		// Variable set-up
		//	Subsample bounds region selected from the left-side image.
		int row_skip = I_rows_subsample; 
		
		// Find max initial occlusions
		int maxInitialOcclusions = col_end - ((max_window_width + 1) / 2);

		// determine which direction we are going
		if (direction == RIGHT_TO_LEFT) {
			// Right-to-left sweeps run from the last region column down to the first, so every
			// column loop steps by direction and stops on equality with its bound.
			int tmp = col_start;
			col_start = col_end - 1;
			col_end = tmp;
		}
		
		System.out.print("Window sizes = ");
		for(int i=0; i<windowSizes.length; i++){
			System.out.print("{"+windowSizes[i][0]+","+windowSizes[i][1]+"}, ");
		}
		System.out.println("");
		
		//Initial settings for local variables applied to the when looping through pixel arrays to populate matchList.
		float[][] disparity_map = new float[img_rows][img_cols];
		for (int row = 0; row < img_rows; row++) {
			for (int col = 0; col < img_cols; col++) {
				disparity_map[row][col] = INITIAL_DISPARITYVAL;
			}
		}
		// Indexed [left column][right column]; it takes img_cols squared floats, e.g. 4 MB for
		// 1000 columns.
		float[][] disparity_space = new float[img_cols][img_cols];
		for(int lcol = 0; lcol < img_cols; lcol++){
			for(int rcol = 0; rcol < img_cols; rcol++){
				disparity_space[lcol][rcol] = 0f;
			}
		}
		
		// Find num rows of I_left
		int num_rows = 0;
		for (int i = row_start; i < row_end; i = i + row_skip)
			num_rows++;
		
		int MAXVAL = Integer.MAX_VALUE;
		
		int[] windowSize = new int[2];
		
		// Dynamic Programming Components
		int[] startpt;
		ArrayList<Point2i> pathptsArray;
		
		// Find End Column
		// Condition for trackback.
		int col_end_clip = col_start + direction * maxSequentialOcclusions;
		if (direction == RIGHT_TO_LEFT) {
			col_end_clip = Math.max(col_end_clip, 0);
		} else {
			col_end_clip = Math.min(col_end_clip, img_cols);
		}
		
		//Candidate matches as points of (right column, left column).
		ArrayList<Point2i> matchList = new ArrayList<Point2i>();
		
		//NB? Costs is a list of floats used to differentiate the quality of a match.
		float[] costs = null;
		int[] top_startpt = new int[2];
		for (int yIdx = row_start; yIdx < row_end; yIdx = yIdx + row_skip) {
			// initialize search variables
			// E_T
			float min_top = Float.MAX_VALUE;
			int min_top_idx = -1;
			int matchIdx;
			// initialize top dynamic programming variables
			matchList.clear();
			for (matchIdx = col_start; matchIdx != col_end_clip; matchIdx += direction) {
				//x = right column, y = left column
				Point2i pr = new Point2i(matchIdx,col_start);
				matchList.add(pr);
			}
			
			//NB: The window size is only set for the last window. The first appears to be discarded.
			for (int winSizeIdx = windowSizes.length - 1; winSizeIdx < windowSizes.length; winSizeIdx++) { 
				windowSize[0] = windowSizes[winSizeIdx][0];
				windowSize[1] = windowSizes[winSizeIdx][1];
				costs = computeCosts(I_left, I_right, windowSize, matchList, costType, yIdx);
			}
			
			for (matchIdx = 0; matchIdx < matchList.size(); matchIdx++) {
				Point2i matchedpt = matchList.get(matchIdx);
				disparity_space[matchedpt.y][matchedpt.x] = costs[matchIdx];
				if (disparity_space[matchedpt.y][matchedpt.x] < min_top) {
					/*
					 * The following lines keep track of which point in
					 * the top and in the side has the minimum cost.
					 */
					min_top = disparity_space[matchedpt.y][matchedpt.x];
					min_top_idx = matchedpt.x;
				}
			}
			// The following point has minimum cost
			top_startpt[0] = col_start;
			top_startpt[1] = min_top_idx;

			// DO sides
			// Now get the minimum of the side of path
			matchList.clear();
			float min_side = Float.MAX_VALUE;
			int min_side_idx = -1;
			int[] side_startpt = new int[2];
			for (matchIdx = col_start; matchIdx != col_end_clip; matchIdx += direction) {
				Point2i pr = new Point2i(col_start,matchIdx);
				matchList.add(pr);
			}
			
			//NB: The window size is only set for the last window. The first appears to be discarded.
			for (int winSizeIdx = windowSizes.length - 1; winSizeIdx < windowSizes.length; winSizeIdx++) { 
				windowSize[0] = windowSizes[winSizeIdx][0];
				windowSize[1] = windowSizes[winSizeIdx][1];
				costs = computeCosts(I_left, I_right, windowSize, matchList, costType, yIdx);
			}
			
			for (matchIdx = 0; matchIdx < matchList.size(); matchIdx++) {
				Point2i matchedpt = matchList.get(matchIdx);
				disparity_space[matchedpt.y][matchedpt.x] = costs[matchIdx];
				if (disparity_space[matchedpt.y][matchedpt.x] < min_side) {
					/*
					 * The following lines keep track of which point in
					 * the top and in the side has the minimum cost.
					 */
					min_side = disparity_space[matchedpt.y][matchedpt.x];
					min_side_idx = matchedpt.y;
				}
			}
			// Now the following point has minimum cost
			side_startpt[0] = min_side_idx;
			side_startpt[1] = col_start;

			// Now sort the two_startpts out
			if (min_top < min_side)
				startpt = top_startpt;
			else
				startpt = side_startpt; // Grab the back trace start

			int[] current_pt = startpt;
			
			// Record all x.
			pathptsArray = new ArrayList<Point2i>();
			Point2i matchedpt = new Point2i(current_pt[1], current_pt[0]);
			pathptsArray.add(matchedpt);

			// Only upper-case AREA_1 takes this path; area_1 uses the disparity-window search
			// below while sharing the absolute-difference cost.
			if (costType == CostType.AREA_1) {

				int lastMinIdx = -1;
				int numSequentialOcclusions = 0;
				int[] occlusionOffset = { 0, 0 };

				while (current_pt[0] != col_end && current_pt[1] != col_end) {

					float[] bestMatchVals = {-1, -1, -1, -1};
					
					matchList.clear();
					// The three moves are: advance both columns, advance only the left column,
					// advance only the right column.
					matchedpt = new Point2i(current_pt[1] + direction, current_pt[0] + direction);
					matchList.add(matchedpt);
					matchedpt = new Point2i(current_pt[1], current_pt[0] + direction);
					matchList.add(matchedpt);
					matchedpt = new Point2i(current_pt[1] + direction, current_pt[0]);
					matchList.add(matchedpt);

					// Dynamic Programming Method
					for (int winSizeIdx = 0; winSizeIdx < windowSizes.length; winSizeIdx++) {
						windowSize[0] = windowSizes[winSizeIdx][0];
						windowSize[1] = windowSizes[winSizeIdx][1];
						bestMatchVals = search(I_left, I_right, windowSize, matchList, costType, yIdx);
						// search returns {cost, index, left column, right column}; index 0 means
						// the diagonal move won, and no larger window is tried.
						if(bestMatchVals[1] == 0) break;
					}

					// {bestmatch_cost,bestIdx,leftIdx,rightIdx}
					if(bestMatchVals[1]==0){
					}

					// Set new top-of-stack
					current_pt[0] = (int) bestMatchVals[2];
					current_pt[1] = (int) bestMatchVals[3];
					// Record all x.
					if (current_pt[0] < img_cols)
						pathptsArray.add(new Point2i(current_pt[1], current_pt[0]));
				}
				
			} else {

				if (dir != StereoDenseMatch.RIGHT_TO_LEFT) {
					col_end_clip = Math.max(current_pt[1] - maxDisparity, 0);
					col_end_clip = Math.min(current_pt[1] + maxDisparity, img_cols);
				} else {
					col_end_clip = Math.min(current_pt[1] + maxDisparity, img_cols);
					col_end_clip = Math.max(current_pt[1] - maxDisparity, 0);
				}

				while (current_pt[0] != col_end && current_pt[1] != col_end) {

					int globalMinIdx = -1;
					float globalMinVal = Float.MAX_VALUE;

					int[] globalBestMatch = { -1, -1 };
					float[] bestMatchVals = {-1, -1, -1, -1};
					
					matchList.clear();
					// Candidates are right columns from current - maxDisparity up to current +
					// maxDisparity - 1 on the same left column, skipping any outside the image.
					for (int dval = -maxDisparity; dval < maxDisparity; dval++) {
						if (current_pt[1] + dval < 0 || current_pt[1] + dval >= img_cols)
							continue;
						matchList.add(new Point2i(current_pt[1] + dval, current_pt[0]));
					}
					
					for (int winSizeIdx = 0; winSizeIdx < windowSizes.length; winSizeIdx++) {
						windowSize[0] = windowSizes[winSizeIdx][0];
						windowSize[1] = windowSizes[winSizeIdx][1];
						
						bestMatchVals = search(I_left, I_right, windowSize, matchList, costType, yIdx);
						// Keeps the lowest cost over all window sizes, so a larger window only
						// replaces a smaller one when strictly better.
						if( bestMatchVals[0] < globalMinVal){
							globalMinIdx = (int) bestMatchVals[1];
							globalMinVal = bestMatchVals[0];
							globalBestMatch[0] = (int) bestMatchVals[2];
							globalBestMatch[1] = (int) bestMatchVals[3];
						}
					}
					// Set new top-of-stack
					current_pt = globalBestMatch;
					// Record all x.
					pathptsArray.add(new Point2i(current_pt[1], current_pt[0]));
					// current_pt now refers to globalBestMatch, a new array each pass; stepping
					// the left column ends the loop once it reaches col_end.
					current_pt[0] += direction;

				}
			}
			// So we have the x
			for (int pathPtIdx = 0; pathPtIdx < pathptsArray.size(); pathPtIdx++) {
				Point2i matchpt = pathptsArray.get(pathPtIdx);
				// Each left column may be written once per row; a second write marks it
				// UNKNOWN_DISPARITYVAL, and columns never reached stay INITIAL_DISPARITYVAL.
				if (disparity_map[yIdx][matchpt.y] == INITIAL_DISPARITYVAL) {
					// Disparity is left column minus right column, e.g. left 40 matched to right
					// 32 gives 8.
					disparity_map[yIdx][matchpt.y] = matchpt.y - matchpt.x;
				} else {
					System.out.println("Wrote multiple values to pixel {" + yIdx + "," + matchpt.y + "}.");
					disparity_map[yIdx][matchpt.y] = UNKNOWN_DISPARITYVAL;
				}
			}
		} // for yIdx
		
		return disparity_map;
	}
	
	/**
	 * Search through an ArrayList of Point2is. The Point2i describes the left window to use to search in the second image and the X-offset of a matching 
	 * point along the same line as the left window. There is no Y offset.
	 * 
	 * @param I_left Left Image matrix
	 * @param I_right Right Image matrix
	 * @param windowSize X and Y size of a region to parse through
	 * @param matchedPts An ArrayList of points in the second image which describes a particular match
	 * @param costType A scheme for comparing two pixels in different images
	 * @param yIdx The row of the left window present in this iteration.
	 * @return Best cost value found in the region defined by the pixels in matchedPts 
	 */
	float[] search(ImageData I_left, ImageData I_right, int[] windowSize, ArrayList<Point2i> matchedPts, CostType costType, int yIdx) {
		float[] bestMatchVals = {-1, -1, -1, -1};
		float[] costs = computeCosts(I_left, I_right, windowSize, matchedPts, costType, yIdx);
		/*
		 * Now return the one with the minimum cost and its x location in the
		 * right image.
		 */
		float minVal = Float.MAX_VALUE;
		int minIdx = -1;
		// Strict comparison keeps the first of equal costs; an empty candidate list returns all -1
		// values.
		for (int i = 0; i < costs.length; i++) {
			if (costs[i] < minVal) {
				minIdx = i;
				minVal = costs[i];
				bestMatchVals[0] = minVal;
				bestMatchVals[1] = minIdx;
				bestMatchVals[2] = matchedPts.get(i).y;
				bestMatchVals[3] = matchedPts.get(i).x;
			}
		}
		return bestMatchVals;
	}
	/**
	 * 
	 * @param I_left
	 * @param I_right
	 * @param windowSize X and Y size of a region to parse through
	 * @param matchedPts An ArrayList of points in the second image which describes a particular match
	 * @param costType A scheme for comparing two pixels in different images
	 * @param yIdx The row in the left window present in this iteration.
	 * @return the average cost of each match
	 */
	float[] computeCosts(ImageData I_left, ImageData I_right, int[] windowSize, ArrayList<Point2i> matchedPts, CostType costType, int yIdx) {
		
		int img_rows = I_left.getRows();
		int img_cols = I_left.getColumns();
		int img_comp = I_left.getComponents();
		int window_height = windowSize[0];
		int window_width = windowSize[1];
		// Windows are centred, e.g. height 5 gives margin 2 and rows yIdx - 2 to yIdx + 2; an even
		// size loses one row or column.
		int height_margin = (window_height - 1) / 2;
		int width_margin = (window_width - 1) / 2;
		// number of elements in the windows
		int windowElements = window_height * window_width * img_comp;
		int left_colIdx;
		int right_colIdx;
		float[] costs = new float [matchedPts.size()];
		float[] numcosts = new float[matchedPts.size()];
		// window energies of the left and right windows, to normalise the correlation
		double[][] energies = new double[matchedPts.size()][2];

		// Initialize
		for (int idx = 0; idx < costs.length; idx++) {
			costs[idx] = Float.MAX_VALUE;
		}
		// Sweep through the ArrayList of points of potential matches:
			
		for (int matchIdx = 0; matchIdx < matchedPts.size(); matchIdx++) {
			costs[matchIdx] = 0; // So you dont get infinity on first addition
			numcosts[matchIdx] = 0;
			int x_left = matchedPts.get(matchIdx).y;
			int x_right = matchedPts.get(matchIdx).x;
			// Loop through neighborhood rows; a pixel is ignored if outside image
			for (int row = -height_margin; row <= height_margin; row++) {
				int rowIdx = yIdx + row;
				
				if (rowIdx < 0 || rowIdx >= img_rows) {
					continue;
				}
				
				//Loop through neighborhood columns
				for (int col = -width_margin; col <= width_margin; col++) {
					left_colIdx = x_left + col; 
					right_colIdx = x_right + col;
					// A pixel is ignored if the column is out of image bounds
					// Out of bounds conditions
					if ((left_colIdx < 0 || left_colIdx >= img_cols) || (right_colIdx < 0 || right_colIdx >= img_cols))
						continue;
					
					numcosts[matchIdx]++;
					
					switch (costType) {
					case ABSDISTANCE:
					// Absolute distance deliberately falls through to the AREA_1 case so both use
					// absDifference.
					case absdistance:

					case AREA_1:
					case area_1:	
						costs[matchIdx] += I_left.absDifference(new Point2i(left_colIdx,rowIdx), I_left, new Point2i(right_colIdx, rowIdx), I_right);
						break;
					case SQRDISTANCE:
					case sqrdistance:
						costs[matchIdx] += I_left.sqrDifference(new Point2i(left_colIdx,rowIdx), I_left, new Point2i(right_colIdx, rowIdx), I_right);
						break;
						
					case CORRELATION:
					case correlation:
						//Correlation is indirect so we divide by it or exchange the higher value to get out a minimum.
						costs[matchIdx] += I_left.mul(new Point2i(left_colIdx,rowIdx), I_left, new Point2i(right_colIdx, rowIdx), I_right);
						energies[matchIdx][0] += I_left.mul(new Point2i(left_colIdx,rowIdx), I_left, new Point2i(left_colIdx,rowIdx), I_left);
						energies[matchIdx][1] += I_right.mul(new Point2i(right_colIdx, rowIdx), I_right, new Point2i(right_colIdx, rowIdx), I_right);
						break;
					}
				}//col
			}//row
		}// for matchIdx

		for (int i = 0; i < costs.length; i++) {
			if (costType == CostType.CORRELATION || costType == CostType.correlation)
				costs[i] = (float) (Math.sqrt(energies[i][0] * energies[i][1]) / costs[i]); // 1 / normalised correlation
			else
				costs[i] = costs[i] / numcosts[i];
		}
		return costs;
	}
	
	/**
	 * Points hold (row, column) in x and y, and map is indexed [x][y]; the nearer endpoint gets
	 * the larger weight, e.g. distances 1 and 3 weight the start by 0.75; both distances 0 gives
	 * NaN.
	 */
	float bilinearInterpolate(Point2f x_start, Point2f x_end, Point2f y_start, Point2f y_end, int r, int c,
			float[][] map) {
		Point2f middle = new Point2f();
		middle.x = r;
		middle.y = c;
		float alpha_x = x_start.distance(middle);
		float belta_x = x_end.distance(middle);
		float alpha_y = y_start.distance(middle);
		float belta_y = y_end.distance(middle);

		float z_x = map[(int) x_start.x][(int) x_start.y] * (belta_x / (alpha_x + belta_x)) + map[(int) x_end.x][(int) x_end.y]
				* (alpha_x / (alpha_x + belta_x));
		float z_y = map[(int) y_start.x][(int) y_start.y] * (belta_y / (alpha_y + belta_y)) + map[(int) y_end.x][(int) y_end.y]
				* (alpha_y / (alpha_y + belta_y));

		float z = (z_x + z_y) / 2;
		return z;
	}

	/**
	 * Returns up to four neighbours within RAD whose value differs from value by strictly less
	 * than threshold, in scan order rather than nearest first; slots not found keep
	 * (-Float.MAX_VALUE, -Float.MAX_VALUE) and the caller must tolerate them.
	 */
	Point2f[] searchValidPoints(int r, int c, float[][] map, float value, float threshold) {
		// go around starting from r,c box expand and stop
		Point2f[] valid = new Point2f[4];
		for(int i=0; i<valid.length; i++){
			valid[i] = new Point2f(-Float.MAX_VALUE,-Float.MAX_VALUE);
		}
		
		int validIndex = 0;
		for (int xoffset = 1; xoffset <= RAD; xoffset++) {
			for (int yoffset = 1; yoffset <= RAD; yoffset++) {
				for(int xdir = -1; xdir < 2; xdir++){
					// xdir and ydir both 0 revisits (c, r) itself, which the caller already found
					// outside the threshold, so it is never picked.
					for(int ydir = -1; ydir < 2; ydir++){
						int x = c + xoffset*xdir;
						int y = r + yoffset*ydir;
						if (y >= 0 && x >= 0 && y < map.length && x < map[y].length && Math.abs(map[y][x]-value) < threshold) {
							valid[validIndex].x = x;
							valid[validIndex].y = y;
							validIndex++;
							if(validIndex==4){
								return valid;							
							}
						} 
					}	
				}
			}
		}
		return valid;
	}
		
}
