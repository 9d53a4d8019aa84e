package loaders;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes a lossless JPEG stream (ITU T.81 process 14: Huffman coded differences of
 * the predictors 1 to 7, 2 to 16 bits per sample, one or more components, restart
 * intervals) into its samples. The tables and the component and scan parameters are
 * kept in the DecompressInfo, HuffmanTable and JpegComponentInfo structures.
 */
public class JPEGLosslessImageDecoder {
	static final int M_SOF3 = 0xC3, M_DHT = 0xC4, M_SOI = 0xD8, M_EOI = 0xD9,
		M_SOS = 0xDA, M_DRI = 0xDD, M_RST0 = 0xD0, M_RST7 = 0xD7, M_TEM = 0x01;

	InputStream is;
	DecompressInfo dcInfo = new DecompressInfo();

	// bit buffer of the entropy coded data
	int getBuffer = 0;
	int bitsLeft = 0;
	boolean markerFound = false;

	public JPEGLosslessImageDecoder(InputStream is) {
		this.is = is;
	}

	/**
	 * Reads the markers and decodes the first scan.
	 * @return the samples row by row, the components of a pixel next to each other
	 * (point transform undone, unsigned values of dataPrecision bits)
	 */
	public int[] decode() throws IOException {
		if (getByte() != 0xFF || getByte() != M_SOI) {
			throw new IOException("not a JPEG stream: SOI marker missing");
		}
		readScanHeader();
		return decodeImage();
	}

	int getByte() throws IOException {
		int b = is.read();
		if (b == -1) {
			throw new IOException("unexpected EOF");
		}
		return b;
	}

	int get2bytes() throws IOException {
		int hi = getByte();
		return (hi << 8) | getByte();
	}

	int nextMarker() throws IOException {
		int c;
		do {
			// skip any non-FF bytes and the fill bytes before the marker code
			do {
				c = getByte();
			} while (c != 0xFF);
			do {
				c = getByte();
			} while (c == 0xFF);
		} while (c == 0);
		return c;
	}

	/** reads the tables and frame header up to and including the start of scan */
	void readScanHeader() throws IOException {
		boolean frameRead = false;
		while (true) {
			int marker = nextMarker();
			switch (marker) {
			case M_SOF3:
				getSof();
				frameRead = true;
				break;
			case M_DHT:
				getDht();
				break;
			case M_DRI:
				get2bytes();
				dcInfo.restartInterval = get2bytes();
				break;
			case M_SOS:
				if (!frameRead) {
					throw new IOException("start of scan before a lossless (SOF3) frame header");
				}
				getSos();
				return;
			case M_EOI:
				throw new IOException("end of image before the scan");
			case 0xC0: case 0xC1: case 0xC2: case 0xC5: case 0xC6: case 0xC7:
			case 0xC9: case 0xCA: case 0xCB: case 0xCD: case 0xCE: case 0xCF:
				throw new IOException("unsupported JPEG process (SOF marker 0x" + Integer.toHexString(marker)
						+ "); only lossless Huffman (SOF3) is decoded");
			default:
				if (marker != M_TEM && (marker < M_RST0 || marker > M_RST7)) {
					skipVariable();
				}
			}
		}
	}

	void skipVariable() throws IOException {
		int length = get2bytes() - 2;
		while (length-- > 0) {
			getByte();
		}
	}

	void getSof() throws IOException {
		get2bytes();
		dcInfo.dataPrecision = getByte();
		dcInfo.imageHeight = get2bytes();
		dcInfo.imageWidth = get2bytes();
		dcInfo.numComponents = (short) getByte();
		if (dcInfo.dataPrecision < 2 || dcInfo.dataPrecision > 16) {
			throw new IOException("unsupported JPEG data precision " + dcInfo.dataPrecision);
		}
		if (dcInfo.numComponents < 1 || dcInfo.numComponents > dcInfo.compInfo.length) {
			throw new IOException("unsupported number of JPEG components " + dcInfo.numComponents);
		}
		for (short ci = 0; ci < dcInfo.numComponents; ci++) {
			JpegComponentInfo compptr = dcInfo.compInfo[ci];
			compptr.componentIndex = ci;
			compptr.componentId = (short) getByte();
			int c = getByte();
			compptr.hSampFactor = (short) ((c >> 4) & 15);
			compptr.vSampFactor = (short) (c & 15);
			getByte(); // quantization table number, not used by the lossless process
		}
	}

	void getDht() throws IOException {
		int length = get2bytes() - 2;
		while (length > 0) {
			int index = getByte();
			if ((index & 0xF0) != 0 || (index & 0x0F) >= dcInfo.dcHuffTblPtrs.length) {
				throw new IOException("bogus Huffman table definition " + index);
			}
			HuffmanTable htbl = new HuffmanTable();
			int count = 0;
			for (int i = 1; i <= 16; i++) {
				htbl.bits[i] = (byte) getByte();
				count += htbl.bits[i] & 0xFF;
			}
			if (count > 256) {
				throw new IOException("bogus Huffman table definition: " + count + " codes");
			}
			for (int i = 0; i < count; i++) {
				htbl.huffval[i] = (byte) getByte();
			}
			length -= 1 + 16 + count;
			fixHuffTbl(htbl);
			dcInfo.dcHuffTblPtrs[index & 0x0F] = htbl;
		}
	}

	void getSos() throws IOException {
		get2bytes();
		int n = getByte();
		if (n < 1 || n > dcInfo.numComponents) {
			throw new IOException("bad number of components in the scan: " + n);
		}
		dcInfo.compsInScan = (short) n;
		for (int i = 0; i < n; i++) {
			int cc = getByte();
			int c = getByte();
			int ci;
			for (ci = 0; ci < dcInfo.numComponents; ci++) {
				if (cc == dcInfo.compInfo[ci].componentId) {
					break;
				}
			}
			if (ci >= dcInfo.numComponents) {
				throw new IOException("invalid component number " + cc + " in the scan");
			}
			JpegComponentInfo compptr = dcInfo.compInfo[ci];
			dcInfo.curCompInfo[i] = compptr;
			compptr.dcTblNo = (short) ((c >> 4) & 15);
			dcInfo.MCUmembership[i] = (short) i;
		}
		dcInfo.Ss = getByte(); // the predictor selection value
		getByte(); // Se, unused
		dcInfo.Pt = getByte() & 0x0F; // the point transform
		if (dcInfo.Ss < 1 || dcInfo.Ss > 7) {
			throw new IOException("unsupported predictor " + dcInfo.Ss);
		}
	}

	/**
	 * Computes the code tables of a Huffman table from its bits and huffval lists
	 * (T.81 Annex C) and the look-up tables for codes of at most 8 bits.
	 */
	void fixHuffTbl(HuffmanTable htbl) {
		int[] huffsize = new int[257];
		int[] huffcode = new int[257];
		int p = 0;
		for (int l = 1; l <= 16; l++) {
			for (int i = 1; i <= (htbl.bits[l] & 0xFF); i++) {
				huffsize[p++] = l;
			}
		}
		huffsize[p] = 0;
		int lastp = p;

		int code = 0;
		int si = huffsize[0];
		p = 0;
		while (huffsize[p] != 0) {
			while (huffsize[p] == si) {
				huffcode[p++] = code;
				code++;
			}
			code <<= 1;
			si++;
		}

		for (p = 0; p < lastp; p++) {
			htbl.ehufco[htbl.huffval[p] & 0xFF] = (short) huffcode[p];
			htbl.ehufsi[htbl.huffval[p] & 0xFF] = (byte) huffsize[p];
		}

		p = 0;
		for (int l = 1; l <= 16; l++) {
			if (htbl.bits[l] != 0) {
				htbl.valptr[l] = (short) p;
				htbl.mincode[l] = (short) huffcode[p];
				p += htbl.bits[l] & 0xFF;
				htbl.maxcode[l] = huffcode[p - 1];
			} else {
				htbl.maxcode[l] = -1;
			}
		}
		htbl.maxcode[17] = 0xFFFFF; // ensures that decoding terminates

		for (p = 0; p < lastp; p++) {
			int size = huffsize[p];
			if (size <= 8) {
				int ll = huffcode[p] << (8 - size);
				int ul = ll | ((1 << (8 - size)) - 1);
				for (int i = ll; i <= ul; i++) {
					htbl.numbits[i] = size;
					htbl.value[i] = htbl.huffval[p] & 0xFF;
				}
			}
		}
	}

	/** refills the bit buffer to at least nbits bits; after a marker zeros are supplied */
	void fillBitBuffer(int nbits) throws IOException {
		while (bitsLeft < nbits) {
			int c;
			if (markerFound) {
				c = 0;
			} else {
				c = getByte();
				if (c == 0xFF) {
					int c2 = getByte();
					if (c2 != 0) {
						// a marker: no more data in this interval
						markerFound = true;
						dcInfo.nextRestartNum = (short) c2;
						c = 0;
					}
				}
			}
			getBuffer = (getBuffer << 8) | c;
			bitsLeft += 8;
		}
	}

	int getBits(int nbits) throws IOException {
		if (nbits == 0) {
			return 0;
		}
		fillBitBuffer(nbits);
		bitsLeft -= nbits;
		return (getBuffer >> bitsLeft) & ((1 << nbits) - 1);
	}

	int huffDecode(HuffmanTable htbl) throws IOException {
		fillBitBuffer(8);
		int code = (getBuffer >> (bitsLeft - 8)) & 0xFF;
		if (htbl.numbits[code] != 0) {
			bitsLeft -= htbl.numbits[code];
			return htbl.value[code];
		}
		bitsLeft -= 8;
		int l = 8;
		while (code > htbl.maxcode[l]) {
			code = (code << 1) | getBits(1);
			l++;
		}
		if (l > 16) {
			throw new IOException("corrupt JPEG data: bad Huffman code");
		}
		return htbl.huffval[htbl.valptr[l] + (code - (htbl.mincode[l] & 0xFFFF))] & 0xFF;
	}

	/** reads the difference of category s and extends its sign (T.81 F.12) */
	int decodeDifference(HuffmanTable htbl) throws IOException {
		int s = huffDecode(htbl);
		if (s == 0) {
			return 0;
		}
		if (s == 16) {
			return 32768;
		}
		int d = getBits(s);
		if (d < (1 << (s - 1))) {
			d += (-1 << s) + 1;
		}
		return d;
	}

	/** skips to the restart marker ending the current interval */
	void processRestart() throws IOException {
		bitsLeft = 0;
		if (!markerFound) {
			dcInfo.nextRestartNum = (short) nextMarker();
		}
		if (dcInfo.nextRestartNum < M_RST0 || dcInfo.nextRestartNum > M_RST7) {
			throw new IOException("corrupt JPEG data: restart marker missing");
		}
		markerFound = false;
		dcInfo.restartRowsToGo = dcInfo.restartInRows;
	}

	/**
	 * Decodes the scan: every sample is the predicted value plus the decoded difference,
	 * modulo 2^16. The first row (of the image and of every restart interval) is predicted
	 * from the left neighbour, its first sample from 2^(P-Pt-1); the first column from the
	 * sample above; the rest by the predictor Ss.
	 */
	int[] decodeImage() throws IOException {
		int width = dcInfo.imageWidth;
		int height = dcInfo.imageHeight;
		int comps = dcInfo.compsInScan;
		int psv = dcInfo.Ss;
		int pt = dcInfo.Pt;
		int[] samples = new int[width * height * comps];
		HuffmanTable[] tables = new HuffmanTable[comps];
		for (int ci = 0; ci < comps; ci++) {
			JpegComponentInfo compptr = dcInfo.curCompInfo[ci];
			tables[ci] = dcInfo.dcHuffTblPtrs[compptr.dcTblNo];
			if (compptr.hSampFactor > 1 || compptr.vSampFactor > 1) {
				throw new IOException("subsampled lossless JPEG components are not supported");
			}
		}
		int rowLength = width * comps;
		dcInfo.restartInRows = dcInfo.restartInterval / width;
		dcInfo.restartRowsToGo = dcInfo.restartInRows;

		boolean firstRow = true;
		for (int row = 0; row < height; row++) {
			if (dcInfo.restartInRows > 0) {
				if (dcInfo.restartRowsToGo == 0) {
					processRestart();
					firstRow = true;
				}
				dcInfo.restartRowsToGo--;
			}
			int rowStart = row * rowLength;
			for (int col = 0; col < width; col++) {
				for (int ci = 0; ci < comps; ci++) {
					int pos = rowStart + col * comps + ci;
					int predictor;
					if (firstRow) {
						predictor = col == 0 ? 1 << (dcInfo.dataPrecision - pt - 1) : samples[pos - comps];
					} else if (col == 0) {
						predictor = samples[pos - rowLength];
					} else {
						int ra = samples[pos - comps];
						int rb = samples[pos - rowLength];
						int rc = samples[pos - rowLength - comps];
						switch (psv) {
						case 1: predictor = ra; break;
						case 2: predictor = rb; break;
						case 3: predictor = rc; break;
						case 4: predictor = ra + rb - rc; break;
						case 5: predictor = ra + ((rb - rc) >> 1); break;
						case 6: predictor = rb + ((ra - rc) >> 1); break;
						default: predictor = (ra + rb) >> 1; break;
						}
					}
					samples[pos] = (predictor + decodeDifference(tables[ci])) & 0xFFFF;
				}
			}
			firstRow = false;
		}
		int mask = (1 << (dcInfo.dataPrecision - pt)) - 1;
		for (int i = 0; i < samples.length; i++) {
			samples[i] = (samples[i] & mask) << pt;
		}
		return samples;
	}
}
