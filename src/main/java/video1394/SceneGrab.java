/*
 * Runs a laser line scan with a camera and a pan-tilt unit. captureImage pulls a color frame from
 * the native library. pointDetect filters that frame, finds the laser line, triangulates it into
 * 3D points per view and then pans to the next angle. Angles are turned into pan positions at
 * about 77.77 counts per degree, and frames are indexed from 0 to scans-1, so each call processes
 * the current frame and moves the unit for the next one; the unit must already sit at the start
 * position before frame 0. calibrate first measures the plane depth from two captures with
 * depthFind, then scans the plane at three pan angles and prints a rotation angle found from
 * circle geometry.
 */
package video1394;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Serializable;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.vecmath.Point2f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector2f;

import loaders.FileInfo;

import serialsensors.DirectedPerceptionPanTilt;

public class SceneGrab extends JFrame implements Serializable{
    static {
        // Loads the native capture library before any native method can run. If the named library
        // file exists in the directory set here, it is loaded by its full path; otherwise the
        // JVM's normal library lookup is used.
        System.setProperty("java.library.path", "/home/scanuser/cvs/src/ImageRover/build");
        File library = new File(System.getProperty("java.library.path"), System.mapLibraryName("dc1394_java"));
        if (library.exists()) System.load(library.getPath()); else System.loadLibrary("dc1394_java");
    }
    /**
     * Native grey capture that returns raw image bytes; the name string is handed to the native
     * side.
     */
    public static native byte[] scanGrey(String name);
    /**
     * Native color capture. blue and red come from CameraParameters, and the last argument is
     * whatever the caller passes as fileType or sizeFlag.
     */
    public static native byte[] scanColor(String name, int blue, int red, int zoomSetting);

    /**
     * Number of frames in a scan. pointDetect splits the sweep into scans-1 steps, so frames are
     * angleToScan/(scans-1) degrees apart. Only the int constructor changes it from 1.
     */
    public int scans = 1;
    
    private String inFileName, outFileName;
    private ImageIO imgIo;
    private BufferedImage buffImg, buffImg1, buff;
    public File imgFile, img;
    private File inFile, outFile;
    
    public SceneGrab(){
        super("Scanning program");        
    }
    
    public SceneGrab(String number){
        super("Scanning program");       
        String args[] = new String[1];
        args[0] = number;
    }

    /**
     * Sets the frame count without calling the titled JFrame constructor, so a frame built this
     * way has no title.
     */
    public SceneGrab(int s) {
        scans = s;
    }

    /**
     * Captures a color image from the camera.
     * @param params = camera parameters (image size, blue and red settings)
     * @param fileType = setting passed on to the native capture
     * @return = Color image
     */
    public BufferedImage captureImage( CameraParameters params, int fileType ){
        // The frame is captured with the camera's color settings and then wrapped using the
        // parameters' xdim and ydim. Those sizes must match what the native capture produced.
        // Every color frame in this class uses the same FileInfo type code.
        int xdim = params.getXdim();
        int ydim = params.getYdim();
        int blue = params.getBlue();
        int red = params.getRed();
        String someString = new String("captureImage");
        byte[] scene_scan = scanColor(someString, blue, red, fileType);
        System.out.println("Length of image byte array: "+scene_scan.length);
        FileInfo fi = new FileInfo();
        fi.fileType = 98;
        fi.width = xdim;
        fi.height = ydim;
        BufferedImage bi = MakeBufferedImage.byteArrayToBufferedImage(scene_scan, fi);        
        return bi;
    }
    
    public void panTiltInitPos() {
        // Opens its own pan-tilt connection and sends pan and tilt to position 0. The pan targets
        // in pointDetect and calibrate are counted from this zero.
        DirectedPerceptionPanTilt panTiltCommInit = new DirectedPerceptionPanTilt(0,9600);
        panTiltCommInit.moveTiltTo(0);  // Set the tilt to level
        panTiltCommInit.movePanTo(0);
    }
    
    /**
     *
     * @param params = camera parameters
     * @param sysParams = system parameters
     * @param bi = captured image of the current scan
     * @param panTiltCommTemp = the pan-tilt unit
     * @param scans = number of scans
     * @param frame_number = index of the current scan, -1 to move to the start position first
     * @param angleToScan = total angle to scan in degrees
     * @param angleStart = starting angle in degrees
     * @return = the 3D points of the detected lines
     */
    public ThreeViews3DPoints pointDetect(CameraParameters params, 
            SystemParameters sysParams, BufferedImage bi, 
            Object panTiltCommTemp, int scans, int frame_number, 
            int angleToScan, double angleStart) {
        
        sysParams.getLaserLocation();
        ThreeViews3DPoints finalPoints = new ThreeViews3DPoints();
        // The offset is added to the angle used for triangulation but never to the pan moves.
        double angleOffset = sysParams.getOffsetAngle();
        // Each flag selects a branch only when it equals 1. newDetectFlag chooses newDetection
        // over the single-line path, and mirrorEstFlag forces view 2 with calculatePoints1.
        int mirrorEstFlag = sysParams.getMirrorEstimateFlag();
        int newDetectFlag = sysParams.getNewDetectionFlag();
                
        int xdim = params.getXdim();
        int ydim = params.getYdim();
        
        FileInfo fNew = new FileInfo();
        fNew.fileType = 98;
        fNew.width = xdim;
        fNew.height = ydim;
        
        // The pan-tilt unit arrives as Object and is cast here; passing any other type throws
        // ClassCastException.
        DirectedPerceptionPanTilt panTiltComm=
            (DirectedPerceptionPanTilt) panTiltCommTemp;
        // Start angles are measured from 90 degrees, so the pan target is the negative of (90 -
        // start) scaled to counts. Example: a start of 84 gives 6, and frame -1 pans to (int)(-6 *
        // 77.7777) = -466.
        angleStart = 90 - angleStart;
        // Only frame -1 moves the unit to the start and waits two seconds. Callers that pan there
        // themselves, as main does, begin at frame 0.
        if(frame_number == -1) {
            panTiltComm.movePanTo((int) (-angleStart * 77.7777));
            // pan.X (180) = 14000, pan.X (90) = 7000, pan.X (20) = 1555
            // Scale is 77.7777/deg
            try
            {
                Thread.sleep(2000);
            }
            catch(InterruptedException ex)
            {
                System.out.println("Unexpected Interruption"); 
            }
        }
        int num_frames = scans;
        // Spacing between frames, in degrees and in pan counts. Example: angleToScan 12 with 5
        // scans gives 3 degrees, which is 233.31 counts.
        double angle_inc = angleToScan / (num_frames - 1.0);
        double pt_inc = angle_inc * 77.77;
        // The frame's pan offset is cut to whole counts before being turned back into degrees, so
        // the triangulation angle matches the integer position sent to the unit. Example: frame 1
        // gives (int)233.31 = 233, then 233/77.77 ≈ 2.996, plus the start of 6 and the offset.
        double current_angle = (int) (frame_number * pt_inc);
        current_angle = current_angle / 77.77;
        current_angle = angleStart + current_angle + angleOffset;
        System.out.println("current_angle = " + current_angle);
        Point3f [] worldPoints_temp = new Point3f[0];
        Point3f [] worldPoints = new Point3f[0];
        Point3f [] newWorldPoints = new Point3f[0];

        // red filter
        BufferedImage bi1 = PointExtract.subtractRed(bi, 40,fNew);
        // applies the mean filter, as in px <- avg(surr px)
        BufferedImage bi2 = PointExtract.meanFilter(bi1, fNew);
        // applies a sobel edge detection filter
        BufferedImage biPf = bi2;
        // Edge threshold for the scan path; calibrate uses 175 and depthFind uses 90.
        EdgeDetector edgeTest = new EdgeDetector(165);
        byte[] edgeImage = edgeTest.sobelEdge(biPf, xdim, ydim);
        
        /////////////////////////////////////////////////////////////
        ////////// New detection method at the 2D level /////////////
        
        if (newDetectFlag == 1)
        {
            // newDetection triangulates every candidate line and keeps only those that pass its
            // depth checks, in place of the single-line path below.
            finalPoints = newDetection(params, 
                    sysParams, edgeImage, 
                    current_angle, fNew);
        }
        else
        {
            /////////////////////////////////////////////////////////////
            // Old way how it was done
            byte[] classImg = PointExtract.classifyLineFromEdgeImage(edgeImage, fNew, 100, 0);
                
            // A classified image shorter than 1000 bytes counts as no line. The frame then yields
            // empty finalPoints, but the pan still moves below.
            if (classImg.length<1000) 
            {
                System.out.println("Line not found, moving to next scan");
            }
            else 
            {
                /////////////////////////////////////////////////////////////////
                // Sort into left and right points
                /////////////////////////////////////////////////////////////////
                // left and right of the line
                Point2f [] leftLinePoints = PointExtract.extractLeftLine(classImg, fNew);
                
                Point2f [] rightLinePoints = PointExtract.extractRightLine(classImg, fNew);
                
                //////////////////////////////////////////////////////////////////
                // Fill in points
                //////////////////////////////////////////////////////////////////
                Point2f [] leftFilledLine = PointExtract.fillLine(leftLinePoints);
                
                Point2f [] rightFilledLine = PointExtract.fillLine(rightLinePoints);
                
                // find the midpoints between pts on left-right of line
                Point2f [] midLine = PointExtract.lineMidPoint(leftFilledLine,
                rightFilledLine);
                
                // The midline is used unsmoothed here, while calibrate passes it through
                // bezierPoints first.
                Point2f [] midCurve = midLine;
                // Detect between 1st and 2nd view
                int viewFlag = PointExtract.detectView(midCurve, xdim);
                System.out.println("Flag = " + viewFlag);
                
                // Print out midCurve
                if (frame_number == 0)
                {
                    // Only frame 0 dumps its midline, overwriting out2DLine.m in the working
                    // directory as a data_xy matrix of "x, y" rows. A write failure ends the whole
                    // program with status -1.
                    try
                    {
                        String file = "out2DLine.m";
                        FileOutputStream fout = new FileOutputStream(file);
                        new PrintStream(fout).println("data_xy=[\n");
                        for (int i = 0; i < midCurve.length; i++)
                        {
                            new PrintStream(fout).println(midCurve[i].x +
                                    ", " + midCurve[i].y);
                        }
                        new PrintStream(fout).println("];");

                        fout.close();
                    }
                    catch(IOException e)
                    {
                        System.err.println("Unable to write to file");
                        System.exit(-1);
                    }
                }
                // With mirrorEstFlag set, the view is forced to 2 and calculatePoints1 is used,
                // whatever detectView returned.
                if (mirrorEstFlag == 1)
                {
                    viewFlag = 2;
                    worldPoints = Triangulate.calculatePoints1(params, 
                            sysParams, midCurve, current_angle, viewFlag);
                }
                else
                {
                    worldPoints = Triangulate.calculatePoints(params, sysParams, 
                            midCurve, current_angle, viewFlag);
                }
                // Points are stored under the chosen view; this is the only place the single-line
                // path fills finalPoints.
                finalPoints.addLine(worldPoints, viewFlag);
            }
        }

        /////////////////////////////////////////////////////////////////
        // Move pan-tilt
        /////////////////////////////////////////////////////////////////
        
        if (!(frame_number == num_frames-1)) {
            // Each target is computed from the start, not added to the current position, so
            // truncation errors do not add up across frames. Example: after frame 0, with a start
            // of 6 and 233.31 counts per frame, -466.62 - 233.31 = -699.93, which is sent as -699.
            // The last frame does not move.
            double angle_move = (-angleStart * 77.77) + (-(frame_number + 1) * pt_inc);
            panTiltComm.movePanTo((int) angle_move);
            System.out.println("angle moved to: " + angle_move);
        }
        try {
            // A one-second pause follows every frame, including the last, leaving time for the
            // unit to settle before the next capture.
            Thread.sleep(1000);
        } catch(InterruptedException ex) {
            System.out.println("Unexpected Interruption"); 
        }
        
        return finalPoints;
    }
    
    /////////////////////////////////////////////////////////////
    /// @parameter edgeImage -- the image output from the sobel edge detector
    /// @parameter current_angle -- the angle of the current scan
    /// @parameter fNew -- FileInfo for buffered images
    /////////////////////////////////////////////////////////////
    public ThreeViews3DPoints newDetection(CameraParameters params, 
            SystemParameters sysParams,
            byte[] edgeImage,
            double current_angle,
            FileInfo fNew)
    {
        // Collects points per view from every extracted line. An empty container comes back when
        // no line is found or none passes the checks.
        ThreeViews3DPoints finalPoints = new ThreeViews3DPoints();
        Point3f [] worldPoints = new Point3f[0];
        Point3f [] worldPoints_temp = new Point3f[0];
        // Parameters about image size
        int xdim = fNew.width;
        int ydim = fNew.height;
        /// Return an array with points of the line each on separate index
        LineExtractions lines = PointExtract.extractAllLines(edgeImage, fNew);
        if(lines.getNumberOfLines() == 0) 
        {
            System.out.println("No lines found, moving to next scan");
        }
        else 
        {
            int numLines = lines.getNumberOfLines();
            // Process all lines; lines are numbered from 1
            for (int i = 1; i < numLines + 1; i++) 
            {
                // Lines are fetched by a 1-based index, so the loop runs from 1 to numLines
                // inclusive.
                Point2f [] currentLine = lines.getLine(i);
                // Fill in points, interpolation between points
                Point2f [] filledLine = PointExtract.fillLine(currentLine);
                // Each extracted line is used directly as the center curve; there is no left/right
                // midpoint step as in the single-line path.
                Point2f [] midCurve = filledLine;
                // Detect between 1st and 2nd view
                int viewFlag = PointExtract.detectView(midCurve, xdim);
                // Depth check to see if truly line
                worldPoints_temp = Triangulate.calculatePoints(params, 
                        sysParams, midCurve,
                        current_angle, 
                        viewFlag);
                // A line is kept only if it has more than 10 points, its first point has z
                // strictly between 0.85 and 1.2, and that point's y is above -0.3. Only the first
                // point is tested. Example: a first point at z 1.0, y 0.0 passes; one at z 1.3 is
                // dropped.
                if (worldPoints_temp.length > 10) {
                    if (worldPoints_temp[0].z > 0.85 && worldPoints_temp[0].z < 1.2) {
                        if (worldPoints_temp[0].y > -0.3) {
                            // Line passed the checks, add it to its view
                            Point3f [] currentPoints = finalPoints.getLine(viewFlag);
                            // Several lines can fall in the same view, so the new points are
                            // appended to what that view already holds before being stored back.
                            worldPoints = storeScanPoints(currentPoints, worldPoints_temp);
                            finalPoints.addLine(worldPoints, viewFlag);
                        }
                    }
                }
            }
        }
        return finalPoints;
    }

    /**
     * Calibrate function: finds the plane depth, then scans the plane three times
     * and computes the plane angle.
     * @param params = camera parameters
     * @param angleStart = starting angle in degrees
     * @param sizeFlag = image size setting passed to the capture
     * @param angleToScan = total angle covered by the three scans in degrees
     * @return = world points array (not filled here)
     */  
        public Point3f[] calibrate(CameraParameters params, double angleStart, int sizeFlag, double angleToScan) {
        // The color settings are saved because depthFind overwrites red with 30; they are written
        // back once the depth is known.
        int blue = params.getBlue();
        int red = params.getRed();
        int xdim = params.getXdim();
        int ydim = params.getYdim();
        double fovx = params.getFovx();
        params.getFovy();
        double f = params.getFocalLength();
        
        FileInfo fNew = new FileInfo();
        fNew.fileType = 98;
        fNew.width = xdim;
        fNew.height = ydim;
        
        DirectedPerceptionPanTilt panTiltComm =
            new DirectedPerceptionPanTilt(0,9600);
        panTiltComm.movePanTo(1000);  // Set so that the line will be near the center of the image 

        // *****************************************************
        // First we need to find the depth of the plane
        
        try
        {
            // Five seconds for the unit to reach 1000 counts before depthFind captures.
            Thread.sleep(5000);
        }
        catch(InterruptedException ex)
        {
            System.out.println("Unexpected Interruption"); 
        }

        double z0 = depthFind(params, sizeFlag);
        // depthFind returns 0.0 when either of its two line searches fails, and calibration then
        // stops with an empty array.
        if (z0 == 0.0) {
            return new Point3f[0];
        }
        float planeDepth = (float) z0;
        System.out.println(blue);
        // *****************************************************
        
        params.setBlue(blue);
        // Restores the red value that depthFind changed.
        params.setRed(red);
        // Place filter//////////////////
        angleStart = 90 - angleStart;
        // Pans to the scan start with the same conversion as pointDetect's frame -1 move, then
        // waits 7.5 seconds while the filter is placed.
        panTiltComm.movePanTo((int) (-angleStart * 77.77));
        System.out.println("Place filter");
        try
        {
            Thread.sleep(7500);
        }
        catch(InterruptedException ex)
        {
            System.out.println("Unexpected Interruption"); 
        }

        //////////////////////////////
        angleStart = (int) (angleStart*77.77);
        // Together with the line above, this snaps the start angle to whole pan counts so it
        // matches where the unit went. Example: 6 degrees gives (int)466.62 = 466, and 466/77.77 ≈
        // 5.992.
        angleStart = angleStart/77.77;
        // Calibration always uses three frames, so the sweep is split into two steps of
        // angleToScan/2 degrees. angle_inc_rad is that step in radians, used by the geometry
        // below.
        int num_frames = 3;
        double angle_inc = angleToScan/(num_frames-1.0);
        double angle_inc_rad = angle_inc * java.lang.Math.PI / 180.0;
        double pt_inc = angle_inc * 77.77;
        Point3f [] worldPoints_temp = new Point3f[0];
        Point3f [] worldPoints = new Point3f[0];
        // Slot k holds the (x, z) point where frame k's line ray meets the plane. A frame whose
        // line is not found leaves its slot null.
        Point2f [] planePoints = new Point2f[3];

        /////////////////////////////////////////////////////////////////////////////////////
        // BEGIN: Loop to scan all 3 planes
        for (int frame_number = 0; frame_number < num_frames; frame_number++) {

        // Same snapping of the frame offset as in pointDetect, but no offset angle from the system
        // parameters is added here.
        double current_angle = (int) (frame_number*pt_inc);
        current_angle = current_angle/77.77;
        current_angle = angleStart + current_angle;
        System.out.println("current_angle = " + current_angle);
        // Capture Image
        BufferedImage bi = captureImage(params, sizeFlag);
            
        // red filter
        BufferedImage bi1 = PointExtract.subtractRed(bi, 40,fNew);
        
        // applies the mean filter, as in px <- avg(surr px)
        BufferedImage bi2 =
                PointExtract.meanFilter(bi1, fNew);

        // applies a sobel edge detection filter
        EdgeDetector edgeTest = new EdgeDetector(175);

        byte[] edgeImage = edgeTest.sobelEdge(bi2, xdim, ydim);
            
        // Classification uses 15 here where pointDetect uses 100; a result shorter than 1000 bytes
        // again means no line.
        byte[] classImg = PointExtract.classifyLineFromEdgeImage(edgeImage, fNew, 15, 0);
        
        if (classImg.length<1000) {
            System.out.println("Line not found, moving to next scan");
        } else {
            //////////////////////////////////////////
            
            FileInfo fi2 = new FileInfo();
            fi2.fileType = 101;
            fi2.width = fNew.width;
            fi2.height = fNew.height;
            // The classified image is saved as classifyLine.png for inspection and overwritten on
            // every frame; a write error is only printed.
            BufferedImage bi3 = MakeBufferedImage.byteArrayToBufferedImage(classImg, fi2);
            try {
                File f1 = new File("classifyLine.png");
                ImageIO.write(bi3, "png",f1);
            } catch (IOException e) {
                System.out.println("Error Writing File");
            }
            
            Point2f [] leftLinePoints = PointExtract.extractLeftLine(classImg, fNew);
            
            Point2f [] rightLinePoints = PointExtract.extractRightLine(classImg, fNew);
            
            // Fill in points
            Point2f [] leftFilledLine = PointExtract.fillLine(leftLinePoints);
            
            Point2f [] rightFilledLine = PointExtract.fillLine(rightLinePoints);
            
            // find the mid point between pts on left-right of line
            Point2f [] midLine = PointExtract.lineMidPoint(leftFilledLine,
            rightFilledLine);
            
            // The midpoints are smoothed through bezierPoints before the view is detected.
            Point2f [] midCurve = PointExtract.bezierPoints(midLine);
            // Detect between 1st and 2nd view
            int viewFlag = PointExtract.detectView(midCurve, xdim);
            System.out.println("Flag = " + viewFlag);
            
            // Print out midCurve
            if (frame_number == 0)
            {
                try
                {
                    // As in pointDetect, frame 0 dumps its curve to out2DLine.m, and a write error
                    // ends the program.
                    String file = "out2DLine.m";
                    FileOutputStream fout = new FileOutputStream(file);
                    new PrintStream(fout).println("data_xy=[\n");
                    for (int i = 0; i < midCurve.length; i++)
                    {
                        new PrintStream(fout).println(midCurve[i].x +
                                ", " + midCurve[i].y);
                    }
                    new PrintStream(fout).println("];");
                    fout.close();
                }
                catch(IOException e)
                {
                    System.err.println("Unable to write to file");
                    System.exit(-1);
                }
            }



            // Put between frame number 0 and 1
            if (frame_number != 0)
            {
                // FIND radius and angle
                int xavg = (int) Triangulate.averageDepth(midCurve, 0);
                // Converts the averaged column to an image-plane x. It takes the offset from the
                // center column (integer (xdim+1)/2), flips it so columns left of center are
                // positive, and scales it by fovx per pixel. Example: xdim 800 gives center 400;
                // column 500 with fovx 6.4 gives -100 * 0.008 = -0.8.
                double x1 = -(xavg - ( (xdim + 1) / 2)) * (fovx / (xdim));
                float xim = (float) x1;

                // Object that is the vector of the line from the origin
                Point3f pL0 = new Point3f( (float) xim, 0.0f, (float) (-f));
                // Second point from origin (just subtract from first point)
                Point3f pL1 = new Point3f(0.0f, 0.0f, 0.0f);

                // Object that represents the plane
                Point3f pP0 = new Point3f(1.0f, 0.0f, planeDepth);
                // All three plane points have z = planeDepth, so the plane is z = planeDepth. It
                // is intersected with the ray from the origin through (xim, 0, -f).
                Point3f pP1 = new Point3f( -1.0f, 1.0f, planeDepth);
                Point3f pP2 = new Point3f(1.0f, 1.0f, planeDepth);

                // Only x and z of the hit are kept, giving this frame's line position in the
                // horizontal plane.
                Point3f planeIntPoint = Triangulate.linePlaneIntersection(pL0, pL1, pP0, pP1, pP2);
                Point2f planeInt2D = new Point2f(planeIntPoint.x, planeIntPoint.z);
                planePoints[frame_number] = planeInt2D;
            }
            // if first returned
            else
            {
            //First Plane equation
                
                
                int xavg = (int) Triangulate.averageDepth(midCurve, 0);
                // Frame 0 uses the same column conversion and ray-plane intersection as the later
                // frames.
                double x1 = -(xavg - ( (xdim + 1) / 2)) * (fovx / (xdim));
                float xim = (float) x1;

                // Object that is the vector of the line from the origin
                Point3f pL0 = new Point3f( (float) xim, 0.0f, (float) (-f));
                // Second point from origin (just subtract from first point)
                Point3f pL1 = new Point3f(0.0f, 0.0f, 0.0f);

                // Object that represents the plane
                Point3f pP0 = new Point3f(1.0f, 0.0f, planeDepth);
                Point3f pP1 = new Point3f( -1.0f, 1.0f, planeDepth);
                Point3f pP2 = new Point3f(1.0f, 1.0f, planeDepth);

                Point3f planeIntPoint = Triangulate.linePlaneIntersection(pL0, pL1, pP0, pP1, pP2);
                Point2f planeInt2D = new Point2f(planeIntPoint.x, planeIntPoint.z);
                planePoints[frame_number] = planeInt2D;
        
            }
        }

        // Move to next angle
        if (!(frame_number == num_frames-1)) {
            // Same pan move as in pointDetect: the next frame's target is counted from the start,
            // and there is no move after the third frame.
            double angle_move = (-angleStart * 77.77) + (-(frame_number + 1) * pt_inc); 
            panTiltComm.movePanTo((int) angle_move);
            System.out.println("angle moved to: " + angle_move);
        }
        try
        {
            // One second for the unit to settle before the next capture.
            Thread.sleep(1000);
        }
        catch(InterruptedException ex)
        {
            System.out.println("Unexpected Interruption"); 
        }
        
        }

        // All three plane positions are needed; if any frame missed the line, the empty
        // worldPoints is returned.
        if (planePoints[0] == null || planePoints[1] == null || planePoints[2] == null) {
            System.out.println("Line not found in all scans, calibration stopped");
            return worldPoints;
        }
        // Perform angle calculations
        Point2f p0 = new Point2f(planePoints[0].x,planePoints[0].y);
        Point2f p1 = new Point2f(planePoints[1].x,planePoints[1].y);
        Point2f p2 = new Point2f(planePoints[2].x,planePoints[2].y);

        System.out.println("p0.x=" + p0.x + " p0.z=" + p0.y);
        System.out.println("p1.x=" + p1.x + " p1.z=" + p1.y);
        System.out.println("p2.x=" + p2.x + " p2.z=" + p2.y);
        System.out.println("angle = " + angle_inc_rad);

        //////////////////////////////////////////////////////////////////////
        ////// Find third triangle point p3 for p0 and p1 ////////////////////
        //////////////////////////////////////////////////////////////////////

        // p0 to p1
        Vector2f vtmp = new Vector2f(p0.x - p1.x, p0.y - p1.y);
        // Rotates the chord p0-p1 by 90 degrees and normalises it; both norm variables hold the
        // same length.
        Vector2f vtmp2 = new Vector2f(-vtmp.y, vtmp.x);
        float vtmpNormX = (float) Math.sqrt((double) (vtmp2.x * vtmp2.x) + vtmp2.y * vtmp2.y);
        float vtmpNormY = (float) Math.sqrt((double) (vtmp2.x * vtmp2.x) + vtmp2.y * vtmp2.y);
        float tempY = vtmp2.y/vtmpNormY;
        float tempX = vtmp2.x/vtmpNormX;
        if (vtmpNormX == 0)
        {
            tempX = 0;
        }
        Vector2f v = new Vector2f(tempX, tempY);
        Point2f midPnt1 = new Point2f(.5f * (p0.x + p1.x), .5f * (p0.y + p1.y));
        Vector2f newVec = new Vector2f(midPnt1.x - p0.x, midPnt1.y - p0.y);
        float newVecNormX = newVec.x / (float) Math.sqrt(newVec.x*newVec.x + newVec.y*newVec.y);
        float newVecNormY = newVec.y / (float) Math.sqrt(newVec.x*newVec.x + newVec.y*newVec.y);
        // p3 lies on the chord's perpendicular bisector at (half chord)/tan(half step) from the
        // midpoint, the distance at which the chord subtends the step angle. Example: a 6 degree
        // step and a half chord of 0.05 give 0.05/tan(3°) ≈ 0.954.
        float tempU1 = (float) (Math.sqrt(newVec.x * newVec.x + newVec.y * newVec.y) / (float) (Math.tan(.5 * angle_inc_rad)));
        float tempUX1 = (newVecNormX) / (float) (Math.tan(.5 * angle_inc_rad));
        float tempUY1 = (newVecNormY) / (float) (Math.tan(.5 * angle_inc_rad));
        // The sign of the rotated vector v decides which side of the chord p3 lands on.
        float tempp3X = tempU1 * v.x + midPnt1.x;
        float tempp3Y = tempU1 * v.y + midPnt1.y;
        Point2f p3 = new Point2f(tempp3X, tempp3Y);

        //////////////////////////////////////////////////////////////
        // BEGIN: Circumcenter Intersection

        Point2f [] triPoints = new Point2f[3];
        triPoints[0] = p0;
        triPoints[1] = p1;
        triPoints[2] = p3;
        Point3f ott = new Point3f(1.0f, 2.0f, 3.0f);
        // Circle through p0, p1 and p3. The code reads its center from element 0 and its radius
        // from element 1's x.
        Point2f [] tempCR = Triangulate.Circumcenter(triPoints, ott);

        Point2f c0 = tempCR[0];
        float radius = tempCR[1].x;

        // Other intersection circle, for p1 and p2
        
        Vector2f vtmp1 = new Vector2f(p1.x - p2.x, p1.y - p2.y);
        // Same construction for the chord p1-p2, giving the second circle through p1, p2 and p31.
        Vector2f vtmp21 = new Vector2f(-vtmp1.y, vtmp1.x);
        float vtmpNormX1 = (float) Math.sqrt((double) (vtmp21.x * vtmp21.x) + vtmp21.y * vtmp21.y);
        float vtmpNormY1 = (float) Math.sqrt((double) (vtmp21.x * vtmp21.x) + vtmp21.y * vtmp21.y);
        float tempY1 = vtmp21.y/vtmpNormY1;
        float tempX1 = vtmp21.x/vtmpNormX1;
        if (vtmpNormX1 == 0)
        {
            tempX1 = 0;
        }
        Vector2f v1 = new Vector2f(tempX1, tempY1);
        Point2f midPnt11 = new Point2f(.5f * (p1.x + p2.x), .5f * (p1.y + p2.y));
        Vector2f newVec1 = new Vector2f(midPnt11.x - p1.x, midPnt11.y - p1.y);
        float tempU2 = (float) (Math.sqrt(newVec1.x * newVec1.x + newVec1.y * newVec1.y) / (float) (Math.tan(.5 * angle_inc_rad)));
        float tempUX2 = (newVec1.x) / (float) (Math.tan(.5 * angle_inc_rad));
        float tempUY2 = (newVec1.y) / (float) (Math.tan(.5 * angle_inc_rad));
        float tempp3X1 = tempU2 * v1.x + midPnt11.x;
        float tempp3Y1 = tempU2 * v1.y + midPnt11.y;
        Point2f p31 = new Point2f(tempp3X1, tempp3Y1);
        
        ////// Circumcenter of the second triangle /////////////////////////////////
        
        Point2f [] triPoints1 = new Point2f[3];
        triPoints1[0] = p1;
        triPoints1[1] = p2;
        triPoints1[2] = p31;
        Point3f ott1 = new Point3f(1.0f, 2.0f, 3.0f);
        Point2f [] tempCR1 = Triangulate.Circumcenter(triPoints1, ott1);

        Point2f c1 = tempCR1[0];
        float radius1 = tempCR1[1].x;
        
        // END: Circumcenter Intersection
        //////////////////////////////////////////////////////////////

        //////////////////////////////////////////////////////////////
        // BEGIN: Circle Intersection
        
        Point2f [] intersectPoints = Triangulate.CircleIntersectCircle(c0, c1, radius, radius1);
        
        // The first intersection of the two circles is the reference point, and V points from it
        // to p0.
        float tempVX = p0.x - intersectPoints[0].x;
        float tempVZ = p0.y - intersectPoints[0].y;
        
        // Turned into a vector
        Point2f V = new Point2f(tempVX, tempVZ);
        Point2f xax1 = new Point2f(0.0f, 0.0f);
        Point2f xax2 = new Point2f(-1.0f, 0.0f);
        
        // Vector along the negative X axis
        Point2f Vax = new Point2f(xax2.x - xax1.x, xax2.y - xax1.y);
        // Calculate theta
        float tempNormVX = (float) (V.x / Math.sqrt(V.x * V.x + V.y * V.y));
        float tempNormVZ = (float) (V.y / Math.sqrt(V.x * V.x + V.y * V.y));
        float tempNormVaxX = (float) (Vax.x / Math.sqrt(Vax.x * Vax.x + Vax.y * Vax.y));
        float tempNormVaxZ = (float) (Vax.y / Math.sqrt(Vax.x * Vax.x + Vax.y * Vax.y));
        float dotAX = tempNormVX * tempNormVaxX + tempNormVZ * tempNormVaxZ;
        double thetaTempAX = java.lang.Math.PI - Math.acos(dotAX);
        ////////////////////////
        System.out.println();
        System.out.println();
        System.out.println("depth = " + planeDepth);
        System.out.println("iP1 = " + intersectPoints[0].x + ", " + intersectPoints[0].y);
        System.out.println("iP2 = " + intersectPoints[1].x + ", " + intersectPoints[1].y);
        System.out.println("thetaTempAX = " + thetaTempAX);
        // theta is only printed; the returned array is the empty worldPoints created above.
        return worldPoints;

    }

 
    /**
     * Measures plane depth from two captures. The laser line's image x is found once with sideFlag
     * 0 and once with sideFlag 1. The known line width divided by their separation, times f, gives
     * the depth. Returns 0.0 if either capture has no line.
     */
    public double depthFind(CameraParameters params, int sizeFlag) {
        double depth = 0.0;
        double xim1 = 0.0;
        double xim2 = 0.0;
        int xdim = 0;
        int ydim = 0;
        double linewidth = 0.0508;

        double f = params.getFocalLength();
        double fovx = params.getFovx();

        // sizeFlag 0 means 1600x1200. Any other value means 800x600 and is normalised to 1 before
        // it is passed to the capture.
        if (sizeFlag == 0) {
            xdim = 1600;
            ydim = 1200;
        } else {
            xdim = 800;
            ydim = 600;
            sizeFlag = 1;
        }

        FileInfo fNew = new FileInfo();
        fNew.fileType = 98;
        fNew.width = xdim;
        fNew.height = ydim;

        // Red is forced to 30 on the caller's params before capture; calibrate restores it
        // afterwards.
        params.setRed(30);

        // Find first intersection
        BufferedImage bi = captureImage(params, sizeFlag);

        // applies a sobel edge detection filter
        EdgeDetector edge = new EdgeDetector(90);
        // Unlike pointDetect, no red subtraction or mean filter runs first; the raw frame goes
        // straight to the edge detector with threshold 90.
        byte[] edgeImage = edge.sobelEdge(bi, xdim, ydim);

        int sideFlag = 0;
        // sideFlag is 0 for the first capture and 1 for the second; otherwise both captures are
        // processed the same way.
        byte[] classImage = PointExtract.classifyLineForCalibration(edgeImage, fNew, 15, 0,sideFlag);

        if (classImage.length<1000)
        {
            System.out.println("Line not found, moving to next scan");
            return 0.0;
        }
        else
        {
            //////////////////////////////////////////
            FileInfo fi2 = new FileInfo();
            fi2.fileType = 101;
            fi2.width = fNew.width;
            fi2.height = fNew.height;
            BufferedImage bi3 = MakeBufferedImage.byteArrayToBufferedImage(classImage, fi2);
            try {
                File f1 = new File("classifyLine.png");
                ImageIO.write(bi3, "png",f1);
            } catch (IOException e) {
                System.out.println("Error Writing File");
            }
            Point2f [] leftLinePoints = PointExtract.extractLeftLine(classImage, fNew);
            
            Point2f [] rightLinePoints = PointExtract.extractRightLine(classImage, fNew);
            
            // Fill in points
            Point2f [] leftFilledLine = PointExtract.fillLine(leftLinePoints);
            
            Point2f [] rightFilledLine = PointExtract.fillLine(rightLinePoints);
            
            // find the mid point between pts on left-right of line
            Point2f [] midLine = PointExtract.lineMidPoint(leftFilledLine,
            rightFilledLine);
            
            int xavg = (int) Triangulate.averageDepth(midLine, 0);
            // Same column-to-image-x conversion as in calibrate.
            xim1 = - (xavg - ( (xdim + 1) / 2)) * (fovx / (xdim));
        }


        // Find second intersection
        BufferedImage biSecond = captureImage(params, sizeFlag);

        // Apply same filters as before
        byte[] edgeImage2 = edge.sobelEdge(biSecond, xdim, ydim);

        // The second capture reuses the same edge detector and FileInfo, changing only sideFlag.
        sideFlag = 1;
        byte[] classImage2 = PointExtract.classifyLineForCalibration(edgeImage2, fNew, 15, 0, sideFlag);

        if (classImage2.length<1000)
        {
            System.out.println("Line not found, moving to next scan");
            return 0.0;
        }
        else
        {
            //////////////////////////////////////////
            FileInfo fi2 = new FileInfo();
            fi2.fileType = 101;
            fi2.width = fNew.width;
            fi2.height = fNew.height;
            BufferedImage bi3 = MakeBufferedImage.byteArrayToBufferedImage(classImage2, fi2);
            try {
                // Saved as classifyLine2.png so the first capture's image is kept.
                File f1 = new File("classifyLine2.png");
                ImageIO.write(bi3, "png",f1);
            } catch (IOException e) {
                System.out.println("Error Writing File");
            }
            Point2f [] leftLinePoints2 = PointExtract.extractLeftLine(classImage2, fNew);
            
            Point2f [] rightLinePoints2 = PointExtract.extractRightLine(classImage2, fNew);
            
            // Fill in points
            Point2f [] leftFilledLine2 = PointExtract.fillLine(leftLinePoints2);
            
            Point2f [] rightFilledLine2 = PointExtract.fillLine(rightLinePoints2);
            
            // find the mid point between pts on left-right of line
            Point2f [] midLine2 = PointExtract.lineMidPoint(leftFilledLine2,
            rightFilledLine2);
            
            int xavg2 = (int) Triangulate.averageDepth(midLine2, 0);  // second intersection
            xim2 = - (xavg2 - ( (xdim + 1) / 2)) * (fovx / (xdim));
        }
        System.out.println("xim1 = " + xim1 + " xim2 = " + xim2);


        // Depth by similar triangles: real width over image separation, times the focal length.
        // Example: xim1 0.4 and xim2 -0.4 give 0.0508/0.8 = 0.0635, and times f 8 that is 0.508.
        double z0temp = linewidth / Math.abs(xim2 - xim1);
        depth = (z0temp ) * (f);
        
        System.out.println("depth = " + depth);

        return depth;
    }
    
    
    /**
     * Returns a new array of oldPoints followed by newPoints. The Point3f objects are shared, not
     * copied. Example: 3 old and 2 new give 5, with the new ones at indexes 3 and 4. A null array
     * for either argument throws.
     */
    public Point3f[] storeScanPoints(Point3f[] oldPoints, 
            Point3f[] newPoints) 
    {
        int oldLength = oldPoints.length;
        int newLength = newPoints.length;
        int length = oldLength + newLength;
        Point3f [] combinedPoints = new Point3f[length];
        // Copies all the points of old points onto the combined points array
        for (int i = 0; i < oldLength; i++)
        {
            combinedPoints[i] = oldPoints[i];
        }
        // Adds all the points of new points onto the combined points array
        for (int i = oldLength; i < length; i++)
        {
            combinedPoints[i] = newPoints[i - oldLength];
        }
        return combinedPoints;
    }
    
    public static void main(String args[]) {
        int scanArg = 0;
        // the rig: 6.4 x 4.8 mm sensor, 8 mm lens, 800x600 frames; pan axis of the laser
        // at x = -0.2 m, z = 0.1 m; mirror planes x = -0.5 m and x = 0.5 m
        CameraParameters params = new CameraParameters(6.4, 4.8, 8.0, 800, 600, 0, 0);
        SystemParameters sysParams = new SystemParameters(new Point2f(-0.2f, 0.1f), 0,
                new double[] {-1, 0, 0, -0.5}, new double[] {1, 0, 0, -0.5}, 0, 1);
        // Five frames; with angleToScan 12 they are 3 degrees apart.
        SceneGrab grab = new SceneGrab(5);
        int angleToScan = 12;
        double angleStart = 84;
        DirectedPerceptionPanTilt panTilt = new DirectedPerceptionPanTilt(0, 9600);
        // main positions the unit at the start itself and counts frames from 0, so pointDetect's
        // frame -1 move is never used here. A start of 84 gives (int)(-6 * 77.77) = -466.
        panTilt.movePanTo((int) (-(90 - angleStart) * 77.77));
        try {
            Thread.sleep(2000);
        } catch(InterruptedException ex) {
            System.out.println("Unexpected Interruption"); 
        }
        for (int frame_number = 0; frame_number < grab.scans; frame_number++) {
            // Each frame is captured with sizeFlag 1, then pointDetect processes it and pans for
            // the next frame. main keeps no points between frames; it only prints them.
            BufferedImage bi = grab.captureImage(params, 1);
            ThreeViews3DPoints points = grab.pointDetect(params, sysParams, bi, panTilt,
                    grab.scans, frame_number, angleToScan, angleStart);
            // Prints the points of views 0, 1 and 2 as "x y z" rows.
            for (int view = 0; view < 3; view++) {
                Point3f[] line = points.getLine(view);
                for (int i = 0; i < line.length; i++) {
                    System.out.println(line[i].x + " " + line[i].y + " " + line[i].z);
                }
            }
        }
    }

}
