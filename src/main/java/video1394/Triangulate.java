package video1394;

import javax.vecmath.Point2f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector2f;
import javax.vecmath.Vector3f;

/**
 * Calculates the points in 3D from laser calibration/ground truth and
 * reconstructs the points with a single view
 */

public class Triangulate {
    /**
     * The reconstruction methods mark points that no view can see as (0,0,0). Rotation and angle
     * helpers take radians, while theta_deg and the mirror limits are in degrees.
     */
    static final float DEGREES_TO_RADIANS = (float) (Math.PI / 180.0);

    /**
     * Calculate the points from the normalized coordinates in the scene
     *
     * @param params
     * @param sysParams
     * @param laserPoints
     * @param theta_deg
     * @param viewFlag
     * @return
     */
    public static Point3f[] calculatePoints(CameraParameters params, SystemParameters sysParams,
            Point2f[] laserPoints, double theta_deg, int viewFlag) {

        // Every coefficient array must hold a, b, c and d of a·x + b·y + c·z + d = 0, at least
        // four entries.
        int mirrorEstFlag = sysParams.getMirrorEstimateFlag();
        double theta_offset = sysParams.getOffsetAngle();

        Point2f p3 = sysParams.getLaserLocation();
        int xdim = params.getXdim();
        int ydim = params.getYdim();

        // get mirror equations
        double[] n0 = sysParams.getMirror0Coeffs();
        double[] n1 = sysParams.getMirror1Coeffs();

        double a0 = n0[0];
        double b0 = n0[1];
        double c0 = n0[2];
        double dM0 = n0[3];
        double a1 = n1[0];
        double b1 = n1[1];
        double c1 = n1[2];
        double dM1 = n1[3];

        double thresh = 65.0;
        double theta_laser = -theta_deg;
        double theta_laser_rad = theta_laser * DEGREES_TO_RADIANS;

        // Variables
        float f = (float) params.getFocalLength();
        double theta = (90 - theta_deg) * DEGREES_TO_RADIANS; // rads
        // theta_norm stays in degrees to match the limits below; theta_deg 15 gives 75.
        double theta_norm = (90 - theta_deg);// degs

        System.out.println("theta = " + theta_norm);

        // Integer division sets the center: xdim 640 gives 320 and xdim 641 gives 321.
        // calculatePointsOneView and reconstructPoint use xdim/2 − 1 instead, which is 319 for
        // 640.
        int xCenter = (xdim+1)/2;
        int yCenter = (ydim+1)/2;
        xCenter = xCenter - 0;// shifts the center pixel for skew toward the X
        // or Y. (Should be 0)

        int numPoints = laserPoints.length;
        Point3f[] worldPoints = new Point3f[numPoints];

        double fovx = params.getFovx();
        double fovy = params.getFovy();

        System.out.println("fovx=" + fovx + "fovy=" + fovy + "fl=" + f);

        float finalX = 0;
        float finalZ = 0;

        double upperLim = 0;
        double lowerLim = 0;
        double midLim = 0;
        double midLim2 = 0;
        // choose all points that are above something
        if (mirrorEstFlag == 0) {
            // The limits are in degrees and shift down by the offset angle. With flag 0 and an
            // offset of 5, mirror 0 needs theta_norm of at least 75, and mirror 1 at most 65.
            upperLim = 80 - theta_offset;
            lowerLim = 70 - theta_offset;
            midLim = 80 - theta_offset;
            midLim2 = 70 - theta_offset;
        } else {
            upperLim = 100;
            lowerLim = 0;
            midLim = 80 - theta_offset;
            midLim2 = 72 - theta_offset;
        }
        System.out.println("midLim2 = " + midLim2);

        Point3f pPanTilt = new Point3f((float) p3.x, 0, (float) p3.y);
        Point2f pPanTilt2D = p3;
        // p3 is a 2D (x, z) location lifted to y = 0. The emitter sits 0.0254 further along z than
        // the pan-tilt pivot before turning.
        Point3f pLaser = new Point3f(p3.x, 0f, p3.y + .0254f);

        // The two negations cancel, so this turns the emitter about the vertical axis through the
        // pivot by theta_deg in radians. Example: theta_deg 90 puts it 0.0254 along +x from p3 at
        // the same z.
        Point3f pNewLaser = rotatePoint(pLaser, pPanTilt, -theta_laser_rad, 1);
        Point2f laser2D = new Point2f(pNewLaser.x, pNewLaser.z);
        Point2f xax1 = new Point2f(0f, 0f);
        Point2f xax2 = new Point2f(-1f, 0f);

        // bNew, computed next, is where the line from p3 through the turned emitter crosses the
        // line through (0,0) and (−1,0), so bNew.y is 0. At theta_deg 0 that line has no x change,
        // its slope is infinite, and bNew comes out NaN.
        System.out.println("pNewLaser.x = " + pNewLaser.x + "pNewLaser.y = " +
                pNewLaser.z);
        // bNew
        Point2f bNew = lineToLineIntersection(p3, laser2D, xax1, xax2);
        // thetaTempAX below is the unsigned angle, 0 to π, between p3→bNew and the −x direction.
        System.out.println("bNew.x = " + bNew.x + "bNew.y = " +
                bNew.y);

        // thetaTempAX
        double thetaTempAX = angleofIntersection(p3, bNew, xax1, xax2);

        System.out.println("thetaTempAX = " + thetaTempAX);

        // for each point
        // each point for all camera views
        for (int i = 0; i < numPoints; i++) {
            int xim = (int) laserPoints[i].x;// subtract 240?
            int yim = (int) laserPoints[i].y;// subtract 320?
            // The pixel offset from the center is scaled by fov/dim into image-plane units, with
            // the sign flipped. Example: xdim 640, fovx 6.4 and xCenter 320 map pixel 420 to x =
            // −1.0. The cast drops sub-pixel positions.
            double x = -(xim - xCenter) * (fovx / xdim);
            double y = -(yim - yCenter) * (fovy / ydim);

            // Project the point onto the plane perpendicular to the camera axis
            // through the laser point
            // Calculate intersection x and y coordinate from some tricky math
            // tempDom1
            double tempCot = (1) / Math.tan(thetaTempAX);
            // The point is the camera ray through (x, −y, −f) scaled by tempVal = bNew.x / (f·cot
            // + x). Example: f 4, x 1, bNew.x 10 and an angle of 45 degrees give tempDom1 5,
            // tempVal 2 and the point (2, −2y, −8). A tempDom1 of 0, or an angle of 0 or π, gives
            // non-finite coordinates.
            double tempDom1 = f * tempCot + x;
            double tempVal = bNew.x / tempDom1;

            // reconstructed
            // PMirror_eq_plane = f*(x/(b0*cot+x)) in camera coordinates
            float pPriXM = (float) (x * tempVal);
            float pPriYM = (float) (-y * tempVal);
            float pPriZM = (float) (-f * tempVal);
            Point3f temp3DPoint = new Point3f((float) pPriXM, pPriYM, pPriZM);
            worldPoints[i] = temp3DPoint;
        }

        // The side of mirror plane 0 that the first reconstructed point lies on picks the branch
        // for the whole array. A value of exactly 0 counts as in front. An empty laserPoints array
        // fails here with an index error. A NaN first point fails both sign tests and ends in the
        // last branch.
        double k0 = a0 * worldPoints[0].x + b0 * worldPoints[0].y +
                c0 * worldPoints[0].z + dM0;
        System.out.println("K = " + k0 + "************************");
        double k1 = a1 * worldPoints[0].x + b1 * worldPoints[0].y +
                c1 * worldPoints[0].z + dM1;
        System.out.println("K = " + k1 + "************************");

        // switch between view flags if there is an occlusion
        // case for just one view
        if (k0 >= 0) { // IN FRONT OF MIRROR 0
            if (theta_norm < midLim) {

                for (int i = 0; i < numPoints; i++) {
                    Point3f temp3DPoint = new Point3f(0f, 0f, 0f);
                    worldPoints[i] = temp3DPoint;
                }
            } else {
                // THIS ALL GOES HERE IF THE POINT IS ON MIRROR 0 and the theta
                // is greater than the theta threshold

                // Reflect the scen
                float xInt = (float) (-dM0 / a0);
                if (a0 == 0)
                    xInt = 0;
                float yInt = (float) (-dM0 / b0);
                if (b0 == 0)
                    yInt = 0;
                float zInt = (float) (-dM0 / c0);
                if (c0 == 0)
                    zInt = 0;
                Point3f pXIntercept = new Point3f(xInt, 0, 0);
                Point3f pZIntercept = new Point3f(0, 0, zInt);

                // The mirror's x and z axis intercepts span its trace in the y = 0 plane. When
                // both are 0, as when dM0 is 0, the two points coincide. tempUDom and tempUNum are
                // then 0, and every reflected coordinate is NaN.
                Point3f P2 = pXIntercept;
                Point3f P1 = pZIntercept;

                Point3f[] worldPointsNew = new Point3f[numPoints];

                // for each point in world coordinates
                for (int j = 0; j < worldPoints.length; j++) {

                    Point3f P3 = worldPoints[j];
                    // Reflects P3 through the line P1-P2 as 2·foot − P3. Both ends of that line
                    // have y = 0, so the foot has y = 0 and the reflected y is −P3.y. The negation
                    // when Pr is built restores P3.y, so the net effect keeps y and mirrors x and
                    // z across the line. Example: P1 (0,0,2), P2 (2,0,0) and P3 (0,5,0) give u
                    // 0.5, foot (1,0,1) and the stored point (2,5,2).
                    double tempUNum = ((P3.x - P1.x) * (P2.x - P1.x) +
                            (P3.y - P1.y) * (P2.y - P1.y) +
                            (P3.z - P1.z) * (P2.z - P1.z));
                    double tempMagX = (P2.x - P1.x) * (P2.x - P1.x);
                    double tempMagY = (P2.y - P1.y) * (P2.y - P1.y);
                    double tempMagZ = (P2.z - P1.z) * (P2.z - P1.z);
                    double tempUDom = tempMagX + tempMagY + tempMagZ;
                    double u = tempUNum / tempUDom;

                    double tempPX = P1.x + u * (P2.x - P1.x);
                    double tempPY = P1.y + u * (P2.y - P1.y);
                    double tempPZ = P1.z + u * (P2.z - P1.z);

                    // tempPPri X
                    double tempPPriX = -P3.x + 2 * (tempPX);
                    double tempPPriY = -P3.y + 2 * (tempPY);
                    double tempPPriZ = -P3.z + 2 * (tempPZ);

                    Point3f Pr = new Point3f((float) tempPPriX,
                            (float) (-tempPPriY), (float) tempPPriZ);
                    worldPointsNew[j] = Pr;
                }
                // This returns a new array, while the zeroing paths overwrite worldPoints and
                // return it at the end.
                return worldPointsNew;

            } // end check theta

        } else { // NOT IN FRONT OF MIRROR 0
            // Mirror 1's sign k1 is consulted only when viewFlag is not 0.
            if (viewFlag == 0) { // Looking only at mirror 0, so not on mirror
                // means none of the points will be visible

                for (int i = 0; i < numPoints; i++) {
                    Point3f temp3DPoint = new Point3f(0f, 0f, 0f);
                    worldPoints[i] = temp3DPoint;
                }
            } else {
                if (k1 >= 0) { // on mirror 1
                    // On mirror 1, only angles at or below midLim2 are reflected; larger ones are
                    // zeroed.
                    if (theta_norm > midLim2) {
                        // if not already there, all non-reflected points go to 0
                        for (int i = 0; i < numPoints; i++) {
                            Point3f temp3DPoint = new Point3f(0f, 0f, 0f);
                            worldPoints[i] = temp3DPoint;
                        }
                    } else {

                        // THIS ALL GOES HERE IF THE POINT IS ON MIRROR 1 and the
                        // theta is less than the theta threshold

                        float xInt = (float) (-dM1 / a1);
                        if (a1 == 0)
                            xInt = 0;
                        float yInt = (float) (-dM1 / b1);
                        if (b1 == 0)
                            yInt = 0;
                        float zInt = (float) (-dM1 / c1);
                        if (c1 == 0)
                            zInt = 0;
                        Point3f pXIntercept = new Point3f(xInt, 0, 0);
                        Point3f pZIntercept = new Point3f(0, 0, zInt);

                        Point3f P2 = pXIntercept;
                        Point3f P1 = pZIntercept;

                        Point3f[] worldPointsNew = new Point3f[numPoints];

                        // for each point in world coordinates
                        for (int j = 0; j < worldPoints.length; j++) {

                            Point3f P3 = worldPoints[j];
                            double tempUNum = ((P3.x - P1.x) * (P2.x - P1.x) +
                                    (P3.y - P1.y) * (P2.y - P1.y) +
                                    (P3.z - P1.z) * (P2.z - P1.z));
                            double tempMagX = (P2.x - P1.x) * (P2.x - P1.x);
                            double tempMagY = (P2.y - P1.y) * (P2.y - P1.y);
                            double tempMagZ = (P2.z - P1.z) * (P2.z - P1.z);
                            double tempUDom = tempMagX + tempMagY + tempMagZ;
                            double u = tempUNum / tempUDom;

                            double tempPX = P1.x + u * (P2.x - P1.x);
                            double tempPY = P1.y + u * (P2.y - P1.y);
                            double tempPZ = P1.z + u * (P2.z - P1.z);

                            // tempPPri X
                            double tempPPriX = -P3.x + 2 * (tempPX);
                            double tempPPriY = -P3.y + 2 * (tempPY);
                            double tempPPriZ = -P3.z + 2 * (tempPZ);

                            Point3f Pr = new Point3f((float) tempPPriX,
                                    (float) (-tempPPriY), (float) tempPPriZ);
                            worldPointsNew[j] = Pr;
                        }
                        return worldPointsNew;

                    }
                } else { // Not on either mirror
                    // With viewFlag 1, nothing outside mirror 1 is visible. Any other viewFlag,
                    // such as 2, keeps the unreflected reconstruction.
                    if (viewFlag == 1) { // if it's just looking at mirror 1, no
                        // points are visible
                        for (int i = 0; i < numPoints; i++) {
                            Point3f temp3DPoint = new Point3f(0f, 0f, 0f);
                            worldPoints[i] = temp3DPoint;
                        }
                    }
                }
            } // done with view flag switch
        } // done with case if view flag != 0
        return worldPoints;

    }

    /**
     * Same setup as calculatePoints, but the branch follows viewFlag rather than the sign of the
     * mirror planes. A viewFlag of 2 keeps direct reconstructions only inside the angle range. A
     * viewFlag of 0 or 1 traces each camera ray and the laser off mirror 0 or 1. Any other
     * viewFlag returns an array of nulls.
     */
    public static Point3f[] calculatePoints1(CameraParameters params, SystemParameters sysParams,
            Point2f[] laserPoints, double theta_deg, int viewFlag) {

        int mirrorEstFlag = sysParams.getMirrorEstimateFlag();
        double theta_offset = sysParams.getOffsetAngle();

        Point2f p3 = sysParams.getLaserLocation();
        int xdim = params.getXdim();
        int ydim = params.getYdim();

        // get mirror equations
        double[] n0 = sysParams.getMirror0Coeffs();
        double[] n1 = sysParams.getMirror1Coeffs();

        double thresh = 65.0;
        double theta_laser = -theta_deg;
        double theta_laser_rad = theta_laser * DEGREES_TO_RADIANS;

        // Variables
        float f = (float) params.getFocalLength();
        double theta = (90 - theta_deg) * DEGREES_TO_RADIANS; // rads
        double theta_norm = (90 - theta_deg);// degs

        System.out.println("theta = " + -theta);

        int xCenter = (xdim+1)/2;
        int yCenter = (ydim+1)/2;
        xCenter = xCenter - 0;// shifts the center pixel for skew toward the X
        // or Y. (Should be 0)

        int numPoints = laserPoints.length;
        Point3f[] worldPoints = new Point3f[numPoints];

        double fovx = params.getFovx();
        double fovy = params.getFovy();

        System.out.println("fovx=" + fovx + "fovy=" + fovy + "fl=" + f);

        float finalX = 0;
        float finalZ = 0;

        double upperLim = 0;
        double lowerLim = 0;
        double midLim = 0;
        double midLim2 = 0;
        // choose all points that are above something
        if (mirrorEstFlag == 0) {
            upperLim = 80 - theta_offset;
            lowerLim = 70 - theta_offset;
            midLim = 80 - theta_offset;
            midLim2 = 70 - theta_offset;
        } else {
            upperLim = 100;
            lowerLim = 0;
            midLim = 80 - theta_offset;
            midLim2 = 72 - theta_offset;
        }

        Point3f pPanTilt = new Point3f((float) p3.x, 0, (float) p3.y);
        Point2f pPanTilt2D = p3;
        Point3f pLaser = new Point3f(p3.x, 0f, p3.y + .0254f);

        Point3f pNewLaser = rotatePoint(pLaser, pPanTilt, -theta_laser_rad, 1);
        Point2f laser2D = new Point2f(pNewLaser.x, pNewLaser.z);
        Point2f xax1 = new Point2f(0f, 0f);
        Point2f xax2 = new Point2f(-1f, 0f);

        System.out.println("pNewLaser.x = " + pNewLaser.x + "pNewLaser.y = " +
                pNewLaser.z);
        // bNew
        Point2f bNew = lineToLineIntersection(p3, laser2D, xax1, xax2);
        System.out.println("bNew.x = " + bNew.x + "bNew.y = " +
                bNew.y);

        // thetaTempAX
        double thetaTempAX = angleofIntersection(p3, bNew, xax1, xax2);

        System.out.println("thetaTempAX = " + thetaTempAX);

        // for each point
        // for each mirror assumed to be VISIBLE
        if (viewFlag == 2) {
            // Both bounds are exclusive. With mirrorEstFlag 0 and no offset, only 70 < theta_norm
            // < 80 is kept; otherwise the range is 0 to 100.
            if (theta_norm < upperLim && theta_norm > lowerLim) {
                // the following happens if
                // EITHER looking at both mirrors
                // OR looking at mirror 0 AND the theta is in the overlapping range
                // OR looking at mirror 1 AND the theta is in the overlapping
                // range
                for (int i = 0; i < numPoints; i++) {
                    int xim = (int) laserPoints[i].x;// subtract 240?
                    int yim = (int) laserPoints[i].y;// subtract 320?
                    double x = -(xim - xCenter) * (fovx / xdim);
                    double y = -(yim - yCenter) * (fovy / ydim);

                    // Project the point onto the plane perpendicular to the camera
                    // axis through the laser point
                    // Calculate intersection x and y coordinate from some tricky
                    // math
                    // tempDom1
                    double tempCot = (1) / Math.tan(thetaTempAX);
                    double tempDom1 = f * tempCot + x;
                    double tempVal = bNew.x / tempDom1;

                    // reconstructed
                    // PMirror_eq_plane = f*(x/(b0*cot+x)) in camera coordinates
                    float pPriXM = (float) (x * tempVal);
                    float pPriYM = (float) (-y * tempVal);
                    float pPriZM = (float) (-f * tempVal);
                    Point3f temp3DPoint = new Point3f((float) pPriXM, pPriYM, pPriZM);
                    worldPoints[i] = temp3DPoint;
                }
            } else { // case with both mirrors but theta outside of the mid-range
                for (int i = 0; i < numPoints; i++) {
                    Point3f temp3DPoint = new Point3f(0f, 0f, 0f);
                    worldPoints[i] = temp3DPoint;
                }
            }
        } // end two views switch
        else { // For the case of one view seeing mirror 0 or mirror 1, not both
        // switch through theta ranges
            if (viewFlag == 0) {
                // At mirror 0, only theta_norm at or above midLim is traced; smaller angles are
                // zeroed.
                if (theta_norm < midLim) {
                    for (int i = 0; i < numPoints; i++) {
                        Point3f temp3DPoint = new Point3f(0f, 0f, 0f);
                        worldPoints[i] = temp3DPoint;
                    }
                } else {
                    // THIS ALL GOES HERE IF THE THETA IS GREATER THAN THE THETA
                    // THRESHOLD

                    float finalX_XY = 0;
                    float finalY_XY = 0;
                    // on mirror 0 with theta above midLim

                    // Reflect the scen
                    Point3f pB = new Point3f(bNew.x, 0, bNew.y);
                    // pInt3 is where the laser from the pivot through pB hits mirror 0. pInt is
                    // its x-z projection for the 2D steps.
                    Point3f pInt3 = lineIntersectPlane(pPanTilt, pB, n0);
                    Point2f pInt = new Point2f(pInt3.x, pInt3.z);

                    double a = n0[0];
                    double b = n0[1];
                    double c = n0[2];
                    double dM = n0[3];
                    float xInt = (float) (-dM / a);
                    if (a == 0)
                        xInt = 0;
                    float yInt = (float) (-dM / b);
                    if (b == 0)
                        yInt = 0;
                    float zInt = (float) (-dM / c);
                    if (c == 0)
                        zInt = 0;
                    Point3f pXIntercept = new Point3f(xInt, 0, 0);
                    // This is the mirror's z-axis intercept, which with pInt gives the mirror
                    // direction for both angle calls. A c of 0 puts it at the origin.
                    Point2f pIntercept2D = new Point2f(0f, zInt);

                    // Calculate the angle of the laser light
                    double angleRef = angleofIntersection(pPanTilt, pB, pInt3, n0);

                    // The 3D overload already returns π minus the raw angle to pIntercept − pInt.
                    // So angleRef and thetaTempCam1 below are both measured against the direction
                    // pInt − pIntercept. The turn applied at the hit point is −(π − 2·angleRef);
                    // an angleRef of 60 degrees gives −60 degrees.
                    double thetaIntLaser = Math.PI - 2 * (angleRef);
                    thetaIntLaser = -thetaIntLaser;

                    System.out.println("laserMirrorAngle = " + thetaIntLaser);
                    System.out.println("pInt = " + pIntercept2D.x + " , " +
                            pIntercept2D.y);

                    // Rotating the pivot about the hit point gives a second point on the outgoing
                    // laser line, which starts at pInt.
                    Point3f pLaserReflectedPoint = rotatePoint(pPanTilt, pInt3,
                            thetaIntLaser, 1);
                    Point2f pLaserReflectedPoint2D = new Point2f(
                            pLaserReflectedPoint.x, pLaserReflectedPoint.z);

                    for (int i = 0; i < numPoints; i++) {
                        int xim = (int) laserPoints[i].x;// subtract 240?
                        int yim = (int) laserPoints[i].y;// subtract 320?
                        float x = (float) (-(xim - xCenter) * (fovx / xdim));
                        float yCCD = (float) (-(yim - yCenter) * (fovy / ydim));

                        // The CCD point lies on the image plane z = −f. Its ray from the focal
                        // point at the origin is traced to the mirror at ccdIntPlane and turned
                        // there by thetaIntCam, as the laser is.
                        Point2f CCDPoint2D = new Point2f(x, -f);
                        Point3f CCDPoint3D = new Point3f(x, 0, -f);

                        Point3f focalPoint3D = new Point3f(0f, 0f, 0f);
                        Point2f focalPoint2D = new Point2f(0f, 0f);

                        // find intersecting point for CCDPoint3D and the mirror
                        Point3f ccdIntPlane = lineIntersectPlane(focalPoint3D,
                                CCDPoint3D, n0);
                        Point2f ccdIntPlane2D = new Point2f(ccdIntPlane.x, ccdIntPlane.z);

                        double thetaTempCam1 = angleofIntersection(focalPoint2D,
                                CCDPoint2D,
                                pIntercept2D, pInt);
                        double thetaIntCam = Math.PI - 2 * (thetaTempCam1);
                        thetaIntCam = -thetaIntCam;
                        Point3f pCCDReflectedPoint = rotatePoint(CCDPoint3D,
                                ccdIntPlane,
                                thetaIntCam, 1);
                        // pReflectionIntersection is where the outgoing laser line meets the
                        // turned camera ray. bNewPri and thetaTempAXPri recompute the z = 0
                        // crossing and its angle through that point.
                        Point2f pCCDReflectedPoint2D = new Point2f(
                                pCCDReflectedPoint.x, pCCDReflectedPoint.z);

                        // pSceneReflectedPoint
                        Point2f pReflectionIntersection = lineToLineIntersection(pInt,
                                pLaserReflectedPoint2D, ccdIntPlane2D, pCCDReflectedPoint2D);

                        // bNewPri
                        Point2f bNewPri = lineToLineIntersection(p3,
                                pReflectionIntersection,
                                xax1,
                                xax2);
                        // thetaTempAXPri

                        double thetaTempAXPri = angleofIntersection(p3, bNewPri, xax1,
                                xax2);

                        // Find the new focal point, where the scattered light will
                        // come into the plane
                        Point2f imagePlane1 = new Point2f(0f, -f);
                        // The line through (0, −f) and (−1, −f) is the image plane, so imNew.x
                        // works out to −f·X/Z for the reflected point (X, Z). A reflected point
                        // with X exactly 0 makes the first line vertical, and imNew is then NaN.
                        Point2f imagePlane2 = new Point2f(-1f, -f);

                        Point2f imNew = lineToLineIntersection(focalPoint2D,
                                pReflectionIntersection, imagePlane1, imagePlane2);
                        double x_new = imNew.x;

                        // The same scaling as calculatePoints, using x_new, bNewPri and
                        // thetaTempAXPri; this branch stores that point.
                        double tempCot = (1) / Math.tan(thetaTempAXPri);
                        double tempDom1 = f * tempCot + x_new;
                        double tempVal = bNewPri.x / tempDom1;

                        // reconstructed
                        // PMirror_eq_plane = f*(x/(b0*cot+x)) in camera coordinates
                        float pPriXM = (float) (x_new * tempVal);
                        float pPriYM = (float) (-yCCD * tempVal);
                        float pPriZM = (float) (-f * tempVal);
                        Point3f temp3DPoint = new Point3f((float) pPriXM, pPriYM,
                                pPriZM);

                        // project yCCD = -f onto 2D line from point pCCDReflected
                        // and point ccdIntPlane2D
                        double angleIntLaser = (Math.PI - thetaIntLaser) / 2;
                        double angleP = thetaIntCam;
                        angleP = (Math.PI - angleP) / 2 + angleP;
                        angleP = -angleP;

                        // The image point (x, yCCD) is extended along its ray from the origin to
                        // the x of the mirror hit. Example: x 0.5, yCCD 0.2 and ccdIntPlane2D.x 3
                        // give slope 0.4 and y 1.2. With x equal to 0, yCCD is used unscaled.
                        Point2f P_XY_CCD = new Point2f(x, yCCD);
                        Point2f P_XY_fp = new Point2f(0f, 0f);
                        if ((P_XY_CCD.x - P_XY_fp.x) == 0) {
                            finalX_XY = P_XY_CCD.x;
                            finalY_XY = P_XY_CCD.y;
                        } else {
                            float mCCDXY = (P_XY_CCD.y - P_XY_fp.y)
                                    / (P_XY_CCD.x - P_XY_fp.x);
                            float bCCDXY = -mCCDXY * (P_XY_CCD.x) + P_XY_CCD.y;
                            finalX_XY = ccdIntPlane2D.x;
                            finalY_XY = mCCDXY * finalX_XY + bCCDXY;
                        }
                        Point2f firstY = new Point2f(finalX_XY, finalY_XY);
                        float y = firstY.y;

                        Point3f p3dPost = new Point3f(pReflectionIntersection.x, -y,
                                pReflectionIntersection.y);
                        worldPoints[i] = temp3DPoint;
                        if (i == 0) {
                            System.out.println("X = " + x);
                            System.out.println("Xpix = " + xim);
                            System.out.println("angle of laser = " + theta_deg);
                        }

                    } // end of iterating through all pixels to reconstruct points

                } // end check theta
            } // done with view flag switch
            else { // viewFlag != 0, so it's either only 1 or 2 currently if it's
            // not only 0
                if (viewFlag == 1) { // IS LOOKING AT MIRROR 1
                    // On mirror 1, only theta_norm at or below midLim2 is traced.
                    if (theta_norm > midLim2) {

                        for (int i = 0; i < numPoints; i++) {
                            Point3f temp3DPoint = new Point3f(0f, 0f, 0f);
                            worldPoints[i] = temp3DPoint;
                        }
                    } else {
                        // THIS ALL GOES HERE IF THE POINT IS ON MIRROR 1 and the
                        // theta is less than the theta threshold

                        float finalX_XY = 0;
                        float finalY_XY = 0;

                        // on mirror 1 with theta less than midLim2

                        // Reflect the scen
                        Point3f pB = new Point3f(bNew.x, 0, bNew.y);
                        Point3f pInt3 = lineIntersectPlane(pPanTilt, pB, n1);
                        Point2f pInt = new Point2f(pInt3.x, pInt3.z);

                        double a = n1[0];
                        double b = n1[1];
                        double c = n1[2];
                        double dM = n1[3];

                        float xInt = (float) (-dM / a);
                        if (a == 0)
                            xInt = 0;
                        float yInt = (float) (-dM / b);
                        if (b == 0)
                            yInt = 0;
                        float zInt = (float) (-dM / c);
                        if (c == 0)
                            zInt = 0;
                        Point3f pXIntercept = new Point3f(xInt, 0, 0);
                        Point2f pIntercept2D = new Point2f(0f, zInt);

                        // Calculate the angle of the laser light
                        double angleRef = angleofIntersection(pPanTilt, pB, pInt3, n1);

                        double thetaIntLaser = Math.PI - 2 * (angleRef);
                        thetaIntLaser = -thetaIntLaser;

                        System.out.println("laserMirrorAngle = " + thetaIntLaser);
                        System.out.println("pInt = " + pIntercept2D.x + " , " +
                                pIntercept2D.y);

                        Point3f pLaserReflectedPoint = rotatePoint(pPanTilt, pInt3,
                                thetaIntLaser, 1);
                        Point2f pLaserReflectedPoint2D = new Point2f(
                                pLaserReflectedPoint.x, pLaserReflectedPoint.z);

                        for (int i = 0; i < numPoints; i++) {
                            int xim = (int) laserPoints[i].x;// subtract 240?
                            int yim = (int) laserPoints[i].y;// subtract 320?
                            float x = (float) (-(xim - xCenter) * (fovx / xdim));
                            float yCCD = (float) (-(yim - yCenter) * (fovy / ydim));

                            Point2f CCDPoint2D = new Point2f(x, -f);
                            Point3f CCDPoint3D = new Point3f(x, 0, -f);

                            Point3f focalPoint3D = new Point3f(0f, 0f, 0f);
                            Point2f focalPoint2D = new Point2f(0f, 0f);

                            // find intersecting point for CCDPoint3D and the mirror
                            Point3f ccdIntPlane = lineIntersectPlane(focalPoint3D,
                                    CCDPoint3D, n1);
                            Point2f ccdIntPlane2D = new Point2f(ccdIntPlane.x, ccdIntPlane.z);

                            double thetaTempCam1 = angleofIntersection(focalPoint2D,
                                    CCDPoint2D,
                                    pIntercept2D, pInt);
                            double thetaIntCam = Math.PI - 2 * (thetaTempCam1);
                            thetaIntCam = -thetaIntCam;
                            Point3f pCCDReflectedPoint = rotatePoint(CCDPoint3D,
                                    ccdIntPlane,
                                    thetaIntCam, 1);
                            Point2f pCCDReflectedPoint2D = new Point2f(
                                    pCCDReflectedPoint.x, pCCDReflectedPoint.z);
                            // pSceneReflectedPoint
                            Point2f pReflectionIntersection = lineToLineIntersection(pInt,
                                    pLaserReflectedPoint2D, ccdIntPlane2D, pCCDReflectedPoint2D);

                            double angleIntLaser = (Math.PI - thetaIntLaser) / 2;
                            double angleP = thetaIntCam;
                            angleP = (Math.PI - angleP) / 2 + angleP;
                            angleP = -angleP;

                            Point2f P_XY_CCD = new Point2f(x, yCCD);
                            Point2f P_XY_fp = new Point2f(0f, 0f);
                            if ((P_XY_CCD.x - P_XY_fp.x) == 0) {
                                finalX_XY = P_XY_CCD.x;
                                finalY_XY = P_XY_CCD.y;
                            } else {
                                float mCCDXY = (P_XY_CCD.y - P_XY_fp.y)
                                        / (P_XY_CCD.x - P_XY_fp.x);
                                float bCCDXY = -mCCDXY * (P_XY_CCD.x) + P_XY_CCD.y;
                                finalX_XY = ccdIntPlane2D.x;
                                finalY_XY = mCCDXY * finalX_XY + bCCDXY;
                            }
                            Point2f firstY = new Point2f(finalX_XY, finalY_XY);
                            float y = firstY.y;

                            // Unlike the mirror 0 branch, this stores the reflected intersection
                            // itself, with the y from the extended image ray negated.
                            Point3f tempFinalPoint = new Point3f(pReflectionIntersection.x,
                                    -y, pReflectionIntersection.y);
                            worldPoints[i] = tempFinalPoint;
                            if (i == 0) {
                                System.out.println("X = " + x);
                                System.out.println("Xpix = " + xim);
                                System.out.println("angle of laser = " + theta_deg);
                            }

                        } // end of iterating through all pixels to reconstruct
                        // points

                    } // end check theta
                } // end view flag for only mirror 1
            } // end else case for only 1 view

        }
        return worldPoints;
    }

    // ***************************************************************************
    /**
     * Calculate the points from the normalized coordinates in the scene
     * 
     * @param params
     * @param laserPoints
     * @param xdim
     * @param ydim
     * @param theta
     * @return
     */
    public static Point3f[] calculatePointsOneView(CameraParameters params,
            Point2f[] laserPoints, int xdim, int ydim, double theta) {

        // Variables
        double b = 3;
        // Uses a fixed b of 3 and expects theta already in radians. tempVal is −b/(f·cot θ + x),
        // and y keeps its sign, unlike in calculatePoints.
        double f = (double) params.getFocalLength();
        int xCenter = xdim / 2 - 1; // real center
        int yCenter = ydim / 2 - 1;

        int numPoints = laserPoints.length;
        Point3f[] worldPoints = new Point3f[numPoints];

        double fovx = params.getFovx();
        double fovy = params.getFovy();

        for (int i = 0; i < numPoints; i++) {
            int xim = (int) laserPoints[i].x;// subtract 240?
            int yim = (int) laserPoints[i].y;// subtract 320?
            double x = -(xim - xCenter) * (fovx / xdim);
            double y = -(yim - yCenter) * (fovy / ydim);

            // Calculate intersection x and y coordinate from some tricky math
            double tempCot = (1) / Math.tan(theta);
            double tempDom1 = f * tempCot + x;
            double tempVal = -b / tempDom1;

            // reconstructed
            // PMirror_eq_plane = f*(x/(b0*cot+x)) in camera coordinates
            float pPriXM = (float) (x * tempVal);
            float pPriYM = (float) (y * tempVal);
            float pPriZM = (float) (-f * tempVal);
            Point3f temp3DPoint = new Point3f((float) pPriXM, pPriYM, pPriZM);
            worldPoints[i] = temp3DPoint;
        }
        return worldPoints;
    }

    // ***************************************************************************
    public static double reconstructPoint(CameraParameters params, double xloc,
            double theta_deg, int xdim) {
        // Returns only the reconstructed x for one pixel column, using the angle 90 − theta_deg in
        // radians, negated. Example: theta_deg 45, f 2 and x 0.5 give cot −1, tempDom1 −2.5,
        // tempVal 1.2 and a result of −0.6. theta_deg 90 makes the cotangent infinite and the
        // result zero.
        int xCenter = xdim / 2 - 1;
        double fovx = params.getFovx();
        int xim = (int) xloc;
        double theta = (90-theta_deg) * DEGREES_TO_RADIANS;
        double f = (double) params.getFocalLength();
        double b = 3;
        double x = -(xim - xCenter) * (fovx / xdim);

        // Calculate intersection x and y coordinate from some tricky math
        System.out.println("theta in recon = " + -theta);
        double tempCot = (1) / Math.tan(-theta);
        double tempDom1 = f * tempCot - x;
        double tempVal = -b / tempDom1;

        // reconstructed
        // PMirror_eq_plane = f*(x/(b0*cot+x)) in camera coordinates
        double pPriXM = (double) (-x * tempVal);
        float pPriZM = (float) (f * tempVal);

        return pPriXM;
    }

    // ***************************************************************************
    // FINDS AVERAGE DEPTH IN WHICHEVER DIMENSION SPECIFIED BY dimFlag
    public static double averageDepth(Point3f[] points, int dimFlag) {
        // A dimFlag of 0 averages x, 1 averages y, and any other value averages z. An empty array
        // gives 0/0, which is NaN.
        int numPoints = points.length;
        double sum = 0;
        if (dimFlag == 0) {
            for (int i = 0; i < numPoints; i++) {
                sum += (double) points[i].x;
            }
        } else if (dimFlag == 1) {
            for (int i = 0; i < numPoints; i++) {
                sum += (double) points[i].y;
            }
        } else {
            for (int i = 0; i < numPoints; i++) {
                sum += (double) points[i].z;
            }
        }
        double average = sum / numPoints;
        return average;
    }

    // ***************************************************************************
    // FINDS AVERAGE DEPTH IN WHICHEVER DIMENSION SPECIFIED BY dimFlag
    public static double averageDepth(Point2f[] points, int dimFlag) {
        // Any dimFlag other than 0 or 1 returns 0, or NaN for an empty array.
        int numPoints = points.length;
        double sum = 0;
        if (dimFlag == 0) {
            for (int i = 0; i < numPoints; i++) {
                sum += (double) points[i].x;
            }
        } else if (dimFlag == 1) {
            for (int i = 0; i < numPoints; i++) {
                sum += (double) points[i].y;
            }
        }
        double average = sum / numPoints;
        return average;
    }

    // ***************************************************************************
    public static Point2f[] Circumcenter(Point2f[] points, Point3f ott) {

        // Uses only points[0] to points[2] and returns {center, (radius, 0)}. The perpendicular
        // bisectors of edges 0-1 and 0-2 meet at mid1 + s·(−dp1.y, dp1.x). Example: (0,0), (2,0)
        // and (0,2) give det −4, s 0.5, center (1,1) and radius about 1.414. Collinear points make
        // det 0 and the result non-finite.
        int nt = 1;
        // Center point of triangle
        Point2f[] pc = new Point2f[3];
        Point3f t = new Point3f();
        float dp1X = points[1].x - points[0].x;
        float dp1Y = points[1].y - points[0].y;
        Point2f dp1 = new Point2f(dp1X, dp1Y);

        float dp2X = points[2].x - points[0].x;
        float dp2Y = points[2].y - points[0].y;
        Point2f dp2 = new Point2f(dp2X, dp2Y);

        float mid1X = (points[1].x + points[0].x) / 2;
        float mid1Y = (points[1].y + points[0].y) / 2;
        Point2f mid1 = new Point2f(mid1X, mid1Y);

        float mid2X = (points[2].x + points[0].x) / 2;
        float mid2Y = (points[2].y + points[0].y) / 2;
        Point2f mid2 = new Point2f(mid2X, mid2Y);

        float stempDet = 1 / (-dp1.y * -dp2.x - dp2.y * dp1.x);
        float temp00 = stempDet * -dp2.x;
        float temp01 = stempDet * -dp2.y;
        float temp10 = stempDet * -dp1.x;
        float temp11 = stempDet * -dp1.y;
        float tempX = temp00 * (-mid1.x + mid2.x) + temp01 * (-mid1.y + mid2.y);
        float tempY = temp10 * (-mid1.x + mid2.x) + temp11 * (-mid1.y + mid2.y);
        Point2f s = new Point2f(tempX, tempY);

        float tempCPCX = mid1.x + s.x * (-dp1.y);
        float tempCPCY = mid1.y + s.x * (dp1.x);
        Vector2f tempCPC = new Vector2f(points[0].x - tempCPCX, points[0].y - tempCPCY);

        Vector2f cr = new Vector2f();
        cr.normalize(tempCPC);
        float tempCRMax = 0;
        tempCRMax = (float) Math.sqrt(tempCPC.x * tempCPC.x + tempCPC.y * tempCPC.y);
        Point2f CR = new Point2f(tempCRMax, 0f);
        Point2f[] out = new Point2f[2];
        out[0] = new Point2f(tempCPCX, tempCPCY);
        out[1] = CR;

        return out;
    }

    // ***************************************************************************
    public static Point2f[] CircleIntersectCircle(Point2f c1, Point2f c2, float r1, float r2) {

        // Separate circles, or one inside the other, yield a one-element array holding null, so
        // callers must check the length. Tangent circles give two equal points. Equal circles at
        // the same center pass both tests and divide by d = 0, which gives NaN.
        Point2f[] intersectionPoints = new Point2f[2];

        // Determine the distance between the center points
        float tempDX = c1.x - c2.x;
        float tempDY = c1.y - c2.y;
        float d = (float) Math.sqrt((double) (tempDX * tempDX) + tempDY * tempDY);

        if (d > r1 + r2 || d < Math.abs(r1 - r2)) {
            Point2f[] nointersect = new Point2f[1];
            return nointersect;
        }

        // 'point 2' is the point where the line through the circle intersection
        // points crosses the line between
        // the circle centers.

        // Determine the distance from point 1 to point 2.
        float a = (r1 * r1 - r2 * r2 + d * d) / (2 * d);

        // Determine the coordinates of point 2.
        float c12X = c1.x + a * (c2.x - c1.x) / d;
        // Example: c1 (0,0), c2 (4,0) and r1 = r2 = 3 give d 4, a 2, point 2 at (2,0) and h ≈
        // 2.236. The intersections are (2, −2.236) and (2, 2.236). Near tangency, rounding can
        // make r1² − a² slightly negative, and then both points are NaN.
        float c12Y = c1.y + a * (c2.y - c1.y) / d;
        Point2f c12 = new Point2f(c12X, c12Y);

        // Determine the distance from point 2 to either of the intersection
        // points.
        float h = (float) Math.sqrt(r1 * r1 - a * a);

        // Now determine the offsets of the intersection points from point 2.
        Point2f c12flip = new Point2f(c2.y - c1.y, -c2.x + c1.x);

        // Determine the absolute intersection points.
        float ip1X = c12.x + h * c12flip.x / d;
        float ip1Y = c12.y + h * c12flip.y / d;
        Point2f ip1 = new Point2f(ip1X, ip1Y);

        float ip2X = c12.x - h * c12flip.x / d;
        float ip2Y = c12.y - h * c12flip.y / d;
        Point2f ip2 = new Point2f(ip2X, ip2Y);

        // intersection1
        intersectionPoints[0] = ip1;
        // intersection2
        intersectionPoints[1] = ip2;

        return intersectionPoints;
    }

    // ***************************************************************************
    public static Point3f[] rotateReconPoints(Point3f[] points, Point3f panTiltCenter, double angle) {
        // initialize rotation matrix
        Point3f rotCol1 = new Point3f();
        // Rotates each point about the vertical axis through panTiltCenter by angle radians, using
        // the matrix of rotatePoint with rotFlag 1. The results go into a new array, and the input
        // points are not changed.
        Point3f rotCol2 = new Point3f();
        Point3f rotCol3 = new Point3f();

        rotCol1 = new Point3f((float) Math.cos(angle), 0f, (float) -Math
                .sin(angle));
        rotCol2 = new Point3f(0f, 1f, 0f);
        rotCol3 = new Point3f((float) Math.sin(angle), 0f, (float) Math
                .cos(angle));

        // initialize rotated points
        int numPoints = points.length;
        Point3f[] rotatedPoints = new Point3f[numPoints];

        // declare individual variables
        float x;
        float y;
        float z;
        for (int i = 0; i < numPoints; i++) {
            // get current point
            x = points[i].x;
            y = points[i].y;
            z = points[i].z;

            // subtract the center from this point
            float tempPX = x - panTiltCenter.x;
            float tempPY = y - panTiltCenter.y;
            float tempPZ = z - panTiltCenter.z;

            // create temporary point
            Point3f tempP = new Point3f(tempPX, tempPY, tempPZ);

            // multiply by rotation matrix
            float rotX = tempP.x * rotCol1.x + tempP.y * rotCol2.x + tempP.z
                    * rotCol3.x;
            float rotY = tempP.x * rotCol1.y + tempP.y * rotCol2.y + tempP.z
                    * rotCol3.y;
            float rotZ = tempP.x * rotCol1.z + tempP.y * rotCol2.z + tempP.z
                    * rotCol3.z;

            // add center back to rotated point
            float tempX = rotX + panTiltCenter.x;
            float tempY = rotY + panTiltCenter.y;
            float tempZ = rotZ + panTiltCenter.z;

            // assign
            Point3f pRotated = new Point3f(tempX, tempY, tempZ);
            rotatedPoints[i] = pRotated;

        }

        return rotatedPoints;

    }

    // ***************************************************************************
    /**
     * ROTATED THE POINT
     * 
     * @param pR
     * @param pOR
     * @param angleRotate
     * @param rotFlag
     * @return
     */
    public static Point3f rotatePoint(Point3f pR, Point3f pOR, double angleRotate, int rotFlag) {
        // initialize rotation matrix
        Point3f rotCol1 = new Point3f();
        // The rotCol vectors are matrix columns, so rotX sums x·col1.x + y·col2.x + z·col3.x.
        // rotFlag 0, 1 and 2 rotate through pOR about x, y and z. Any other value prints a message
        // and uses the y rotation. With π/2 about the origin, rotFlag 1 takes (1,0,0) to (0,0,−1),
        // rotFlag 0 takes (0,1,0) to (0,0,−1), and rotFlag 2 takes (1,0,0) to (0,−1,0).
        Point3f rotCol2 = new Point3f();
        Point3f rotCol3 = new Point3f();

        // Xrotation
        if (rotFlag == 0) {
            rotCol1 = new Point3f(1f, 0f, 0f);
            rotCol2 = new Point3f(0f, (float) Math.cos(angleRotate),
                    (float) -Math
                            .sin(angleRotate));
            rotCol3 = new Point3f(0f, (float) Math.sin(angleRotate),
                    (float) Math
                            .cos(angleRotate));
        } // Y rotation
        else if (rotFlag == 1) {
            rotCol1 = new Point3f((float) Math.cos(angleRotate), 0f,
                    (float) -Math
                            .sin(angleRotate));
            rotCol2 = new Point3f(0f, 1f, 0f);
            rotCol3 = new Point3f((float) Math.sin(angleRotate), 0f,
                    (float) Math
                            .cos(angleRotate));
        } // Z rotation
        else if (rotFlag == 2) {
            rotCol1 = new Point3f((float) Math.cos(angleRotate),
                    (float) -Math
                            .sin(angleRotate), 0f);
            rotCol2 = new Point3f((float) Math.sin(angleRotate), (float) Math
                    .cos(angleRotate), 0f);
            rotCol3 = new Point3f(0f, 0f, 1f);
        } else {
            System.out.println("Inproper rotation flag, using XZ rotation");
            rotCol1 = new Point3f((float) Math.cos(angleRotate), 0f,
                    (float) -Math
                            .sin(angleRotate));
            rotCol2 = new Point3f(0f, 1f, 0f);
            rotCol3 = new Point3f((float) Math.sin(angleRotate), 0f,
                    (float) Math
                            .cos(angleRotate));
        }

        // subtract the center from this point
        float tempPX = pR.x - pOR.x;
        float tempPY = pR.y - pOR.y;
        float tempPZ = pR.z - pOR.z;

        // create temporary point
        Point3f tempP = new Point3f(tempPX, tempPY, tempPZ);

        // multiply by rotation matrix
        float rotX = tempP.x * rotCol1.x + tempP.y * rotCol2.x + tempP.z
                * rotCol3.x;
        float rotY = tempP.x * rotCol1.y + tempP.y * rotCol2.y + tempP.z
                * rotCol3.y;
        float rotZ = tempP.x * rotCol1.z + tempP.y * rotCol2.z + tempP.z
                * rotCol3.z;

        // add center back to rotated point
        float tempX = rotX + pOR.x;
        float tempY = rotY + pOR.y;
        float tempZ = rotZ + pOR.z;

        // assign
        Point3f pRotated = new Point3f(tempX, tempY, tempZ);
        return pRotated;

    }

    // ***************************************************************************
    public static double angleofIntersection(Point2f p0, Point2f p1, Point2f p2, Point2f p3) {
        // tempVl
        float tempVlX = p1.x - p0.x;
        // The two subtractions from π cancel, so this returns acos of the dot product of the unit
        // directions p0→p1 and p2→p3. That is an unsigned angle from 0 to π, with no record of
        // which way the turn goes. Directions (1,0) and (−1,0) give π. A zero-length segment gives
        // NaN.
        float tempVlZ = p1.y - p0.y;
        Point2f Vlight = new Point2f(tempVlX, tempVlZ);

        // tempVm
        Point2f Vmirror = new Point2f(p3.x - p2.x, p3.y - p2.y);

        float tempNormVlX = (float) (Vlight.x / Math.sqrt(Vlight.x * Vlight.x + Vlight.y * Vlight.y));
        float tempNormVlZ = (float) (Vlight.y / Math.sqrt(Vlight.x * Vlight.x + Vlight.y * Vlight.y));
        float tempNormVmX = (float) (Vmirror.x / Math.sqrt(Vmirror.x * Vmirror.x + Vmirror.y * Vmirror.y));
        float tempNormVmZ = (float) (Vmirror.y / Math.sqrt(Vmirror.x * Vmirror.x + Vmirror.y * Vmirror.y));

        float dot = tempNormVlX * tempNormVmX + tempNormVlZ * tempNormVmZ;
        double thetaTemp = Math.PI - Math.acos(dot);
        thetaTemp = Math.PI - thetaTemp;
        return thetaTemp;
    }

    // **************************************************************************
    // Computes the intersection of two lines in 2D given 4 points
    public static Point2f lineToLineIntersection(Point2f P0, Point2f P1, Point2f P2, Point2f P3) {
        // Works in slope-intercept form. Only a vertical second line (P2.x == P3.x) is handled; a
        // vertical first line or parallel lines give infinite or NaN coordinates. Example:
        // (0,0)-(1,1) and (0,2)-(1,1) give slopes 1 and −1 and the point (1,1).
        float finalX = 0;
        float finalY = 0;

        // Equations of the lines
        float m1 = (P0.y - P1.y) / (P0.x - P1.x);
        float b1 = -m1 * P0.x + P0.y;
        if ((P3.x - P2.x) == 0) {
            finalX = P3.x;
            finalY = m1 * finalX + b1;
        } else {
            float m2 = (P3.y - P2.y) / (P3.x - P2.x);
            float b2 = -m2 * P3.x + P3.y;
            finalX = (b2 - b1) / (m1 - m2);
            finalY = m2 * finalX + b2;
        }
        Point2f p = new Point2f(finalX, finalY);
        return p;

    }

    // **************************************************************************
    // Gets intersection of line defined by two points and the plane defined by
    // 3 points in 3D
    public static Point3f linePlaneIntersection(Point3f pL0, Point3f pL1, Point3f pP0,
            Point3f pP1, Point3f pP2) {
        // The plane is n·p = d, with n the cross product of two edges, so d has the opposite sign
        // to the d in lineIntersectPlane. The line is unbounded, and s may fall outside 0 to 1.
        Point3f pointIntersect = new Point3f();

        // Calculate plane coefficients A,B,C,D for Ax+By+Cz=D
        Vector3f laserPlane01 = new Vector3f((pP1.x - pP0.x), (pP1.y - pP0.y), (pP1.z - pP0.z));
        Vector3f laserPlane02 = new Vector3f((pP2.x - pP0.x), (pP2.y - pP0.y), (pP2.z - pP0.z));
        // cross product of vectors in plane results in vector normal to that
        // plane
        Vector3f laserPlaneNormal = new Vector3f();
        laserPlaneNormal.cross(laserPlane01, laserPlane02);
        // find coefficient d by plugging in values for one of the points
        float d = (laserPlaneNormal.x * pP0.x + laserPlaneNormal.y * pP0.y + laserPlaneNormal.z
                * pP0.z);

        // create line vector
        Vector3f pVector = new Vector3f((pL1.x - pL0.x), (pL1.y - pL0.y), (pL1.z - pL0.z));
        // if dot product of line vector and plane normal is 0 then there's no
        // solution so return (0,0,0)
        if (laserPlaneNormal.dot(pVector) == 0) {
            // This (0,0,0) cannot be told apart from a real hit at the origin. Collinear plane
            // points land here too, because their normal is zero, as does a line lying in the
            // plane.
            pointIntersect = new Point3f(0, 0, 0);
        } else {
            // there will be an intersection point
            // first, find distance
            float tempNum = -((laserPlaneNormal.x * pL0.x + laserPlaneNormal.y * pL0.y + laserPlaneNormal.z
                    * pL0.z) - d);
            float dotProdPlaneLine = laserPlaneNormal.dot(pVector);
            float s = tempNum / dotProdPlaneLine;
            Vector3f tempIntersect = new Vector3f(pVector.x * s, pVector.y * s,
                    pVector.z * s);
            // pointIntersect
            pointIntersect = new Point3f((pL0.x + tempIntersect.x), (pL0.y + tempIntersect.y),
                    (pL0.z + tempIntersect.z));
        }
        return pointIntersect;

    }
    // **************************************************************************
    // Gets intersection of line defined by two points and the plane defined by
    // general form equation in planeCoeffs

    public static Point3f lineIntersectPlane(Point3f p1, Point3f p2, double[] planeCoeffs) {
        // planeCoeffs hold a, b, c and d of a·x + b·y + c·z + d = 0, the same form as the mirror
        // coefficients. Example: the plane x − 2 = 0 with p1 (0,0,0) and p2 (4,0,0) gives u 0.5
        // and the point (2,0,0). A line parallel to the plane divides by zero and gives infinite
        // or NaN coordinates, not (0,0,0).
        Point3f intersection = new Point3f();
        double a = (double) planeCoeffs[0];
        double b = (double) planeCoeffs[1];
        double c = (double) planeCoeffs[2];
        double d = (double) planeCoeffs[3];
        double tempNum = a * p1.x + b * p1.y + c * p1.z + d;
        Point3f lineVect = new Point3f(p1.x - p2.x, p1.y - p2.y, p1.z - p2.z);
        double tempDom = a * lineVect.x + b * lineVect.y + c * lineVect.z;
        double u = tempNum / tempDom;

        float tempX = (float) (p1.x + u * (p2.x - p1.x));
        float tempY = (float) (p1.y + u * (p2.y - p1.y));
        float tempZ = (float) (p1.z + u * (p2.z - p1.z));
        intersection = new Point3f(tempX, tempY, tempZ);
        return intersection;
    }

    // **************************************************************************
    // Finds angle of Intersection for a line intersection an arbitrary plane
    // fills in the Z of the point that the plane and the X axis intersect
    public static double angleofIntersection(Point3f p1, Point3f p2, Point3f pInt,
            double[] planeCoeffs) {
        // Works in the x-z plane only; the y values of p1, p2 and pInt are ignored. The mirror
        // direction runs from pInt to the plane's z intercept (0, 0, −d/c), or to the origin when
        // c is 0. The result is π minus the angle between that direction and p1→p2. pInt lying on
        // the intercept gives NaN.
        float finalX = 0;
        float finalZ = 0;

        double a = (double) planeCoeffs[0];
        double b = (double) planeCoeffs[1];
        double c = (double) planeCoeffs[2];
        double d = (double) planeCoeffs[3];

        float xInt = (float) (-d / a);
        if (a == 0)
            xInt = 0;
        float yInt = (float) (-d / b);
        if (b == 0)
            yInt = 0;
        float zInt = (float) (-d / c);
        if (c == 0)
            zInt = 0;
        Point3f pIntercept = new Point3f(0f, 0f, zInt);
        float tempVlX = p2.x - p1.x;
        float tempVlZ = p2.z - p1.z;
        Point2f Vlight = new Point2f(tempVlX, tempVlZ);

        // tempVm
        Point2f Vmirror = new Point2f(pIntercept.x - pInt.x, pIntercept.z - pInt.z);

        float tempNormVlX = (float) (Vlight.x / Math.sqrt(Vlight.x * Vlight.x + Vlight.y * Vlight.y));
        float tempNormVlZ = (float) (Vlight.y / Math.sqrt(Vlight.x * Vlight.x + Vlight.y * Vlight.y));
        float tempNormVmX = (float) (Vmirror.x / Math.sqrt(Vmirror.x * Vmirror.x + Vmirror.y * Vmirror.y));
        float tempNormVmZ = (float) (Vmirror.y / Math.sqrt(Vmirror.x * Vmirror.x + Vmirror.y * Vmirror.y));

        float dot = tempNormVlX * tempNormVmX + tempNormVlZ * tempNormVmZ;
        double thetaTemp = Math.PI - Math.acos(dot);
        return thetaTemp;
    }

}
