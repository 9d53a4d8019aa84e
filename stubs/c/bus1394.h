/*
 * The FireWire bus that the stand-ins for libraw1394 (raw1394.c) and libdc1394_control
 * (dc1394_control.c) simulate: one port; the two cameras of a stereo pair are nodes 0
 * and 1, and the host is the last node, so it is the root node of the bus.
 */
#define BUS_PORTS 1
#define BUS_CAMERAS 2
#define BUS_NODES (BUS_CAMERAS + 1)
