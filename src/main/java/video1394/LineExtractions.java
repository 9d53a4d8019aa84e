/*
 * Stores up to three point arrays, filled in the order they are added; a fourth add prints an
 * error and is dropped.
 */
package video1394;

import javax.vecmath.Point2f;

public class LineExtractions {
	private int numLines = 0;
	private Point2f[] line1 = new Point2f[0];
	private Point2f[] line2 = new Point2f[0];
	private Point2f[] line3 = new Point2f[0];

	public void addLine(Point2f[] lineData) {
		if (numLines == 0) {
			line1 = lineData;
			numLines = 1;
		} else if (numLines == 1) {
			line2 = lineData;
			numLines = 2;
		} else if (numLines == 2) {
			line3 = lineData;
			numLines = 3;
		} else {
			System.out.println("Error: Too many lines, last line not added");
		}
	}

	/**
	 * Numbering starts at 1; unused slots return empty arrays, and any other number prints an
	 * error and returns null.
	 */
	public Point2f[] getLine(int lineNumber) {
		if( lineNumber == 1) {
			return line1;
		} else if( lineNumber == 2 ) {
			return line2;
		} else if( lineNumber == 3 ) {
			return line3;
		} else {
			System.out.println("Error: Line does not exist");
			return null;
		}
	}

	public int getNumberOfLines() {
		return numLines;
	}
}
