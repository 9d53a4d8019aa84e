/*
 * Stand-in for libdc1394_control, the libdc1394 1.x library of IIDC FireWire cameras,
 * with the calls that video1394.Libdc1394 binds and video1394.StereoCameraPair makes.
 * It simulates the two cameras of a stereo pair on the bus of bus1394.h. Each gives
 * 1280x960 8-bit frames (FORMAT_SVGA_NONCOMPRESSED_2, MODE_1280x960_MONO) from behind
 * an RGGB Bayer filter. Every frame captured shows the scene a little later: colour
 * bars drifting to the right and a grey disc circling in front of them. The second
 * camera sits to the right of the first, so it sees the bars 16 and the nearer disc
 * 48 pixels further left.
 */
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/time.h>
#include "bus1394.h"

#define DC1394_SUCCESS 1
#define DC1394_FAILURE -1
#define MAX_CHAR 32
#define FORMAT_SVGA_NONCOMPRESSED_2 386
#define MODE_1280x960_MONO 130
#define WIDTH 1280
#define HEIGHT 960
#define BAR_DISPARITY 16
#define DISC_DISPARITY 48

typedef unsigned short nodeid_t;
typedef unsigned long long octlet_t;

struct raw1394_handle {
	int port;
};
typedef struct raw1394_handle *raw1394handle_t;

typedef struct {
	raw1394handle_t handle;
	nodeid_t id;
	octlet_t ccr_offset;
	unsigned long long euid_64;
	char vendor[MAX_CHAR + 1];
	char model[MAX_CHAR + 1];
} dc1394_camerainfo;

typedef struct {
	nodeid_t node;
	int channel;
	int frame_rate;
	int frame_width;
	int frame_height;
	int *capture_buffer;
	int quadlets_per_frame;
	int quadlets_per_packet;
	const unsigned char *dma_ring_buffer;
	int dma_buffer_size;
	int dma_frame_size;
	int num_dma_buffers;
	int dma_last_buffer;
	int num_dma_buffers_behind;
	const char *dma_device_file;
	int dma_fd;
	int port;
	struct timeval filltime;
	int drop_frames;
} dc1394_cameracapture;

/* the simulated cameras, indexed by node */
static struct {
	unsigned char *frame;	/* capture buffer: made by the first setup, kept until release */
	int transmitting;	/* isochronous transmission started */
	int frames;		/* frames captured so far: the time of the scene */
} cameras[BUS_CAMERAS];

static const unsigned char bars[8][3] = {
	{ 255, 255, 255 }, { 255, 255, 0 }, { 0, 255, 255 }, { 0, 255, 0 },
	{ 255, 0, 255 }, { 255, 0, 0 }, { 0, 0, 255 }, { 40, 40, 40 }
};

/* the colour that camera node sees at pixel (x, y) at time t, the disc centred at (cx, cy) */
static void scene(int node, int x, int y, int t, double cx, double cy, unsigned char rgb[3])
{
	int bar;

	if ((x - cx) * (x - cx) + (y - cy) * (y - cy) < 90 * 90) {
		rgb[0] = rgb[1] = rgb[2] = 160;
		return;
	}
	bar = (int) floor((x + node * BAR_DISPARITY - 8.0 * t) / (WIDTH / 8)) & 7;
	memcpy(rgb, bars[bar], 3);
}

/* fills frame with the scene as the RGGB filter passes it: R G on even rows, G B on odd */
static void capture_bayer_frame(int node, unsigned char *frame, int t)
{
	double cx = WIDTH / 2 + 350 * cos(0.15 * t) - node * DISC_DISPARITY;
	double cy = HEIGHT / 2 + 250 * sin(0.15 * t);
	unsigned char rgb[3];
	int x, y;

	for (y = 0; y < HEIGHT; y++)
		for (x = 0; x < WIDTH; x++) {
			scene(node, x, y, t, cx, cy, rgb);
			frame[y * WIDTH + x] = rgb[(y & 1) + (x & 1)];
		}
}

raw1394handle_t dc1394_create_handle(int port)
{
	raw1394handle_t handle;

	if (port < 0 || port >= BUS_PORTS)
		return NULL;
	handle = malloc(sizeof *handle);
	handle->port = port;
	return handle;
}

int dc1394_destroy_handle(raw1394handle_t handle)
{
	free(handle);
	return DC1394_SUCCESS;
}

/* returns the nodes of the cameras in memory from malloc that the caller frees */
nodeid_t *dc1394_get_camera_nodes(raw1394handle_t handle, int *numCameras, int showCameras)
{
	nodeid_t *nodes = malloc(BUS_CAMERAS * sizeof *nodes);
	int i;

	for (i = 0; i < BUS_CAMERAS; i++) {
		nodes[i] = i;
		if (showCameras)
			printf("%d. camera on node %d\n", i + 1, i);
	}
	*numCameras = BUS_CAMERAS;
	return nodes;
}

int dc1394_get_camera_info(raw1394handle_t handle, nodeid_t node, dc1394_camerainfo *info)
{
	if (node >= BUS_CAMERAS)
		return DC1394_FAILURE;
	memset(info, 0, sizeof *info);
	info->handle = handle;
	info->id = node;
	info->ccr_offset = 0xf0f00000ULL;
	info->euid_64 = 0x0000000100000000ULL + node;
	strcpy(info->vendor, "stand-in");
	snprintf(info->model, sizeof info->model, "Bayer RGGB %dx%d", WIDTH, HEIGHT);
	return DC1394_SUCCESS;
}

void dc1394_print_camera_info(dc1394_camerainfo *info)
{
	printf("CAMERA INFO\n===============\n");
	printf("Node: %x\n", info->id);
	printf("CCR_Offset: %llx\n", info->ccr_offset);
	printf("UID: 0x%016llx\n", info->euid_64);
	printf("Vendor: %s\tModel: %s\n\n", info->vendor, info->model);
	fflush(stdout);
}

/* may be called again for a camera set up before: it keeps the capture buffer it has */
int dc1394_setup_capture(raw1394handle_t handle, nodeid_t node, int channel, int format, int mode,
			 int speed, int frame_rate, dc1394_cameracapture *camera)
{
	if (node >= BUS_CAMERAS || format != FORMAT_SVGA_NONCOMPRESSED_2 || mode != MODE_1280x960_MONO)
		return DC1394_FAILURE;
	if (cameras[node].frame == NULL)
		cameras[node].frame = malloc(WIDTH * HEIGHT);
	camera->node = node;
	camera->channel = channel;
	camera->frame_rate = frame_rate;
	camera->frame_width = WIDTH;
	camera->frame_height = HEIGHT;
	camera->quadlets_per_frame = WIDTH * HEIGHT / 4;
	camera->capture_buffer = (int *) cameras[node].frame;
	camera->port = handle->port;
	return DC1394_SUCCESS;
}

int dc1394_release_camera(raw1394handle_t handle, dc1394_cameracapture *camera)
{
	if (camera->node < BUS_CAMERAS) {
		free(cameras[camera->node].frame);
		cameras[camera->node].frame = NULL;
		cameras[camera->node].transmitting = 0;
	}
	camera->capture_buffer = NULL;
	return DC1394_SUCCESS;
}

int dc1394_start_iso_transmission(raw1394handle_t handle, nodeid_t node)
{
	if (node >= BUS_CAMERAS)
		return DC1394_FAILURE;
	cameras[node].transmitting = 1;
	return DC1394_SUCCESS;
}

int dc1394_stop_iso_transmission(raw1394handle_t handle, nodeid_t node)
{
	if (node >= BUS_CAMERAS)
		return DC1394_FAILURE;
	cameras[node].transmitting = 0;
	return DC1394_SUCCESS;
}

int dc1394_single_capture(raw1394handle_t handle, dc1394_cameracapture *camera)
{
	nodeid_t node = camera->node;

	if (node >= BUS_CAMERAS || cameras[node].frame == NULL || !cameras[node].transmitting)
		return DC1394_FAILURE;
	capture_bayer_frame(node, cameras[node].frame, cameras[node].frames++);
	gettimeofday(&camera->filltime, NULL);
	return DC1394_SUCCESS;
}
