/*
 * Holds the decoding state for one image: size, precision, per-component and per-scan component
 * info, DC Huffman tables and restart counters.
 */
package loaders;

class DecompressInfo

{

  /**
   * Fills all four slots of compInfo, curCompInfo and dcHuffTblPtrs with fresh objects, so no slot
   * is left null.
   */
  DecompressInfo()
  {
    for(int i = 0; i<compInfo.length ; i++)
    compInfo[i] = new JpegComponentInfo();
    for(int i = 0; i<compInfo.length ; i++)
    curCompInfo[i] = new JpegComponentInfo();

    for(int i = 0; i<dcHuffTblPtrs.length ; i++)

    dcHuffTblPtrs[i] = new HuffmanTable();

    
  }
int imageWidth, imageHeight, dataPrecision;
 JpegComponentInfo[] compInfo = new JpegComponentInfo[4];
short numComponents;

 JpegComponentInfo[] curCompInfo = new JpegComponentInfo[4];

short compsInScan;

short[] MCUmembership = new short[10]; 
 
HuffmanTable[] dcHuffTblPtrs = new HuffmanTable[4];

int Ss, Pt, restartInterval, restartInRows; 

int restartRowsToGo; 

short nextRestartNum;

 
}
