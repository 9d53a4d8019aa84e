/*
 * Stand-in for dc1394_java, the JNI library through which the laser scanner
 * (video1394.SceneGrab.scanColor and scanGrey) captured frames from its FireWire camera.
 * It renders what that camera sees: a flat wall 1 m in front of it, lit by the vertical
 * fan of a red line laser that the pan-tilt unit turns. It reads the unit's position
 * from the pan-tilt stand-in serialsensors.DirectedPerceptionPanTilt (stubs/java),
 * 77.7777 positions per degree; panning to -77.7777 * a turns the laser by a degrees
 * towards +x, tilting turns the fan within its own plane, which moves the ends of the line.
 * The rig: camera at the origin looking along +z (x to the right of the image, y up),
 * sensor 6.4 x 4.8 mm, lens 8 mm; pan axis of the laser at x = -0.2 m, z = 0.1 m; fan 60
 * degrees wide. Frames are 1600x1200 with zoomSetting 0 and 800x600 otherwise. The white
 * balance settings (blue, red) and the name are not used.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>

#define SENSOR_WIDTH 0.0064
#define SENSOR_HEIGHT 0.0048
#define FOCAL_LENGTH 0.008
#define WALL_Z 1.0
#define LASER_X -0.2
#define LASER_Z 0.1
#define FAN_HALF_ANGLE 30.0
#define POSITIONS_PER_DEGREE 77.7777
#define LINE_SIGMA 1.5

static double position_degrees(JNIEnv *env, const char *axis)
{
	jclass unit = (*env)->FindClass(env, "serialsensors/DirectedPerceptionPanTilt");
	jfieldID position = (*env)->GetStaticFieldID(env, unit, axis, "I");

	return (*env)->GetStaticIntField(env, unit, position) / POSITIONS_PER_DEGREE;
}

/* renders the scene as w x h RGB bytes, rows from the top */
static unsigned char *render(JNIEnv *env, int w, int h)
{
	unsigned char *rgb = malloc((size_t) w * h * 3);
	double pan = -position_degrees(env, "panPosition") * M_PI / 180;
	double tilt = position_degrees(env, "tiltPosition");
	/* distance along the beam from the pan axis to the wall, and where the fan meets it */
	double reach = (WALL_Z - LASER_Z) / cos(pan);
	double lineX = LASER_X + reach * sin(pan);
	double lineColumn = (w + 1) / 2 + FOCAL_LENGTH * lineX * w / (WALL_Z * SENSOR_WIDTH);
	int x, y;

	for (y = 0; y < h; y++) {
		double wallY = -(y - (h + 1) / 2) * SENSOR_HEIGHT / h * WALL_Z / FOCAL_LENGTH;
		int lit = fabs(atan2(wallY, reach) * 180 / M_PI - tilt) <= FAN_HALF_ANGLE;

		for (x = 0; x < w; x++) {
			unsigned char *p = rgb + ((size_t) y * w + x) * 3;
			double wallX = (x - (w + 1) / 2) * SENSOR_WIDTH / w * WALL_Z / FOCAL_LENGTH;
			/* dim tiles of 10 cm on the wall */
			int tile = ((int) floor(wallX * 10) + (int) floor(wallY * 10)) & 1;
			double laser = lit ? 255 * exp(-(x - lineColumn) * (x - lineColumn) / (2 * LINE_SIGMA * LINE_SIGMA)) : 0;

			p[0] = (unsigned char) fmin(255, 20 + 10 * tile + laser);
			p[1] = (unsigned char) (25 + 10 * tile + laser / 4);
			p[2] = (unsigned char) (30 + 10 * tile + laser / 4);
		}
	}
	return rgb;
}

static jbyteArray to_java(JNIEnv *env, unsigned char *bytes, int length)
{
	jbyteArray array = (*env)->NewByteArray(env, length);

	(*env)->SetByteArrayRegion(env, array, 0, length, (jbyte *) bytes);
	free(bytes);
	return array;
}

JNIEXPORT jbyteArray JNICALL Java_video1394_SceneGrab_scanColor(JNIEnv *env, jclass cls, jstring name,
								 jint blue, jint red, jint zoomSetting)
{
	int w = zoomSetting == 0 ? 1600 : 800;
	int h = zoomSetting == 0 ? 1200 : 600;

	return to_java(env, render(env, w, h), w * h * 3);
}

/* the same scene at 1600x1200 in grey levels */
JNIEXPORT jbyteArray JNICALL Java_video1394_SceneGrab_scanGrey(JNIEnv *env, jclass cls, jstring name)
{
	int w = 1600, h = 1200, i;
	unsigned char *rgb = render(env, w, h);

	for (i = 0; i < w * h; i++)
		rgb[i] = (unsigned char) ((299 * rgb[3 * i] + 587 * rgb[3 * i + 1] + 114 * rgb[3 * i + 2]) / 1000);
	return to_java(env, rgb, w * h);
}
