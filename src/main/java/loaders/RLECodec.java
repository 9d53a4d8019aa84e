/*
 * Package-private factory handing dimensions, sample layout and stream to a new RLEImageDecoder.
 */
package loaders;

import java.io.InputStream;

class RLECodec {

	static RLEImageDecoder createRLEDecoder(int width, int height, int bitsPerPixel, int numSamples, InputStream is) {
		return new RLEImageDecoder(width, height, bitsPerPixel, numSamples, is);
	}
}
