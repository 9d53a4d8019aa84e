/*
 * Stand-in for libraw1394, the Linux IEEE 1394 (FireWire) bus library, with the calls
 * that video1394.Libraw1394 binds and video1394.StereoCameraPair makes. It answers for
 * the simulated bus of bus1394.h: one port with the host and two cameras, the host
 * being the root node.
 */
#include <stdio.h>
#include <stdlib.h>
#include "bus1394.h"

struct raw1394_handle {
	int port;
};
typedef struct raw1394_handle *raw1394handle_t;

struct raw1394_portinfo {
	int nodes;
	char name[32];
};

raw1394handle_t raw1394_new_handle(void)
{
	return calloc(1, sizeof(struct raw1394_handle));
}

void raw1394_destroy_handle(raw1394handle_t handle)
{
	free(handle);
}

/* fills in at most maxports entries and returns the number of ports */
int raw1394_get_port_info(raw1394handle_t handle, struct raw1394_portinfo *pinf, int maxports)
{
	int i;

	for (i = 0; i < maxports && i < BUS_PORTS; i++) {
		pinf[i].nodes = BUS_NODES;
		snprintf(pinf[i].name, sizeof pinf[i].name, "ohci1394 stand-in %d", i);
	}
	return BUS_PORTS;
}

int raw1394_get_nodecount(raw1394handle_t handle)
{
	return BUS_NODES;
}

/* a bus reset numbers the nodes again in the same order: the host stays the root */
int raw1394_reset_bus(raw1394handle_t handle)
{
	return 0;
}
