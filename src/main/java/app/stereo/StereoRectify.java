/*
 * Calibrates a stereo camera pair from the results of two single-camera calibrations, and
 * rectifies image pairs with the calibration. calibStereoInit takes the median of per-image pose
 * differences as a starting relative pose. goCalibStereo then refines both cameras' intrinsics,
 * that relative pose and the left per-image poses by repeated least-squares steps. Those steps are
 * built from project_points2 and composeMotion, and on the normal path the results are written
 * back into the Camera objects. rectifyImages unpacks Image pixels into ImageData, builds
 * rectifying rotations, a shared focal length and new principal points through get_new_center,
 * then resamples each image through cal_pixel_val. main reads calibration variables from a stream,
 * fills two Camera objects and runs the stereo calibration.
 */
package app.stereo;

import app.ImageProcessor;
import app.JMiner;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;

import javax.vecmath.Matrix3d;
import javax.vecmath.Point2d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import loaders.FileInfo;
import loaders.MatrixStream;

import math.Matrix;

import video1394.MakeBufferedImage;

/**
 * Every method except the two rectifyImages overloads and their private helpers is static, so the
 * calibration path needs no instance.
 */
public class StereoRectify {

	JMiner jminer;
	
	public StereoRectify(JMiner jminer) {
		super();
		this.jminer = jminer;
	}
	
	/**
	 * Runs goCalibStereo with a fixed mask. The flag values are bits 1, 2, 4, 8 and 16, and
	 * EST_ALPHA is 0, so the mask is 1+2+4+8+16 = 31. This estimates focal length with separate x
	 * and y, principal point and distortion, but never skew.
	 */
	public static void stereoCamerasCalib (Camera cameraLeft, Camera cameraRight) {
		
		final int EST_ASPECT_RATIO = 1;   //= bitand(est_aspect_ratio,1);
		final int EST_FC = 2;             //= bitand(est_aspect_ratio,2)/2;
		final int CHECK_COND = 4;         //= bitand(est_aspect_ratio,4)/4;
		final int CENTER_OPTIM = 8;       //= bitand(est_aspect_ratio,8)/8; 
		final int EST_DIST = 16;           //= bitand(est_aspect_ratio,16)/16;
		final int EST_ALPHA = 0;          //= bitand(est_aspect_ratio,32)/32;
		
		// EST_ALPHA contributes nothing here, so bit 32 is clear and goCalibStereo decodes
		// EST_ALPHA as 0.
		int est_aspect_ratio = EST_ASPECT_RATIO | EST_FC | CHECK_COND | EST_DIST | EST_ALPHA | CENTER_OPTIM;
		
		goCalibStereo(cameraLeft, cameraRight, est_aspect_ratio);
	}

	
	/**
	 * takes results from individual calibrations of 2 cameras and outputs an initial guess for the stereo seperation of the 2 cameras.
	 * @param paramLeft the left camera with its per-image extrinsics
	 * @param paramRight the right camera with its per-image extrinsics
	 * @return the initial guess as {om, T}
	 */
	
	public static Matrix[] calibStereoInit (Camera paramLeft, Camera paramRight) {
		// The image count comes from the length of the left camera's active array, and every image
		// is used here whether it is active or not. The right camera must have at least as many
		// omkk and Tkk entries.
		int n_ima = paramLeft.features.active.length;
		
		Matrix[] om_ref_list = new Matrix[n_ima];
		Matrix[] T_ref_list = new Matrix[n_ima];
		Matrix[] R_ref_list = new Matrix[n_ima];
		
		// For image kk this computes R_ref = R_right * R_left transposed and T_ref = T_right -
		// R_ref * T_left. That is the motion taking left-camera coordinates to right-camera
		// coordinates as seen through that image's board.
		for (int kk = 0; kk < n_ima; kk ++) { 
			//R_k corresponds to frame kk in right
			Matrix R_ref = StereoCalibrateAlgorithms.rodrigues(paramLeft.features.omkk[kk])[0].transpose();
			R_ref = Matrix.multiply(StereoCalibrateAlgorithms.rodrigues(paramRight.features.omkk[kk])[0],R_ref);
			//T_k corresponds to frame kk in right
			T_ref_list[kk] = Matrix.sub(paramRight.features.Tkk[kk], Matrix.multiply(R_ref,paramLeft.features.Tkk[kk]));
			om_ref_list[kk]= StereoCalibrateAlgorithms.rodrigues(R_ref)[0];
		}
		

		//partially sort each component of om_ref and T_ref independently, to find the median
		for (int i = 0; i <= Math.floor(n_ima/2); i ++) {
			// Bubble passes from the end move the smallest remaining value of each component into
			// position i. Running i up to n_ima/2 therefore sorts the lower half plus the middle
			// slots, which is all the median needs. Each of the six components is swapped on its
			// own, so after sorting one entry can mix components from different images.
			for (int j = n_ima-1; j > i; j --) {
				//sort on first index of om_ref
				if (om_ref_list[j].data[0][0]<om_ref_list[j-1].data[0][0]) {
					double temp = om_ref_list[j].data[0][0];
					om_ref_list[j].data[0][0] = om_ref_list[j-1].data[0][0];
					om_ref_list[j-1].data[0][0] = temp;
				}
				//sort on second index of om_ref
				if (om_ref_list[j].data[1][0]<om_ref_list[j-1].data[1][0]) {
					double temp = om_ref_list[j].data[1][0];
					om_ref_list[j].data[1][0] = om_ref_list[j-1].data[1][0];
					om_ref_list[j-1].data[1][0] = temp;
				}
				//sort on third index of om_ref
				if (om_ref_list[j].data[2][0]<om_ref_list[j-1].data[2][0]) {
					double temp = om_ref_list[j].data[2][0];
					om_ref_list[j].data[2][0] = om_ref_list[j-1].data[2][0];
					om_ref_list[j-1].data[2][0] = temp;
				}
				//sort on first index of T_ref
				if (T_ref_list[j].data[0][0]<T_ref_list[j-1].data[0][0]) {
					double temp = T_ref_list[j].data[0][0];
					T_ref_list[j].data[0][0] = T_ref_list[j-1].data[0][0];
					T_ref_list[j-1].data[0][0] = temp;
				}
				//sort on second index of T_ref
				if (T_ref_list[j].data[1][0]<T_ref_list[j-1].data[1][0]) {
					double temp = T_ref_list[j].data[1][0];
					T_ref_list[j].data[1][0] = T_ref_list[j-1].data[1][0];
					T_ref_list[j-1].data[1][0] = temp;
				}
				//sort on third index of T_ref
				if (T_ref_list[j].data[2][0]<T_ref_list[j-1].data[2][0]) {
					double temp = T_ref_list[j].data[2][0];
					T_ref_list[j].data[2][0] = T_ref_list[j-1].data[2][0];
					T_ref_list[j-1].data[2][0] = temp;
				}
			}
		}
		
		// For an even count the median is the mean of the two middle entries, and for an odd count
		// it is the middle entry. With 6 images the middle indices are 3 and 2. With 5 images the
		// median is entry 2.
		Matrix om = new Matrix(3,1);
		Matrix T  = new Matrix(3,1);
		
		
		// n_ima/2 is already integer division, so this test is true exactly when n_ima is even.
		// For example, 6/2.0 = 3.0 equals 3, but 5/2.0 = 2.5 does not equal 2.
		if ((((double)(n_ima))/2.0) == Math.floor(n_ima/2)) {
			om.data[0][0] = (om_ref_list[(int)Math.floor(n_ima/2)].data[0][0]+om_ref_list[(int)Math.floor(n_ima/2)-1].data[0][0])/2.0;
			om.data[1][0] = (om_ref_list[(int)Math.floor(n_ima/2)].data[1][0]+om_ref_list[(int)Math.floor(n_ima/2)-1].data[1][0])/2.0;
			om.data[2][0] = (om_ref_list[(int)Math.floor(n_ima/2)].data[2][0]+om_ref_list[(int)Math.floor(n_ima/2)-1].data[2][0])/2.0;
			T.data[0][0]  = (T_ref_list[(int)Math.floor(n_ima/2)].data[0][0] +T_ref_list[(int)Math.floor(n_ima/2)-1].data[0][0] )/2.0;
			T.data[1][0]  = (T_ref_list[(int)Math.floor(n_ima/2)].data[1][0] +T_ref_list[(int)Math.floor(n_ima/2)-1].data[1][0] )/2.0;
			T.data[2][0]  = (T_ref_list[(int)Math.floor(n_ima/2)].data[2][0] +T_ref_list[(int)Math.floor(n_ima/2)-1].data[2][0] )/2.0;
		}
		else {
			// In the odd case the returned matrices are the list entries themselves, which hold
			// sorted values rather than any single image's pose.
			om = om_ref_list[(int)Math.floor(n_ima/2)];
			T = T_ref_list[(int)Math.floor(n_ima/2)];
		}
		
		System.out.println("Stereo Calibration initial guess:");
		System.out.println("om = ["+om.data[0][0]+", "+om.data[1][0]+", "+om.data[2][0]+"];");
		System.out.println("T = ["+T.data[0][0]+", "+T.data[1][0]+", "+T.data[2][0]+"];");
		
		Matrix toReturn[] = new Matrix[2];
		toReturn[0] = om;
		toReturn[1] = T;
		return toReturn;
	} //end calibStereoInit
	
	
	/**
	 * estimationParameters is a bit mask: 1 aspect ratio, 2 focal length, 4 condition check, 8
	 * principal point, 16 distortion, 32 skew. Each pass projects the board points of every active
	 * image into both cameras and stacks residuals and Jacobians over the chosen parameters. It
	 * then solves for an additive update and stops when the relative change of the stereo pose
	 * falls to 5e-6 or below, or after 100 passes.
	 */
	public static void goCalibStereo (Camera paramLeftOrig, Camera paramRightOrig, int estimationParameters) {
		// Residual limit in pixels. An image whose largest left or right reprojection error
		// reaches 50 is deactivated in both cameras for the rest of the run.
		final int threshold = 50;
		int n_ima = paramLeftOrig.features.pts2D.length;
		
		// The loop reads and updates only these copies. The original objects receive the results
		// through set after the loop finishes.
		Camera paramLeftCopy = Camera.copy(paramLeftOrig);
		Camera paramRightCopy = Camera.copy(paramRightOrig);
		
		/* set activation flags */
		int EST_ASPECT_RATIO = estimationParameters & 1;   //= bitand(est_aspect_ratio,1);
		// Each flag is shifted down to 0 or 1 so it can be used both as a switch and as a count in
		// the validParam sum.
		int EST_FC = (estimationParameters & 2)>>1;             //= bitand(est_aspect_ratio,2)/2;
		final int CHECK_COND = (estimationParameters & 4)>>2;         //= bitand(est_aspect_ratio,4)/4;
		int CENTER_OPTIM = (estimationParameters & 8)>>3;       //= bitand(est_aspect_ratio,8)/8;
		final int EST_DIST = (estimationParameters & 16)>>4;           //= bitand(est_aspect_ratio,16)/16;
		int EST_ALPHA = (estimationParameters & 32)>>5;          //= bitand(est_aspect_ratio,32)/32;
		
		// The two rules together mean EST_FC = 0 forces EST_ASPECT_RATIO to 1. They also mean
		// EST_ASPECT_RATIO = 0 forces EST_FC to 1, so focal length is estimated whenever x and y
		// are tied.
		if (EST_FC != 1) {
			EST_ASPECT_RATIO = 1;
		}
		if (EST_ASPECT_RATIO != 1) {
			EST_FC = 1;
		}
		
		
		/* --- Initialization --- */
		Matrix[] omAndT = calibStereoInit(paramLeftCopy, paramRightCopy);
		// om_left and T_left are the stereo pose that the loop refines, starting from the median
		// estimate.
		Matrix om_left = omAndT[0];
		Matrix T_left = omAndT[1];
		// om_right and T_right start as zeros and are not touched by the loop, so they are stored
		// and printed as zeros.
		Matrix om_right = Matrix.zeros(om_left.rows, om_left.columns);
		Matrix T_right = Matrix.zeros(T_left.rows, T_left.columns);

		/* --- Main optimization scheme --- */
		//tolerance parameter, changes on each iteration:
		int MaxIter = 100;
		double change = 1;
		int iter = 1;
		
		try {
			// The loop condition is checked before each pass, so at least one pass runs because
			// change starts at 1.
			while ((change > 0.000005)&&(iter<=MaxIter)) {
				
				System.out.print("Stereo Iteration: ");
				
			    ArrayList<Matrix> JArrayList = new ArrayList<Matrix>();
			    ArrayList<Matrix> eArrayList = new ArrayList<Matrix>();
			    
			    int totalNckk = 0;
			    
			    
			    //left and right grids have same number of 3D points:
				for (int kk = 0;kk<n_ima;kk++) {
					
					if (paramLeftCopy.features.active[kk]&&paramRightCopy.features.active[kk]) { //if cameras are active
						// Both cameras are assumed to observe the same board points, so the left
						// point count sets the size for both blocks of rows.
						int Nckk = paramLeftCopy.features.pts3D[kk].columns;
						
						// Rows 0 to 2N-1 hold the left x,y residuals per point and rows 2N to 4N-1
						// the right ones. Columns 0 to 9 are left intrinsics (fc 0-1, cc 2-3,
						// alpha 4, kc 5-9) and 10 to 19 are right intrinsics. Columns 20 to 25 are
						// the stereo pose, and 26+6kk to 31+6kk are the pose of image kk. With 6
						// images that gives 20+7*6 = 62 columns.
						Matrix Jkk = new Matrix(4*Nckk, 20+(1+n_ima)*6, 0);
						Matrix ekk = new Matrix(4*Nckk,1);
						
						//project the grid points into the left image
						Matrix[] xlMA = StereoCalibrateAlgorithms.project_points2(paramLeftCopy.features.pts3D[kk], paramLeftCopy.features.omkk[kk], paramLeftCopy.features.Tkk[kk], paramLeftCopy.focalDistance, paramLeftCopy.ccd_center, paramLeftCopy.radial_distortion_coeffs, paramLeftCopy.pixelSkewAngle);
						// project_points2 returns the projected points followed by derivatives
						// with respect to rotation, translation, focal length, centre, distortion
						// and skew, in that order.
						Matrix xl = xlMA[0];
						Matrix dxldomckk = xlMA[1];
						Matrix dxldTckk = xlMA[2];
						Matrix dxldfl = xlMA[3];
						Matrix dxldcl = xlMA[4];
						Matrix dxldkl = xlMA[5];
						Matrix dxldalphal = xlMA[6];
						
						// Residuals interleave x and y per point: observed minus projected, so
						// point i fills rows 2i and 2i+1.
						for (int i = 0; i<Nckk; i++) {
							ekk.data[i*2][0] = paramLeftCopy.features.pts2D[kk].data[0][i]-xl.data[0][i];
							ekk.data[i*2+1][0] = paramLeftCopy.features.pts2D[kk].data[1][i]-xl.data[1][i];
						}
		
						//derivatives of the left projection with respect to the pose of image kk
						for (int i = 0; i <2*Nckk; i ++) {
							// The left camera's rows depend on image kk's own pose columns only,
							// not on the stereo pose columns 20 to 25.
							for (int j = 0; j < 3; j++) {
								Jkk.data[i][6*kk+20+6+j]=dxldomckk.data[i][j]; //left camera, relative rotation
								Jkk.data[i][6*kk+20+9+j]=dxldTckk.data[i][j]; //left camera, relative translation
							}
						}
						
						for (int i = 0; i < 2*Nckk; i++) {
							Jkk.data[i][0] = dxldfl.data[i][0]; //fc_l
							Jkk.data[i][1] = dxldfl.data[i][1]; //fc_l
							Jkk.data[i][2] = dxldcl.data[i][0]; //cc_l
							Jkk.data[i][3] = dxldcl.data[i][1]; //cc_l
							Jkk.data[i][4] = dxldalphal.data[i][0]; //alpha_l
							Jkk.data[i][5] = dxldkl.data[i][0]; //kc_l
							Jkk.data[i][6] = dxldkl.data[i][1]; //kc_l
							Jkk.data[i][7] = dxldkl.data[i][2]; //kc_l
							Jkk.data[i][8] = dxldkl.data[i][3]; //kc_l
							Jkk.data[i][9] = dxldkl.data[i][4]; //kc_l
						}

						/* next step, convert from left camera reference frame to right camera reference frame */
						
						Matrix[] omrMA = composeMotion(paramLeftCopy.features.omkk[kk], paramLeftCopy.features.Tkk[kk], om_left, T_left);
						// composeMotion chains the board-to-left pose of image kk with the
						// left-to-right stereo pose. That gives the board-to-right pose and its
						// derivatives with respect to both input motions.
						Matrix omr = omrMA[0];
						Matrix Tr = omrMA[1];
						Matrix domrdomckk = omrMA[2];
						Matrix domrdTckk = omrMA[3];
						Matrix domrdom = omrMA[4];
						Matrix domrdT = omrMA[5];
						Matrix dTrdomckk = omrMA[6];
						Matrix dTrdTckk = omrMA[7];
						Matrix dTrdom = omrMA[8];
						Matrix dTrdT = omrMA[9];
					
						
						// The board points of the left camera are projected with the composed pose
						// and the right camera's intrinsics.
						Matrix[] xrMA = StereoCalibrateAlgorithms.project_points2(paramLeftCopy.features.pts3D[kk], omr, Tr, paramRightCopy.focalDistance, paramRightCopy.ccd_center, paramRightCopy.radial_distortion_coeffs, paramRightCopy.pixelSkewAngle);
						Matrix xr = xrMA[0];
						Matrix dxrdomr = xrMA[1];
						Matrix dxrdTr = xrMA[2];
						Matrix dxrdfr = xrMA[3];
						Matrix dxrdcr = xrMA[4];
						Matrix dxrdkr = xrMA[5];
						Matrix dxrdalphar = xrMA[6];
						
						
						// Right residuals start after the 2N left rows, using the same
						// interleaving.
						for (int i = 0; i < Nckk; i++) {
							ekk.data[2*Nckk+i*2][0] = paramRightCopy.features.pts2D[kk].data[0][i]-xr.data[0][i];
							ekk.data[2*Nckk+i*2+1][0] = paramRightCopy.features.pts2D[kk].data[1][i]-xr.data[1][i];
						}
						
						// Chain rule: derivatives of the right projection with respect to the
						// composed pose are mapped through composeMotion's derivatives onto the
						// stereo pose and onto the left pose of image kk.
						Matrix dxrdom = Matrix.add(Matrix.multiply(dxrdomr, domrdom), Matrix.multiply(dxrdTr, dTrdom));
						Matrix dxrdT = Matrix.add(Matrix.multiply(dxrdomr, domrdT), Matrix.multiply(dxrdTr, dTrdT));
						Matrix dxrdomckk = Matrix.add(Matrix.multiply(dxrdomr, domrdomckk), Matrix.multiply(dxrdTr,dTrdomckk));
						Matrix dxrdTckk = Matrix.add(Matrix.multiply(dxrdomr, domrdTckk), Matrix.multiply(dxrdTr, dTrdTckk));
						
						// Right rows fill the stereo pose columns, image kk's pose columns and the
						// right intrinsic columns 10 to 19. They leave the left intrinsic columns
						// at zero.
						for (int i = 0; i < 2*Nckk; i++) {
							Jkk.data[2*Nckk+i][20+0] = dxrdom.data[i][0]; //relative pose of second camera
							Jkk.data[2*Nckk+i][20+1] = dxrdom.data[i][1]; //relative pose of second camera
							Jkk.data[2*Nckk+i][20+2] = dxrdom.data[i][2]; //relative pose of second camera
							
							Jkk.data[2*Nckk+i][20+3] = dxrdT.data[i][0]; //relative pose of second camera
							Jkk.data[2*Nckk+i][20+4] = dxrdT.data[i][1]; //relative pose of second camera
							Jkk.data[2*Nckk+i][20+5] = dxrdT.data[i][2]; //relative pose of second camera
							
							Jkk.data[2*Nckk+i][20+6+6*kk+0] = dxrdomckk.data[i][0]; //rel rot of left camera
							Jkk.data[2*Nckk+i][20+6+6*kk+1] = dxrdomckk.data[i][1]; //rel rot of left camera
							Jkk.data[2*Nckk+i][20+6+6*kk+2] = dxrdomckk.data[i][2]; //rel rot of left camera
							
							Jkk.data[2*Nckk+i][20+6+6*kk+3] = dxrdTckk.data[i][0]; //rel trans of left camera
							Jkk.data[2*Nckk+i][20+6+6*kk+4] = dxrdTckk.data[i][1]; //rel trans of left camera
							Jkk.data[2*Nckk+i][20+6+6*kk+5] = dxrdTckk.data[i][2]; //rel trans of left camera
							
							
							Jkk.data[2*Nckk+i][10]=dxrdfr.data[i][0];
							Jkk.data[2*Nckk+i][11]=dxrdfr.data[i][1];
							
							Jkk.data[2*Nckk+i][12]=dxrdcr.data[i][0];
							Jkk.data[2*Nckk+i][13]=dxrdcr.data[i][1];
							
							Jkk.data[2*Nckk+i][14]=dxrdalphar.data[i][0];
							
							Jkk.data[2*Nckk+i][15]=dxrdkr.data[i][0];
							Jkk.data[2*Nckk+i][16]=dxrdkr.data[i][1];
							Jkk.data[2*Nckk+i][17]=dxrdkr.data[i][2];
							Jkk.data[2*Nckk+i][18]=dxrdkr.data[i][3];
							Jkk.data[2*Nckk+i][19]=dxrdkr.data[i][4];
						}
		
						// emax is the largest absolute residual over both cameras and both
						// coordinates of this image.
						double emax = 0;
						
						for (int i = 0; i < ekk.rows; i++) {
							if (Math.abs(ekk.data[i][0])>emax) {
								emax = Math.abs(ekk.data[i][0]);
							}
						}
						// Only accepted images contribute blocks, and totalNckk counts their
						// points so the stacked system has 4*totalNckk rows.
						if (emax<threshold) {
							//add to data matrix
							JArrayList.add(Jkk);
							eArrayList.add(ekk);
							totalNckk = totalNckk+Nckk;
						}
						else {
							// Deactivation happens during the pass, so the column selection built
							// below already leaves this image's pose out.
							System.out.println("Disable image["+kk+"], Reason: the left and right images are found inconsistent");
							paramLeftCopy.features.active[kk] = false;
							paramRightCopy.features.active[kk] = false;
						}
					} //end if active
				} //end for kk in n_ima
		  
				// Only the left flags are counted, which works because deactivation always clears
				// both cameras together.
				int totalActive = 0;
				for (int i = 0; i < paramLeftCopy.features.active.length; i++) {
					if (paramLeftCopy.features.active[i])
						totalActive++;
				}
				
				// With fewer than two active images, principal point and skew are dropped for this
				// pass and every later one, because the flags are overwritten.
				if (totalActive<2) {
				   CENTER_OPTIM=0;
				   EST_ALPHA = 0;
				   System.out.println("the principal point is NOT estimated");
				}
				
				if ((CENTER_OPTIM==1)&&(totalActive<5)) {
					System.out.println("WARNING: The principal point estimation may be unreliable (using less than 5 images for calibration)");
				}
				
				//number of estimated intrinsic parameters of both cameras
				int validParam = (EST_FC+EST_FC*EST_ASPECT_RATIO+CENTER_OPTIM*2+EST_ALPHA+4*EST_DIST)*2;
				
				//ind_Jac holds the columns of each Jkk that are used in J
				int[] ind_Jac = new int[validParam + 6+6*totalActive];
				
				// validParam counts intrinsic columns for both cameras. With mask 31:
				// (1+1+2+0+4)*2 = 16, and with 6 active images ind_Jac has 16+6+36 = 58 entries. i
				// walks the full Jkk column layout while index walks ind_Jac. For mask 31 the left
				// entries are 0,1,2,3,5,6,7,8: column 4 (skew) is skipped, and of the distortion
				// columns 5 to 9 only the first four are taken.
				int i = 0; //column in Jkk
				int index = 0; //position in ind_Jac
				if (EST_FC == 1) { //if first camera focal length is to be estimated
					ind_Jac[index] = i +0; 
					index++;
					i++;
				}
				else
				    i++;  //update counter
				
				if ((EST_FC==1)&&(EST_ASPECT_RATIO==1)) {
					ind_Jac[index]=i;
					index++;
					i++;
				}
				else
					i++;
				
				if (CENTER_OPTIM == 1) { //if first camera center is to be estimated again
					ind_Jac[index]=i;
					ind_Jac[index+1]=i+1;
					index+=2;
					i+=2;
				}
				else
				    i+=2; //update counter
				
				if (EST_ALPHA == 1) { //if skew angle is going to be estimated when computing jacobians
					ind_Jac[index]=i;  
					index++;
					i++;
				}
				else
				    i++;
				
				// Four distortion columns are selected but i advances by five, keeping i aligned
				// with the ten-column left block.
				if (EST_DIST==1) {
					for (int j = 0; j < 4; j++) {
						ind_Jac[index+j] = i+j;
					}
					index+=4;
					i+=5;
				}
				else
				   i+=5;
				
				//same intrinsic parameters for the right camera, 10 columns further
				for (int j = 0; j < (validParam/2); j++) {
					// The right camera's selection repeats the left one shifted by 10 columns.
					// With mask 31 that gives 10,11,12,13,15,16,17,18, and after it i is 20.
					ind_Jac[validParam/2+j] = ind_Jac[j]+10;
				}
				index+=validParam/2;
				i+=10;
					
				//relative pose of the right camera
				for(int j = 0; j < 6; j++) {
					// Stereo pose columns 20 to 25 are always estimated.
					ind_Jac[index+j]=i+j;
				}
				index+=6;
				i+=6;
				
				//poses of all active calibration images
				for (int kk = 0; kk < n_ima; kk++) {
					// Inactive images are skipped in ind_Jac but still advance i by 6, so each
					// active image keeps its column block 26+6kk.
					if (paramLeftCopy.features.active[kk]) { //if this calibration board is active
					    for(int j = 0; j < 6; j++) {
							ind_Jac[index+j]=i+j;
						}
					    index+=6;
					    i+=6;
						
					} else {
						i+=6;
				    }
				}
				
				/* now that the ind_Jac matrix is set up, we add the J matrices for all 
				 * of the left and right cameras set of grid locations and input them into a larger J matrix,
				 */
				Matrix J = new Matrix(4*totalNckk, ind_Jac.length);
				
				// Blocks are stacked in acceptance order. Each block keeps only the columns named
				// in ind_Jac, in ind_Jac order, which fixes the order of entries in param_update.
				int row = 0;

				for (int kk = 0; kk < JArrayList.size(); kk++) { //for each accepted observation
					Matrix temp = JArrayList.get(kk);
					for (int i1 = 0; i1 < temp.rows; i1++) { //for each row of the current matrix being incorporated
						for (int j = 0; j < ind_Jac.length; j++) {
							J.data[row+i1][j]=temp.data[i1][ind_Jac[j]];
						}
					}
					row +=temp.rows; //add on the total number of rows that will be added in the temp matrix
				}
			
				//so now we have the J matrix, next we put the e matrices together into one.
				Matrix e = new Matrix(4*totalNckk,1);
				// e is stacked in the same order as J so each residual row matches its Jacobian
				// row.
				row = 0;
				
				for (int kk = 0; kk < eArrayList.size(); kk++) {
					Matrix temp = eArrayList.get(kk);
					for (int i1 = 0; i1 < temp.rows; i1++) {
						e.data[row+i1][0] = temp.data[i1][0]; //e has a single column
					}
					row+=temp.rows;
				}
				
				// J2 comes from multiply_MtM and is inverted. param_update is then the inverse
				// times J through multiply_M1M2t, times e: a normal-equation step whose length
				// equals the number of ind_Jac columns.
				Matrix J2 = J.multiply_MtM();
				Matrix J2_inv = J2.invert();
				
				Matrix param_update = Matrix.multiply(Matrix.multiply_M1M2t(J2_inv, J), e);
				
				// index1 reads param_update in exactly the order ind_Jac was built: left
				// intrinsics, right intrinsics, stereo pose, then each active image's pose. Any
				// change to one order must be mirrored in the other.
				int index1 = 0;
				
				
				// Focal length x and y are read from successive entries, and y only when it is
				// estimated separately.
				if (EST_FC==1) {
					//update left camera focal length
					paramLeftCopy.focalDistance.x = paramLeftCopy.focalDistance.x+param_update.data[index1][0];
					index1++;
				}
				
				if ((EST_FC == 1)&&(EST_ASPECT_RATIO==1)) {
					paramLeftCopy.focalDistance.y = paramLeftCopy.focalDistance.y+param_update.data[index1][0];
					index1++;
				}
				
				if (CENTER_OPTIM == 1) {
					//update left camera center position
					paramLeftCopy.ccd_center.x = paramLeftCopy.ccd_center.x+param_update.data[index1][0];
					paramLeftCopy.ccd_center.y = paramLeftCopy.ccd_center.y+param_update.data[index1+1][0];
					index1+=2;
				}
				
				if (EST_ALPHA==1) {
					//update left camera skew angle
					paramLeftCopy.pixelSkewAngle = paramLeftCopy.pixelSkewAngle+param_update.data[index1][0];
					index1++;
				}
				
				if (EST_DIST==1) {
					//update left camera distortion coefficients. 
					for (int j = 0; j < 4; j++) {
						paramLeftCopy.radial_distortion_coeffs[j]=paramLeftCopy.radial_distortion_coeffs[j]+param_update.data[index1+j][0];
					}
					index1+=4;
				}
				
				if (EST_FC == 1) {
					//update right camera focal length
					paramRightCopy.focalDistance.x = paramRightCopy.focalDistance.x+param_update.data[index1][0];
					index1++;
				}
				if ((EST_FC == 1)&&(EST_ASPECT_RATIO==1)) {
					paramRightCopy.focalDistance.y = paramRightCopy.focalDistance.y+param_update.data[index1][0];
					index1++;
				}
				
				if (CENTER_OPTIM == 1) {
					//update right camera center position
					paramRightCopy.ccd_center.x = paramRightCopy.ccd_center.x+param_update.data[index1][0];
					paramRightCopy.ccd_center.y = paramRightCopy.ccd_center.y+param_update.data[index1+1][0];
					index1+=2;
				}
				
				if (EST_ALPHA==1) {
					//update right camera skew angle
					paramRightCopy.pixelSkewAngle = paramRightCopy.pixelSkewAngle+param_update.data[index1][0];
					index1++;
				}
				
				if (EST_DIST==1) {
					//update right cameta distortion coefficients.
					for (int j = 0; j < 4; j++) {
						paramRightCopy.radial_distortion_coeffs[j]=paramRightCopy.radial_distortion_coeffs[j]+param_update.data[index1+j][0];
					}
					index1+=4;
				}
				
				// When the aspect ratio is not estimated, y follows x for both cameras after the
				// update.
				if (EST_ASPECT_RATIO==0) {
					paramLeftCopy.focalDistance.y = paramLeftCopy.focalDistance.x;
					paramRightCopy.focalDistance.y = paramRightCopy.focalDistance.x;
				}

		     	//update the stereo calibration parameters for the left camera
				Matrix omOld = new Matrix(om_left); //make a copy of om just for calculation of change
				Matrix TOld = new Matrix(T_left);
				
			    // The six entries after the intrinsics update the stereo pose: rotation first,
			    // then translation.
			    om_left.data[0][0]=om_left.data[0][0]+param_update.data[index1][0];
			    om_left.data[1][0]=om_left.data[1][0]+param_update.data[index1+1][0];
			    om_left.data[2][0]=om_left.data[2][0]+param_update.data[index1+2][0];
			    T_left.data[0][0]=T_left.data[0][0]+param_update.data[index1+3][0];
			    T_left.data[1][0]=T_left.data[1][0]+param_update.data[index1+4][0];
			    T_left.data[2][0]=T_left.data[2][0]+param_update.data[index1+5][0];
			    
			    index1+=6;
			    
			      
			    // Per-image pose updates go to the left camera's omkk and Tkk. Inactive images
			    // consume no entries.
			    for (int kk = 0; kk < n_ima; kk++) {
			    	if (paramLeftCopy.features.active[kk]) { //for every active camera pose
			    		for (int j=0; j < 3; j ++) {
				    		paramLeftCopy.features.omkk[kk].data[j][0] = paramLeftCopy.features.omkk[kk].data[j][0]+param_update.data[index1+j][0];
				    		paramLeftCopy.features.Tkk[kk].data[j][0] = paramLeftCopy.features.Tkk[kk].data[j][0]+param_update.data[index1+3+j][0];
			    			
			    		}
			    		index1+=6;
			    	}
			    }

			    //relative change of the stereo parameters
			    change = Math.sqrt(Matrix.sub(T_left, TOld).normSquared()+Matrix.sub(om_left,omOld).normSquared());
			    
			    // change is the norm of the stereo pose step divided by the norm of the new pose.
			    // For example, a step of norm 0.001 on a pose of norm 100 gives 1e-5, which still
			    // continues the loop since it exceeds 5e-6.
			    change /= Math.sqrt(T_left.normSquared()+om_left.normSquared());
			    
				System.out.print(iter+"...");
			    iter++;
			} //end while loop
			
			// set transfers the refined intrinsics and per-image data. The stereo pose vectors are
			// then written into rodriguesOrientation and translation: zeros for the right camera,
			// om_left and T_left for the left.
			paramLeftOrig.set(paramLeftCopy);
			paramRightOrig.set(paramRightCopy);
			paramRightOrig.rodriguesOrientation.x = om_right.data[0][0];
			paramRightOrig.rodriguesOrientation.y = om_right.data[1][0];
			paramRightOrig.rodriguesOrientation.z = om_right.data[2][0];
			paramRightOrig.translation.x = T_right.data[0][0];
			paramRightOrig.translation.y = T_right.data[1][0];
			paramRightOrig.translation.z = T_right.data[2][0];

			paramLeftOrig.rodriguesOrientation.x = om_left.data[0][0];
			paramLeftOrig.rodriguesOrientation.y = om_left.data[1][0];
			paramLeftOrig.rodriguesOrientation.z = om_left.data[2][0];
			paramLeftOrig.translation.x = T_left.data[0][0];
			paramLeftOrig.translation.y = T_left.data[1][0];
			paramLeftOrig.translation.z = T_left.data[2][0];

		 }
		
		 catch (NullPointerException exc) {
			 // Any NullPointerException raised inside the try lands here, including one thrown
			 // before the set calls, in which case the Camera objects keep their earlier values.
			 System.out.println("LU decomposition has failed due to inaccuracies in the calibration parameters.");
			 
			 //fall back to the relative pose computed from the first calibration image
			 Matrix R_r = StereoCalibrateAlgorithms.rodrigues(paramLeftOrig.features.omkk[0])[0];
			 // The fallback takes image 0 of each original camera, builds R from the two
			 // rotations, derives T_left from the two translations and converts R back to a
			 // rotation vector. These values are only printed.
			 Matrix R_l = StereoCalibrateAlgorithms.rodrigues(paramRightOrig.features.omkk[0])[0]; //[0] is R matrix, [1] is jacobian
			 Matrix T_r = paramLeftOrig.features.Tkk[0];
			 Matrix T_l = paramRightOrig.features.Tkk[0];
			 
			 // R = R_r times the transpose of R_l, and T_left = T_l - R transposed times T_r.
			 Matrix R = Matrix.multiply(R_r, R_l.transpose());
			 
			 T_left = Matrix.sub(T_l, Matrix.multiply(R.transpose(), T_r));
			 om_left = StereoCalibrateAlgorithms.rodrigues(R)[0];
		 }
		
		
		
		/* print calibration results */
		System.out.println("done");
		// The printout reads the original Camera objects, so after the fallback path it shows
		// their values from before the loop.
		System.out.println("Final result of stereo calibration is ");
		 
		System.out.println("om_right = ["+om_right.data[0][0]+", "+om_right.data[1][0]+", "+om_right.data[2][0]+"]");
		System.out.println("T_right = ["+T_right.data[0][0]+", "+T_right.data[1][0]+", "+T_right.data[2][0]+"]");
		System.out.println("om_left = ["+om_left.data[0][0]+", "+om_left.data[1][0]+", "+om_left.data[2][0]+"]");
		System.out.println("T_left = ["+T_left.data[0][0]+", "+T_left.data[1][0]+", "+T_left.data[2][0]+"]");
		
		// Five distortion coefficients are printed, so radial_distortion_coeffs must have at least
		// five entries.
		System.out.println("Left camera focus is: "+paramLeftOrig.focalDistance.x+", "+paramLeftOrig.focalDistance.y);
		System.out.println("Left camera center is: "+paramLeftOrig.ccd_center.x+", "+paramLeftOrig.ccd_center.y);
		System.out.println("Left camera alpha is: "+paramLeftOrig.pixelSkewAngle);
		System.out.println("Left camera k is: "+paramLeftOrig.radial_distortion_coeffs[0]+", "+paramLeftOrig.radial_distortion_coeffs[1]+", "+paramLeftOrig.radial_distortion_coeffs[2]+", "+paramLeftOrig.radial_distortion_coeffs[3]+", "+paramLeftOrig.radial_distortion_coeffs[4]);
		
		System.out.println("Right camera focus is: "+paramRightOrig.focalDistance.x+", "+paramRightOrig.focalDistance.y);
		System.out.println("Right camera center is: "+paramRightOrig.ccd_center.x+", "+paramRightOrig.ccd_center.y);
		System.out.println("Right camera alpha is: "+paramRightOrig.pixelSkewAngle);
		System.out.println("Right camera k is: "+paramRightOrig.radial_distortion_coeffs[0]+", "+paramRightOrig.radial_distortion_coeffs[1]+", "+paramRightOrig.radial_distortion_coeffs[2]+", "+paramRightOrig.radial_distortion_coeffs[3]+", "+paramRightOrig.radial_distortion_coeffs[4]);
	}
	
	
	public static Matrix[] composeMotion (Matrix om1, Matrix T1, Matrix om2, Matrix T2) {
		//phi = R_2(R_1X + T_1) + T_2
		//R_1, R_2 rotations T_1, T_2 translations
		//R_3 = R_2R_1
		//T_3' = R_2T_1
		//T_3 = T_3' + T_2
		//phi = R_3X+T_3
		
		Matrix[] R1MA = StereoCalibrateAlgorithms.rodrigues(om1);
		// Element 1 of each rodrigues result is the Jacobian of the rotation with respect to the
		// input, which the chain rules below rely on.
		Matrix R1 = R1MA[0];
		Matrix dR1dom1 = R1MA[1];
		
		Matrix[] R2MA = StereoCalibrateAlgorithms.rodrigues(om2);
		Matrix R2 = R2MA[0];
		Matrix dR2dom2 = R2MA[1];
		
		// The composed rotation is R3 = R2 R1. dAB gives the derivatives of this product with
		// respect to the entries of R2 and of R1 in column-major order.
		Matrix R3 = Matrix.multiply(R2, R1);
		Matrix[] dABR2R1 = dAB(R2, R1);
		Matrix dR3dR2 = dABR2R1[0];
		Matrix dR3dR1 = dABR2R1[1];
		
		Matrix[] om3MA = StereoCalibrateAlgorithms.rodrigues(R3);
		Matrix om3 = om3MA[0];
		Matrix dom3dR3 = om3MA[1];
		
		// dom3/dom1 = dom3/dR3 * dR3/dR1 * dR1/dom1, and likewise for om2. The matrix shapes must
		// chain as 3x9, 9x9, 9x3.
		Matrix dom3dom1 = Matrix.multiply(Matrix.multiply(dom3dR3, dR3dR1), dR1dom1);
		Matrix dom3dom2 = Matrix.multiply(Matrix.multiply(dom3dR3, dR3dR2), dR2dom2);
		
		// The composed rotation does not depend on either translation, so these derivatives are
		// zero.
		Matrix dom3dT1 = new Matrix(3,3,0);
		Matrix dom3dT2 = new Matrix(3,3,0);
		
		// T3 = R2 T1 + T2, so its derivative with respect to T2 is the identity and with respect
		// to om2 comes through R2 only.
		Matrix T3t = Matrix.multiply(R2, T1);
		
		Matrix[] dABR2T1 = dAB(R2, T1);
		Matrix dT3tdR2 = dABR2T1[0];
		Matrix dT3tdT1 = dABR2T1[1];
		
		Matrix dT3tdom2 = Matrix.multiply(dT3tdR2, dR2dom2);
		
		Matrix T3 = Matrix.add(T3t, T2);
		
		Matrix dT3dT1 = dT3tdT1;
		Matrix dT3dT2 = Matrix.eye(3);
		Matrix dT3dom2 = dT3tdom2;
		// T3 does not involve om1, so this derivative is zero.
		Matrix dT3dom1 = new Matrix(3,3,0);
		
		Matrix toReturn[] = new Matrix[10];
		toReturn[0] = om3;
		toReturn[1] = T3;
		toReturn[2] = dom3dom1;
		toReturn[3] = dom3dT1;
		toReturn[4] = dom3dom2;
		toReturn[5] = dom3dT2;
		toReturn[6] = dT3dom1;
		toReturn[7] = dT3dT1;
		toReturn[8] = dT3dom2;
		toReturn[9] = dT3dT2;
		return toReturn;
	}
	
	//derivatives of the product A*B with respect to A and B (column major order)
	public static Matrix[] dAB (Matrix A, Matrix B) {
		// For A of size p x n and B of size n x q, both results index A*B column-major: entry
		// (j,i) is row j+i*p.
		int p = A.rows;
		int n = A.columns;
		int	n2 = B.rows;
		int q = B.columns;
		
		// A mismatch only prints a message, and the method goes on to build the matrices from the
		// given sizes.
		if (n2 != n) {
			System.out.println("ERROR: A and B must have equal inner dimension!");
		}
		
		// dABdA is p*q by p*n. Since (AB)[j][i] is the sum over k of A[j][k]*B[k][i], the
		// derivative with respect to A[j][k], column j+k*p, is B[k][i]. For a 3x3 times 3x3
		// product this is 9x9.
		Matrix dABdA = new Matrix(p*q,p*n,0);
		
		for (int i = 0; i < q; i++) {
			for (int j = 0; j < p; j++) {
				int ij = j+i*p; //col major order
				
				for (int k = 0; k < n; k++) {
					int kj = j + k*p;
					dABdA.data[ij][kj] = B.data[k][i];
				}
			}
		}
		//row and column of B with same inner dimension
		Matrix dABdB = new Matrix(p*q,q*n,0);
		// dABdB places A as q diagonal blocks, the Kronecker product of the q x q identity with A.
		// For R2 times T1 (3x3 times 3x1) this gives A itself as a 3x3 matrix.
		for (int i = 0; i < q; i++) {
			for (int row = 0; row < p; row++) { //row
				for (int col = 0; col < n; col++) { //col
					dABdB.data[i*p+row][i*n+col] = A.data[row][col];
				}
			}
		}
		
		Matrix toReturn[] = new Matrix[2];
		toReturn[0] = dABdA;
		toReturn[1] = dABdB;
		return toReturn;
	}
	
	
	
	/** Method rectifyImages
	 * rectify camera images, given the camera calibrations used to take the images
	 * @param I_left the left camera image
	 * @param I_right the right camera image
	 * @param camera_left the left camera
	 * @param camera_right the right camera
	 * @return an array of two rectified images,
	 */
	public Image[] rectifyImages (Image I_left, Image I_right, Camera camera_left, Camera camera_right) {
		// Converts each Image into an ImageData with one component when
		// ImageProcessor.getDataBytes returns bytes, otherwise with three components split from
		// packed ints. It then rectifies using the left camera's rodriguesOrientation and
		// translation as the stereo pose.
		int I_left_width = ImageProcessor.getWidth(I_left);
		int I_left_height = ImageProcessor.getHeight(I_left);
		int I_right_width = ImageProcessor.getWidth(I_right);
		int I_right_height = ImageProcessor.getHeight(I_right);

		byte[] I_left_bpixels = null;
		int[] I_left_ipixels = null;
		// One byte triple per pixel in row-major order, filled only when the image has no byte
		// data.
		byte[][] I_left_rgb = new byte[I_left_width*I_left_height][3];
		byte[] I_right_bpixels = null;
		int[] I_right_ipixels = null;
		byte[][] I_right_rgb = new byte[I_right_width*I_right_height][3];

		ImageData I_left_pix = new ImageData();
		ImageData I_right_pix = new ImageData();
		
		I_left_pix.setRows(I_left_height);
		I_left_pix.setColumns(I_left_width);
		
		I_right_pix.setRows(I_right_height);
		I_right_pix.setColumns(I_right_width);
		
		//copy the left image pixels, splitting packed RGB into components
		if ((I_left_bpixels = ImageProcessor.getDataBytes(I_left)) != null) {
			I_left_pix.setData(I_left_bpixels);
			I_left_pix.setComponents(1);
		} else {
			// Shifts of 16, 8 and 0 store the three colour bytes high to low. For example,
			// 0x00112233 yields 0x11, 0x22, 0x33.
			I_left_ipixels = ImageProcessor.getDataInts(I_left);
			for(int r=0; r<I_left_height; ++r) {
				int pix_rowoffset = r*I_left_width;
				for(int c=0; c<I_left_width; ++c) {
					for(int b=0; b<3; ++b) {
						I_left_rgb[pix_rowoffset+c][b] = (byte)((I_left_ipixels[pix_rowoffset+c] >> (8*(2-b))) & 0xFF);
					}
				}
			}
			I_left_pix.setData(I_left_rgb);
			I_left_pix.setComponents(3);
		}
		
		
		//copy the right image pixels, splitting packed RGB into components
		if ((I_right_bpixels = ImageProcessor.getDataBytes(I_right)) != null) {
			I_right_pix.setData(I_right_bpixels);
			I_right_pix.setComponents(1);
		} else {
			I_right_ipixels = ImageProcessor.getDataInts(I_right);
			for(int r=0; r<I_right_height; ++r) {
				int pix_rowoffset = r*I_right_width;
			    for(int c=0; c<I_right_width; ++c) {
			        for(int b=0; b<3; ++b) {
			            I_right_rgb[pix_rowoffset+c][b] = (byte)((I_right_ipixels[pix_rowoffset+c] >> (8*(2-b))) & 0xFF);
			        }
			    }
			}
			I_right_pix.setData(I_right_rgb);
			I_right_pix.setComponents(3);
		}

		// The left camera's stored pose is passed as om and tvec, matching what goCalibStereo
		// writes into the left Camera.
		Image[] rectifiedImages = rectifyImages(I_left_pix, I_right_pix, camera_left, camera_right, camera_left.rodriguesOrientation, camera_left.translation);
		return rectifiedImages;
	}
	
	
	Image[] rectifyImages(ImageData I_left_pix, ImageData I_right_pix, Camera camera_left, Camera camera_right, Vector3d om, Vector3d tvec) {
		// These buffers are replaced by the arrays that cal_pixel_val returns.
		byte[] l_rect = new byte[I_left_pix.height*I_left_pix.width*I_left_pix.getComponents()], r_rect = new byte[I_right_pix.height*I_right_pix.width*I_right_pix.getComponents()];
		
		Vector3d translation = new Vector3d();
		Matrix3d rotation_left = new Matrix3d(), rotation_right = new Matrix3d(), rotation = new Matrix3d();
		
		//translation between the cameras
		Matrix t = new Matrix(3,1);
		
		// t is the stereo translation, later rotated by the right rectifying rotation.
		t.data[0][0] = tvec.x;
		t.data[1][0] = tvec.y;
		t.data[2][0] = tvec.z;
		
		Matrix r_r = new Matrix(3,3); //rotation matrix right
		Matrix r_l = new Matrix(3,3); //rotation matrix left
		
		Matrix t_l = new Matrix(3,1); //translation matrix left
		Matrix t_r = new Matrix(3,1); //translation matrix right
		
		t_l.data[0][0] = camera_left.translation.x;
		t_l.data[1][0] = camera_left.translation.y;
		t_l.data[2][0] = camera_left.translation.z;
		
		t_r.data[0][0] = camera_right.translation.x;
		t_r.data[1][0] = camera_right.translation.y;
		t_r.data[2][0] = camera_right.translation.z;
		
		// The 3x3 parts of both camera_to_world transforms are read. mulNormalize forms
		// rotation_right times the transpose of rotation_left and then normalizes the product.
		camera_left.camera_to_world.getRotationScale(rotation_left);
		camera_right.camera_to_world.getRotationScale(rotation_right);
		
		rotation_left.transpose();
		rotation.mulNormalize(rotation_right, rotation_left);

		Matrix ro_om = new Matrix(3,3);
		ro_om.data[0][0] = rotation.m00;
		ro_om.data[0][1] = rotation.m01;
		ro_om.data[0][2] = rotation.m02;
		ro_om.data[1][0] = rotation.m10;
		ro_om.data[1][1] = rotation.m11;
		ro_om.data[1][2] = rotation.m12;
		ro_om.data[2][0] = rotation.m20;
		ro_om.data[2][1] = rotation.m21;
		ro_om.data[2][2] = rotation.m22;
		
		//both cameras are rotated by half of the relative rotation
		Vector3d omlocal = new Vector3d(om);
		// Each camera is turned by half the stereo rotation: r_r = rotation of -om/2 and r_l its
		// transpose, rotation of +om/2. Together they cover the whole relative rotation, split
		// evenly between the cameras.
		omlocal.scale(-0.5);
		
		r_r = rodriguesToMatrix(omlocal);
		
		r_l = r_r.transpose();
		
		ro_om.transpose();
		t_r = Matrix.multiply(ro_om, t_r);
		// The stereo translation expressed after the half rotation is the baseline that the next
		// rotation aligns with the x axis.
		t = Matrix.multiply(r_r, t); //translational matrix from left to right camera
		
		Vector3d uu = new Vector3d(); //basis vector
		Vector3d ww = new Vector3d(); //cross product of basis vector and translation vector
		uu.x = 1; uu.y = 0; uu.z = 0; //x basis vector
		
		//translation of left camera relative to right camera
		translation.x = (float)t.data[0][0];
		translation.y = (float)t.data[1][0];
		translation.z = (float)t.data[2][0];
		
		// The x axis is flipped when it points away from the baseline, so the alignment angle
		// stays at or below 90 degrees.
		if (uu.dot(translation)<0) //angle > 90
			uu.scale(-1);
		
		//rotation axis perpendicular to the x basis vector and the translation vector
		ww.cross(translation, uu); //translation x uu
		// ww is the unit axis perpendicular to the baseline and the x axis. The product is taken
		// as translation × uu so that rotating by the angle between them turns the baseline onto
		// uu. A baseline already parallel to x makes the cross product zero before normalization.
		ww.normalize();
		//find the angle between x basis vector and translational vector of left relative to right
		double angle = uu.angle(translation);
		
		//rotation that aligns the translation vector with the x axis
		ww.scale(angle);
		// ww scaled by the angle is a rotation vector, and r2 is applied on top of both half
		// rotations so the baseline becomes horizontal in both rectified views.
		Matrix r2 = rodriguesToMatrix(ww);
		
		r_r = Matrix.multiply(r2,r_r);
		r_l = Matrix.multiply(r2,r_l);
		
		double fc_y_left;
		// With a negative first distortion coefficient the focal length is reduced by the radial
		// factor at the image corner. Example: fc_y = 1000, k1 = -0.2, 1280x960:
		// (1280²+960²)/(4*1000²) = 0.64, so fc_y becomes 1000*(1-0.128) = 872.
		if (camera_left.radial_distortion_coeffs[0]<0) {
			fc_y_left = camera_left.focalDistance.y*(1+camera_left.radial_distortion_coeffs[0]*(I_left_pix.width * I_left_pix.width+I_left_pix.height* I_left_pix.height)/(4.0*camera_left.focalDistance.y*camera_left.focalDistance.y));
		} else {
			fc_y_left = camera_left.focalDistance.y;
		}
		double fc_y_right;
		if (camera_right.radial_distortion_coeffs[0]<0) {
			fc_y_right = camera_right.focalDistance.y*(1+camera_right.radial_distortion_coeffs[0]*(I_right_pix.width * I_right_pix.width+I_right_pix.height* I_right_pix.height)/(4.0*camera_right.focalDistance.y*camera_right.focalDistance.y));
		} else {
			fc_y_right = camera_right.focalDistance.y;
		}

		// Both rectified images share the smaller of the two adjusted focal lengths, rounded to an
		// integer.
		int fc_new;
		if(fc_y_left>fc_y_right)
			fc_new=(int)Math.round(fc_y_right);
		else
			fc_new=(int)Math.round(fc_y_left);
		
		/* new principal points */
		
		Point2d[] ccd_center_new = get_new_center(I_left_pix, I_right_pix, camera_left, camera_right, r_l,r_r,fc_new);
        // New intrinsic matrices have equal focal lengths, no skew and the centres from
        // get_new_center. Their inverses map rectified pixels back to rays.
        Matrix kk_new_l = new Matrix(3,3);
        Matrix kk_new_r = new Matrix(3,3);
        kk_new_l.data[0][0] = fc_new; kk_new_l.data[0][1] = 0; kk_new_l.data[0][2] = ccd_center_new[0].x;
        kk_new_l.data[1][0] = 0; kk_new_l.data[1][1] = fc_new; kk_new_l.data[1][2] = ccd_center_new[0].y;
        kk_new_l.data[2][0] = 0; kk_new_l.data[2][1] = 0; kk_new_l.data[2][2] = 1;
        kk_new_r.data[0][0] = fc_new; kk_new_r.data[0][1] = 0; kk_new_r.data[0][2] = ccd_center_new[1].x;
        kk_new_r.data[1][0] = 0; kk_new_r.data[1][1] = fc_new; kk_new_r.data[1][2] = ccd_center_new[1].y;
        kk_new_r.data[2][0] = 0; kk_new_r.data[2][1] = 0; kk_new_r.data[2][2] = 1;
        
        Matrix kk_new_l_inv = kk_new_l.invert();
        Matrix kk_new_r_inv = kk_new_r.invert();
        
        // The rectifying rotations are transposed because resampling goes from each rectified
        // pixel back to the original camera.
        r_l = r_l.transpose();
        r_r = r_r.transpose();
        
        // Each image is resampled with its own camera's original intrinsics and distortion.
        l_rect = cal_pixel_val(kk_new_l_inv, r_l, camera_left, I_left_pix);
        r_rect = cal_pixel_val(kk_new_r_inv, r_r, camera_right, I_right_pix);
        
        FileInfo fileInfo_r = new FileInfo(), fileInfo_l = new FileInfo();
        
        fileInfo_r.height = I_right_pix.height;
        fileInfo_r.width = I_right_pix.width;
        fileInfo_l.height = I_left_pix.height;
        fileInfo_l.width = I_left_pix.width;
        
        // The type code depends only on the right image's component count and is used for both
        // outputs, so both inputs are expected to share one format.
        if (I_right_pix.getComponents()>1) { //more than one component means a color image
        	fileInfo_r.fileType  = 98;
        	fileInfo_l.fileType  = 98;
        } else {
        	fileInfo_r.fileType  = 101;
        	fileInfo_l.fileType  = 101;
        }
        
        // MakeBufferedImage builds each BufferedImage from the byte array and the width, height
        // and type set above. The result is returned as left, then right.
        BufferedImage I_left_bi = MakeBufferedImage.byteArrayToBufferedImage(l_rect, fileInfo_l), I_right_bi = MakeBufferedImage.byteArrayToBufferedImage(r_rect, fileInfo_r);
        BufferedImage rectImages[] = new BufferedImage[2];
        rectImages[0] = I_left_bi;
        rectImages[1] = I_right_bi;
        return rectImages;
		
	} //end matrices method
	
	/**
	 * Sends the four corners of each original image through normalization, undistortion, the
	 * rectifying rotation and fc_new. It then chooses principal points that put the mean of the
	 * mapped corners at the image centre. The y coordinate is averaged across both cameras so rows
	 * line up.
	 */
	public static Point2d[] get_new_center (ImageData I_left_pix, ImageData I_right_pix, Camera camera_left, Camera camera_right, Matrix rotation_left, Matrix rotation_right, int fc_new) {
	        Matrix point_lt = new Matrix(3,1); // [0;0;1];
	        Matrix point_rt = new Matrix(3,1); // [width_left-1;height_left-1;1];
	        Matrix point_lb = new Matrix(3,1); // [width_left-1;0;1];
	        Matrix point_rb = new Matrix(3,1); // [0;height_left-1;1];
	        Matrix point_lt_r = new Matrix(3,1); // right image;
	        Matrix point_rt_r = new Matrix(3,1); // right image;
	        Matrix point_lb_r = new Matrix(3,1); // right image;
	        Matrix point_rb_r = new Matrix(3,1); // right image;
	        Matrix temp_value = new Matrix(3,1);
	        Point2d[] ccd_center_new = new Point2d[2];
	        Point2d ccd_center_new_left = new Point2d();
	        Point2d ccd_center_new_right = new Point2d();
	        Point2d real_center = new Point2d();
	        
	        // Corners are normalized as (pixel - cc)/fc, using pixel coordinates 0 and size-1 for
	        // each axis.
	        point_lt.data[0][0] = (0-camera_left.ccd_center.x)/camera_left.focalDistance.x;
	        point_lt.data[1][0] = (0-camera_left.ccd_center.y)/camera_left.focalDistance.y;
	        point_lt.data[2][0] = 1;
	        point_lb.data[0][0] = (I_left_pix.width-1-camera_left.ccd_center.x)/camera_left.focalDistance.x;
	        point_lb.data[1][0] = (0-camera_left.ccd_center.y)/camera_left.focalDistance.y;
	        point_lb.data[2][0] = 1;
	        point_rt.data[0][0] = (I_left_pix.width-1-camera_left.ccd_center.x)/camera_left.focalDistance.x;
	        point_rt.data[1][0] = (I_left_pix.height-1-camera_left.ccd_center.y)/camera_left.focalDistance.y;
	        point_rt.data[2][0] = 1;
	        point_rb.data[0][0] = (0-camera_left.ccd_center.x)/camera_left.focalDistance.x;
	        point_rb.data[1][0] = (I_left_pix.height-1-camera_left.ccd_center.y)/camera_left.focalDistance.y;
	        point_rb.data[2][0] = 1;
	        //manipulating point in right world coordinates
	        point_lt_r.data[0][0] = (0-camera_right.ccd_center.x)/camera_right.focalDistance.x;
	        point_lt_r.data[1][0] = (0-camera_right.ccd_center.y)/camera_right.focalDistance.y;
	        point_lt_r.data[2][0] = 1;
	        point_lb_r.data[0][0] = (I_right_pix.width-1-camera_right.ccd_center.x)/camera_right.focalDistance.x;
	        point_lb_r.data[1][0] = (0-camera_right.ccd_center.y)/camera_right.focalDistance.y;
	        point_lb_r.data[2][0] = 1;
	        point_rt_r.data[0][0] = (I_right_pix.width-1-camera_right.ccd_center.x)/camera_right.focalDistance.x;
	        point_rt_r.data[1][0] = (I_right_pix.height-1-camera_right.ccd_center.y)/camera_right.focalDistance.y;
	        point_rt_r.data[2][0] = 1;
	        point_rb_r.data[0][0] = (0-camera_right.ccd_center.x)/camera_right.focalDistance.x;
	        point_rb_r.data[1][0] = (I_right_pix.height-1-camera_right.ccd_center.y)/camera_right.focalDistance.y;
	        point_rb_r.data[2][0] = 1;
	       
	        // Undistortion runs only if some distortion coefficient is nonzero, since a zero
	        // vector leaves points unchanged.
	        double kLeftNorm = 0;
	        for (int i = 0; i < camera_left.radial_distortion_coeffs.length; i++) 
		    	kLeftNorm += camera_left.radial_distortion_coeffs[i]*camera_left.radial_distortion_coeffs[i];
	        if (kLeftNorm != 0) {
	        	point_lt = comp_distortion(point_lt, camera_left.radial_distortion_coeffs);
	        	point_lb = comp_distortion(point_lb, camera_left.radial_distortion_coeffs);
	        	point_rt = comp_distortion(point_rt, camera_left.radial_distortion_coeffs);
	        	point_rb = comp_distortion(point_rb, camera_left.radial_distortion_coeffs);
	        }
	        
    	    double kRightNorm = 0;
	        for (int i = 0; i < camera_right.radial_distortion_coeffs.length; i++) 
		    	kRightNorm += camera_right.radial_distortion_coeffs[i]*camera_right.radial_distortion_coeffs[i];
	        if (kRightNorm != 0) {
	        	point_lt_r = comp_distortion(point_lt_r, camera_right.radial_distortion_coeffs);
	        	point_lb_r = comp_distortion(point_lb_r, camera_right.radial_distortion_coeffs);
	        	point_rt_r = comp_distortion(point_rt_r, camera_right.radial_distortion_coeffs);
	        	point_rb_r = comp_distortion(point_rb_r, camera_right.radial_distortion_coeffs);
	        }
	        
	        //manipulating point in left world coordinates
	        point_lt = Matrix.multiply(rotation_left,point_lt);
	        // After the rotation each corner is divided by its third coordinate and scaled by
	        // fc_new, giving its position in rectified pixel units before any principal point is
	        // added.
	        point_lt.data[0][0] = point_lt.data[0][0]/point_lt.data[2][0];
	        point_lt.data[1][0] = point_lt.data[1][0]/point_lt.data[2][0];
	        point_lt.data[0][0] = point_lt.data[0][0]*fc_new;
	        point_lt.data[1][0] = point_lt.data[1][0]*fc_new;
	        
	        point_lb = Matrix.multiply(rotation_left,point_lb);
	        point_lb.data[0][0] = point_lb.data[0][0]/point_lb.data[2][0];
	        point_lb.data[1][0] = point_lb.data[1][0]/point_lb.data[2][0];
	        point_lb.data[0][0] = point_lb.data[0][0]*fc_new;
	        point_lb.data[1][0] = point_lb.data[1][0]*fc_new;
	        
	        point_rt = Matrix.multiply(rotation_left,point_rt);
	        point_rt.data[0][0] = point_rt.data[0][0]/point_rt.data[2][0];
	        point_rt.data[1][0] = point_rt.data[1][0]/point_rt.data[2][0];
	        point_rt.data[0][0] = point_rt.data[0][0]*fc_new;
	        point_rt.data[1][0] = point_rt.data[1][0]*fc_new;
	     
	        point_rb = Matrix.multiply(rotation_left,point_rb);
	        point_rb.data[0][0] = point_rb.data[0][0]/point_rb.data[2][0];
	        point_rb.data[1][0] = point_rb.data[1][0]/point_rb.data[2][0];
	        point_rb.data[0][0] = point_rb.data[0][0]*fc_new;
	        point_rb.data[1][0] = point_rb.data[1][0]*fc_new;
	        
	        //manipulating point in right world coordinates
	        point_lt_r = Matrix.multiply(rotation_right,point_lt_r);
	        point_lt_r.data[0][0] = point_lt_r.data[0][0]/point_lt_r.data[2][0];
	        point_lt_r.data[1][0] = point_lt_r.data[1][0]/point_lt_r.data[2][0];
	        point_lt_r.data[0][0] = point_lt_r.data[0][0]*fc_new;
	        point_lt_r.data[1][0] = point_lt_r.data[1][0]*fc_new;
	        
	        point_lb_r = Matrix.multiply(rotation_right,point_lb_r);
	        point_lb_r.data[0][0] = point_lb_r.data[0][0]/point_lb_r.data[2][0];
	        point_lb_r.data[1][0] = point_lb_r.data[1][0]/point_lb_r.data[2][0];
	        point_lb_r.data[0][0] = point_lb_r.data[0][0]*fc_new;
	        point_lb_r.data[1][0] = point_lb_r.data[1][0]*fc_new;
	        
	        point_rt_r = Matrix.multiply(rotation_right,point_rt_r);
	        point_rt_r.data[0][0] = point_rt_r.data[0][0]/point_rt_r.data[2][0];
	        point_rt_r.data[1][0] = point_rt_r.data[1][0]/point_rt_r.data[2][0];
	        point_rt_r.data[0][0] = point_rt_r.data[0][0]*fc_new;
	        point_rt_r.data[1][0] = point_rt_r.data[1][0]*fc_new;
	     
	        point_rb_r = Matrix.multiply(rotation_right,point_rb_r);
	        point_rb_r.data[0][0] = point_rb_r.data[0][0]/point_rb_r.data[2][0];
	        point_rb_r.data[1][0] = point_rb_r.data[1][0]/point_rb_r.data[2][0];
	        point_rb_r.data[0][0] = point_rb_r.data[0][0]*fc_new;
	        point_rb_r.data[1][0] = point_rb_r.data[1][0]*fc_new;

	        // Each camera's new centre estimate starts from the mean of its four mapped corners.
	        ccd_center_new_left.x = (point_lt.data[0][0]+point_lb.data[0][0]+point_rb.data[0][0]+point_rt.data[0][0])/4.0;
	        ccd_center_new_left.y = (point_lt.data[1][0]+point_lb.data[1][0]+point_rb.data[1][0]+point_rt.data[1][0])/4.0;
	        ccd_center_new_right.x = (point_lt_r.data[0][0]+point_lb_r.data[0][0]+point_rb_r.data[0][0]+point_rt_r.data[0][0])/4.0;
	        ccd_center_new_right.y = (point_lt_r.data[1][0]+point_lb_r.data[1][0]+point_rb_r.data[1][0]+point_rt_r.data[1][0])/4.0;
	        
	        ccd_center_new[0] = new Point2d();
	        ccd_center_new[1] = new Point2d();
	        //int divided by int is truncated to an int
	        real_center.x = (I_left_pix.width-1)/2; real_center.y = (I_left_pix.height-1)/2;
	        
	        // Centre = image centre minus corner mean. The image centre uses integer division, so
	        // a 1280x960 left image gives (639, 479), not (639.5, 479.5), and both cameras are
	        // measured against the left image's size.
	        ccd_center_new[0].sub(real_center, ccd_center_new_left);
	        ccd_center_new[1].sub(real_center, ccd_center_new_right);
	        // Sharing the y coordinate keeps matching points on the same row in both rectified
	        // images.
	        double temp = (ccd_center_new[0].y + ccd_center_new[1].y)/2;//both images share the averaged vertical center
	        ccd_center_new[0].y = temp;
	        ccd_center_new[1].y = temp;
	        return ccd_center_new;
	}

	/**
	 * Converts a 3x3 matrix to a rotation vector. It first takes the product of the first SVD
	 * factor and the transpose of the third, then reads the angle from the trace and the axis from
	 * the antisymmetric part.
	 */
	public static Vector3f MatrixToRodrigues(Matrix r) {
		Vector3f vRodrigues = new Vector3f();
		Vector3f om = new Vector3f();
		Matrix v_t, product;
		  
		//SVD of r
		Matrix[] uwv = new Matrix[3];
	  
		uwv = r.MAXsvd();
	  
		v_t = uwv[2].transpose();
	  
		// The product of the outer SVD factors is the orthogonal matrix nearest to r, which
		// removes small scale or skew errors before the angle is read.
		product = Matrix.multiply(uwv[0], v_t);
	  
		// cos(theta) = (trace - 1)/2. For a 90 degree turn about z the trace is 0+0+1 = 1, so sum
		// is 0 and theta is pi/2.
		float sum = (float) (product.data[0][0]+product.data[1][1]+product.data[2][2]-1) / 2.0F;
	  
		double theta = Math.acos(sum);
	  
		//if theta is within range for 1 / (2sin(theta))...
		if (Math.sin(theta) >= .0001) {
			// The axis components come from the differences of opposite off-diagonal entries,
			// scaled by theta/(2 sin theta). For the 90 degree z example, om.z = 1-(-1) = 2, times
			// (pi/2)/2, giving pi/2.
			double v = (1.0/(2*Math.sin(theta)));
		  
			om.x = (float) (product.data[2][1] - product.data[1][2]);
			om.y = (float) (product.data[0][2] - product.data[2][0]);
			om.z = (float) (product.data[1][0] - product.data[0][1]);
			
			om.scale((float)(v*theta));
			
			return om;
		} else {
			// When sin(theta) is below 1e-4, which includes the identity with theta 0 and angles
			// near pi, the method prints a message and returns null.
			System.out.println("error theta is too small!");
			return null;
		}
	}
	
	public static Matrix rodriguesToMatrix (Vector3d v_r) {
		Vector3d omg = new Vector3d(v_r);
		
		//frobenius norm:
		double theta = Math.sqrt(omg.x*omg.x+omg.y*omg.y+omg.z*omg.z);
		
		/* normalize the 3 values; theta is computed on the values before normalization. */
		omg.x = v_r.x/theta;
		// Requires a nonzero vector, because its components are divided by theta, its length.
		omg.y = v_r.y/theta;
		omg.z = v_r.z/theta;
		
		     
		// The result is built as R = cos(theta) I + sin(theta) [w]x + (1 - cos(theta)) w wᵀ, with
		// w the unit axis and [w]x its cross-product matrix.
		double a = Math.cos(theta);
		double b = Math.sin(theta);
		double c = 1 - a;
		     
		Matrix omegav = new Matrix(3,3);
		Matrix omga = new Matrix(3,1);
		
		omga.data[0][0] = omg.x;
		omga.data[1][0] = omg.y;
		omga.data[2][0] = omg.z;
		
		// omegav is the skew-symmetric matrix with omegav*v = w × v.
		omegav.data[0][0] = 0; 		
		omegav.data[0][1] = -omg.z;
		omegav.data[0][2] = omg.y;
		omegav.data[1][0] = omg.z; 		
		omegav.data[1][1] = 0;
		omegav.data[1][2] = -omg.x;
		omegav.data[2][0] = -omg.y;
		omegav.data[2][1] = omg.x;
		omegav.data[2][2] = 0;
		     
		Matrix omg_t = omga.transpose();
		Matrix omega_product = Matrix.multiply(omga, omg_t);
		Matrix eye = Matrix.Identity(3);
		eye = eye.scale(a);
		omegav = omegav.scale(b);
		omega_product = omega_product.scale(c);
		// For w = (0,0,1) and theta = pi/2 this gives the matrix with rows (0,-1,0), (1,0,0),
		// (0,0,1).
		Matrix rotation = Matrix.add(eye, omegav);
		rotation = Matrix.add(rotation, omega_product);
	 
		return rotation;
	}
	
	//removes lens distortion from a normalized point by fixed-point iteration
	private static Matrix comp_distortion(Matrix point,double[] k) {
        // Requires k to hold at least five entries. Indices 0, 1 and 4 are the radial terms and 2
        // and 3 the tangential ones, the same layout apply_distortion uses.
        Matrix kc = new Matrix(5,1);
        kc.data[0][0] = k[0];
        kc.data[1][0] = k[1];
        kc.data[2][0] = k[2];
        kc.data[3][0] = k[3];
        kc.data[4][0] = k[4];
        Matrix dis_point = new Matrix(3,1);
        dis_point = point.copy();
        // Twenty fixed-point steps solve x = (x_distorted - delta(x))/radial(x), starting from the
        // distorted point itself. Each step re-evaluates the distortion at the current estimate,
        // and the third coordinate is carried over from the input copy.
        for (int kk = 0; kk < 20; kk++) {
        	double r_2=dis_point.data[0][0]*dis_point.data[0][0]+dis_point.data[1][0]*dis_point.data[1][0];
        	// The radial factor is 1 + k1 r² + k2 r⁴ + k5 r⁶ with r² = x² + y².
        	double k_radial=1+kc.data[0][0]*r_2+kc.data[1][0]*r_2*r_2+kc.data[4][0]*r_2*r_2*r_2;
        	double delta_x=2*kc.data[2][0]*dis_point.data[0][0]*dis_point.data[1][0]+kc.data[3][0]*(r_2+2*dis_point.data[0][0]*dis_point.data[0][0]);
        	double delta_y=kc.data[2][0]*(r_2+2*dis_point.data[1][0]*dis_point.data[1][0])+2*kc.data[3][0]*dis_point.data[0][0]*dis_point.data[1][0];
        	dis_point.data[0][0]=(point.data[0][0]-delta_x)/k_radial;
        	dis_point.data[1][0]=(point.data[1][0]-delta_y)/k_radial;
        }
        return dis_point;
	}
	
	
	/**
	 * Forward model matching comp_distortion. Example: point (0.1, 0.2) with k = (-0.2, 0, 0, 0,
	 * 0) gives r² = 0.05, factor 0.99, result (0.099, 0.198). The returned matrix is new, and its
	 * third entry is left at the Matrix default.
	 */
	private Matrix apply_distortion(Matrix point,double[] k) {
        Matrix kc = new Matrix(5,1);
        kc.data[0][0] = k[0];
        kc.data[1][0] = k[1];
        kc.data[2][0] = k[2];
        kc.data[3][0] = k[3];
        kc.data[4][0] = k[4];
        Matrix app_point = new Matrix(3,1);
        double r2=point.data[0][0]*point.data[0][0]+point.data[1][0]*point.data[1][0];
        double r4=r2*r2;
        double r6=r2*r2*r2;
        double cdist=1+kc.data[0][0]*r2+kc.data[1][0]*r4+kc.data[4][0]*r6;
        app_point.data[0][0]=point.data[0][0]*cdist;
        app_point.data[1][0]=point.data[1][0]*cdist;
        double a1 = 2.0*point.data[0][0]*point.data[1][0];
        double a2 = r2+2.0*point.data[0][0]*point.data[0][0];
        double a3 = r2+2.0*point.data[1][0]*point.data[1][0];
        // Tangential terms use k3 and k4: dx = k3*2xy + k4(r² + 2x²), dy = k3(r² + 2y²) + k4*2xy.
        double delta_x=kc.data[2][0]*a1+kc.data[3][0]*a2;
        double delta_y=kc.data[2][0]*a3+kc.data[3][0]*a1;
        app_point.data[0][0]=app_point.data[0][0]+delta_x;
        app_point.data[1][0]=app_point.data[1][0]+delta_y;
        return app_point;
	}
	
	
	/**
	 * Inverse mapping: each output pixel (c, r) is sent through the inverse new intrinsics and the
	 * given rotation, divided by depth, distorted and scaled by the camera's fc and cc. The
	 * original image is then sampled there.
	 */
	private byte[] cal_pixel_val(Matrix kk_new_inv,Matrix rotation,Camera camera,ImageData I_pix) {
		// Output has the input's size and component count, row-major, with three bytes per pixel
		// when coloured.
		byte  rect[] = new byte[I_pix.height*I_pix.width*I_pix.getComponents()];
		float values[] = new float[3],value[] = new float[1];
		Matrix point = new Matrix(3,1);
        // Single-component and three-component images take separate loops that differ only in how
        // many bytes they write.
        if (I_pix.components == 1){
        	for (int r = 0; r < I_pix.height; r++) {
        		for (int c = 0; c < I_pix.width; c++) {
            		point.data[0][0] = c;
            		point.data[1][0] = r;
            		point.data[2][0] = 1;
            		// point is reassigned to each product, and its three entries are reset from c
            		// and r at the start of every pixel.
            		point = Matrix.multiply(kk_new_inv,point);
            		point = Matrix.multiply(rotation,point);
            		point.data[0][0] = point.data[0][0]/point.data[2][0];
            		point.data[1][0] = point.data[1][0]/point.data[2][0];
            		double kNorm = 0;
            		for (int i = 0; i < camera.radial_distortion_coeffs.length; i++) 
            			kNorm += camera.radial_distortion_coeffs[i]*camera.radial_distortion_coeffs[i];
            		if (kNorm != 0)
                		point = apply_distortion(point, camera.radial_distortion_coeffs);
            		// Multiplying by focal length and adding the centre turns the normalized point
            		// back into original pixel coordinates. The x and y axes are scaled separately
            		// and no skew term is applied.
            		point.data[0][0] = point.data[0][0]*camera.focalDistance.x+camera.ccd_center.x;
            		point.data[1][0] = point.data[1][0]*camera.focalDistance.y+camera.ccd_center.y;
            		int pix_rowoffset = r*I_pix.width;
            		// The sample must satisfy 0 ≤ x < width-1 and 0 ≤ y < height-1 so bilinear
            		// interpolation has a neighbour to the right and below.
            		if (point.data[0][0] < I_pix.width-1 && point.data[1][0] < I_pix.height-1 &&
            		   point.data[0][0] >= 0 && point.data[1][0] >= 0) {
            			value = I_pix.bilinearInterpolate(point.data[0][0], point.data[1][0]);
            			// Outside the source image the pixel gets the byte -1, bit pattern 0xFF.
            			rect[pix_rowoffset+c] = (byte)value[0];
            		} else
                		rect[pix_rowoffset+c] = -1;
        		}//c
    		}//r
        } else {
        	for (int r = 0; r < I_pix.height; r++) {
        		for (int c = 0; c < I_pix.width; c++) {
            		point.data[0][0] = c;
            		point.data[1][0] = r;
            		point.data[2][0] = 1;
            		point = Matrix.multiply(kk_new_inv,point);
            		point = Matrix.multiply(rotation,point);
            		point.data[0][0] = point.data[0][0]/point.data[2][0];
            		point.data[1][0] = point.data[1][0]/point.data[2][0];
            		double kNorm = 0;
            		for (int i = 0; i < camera.radial_distortion_coeffs.length; i++) 
            			kNorm += camera.radial_distortion_coeffs[i]*camera.radial_distortion_coeffs[i];
            		if (kNorm != 0)
                		point = apply_distortion(point, camera.radial_distortion_coeffs);
            		point.data[0][0] = point.data[0][0]*camera.focalDistance.x+camera.ccd_center.x;
            		point.data[1][0] = point.data[1][0]*camera.focalDistance.y+camera.ccd_center.y;
            		int pix_rowoffset = r*I_pix.width;
            		if (point.data[0][0] < I_pix.width-1 && point.data[1][0] < I_pix.height-1 &&
            		   point.data[0][0] >= 0 && point.data[1][0] >= 0) {
            			values = I_pix.bilinearInterpolate(point.data[0][0], point.data[1][0]);
            			// Each of the three interpolated channels is cast to a byte and stored at
            			// offsets 0, 1 and 2 of the pixel.
            			rect[(pix_rowoffset+c)*3+0] = (byte)values[0];
            			rect[(pix_rowoffset+c)*3+1] = (byte)values[1];
            			rect[(pix_rowoffset+c)*3+2] = (byte)values[2];
            		} else {
						rect[(pix_rowoffset+c)*3+0] = -1;
            			rect[(pix_rowoffset+c)*3+1] = -1;
            			rect[(pix_rowoffset+c)*3+2] = -1;
            		}
        		}//c
    		}//r
    	}//else	
		return rect;
	}
	
	/**
	 * Builds two cameras with zeroed intrinsics, fills them from a calibration variable stream,
	 * marks every image active and runs the stereo calibration. The optional first argument is the
	 * path of the stream.
	 */
	public static void main(String[] args) {
		
		Camera cameraLeft = new Camera();
		cameraLeft.ccd_center = new Point2d(0, 0);
		cameraLeft.focalDistance = new Point2d(0, 0);
		cameraLeft.pixelSkewAngle = 0;
		cameraLeft.radial_distortion_coeffs = new double[5];
		
		cameraLeft.features.active = new boolean[6];
		cameraLeft.features.imgHeight = new int[6];
		cameraLeft.features.imgWidth = new int[6];
		
		cameraLeft.features.pts2D = new Matrix[6];
		cameraLeft.features.pts3D = new Matrix[6];
		
		cameraLeft.features.omkk = new Matrix[6];
		cameraLeft.features.Tkk = new Matrix[6];
		
		// These six placeholder images are replaced below by arrays sized to what the stream
		// actually contained.
		for (int i = 0; i < 6; i++) {
			cameraLeft.features.active[i]=true;
			cameraLeft.features.imgHeight[i]=960;
			cameraLeft.features.imgWidth[i]=1280;
			cameraLeft.features.pts2D[i]= new Matrix(2,49);
			cameraLeft.features.pts3D[i]= new Matrix(3,49);
			cameraLeft.features.omkk[i]= new Matrix(3,1);
			cameraLeft.features.Tkk[i]= new Matrix(3,1);
		}
		
		Camera cameraRight = new Camera();
		cameraRight.ccd_center = new Point2d(0, 0);
		cameraRight.focalDistance = new Point2d(0, 0);
		cameraRight.pixelSkewAngle = 0;
		cameraRight.radial_distortion_coeffs = new double[5];
		
		cameraRight.features.active = new boolean[6];
		cameraRight.features.imgHeight = new int[6];
		cameraRight.features.imgWidth = new int[6];
		
		cameraRight.features.pts2D = new Matrix[6];
		cameraRight.features.pts3D = new Matrix[6];
		
		cameraRight.features.omkk = new Matrix[6];
		cameraRight.features.Tkk = new Matrix[6];
		
		for (int i = 0; i < 6; i++) {
			cameraRight.features.active[i]=true;
			cameraRight.features.imgHeight[i]=960;
			cameraRight.features.imgWidth[i]=1280;
			cameraRight.features.pts2D[i]= new Matrix(2,49);
			cameraRight.features.pts3D[i]= new Matrix(3,49);
			cameraRight.features.omkk[i]= new Matrix(3,1);
			cameraRight.features.Tkk[i]= new Matrix(3,1);
		}
		
		// matlabCompatibleRead fills the stream with named variables, which are then read as two
		// parallel arrays of identifiers and values.
		MatrixStream matlabCalibrationMatrices = new MatrixStream();
		
		try {
			// A read failure only prints the stack trace, and processing continues with whatever
			// variables were read.
			BufferedInputStream inStream = new BufferedInputStream(new FileInputStream(args.length > 0 ? args[0] : "/home/user/Desktop/TOOLBOX_calib/stereo_inside_params.data"));
			matlabCalibrationMatrices.matlabCompatibleRead(inStream);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		ArrayList<Matrix> omc_ValsList = new ArrayList<Matrix>();
		ArrayList<Matrix> omc_left_ValsList = new ArrayList<Matrix>();
		
		ArrayList<Matrix> Tc_ValsList = new ArrayList<Matrix>();
		ArrayList<Matrix> Tc_left_ValsList = new ArrayList<Matrix>();
		
		ArrayList<Matrix> x_right_ValsList = new ArrayList<Matrix>();
		ArrayList<Matrix> x_left_ValsList = new ArrayList<Matrix>();
		
		ArrayList<Matrix> XX_right_ValsList = new ArrayList<Matrix>();
		ArrayList<Matrix> XX_left_ValsList = new ArrayList<Matrix>();
		
		String[] varNames = matlabCalibrationMatrices.getAllIdentifiers();
		Object[] varValues = matlabCalibrationMatrices.getAllDataObjects();
		
		// Only Matrix values are used. Every variable name and value is printed first.
		for (int i = 0; i < varNames.length; i++) {
			System.out.println(varNames[i]+"= [ "+ varValues[i] + "];");
			
			if (varValues[i] instanceof Matrix) {
				
				Matrix tmpMatrix = (Matrix)varValues[i];
				
				// Names are tested from the more specific prefix to the less specific one. omc_
				// and Tc_ without _left_ belong to the right camera, _left_ to the left, x_ to
				// image points and XX_ to board points.
				if ((varNames[i].startsWith("omc_"))&&(!varNames[i].startsWith("omc_left_"))) {
					// The numeric suffix is one-based, so omc_1 goes to slot 0. A non-numeric
					// suffix makes Integer.parseInt throw a NumberFormatException.
					int matrixIndex = Integer.parseInt(varNames[i].replace("omc_", ""));
					System.out.println("added matrix to omcValsList");
					Camera.putAt(omc_ValsList, matrixIndex-1, tmpMatrix);
				}
				else if (varNames[i].startsWith("omc_left_")) {
					int matrixIndex = Integer.parseInt(varNames[i].replace("omc_left_", ""));
					System.out.println("added matrix to omc_left_ValsList");
					Camera.putAt(omc_left_ValsList, matrixIndex-1, tmpMatrix);
				}
				else if ((varNames[i].startsWith("Tc_"))&&(!varNames[i].startsWith("Tc_left_"))) {
					int matrixIndex = Integer.parseInt(varNames[i].replace("Tc_", ""));
					System.out.println("added matrix to TcValsList");
					Camera.putAt(Tc_ValsList, matrixIndex-1, tmpMatrix);
				}
				else if (varNames[i].startsWith("Tc_left_")) {
					int matrixIndex = Integer.parseInt(varNames[i].replace("Tc_left_", ""));
					System.out.println("added matrix to Tc_left_ValsList");
					Camera.putAt(Tc_left_ValsList, matrixIndex-1, tmpMatrix);
				}
				else if (varNames[i].startsWith("x_right_")) {
					int matrixIndex = Integer.parseInt(varNames[i].replace("x_right_", ""));
					System.out.println("added matrix to x_right_ValsList");
					Camera.putAt(x_right_ValsList, matrixIndex-1, tmpMatrix);
				}
				else if (varNames[i].startsWith("x_left_")) {
					int matrixIndex = Integer.parseInt(varNames[i].replace("x_left_", ""));
					System.out.println("added matrix to x_left_ValsList");
					Camera.putAt(x_left_ValsList, matrixIndex-1, tmpMatrix);
				}
				else if (varNames[i].startsWith("XX_left_")) {
					int matrixIndex = Integer.parseInt(varNames[i].replace("XX_left_", ""));
					System.out.println("added matrix to x_left_ValsList");
					Camera.putAt(XX_left_ValsList, matrixIndex-1, tmpMatrix);
				}
				else if (varNames[i].startsWith("XX_right_")) {
					int matrixIndex = Integer.parseInt(varNames[i].replace("XX_right_", ""));
					System.out.println("added matrix to x_right_ValsList");
					Camera.putAt(XX_right_ValsList, matrixIndex-1, tmpMatrix);
				} 
				else if (varNames[i].equalsIgnoreCase("cc_left")) {
					// Intrinsic names are compared without regard to case. Focal length and centre
					// take two rows, and distortion takes five.
					cameraLeft.ccd_center.x = tmpMatrix.data[0][0];
					cameraLeft.ccd_center.y = tmpMatrix.data[1][0];
				}
				else if (varNames[i].equalsIgnoreCase("cc_right")) {
					cameraRight.ccd_center.x = tmpMatrix.data[0][0];
					cameraRight.ccd_center.y = tmpMatrix.data[1][0];
				}
				else if (varNames[i].equalsIgnoreCase("fc_left")) {
					cameraLeft.focalDistance.x = tmpMatrix.data[0][0];
					cameraLeft.focalDistance.y = tmpMatrix.data[1][0];
				}
				else if (varNames[i].equalsIgnoreCase("fc_right")) {
					cameraRight.focalDistance.x = tmpMatrix.data[0][0];
					cameraRight.focalDistance.y = tmpMatrix.data[1][0];
				}
				else if (varNames[i].equalsIgnoreCase("kc_right")) {
					cameraRight.radial_distortion_coeffs[0] = tmpMatrix.data[0][0];
					cameraRight.radial_distortion_coeffs[1] = tmpMatrix.data[1][0];
					cameraRight.radial_distortion_coeffs[2] = tmpMatrix.data[2][0];
					cameraRight.radial_distortion_coeffs[3] = tmpMatrix.data[3][0];
					cameraRight.radial_distortion_coeffs[4] = tmpMatrix.data[4][0];
				}
				else if (varNames[i].equalsIgnoreCase("kc_left")) {
					cameraLeft.radial_distortion_coeffs[0] = tmpMatrix.data[0][0];
					cameraLeft.radial_distortion_coeffs[1] = tmpMatrix.data[1][0];
					cameraLeft.radial_distortion_coeffs[2] = tmpMatrix.data[2][0];
					cameraLeft.radial_distortion_coeffs[3] = tmpMatrix.data[3][0];
					cameraLeft.radial_distortion_coeffs[4] = tmpMatrix.data[4][0];
				}
			}
		}
		
		// The collected lists become the per-image arrays, so the image count is whatever the
		// stream supplied for each prefix.
		cameraLeft.features.omkk = omc_left_ValsList.toArray(new Matrix[0]);
		cameraLeft.features.Tkk = Tc_left_ValsList.toArray(new Matrix[0]);
		cameraLeft.features.pts2D = x_left_ValsList.toArray(new Matrix[0]);
		cameraLeft.features.pts3D = XX_left_ValsList.toArray(new Matrix[0]);
		
		cameraRight.features.omkk = omc_ValsList.toArray(new Matrix[0]);
		cameraRight.features.Tkk = Tc_ValsList.toArray(new Matrix[0]);
		cameraRight.features.pts2D = x_right_ValsList.toArray(new Matrix[0]);
		cameraRight.features.pts3D = XX_right_ValsList.toArray(new Matrix[0]);
		
		// active is resized to match pts2D and set to true for every image, so calibStereoInit and
		// goCalibStereo see every image from the stream.
		cameraLeft.features.active = new boolean[cameraLeft.features.pts2D.length];
		cameraRight.features.active = new boolean[cameraRight.features.pts2D.length];
		Arrays.fill(cameraLeft.features.active, true);
		Arrays.fill(cameraRight.features.active, true);
		
		// Runs the calibration with mask 31. Results are printed and written back into the two
		// Camera objects.
		stereoCamerasCalib(cameraLeft, cameraRight);
		
	}
	
}
