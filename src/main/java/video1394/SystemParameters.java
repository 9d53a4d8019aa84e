/*
 * Bundles a laser center point, an angle offset, two coefficient arrays and two integer flags into
 * one mutable object, read and replaced through matching getter and setter pairs. No method copies
 * or checks its input, so the Point2f and arrays passed in or returned are the caller's own
 * objects, and changing them changes this object's state.
 */
package video1394;

import javax.vecmath.Point2f;

public class SystemParameters{

    private Point2f laserCenterLocation;
    private double angleOffset;
    private double[] mirror0Coeffs; 
    private double[] mirror1Coeffs;


    private int mirrorEstimateFlag;
    private int newDetectionFlag;

    public SystemParameters(){
	laserCenterLocation = new Point2f(0,0);
	angleOffset = 0;
	// Starts with two zero-filled arrays of four coefficients each and a point at the origin;
	// newDetectionFlag is not assigned here, so it keeps Java's default of 0.
	mirror0Coeffs = new double[4];
	mirror1Coeffs =  new double[4];
	mirrorEstimateFlag = 0;
    }

    /**
     * Stores each given reference as it is, so a null point or array is kept and later returned as
     * null.
     */
    public SystemParameters( Point2f newLaserCenter, double newAngleOffset, double[] newMirror0, double[] newMirror1, int newMirrorFlag, int newDetectionFlag){
	laserCenterLocation = newLaserCenter;
	angleOffset = newAngleOffset;
	mirror0Coeffs = newMirror0;
	mirror1Coeffs = newMirror1;
	mirrorEstimateFlag = newMirrorFlag;
	this.newDetectionFlag = newDetectionFlag;
    }


    public void setLaserLocation( Point2f newCenterLocation){
	laserCenterLocation = newCenterLocation;
    }

    public void setOffsetAngle( double newOffsetAngle){
	angleOffset = newOffsetAngle;
    }

    public void setMirror0Coeffs( double[] newMirror0Coeffs ){
	mirror0Coeffs = newMirror0Coeffs;
    }

    public void setMirror1Coeffs( double[] newMirror1Coeffs ){
	mirror1Coeffs = newMirror1Coeffs;
    }

    public void setMirrorEstimateFlag(int newMirrorEstimateFlag){
	mirrorEstimateFlag = newMirrorEstimateFlag;
    }

    public void setNewDetectionFlag(int newNewDetectionFlag){
	newDetectionFlag = newNewDetectionFlag;
    }


    public Point2f getLaserLocation(){
	return laserCenterLocation;
    }

    public double getOffsetAngle(){
	return angleOffset;
    }

    public double[] getMirror0Coeffs(){
	return mirror0Coeffs;
    }

    public double[] getMirror1Coeffs(){
	return mirror1Coeffs;
    }

    public int getMirrorEstimateFlag(){
	return mirrorEstimateFlag;
    }

    public int getNewDetectionFlag(){
	return newDetectionFlag;
    }

}
