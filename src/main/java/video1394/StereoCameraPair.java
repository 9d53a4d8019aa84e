/*
 * Finds up to two IEEE 1394 camera nodes through JNA bindings to libraw1394, libdc1394 and the C
 * library, grabs single Bayer frames from them and shows them as BufferedImages in two image
 * frames. main builds the GUI, calls openStereoCameraPair to fill the shared handles and cameras
 * arrays with handles and node ids, then calls captureImage in a loop that alternates between the
 * two cameras, and finally calls closeStereoCameraPair. The same arrays carry state from one step
 * to the next. Most native failures print a message and end the JVM with System.exit(1) instead of
 * throwing.
 */
package video1394;

import app.JMiner;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

import gui.ImageFrame;

import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;

import loaders.FileInfo;

public class StereoCameraPair {

    public static final int NULL = 0;
    /**
     * Sizes the port info array. Multiplied by MAX_RESETS it also sizes main's handles array,
     * because the search stores one handle for each port on each reset pass in consecutive slots.
     */
    public static final int MAX_PORTS = 4;
    /**
     * Bounds the outer retry loop of the search; reaching it ends the process.
     */
    public static final int MAX_RESETS = 10;

    /**
     * Each binding is loaded once when the class initialises and is shared by every instance.
     */
    private static Libraw1394 libraw1394 = Libraw1394.INSTANCE;
    private static Libdc1394 libdc1394 = Libdc1394.INSTANCE;
    private static CLibrary libc = CLibrary.INSTANCE;

public interface CLibrary extends Library {

    /**
     * Chooses msvcrt on Windows and libc elsewhere; JNA maps each interface method to the native
     * symbol of the same name.
     */
    CLibrary INSTANCE = (CLibrary)Native.loadLibrary((Platform.isWindows() ? "msvcrt" : "c"),CLibrary.class);    

    /**
     * Native printf writes to the C stdout, a stream separate from System.out.
     */
    void printf(String format, Object... args);
    void free(Pointer p);
  
}


    /******************************************************************
     * locates up to two cameras on the available ports
     * @param handles an array of Pointer objects to raw1394 handles 
     *   to the cameras
     * @param cameras an array of DC1394_CAMERACAPTURE objects - these
     *   contain node info and are used to locate camera, and later to
     *   also contain new frame data
     */
    public void openStereoCameraPair( Pointer[] handles, 
				      Libdc1394.DC1394_CAMERACAPTURE[] cameras ){


	// Zero selects the first-found branch below, and a nonzero value would select the camera whose
	// euid_64 matches.
	long g_guid = 0;
	int maxCameras = 2;
	int numPorts = 0;
	int numCameras = 0;
	int camsFound = 0;
	int handleIdx = 0;
	int found = 0;

	// The native port query fills this array, and the count it returns becomes the bound of the
	// port loop.
	Libraw1394.RAW1394_PORTINFO[] ports = new Libraw1394.RAW1394_PORTINFO[MAX_PORTS];
	int i,j;

	// Overwrites the caller's entries with new capture structs, so any earlier node data is
	// discarded.
	for(i=0;i<cameras.length;i++)
	    cameras[i] = new Libdc1394.DC1394_CAMERACAPTURE();
	
	/*
	 * open a raw1394 handle to read the port info
	 */
	handles[0] = libraw1394.INSTANCE.raw1394_new_handle();
	System.out.println("handle[0] "+handles[0]);
	if( handles[0] == Pointer.NULL ){
	    System.out.println("Unable to aquire a raw1394 handle\n\n"+
			       "Please check \n"+
			       "  - if the kernel modules `ieee1394',"+
			       "`raw1394' and `ohci1394' are loaded \n"+
			       "  - if you have read/write access to /dev/raw1394\n\n");
	    System.exit(1);
	}
       
	numPorts = libraw1394.raw1394_get_port_info(handles[0],ports,numPorts);

	/* destroy the opened handle */
       	libraw1394.raw1394_destroy_handle(handles[0]);

	/*
	 * find cameras on host
	 */
	for(i=0;i<maxCameras;i++)
	    handles[i] = Pointer.NULL;
	
	/* reset bus to make sure that our camera is root node */
	for(j=0;j<MAX_RESETS && found==0;j++){
	    // Visits ports in order and stops as soon as a camera is marked found.
	    for(i=0;i<numPorts && found==0;i++){

		// handleIdx advances once per visited port and never resets, so each reset pass writes
		// handles into new slots.
		handles[handleIdx] = libdc1394.dc1394_create_handle(i);
		if(handles[handleIdx] == Pointer.NULL) {
		    libc.printf("Unable to aquire a raw1394 handle for port %i\n",i);
		    System.exit(1);
		}
      		
		/* get list of cameras */
		numCameras = 0;
                IntByReference iref = new IntByReference();

		// iref receives the node count. The returned pointer refers to native memory holding node
		// ids, which is freed after the camera loop.
		Pointer camera_nodes_ptr = libdc1394.dc1394_get_camera_nodes(handles[handleIdx],iref,0);
                numCameras = iref.getValue();
		// Copies numCameras shorts out of native memory into a Java array.
		short[] camera_nodes = camera_nodes_ptr.getShortArray(0,numCameras);

		// Stops once maxCameras nodes have been taken.
		for(int cams = 0;cams<numCameras && camsFound<maxCameras;cams++){
      		    
		    if(g_guid == 0){

			Libdc1394.DC1394_CAMERAINFO info = new Libdc1394.DC1394_CAMERAINFO();
			
			// use first camera found
			cameras[camsFound].node = camera_nodes[cams];
			// The struct is filled through its pointer, and a return of 1 is treated as success,
			// so info is printed only then.
			if(libdc1394.dc1394_get_camera_info(handles[handleIdx],
							    camera_nodes[cams],
                                                            info.getPointer()) == 1){
                            libdc1394.dc1394_print_camera_info( info.getPointer() );
			}
			found = 1;
			camsFound++;
      			
		    } else {
      			
			// loop over all cameras to find user specified guid.
			for(int k=0;k<numCameras && found==0;k++){
                            Libdc1394.DC1394_CAMERAINFO info = new Libdc1394.DC1394_CAMERAINFO();
      			    
			    if(libdc1394.dc1394_get_camera_info(handles[handleIdx],
								camera_nodes[k],
							        info.getPointer()) == 1){
                                if(info.euid_64 == g_guid){
                                    libdc1394.dc1394_print_camera_info( info.getPointer() );
				    cameras[camsFound].node = camera_nodes[k];
				    found = 1;			  
				    camsFound++;
                                }
			    }
			}
		    }
      		    
		    // If the chosen node equals the node count minus one, the bus is reset and found and
		    // camsFound return to 0, so the outer loop tries again. For example, with a node count
		    // of 3 and a camera at node 2, the bus resets.
		    if(found == 1 && 
		       cameras[camsFound-1].node == 
		       libraw1394.raw1394_get_nodecount(handles[handleIdx])-1){
			/* reset the bus as our camera is not root */
			libraw1394.raw1394_reset_bus(handles[handleIdx]);
			found = 0;
			camsFound = 0;
		    }
		}
		
		handleIdx++;
		
                // Freed only after the node ids were copied at the top of this iteration.
                libc.free( camera_nodes_ptr );
	    }
	}
	
	// numCameras holds the count from the last port queried, so the no-camera check reflects only
	// that port.
	if( found == 0 && (g_guid != 0)){
	    libc.printf("Unable to locate camera node by guid\n");
	    System.exit(1);
	} else if(numCameras == 0){
	    libc.printf("no cameras found :(\n");
	    /* Close port */
	    for(i=0;i<camsFound;i++)
		libdc1394.dc1394_destroy_handle(handles[i]); 
	    System.exit(1);
	}  
      
	// The loop counter reaching MAX_RESETS means every retry pass ran.
	if( j == MAX_RESETS ){
	    libc.printf("failed to not make camera root node :(\n");
	    /* Close port */
	    for(i=0;i<camsFound;i++)
		libdc1394.dc1394_destroy_handle(handles[i]); 
	    System.exit(1);
	}

    }
    
    // captures a single frame and converts it to a BufferedImage
    public BufferedImage captureImage(Pointer handle,  
				      Libdc1394.DC1394_CAMERACAPTURE camera) {
      

	// print info
	boolean printInfo = false;
	// Because && short-circuits, the native info call is skipped while printInfo is false.
	Libdc1394.DC1394_CAMERAINFO info = new Libdc1394.DC1394_CAMERAINFO();
        if( printInfo && libdc1394.dc1394_get_camera_info(handle,
							  camera.node,
							  info.getPointer()) == 1){
            libdc1394.dc1394_print_camera_info( info.getPointer() );
	}
	
        // initialize new image capture
	if(camera.capture_buffer == null && libdc1394.dc1394_setup_capture( handle,
					   camera.node,
					   0, /* channel */
					   386, /* format */
					   130, /* mode */
					   2, /* speed */
					   32, /* frame rate */
					   camera ) != 1 ){
	    // Reached only when no capture buffer existed and setup did not return 1. A struct whose
	    // capture_buffer is already set skips setup and is reused.
	    libdc1394.dc1394_release_camera(handle,camera);
	    libdc1394.dc1394_destroy_handle(handle);
	    System.exit(1);
	}

	/* start capture */
	if( libdc1394.dc1394_start_iso_transmission(handle,camera.node)!=1)
        {
            // Starting transmission is attempted on every call, before each single frame.
            libdc1394.dc1394_release_camera(handle,camera);
            libdc1394.dc1394_destroy_handle(handle);
	    System.exit(1);
	}

	// The capture writes into camera.capture_buffer, which is read below with the frame
	// dimensions.
	if(libdc1394.dc1394_single_capture(handle,camera)!=1)
	{
	    libc.printf("unable to capture a frame\n");
	    libdc1394.dc1394_release_camera(handle,camera);
	    libdc1394.dc1394_destroy_handle(handle);
	    System.exit(1);
	}
	
	// A failed stop is ignored and the frame is still converted.
	if( libdc1394.dc1394_stop_iso_transmission(handle,camera.node)!=1){
	    ;
	}

	// set up arrays
	byte[] bayerPixels = 
	    camera.capture_buffer.getByteArray(0,camera.frame_width*camera.frame_height);

	// Three output bytes are used per Bayer byte, one per colour component; for example, a 4x2
	// frame gives 8 input and 24 output bytes.
	byte[] pixelBuffer = new byte[bayerPixels.length*3];
	Conversions.bayerNearestNeighbor( bayerPixels, 
					  pixelBuffer,
					  camera.frame_width, 
					  camera.frame_height, 
					  0x200 );

	System.out.println("Read in new image from camera 0.");
	// FileInfo carries the width, height and type that MakeBufferedImage uses to interpret
	// pixelBuffer.
	FileInfo fileInfo = new FileInfo();
	fileInfo.fileType = 98;
	fileInfo.height = camera.frame_height;
	fileInfo.width = camera.frame_width;
	BufferedImage bufImage = 
	    MakeBufferedImage.byteArrayToBufferedImage( pixelBuffer, fileInfo );

	return bufImage;
    }
    
    
    /*****************************************************************
     * releases both cameras and destroys the handle
     */
    public void closeStereoCameraPair( Pointer[] handles, 
				       Libdc1394.DC1394_CAMERACAPTURE[] cameras ){      
	// Both cameras are released through handles[0], and that single handle is then destroyed.
	libdc1394.dc1394_release_camera( handles[0], cameras[0] );
	libdc1394.dc1394_release_camera( handles[0], cameras[1] );
	libdc1394.dc1394_destroy_handle( handles[0] );
    }   
    
  
    // fills 3 bytes per pixel of buffer from the bayer pattern,
    // taking missing components from neighbouring pixels
    static int bayertobuffer_scorpion( byte[] bayer, byte[] buffer, int width, int height )
	{
		// The row and column parity chooses which component the raw sample supplies, and
		// neighbours fill the other two.
		for( int y=0;y<height;y++)
		{
			int row = y*width;
			// Offset of the row in the output, three bytes per pixel; for example, width 4 and y 1
			// give 12.
			int zeile3c = y*width*3;

			for( int x=0;x<width;x++)
			{
				// On an odd row and even column, the sample becomes component 1, component 0 is
				// the average of the pixels above and below, and component 2 is the average of the
				// left and right pixels. On the first or last row or column, only the one existing
				// neighbour is copied.
				if( y%2==1 && x%2==0)
				{
					buffer[zeile3c + x*3 + 1] = bayer[row + x];
					if( y>0 && y<height-1)
						buffer[zeile3c + x*3 + 0] = 	(byte) (((int)bayer[row + x + width] + (int)bayer[row + x - width] ) / 2);
					else
						if( y==0)
							buffer[zeile3c + x*3 + 0] = bayer[row + x + width];
						else
							buffer[zeile3c + x*3 + 0] = bayer[row + x - width];
					if( x>0 && x<width-1)
						buffer[zeile3c + x*3 + 2] = (byte) (((int)bayer[row + x + 1] + (int)bayer[row + x - 1] ) / 2);
					else
						if( x==0)
							buffer[zeile3c + x*3 + 2] = bayer[row + x + 1];
						else
							buffer[zeile3c + x*3 + 2] = bayer[row + x - 1];
				}

				// On an even row and even column, the sample becomes component 0 and component 1
				// comes from the horizontal neighbours. Component 2 averages the four diagonals,
				// but on a border it copies the up-left diagonal, or the down-right one when on
				// the first row or column.
				if( y%2==0 && x%2==0)
				{
					buffer[zeile3c + x*3 + 0] = bayer[row + x];
					if( x>0 && x<width-1)
						buffer[zeile3c + x*3 + 1] = (byte) (((int)bayer[row + x + 1] + (int)bayer[row + x - 1] ) / 2);
					else
						if( x==0)
							buffer[zeile3c + x*3 + 1] = bayer[row + x + 1];
						else
							buffer[zeile3c + x*3 + 1] = bayer[row + x - 1];
					if( y>0 && y<height-1 && x>0 && x<width-1)
						buffer[zeile3c + x*3 + 2] = (byte) (( (int)bayer[row + x + 1 + width] + (int)bayer[row + x - 1 + width] + (int)bayer[row + x + 1 - width] + (int)bayer[row + x - 1 - width] ) / 4);
					else
						if( y!=0 && x!= 0)
							buffer[zeile3c + x*3 + 2] = bayer[row + x - 1 - width];
						else
							buffer[zeile3c + x*3 + 2] = bayer[row + x + 1 + width];
				}

				// On an odd row and odd column, the sample becomes component 2, component 0 comes
				// from the diagonals using the same border rule, and component 1 comes from the
				// horizontal neighbours.
				if( y%2==1 && x%2==1)
				{
					buffer[zeile3c + x*3 + 2] = bayer[row + x];
					if( y>0 && y<height-1 && x>0 && x<width-1)
						buffer[zeile3c + x*3 + 0] = (byte) (( (int)bayer[row + x + 1 + width] + (int)bayer[row + x - 1 + width] + (int)bayer[row + x + 1 - width] + (int)bayer[row + x - 1 - width] ) / 4);
					else
						if( y!=0 && x!= 0)
							buffer[zeile3c + x*3 + 0] = bayer[row + x - 1 - width];
						else
							buffer[zeile3c + x*3 + 0] = bayer[row + x + 1 + width];
					if( x>0 && x<width-1)
						buffer[zeile3c + x*3 + 1] = 	 (byte) (( (int)bayer[row + x + 1 ] + (int)bayer[row + x - 1] ) / 2);
					else
						if( x==0)
							buffer[zeile3c + x*3 + 1] = bayer[row + x + 1];
						else
							buffer[zeile3c + x*3 + 1] = bayer[row + x - 1];
				}

				// On an even row and odd column, the sample becomes component 1, component 0 comes
				// from the horizontal neighbours, and component 2 comes from the vertical
				// neighbours.
				if( y%2==0 && x%2==1)
				{
					buffer[zeile3c + x*3 + 1] = bayer[row + x];
					if( x>0 && x<width-1)
						buffer[zeile3c + x*3 + 0] = (byte) (( (int)bayer[row + x + 1] + (int)bayer[row + x - 1] ) / 2);
					else
						if( x==0)
							buffer[zeile3c + x*3 + 0] = bayer[row + x + 1];
						else
							buffer[zeile3c + x*3 + 0] = bayer[row + x - 1];
					if( y>0 && y<height-1)
						buffer[zeile3c + x*3 + 2] = (byte) (((int)bayer[row + x + width] + (int)bayer[row + x - width]) / 2);
					else
						if( y==0)
							buffer[zeile3c + x*3 + 2] = bayer[row + x + width];
						else
							buffer[zeile3c + x*3 + 2] = bayer[row + x - width];
				}
			}
		}
		// Returns 0 unconditionally; the result is in buffer.
		return 0;
	}


    public static void main( String[] args ){

	// Sized for the per-port, per-pass handle slots that openStereoCameraPair writes.
	Pointer[] handles = new Pointer[MAX_PORTS*MAX_RESETS];
	Libdc1394.DC1394_CAMERACAPTURE[] cameras = new Libdc1394.DC1394_CAMERACAPTURE[2];

	//set up simple ImageFrame GUI to show results
	java.util.ResourceBundle minerbundle = java.util.ResourceBundle.getBundle("resources.jminer");  
	JMiner  miner = 
	    new JMiner(null,
		       GraphicsEnvironment.getLocalGraphicsEnvironment().
		       getDefaultScreenDevice().
		       getDefaultConfiguration(),
		       minerbundle);
	// One frame per camera; each captured image replaces the one shown in its frame.
	ImageFrame frame0 = miner.createImageFrame("camera[0]",null);
	ImageFrame frame1 = miner.createImageFrame("camera[1]",null);


	StereoCameraPair stereoRig = new StereoCameraPair();

	// openStereoCameraPair replaces these structs again with fresh ones.
	for(int i=0;i<cameras.length;i++)
	    cameras[i] = new Libdc1394.DC1394_CAMERACAPTURE();

	// set up cameras
	stereoRig.openStereoCameraPair( handles, cameras );

	// start capture loop
	boolean readCam0 = false;	
	int imageNum = 0;

	while( imageNum < 5000 ){
	    // The flag flips before use, so the first pass reads camera 0, and the 5000 passes split
	    // into 2500 frames per camera.
	    readCam0 = !readCam0;

	    if( readCam0 ){
		BufferedImage bufImage = stereoRig.captureImage( handles[0], cameras[0] );
	 	frame0.myImagePane.setImage(bufImage);

	    } else {
		// Camera 1 is also captured through handles[0], the same handle used for camera 0 and for
		// closing.
		BufferedImage bufImage = stereoRig.captureImage( handles[0], cameras[1] );
		frame1.myImagePane.setImage(bufImage);
	    }

	    imageNum++;

	}

	// close stream
	stereoRig.closeStereoCameraPair( handles, cameras );

    }


}
