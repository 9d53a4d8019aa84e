/*
 * Decodes an image with ImageIO from a byte array or a URL string, stores it in the field I, then
 * prints it and its width and height.
 */
package loaders;

import app.ShowEDRProduct;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;

import javax.imageio.ImageIO;

public class JPEG2000ImageStream implements ImageStream {
	
	Toolkit toolkit = Toolkit.getDefaultToolkit();
	Image I = null;

	
	public Image getImage() { return I; }
	
	public void readStream(InputStream is) { }
	
	public Image createImage(byte[] imageBytes) {
		boolean optVerbose = false;
		try {
			I = ImageIO.read(new ByteArrayInputStream(imageBytes));
		} catch(Exception e) {
			e.printStackTrace();
		}
		System.out.println("Image = " + I);
		System.out.println("width = " + ShowEDRProduct.getWidth(I) +
				" height = " + ShowEDRProduct.getHeight(I) );
		return I;
	}

	public Image createImage(String urlStr) {
		boolean optVerbose = false;
		try {
			URL url = new URL(urlStr);
			System.out.println("url = " + urlStr);
			I = ImageIO.read(url);
		} catch(Exception e) {
			e.printStackTrace();
		}
		System.out.println("Image = " + I);
		System.out.println("width = " + ShowEDRProduct.getWidth(I) +
				" height = " + ShowEDRProduct.getHeight(I) );
		return I;
	}
}
