package loaders;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Vector;

import math.Matrix;

/** Reads and writes named matrices and strings as MATLAB script text:
 * <pre>
 * name = [ 1 2 ; 3 4 ];
 * text = 'a string';
 * </pre>
 * Rows are separated by ';' or a line break, elements by blanks or ','.
 * '%' starts a comment up to the end of the line. */
public class MatrixStream {

	/**
	 * Each name pairs by index with the entry of values at the same position.
	 */
	Vector<String> identifiers; // the variable names, in file order
	Vector values; // a Matrix or a String for each name

	/** An empty stream to read into. */
	public MatrixStream(){
		identifiers = new Vector<String>();
		values = new Vector();
	}

	/** A stream holding the given variables; each value is a Matrix or a String. */
	public MatrixStream(Vector<String> identifiers, Vector values){
		// Keeps the given vectors themselves, so later reads append to the caller's vectors; both
		// must have the same length, since writing pairs them by index.
		this.identifiers = identifiers;
		this.values = values;
	}

	public String[] getAllIdentifiers(){
		return identifiers.toArray(new String[0]);
	}

	public Object[] getAllDataObjects(){
		return values.toArray();
	}

	/** Writes every variable as a MATLAB assignment. */
	public void matlabscriptCompatibleWrite(OutputStream outputStream) throws Exception {
		for(int i=0;i<identifiers.size();i++){
			Object value = values.get(i);
			if(value instanceof Matrix)
				matlabscriptCompatibleWrite(outputStream, identifiers.get(i), (Matrix)value);
			else{
				// Closing this PrintStream would also close outputStream, so it is only flushed.
				PrintStream out = new PrintStream(outputStream, true);
				// Quotes are doubled, as matlabCompatibleRead expects; e.g. it's is written as
				// 'it''s'.
				out.println(identifiers.get(i)+" = '"+String.valueOf(value).replace("'", "''")+"';");
				out.flush();
			}
		}
	}

	/** Writes one matrix as the MATLAB assignment name = [ a b ; c d ]; */
	public static void matlabscriptCompatibleWrite(OutputStream outputStream, String name, Matrix matrix) throws IOException {
		// Doubles print in Java form, e.g. a 2x2 of 1 to 4 gives m = [ 1.0 2.0 ; 3.0 4.0 ]; and
		// infinity prints as Infinity, which parseMatrix reads back.
		StringBuffer buffer = new StringBuffer(name).append(" = [");
		for(int r=0;r<matrix.rows;r++){
			for(int c=0;c<matrix.columns;c++)
				buffer.append(' ').append(matrix.data[r][c]);
			if(r < matrix.rows-1)
				buffer.append(" ;");
		}
		buffer.append(" ];\n");
		outputStream.write(buffer.toString().getBytes());
		outputStream.flush();
	}

	/** Reads the assignments of a MATLAB script and adds them to the variables. */
	public void matlabCompatibleRead(InputStream inputStream) throws Exception {
		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
		StringBuffer text = new StringBuffer();
		String line;
		while((line = reader.readLine()) != null){
			// Comments are removed line by line before statements are split, since one statement
			// may span several lines.
			text.append(stripComment(line)).append('\n');
		}
		String script = text.toString();
		int pos = 0;
		while(pos < script.length()){
			int equals = script.indexOf('=', pos);
			if(equals < 0)
				break;
			// The name is everything from the end of the previous statement up to the next '=';
			// text after the last '=' is ignored.
			String name = script.substring(pos, equals).trim();
			if(name.length() == 0 || !name.matches("[A-Za-z_][A-Za-z0-9_.]*"))
				throw new IOException("bad variable name '"+name+"'");
			int start = equals+1;
			while(start < script.length() && Character.isWhitespace(script.charAt(start)))
				start++;
			int end;
			Object value;
			if(start < script.length() && script.charAt(start) == '\''){
				StringBuffer string = new StringBuffer();
				end = start+1;
				while(end < script.length()){
					char ch = script.charAt(end);
					if(ch == '\''){
						// A doubled quote inside a string stands for one quote.
						if(end+1 < script.length() && script.charAt(end+1) == '\''){
							string.append('\'');
							end += 2;
							continue;
						}
						break;
					}
					string.append(ch);
					end++;
				}
				value = string.toString();
				// Steps past the closing quote.
				end++;
			}
			else if(start < script.length() && script.charAt(start) == '['){
				// The matrix ends at the first ']', so brackets cannot nest.
				end = script.indexOf(']', start);
				if(end < 0)
					throw new IOException("missing ']' after "+name);
				value = parseMatrix(script.substring(start+1, end));
				end++;
			}
			else{
				// A bare value such as x = 3 runs to ';' or the end of the line and becomes a 1x1
				// matrix.
				end = start;
				while(end < script.length() && script.charAt(end) != ';' && script.charAt(end) != '\n')
					end++;
				value = parseMatrix(script.substring(start, end));
			}
			identifiers.add(name);
			values.add(value);
			// skip to the end of the statement
			while(end < script.length() && (Character.isWhitespace(script.charAt(end)) || script.charAt(end) == ';' || script.charAt(end) == ','))
				end++;
			pos = end;
		}
	}

	/** removes a '%' comment that is not inside a string */
	static String stripComment(String line){
		boolean inString = false;
		for(int i=0;i<line.length();i++){
			char ch = line.charAt(i);
			// Doubled quotes flip the flag twice, so they leave the string state unchanged.
			if(ch == '\'')
				inString = !inString;
			else if(ch == '%' && !inString)
				return line.substring(0, i);
		}
		return line;
	}

	/** parses the inside of [ ] into a matrix */
	static Matrix parseMatrix(String text) throws IOException {
		Vector<double[]> rowList = new Vector<double[]>();
		// A '...' continuation joins the next line into the same row.
		for(String row : text.replaceAll("\\.\\.\\.[^\n]*\n", " ").split("[;\n]")){
			String trimmed = row.replace(',', ' ').replace("...", " ").trim();
			if(trimmed.length() == 0)
				continue;
			String[] elements = trimmed.split("\\s+");
			double[] rowValues = new double[elements.length];
			for(int c=0;c<elements.length;c++){
				try{
					// MATLAB writes Inf and -Inf, while Java's parser needs Infinity and
					// -Infinity.
					rowValues[c] = Double.parseDouble(elements[c].replaceAll("Inf$", "Infinity"));
				}
				catch(NumberFormatException e){
					throw new IOException("not a number: '"+elements[c]+"'");
				}
			}
			// Every row must have as many elements as the first.
			if(rowList.size() > 0 && rowList.get(0).length != rowValues.length)
				throw new IOException("rows of different lengths in ["+text+"]");
			rowList.add(rowValues);
		}
		// An empty [] gives a 0x0 matrix.
		Matrix matrix = new Matrix(rowList.size(), rowList.size() == 0 ? 0 : rowList.get(0).length);
		for(int r=0;r<matrix.rows;r++)
			matrix.data[r] = rowList.get(r);
		return matrix;
	}
}
