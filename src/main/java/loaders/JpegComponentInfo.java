package loaders;

class JpegComponentInfo {

	JpegComponentInfo() {
		vSampFactor = 0;
		hSampFactor = 0;
		componentIndex = 0;
		componentId = 0;
	}

	/* These values are fixed over the whole image. */
	/* For compression, they must be supplied by parameter setup; */
	/* for decompression, they are read from the SOF marker. */
	short componentId; /* identifier for this component (0..255) */
	short componentIndex; /* its index in jpegImage.compInfo array */
	short hSampFactor; /* horizontal sampling factor (1..4) */
	short vSampFactor; /* vertical sampling factor (1..4) */

	/*
	 * Huffman table selector (0..3). The value may vary between scans. It is
	 * per-scan state.
	 */
	short dcTblNo = 0;
}
