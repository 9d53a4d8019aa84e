/*
 * Calibrates a camera from several images of a flat grid. Corners are found in each image, each
 * corner gets a board position on a regular grid with z = 0, and the code estimates focal lengths,
 * principal point, distortion coefficients and one rotation vector and translation per image.
 * calibFromGivenImages fills camera.features and then calls goCalibOptimIter, which reads those
 * arrays back, so they must be set before it runs. Starting values come from initIntrinsicParam
 * (through compute_homography) and computeExtrisicInit, and Gauss-Newton steps in
 * computeExtrinsicRefine and goCalibOptimIter refine them. Every refinement relies on
 * project_points2, which chains rigid_motion and rodrigues to return projected pixels and their
 * Jacobians.
 */
package app.stereo;

import app.ImageProcessor;
import app.JMiner;

import java.awt.Image;
import java.awt.Point;
import java.util.Arrays;
import java.util.Hashtable;

import javax.vecmath.Point2d;
import javax.vecmath.Vector3d;

import math.Matrix;

/**
 * The only instance state is the JMiner handed to the corner detector; every numeric routine is
 * static and works only on the matrices it is passed.
 */
public class StereoCalibrateAlgorithms {
	JMiner jminer;

	public StereoCalibrateAlgorithms(JMiner jminer){
		this.jminer = jminer;
		}

	/**
	 * Reads four entries from parameters: Boolean IPMethod and MatlabMethod, and Double
	 * blocksize_x and blocksize_y; unboxing throws if any of them is absent. Writes the detected
	 * and board points, image sizes and active flags into camera.features, runs the optimisation,
	 * names the camera and prints its estimated parameters.
	 */
	public void calibFromGivenImages(Camera camera,Image[] imgArr, Point[][]selectedPoints,Hashtable parameters){
		
		int nImg = imgArr.length;
		//IPMethod: true selects the IP fit corner detection
		//MatlabMethod: true selects the Matlab corner detection, otherwise the default detection is used
		//if both are set, IPMethod has priority
		boolean IPMethod = ((Boolean) parameters.get("IPMethod")).booleanValue();
		boolean MatlabMethod = ((Boolean) parameters.get("MatlabMethod")).booleanValue();
		// Square size of the grid; it sets the spacing of the board points built below, so
		// translations come out in the same unit.
		double blockWidth =  ((Double) parameters.get("blocksize_x")).doubleValue();
		double blockHeight =  ((Double) parameters.get("blocksize_y")).doubleValue();
		
		int[] imgWidth = new int[nImg];
		int[] imgHeight = new int[nImg];
		// One flag per image, all true; after compaction it is only cut to the new image count.
		boolean[] active = new boolean[nImg]; 
		for (int i=0;i<nImg;i++){
			imgWidth[i] =  ImageProcessor.getWidth(imgArr[i]);
			imgHeight[i] =  ImageProcessor.getHeight(imgArr[i]);
			active[i] = true;
			}
		
		//step 1: get 2D point locations
		StereoCornerDetection sCD = new StereoCornerDetection(this.jminer);
		// The chosen detector returns one 2xN pixel matrix per input image, with null where no
		// grid was found, as the compaction below expects.
		Matrix[] x_kk;
		if(IPMethod)
			x_kk = sCD.detectImagesCornersIPFit(imgArr,selectedPoints,parameters);
		else if(MatlabMethod)
			x_kk = sCD.detectImagesCornersMatlab(imgArr,selectedPoints,parameters);
		else
			x_kk = sCD.detectImagesCorners(imgArr,selectedPoints,parameters);
		
		//leave out the images in which no corner grid was found
		int found = 0;
		// found is the write position and never runs ahead of i, so each entry is copied down
		// before it could be overwritten. For results [a, null, b] the arrays start with [a, b]
		// and found = 2; the copies below cut them to that length.
		for(int i=0;i<nImg;i++)
			if(x_kk[i] != null){
				x_kk[found] = x_kk[i];
				imgWidth[found] = imgWidth[i];
				imgHeight[found++] = imgHeight[i];
				}
		nImg = found;
		x_kk = Arrays.copyOf(x_kk, nImg);
		imgWidth = Arrays.copyOf(imgWidth, nImg);
		imgHeight = Arrays.copyOf(imgHeight, nImg);
		// Every flag is still true, so truncating keeps them aligned with the surviving images.
		active = Arrays.copyOf(active, nImg);
		
		//get 3D point locations
		Matrix[] X_kk = new Matrix[nImg];
		// Recovers the grid shape from the detection order: a run of points with strictly rising y
		// is one grid column, and a point whose y is not above the previous one starts a new
		// column. end starts 0.1 above the first y, so the first point always opens column 0.
		// After the loop row and col are last indices, and the increments turn them into counts.
		// The count of the last run is used for every column, so all runs must have equal length.
		for(int i=0;i<nImg;i++){
			X_kk[i] = new Matrix(3,x_kk[i].columns);
			double end = x_kk[i].data[1][0]+0.1;
			int row = 0;
			int col = -1;
			for(int j=0;j<x_kk[i].columns;j++){
				if (x_kk[i].data[1][j]> end){
					row++;
					end = x_kk[i].data[1][j];
					}
				else{ 
					row =0;
					col++;
					end = x_kk[i].data[1][j];
					}
				}
			row++;
			col++;
			// 3D position of each points
			int index = 0;
			// Board points are laid out column by column in the detection order, starting from the
			// last column index. For a 3x3 grid with both block sizes 100, the first three points
			// get (0,200,0), (100,200,0), (200,200,0), then (0,100,0), and so on down to
			// (200,0,0). Row position n times blockHeight goes into x, column position m times
			// blockWidth into y, and z is always 0, which makes the target planar for
			// computeExtrisicInit.
			for(int m=col-1;m>=0;m--)
				for(int n=0;n<row;n++){
					X_kk[i].data[0][index] = n*blockHeight;
					X_kk[i].data[1][index] = m*blockWidth;
					X_kk[i].data[2][index] = 0;
					index++; 
					}
			}
		// goCalibOptimIter reads these arrays back, so they must be stored before it is called.
		camera.features.pts2D = x_kk;
		camera.features.pts3D = X_kk;
		camera.features.imgWidth=imgWidth;
		camera.features.imgHeight=imgHeight;
		camera.features.active=active;
		
		// Bit masks decoded by goCalibOptimIter. The combined value is 1|2|4|16|8 = 31 and
		// EST_ALPHA is 0, so on this path skew is never estimated, while focal length, principal
		// point and four distortion coefficients are.
		int EST_ASPECT_RATIO = 1;
		int EST_FC = 1<<1;
		int CHECK_COND = 1<<2;
		int CENTER_OPTIM = 1<<3;
		int EST_DIST = 1<<4;
		int EST_ALPHA = (0) | 0;
		int estimationParameters = EST_ASPECT_RATIO | EST_FC | CHECK_COND | EST_DIST | EST_ALPHA | CENTER_OPTIM;

		// 2: optimize calibration
		this.goCalibOptimIter(camera,estimationParameters);
		
		// Reports the estimate on standard output; radial_distortion_coeffs is read at indices 0
		// to 4, which goCalibOptimIter fills from a five-element array.
		camera.name = "calibrated camera";
		System.out.println("focus is: " + camera.focalDistance.x + ", " + camera.focalDistance.y);

		System.out.println("center is: " + camera.ccd_center.x + ", " + camera.ccd_center.y);

		System.out.println("alpha is: " + camera.pixelSkewAngle );
		
		System.out.println("k is: " + camera.radial_distortion_coeffs[0] + ", " +
				camera.radial_distortion_coeffs[1] + ", " +
				camera.radial_distortion_coeffs[2] + ", " +
				camera.radial_distortion_coeffs[3] + ", " +
				camera.radial_distortion_coeffs[4]   );

		// One rotation vector and one translation per image that survived detection, each a 3x1
		// matrix.
		for(int i=0;i<camera.features.omkk.length;i++){
			System.out.println("om["+i+"] is: " + camera.features.omkk[i].data[0][0] + ", " +
					camera.features.omkk[i].data[1][0] + ", " +
					camera.features.omkk[i].data[2][0]);
			System.out.println("T["+i+"] is: " + camera.features.Tkk[i].data[0][0] + ", " +
					camera.features.Tkk[i].data[1][0] + ", " +
					camera.features.Tkk[i].data[2][0]     );
			}
		}
	
	/**
	 * Estimates intrinsics by damped Gauss-Newton. Each pass builds the normal equations over all
	 * intrinsic and extrinsic parameters, solves for the kept ones, applies only the intrinsic
	 * part, then recomputes every pose from scratch with the new intrinsics. It stops after 30
	 * passes or when the relative change of focal length and principal point falls to 1e-9, then
	 * writes the results into camera.
	 */
	public void goCalibOptimIter(Camera camera,int estimationParameters){
		//Runs the calibration optimization on the 2D/3D points stored in camera.features
		//and stores the intrinsic and extrinsic parameters back into camera.
		//estimationParameters bits: 1 aspect ratio, 2 focal length, 4 check condition,
		//8 principal point, 16 distortion, 32 skew.
		
		int EST_ASPECT_RATIO = estimationParameters & 0x00000001;
		// Each flag is shifted down to 0 or 1 so it can serve as a count in the offsets into the
		// reduced parameter vector below.
		int EST_FC = (estimationParameters & 0x00000002)>>1;
		int CHECK_COND = (estimationParameters & 0x00000004)>>2;
		int CENTER_OPTIM = (estimationParameters & 0x00000008)>>3;
		int EST_DIST = (estimationParameters & 0x00000010)>>4;
		int EST_ALPHA = (estimationParameters & 0x00000020)>>5;
		
		// With a single view, the principal point and skew stay at their starting values.
		if(camera.features.active.length < 2){
			CENTER_OPTIM = 0;
			EST_ALPHA = 0;
			System.out.println("the principal point is NOT estimated");
			}

		if(CENTER_OPTIM == 1 && camera.features.active.length < 5){
			System.out.println("WARNING: The principal point estimation may be unreliable (using less than 5 images for calibration)");
			}

		// Focal off forces the aspect flag on, and aspect off forces focal on, so the two flags
		// never end up both off.
		if(EST_FC != 1)
			EST_ASPECT_RATIO = 1;
		if(EST_ASPECT_RATIO != 1)
			EST_FC = 1;

		Matrix[] x_kk = camera.features.pts2D;
		Matrix[] X_kk = camera.features.pts3D;
		int[] nx = camera.features.imgWidth;
		int[] ny = camera.features.imgHeight;
		
		// MaxIter also bounds the first pose refinement. alpha_smooth damps the joint step as 1 -
		// (1 - 0.1)^(iter+1): 0.1 on the first pass, 0.19 on the second, 0.271 on the third,
		// approaching a full step later. thresh_cond is the condition limit handed to
		// computeExtrinsicRefine.
		int MaxIter = 30;
		double alpha_smooth = (float) 0.1;
		double thresh_cond = 1e6;
		
		int[] nPointView = new int[x_kk.length];
		for(int i=0;i<x_kk.length;i++){
			nPointView[i] = x_kk[i].columns;
			}

		// Mask on the starting distortion: the fifth coefficient starts at zero and, as below, is
		// never updated.
		double[] est_dist = new double[]{1,1,1,1,0};
		// Only the first image's width and height set the starting principal point, so all images
		// are taken to share one size.
		double[] intrinsic = initIntrinsicParam(x_kk,X_kk,nx[0],ny[0]);
		
		// initIntrinsicParam returns fx, fy, cx, cy, five distortion coefficients and skew, in
		// that order.
		Point2d f = new Point2d(intrinsic[0], intrinsic[1]);
		Point2d c = new Point2d(intrinsic[2], intrinsic[3]);
		//{f, c, k, alpha}
		double[] k = new double[]{intrinsic[4],intrinsic[5],intrinsic[6],intrinsic[7],intrinsic[8]};
		double alpha = intrinsic[9];
		for(int i=0;i<5;i++){ k[i] *= est_dist[i];}
		
		//Compute the extrinsic parameters
		Matrix[] omckk = new Matrix[x_kk.length];
		Matrix[] Tckk = new Matrix[x_kk.length];
		for(int i=0;i < x_kk.length;i++){ //Note that the value of the input k and alpha are k=[0;0;0;0;0] and alpha=0
			Matrix[] extrisicInit = computeExtrisicInit(x_kk[i],X_kk[i],f,c,k,alpha);
			omckk[i] = extrisicInit[0];//rotation
			Tckk[i] = extrisicInit[1];//translate
			Matrix[] extrisicRefine = computeExtrinsicRefine(omckk[i],Tckk[i],x_kk[i],X_kk[i],f,c,k,alpha,MaxIter,thresh_cond);
			omckk[i] = extrisicRefine[0]; //rotation
			Tckk[i] = extrisicRefine[1]; //translate
			}
		
		double change = 1; //used to set up the termination criterion.
		int iter = 0;
		int n = x_kk.length;
		System.out.print("Gradient descent iterations: ");
		while(change>1e-9 && iter<MaxIter) {
			System.out.print((iter) + "...");

			//first compute image derivatives w.r.t 'intrinsic + extrinsic'
			int nIma = n;
			// Layout of the full system: 0-1 focal lengths, 2-3 principal point, 4 skew, 5-9
			// distortion, 10-14 never selected, then six entries per image from 15 + 6*kk (three
			// rotation, three translation). With two images it is 27x27.
			Matrix JJ3 = new Matrix(10+5+6*nIma, 10+5+6*nIma, 0);
			Matrix ex3 = new Matrix(10+5+6*nIma, 1, 0);

		for (int kk=0; kk < n; kk++) {
			int Np = nPointView[kk];
			Matrix[] project = project_points2(X_kk[kk],omckk[kk], Tckk[kk], f, c, k, alpha);
			Matrix x = project[0];
			Matrix dxdom = project[1];
			Matrix dxdT = project[2];
			Matrix dxdf = project[3];
			Matrix dxdc = project[4];
			Matrix dxdk = project[5];
			Matrix dxdalpha = project[6];
			// The residual is measured minus projected pixels (2xN), so adding the solved step
			// moves the projection toward the measurement.
			Matrix exkk = Matrix.sub(x_kk[kk],x);
			
			//A: derivatives w.r.t. the intrinsic parameters, B: w.r.t. the extrinsic parameters of this image
			Matrix A = new Matrix(10, dxdf.rows);
			Matrix B = new Matrix(6, dxdom.rows);
			// Columns of A and B follow the interleaved rows of project_points2, x then y for each
			// point, so A (10x2N) and B (6x2N) hold transposed Jacobians.
			for(int i=0; i< dxdf.rows; i++){
				A.data[0][i] = dxdf.data[i][0];
				A.data[1][i] = dxdf.data[i][1];
				A.data[2][i] = dxdc.data[i][0];
				A.data[3][i] = dxdc.data[i][1];
				A.data[4][i] = dxdalpha.data[i][0];
				
				A.data[5][i] = dxdk.data[i][0];
				A.data[6][i] = dxdk.data[i][1];
				A.data[7][i] = dxdk.data[i][2];
				A.data[8][i] = dxdk.data[i][3];
				A.data[9][i] = dxdk.data[i][4];
				
				for(int j=0; j<3; j++){
					B.data[j][i] = dxdom.data[i][j];
					B.data[j+3][i] = dxdT.data[i][j];
					}
				}
			
			// Intrinsics are shared by every image, so their block is summed over images, while
			// each pose gets its own diagonal block.
			Matrix AA = Matrix.multiply_M1M2t(A, A);
			//JJ3(1:10,1:10) = JJ3(1:10,1:10) + AA;
			for(int i=0; i< 10; i++)
				for(int j=0; j< 10; j++)
					JJ3.data[i][j] += AA.data[i][j];
			
			
			// Blocks linking two different images stay zero because one image's residuals do not
			// depend on another image's pose.
			Matrix BB = Matrix.multiply_M1M2t(B, B);
			for(int i=0; i< 6; i++)
				for(int j=0; j< 6; j++)
					JJ3.data[i+15+kk*6][j+15+kk*6] = BB.data[i][j];
			
			Matrix AB = Matrix.multiply_M1M2t(A, B);
			for(int i=0; i< 10; i++)
				for(int j=0; j< 6; j++)
					JJ3.data[i][j+15+kk*6] = AB.data[i][j];
			// The cross block is written both above and below the diagonal so JJ3 stays symmetric.
			for(int i=0; i< 10; i++)
				for(int j=0; j< 6; j++)
					JJ3.data[j+15+kk*6][i] = AB.data[i][j];
			
			//reshape exkk to a column vector
			Matrix exkkReshape = new Matrix(exkk.columns*2, 1);
			// Flattening to x0, y0, x1, y1, ... matches the column order of A and B.
			for(int i=0; i< exkk.columns;i++){
				exkkReshape.data[i*2][0]=exkk.data[0][i];
				exkkReshape.data[i*2+1][0]=exkk.data[1][i];
				}
			//accumulate the intrinsic part of the error gradient
			Matrix Aexkk = Matrix.multiply(A,exkkReshape);
			// The intrinsic gradient accumulates across images; the extrinsic gradient of image kk
			// goes into its own six slots.
			for(int i=0; i< 10; i++)
				ex3.data[i][0] += Aexkk.data[i][0];

			Matrix Bexkk = Matrix.multiply(B,exkkReshape);
			for(int i=0; i< 6; i++)
				ex3.data[i+15+kk*6][0] = Bexkk.data[i][0];
			}

			// Count of intrinsic entries kept, with four distortion coefficients always among
			// them. With the defaults from calibFromGivenImages (focal and principal point on,
			// skew off) this is 8, and three images give ind_Jac a length of 26.
			int validParam = EST_FC*2 + CENTER_OPTIM*2 + EST_ALPHA + 4;
			int[] ind_Jac = new int[validParam + 6*nIma];
			//valid parameters are fx, fy, cx, cy, alpha, k1, k2, k3, k4, k5, omc, tc

			int i=0;
			// i walks the full layout and index walks ind_Jac. For those defaults ind_Jac becomes
			// 0, 1, 2, 3, 5, 6, 7, 8, then 15 onward to 15 + 6*nIma - 1: skew slot 4 is skipped,
			// and of the distortion slots only 5 to 8 are kept.
			int index = 0;
			if(EST_FC == 1){
				ind_Jac[index] = i;
				ind_Jac[index+1] = i+1;
				index+=2;
				i+=2;
				}
			else
				i+=2;

			if(CENTER_OPTIM == 1){
				ind_Jac[index] = i;
				ind_Jac[index+1] = i+1;
				index+=2;
				i+=2;
				}
			else
				i+=2;
			if(EST_ALPHA == 1){
				ind_Jac[index] = i;
				index++;
				i++;
				}
			else
				i++;
			//4 distortion coefficients
			for(int j=0;j<4;j++){
				ind_Jac[index+j] = i+j;
				}
			index+=4;
			// Steps past all five distortion slots although only four were kept, so the fifth
			// coefficient stays fixed; the next step skips the reserved 10-14 so pose entries
			// start at 15.
			i+=5;
			//the extrinsic parameters start at 15
			i+=5;
			
			for(int j=0;j<6*nIma;j++)
				ind_Jac[index+j] = i+j;

			// Keeping only the selected rows and columns removes fixed parameters from the solve
			// and drops the all-zero reserved rows 10-14, which would otherwise make the matrix
			// singular.
			Matrix temp1 = new Matrix(validParam+6*nIma, validParam+6*nIma);
			for(int i1=0;i1<validParam+6*nIma;i1++){
				for(int j=0;j<validParam+6*nIma;j++){
					temp1.data[i1][j] = JJ3.data[ind_Jac[i1]][ind_Jac[j]];
					}
				}

			JJ3 = temp1;
			Matrix temp2 = new Matrix(validParam+6*nIma, 1);
			for(int i1=0;i1<validParam+6*nIma;i1++){
				temp2.data[i1][0] = ex3.data[ind_Jac[i1]][0];
				}
			ex3 = temp2;

			// JJ3 and ex3 now hold J'J and J'e for the kept parameters, so JJ2_inv times ex3 is
			// the Gauss-Newton step; it is scaled by the damping factor before use.
			Matrix JJ2_inv = JJ3.invert();

			//alpha smooth is a single val
			double alpha_smooth2 = (1 - Math.pow(( 1 - alpha_smooth ), (iter+1)));
			//find the update vector
			Matrix param_innov = Matrix.multiply(JJ2_inv,ex3).scale(alpha_smooth2);

			//compute the updated parameter vector
			Point2d fc_current = new Point2d();
			// Only the intrinsic part of param_innov is applied; its pose entries are not read
			// because poses are re-estimated below. Offsets shift with the flags: focal at 0-1,
			// principal point after EST_FC*2 entries, skew after that, then four distortion
			// coefficients.
			if(EST_FC == 1){
				fc_current.x = f.x + param_innov.data[0][0];
				fc_current.y = f.y + param_innov.data[1][0];
				}
			else{
				fc_current.x = f.x;
				fc_current.y = f.y;
				}
			
			Point2d cc_current = new Point2d();
			if(CENTER_OPTIM == 1){
				cc_current.x = c.x + param_innov.data[EST_FC*2][0];
				cc_current.y = c.y + param_innov.data[EST_FC*2+1][0];
				}
			else{
				cc_current.x = c.x;
				cc_current.y = c.y;
				}
			
			double alpha_current = alpha;
			if(EST_ALPHA == 1){
				alpha_current = alpha + param_innov.data[EST_FC*2+CENTER_OPTIM*2][0];
				}
			
			// With the default flags the distortion increments are read from rows 4 to 7.
			double[] kc_current = new double[5];
			for(int i1=0;i1<4;i1++)
				kc_current[i1] = k[i1] + param_innov.data[EST_FC*2+CENTER_OPTIM*2+EST_ALPHA+i1][0];
			kc_current[4] = k[4]; //the 5th coefficient is not estimated
			
			//Need to check for convergence:
			change = Math.sqrt((f.distanceSquared(fc_current) + c.distanceSquared(cc_current)));
			// The change in focal length and principal point is taken relative to their new size,
			// and it must be computed before f and c are replaced. For example, f from (800,800)
			// to (801,800) with c at (320,240) gives a step of 1 and a size of
			// sqrt(800²+800²+320²+240²) = 1200, so change is about 8.3e-4. Skew and distortion do
			// not enter the test.
			change /= Math.sqrt(
					((fc_current.x*fc_current.x)+(fc_current.y*fc_current.y)+(cc_current.x*cc_current.x)+(cc_current.y*cc_current.y))
					);
			
			//apply updates
			//update extrinsic parameters
			int MaxIter2 = 20;
			// Each pose is rebuilt from the closed-form start rather than updated in place, using
			// the new intrinsics and up to MaxIter2 refinement steps.
			for(int kk=0;kk<nIma;kk++){
				Matrix omc_current = new Matrix(3,1);
				Matrix Tc_current = new Matrix(3,1);
				
				//extrinsic parameters
				Matrix[] extInit = computeExtrisicInit(x_kk[kk],X_kk[kk],fc_current,cc_current,kc_current,alpha_current);
				omc_current = extInit[0];
				Tc_current = extInit[1];
				Matrix[] extRefin = computeExtrinsicRefine(omc_current,Tc_current,x_kk[kk],X_kk[kk],fc_current,cc_current,kc_current,alpha_current,MaxIter2,thresh_cond);
				omckk[kk]=extRefin[0];
				Tckk[kk]=extRefin[1];
				}
			
			// Intrinsics are committed only after the poses, whose recomputation already used the
			// new values.
			f = fc_current;
			c = cc_current;
			alpha = alpha_current;
			k = kc_current;
		iter = iter + 1;
		}//end while loop
		System.out.println("End Iteration");
		// New Point2d objects and a fresh array are written, so camera does not share the local
		// objects.
		camera.focalDistance = new Point2d(f);
		camera.ccd_center = new Point2d(c);
		camera.pixelSkewAngle = alpha;
		camera.radial_distortion_coeffs = new double[k.length];
		for(int i=0;i<k.length;i++)
			camera.radial_distortion_coeffs[i] = k[i]; 
		camera.features.omkk = omckk;
		camera.features.Tkk = Tckk;
		}

	//Initialization of intrinsic parameters
	public static double[] initIntrinsicParam(Matrix[] x_kk,Matrix[]X_kk,int nx,int ny){

		//Initialize the principal point to the center of the image,
		//the skew and the distortion to 0, and solve for the focal length.
		Point2d fc = new Point2d();
		Point2d cc = new Point2d();
		double[] kc = new double[5];
		double alpha_c = 0;

		//Estimate the homography between the image points and the squares (it is planar)
		int n_ima = x_kk.length;

		// One homography per image maps board x, y to pixels; only the first entry of
		// compute_homography's result is needed.
		Matrix[] H = new Matrix[n_ima];
		for (int i=0;i<n_ima;i++){
			Matrix[] H_MA = compute_homography(x_kk[i],X_kk[i].getSubBlock(0, 0,X_kk[i].getColumns(),2));
			H[i] = H_MA[0];
			}
		
		// Image centre as the starting principal point: a 640x480 image gives (319.5, 239.5).
		Point2d c_init = new Point2d(nx / 2.0f - 0.5f, ny / 2.0f - 0.5f);

		//Initialization of the distortion coefficients:
		double[] k_init = new double[5];
		for(int i=0;i<5;i++){
			k_init[i]=0;
			}

		//Solve for the focal length:
		Matrix A = new Matrix(2 * n_ima, 2);
		Matrix b = new Matrix(2*n_ima,1);
		// Sub_cc moves the principal point to the origin, so afterwards each homography is
		// diag(fx, fy, 1) times rotation columns, up to scale.
		Matrix Sub_cc = new Matrix(3,3,0);
		//Sub_cc = [[1,0,-c_init(1)];[0,1,-c_init(2)];[0,0,1]];
		Sub_cc.data[0][0] = 1;
		Sub_cc.data[0][2] = -c_init.x;
		Sub_cc.data[1][1] = 1;
		Sub_cc.data[1][2] = -c_init.y;
		Sub_cc.data[2][2] = 1;
		for(int kk=0;kk<n_ima;kk++){
			//Subtract the principal point away:
			H[kk] = Matrix.multiply(Sub_cc,H[kk]);
			// The first two columns are images of the board's x and y directions. Their half sum
			// and half difference are images of the two diagonals of a square, which are also
			// perpendicular. Scaling each vector to unit length leaves the constraints unchanged
			// but keeps their sizes comparable.
			Matrix V_hori_pix= H[kk].getSubBlock(0, 0,1,3);
			Matrix V_vert_pix= H[kk].getSubBlock(1, 0,1,3);
			Matrix V_diag1_pix = Matrix.add(V_hori_pix,V_vert_pix).scale(0.5f);
			Matrix V_diag2_pix = Matrix.sub(V_hori_pix,V_vert_pix).scale(0.5f);
			V_hori_pix = V_hori_pix.scale((1/ V_hori_pix.norm()));
			V_vert_pix = V_vert_pix.scale((1/ V_vert_pix.norm()));
			V_diag1_pix = V_diag1_pix.scale((1/ V_diag1_pix.norm()));
			V_diag2_pix = V_diag2_pix.scale((1/ V_diag2_pix.norm()));

			double a1 = V_hori_pix.data[0][0];
			double b1 = V_hori_pix.data[1][0];
			double c1 = V_hori_pix.data[2][0];
			double a2 = V_vert_pix.data[0][0];
			double b2 = V_vert_pix.data[1][0];
			double c2 = V_vert_pix.data[2][0];
			double a3 = V_diag1_pix.data[0][0];
			double b3 = V_diag1_pix.data[1][0];
			double c3 = V_diag1_pix.data[2][0];
			double a4 = V_diag2_pix.data[0][0];
			double b4 = V_diag2_pix.data[1][0];
			double c4 = V_diag2_pix.data[2][0];

			// Perpendicular directions give a1*a2/fx² + b1*b2/fy² + c1*c2 = 0, which is linear in
			// 1/fx² and 1/fy². Each image adds two such rows, one for the axes and one for the
			// diagonals.
			A.data[2*kk][0]=a1*a2;
			A.data[2*kk][1]=b1*b2;
			A.data[2*kk+1][0]=a3*a4;
			A.data[2*kk+1][1]=b3*b4;
			b.data[2*kk][0]=-c1*c2;
			b.data[2*kk+1][0]=-c3*c4;
			}

		Point2d f_init =new Point2d();
		// With fx = fy = f, each row reads (row sum of A) = f² times b, so f² is the least-squares
		// slope b'·sumA / b'·b, and its square root is used for both focal lengths.
		Matrix sumA = Matrix.add(A.getSubBlock(0, 0, 1, 2*n_ima), A.getSubBlock(1, 0, 1, 2*n_ima));
		double f = Matrix.multiply_M1tM2(b, sumA).data[0][0];
		f /=  b.multiply_MtM().data[0][0];
		f = Math.sqrt(f);

		f_init.x= f;
		f_init.y= f;
		fc=f_init;
		cc = c_init;
		kc = k_init;
		// Layout expected by goCalibOptimIter: fx, fy, cx, cy, five distortion coefficients, skew;
		// distortion and skew are always zero here.
		double[] toReturn = new double[10];
		toReturn[0]=fc.x;
		toReturn[1]=fc.y;
		toReturn[2]=cc.x;
		toReturn[3]=cc.y;
		toReturn[4]=kc[0];
		toReturn[5]=kc[1];
		toReturn[6]=kc[2];
		toReturn[7]=kc[3];
		toReturn[8]=kc[4];
		toReturn[9]=alpha_c;
		return toReturn;
		}

	/**
	 * Returns [rotation vector, translation, rotation matrix] for one view. Pixels are first
	 * normalised with the given intrinsics, then the 3D points are classified by the spread of
	 * their centred scatter matrix. Planar points go through a homography and Gram-Schmidt; other
	 * points go through a linear solve for a 3x4 pose. Both branches pass the rotation through
	 * rodrigues twice, so the matrix returned is the exact rotation of the returned vector.
	 */
	public static Matrix[] computeExtrisicInit(Matrix x_kk,Matrix X_kk,Point2d fc, Point2d cc, double[] kc,  double alpha_c){

		Matrix omckk=null;
		Matrix Tckk=null;
		Matrix Rckk=null;

		//Normalize the image projection according to the intrinsic parameters of the camera:
		Matrix xn = normalize_pixel(x_kk,fc,cc,kc,alpha_c);

		int Np = x_kk.getColumns();

		//Computes the extrinsic parameters attached to a 3D planar structure X_kk.
		//Initialization using a planar homography.
		//Normalization:

		Matrix X_mean = new Matrix(3,1,0);
		// Centroid of the 3D points; subtracting it gives Y zero mean, so YY is their scatter
		// matrix.
		for(int i=0;i < X_kk.getColumns();i++){
			X_mean.data[0][0] += X_kk.data[0][i];
			X_mean.data[1][0] += X_kk.data[1][i];
			X_mean.data[2][0] += X_kk.data[2][i];
			}

		X_mean = X_mean.scale(1.0f/X_kk.getColumns());
		Matrix Y = new Matrix(3,X_kk.getColumns());
		for(int i=0;i<X_kk.getColumns();i++){
			Y.data[0][i] = X_kk.data[0][i] - X_mean.data[0][0];
			Y.data[1][i] = X_kk.data[1][i] - X_mean.data[1][0];
			Y.data[2][i] = X_kk.data[2][i] - X_mean.data[2][0];
			}

		Matrix YY = Y.multiply_MMt();
		Matrix[] USV = YY.MAXsvd(true);
		Matrix U = USV[0];
		Matrix S = USV[1];
		Matrix V = USV[2];
		// Ratio of the third singular value to the second, near zero when the points lie on a
		// plane; fewer than five points also take the planar branch.
		double r = S.data[2][2]/S.data[1][1];

		if((r < 1e-3) || Np<5) {// planar structure:
			// R_transform turns the point plane into z = 0 in a new frame. If the top two entries
			// of its third column are below 1e-6, the plane is already level and the identity is
			// used instead.
			Matrix R_transform = V.transpose();
			double R_trans_sub_norm = Math.sqrt((R_transform.data[0][2]*R_transform.data[0][2]) + (R_transform.data[1][2]*R_transform.data[1][2]));
			if(R_trans_sub_norm < 1e-6)
				R_transform = Matrix.Identity(3);
			// Negating a 3x3 matrix flips the sign of its determinant, turning a reflection into a
			// proper rotation.
			if(R_transform.determinant() < 0)
				R_transform = R_transform.scale(-1.0f);

			// T_transform = -R_transform·mean, so X_new is centred on the origin with z near 0,
			// and only its x and y rows enter the homography.
			Matrix T_transform = Matrix.multiply(R_transform,X_mean);
			T_transform = T_transform.scale(-1.0f);

			Matrix X_new = Matrix.multiply(R_transform,X_kk);
			Matrix temp = new Matrix(1,Np,1);
			X_new = Matrix.add(X_new,Matrix.multiply(T_transform,temp));
			Matrix[] H3 = compute_homography(xn, X_new.getSubBlock(0, 0, Np, 2));
			Matrix H = H3[0];
			// Scaling by the mean length of the first two columns brings them close to unit
			// rotation columns; the third column, scaled the same way, becomes the translation.
			double sc = (Math.sqrt(H.getColumn(0).normSquared()) + Math.sqrt(H.getColumn(1).normSquared()))/2.0;
			H=H.scale(1/sc);
			Matrix u1 = H.getColumn(0);
			u1 = u1.scale((1.0f/Math.sqrt(u1.normSquared())));
			Matrix u2 = H.getColumn(1);
			double dot = (u1.data[0][0] * u2.data[0][0]) + (u1.data[1][0] * u2.data[1][0]) + (u1.data[2][0] * u2.data[2][0]) ;
			// Gram-Schmidt: removing u2's component along u1 and normalising, then taking u3 = u1
			// × u2, gives an orthonormal frame with determinant +1.
			u2 = Matrix.sub(u2, u1.scale(dot));
			u2 = u2.scale(1.0f/Math.sqrt(u2.normSquared()));
			Matrix u3 = Matrix.cross(u1, u2);
			Matrix RRR = new Matrix(3, 3);
			for (int i=0;i<3;i++){
				RRR.data[i][0] = u1.data[i][0];
				}
			for (int i=0;i<3;i++){
				RRR.data[i][1] = u2.data[i][0];
				}
			for (int i=0;i<3;i++){
				RRR.data[i][2] = u3.data[i][0];
				}

			Matrix[] matrixArrayomckk = rodrigues(RRR);
			omckk = matrixArrayomckk[0];
			Matrix[] matrixArrayRckk = rodrigues(omckk);
			Rckk = matrixArrayRckk[0];
			// The pose in the levelled frame is (RRR, third column of H). Since X_cam =
			// R·(R_transform·X + T_transform) + T, the translation gains R·T_transform and the
			// rotation becomes R·R_transform. T must be updated first, while Rckk is still the
			// levelled rotation.
			Tckk = H.getSubBlock(2, 0, 1, H.getRows());
			Tckk = Matrix.add(Tckk, Matrix.multiply(Rckk, T_transform));
			Rckk = Matrix.multiply(Rckk,R_transform);

			matrixArrayomckk = rodrigues(Rckk);
			omckk = matrixArrayomckk[0];
			matrixArrayRckk = rodrigues(omckk);
			Rckk = matrixArrayRckk[0];

			}
		else { // Non planar structure!
			// Non-planar points: the 12 unknowns are the rotation entries in column order (0-8)
			// and the translation (9-11) of an unscaled pose. Each point gives two equations: xn
			// times the third row equals the first row, and yn times the third row equals the
			// second row.
			Matrix xX= new Matrix(3,Np);
			for(int row=0;row<3;row++)
				for(int col=0;col<Np;col++)
					xX.data[row][col] = xn.data[0][col] * X_kk.data[row][col];
			Matrix yX= new Matrix(3,Np);
			for(int row=0;row<3;row++)
				for(int col=0;col<Np;col++)
					yX.data[row][col] = xn.data[1][col] * X_kk.data[row][col];

			Matrix J = new Matrix (2*Np,12,0);
			for(int row=0;row<Np;row++){
				J.data[row*2][0] = -X_kk.data[0][row];
				J.data[row*2][3] = -X_kk.data[1][row];
				J.data[row*2][6] = -X_kk.data[2][row];
				J.data[row*2+1][1]= X_kk.data[0][row];
				J.data[row*2+1][4]= X_kk.data[1][row];
				J.data[row*2+1][7]= X_kk.data[2][row];
				J.data[row*2][2] = xX.data[0][row];
				J.data[row*2][5] = xX.data[1][row];
				J.data[row*2][8] = xX.data[2][row];
				J.data[row*2+1][2] = -yX.data[0][row];
				J.data[row*2+1][5] = -yX.data[1][row];
				J.data[row*2+1][8] = -yX.data[2][row];
				J.data[row*2][11] = xn.data[0][row];
				J.data[row*2+1][11] = -xn.data[1][row];
				J.data[row*2][9] = -1;
				J.data[row*2+1][10] = 1;
				}

			// The solution is column 11 of V from the SVD of J'J, the direction J maps closest to
			// zero; it is known only up to scale and sign.
			Matrix JJ = J.multiply_MtM();
			USV = JJ.MAXsvd(true);
			U = USV[0];
			S = USV[1];
			V = USV[2];

			//extract the rotation matrix:
			Matrix RR = new Matrix(3,3);
			// Entries 0-8 fill RR in column order. A negative determinant means the sign is wrong,
			// so the whole vector, translation included, is negated.
			for(int row=0;row<3;row++)
				for(int col=0;col<3;col++)
					RR.data[row][col] = V.data[col*3+row][11];
			if(RR.determinant() < 0){
				RR = RR.scale(-1);
				for(int row=0;row<12;row++)
					V.data[row][11] = -V.data[row][11];
				}
			USV = RR.MAXsvd(true);
			Matrix Ur = USV[0];
			Matrix Sr = USV[1];
			Matrix Vr = USV[2];

			// U·V' from the SVD of RR is the rotation nearest to RR.
			Rckk = Matrix.multiply_M1M2t(Ur,Vr);

			//normalize Rckk:
			double RckkNorm = 0;
			for(int row=0;row<3;row++)
				for(int col=0;col<3;col++)
					RckkNorm += Rckk.data[row][col] * Rckk.data[row][col];
			RckkNorm = Math.sqrt(RckkNorm);

			// sc is the unknown scale of the solution: the length of its rotation part over the
			// Frobenius norm of Rckk (√3 for a rotation). Dividing the last three entries by sc
			// gives the translation in the units of X_kk.
			double sc = Math.sqrt(V.getSubBlock(11, 0, 1, 9).normSquared()) / RckkNorm;
			Tckk = new Matrix(3,1);
			for(int i=0;i<3;i++)
				Tckk.data[i][0] = V.data[9+i][11]/sc;

			Matrix[] matrixArray = rodrigues(Rckk);
			omckk = matrixArray[0];
			matrixArray = rodrigues(omckk);
			Rckk = matrixArray[0];

			}
		Matrix[] toReturn = new Matrix[3];
		toReturn[0]=omckk;
		toReturn[1]=Tckk;
		toReturn[2]=Rckk;
		return toReturn;
		}

	/**
	 * Gauss-Newton refinement of one pose, treated as the 6-vector [om; T], with intrinsics held
	 * fixed. It stops when the relative step falls to 1e-10, after MaxIter steps, or at once when
	 * the Jacobian's condition estimate exceeds thresh_cond, keeping the current pose. Returns
	 * [om, T, R, last Jacobian]; the inputs are copied, so the caller's matrices are not changed.
	 */
	public static Matrix[] computeExtrinsicRefine(Matrix omc_init,Matrix Tc_init,Matrix x_kk,Matrix X_kk,Point2d fc,Point2d cc,double[] kc,double alpha_c,int MaxIter, double thresh_cond){
		//Refine the rotation vector and translationd vector
		Matrix omckk = new Matrix(3, 1);
		Matrix Tckk = new Matrix(3, 1);
		Matrix param = new Matrix(6,1);
		for(int i=0;i<3;i++){
			omckk.data[i][0]=omc_init.data[i][0];
			Tckk.data[i][0]=Tc_init.data[i][0];
			param.data[i][0]=omckk.data[i][0];
			param.data[i+3][0]=Tckk.data[i][0];
			}

		//Initialization
		double change = 1;
		int iter = 0;
		int n = x_kk.getColumns();
		// JJ is reused across iterations; each pass overwrites every entry, since dxdom and dxdT
		// have 2n rows.
		Matrix JJ = new Matrix(2*n,6);
		//Gradient
		while( change > 1e-10 && iter < MaxIter ){
			Matrix[] x_MA = project_points2(X_kk,omckk,Tckk,fc,cc,kc,alpha_c);
			Matrix x = x_MA[0];
			Matrix dxdom = x_MA[1];
			Matrix dxdT = x_MA[2];
			Matrix ex = new Matrix(2*n,1);
			for(int i=0;i<n;i++){
				ex.data[i*2][0] = x_kk.data[0][i] - x.data[0][i];
				ex.data[i*2 +1][0] = x_kk.data[1][i] - x.data[1][i]; 
				}
			
			for(int i=0;i<n*2;i++)
				for(int j=0;j<3;j++){
					JJ.data[i][j] = dxdom.data[i][j];
					JJ.data[i][j+3] = dxdT.data[i][j];
					}
			
			// JJ.norm() divided by the sixth singular value, which grows large when some
			// combination of pose parameters barely moves the projections.
			double condJJ = JJ.norm() / JJ.MAXsvd(true)[1].data[5][5];
			if(condJJ > thresh_cond){
				change = 0;
				}
			else{
				Matrix JJ2 = JJ.multiply_MtM();
				// Least-squares step (JJ'JJ)⁻¹JJ'·ex. It is added because ex is measured minus
				// projected and JJ is the derivative of the projection.
				Matrix param_innov =  Matrix.multiply( Matrix.multiply_M1M2t(JJ2.invert(), JJ), ex );
				Matrix param_up = Matrix.add(param, param_innov);
				// Relative size of the step against the updated vector: a step of norm 0.001 on a
				// vector of norm 10 gives 1e-4.
				change = param_innov.norm() / param_up.norm();
				param = param_up.copy();
				iter = iter+1;
				for(int i=0;i<3;i++){
					omckk.data[i][0]=param.data[i][0];
					Tckk.data[i][0]=param.data[i+3][0];
					}
				}
			}
		// R is recomputed from the final om so the three returned values agree.
		Matrix[] MA = rodrigues(omckk);
		Matrix Rckk = MA[0];
		Matrix[] toReturn = new Matrix[4];
		toReturn[0]=omckk;
		toReturn[1]=Tckk;
		toReturn[2]=Rckk;
		toReturn[3]=JJ;
		return toReturn;
		}

	/**
	 * Inverts the pixel mapping of project_points2: subtracts cc, divides by fc, removes skew,
	 * then undoes distortion. alpha_c NaN is read as 0, a null cc as the origin and a null fc as
	 * unit focal lengths.
	 */
	public static Matrix normalize_pixel(Matrix x_kk,Point2d fc,Point2d cc,double[] kcparam, double alpha_c){
		//Computes the normalized coordinates xn given the pixel coordinates x_kk
		//and the intrinsic camera parameters fc, cc and kc, and the skew coefficient alpha_c.
		double[] kc = new double[5];
		//OPTIONAL INPUT: alpha_c: Skew coefficient (set it to 0 if only fc and cc are provided)
		if(Double.isNaN(alpha_c))
			alpha_c = 0;
		if(kc == null){
			kc[3] = 0;
			kc[2] = 0;
			kc[1] = 0;
			kc[0] = 0;
			}
		else{
			// Coefficients are copied into a five-element array, so kcparam may be shorter
			// (missing entries stay 0) but not longer.
			for(int i=0;i<kcparam.length;i++)
				kc[i] = kcparam[i];
			}

		if(cc == null)
			cc = new Point2d(0,0);
		if(fc == null)
			fc = new Point2d(1,1);

		//First: Subtract principal point, and divide by the focal length:
		Matrix x_distort = new Matrix(2,x_kk.getColumns());
		// For example, pixel (420, 340) with cc (320, 240) and fc (500, 500) gives (0.2, 0.2).
		for(int i=0;i < x_kk.getColumns();i++){
			x_distort.data[0][i] = (x_kk.data[0][i] - cc.x)/fc.x;
			x_distort.data[1][i] = (x_kk.data[1][i] - cc.y)/fc.y;
			}

		//Second: undo skew
		for(int i=0;i<x_kk.getColumns();i++)
			x_distort.data[0][i] = x_distort.data[0][i] - alpha_c * x_distort.data[1][i];

		//Third: Compensate for lens distortion:
		double kcNormSqua = 0;

		// When every coefficient is zero, the distorted coordinates are returned unchanged;
		// otherwise, with five coefficients, comp_distortion_oulu takes its iterative branch.
		for(int i=0;i<kc.length;i++)
			kcNormSqua += kc[i]*kc[i];

		Matrix x_normal = new Matrix(2, x_kk.getColumns());
		if(kcNormSqua != 0)
			x_normal = comp_distortion_oulu(x_distort,kc);
		else
			x_normal = x_distort;
		return x_normal;
		}

	/**
	 * Inverts the distortion model of project_points2 by fixed-point iteration. k is read as k1,
	 * k2, p1, p2, k3: the radial terms come from entries 0, 1 and 4 and the tangential terms from
	 * 2 and 3. A one-element k is handed to comp_distortion instead.
	 */
	public static Matrix comp_distortion_oulu(Matrix xd, double[] k){
		//Compensates from fourth order distortion (radial+tangential) for pixel coordinates.
		//Algorithm used here is the Oulu University model. This function may take 2xN inputs.
		//
		Matrix x = new Matrix(2,xd.columns);
		if(k.length == 1){
			//Use the single coefficient radial distortion model:
			x = comp_distortion(xd,k);
			}
		else{
			double k1 = k[0];
			double k2 = k[1];
			double k3 = k[4];
			double p1 = k[2];
			double p2 = k[3];
			double[] r_2 = new double[x.getColumns()];
			double[] k_radial = new double[x.getColumns()];
			Point2d[] delta_x = new Point2d[x.getColumns()];
			for(int i =0;i<delta_x.length;i++)
				delta_x[i] = new Point2d();

			//Initial guess: the distorted coordinates
			for(int i=0;i<2;i++){
				for(int j=0;j<xd.columns;j++){
					x.data[i][j] = xd.data[i][j];
					}
				}

			// Starts from the distorted points and runs exactly 20 passes with no convergence
			// test. Each pass solves xd = x·k_radial + delta for x, with k_radial and delta
			// evaluated at the previous estimate.
			for(int kk=0;kk<20;kk++){
				for(int i=0;i<x.getColumns();i++){
					//First: Compute the distance from the center
					r_2[i] = (x.data[0][i] * x.data[0][i]) + (x.data[1][i] * x.data[1][i]);
					//Second: Compute the radial component of the distoriton
					k_radial[i] = 1 + k1*r_2[i] + k2*r_2[i]*r_2[i] + k3*r_2[i]*r_2[i]*r_2[i];
					// Tangential offsets, using the same formulas as project_points2 with p1 =
					// k[2] and p2 = k[3].
					delta_x[i].x = (2*p1*x.data[0][i]*x.data[1][i])+p2*(r_2[i] + 2*x.data[0][i]*x.data[0][i]);
					delta_x[i].y = p1*(r_2[i]+2*x.data[1][i]*x.data[1][i]) + (2*p2*x.data[0][i]*x.data[1][i]);
					//Third: Compensate for distortion
					x.data[0][i] = (xd.data[0][i] - delta_x[i].x)/k_radial[i];
					x.data[1][i] = (xd.data[1][i] - delta_x[i].y)/k_radial[i];
					}
				}
			}
		return x;
		}
	
	/**
	 * Single-coefficient inverse in one correction step: the undistorted radius² is approximated
	 * as r²/(1 + k·r²), and the factor is recomputed from it. With k = 0.1 and point (1, 0):
	 * factor 1.1, radius² 0.909, new factor 1.0909, result 0.9167, which distorts back to about
	 * 0.994. A longer k goes to comp_distortion_oulu, which with more than one coefficient does
	 * not call back here.
	 */
	public static Matrix comp_distortion(Matrix x_dist, double[] k2){
		//XPCOMPDISTOTION  Fully compensate for second order distortion of the projected pixel.
		//   x_comp = comp_distortion(x,k)
		//
		//   Compensates for radial (second and fourth order) distortion for the 2D projected pixels.
		int N = x_dist.getColumns();
		Matrix x_comp = new Matrix(2,N);
		if(k2.length > 1){
			x_comp = comp_distortion_oulu(x_dist,k2);
			}
		else{
			double[] radius_2 = new double[N];
			double[] radial_distortion = new double[N];
			double[] radius_2_comp = new double[N];
			for(int i=0; i < x_dist.getColumns(); i++ ){
				//First compute the distorted radius square:
				radius_2[i] = (x_dist.data[0][i] * x_dist.data[0][i]) + (x_dist.data[1][i]*x_dist.data[1][i]);
				//Then compute the radial distortion:
				radial_distortion[i] = 1 + (k2[0] * radius_2[i]);
				//Second compute the undistorted radius square:
				radius_2_comp[i] = radius_2[i] / radial_distortion[i];
				//Recompute the radial distortion from the undistorted radius square:
				radial_distortion[i] = 1 + k2[0] * radius_2_comp[i];
				//compute the compensated distortion:
				x_comp.data[0][i] = x_dist.data[0][i] / radial_distortion[i];
				x_comp.data[1][i] = x_dist.data[1][i] / radial_distortion[i];
				}
			}
		return x_comp;
		}
	
	/**
	 * Returns [H, Hnorm, inv(Hnorm)], where H maps board points M (with z = 0 dropped) to image
	 * points m. A linear estimate on normalised image points comes first. When there are more than
	 * four points, ten Gauss-Newton steps on the eight free entries of H follow.
	 */
	public static Matrix[] compute_homography(Matrix m, Matrix M){
		//Computes the planar homography between points on the board and their projections onto the image.
		//
		//INPUT: m:HG coordinates of points (3xN matrix for N points)
		//M: XY coordintes of points (2xN matrix for N points) (the Z-coordinate is taken to be zero)
		//OUTPUT: H: Homography matrix (3x3 matrix)
		//Hnorm: Normalization matrix used on the points before homography is computed
		//inv(Hnorm): Denormalization matrix
		//
		//This code computes a homography for a planar scene. It is assumed that the
		// coordinate Z is zero in the points M.
		int Np = m.columns;
		Matrix m_new = null;
		Matrix M_new = null;
		//First Normalize the data
		if(m.rows < 3){
			// Two-row inputs get a third row of ones. Three-row inputs are divided by their third
			// row in place, so the caller's matrix is changed.
			m_new = new Matrix(3,Np,1);
			for(int i=0;i<Np;i++){
				m_new.data[0][i] = m.data[0][i];
				m_new.data[1][i] = m.data[1][i];
				}	
			m = m_new;
			}
		else{
			for(int i=0;i<Np;i++){
				m.data[0][i] /= m.data[2][i];
				m.data[1][i] /= m.data[2][i];
				m.data[2][i] = 1;
				}
			}
		if(M.rows < 3){
			M_new = new Matrix(3,Np,1);
			for(int i=0;i<Np;i++){
				M_new.data[0][i] = M.data[0][i];
				M_new.data[1][i] = M.data[1][i];
				}
			M = M_new;
			}
		else{	
			for(int i=0;i<Np;i++){
				M.data[0][i] /= M.data[2][i];
				M.data[1][i] /= M.data[2][i];
				M.data[2][i] = 1;
				}	
			}

		//Normalisation
		Matrix ax = new Matrix(1, Np);
		Matrix ay = new Matrix(1, Np);
		double scxx = 0;
		double scyy = 0;
		// Normalisation moves the image points' mean to the origin and scales each axis so its
		// mean absolute deviation is 1. For example, x values 10, 20, 30 have mean 20 and
		// deviation 20/3, and normalise to -1.5, 0, 1.5. Board points are not normalised.
		double mxx = Matrix.getRowAverage(m).data[0][0];
		double myy = Matrix.getRowAverage(m).data[1][0];
		for(int i=0;i<Np;i++){
			ax.data[0][i] = m.data[0][i] - mxx;
			ay.data[0][i] = m.data[1][i] - myy;
			scxx = scxx + Math.abs(ax.data[0][i]);
			scyy = scyy + Math.abs(ay.data[0][i]);
			}

		scxx = scxx / Np;
		scyy = scyy / Np;

		Matrix Hnorm = new Matrix(3,3,0);
		Hnorm.data[0][0] = 1 / scxx;
		Hnorm.data[0][2] = -mxx/scxx;
		Hnorm.data[1][1] = 1/scyy;
		Hnorm.data[1][2] = -myy/scyy;
		Hnorm.data[2][2] = 1;

		Matrix inv_Hnorm = new Matrix(3,3,0);
		inv_Hnorm.data[0][0] = scxx;
		inv_Hnorm.data[0][2] = mxx;
		inv_Hnorm.data[1][1] = scyy;
		inv_Hnorm.data[1][2] = myy;
		inv_Hnorm.data[2][2] = 1;

		// Normalize points:
		Matrix mn = Matrix.multiply(Hnorm,m);
		// fill the matrix L
		Matrix L = new Matrix(2*Np,9,0);
		// Two rows per point of the system L·h = 0, with h the entries of H in row order: [M', 0,
		// -u·M'] and [0, M', -v·M'], where (u, v) is the normalised image point.
		for(int col=0; col<3; col++)
			//L(1:2:2*Np,1:3) = M'
			for(int row=0; row<Np;row++){
				L.data[row*2][col] = M.data[col][row];
				}
			for(int col=3; col<6; col++)
				//L(2:2:2*Np,4:6) = M'
				for(int row=0; row<Np;row++){
					L.data[row*2+1][col] = M.data[col-3][row];
					}
				for(int col=6; col<9; col++) {
					//L(1:2:2*Np,7:9) = -(mn(1,:)' * ones(1,3)) .* M';
					for(int row=0; row<Np;row++){
						L.data[row*2][col] = -mn.data[0][row] * M.data[col-6][row];
						}
					//L(2:2:2*Np,7:9) = -(mn(2,:)' * ones(1,3)) .* M';
					for(int row=0; row<Np;row++){
						L.data[row*2+1][col] = -mn.data[1][row] * M.data[col-6][row];
						}
					}
				// With more than four points, L is replaced by the 9x9 L'L, which has the same
				// null direction; with four points it stays 8x9.
				if(Np > 4)
					L = L.multiply_MtM();

				Matrix[] USV = null;
				// An SVD failure is printed and rethrown as a RuntimeException wrapping the cause.
				try{
					USV = L.MAXsvd(true);
					}
				catch (Exception e){
					System.out.println("Unable to process the input images. The input images should not be blurred.");
					throw new RuntimeException("Unable to process the input images. The input images should not be blurred.", e);
					}
				Matrix U = USV[0];
				Matrix S = USV[1];
				Matrix V = USV[2];
				Matrix hh = V.getSubBlock(8, 0, 1, 9);
				//hh = hh/hh(9);
				for(int i=0;i<9;i++){
					// Column 8 of V is the null direction h; dividing by its last entry sets the
					// scale so that h9 = 1. The last entry is divided last, so all nine use its
					// original value.
					hh.data[i][0] /= hh.data[8][0];
					}
				Matrix Hrem = new Matrix(3,3);
				//Hrem = reshape([hh;1],3,3)';
				for(int i=0;i<3;i++)
					for(int j=0;j<3;j++)
						Hrem.data[j][i] = hh.data[j*3+i][0];
				// Hrem is filled row by row from h and maps board points to normalised image
				// points; multiplying by inv_Hnorm returns to pixels. Because inv_Hnorm's last row
				// is (0, 0, 1), H[2][2] stays 1.
				Matrix H = Matrix.multiply(inv_Hnorm,Hrem);
				//H = inv(Hnorm)*Hrem;
				if(Np>4){
					// The free entries are the first eight of H in row order; H[2][2] stays fixed
					// at 1.
					Matrix hhv = new Matrix(8,1);
					for(int i=0;i<3;i++)
						for(int j=0;j<3;j++)
							if(j*3+i < 8)
								hhv.data[j*3+i][0] = H.data[j][i];
					// Each step projects M, builds the Jacobian of the residual m - projection
					// with respect to the eight entries, and subtracts the least-squares step; the
					// count is fixed at 10.
					for(int iter=0;iter<10;iter++){
						//Project the points with the current homography:
						Matrix mrep = Matrix.multiply(H,M);
						//Compute the Jacobian
						Matrix MMM = new Matrix(3,Np);
						// MMM is M divided by the projected third coordinate w, giving the
						// derivative of each projected coordinate with respect to its row of H.
						for(int i=0;i<3;i++)
							for(int j=0;j<Np;j++)
								MMM.data[i][j] = M.data[i][j]/mrep.data[2][j];
						//MMM = M ./ (ones(3,1)*mrep(3,:));
						Matrix J = new Matrix(2*Np,8,0);
						for(int i=0;i<3;i++)
							for(int j=0;j<Np;j++)
								J.data[j*2][i] = -MMM.data[i][j];
						//J(1:2:end,1:3) = -MMM';
						for(int i=0;i<3;i++)
							for(int j=0;j<Np;j++)
								J.data[j*2+1][i+3] = -MMM.data[i][j];
						//J(2:2:end,4:6) = -MMM';
						for(int i=0;i<3;i++)
							for(int j=0;j<Np;j++)
								mrep.data[i][j] /= mrep.data[2][j];
						//mrep = mrep ./ (ones(3,1)*mrep(3,:));
						Matrix m_err = new Matrix(2*Np,1);
						for(int i=0;i<2;i++)
							for(int j=0;j<Np;j++)
								m_err.data[j*2+i][0] = m.data[i][j] - mrep.data[i][j];
						//m_err = m(1:2,:) - mrep(1:2,:);
						Matrix MMM2 = Matrix.multiply(Matrix.ones(3, 1),mrep.getSubBlock(0, 0, Np, 1));
						for(int i=0;i<3;i++)
							for(int j=0;j<Np;j++)
								MMM2.data[i][j] = MMM.data[i][j] * MMM2.data[i][j];
						Matrix MMM3 = Matrix.multiply(new Matrix(3,1,1),mrep.getSubBlock(0, 1, Np, 1));
						for(int i=0;i<3;i++)
							for(int j=0;j<Np;j++)
								MMM3.data[i][j] = MMM.data[i][j] * MMM3.data[i][j];
						for(int i=0;i<2;i++)
							for(int j=0;j<Np;j++){
								J.data[j*2][i+6] = MMM2.data[i][j];
								J.data[j*2+1][i+6] = MMM3.data[i][j];
								}
						//J(1:2:end,7:8) = MMM2(:,1:2);
						//J(2:2:end,7:8) = MMM3(:,1:2);
						for(int i=0;i<3;i++)
							for(int j=0;j<Np;j++)
								MMM.data[i][j] = M.data[i][j]/mrep.data[2][j];
						//MMM = M ./ (ones(3,1)*mrep(3,:));
						Matrix hh_innov = Matrix.multiply(J.multiply_MtM().invert(),J.transpose());
						hh_innov = Matrix.multiply(hh_innov,m_err);
						//hh_innov = inv(J'*J)*(J')*m_err(:);
						Matrix hhv_up = Matrix.sub(hhv, hh_innov);
						// H is rebuilt row by row from the eight updated entries, with H[2][2]
						// reset to 1.
						Matrix H_up = new Matrix(3,3);
						for(int row=0;row<3;row++)
							//H_up = reshape([hhv_up;1],3,3)';
							for(int col=0;col<3;col++){
								if(col*3+row < 8)
									H_up.data[col][row] = hhv_up.data[col*3+row][0];
								else
									H_up.data[2][2] = 1;
								}
						hhv = hhv_up;
						H = H_up;
						}
					}
				// Hnorm and inv_Hnorm describe only the normalisation of the linear stage; H
				// itself is in pixel units.
				Matrix[] toReturn = new Matrix[3];
				toReturn[0] = H;
				toReturn[1] = Hnorm;
				toReturn[2] = inv_Hnorm;
				return toReturn;
				}
	
	//----------------------------------------------------------------------------------------
	public static Matrix[] rodrigues(Matrix in){
		//Converts a rotation vector to a rotation matrix or vice-versa,
		//returning the result and its jacobian.
		Matrix out = null;
		Matrix dout = null;

		// A 3x1 or 1x3 input is a rotation vector and yields [3x3 matrix, 9x3 derivative]; a 3x3
		// input yields [3x1 vector, 3x9 derivative]. Derivative rows and columns use the
		// column-major order of the matrix entries, matching rigid_motion.
		int m = in.getRows();
		int n = in.getColumns();
		double eps = 2.22e-16;
		double bigeps = 2.22e5;

		if( (m == 1)  &&  (n == 3) || (m == 3)  &&  (n == 1) ){
			//	[R]  =  rodrigues([om]);

			Matrix rotation = null;
			Matrix rotationDeriv = null;
			Matrix omg = new Matrix(in.rows,in.columns);; //copy of input vector

			for(int row=0;row<in.rows;row++)
				for(int col=0;col<in.columns;col++)
					omg.data[row][col] = in.data[row][col];

			double theta = omg.norm();

			if( theta < eps ) {
				//If norm of the rotation vector is very small,
				//return an identity rotation matrix:
				Matrix R = new Matrix(3,3,0);
				R.data[0][0] = 1;
				R.data[1][1] = 1;
				R.data[2][2] = 1;

				// At zero rotation R ≈ I + [om]x, so the derivative is the fixed map from om to
				// the skew-symmetric matrix.
				Matrix dRdin = new Matrix(9,3,0);
				dRdin.data[1][2] = 1;
				dRdin.data[2][1] = -1;
				dRdin.data[3][2] = -1;
				dRdin.data[5][0] = 1;
				dRdin.data[6][1] = 1;
				dRdin.data[7][0] = -1;
				rotation = R;
				rotationDeriv = dRdin;
				}
			else{//Otherwise rotate 'theta' radians
				//along the unit vector omega:
				//normalise the vector
				omg.data[0][0] = omg.data[0][0]/theta;
				omg.data[1][0] = omg.data[1][0]/theta;
				omg.data[2][0] = omg.data[2][0]/theta;
				//pre-compute sin and cos
				double a = Math.cos(theta);
				double b = Math.sin(theta);
				double c = 1 - Math.cos(theta);
				//Skewness matrix:
				//omegav = [ 0,-omg(3),omg(2); omg(3),0,-omg(1); -omg(2),omg(1),0];
				Matrix omegav = new Matrix(3,3);
				Matrix omga = new Matrix(3,1);
				omga.data[0][0] = omg.data[0][0];
				omga.data[1][0] = omg.data[1][0];
				omga.data[2][0] = omg.data[2][0];
				omegav.data[0][0] = 0;
				omegav.data[0][1] = -omg.data[2][0];
				omegav.data[0][2] = omg.data[1][0];
				omegav.data[1][0] = omg.data[2][0];
				omegav.data[1][1] = 0;
				omegav.data[1][2] = -omg.data[0][0];
				omegav.data[2][0] = -omg.data[1][0];
				omegav.data[2][1] = omg.data[0][0];
				omegav.data[2][2] = 0;
				//A = omg*omg';
				Matrix omg_t = omga.transpose();
				Matrix omega_product = Matrix.multiply(omga, omg_t);
				//rotation = a*eye(3) + b*omegav + c*(omg*omg');
				Matrix eye = Matrix.Identity(3);
				eye = eye.scale(a);
				omegav = omegav.scale(b);
				omega_product = omega_product.scale(c);
				// R = cos θ·I + sin θ·[n]x + (1 - cos θ)·n·n', with n the unit axis.
				rotation = Matrix.add(eye, omegav);
				rotation = Matrix.add(rotation, omega_product);
				//Compute the derivative:
				rotationDeriv = new Matrix(9,3);
				//Column dominant order
				if (n >= m ){
					in = in.transpose();
					// A row vector is transposed so that in is a column vector for the derivative.
					m = in.getRows();
					n = in.getColumns();
					}
				// The derivative chains four stages: input to (in, θ), then to (unit axis, θ),
				// then to 21 values (cos θ, sin θ, 1 - cos θ, the entries of [n]x, the entries of
				// n·n'), and finally to the nine entries of R.
				Matrix dm3din = new Matrix(4,3,0);
				dm3din.data[0][0] = 1;
				dm3din.data[1][1] = 1;
				dm3din.data[2][2] = 1;
				dm3din.data[3][0] = in.data[0][0]/theta;
				dm3din.data[3][1] = in.data[1][0]/theta;
				dm3din.data[3][2] = in.data[2][0]/theta;
				Matrix omega = in.scale(1/theta);
				Matrix dm2dm3 = new Matrix(4,4,0);
				dm2dm3.data[0][0] = 1/theta;
				dm2dm3.data[1][1] = 1/theta;
				dm2dm3.data[2][2] = 1/theta;
				dm2dm3.data[0][0] = 1/theta;
				dm2dm3.data[0][3] = -in.data[0][0]/theta/theta;
				dm2dm3.data[1][3] = -in.data[1][0]/theta/theta;
				dm2dm3.data[2][3] = -in.data[2][0]/theta/theta;
				dm2dm3.data[3][3] = 1;
				a = Math.cos(theta);
				b = Math.sin(theta);
				c = 1 - Math.cos(theta);
				omegav.clear();
				omegav.data[0][1] = -omega.data[2][0];
				omegav.data[0][2] = omega.data[1][0];
				omegav.data[1][0] = omega.data[2][0];
				omegav.data[1][2] = -omega.data[0][0];
				omegav.data[2][0] = -omega.data[1][0];
				omegav.data[2][1] = omega.data[0][0];
				Matrix A = omega.multiply_MMt();
				Matrix dm1dm2 = new Matrix(21,4,0);
				dm1dm2.data[0][3] = -Math.sin(theta);
				dm1dm2.data[1][3] = Math.cos(theta);
				dm1dm2.data[2][3] = Math.sin(theta);
				dm1dm2.data[8][0] = 1;
				dm1dm2.data[10][0] = -1;
				dm1dm2.data[5][1] = -1;
				dm1dm2.data[9][1] = 1;
				dm1dm2.data[4][2] = 1;
				dm1dm2.data[6][2] = -1;
				double w1 = omega.data[0][0];
				double w2 = omega.data[1][0];
				double w3 = omega.data[2][0];
				dm1dm2.data[12][0] = 2*w1;
				dm1dm2.data[13][0] = w2;
				dm1dm2.data[14][0] = w3;
				dm1dm2.data[15][0] = w2;
				dm1dm2.data[18][0] = w3;
				dm1dm2.data[13][1] = w1;
				dm1dm2.data[15][1] = w1;
				dm1dm2.data[16][1] = 2*w2;
				dm1dm2.data[17][1] = w3;
				dm1dm2.data[19][1] = w3;
				dm1dm2.data[14][2] = w1;
				dm1dm2.data[17][2] = w2;
				dm1dm2.data[18][2] = w1;
				dm1dm2.data[19][2] = w2;
				dm1dm2.data[20][2] = 2*w3;

				// R is linear in the 21 values: the identity, [n]x and n·n' multiply the three
				// trigonometric terms, and each entry of [n]x or n·n' is multiplied by sin θ or 1
				// - cos θ.
				Matrix dRdm1 = new Matrix(9,21,0);
				dRdm1.data[0][0] = 1;
				dRdm1.data[4][0] = 1;
				dRdm1.data[8][0] = 1;

				//	dRdm1(ind+8) = omegav(:);
				for(int row=0;row<3;row++)
					for(int col=0;col<3;col++)
						dRdm1.data[row+col*3][1] = omegav.data[row][col];
				//dRdm1(ind+17) = A(:);
				for(int row=0;row<3;row++)
					for(int col=0;col<3;col++)
						dRdm1.data[row+col*3][2] = A.data[row][col];
				for(int i=3;i<12;i++)
					dRdm1.data[i-3][i] = b;
				for(int i=12;i<21;i++)
					dRdm1.data[i-12][i] = c;
				Matrix dRdin = Matrix.multiply(Matrix.multiply(Matrix.multiply(dRdm1, dm1dm2), dm2dm3), dm3din);
				rotationDeriv = dRdin;
				}
			out = rotation;
			dout = rotationDeriv;
			}
		else if(m==n && m==3){
			//inputting rotation matrix, outputting angle vector
			Matrix stupidJava = Matrix.sub(in.multiply_MtM(),Matrix.eye(3));
			double stupidJavaNorm = stupidJava.norm();
			Matrix r = in;
			Vector3d om = new Vector3d();

			Matrix[] uwv = new Matrix[3];
			// U·V' from the SVD is the rotation nearest to the input, so a slightly non-orthogonal
			// matrix still gives a valid angle.
			uwv = r.MAXsvd();
			Matrix v_t = uwv[2].transpose();
			Matrix product = Matrix.multiply(uwv[0], v_t);

			// trace = 1 + 2·cos θ, so θ = acos((trace - 1)/2). For example, a 90° turn about z,
			// [[0,-1,0],[1,0,0],[0,0,1]], has trace 1 and θ = π/2; the antisymmetric differences
			// (0, 0, 2) scaled by θ/(2·sin θ) give om = (0, 0, π/2).
			double sum = (product.data[0][0] + product.data[1][1] + product.data[2][2] - 1) /2.0f;
			double theta = Math.acos(sum);
			
			// The formula is used only when sin θ is at least 1e-4; near 0 and near π the division
			// would blow up, and the branches below apply instead.
			if( Math.sin(theta) >= 1e-4 ) {
				double v = 1.0f/(2*Math.sin(theta));
				om.x = (product.data[2][1]-product.data[1][2]);
				om.y = (product.data[0][2]-product.data[2][0]);
				om.z = (product.data[1][0]-product.data[0][1]);
				om.scale(v * theta);
				out = new Matrix(3, 1);
				out.data[0][0] = om.x;
				out.data[1][0] = om.y;
				out.data[2][0] = om.z;
				
				Matrix R = in;
				//Ensure that the rotation matrix is indeed orthogonal:
				Matrix[] USV = R.MAXsvd(true);
				Matrix U = USV[0];
				Matrix S = USV[1];
				Matrix V = USV[2];
				R = Matrix.multiply_M1M2t(U,V);
				//dR/dom:
				//tr = (trace(R)-1)/2;
				double tr = (R.trace()-1)/2.0f;
				// The derivative follows the chain R → (trace, antisymmetric differences) → (θ,
				// 1/(2·sin θ)) → om.
				Matrix dtrdR = new Matrix(1,9,0);
				dtrdR.data[0][0] = (float)0.5;
				dtrdR.data[0][4] = (float)0.5;
				dtrdR.data[0][8] = (float)0.5;
				theta = Math.acos(tr);
				if(Math.sin(theta) >= 1e-4) {
					double dthetadtr = -1/Math.sqrt(1-tr*tr);
					//dthetadR = dthetadtr * dtrdR;
					Matrix dthetadR = dtrdR.scale(dthetadtr);
					double vth = 1/(2*Math.sin(theta));
					double dvthdtheta = -vth*Math.cos(theta)/Math.sin(theta);
					Matrix dvar1dtheta = new Matrix(2,1);
					dvar1dtheta.data[0][0] = dvthdtheta;
					dvar1dtheta.data[1][0] = 1;
					Matrix dvar1dR = Matrix.multiply(dvar1dtheta,dthetadR);
					//dvar1dR = dvar1dtheta * dthetadR;
					Matrix om1 = new Matrix(3,1);
					om1.data[0][0] = R.data[2][1]-R.data[1][2];
					om1.data[1][0] = R.data[0][2]-R.data[2][0];
					om1.data[2][0] = R.data[1][0]-R.data[0][1];	
					//dom1dR = sparse([1 2 3 1 2 3],[6 7 8 3 4 5],[1 1 1 -1 -1 -1],3,9); 
					Matrix dom1dR = new Matrix(3,9,0);
					dom1dR.data[0][5] = (float)1;
					dom1dR.data[0][7] = (float)-1;
					dom1dR.data[1][2] = (float)-1;
					dom1dR.data[1][6] = (float)1;
					dom1dR.data[2][1] = (float)1;
					dom1dR.data[2][3] = (float)-1;
					//del = [dom1dR ; dvar1dR];
					Matrix dvardR = new Matrix(5,9);
					for(int col=0;col<9;col++){
						for(int row=0;row<5;row++){
							if(row == 0 || row ==1 || row ==2)
								dvardR.data[row][col] = dom1dR.data[row][col];
							if(row == 3 || row ==4)
								dvardR.data[row][col] = dvar1dR.data[row-3][col];
							}
						}
					Matrix om_M = om1.scale(vth);
					Matrix dvar2dvar = new Matrix(4,5,0);
					dvar2dvar.data[0][0] = vth;
					dvar2dvar.data[1][1] = vth;
					dvar2dvar.data[2][2] = vth;
					dvar2dvar.data[0][3] = om1.data[0][0];
					dvar2dvar.data[1][3] = om1.data[1][0];
					dvar2dvar.data[2][3] = om1.data[2][0];
					dvar2dvar.data[3][4] = (float)1;
					Matrix domegadvar2 = new Matrix(3,4,0);
					domegadvar2.data[0][0] = theta;
					domegadvar2.data[1][1] = theta;
					domegadvar2.data[2][2] = theta;
					for(int i=0;i<3;i++)
						domegadvar2.data[i][3] = om_M.data[i][0];
					//var = [om1;theta];
					Matrix dout_temp = Matrix.multiply(domegadvar2, dvar2dvar);
					dout = Matrix.multiply(dout_temp, dvardR);
					//dout = domegadvar2 * dvar2dvar * dvardR;
					}
				}
			else if(sum > 0){
					//theta ~ multiples of 2*pi
					out = new Matrix(3,1,0);
					// Near zero rotation, the vector is 0 and the derivative is half the map from
					// the antisymmetric entries.
					dout = new Matrix(3,9,0);
					dout.data[0][5] = (float)0.5;
					dout.data[0][7] = (float)-0.5;
					dout.data[1][2] = (float)-0.5;
					dout.data[1][6] = (float)0.5;
					dout.data[2][1] = (float)0.5;
					dout.data[2][3] = (float)-0.5;
					}
			else{
				//theta ~ pi: the rotation matrix is symmetric, R = 2*n*n' - I
				double th = Double.isNaN(theta) ? Math.PI : theta;
				// Near π, R + R' + 2I = 4·n·n', so M is n·n'. The row with the largest diagonal
				// entry is used because its norm is farthest from zero. acos returns NaN when
				// rounding puts its argument just below -1, and θ is then taken as π.
				double[][] M = new double[3][3];
				int p = 0;
				for(int i=0;i<3;i++){
					for(int j=0;j<3;j++)
						M[i][j] = (product.data[i][j] + product.data[j][i] + (i==j ? 2 : 0))/4.0;
					if(M[i][i] > M[p][p])
						p = i;
					}
				// Row p of M is n_p·n, so dividing it by sqrt(M[p][p]) gives n up to sign; the
				// sign is then chosen to agree with the antisymmetric part. For example, a half
				// turn about x, diag(1,-1,-1), gives M = diag(1,0,0), p = 0 and om = (π, 0, 0).
				double np = Math.sqrt(M[p][p]);
				//the sign of n from the antisymmetric part R - R' = 2*sin(theta)*[n]x
				if((product.data[2][1]-product.data[1][2])*M[p][0] + (product.data[0][2]-product.data[2][0])*M[p][1] + (product.data[1][0]-product.data[0][1])*M[p][2] < 0)
					np = -np;
				out = new Matrix(3,1);
				for(int i=0;i<3;i++)
					out.data[i][0] = th * M[p][i] / np;
				}
			}
		Matrix[] out_dout = new Matrix[2];
		out_dout[0]=out;
		out_dout[1]=dout;
		return out_dout;
		}

	/**
	 * Projects board points X with pose (om, T) and intrinsics f, c, k, alpha. rigid_motion gives
	 * camera coordinates and division by depth gives normalised points. Then come the radial
	 * factor 1 + k[0]r² + k[1]r⁴ + k[4]r⁶, tangential terms from k[2] and k[3], skew, and finally
	 * scaling by f and shifting by c. Each stage carries its derivative by the chain rule. Returns
	 * [pixels, d/dom, d/dT, d/df, d/dc, d/dk, d/dalpha], with derivative rows 2i for x and 2i+1
	 * for y of point i; callers read them by index.
	 */
	public static Matrix[]  project_points2(Matrix X,Matrix om,Matrix T,Point2d f, Point2d c, double[] k, double alpha) { 
		int m = 3;
		int n = X.getColumns();
		Matrix[] Y_MA= rigid_motion(X, om, T);
		Matrix Y = Y_MA[0]; 
		Matrix dYdom = Y_MA[1];
		Matrix dYdT = Y_MA[2];
		
		// Each point's depth in camera coordinates must be nonzero.
		Matrix inv_Z = new Matrix(1,Y.getColumns());
		for(int i=0;i<Y.getColumns();i++)
			inv_Z.data[0][i] = 1/Y.data[2][i];
		Matrix x = Y.getSubBlock(0, 0, Y.getColumns(), 2);
		for(int i=0;i<Y.getColumns();i++){
			x.data[0][i] *= inv_Z.data[0][i];
			x.data[1][i] *= inv_Z.data[0][i];
			}
		
		// bb and cc hold -x/Z and -y/Z, the derivatives of x = X/Z and y = Y/Z with respect to
		// depth. All three columns are equal because, column by column, they multiply the depth
		// row of dYdom or dYdT.
		Matrix bb = new Matrix(Y.getColumns(),3);
		Matrix cc = new Matrix(Y.getColumns(),3);
		for(int i=0;i<Y.getColumns();i++){
			bb.data[i][0]=-x.data[0][i]*inv_Z.data[0][i];
			bb.data[i][1]=-x.data[0][i]*inv_Z.data[0][i];
			bb.data[i][2]=-x.data[0][i]*inv_Z.data[0][i];
			cc.data[i][0]=-x.data[1][i]*inv_Z.data[0][i];
			cc.data[i][1]=-x.data[1][i]*inv_Z.data[0][i];
			cc.data[i][2]=-x.data[1][i]*inv_Z.data[0][i];
			}
		
		Matrix dxdom = new Matrix(2*n,3,0);
		Matrix dxdT = new Matrix(2*n,3,0);
		
		for(int row=0;row<n;row++)
			for(int col=0;col<3;col++){
				dxdom.data[row*2][col] = inv_Z.data[0][row]*dYdom.data[row*3][col] + 
				bb.data[row][col]*dYdom.data[row*3+2][col];
					dxdom.data[row*2+1][col] = inv_Z.data[0][row]*dYdom.data[row*3+1][col] + 
				cc.data[row][col]*dYdom.data[row*3+2][col];
					dxdT.data[row*2][col] = inv_Z.data[0][row]*dYdT.data[row*3][col] + 
				bb.data[row][col]*dYdT.data[row*3+2][col];
					dxdT.data[row*2+1][col] = inv_Z.data[0][row]*dYdT.data[row*3+1][col] + 
				cc.data[row][col]*dYdT.data[row*3+2][col];
				}
		
		// r² and its derivatives; r⁴ and r⁶ follow by the chain rule, for example d(r⁶) =
		// 3r⁴·d(r²).
		Matrix r2 = new Matrix(1,n);
		for(int i=0;i<n;i++){
			r2.data[0][i] = x.data[0][i]*x.data[0][i] + x.data[1][i]*x.data[1][i];
			}
		
		Matrix dr2dom = new Matrix(n,3);
		Matrix dr2dT = new Matrix(n,3);
		
		for(int row=0;row<n;row++)
			for(int col=0;col<3;col++){
				dr2dom.data[row][col] = 2*x.data[0][row]*(dxdom.data[row*2][col]) + 2*x.data[1][row]*(dxdom.data[row*2+1][col]);
				dr2dT.data[row][col] = 2*x.data[0][row]*(dxdT.data[row*2][col]) + 2*x.data[1][row]*(dxdT.data[row*2+1][col]);
				}
		
		Matrix r4 = new Matrix(1,n);
		for(int i=0;i<n;i++){
			r4.data[0][i] = r2.data[0][i]*r2.data[0][i];
			}
			
		Matrix dr4dom = new Matrix(n,3);
		Matrix dr4dT = new Matrix(n,3);
		for(int row=0;row<n;row++)
			for(int col=0;col<3;col++){
				dr4dom.data[row][col] = 2*r2.data[0][row]*dr2dom.data[row][col];
				dr4dT.data[row][col] = 2*r2.data[0][row]*dr2dT.data[row][col];
				}
			
		Matrix r6 = new Matrix(1,n);
		for(int i=0;i<n;i++){
			r6.data[0][i] = r4.data[0][i]*r2.data[0][i];
			}
			
		Matrix dr6dom = new Matrix(n,3);
		Matrix dr6dT = new Matrix(n,3);
		for(int row=0;row<n;row++)
			for(int col=0;col<3;col++){
				dr6dom.data[row][col] = 3*r2.data[0][row]*r2.data[0][row]*dr2dom.data[row][col];
				dr6dT.data[row][col] = 3*r2.data[0][row]*r2.data[0][row]*dr2dT.data[row][col];
				}
		
		Matrix cdist = new Matrix(1,n);
		
		for(int i=0;i<n;i++){
			// Only k[0], k[1] and k[4] are radial; k[2] and k[3] enter the tangential term below.
			// For example, k[0] = 0.1, r² = 0.04 and the other coefficients zero give a factor of
			// 1.004.
			cdist.data[0][i] = 1 + k[0] * r2.data[0][i] + k[1] * r4.data[0][i] + k[4] * r6.data[0][i];
			}
		
		Matrix dcdistdom = Matrix.add(Matrix.add(dr2dom.scale(k[0]), dr4dom.scale(k[1])), dr6dom.scale(k[4]));
		Matrix dcdistdT = Matrix.add(Matrix.add(dr2dT.scale(k[0]), dr4dT.scale(k[1])), dr6dT.scale(k[4]));
		Matrix dcdistdk = new Matrix(n,5,0);
		
		for(int i=0;i<n;i++){
			dcdistdk.data[i][0] = r2.data[0][i];
			dcdistdk.data[i][1] = r4.data[0][i];
			dcdistdk.data[i][4] = r6.data[0][i];
			}
			
		Matrix xd1 = new Matrix(2,n);	
		for(int i=0;i<n;i++){
			xd1.data[0][i] = x.data[0][i] * cdist.data[0][i];
			xd1.data[1][i] = x.data[1][i] * cdist.data[0][i];
			}	
		
		Matrix coeff = new Matrix(2*n,3);
		for(int i=0;i<n;i++){
			coeff.data[i*2][0] = cdist.data[0][i];
			coeff.data[i*2][1] = cdist.data[0][i];
			coeff.data[i*2][2] = cdist.data[0][i];		
			coeff.data[i*2+1][0] = cdist.data[0][i];
			coeff.data[i*2+1][1] = cdist.data[0][i];
			coeff.data[i*2+1][2] = cdist.data[0][i];
			}
		
		Matrix dxd1dom = new Matrix(2*n,3,0);
		Matrix dxd1dT = new Matrix(2*n,3,0);
		
		// Product rule for x·cdist: x times the derivative of cdist here, plus cdist times the
		// derivative of x in the next loop.
		for(int row=0;row<n;row++)
			for(int col=0;col<3;col++){
				dxd1dom.data[row*2][col] = x.data[0][row]*dcdistdom.data[row][col];
				dxd1dom.data[row*2+1][col] = x.data[1][row]*dcdistdom.data[row][col];
				dxd1dT.data[row*2][col] = x.data[0][row]*dcdistdT.data[row][col];
				dxd1dT.data[row*2+1][col] = x.data[1][row]*dcdistdT.data[row][col];
				}
		
		for(int row=0;row<2*n;row++)
			for(int col=0;col<3;col++){
				dxd1dom.data[row][col] += coeff.data[row][col]*dxdom.data[row][col];
				dxd1dT.data[row][col] += coeff.data[row][col]*dxdT.data[row][col];
				}

		Matrix dxd1dk = new Matrix(2*n,5,0);
		for(int row=0;row<n;row++)
			for(int col=0;col<5;col++){
				dxd1dk.data[row*2][col] = x.data[0][row]*dcdistdk.data[row][col];
				dxd1dk.data[row*2+1][col] = x.data[1][row]*dcdistdk.data[row][col];
				}
		
		//tangential distortion
		Matrix a1 = new Matrix(1,n);
		Matrix a2 = new Matrix(1,n);
		Matrix a3 = new Matrix(1,n);
		
		for(int i=0;i<n;i++){
			a1.data[0][i] = 2*x.data[0][i] * x.data[1][i];
			a2.data[0][i] = r2.data[0][i] + 2*x.data[0][i] * x.data[0][i];
			a3.data[0][i] = r2.data[0][i] + 2*x.data[1][i] * x.data[1][i];
			}
		
		Matrix delta_x = new Matrix(2,n);
		for(int i=0; i<n; i++){
			delta_x.data[0][i] = k[2]*a1.data[0][i] + k[3]*a2.data[0][i];
			delta_x.data[1][i] = k[2]*a3.data[0][i] + k[3]*a1.data[0][i];  
			}
		
		// bb and cc are reused for the tangential Jacobian now that their depth terms have been
		// consumed. aa, bb and cc are the partials of the offsets: d(dx)/dx = 2k[2]y + 6k[3]x,
		// d(dx)/dy = d(dy)/dx = 2k[2]x + 2k[3]y, and d(dy)/dy = 6k[2]y + 2k[3]x.
		Matrix aa = new Matrix(n,3);
		for(int i=0;i< n;i++){
			for(int j=0; j<3; j++){
				aa.data[i][j] = 2*k[2]*x.data[1][i]+6*k[3]*x.data[0][i];
				bb.data[i][j] = 2*k[2]*x.data[0][i]+2*k[3]*x.data[1][i];
				cc.data[i][j] = 6*k[2]*x.data[1][i]+2*k[3]*x.data[0][i];
				}
			}
		
		Matrix ddelta_xdom = new Matrix(2*n,3,0);
		Matrix ddelta_xdT = new Matrix(2*n,3,0);
		
		for(int i=0;i< n;i++){
			for(int j=0; j<3; j++){
				ddelta_xdom.data[i*2][j] = aa.data[i][j]*dxdom.data[i*2][j] + bb.data[i][j]*dxdom.data[i*2+1][j];
				ddelta_xdom.data[i*2+1][j] = bb.data[i][j]*dxdom.data[i*2][j] + cc.data[i][j]*dxdom.data[i*2+1][j];
				ddelta_xdT.data[i*2][j] = aa.data[i][j]*dxdT.data[i*2][j] + bb.data[i][j]*dxdT.data[i*2+1][j];
				ddelta_xdT.data[i*2+1][j] = bb.data[i][j]*dxdT.data[i*2][j] + cc.data[i][j]*dxdT.data[i*2+1][j];
				}
			}
		
		Matrix ddelta_xdk = new Matrix(2*n,5,0);
		for(int i=0; i<n;i++){
			ddelta_xdk.data[i*2][2] = a1.data[0][i];
			ddelta_xdk.data[i*2][3] = a2.data[0][i];
			ddelta_xdk.data[i*2+1][2] = a3.data[0][i];
			ddelta_xdk.data[i*2+1][3] = a1.data[0][i];
			}
		
		Matrix xd2 = Matrix.add(xd1, delta_x);
		Matrix dxd2dom = Matrix.add(dxd1dom, ddelta_xdom);
		Matrix dxd2dT = Matrix.add(dxd1dT, ddelta_xdT);
		Matrix dxd2dk = Matrix.add(dxd1dk, ddelta_xdk);
		
		//skew
		Matrix xd3 = new Matrix(2,n);
		// Skew adds alpha times y to x only, so its derivative is y in the x rows and zero in the
		// y rows.
		for(int i=0; i<n;i++){
			xd3.data[0][i] = xd2.data[0][i] + alpha*xd2.data[1][i];
			xd3.data[1][i] = xd2.data[1][i];
			}
		
		Matrix dxd3dom = new Matrix(2*n,3,0);
		Matrix dxd3dT = new Matrix(2*n,3,0);
		for(int i=0; i<n;i++){
			for(int j=0;j<3;j++){
				dxd3dom.data[i*2][j] = dxd2dom.data[i*2][j] + alpha*dxd2dom.data[i*2+1][j];
				dxd3dom.data[i*2+1][j] = dxd2dom.data[i*2+1][j];
				dxd3dT.data[i*2][j] = dxd2dT.data[i*2][j] + alpha*dxd2dT.data[i*2+1][j];
				dxd3dT.data[i*2+1][j] = dxd2dT.data[i*2+1][j];
				}
			}
			
		Matrix dxd3dk = new Matrix(2*n,5,0);
		Matrix dxd3dalpha = new Matrix(2*n,1,0);
		for(int i=0; i<n;i++){
			for(int j=0;j<5;j++){
				dxd3dk.data[i*2][j] = dxd2dk.data[i*2][j] + alpha*dxd2dk.data[i*2+1][j];
				dxd3dk.data[i*2+1][j] = dxd2dk.data[i*2+1][j];
				}
			dxd3dalpha.data[i*2][0] = xd2.data[1][i];
			}
		
		//pixel coordinates
		Matrix xp = new Matrix(2,n);
		// x rows are scaled by f.x and y rows by f.y. The derivative with respect to f is the
		// pre-scaled point, and with respect to c it is 1 on the matching coordinate.
		for(int i=0; i<n;i++){
			xp.data[0][i] = xd3.data[0][i]*f.x+c.x;
			xp.data[1][i] = xd3.data[1][i]*f.y+c.y;
			}
			
		Matrix dxpdom = new Matrix(2*n,3);
		Matrix dxpdT = new Matrix(2*n,3);
		Matrix dxpdk = new Matrix(2*n,5);
		Matrix dxpdalpha = new Matrix(2*n,1);
		
		for(int i=0; i<n;i++){
			for(int j=0;j<3;j++){
				dxpdom.data[i*2][j] = f.x*dxd3dom.data[2*i][j]; 
				dxpdom.data[i*2+1][j] = f.y*dxd3dom.data[2*i+1][j]; 
				dxpdT.data[i*2][j] = f.x*dxd3dT.data[2*i][j];
				dxpdT.data[i*2+1][j] = f.y*dxd3dT.data[2*i+1][j];
				}
			for(int j=0;j<5;j++){
				dxpdk.data[i*2][j] = f.x*dxd3dk.data[2*i][j];
				dxpdk.data[i*2+1][j] = f.y*dxd3dk.data[2*i+1][j];
				}
			dxpdalpha.data[i*2][0] = f.x*dxd3dalpha.data[2*i][0];
			dxpdalpha.data[i*2+1][0] = f.y*dxd3dalpha.data[2*i+1][0];
			}
		
		Matrix dxpdf = new Matrix(2*n,2,0);
		for(int i=0; i<n;i++){
			dxpdf.data[i*2][0] = xd3.data[0][i];
			dxpdf.data[i*2+1][1] = xd3.data[1][i];
			}
		
		Matrix dxpdc = new Matrix(2*n,2,0);
		for(int i=0; i<n;i++){
			dxpdc.data[i*2][0] = 1;
			dxpdc.data[i*2+1][1] = 1;
			}
		
		Matrix[] toReturn = new Matrix[7];
		toReturn[0] = xp;
		toReturn[1] = dxpdom;
		toReturn[2] = dxpdT;
		toReturn[3] = dxpdf;
		toReturn[4] = dxpdc;
		toReturn[5] = dxpdk;
		toReturn[6] = dxpdalpha;
		return toReturn;
		}
	
	/**
	 * Y = R·X + T for each point. dYdR places point i's coordinates in rows 3i to 3i+2 against the
	 * column-major entries of R, and dYdom = dYdR·dRdom from rodrigues; dYdT is an identity block
	 * per point.
	 */
	public static Matrix[] rigid_motion(Matrix X,Matrix om,Matrix T){
		//Rotates and translates the stucture points, and computes the Jacobian of the mapping.
		//[Y,dYdom,dYdT] = rigid_motion(X,om,T);
		//
		//INPUT: X: 3D structure in the world coordinate frame (3xN matrix for N points)
		//om: rotation vector (3x1 vector)
		//T: translation vector (3x1 vector)
		//
		//OUTPUT: Y: 3D structure exported in the camera coordinate frame (3xN matrix for N points)
		//dYdom: Derivative of Y with respect to om ((3N)x3 matrix)
		//dYdT: Derivative of Y with respect to T ((3N)x3 matrix)
		//
		//Definitions:
		//Let P be a point in 3D of coordinates X in the world coordinate frame (stored in the matrix X)
		//The coordinate vector of P in the camera coordinate frame is: Y = R*X + T
		//where R is the rotation matrix corresponding to the rotation vector om: R = rodrigues(om);
		
		Matrix[] R_MA = rodrigues(om);
		Matrix R = R_MA[0];
		Matrix dRdom = R_MA[1];
		
		int m = X.getRows();
		int n = X.getColumns();
		
		Matrix T_rep = new Matrix(3, n);
		for(int i=0;i<n;i++){
			T_rep.data[0][i] = T.data[0][0];
			T_rep.data[1][i] = T.data[1][0];
			T_rep.data[2][i] = T.data[2][0];
			}
		
		Matrix Y = Matrix.add(Matrix.multiply(R,X),T_rep);
		Matrix dYdR = new Matrix(3*n,9,0);
		Matrix dYdT = new Matrix(3*n,3,0);
		
		for(int row=0;row<n;row++){
			for(int col=0;col<3;col++){
				// Entry R[a][c] has column-major index 3c + a and multiplies X[c] in row a of Y,
				// which gives this pattern.
				dYdR.data[row*3][col*3] = X.data[col][row];
				dYdR.data[row*3+1][col*3+1] = X.data[col][row];
				dYdR.data[row*3+2][col*3+2] = X.data[col][row];
				dYdT.data[row*3][0] = 1;
				dYdT.data[row*3+1][1] = 1;
				dYdT.data[row*3+2][2] = 1;
				}
			}
		
		Matrix dYdom = Matrix.multiply(dYdR,dRdom);
		Matrix[] toReturn = new Matrix[3];
		toReturn[0]= Y;
		toReturn[1]= dYdom;
		toReturn[2]= dYdT;
		return toReturn;
		}

	
//MAIN
public static void main(String[] args){
		// A nearly zero symmetric 3x3 matrix is passed through MAXsvd and norm.
		Matrix test= new Matrix(3, 3, 0);
		test.data[0][1]=-1.04083408558608e-17;
		test.data[1][0]=-1.04083408558608e-17;
		test.data[1][2]=5.55111512312578e-17;
		test.data[2][1]=5.55111512312578e-17;
		test.MAXsvd(true);
		double normTest = test.norm();
		
		// Two views of a 3x3 grid: pixel positions in x_kk, and board positions in X_kk at
		// 100-unit spacing with z = 0, in the same order calibFromGivenImages builds.
		Matrix[] x_kk = new Matrix[2];
		x_kk[0] =  new Matrix(2, 9);
		x_kk[1] =  new Matrix(2, 9);
		Matrix[] X_kk = new Matrix[2];
		X_kk[0] =  new Matrix(3, 9,0);
		X_kk[1] =  new Matrix(3, 9,0);

		x_kk[0].data[0][0] = 360.653054742176;
		x_kk[0].data[1][0] = 163.520453902725;
		x_kk[0].data[0][1] = 361.063346587111;
		x_kk[0].data[1][1] = 187.444425191567;
		x_kk[0].data[0][2] = 361.345420189738;
		x_kk[0].data[1][2] = 211.50445134985;
		x_kk[0].data[0][3] = 337.946831000709;
		x_kk[0].data[1][3] = 163.426495865494;
		x_kk[0].data[0][4] = 338.26116603313;
		x_kk[0].data[1][4] = 187.549408395522;
		x_kk[0].data[0][5] = 338.548323206372;
		x_kk[0].data[1][5] = 211.848377979167;
		x_kk[0].data[0][6] = 314.523679800395;
		x_kk[0].data[1][6] = 163.266098300525;
		x_kk[0].data[0][7] = 314.921254761274;
		x_kk[0].data[1][7] = 187.768820003054;
		x_kk[0].data[0][8] = 315.170724829413;
		x_kk[0].data[1][8] = 212.211372583177;
		x_kk[1].data[0][0] = 329.550738715393;
		x_kk[1].data[1][0] = 149.492096688083;
		x_kk[1].data[0][1] = 330.10603542786;
		x_kk[1].data[1][1] = 172.886473595139;
		x_kk[1].data[0][2] = 330.517965840549;
		x_kk[1].data[1][2] = 196.504782802778;
		x_kk[1].data[0][3] = 306.57532998156;
		x_kk[1].data[1][3] = 150.800638108199;
		x_kk[1].data[0][4] = 306.86838984372;
		x_kk[1].data[1][4] = 174.097955789536;
		x_kk[1].data[0][5] = 307.311695756816;
		x_kk[1].data[1][5] = 197.567956764327;
		x_kk[1].data[0][6] = 283.718091474331;
		x_kk[1].data[1][6] = 152.375677584991;
		x_kk[1].data[0][7] = 284.086634416155;
		x_kk[1].data[1][7] = 175.306281632256;
		x_kk[1].data[0][8] = 284.412987623668;
		x_kk[1].data[1][8] = 198.544210136813;
		
		X_kk[0].data[0][0] = 0.0;
		X_kk[0].data[1][0] = 200.0;
		X_kk[0].data[0][1] = 100.0;
		X_kk[0].data[1][1] = 200.0;
		X_kk[0].data[0][2] = 200.0;
		X_kk[0].data[1][2] = 200.0;
		X_kk[0].data[0][3] = 0.0;
		X_kk[0].data[1][3] = 100.0;
		X_kk[0].data[0][4] = 100.0;
		X_kk[0].data[1][4] = 100.0;
		X_kk[0].data[0][5] = 200.0;
		X_kk[0].data[1][5] = 100.0;
		X_kk[0].data[0][6] = 0.0;
		X_kk[0].data[1][6] = 0.0;
		X_kk[0].data[0][7] = 100.0;
		X_kk[0].data[1][7] = 0.0;
		X_kk[0].data[0][8] = 200.0;
		X_kk[0].data[1][8] = 0.0;
		X_kk[1].data[0][0] = 0.0;
		X_kk[1].data[1][0] = 200.0;
		X_kk[1].data[0][1] = 100.0;
		X_kk[1].data[1][1] = 200.0;
		X_kk[1].data[0][2] = 200.0;
		X_kk[1].data[1][2] = 200.0;
		X_kk[1].data[0][3] = 0.0;
		X_kk[1].data[1][3] = 100.0;
		X_kk[1].data[0][4] = 100.0;
		X_kk[1].data[1][4] = 100.0;
		X_kk[1].data[0][5] = 200.0;
		X_kk[1].data[1][5] = 100.0;
		X_kk[1].data[0][6] = 0.0;
		X_kk[1].data[1][6] = 0.0;
		X_kk[1].data[0][7] = 100.0;
		X_kk[1].data[1][7] = 0.0;
		X_kk[1].data[0][8] = 200.0;
		X_kk[1].data[1][8] = 0.0;
		
		// Image size for the sample points.
		int nx = 600;
		int ny = 450;
		}
	}
