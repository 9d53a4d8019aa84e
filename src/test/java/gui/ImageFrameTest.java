/*
 * Drives ImageFrame and MultiImageFrame through Swing. The tests build frames from solid-colour
 * images, send synthetic mouse events to the image pane, click menu items found by their label,
 * and then check the status line, the calibration points, the notification handbacks and the image
 * on show. Every frame is disposed after each test.
 */
package gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

public class ImageFrameTest {

	/**
	 * Disposes every Frame the toolkit knows, so windows from one test do not carry over into the
	 * next.
	 */
	@After
	public void closeWindows() {
		for (Frame f : Frame.getFrames())
			f.dispose();
	}

	/** zoom, the status line following the mouse, and four calibration clicks (at image points, not the pane's border). */
	@Test
	public void zoomStatusAndCalibration() throws Exception {
		final ImageFrame frame = new ImageFrame(null, "calib", image(100, 80, 0x808080));
		final List<Object> handbacks = new ArrayList<>();
		// Records each handback, so the test can check that the four clicks send one notification,
		// and that it carries the frame.
		frame.myNotificationListener = (notification, handback) -> handbacks.add(handback);
		final ImagePane pane = frame.myImagePane;
		// invokeAndWait runs the UI work on the event thread and blocks, so the assertions that
		// follow see the finished state.
		SwingUtilities.invokeAndWait(() -> {
			frame.setVisible(true);
			pane.setScale(2.0f);
			// Adds the viewport's offset so that the event lands at (30,12) inside the viewport.
			mouse(pane, MouseEvent.MOUSE_MOVED, 30 + pane.getViewport().getX(), 12 + pane.getViewport().getY());
		});
		// Scale 2 doubles the 100-pixel width to 200.
		assertEquals(200, pane.getImage().getWidth(null));
		assertEquals("(30,12)", frame.statusLine.getText());

		SwingUtilities.invokeAndWait(() -> {
			menuItem(frame, "Calibration (click 4 corners)").doClick();
			// Pane points at scale 2; with integer halving, (21,11) gives image point (10,5) and
			// (21,151) gives (10,75).
			int[][] clicks = {{21, 11}, {181, 11}, {181, 151}, {21, 151}};
			for (int[] c : clicks)
				mouse(pane, MouseEvent.MOUSE_PRESSED, c[0] + pane.getViewport().getX(), c[1] + pane.getViewport().getY());
		});
		assertEquals(ImagePane.MODE_MOUSE_CALIBRATION, pane.getMouseMode());
		Point[] points = pane.getCalibrationPoints();
		assertEquals(new Point(10, 5), points[0]);
		assertEquals(new Point(10, 75), points[3]);
		assertEquals(1, handbacks.size());
		assertSame(frame, handbacks.get(0));
	}

	/** a MultiImageFrame shows the image picked in its frame list. */
	@Test
	public void multiImageFrameShowsPickedImage() throws Exception {
		BufferedImage[] images = {image(8, 6, 0x101010), image(8, 6, 0x202020), image(8, 6, 0x303030)};
		final MultiImageFrame frame = new MultiImageFrame(null, "ct", images);
		final JList list = (JList) find(frame.getContentPane(), JList.class);
		SwingUtilities.invokeAndWait(() -> {
			frame.setVisible(true);
			list.setSelectedIndex(2);
		});
		// The pixel is masked with 0xffffff to drop the alpha byte before it is compared with the
		// grey of the third image.
		assertEquals(true, list.isShowing());
		assertEquals("ct_frame2", list.getSelectedValue());
		assertEquals(0x303030, ((BufferedImage) frame.myImagePane.getImage()).getRGB(3, 3) & 0xffffff);
	}

	/**
	 * Presses carry the button-1 down mask and BUTTON1; other events carry no button. The click
	 * count is 1.
	 */
	static void mouse(Component c, int id, int x, int y) {
		c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(),
				id == MouseEvent.MOUSE_PRESSED ? InputEvent.BUTTON1_DOWN_MASK : 0, x, y, 1, false,
				id == MouseEvent.MOUSE_PRESSED ? MouseEvent.BUTTON1 : MouseEvent.NOBUTTON));
	}

	/**
	 * Returns the first item in any menu whose text equals the label, or null when there is none.
	 */
	static JMenuItem menuItem(ImageFrame frame, String label) {
		for (int m = 0; m < frame.getJMenuBar().getMenuCount(); m++)
			for (int i = 0; i < frame.getJMenuBar().getMenu(m).getItemCount(); i++)
				if (label.equals(frame.getJMenuBar().getMenu(m).getItem(i).getText()))
					return frame.getJMenuBar().getMenu(m).getItem(i);
		return null;
	}

	/**
	 * Searches depth-first in component order and returns the first component of the given type,
	 * or null.
	 */
	static Component find(java.awt.Container c, Class type) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))
				return child;
			if (child instanceof java.awt.Container && find((java.awt.Container) child, type) != null)
				return find((java.awt.Container) child, type);
		}
		return null;
	}

	static BufferedImage image(int w, int h, int rgb) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				img.setRGB(x, y, rgb);
		return img;
	}
}
