package loaders;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Locale;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.stream.FileImageOutputStream;

public class MyImageWriter {
	
	/**
	 * Shared by every write() call for non-PNG formats; setCompressionQuality in MyImageWriteParam
	 * replaces it, checking the range 0 to 1.
	 */
	static float compressionQuality  = 0.95f;
	
	/** Write a png/jpeg/jpg/gif image to file.
	 *  @param image BufferedImage
	 *  @param fname Filename 
	 *  @param formatname gif/png/jpeg/jpg */
	public static void write(Image image, String fname, String formatname){
		
		RenderedImage rImage = null;
		
		// Other Image types are reported and skipped without an exception.
		if (image instanceof BufferedImage) {
			rImage = (RenderedImage) image;
		} else {
			System.out.println("MyImageWriter::write() This is not a buffered image .. exiting.");
			return;
		}

		Iterator iter = javax.imageio.ImageIO.getImageWritersByFormatName(formatname);

		if (iter.hasNext()) {
			try {
				ImageWriter writer = (ImageWriter) iter.next();
				
				// declare the file name to save image to
				String outfileName = new String(fname);

				// add the file extensions if none
				if (!outfileName.endsWith(formatname)) {
					// The check is case-sensitive and ignores the dot: "a.JPG" with "jpg" becomes
					// "a.JPG.jpg", while "photojpeg" is kept as is.
					outfileName = outfileName + "." + formatname;
				}
				// get the image write parameters so that we can control compression
				ImageWriteParam iwp = writer.getDefaultWriteParam();
				// PNG gets the writer's default parameters; other formats use explicit mode, which
				// throws UnsupportedOperationException (not caught here) when the writer cannot
				// compress.
				if (!formatname.equalsIgnoreCase("PNG")) {
					iwp.setCompressionMode(javax.imageio.ImageWriteParam.MODE_EXPLICIT);
					iwp.setCompressionQuality(compressionQuality);
				}
				
				// create a file output stream
				File outFile = new File(outfileName);
				FileImageOutputStream output = new FileImageOutputStream(outFile);

				// set the file stream here
				writer.setOutput(output);
				// now write the image to file
				writer.write(null, new IIOImage(rImage, null, null),
						iwp);
				
				// close the writers
				output.flush();
				writer.dispose();
				output.close();
			} catch (IOException e) {
				System.err.println("MyImageWriter::write() Could not write image " + fname + ": " + e);
			}
		}
	} // end void write()
	
	/** Provide a wrapper to set the compression quality. */
	public class MyImageWriteParam extends JPEGImageWriteParam{
		public MyImageWriteParam(){ super(Locale.getDefault()); }
		
		public void setCompressionQuality(float quality) {
		    if (quality < 0.0F || quality > 1.0F) {
		      throw new IllegalArgumentException("Quality out-of-bounds!");
		    }
		    // This sets the outer static field, not this parameter object's own quality.
		    compressionQuality = quality;
		}
	}

	
	public static void main(String[] args) throws IOException {
		if (args.length != 1) {
			System.err.println("Please include image filename on command line");
			System.exit(-1);
		}

		String name = args[0];
		File file = new File(name);
		BufferedImage input = ImageIO.read(file);

		Iterator iter = ImageIO.getImageWritersByFormatName("JPG");

		if (iter.hasNext()) {
			ImageWriter writer = (ImageWriter) iter.next();
			ImageWriteParam iwp = writer.getDefaultWriteParam();
			// Explicit mode must be set first, or getCompressionQualityValues throws
			// IllegalStateException.
			iwp.setCompressionMode(javax.imageio.ImageWriteParam.MODE_EXPLICIT);
			float[] values = iwp.getCompressionQualityValues();
			int n = values.length;

			// Output i gets i prepended, so "pic.png" at i=2 becomes "2pic.png.jpg".
			for (int i=0;i<n;i++) {
				iwp.setCompressionQuality(values[i]);

				// declare the file name to save image to
				String newName = i + name;

				// add the file extensions if none
				if (!newName.endsWith(".jpg"))
					newName = newName + ".jpg";

				// create a file output stream
				File outFile = new File(newName);
				FileImageOutputStream output = new FileImageOutputStream(outFile);

				// set the file stream here
				writer.setOutput(output);

				IIOImage image = new IIOImage(input, null, null);

				// now write the image to file
				System.out.println("Writing " + values[i] + "%");
				writer.write(null, image, iwp);
			}
		}
	} // end void main()
}
