package loaders;

import java.util.Arrays;

class HuffmanTable {
	byte[] bits = new byte[17];
	byte[] huffval = new byte[256];
	int sentTable;
	short[] ehufco = new short[256];
	byte[] ehufsi = new byte[256];

	/* Decoding limits derived from input HuffTables */
	short[] mincode = new short[17];
	int[] maxcode = new int[18];
	short[] valptr = new short[17];

	/* Decompression lookup values derived from input HuffTables */
	int[] numbits = new int[256];
	int[] value = new int[256];

	/*
	 * Always initialize table entries.
	 */
	HuffmanTable() {
		Arrays.fill(bits, (byte) 0);
		Arrays.fill(huffval, (byte) 0);
		sentTable = 0;
		Arrays.fill(ehufco, (short) 0);
		Arrays.fill(ehufsi, (byte) 0);
		Arrays.fill(mincode, (short) 0);
		Arrays.fill(maxcode, 0);
		Arrays.fill(valptr, (short) 0);
		Arrays.fill(numbits, 0);
		Arrays.fill(value, 0);
	}
}
