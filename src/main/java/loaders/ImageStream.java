/*
 * Loaders implementing this build an AWT Image from a URL or bytes.
 */
package loaders;

import java.awt.Image;
import java.io.InputStream;

public interface ImageStream {
	
	public Image getImage();
	
	public void readStream(InputStream instream);
	
	public Image createImage(String urlString);
	
	public Image createImage(byte[] imageBytes);

}
