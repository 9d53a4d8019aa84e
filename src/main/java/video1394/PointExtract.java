/*
 * Finds pairs of intensity jumps row by row in images, reading only the red channel, and turns
 * them into point lists for calibration. The classify methods look in each row for two nearby
 * jumps. They keep a pair only if it is short and close to the last accepted pair, and they mark
 * both ends with -1 in a flat byte mask. When too few rows match for the view that detectView
 * infers from the first mark, they black out the marked areas in the caller's edge array and call
 * themselves again. extractAllLines instead peels lines off one at a time with findFirstDetection
 * and findMoreDetections, blacking each found line out of a working image. The other helpers
 * filter images in place or turn point lists into filled, midpoint, shifted or smoothed curves,
 * and several write debug files into the working directory.
 */
package video1394;

import app.ImageProcessor;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.vecmath.Point2f;

import loaders.FileInfo;

/*
 * Detect Calibration Points
 * 
 */
public class PointExtract {
	
    // BufferedImage to store image data
    private BufferedImage buffImg;
    
	/**
	 * Scans a fixed 1600 by 1200 image row by row using only the red channel. In each row it looks
	 * for the first jump above threshold and a second jump more than 10 pixels later. Both ends
	 * are marked -1 in the returned mask when the pair is under 100 pixels apart and, after the
	 * first accepted row, each end lies within 60 columns of the previous accepted ends. Width and
	 * height are fixed here whatever the data's real size.
	 */
	public static byte[] classifyLine(byte[] colorImgData, int threshold) {
		
		FileInfo fi1 = new FileInfo();
		fi1.fileType = 98;
	    fi1.width = 1600;
	    fi1.height = 1200;
		
		BufferedImage bi1 = MakeBufferedImage.byteArrayToBufferedImage(colorImgData, fi1);
		// Sized for three bytes per pixel, but only flat pixel indices below 1600*1200 are ever
		// written, so the rest stays zero.
		byte[] classifyImgData = new byte[1600*1200*3];
		int rgb = 0;
		int alpha = 0;
		int red = 0;
		int green = 0;
		int blue = 0;
		int gray = 0;
		
		int xdim = fi1.width;
		int ydim = fi1.height;

		int count = 0;
		int countFound = 0;
		int gradient = 0;
		// lastBuffValue is not reset per row, so the first pixel of a row is compared with the
		// last pixel of the row above.
		int lastBuffValue = 0;
		// widthIndex is never reset, so it equals j*1600 + i and serves directly as the flat mask
		// index; subtracting j*1600 recovers the column.
		int widthIndex = 0;
		int lastDetectMin = 0;
		int lastDetectMax = 0;
		int firstFindFlag = 0;
		
		for(int j=0; j<ydim; j++) {
			
			int firstPointX = 0;
			int lastPointX = 0;
			int flag = 0;
			int distance = 0;
			
			for(int i=0; i<xdim; i++) {
				
				rgb = bi1.getRGB(i,j);
				
				alpha = (rgb>>24) & 0xFF;
				red = (rgb>>16) & 0xFF;
				green = (rgb>>8) & 0xFF;
				blue = (rgb) & 0xFF;
				
				// For red values 0 to 255 this expression reduces to the red value itself.
				int tempBuffValue = (int) (Math.sqrt(red*red)/Math.sqrt(1));
				
				gradient = Math.abs(tempBuffValue - lastBuffValue);
				lastBuffValue = tempBuffValue;
				
				// Per-row state: flag 0 means no jump yet, 1 means a start is recorded, 2 means an
				// end is recorded and later jumps in the row are ignored. The end check below runs
				// in the same iteration but cannot fire at once, because the offset from a new
				// start is 0.
				if(gradient > threshold && flag==0) {
					firstPointX = widthIndex;
					flag = 1;					
				}
				
				if(gradient > threshold && flag==1 && (widthIndex-firstPointX) > 10) {
					lastPointX = widthIndex;
					flag = 2;
				}
				
				widthIndex++;
			}
			
			if(flag == 2) {
				distance = lastPointX - firstPointX;
				
				// Example: jumps at columns 500 and 540 on row 10 give flat indices 16500 and
				// 16540 and a distance of 40, so the pair is accepted; if it is the first, the
				// references become 500 and 540.
				if(distance<100) {
					if(firstFindFlag == 0) {
						classifyImgData[firstPointX] = -1;
						classifyImgData[lastPointX] = -1;
						lastDetectMin = firstPointX - j*1600;
						lastDetectMax = lastPointX - j*1600;
						firstFindFlag = 1;
					}
					else {
						int imgCordFirstX = firstPointX - j*1600;
						int imgCordLastX = lastPointX - j*1600;
						
						// A next-row pair at 530 and 580 passes (30 and 40 off), while 570 and 600
						// fails on the start (70 off) and is dropped without moving the reference.
						if( Math.abs(imgCordFirstX - lastDetectMin) <= 60 && Math.abs(imgCordLastX - lastDetectMax) <=60) {
							classifyImgData[firstPointX] = -1;
							classifyImgData[lastPointX] = -1;
							lastDetectMin = firstPointX - j*1600;
							lastDetectMax = lastPointX - j*1600;
						}
					}
				}
							
			}
			
		}
		
		// The mask is saved as classifyLine.png for inspection; a write failure is only printed
		// and the mask is still returned.
		FileInfo fi2 = new FileInfo();
		fi2.fileType = 101;
	    fi2.width = 1600;
	    fi2.height = 1200;
		BufferedImage bi2 = MakeBufferedImage.byteArrayToBufferedImage(classifyImgData, fi2);
		try{
			File f1 = new File("classifyLine.png");
			ImageIO.write(bi2, "png", f1);
		}catch(IOException e){
			System.out.println("Error Writing File");
		}		
		
		return classifyImgData;
	}	
	
	/**
	 * Thresholds the red channel of bi1 in place: red below redOffset becomes 0 in every channel
	 * including alpha, anything else becomes red 255 with green, blue and alpha 0. The same image
	 * object is returned and also written to testRed.png.
	 */
	public static BufferedImage subtractRed(BufferedImage bi1, int redOffset, FileInfo fInfo) {
	
		int xdim = fInfo.width;
		int ydim = fInfo.height;
		byte[] classifyImgData = new byte[xdim*ydim*3];
		int rgb = 0;
		int alpha = 0;
		int red = 0;
		int green = 0;
		int blue = 0;
		int gray = 0;
		
		byte[] tempBytes = new byte[xdim*ydim];
		

		int currentBytePos = 0;
		int outAlpha = 0;
		int outRed = 0;
		int outGreen = 0;
		int outBlue = 0;
		
		// Walks column by column; the order does not matter because each output depends only on
		// that pixel's own red value.
		for(int i=0; i<xdim; i++) {
			
			for(int j=0; j<ydim; j++) {				
				
				rgb = bi1.getRGB(i,j);
				red = (rgb>>16) & 0xFF;
				
				if(red<redOffset){
					outRed = 0;
					rgb = outAlpha<<24 | outRed<<16 | outGreen<<8 | outBlue;
					bi1.setRGB(i, j, rgb);
				}
				else {
					outRed = 255;
					rgb = outAlpha<<24 | outRed<<16 | outGreen<<8 | outBlue;
					bi1.setRGB(i, j, rgb);
				}

			currentBytePos++;
			}
		}
		
		try{
			File f1 = new File("testRed.png");
			ImageIO.write(bi1, "png", f1);
		}catch(IOException e){
			System.out.println("Error Writing File");
		}
		
		return bi1;
	}	
	
	/**
	 * Same row-pair tracking as classifyLine, for any size, but only columns 11 through xdim-11
	 * count and the two jumps need only be more than 2 pixels apart. Ends must lie within 30
	 * columns of the previous pair, and once a line is known a new start is taken only within 60
	 * columns of the last accepted start and 30 rows of the last accepted row. If too few rows are
	 * accepted for the view, it blanks the found areas in edgeImgData (the caller's array) and
	 * retries with badCount plus one; the deepest call's result is returned.
	 */
	public static byte[] classifyLineFromEdgeImage(byte[] edgeImgData, FileInfo fInfo, int threshold, int badCount) {
		
		int xdim = fInfo.width;
		int ydim = fInfo.height;
		
		FileInfo fi1 = new FileInfo();
		fi1.fileType = 101;
	    fi1.width = xdim;
	    fi1.height = ydim;
		
		BufferedImage bi1 = MakeBufferedImage.byteArrayToBufferedImage(edgeImgData, fi1);
		byte[] classifyImgData = new byte[xdim*ydim];
		int rgb = 0;
		int alpha = 0;
		int red = 0;
		int green = 0;
		int blue = 0;
		int gray = 0;
		
		byte[] tempBytes = new byte[xdim*ydim];

		int count = 0;
		int countFound = 0;
		int numDetects = 0;
		int flag1 = 0;
		int flagTemp = 0;
				
		int gradient = 0;
		int lastBuffValue = 0;
		int widthIndex = 0;
		int lastDetectMin = 0;
		int lastDetectMax = 0;
		int firstFindFlag = 0;
		int lastYDetect = 0;
		
		for(int j=0; j<ydim; j++) {
			
			int firstPointX = 0;
			int lastPointX = 0;
			int flag = 0;
			int distance = 0;
			
			for(int i=0; i<xdim; i++) {
				
				rgb = bi1.getRGB(i,j);
				
				alpha = (rgb>>24) & 0xFF;
				red = (rgb>>16) & 0xFF;
				green = (rgb>>8) & 0xFF;
				blue = (rgb) & 0xFF;
				
				// widthIndex minus j*xdim is the column i, so border columns never update the
				// gradient, and lastBuffValue carries the last in-band value of one row into the
				// next.
				if( widthIndex-j*xdim > 10 && widthIndex-j*xdim < xdim-10) {
				
					int tempBuffValue = (int) (Math.sqrt(red*red)/Math.sqrt(1));
					
					gradient = Math.abs(tempBuffValue - lastBuffValue);
					lastBuffValue = tempBuffValue;
					if(gradient > threshold && flag==0 ) {
						
						int tempXIndex = widthIndex - j*xdim;
						
						// Before any pair is accepted, any jump can start a line; afterwards a
						// jump far from the tracked start leaves flag at 0, so a later jump in the
						// same row can still qualify.
						if(firstFindFlag == 0) {
							firstPointX = widthIndex;
							lastYDetect = j;
							flag = 1;
						}
						else {
							if( (Math.abs(tempXIndex - lastDetectMin) <= 60) && (Math.abs(j-lastYDetect) <= 30) )  {
									firstPointX = widthIndex;
									flag = 1;
							}
						}
						
					}
					
					
					if(gradient > threshold && flag==1 && (widthIndex-firstPointX) > 2) {
						lastPointX = widthIndex;
						flag = 2;
					}
					
				}
				
				widthIndex++;
			}
			
			if(flag == 2) {
				distance = lastPointX - firstPointX;
				
				if(distance<100) {
					//set pixels at extremes of line to -1
					if(firstFindFlag == 0) {
						classifyImgData[firstPointX] = -1;
						classifyImgData[lastPointX] = -1;
						lastDetectMin = firstPointX - j*xdim;
						lastDetectMax = lastPointX - j*xdim;
						lastYDetect = j;
						firstFindFlag = 1;
						// numDetects counts accepted rows and decides below whether another pass
						// is needed.
						numDetects++;
						
					}
					else {
						int imgCordFirstX = firstPointX - j*xdim;
						int imgCordLastX = lastPointX - j*xdim;
						
						//if previously found line is within proximity to newly found line then set the pixels at the extremes to -1
						if( Math.abs(imgCordFirstX - lastDetectMin) <= 30 && Math.abs(imgCordLastX - lastDetectMax) <=30) {
							
							classifyImgData[firstPointX] = -1;
							classifyImgData[lastPointX] = -1;
							lastDetectMin = firstPointX - j*xdim;
							lastDetectMax = lastPointX - j*xdim;
							lastYDetect = j;
							numDetects++;
							
						}
					}
									
				}
							
			}
			
		}
		
		System.out.println(numDetects);
		
		// Retry cap: the scan still runs, but when the incoming badCount is above 5 its result is
		// dropped and a 100-byte all-zero array is returned, ending the recursion with an array
		// much shorter than the image.
		if(badCount > 5) {
			byte[] emptyImgData = new byte[100];
			System.out.println("No line found");
			return emptyImgData;
		}
		
		
		if(numDetects != 0) {
			
			Point2f firstDetect = new Point2f();
			
			// Finds the first marked byte in row-major order and turns its flat index into column
			// and row by repeated subtraction; with xdim 640, index 1300 becomes x 20, y 2.
			// Setting m to the length ends the search after the first hit.
			for(int m=0; m<classifyImgData.length; m++) {
				if(classifyImgData[m] != 0) {
					
					int remain = m;
					int tempX = 0;
					int countY = 0;
									
					if(remain < xdim) tempX = m;
					else {
						while(remain > xdim) {
							countY++;
							remain -= xdim;
						}
						tempX = remain;
					}
									
					firstDetect = new Point2f(tempX, countY);
					m = classifyImgData.length;
				}
			}
			
			// Only the first mark decides the view; with no marks flagTemp stays 0.
			Point2f[] viewDetectTemp = new Point2f[1];
			viewDetectTemp[0] = firstDetect;
			flagTemp = detectView(viewDetectTemp, xdim);	
		}
		
		int detectLimit = 0;
		
		// View 0 needs 40 accepted rows, views 1 and 2 need 100; a scan with no detections falls
		// under the view 0 limit and always retries.
		if(flagTemp==0) detectLimit = 40;
		else if(flagTemp==1) detectLimit = 100;
		else if(flagTemp==2) detectLimit = 100;
		
		if(numDetects < detectLimit){
			badCount++;
			// For every marked index k, zeroes a 10 by 10 block of edgeImgData starting at k and
			// extending right and down. The same flat index is used in both arrays, and entries
			// past the end are skipped, so the marked edges are gone before the next pass.
			for(int k=0; k<classifyImgData.length; k++) {
				
					if(classifyImgData[k] != 0) {

						
			// Changes edgeImgData to look for more lines by blacking out vicinity around a -1 value in classifyImgData
						for(int l=0;l<10;l++) {
							for(int p=0; p<10; p++) {
								if(k+p*xdim+l < edgeImgData.length) edgeImgData[k+p*xdim+l] = 0;
							}
						}
						
					}
				if(classifyImgData[k]==255) edgeImgData[k] = 0;
			}
			// Run again if too few detections were found for this camera view
			tempBytes = classifyLineFromEdgeImage(edgeImgData, fInfo, threshold, badCount);
			flag1 = 1;
		}
		
		if(flag1==1) return tempBytes;
		else return classifyImgData;
	}
	
	/**
	 * Marks every pixel whose red value differs from the previous in-band pixel by more than
	 * threshold, counting only columns 6 through xdim-6, with no pairing or tracking. The result
	 * is a raw gradient mask with one byte per pixel.
	 */
	public static byte[] findGradFromEdgeImage(byte[] edgeImgData, FileInfo fInfo, int threshold) {
		
		int xdim = fInfo.width;
		int ydim = fInfo.height;
		
		FileInfo fi1 = new FileInfo();
		fi1.fileType = 101;
	    fi1.width = xdim;
	    fi1.height = ydim;
		
		BufferedImage bi1 = MakeBufferedImage.byteArrayToBufferedImage(edgeImgData, fi1);
		byte[] classifyImgData = new byte[xdim*ydim];
		int rgb = 0;
		int alpha = 0;
		int red = 0;
		int green = 0;
		int blue = 0;
		int gray = 0;
		
		byte[] tempBytes = new byte[xdim*ydim];

		int count = 0;
		int countFound = 0;
		int numDetects = 0;
		int flag1 = 0;
		int flagTemp = 0;
		

		int gradient = 0;
		int lastBuffValue = 0;
		int widthIndex = 0;
		int lastDetectMin = 0;
		int lastDetectMax = 0;
		int firstFindFlag = 0;
		int lastYDetect = 0;
		
		for(int j=0; j<ydim; j++) {
			
			int firstPointX = 0;
			int lastPointX = 0;
			int flag = 0;
			int distance = 0;
			
			for(int i=0; i<xdim; i++) {
				
				rgb = bi1.getRGB(i,j);
				
				alpha = (rgb>>24) & 0xFF;
				red = (rgb>>16) & 0xFF;
				green = (rgb>>8) & 0xFF;
				blue = (rgb) & 0xFF;
				
				if( widthIndex-j*xdim > 5 && widthIndex-j*xdim < xdim-5) {
				
					int tempBuffValue = (int) (Math.sqrt(red*red)/Math.sqrt(1));
					
					gradient = Math.abs(tempBuffValue - lastBuffValue);
					lastBuffValue = tempBuffValue;
					if(gradient > threshold) {						
						classifyImgData[widthIndex] = -1; 
					}
					
					
				}
				
				widthIndex++;
			}
			
		}
		
		return classifyImgData;
		
	}

	/**
	 * Variant of classifyLineFromEdgeImage that first blacks out one side of the image so only one
	 * line is tracked. It uses a limit of 80 rows for view 0 and passes sideFlag unchanged to its
	 * retries. The blackout is redone on the image rebuilt from edgeImgData on every call, not on
	 * edgeImgData itself.
	 */
	public static byte[] classifyLineForCalibration(byte[] edgeImgData, FileInfo fInfo, int threshold, int badCount, int sideFlag) {
		
		int xdim = fInfo.width;
		int ydim = fInfo.height;
		
		FileInfo fi1 = new FileInfo();
		fi1.fileType = 101;
	    fi1.width = xdim;
	    fi1.height = ydim;
		
		BufferedImage bi1 = MakeBufferedImage.byteArrayToBufferedImage(edgeImgData, fi1);
		byte[] classifyImgData = new byte[xdim*ydim];
		int rgb = 0;
		int alpha = 0;
		int red = 0;
		int green = 0;
		int blue = 0;
		int gray = 0;
		
		byte[] tempBytes = new byte[xdim*ydim];
		
		// same image object as bi1; the side not being searched is blacked out below
		BufferedImage biNew = bi1;

		int count = 0;
		int countFound = 0;
		int numDetects = 0;
		int flag1 = 0;
		int flagTemp = 0;
				
		int gradient = 0;
		int lastBuffValue = 0;
		int widthIndex = 0;
		int lastDetectMin = 0;
		int lastDetectMax = 0;
		int firstFindFlag = 0;
		int lastYDetect = 0;
		
		// sideFlag 0 keeps the left part of the image, anything else keeps the right part
		if(sideFlag == 0) {
			for(int k=0; k<ydim; k++) {
				// Example with xdim 640: sideFlag 0 blanks columns 340 to 639 and any other value
				// blanks columns 0 to 339, so the split sits 20 columns right of centre.
				for(int l=xdim/2+20; l<xdim; l++) {
					biNew.setRGB(l,k,0x000000);
				}
			}
		}
		else {
			for(int k=0; k<ydim; k++) {
				for(int l=0; l<xdim/2+20; l++) {
					biNew.setRGB(l,k,0x000000);
				}
			}
		}
		
		FileInfo fNew = new FileInfo();
		fNew.fileType = 101;
	    fNew.width = xdim;
	    fNew.height = ydim;
		try{
			// Saves the half-blanked image as calLineTemp.png; since biNew is bi1, this shows
			// exactly what the scan below reads.
			File f2 = new File("calLineTemp.png");
			ImageIO.write(bi1, "png", f2);
		}catch(IOException e){
			System.out.println("Error Writing File");
		}
		
		// The scan covers the full width; the blanked side is excluded only through its zeroed
		// pixel values.
		int xstart = 0;
		int xlim = xdim;
		
		for(int j=0; j<ydim; j++) {
			
			int firstPointX = 0;
			int lastPointX = 0;
			int flag = 0;
			int distance = 0;
			
			for(int i=xstart; i<xlim; i++) {
				
				rgb = biNew.getRGB(i,j);
				
				alpha = (rgb>>24) & 0xFF;
				red = (rgb>>16) & 0xFF;
				green = (rgb>>8) & 0xFF;
				blue = (rgb) & 0xFF;
				
				if( widthIndex-j*xdim > 10 && widthIndex-j*xdim < xdim-10) {
				
					int tempBuffValue = (int) (Math.sqrt(red*red)/Math.sqrt(1));
					
					gradient = Math.abs(tempBuffValue - lastBuffValue);
					lastBuffValue = tempBuffValue;
					if(gradient > threshold && flag==0) {
						
						int tempXIndex = widthIndex - j*xdim;
						
						if(firstFindFlag == 0) {
							firstPointX = widthIndex;
							lastYDetect = j;
							flag = 1;
						}
						else {
							if( (Math.abs(tempXIndex - lastDetectMin) <= 60) && (Math.abs(j-lastYDetect) <= 30) )  {
									firstPointX = widthIndex;
									flag = 1;
							}
						}
						
					}
					
					
					if(gradient > threshold && flag==1 && (widthIndex-firstPointX) > 2) {
						lastPointX = widthIndex;
						flag = 2;
					}
					
				}
				
				widthIndex++;
			}
			
			if(flag == 2) {
				distance = lastPointX - firstPointX;
				
				if(distance<100) {
					if(firstFindFlag == 0) {
						classifyImgData[firstPointX] = -1;
						classifyImgData[lastPointX] = -1;
						lastDetectMin = firstPointX - j*xdim;
						lastDetectMax = lastPointX - j*xdim;
						lastYDetect = j;
						firstFindFlag = 1;
						numDetects++;
						
					}
					else {
						int imgCordFirstX = firstPointX - j*xdim;
						int imgCordLastX = lastPointX - j*xdim;
						
						if( Math.abs(imgCordFirstX - lastDetectMin) <= 30 && Math.abs(imgCordLastX - lastDetectMax) <=30) {
							classifyImgData[firstPointX] = -1;
							classifyImgData[lastPointX] = -1;
							lastDetectMin = firstPointX - j*xdim;
							lastDetectMax = lastPointX - j*xdim;
							lastYDetect = j;
							numDetects++;
							
						}
					}
									
				}
							
			}
			
		}
		
		System.out.println(numDetects);
		
		if(badCount > 5) {
			byte[] emptyImgData = new byte[100];
			System.out.println("No line found");
			return emptyImgData;
		}
		
		if(numDetects != 0) {
			
			Point2f firstDetect = new Point2f();
			
			for(int m=0; m<classifyImgData.length; m++) {
				if(classifyImgData[m] != 0) {
					
					int remain = m;
					int tempX = 0;
					int countY = 0;
									
					if(remain < xdim) tempX = m;
					else {
						while(remain > xdim) {
							countY++;
							remain -= xdim;
						}
						tempX = remain;
					}
									
					firstDetect = new Point2f(tempX, countY);
					m = classifyImgData.length;
				}
			}
			
			Point2f[] viewDetectTemp = new Point2f[1];
			viewDetectTemp[0] = firstDetect;
			flagTemp = detectView(viewDetectTemp, xdim);	
		}
		
		int detectLimit = 0;
		
		// The view 0 limit is 80 here, stricter than the 40 used by classifyLineFromEdgeImage.
		if(flagTemp==0) detectLimit = 80;
		else if(flagTemp==1) detectLimit = 100;
		else if(flagTemp==2) detectLimit = 100;
		
		if(numDetects < detectLimit){
			badCount++;
			// edgeImgData is the caller's array and keeps these blanked blocks after return.
			for(int k=0; k<classifyImgData.length; k++) {
				
					if(classifyImgData[k] != 0) {

						
			// Changes edgeImgData to look for more lines by blacking out vicinity around a -1 value in classifyImgData
						for(int l=0;l<10;l++) {
							for(int p=0; p<10; p++) {
								if(k+p*xdim+l < edgeImgData.length) edgeImgData[k+p*xdim+l] = 0;
							}
						}
						
					}
				if(classifyImgData[k]==255) edgeImgData[k] = 0;
			}
			// Run again if too few detections were found for this camera view
			tempBytes = classifyLineForCalibration(edgeImgData, fInfo, threshold, badCount, sideFlag);
			flag1 = 1;
		}
		
		if(flag1==1) return tempBytes;
		else return classifyImgData;
	}	
	
	/**
	 * Replaces each pixel's red with the integer mean of its 3 by 3 red neighbourhood and writes
	 * it back into bi as pure red with green, blue and alpha 0. Coordinates are clamped at the
	 * borders, so edge pixels reuse their nearest neighbours. For images wider than 1000 pixels
	 * any mean under 200 is forced to 0. The sort does not change the sum, and the result is also
	 * written to testMedian.png.
	 */
	public static BufferedImage meanFilter(BufferedImage bi, FileInfo fInfo) {
		
		int rgb = 0;
		int alpha = 0;
		int red = 0;
		int green = 0;
		int blue = 0;
		int gray = 0;
		
		int xdim = fInfo.width;
		int ydim = fInfo.height;
		
		int outAlpha = 0;
		int outRed = 0;
		int outGreen = 0;
		int outBlue = 0;

		int w =  xdim; 
		int h =  ydim; 
	 
		int[] imgIntData = null;
		// The pixel data is indexed row-major with width xdim, so fInfo must describe bi's real
		// size.
		imgIntData = ImageProcessor.getDataInts(bi);
		int[] medFilterData = new int[imgIntData.length];
		for(int yy = 0; yy < ydim; yy++){
			for(int xx = 0; xx < xdim; xx++){
				int[] tempXval = new int[9];
				int tempYval = 0;
				int indexX = 0;
				int indexY = 0;
				int valIndex = 0;
				for(int i = -1; i < 2; i++){     
					for(int j = -1; j < 2; j++){
						if(xx+i < 0) indexX = 0;
						else if(xx+i > w-1) indexX = w-1;
						else indexX = xx+i;
						
						if(yy+j < 0) indexY = 0;
						else if(yy+j > h-1) indexY = h-1;
						else indexY = yy+j;
						
						rgb = imgIntData[indexY*xdim+indexX]; 
						red = (rgb>>16) & 0xFF;
						tempXval[valIndex] = red;
						valIndex++;
					}// end loop j 
				}// end loop i     
				
				Arrays.sort(tempXval);
				int sum = 0;
				for(int j = 0; j < tempXval.length; j++){
					sum += tempXval[j];
				}
				// Example: nine reds summing to 1800 give 200 and are kept; a sum of 1790 gives
				// 198, which becomes 0 when xdim is above 1000.
				outRed = sum/9;
				if(xdim>1000 && outRed<200) outRed = 0;
				rgb = outAlpha<<24 | outRed<<16 | outGreen<<8 | outBlue;
				bi.setRGB(xx,yy,rgb);
			}// end loop xx 
		}// end loop yy
		
		try{
			File f1 = new File("testMedian.png");
			ImageIO.write(bi, "png", f1);
		}catch(IOException e){
			System.out.println("Error Writing File");
		}
		
		return bi;		
	}	
	
	/**
	 * Removes isolated specks in place. A pixel is set to 0 in every channel when fewer than 4 of
	 * the 9 red values in its clamped 3 by 3 neighbourhood, itself included, exceed 10; otherwise
	 * it is left untouched. It saves to the same testMedian.png name as meanFilter, so whichever
	 * runs later overwrites the file.
	 */
	public static BufferedImage pointFilter(BufferedImage bi, FileInfo fInfo) {
		
		int rgb = 0;
		int alpha = 0;
		int red = 0;
		int green = 0;
		int blue = 0;
		int gray = 0;
		
		int xdim = fInfo.width;
		int ydim = fInfo.height;
		
		int outAlpha = 0;
		int outRed = 0;
		int outGreen = 0;
		int outBlue = 0;

		int w =  xdim; 
		int h =  ydim; 
	 
		int[] imgIntData = null;
		imgIntData = ImageProcessor.getDataInts(bi);
		int[] medFilterData = new int[imgIntData.length];
		for(int yy = 0; yy < ydim; yy++){
			for(int xx = 0; xx < xdim; xx++){
				int[] tempXval = new int[9];
				int tempYval = 0;
				int indexX = 0;
				int indexY = 0;
				int valIndex = 0;
				
				for(int i = -1; i < 2; i++){     
					for(int j = -1; j < 2; j++){
						if(xx+i < 0) indexX = 0;
						else if(xx+i > w-1) indexX = w-1;
						else indexX = xx+i;
						
						if(yy+j < 0) indexY = 0;
						else if(yy+j > h-1) indexY = h-1;
						else indexY = yy+j;
						
						rgb = imgIntData[indexY*xdim+indexX]; 
						red = (rgb>>16) & 0xFF;
						tempXval[valIndex] = red;
						valIndex++;
					}// end loop j 
				}// end loop i     
				
				Arrays.sort(tempXval);
				
				int value = 0;
				int count = 0;
				
				for(int j = 0; j < tempXval.length; j++){
					value = tempXval[j];
					if(value>10) count++;
				}
				
				// Example: a bright pixel with two bright neighbours counts 3 and is cleared; with
				// three bright neighbours it counts 4 and stays.
				if(count<4) {
					outRed = 0;
					rgb = outAlpha<<24 | outRed<<16 | outGreen<<8 | outBlue;
					bi.setRGB(xx,yy,rgb);
				}
			}// end loop xx 
		}// end loop yy
		
		try{
			File f1 = new File("testMedian.png");
			ImageIO.write(bi, "png", f1);
		}catch(IOException e){
			System.out.println("Error Writing File");
		}
		
		return bi;		
	}	
	
	/**
	 * Peels lines off the edge image one at a time until two lines of more than 70 points are kept
	 * or no red pixel remains. Each pass seeds from the first red pixel and follows it with
	 * findMoreDetections. It keeps the line stored at index 1 of that result if it is long enough,
	 * then blacks out a box around every point of that line so the next pass starts elsewhere.
	 */
	public static LineExtractions extractAllLines(byte[] edgeImgData, FileInfo fInfo) {
		
		LineExtractions lines = new LineExtractions();
		int xdim = fInfo.width;
		int ydim = fInfo.height;
		
		FileInfo fi = new FileInfo();
		fi.fileType = 101;
		fi.width = xdim;
		fi.height = ydim;
		
		BufferedImage bi = MakeBufferedImage.byteArrayToBufferedImage(edgeImgData, fi);
		int	lengthThreshold=70;
		int linesFound= 0;
		
		
		while(linesFound<2){
		
			// Pixel data is fetched again each pass so the previous pass's blackouts are seen.
			int[] imgIntData= ImageProcessor.getDataInts(bi);
			
			Point2f firstDetect = findFirstDetection(imgIntData, xdim, ydim);
			
			// An infinite x is findFirstDetection's no-pixel-left signal; the loop then stops,
			// possibly with fewer than two lines.
			if(Float.isInfinite(firstDetect.x) )break;
			
			
			LineExtractions tempLines = findMoreDetections(imgIntData, firstDetect, xdim, ydim);
			Point2f[] lineDetect = tempLines.getLine(1);
			
			
			// Lines of 70 points or fewer are not kept but are still blacked out below.
			if(lineDetect.length > lengthThreshold){
				// Only the first kept line is written, as a data_xy matrix of x, y rows in
				// out2DLineLeft.m; a write failure terminates the whole process with status -1.
				if(linesFound==0){
					try
					{
						String file = "out2DLineLeft.m";
						FileOutputStream fout = new FileOutputStream (file);
						new PrintStream(fout).println ("data_xy=[\n");
					
						for( int i=0; i<lineDetect.length;i++)
						{
							new PrintStream(fout).println (lineDetect[i].x + ", " + lineDetect[i].y);
						}
						new PrintStream(fout).println ("];");
						
						fout.close();
					}
				
					catch (IOException e){
						System.err.println ("Unable to write to file");
						System.exit(-1);
					}
				
				}
				
					lines.addLine(lineDetect);
					linesFound++;
			}
			
			for(int i=0; i<lineDetect.length; i++){
				int y = (int)lineDetect[i].y;
				int x = (int)lineDetect[i].x;
				
				// Each point clears a box from 15 columns left to 14 right and 5 rows up to 5
				// down, clipped to the image.
				for(int j=-15;j<15;j++){
					for(int k=-5;k<6;k++){
						int xP=x+j;
						int yP=y+k;
						
						if(xP>=0 && xP<xdim && yP>=0 && yP<ydim)
							bi.setRGB(xP,yP,0x000000);
					}
				}
			}
			// The seed pixel is always cleared, so every pass removes at least one red pixel, even
			// when the followed line is empty, and the loop cannot stall on the same seed.
			bi.setRGB((int)firstDetect.x, (int)firstDetect.y, 0x000000);
		}
		return lines;
	}
 
	/**
	 * Returns the first pixel with non-zero red in row-major order as (column, row), or a point
	 * with both coordinates positive infinity when there is none; callers test x for infinity.
	 */
	public static Point2f findFirstDetection(int[] imgIntData, int xdim, int ydim){
		
		int rgb= 0;
		int red= 0;
		
		for(int i=0; i< ydim;i++){
			int firstXFind= 0;
			
			for(int j=0; j<xdim; j++){
				
				rgb = imgIntData[i*xdim+j];
				red = (rgb>>16) & 0xFF;				
				
				if(red > 0){
					Point2f firstPos= new Point2f(j,i);
					return firstPos;
				}
			}
		}
		
		Point2f nullPoint= new Point2f(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY);
		
		return nullPoint;
	}
	
	/**
	 * Follows two parallel edges over the whole image, starting from row 0 rather than the seed
	 * row, with at most one left and one right point per row. A left point is the first red pixel
	 * within 20 columns of the last accepted left x. A right point is a later red pixel within
	 * xdistanceMax of the last accepted right x and more than xapart columns past the left one.
	 * Tracked x values move only when a row yields a full pair, and the result holds the left
	 * list, then the right one.
	 */
	public static LineExtractions findMoreDetections (int[] imgIntData, Point2f firstDetect, int xdim, int ydim){
	
		LineExtractions lines = new LineExtractions();
		// at most one detection per row
		Point2f leftLine[]= new Point2f[Math.max(1000, ydim)];
		Point2f rightLine[]= new Point2f[Math.max(1000, ydim)];
		int rgb= 0;
		int red= 0;
		// Starting references: the left edge at the seed column and the right edge 5 columns to
		// its right.
		int lastFirstX= (int)firstDetect.x;
		int lastSecondX= (int)firstDetect.x+5;
		int lastY= (int)firstDetect.y;
		
		// The right edge may drift 20 columns per accepted row, or 40 on images wider than 1000
		// pixels; xapart is 2 either way.
		int xdistanceMax=20;
		if(xdim>1000) xdistanceMax = xdistanceMax*2;
		
		int xapart=2;
		if(xdim>1000) xapart=2;
		
		int numDetects=0;
		
		for(int i = 0; i < ydim; i++ ){
			int firstX= 0;
			int secondX=0;
			int findFlag= 0;
			
			for( int j=0; j< xdim; j++){
				rgb= imgIntData[i*xdim+j];
				red= (rgb>>16)&0xFF;
				
				// Example: with references 100 and 105, red pixels at 98, 99 and 104 give left 98,
				// skip 99 (only 1 column past 98) and take 104 as right; the next row then tracks
				// 98 and 104.
				if(red > 0 && findFlag== 0 && Math.abs(j-lastFirstX) < 20){
					firstX= j;
					findFlag= 1;
				}
				else if(red > 0 && findFlag== 1 && Math.abs(j-lastSecondX) < xdistanceMax && Math.abs(j-firstX) > xapart ){
					secondX= j;
					lastFirstX= firstX;
					lastSecondX= secondX;
					findFlag= 2;
					leftLine[numDetects]=new Point2f(firstX, i);
					rightLine[numDetects]=new Point2f(secondX, i);
					numDetects++;	
					
				}
			}
		}
		
		// Copies the filled prefix into exact-length arrays so no null entries are returned.
		Point2f[] newLeftLine= new Point2f[numDetects];
		Point2f[] newRightLine= new Point2f[numDetects];
		
		for( int k= 0; k< numDetects; k++ ){
	
			newLeftLine[k] = leftLine[k];
			newRightLine[k] = rightLine[k];		
		}
		lines.addLine(newLeftLine);
		lines.addLine(newRightLine);
		
		return lines;
	}
	
	//detects which view image was taken in by looking at the x position of the first detected point
	public static int detectView(Point2f[] midPoints, int xdim){
		
		int flag= 0;
		int numPoints= midPoints.length;
		int xDetect= (int)midPoints[0].x;
		System.out.println("xDetect = "+xDetect);
		
		// Only the first point's x is used: with xdim 1600, x below 533 gives 0, above 1066 gives
		// 1, and anything in between gives 2.
		if(xDetect<xdim/3) flag=0;
		else if(xDetect>xdim*2/3) flag=1;
		else flag=2;
		
		return flag;
	}
	
	/**
	 * Collects, for each row, the first pixel whose brightness sqrt(r²+g²+b²)/sqrt(3) exceeds 128,
	 * so points come out one per row in increasing row order. Pure red 255 scores about 147 and
	 * passes; pure red 200 scores about 115 and does not.
	 */
	public static Point2f[] extractLeftLine(byte[] lineImage, FileInfo fInfo) {
		
		FileInfo fi = new FileInfo();
		fi.fileType = 101;
		fi.width = fInfo.width;
		fi.height = fInfo.height;

		int xdim = fi.width;
		int ydim = fi.height;

		BufferedImage bi = MakeBufferedImage.byteArrayToBufferedImage(
				lineImage, fi);
		byte[] newData = new byte[xdim * ydim];

		int rgb = 0;
		int alpha = 0;
		int red = 0;
		int green = 0;
		int blue = 0;
		int gray = 0;

		int count = 0;

		int[][] linePoints = new int[xdim][2];
		for (int j = 0; j < ydim; j++) {
			for (int i = 0; i < xdim; i++) {
				rgb = bi.getRGB(i, j);

				alpha = (rgb >> 24) & 0xFF;
				red = (rgb >> 16) & 0xFF;
				green = (rgb >> 8) & 0xFF;
				blue = (rgb) & 0xFF;

				int tempBuffValue = (int) (Math.sqrt(red * red + green * green
						+ blue * blue) / Math.sqrt(3));

				if (tempBuffValue > 128){			
					linePoints[count][0] = i;
					linePoints[count][1] = j;
					count++;
					// The break stops at the first hit, so each row contributes at most one point.
					break;
				}
			}
		}
		Point2f[] leftLine = new Point2f[count];
		for (int k=0; k<count; k++){
			Point2f tempPoint = new Point2f(linePoints[k][0], linePoints[k][1]);
			leftLine[k] = tempPoint;
		}

		return leftLine;
	}
	
	/**
	 * Like extractLeftLine, but records the second pixel in each row that passes the brightness
	 * test; the first one only sets flag. The very next bright pixel counts even when adjacent to
	 * the first, so a line thicker than one pixel yields its own second column.
	 */
	public static Point2f[] extractRightLine(byte[] lineImage, FileInfo fInfo) {
		
		FileInfo fi = new FileInfo();
		fi.fileType = 101;
		fi.width = fInfo.width;
		fi.height = fInfo.height;

		int xdim = fi.width;
		int ydim = fi.height;

		BufferedImage bi = MakeBufferedImage.byteArrayToBufferedImage(
				lineImage, fi);
		byte[] newData = new byte[xdim * ydim];

		int rgb = 0;
		int alpha = 0;
		int red = 0;
		int green = 0;
		int blue = 0;
		int gray = 0;

		int count = 0;

		int[][] linePoints = new int[xdim][2];
		for (int j = 0; j < ydim; j++) {
			int flag =0;
			for (int i = 0; i < xdim; i++) {
				rgb = bi.getRGB(i, j);

				alpha = (rgb >> 24) & 0xFF;
				red = (rgb >> 16) & 0xFF;
				green = (rgb >> 8) & 0xFF;
				blue = (rgb) & 0xFF;

				int tempBuffValue = (int) (Math.sqrt(red * red + green * green
						+ blue * blue) / Math.sqrt(3));

				if (tempBuffValue > 128 && flag==1){			
					linePoints[count][0] = i;
					linePoints[count][1] = j;
					count++;
					break;
				}
				else if (tempBuffValue > 128)
					flag = 1;
			}
		}
		
		Point2f[] rightLine = new Point2f[count];
		for (int k=0; k<count; k++){
			Point2f tempPoint = new Point2f(linePoints[k][0], linePoints[k][1]);
			rightLine[k] = tempPoint;
		}

		return rightLine;
	}
	
	/**
	 * Produces one point for every row from the first input row to the last: input points on the
	 * next row are copied, and missing rows get an estimated x. A missing row averages the
	 * previous output x with the input point after the pending one, or with the pending point
	 * itself when it is the last input; a missing final row keeps the pending point's x. Input
	 * must have strictly increasing y, and an empty array throws. Example: (10,0),(14,3),(20,4)
	 * becomes (10,0),(15,1),(17,2),(14,3),(20,4).
	 */
	public static Point2f[] fillLine(Point2f[] linePoints){
		
		int numPoints = linePoints.length;
		
		//Determine line length & first point (1st Y coord)
		int firstPointY = (int) linePoints[0].y;
		int lastPointY = (int) linePoints[numPoints-1].y;
		int totalLength = (lastPointY - firstPointY) + 1;
		//Create new line object
		Point2f[] filledLine = new Point2f[totalLength];
		
		int currentPointY = firstPointY;
		int currentPointX = 0;
		int newPointY = 0;
		int newPointX = 0;
		int flag = 0;
		int lPIndex = 0;
		
		for (int i=0; i < totalLength; i++){
			
			currentPointY = (int) linePoints[lPIndex].y;
			currentPointX = (int) linePoints[lPIndex].x;
			
			// After the first point is copied, each slot is compared with the previous output row.
			if (flag == 1){
				int lastYPos= (int) filledLine[i-1].y;
			
				if(currentPointY == lastYPos + 1) {
					newPointY = currentPointY;
					newPointX = currentPointX;
					lPIndex++;
				}
				else if ((i+1) == totalLength){
					newPointY = (int) filledLine[i-1].y + 1;
					newPointX = currentPointX;
				}
				else if((lPIndex + 1)>=numPoints){
					newPointY = (int) filledLine[i-1].y + 1;
					newPointX = (currentPointX + (int) filledLine[i-1].x)/2;
				}
				else{
					newPointY = (int) filledLine[i-1].y + 1;
					int nextPointX = (int) linePoints[lPIndex + 1].x;
					int prePointX = (int) filledLine[i-1].x;
					newPointX = (nextPointX + prePointX)/2;
				}	
			}	
			else{
				newPointY = currentPointY;
				newPointX = currentPointX;
				flag = 1;
				lPIndex++;
			}
			
			Point2f tempPoint = new Point2f(newPointX, newPointY);
			filledLine[i] = tempPoint;
		}
		
		
		return filledLine;
	}
	
	/**
	 * Averages left and right points pair by pair, truncating to whole pixels, then smooths them.
	 * When a midpoint's x differs by more than 18 from the previous accepted x, the previous x is
	 * kept with the new row; since the comparison uses accepted values, a sustained jump stays
	 * clamped. Unequal lengths only print a message and the shorter length is used; empty input
	 * gives an empty array.
	 */
	public static Point2f[] lineMidPoint(Point2f[] leftLine, Point2f[] rightLine){
		
		if(leftLine.length != rightLine.length) System.out.println("Error: Left & Right lines not equal length");
		int numPoints = Math.min(leftLine.length, rightLine.length);
		Point2f[] tempMidLine = new Point2f[numPoints];
		Point2f[] midLine = new Point2f[numPoints];
		
		//create line of points in between L & R lines
		for(int i=0; i<numPoints; i++){
			
			int tempY = (int) (leftLine[i].y + rightLine[i].y)/2;
			int tempX = (int) (leftLine[i].x + rightLine[i].x)/2;
		
			Point2f tempPoint = new Point2f(tempX, tempY);
			tempMidLine[i] = tempPoint;
		}
		
		int flag = 0;
		int tempX = 0;
		int preX = 0;
		//loop through just created line and adjust for outcasts
		for(int j=0; j<numPoints; j++){
			
			if(flag == 0){
				midLine[j] = tempMidLine[j];
				flag = 1;
			}
			else{
				tempX = (int) tempMidLine[j].x;
				preX = (int) midLine[j-1].x;
				
				// Example: previous x 300 and new x 325 differ by 25, so the point becomes (300,
				// y); a new x of 315 would be kept.
				if(Math.abs(tempX - preX) > 18){
					
					int tempY = (int) tempMidLine[j].y;
					Point2f newPoint = new Point2f(preX, tempY);
					midLine[j] = newPoint;
					
				}
				else midLine[j] = tempMidLine[j];
			}	
		}
		
		return midLine;
	}
	
	/**
	 * Translates points by a fixed offset chosen by view, using the same 0, 1, 2 codes that
	 * detectView returns, and truncates coordinates to whole pixels. View 0 adds 572 to x and
	 * subtracts 50 from y; view 1 subtracts 558 from x and 20 from y. View 2 returns the input
	 * array itself, so the caller's array and the result are the same object.
	 */
	public static Point2f[] shiftCoords(Point2f[] curvePoints, int view){
		
		int numPoints = curvePoints.length;
		Point2f[] shiftedPoints = new Point2f[numPoints];
		
		if(view==2) shiftedPoints = curvePoints;
		else if (view==0) {
			for(int i=0; i<numPoints; i++) {	
						
				int tempX = (int) curvePoints[i].x;
				int tempY = (int) curvePoints[i].y;
			
				tempX += 572;
				tempY -= 50;
		
				Point2f temp2f = new Point2f(tempX,tempY);
				shiftedPoints[i] = temp2f;
			}
		}
		
		else if (view==1){
			for(int i=0; i<numPoints; i++) {	
						
				int tempX = (int) curvePoints[i].x;
				int tempY = (int) curvePoints[i].y;
			
				tempX -= 558;
				tempY -= 20;
		
				Point2f temp2f = new Point2f(tempX,tempY);
				shiftedPoints[i] = temp2f;
			}
		}
		
		return shiftedPoints;
	}
	
	/**
	 * Smooths a point list into a degree-10 Bezier curve with as many samples as input points. Its
	 * 11 control points are the first point, the points at each tenth of the list and the last
	 * point, and the factors 1, 10, 45, 120, 210, 252 are the degree-10 binomial coefficients. An
	 * empty array throws.
	 */
	public static Point2f[] bezierPoints(Point2f[] linePoints){
		
		int numPoints = linePoints.length;
		// t runs from 0 up to (n-1)/n and never reaches 1, so the last sample approaches but does
		// not land on the last point. Example with 50 points: control indices 0, 5, 10 up to 45
		// and 49, and t steps by 0.02 up to 0.98.
		float stepSize = (1f/numPoints);
		int mid1Index = (int) (numPoints*0.1);
		int mid2Index = (int) (numPoints*0.2);
		int mid3Index = (int) (numPoints*0.3);
		int mid4Index = (int) (numPoints*0.4);
		int mid5Index = (int) (numPoints*0.5);
		int mid6Index = (int) (numPoints*0.6);
		int mid7Index = (int) (numPoints*0.7);
		int mid8Index = (int) (numPoints*0.8);
		int mid9Index = (int) (numPoints*0.9);
		
		Point2f[] curvePoints = new Point2f[numPoints];
			
			//LinePoints as control points
			Point2f P0 = linePoints[0];
			Point2f P1 = linePoints[mid1Index];
			Point2f P2 = linePoints[mid2Index];
			Point2f P3 = linePoints[mid3Index];
			Point2f P4 = linePoints[mid4Index];
			Point2f P5 = linePoints[mid5Index];
			Point2f P6 = linePoints[mid6Index];
			Point2f P7 = linePoints[mid7Index];
			Point2f P8 = linePoints[mid8Index];
			Point2f P9 = linePoints[mid9Index];
			Point2f P10 = linePoints[(numPoints-1)];
			
			float t=0;
			for(int i=0; i<numPoints; i++){
				
				t = i*stepSize;
				
				float temp0X = (P0.x*(1-t)*(1-t)*(1-t)*(1-t)*(1-t)*(1-t)*(1-t)*(1-t)*(1-t)*(1-t));
				float temp1X = 10*P1.x*t*(1-t)*(1-t)*(1-t)*(1-t)*(1-t)*(1-t)*(1-t)*(1-t)*(1-t);
				float temp2X = 45*P2.x*t*t*(1-t)*(1-t)*(1-t)*(1-t)*(1-t)*(1-t)*(1-t)*(1-t);
				float temp3X = 120*P3.x*t*t*t*(1-t)*(1-t)*(1-t)*(1-t)*(1-t)*(1-t)*(1-t);
				float temp4X = 210*P4.x*t*t*t*t*(1-t)*(1-t)*(1-t)*(1-t)*(1-t)*(1-t);
				float temp5X = 252*P5.x*t*t*t*t*t*(1-t)*(1-t)*(1-t)*(1-t)*(1-t);
				float temp6X = 210*P6.x*t*t*t*t*t*t*(1-t)*(1-t)*(1-t)*(1-t);
				float temp7X = 120*P7.x*t*t*t*t*t*t*t*(1-t)*(1-t)*(1-t);
				float temp8X = 45*P8.x*t*t*t*t*t*t*t*t*(1-t)*(1-t);
				float temp9X = 10*P9.x*t*t*t*t*t*t*t*t*t*(1-t);
				float temp10X = P10.x*t*t*t*t*t*t*t*t*t*t;
			
				float temp0Y = (P0.y*(1-t)*(1-t)*(1-t)*(1-t)*(1-t)*(1-t)*(1-t)*(1-t)*(1-t)*(1-t));
				float temp1Y = 10*P1.y*t*(1-t)*(1-t)*(1-t)*(1-t)*(1-t)*(1-t)*(1-t)*(1-t)*(1-t);
				float temp2Y = 45*P2.y*t*t*(1-t)*(1-t)*(1-t)*(1-t)*(1-t)*(1-t)*(1-t)*(1-t);
				float temp3Y = 120*P3.y*t*t*t*(1-t)*(1-t)*(1-t)*(1-t)*(1-t)*(1-t)*(1-t);
				float temp4Y = 210*P4.y*t*t*t*t*(1-t)*(1-t)*(1-t)*(1-t)*(1-t)*(1-t);
				float temp5Y = 252*P5.y*t*t*t*t*t*(1-t)*(1-t)*(1-t)*(1-t)*(1-t);
				float temp6Y = 210*P6.y*t*t*t*t*t*t*(1-t)*(1-t)*(1-t)*(1-t);
				float temp7Y = 120*P7.y*t*t*t*t*t*t*t*(1-t)*(1-t)*(1-t);
				float temp8Y = 45*P8.y*t*t*t*t*t*t*t*t*(1-t)*(1-t);
				float temp9Y = 10*P9.y*t*t*t*t*t*t*t*t*t*(1-t);
				float temp10Y = P10.y*t*t*t*t*t*t*t*t*t*t;
		
				// Each coordinate is truncated toward zero before being stored as a float, so
				// curve points fall on whole pixels.
				float Bx = (int)(temp0X + temp1X + temp2X + temp3X + temp4X + temp5X + temp6X +temp7X + temp8X + temp9X + temp10X);
				float By = (int)(temp0Y + temp1Y + temp2Y + temp3Y + temp4Y + temp5Y + temp6Y +temp7Y + temp8Y + temp9Y + temp10Y);
				Point2f temp2f = new Point2f(Bx, By);
				curvePoints[i] = temp2f;
			}
		return curvePoints;
	}
	
}
