package loaders;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.StringTokenizer;

import video1394.MakeBufferedImage;

/** Read or write a pixel array from a binary {PPM,PGM,PNI} (raw) or ASCII 
 * {PPM,PGM,PNI} (plain) file.
 * Stores the resulting pixels in the PPMImageStream.pixels[] byte array. */
public class PPMImageStream implements ImageStream {
	
	public byte[] pixels=null; // array used for the pixel data
	boolean isBinaryFile = false;
	boolean isBitImage = false;
	boolean isByteImage = false;
	boolean isIntImage = false;
	public int components; // number of channels per pixel (1 for gray scale, 3 for RGB)
	public int width,height; // dimensions of the image
	public BufferedImage bufImage = null;

	
	/** Public constructor to initialize the members height, width, components. */
	public PPMImageStream(){
		this.height=0;
		this.width=0;
		this.components=0;
	}
	
	/** Public constructor to initialize the members height, width, components
	 * and allocate the pixels[] data. */
	public PPMImageStream(int w, int h, int c){
		this.width=w;
		this.height=h;
		this.components=c;
		pixels = new byte[h*w*c];
	}

	public Image createImage(String urlStr) { return null; }
	public Image createImage(byte[] imageBytes) {
		readStream(new ByteArrayInputStream(imageBytes));
		return bufImage;
	}
	public Image getImage() { return bufImage; }

	
	/** Read a pixel array from a binary PPM (raw) or ASCII PPM (plain) file. 
	 * Store the result in the PPMImageStream.pixels[] byte array.
	 * @param fileName File name */
	public void readPPM(String fileName){
		 try{
		      DataInputStream in2 = new DataInputStream(
		           new BufferedInputStream(
		           new FileInputStream(fileName)));
		      readStream(in2);
		 } catch (Exception e){
			 e.printStackTrace();
		 }
	}
	
	/** Read a line of text from the input stream (as bytes, not as characters).
	 * We assume the input is encoded as 8bit ASCII.
	 * Use this when strings of characters are interspersed with binary bytes 
	 * within the stream. */
	String readLine(java.io.InputStream istream) throws IOException {
		String str = new String("");
		byte c=0;
		do{
			int b = istream.read();
			if (b == -1)
				throw new EOFException("End of stream while reading a line");
			c=(byte) b;
			if (c != '\n')
				str = str + (char)c;
		} while (c != '\n');
		return str;
	}

	/** Read a pixel array from a binary PPM (raw) or ASCII PPM (plain) file.
	 * Store the result in the pixels[] array and build bufImage from it.
	 * @param instr Input stream */
	public void readStream(java.io.InputStream instr){
		FileInfo fileInfo = new FileInfo();

		try{
			// Check the first line of the file to identify 
			//    what kind of file we are reading.
			String line = readLine(instr);
			if		(line.equalsIgnoreCase("P1")){
				System.out.println("This is a 1-bit per pixel ASCII PBM file.");
				System.out.println("Reading this file format is not supported.");
				isBitImage = true;
				isBinaryFile = false;
				fileInfo.fileType = FileInfo.GRAY8;
				components = 1;
			} else if	(line.equalsIgnoreCase("P4")){
				System.out.println("This is a 1-bit per pixel binary PBM file.");
				System.out.println("Reading this file format is not supported.");
				isBitImage = true;
				isBinaryFile = true;
				fileInfo.fileType = FileInfo.GRAY8;
				components = 1;
			} else if	(line.equalsIgnoreCase("P2")){
				System.out.println("This is a 8-bit per pixel ASCII PGM file.");
				System.out.println("Reading this file format is not supported.");
				isByteImage = true;
				isBinaryFile = false;
				fileInfo.fileType = FileInfo.GRAY8;
				components = 1;
			} else if	(line.equalsIgnoreCase("P5")){
				System.out.println("This is a 8-bit per pixel binary PGM file.");
				System.out.println("Reading this file format is not supported.");
				isByteImage = true;
				isBinaryFile = true;
				fileInfo.fileType = FileInfo.GRAY8;
				components = 1;
			} else if	(line.equalsIgnoreCase("P3")){
				System.out.println("This is a 24-bit per pixel ASCII PPM file.");
				System.out.println("Reading this file format is not supported.");
				isIntImage = true;
				isBinaryFile = false;
				fileInfo.fileType = FileInfo.RGB;
				components = 3;
			} else if (line.equalsIgnoreCase("P6")){
				System.out.println("Reading a 24-bit per pixel binary PPM file.");
				isIntImage = true;
				isBinaryFile = true;
				fileInfo.fileType = FileInfo.RGB;
				components = 3;
			} else {
				System.out.println( "PPMImageStream.readStream() : This is not a PBM, PGM, or PPM file!");
				return;
			}
			// skip comment lines
			do{
				line = readLine(instr);
			} while (line.charAt(0)=='#');

			// read image width and height
			StringTokenizer st = new StringTokenizer(line);
			width=Integer.parseInt(st.nextToken());
			height=Integer.parseInt(st.nextToken());

			System.out.println("Image width = "+width+ " Image height = "+height);
			line = readLine(instr);
			st = new StringTokenizer(line);
			int colorRes = Integer.parseInt(st.nextToken());

			// this is a kludge to handle PPM data ... 
			//    we store all pixels in a byte array
			pixels = new byte[height*width*components];
			char [] rowpixels = new char[width*components];
			long offset;

			if (isBinaryFile) {							// binary
				for(int y=0;y<height;y++) {
					for(int x=0;x<width;x++){
						offset = (y*width+x)*components;
						for(int i=0;i<components;++i){
							pixels[(y*width+x)*components + i]= (byte) instr.read();
						}
					}
				}
			} else {									// ASCII	
				BufferedReader in = new BufferedReader(	new InputStreamReader(instr));
				for(int y=0;y<height;y++) {
					for(int x=0;x<width;x++){
						for(int i=0;i<components;++i){
							pixels[(y*width+x)*components + i] = readASCIIByte(in);
						}
					}
				}
			} // end if isBinaryFile

			if (isBitImage){
				for(int y=0;y<height;y++) {
					for(int x=0;x<width;x++){
						for(int i=0;i<components;++i){
							if ( pixels[(y*width+x)*components + i]	== 1)
								pixels[(y*width+x)*components + i]	= (byte) 0xFF;
						}
					}
				}
			} // end if isBitImage

			fileInfo.height = height;
			fileInfo.width = width;
			bufImage = MakeBufferedImage.byteArrayToBufferedImage( pixels, fileInfo);
			instr.close();

		} catch (IOException e) {
			System.out.println("End of stream encountered");
		}
	}

	/** Read an ASCII decimal byte.  Reads and skips non digit characters ..
	 * and stops reading at next non digit char.
	 * Does not recognize binary numbers, hex, or other formats.
	 * @param in Reader input stream
	 * @return byte Next decimal byte in the stream */
	public byte readASCIIByte(java.io.Reader in){
		byte[] stringBytes = new byte[10];
		int numChars = 0;
		int byteVal = 0;
		try{
			for(;;){
				int readVal = in.read();
				// stop at end of stream when no digits were read
				if (readVal == -1 && numChars == 0)
					break;
				byte charVal = (byte) readVal;
				if ( charVal >= '0' &&  charVal <= '9'){
					stringBytes[numChars++]= charVal;
				} else if (numChars > 0) {
					String byteStr = new String(stringBytes);
					byteStr.trim();
					byteVal = Integer.parseInt(byteStr.substring(0,numChars));
					break;
				}
			}  // end for        
		} catch(Exception e){ e.printStackTrace();  }
		return (byte) byteVal;
	}

	/** Write the header of a binary PPM (raw) file.
	 * @param fileName String output file name */
	public void writePPM(String fileName){
		try {
			DataOutputStream out = new DataOutputStream(
					new BufferedOutputStream(new FileOutputStream(fileName)));
			out.writeBytes("P6\n");
			out.writeBytes("#created by Jordan Sample\n");
			out.writeBytes(width+" "+height+"\n255\n");
			out.close();
		} catch (IOException e) {
			System.out.println("ERROR: cannot write output file");
		}
	}
}
