package loaders;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Hashtable;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tests of the loaders that build on their own: MER EDR images, PPM files,
 * DICOM RLE fragments and the JPEG quality sweep of MyImageWriter.
 */
public class LoadersTest {

	/**
	 * A fresh folder for each test; JUnit deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Grey values of a 2x3 image read from a MER EDR: 12-bit samples scaled to 0..255. */
	@Test
	public void edrImageHasScaledGreyValues() throws IOException {
		// The header starts at byte 672 = (113 - 1) * 6, the ^IMAGE_HEADER record with
		// RECORD_BYTES = 6. SOURCE_PRODUCT_ID is split by a backslash line continuation, which the
		// reader has to join.
		String label = "PDS_VERSION_ID = PDS3\r\n"
			+ "/* FILE DATA ELEMENTS */\r\n"
			+ "RECORD_TYPE = FIXED_LENGTH\r\n"
			+ "RECORD_BYTES = 6\r\n"
			+ "^IMAGE_HEADER = 113\r\n"
			+ "^IMAGE = 155\r\n"
			+ "SOURCE_PRODUCT_ID = \"1P12\\\r\n8287467\"\r\n"
			+ "GROUP = INSTRUMENT_STATE_PARMS\r\n"
			+ "  EXPOSURE_DURATION = 250.0 <MS>\r\n"
			+ "  FILTER_NAME = \"EMPTY\"\r\n"
			+ "END_GROUP = INSTRUMENT_STATE_PARMS\r\n"
			+ "OBJECT = IMAGE_HEADER\r\n"
			+ "  HEADER_TYPE = VICAR2\r\n"
			+ "  BYTES = 128\r\n"
			+ "END_OBJECT = IMAGE_HEADER\r\n"
			+ "OBJECT = IMAGE\r\n"
			+ "  LINES = 2\r\n"
			+ "  LINE_SAMPLES = 3\r\n"
			+ "  SAMPLE_TYPE = MSB_UNSIGNED_INTEGER\r\n"
			+ "  SAMPLE_BITS = 16\r\n"
			+ "  SAMPLE_BIT_MASK = 2#0000111111111111#\r\n"
			+ "END_OBJECT = IMAGE\r\n"
			+ "END\r\n";
		// LBLSIZE=128 agrees with BYTES = 128 of IMAGE_HEADER, and the samples follow right after
		// these 128 bytes.
		String vicar = "LBLSIZE=128             FORMAT='HALF'  TYPE='IMAGE'  NL=2  NS=3";
		ByteArrayOutputStream edr = new ByteArrayOutputStream();
		edr.write(pad(label, 672));
		edr.write(pad(vicar, 128));
		// Samples span the 12-bit range 0..4095 of SAMPLE_BIT_MASK and are written high byte
		// first, as MSB_UNSIGNED_INTEGER asks.
		int[] samples = {0, 100, 1000, 2048, 3000, 4095};
		for (int s : samples) {
			edr.write(s >> 8);
			edr.write(s & 0xFF);
		}

		EDRImageStream imgStream = new EDRImageStream();
		imgStream.readStream(new ByteArrayInputStream(edr.toByteArray()));
		BufferedImage image = (BufferedImage) imgStream.getImage();

		assertEquals(3, image.getWidth());
		assertEquals(2, image.getHeight());
		// Each grey is sample * 255 / 4095 rounded down: 2048 gives 127.5, so 127, and 3000 gives
		// 186.8, so 186.
		int[] expected = {0, 6, 62, 127, 186, 255};
		for (int i = 0; i < expected.length; i++) {
			int grey = expected[i];
			// Pixels are row-major with width 3. Alpha is masked off, and the grey repeats in red,
			// green and blue.
			assertEquals("pixel " + i, (grey << 16) | (grey << 8) | grey, image.getRGB(i % 3, i / 3) & 0xFFFFFF);
		}
		// Keys and values come back lower-cased, with the continuation and the spaces inside a
		// value removed.
		assertEquals("\"1p128287467\"", imgStream.getHeaderTags().get("source_product_id"));
		assertEquals("250.0<ms>", imgStream.getGroup("instrument_state_parms").get("exposure_duration"));
		assertEquals("128", imgStream.getObject("image_header").get("bytes"));
	}

	/** A label cut inside an object ends the read; the values read before keep their '#' signs. */
	@Test(timeout = 20000)
	public void edrLabelCutShortEndsTheRead() {
		// The label stops inside the IMAGE object, with no END line and no data after it.
		String label = "PDS_VERSION_ID = PDS3\r\n"
			+ "OBJECT = IMAGE_HEADER\r\n"
			+ "  BYTES = 128\r\n"
			+ "  SAMPLE_BIT_MASK = 2#0000111111111111#\r\n"
			+ "END_OBJECT = IMAGE_HEADER\r\n"
			+ "OBJECT = IMAGE\r\n"
			+ "  LINES";
		EDRImageStream imgStream = new EDRImageStream();
		// The timeout fails the test if the reader keeps waiting at the end of the stream.
		try {
			imgStream.readStream(new ByteArrayInputStream(label.getBytes(StandardCharsets.ISO_8859_1)));
		} catch (RuntimeException e) {
			// a label without an image object gives no image
		}
		assertEquals("2#0000111111111111#", imgStream.getObject("image_header").get("sample_bit_mask"));
	}

	/** A matrix row continued with '...' on the next line stays one row. */
	@Test
	public void matrixRowContinuedWithEllipsis() throws Exception {
		MatrixStream stream = new MatrixStream();
		// '...' joins the next line to the row, and ';' starts the second row.
		stream.matlabCompatibleRead(new ByteArrayInputStream("kc = [ 1 2 ...\n 3 4 ; 5 6 7 8 ];\n".getBytes(StandardCharsets.US_ASCII)));
		math.Matrix kc = (math.Matrix) stream.getAllDataObjects()[0];
		assertEquals(2, kc.rows);
		assertArrayEquals(new double[] {1, 2, 3, 4}, kc.data[0], 0);
		assertArrayEquals(new double[] {5, 6, 7, 8}, kc.data[1], 0);
	}

	/** A P6 file with a comment line gives the colours written. */
	@Test
	public void ppmP6HasItsColours() throws IOException {
		ByteArrayOutputStream ppm = new ByteArrayOutputStream();
		// Header: magic, a '#' comment line to skip, width and height 2 2, maximum 255. Then comes
		// one byte per channel in red, green, blue order.
		ppm.write("P6\n# written by the test\n2 2\n255\n".getBytes(StandardCharsets.US_ASCII));
		int[] rgb = {0xFF0000, 0x00FF00, 0x0000FF, 0x80C040};
		for (int c : rgb) {
			ppm.write(c >> 16);
			ppm.write((c >> 8) & 0xFF);
			ppm.write(c & 0xFF);
		}
		// readPPM takes a path, so the bytes go to a file first.
		File file = folder.newFile("colours.ppm");
		FileOutputStream out = new FileOutputStream(file);
		out.write(ppm.toByteArray());
		out.close();

		PPMImageStream imgStream = new PPMImageStream();
		imgStream.readPPM(file.getPath());
		BufferedImage image = (BufferedImage) imgStream.getImage();

		assertEquals(3, imgStream.components);
		for (int i = 0; i < rgb.length; i++)
			assertEquals("pixel " + i, rgb[i], image.getRGB(i % 2, i / 2) & 0xFFFFFF);
	}

	/** A stream that is no PBM, PGM or PPM file gives no image. */
	@Test
	public void ppmRejectsOtherFiles() {
		PPMImageStream imgStream = new PPMImageStream();
		// GIF89a is none of the P1..P6 magics.
		imgStream.readStream(new ByteArrayInputStream("GIF89a\n".getBytes(StandardCharsets.US_ASCII)));
		assertNull(imgStream.getImage());
	}

	/** An 8-bit DICOM RLE fragment: replicate runs, literal runs and the -128 no-op. */
	@Test
	public void rleDecodesEightBitGrey() throws IOException {
		// A control byte n of 0..127 copies the next n + 1 bytes, -1..-127 repeats the next byte 1
		// - n times, and -128 does nothing. The runs give 4 + 4 + 2 + 2 = 12 bytes, the 4 x 3
		// pixels.
		byte[] segment = {
			-3, 10,               // replicate: 10 four times
			-128,                 // no operation
			3, 1, 2, (byte) 200, 4, // literal: four bytes
			-1, (byte) 250,       // replicate: 250 twice
			1, 7, (byte) 128,     // literal: two bytes
			0 };                  // pad to an even length
		ByteArrayOutputStream fragment = new ByteArrayOutputStream();
		// One segment, starting at byte 64 right behind the header, as 8-bit grey needs.
		fragment.write(rleHeader(1, 64));
		fragment.write(segment);
		FileInfo fileInfo = new FileInfo();
		fileInfo.fileType = FileInfo.GRAY8;
		fileInfo.width = 4;
		fileInfo.height = 3;

		RLEImageDecoder decoder = RLECodec.createRLEDecoder(4, 3, 8, 1, new ByteArrayInputStream(fragment.toByteArray()));
		BufferedImage image = decoder.decodeAsBufferedImage(fileInfo);

		int[] pixels = image.getRaster().getPixels(0, 0, 4, 3, (int[]) null);
		assertArrayEquals(new int[] {10, 10, 10, 10, 1, 2, 200, 4, 250, 250, 7, 128}, pixels);
	}

	/** A fragment cut inside its 64-byte header is an IOException. */
	@Test
	public void rleTruncatedHeaderFails() {
		// Only 30 of the 64 header bytes, so the segment offsets can't all be read.
		byte[] header = Arrays.copyOf(rleHeader(1, 64), 30);
		FileInfo fileInfo = new FileInfo();
		fileInfo.fileType = FileInfo.GRAY8;
		fileInfo.width = 2;
		fileInfo.height = 2;
		try {
			RLECodec.createRLEDecoder(2, 2, 8, 1, new ByteArrayInputStream(header)).decodeAsBufferedImage(fileInfo);
			fail("no IOException");
		} catch (IOException e) {
			assertEquals("unexpected EOF", e.getMessage());
		}
	}

	/** MyImageWriter run in a folder holding x.png writes one readable JPEG per quality. */
	@Test
	public void imageWriterWritesOneJpegPerQuality() throws Exception {
		File dir = folder.newFolder("sweep");
		BufferedImage input = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 48; y++)
			for (int x = 0; x < 64; x++)
				input.setRGB(x, y, (x * 4 << 16) | ((x * y * 37) & 0xFF) << 8 | (y * 5));
		ImageIO.write(input, "png", new File(dir, "x.png"));

		// The child JVM gets the same class directory. Its working directory is the folder, so it
		// finds x.png by its bare name; the test's own working directory can't be changed.
		String classes = new File(MyImageWriter.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// Headless, so no display is needed. Output goes to a file, so the child never blocks on a
		// full pipe.
		Process process = new ProcessBuilder(java, "-Djava.awt.headless=true", "-cp", classes, "loaders.MyImageWriter", "x.png")
			.directory(dir).redirectErrorStream(true).redirectOutput(new File(folder.getRoot(), "out.txt")).start();
		assertEquals(0, process.waitFor());

		ImageWriter writer = ImageIO.getImageWritersByFormatName("JPG").next();
		ImageWriteParam iwp = writer.getDefaultWriteParam();
		iwp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		// One JPEG is expected per quality value the JPEG writer offers, named index +
		// "x.png.jpg".
		int n = iwp.getCompressionQualityValues().length;
		assertTrue(n > 1);
		// The JPEGs plus x.png itself.
		assertEquals(n + 1, dir.list().length);
		// Since this starts at 0, the first file only needs to be non-empty.
		long lastLength = 0;
		for (int i = 0; i < n; i++) {
			File jpeg = new File(dir, i + "x.png.jpg");
			BufferedImage image = ImageIO.read(jpeg);
			assertNotNull(jpeg.getName(), image);
			assertEquals(64, image.getWidth());
			assertEquals(48, image.getHeight());
			// the qualities rise, so do the file sizes
			assertTrue(jpeg.getName(), jpeg.length() > lastLength);
			lastLength = jpeg.length();
		}
	}

	/**
	 * Pads with spaces up to length. text must not be longer: copyOf would cut it, but fill would
	 * then get a start past its end and throw.
	 */
	static byte[] pad(String text, int length) {
		byte[] bytes = Arrays.copyOf(text.getBytes(StandardCharsets.ISO_8859_1), length);
		Arrays.fill(bytes, text.length(), length, (byte) ' ');
		return bytes;
	}

	/** DICOM RLE header: segment count and 15 segment offsets, little-endian. */
	static byte[] rleHeader(int numSegments, int firstOffset) {
		// Offsets that aren't set stay zero.
		byte[] header = new byte[64];
		int[] words = new int[16];
		words[0] = numSegments;
		words[1] = firstOffset;
		// Each 32-bit word is stored least significant byte first.
		for (int w = 0; w < 16; w++)
			for (int b = 0; b < 4; b++)
				header[w * 4 + b] = (byte) (words[w] >> (8 * b));
		return header;
	}
}
