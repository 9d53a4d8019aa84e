/*
 * Decodes a run-length encoded pixel stream into a BufferedImage or a Raster. A caller builds the
 * decoder over an InputStream placed at a 64-byte header, then calls decodeAsBufferedImage or
 * decodeAsRaster. Each of these reads the header with readHeader, expands the segments with
 * decodeRLEStream, interleaves per-plane segments into per-pixel order, and passes the bytes to
 * makeBufferedImage or makeRaster. The header fields numRLESegments and rleSegments are the state
 * shared by readHeader and decodeRLEStream. The decoder's own width, height, bytesPerPixel and
 * numSamples set the decoded size, while FileInfo's width, height and fileType drive interleaving
 * and the sample layout.
 */
package loaders;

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
import java.io.IOException;
import java.io.InputStream;

/**
 * Holds one input stream and its header state; the stream is only read and skipped forward, never
 * rewound.
 */
class RLEImageDecoder {
  int width, height, bitsPerPixel;
  int numSamples, bytesPerPixel;
  boolean bitPacked;
  InputStream is;
  /**
   * Segment count from the header; with more than one segment, each segment holds one byte plane
   * of width*height bytes.
   */
  int numRLESegments;
  /**
   * Segment start offsets, counted from the start of the header, which is the same origin as the
   * inputBytes counter in decodeRLEStream.
   */
  int[] rleSegments = null;

  RLEImageDecoder(int width, int height, int bitsPerPixel, int numSamples,
      InputStream is) {
    this(width, height, bitsPerPixel, numSamples, is, false);
  }

  RLEImageDecoder(int width, int height, int bitsPerPixel, int numSamples,
      InputStream is, boolean bitPacked) {
    this.width = width;
    this.height = height;

    this.bitsPerPixel = bitsPerPixel;
    // Any depth above 8 bits takes two bytes per sample (12 bits gives 2), which doubles the size
    // decodeRLEStream decodes.
    if (bitsPerPixel > 8) {
      bytesPerPixel = 2;
    } else {
      bytesPerPixel = 1;
    }

    this.numSamples = numSamples;
    this.is = is;

    this.bitPacked = bitPacked;
  }

  BufferedImage decodeAsBufferedImage(FileInfo fileInfo) throws IOException {
    // Verbose output is fixed on, so every decode prints the segment table.
    boolean optVerbose = true;
    // readHeader must run before decodeRLEStream, because decodeRLEStream uses numRLESegments and
    // rleSegments to find each segment start.
    readHeader();
    if (optVerbose) {
      System.out.println("NumRLESegments = " + numRLESegments);
      for (int i = 0; i < numRLESegments; i++) {
        System.out.println("segment[" + i + "] length = " + rleSegments[i]
            + " bytes.");
      }
    }
    byte[] pixelData = decodeRLEStream();

    // With two segments this pairs a high and a low byte per pixel, the layout the 16-bit branch
    // expects; with three it builds triples. For a 2x2 image with 3 planes, output bytes 0,1,2
    // come from input bytes 0,4,8, and output byte 3 from input byte 1.
    if (numRLESegments > 1) {
      // interleave the separate R, G and B planes per pixel
      byte[] pixelDataInterleavedRGB = new byte[pixelData.length];
      int pos = 0;
      // Plane stride; this step relies on FileInfo's width and height matching the sizes the
      // decoder was built with.
      int imagesize = fileInfo.height * fileInfo.width;
      for (int r = 0; r < fileInfo.height; r++) {
        for (int c = 0; c < fileInfo.width; c++) {
          int offset = r * fileInfo.width + c;
          pixelDataInterleavedRGB[pos++] = pixelData[offset];
          pixelDataInterleavedRGB[pos++] = pixelData[offset + imagesize];
          if (numRLESegments > 2) {
            pixelDataInterleavedRGB[pos++] = pixelData[offset + (imagesize << 1)];
          }
        }
      }
      pixelData = pixelDataInterleavedRGB;
    }

    BufferedImage bi = makeBufferedImage(pixelData, fileInfo);
    return bi;
  }

  public Raster decodeAsRaster(FileInfo fileInfo) throws IOException {
    boolean optVerbose = true;
    // Same steps as decodeAsBufferedImage, but the result goes to makeRaster.
    readHeader();
    if (optVerbose) {
      System.out.println("NumRLESegments = " + numRLESegments);
      for (int i = 0; i < numRLESegments; i++) {
        System.out.println("segment[" + i + "] length = " + rleSegments[i]
            + " bytes.");
      }
    }
    byte[] pixelData = decodeRLEStream();

    if (numRLESegments > 1) {
      // interleave the separate R, G and B planes per pixel
      byte[] pixelDataInterleavedRGB = new byte[pixelData.length];
      int pos = 0;
      int imagesize = fileInfo.height * fileInfo.width;
      for (int r = 0; r < fileInfo.height; r++) {
        for (int c = 0; c < fileInfo.width; c++) {
          int offset = r * fileInfo.width + c;
          pixelDataInterleavedRGB[pos++] = pixelData[offset];
          pixelDataInterleavedRGB[pos++] = pixelData[offset + imagesize];
          if (numRLESegments > 2) {
            pixelDataInterleavedRGB[pos++] = pixelData[offset + (imagesize << 1)];
          }
        }
      }
      pixelData = pixelDataInterleavedRGB;
    }

    Raster raster = makeRaster(pixelData, fileInfo);
    return raster;
  }

  /**
   * The image type follows fi.fileType: 101 is 8-bit gray, 0 and 1 are 16-bit gray, 98 and 99 are
   * 24-bit color, and 100 is palette indexed. Any other value returns null.
   */
  public static BufferedImage makeBufferedImage(byte[] pixelByteData, FileInfo fi) {
    boolean optVerbose = true;
    short[] pixelShortData = null;

    BufferedImage bi = null;
    if (fi.fileType == 101) {
      if (optVerbose) {
        System.out.println("Generating 8-bit grayscale image.");
      }

      Point origin = new Point();

      // Every sample model here uses pixel stride numBands and scanline stride numBands*width,
      // matching the tightly packed bytes from decodeRLEStream.
      DataBufferByte dataBuffer = new DataBufferByte(pixelByteData,
          fi.width * fi.height, 0);
      int bandOffsets[] = new int[] {0};
      int numBands = 1;
      SampleModel sampleModel = new PixelInterleavedSampleModel(
          0, // <= type is TYPE_BYTE
          fi.width,
          fi.height,
          numBands,
          fi.width,
          bandOffsets);

      WritableRaster raster = Raster.createWritableRaster(sampleModel, dataBuffer,
          origin);

      bi = new BufferedImage(fi.width, fi.height,
          BufferedImage.TYPE_BYTE_GRAY);
      // setData copies the samples band by band into the image's own raster.
      bi.setData(raster);

    } else if (fi.fileType == 1
        || fi.fileType == 0) {
      if (optVerbose) {
        System.out.println("Generating 16-bit grayscale image.");
      }
      // byte pairs to 16-bit samples, most significant byte first as in the RLE segments
      pixelShortData = new short[pixelByteData.length >> 1];
      // Each byte pair becomes one sample, so the bytes 0x12,0x34 give 0x1234.
      for (int i = 0; i < pixelByteData.length; i += 2) {
        pixelShortData[i >> 1] = (short) (((pixelByteData[i] & 0xFF) << 8)
            | (pixelByteData[i + 1] & 0xFF));
      }

      int min = Integer.MAX_VALUE;
      int max = Integer.MIN_VALUE;
      // Signed data keeps the sign-extended short, while unsigned data is masked to 0..65535. The
      // stored short 0xFFFF therefore counts as -1 in the first case and 65535 in the second.
      int mask = fi.fileType == FileInfo.GRAY16_SIGNED ? -1 : 0xffff;
      for (int i = 0; i < fi.width * fi.height; i++) {
        if ((pixelShortData[i] & mask) < min) {
          min = pixelShortData[i] & mask;
        }
        if ((pixelShortData[i] & mask) > max) {
          max = pixelShortData[i] & mask;
        }
      }

      // The range is written back into the caller's FileInfo; makeRaster does no such scan.
      fi.ImageMaxIntensityValues = max;
      fi.ImageMinIntensityValues = min;
      if (optVerbose) {
        System.out.println("(Min,Max) pixel values = (" + min + "," + max + ")");
      }

      Point origin = new Point();
      DataBufferUShort dataBuffer = new DataBufferUShort(pixelShortData,
          fi.width * fi.height, 0);
      int bandOffsets[] = new int[] {0};
      int numBands = 1;
      SampleModel sampleModel = new PixelInterleavedSampleModel(
          DataBuffer.TYPE_USHORT,
          fi.width,
          fi.height,
          numBands,
          fi.width,
          bandOffsets);
      WritableRaster raster = Raster.createWritableRaster(sampleModel, dataBuffer,
          origin);
      bi = new BufferedImage(fi.width, fi.height,
          BufferedImage.TYPE_USHORT_GRAY);
      bi.setData(raster);
    } else if (fi.fileType == 98
        || fi.fileType == 99) {
      if (optVerbose) {
        System.out.println("Generating 24-bit color image.");
      }
      Point origin = new Point();
      int bufSize = fi.width * fi.height * 3;
      DataBufferByte dataBuffer = new DataBufferByte(pixelByteData,
          fi.width * fi.height * 3, 0);
      // Band offsets 0,1,2 with pixel stride 3 read each triple in order, and setData places the
      // first byte of each triple in band 0 of the image.
      int bandOffsets[] = new int[] {0, 1, 2};
      int numBands = 3;
      SampleModel sampleModel = new PixelInterleavedSampleModel(
          0, // <= type is TYPE_BYTE
          fi.width,
          fi.height,
          numBands,
          numBands * fi.width,
          bandOffsets);

      WritableRaster raster = Raster.createWritableRaster(sampleModel, dataBuffer,
          origin);

      bi = new BufferedImage(fi.width, fi.height,
          BufferedImage.TYPE_3BYTE_BGR);
      bi.setData(raster);
    } else if (fi.fileType == 100) {
      if (optVerbose) {
        System.out.println("Generating 8-bit color image.");
      }
      Point origin = new Point();
      int bufSize = fi.width * fi.height; // buffer is color mapped
      DataBufferByte dataBuffer = new DataBufferByte(pixelByteData,
          fi.width * fi.height * 3, 0);
      int bandOffsets[] = new int[] {0};
      SampleModel sampleModel = new PixelInterleavedSampleModel(
          0, // <= type is TYPE_BYTE
          fi.width,
          fi.height,
          1, /* Number of pixel stride elements */
          fi.width, /*
                     * Number of elements from a given pixel to the same pixel on the next scanline
                     */
          bandOffsets);
      WritableRaster raster = Raster.createWritableRaster(sampleModel, dataBuffer,
          origin);

      // The palette size comes from fi.reds, so fi.greens and fi.blues need at least that many
      // entries.
      IndexColorModel cm = new IndexColorModel(8, fi.reds.length, fi.reds,
          fi.greens, fi.blues);

      bi = new BufferedImage(fi.width, fi.height,
          BufferedImage.TYPE_BYTE_INDEXED, cm);

      bi.setData(raster);
    }
    return bi;
  }

  /**
   * Builds the same sample layouts as makeBufferedImage but returns the Raster itself, with no
   * range scan and no palette, so fileType 100 yields raw index bytes.
   */
  public static Raster makeRaster(byte[] pixelByteData, FileInfo fi) {
    boolean optVerbose = true;
    short[] pixelShortData = null;

    Raster raster = null;
    if (fi.fileType == 101) {
      if (optVerbose) {
        System.out.println("Generating 8-bit grayscale raster.");
      }

      Point origin = new Point();

      DataBufferByte dataBuffer = new DataBufferByte(pixelByteData,
          fi.width * fi.height, 0);
      int bandOffsets[] = new int[] {0};
      int numBands = 1;
      SampleModel sampleModel = new PixelInterleavedSampleModel(
          0, // <= type is TYPE_BYTE
          fi.width,
          fi.height,
          numBands,
          fi.width,
          bandOffsets);

      raster = Raster.createRaster(sampleModel, dataBuffer, origin);

    } else if (fi.fileType == 1
        || fi.fileType == 0) {
      if (optVerbose) {
        System.out.println("Generating 16-bit grayscale raster.");
      }
      // byte pairs to 16-bit samples, most significant byte first as in the RLE segments
      pixelShortData = new short[pixelByteData.length >> 1];
      for (int i = 0; i < pixelByteData.length; i += 2) {
        pixelShortData[i >> 1] = (short) (((pixelByteData[i] & 0xFF) << 8)
            | (pixelByteData[i + 1] & 0xFF));
      }

      Point origin = new Point();
      DataBufferUShort dataBuffer = new DataBufferUShort(pixelShortData,
          fi.width * fi.height, 0);
      int bandOffsets[] = new int[] {0};
      int numBands = 1;
      SampleModel sampleModel = new PixelInterleavedSampleModel(
          DataBuffer.TYPE_USHORT,
          fi.width,
          fi.height,
          numBands,
          fi.width,
          bandOffsets);
      raster = Raster.createRaster(sampleModel, dataBuffer, origin);
    } else if (fi.fileType == 98
        || fi.fileType == 99) {
      if (optVerbose) {
        System.out.println("Generating 24-bit color raster.");
      }
      Point origin = new Point();
      int bufSize = fi.width * fi.height * 3;
      DataBufferByte dataBuffer = new DataBufferByte(pixelByteData,
          fi.width * fi.height * 3, 0);
      int bandOffsets[] = new int[] {0, 1, 2};
      int numBands = 3;
      SampleModel sampleModel = new PixelInterleavedSampleModel(
          0, // <= type is TYPE_BYTE
          fi.width,
          fi.height,
          numBands,
          numBands * fi.width,
          bandOffsets);

      raster = Raster.createRaster(sampleModel, dataBuffer, origin);

    } else if (fi.fileType == 100) {
      if (optVerbose) {
        System.out.println("Generating 8-bit color raster.");
      }
      Point origin = new Point();
      int bufSize = fi.width * fi.height; // buffer is color mapped
      DataBufferByte dataBuffer = new DataBufferByte(pixelByteData,
          fi.width * fi.height * 3, 0);
      int bandOffsets[] = new int[] {0};
      SampleModel sampleModel = new PixelInterleavedSampleModel(
          0, // <= type is TYPE_BYTE
          fi.width,
          fi.height,
          1, /* Number of pixel stride elements */
          fi.width, /*
                     * Number of elements from a given pixel to the same pixel on the next scanline
                     */
          bandOffsets);

      raster = Raster.createRaster(sampleModel, dataBuffer, origin);

    }
    return raster;
  }

  // run-length decoder: a count byte 0..127 is followed by n+1 literal bytes,
  // -1..-127 by one byte repeated -n+1 times
  byte[] decodeRLEStream() throws IOException {
    // Total decoded size over all planes; for example, 256x256 at 8 bits with 3 samples gives
    // 196608 bytes.
    int uncompressedSegmentSize = width * height * bytesPerPixel * numSamples;
    int outputBytes = 0;
    int pos = 0;
    // The 128 spare bytes hold a run that overshoots the end, since one count byte yields at most
    // 128 bytes.
    byte[] outputSegment = new byte[uncompressedSegmentSize + 128];
    // readHeader has already consumed the 64 header bytes, so counting starts there.
    int inputBytes = 64; // the header

    while (outputBytes < uncompressedSegmentSize) {
      // Each segment fills width*height output bytes, so the output position picks the current
      // segment. At the first byte of a segment, the stream skips forward to that segment's header
      // offset.
      int segment = outputBytes / (width * height);
      if (outputBytes == segment * width * height && segment < numRLESegments) {
        // each segment starts at its offset, after the padding byte of an odd segment before
        inputBytes += is.skip(rleSegments[segment] - inputBytes);
      }
      int i = 0;
      // The count byte is read as signed. The value -128 matches neither branch, so it emits
      // nothing.
      byte n = (byte) is.read();
      inputBytes++;
      if ((n >= 0) && (n <= 127)) {
        // Literal run: a count of 2 copies the next 3 bytes.
        while (i++ < n + 1) {
          pos++;
          inputBytes++;
          outputSegment[outputBytes++] = (byte) is.read();
        }
      } else if ((n <= -1) && (n >= -127)) {
        // Replicate run: a count of -3 repeats the next byte 4 times.
        inputBytes++;
        byte val = (byte) is.read();
        while (i++ < -n + 1) {
          outputSegment[outputBytes++] = val;
        }
      }
    }
    // pos counts only the literal bytes copied.
    System.out.println("pos = " + pos);
    return outputSegment;
  }

  /**
   * Header reads go through this method and throw at end of stream, whereas decodeRLEStream reads
   * the stream directly.
   */
  int getByte() throws IOException {
    int b = is.read();
    if (b == -1) {
      throw new IOException("unexpected EOF");
    }
    return b;
  }

  /**
   * Little-endian 32-bit word: the bytes 0x03,0x00,0x00,0x00 give 3.
   */
  final int getInt() throws IOException {
    int b0 = getByte();
    int b1 = getByte();
    int b2 = getByte();
    int b3 = getByte();
    return (b3 << 24) + (b2 << 16) + (b1 << 8) + b0;
  }

  // header: segment count followed by 15 little-endian segment words
  void readHeader() throws IOException {
    // The header is always 16 words (64 bytes). Slots past numRLESegments are read and discarded,
    // so the stream ends at offset 64.
    final int numRLESegmentLongWords = 15;
    numRLESegments = getInt();
    rleSegments = new int[numRLESegments];
    for (int i = 0; i < numRLESegmentLongWords; i++) {
      if (i < numRLESegments)
        rleSegments[i] = getInt();
      else
        getInt();
    }

  }

}
