/*
 * Declares a JNA binding to the native dc1394 camera-control library. It holds integer codes for
 * speeds, frame rates, video modes, formats, features and results, and the native functions for
 * handles, camera nodes, setup, transmission and capture. It also holds Structure classes that
 * copy the native records those functions take. The library is loaded when the interface is first
 * initialised, and every function is reached through INSTANCE or SYNC_INSTANCE.
 */
package video1394;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.LongByReference;

public interface Libdc1394 extends Library {
    /**
     * On Linux the name libdc1394_control is handed to the system loader; on any other platform
     * the name "unknown" is requested instead.
     */
    Libdc1394 INSTANCE = (Libdc1394) Native.loadLibrary((Platform.isLinux() ? "libdc1394_control" : "unknown"), Libdc1394.class);
    /**
     * Wraps INSTANCE so that each call made through it holds one shared lock, which lets threads
     * share the library one call at a time; calls made straight through INSTANCE are not
     * serialized.
     */
    Libdc1394 SYNC_INSTANCE = (Libdc1394) Native.synchronizedLibrary(INSTANCE);

    /**
     * Each constant group holds consecutive values, and its MIN, MAX and NUM entries come from the
     * ends of that range, e.g. NUM_SPEEDS = 5 - 0 + 1 = 6.
     */
    int SPEED_100 = 0;
    int SPEED_200 = 1;
    int SPEED_400 = 2;
    int SPEED_800 = 3;
    int SPEED_1600 = 4;
    int SPEED_3200 = 5;
    int SPEED_MIN = SPEED_100;
    int SPEED_MAX = SPEED_3200;
    int NUM_SPEEDS = SPEED_MAX - SPEED_MIN + 1;
    /**
     * Frame-rate codes start at 32, so they never overlap the speed codes; NUM_FRAMERATES = 39 -
     * 32 + 1 = 8.
     */
    int FRAMERATE_1_875 = 32;
    int FRAMERATE_3_75 = 33;
    int FRAMERATE_7_5 = 34;
    int FRAMERATE_15 = 35;
    int FRAMERATE_30 = 36;
    int FRAMERATE_60 = 37;
    int FRAMERATE_120 = 38;
    int FRAMERATE_240 = 39;
    int FRAMERATE_MIN = FRAMERATE_1_875;
    int FRAMERATE_MAX = FRAMERATE_240;
    int NUM_FRAMERATES = FRAMERATE_MAX - FRAMERATE_MIN + 1;
    /**
     * Each mode group starts at its own base (64, 96, 128, 256, 288), so the groups' ranges don't
     * overlap; NUM_FORMAT0_MODES = 70 - 64 + 1 = 7.
     */
    int MODE_160x120_YUV444 = 64;
    int MODE_320x240_YUV422 = 65;
    int MODE_640x480_YUV411 = 66;
    int MODE_640x480_YUV422 = 67;
    int MODE_640x480_RGB = 68;
    int MODE_640x480_MONO = 69;
    int MODE_640x480_MONO16 = 70;
    int MODE_FORMAT0_MIN = MODE_160x120_YUV444;
    int MODE_FORMAT0_MAX = MODE_640x480_MONO16;
    int NUM_FORMAT0_MODES = MODE_FORMAT0_MAX - MODE_FORMAT0_MIN + 1;
    int MODE_800x600_YUV422 = 96;
    int MODE_800x600_RGB = 97;
    int MODE_800x600_MONO = 98;
    int MODE_1024x768_YUV422 = 99;
    int MODE_1024x768_RGB = 100;
    int MODE_1024x768_MONO = 101;
    int MODE_800x600_MONO16 = 102;
    int MODE_1024x768_MONO16 = 103;
    int MODE_FORMAT1_MIN = MODE_800x600_YUV422;
    int MODE_FORMAT1_MAX = MODE_1024x768_MONO16;
    int NUM_FORMAT1_MODES = MODE_FORMAT1_MAX - MODE_FORMAT1_MIN + 1;
    int MODE_1280x960_YUV422 = 128;
    int MODE_1280x960_RGB = 129;
    int MODE_1280x960_MONO = 130;
    int MODE_1600x1200_YUV422 = 131;
    int MODE_1600x1200_RGB = 132;
    int MODE_1600x1200_MONO = 133;
    int MODE_1280x960_MONO16 = 134;
    int MODE_1600x1200_MONO16 = 135;
    int MODE_FORMAT2_MIN = MODE_1280x960_YUV422;
    int MODE_FORMAT2_MAX = MODE_1600x1200_MONO16;
    int NUM_FORMAT2_MODES = MODE_FORMAT2_MAX - MODE_FORMAT2_MIN + 1;
    /**
     * This group has a single member, so its MIN and MAX are equal and NUM_FORMAT6_MODES is 1.
     */
    int MODE_EXIF = 256;
    int MODE_FORMAT6_MIN = MODE_EXIF;
    int MODE_FORMAT6_MAX = MODE_EXIF;
    int NUM_FORMAT6_MODES = MODE_FORMAT6_MAX - MODE_FORMAT6_MIN + 1;
    int MODE_FORMAT7_0 = 288;
    int MODE_FORMAT7_1 = 289;
    int MODE_FORMAT7_2 = 290;
    int MODE_FORMAT7_3 = 291;
    int MODE_FORMAT7_4 = 292;
    int MODE_FORMAT7_5 = 293;
    int MODE_FORMAT7_6 = 294;
    int MODE_FORMAT7_7 = 295;
    int MODE_FORMAT7_MIN = MODE_FORMAT7_0;
    int MODE_FORMAT7_MAX = MODE_FORMAT7_7;
    int NUM_MODE_FORMAT7 = MODE_FORMAT7_MAX - MODE_FORMAT7_MIN + 1;
    /**
     * These codes run from 320 to 330, giving NUM_COLOR_FORMAT7 = 11.
     */
    int COLOR_FORMAT7_MONO8 = 320;
    int COLOR_FORMAT7_YUV411 = 321;
    int COLOR_FORMAT7_YUV422 = 322;
    int COLOR_FORMAT7_YUV444 = 323;
    int COLOR_FORMAT7_RGB8 = 324;
    int COLOR_FORMAT7_MONO16 = 325;
    int COLOR_FORMAT7_RGB16 = 326;
    int COLOR_FORMAT7_MONO16S = 327;
    int COLOR_FORMAT7_RGB16S = 328;
    int COLOR_FORMAT7_RAW8 = 329;
    int COLOR_FORMAT7_RAW16 = 330;
    int COLOR_FORMAT7_MIN = COLOR_FORMAT7_MONO8;
    int COLOR_FORMAT7_MAX = COLOR_FORMAT7_RAW16;
    int NUM_COLOR_FORMAT7 = COLOR_FORMAT7_MAX - COLOR_FORMAT7_MIN + 1;
    int TRIGGER_MODE_0 = 352;
    int TRIGGER_MODE_1 = 353;
    int TRIGGER_MODE_2 = 354;
    int TRIGGER_MODE_3 = 355;
    int TRIGGER_MODE_MIN = TRIGGER_MODE_0;
    int TRIGGER_MODE_MAX = TRIGGER_MODE_3;
    int NUM_TRIGGER_MODE = TRIGGER_MODE_MAX - TRIGGER_MODE_MIN + 1;
    /**
     * The format codes skip 387 to 389, yet NUM_FORMATS = 391 - 384 + 1 = 8 counts that whole
     * span, not just the five named formats.
     */
    int FORMAT_VGA_NONCOMPRESSED = 384;
    int FORMAT_SVGA_NONCOMPRESSED_1 = 385;
    int FORMAT_SVGA_NONCOMPRESSED_2 = 386;
    int FORMAT_STILL_IMAGE = 390;
    int FORMAT_SCALABLE_IMAGE_SIZE = 391;
    int FORMAT_MIN = FORMAT_VGA_NONCOMPRESSED;
    int FORMAT_MAX = FORMAT_SCALABLE_IMAGE_SIZE;
    int NUM_FORMATS = FORMAT_MAX - FORMAT_MIN + 1;
    /**
     * NUM_FEATURES = 437 - 416 + 1 = 22, one per named feature.
     */
    int FEATURE_BRIGHTNESS = 416;
    int FEATURE_EXPOSURE = 417;
    int FEATURE_SHARPNESS = 418;
    int FEATURE_WHITE_BALANCE = 419;
    int FEATURE_HUE = 420;
    int FEATURE_SATURATION = 421;
    int FEATURE_GAMMA = 422;
    int FEATURE_SHUTTER = 423;
    int FEATURE_GAIN = 424;
    int FEATURE_IRIS = 425;
    int FEATURE_FOCUS = 426;
    int FEATURE_TEMPERATURE = 427;
    int FEATURE_TRIGGER = 428;
    int FEATURE_TRIGGER_DELAY = 429;
    int FEATURE_WHITE_SHADING = 430;
    int FEATURE_FRAME_RATE = 431;
    int FEATURE_ZOOM = 432;
    int FEATURE_PAN = 433;
    int FEATURE_TILT = 434;
    int FEATURE_OPTICAL_FILTER = 435;
    int FEATURE_CAPTURE_SIZE = 436;
    int FEATURE_CAPTURE_QUALITY = 437;
    int FEATURE_MIN = FEATURE_BRIGHTNESS;
    int FEATURE_MAX = FEATURE_CAPTURE_QUALITY;
    int NUM_FEATURES = FEATURE_MAX - FEATURE_MIN + 1;
    int OPERATION_MODE_LEGACY = 480;
    int OPERATION_MODE_1394B = 481;
    int COLOR_FILTER_FORMAT7_RGGB = 512;
    int COLOR_FILTER_FORMAT7_GBRG = 513;
    int COLOR_FILTER_FORMAT7_GRBG = 514;
    int COLOR_FILTER_FORMAT7_BGGR = 515;
    int COLOR_FILTER_FORMAT7_MIN = COLOR_FILTER_FORMAT7_RGGB;
    int COLOR_FILTER_FORMAT7_MAX = COLOR_FILTER_FORMAT7_BGGR;
    int NUM_COLOR_FILTER_FORMAT7 = COLOR_FILTER_FORMAT7_MAX - COLOR_FILTER_FORMAT7_MIN + 1;
    /**
     * The versions run from 544 to 556, so NUM_IIDC_VERSION = 13.
     */
    int IIDC_VERSION_1_04 = 544;
    int IIDC_VERSION_1_20 = 545;
    int IIDC_VERSION_PTGREY = 546;
    int IIDC_VERSION_1_30 = 547;
    int IIDC_VERSION_1_31 = 548;
    int IIDC_VERSION_1_32 = 549;
    int IIDC_VERSION_1_33 = 550;
    int IIDC_VERSION_1_34 = 551;
    int IIDC_VERSION_1_35 = 552;
    int IIDC_VERSION_1_36 = 553;
    int IIDC_VERSION_1_37 = 554;
    int IIDC_VERSION_1_38 = 555;
    int IIDC_VERSION_1_39 = 556;
    int IIDC_VERSION_MIN = IIDC_VERSION_1_04;
    int IIDC_VERSION_MAX = IIDC_VERSION_1_39;
    int NUM_IIDC_VERSION = IIDC_VERSION_MAX - IIDC_VERSION_MIN + 1;
    /**
     * Sets the vendor and model buffer lengths in DC1394_CAMERAINFO, which are MAX_CHARS + 1 = 33
     * bytes each.
     */
    int MAX_CHARS = 32;
    // Error codes
    int DC1394_SUCCESS = 1;
    int DC1394_FAILURE = -1;
    int DC1394_NO_FRAME = -2;
    int DC1394_NO_CAMERA = 0xffff;
    /**
     * These settings reuse values from the result codes: QUERY_FROM_CAMERA equals DC1394_FAILURE
     * at -1 and USE_MAX_AVAIL equals DC1394_NO_FRAME at -2, so only the context shows which
     * meaning applies.
     */
    int QUERY_FROM_CAMERA = -1;
    int USE_MAX_AVAIL = -2;
    int USE_RECOMMENDED = -3;
    int VIDEO1394_WAIT = 0;
    int VIDEO1394_POLL = 1;
    int DC1394_FALSE = 0;
    int DC1394_TRUE = 1;

    /**
     * JNA binds each function by its exact name and passes a Java short as 16 bits and an int as
     * 32 bits, so these signatures must match the native prototypes or the arguments are misread.
     */
    int dc1394_start_iso_transmission(Pointer camera, short additionalParam2);

    int dc1394_stop_iso_transmission(Pointer camera, short additionalParam2);

    /**
     * dmaImage is a Structure, so JNA passes a pointer to native memory. It writes the fields
     * there before the call and reads them back afterwards, so any values the native code stores
     * show up in the Java object.
     */
    int dc1394_setup_capture(Pointer camera, short isoChannel, int videoFormat, int resolution,
                             int frameRate, int sizeX, int sizeY, DC1394_CAMERACAPTURE dmaImage);

    int dc1394_release_camera(Pointer camera, DC1394_CAMERACAPTURE dmaImage);

    int dc1394_single_capture(Pointer camera, DC1394_CAMERACAPTURE dmaImage);

    /**
     * Both arrays go in as raw Pointers with numCams as their count, so the caller builds that
     * native memory itself and JNA copies nothing back.
     */
    int dc1394_multi_capture(Pointer arrayCameras, Pointer dmaArray, int numCams);

    Pointer dc1394_create_handle(int portNum);

    int dc1394_destroy_handle(Pointer camera);

    /**
     * numCam is an IntByReference, so the native side can write a count into it, which is read
     * with getValue after the call.
     */
    Pointer dc1394_get_camera_nodes(Pointer camera, IntByReference numCam, int highNodeNum);

    /**
     * JNA copies the int arrays into native memory for the call and back afterwards, so they must
     * be long enough for whatever the native side writes.
     */
    short dc1394_get_sorted_camera_nodes(LongByReference nodes, int pDevice, int[] numCameras, int[] portNumAry,
                                         int highestNode);

    int dc1394_init_camera(LongByReference camGUID, short camNum);

    int dc1394_get_sw_version(LongByReference someGUID, short unknown, IntByReference version);

    void dc1394_print_camera_info(Pointer camera);

    /**
     * info is a raw Pointer, so if a DC1394_CAMERAINFO's pointer is passed, its Java fields update
     * only after read() is called on it.
     */
    int dc1394_get_camera_info(Pointer camera, short cameraNum, Pointer info);

    /**
     * A Java long is always 64 bits, so this layout is two 64-bit fields.
     */
    @Structure.FieldOrder({"tv_sec", "tv_usec"})
    public static class TIMEVAL extends Structure {
        public long tv_sec;
        public long tv_usec;
    }

    /**
     * The annotation fixes the native field order. The byte arrays are created up front because
     * JNA sizes the structure from their lengths, and it stores them inline rather than as
     * pointers.
     */
    @Structure.FieldOrder({"handle", "id", "ccr_offset", "euid_64", "vendor", "model"})
    public static class DC1394_CAMERAINFO extends Structure {
        public Pointer handle;
        public short id;
        public long ccr_offset;
        public long euid_64;
        public byte[] vendor = new byte[MAX_CHARS + 1];
        public byte[] model = new byte[MAX_CHARS + 1];

        // JNA marker subclasses: ByReference makes a field or argument of this type a pointer,
        // while ByValue copies the whole structure.
        public static class ByReference extends DC1394_CAMERAINFO implements Structure.ByReference {}

        public static class ByValue extends DC1394_CAMERAINFO implements Structure.ByValue {}
    }

    /**
     * Lists all 19 fields in layout order; JNA rejects the structure if a public field is missing
     * from this annotation.
     */
    @Structure.FieldOrder({"node", "channel", "frame_rate", "frame_width", "frame_height", "capture_buffer",
        "quadlets_per_frame", "quadlets_per_packet", "dma_ring_buffer", "dma_buffer_size", "dma_frame_size",
        "num_dma_buffers", "dma_last_buffer", "num_dma_buffers_behind", "dma_device_file", "dma_fd", "port",
        "filltime", "drop_frames"})
    public static class DC1394_CAMERACAPTURE extends Structure {
        public short node;
        public int channel;
        public int frame_rate;
        public int frame_width;
        public int frame_height;
        // Pointer fields take the platform's pointer width, so this structure's size differs
        // between 32-bit and 64-bit processes.
        public Pointer capture_buffer;
        public int quadlets_per_frame;
        public int quadlets_per_packet;
        public Pointer dma_ring_buffer;
        public int dma_buffer_size;
        public int dma_frame_size;
        public int num_dma_buffers;
        public int dma_last_buffer;
        public int num_dma_buffers_behind;
        public Pointer dma_device_file;
        public int dma_fd;
        public int port;
        // Embedded inline as a nested structure, not as a pointer.
        public TIMEVAL filltime = new TIMEVAL();
        public int drop_frames;

        public static class ByReference extends DC1394_CAMERACAPTURE implements Structure.ByReference {}

        public static class ByValue extends DC1394_CAMERACAPTURE implements Structure.ByValue {}
    }
}
