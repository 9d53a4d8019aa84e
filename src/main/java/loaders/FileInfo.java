package loaders;

import java.io.Serializable;

/** 
 * A FileInfo object contains information about a file, 
 * such as its name, directory, format, width, height, etc.
 */
public class FileInfo implements Serializable {

	static final long serialVersionUID = -315644398730400029L;

    // File formats
    public static final int GRAY16_UNSIGNED=0, GRAY16_SIGNED=1, 
    	GRAY32_UNSIGNED=2, GRAY32_SIGNED=3, GRAY32_INT=4, GRAY8=101, 
    	RAW=97, RGB=98, RGB_PLANAR=99, COLOR8=100, DICOM=102;

    // Compression of Image Pixel data, if any.
    public static final int UNCOMPRESSED=999;
    public static final int JPEG_LOSSY=1000;
    public static final int JPEG_LOSSLESS=1001;
    public static final int RUN_LENGTH_ENCODED=1002;
    public static final int JPEG2000=1003;
    
    String fileName; //  "L90290204D0100300"
    String directory;  // "/tmp/"
    int pixelDataCompression; // UNCOMPRESSED, etc.
    
    public int width;
    public int height;
    int offset;
  	boolean intelByteOrder;
    public int fileType; // GRAY16_UNSIGNED, etc.
    int fileFormat;
    int nImages;
  	int nComponents;
  	int bytesPerPixel; // size of an image pixel (not 16-bit data) in bytes (including channels)
  	public double pixelDepth;
  	public double sliceThickness;
  	public double pixelWidth; // width per pixel
    public double pixelHeight; // height per pixel
    public double sliceLocation;
    public double estSliceThickness;
    public double rescaleSlope;
    public double rescaleIntercept;
    public double imagePositionX;
    public double imagePositionY;
    public double imagePositionZ;
    public double windowCenter; // window level of the image for display
    public double windowWidth; // window width of the image for display
    
    public int bitsAllocated;
	public int ImageMaxIntensityValues;
	public int ImageMinIntensityValues;
	int samplesPerPixel;
    
    String unit; // "mm"
    String transfer_syntax_uid;
    public byte[] reds; // red values in colortable
    public byte[] greens;
    public byte[] blues;
    int lutSize;
    boolean whiteIsZero; // true if the image uses an inverting LUT
    
}
