/*
 * Tests the ShowEDRProduct image browser, RenderFrame and Renderer, and EDRXYZImageStream on files
 * made here: PDS-labelled 12-bit EDR and XYZ images, a minimal DICOM slice and PNGs. Most tests
 * write the files to a temporary folder, open the browser on it, select rows in its tree and poll
 * with waitFor, because images and meshes show up after the selection. Popup actions are found
 * through the tree's PopupListener and clicked directly. Several checks count bright pixels in a
 * Robot screen capture, so they need a real display.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import datastructures.SceneFile;

import java.awt.AWTException;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JTree;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

import loaders.EDRXYZImageStream;

import org.junit.After;
import org.junit.Test;

public class ShowEDRProductTest {

	@After
	public void closeWindows() {
		// dispose only: ShowEDRProduct's own close handlers exit the program with its last window
		for (Frame f : Frame.getFrames())
			f.dispose();
	}

	/** a PDS label with the IMAGE object, then a 64-byte VICAR label */
	static byte[] pdsLabel(int lines, int samples, int bits, int bands, String mask) {
		// The IMAGE_HEADER object declares 64 bytes, which is the length of the VICAR label
		// appended after the PDS label.
		String label = "PDS_VERSION_ID = PDS3\r\nRECORD_TYPE = FIXED_LENGTH\r\n"
				+ "OBJECT = IMAGE_HEADER\r\n BYTES = 64\r\nEND_OBJECT = IMAGE_HEADER\r\n"
				+ "OBJECT = IMAGE\r\n LINES = " + lines + "\r\n LINE_SAMPLES = " + samples + "\r\n SAMPLE_BITS = " + bits
				+ "\r\n BANDS = " + bands + "\r\n SAMPLE_BIT_MASK = " + mask + "\r\nEND_OBJECT = IMAGE\r\nEND\r\n";
		// %-64s left-justifies the VICAR text and pads it with spaces to exactly 64 characters;
		// all the characters are ASCII, so the pixel data begins right after those 64 bytes.
		return String.format("%s%-64s", label, "LBLSIZE=64 FORMAT='HALF'").getBytes();
	}

	/** a 12-bit EDR image, w x h, whose sample at (x,y) is 4095*x/(w-1) */
	static byte[] edr(int w, int h) {
		// Two bytes per sample; ByteBuffer is big-endian by default, so each sample is stored high
		// byte first.
		ByteBuffer b = ByteBuffer.allocate(2 * w * h);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				b.putShort((short) (4095 * x / (w - 1)));
		// The mask keeps the low 12 bits of each 16-bit sample.
		return concat(pdsLabel(h, w, 16, 1, "2#0000111111111111#"), b.array());
	}

	/** an XYZ RDR of n x n points: a wavy patch 0.1 m apart whose first row is farthest north, seen from above */
	static byte[] xyz(int n, float x0) {
		// Three float bands of n * n points at 4 bytes each is 12 * n * n bytes, stored band after
		// band: all X, then all Y, then all Z.
		ByteBuffer b = ByteBuffer.allocate(12 * n * n);
		for (int band = 0; band < 3; band++)
			for (int i = 0; i < n; i++)
				for (int j = 0; j < n; j++)
					b.putFloat(band == 0 ? x0 + 0.1f * (n - 1 - i) : band == 1 ? -2 + 0.1f * j
							: (float) (0.3 * Math.sin(i * 0.3) * Math.cos(j * 0.3)));
		return concat(pdsLabel(n, n, 32, 3, "2#11111111111111111111111111111111#"), b.array());
	}

	/** a 16-bit DICOM CT slice (explicit VR little endian), sample (x,y) = 100*x */
	static byte[] dicom(int cols, int rows) {
		// The 400 extra bytes leave room for the 128-byte preamble, "DICM" and the header
		// elements; the data is little endian to match the transfer syntax.
		ByteBuffer b = ByteBuffer.allocate(400 + 2 * cols * rows).order(ByteOrder.LITTLE_ENDIAN);
		b.put(new byte[128]).put("DICM".getBytes());
		// The transfer syntax UID is padded with a NUL to an even length, as DICOM requires of UI
		// values.
		element(b, 0x0002, 0x0010, "UI", "1.2.840.10008.1.2.1\0".getBytes());
		// These group 0x0028 tags are samples per pixel, photometric interpretation, rows,
		// columns, bits allocated, bits stored and pixel representation.
		element(b, 0x0028, 0x0002, "US", new byte[] {1, 0});
		element(b, 0x0028, 0x0004, "CS", "MONOCHROME2 ".getBytes());
		// Rows and columns are written as a low byte with a zero high byte, so this builder only
		// encodes sizes below 256.
		element(b, 0x0028, 0x0010, "US", new byte[] {(byte) rows, 0});
		element(b, 0x0028, 0x0011, "US", new byte[] {(byte) cols, 0});
		element(b, 0x0028, 0x0100, "US", new byte[] {16, 0});
		element(b, 0x0028, 0x0101, "US", new byte[] {12, 0});
		element(b, 0x0028, 0x0103, "US", new byte[] {0, 0});
		// Pixel data with VR OW takes the long explicit form: two reserved zero bytes, then a
		// 4-byte length, unlike the 2-byte length that element() writes.
		b.putShort((short) 0x7FE0).putShort((short) 0x0010).put("OW".getBytes()).putShort((short) 0).putInt(2 * cols * rows);
		for (int i = 0; i < cols * rows; i++)
			b.putShort((short) (100 * (i % cols)));
		// Copies only the bytes actually written, dropping the unused headroom.
		byte[] file = new byte[b.position()];
		b.flip();
		b.get(file);
		return file;
	}

	static void element(ByteBuffer b, int group, int element, String vr, byte[] value) {
		// Short explicit-VR form: group, element, two VR characters, a 2-byte length and then the
		// value.
		b.putShort((short) group).putShort((short) element).put(vr.getBytes()).putShort((short) value.length).put(value);
	}

	static byte[] concat(byte[] a, byte[] b) {
		byte[] c = new byte[a.length + b.length];
		System.arraycopy(a, 0, c, 0, a.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}

	static void write(File file, byte[] bytes) throws Exception {
		FileOutputStream out = new FileOutputStream(file);
		out.write(bytes);
		out.close();
	}

	static void waitFor(String what, BooleanSupplier condition) throws Exception {
		// Checks up to 200 times at 100 ms, about 20 s, then fails with the description.
		for (int i = 0; i < 200; i++) {
			if (condition.getAsBoolean())
				return;
			Thread.sleep(100);
		}
		fail(what);
	}

	static <T> T find(Component c, Class<T> type) {
		// Depth-first, checking c itself before its children.
		if (type.isInstance(c))
			return type.cast(c);
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents()) {
				T found = find(child, type);
				if (found != null)
					return found;
			}
		return null;
	}

	/** the menu item of that text in a menu bar or popup, at any depth */
	static JMenuItem item(MenuElement menu, String text) {
		// Recurses through every sub-element, so items inside submenus and popups are found.
		for (MenuElement e : menu.getSubElements()) {
			if (e instanceof JMenuItem && text.equals(((JMenuItem) e).getText()))
				return (JMenuItem) e;
			JMenuItem found = item(e, text);
			if (found != null)
				return found;
		}
		return null;
	}

	/** the popup that the tree's PopupListener shows */
	static MenuElement popup(JTree tree) {
		for (MouseListener l : tree.getMouseListeners())
			if (l instanceof ShowEDRProduct.PopupListener)
				return ((ShowEDRProduct.PopupListener) l).popup;
		return null;
	}

	/** selects the tree row whose label (or user object) matches, as a click does */
	static void select(JTree tree, String label) throws Exception {
		// Tree rows fill in after the browser opens, so the row is waited for, then looked up
		// again on the event thread.
		waitFor("a row " + label, () -> row(tree, label) >= 0);
		SwingUtilities.invokeAndWait(() -> tree.setSelectionRow(row(tree, label)));
	}

	static int row(JTree tree, String label) {
		// Only visible rows count, matched by the toString of their last path component; -1 when
		// none matches.
		for (int i = 0; i < tree.getRowCount(); i++)
			if (tree.getPathForRow(i).getLastPathComponent().toString().equals(label))
				return i;
		return -1;
	}

	static int[] pixels(Image image) {
		// Drawing any Image into a fresh RGB buffer lets toolkit and buffered images be compared
		// the same way.
		BufferedImage rgb = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_RGB);
		rgb.getGraphics().drawImage(image, 0, 0, null);
		return rgb.getRGB(0, 0, rgb.getWidth(), rgb.getHeight(), null, 0, rgb.getWidth());
	}

	static int pixel(Image image, int x, int y) {
		// Keeps the blue byte, which for a grey image is its grey level.
		return pixels(image)[y * image.getWidth(null) + x] & 0xFF;
	}

	/** the pixels of the canvas on the screen brighter than its grey background */
	static int brightPixels(Component canvas) {
		BufferedImage shot;
		try {
			// Captures the canvas's current area on screen; the canvas must be showing.
			shot = new Robot().createScreenCapture(new Rectangle(canvas.getLocationOnScreen(), canvas.getSize()));
		} catch (AWTException e) {
			throw new IllegalStateException(e);
		}
		int count = 0;
		for (int y = 0; y < shot.getHeight(); y++)
			for (int x = 0; x < shot.getWidth(); x++)
				if ((shot.getRGB(x, y) & 0xFF) > 200)
					count++;
		return count;
	}

	/** ./run app.ShowEDRProduct FOLDER; each leaf shows, the popup's actions change the image, the MRF opens. */
	@Test
	public void browserShowsEachLeafAndRunsThePopupActions() throws Exception {
		File dir = Files.createTempDirectory("browser").toFile();
		write(new File(dir, "2P126471340EFF0000P2111L2M1.IMG"), edr(64, 48));
		BufferedImage png = new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB);
		png.setRGB(10, 5, 0xC8C8C8);
		ImageIO.write(png, "png", new File(dir, "spot.png"));
		write(new File(dir, "slice.dcm"), dicom(40, 8));

		ShowEDRProduct.main(new String[] {dir.getPath()});
		// The frame main just created is taken as the last entry of Frame.getFrames.
		ShowEDRProduct browser = (ShowEDRProduct) Frame.getFrames()[Frame.getFrames().length - 1];
		JTree tree = find(browser.treePane, JTree.class);

		select(tree, "2P126471340EFF0000P2111L2M1.IMG");
		waitFor("the EDR image", () -> browser.ipane.getImage() != null);
		Image edrImage = browser.ipane.getImage();
		assertEquals(64, edrImage.getWidth(null));
		assertEquals(0, pixel(edrImage, 0, 0));
		// 12-bit samples scale to 8 bits: 4095 at x 63 gives 255, and 1365 at x 21 gives 1365 *
		// 255 / 4095 = 85.
		assertEquals(255, pixel(edrImage, 63, 10));
		assertEquals(4095 * 21 / 63 * 255 / 4095, pixel(edrImage, 21, 47));

		select(tree, "spot.png");
		// The previous image stays in ipane until the new one loads, so the test waits for a
		// different image object.
		waitFor("the PNG", () -> browser.ipane.getImage() != edrImage);
		assertEquals(30, browser.ipane.getImage().getWidth(null));
		// 0xC8 written at (10,5) reads back as 200.
		assertEquals(200, pixel(browser.ipane.getImage(), 10, 5));

		Image before = browser.ipane.getImage();
		select(tree, "slice.dcm");
		waitFor("the DICOM slice", () -> browser.ipane.getImage() != before);
		Image slice = browser.ipane.getImage();
		assertEquals(40, slice.getWidth(null));
		// The DICOM ramp rises with the column, so the displayed grey must rise left to right.
		assertTrue(pixel(slice, 39, 3) > pixel(slice, 20, 3) && pixel(slice, 20, 3) > pixel(slice, 0, 3));

		MenuElement popup = popup(tree);
		item(popup, "Histogram Equalize").doClick();
		// The popup action replaces ipane's image before doClick returns, so it is read at once.
		Image equalized = browser.ipane.getImage();
		assertFalse(Arrays.equals(pixels(slice), pixels(equalized)));
		assertEquals(255, pixel(equalized, 39, 3));

		item(popup, "Edge Detect").doClick();
		assertFalse(Arrays.equals(pixels(equalized), pixels(browser.ipane.getImage())));

		// The MRF action opens a new frame, detected as the frame count growing and the newest
		// frame showing.
		int frames = Frame.getFrames().length;
		item(popup, "Smoothing Markov Random Field").doClick();
		waitFor("the live MRF window", () -> Frame.getFrames().length > frames
				&& Frame.getFrames()[Frame.getFrames().length - 1].isShowing());
	}

	/** Edge Detect on a palette PNG (index 0 white, 1 black) works on its greys: flat areas 0 */
	@Test
	public void edgeDetectOnAPalettePng() throws Exception {
		// Byte -1 is 0xFF, so index 0 is white and index 1 black.
		byte[] whiteBlack = {-1, 0};
		BufferedImage png = new BufferedImage(8, 5, BufferedImage.TYPE_BYTE_INDEXED,
				new IndexColorModel(8, 2, whiteBlack, whiteBlack, whiteBlack));
		int[] black = new int[20];
		Arrays.fill(black, 1);
		// Fills columns 4..7 of all 5 rows with black, 4 * 5 = 20 samples.
		png.getRaster().setSamples(4, 0, 4, 5, 0, black);
		File dir = Files.createTempDirectory("palette").toFile();
		ImageIO.write(png, "png", new File(dir, "halves.png"));

		ShowEDRProduct browser = new ShowEDRProduct(dir.getPath());
		JTree tree = find(browser.treePane, JTree.class);
		select(tree, "halves.png");
		waitFor("the PNG", () -> browser.ipane.getImage() != null);
		item(popup(tree), "Edge Detect").doClick();
		Image edges = browser.ipane.getImage();
		for (int y = 0; y < 5; y++)
			for (int x = 0; x < 8; x++)
				assertEquals(x + "," + y, x == 3 && y > 0 && y < 4 ? 255 : 0, pixel(edges, x, y));
	}

	/** a 1-bit grey PNG (8 pixels a byte) shows in the browser */
	@Test
	public void oneBitGreyPngShows() throws Exception {
		File dir = Files.createTempDirectory("png").toFile();
		// TYPE_BYTE_BINARY packs one bit per pixel, 8 pixels a byte; setting (3,4) white sets just
		// that bit.
		BufferedImage bits = new BufferedImage(20, 10, BufferedImage.TYPE_BYTE_BINARY);
		bits.setRGB(3, 4, 0xFFFFFF);
		ImageIO.write(bits, "png", new File(dir, "bits.png"));

		ShowEDRProduct browser = new ShowEDRProduct(dir.getPath());
		select(find(browser.treePane, JTree.class), "bits.png");
		waitFor("the PNG", () -> browser.ipane.getImage() != null);
		assertEquals(255, pixel(browser.ipane.getImage(), 3, 4));
		assertEquals(0, pixel(browser.ipane.getImage(), 4, 4));
	}

	/** an XYZ EDR opens in the RenderFrame; its tree lists the dataset; Actions > Delete removes it once it is selected. */
	@Test
	public void xyzMeshOpensInTheRenderFrameAndDeleteRemovesIt() throws Exception {
		File dir = Files.createTempDirectory("xyz").toFile();
		write(new File(dir, "2N126471340XYL0000P2111L2M1.IMG"), xyz(30, 5));
		ShowEDRProduct browser = new ShowEDRProduct(dir.getPath());
		select(find(browser.treePane, JTree.class), "2N126471340XYL0000P2111L2M1.IMG");
		// The mesh is ready once the 3-D frame shows and holds exactly one object.
		waitFor("the 3-D window", () -> browser.frame3D != null && browser.frame3D.isShowing()
				&& browser.frame3D.objectList.size() == 1);
		RenderFrame frame = browser.frame3D;
		waitFor("the mesh drawn on the canvas", () -> brightPixels(frame.pane3d) > 20000);

		JTree sceneTree = find(frame.otreePane, JTree.class);
		// Delete with nothing selected any more removes nothing
		select(sceneTree, "dataset 0: 3d file");
		SwingUtilities.invokeAndWait(sceneTree::clearSelection);
		item(popup(sceneTree), "Delete").doClick();
		assertNotNull(frame.pane3d.searchTree(0));

		select(sceneTree, "dataset 0: 3d file");
		assertEquals(1, frame.getSelectedObjectIndices().length);
		assertEquals(1, frame.datasetlist.getItemCount());
		item(popup(sceneTree), "Delete").doClick();

		assertNull(frame.pane3d.searchTree(0));
		// -1 means the dataset's row is gone from the scene tree.
		assertEquals(-1, row(sceneTree, "dataset 0: 3d file"));
		assertEquals(0, frame.datasetlist.getItemCount());
		waitFor("an empty canvas", () -> brightPixels(frame.pane3d) == 0);
	}

	/** View > Show Memory Usage opens the monitor; File > New Window and Close Window. */
	@Test
	public void memoryMonitorAndNewAndCloseWindow() throws Exception {
		ShowEDRProduct browser = new ShowEDRProduct();
		JCheckBoxMenuItem memory = (JCheckBoxMenuItem) item(browser.getJMenuBar(), "Show Memory Usage");
		memory.doClick();
		waitFor("the memory monitor", () -> browser.memMonitorFrame.isShowing()
				&& browser.memMonitorFrame.getTitle().equals("MemoryMonitor"));
		gui.MemoryMonitor monitor = find(browser.memMonitorFrame, gui.MemoryMonitor.class);
		assertTrue(monitor.surf.thread.isAlive());
		memory.doClick();
		assertFalse(browser.memMonitorFrame.isShowing());

		// num_windows is a static count shared by all browser windows: New Window adds one and
		// Close Window removes one.
		int windows = ShowEDRProduct.num_windows;
		item(browser.getJMenuBar(), "New Window").doClick();
		assertEquals(windows + 1, ShowEDRProduct.num_windows);
		ShowEDRProduct second = (ShowEDRProduct) Frame.getFrames()[Frame.getFrames().length - 1];
		assertNotSame(browser, second);
		assertTrue(second.isShowing());
		item(second.getJMenuBar(), "Close Window").doClick();
		// The closed window is disposed, not just hidden, so it is no longer displayable.
		assertFalse(second.isDisplayable());
		assertEquals(windows, ShowEDRProduct.num_windows);
		assertTrue(browser.isShowing());
	}

	/**
	 * Datasets are told apart by the SceneFile on their branch: a click picks the one under the
	 * mouse, a drag then turns only it (a click beside it turns the scene), and deleting one keeps the other.
	 */
	@Test
	public void clickPicksTheDatasetThatDragTurnsAndDeleteKeepsTheOther() throws Exception {
		RenderFrame frame = new RenderFrame("pane3d");
		for (int i = 0; i < 2; i++) {
			EDRXYZImageStream stream = new EDRXYZImageStream();
			stream.readStream(new java.io.ByteArrayInputStream(xyz(10, 5 + 20 * i)));
			// Two 10 x 10 patches at x0 5 and 25 give two separate datasets numbered 0 and 1.
			frame.addDataSet("dir", "set" + i, "set" + i, stream.getScene());
		}
		Renderer renderer = frame.pane3d;
		assertEquals(2, frame.datasetlist.getItemCount());
		waitFor("dataset 1 drawn", () -> brightPixels(renderer) > 10000);

		Transform3D identity = new Transform3D();
		int cx = renderer.getWidth() / 2, cy = renderer.getHeight() / 2;
		// The click is repeated inside the poll because picking can only succeed once the canvas
		// has drawn the scene.
		waitFor("a click picks dataset 1", () -> {
			mouse(renderer, MouseEvent.MOUSE_CLICKED, cx, cy, 0);
			return renderer.getSelectedDataset() == 1;
		});
		// Dragging with dataset 1 picked must turn only its transform, leaving dataset 0 and the
		// scene transform objTrans unchanged.
		drag(renderer, cx, cy);
		assertFalse(transform(renderer.searchTransformTree(1)).equals(identity));
		assertTrue(transform(renderer.searchTransformTree(0)).equals(identity));
		assertTrue(transform(renderer.objTrans).equals(identity));

		// A click in the corner hits no dataset, so the selection goes to -1 and the next drag
		// turns the whole scene.
		mouse(renderer, MouseEvent.MOUSE_CLICKED, 2, 2, 0);
		assertEquals(-1, renderer.getSelectedDataset());
		drag(renderer, cx, cy);
		assertFalse(transform(renderer.objTrans).equals(identity));

		renderer.deleteDataSet(0);
		assertNull(renderer.searchTree(0));
		// Dataset 1 keeps its file number after dataset 0 is deleted, and its branch still holds
		// its one shape.
		assertEquals(1, ((SceneFile) renderer.searchTree(1).getUserData()).getFileNum());
		assertEquals(1, Renderer.saveGroup(renderer.searchTree(1)).size());
	}

	/** JMiner: File > Image Browser opens the browser; an XYZ .IMG opens its mesh in the 3-D window. */
	@Test
	public void jminerOpensTheBrowserAndXYZMeshes() throws Exception {
		JMiner miner = new JMiner(null, null, java.util.ResourceBundle.getBundle("resources.jminer"));
		item(miner.frame.getJMenuBar(), "Image Browser").doClick();
		assertTrue(Arrays.stream(Frame.getFrames()).anyMatch(f -> f instanceof ShowEDRProduct && f.isShowing()));

		File file = new File(Files.createTempDirectory("xyz").toFile(), "2N126471340XYN0000P2111L2M1.IMG");
		write(file, xyz(12, 5));
		// loadURL on an XYZ .IMG opens the mesh in JMiner's renderFrame.
		miner.loadURL(file.toURI().toURL());
		assertTrue(miner.renderFrame.isShowing());
		assertEquals(1, Renderer.saveGroup(miner.renderFrame.pane3d.searchTree(0)).size());
	}

	/** EDRXYZImageStream.setScale keeps every second point of a 9 x 9 grid (the last row and column are dropped). */
	@Test
	public void setScaleDownsamplesTheMesh() {
		EDRXYZImageStream stream = new EDRXYZImageStream();
		// setScale comes before readStream so that the mesh is built downsampled.
		stream.setScale(2, 2);
		stream.readStream(new java.io.ByteArrayInputStream(xyz(9, 5)));
		GeometryArray mesh = (GeometryArray) ((Shape3D) stream.getScene().getChild(0)).getGeometry();
		// Taking every second point of 9 and dropping the last gives 4 per side, 16 vertices; the
		// 3 x 3 quads make 18 triangles of 3 indices each.
		assertEquals(16, mesh.getVertexCount());
		assertEquals(3 * 18, ((IndexedGeometryArray) mesh).getIndexCount());
	}

	/** with an image attached the mesh is textured, and the spectrum texture loads from the class path */
	@Test
	public void meshWithAnImageIsTextured() {
		EDRXYZImageStream stream = new EDRXYZImageStream(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB),
				"2N126471340XYL0000P2111L2M1.IMG");
		// The spectrum texture must be on the class path for the textured mesh to load it.
		assertNotNull(getClass().getResource("/resources/images/spectrum.jpg"));
		stream.readStream(new java.io.ByteArrayInputStream(xyz(8, 5)));
		Shape3D shape = (Shape3D) stream.getScene().getChild(0);
		assertNotNull(shape.getAppearance().getTextureUnitState(0).getTexture());
	}

	static Transform3D transform(javax.media.j3d.TransformGroup tg) {
		Transform3D t3d = new Transform3D();
		tg.getTransform(t3d);
		return t3d;
	}

	static void mouse(Component c, int id, int x, int y, int modifiers) {
		// A dragged event reports NOBUTTON as its button, while pressed and clicked events report
		// BUTTON1.
		c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), modifiers, x, y, 1, false,
				id == MouseEvent.MOUSE_DRAGGED ? MouseEvent.NOBUTTON : MouseEvent.BUTTON1));
	}

	static void drag(Component c, int x, int y) {
		// Press, drag 40 px right and 30 px down, then release, all at the event's own
		// coordinates.
		mouse(c, MouseEvent.MOUSE_PRESSED, x, y, InputEvent.BUTTON1_DOWN_MASK);
		mouse(c, MouseEvent.MOUSE_DRAGGED, x + 40, y + 30, InputEvent.BUTTON1_DOWN_MASK);
		mouse(c, MouseEvent.MOUSE_RELEASED, x + 40, y + 30, 0);
	}
}
