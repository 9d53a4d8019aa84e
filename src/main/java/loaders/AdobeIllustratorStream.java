/*
 * Reads an Adobe Illustrator text stream, collects the path points of each layer, and rasterizes
 * the visible layers into a 2048x2048 ARGB image. readStream wraps the bytes in a tokenizer, and
 * readFile checks the header. parseProlog and parseScript then skip to the end of the setup and
 * pass each layer block to parseLayer, which groups tokens by line and sends path operator lines
 * to constructPath. render fits all points into the image with a margin, draws each path as
 * connected line segments, opens the GUI and notifies registered listeners. The min, max, range
 * and scale fields are shared state: render fills them and the coordinate translation methods read
 * them, so those methods give meaningful results only after render.
 */
package loaders;

import gui.AdobeIllustratorGUI;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * State from one readStream call accumulates in layers, which is never cleared, so a second call
 * appends to the layers of the first.
 */
public class AdobeIllustratorStream implements ImageStream {
	ArrayList actionListeners=new ArrayList();
	/**
	 * Bit flags: 0x08 prints read time, 0x10 echoes each token and parsed operator; 0 turns all
	 * debug output off.
	 */
	int DEBUG=0x00; //0x08=timing info, 0x10=verbose token output
	public BufferedImage offscreenImg=null;
	/**
	 * Pixel size of the rendered image; render and both coordinate translations use these.
	 */
	int width=2048;
	int height=2048;
	/**
	 * Fraction of the data range left blank on each side; with 0.10 the data spans 1/1.2 of the
	 * scaled axis.
	 */
	double margin=.10;
	/**
	 * When true, render uses one scale for both axes so shapes keep their proportions.
	 */
	boolean rectangularGrid=true;

	/**
	 * AILayer objects in file order, appended by parseScript.
	 */
	ArrayList layers=new ArrayList();
	
	/**
	 * Bounding box of all points; render calls findMax and findMin, which reset and refill these,
	 * so the initial values are never used for drawing.
	 */
	AIPoint2D max=new AIPoint2D(Double.MIN_VALUE,Double.MIN_VALUE);
	AIPoint2D min=new AIPoint2D(Double.MAX_VALUE,Double.MAX_VALUE);
	/**
	 * Filled by render: range is the data extent (widened on one axis by the rectangular fit) and
	 * scale is pixels per data unit.
	 */
	AIPoint2D range=new AIPoint2D();
	AIPoint2D scale=new AIPoint2D();
	
	AdobeIllustratorGUI aiGUI=null;
	
	/**
	 * A point that also records the corner flag chosen by constructPath from its operator.
	 */
	class AIPoint2D extends Point2D.Double {
		boolean corner=false;
		public AIPoint2D() {
		}
		public AIPoint2D(double x,double y) {
			super(x,y);
		}
		public AIPoint2D(double x,double y,boolean corner) {
			this(x,y);
			this.corner=corner;
		}
	}
	/**
	 * One layer block: visibility, color and name come from its Lb and Ln lines, and paths is a
	 * list of point lists.
	 */
	public class AILayer {
		boolean visible=false;
		String name=null;
		ArrayList paths=new ArrayList();
		int colorIndex=-1;
		int red=-1;
		int green=-1;
		int blue=-1;
		public AILayer() {
		} 
		public AILayer(String name,ArrayList paths) {
			this.name=name;
			this.paths=paths;
		}
		public void setVisible(boolean visible) {
			this.visible=visible;
		}
		public boolean getVisible() {
			return visible;
		}
		public void setColorIndex(int colorIndex) {
			this.colorIndex=colorIndex;
		}
		public int getColorIndex() {
			return colorIndex;
		} 
		public void setRGB(int r,int g,int b) {
			red=r;
			green=g;
			blue=b;
		}
		/**
		 * Needs setRGB first, because Color rejects the -1 defaults.
		 */
		public Color getRGB() {
			return new Color(red,green,blue);
		}
		public void setName(String name) {
			this.name=name;
		}
		public String getName() {
			return name;
		}
		public void setPaths(ArrayList paths) {
			this.paths=paths;
		}
		public ArrayList getPaths() {
			return paths;
		}
		/**
		 * Returns the name, which is null until an Ln line sets it.
		 */
		public String toString() {
			return name;
		}
	}
	/**
	 * Listeners are called in registration order at the end of each render.
	 */
	public void addActionListener(ActionListener alistener) {
		actionListeners.add(alistener);
	}
	/**
	 * Decodes bytes as ISO-8859-1 so each byte maps to one char, then parses and renders.
	 */
	public void readStream(InputStream is) {
		AdobeIllustratorParser st=null;
		try {
			BufferedReader reader=new BufferedReader(new InputStreamReader(is,"ISO-8859-1"));
			st=new AdobeIllustratorParser(reader);
		} catch (Exception e) {
			e.printStackTrace();
		}
		long time=0;
		if ((DEBUG&0x08)!=0) {
			time=System.currentTimeMillis();
		}
		readFile(st);
		if ((DEBUG&0x08)!=0) {
			time=System.currentTimeMillis()-time;
			System.out.println("Read file: "+time+" ms");
			time=System.currentTimeMillis();
		}
	}
	/**
	 * Returns null; images here come only from readStream.
	 */
	public Image createImage(String urlString) {
		return (java.awt.Image)null;
	}
	public Image createImage(byte[] imageBytes) {
		return (java.awt.Image)null;
	}
	public Image getImage() {
		return offscreenImg;
	}
	/**
	 * render still runs if parsing throws, so layers read before the failure are drawn; a read
	 * error on the first token or a bad header returns without rendering.
	 */
	void readFile(AdobeIllustratorParser st) {
		try { 
			if (!st.getToken()) {
				return;
			}
			System.out.println(st.sval);
			// The header check is case-insensitive, e.g. %!PS-Adobe-3.0 passes.
			if (!st.sval.toLowerCase().startsWith("%!ps-adobe")) {
				st.printToken();
				System.out.println("Invalid header for a AdobeIllustrator file! Exiting....");
				return;
			}
			parseProlog(st);
			parseScript(st);

		} catch (Exception e) {
			System.out.println(e);
			e.printStackTrace();
		}
		render();
	}
	/**
	 * Reads tokens until a word equal to target has been consumed or EOF is reached; the matching
	 * token stays current.
	 */
	void parseUntil(AdobeIllustratorParser st,String target) {
		boolean parseStop=false;
		do {
			st.getToken();
			if (st.ttype==AdobeIllustratorParser.TT_WORD && st.sval.equals(target)) {
				parseStop=true;
			}
		} while (st.ttype!=AdobeIllustratorParser.TT_EOF && !parseStop);
	}
	/**
	 * Called with the %AI5_BeginLayer token current; reads whole lines until %AI5_EndLayer or EOF.
	 * Each line's tokens go into tokenList and its last token picks the action. Point lists become
	 * a path only when a painting or style operator closes them, so points still open at the end
	 * of the layer are not kept.
	 */
	AILayer parseLayer(AdobeIllustratorParser st) {
		AILayer newLayer=new AILayer();
		AIPoint2D currentPoint=null;
		ArrayList paths=new ArrayList();
		ArrayList tokenList=new ArrayList();
		ArrayList pointList=new ArrayList();
		do {
			if ((DEBUG&0x10)!=0) {
				System.out.print("Token ");
				if (st.ttype==AdobeIllustratorParser.TT_EOL) {
					System.out.println("EOL");
				} else if (st.ttype==AdobeIllustratorParser.TT_WORD) {
					System.out.println(st.sval);
				} else {
					System.out.println((char)st.ttype);
				}
			}
			if (st.ttype==AdobeIllustratorParser.TT_WORD) {
				if (st.sval.contains("%AI5_EndLayer")) {
					break;
				}
				boolean valueDone=false;
				tokenList.clear();
				// Collects every token up to end of line or EOF, leaving the EOL current for the
				// getToken at the bottom of the loop.
				while (!valueDone) {
					if (st.ttype!=AdobeIllustratorParser.TT_EOL && st.ttype!=AdobeIllustratorParser.TT_EOF) {
						tokenList.add(st.sval);
						st.getToken();
					} else {
						valueDone=true;
					}
				}
				if ((DEBUG&0x10)!=0) {
					for (int i=0;i<tokenList.size();i++) {
						System.out.print(tokenList.get(i)+" ");
					}
					System.out.println(); 
				}
				// tokenList is never empty here, since this branch is entered on a word token,
				// which is added first.
				String terminalString=(String)tokenList.get(tokenList.size()-1);
				if (st.isPathTerminalString(terminalString)) { 
					if (tokenList.size()>0) {
						currentPoint=constructPath(tokenList,pointList);
					}
					// A null result means a painting operator closed the path; a list is stored
					// only if it has points, which render relies on when it reads element 0.
					if (currentPoint==null && pointList.size()>0) {
						paths.add(pointList);
						pointList=new ArrayList(); // make a new pointList so that the reference is not overwritten
					}
				} else if ("Lb".equals(terminalString)) {
					// Lb line: a positive first value marks the layer visible, the seventh value
					// is the color index, and the RGB triple is at indices 8-10, or 7-9 when the
					// line has 11 tokens; e.g. a 12-token line reads 8, 9, 10.
					if (Integer.parseInt((String)tokenList.get(0))>0) {
						newLayer.setVisible(true);
					}
					newLayer.setColorIndex(Integer.parseInt((String)tokenList.get(6)));
					int correction=0;
					if (tokenList.size()==11) {
						correction=1;
					}
					int r=Integer.parseInt((String)tokenList.get(8-correction)); 
					int g=Integer.parseInt((String)tokenList.get(9-correction));
					int b=Integer.parseInt((String)tokenList.get(10-correction));
					newLayer.setRGB(r,g,b); 
				} else if ("Ln".equals(terminalString)) {
					// The name is the tokens before Ln joined without spaces, so (Layer 1) Ln
					// gives (Layer1).
					String name="";
					for (int i=0;i<tokenList.size()-1;i++) { 
						name+=tokenList.get(i);
					}
					newLayer.setName(name);
				} else if ("LB".equals(terminalString) || "Tp".equals(terminalString) || "Tx".equals(terminalString)) {
				}
			} 
			st.getToken();
		} while (st.ttype!=AdobeIllustratorParser.TT_EOF);
		newLayer.setPaths(paths);
		return newLayer;
	}
	/**
	 * Skips everything through %%EndSetup, then scans for layer starts; each parsed layer is
	 * appended to layers.
	 */
	void parseScript(AdobeIllustratorParser st) {
		parseUntil(st,"%%BeginSetup");
		parseUntil(st,"%%EndSetup");
		AILayer newLayer=null;
		while (st.ttype!=AdobeIllustratorParser.TT_EOF) {
			if ((DEBUG&0x10)!=0) {
				System.out.print("Token "); 
				if (st.ttype==AdobeIllustratorParser.TT_EOL) {
					System.out.println("EOL");
				} else if (st.ttype==AdobeIllustratorParser.TT_WORD) {
					System.out.println(st.sval);
				} else {
					System.out.println((char)st.ttype);
				}
			}
			if (st.ttype==AdobeIllustratorParser.TT_WORD && st.sval.equals("%AI5_BeginLayer")) {
				newLayer=parseLayer(st);
				if (newLayer!=null) {
					layers.add(newLayer);
				}
			}
			st.getToken();
		}
	}
	/**
	 * Consumes the three markers in order; if one is missing, its search runs to EOF, and the
	 * later searches and parseScript then find nothing.
	 */
	void parseProlog(AdobeIllustratorParser st) {
		parseUntil(st,"%%EndComments");
		parseUntil(st,"%%BeginProlog");
		parseUntil(st,"%%EndProlog");
	}
	/**
	 * Interprets one path line: the operator is the last token and the operands are the leading
	 * tokens. Control points are appended inside each branch, and the final point is appended
	 * after the chain and returned. Painting and style operators add nothing and return null.
	 * Example: 1 2 3 4 5 6 c appends (1,2), (3,4), (5,6), all with corner true.
	 */
	AIPoint2D constructPath(ArrayList tokenList,ArrayList pointList) {
		boolean optVerbose=(DEBUG&0x10)!=0;
		AIPoint2D currentPoint=null;
		// Double.parseDouble throws on a non-numeric operand; readFile catches it.
		String sval=(String)tokenList.get(tokenList.size()-1);
		if (sval==null) {
			return currentPoint;
		} 
		if (optVerbose) {
			System.out.println(sval);
		}
				if (sval.equals("m")) { //"moveto" 
					if (optVerbose) {
						System.out.println("moveto ("+tokenList.get(0)+","+tokenList.get(1)+")");
					}
					//can start new path data
					currentPoint=new AIPoint2D(Double.parseDouble((String)tokenList.get(0)),Double.parseDouble((String)tokenList.get(1)));
				} else if (sval.equals("l")) { //smooth lineto 
					if (optVerbose) {
						System.out.println("smooth line ("+tokenList.get(0)+","+tokenList.get(1)+")");
					}
					currentPoint=new AIPoint2D(Double.parseDouble((String)tokenList.get(0)),Double.parseDouble((String)tokenList.get(1)),false);
				} else if (sval.equals("L")) { //sharp "lineto"
					if (optVerbose) {
						System.out.println("corner line ("+tokenList.get(0)+","+tokenList.get(1)+")");
					}
					currentPoint=new AIPoint2D(Double.parseDouble((String)tokenList.get(0)),Double.parseDouble((String)tokenList.get(1)),true);
				} else if (sval.equals("c")) {
					if (optVerbose) {
						System.out.println("smooth curve ("+tokenList.get(0)+","+tokenList.get(1)+")"+"("+tokenList.get(2)+","+tokenList.get(3)+")"+"("+tokenList.get(4)+","+tokenList.get(5)+")");
					} 
					currentPoint=new AIPoint2D(Double.parseDouble((String)tokenList.get(0)),Double.parseDouble((String)tokenList.get(1)),true);
					pointList.add(currentPoint);
					currentPoint=new AIPoint2D(Double.parseDouble((String)tokenList.get(2)),Double.parseDouble((String)tokenList.get(3)),true);
					pointList.add(currentPoint);
					currentPoint=new AIPoint2D(Double.parseDouble((String)tokenList.get(4)),Double.parseDouble((String)tokenList.get(5)),true);
				} else if (sval.equals("C")) {
					if (optVerbose) {
						System.out.println("corner curve ("+tokenList.get(0)+","+tokenList.get(1)+")"+"("+tokenList.get(2)+","+tokenList.get(3)+")"+"("+tokenList.get(4)+","+tokenList.get(5)+")");
					} 
					currentPoint=new AIPoint2D(Double.parseDouble((String)tokenList.get(0)),Double.parseDouble((String)tokenList.get(1)),false);
					pointList.add(currentPoint);
					currentPoint=new AIPoint2D(Double.parseDouble((String)tokenList.get(2)),Double.parseDouble((String)tokenList.get(3)),false);
					pointList.add(currentPoint);
					currentPoint=new AIPoint2D(Double.parseDouble((String)tokenList.get(4)),Double.parseDouble((String)tokenList.get(5)),false);
				} else if (sval.equals("v")) {
					if (optVerbose) {
						System.out.println("smooth end vertex ("+tokenList.get(0)+","+tokenList.get(1)+")"+"("+tokenList.get(2)+","+tokenList.get(3)+")");
					} 
					currentPoint=new AIPoint2D(Double.parseDouble((String)tokenList.get(0)),Double.parseDouble((String)tokenList.get(1)),false);
					pointList.add(currentPoint);
					currentPoint=new AIPoint2D(Double.parseDouble((String)tokenList.get(2)),Double.parseDouble((String)tokenList.get(3)),false);
				} else if (sval.equals("V")) {
					if (optVerbose) {
						System.out.println("corner end vertex ("+tokenList.get(0)+","+tokenList.get(1)+")"+"("+tokenList.get(2)+","+tokenList.get(3)+")");
					} 
					currentPoint=new AIPoint2D(Double.parseDouble((String)tokenList.get(0)),Double.parseDouble((String)tokenList.get(1)),true);
					pointList.add(currentPoint);
					currentPoint=new AIPoint2D(Double.parseDouble((String)tokenList.get(2)),Double.parseDouble((String)tokenList.get(3)),true);
				} else if (sval.equals("y")) {
					if (optVerbose) {
						System.out.println("smooth start vertex ("+tokenList.get(0)+","+tokenList.get(1)+")"+"("+tokenList.get(2)+","+tokenList.get(3)+")");
					} 
					currentPoint=new AIPoint2D(Double.parseDouble((String)tokenList.get(0)),Double.parseDouble((String)tokenList.get(1)),false);
					pointList.add(currentPoint);
					currentPoint=new AIPoint2D(Double.parseDouble((String)tokenList.get(2)),Double.parseDouble((String)tokenList.get(3)),false);
				} else if (sval.equals("Y")) {
					if (optVerbose) {
						System.out.println("corner start vertex ("+tokenList.get(0)+","+tokenList.get(1)+")"+"("+tokenList.get(2)+","+tokenList.get(3)+")");
					} 
					currentPoint=new AIPoint2D(Double.parseDouble((String)tokenList.get(0)),Double.parseDouble((String)tokenList.get(1)),true);
					pointList.add(currentPoint);
					currentPoint=new AIPoint2D(Double.parseDouble((String)tokenList.get(2)),Double.parseDouble((String)tokenList.get(3)),true);
				} else if (sval.equals("N") || sval.equals("gradient instance") || sval.equals("F") || sval.equals("f") || sval.equals("S") || sval.equals("s") || sval.equals("B") || sval.equals("b") || sval.equals("d") || sval.equals("D") || sval.equals("i") || sval.equals("j") || sval.equals("J") || sval.equals("M") || sval.equals("w")) {
					// painting and style operators end the path without adding a point
				} 
				if (currentPoint!=null) {
					pointList.add(currentPoint);
				} 
		return currentPoint;
	}
	/**
	 * Tokenizer in which all printable ASCII forms words, so operators and numbers both come back
	 * as TT_WORD strings and callers parse numbers themselves.
	 */
	class AdobeIllustratorParser extends StreamTokenizer {
		private static final char BACKSLASH = '\\';
		HashSet pathTerminalStrings=new HashSet(); 
		Reader myReader;
		/**
		 * Operators that end a path line; only lines ending in one of these reach constructPath.
		 */
		final String[] pathTerminalStringArr={"m","l","L","c","C","v","V","y","Y","N","F","f","S","s","B","b","D","d","i","j","J","M","w"};
		void setup() {
			for (int i=0;i<pathTerminalStringArr.length;i++) {
				pathTerminalStrings.add(pathTerminalStringArr[i]);
			}
			// resetSyntax first makes every character ordinary, so the calls below define the
			// whole syntax.
			resetSyntax();
			eolIsSignificant(true);
			lowerCaseMode(false);
			// '!' through '~' are word characters, which keeps % inside words like
			// %AI5_BeginLayer.
			wordChars((int)'!',(int)'~');
			slashStarComments(false);
			// Codes 13 through 32 are whitespace; carriage return is among them, so with
			// significant EOL it produces TT_EOL.
			whitespaceChars((int)'\r',(int)' ');
			// These characters are made ordinary again after the word range, so each becomes a
			// single-character token and splits words.
			ordinaryChar((int)'#');
			ordinaryChar((int)'/');
			ordinaryChar((int)BACKSLASH);
			ordinaryChar((int)'{');
			ordinaryChar((int)'[');
			ordinaryChar((int)'}');
			ordinaryChar((int)']'); 
			ordinaryChar((int)',');
		}
		boolean isPathTerminalString(String token) {
			return pathTerminalStrings.contains(token);
		}
		/**
		 * Skips a backslash together with a following end of line, joining the two lines; a
		 * backslash before anything else is dropped and the next token is kept. Returns false only
		 * on an IO error; at end of input it returns true with ttype TT_EOF.
		 */
		boolean getToken() {
			boolean done=false;
			try {
				do {
					int t = nextToken();
					if (t == BACKSLASH) {
						t = nextToken();
						// a backslash before a line end continues the line
						if (ttype != TT_EOL) {
							done=true;
						}
					} else {
						done=true;
					}
				} while (!done);
			} catch (IOException e) {
				System.err.println("IO error on line " + lineno() + ": " +
						e.getMessage());
				return false;
			}
			return true;
		}
		void printToken() {
			switch (ttype) {
			case TT_EOF:
				System.out.println("Token EOF");
				break;
			case TT_EOL:
				System.out.println("Token EOL");
				break;
			case TT_WORD:
				System.out.println("Token TT_WORD: "+sval);
				break;
			default:
				switch (ttype) {
				case '/':
					System.out.println("Token /");
					break;
				case '\\':
					System.out.println("Token \\");
					break;
				case '#':
					System.out.println("Token #");
					break;
				case '[':
					System.out.println("Token [");
					break;
				case ']':
					System.out.println("Token ]");
					break;
				case '{':
					System.out.println("Token {");
					break;
				case '}':
					System.out.println("Token }");
					break;
				default:
					break;
				}
			}
		}
		/**
		 * Reads until the current token is an end of line; returns false if a read fails.
		 */
		boolean skipToNextLine() {
			boolean done=false;
			while (ttype!=TT_EOL) {
				if (!getToken()) {
					return false;
				}
			}
			return true;
		}
		/**
		 * Skips non-word tokens until a word and stores its numeric value in nval; returns false
		 * if a ] or EOF comes first or if the word is not a number.
		 */
		boolean getNumber() {
			// get number values
			try { 
				do { 
					getToken();
					if (ttype==']' || ttype==TT_EOF) { 
						return false;
					}
				} while (ttype!=TT_WORD);
				nval=Double.valueOf(sval);
				return true;
			} catch (Exception e) {
				System.err.println("AdobeIllustratorParser::getNumber()::error on string " + sval);
				System.err.println(e.getMessage());
				return false;
			}
		}
		/**
		 * Combines nval with an exponent token that follows it: with nval 2.5 and next token e2,
		 * substring(1) gives 2 and the result is 250. Without an e, the token is pushed back so
		 * the next read sees it again.
		 */
		double parseScientificDouble() throws IOException {
			double mantissa=nval;
			int exponent=Integer.MIN_VALUE;
			nextToken();  //advance to the next token - a word
			if (sval!=null) {
				String svalLC=sval.toLowerCase();
				if (svalLC.indexOf("e")!=-1) {
					System.out.println(sval);
					exponent=Integer.parseInt(sval.substring(1));
					System.out.println("Parsed exponent = "+exponent);
					mantissa*=Math.pow(10,exponent);
					System.out.println("st.nval = "+nval);
				}
			}
			if (exponent==Integer.MIN_VALUE) { // no exponent, so push back the token
				pushBack();
			}
			return mantissa;
		}
		AdobeIllustratorParser(Reader r) {
			super(r);
			myReader=r;
			setup();
		}
	}
	/**
	 * Reads the file named by the first argument and renders it.
	 */
	public static void main(String[] args) {
		AdobeIllustratorStream aiInputStream=new AdobeIllustratorStream();
		try {
			File aiFile=new File(args[0]);
			if (aiFile!=null) {
				FileInputStream fis=new FileInputStream(aiFile);
				System.out.println("Reading file "+aiFile.getName());
				aiInputStream.readStream(fis);
			} 
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Fits every point of every layer, visible or not, into the image, then draws only the visible
	 * layers, shows the GUI and fires a render event.
	 */
	public void render() {
		offscreenImg=new BufferedImage(width,height,BufferedImage.TYPE_INT_ARGB);
		Graphics offscreenG=offscreenImg.getGraphics();
		findMax();
		findMin();
		range.x=Math.abs(max.x-min.x);
		range.y=Math.abs(max.y-min.y);
		// Example: width 2048, x range 100 and margin 0.10 give 2048/120, about 17.07 pixels per
		// unit.
		scale.x=width/(range.x*(1+2*margin));
		scale.y=height/(range.y*(1+2*margin));
		if (rectangularGrid) {
			//if the scale in x is larger, use the smaller y scale for both axes
			if (scale.x>scale.y) {
				scale.x=scale.y;
				// The widened axis gets range = size/scale. For example, x range 100 and y range
				// 200 on 2048 pixels give scale 8.53 and range.x 240, so x content spans pixels
				// about 205 to 1058 while y spans 171 to 1877.
				range.x=width/scale.x;
			} else {
				scale.y=scale.x;
				range.y=height/scale.y;
			}
		}
		offscreenG.setColor(Color.white);
		offscreenG.fillRect(0,0,width,height);
		for (int ll=0;ll<layers.size();ll++) {
			AILayer layer=(AILayer)layers.get(ll);
			// Only layers with a positive first Lb value are drawn, and setRGB has always been
			// called on those.
			if (layer.visible) {
				System.out.println("Rendering layer number "+ll+" name = "+layer.getName()); 
				ArrayList paths=layer.getPaths();
				offscreenG.setColor(layer.getRGB());
				for (int i=0;i<paths.size();i++) {
					ArrayList curvePath=(ArrayList)paths.get(i);
					AIPoint2D pt0=(AIPoint2D)curvePath.get(0);
					int[] xy0=translateGridToPixel(pt0);
					for (int j=1;j<curvePath.size();j++) {
						AIPoint2D pt1=(AIPoint2D)curvePath.get(j);
						int[] xy1=translateGridToPixel(pt1);
						offscreenG.drawLine(xy0[0],xy0[1],xy1[0],xy1[1]);
						xy0=xy1; //curves are drawn as straight segments between their points
					}
				}
			}
		}
		if (aiGUI==null) {
			aiGUI=new AdobeIllustratorGUI(this);
		} 
		if (!aiGUI.isShowing()) {
			aiGUI.show();
		} 
		// The event source is the new image, so listeners can take it from getSource.
		ActionEvent e=new ActionEvent(offscreenImg,0,"render");
		for (int i=0;i<actionListeners.size();i++) {
			ActionListener listener=(ActionListener)actionListeners.get(i);
			listener.actionPerformed(e);
		}
	}
	/**
	 * Inverse of translateGridToPixel before its int truncation; valid only after render has set
	 * min, range and scale.
	 */
	public AIPoint2D translatePixelToGrid(int x,int y) {
		AIPoint2D gridpt=new AIPoint2D();
		gridpt.x=x/scale.x + min.x - margin*range.x;
		gridpt.y=(-y+height)/scale.y + min.y - margin*range.y;
		return gridpt;
	}
	/**
	 * Shifts by min, scales, adds the margin offset, and flips y because image rows grow downward;
	 * e.g. min.y maps to height minus margin*range.y*scale.y.
	 */
	public int[] translateGridToPixel(AIPoint2D pt) {
		int[] pixelxy=new int[2];
		pixelxy[0]=(int)((pt.x-min.x)*scale.x + margin*range.x*scale.x);
		pixelxy[1]=(int)(height - ((pt.y-min.y)*scale.y + margin*range.y*scale.y));
		return pixelxy;
	}
	/**
	 * Same mapping for bare coordinates.
	 */
	public int[] translateGridToPixel(double x,double y) {
		int[] pixelxy=new int[2];
		pixelxy[0]=(int)((x-min.x)*scale.x + margin*range.x*scale.x);
		pixelxy[1]=(int)(height - ((y-min.y)*scale.y + margin*range.y*scale.y));
		return pixelxy;
	}
	/**
	 * Scans every point of every layer; with no points the maxima stay at Integer.MIN_VALUE.
	 */
	void findMax() {
		max.x=Integer.MIN_VALUE;
		max.y=Integer.MIN_VALUE;
		for (int ll=0;ll<layers.size();ll++) {
			ArrayList paths=((AILayer)layers.get(ll)).getPaths();
			for (int i=0;i<paths.size();i++) {
				ArrayList curvePath=(ArrayList)paths.get(i);
				for (int j=0;j<curvePath.size();j++) {
					AIPoint2D pt=(AIPoint2D)curvePath.get(j);
					if (pt.x>max.x) {
						max.x=pt.x;
					}
					if (pt.y>max.y) {
						max.y=pt.y;
					}
				}
			}
		}
	}

	/**
	 * Requires render to have run, because aiGUI is created there.
	 */
	public void closeAll() {
		aiGUI.close();
	}
	public ArrayList getLayers() {
		return layers;
	}
	/**
	 * Mirror of findMax, starting at Integer.MAX_VALUE.
	 */
	void findMin() {
		min.x=Integer.MAX_VALUE;
		min.y=Integer.MAX_VALUE;
		for (int ll=0;ll<layers.size();ll++) {
			ArrayList paths=((AILayer)layers.get(ll)).getPaths();
			for (int i=0;i<paths.size();i++) {
				ArrayList curvePath=(ArrayList)paths.get(i);
				for (int j=0;j<curvePath.size();j++) {
					AIPoint2D pt=(AIPoint2D)curvePath.get(j);
					if (pt.x<min.x) {
						min.x=pt.x;
					}
					if (pt.y<min.y) {
						min.y=pt.y;
					}
				}
			}
		}
	}
	/**
	 * Samples a cubic Bezier from exactly four points (other counts do nothing) at t steps of
	 * 0.025; x1 and y1 keep the latest sample.
	 */
	public void drawCurve(AIPoint2D[] pts) {
		int numpoints=pts.length;
		double k=0.025;
		if (numpoints==4) {
			double x1=pts[0].x;
			double y1=pts[0].y;
			double x2, y2;
		    // step along the cubic Bezier curve defined by the four points
		    for (double t=k;t<=1+k;t+=k) {
		       // Expands to p0(1-t)^3 + 3p1 t(1-t)^2 + 3p2 t^2(1-t) + p3 t^3, so at t=1 it gives
		       // pts[3].
		       x2=pts[0].x+t*(-pts[0].x*3+t*(3*pts[0].x-pts[0].x*t))+t*(3*pts[1].x+t*(-6*pts[1].x+pts[1].x*3*t))+t*t*(pts[2].x*3-pts[2].x*3*t)+pts[3].x*t*t*t; 
		       y2=pts[0].y+t*(-pts[0].y*3+t*(3*pts[0].y-pts[0].y*t))+t*(3*pts[1].y+t*(-6*pts[1].y+pts[1].y*3*t))+t*t*(pts[2].y*3-pts[2].y*3*t)+pts[3].y*t*t*t;
		       x1=x2;
		       y1=y2;
		    }
		}
	}
}
