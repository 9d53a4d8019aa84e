/*
 * Renders three views of the test board to PNG files in a temporary folder and opens each from
 * JMiner's tree. For each, it switches the image frame to calibration mode and dispatches a mouse
 * press at each of the board's corner points. It then selects all three and runs the
 * camera-calibration menu item. The file dialog is modal, so the click is queued with invokeLater
 * while the test thread polls for the chooser and approves a file. Finally it checks the corner
 * frames, the focal length read back from the written file and the miner's calibrated cameras.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.stereo.StereoCalibrationTest.Board;

import gui.ImageFrame;
import gui.ImagePane;

import java.awt.Frame;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JTree;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import loaders.MatrixStream;
import math.Matrix;

import org.junit.After;
import org.junit.Test;

public class JMinerCalibrationTest {

	@After
	public void closeWindows() {
		// Disposes every frame so that windows left by one test cannot match lookups in the next.
		for (Frame f : Frame.getFrames())
			f.dispose();
	}

	/**
	 * open three board images, click the four outer inner corners of each
	 * in calibration mode, select the three frames, Stereo > Calibrate Camera and
	 * name the file: the corner frames appear and the camera file is written.
	 */
	@Test
	public void calibrateCameraFromClickedFrames() throws Exception {
		File dir = Files.createTempDirectory("boards").toFile();
		String[] names = new String[3];
		for (int i = 0; i < 3; i++) {
			names[i] = "board" + i + ".png";
			ImageIO.write(Board.view(i).render(), "png", new File(dir, names[i]));
		}
		JMiner miner = JMinerTest.newJMiner();
		miner.setDataResource(dir.getPath());
		JTree tree = (JTree) JMinerTest.find(miner, JTree.class);
		TreePath[] paths = new TreePath[3];
		for (int i = 0; i < 3; i++) {
			TreePath file = JMinerTest.path(tree, names[i]);
			SwingUtilities.invokeAndWait(() -> tree.setSelectionPath(file));
			ImageFrame frame = JMinerTest.frame(tree, names[i]);
			// Searches the first submenu of the frame's first menu for an item whose text starts
			// with "Calibration".
			for (MenuElement item : frame.getJMenuBar().getMenu(0).getSubElements()[0].getSubElements())
				if (((JMenuItem) item).getText().startsWith("Calibration"))
					SwingUtilities.invokeAndWait(() -> ((JMenuItem) item).doClick());
			ImagePane pane = frame.myImagePane;
			for (Point corner : Board.view(i).clicks()) {
				// Corner points are in image-panel coordinates; they are converted to the pane's
				// coordinates because the event goes to the pane.
				Point at = SwingUtilities.convertPoint(pane.imgPanel, corner, pane);
				SwingUtilities.invokeAndWait(() -> pane.dispatchEvent(new MouseEvent(pane, MouseEvent.MOUSE_PRESSED,
						System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, at.x, at.y, 1, false, MouseEvent.BUTTON1)));
			}
			assertTrue(pane.hasSufficientCalibrationData());
			paths[i] = JMinerTest.path(tree, names[i]);
		}
		SwingUtilities.invokeAndWait(() -> tree.setSelectionPaths(paths));

		File cameraFile = new File(dir, "camera.m");
		// the file dialog is modal: click without waiting
		for (MenuElement menu : miner.frame.getJMenuBar().getSubElements())
			for (MenuElement item : menu.getSubElements()[0].getSubElements())
				if (((JMenuItem) item).getText().equals(miner.getString("StereoMenu.calibrate_label")))
					SwingUtilities.invokeLater(() -> ((JMenuItem) item).doClick());
		JFileChooser chooser = null;
		// Polls every 100 ms for at most 600 tries, about a minute, until a showing dialog
		// contains a JFileChooser.
		for (int wait = 0; chooser == null && wait < 600; wait++) {
			Thread.sleep(100);
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing())
					chooser = (JFileChooser) JMinerTest.find(((JDialog) w).getContentPane(), JFileChooser.class);
		}
		assertNotNull("no file dialog", chooser);
		JFileChooser dialog = chooser;
		SwingUtilities.invokeAndWait(() -> {
			dialog.setSelectedFile(cameraFile);
			dialog.approveSelection();
		});
		// Queuing an empty task and waiting for it makes the test wait until earlier queued
		// events, including those from approving the dialog, have run.
		SwingUtilities.invokeAndWait(() -> {});

		for (int i = 0; i < 3; i++)
			assertNotNull(JMinerTest.frame(tree, "image " + i + " corners"));
		MatrixStream stream = new MatrixStream();
		FileInputStream in = new FileInputStream(cameraFile);
		stream.matlabCompatibleRead(in);
		in.close();
		// Identifiers and data objects share positions, so the index of "fc" picks the focal
		// matrix.
		int fc = Arrays.asList(stream.getAllIdentifiers()).indexOf("fc");
		Matrix focal = (Matrix) stream.getAllDataObjects()[fc];
		// The first focal entry must lie within 3% of the board's true focal length.
		assertEquals(Board.FC, focal.data[0][0], 0.03 * Board.FC);
		assertEquals(1, miner.calibratedCameras.size());
	}
}
