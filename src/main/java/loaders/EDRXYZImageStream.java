/*
 * Reads a PDS-labelled EDR product that holds an XYZ image, turns its samples into a triangulated
 * vertex grid, and wraps that grid as a Java 3D scene. readStream hands the stream to
 * EDRImageParser. readFile then tokenizes the text label into the header, group and object tables,
 * and processHeader takes the image size, band count and sample bits from them. The same stream is
 * then read as raw bytes for the VICAR label and the big-endian float planes. processFloatData,
 * also reached through setData, keeps the non-zero XYZ samples as vertices, adds texture
 * coordinates when an image is attached and fills faceIndices. setScale and the image must be set
 * before that step, and getScene must come after it.
 */
package loaders;

import com.sun.j3d.utils.image.TextureLoader;

import datastructures.IntHashtable;
import datastructures.j3d.surface.DynamicShape3D;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.PointAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Texture;
import javax.media.j3d.TextureAttributes;
import javax.media.j3d.TextureUnitState;
import javax.media.j3d.Transform3D;
import javax.vecmath.Color3f;
import javax.vecmath.Point3f;
import javax.vecmath.TexCoord2f;
import javax.vecmath.Vector3f;

import utils.Java3DGeometryUtils;
import utils.Java3DUtils;

/**
 * This is an EDR file parser capable of reading Spirit/Opportunity PDS image labels
 * and constructing a scene containing the XYZ point cloud.
 *
 */

public class EDRXYZImageStream implements DataStream3D {
    // PDS label fields: top-level header fields, groups and objects.
    Hashtable headerTags;
    /**
     * Keyed by group name; each value is a Hashtable mapping that group's field names to value
     * strings, filled by readFile.
     */
    Hashtable groupTags;
    /**
     * Keyed by object name; processHeader reads the image and image_header entries from here.
     */
    Hashtable objectTags;
    
    /**
     * Filled by processFloatData; a point's position in this array is the vertex index stored in
     * faceIndices.
     */
    Point3f[] pointData;        // array of valid (non-zero) XYZ points
    Vector3f[] normalData;      // array of normals with same indexing as points.
    Color3f[] colorData;        // array of colors with same indexing as points.
    /**
     * Filled only when an image was attached at the time processFloatData ran; otherwise it is
     * empty.
     */
    TexCoord2f[] textureData;   // array of texture coordinates in [0,1] x [0,1] with same indexing as points.
    Transform3D siteToWorld = null; // site-to-world transform

    /**
     * Planar layout: all X values, then all Y values, then all Z values, each width*height long;
     * processFloatData sets it to null once it has used it.
     */
    float[] floatData;        // point data read in from byte stream.
    
    /**
     * Entries 3k, 3k+1 and 3k+2 are the pointData indices of triangle k.
     */
    int[] faceIndices = null; // array of triangle indices (groups of 3)
    /**
     * Bit flags: 8 prints read timing in readStream, and 0x10 traces filename and label parsing.
     */
    int DEBUG = 0;
    
    public BufferedImage bufImage = null;
    
    /**
     * Set from the image object's sample_bits; getFloatsToEOF uses numBits>>3 as bytes per sample,
     * so 32 gives 4.
     */
    int numBits;
    int iWidth;
    int iHeight;
    /**
     * Only a count of 3 makes processFloatData build a mesh and getScene return a scene.
     */
    int numBands;
    
    /**
     * Stays -1 until processHeader reads the bytes field of image_header.
     */
    int vicarHeaderSize = -1;

    final boolean BUILD_POINTSHAPES = false;

    // Surface filename parameters
    public  Integer scid = null;
    /**
     * These fields keep their previous values, null on a new object, unless parseFilename got a
     * 31-character name.
     */
    public  String inst = null;
    public  Long sclk = null;
    public  String prod = null;
    public  String site = null;
    public  String pos = null;
    public  String seq = null;
    public  String eye = null;
    public  String filt = null;
    public  String who = null;
    public  String ver = null;
    public  String ext = null;

    /**
     * Creates empty label tables only; readStream or setData must run before a scene can be built.
     */
    public EDRXYZImageStream()
    {
	headerTags = new Hashtable();
	groupTags = new Hashtable();
	objectTags = new Hashtable();
    }

    /**
     * A null filename throws from filename.length() in parseFilename.
     */
    public EDRXYZImageStream(String filename)
    {
	this();
	parseFilename( filename );
    }
    
    /**
     * The image is attached before any data are processed, so a later readStream or setData will
     * produce texture coordinates.
     */
    public EDRXYZImageStream(BufferedImage I, String filename)
    {
	this( filename );
	bufImage = I;

    }

    public Hashtable getHeaderTags() { return headerTags; }
    public Hashtable getGroupTags() { return groupTags; }
    public Hashtable getObjectTags() { return objectTags; }

    /**
     * Returns null when no group of that name was read; keys are lowercase because the tokenizer
     * lowercases words.
     */
    public Hashtable getGroup( String key )
    {
	return (Hashtable)( groupTags.get( key ));
    }

    public Hashtable getObject( String key )
    {
	return (Hashtable)( objectTags.get( key ));
    }
    
    /**
     * Sets the image and XYZ float data and builds the mesh.
     */
    public void setData(BufferedImage image, float[] fData, int nBands)
    {
	// Label parsing is bypassed: width and height come from the image, so fData must hold nBands
	// planes of width*height floats each, X then Y then Z.
	bufImage = image;
	floatData = fData;
	iWidth = image.getWidth();
	iHeight = image.getHeight();
	numBands = nBands;
	// Rebuilds pointData, textureData and faceIndices, then drops floatData.
	processFloatData();
    }
    
    /**
     * Returns whether an image is attached.
     */
    boolean hasImage() { return ( bufImage != null ); }
    
    /**
     * Parses the filename, which we should be guaranteed is formatted
     * according to an EDR image file.
     */
    public void parseFilename( String filename )
    {
	// Fields sit at fixed positions, for example characters 2-10 as the nine-digit sclk and 27-30
	// as the four-character ext; any other length changes no field.
	if ( filename.length() == 31 )
	{
	    if (( DEBUG & 0x10 ) != 0 )
		System.out.println("parsing filename : " + filename);
	    // Integer and Long parsing throw NumberFormatException if the scid or sclk positions hold
	    // anything but digits.
	    scid   = new Integer( filename.substring(0,1) );
	    inst   = new String( filename.substring(1,2) );
	    sclk   = new Long( filename.substring(2,11) );
	    prod   = new String( filename.substring(11,14) );
	    site   = new String( filename.substring(14,16) );
	    pos    = new String( filename.substring(16,18) );
	    seq    = new String( filename.substring(18,23) );
	    eye    = new String( filename.substring(23,24) );
	    filt   = new String( filename.substring(24,25) );
	    who    = new String( filename.substring(25,26) );
	    ver    = new String( filename.substring(26,27) );
	    ext    = new String( filename.substring(27,31) );
	    if (( DEBUG & 0x10 ) != 0 )
	    {
		System.out.println("scid = " + this.scid );
		System.out.println("inst = " + this.inst );
		System.out.println("sclk = " + this.sclk );
		System.out.println("prod = " + this.prod );
		System.out.println("site = " + this.site );
		System.out.println("pos  = " + this.pos );
		System.out.println("seq  = " + this.seq );
		System.out.println("eye  = " + this.eye );
		System.out.println("filt = " + this.filt );
		System.out.println("who  = " + this.who );
		System.out.println("ver  = " + this.ver );
		System.out.println("ext  = " + this.ext );
	    }
	}
	else
	{
	    System.out.println("PDS Data Product has wrong filename length.");
	    System.out.println("Filename is " + filename + ", its length is " + filename.length() + " chars, it should be 31.");
	}
    }
    
    
    /**
     * Converts from a valid two-digit site_index to a two-digit site-string using the following
     * scheme.  
     *   00-99 ---> "00"-"99"   : digits used as-is
     *  100-1035 ---> "a0"-"z9" : a letter as the leading digit
     * 1036-1295 ---> "0a"-"9z" : a letter as the trailing digit
     * return "##" for invalid site indices.
     */
    public static String siteIndexToString( int siteIndex )
    {
	// Worked examples: 42 gives "42", 100 gives "a0", 137 gives (137-100)/36 = 1, so 'b', with
	// remainder 1, so "b1", 1036 gives "0a", and 1295 gives "9z".
	char[] siteChars = new char[2];
	
	if ( siteIndex < 100 )
	{
	    // site index 0-99 ---> "00"-"99"
	    siteChars[ 0 ] = Character.forDigit( siteIndex / 10, 10 );
	    siteChars[ 1 ] = Character.forDigit( siteIndex % 10, 10 );
	}
	else if ( siteIndex < 100 + 26*36 )
	{
	    // site index 100-1035 ---> "a0"-"z9"
	    siteChars[ 0 ] = Character.forDigit( 10 + ((siteIndex - 100)/36), Character.MAX_RADIX );
	    // tmp is (siteIndex-100) mod 36, so the trailing character can be any base-36 digit from
	    // 0-9 or a-z; 1035 gives "zz".
	    int tmp = (siteIndex - 100 - 36*((siteIndex - 100) / 36 ));
	    siteChars[ 1 ] = Character.forDigit( tmp, Character.MAX_RADIX );
	}
	else if ( siteIndex < 100 + 26*36 + 26*10 )
	{
	    // site index 1036-1295 ---> "0a"-"9z"
	    siteChars[ 0 ] = Character.forDigit( (siteIndex - 100 - 26*36)/ (Character.MAX_RADIX - 10 ), 10 );
	    // The first character is the decimal quotient (siteIndex-1036)/26 and the second is a
	    // letter from the remainder; for 1100, 64/26 = 2 and 64-52 = 12, and 10+12 = 22 is 'm',
	    // giving "2m".
	    int tmp = siteIndex - 100 - 26*36 - ( 26*( (siteIndex - 100 - 26*36)/26 ));
	    siteChars[ 1 ] = Character.forDigit( 10 + tmp, Character.MAX_RADIX );
	}
	else
	{
	    // Any index of 1296 or more gets "##", which siteStringToIndex maps back to 1296.
	    siteChars[ 0 ] = '#';
	    siteChars[ 1 ] = '#';
	}
	String siteString = new String( siteChars );
	System.out.println("siteIndex = " + siteIndex + " ===> siteString = " + siteString );
	return siteString;
    }
    
    /**
     * Converts from a valid two-digit site-string to a two-digit site-index using the following
     * scheme.  
     *   00-99 ---> "00"-"99"   : digits used as-is
     *  100-1035 ---> "a0"-"z9" : a letter as the leading digit
     * 1036-1295 ---> "0a"-"9z" : a letter as the trailing digit
     * return the index 1296 for all invalid site indices strings.
     */
    public static int siteStringToIndex( String siteString ) 
    {
	int index;
	// 26*36 + 36*10 = 1296, one past the last index the encoder produces.
	if( siteString.equals("##") ) return 26*36 + 36*10;
	// Both characters are read as base-36 digits, so '0'-'9' give 0-9 and letters of either case
	// give 10-35.
	int tens = Character.digit( siteString.charAt(0), Character.MAX_RADIX );
	int ones = Character.digit( siteString.charAt(1), Character.MAX_RADIX );

	if ( tens <= 9 && ones <= 9 )
	{
	    // Two digits: "42" gives 42.
	    index = tens*10 + ones;
	}
	else if ( tens > 9 ) 
	{	    
	    // Letter first: "b1" gives 100 + 36*1 + 1 = 137.
	    index = 100 + 36*( tens - 10 ) + ones;
	}
	else 
	{
	    // Digit then letter: "2m" gives 100 + 936 + 52 + 22 - 10 = 1100, the inverse of
	    // siteIndexToString.
	    index = 100 + 26*36 + 26 * tens + ones - 10; 
	}
	System.out.println("siteString = " + siteString + " ===> siteIndex = " + index );
	return index;
    }
    /*
     * Builds a point Shape3D from the point positions.      
     */
    public Shape3D buildPointShape() {
    	
		// Requires pointData and faceIndices from processFloatData; the triangle index list
		// doubles as this shape's index list.
		DynamicShape3D shape = new DynamicShape3D();
		
		int geometryFlags = GeometryArray.COORDINATES;
		Texture texture = null;
		Texture texture_back = null;
		// do_tex tests the image attached now, while textureData was filled only if an image was
		// attached when processFloatData ran, so both must agree.
		boolean do_tex = hasImage();
		// Normals are used only when there is exactly one per point; processFloatData leaves
		// normalData empty, so this is false whenever any point was kept.
		boolean do_norms = (normalData != null) && (normalData.length == pointData.length );
		if ( do_tex ) {	
			System.out.println( "Doing texture code" );
			geometryFlags |= GeometryArray.TEXTURE_COORDINATE_2;
			// TextureLoader builds the Java 3D texture from the attached BufferedImage.
			texture = ( new TextureLoader( bufImage ) ).getTexture();
			
			// Now just use some silly spectrum image url for back texture.
			String filename = "spectrum.jpg";
			String path = "/resources/images/" + filename;
			texture_back = ( new TextureLoader( getClass().getResource( path) , null )).getTexture();
		}
		if ( do_norms ) {
			geometryFlags |= GeometryArray.NORMALS;
		}
	       	
		// Vertex count is pointData.length and index count is faceIndices.length; the same index
		// array drives coordinates, normals and texture coordinates.
		IndexedGeometryArray ipoints = Java3DGeometryUtils.createIndexedGeometryArray( 2, 
												   pointData.length, 
												   faceIndices.length,
												   geometryFlags );
		
		ipoints.setCoordinateIndices( 0, faceIndices );
		ipoints.setCoordinates( 0, pointData );

		if ( do_norms ) {
			ipoints.setNormalIndices( 0, faceIndices );
			ipoints.setNormals( 0, normalData );
		}
			
		// Appearance
		Appearance a = shape.getAppearance();
		if ( a == null ) { 
			a = new Appearance();
		}
	       	 		
		TextureAttributes ta = new TextureAttributes();
		// MODULATE multiplies the texture colour by the shaded surface colour.
		ta.setTextureMode( TextureAttributes.MODULATE );
		a.setTextureAttributes( ta );
	 		
		if ( do_tex ) {
			ipoints.setTextureCoordinateIndices( 0, 0, faceIndices );
			ipoints.setTextureCoordinates( 0, 0, textureData );
			a.setTexture( texture );
			
		}
	
		shape.setGeometry( ipoints );
		Java3DUtils.setStandardPermissions( a );
		
		PointAttributes pta = new PointAttributes();
		// Point size gets read and write capabilities so it can be changed while the shape is
		// live.
		pta.setPointSize( 0.5f );
		pta.setCapability( PointAttributes.ALLOW_SIZE_READ );
		pta.setCapability( PointAttributes.ALLOW_SIZE_WRITE );
		a.setPointAttributes( pta );
	
		a.setCapability( a.ALLOW_POINT_ATTRIBUTES_READ );
		a.setCapability( a.ALLOW_POINT_ATTRIBUTES_WRITE );
		
		shape.setAppearance( a );

		return shape;
	
    }
 
 
    /*
     * Builds a triangle Shape3D from the point positions.      
     */
    public Shape3D buildTriangleShape() {
    		
		// Builds the indexed triangle mesh that getScene uses; it needs pointData, faceIndices
		// and, when textured, textureData from processFloatData.
		DynamicShape3D shape = new DynamicShape3D();
		
		int geometryFlags = GeometryArray.COORDINATES;
		Texture texture = null;
		Texture texture_back = null;
		boolean do_tex = hasImage();
		boolean do_norms = (normalData != null) && (normalData.length == pointData.length );
		if ( do_tex ) {	
			System.out.println( "Doing texture code" );
			geometryFlags |= GeometryArray.TEXTURE_COORDINATE_2;
			texture = ( new TextureLoader( bufImage ) ).getTexture();
			
			// Now just use some silly spectrum image url for back texture.
			String filename = "spectrum.jpg";
			String path = "/resources/images/" + filename;
			System.out.println("url = " + getClass().getResource( path ));
			texture_back = ( (new TextureLoader( getClass().getResource( path), null ))).getTexture();
		}
		geometryFlags |= GeometryArray.NORMALS;
		// do_colors must have the value it had during processFloatData, because colorData is
		// filled only then.
		if ( do_colors ) {
			geometryFlags |= GeometryArray.COLOR_3;
		}
	       	
		// Same vertex and index counts as the point shape; only the first argument differs.
		IndexedGeometryArray itris = Java3DGeometryUtils.createIndexedGeometryArray( 1, 
												   pointData.length, 
												   faceIndices.length,
												   geometryFlags );
										
		itris.setCoordinateIndices( 0, faceIndices );
		itris.setCoordinates( 0, pointData );

		if ( do_norms ) {
			itris.setNormalIndices( 0, faceIndices );
			 itris.setNormals( 0, normalData );
		}
			
		// Appearance
		Appearance a = shape.getAppearance();
		if ( a == null ) { 
			a = new Appearance();
		}
	       	 		
		Java3DUtils.setStandardPermissions( a );
		
		
		if ( do_tex ) {
			TextureAttributes ta = new TextureAttributes();
		
			// REPLACE shows the texture colour as it is instead of combining it with the surface
			// colour.
			ta.setTextureMode( TextureAttributes.REPLACE ); 
			  TextureAttributes ta2 = new TextureAttributes();
			ta2.setTextureMode( TextureAttributes.REPLACE ); 
				// Unit 0 carries the image texture and uses texture-coordinate set 0; unit 1 has
				// attributes but no texture.
				TextureUnitState[] textureStates = new TextureUnitState[2];
				textureStates[ 0 ] = new TextureUnitState( texture, ta, null);
				textureStates[ 0 ].setCapability( textureStates[ 0 ].ALLOW_STATE_READ );
				textureStates[ 0 ].setCapability( textureStates[ 0 ].ALLOW_STATE_WRITE );
		       
				textureStates[ 1 ] = new TextureUnitState( null, ta2, null);
				textureStates[ 1 ].setCapability( textureStates[ 0 ].ALLOW_STATE_READ );
				textureStates[ 1 ].setCapability( textureStates[ 0 ].ALLOW_STATE_WRITE );
			
		       a.setTextureUnitState( textureStates );
	
			
			// Texture coordinates are indexed by the same faceIndices as the coordinates, so
			// textureData must line up one-to-one with pointData.
			itris.setTextureCoordinateIndices( 0, 0, faceIndices );
			itris.setTextureCoordinates( 0, 0, textureData );
			
			
		}
		if ( do_colors ) {
			itris.setColorIndices( 0, faceIndices );
			// processFloatData builds every colorData entry as black.
			itris.setColors( 0, colorData );
		}
				
		shape.setGeometry( itris );
		shape.setAppearance( a );

		return shape;
	
    }
 
    /**
     * Sets the transform from site coordinates to world coordinates.
     */
    public void setTransform( Transform3D t3d )
    { siteToWorld = new Transform3D( t3d ); }

    /**
     * Returns the transform from site coordinates to world coordinates.
     */
    public void getTransform( Transform3D t3d )
    { t3d.set( siteToWorld ); }
    
    /**
     * Transforms ths point and normal data in place.
     */
    public void transform( Transform3D t3d ) {
	// Points get the full transform, translation included; Java 3D transforms Vector3f normals
	// without the translation.
	if ( pointData != null )
	{
	    for ( int i = 0; i < pointData.length; i++ )
	    {
		// Null entries are skipped in both arrays.
		if ( pointData[ i ] != null ) t3d.transform( pointData[ i ] );
	    }
	}
	if ( normalData != null )
	{
	    for( int i = 0; i < normalData.length; i++ )
	    {
		if ( normalData[ i ] != null ) t3d.transform( normalData[ i ] );
	    }
	}
    }
	

    /**
     * Number of XYZ objects = 1 (maybe later more for fly-through animation)
     * Builds the triangle mesh shape for three-band (XYZ) data; returns null otherwise.
     */
    public BranchGroup getScene() {
    	 System.out.println( "calling getScene()");
		BranchGroup sceneRoot = null;
		
	
		Point3f zeroPt = new Point3f( (float)0.0, (float)0.0, (float)0.0 );
		
		int numValidPoints = 0;
	
		if ( numBands == 3 )
		{
			sceneRoot = new BranchGroup();
			Java3DUtils.setStandardPermissions( sceneRoot );
		
			Shape3D shape = null;
			
			// For now
			shape = buildTriangleShape();
			// buildTriangleShape depends on processFloatData having already run through readStream
			// or setData.
			Java3DUtils.setStandardPermissions( shape );
			sceneRoot.addChild( shape);
		}
		return sceneRoot;
    }
    
    public void readStream( InputStream is ) {
	// The reader is passed on, but the tokenizer reads straight from is, which lets getVICARHeader
	// and getFloatsToEOF go on reading the same stream after the label.
	BufferedReader reader = new BufferedReader( new InputStreamReader( is ));
	EDRImageParser st = new EDRImageParser( reader, is );
	long time = 0;
	// DEBUG bit 8 times the readFile call.
	if (( DEBUG & 8 ) != 0 )
	{    
	    time = System.currentTimeMillis();
	}
	readFile( st );
	if (( DEBUG & 8 ) != 0 )
	{
	    time = System.currentTimeMillis() - time;
	    System.out.println("Read file: "+time+" ms");
	    time = System.currentTimeMillis();
	}
    }
    

    /**
     * Not implemented; always returns null.
     */
    public Image createImage( String urlString ) {
	return (Image)null;	
    }

    public Point3f[] getData() {
	return null;
    }

    void processHeader()
    {
	// Dumps all three label tables when bit 0x10 is set.
	if ( (DEBUG & 0x10) != 0 ) {
	    Enumeration keysEnum = headerTags.keys();
	    Enumeration elementsEnum = headerTags.elements();
	    while ( elementsEnum.hasMoreElements() ) {
		System.out.println("("+keysEnum.nextElement() + " , " + elementsEnum.nextElement() +")");
	    }
	    
	    keysEnum = groupTags.keys();
	    Enumeration elementsEnum1 = groupTags.elements();
	    while ( elementsEnum1.hasMoreElements() ) {
		System.out.println("("+keysEnum.nextElement() + " , " + elementsEnum1.nextElement() +")");
	    }

	    keysEnum = objectTags.keys();
	    Enumeration elementsEnum2 = objectTags.elements();
	    while ( elementsEnum2.hasMoreElements() ) {
		System.out.println("("+keysEnum.nextElement() + " , " + elementsEnum2.nextElement() +")");
	    }
	}

	// If the label has no image object, getObject returns null and the next lookup throws.
	Hashtable imageObject = getObject("image");
	String samplebitmask = (String)imageObject.get(new String("sample_bit_mask"));

	// Each value is the concatenation of the tokens after '='; a value that isn't a plain integer
	// throws NumberFormatException.
	numBits = Integer.parseInt( (String)imageObject.get(new String("sample_bits")) );
	
	numBands = Integer.parseInt( (String)imageObject.get(new String("bands")) );


	String lineStr = (String)imageObject.get(new String("lines"));
	String lineSamplesStr = (String)imageObject.get(new String("line_samples"));
	// lines is the row count (height) and line_samples the column count (width).
	iWidth = Integer.parseInt( lineSamplesStr );
	iHeight = Integer.parseInt( lineStr );
	System.out.println("File has dimensions (" + iWidth + "," + iHeight + ") with " + numBits + " bits per sample.");
	
	// Size of the VICAR header
	Hashtable imageHeaderObject = getObject("image_header");
	// The label must also have an image_header object with a bytes field.
	vicarHeaderSize = Integer.parseInt( (String)imageHeaderObject.get("bytes") );
	System.out.println("VICAR header has " + vicarHeaderSize + " bytes.");
    }

    /**
     * Reads in the file.
     */    
    void readFile( EDRImageParser st )
    {
	int fieldType = 0;
	try
	{
	    // Parse the label into the header, group and object tables.
	    if ( !st.getToken() )
	    {
	    return;
	    }
	    // Prints the first label token, already lowercased by the tokenizer.
	    System.out.println( st.sval );    // this parses out the PDS string.
	    // The second token and the rest of the first line are discarded before field parsing
	    // starts.
	    st.getToken();           // skip the next token
	    st.skipToNextLine();     // skip the stuff till EOL

	    // Set on the end keyword, which stops label parsing before the next token is read.
	    boolean pixelDataFlag = false;
	    String groupName;
	    parseLabel:
	    {
	    do
	    {
		if ( (st.ttype == StreamTokenizer.TT_EOF ) || pixelDataFlag ) break parseLabel;
		if (( DEBUG & 0x10 ) != 0 )
		{
		    System.out.print("Token ");
		    if ( st.ttype == StreamTokenizer.TT_EOL )
			System.out.println("EOL");
		    else if ( st.ttype == StreamTokenizer.TT_WORD )
			System.out.println(st.sval);
		    else
			System.out.println( (char)st.ttype );
		}
		if ( st.ttype == StreamTokenizer.TT_WORD )
		{
		    // Group syntax is group = NAME followed by field = value lines until end_group; the
		    // two getToken calls consume '=' and NAME.
		    if ( st.sval.equals("group") )
		    {
			if (( DEBUG & 0x10 ) != 0 ) System.out.println("Started reading group.");
			Hashtable groupFields = new Hashtable();
			st.getToken(); // slurp on
			st.getToken(); // slurp on
			groupName = new String(st.sval);
			String groupField = "";
			String groupValue = "";
			boolean groupDone = false;
			do
			{
			    boolean fieldDone = false;
			    boolean valueDone = false;
			    groupField = "";
			    do
			    {
				st.getToken();
				// A line end before '=' discards any words collected for the field so far.
				if ( st.ttype == StreamTokenizer.TT_EOL )
				{
				    groupField = "";
				}
				if ( st.ttype == StreamTokenizer.TT_WORD )
				{
				    // end_group marks the group finished, but its own '= NAME' pair is still read
				    // so the stream stays aligned, and it is not stored.
				    if ( st.sval.equals("end_group") ) groupDone = true;
				    // '=' arrives as a word token because wordChars covers it; several words
				    // before it are joined without spaces.
				    if ( !st.sval.equals("=") ) 
				    {
					groupField += st.sval;
				    }
				    else
				    {
					fieldDone = true;
				    }
				}
			    }
			    while ( !fieldDone );
			    groupValue = "";
			    // Get the value
			    while ( !valueDone )
			    {
				st.getToken();
				// Value tokens up to EOL are concatenated, and ordinary-character tokens such as
				// ',' or '{' carry no sval and are written as ','; so (1,2), tokenized as "(1",
				// ',', "2)", is rebuilt as "(1,2)".
				if ( st.ttype != StreamTokenizer.TT_EOL )
				{
				    if ( st.sval != null )
				    {
					groupValue += st.sval;
				    }
				    else
				    {
					groupValue += ",";
				    }
				}
				else
				    valueDone = true;
			    }
			    // Do something with the two strings
			    
			    if ( !groupDone&& !groupField.equals("") )
			    {
				if (( DEBUG & 0x10 ) != 0 ) System.out.println("Mapping group field : " + groupField + "--->" + groupValue );
				groupFields.put(groupField, groupValue);
			    }
			}
			while ( !groupDone );
			// Stash this away
			groupTags.put(groupName,groupFields);
			if (( DEBUG & 0x10 ) != 0 ) System.out.println("Finished reading group.");
		    }
		    else if ( st.sval.equals("object") )
		    {
			if (( DEBUG & 0x10 ) != 0 ) System.out.println("Started reading object.");
			// Read like a group and ended by end_object; objects such as image and image_header
			// are what processHeader looks up.
			Hashtable objectFields = new Hashtable();
			st.getToken(); // slurp on
			st.getToken(); // slurp on
			String objectName = new String(st.sval);
			String objectField = "";
			String objectValue = "";
			boolean objectDone = false;
			do
			{
			    boolean fieldDone = false;
			    boolean valueDone = false;
			    objectField = "";
			    do
			    {
				st.getToken();
				if ( st.ttype == StreamTokenizer.TT_WORD )
				{
				    if ( st.sval.equals("end_object") ) objectDone = true;
				    if ( !st.sval.equals("=") ) 
				    {
					objectField += st.sval;
				    }
				    else
				    {
					fieldDone = true;
				    }
				}
			    }
			    while ( !fieldDone );
			    objectValue = "";
			    // Get the value
			    while ( !valueDone )
			    {
				st.getToken();
				if ( st.ttype != StreamTokenizer.TT_EOL )
				{
				    objectValue += st.sval;
				}
				else
				    valueDone = true;
			    }
			    // Do something with the two strings
			    if ( !objectDone && !objectField.equals("") )
			    {
				if (( DEBUG & 0x10 ) != 0 ) System.out.println("Mapping object field : " + objectField + "--->" + objectValue );
				objectFields.put(objectField, objectValue);
			    }
			}
			while ( !objectDone );
			// Stash this away
			objectTags.put(objectName,objectFields);
			
			if (( DEBUG & 0x10 ) != 0 ) System.out.println("Finished reading object.");
		    }
		    else if ( st.sval.equals("end") )
		    {
			// end closes the label, and the pixel data follow in the raw stream.
			pixelDataFlag = true;
			if (( DEBUG & 0x10 ) != 0 ) System.out.println("Detected start of pixel data.");
		    }
		    else
		    {
			// A top-level field = value line; the first word is kept and any later words before
			// '=' are appended to it.
			String groupField = new String(st.sval);
			String groupValue = "";
			// Stash away header field
			boolean fieldDone = false;
			boolean valueDone = false;
			do
			{
			    
			    st.getToken();
			    if ( st.ttype == StreamTokenizer.TT_WORD )
			    {
				if ( !st.sval.equals("=") ) 
				{
				    groupField += st.sval;
				}
				else
				{
				    fieldDone = true;
				}
			    }
			}
			while ( !fieldDone );
			// Get the value
			while ( !valueDone )
			{
			    st.getToken();
			    if ( st.ttype != StreamTokenizer.TT_EOL )
			    {
				groupValue += st.sval;
			    }
			    else
				valueDone = true;
			}
			// Do something with the two strings
			if ( !groupField.equals("") )
			{
			    if (( DEBUG & 0x10 ) != 0 ) System.out.println("Mapping header field : " + groupField + "--->" + groupValue );
			    headerTags.put(groupField, groupValue);
			}
		    }
		}
	    } while ( st.getToken() );
	    // Tokenizer failed before the label was finished.
	    return;
	    }

	}
	catch( Exception e )
	{
	    System.out.println(e);
	    e.printStackTrace();
	}

	// Reached after end or EOF, and also after an exception caught during label parsing; a failed
	// getToken returns earlier and reads no pixel data.
	processHeader();
	
	// Finished dealing with string labels, now read pixel data 
	
	// Grab VICAR header
	st.getVICARHeader();

	// Grab pixel data
	floatData = st.getFloatsToEOF( numBits, iWidth, iHeight, numBands);
	
	// Turns the planar float buffer into vertices and faces.
	processFloatData();
    }

    /**
     * Downsamples the XYZ data by scaling
     */
    public void setScale( int xScale, int yScale )
    {
	// Takes effect only on the next processFloatData; for example, 2,2 samples every other row and
	// column.
	this.xScale = xScale;
	this.yScale = yScale;
    }
    
    	 int xScale = 1;
    	 int yScale = 1;
    
    boolean do_colors = false; // if true, per-vertex colors are added to the mesh

    void processFloatData()
    {
	// Three bands are taken as X, Y and Z.
	Point3f p_ij;
	// Floats are planar: X at offset, Y at bandsize+offset and Z at 2*bandsize+offset. With width
	// 4 and height 3, bandsize is 12 and pixel (row 1, column 2) has offset 6, so its X, Y and Z
	// are floats 6, 18 and 30.
	int bandsize = iHeight * iWidth;
	boolean do_tex = hasImage();
	// Kept false, so normalData ends up empty.
	boolean do_norms = false;

	Point3f  zeroPt = new Point3f( (float)0.0, (float)0.0, (float)0.0 );
	
	if ( numBands == 3 )
	{

	    System.out.println("(Height,Width) = (" + iHeight + "," + iWidth +")");
	    
		IntHashtable meshVertices = null;
		// Maps grid offset i*iWidth+j to its TriMeshVertex, so the face pass can find neighbours
		// by offset arithmetic.
		meshVertices = new IntHashtable();
		
		ArrayList pointList = new ArrayList();
		ArrayList texCoordList = new ArrayList();
		ArrayList normList = new ArrayList();
		ArrayList colorList = new ArrayList();
		 
		TriMeshVertex triVertex = null;
		int meshIndex = 0;
		
		// The last yScale rows and the last xScale columns are never sampled; height 3 with yScale
		// 1 samples rows 0 and 1 only.
		for ( int i = 0; i < iHeight - yScale; i+=yScale )
		{
		    for ( int j = 0; j < iWidth - xScale; j+=xScale )
		    {
			int offset = i*iWidth + j;
			p_ij = new Point3f( floatData[offset], 
					    floatData[ bandsize + offset ], 
					    floatData[ bandsize*2 + offset ] );
			// A sample whose X, Y and Z are all zero counts as no data and gets no vertex, which
			// leaves a hole that the face pass skips.
			if ( !p_ij.equals(zeroPt ))
			{
			    // Add the point to the point set
			    triVertex = new TriMeshVertex( p_ij, meshIndex++ );
		
			    // meshIndex counts only the kept points, so it equals the point's position in
			    // pointList and later in pointData.
			    meshVertices.put( offset, triVertex );
			    pointList.add(p_ij);

			  // Add texture coordinates
			  if ( do_tex )                	
				{
				// Add a texture coordinate for this point
				TexCoord2f t_ij = new TexCoord2f( (float)(j)/(float)(iWidth), 
				                                  (float)1.0 - ((float)i)/(float) (iHeight ) );
				// u = j/width and v = 1 - i/height, so row 0 maps to v = 1; column 2, row 1 of a
				// 4x3 image gives (0.5, 0.667).
				texCoordList.add( t_ij );
				}
				
				// Add normals
				if ( do_norms )
				{
				normList.add( new Vector3f( (float) 0.0, (float) 0.0, (float) (-1.0 )));
				}
			  // Add colors
			  if ( do_colors )
			  {					
				colorList.add( new Color3f( (float)0.0, (float)0.0, (float) 0.0 ));
			   }
							
			}
		    }
		}
		
		// Convert to point arrays
		pointData = new Point3f[pointList.size()];
		textureData = new TexCoord2f[ texCoordList.size()];
		normalData = new Vector3f[ normList.size()];
		colorData = new Color3f[ colorList.size()];
		for ( int i = 0; i < pointList.size(); i++ ) pointData[i] = (Point3f)pointList.get(i);
			
		for ( int i = 0; i < texCoordList.size(); i++ ) textureData[i] = (TexCoord2f)texCoordList.get(i);
		for ( int i = 0; i < normList.size(); i++ ) normalData[i] = (Vector3f)normList.get(i);
		for ( int i = 0; i < colorList.size(); i++ ) colorData[i] = (Color3f)colorList.get(i);
			
		ArrayList faceIndicesList = new ArrayList();
		
		// Each visited cell is a quad whose corners are xScale columns and yScale rows apart; the
		// null checks below treat a corner with no stored vertex as missing.
		for ( int i = 0; i < iHeight - 1; i+=yScale )
		{
		    for ( int j = 0; j < iWidth - 1; j+=xScale )
		    {
			// form two triangles
		    	int offset = i*iWidth + j;
			TriMeshVertex topLeft = (TriMeshVertex) meshVertices.get( offset );
			TriMeshVertex topRight = (TriMeshVertex) meshVertices.get( offset + xScale );
			TriMeshVertex bottomLeft = (TriMeshVertex) meshVertices.get( offset + iWidth *yScale);
			TriMeshVertex bottomRight = (TriMeshVertex) meshVertices.get( offset + iWidth*yScale + xScale );
			
			// Create a new triangle
			if ( topLeft != null && topRight != null && bottomLeft != null && bottomRight != null )	
			{
				// With all four corners present, the quad is split along the bottomLeft-topRight
				// diagonal into (bottomLeft, topRight, topLeft) and (bottomLeft, bottomRight,
				// topRight).
				TriangleFace newFace = new TriangleFace( bottomLeft.index, topRight.index, topLeft.index );
		
				faceIndicesList.add( newFace );
		
				newFace = new TriangleFace( bottomLeft.index, bottomRight.index, topRight.index );
		
				faceIndicesList.add( newFace );
			}
			else
			{
			// Create a new triangle
			if( topLeft == null && topRight != null && bottomLeft != null && bottomRight != null )
			{
			// bottom triangle only		 
			    TriangleFace newFace = new TriangleFace( bottomLeft.index, bottomRight.index, topRight.index );
			    // With exactly one corner missing, the triangle of the other three is kept; two or
			    // more missing corners give no face.
			    faceIndicesList.add( newFace );
			}
			else if ( topLeft != null && topRight == null && bottomLeft != null && bottomRight != null )
			{
			// bottom triangle only	
				TriangleFace newFace = new TriangleFace( bottomLeft.index, bottomRight.index, topLeft.index );
				faceIndicesList.add( newFace );
			}
			else if (topLeft != null && topRight != null && bottomLeft == null && bottomRight != null )
			{
			// top triangle only
			    TriangleFace newFace = new TriangleFace( topLeft.index, bottomRight.index, topRight.index );
			    faceIndicesList.add( newFace );
			}
			else if(topLeft != null && topRight != null && bottomLeft != null && bottomRight == null )
			{
			// top triangle only
				TriangleFace newFace = new TriangleFace( topLeft.index, bottomLeft.index, topRight.index );
				faceIndicesList.add( newFace );
			}
		     }
		 }
	     }
	 
     System.out.println("There are " + faceIndicesList.size() + " triangles in this mesh.");
     
     // Three ints per face: 2 faces give 6 entries, with face k at 3k to 3k+2.
     faceIndices = new int[faceIndicesList.size()*3];
	 int faceIndex = 0;
    {
	
	    for ( int i = 0; i < faceIndicesList.size(); i++ )
	    {
	
	    	 TriangleFace newFace = (TriangleFace)faceIndicesList.get(i);
	  		faceIndices[ 3*faceIndex + 0 ] = newFace.i1;
	  		faceIndices[ 3*faceIndex + 1 ] = newFace.i2;
	  		faceIndices[ 3*faceIndex + 2 ] = newFace.i3;
	  		faceIndex++;
	    }
		
    }
    
	}
	// Drops the raw floats even when no mesh was built, so running processFloatData again needs
	// new data from readFile or setData.
	floatData = null;
		
    }
	
    
    void reMesh()
    {
    	
    }

    /**
     * Links a kept grid sample to its index in pointData.
     */
    class TriMeshVertex
    {
	Point3f pt;
	int index;      // vertex index in pointData
	TriMeshVertex( Point3f p, int index ) { pt = p; this.index = index; }
    }
    
    /**
     * Holds the three pointData indices of one triangle, in the order they are written to
     * faceIndices.
     */
    class TriangleFace
    {
	int i1;
	int i2;
	int i3;
	TriangleFace( int i1, int i2, int i3 )
	{
	    this.i1 = i1;
	    this.i2 = i2;
	    this.i3= i3;
	}
    }
    

    /**
     * Tokenizer for the PDS text label that also reads the raw VICAR and float bytes from the same
     * InputStream once the label is done.
     */
    class EDRImageParser extends StreamTokenizer
    {
	private static final char    BACKSLASH = '\\';
	Reader myReader;
	InputStream myInputStream;
	
	void setup()
	{
	    // Starts with every character ordinary; printable ASCII from '!' to '~' then become word
	    // characters, so '=' and numbers such as 2048 come back as words, with no numeric parsing.
	    resetSyntax();
	    
	    // Specify that end-of-line tokens should be returned by this tokenizer
	    eolIsSignificant(true);

	    // Words are lowercased, which is why readFile and processHeader compare against lowercase
	    // names.
	    lowerCaseMode(true);
	    wordChars('!', '~');
	    // Recognize C-style comments
	    slashStarComments(true);
	    
	     
	    // Specify that white space should be skipped
	    whitespaceChars('\r','\u0020');
	    
	    // These characters are taken back out of the word set and come back as single-character
	    // tokens with no sval.
	    ordinaryChar('#');
	    ordinaryChar('/');
	    ordinaryChar('\\'); // needed to make backslash ordinary character.
	    
	    ordinaryChar('{');
	    ordinaryChar('[');
	    ordinaryChar('}');
	    ordinaryChar(']');
	    ordinaryChar(',');
	}
	
	/**
	 * Reads the next token, joining lines continued with a backslash.
	 */
	boolean getToken()
	{
	    try
	    {
		while (true)
		{
		    // A backslash followed by a line end is dropped and the next token is read; a
		    // backslash followed by anything else yields that following token. Returns true even
		    // at EOF and false only on an IOException.
		    int t = nextToken();
		    if ( t == BACKSLASH )
		    {
			t = nextToken();
			if ( ttype != ((int)'\n') )
			{
			    break;
			}
		    }
		    else
		    {
			break;
		    }
		}
		return true;
	    }
	    catch (IOException e) 
	    {
		System.err.println("IO error on line " + lineno() + ": " + e.getMessage() );
	    }
	    return false;
	}
	
	void printToken()
	{
	    switch(ttype)
	    {
	    case TT_EOF:
		System.out.println("Token EOF");
		break;
	    case TT_EOL:
		System.out.println("Token EOL");
		break;
	    case TT_WORD:
		System.out.println("Token TT_WORD: " + sval);
		break;
	    case '#':
		System.out.println("Token #");
		break;
	    case '/':
		System.out.println("Token /");
		break;
	    case '{':
		System.out.println("Token {");
		break;
	    case '}':
		System.out.println("Token }");
		break;
	    case '\\':
		System.out.println("Token \\");
		break;
	    case '[':
		System.out.println("Token [");
		break;
	    case ']':
		System.out.println("Token ]");
		break;
	    default:
		break;
	    }
	    
	}
	
	boolean skipToNextLine() 
	{
	    boolean done = false;
	    // Stops on the next EOL token and leaves ttype on it; returns false only if getToken
	    // fails.
	    while ( ttype != StreamTokenizer.TT_EOL) 
	    {
		if ( !getToken() ) return false;
	    }
	    return true;
	}
	
	boolean getNumber()
	{
	    try
	    {
		// Skips non-word tokens up to the next word and parses it with Double.valueOf into nval;
		// ']', EOF or a word that isn't a number gives false.
		do
		{
		    getToken();
		    if ( ttype == ']' || ttype == StreamTokenizer.TT_EOF ) return false;
		}
		while ( ttype != StreamTokenizer.TT_WORD );
		nval = Double.valueOf( sval );
	    }
	    catch( Exception e )
	    {
		System.err.println("EDRImageParser::getNumber()::error on string " + sval );
		System.err.println(e.getMessage());
		return false;
	    }
	    return true;
	}
	
	double parseScientificDouble() 
	throws IOException
	{
	    // Integer.MIN_VALUE marks that no exponent was found. nval 1.5 followed by the token e3
	    // gives 1.5 * 10^3 = 1500; any other token is pushed back and nval is returned unchanged.
	    int exponent = Integer.MIN_VALUE;
	    double mantissa = nval;
	    nextToken();
	    if ( sval != null )
	    {
		String svalLC = sval.toLowerCase();
		if ( svalLC.indexOf("e") != -1 )
	    {
		System.out.println(sval);
		exponent = Integer.parseInt( sval.substring(1) );
		System.out.println("Parsed exponent = " + exponent );
		mantissa *= Math.pow( (double)10.0, (double)exponent );
		System.out.println("st.nval = " + nval );
	    }
	    }
	    if ( exponent == Integer.MIN_VALUE )
	    {
		pushBack(); // we haven't been sucessful, so try to recover by pushing back token
	    }
	    return mantissa;
	}
	
	/**
	 * Grabs the VICAR header
	 */
	byte[] getVICARHeader() 
	{
	    int c;

	    // Scans raw bytes: it skips to the first 'L', reads through '=' and then reads the digits
	    // of the label size.
	    byte[] byteBuffer = new byte[1024];	
	    byte[] lblBuffer = null;

	    // lblsize string
	    byte[] lblsizeStr = new byte[10];
	    for ( int i = 0; i < lblsizeStr.length; i++ ) lblsizeStr[i] = 0;
	    
	    int numBytes = 1;
	    int jj = 0;
	    try
	    {
		// Skip to the first 'L' (start of "LBLSIZE")
		do
		{
		    c = myInputStream.read();
		    byteBuffer[ 0 ] = (byte)c;
		}
		while ( c != -1 && byteBuffer[0] != (byte)'L' );
		// Read up to the '=' sign
		do 
		{
		    c = myInputStream.read();
		    byteBuffer[numBytes++] = (byte)c;
		}
		while ( c != -1 && byteBuffer[numBytes - 1] != (byte)'=' );
		// Get all numeric characters found (contains whitespace)

		do
		{
		    // The digit loop also stores the first non-digit byte: LBLSIZE=2048 followed by a
		    // space puts "2048 " in lblsizeStr, and Float.parseFloat trims the space and the
		    // trailing zero bytes to give 2048.
		    c = myInputStream.read();
		    byteBuffer[numBytes++] = (byte)c;
		    lblsizeStr[jj++] = ((byte)c);
		}
		while ( c != -1 && byteBuffer[ numBytes - 1 ] >= (byte)'0'
			        && byteBuffer[ numBytes -1 ] <= (byte)'9' );
		
		String lblstr = new String( lblsizeStr );
		lblstr.replaceAll(" ","");
		int lblsize = (int)( Float.parseFloat( lblstr )  );
		
		lblBuffer = new byte[lblsize];
		for ( int i = 0; i < numBytes; i++ ) lblBuffer[ i ] = byteBuffer[ i ];
		// Reads until lblsize bytes, counted from the 'L', have been consumed, the last one read
		// but not stored, which leaves the stream at the first byte after the VICAR label;
		// readFile calls this only to advance the stream.
		while ( ((c = myInputStream.read()) != -1 ) && numBytes < lblsize - 1 )
		{
		    lblBuffer[ numBytes++ ] = (byte)c;
		}
	    }
	    catch( Exception e )
	    {
		System.err.println("EDRImageParser::getBytesToEOF()::error.");
		System.err.println(e.getMessage());
	    }
	    return byteBuffer;
	}
	
	/**
	 * Reads big-endian 32-bit floats until the end of the stream.
	 */
	float[] getFloatsToEOF( int numBits, int iWidth, int iHeight, int numBands )
	{
	    
	      boolean optVerbose = false;
	  
	      int numPixels = iWidth*iHeight;
	      // Sized at five times width*height*bands; reading runs to the end of the stream, and
	      // entries past numFloats stay 0.
	      float[] floatBuffer = new float[numPixels*numBands*5];
	      // Bytes per sample; 32 bits gives 4.
	      int bytesPerPoint = numBits >> 3;
	      int numBytes = numPixels*numBands*bytesPerPoint;
	      byte[] byteBuffer = new byte[bytesPerPoint];
	      int byteOffset = 0;
	      int floatBits = 0;
	      int numFloats = 0;
	      
	      int c;
	      try {
	      while ((c = myInputStream.read()) != -1) 
		{
		  byteBuffer[byteOffset++] = (byte)(c&0xFF);
		      // Once bytesPerPoint bytes are in, the first four are assembled big-endian into IEEE
		      // bits: 3F 80 00 00 gives 0x3F800000, which is 1.0f.
		      if ( byteOffset == bytesPerPoint )
			{
			  // For now, just support 32-bit floats in big endian format 
			  floatBits = (0 | ((byteBuffer[0]&0xFF) << 24 ) ) | ( (byteBuffer[1]&0xFF) << 16) | ((byteBuffer[2]&0xFF) << 8) | ((byteBuffer[3]&0xFF) << 0);
			 
			      byteOffset = 0;
			      floatBuffer[numFloats++] = Float.intBitsToFloat(floatBits );
			    
			   // Row and column of the sample within its band, used only by the verbose printout.
			   int yCoord = ((numFloats - 1)/iWidth);
			   int xCoord = ((numFloats - 1)%iWidth);
			   
			if ( ( floatBuffer[numFloats - 1] != 0.0f ) && optVerbose )
			  {
			    System.out.println( new StringBuilder().append("byte[0] = ").append( Integer.toHexString( byteBuffer[0]) ).append(" ").
					       append("byte[1] = ").append( Integer.toHexString( byteBuffer[1] ) ).append(" ").
					       append("byte[2] = ").append( Integer.toHexString( byteBuffer[2] ) ).append(" ").
					       append("byte[3] = ").append( Integer.toHexString( byteBuffer[3] ) ).toString() );
			    System.out.println( "reading float("+(xCoord)+","+(yCoord)+") = "  + floatBuffer[ numFloats - 1] + "bits = " + Integer.toHexString(floatBits)); 
			  }
			}
		}
    } catch( Exception e )
	    {
	 	System.err.println("EDRImageParser::getBytesToEOF()::error.");
		System.err.println(e.getMessage());
		e.printStackTrace();
	    }
    
        // numBytes is the size expected from the label, not a count of the bytes actually read.
        System.out.println("Read " + numBytes + " bytes of XYZ data.");
	System.out.println("Read " + numFloats + " floats of data.");
	System.out.println("Needed " + (numPixels*numBands) + " floats to fill data buffer.");
	System.out.println("32-bit data = " + (numBytes>>3) + " pixels.");
	System.out.println("16-bit data = " + (numBytes>>1) + " pixels.");
	System.out.println("8-bit data = " + numBytes + " pixels.");
	System.out.println("Image number of pixels = " + iWidth*iHeight );
	System.out.println("Finished loading image.");
  
	return floatBuffer;
	}
	

	
	EDRImageParser( Reader r, InputStream is )
	{
	    // Uses the InputStream constructor, so the tokenizer reads bytes from the same stream that
	    // the raw readers use.
	    super( is );
	    myInputStream = is;
	    setup();
	}
	
	
	
	// End of EDRImageParser class
    }
}
