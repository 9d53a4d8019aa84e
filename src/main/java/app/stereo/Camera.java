/*
 * Holds one camera's calibration: intrinsics (focal distance, image center, skew, five distortion
 * coefficients), a pose as a Rodrigues vector plus translation, and a per-image store of 2D/3D
 * correspondences. Cameras are copied either in place (set) or into a fresh object (copy). They
 * are written out as named matrices through MatrixStream in a script-compatible form. They are
 * read back by readCameraCalibrationFile, which looks for a String variable named "type" and hands
 * the whole variable list to the single or stereo parser. Both parsers create cameras lazily, only
 * when a recognised variable is met.
 */
package app.stereo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Vector;

import javax.media.j3d.Transform3D;
import javax.vecmath.Point2d;
import javax.vecmath.Vector3d;

import loaders.MatrixStream;

import math.Matrix;


/**
 * All parameters are public fields, and the parsers below assign them directly rather than going
 * through setters.
 */
public class Camera {
    /**
     * Non-static inner class, so an instance needs an enclosing Camera (camera.new
     * CameraCapturedFeatures()). Each array is indexed by calibration image, so element i of every
     * array describes the same image.
     */
    public class CameraCapturedFeatures {
        /**
         * an array of booleans indicating which image of the features is active and which inactive.
         * Those that have false are not taken into account anymore for calibration process
         */
        public boolean[] active = null;
        /**
         * an array with the width of the image that each feature list is taken from
         */
        public int[] imgWidth = null;
        /**
         * an array with the height of the image that each feature list is taken from
         */
        public int[] imgHeight = null;
        /**
         * 2D image points, one matrix per calibration image
         */
        public Matrix[] pts2D = null;
        /**
         * 3D points matched by index to pts2D; parseSingleCameraFile fills it from variables
         * "XX_<n>" into slot n-1, the same slot "x_<n>" uses in pts2D.
         */
        public Matrix[] pts3D;
        /**
         * Per-image rotation vectors filled from "omc_<n>" variables at slot n-1; left null by the
         * constructors.
         */
        public Matrix[] omkk;
        /**
         * Per-image translations filled from "Tc_<n>" variables at slot n-1; left null by the
         * constructors.
         */
        public Matrix[] Tkk;

        /**
         * Leaves every array null, so setStatus fails until active has been assigned.
         */
        public CameraCapturedFeatures() {
        }


        /**
         * pts2D must be non-null because its length sizes active; the arrays are stored by
         * reference, and the image sizes, omkk and Tkk stay null.
         */
        public CameraCapturedFeatures(Matrix[] pts2D, Matrix[] pts3D) {
            super();
            // Every image starts active, so a fresh feature set takes part in calibration in full.
            active = new boolean[pts2D.length];
            for (int i = 0; i < pts2D.length; i++) {
                active[i] = true;
            }
            this.pts2D = pts2D;
            this.pts3D = pts3D;
        }


        /**
         * Same as the two-argument constructor, plus image sizes stored by reference without
         * checking that their lengths match pts2D.
         */
        public CameraCapturedFeatures(Matrix[] pts2D, Matrix[] pts3D, int[] imgWidth, int[] imgHeight) {
            super();
            active = new boolean[pts2D.length];
            for (int i = 0; i < pts2D.length; i++) {
                active[i] = true;
            }
            this.pts2D = pts2D;
            this.pts3D = pts3D;
            this.imgWidth = imgWidth;
            this.imgHeight = imgHeight;
        }


        /**
         * copies the arrays of this object (the matrices themselves are shared) and returns the copy
         */
        public CameraCapturedFeatures copy() {
            // Each non-null array is reallocated at the same length, so changing copy.active[0]
            // leaves this object's active[0] untouched, while a null array stays null in the copy.
            CameraCapturedFeatures copy = new CameraCapturedFeatures();
            copy.active = active == null ? null : new boolean[active.length];
            copy.imgWidth = imgWidth == null ? null : new int[imgWidth.length];
            copy.imgHeight = imgHeight == null ? null : new int[imgHeight.length];
            copy.pts2D = pts2D == null ? null : new Matrix[pts2D.length];
            copy.pts3D = pts3D == null ? null : new Matrix[pts3D.length];
            copy.omkk = omkk == null ? null : new Matrix[omkk.length];
            copy.Tkk = Tkk == null ? null : new Matrix[Tkk.length];

            // Each copy is guarded by the same null test as its allocation above, so arraycopy
            // never receives a null target.
            if (active != null) System.arraycopy(active, 0, copy.active, 0, active.length);
            if (imgWidth != null) System.arraycopy(imgWidth, 0, copy.imgWidth, 0, imgWidth.length);
            if (imgHeight != null) System.arraycopy(imgHeight, 0, copy.imgHeight, 0, imgHeight.length);
            if (pts2D != null) System.arraycopy(pts2D, 0, copy.pts2D, 0, pts2D.length);
            if (pts3D != null) System.arraycopy(pts3D, 0, copy.pts3D, 0, pts3D.length);
            if (omkk != null) System.arraycopy(omkk, 0, copy.omkk, 0, omkk.length);
            if (Tkk != null) System.arraycopy(Tkk, 0, copy.Tkk, 0, Tkk.length);

            return copy;
        }


        /**
         * imageIndex must lie in [0, active.length), and active must have been set, or the array
         * access throws.
         */
        public void setStatus(boolean status, int imageIndex) {
            active[imageIndex] = status;
        }


        /**
         * Replaces both arrays by reference; nothing ties their lengths to pts2D or active.
         */
        public void setImageSize(int[] imgWidth, int[] imgHeight) {
            this.imgWidth = imgWidth;
            this.imgHeight = imgHeight;
        }

        /**
         * active is not resized here, so after a call it can differ in length from the new pts2D.
         */
        public void setFeatureLocation(Matrix[] pts2D,Matrix[] pts3D){
            this.pts2D = pts2D;
            this.pts3D = pts3D;
        }
    }

    /**
     * Never null after construction, because set, copy, setName and toString all pass it to new
     * String(...), which rejects null.
     */
    public String name = null;
    /**
     * x and y are written and read as the two columns of the "fc" matrix.
     */
    public Point2d focalDistance = new Point2d(0, 0);
    /**
     * x and y are written and read as the two columns of the "cc" matrix.
     */
    public Point2d ccd_center = new Point2d(0, 0);
    /**
     * Stays -1 until a single-camera file supplies "alpha"; writeCameraCalibrationToStream does
     * not emit it.
     */
    public double pixelSkewAngle = -1;
    /**
     * Null until a "kc" variable is read; both parsers then allocate exactly five entries.
     */
    public double[] radial_distortion_coeffs = null;
    /**
     * the orientation in rodrigues form: the direction of the vector is the rotation axis
     * and its length the amount of rotation around that axis in rad
     */
    public Vector3d rodriguesOrientation = new Vector3d(0, 0, 0);
    /**
     * Written as "cam_T"; in a stereo pair the left camera takes the file's T and the right camera
     * stays at zero.
     */
    public Vector3d translation = new Vector3d(0, 0, 0);
    /**
     * transformation including rotation translation and scaling between
     * the camera coordinate system and the world coordinate system
     */
    public Transform3D camera_to_world = new Transform3D();

    /**
     * captured features is on object the contains all informations about the point correspondences
     * between 3D and 2D for camera calibration purpose
     */
    public CameraCapturedFeatures features = new CameraCapturedFeatures();


    public Camera() {
        super();
        // The default name is what toString shows until a file or setName replaces it.
        name = new String("uncalibrated camera");
    }


    /**
     * Values go into this object's existing Point2d, Vector3d and Transform3D instances instead of
     * replacing them, so outside references to those fields see the new values. features is left
     * as it was.
     */
    public void set(Camera copyme) {
        name = new String(copyme.name);

        focalDistance.set(copyme.focalDistance);
        ccd_center.set(copyme.ccd_center);
        pixelSkewAngle = copyme.pixelSkewAngle;

        // The distortion array gets its own copy, so later edits to copyme's coefficients do not
        // reach this camera.
        radial_distortion_coeffs = copyme.radial_distortion_coeffs == null ? null : new double[copyme.radial_distortion_coeffs.length];
        if (copyme.radial_distortion_coeffs != null) System.arraycopy(copyme.radial_distortion_coeffs, 0, radial_distortion_coeffs, 0, copyme.radial_distortion_coeffs.length);

        rodriguesOrientation.set(copyme.rodriguesOrientation);
        translation.set(copyme.translation);
        camera_to_world.set(copyme.camera_to_world);
    }


    /**
     * creates a copy of the parameter copyme and returns it
     */
    public static Camera copy(Camera copyme) {
        // Unlike set, every field is replaced with a new instance, and the features are copied
        // too. That copy renews the arrays but shares the Matrix objects inside them.
        Camera cameraCopy = new Camera();
        cameraCopy.name = new String(copyme.name);

        cameraCopy.focalDistance = new Point2d(copyme.focalDistance);
        cameraCopy.ccd_center = new Point2d(copyme.ccd_center);
        cameraCopy.pixelSkewAngle = copyme.pixelSkewAngle;

        cameraCopy.radial_distortion_coeffs = copyme.radial_distortion_coeffs == null ? null : new double[copyme.radial_distortion_coeffs.length];
        if (copyme.radial_distortion_coeffs != null) System.arraycopy(copyme.radial_distortion_coeffs, 0, cameraCopy.radial_distortion_coeffs, 0, cameraCopy.radial_distortion_coeffs.length);

        cameraCopy.rodriguesOrientation = new Vector3d(copyme.rodriguesOrientation);
        cameraCopy.translation = new Vector3d(copyme.translation);
        cameraCopy.camera_to_world = new Transform3D(copyme.camera_to_world);
        cameraCopy.features = copyme.features.copy();

        return cameraCopy;
    }


    public void setName(String name) {
        this.name = new String(name);
    }


    @Override
    public String toString() {
        // The camera list shows cameras by their name alone, so two cameras with equal names look
        // identical here.
        String camStr = new String(name);
        return camStr;
    }


    /**
     * Only the first distortion coefficient is shown, and the kc line is left out when no
     * coefficients exist.
     */
    public String toHTMLString() {
        String camStr = new String("<html>");

        camStr += " focalDistance = " + focalDistance + "<br>";
        camStr += " image center = " + ccd_center + "<br>";
        camStr += " pixelSkewAngle = " + pixelSkewAngle + "<br>";
        if (radial_distortion_coeffs != null) {
            camStr += " radial distortion coeffs[0] = " + radial_distortion_coeffs[0] + "<br>";
        }
        camStr += " translation = " + translation + "<br>";
        camStr += " rodrigues orientation = " + rodriguesOrientation + "</html>";

        return camStr;
    }


    /**
     * Builds two parallel vectors whose entries pair up by index: "name", "fc", "cc", an optional
     * "kc", "cam_T" and "cam_om". The skew angle and captured features are not written.
     */
    public void writeCameraCalibrationToStream(OutputStream outputStream) throws IOException {
        Vector<String> identifierVector = new Vector<String>();
        // Raw Vector because it mixes the String name with Matrix values.
        Vector matrixVector = new Vector();
        identifierVector.add(new String("name"));
        matrixVector.add(this.name);
        //Basic Intrinsic parameters
        {
            identifierVector.add(new String("fc"));
            Matrix matrixVal = new Matrix(1, 2);
            matrixVal.data[0][0] = this.focalDistance.x;
            matrixVal.data[0][1] = this.focalDistance.y;
            matrixVector.add(matrixVal);
        }
        {
            identifierVector.add(new String("cc"));
            Matrix matrixVal = new Matrix(1, 2);
            matrixVal.data[0][0] = this.ccd_center.x;
            matrixVal.data[0][1] = this.ccd_center.y;
            matrixVector.add(matrixVal);
        }
        {
            // kc is emitted only when coefficients exist, so identifiers and values stay aligned
            // when it is absent.
            if (this.radial_distortion_coeffs != null) {
                identifierVector.add(new String("kc"));
                // Five columns match the five coefficients the parsers create; each array entry
                // goes to column i.
                Matrix matrixVal = new Matrix(1, 5);
                for (int i = 0; i < this.radial_distortion_coeffs.length; i++) {
                    matrixVal.data[0][i] = this.radial_distortion_coeffs[i];
                }
                matrixVector.add(matrixVal);
            }
        }
        {
            identifierVector.add(new String("cam_T"));
            Matrix matrixVal = new Matrix(1, 3);
            matrixVal.data[0][0] = this.translation.x;
            matrixVal.data[0][1] = this.translation.y;
            matrixVal.data[0][2] = this.translation.z;
            matrixVector.add(matrixVal);
        }
        {
            identifierVector.add(new String("cam_om"));
            Matrix matrixVal = new Matrix(1, 3);
            matrixVal.data[0][0] = this.rodriguesOrientation.x;
            matrixVal.data[0][1] = this.rodriguesOrientation.y;
            matrixVal.data[0][2] = this.rodriguesOrientation.z;
            matrixVector.add(matrixVal);
        }

        // MatrixStream receives both vectors and pairs identifier i with value i.
        MatrixStream calibrationMatrices = new MatrixStream(identifierVector,matrixVector);
        // Any failure while writing is printed and rethrown as an IOException that keeps the
        // original cause.
        try {
            calibrationMatrices.matlabscriptCompatibleWrite(outputStream);
        } catch (Exception e) {
            e.printStackTrace();
            throw new IOException(e);
        }
    }


    /**
     * reads in the camera calibration data from the specified stream and parses it
     * into an array of camera objects
     */
    public static Camera[] readCameraCalibrationFile(InputStream inputStream) {
        // Reads every variable first, then dispatches on the file's type.
        MatrixStream matlabCalibrationMatrices = new MatrixStream();
        String[] varNames = null;
        Object[] varValues = null;
        // Any read error is printed and null is returned, so callers must handle a null result.
        try {
            matlabCalibrationMatrices.matlabCompatibleRead(inputStream);
            varNames = matlabCalibrationMatrices.getAllIdentifiers();
            varValues = matlabCalibrationMatrices.getAllDataObjects();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        // Stays null when no String "type" variable exists or its value is neither "single" nor
        // "stereo".
        Camera[] cameras_read = null;


        // Every variable is scanned, so with several "type" entries the last recognised one
        // decides the result.
        for (int i = 0; i < varNames.length; i++) {
            if (varNames[i].equalsIgnoreCase("type") && (varValues[i] instanceof String)) {
                System.out.println("value = '" + varValues[i] + "'");
                // Trimming lets a padded value such as " stereo " still match; the comparisons
                // ignore case.
                String typeStr = ((String) varValues[i]).trim();
                System.out.println("value = '" + typeStr + "'");
                if (typeStr.equalsIgnoreCase("single")) {
                    cameras_read = parseSingleCameraFile(varNames, varValues);
                } else if (typeStr.equalsIgnoreCase("stereo")) {
                    cameras_read = parseStereoCameraFile(varNames, varValues);
                } else {
                    System.out.println("No type definition in this file. Bad file format!");
                }
            }

        }
        return cameras_read;
    }


    /**
     * parses the variables of a stereo calibration file into a left and a right camera
     */
    static Camera[] parseStereoCameraFile(String[] varNames, Object[] varValues) {
        // Only a pair is ever returned, so a file holding just left-camera variables yields null.
        Camera[] cameras_read = null;
        Camera camera_left = null;
        Camera camera_right = null;

        // Rotation and translation are collected here while scanning, because the variables can
        // arrive in any order.
        Vector3d om_stereo = new Vector3d();
        Matrix t_stereo = new Matrix(3, 1);

        // The finalising block sits inside the loop and rebuilds the poses from om_stereo and
        // t_stereo on each pass, so the last pass reflects every value read.
        for (int i = 0; i < varNames.length; i++) {
            System.out.println(varNames[i] + "= [ " + varValues[i] + "];");
            if (varNames[i].equalsIgnoreCase("om")) {
                // "om" and "T" create both cameras, since the stereo pose concerns the pair.
                if (camera_left == null) {
                    camera_left = new Camera();
                }
                if (camera_right == null) {
                    camera_right = new Camera();
                }
                om_stereo.x = ((Matrix) varValues[i]).data[0][0];
                om_stereo.y = ((Matrix) varValues[i]).data[0][1];
                om_stereo.z = ((Matrix) varValues[i]).data[0][2];
            } else if (varNames[i].equalsIgnoreCase("T")) {
                if (camera_left == null) {
                    camera_left = new Camera();
                }
                if (camera_right == null) {
                    camera_right = new Camera();
                }
                // The 1x3 row read from the file becomes a 3x1 column; the left camera's
                // translation is later rebuilt from that column.
                t_stereo.data[0][0] = ((Matrix) varValues[i]).data[0][0];
                t_stereo.data[1][0] = ((Matrix) varValues[i]).data[0][1];
                t_stereo.data[2][0] = ((Matrix) varValues[i]).data[0][2];
            } else if (varNames[i].equalsIgnoreCase("fc_left")) {
                // The left-only keys create just the left camera, while every right key creates
                // both.
                if (camera_left == null) {
                    camera_left = new Camera();
                }
                camera_left.focalDistance.x = ((Matrix) varValues[i]).data[0][0];
                camera_left.focalDistance.y = ((Matrix) varValues[i]).data[0][1];

            } else if (varNames[i].equalsIgnoreCase("cc_left")) {
                if (camera_left == null) {
                    camera_left = new Camera();
                }
                camera_left.ccd_center.x = ((Matrix) varValues[i]).data[0][0];
                camera_left.ccd_center.y = ((Matrix) varValues[i]).data[0][1];

            } else if (varNames[i].equalsIgnoreCase("kc_left")) {
                if (camera_left == null) {
                    camera_left = new Camera();
                }
                // The source matrix must have at least five columns, because exactly five are
                // read.
                camera_left.radial_distortion_coeffs = new double[5];
                camera_left.radial_distortion_coeffs[0] = ((Matrix) varValues[i]).data[0][0];
                camera_left.radial_distortion_coeffs[1] = ((Matrix) varValues[i]).data[0][1];
                camera_left.radial_distortion_coeffs[2] = ((Matrix) varValues[i]).data[0][2];
                camera_left.radial_distortion_coeffs[3] = ((Matrix) varValues[i]).data[0][3];
                camera_left.radial_distortion_coeffs[4] = ((Matrix) varValues[i]).data[0][4];
            } else if (varNames[i].equalsIgnoreCase("fc_right")) {
                if (camera_left == null) {
                    camera_left = new Camera();
                }
                if (camera_right == null) {
                    camera_right = new Camera();
                }
                camera_right.focalDistance.x = ((Matrix) varValues[i]).data[0][0];
                camera_right.focalDistance.y = ((Matrix) varValues[i]).data[0][1];
            } else if (varNames[i].equalsIgnoreCase("cc_right")) {
                if (camera_left == null) {
                    camera_left = new Camera();
                }
                if (camera_right == null) {
                    camera_right = new Camera();
                }
                camera_right.ccd_center.x = ((Matrix) varValues[i]).data[0][0];
                camera_right.ccd_center.y = ((Matrix) varValues[i]).data[0][1];
            } else if (varNames[i].equalsIgnoreCase("kc_right")) {
                if (camera_left == null) {
                    camera_left = new Camera();
                }
                if (camera_right == null) {
                    camera_right = new Camera();
                }
                camera_right.radial_distortion_coeffs = new double[5];
                camera_right.radial_distortion_coeffs[0] = ((Matrix) varValues[i]).data[0][0];
                camera_right.radial_distortion_coeffs[1] = ((Matrix) varValues[i]).data[0][1];
                camera_right.radial_distortion_coeffs[2] = ((Matrix) varValues[i]).data[0][2];
                camera_right.radial_distortion_coeffs[3] = ((Matrix) varValues[i]).data[0][3];
                camera_right.radial_distortion_coeffs[4] = ((Matrix) varValues[i]).data[0][4];
            }
            //Now do the final definitions of the values that have been read into the variables
            if (camera_left != null) {
                // The right camera is the reference frame with zero pose, and the left camera
                // carries the stereo rotation and translation.
                camera_left.rodriguesOrientation = new Vector3d(om_stereo);
                camera_left.translation = new Vector3d(t_stereo.data[0][0], t_stereo.data[1][0], t_stereo.data[2][0]);
            }
            if (camera_right != null) {
                camera_right.rodriguesOrientation = new Vector3d(0, 0, 0);
                camera_right.translation = new Vector3d(0, 0, 0);
            }
            // The array is replaced on every pass once both cameras exist, and it always holds the
            // same two objects.
            if (camera_left != null && camera_right != null) {
                cameras_read = new Camera[2];
                cameras_read[0] = camera_left;
                cameras_read[1] = camera_right;
            }
        }

        return cameras_read;
    }


    /**
     * parses the variables of a single camera calibration file into one camera
     */
    static Camera[] parseSingleCameraFile(String[] varNames, Object[] varValues) {
        // Each list collects per-image matrices whose slot comes from the numeric suffix of the
        // variable name.
        ArrayList<Matrix> omc_ValsList = new ArrayList<Matrix>();
        ArrayList<Matrix> Tc_ValsList = new ArrayList<Matrix>();
        ArrayList<Matrix> x_ValsList = new ArrayList<Matrix>();
        ArrayList<Matrix> XX_ValsList = new ArrayList<Matrix>();

        Camera camera_solo = null;
        // Always one slot; the camera placed in it comes from the variables read.
        Camera[] cameras_read = new Camera[1];

        for (int i = 0; i < varNames.length; i++) {
            System.out.println(varNames[i] + "= [ " + varValues[i] + "];");

            // Matrix values carry the numeric parameters; other values are handled below as the
            // name or type.
            if (varValues[i] instanceof Matrix) {
                Matrix tmpMatrix = ((Matrix) varValues[i]);
                int matrixIndex;
                // "omc_3" yields index 2. A non-numeric suffix makes parseInt throw
                // NumberFormatException, which this method does not catch. The prefix tests are
                // case-sensitive, unlike the "fc" and "cc" tests.
                if (varNames[i].startsWith("omc_")) {
                    matrixIndex = Integer.parseInt(varNames[i].replace("omc_", ""));
                    System.out.println("added matrix to omcValsList");
                    putAt(omc_ValsList, matrixIndex - 1, tmpMatrix);
                } else if (varNames[i].startsWith("Tc_")) {
                    matrixIndex = Integer.parseInt(varNames[i].replace("Tc_", ""));
                    System.out.println("added matrix to TcValsList");
                    putAt(Tc_ValsList, matrixIndex - 1, tmpMatrix);
                } else if (varNames[i].startsWith("x_")) {
                    matrixIndex = Integer.parseInt(varNames[i].replace("x_", ""));
                    System.out.println("added matrix to x_ValsList");
                    putAt(x_ValsList, matrixIndex - 1, tmpMatrix);
                } else if (varNames[i].startsWith("XX_")) {
                    matrixIndex = Integer.parseInt(varNames[i].replace("XX_", ""));
                    System.out.println("added matrix to XX_ValsList");
                    putAt(XX_ValsList, matrixIndex - 1, tmpMatrix);
                } else if (varNames[i].equalsIgnoreCase("fc")) {
                    if (camera_solo == null) {
                        camera_solo = new Camera();
                    }
                    (camera_solo).focalDistance.x = ((Matrix) varValues[i]).data[0][0];
                    (camera_solo).focalDistance.y = ((Matrix) varValues[i]).data[0][1];

                } else if (varNames[i].equalsIgnoreCase("active")) {
                    // The first element gives the image count: a value of 4 creates four entries,
                    // all true.
                    if (camera_solo == null) {
                        camera_solo = new Camera();
                    }
                    (camera_solo).features.active = new boolean[(int) ((Matrix) varValues[i]).data[0][0]];
                    for (int j = 0; j < camera_solo.features.active.length; j++) {
                        camera_solo.features.active[j] = true;
                    }
                } else if (varNames[i].equalsIgnoreCase("cc")) {
                    if (camera_solo == null) {
                        camera_solo = new Camera();
                    }
                    (camera_solo).ccd_center.x = ((Matrix) varValues[i]).data[0][0];
                    (camera_solo).ccd_center.y = ((Matrix) varValues[i]).data[0][1];

                } else if (varNames[i].equalsIgnoreCase("imgWidth")) {
                    if (camera_solo == null) {
                        camera_solo = new Camera();
                    }
                    // One entry per matrix row from column 0, truncated by the int cast, so 640.7
                    // becomes 640.
                    camera_solo.features.imgWidth = new int[((Matrix) varValues[i]).rows];
                    for (int j = 0; j < camera_solo.features.imgWidth.length; j++) {
                        camera_solo.features.imgWidth[j] = (int) ((Matrix) varValues[i]).data[j][0];
                    }
                } else if (varNames[i].equalsIgnoreCase("imgHeight")) {
                    if (camera_solo == null) {
                        camera_solo = new Camera();
                    }
                    camera_solo.features.imgHeight = new int[((Matrix) varValues[i]).rows];
                    for (int j = 0; j < camera_solo.features.imgHeight.length; j++) {
                        camera_solo.features.imgHeight[j] = (int) ((Matrix) varValues[i]).data[j][0];
                    }
                } else if (varNames[i].equalsIgnoreCase("alpha")) {
                    if (camera_solo == null) {
                        camera_solo = new Camera();
                    }
                    // The skew comes from the first element of the "alpha" matrix.
                    camera_solo.pixelSkewAngle = ((Matrix) varValues[i]).data[0][0];

                } else if (varNames[i].equalsIgnoreCase("kc")) {
                    if (camera_solo == null) {
                        camera_solo = new Camera();
                    }
                    (camera_solo).radial_distortion_coeffs = new double[5];
                    camera_solo.radial_distortion_coeffs[0] = ((Matrix) varValues[i]).data[0][0];
                    camera_solo.radial_distortion_coeffs[1] = ((Matrix) varValues[i]).data[0][1];
                    camera_solo.radial_distortion_coeffs[2] = ((Matrix) varValues[i]).data[0][2];
                    camera_solo.radial_distortion_coeffs[3] = ((Matrix) varValues[i]).data[0][3];
                    camera_solo.radial_distortion_coeffs[4] = ((Matrix) varValues[i]).data[0][4];
                }

            } else {
                // The "name" value is cast to String, so it must be one.
                if (varNames[i].equalsIgnoreCase("name")) {
                    if (camera_solo == null) {
                        camera_solo = new Camera();
                    }
                    camera_solo.name = ((String) varValues[i]);
                }
                // Reaching this method from readCameraCalibrationFile means a String "type"
                // exists, so this branch creates camera_solo before the lines after the loop
                // dereference it.
                if (varNames[i].equalsIgnoreCase("type")) {
                    if (camera_solo == null) {
                        camera_solo = new Camera();
                    }
                }
            }
        }
        //Now do the final definitions of the values that have been read into the variables
        camera_solo.features.omkk = omc_ValsList.toArray(new Matrix[0]);
        // Gaps left by putAt remain null entries. If only "omc_1" and "omc_3" are present, omkk
        // has length 3 with null at index 1.
        camera_solo.features.Tkk = Tc_ValsList.toArray(new Matrix[0]);
        camera_solo.features.pts2D = x_ValsList.toArray(new Matrix[0]);
        camera_solo.features.pts3D = XX_ValsList.toArray(new Matrix[0]);
        // A single image's extrinsics become the camera pose. With several images, or none, the
        // rotation stays at its zero default; translation is handled the same way below.
        if (camera_solo.features.omkk.length == 1) {
            camera_solo.rodriguesOrientation.x = camera_solo.features.omkk[0].data[0][0];
            camera_solo.rodriguesOrientation.y = camera_solo.features.omkk[0].data[0][1];
            camera_solo.rodriguesOrientation.z = camera_solo.features.omkk[0].data[0][2];
        }
        if (camera_solo.features.Tkk.length == 1) {
            camera_solo.translation.x = camera_solo.features.Tkk[0].data[0][0];
            camera_solo.translation.y = camera_solo.features.Tkk[0].data[0][1];
            camera_solo.translation.z = camera_solo.features.Tkk[0].data[0][2];
        }

        cameras_read[0] = camera_solo;
        return cameras_read;
    }


    /**
     * Pads the list with nulls up to index, then stores m, so later values for the same index
     * overwrite earlier ones. Example: index 2 on an empty list adds three nulls and sets slot 2.
     * A suffix of 0 gives index -1, the loop adds nothing, and set throws
     * IndexOutOfBoundsException.
     */
    static void putAt(ArrayList<Matrix> list, int index, Matrix m) {
        while (list.size() <= index) {
            list.add(null);
        }
        list.set(index, m);
    }
}
