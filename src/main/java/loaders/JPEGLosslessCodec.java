/*
 * Factory that wraps an input stream in a new lossless JPEG decoder.
 */
package loaders;

import java.io.InputStream;

public class JPEGLosslessCodec {
	
	public static JPEGLosslessImageDecoder createJPEGLosslessImageDecoder(InputStream is) {
		return new JPEGLosslessImageDecoder(is);
	}
}
