/*
 * Binds the native raw1394 library through JNA to open and destroy a bus handle, read port
 * information and node counts, and reset the bus; the name "unknown" is requested outside Linux.
 */
package video1394;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

/**
 * JNA Wrapper for library <b>raw1394</b>
 */
public interface Libraw1394 extends Library {
    final static Libraw1394 INSTANCE = (Libraw1394) Native.loadLibrary((Platform.isLinux() ? "libraw1394" : "unknown"), Libraw1394.class);

    Pointer raw1394_new_handle();

    void raw1394_destroy_handle(Pointer handle);

    /**
     * JNA passes pinf's first address, so the array must be contiguous, e.g. built with
     * Structure.toArray.
     */
    int raw1394_get_port_info(Pointer handle, RAW1394_PORTINFO[] pinf, int maxports);

    int raw1394_get_nodecount(Pointer handle);

    int raw1394_reset_bus(Pointer handle);

    @Structure.FieldOrder({"nodes", "name"})
    public static class RAW1394_PORTINFO extends Structure {
        public int nodes;

        public byte[] name = new byte[32];
    }
}
