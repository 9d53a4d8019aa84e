package loaders;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * This class implements the API as defined in loaders.ImageStream to read a DICOM
 * Part 10 file (128 byte preamble and "DICM", meta information group, then the data
 * set in explicit or implicit VR little endian). The pixel data may be native or
 * encapsulated as RLE Lossless, JPEG Lossless, JPEG 2000 or JPEG baseline. Every frame becomes an image:
 * 8-bit gray as TYPE_BYTE_GRAY, colour as TYPE_3BYTE_BGR, and 16-bit gray as
 * TYPE_USHORT_GRAY holding the modality values (stored value * rescale slope + rescale
 * intercept) stretched from [ImageMinIntensityValues, ImageMaxIntensityValues] onto
 * 0..65535, which is the form ImageProcessor.contrastImageWLWW and BoneSegmentation read.
 */
public class DICOMImageStream implements ImageStream {

	static final String IMPLICIT_VR_LITTLE_ENDIAN = "1.2.840.10008.1.2";
	static final String EXPLICIT_VR_LITTLE_ENDIAN = "1.2.840.10008.1.2.1";
	static final String RLE_LOSSLESS = "1.2.840.10008.1.2.5";
	static final String JPEG_LOSSLESS = "1.2.840.10008.1.2.4.57";
	static final String JPEG_LOSSLESS_SV1 = "1.2.840.10008.1.2.4.70";
	static final String JPEG2000_LOSSLESS = "1.2.840.10008.1.2.4.90";
	static final String JPEG2000 = "1.2.840.10008.1.2.4.91";

	/**
	 * Tag as group in the high 16 bits and element in the low 16, as readElement builds it.
	 */
	static final int PIXEL_DATA = 0x7FE00010;
	/**
	 * A long, because getInt returns the 32 bits unsigned; this value marks an undefined length.
	 */
	static final long UNDEFINED_LENGTH = 0xFFFFFFFFL;

	FileInfo fileInfo = null;
	Image[] images = null;

	byte[] data;
	int pos;
	boolean explicitVR;
	int depth; // nesting level of sequences; only the top level data set is read
	int bitsStored, pixelRepresentation, planarConfiguration;
	byte[] pixelData = null; // native pixel data
	ArrayList fragments = null; // encapsulated pixel data items, the first is the offset table

	public Image getImage() {
		if (images == null || images.length == 0) {
			return null;
		}
		return images[0];
	}

	/** @return one image per frame, or null if the file could not be read */
	public Image[] getImages() {
		return images;
	}

	/** @return the description of the pixel data shared by all frames */
	public FileInfo getFileInfo() {
		return fileInfo;
	}

	/**
	 * Reads a DICOM file from an InputStream
	 */
	public void readStream(InputStream is) {
		try {
			ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
			byte[] chunk = new byte[8192];
			int count;
			while ((count = is.read(chunk)) != -1) {
				byteBuffer.write(chunk, 0, count);
			}
			createImage(byteBuffer.toByteArray());
		} catch (IOException e) {
			images = null;
			e.printStackTrace();
		}
	}

	public Image createImage(String urlString) {
		try {
			InputStream is = new URL(urlString).openStream();
			readStream(is);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return getImage();
	}

	public Image createImage(byte[] imageBytes) {
		// Cleared first, so a file that fails leaves null and not the frames of the previous file.
		images = null;
		try {
			parse(imageBytes);
			images = makeImages();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The input and pixel buffers are released whether or not decoding worked.
		data = null;
		pixelData = null;
		fragments = null;
		return getImage();
	}

	void parse(byte[] bytes) throws IOException {
		data = bytes;
		// A 128-byte preamble followed by "DICM" at bytes 128 to 131; shorter input fails.
		if (bytes.length < 132 || bytes[128] != 'D' || bytes[129] != 'I' || bytes[130] != 'C' || bytes[131] != 'M') {
			throw new IOException("not a DICOM Part 10 file: \"DICM\" missing after the preamble");
		}
		fileInfo = new FileInfo();
		fileInfo.fileFormat = FileInfo.DICOM;
		// Fields are reset for each parse, as this object may read several files; slope 1 leaves
		// values unscaled when the file has no rescale.
		fileInfo.intelByteOrder = true;
		fileInfo.nImages = 1;
		fileInfo.samplesPerPixel = 1;
		fileInfo.rescaleSlope = 1.0;
		fileInfo.transfer_syntax_uid = IMPLICIT_VR_LITTLE_ENDIAN;
		bitsStored = 0;
		pixelRepresentation = 0;
		planarConfiguration = 0;
		depth = 0;
		pos = 132;

		// the meta information group is always explicit VR little endian
		explicitVR = true;
		// The meta information group ends at the first element outside group 0x0002.
		while (pos + 8 <= data.length && getShort(pos) == 0x0002) {
			readElement();
		}
		String ts = fileInfo.transfer_syntax_uid;
		explicitVR = !ts.equals(IMPLICIT_VR_LITTLE_ENDIAN);
		if (ts.equals(IMPLICIT_VR_LITTLE_ENDIAN) || ts.equals(EXPLICIT_VR_LITTLE_ENDIAN)) {
			fileInfo.pixelDataCompression = FileInfo.UNCOMPRESSED;
		} else if (ts.equals(RLE_LOSSLESS)) {
			fileInfo.pixelDataCompression = FileInfo.RUN_LENGTH_ENCODED;
		} else if (ts.equals(JPEG_LOSSLESS) || ts.equals(JPEG_LOSSLESS_SV1)) {
			fileInfo.pixelDataCompression = FileInfo.JPEG_LOSSLESS;
		} else if (ts.equals(JPEG2000_LOSSLESS) || ts.equals(JPEG2000)) {
			fileInfo.pixelDataCompression = FileInfo.JPEG2000;
		} else if (ts.startsWith("1.2.840.10008.1.2.4.")) {
			fileInfo.pixelDataCompression = FileInfo.JPEG_LOSSY;
		} else {
			throw new IOException("unsupported transfer syntax " + ts);
		}

		// Reading stops after the pixel data; elements that follow it are not read.
		while (pos + 8 <= data.length && pixelData == null && fragments == null) {
			readElement();
		}
		if (pixelData == null && fragments == null) {
			throw new IOException("no pixel data");
		}
		if (bitsStored == 0) {
			bitsStored = fileInfo.bitsAllocated;
		}
		fileInfo.nComponents = fileInfo.samplesPerPixel;
		// One 16-bit sample gives 2 bytes per pixel; three 8-bit samples give 3.
		fileInfo.bytesPerPixel = fileInfo.samplesPerPixel * fileInfo.bitsAllocated / 8;
		if (fileInfo.samplesPerPixel == 3) {
			fileInfo.fileType = planarConfiguration == 1 ? FileInfo.RGB_PLANAR : FileInfo.RGB;
		} else if (fileInfo.bitsAllocated == 8) {
			fileInfo.fileType = FileInfo.GRAY8;
		} else {
			fileInfo.fileType = pixelRepresentation == 1 ? FileInfo.GRAY16_SIGNED : FileInfo.GRAY16_UNSIGNED;
		}
	}

	int getShort(int p) {
		// Little endian: bytes 0x10, 0x00 read as 0x0010.
		return (data[p] & 0xFF) | ((data[p + 1] & 0xFF) << 8);
	}

	long getInt(int p) {
		// The upper half is shifted as a long, so FF FF FF FF reads as 0xFFFFFFFFL and not as -1.
		return (getShort(p) | ((long) getShort(p + 2) << 16));
	}

	String getString(int length) {
		String s = new String(data, pos, length, StandardCharsets.ISO_8859_1);
		// Values may be padded with NUL or space; both are trimmed.
		return s.replace('\0', ' ').trim();
	}

	/** @return the first value of a decimal string such as "40\400" */
	double getDecimal(int length) {
		String s = getString(length);
		int backslash = s.indexOf('\\');
		if (backslash != -1) {
			s = s.substring(0, backslash);
		}
		return Double.parseDouble(s.trim());
	}

	/** reads one data element and keeps the values that describe the pixel data */
	void readElement() throws IOException {
		int group = getShort(pos);
		int tag = (group << 16) | getShort(pos + 2);
		pos += 4;
		long length;
		// Item and delimitation tags (group 0xFFFE) have no VR and a 4-byte length even in
		// explicit VR.
		if ((explicitVR || group == 0x0002) && group != 0xFFFE) {
			String vr = new String(data, pos, 2, StandardCharsets.ISO_8859_1);
			pos += 2;
			// These VRs have 2 reserved bytes after the VR, then a 4-byte length; the others have
			// a 2-byte length.
			if ("OB OW OF SQ UT UN OD OL OV SV UV UC UR".indexOf(vr) != -1) {
				length = getInt(pos + 2);
				pos += 6;
			} else {
				length = getShort(pos);
				pos += 2;
			}
		} else {
			length = getInt(pos);
			pos += 4;
		}
		// Undefined length at the top level of pixel data means encapsulated fragments; anything
		// else is a sequence to skip.
		if (length == UNDEFINED_LENGTH) {
			if (tag == PIXEL_DATA && depth == 0) {
				readFragments();
			} else {
				skipSequence();
			}
			return;
		}
		if (pos + length > data.length) {
			throw new IOException("element (" + Integer.toHexString(tag) + ") runs past the end of the file");
		}
		int len = (int) length;
		// Elements inside sequence items are skipped, so nested data sets cannot overwrite the
		// values of the top level.
		if (depth == 0) {
			switch (tag) {
			case 0x00020010: fileInfo.transfer_syntax_uid = getString(len); break;
			case 0x00280002: fileInfo.samplesPerPixel = getShort(pos); break;
			case 0x00280006: planarConfiguration = getShort(pos); break;
			case 0x00280008: fileInfo.nImages = Integer.parseInt(getString(len)); break;
			case 0x00280010: fileInfo.height = getShort(pos); break;
			case 0x00280011: fileInfo.width = getShort(pos); break;
			case 0x00280100: fileInfo.bitsAllocated = getShort(pos); break;
			case 0x00280101: bitsStored = getShort(pos); break;
			case 0x00280103: pixelRepresentation = getShort(pos); break;
			// Empty values leave the defaults set in parse.
			case 0x00281050: if (len > 0) fileInfo.windowCenter = getDecimal(len); break;
			case 0x00281051: if (len > 0) fileInfo.windowWidth = getDecimal(len); break;
			case 0x00281052: if (len > 0) fileInfo.rescaleIntercept = getDecimal(len); break;
			case 0x00281053: if (len > 0) fileInfo.rescaleSlope = getDecimal(len); break;
			case PIXEL_DATA:
				fileInfo.offset = pos;
				pixelData = new byte[len];
				System.arraycopy(data, pos, pixelData, 0, len);
				break;
			}
		}
		// A sequence of defined length is skipped here as plain bytes.
		pos += len;
	}

	/** skips the items of a sequence of undefined length up to its delimitation item */
	void skipSequence() throws IOException {
		// Raising depth makes readElement ignore the values of the elements inside the items.
		depth++;
		while (pos + 8 <= data.length) {
			int group = getShort(pos);
			int element = getShort(pos + 2);
			long length = getInt(pos + 4);
			if (group == 0xFFFE && element == 0xE0DD) {
				pos += 8;
				break;
			}
			if (group == 0xFFFE && element == 0xE000) {
				pos += 8;
				if (length != UNDEFINED_LENGTH) {
					pos += (int) length;
				} else {
					// an item of undefined length: its elements up to the item delimitation
					while (pos + 8 <= data.length && !(getShort(pos) == 0xFFFE && getShort(pos + 2) == 0xE00D)) {
						readElement();
					}
					// Steps over the 8 bytes of the item delimitation.
					pos += 8;
				}
			} else {
				throw new IOException("bad sequence item (" + Integer.toHexString(group) + "," + Integer.toHexString(element) + ")");
			}
		}
		depth--;
	}

	/** reads the items of encapsulated pixel data: the basic offset table, then the fragments */
	void readFragments() throws IOException {
		fileInfo.offset = pos;
		fragments = new ArrayList();
		while (pos + 8 <= data.length) {
			int group = getShort(pos);
			int element = getShort(pos + 2);
			// Lengths of 2^31 or more become negative here and are rejected below.
			int length = (int) getInt(pos + 4);
			pos += 8;
			if (group == 0xFFFE && element == 0xE0DD) {
				break;
			}
			if (group != 0xFFFE || element != 0xE000 || length < 0 || pos + length > data.length) {
				throw new IOException("bad pixel data item");
			}
			byte[] item = new byte[length];
			System.arraycopy(data, pos, item, 0, length);
			// The first item is the basic offset table, which may be empty.
			fragments.add(item);
			pos += length;
		}
	}

	/**
	 * Joins the fragments of each frame: by the basic offset table when it has one
	 * entry per frame, else one fragment per frame, else all fragments as one frame.
	 */
	byte[][] getFrameStreams(int numFrames) throws IOException {
		byte[] offsetTable = (byte[]) fragments.get(0);
		int numFragments = fragments.size() - 1;
		int[] firstFragment = new int[numFrames + 1];
		// Sentinel: the last frame ends after the last fragment.
		firstFragment[numFrames] = numFragments;
		// Table entries are byte offsets of each frame's first item, counting the 8-byte item
		// headers: fragments of 100 and 50 bytes with offsets 0 and 108 give frame 0 fragment 0
		// and frame 1 fragment 1.
		if (numFrames > 1 && offsetTable.length == 4 * numFrames) {
			int frame = 0;
			long fragmentOffset = 0;
			for (int f = 0; f < numFragments; f++) {
				while (frame < numFrames && getInt(offsetTable, 4 * frame) <= fragmentOffset) {
					firstFragment[frame++] = f;
				}
				fragmentOffset += 8 + ((byte[]) fragments.get(f + 1)).length;
			}
		} else if (numFragments == numFrames) {
			for (int frame = 0; frame < numFrames; frame++) {
				firstFragment[frame] = frame;
			}
		} else if (numFrames != 1) {
			throw new IOException(numFragments + " fragments do not split into " + numFrames + " frames");
		}
		byte[][] streams = new byte[numFrames][];
		for (int frame = 0; frame < numFrames; frame++) {
			ByteArrayOutputStream frameBytes = new ByteArrayOutputStream();
			for (int f = firstFragment[frame]; f < firstFragment[frame + 1]; f++) {
				byte[] fragment = (byte[]) fragments.get(f + 1);
				frameBytes.write(fragment, 0, fragment.length);
			}
			streams[frame] = frameBytes.toByteArray();
		}
		return streams;
	}

	static long getInt(byte[] b, int p) {
		return (b[p] & 0xFF) | ((b[p + 1] & 0xFF) << 8) | ((b[p + 2] & 0xFF) << 16) | ((long) (b[p + 3] & 0xFF) << 24);
	}

	/** @return the stored values of one frame, the samples of a pixel next to each other */
	int[] getFrameSamples(int frame, byte[] frameStream) throws IOException {
		FileInfo fi = fileInfo;
		int numSamples = fi.width * fi.height * fi.samplesPerPixel;
		int[] samples = null;
		switch (fi.pixelDataCompression) {
		case FileInfo.UNCOMPRESSED:
			int bytesPerSample = fi.bitsAllocated / 8;
			// Native frames are read from pixelData: a 512x512 16-bit gray frame 2 starts at
			// 2*262144*2 = 1048576 bytes.
			int start = frame * numSamples * bytesPerSample;
			if (start + numSamples * bytesPerSample > pixelData.length) {
				throw new IOException("pixel data too short for frame " + frame);
			}
			samples = new int[numSamples];
			for (int i = 0; i < numSamples; i++) {
				int p = start + i * bytesPerSample;
				// Raw unsigned stored values; bits outside bitsStored and the sign are handled in
				// makeImages.
				samples[i] = bytesPerSample == 1 ? pixelData[p] & 0xFF : (pixelData[p] & 0xFF) | ((pixelData[p + 1] & 0xFF) << 8);
			}
			if (fi.samplesPerPixel == 3 && planarConfiguration == 1) {
				// colour planes R..., G..., B... to interleaved RGB
				int[] interleaved = new int[numSamples];
				int planeSize = fi.width * fi.height;
				for (int i = 0; i < planeSize; i++) {
					for (int c = 0; c < 3; c++) {
						// A 2x1 image stored as R0 R1 G0 G1 B0 B1 becomes R0 G0 B0 R1 G1 B1.
						interleaved[3 * i + c] = samples[c * planeSize + i];
					}
				}
				samples = interleaved;
			}
			return samples;
		case FileInfo.RUN_LENGTH_ENCODED:
			RLEImageDecoder rleDecoder = RLECodec.createRLEDecoder(fi.width, fi.height, fi.bitsAllocated,
					fi.samplesPerPixel, new ByteArrayInputStream(frameStream));
			Raster raster = rleDecoder.decodeAsRaster(fi);
			return raster.getPixels(0, 0, fi.width, fi.height, (int[]) null);
		case FileInfo.JPEG_LOSSLESS:
			samples = JPEGLosslessCodec.createJPEGLosslessImageDecoder(new ByteArrayInputStream(frameStream)).decode();
			break;
		case FileInfo.JPEG2000:
		case FileInfo.JPEG_LOSSY: // baseline 8-bit, decoded by ImageIO as the JPEG 2000 frames are
			Image image = new JPEG2000ImageStream().createImage(frameStream);
			if (!(image instanceof BufferedImage)) {
				throw new IOException("frame " + frame + " could not be decoded");
			}
			BufferedImage bi = (BufferedImage) image;
			// Decoded frames must match Rows and Columns, since the samples are written into an
			// image of that size.
			if (bi.getWidth() != fi.width || bi.getHeight() != fi.height) {
				throw new IOException("frame size does not match rows and columns");
			}
			samples = bi.getRaster().getPixels(0, 0, fi.width, fi.height, (int[]) null);
			break;
		default:
			throw new IOException("compressed pixel data of transfer syntax " + fi.transfer_syntax_uid + " is not supported");
		}
		if (samples.length != numSamples) {
			throw new IOException("frame " + frame + " decodes to " + samples.length + " samples, expected " + numSamples);
		}
		return samples;
	}

	/** decodes every frame and makes its image; sets the modality value range in FileInfo */
	Image[] makeImages() throws IOException {
		FileInfo fi = fileInfo;
		// Only 8- or 16-bit gray and 8-bit three-sample colour are supported.
		if (fi.bitsAllocated != 8 && fi.bitsAllocated != 16 || fi.samplesPerPixel != 1 && fi.samplesPerPixel != 3
				|| fi.samplesPerPixel == 3 && fi.bitsAllocated != 8) {
			throw new IOException("unsupported pixel format: " + fi.samplesPerPixel + " samples of "
					+ fi.bitsAllocated + " bits");
		}
		// A frame count of 0 is read as one frame.
		int numFrames = Math.max(fi.nImages, 1);
		// Native data has no per-frame streams; getFrameSamples reads pixelData for it.
		byte[][] frameStreams = fragments != null ? getFrameStreams(numFrames) : new byte[numFrames][];
		int[][] values = new int[numFrames][];
		// bitsStored 12 gives mask 0xFFF and sign bit 0x800; with pixelRepresentation 1 the stored
		// value 0xFFF becomes 4095 - 4096 = -1.
		int mask = (1 << bitsStored) - 1;
		int signBit = 1 << (bitsStored - 1);
		double min = Double.MAX_VALUE;
		double max = -Double.MAX_VALUE;
		for (int frame = 0; frame < numFrames; frame++) {
			int[] samples = getFrameSamples(frame, frameStreams[frame]);
			for (int i = 0; i < samples.length; i++) {
				int v = samples[i] & mask;
				if (pixelRepresentation == 1 && (v & signBit) != 0) {
					v -= 1 << bitsStored;
				}
				samples[i] = v;
				// The range covers all frames, so every frame is scaled alike.
				double modalityValue = v * fi.rescaleSlope + fi.rescaleIntercept;
				min = Math.min(min, modalityValue);
				max = Math.max(max, modalityValue);
			}
			values[frame] = samples;
		}
		// Floor and ceil give integer bounds that enclose every modality value.
		fi.ImageMinIntensityValues = (int) Math.floor(min);
		fi.ImageMaxIntensityValues = (int) Math.ceil(max);

		Image[] frameImages = new Image[numFrames];
		for (int frame = 0; frame < numFrames; frame++) {
			int[] samples = values[frame];
			BufferedImage bi;
			if (fi.samplesPerPixel == 3) {
				bi = new BufferedImage(fi.width, fi.height, BufferedImage.TYPE_3BYTE_BGR);
			} else if (fi.bitsAllocated == 8) {
				bi = new BufferedImage(fi.width, fi.height, BufferedImage.TYPE_BYTE_GRAY);
			} else {
				bi = new BufferedImage(fi.width, fi.height, BufferedImage.TYPE_USHORT_GRAY);
				double range = fi.ImageMaxIntensityValues - fi.ImageMinIntensityValues;
				for (int i = 0; i < samples.length; i++) {
					double modalityValue = samples[i] * fi.rescaleSlope + fi.rescaleIntercept;
					// With min -1024 and max 3071 (range 4095), modality 0 maps to
					// round(1024*65535/4095) = 16388; a flat image (range 0) maps to 0.
					samples[i] = range > 0 ? (int) Math.round((modalityValue - fi.ImageMinIntensityValues) * 65535 / range) : 0;
				}
			}
			WritableRaster raster = bi.getRaster();
			// setPixels takes interleaved R, G, B in band order; BGR is only the byte layout of
			// TYPE_3BYTE_BGR.
			raster.setPixels(0, 0, fi.width, fi.height, samples);
			frameImages[frame] = bi;
		}
		return frameImages;
	}
}
