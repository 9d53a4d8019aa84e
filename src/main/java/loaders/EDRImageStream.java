/*
 * Reads a labelled image product from a byte stream and exposes its label fields and an 8-bit grey
 * image. readStream hands the stream to the inner EDRImageParser. readFile tokenizes the text
 * label into three tables: top-level fields, named groups and named objects. processHeader takes
 * the image size and sample bit depth from the "image" and "image_header" objects. The parser then
 * reads raw characters from the same reader to step over a second label, whose length is written
 * in its own text, and converts the remaining 16-bit samples to bytes, which readStream wraps in a
 * three-band raster so each grey value fills all three colour channels.
 */
package loaders;

import java.awt.Image;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class implements the API as defined in loaders.ImageStream to gain access to an 
 * EDR product as a BufferedImage.
 */

public class EDRImageStream implements ImageStream {
    
    /**
     * Top-level label entries outside any group or object, key to value string; readFile
     * lowercases both and joins their tokens without spaces.
     */
    Hashtable headerTags;
    /**
     * Maps each group name to a Hashtable of its field/value strings; a repeated group name
     * replaces the earlier table.
     */
    Hashtable groupTags;
    /**
     * Maps each object name to a Hashtable of its fields; processHeader needs the "image" and
     * "image_header" entries.
     */
    Hashtable objectTags;

    /**
     * One unsigned 8-bit grey value per pixel, row by row, produced by getBytesToEOF and used as
     * the raster's backing array in readStream.
     */
    byte[] pixelData;
    /**
     * Bit flags for console output: 8 times the label read, 16 traces parsing; 0 turns both off.
     */
    int DEBUG = 0;
    
    /**
     * Result of readStream; null until a stream has been read.
     */
    public BufferedImage bufImage = null;
    
    
    /**
     * Width of the sample bit mask from its first to its last 1; sets the divisor that scales
     * samples to 0-255.
     */
    int numBits;
    /**
     * Image size in pixels, taken from the image object's line_samples and lines fields.
     */
    int iWidth, iHeight;
    /**
     * Byte count from the image_header object; -1 until processHeader runs.
     */
    int vicarHeaderSize = -1;
    
    
    /**
     * The identifier fields below are set only by parseFilename from a 31-character name and stay
     * null otherwise.
     */
    public Integer scid = null;
    public String inst = null;
    public Long sclk = null;
    public String prod = null;
    public String site = null;
    public String pos = null;
    public String seq = null;
    public String eye = null;
    public String filt = null; 
    public String who  = null;
    public String ver  = null;
    public String ext  = null;
    
    public EDRImageStream() {
        headerTags = new Hashtable();
        groupTags = new Hashtable();
        objectTags = new Hashtable();
    }
    
    /**
     * Only splits the name into the identifier fields; no data is read until readStream.
     */
    public EDRImageStream(String fname) {
        this();
        parseFilename(fname);
    }

    public Hashtable getHeaderTags() {
        
        return headerTags;
    }
    
    public Hashtable getGroupTags()
    {
    	return groupTags;
    }
    
    public Hashtable getObjectTags()
    {
    	return objectTags;
    }
    
    /**
     * Returns null when no group of that name was read; names were lowercased by the tokenizer, so
     * look them up in lower case.
     */
    public Hashtable getGroup(String key)
    {
    	return (Hashtable)groupTags.get(key);
    }
    
    public Hashtable getObject(String key)
    {
    	return (Hashtable)objectTags.get(key);
    }
    
    /**
     * Cuts the name at fixed positions: one digit parsed as Integer, one character, nine digits
     * parsed as Long, then slices of 3, 2, 2, 5, 1, 1, 1 and 1 characters and a final 4-character
     * extension, 31 in total; a non-digit in a numeric slice throws NumberFormatException.
     */
    public void parseFilename(String fname) {
        if( fname.length() == 31)
        {
            if( (DEBUG & 16) != 0) System.out.println("parsing filename : "+fname );
            
            // scid
            scid = new Integer(fname.substring( 0, 1));
            // inst
            inst = new String(fname.substring( 1, 2));
            // mission elapsed time
            sclk = new Long(fname.substring( 2, 11));
            // data product code
            prod = new String(fname.substring( 11, 14));
            // site number
            site = new String(fname.substring( 14, 16));
            // drive number
            pos  = new String(fname.substring( 16, 18));
            // active sequence ID
            seq  = new String(fname.substring( 18, 23));
            // eye
            eye = new String(fname.substring( 23, 24));
            
            // filter
            filt = new String(fname.substring( 24, 25));

            // who produced
            who  = new String(fname.substring( 25, 26));
            // product version
            ver  = new String(fname.substring( 26, 27));
            // file extension
            ext  = new String(fname.substring( 27, 31));
            
            if( (DEBUG & 16) != 0)
            {
                System.out.println("scid = "+scid);
                System.out.println("inst = "+inst);
                System.out.println("sclk = "+sclk);
                System.out.println("prod = "+prod);
                System.out.println("site = "+site);
                System.out.println("pos  = "+pos);
                System.out.println("seq  = "+seq);
                System.out.println("eye  = "+eye);
                System.out.println("filt = "+filt);
                System.out.println("who  = "+who);
                System.out.println("ver  = "+ver);
                System.out.println("ext  = "+ext);
            }
        }
        else
        {
            // Any other length only prints a message; the identifier fields keep whatever values
            // they had.
            System.out.println("PDS Data Product has wrong filename length.");
            System.out.println("Filename is "+fname+", its length is "+fname.length()+" chars, it should be 31.");
        }
    }
    
    /**
     * Reads an image from an InputStream
     */
    public void readStream(InputStream is) {
        
        EDRImageParser st = null;
        
        try {
            // ISO-8859-1 decodes every byte to one char of the same value, so the binary data read
            // later through this same reader comes back byte for byte.
            BufferedReader br = new BufferedReader(new InputStreamReader(is,"ISO-8859-1"));
            st = new EDRImageParser(br);
        } catch(Exception e) {e.printStackTrace();}
        
        long t = 0;
        
        if( (DEBUG & 8) != 0) {
            t = System.currentTimeMillis();
        }
        
        // Fills the tag tables, numBits, iWidth, iHeight and pixelData in one pass over the
        // reader.
        readFile(st);
        
        if( (DEBUG & 8) != 0) {
            t = System.currentTimeMillis() - t;
            System.out.println("Read file: " + t + " ms");
            t = System.currentTimeMillis();
        }
        
        ComponentColorModel   cm = null;
        BufferedImage bi =  null;
        Point p = new Point();
        
        int bufSize = iWidth*iHeight;
        
        // Wraps pixelData as the raster's storage; it must hold at least iWidth*iHeight bytes.
        DataBufferByte dataBuffer = new DataBufferByte(pixelData, iWidth*iHeight, 0);
        
        // All three band offsets are 0, so every band reads the same byte of a pixel.
        int[] bandOffsets  = {0, 0, 0};
        // Pixel stride 1 and scanline stride iWidth match the one-byte-per-pixel, row-major layout
        // of pixelData.
        SampleModel sampleModel = new PixelInterleavedSampleModel(
                                                                  DataBuffer.TYPE_BYTE, iWidth, iHeight, 1, iWidth, bandOffsets);
        
        WritableRaster raster = Raster.createWritableRaster(sampleModel, dataBuffer, p);
        bi = new BufferedImage(iWidth, iHeight, BufferedImage.TYPE_3BYTE_BGR);
        
        // Copies the three identical bands into the image's blue, green and red channels, so the
        // image shows grey levels.
        bi.setData(raster);
        
        bufImage = bi;
    }
    
    
   
    /**
     * Both createImage overloads return null without reading anything; images come only from
     * readStream.
     */
    public Image createImage(String s) {return (Image)null;}
    public Image createImage(byte[] b) {return (Image)null;}
    /**
     * Null until readStream has finished.
     */
    public Image getImage() {return (Image)bufImage;}
    
    /**
     * Needs readFile to have filled objectTags: an "image" object with sample_bit_mask, lines and
     * line_samples, and an "image_header" object with bytes, under the lowercase keys the
     * tokenizer produces; any missing entry ends in an exception.
     */
    void processHeader() {
        
        if( (DEBUG & 16) != 0) {
            Enumeration e = headerTags.keys();
            Enumeration eelements = headerTags.elements();
            while( eelements.hasMoreElements() ) {
                System.out.println("(" + (Object)e.nextElement() + " , " + (Object)eelements.nextElement() + ")");
            }
            
            e = groupTags.keys();
            eelements = groupTags.elements();
            while( eelements.hasMoreElements() ) {
                
                System.out.println("(" + (Object)e.nextElement() + " , " + (Object)eelements.nextElement() + ")");
            }
            
            e = objectTags.keys();
            eelements = objectTags.elements();
            while( eelements.hasMoreElements() ) {
                
                System.out.println("(" + (Object)e.nextElement() + " , " + (Object)eelements.nextElement() + ")");
            }
        }
        
        Hashtable imageObject = (Hashtable)getObject("image");
        
        String samplebitmask = (String)imageObject.get(new String("sample_bit_mask"));
        if( (DEBUG & 16) != 0)System.out.println("sample_bit_mask = " + samplebitmask);
        
        // see how many bits are in the sample mask, ie 00111100000 has 4 bits
        int index1 = samplebitmask.indexOf("1");
        
        int index2 = samplebitmask.lastIndexOf("1");
        
        // Example: mask 0001111111111110 has its first 1 at index 3 and its last at 14, so numBits
        // is 12; zeros inside the span count too, and a mask with no 1 gives -1-(-1)+1 = 1.
        numBits = index2-index1+1;
        
        String lineStr = (String)imageObject.get(new String("lines"));
        String lineSamplesStr = (String)imageObject.get(new String("line_samples"));
        
        // Width comes from line_samples and height from lines; each value must be a plain integer
        // once the tokenizer has joined its tokens.
        iWidth = Integer.parseInt(lineSamplesStr);
        iHeight = Integer.parseInt(lineStr);
        
        if( (DEBUG & 16) != 0)
            System.out.println("File has dimensions ("+iWidth+","+iHeight+") with "+numBits+" bits per sample.");
        
        Hashtable imageHeaderObject = (Hashtable)getObject("image_header");
        
        // getVICARHeader does not use this value; it reads the label size from the label text
        // itself.
        vicarHeaderSize = Integer.parseInt((String)imageHeaderObject.get("bytes"));
        if( (DEBUG & 16) != 0)
            System.out.println("VICAR header has "+vicarHeaderSize+" bytes.");
        
        
    }
    
    // Parse the PDS label, then read the VICAR header and the pixel data
    void readFile(EDRImageParser st) {
        
        // Walks the label one line at a time. The word that starts a line selects a group, an
        // object, the end marker or a plain field, and each consumes tokens through the newline
        // after its value. Reaching end of stream inside any entry returns at once, skipping
        // header processing and pixel reading.
        try {
            
            // False here means the very first read failed with an IO error.
            if (st.getToken() == false) { return;}
            // The second token and the rest of the first line are discarded, so the first label
            // line never reaches the tables.
            st.getToken();
            st.skipToNextLine();
            
            boolean pixelDataFlag = false;
            // Stops at end of stream or after the word end, which marks where the text label stops
            // and raw bytes follow.
            while( st.ttype != st.TT_EOF && !pixelDataFlag ) {
                if( (DEBUG & 16) != 0) {
                    System.out.print("Token ");
                    if( st.ttype == '\n' ) System.out.println("EOL");
                    else if( st.ttype == st.TT_WORD)
                        System.out.println(st.sval);
                    else System.out.println((char)st.ttype);
                }
                
                // Non-word tokens at the start of a line, such as the newline of a blank line or
                // an ordinary character, fall through to the fetch at the bottom of the loop.
                if( st.ttype == st.TT_WORD ) {
                    
                    // Group
                    if( st.sval.equals("group") ) {
                        if( (DEBUG & 16) != 0) System.out.println("Started reading group.");
                        
                        Hashtable groupFields = new Hashtable();
                        
                        // Skips the token after group, expected to be =, and takes the next token
                        // as the group name.
                        st.getToken();
                        st.getToken();
                        String groupName = new String(st.sval.trim());
                        if( (DEBUG & 16) != 0)System.out.println("groupName is '"+groupName+"'");
                        
                        String field = "";
                        String val = "";
                        boolean isFullyDefined = false;
                        
                        do {
                            boolean isFullyDefined2 = false;
                            boolean isValFullyDefined = false;
                            field = "";
                            // Builds the key by concatenating word tokens without spaces until a
                            // lone = token, so "a b = 1" gives key "ab".
                            do{
                                st.getToken();
                                if( st.ttype == st.TT_EOF ) return;
                                // skip first blank field
                                if( st.ttype == '\n' ) {
                                    // A newline resets the key; this drops the newline left after
                                    // the group-name line and any words on a line without =.
                                    field = "";
                                }
                                
                                if( st.ttype == st.TT_WORD ) {
                                    // end_group only sets the flag; its = and value are still
                                    // read, so the stream ends up at the next line.
                                    if( st.sval.equals("end_group") )
                                        isFullyDefined = true;
                                    
                                    // = is a word character in this syntax, so it arrives as a
                                    // word and must be set off from the key by whitespace; "a=1"
                                    // is one single word.
                                    if( !st.sval.equals("=") ) {
                                        field += st.sval;
                                    }
                                    else isFullyDefined2 = true;
                                    
                                }
                                
                            }while( isFullyDefined2 == false );
                            
                            val = "";
                            
                            // Appends every token up to the newline; continuation lines that
                            // getToken joins end up in the same value.
                            while( !isValFullyDefined ){
                                st.getToken();
                                if( st.ttype == st.TT_EOF ) return;
                                if( st.ttype != '\n' ) {
                                    // In groups every ordinary-character token, such as a brace or
                                    // comma, is stored as a comma: { 1, 2 } becomes ,1,,2,.
                                    if( st.sval != null ) val += st.sval;
                                    else val += "," ;
                                } else {
                                    isValFullyDefined = true;
                                }
                            }
                            
                            // The end_group line and lines with an empty key are not stored.
                            if( isFullyDefined == false && !field.equals("")) {
                                if( (DEBUG & 16) != 0) System.out.println("Mapping group field : "+field+"--->"+val);
                                groupFields.put(field, val);
                            }
                            
                        } while( isFullyDefined == false );
                        
                        groupTags.put(groupName, groupFields);
                        if( (DEBUG & 16) != 0)System.out.println("Finished reading group.");
                    }
                    
                    // Object
                    else if( st.sval.equals("object") ) {
                        if( (DEBUG & 16) != 0)System.out.println("Started reading object.");
                        
                        // Objects are parsed like groups and end at end_object; the differences
                        // are noted below.
                        Hashtable objectFields = new Hashtable();
                        
                        st.getToken();
                        st.getToken();
                        String objectName = new String(st.sval);
                        
                        String field = "";
                        String val = "";
                        boolean isFullyDefined = false;
                        
                        do {
                            boolean isFullyDefined2 = false;
                            boolean isValFullyDefined = false;
                            field = "";
                            // Unlike the group loop, a newline does not reset the key here, so
                            // words on a line without = are prefixed to the next key.
                            do{
                                st.getToken();
                                if( st.ttype == st.TT_EOF ) return;
                                if( st.ttype == st.TT_WORD ) {
                                    if( st.sval.equals("end_object") )
                                        isFullyDefined = true;
                                    
                                    if( !st.sval.equals("=") ) {
                                        field += st.sval;
                                    }
                                    else isFullyDefined2 = true;
                                    
                                }
                                
                            }while( isFullyDefined2 == false );
                            
                            val = "";
                            
                            while( !isValFullyDefined ){
                                st.getToken();
                                if( st.ttype == st.TT_EOF ) return;
                                if( st.ttype != '\n' ) {
                                    // Ordinary characters are kept as themselves here, so { 1, 2 }
                                    // becomes {1,2}.
                                    if( st.sval != null ) val += st.sval;
                                    else val += (char)st.ttype;
                                } else {
                                    isValFullyDefined = true;
                                }
                                
                            }
                            
                            if( isFullyDefined == false && !field.equals("")) {
                                if( (DEBUG & 16) != 0) System.out.println("Mapping object field : "+field+"--->"+val);
                                
                                objectFields.put(field, val);
                            }
                            
                        } while( isFullyDefined == false );
                        
                        objectTags.put(objectName, objectFields);
                        if( (DEBUG & 16) != 0)System.out.println("Finished reading object.");
                    }
                    
                    // End
                    else if( st.sval.equals("end") ){
                        // The fetch at the bottom of the loop still runs once more before the loop
                        // condition ends it, so one more token is consumed from the reader.
                        pixelDataFlag = true;
                        if( (DEBUG & 16) != 0)System.out.println("Detected start of pixel data.");
                    }
                    
                    // field = val
                    else
                    {
                        // A plain field: the key starts with the current word and continues like
                        // group keys, ordinary characters in the value are kept as in objects, and
                        // the pair goes to headerTags.
                        String field = new String(st.sval);
                        String val = "";
                        boolean isFullyDefined = false;
                        boolean isValFullyDefined = false;
                        do {
                            st.getToken();
                            if( st.ttype == st.TT_EOF ) return;
                            if( st.ttype == st.TT_WORD ) {
                                if( !st.sval.equals("=") ) {
                                    field += st.sval;
                                }
                                else isFullyDefined = true;
                                
                            }
                            
                        } while( isFullyDefined == false );
                        
                        while( !isValFullyDefined ){
                            st.getToken();
                            if( st.ttype == st.TT_EOF ) return;
                            if( st.ttype != '\n' ) {
                                if( st.sval != null ) val += st.sval;
                                else val += (char)st.ttype;
                            } else {
                                isValFullyDefined = true;
                            }
                            
                        }
                        if( !field.equals("") ){
                            if( (DEBUG & 16) != 0)System.out.println("Mapping header field : "+field+"--->"+val);
                            headerTags.put(field, val);
                        }
                    }
                    
                }
                
                // an IO error ends the read without processing the header
                if( !st.getToken() ) return;
            }
            
        } catch(Exception e) { System.out.println(e); e.printStackTrace();}
        
        // Reached when the loop ends normally or when an exception inside the try was caught and
        // printed; EOF inside an entry and IO errors return before this.
        processHeader();
        
        // Reads straight from the underlying reader, not through the tokenizer, to move past the
        // second label; the returned buffer is not kept.
        st.getVICARHeader();
        
        // Everything after that label is taken as pixel samples.
        pixelData = st.getBytesToEOF(numBits, iWidth, iHeight);
    }
    
    /**
     * Tokenizer for the label text; it keeps the reader it wraps so the binary part after the
     * label can be read from the same position, and it reads the enclosing instance's DEBUG flags.
     */
    class EDRImageParser extends StreamTokenizer {
        private static final char BACKSLASH = '\\';
        Reader myReader;
        
        void setup() {
            // resetSyntax clears number parsing and quote handling, so digits, quotes and = become
            // word characters below and nextToken never sets nval.
            resetSyntax();
            // Line ends come back as '\n' tokens, which end every value in readFile.
            eolIsSignificant(true);
            // Words are lowercased, so readFile's keywords and every stored key and value are
            // lower case.
            lowerCaseMode(true);
            // Every printable ASCII character is a word character, so a word runs until
            // whitespace, a newline or one of the ordinary characters set below.
            wordChars('!', '~');
            slashStarComments(true);
            // Carriage return through space are whitespace; '\n' is outside this range and stays a
            // token.
            whitespaceChars('\r', ' ');
            
            // These characters come back one at a time, with ttype set to the character and sval
            // null.
            ordinaryChar('#');
            ordinaryChar( '/');
            ordinaryChar( BACKSLASH);
            ordinaryChar( '{');
            ordinaryChar( '[');
            ordinaryChar( '}');
            ordinaryChar( ']');
            ordinaryChar( ',');
        }
        
        /**
         * like nextToken but skips a newline that follows a backslash
         */
        boolean getToken() {
            
            /*
             Group = ERROR_INFO
             ERROR_VALID             = "T"
             PER_ERROR               = "\
             TOTAL = 330 (PIX)"
             \
             RMS = 57.1 (PIX)"
             AVE = 41.89 (PIX)"
             NUMSTEPS = 40
             SIZE = 0.37
             LASTSTEP = 0
             END_GROUP = ERROR_INFO
             */
            
            boolean isTokenFound = false;
            
            // check for continuation char
            try {
                
                // With the sample above, the backslash after PER_ERROR = " and the newline after
                // it are dropped, so the next token returned is total and the value runs on into
                // the next line.
                do {
                    int t = this.nextToken();
                    if( t == BACKSLASH ) {
                        // eat newline
                        t = this.nextToken();
                        // A backslash followed by anything other than a newline is dropped too,
                        // and the token after it is returned.
                        if( ttype != '\n' ) {
                            isTokenFound = true;
                        }
                    } else {
                        isTokenFound = true;
                    }
                    
                } while( !isTokenFound == true );
                
            } catch ( IOException e ) {
                
                // On an IO error ttype keeps its previous value and false is returned.
                System.err.println("IO error on line " + lineno() + ": " + e.getMessage());
                return false;
            }
            return true;
        }
        
        /**
         * debugging output function that prints string corresponding to current
         * token type
         */
        void printToken() {
            // Tokens not listed, such as ',' and other characters, print nothing.
            switch( ttype ){
                case TT_EOF:
                    System.out.println("Token EOF"); break;
                case TT_WORD:
                    System.out.println("Token TT_WORD: " + sval); break;
                case '#':
                    System.out.println("Token #"); break;
                case '/':
                    System.out.println("Token /"); break;
                case '\\':
                    System.out.println("Token \\"); break;
                case '\n':
                    System.out.println("Token EOL"); break;
                case '{':
                    System.out.println("Token {"); break;
                case '}':
                    System.out.println("Token }"); break;
                case '[':
                    System.out.println("Token ["); break;
                case ']':
                    System.out.println("Token ]"); break;
                default:
                    break;
            }
        }
        
        /**
         * Used to skip to the next line of the stream to avoid newlines that are missing
         * because of a backslash type newline break.
         */
        boolean skipToNextLine() {
            
            // Returns true at once if the current token is already a newline, and false on an IO
            // error.
            while( ttype != '\n' ) {
                if( !getToken() )
                    return false;
            }
            return true;
        }
        
        /**
         * Reads in number
         */
        boolean getNumber() {
            // Skips non-word tokens such as '[', ',' or newlines until a word, parses it into nval
            // and returns true; ']', end of stream or a word that is not a number returns false.
            try {
                boolean stop = false;
                
                do{
                    getToken();
                    if( ttype == ']' || ttype == TT_EOF)
                        return false;
                    if( ttype == TT_WORD ) { nval = Double.valueOf(sval).doubleValue(); stop = true;}
                } while( stop == false );
                
                return true;
                
            } catch(Exception en) {
                System.err.println("EDRImageParser::getNumber()::error on string " + sval);
                System.err.println(en.getMessage());
                return false;
            }
        }
        
        /**
         * Multiplies the current nval by a power of ten taken from the next token when that token
         * is a word containing e; for example nval 1.5 followed by e3 gives 1500.
         */
        double parseScientificDouble() throws IOException {
            
            double num = nval;
            int exp = Integer.MIN_VALUE;
            
            nextToken();
            if( sval != null ) {
                String lowerVal = sval.toLowerCase();
                if( lowerVal.indexOf("e") != -1 ) {
                    System.out.println(sval);
                    // The exponent is everything after the first character, so e3 gives 3 and e-2
                    // gives -2.
                    exp = Integer.parseInt(sval.substring(1));
                    System.out.println("Parsed exponent = " + exp);
                    num *= Math.pow(10.0, exp);
                    System.out.println("st.nval = " + nval);
                }
            }
            // No exponent was found, so the token is pushed back and the next nextToken returns it
            // again.
            if( exp == Integer.MIN_VALUE )
                pushBack();
            
            return num;
        }
        
        /**
         * Works on raw characters, not tokens, so the case is kept. It skips to the first
         * uppercase L, reads through the next =, reads the digits of a size and then consumes that
         * many characters counted from the L.
         */
        byte[] getVICARHeader() {
            // value returned
            byte[] byteBuffer = new byte[1024];
            
            byte[] lblBuffer = null;
            
            // Holds the size text plus its terminating character, so a size of ten or more digits
            // overflows it into the catch below.
            byte[] lblsizeStr = new byte[10];
            for( int i = 0; i < lblsizeStr.length; i++) {
                lblsizeStr[i] = 0;
            }
            int numBytes = 1;
            int i= 0, jj=0;
            try {
                
                // skip ahead to the 'L' of the label size keyword
                do{
                    i = myReader.read();
                    byteBuffer[0] = (byte)i;
                }while( i != -1 && byteBuffer[0] != 'L');
                
                do{
                    i = myReader.read();
                    byteBuffer[numBytes++] = (byte)i;
                }while( i != -1 && byteBuffer[numBytes-1] != '=');
                
                // Collects digits up to the first non-digit, which is stored as well; for =2048
                // followed by a space the text is 2048, a space and zero bytes.
                do{
                    i = myReader.read();
                    byteBuffer[numBytes++] = (byte)i;
                    lblsizeStr[jj++] = (byte)i;
                }while( i != -1 && byteBuffer[numBytes-1] >= (byte)'0' && byteBuffer[numBytes-1] <='9');
                
                String lblstr = new String(lblsizeStr);
                lblstr.replaceAll(" ","");
                
                // Float.parseFloat strips characters up to and including space from both ends,
                // which removes the space and the zero bytes and gives 2048.
                int lblsize = (int)Float.parseFloat(lblstr);
                
                lblBuffer = new byte[lblsize];
                for(int jjj=0; jjj<numBytes; jjj++)
                    lblBuffer[jjj] = byteBuffer[jjj] ;
                
                // The character read when numBytes reaches lblsize-1 is discarded, so without end
                // of stream exactly lblsize characters are consumed from the L on, leaving the
                // reader at the first byte after the label.
                while( (i = myReader.read()) != -1 && numBytes < lblsize-1) {
                    lblBuffer[numBytes++] = (byte)i;
                }
                
            }
            catch(Exception en) {
                System.err.println("EDRImageParser::getBytesToEOF()::error.");
                System.err.println(en.getMessage());
            }
            // Returns the 1024-byte scratch buffer holding the characters from the L through the
            // first non-digit; lblBuffer stays local.
            return byteBuffer;
        }
        
        /**
         * Reads the rest of the stream as 16-bit big-endian samples and scales them to 8-bit pixels
         */
        byte[] getBytesToEOF(int numBits, int iWidth, int iHeight) {
            // value returned
            int numPixels = (int)(iWidth*iHeight);
            // Room for 15 bytes per pixel; a longer remainder overflows into the catch below,
            // which stops reading and keeps what was read.
            byte[] byteBuffer = new byte[numPixels*15];
            int numBytes = 0;
            
            try {
                
                int i;
                // Each char is one byte value because the reader decodes ISO-8859-1.
                while( (i = myReader.read()) != -1) {
                    byteBuffer[numBytes++] = (byte)i;

                }
                
            }
            catch(Exception en) {
                System.err.println("EDRImageParser::getBytesToEOF()::error.");
                System.err.println(en.getMessage());
            }
            
            if( (DEBUG & 16) != 0) {
                System.out.println("Read " + numBytes + " bytes of " + numBits + "-bit pixel data.");
                System.out.println("16-bit data = " + (numBytes>>1) + " pixels.");
                System.out.println("8-bit data = " + (numBytes) + " pixels.");
                System.out.println("Image number of pixels = " + (iWidth*iHeight));
            }
            
            // pixels from these data may be less than 8 bits, in which case they must be remapped to 0-255
            
            float divisor = (float)Math.pow(2, numBits) - 1.0f;
            // Bytes beyond the 2*numPixels needed are ignored, and missing bytes read as 0 from
            // the zero-filled buffer.
            byte[] streamBytes = new byte[numPixels];
            
            // Each pixel takes two consecutive bytes, high byte first.
            for( int i = 0; i < streamBytes.length*2; i+=2 )
            {
                int highByte = (((int)byteBuffer[i] & 0x000000FF) << 8 );
                int lowByte = (0x000000FF & (int)byteBuffer[i+1]);
                int wordVal = 	highByte | lowByte;
                
                float wordFloat = (float)wordVal;
                // Example with numBits 12: the divisor is 4095, word 2048 gives about 127.5 and is
                // stored as 127, and word 4095 gives 255, stored as byte -1, which the image reads
                // as 255.
                float bit8Val = 255.0f * (wordFloat/divisor);
                // A word above the divisor yields more than 255, and the cast keeps the low eight
                // bits of its integer part; for example 510 becomes 254.
                streamBytes[i>>1] = (byte)bit8Val;
            }
            
            if( (DEBUG & 16) != 0) {System.out.println("Finished loading image.");}
            
            return streamBytes;
        } // end getBytesToEOF
        
        /**
         * Keeps the reader so getVICARHeader and getBytesToEOF can read past the tokens; setup
         * must run before the first token is read.
         */
        EDRImageParser(Reader r) { super(r); myReader = r; setup(); }
        
    } // end EDRImageParser class definition
    
} // end EDRImageStream class definition
