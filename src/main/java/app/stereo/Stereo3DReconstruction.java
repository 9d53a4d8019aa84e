package app.stereo;

import app.ImageProcessor;

import com.sun.j3d.utils.image.TextureLoader;

import datastructures.j3d.surface.DynamicShape3D;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import javax.media.j3d.Appearance;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.IndexedQuadArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Texture;
import javax.media.j3d.TextureAttributes;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.TexCoord2f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import math.Matrix;

import utils.Java3DGeometryUtils;
import utils.Java3DUtils;

/**
 * Utility to separate out 3D reconstruction method 
 */
public class Stereo3DReconstruction {

	/**
	 * what minimum/maximum values for disparity to keep; otherwise discard 
	 * points
	 */
	static final int 
		DISPARITY_THRESH_LOW = -100, DISPARITY_THRESH_HIGH = 700;
	
	/**
	 * DISPARITY_HIGH is the upper bound on the largest corner distance of a 
	 * reconstructed quadrangle
	 */
	static final int 
		DISPARITY_LOW = 0, DISPARITY_HIGH = 6;
	
	
	
	/**
	 * Given a disparity map and two images, reconstruct the 3D coordinates and 
	 * return a shape
	 * @param Ir_left First image
	 * @param Ir_right Second image 
	 * @param disparityMap disparity map : for each row and col of *left image* 
	 * return needed row/column shift of right image
	 * @return shape having points after 3D reconstruction
	 */
	public Shape3D reconstructPoints(
			Image Ir_left, Image Ir_right, 
			float [][] disparityMap, 
			Camera camera_left, Camera camera_right
	) {
		
        int I_width=ImageProcessor.getWidth(Ir_left); // cols
        int I_height=ImageProcessor.getHeight(Ir_left); //rows
		
		Point3d [] reconstructedPoints = null;
		        
        ImageData I_left_pix = new ImageData(Ir_left);
        ImageData I_right_pix = new ImageData(Ir_right);
		
		ArrayList <Point3d> reconstructedPtArrayList = new ArrayList <Point3d>();
		Point3d [][] pt3DImage=new Point3d[I_height][I_width];
        for (int l_row=0; l_row<I_height; l_row++) {
        	for (  int l_col=0; l_col<I_width; l_col++) {
        		if ( disparityMap[l_row][l_col] > DISPARITY_THRESH_LOW  
        				&& disparityMap[l_row][l_col] < DISPARITY_THRESH_HIGH )  {
					int r_row=l_row;
					int r_col=l_col- (int) disparityMap[l_row][l_col];
					
					Point3d reconstructedPt3d = new Point3d();
					reconstructedPt3d = triangulate3D(
	        				l_row, l_col, r_row, r_col, 
	        				camera_left, camera_right, 
	        				I_left_pix, I_right_pix, 
	        				camera_left.rodriguesOrientation,
	        				camera_left.translation
	        		);
					// TODO : get rid of this if I find a way to use pt3DImage
					pt3DImage[l_row][l_col]=reconstructedPt3d;
					if (reconstructedPt3d!=null) {   
						reconstructedPtArrayList.add(reconstructedPt3d);
					}
        		}
        	}
        }
        reconstructedPoints=reconstructedPtArrayList.toArray(new Point3d[0]);

        int [] ptShapeIndices = new int[ reconstructedPoints.length];
        for (int i=0; i<reconstructedPoints.length; i++) {
        	ptShapeIndices[i] = i;
        }
        
		// Add Points to a Shape3D (javax.media.j3d.Shape3D):
        DynamicShape3D shape = new DynamicShape3D();
        Java3DUtils.setStandardPermissions(shape);
		int geometryFlags = GeometryArray.COORDINATES;
        
		// Put points into an IndexedGeometryArray. This is then the geometry 
		// for the shape to be created
		IndexedGeometryArray ipoints = 
				Java3DGeometryUtils.createIndexedGeometryArray(
						2, // specify type: points
						reconstructedPoints.length, // vertexCount, points or quadrangle corners
						ptShapeIndices.length, //indexCount, 
						geometryFlags);
		// Set the indices and coordinates of the points:
		ipoints.setCoordinateIndices(0, ptShapeIndices);
		ipoints.setCoordinates(0, reconstructedPoints);
                
        //Probably need to base Appearance on color and/or material setting
        Java3DUtils.setStandardPermissions(ipoints);
		
		Java3DGeometryUtils.defaultAppearance();
		// Set geometry to shape:
        shape.setGeometry(ipoints);

		return shape;
	}
	
	/**
	 * Given a disparity map and two images, reconstruct the 3D coordinates and 
	 * return a shape
	 * @param Ir_left First image
	 * @param Ir_right Second image 
	 * @param disparityMap disparity map : for each row and col of *left image* 
	 * return needed row/column shift of right image
	 * @return shape having quadrangles after 3D reconstruction
	 */
	public Shape3D reconstructQuadrangles(
			Image Ir_left, Image Ir_right, 
			float [][] disparityMap, 
			Camera camera_left, Camera camera_right
	) {
		
        int I_width=ImageProcessor.getWidth(Ir_left); // cols
        int I_height=ImageProcessor.getHeight(Ir_left); //rows
        
		IndexedQuadArray iquads = null;
		
		        
        ImageData I_left_pix = new ImageData(Ir_left);
        ImageData I_right_pix = new ImageData(Ir_right);
        
        boolean 
        		do_norms=true, 
        		do_texture=true
        ;
		
		//no idea how many there will end up being 
		ArrayList <Point3d> reconstructedPtArrayList = new ArrayList <Point3d>();
				
		// null if not used
		ArrayList <Vector3f> normList = null;
		ArrayList <TexCoord2f> texCoordList = null;
		Texture texture = null;
		
		if (do_norms) {
			normList = new ArrayList <Vector3f>();
		}
		if (do_texture) {
			BufferedImage bufferedImage;
			if (!(Ir_left instanceof BufferedImage)) {
				bufferedImage = ImageProcessor.toBufferedImage(Ir_left);
				texture = new TextureLoader(bufferedImage).getTexture();
			} else {
				texture = new TextureLoader((BufferedImage) Ir_left).getTexture();
			}
			texCoordList = new ArrayList <TexCoord2f>();

		}
		
		
		int pt3DImageIndex[][] = new int[I_height][I_width];
		
		int currentIndex = 0;
		int shift_value=0;
        for (int l_row=0; l_row<I_height; l_row++) {
        	for (int l_col=0; l_col<I_width; l_col++) {
        		
        		if (disparityMap[l_row][l_col] > DISPARITY_THRESH_LOW && 
        				disparityMap[l_row][l_col] < DISPARITY_THRESH_HIGH ) {
					int r_row=l_row;
					int r_col=l_col-(int)disparityMap[l_row][l_col];
					shift_value=(int)disparityMap[l_row][l_col];
					
					Point3d reconstructedPt3d = new Point3d();
	        		reconstructedPt3d = triangulate3D(
	        				l_row, l_col, r_row, r_col, 
	        				camera_left, camera_right, 
	        				I_left_pix, I_right_pix, 
	        				camera_left.rodriguesOrientation, 
	        				camera_left.translation
	        		);
	    
	        		if (reconstructedPt3d!=null) {   
	        			reconstructedPtArrayList.add(currentIndex, reconstructedPt3d);
	        			
	        			if (do_norms) {
	        				// technically not right
	        				normList.add(new Vector3f(0,0,1));
	        			}
	        			if (do_texture) {
	        				//TODO: it may make more sense to put the text after 
	        				//quads are set to avoid adding one to texture list 
	        				//that isn't used in quad list
	        				TexCoord2f t_ij=new TexCoord2f(
	        						(float)(r_col+shift_value)/I_width, 1-(float)(r_row)/I_height);
	            			texCoordList.add(t_ij);
	        			}
	    				
	        			pt3DImageIndex[l_row][l_col]=currentIndex++;
	        		} else {  // ensure we can ref w/o worry if fail later
	        			pt3DImageIndex[l_row][l_col]=-1;
					}
						
        		} else {  // discarded disparity: no point to reference
        			pt3DImageIndex[l_row][l_col]=-1;
        		}
        	}
        }
        
		Point3d[] pointsInQuad = new Point3d[4];
        ArrayList<Integer> indexList= new ArrayList<Integer>();
        // >= 1, otherwise get ArrayIndexOutOfBoundsException b/c of references 
        // to row/col value minus 1 below
        for (int l_row=1; l_row<I_height; l_row++) {
        	for ( int l_col=1; l_col<I_width; l_col++) {
				// check that all 4 valid to form quad else exclude:
        		if (pt3DImageIndex[l_row-1][l_col-1]==-1 ||
        			pt3DImageIndex[l_row-1][l_col]==-1 ||
        			pt3DImageIndex[l_row][l_col-1]==-1 ||
        			pt3DImageIndex[l_row][l_col]==-1 				
        		) {
        			continue;
        		}
        		pointsInQuad[0]=reconstructedPtArrayList.get(pt3DImageIndex[l_row-1][l_col-1]);
        		pointsInQuad[1]=reconstructedPtArrayList.get(pt3DImageIndex[l_row-1][l_col]);
        		pointsInQuad[2]=reconstructedPtArrayList.get(pt3DImageIndex[l_row][l_col-1]);
        		pointsInQuad[3]=reconstructedPtArrayList.get(pt3DImageIndex[l_row][l_col]);
        		
        		// get largest distance between any two pair of points
				double maxDistance=-Double.MAX_VALUE;
				for (int i=0; i<pointsInQuad.length-1; i++) {
					for (int j=i; j<pointsInQuad.length; j++) {
						double curDistance = pointsInQuad[i].distance(pointsInQuad[j]);
						if (curDistance>maxDistance) maxDistance=curDistance;
					}
				}
        		// if points have identical x,y,z values then 
        		// maxDistance might be 0.0 so protect against that case 
        		if (maxDistance>0 && maxDistance < DISPARITY_HIGH) {
        			indexList.add(
        					new Integer(pt3DImageIndex[l_row-1][l_col-1])
        			);
        			indexList.add(
        					new Integer(pt3DImageIndex[l_row-1][l_col])
        			);
        			indexList.add(
        					new Integer(pt3DImageIndex[l_row][l_col])
        			);
        			indexList.add(
        					new Integer(pt3DImageIndex[l_row][l_col-1])
        			);
        		}
        	}
        }
           
        // GeometryArray data
		int geometryFlags = GeometryArray.COORDINATES;
		if (do_norms) {
			geometryFlags |= GeometryArray.NORMALS;
		}
		if (do_texture) {
			geometryFlags |= GeometryArray.TEXTURE_COORDINATE_2;
		}

		
		Vector3f [] normalData = null;
		TexCoord2f [] textureData = null;

		Point3d [] reconstructedPoints=reconstructedPtArrayList.toArray(new Point3d[0] );
        Integer [] reconstructedIndices=indexList.toArray(new Integer[0] );
        
        // have to use an int[] not Integer[] list
        int [] indices = new int[reconstructedIndices.length];
        for (int indexVal=0; indexVal< reconstructedIndices.length;
        	indexVal++) {
        		indices[indexVal]= reconstructedIndices [indexVal];
        }
        
		iquads = (IndexedQuadArray) Java3DGeometryUtils.createIndexedGeometryArray(
						8, // specify type: quads
						reconstructedPtArrayList.size(), // vertexCount, points or quadrangle corners
						indexList.size(), //indexCount, 
						geometryFlags);
		iquads.setCoordinates(0, reconstructedPoints);
		iquads.setCoordinateIndices(0, indices);
			
		if ( do_norms ) {
			normalData = normList.toArray(new Vector3f[0]);
			iquads.setNormalIndices(0, indices);
			iquads.setNormals(0, normalData);
		}

        DynamicShape3D shape = 
        	new DynamicShape3D();
        
        Java3DUtils.setStandardPermissions(shape);

        Appearance a=shape.getAppearance();
        if (a==null) {
        	a=new Appearance();
        }
        
        Java3DUtils.setStandardPermissions(a);
        
        TextureAttributes ta = new TextureAttributes();
        ta.setTextureMode(TextureAttributes.MODULATE);    
        a.setTextureAttributes(ta);
        
        if (do_texture) {
			textureData = texCoordList.toArray(new TexCoord2f[0]);
			iquads.setTextureCoordinateIndices(0, 0, indices);
			iquads.setTextureCoordinates(0, 0, textureData);
			
			
			a.setTexture(texture);
        }
        
		shape.setAppearance(a);
		shape.setGeometry(iquads);

        return shape;
	}
	
	/**
	 * Reconstructs the 3D position of a point in the left image 
	 * from an existing 2D matched point in the right image
	 * @param l_row
	 * @param l_col
	 * @param r_row
	 * @param r_col
	 * @param camera_left
	 * @param camera_right
	 * @param I_left_pix
	 * @param I_right_pix
	 * @param omvec
	 * @param tvec
	 * @return Point3d that is the points 3D 
	 */
	public Point3d triangulate3D(
            int l_row,  int l_col,
            int r_row,  int r_col,
            Camera camera_left,
            Camera camera_right,
            ImageData I_left_pix,
            ImageData I_right_pix,
            Vector3d omvec,
            Vector3d tvec
	) {
		Point3d pt3d=new Point3d();
        
        // set all of them equal zero as a base
        // were using abc as a holder to solve for a, b and c first
        Matrix abc=new Matrix(3,1);   
        Matrix temp=new Matrix(3,1);
        Matrix point_r=new Matrix(3,1);
        Matrix point_l=new Matrix(3,1);
        Matrix point=new Matrix(3,1);
        // translation vector between the 2nd and 1st cameras

        Matrix t_old=new Matrix(3,1);     
        t_old.data[0][0]=tvec.x;
        t_old.data[1][0]=tvec.y;
        t_old.data[2][0]=tvec.z;
        
        // new camera orientation
        Matrix r_new=Matrix.Identity(3);
        
        // homogeneous image points
        point_r.data[0][0]=r_col;
        point_r.data[1][0]=r_row;
        point_r.data[2][0]=1;
        
        point_l.data[0][0]=l_col;
        point_l.data[1][0]=l_row;
        point_l.data[2][0]=1;
                
        Vector3d omlocal=new Vector3d(omvec);
        omlocal.scale(-.5);
        Matrix r_r=StereoRectify.rodriguesToMatrix(omlocal);
        Matrix r_l=r_r.transpose();

        // move the new translation vector by the same amount
        Matrix t=Matrix.multiply(r_r,t_old);
        
        //check if t points in the same direction as x (i.e., dot product greater than 0)
        Vector3d u=new Vector3d();
        Vector3d w=new Vector3d();
        Vector3d translation=new Vector3d();
                
        u.x=1;
        u.y=0;
        u.z=0;
        
        translation.x=t.data[0][0];
        translation.y=t.data[1][0];
        translation.z=t.data[2][0];
        
        if( u.dot(translation) < 0) { 
            u.scale(-1);
        }
        // create the third vector
        // store the result in w
        w.cross(translation,u);
        
        w.normalize();

        double angle=u.angle(translation);
    
        //convert angle to an axis and angle rotation vector
        w.scale(angle);
        
        //convert w to om and reorient x unit vector
        Matrix r2=StereoRectify.rodriguesToMatrix(w);

        // rotate both cameras to get horizontal displacement
        r_r=Matrix.multiply(r2,r_r);
        r_l=Matrix.multiply(r2,r_l);
        
        // use the smaller of the two focal lengths
        int fc_new=0;
        
        if (camera_left.focalDistance.y > camera_right.focalDistance.y)
            fc_new=(int)Math.round(camera_right.focalDistance.y);
        else
            fc_new=(int)Math.round(camera_left.focalDistance.y);

        // get the new centers
        Point2d ccd_new_l = new Point2d();
        Point2d ccd_new_r = new Point2d();
        Point2d [] ccd_center_new= new Point2d[2];
        
        ccd_center_new=StereoRectify.get_new_center(I_left_pix,I_right_pix,camera_left,camera_right,r_l, r_r, fc_new);
        ccd_new_l=ccd_center_new[0];
        ccd_new_r=ccd_center_new[1];

        point_l.data[0][0]=(point_l.data[0][0]-ccd_new_l.x)/fc_new;
        point_l.data[1][0]=(point_l.data[1][0]-ccd_new_l.y)/fc_new;

        point_r.data[0][0]=(point_r.data[0][0]-ccd_new_r.x)/fc_new;
        point_r.data[1][0]=(point_r.data[1][0]-ccd_new_r.y)/fc_new;

        // rotate the translation vector between the 2nd and 1st cameras; negated it is
        // the position of the 2nd camera's centre in the rectified frame of the 1st
        Matrix t_new=Matrix.multiply(r_r,t_old).scale(-1);
        
        temp=Matrix.multiply(r_new,point_r);
        
        point=Matrix.cross(point_l, point_r);
        
        Matrix solution= new Matrix(3,3);
        solution.data[0][0]=point_l.data[0][0];
        solution.data[0][1]=temp.data[0][0];
        solution.data[0][2]=point.data[0][0];
        
        solution.data[1][0]=point_l.data[1][0];
        solution.data[1][1]=temp.data[1][0];
        solution.data[1][2]=point.data[1][0];
        
        solution.data[2][0]=point_l.data[2][0];
        solution.data[2][1]=temp.data[2][0];
        solution.data[2][2]=point.data[2][0];
        
        Matrix solution_inv=solution.invert();
        
        abc= Matrix.multiply(solution_inv,t_new);
        
        Matrix point_l_a=point_l.scale(abc.data[0][0]);
        Matrix point_r_b=temp.scale(abc.data[1][0]);
        point_r_b=point_r_b.scale(-1);
        Matrix point3D= Matrix.add(point_l_a, point_r_b);

        point3D=Matrix.add(point3D, t_new);
        // the average of the two legs to get the (more likely) actual reconstructed 3D point
        point3D=point3D.scale(.5);

        pt3d.x=point3D.data[0][0];
        pt3d.y=point3D.data[1][0];
        pt3d.z=point3D.data[2][0];
        
        return pt3d;
    
		
	}

}
