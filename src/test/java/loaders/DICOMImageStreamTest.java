/*
 * Builds DICOM Part 10 files byte by byte, or loads them from test resources, and checks that
 * DICOMImageStream decodes them to a fixed test pattern. The cases cover native pixel data, RLE,
 * JPEG lossless, JPEG 2000 and JPEG baseline, plus FileInfo fields, several frames, a nested
 * sequence ahead of the pixel data and files that must be refused. 16-bit results are compared
 * through modalityValues, which maps the 0..65535 image back onto FileInfo's minimum and maximum,
 * so the pattern must come back exactly after that round trip. JPEG 2000 test streams are encoded
 * here with the jai-imageio writer.
 */
package loaders;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.io.ByteArrayOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.junit.Test;

import com.github.jaiimageio.jpeg2000.J2KImageWriteParam;

public class DICOMImageStreamTest {

	/**
	 * dicom() writes the dataset in implicit VR only for this syntax; every other syntax gets
	 * explicit VR.
	 */
	public static final String IMPLICIT = DICOMImageStream.IMPLICIT_VR_LITTLE_ENDIAN;
	public static final String EXPLICIT = DICOMImageStream.EXPLICIT_VR_LITTLE_ENDIAN;

	/** the test pattern: a ramp with a hashed part, bits wide, different in each frame */
	public static int value(int x, int y, int frame, int bits) {
		if (x == 0 && y == 0) {
			// For 16 bits the corner is 0x0102, whose two bytes differ, so a swapped byte order
			// would show as 0x0201; for 8 bits the mask leaves 0x02.
			return 0x0102 & ((1 << bits) - 1);
		}
		// (1 << bits) - 1 masks the low bits: bits = 12 gives 0xFFF, so values stay in 0..4095.
		return (x * x * 37 + y * 523 + frame * 4099 + ((x * 7919 ^ y * 104729) & 0x3FF)) & ((1 << bits) - 1);
	}

	public static int[] pattern(int cols, int rows, int frame, int bits) {
		// Row-major, index y*cols + x, the order getPixels uses; callers pass cols times samples
		// per pixel to get interleaved colour samples.
		int[] v = new int[cols * rows];
		for (int y = 0; y < rows; y++) {
			for (int x = 0; x < cols; x++) {
				v[y * cols + x] = value(x, y, frame, bits);
			}
		}
		return v;
	}

	/**
	 * Least significant byte first; write keeps the low 8 bits of its int, so -1 in 4 bytes
	 * becomes FF FF FF FF, the undefined length.
	 */
	static void le(ByteArrayOutputStream out, long v, int bytes) {
		for (int i = 0; i < bytes; i++) {
			out.write((int) (v >> (8 * i)));
		}
	}

	/** writes one element; values of odd length are padded with a space (or zero for OB/OW) */
	static void element(ByteArrayOutputStream out, boolean explicit, int tag, String vr, byte[] v) {
		// Lengths are rounded up to even, e.g. a 3-byte value is written as length 4; a null value
		// means undefined length, -1.
		int length = v == null ? -1 : v.length + (v.length & 1);
		// Group then element, each 2 bytes little-endian: 0x00280010 becomes 28 00 10 00.
		le(out, tag >>> 16, 2);
		le(out, tag & 0xFFFF, 2);
		// Callers pass explicit false whenever vr is null (items and delimiters), since the
		// contains test below would throw on null; OB, OW, SQ and UN get two zero bytes and a
		// 4-byte length, other VRs a 2-byte length.
		if (explicit) {
			out.write(vr.charAt(0));
			out.write(vr.charAt(1));
			if ("OB OW SQ UN".contains(vr)) {
				le(out, 0, 2);
				le(out, length, 4);
			} else {
				le(out, length, 2);
			}
		} else {
			le(out, length, 4);
		}
		if (v != null) {
			out.write(v, 0, v.length);
			if ((v.length & 1) == 1) {
				// Odd values are padded with a zero byte for OB, OW, UI and VR-less items, with a
				// space otherwise, e.g. the IS value "3" becomes "3 ".
				out.write(vr == null || vr.startsWith("O") || vr.equals("UI") ? 0 : ' ');
			}
		}
	}

	static byte[] ascii(String s) {
		return s.getBytes(StandardCharsets.ISO_8859_1);
	}

	/**
	 * Two bytes, little-endian; values above 65535 lose their high bits.
	 */
	static byte[] us(int v) {
		return new byte[] {(byte) v, (byte) (v >> 8)};
	}

	/** the samples as little-endian bytes of bits allocated */
	public static byte[] nativePixels(int[][] frames, int bitsAllocated) {
		// bitsAllocated/8 bytes per sample, frames one after another; negative samples keep their
		// two's-complement low bytes, so -2048 in 16 bits becomes 00 F8.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int[] frame : frames) {
			for (int v : frame) {
				le(out, v, bitsAllocated / 8);
			}
		}
		return out.toByteArray();
	}

	/**
	 * A DICOM Part 10 file. texts are window centre, window width, rescale intercept and
	 * slope (or null); extra goes before the pixel data; fragments (first the offset
	 * table) make encapsulated pixel data, else pixels is native.
	 */
	public static byte[] dicom(String ts, int cols, int rows, int frames, int bitsAllocated, int bitsStored, int pixelRep,
			int spp, String[] texts, byte[] extra, byte[] pixels, byte[][] fragments) {
		// A 128-byte zero preamble, "DICM" at bytes 128 to 131, the group 0002 elements always in
		// explicit VR, then the dataset in the VR the syntax calls for.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[128], 0, 128);
		out.write(ascii("DICM"), 0, 4);
		element(out, true, 0x00020001, "OB", new byte[] {0, 1});
		element(out, true, 0x00020010, "UI", ascii(ts));
		boolean explicit = !ts.equals(IMPLICIT);
		element(out, explicit, 0x00080060, "CS", ascii("CT"));
		element(out, explicit, 0x00280002, "US", us(spp));
		// RGB files also get planar configuration 0, meaning interleaved samples.
		element(out, explicit, 0x00280004, "CS", ascii(spp == 3 ? "RGB" : "MONOCHROME2"));
		if (spp == 3) {
			element(out, explicit, 0x00280006, "US", us(0));
		}
		element(out, explicit, 0x00280008, "IS", ascii(Integer.toString(frames)));
		element(out, explicit, 0x00280010, "US", us(rows));
		element(out, explicit, 0x00280011, "US", us(cols));
		element(out, explicit, 0x00280100, "US", us(bitsAllocated));
		element(out, explicit, 0x00280101, "US", us(bitsStored));
		// The high bit is one below the stored bits: 12 stored bits give 11.
		element(out, explicit, 0x00280102, "US", us(bitsStored - 1));
		element(out, explicit, 0x00280103, "US", us(pixelRep));
		// texts[0] to texts[3] go to 0028,1050 to 0028,1053 in order; "40\\400" holds two
		// backslash-separated values, of which the CT test expects the first.
		if (texts != null) {
			for (int i = 0; i < 4; i++) {
				element(out, explicit, 0x00281050 + i, "DS", ascii(texts[i]));
			}
		}
		// extra is copied raw, so it must already be encoded in the dataset's VR.
		if (extra != null) {
			out.write(extra, 0, extra.length);
		}
		if (fragments == null) {
			// Native data: OB for 8 bits, else OW; both get a 4-byte length in explicit VR.
			element(out, explicit, DICOMImageStream.PIXEL_DATA, bitsAllocated == 8 ? "OB" : "OW", pixels);
		} else {
			// Encapsulated data: undefined length, then one item FFFE,E000 per fragment with a
			// 4-byte length and no VR, the first being the offset table, which may be empty; the
			// delimiter FFFE,E0DD with length 0 ends them.
			element(out, explicit, DICOMImageStream.PIXEL_DATA, "OB", null);
			for (byte[] fragment : fragments) {
				element(out, false, 0xFFFEE000, null, fragment);
			}
			element(out, false, 0xFFFEE0DD, null, new byte[0]);
		}
		return out.toByteArray();
	}

	/** the decoded modality values: the 16-bit image unstretched from the FileInfo range */
	public static int[] modalityValues(BufferedImage bi, FileInfo fi) {
		int[] p = bi.getRaster().getPixels(0, 0, bi.getWidth(), bi.getHeight(), (int[]) null);
		// Inverse of the expected stretch of minimum to 0 and maximum to 65535: with minimum 100,
		// maximum 200 and p = 32768, 32768*100/65535 + 100 is about 150.0008, rounding to 150.
		double range = fi.ImageMaxIntensityValues - fi.ImageMinIntensityValues;
		for (int i = 0; i < p.length; i++) {
			p[i] = (int) Math.round(p[i] * range / 65535 + fi.ImageMinIntensityValues);
		}
		return p;
	}

	/**
	 * createImage decodes the whole byte array; the stream is returned so tests read getImage,
	 * getImages and getFileInfo.
	 */
	static DICOMImageStream read(byte[] file) {
		DICOMImageStream stream = new DICOMImageStream();
		stream.createImage(file);
		return stream;
	}

	static byte[] resource(String name) throws Exception {
		// A name without a leading slash resolves in the loaders package; a missing resource gives
		// null and readAllBytes then throws.
		InputStream is = DICOMImageStreamTest.class.getResourceAsStream(name);
		byte[] b = is.readAllBytes();
		is.close();
		return b;
	}

	/** a signed 16-bit CT slice with window and rescale: values, FileInfo, modality range */
	@Test
	public void readsSigned16BitCTSlice() {
		// The 12-bit pattern 0..4095 shifted by 2048 becomes -2048..2047, the range of 12 signed
		// stored bits.
		int[] stored = pattern(24, 20, 0, 12);
		for (int i = 0; i < stored.length; i++) {
			stored[i] -= 2048;
		}
		byte[] file = dicom(IMPLICIT, 24, 20, 1, 16, 12, 1, 1, new String[] {"40\\400", "400\\1500", "-1024", "2"},
				null, nativePixels(new int[][] {stored}, 16), null);
		DICOMImageStream stream = read(file);
		FileInfo fi = stream.getFileInfo();
		BufferedImage bi = (BufferedImage) stream.getImage();
		assertEquals(BufferedImage.TYPE_USHORT_GRAY, bi.getType());
		assertEquals(24, fi.width);
		assertEquals(20, fi.height);
		assertEquals(16, fi.bitsAllocated);
		assertEquals(FileInfo.GRAY16_SIGNED, fi.fileType);
		assertEquals(FileInfo.UNCOMPRESSED, fi.pixelDataCompression);
		assertEquals(40, fi.windowCenter, 0);
		assertEquals(400, fi.windowWidth, 0);
		assertEquals(-1024, fi.rescaleIntercept, 0);
		assertEquals(2, fi.rescaleSlope, 0);
		int[] expected = new int[stored.length];
		int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
		for (int i = 0; i < stored.length; i++) {
			// Slope 2, intercept -1024: stored -2048 gives -5120 and stored 2047 gives 3070.
			expected[i] = stored[i] * 2 - 1024;
			min = Math.min(min, expected[i]);
			max = Math.max(max, expected[i]);
		}
		// The minimum and maximum must be those of the rescaled values, not of the stored ones.
		assertEquals(min, fi.ImageMinIntensityValues);
		assertEquals(max, fi.ImageMaxIntensityValues);
		assertArrayEquals(expected, modalityValues(bi, fi));
	}

	/** empty window and rescale values are allowed; a read that fails after a good file leaves no images */
	@Test
	public void readsEmptyWindowValuesAndForgetsImagesOnAFailedRead() {
		int[] stored = pattern(4, 4, 0, 8);
		// Empty strings are written as zero-length DS elements; the slope must then default to 1.
		DICOMImageStream stream = read(dicom(EXPLICIT, 4, 4, 1, 8, 8, 0, 1, new String[] {"", "", "", ""}, null,
				nativePixels(new int[][] {stored}, 8), null));
		assertEquals(1, stream.getImages().length);
		assertEquals(1, stream.getFileInfo().rescaleSlope, 0);
		assertArrayEquals(stored, ((BufferedImage) stream.getImage()).getRaster().getPixels(0, 0, 4, 4, (int[]) null));

		// Only read(byte[]) throws; any other read method sees 200 zero bytes with no "DICM"
		// marker, so the read fails either way, and the images of the earlier good file must not
		// remain.
		stream.readStream(new ByteArrayInputStream(new byte[200]) {
			@Override
			public int read(byte[] b) throws IOException {
				throw new IOException("disk error");
			}
		});
		assertNull(stream.getImages());
	}

	/** three frames in explicit VR, a sequence of undefined length with an icon image before the pixel data */
	@Test
	public void readsThreeFramesPastNestedIcon() {
		int[][] frames = {pattern(16, 8, 0, 16), pattern(16, 8, 1, 16), pattern(16, 8, 2, 16)};
		ByteArrayOutputStream icon = new ByteArrayOutputStream();
		// An SQ of undefined length holding one item of undefined length with rows and a 4-byte
		// pixel data element, closed by the item delimiter FFFE,E00D and the sequence delimiter
		// FFFE,E0DD; only the top-level pixel data may be decoded.
		element(icon, true, 0x00880200, "SQ", null);
		element(icon, false, 0xFFFEE000, null, null);
		element(icon, true, 0x00280010, "US", us(2));
		element(icon, true, DICOMImageStream.PIXEL_DATA, "OB", new byte[4]);
		element(icon, false, 0xFFFEE00D, null, new byte[0]);
		element(icon, false, 0xFFFEE0DD, null, new byte[0]);
		DICOMImageStream stream = read(dicom(EXPLICIT, 16, 8, 3, 16, 16, 0, 1, null, icon.toByteArray(),
				nativePixels(frames, 16), null));
		FileInfo fi = stream.getFileInfo();
		// One native block holds the three frames, each 16*8*2 = 256 bytes.
		assertEquals(3, stream.getImages().length);
		assertEquals(8, fi.height);
		assertEquals(FileInfo.GRAY16_UNSIGNED, fi.fileType);
		for (int f = 0; f < 3; f++) {
			assertArrayEquals(frames[f], modalityValues((BufferedImage) stream.getImages()[f], fi));
		}
	}

	@Test
	public void rejectsFileWithoutDICMAndBigEndian() {
		byte[] file = dicom(EXPLICIT, 4, 4, 1, 8, 8, 0, 1, null, null, new byte[16], null);
		// Byte 129 is the second letter of "DICM" at bytes 128 to 131.
		file[129] = 'X';
		assertNull(read(file).getImage());
		// 1.2.840.10008.1.2.2 is the Explicit VR Big Endian syntax; the image must be null for it.
		assertNull(read(dicom("1.2.840.10008.1.2.2", 4, 4, 1, 8, 8, 0, 1, null, null, new byte[16], null)).getImage());
	}

	/** RLE files made by dcmtk's dcmcrle, 8-bit and 16-bit (the most significant byte segment first) */
	@Test
	public void decodesRLE8And16Bit() throws Exception {
		DICOMImageStream stream8 = read(resource("rle8.dcm"));
		assertEquals(FileInfo.RUN_LENGTH_ENCODED, stream8.getFileInfo().pixelDataCompression);
		BufferedImage bi8 = (BufferedImage) stream8.getImage();
		assertArrayEquals(pattern(33, 17, 0, 8), bi8.getRaster().getPixels(0, 0, 33, 17, (int[]) null));
		DICOMImageStream stream16 = read(resource("rle16.dcm"));
		int[] decoded = modalityValues((BufferedImage) stream16.getImage(), stream16.getFileInfo());
		// The corner is checked on its own: its high and low bytes differ, so swapped RLE segments
		// would show here.
		assertEquals(0x0102, decoded[0]);
		assertArrayEquals(pattern(33, 18, 0, 16), decoded);
	}

	/** JPEG lossless, first-order prediction (dcmcjpeg +e1), 16 bits */
	@Test
	public void decodesJPEGLosslessSV1() throws Exception {
		DICOMImageStream stream = read(resource("jpegls1_16.dcm"));
		assertEquals(FileInfo.JPEG_LOSSLESS, stream.getFileInfo().pixelDataCompression);
		assertArrayEquals(pattern(33, 17, 0, 16), modalityValues((BufferedImage) stream.getImage(), stream.getFileInfo()));
	}

	/** the predictors 2 to 7 (dcmcjpeg +el +sv N, 12 bits), restart intervals and three 8-bit components */
	@Test
	public void decodesJPEGLosslessPredictorsRestartsAndColour() throws Exception {
		// One resource per predictor, jpegl2_12.dcm to jpegl7_12.dcm, each holding the 12-bit
		// pattern.
		for (int sv = 2; sv <= 7; sv++) {
			DICOMImageStream stream = read(resource("jpegl" + sv + "_12.dcm"));
			assertArrayEquals("predictor " + sv, pattern(33, 17, 0, 12),
					modalityValues((BufferedImage) stream.getImage(), stream.getFileInfo()));
		}
		// restart markers every two rows: each interval starts again from 2^(P-1) and the left neighbour
		DICOMImageStream restarts = read(dicom(DICOMImageStream.JPEG_LOSSLESS, 33, 17, 1, 16, 16, 0, 1, null, null, null,
				new byte[][] {new byte[0], resource("restart2rows_sv6.jpg")}));
		assertArrayEquals(pattern(33, 17, 0, 16), modalityValues((BufferedImage) restarts.getImage(), restarts.getFileInfo()));
		BufferedImage rgb = (BufferedImage) read(resource("jpegl_rgb.dcm")).getImage();
		int[] expected = new int[33 * 17 * 3];
		for (int i = 0; i < expected.length; i++) {
			// Sample i belongs to pixel i/3 at x = pixel % 33, y = pixel / 33, and its component i
			// % 3 goes in as the frame argument; i = 100 is pixel 33, x 0, y 1, component 1.
			expected[i] = value(i / 3 % 33, i / 3 / 33, i % 3, 8);
		}
		assertArrayEquals(expected, rgb.getRaster().getPixels(0, 0, 33, 17, (int[]) null));
	}

	static byte[] encodeJPEG2000(BufferedImage bi, boolean codeStreamOnly) throws Exception {
		// The first JPEG 2000 writer ImageIO finds; a bare codestream is used for DICOM fragments,
		// a JP2 file with its boxes for the .jp2 case.
		ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg2000").next();
		J2KImageWriteParam param = (J2KImageWriteParam) writer.getDefaultWriteParam();
		param.setLossless(true);
		param.setWriteCodeStreamOnly(codeStreamOnly);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageOutputStream ios = ImageIO.createImageOutputStream(out);
		writer.setOutput(ios);
		writer.write(null, new IIOImage(bi, null, null), param);
		ios.close();
		return out.toByteArray();
	}

	/** a JPEG 2000 DICOM file (two frames, each in two fragments, found by the offset table) and a plain .jp2 file */
	@Test
	public void decodesJPEG2000DICOMAndJP2File() throws Exception {
		byte[][] fragments = new byte[5][];
		ByteArrayOutputStream offsetTable = new ByteArrayOutputStream();
		long offset = 0;
		for (int f = 0; f < 2; f++) {
			BufferedImage bi = new BufferedImage(33, 17, BufferedImage.TYPE_USHORT_GRAY);
			bi.getRaster().setPixels(0, 0, 33, 17, pattern(33, 17, f, 16));
			byte[] codeStream = encodeJPEG2000(bi, true);
			// length/4*2 is an even split point, e.g. 1001 gives 500; copyOfRange past the end
			// pads the second fragment with a zero byte when the length is odd, so both fragments
			// stay even.
			int half = codeStream.length / 4 * 2;
			fragments[1 + 2 * f] = java.util.Arrays.copyOfRange(codeStream, 0, half);
			fragments[2 + 2 * f] = java.util.Arrays.copyOfRange(codeStream, half, codeStream.length + (codeStream.length & 1));
			// Each entry is a frame's first item offset, counted from the first item after the
			// table; a frame takes two items with 8-byte headers, so a 1001-byte codestream puts
			// the next frame at 16 + 1002 = 1018.
			le(offsetTable, offset, 4);
			offset += 16 + codeStream.length + (codeStream.length & 1);
		}
		fragments[0] = offsetTable.toByteArray();
		DICOMImageStream stream = read(dicom(DICOMImageStream.JPEG2000_LOSSLESS, 33, 17, 2, 16, 16, 0, 1, null, null,
				null, fragments));
		assertEquals(FileInfo.JPEG2000, stream.getFileInfo().pixelDataCompression);
		for (int f = 0; f < 2; f++) {
			assertArrayEquals(pattern(33, 17, f, 16), modalityValues((BufferedImage) stream.getImages()[f], stream.getFileInfo()));
		}

		BufferedImage rgb = new BufferedImage(33, 17, BufferedImage.TYPE_3BYTE_BGR);
		// Width 99 is 33 pixels times 3 samples, so each row holds interleaved samples in the
		// raster's band order.
		int[] samples = pattern(99, 17, 0, 8);
		rgb.getRaster().setPixels(0, 0, 33, 17, samples);
		File jp2 = File.createTempFile("test", ".jp2");
		Files.write(jp2.toPath(), encodeJPEG2000(rgb, false));
		BufferedImage decoded = (BufferedImage) new JPEG2000ImageStream().createImage(jp2.toURI().toURL().toString());
		jp2.delete();
		assertEquals(33, decoded.getWidth());
		assertEquals(17, decoded.getHeight());
		assertArrayEquals(samples, decoded.getRaster().getPixels(0, 0, 33, 17, (int[]) null));
	}

	/** a signed 16-bit CT slice (-1000..1000) in JPEG 2000, which ImageIO decodes to a signed image */
	@Test
	public void decodesSigned16BitJPEG2000() throws Exception {
		// A gray model over a TYPE_SHORT raster keeps negative samples as stored, so the encoded
		// stream is signed.
		ComponentColorModel signedGray = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY), false, false,
				ComponentColorModel.OPAQUE, DataBuffer.TYPE_SHORT);
		BufferedImage bi = new BufferedImage(signedGray, signedGray.createCompatibleWritableRaster(33, 17), false, null);
		int[] values = pattern(33, 17, 0, 16);
		for (int i = 0; i < values.length; i++) {
			// value % 2001 lies in 0..2000, so subtracting 1000 gives -1000..1000.
			values[i] = values[i] % 2001 - 1000;
		}
		bi.getRaster().setPixels(0, 0, 33, 17, values);
		DICOMImageStream stream = read(dicom(DICOMImageStream.JPEG2000_LOSSLESS, 33, 17, 1, 16, 16, 1, 1,
				new String[] {"40", "400", "0", "1"}, null, null, new byte[][] {new byte[0], encodeJPEG2000(bi, true)}));
		assertArrayEquals(values, modalityValues((BufferedImage) stream.getImage(), stream.getFileInfo()));
	}

	/** JPEG baseline (1.2.840.10008.1.2.4.50) frames, 8-bit grey and RGB, decode as the JDK decodes the JPEG */
	@Test
	public void decodesJPEGBaselineGreyAndRGB() throws Exception {
		// spp takes 1, then 3: grey, then RGB.
		for (int spp = 1; spp <= 3; spp += 2) {
			BufferedImage bi = new BufferedImage(33, 17, spp == 1 ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_3BYTE_BGR);
			bi.getRaster().setPixels(0, 0, 33, 17, pattern(33 * spp, 17, 0, 8));
			ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			// The expected pixels come from ImageIO decoding the same JPEG, so lossy error cancels
			// and the DICOM decoder must match the JDK's output sample for sample.
			ImageIO.write(bi, "jpeg", jpeg);
			int[] expected = ImageIO.read(new java.io.ByteArrayInputStream(jpeg.toByteArray())).getRaster()
					.getPixels(0, 0, 33, 17, (int[]) null);
			DICOMImageStream stream = read(dicom("1.2.840.10008.1.2.4.50", 33, 17, 1, 8, 8, 0, spp, null, null, null,
					new byte[][] {new byte[0], jpeg.toByteArray()}));
			assertArrayEquals(expected, ((BufferedImage) stream.getImage()).getRaster().getPixels(0, 0, 33, 17, (int[]) null));
		}
	}
}
