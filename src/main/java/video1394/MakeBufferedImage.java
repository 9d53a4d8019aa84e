/*
 * Wraps raw pixel bytes described by a FileInfo in a BufferedImage, choosing the raster layout and
 * image type from fi.fileType. Type 101 gives 8-bit grayscale, 0 and 1 give 16-bit grayscale
 * stretched to the full range, 98 and 99 give 3-byte colour, and 100 gives 8-bit indexed colour
 * using the palette in fi.reds, fi.greens and fi.blues; any other type returns null. Each branch
 * builds a DataBuffer over the input and a pixel-interleaved SampleModel with rows width pixels
 * long, then copies the resulting raster into a new image with setData.
 */
package video1394;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.awt.image.IndexColorModel;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;

import loaders.FileInfo;

public class MakeBufferedImage {

	private BufferedImage bi;

	/*
	 * This function returns a BufferedImage given a byte array and fi
	 */
	public static BufferedImage byteArrayToBufferedImage(byte[] pixelByteData,
			FileInfo fi) {

		// Fixed to true, so every recognised type prints its progress message.
		boolean optVerbose = true;
		short[] pixelShortData = null;
		BufferedImage bi = null;

		switch (fi.fileType) {
		case 101:

			if (optVerbose)
				System.out.println("Generating 8-bit grayscale image.");

			Point origin = new Point();
			// The byte array needs at least width*height entries, one gray sample per pixel.
			DataBufferByte dataBuffer = new DataBufferByte(pixelByteData,
					fi.width * fi.height, 0);

			int[] bandOffsets = { 0 };
			SampleModel sampleModel = new PixelInterleavedSampleModel(
					DataBuffer.TYPE_BYTE, fi.width, fi.height, 1, fi.width,
					bandOffsets);
			WritableRaster raster = Raster.createWritableRaster(sampleModel,
					dataBuffer, origin);

			// create the image
			bi = new BufferedImage(fi.width, fi.height,
					BufferedImage.TYPE_BYTE_GRAY);
			bi.setData(raster);
			break;
		case 0:
		case 1:
			if (optVerbose)
				System.out.println("Generating 16-bit grayscale image.");

			// convert little-endian byte pairs into 16-bit shorts
			pixelShortData = new short[pixelByteData.length >> 1];
			for (int i = 0; i < pixelByteData.length; i += 2) {
				// Byte i is the low half and byte i+1 the high half, so 0x34 followed by 0x12
				// gives 0x1234; the input needs two bytes per pixel.
				pixelShortData[i >> 1] = (short) (((pixelByteData[i + 1] & 0xff) << 8) | (pixelByteData[i] & 0xff));
			}

			// find min and max pixel values
			int min = Integer.MAX_VALUE;
			int max = Integer.MIN_VALUE;
			// For FileInfo.GRAY16_SIGNED the short keeps its sign extension; otherwise the mask
			// reads it as 0..65535.
			int mask = fi.fileType == FileInfo.GRAY16_SIGNED ? -1 : 0xffff;
			for (int i = 0; i < pixelShortData.length; i++) {
				if ((pixelShortData[i] & mask) < min)
					min = pixelShortData[i] & mask;
				if ((pixelShortData[i] & mask) > max)
					max = pixelShortData[i] & mask;
			}
			if (optVerbose)
				System.out.println("(Min,Max) pixel values = (" + min + ","
						+ max + ")");

			// scale pixel values across the 16-bit dynamic range
			float scale = 65535.0f / (max - min);
			for (int i = 0; i < pixelShortData.length; i++) {
				int newValue = pixelShortData[i] & mask;
				newValue = (int) (scale * (newValue - min));
				// The scaled value is kept as its low 16 bits, which DataBufferUShort reads back
				// as unsigned.
				pixelShortData[i] = (short) newValue;
			}

			origin = new Point();
			System.out.println(fi.width * fi.height);
			System.out.println(pixelShortData.length);
			DataBufferUShort dataBufferUShort = new DataBufferUShort(
					pixelShortData, fi.width * fi.height, 0);

			int[] bandOffsetsUShort = { 0 };
			SampleModel sampleModelUShort = new PixelInterleavedSampleModel(
					DataBuffer.TYPE_USHORT, fi.width, fi.height, 1, fi.width,
					bandOffsetsUShort);
			WritableRaster rasterUShort = Raster.createWritableRaster(
					sampleModelUShort, dataBufferUShort, origin);

			// create the image
			bi = new BufferedImage(fi.width, fi.height,
					BufferedImage.TYPE_USHORT_GRAY);
			bi.setData(rasterUShort);
			break;
		case 98:
		case 99:

			if (optVerbose)
				System.out.println("Generating 24-bit color image.");

			origin = new Point();
			int bufSize = fi.width * fi.height * 3;
			dataBuffer = new DataBufferByte(pixelByteData, fi.width * fi.height
					* 3, 0);

			int[] bandOffsets3 = { 0, 1, 2 };
			// Three interleaved bands at offsets 0, 1 and 2, with width*3 bytes per row, so the
			// input needs 3*width*height bytes.
			SampleModel sampleModel3 = new PixelInterleavedSampleModel(
					DataBuffer.TYPE_BYTE, fi.width, fi.height, 3, fi.width * 3,
					bandOffsets3);
			WritableRaster raster3 = Raster.createWritableRaster(sampleModel3,
					dataBuffer, origin);

			// create the image
			bi = new BufferedImage(fi.width, fi.height,
					BufferedImage.TYPE_3BYTE_BGR);
			bi.setData(raster3);

			break;
		case 100:

			if (optVerbose)
				System.out.println("Generating 8-bit color image.");

			origin = new Point();
			bufSize = fi.width * fi.height;
			dataBuffer = new DataBufferByte(pixelByteData, fi.width * fi.height
					* 3, 0);

			int[] bandOffsets1 = { 0 };
			SampleModel sampleModel1 = new PixelInterleavedSampleModel(
					DataBuffer.TYPE_BYTE, fi.width, fi.height, 1, fi.width,
					bandOffsets1);
			WritableRaster raster1 = Raster.createWritableRaster(sampleModel1,
					dataBuffer, origin);

			// The palette has fi.reds.length entries, so the three colour arrays must be non-null
			// and at least that long.
			IndexColorModel cm = new IndexColorModel(8, fi.reds.length,
					fi.reds, fi.greens, fi.blues);

			// create the image
			bi = new BufferedImage(fi.width, fi.height,
					BufferedImage.TYPE_BYTE_INDEXED, cm);
			bi.setData(raster1);
			break;
		default:
		}

		return bi;
	}
}
