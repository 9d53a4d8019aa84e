/*
 * Holds up to three arrays of 3D points, one per view index 0, 1 or 2; addLine replaces the array
 * for an index and getLine returns it, while any other index only prints an error.
 */
package video1394;

import javax.vecmath.Point3f;

public class ThreeViews3DPoints{

    private Point3f[] line1;
    private Point3f[] line2;
    private Point3f[] line3;

    public ThreeViews3DPoints(){
	line1 = new Point3f[0];
	line2 = new Point3f[0];
	line3 = new Point3f[0];
    }

    /** viewIndexFlag is 0,1, or 2 to indicate corresponding line */
    public void addLine( Point3f[] linePoints, int viewIndexFlag ){
	if( viewIndexFlag == 0 ){
	    line1 = linePoints;
	} else if( viewIndexFlag == 1 ){
	    line2 = linePoints;
	} else if( viewIndexFlag == 2 ){
	    line3 = linePoints;
	} else{
	    System.out.println("Error: Invalid View Index Flag");
	}
    }


    public Point3f[] getLine( int numLine ){
	if ( numLine == 0 ){
	    return line1;
	} else if( numLine == 1 ){
	    return line2;
	} else if( numLine == 2 ){
	    return line3;
	} else{
	    System.out.println("Error: Invalid view index");
	    return null;
	}
    }


    public int getNumLines(){
	int num = 0;
	// A line counts only with at least two points, so lengths 5, 1 and 0 give a count of 1.
	if( line1.length > 1 )
	    num++;
	if( line2.length > 1 )
	    num++;
	if( line3.length > 1 )
	    num++;

	return num;
    }


}
