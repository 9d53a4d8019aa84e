/*
 * Tests the Adobe Illustrator loader on a two-layer file held in memory, a red square drawn with
 * corner lines and a blue diagonal drawn with a smooth line. One test parses a damaged copy
 * directly and counts layers and paths. The other runs the loader's main, finds the
 * AdobeIllustratorGUI it opens, paints its canvas into an image and counts pixels per colour. A
 * click on the second row of the layer list must then remove every blue pixel while the red ones
 * stay.
 */
package loaders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import gui.AdobeIllustratorGUI;

import java.awt.Container;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

public class AdobeIllustratorStreamTest {

	/** two layers: a red square (corner lines) and a blue diagonal (smooth line) */
	public static final String TWO_LAYERS = "%!PS-Adobe-3.0\n%%Creator: Adobe Illustrator(R) 8.0\n"
			+ "%%BoundingBox: 0 0 200 200\n%%EndComments\n%%BeginProlog\n%%EndProlog\n%%BeginSetup\n%%EndSetup\n"
			+ "%AI5_BeginLayer\n1 1 1 1 0 0 1 255 0 0 Lb\n(Frame) Ln\n"
			+ "10 10 m\n190 10 L\n190 190 L\n10 190 L\n10 10 L\nS\nLB\n%AI5_EndLayer--\n"
			+ "%AI5_BeginLayer\n1 1 1 1 0 0 2 0 0 255 Lb\n(Diagonal) Ln\n50 50 m\n150 150 l\nS\nLB\n%AI5_EndLayer--\n"
			+ "%%PageTrailer\n%%Trailer\n%%EOF\n";

	/**
	 * Bytes are written as ISO-8859-1, one per character; deleteOnExit removes the file when the
	 * JVM ends, not after the test.
	 */
	public static File writeFile() throws Exception {
		File ai = File.createTempFile("layers", ".ai");
		ai.deleteOnExit();
		Files.write(ai.toPath(), TWO_LAYERS.getBytes(StandardCharsets.ISO_8859_1));
		return ai;
	}

	/** @return the open AdobeIllustratorGUI */
	public static AdobeIllustratorGUI findGUI() {
		// Returns the first showing AdobeIllustratorGUI of this JVM, or null; disposed or hidden
		// frames are skipped by isShowing.
		for (Frame f : Frame.getFrames()) {
			if (f instanceof AdobeIllustratorGUI && f.isShowing()) {
				return (AdobeIllustratorGUI) f;
			}
		}
		return null;
	}

	/** @return the GUI's image as painted on the screen */
	public static BufferedImage paint(AdobeIllustratorGUI gui) throws Exception {
		// Content pane component 1 is taken as the scroll pane of the drawing, and component 0
		// (used below) as that of the layer list; a change in the GUI's layout breaks both
		// lookups.
		final Container c = (Container) ((JScrollPane) gui.getContentPane().getComponent(1)).getViewport().getView();
		// The image takes the view's current size; a view not yet laid out, with width or height
		// 0, makes the BufferedImage constructor throw.
		final BufferedImage shot = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
		// Painting on the event thread keeps it from racing Swing's own repaints; TYPE_INT_RGB has
		// no alpha, so pixels the view leaves unpainted stay black.
		SwingUtilities.invokeAndWait(() -> c.paint(shot.getGraphics()));
		return shot;
	}

	/** @return how many pixels have the colour rgb */
	public static int count(BufferedImage bi, int rgb) {
		int n = 0;
		for (int y = 0; y < bi.getHeight(); y++) {
			for (int x = 0; x < bi.getWidth(); x++) {
				// getRGB sets the alpha byte, so the mask compares only 0xRRGGBB; blended edge
				// pixels are not counted.
				if ((bi.getRGB(x, y) & 0xFFFFFF) == rgb) {
					n++;
				}
			}
		}
		return n;
	}

	@After
	public void closeWindows() {
		// Every frame is disposed, so no window from this test is still showing when findGUI runs
		// in the next.
		for (Frame f : Frame.getFrames()) {
			f.dispose();
		}
	}

	/** a line ending in a bracket, and a file that ends inside a layer without a line break, still give both layers */
	@Test(timeout = 20000)
	public void readsBracketLineAndLayerCutAtEndOfFile() {
		// Inserts the line "0 0 ]" right after the first layer's name.
		String text = TWO_LAYERS.replace("(Frame) Ln\n", "(Frame) Ln\n0 0 ]\n");
		// Cuts the text just after the second layer's final "S", dropping its LB, the layer end
		// marker, the trailer and the last newline; the 20-second timeout turns a read that never
		// ends into a failure.
		text = text.substring(0, text.indexOf("150 150 l\nS") + "150 150 l\nS".length());
		AdobeIllustratorStream stream = new AdobeIllustratorStream();
		stream.readStream(new ByteArrayInputStream(text.getBytes(StandardCharsets.ISO_8859_1)));
		assertEquals(2, stream.layers.size());
		// Index 1 is the Diagonal layer, whose single path is the line from 50,50 to 150,150.
		assertEquals(1, ((AdobeIllustratorStream.AILayer) stream.layers.get(1)).getPaths().size());
	}

	/** ./run loaders.AdobeIllustratorStream FILE.ai shows both layers' paths; a layer click hides one */
	@Test
	public void mainShowsBothLayersAndHidesAClickedOne() throws Exception {
		// main is expected to open the GUI and return, so the window is then looked up among the
		// frames.
		AdobeIllustratorStream.main(new String[] {writeFile().getPath()});
		AdobeIllustratorGUI gui = findGUI();
		assertNotNull(gui);
		BufferedImage shot = paint(gui);
		// Loose lower bounds: the square outline gives far more red pixels than the diagonal gives
		// blue, whatever the exact line width.
		assertTrue(count(shot, 0xFF0000) > 500);
		assertTrue(count(shot, 0x0000FF) > 100);

		final JList list = (JList) ((JScrollPane) gui.getContentPane().getComponent(0)).getViewport().getView();
		assertEquals(2, list.getModel().getSize());
		// indexToLocation gives the top-left corner of row 1; 2 pixels in from it the click lands
		// inside that row, and a MOUSE_CLICKED event with click count 1 goes straight to the
		// list's listeners.
		final Point second = list.indexToLocation(1);
		SwingUtilities.invokeAndWait(() -> list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, 0, 0,
				second.x + 2, second.y + 2, 1, false)));
		shot = paint(gui);
		assertTrue(count(shot, 0xFF0000) > 500);
		// No pure blue pixel may remain while the red stays, so only the clicked layer is hidden.
		assertEquals(0, count(shot, 0x0000FF));
	}
}
