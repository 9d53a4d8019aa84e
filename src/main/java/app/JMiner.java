package app;

import algorithms.morph.segmentation.watershed.gui.BoneSegmentationFrame;
import algorithms.morph.segmentation.watershed.gui.BoneSegmentationFrameTest;

import app.stereo.Camera;
import app.stereo.StereoCalibrateAlgorithms;
import app.stereo.Stereo3DReconstruction;
import app.stereo.StereoDenseMatch;
import app.stereo.StereoRectify;

import gui.DataResourceTreePane;
import gui.ImageFrame;
import gui.MultiImageFrame;
import gui.dynamictree.LinkObject;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.media.j3d.BranchGroup;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import loaders.AdobeIllustratorStream;
import loaders.DICOMImageStream;
import loaders.DefaultImageStream;
import loaders.EDRImageStream;
import loaders.EDRXYZImageStream;
import loaders.FileInfo;
import loaders.JPEG2000ImageStream;
import loaders.PPMImageStream;

import utils.Java3DUtils;

/**
 * JMiner, the main application window (in the style of the SwingSet2 demo).
 * Its tree holds a data resource (a folder or URL) and one leaf for each open
 * image frame; selecting a file leaf opens the file in a new image frame.
 * Its title and menu labels come from the bundle resources/jminer.properties.
 */
public class JMiner extends JMainPanel implements TreeSelectionListener {

	/**
	 * Preferred size of the tree pane on the left of the main window.
	 */
	public static final int PREFERRED_WIDTH = 300;
	public static final int PREFERRED_HEIGHT = 600;

	/** the data resource and the open image frames */
	public DataResourceTreePane imageFrameTreePane = null;

	JFrame frame = null;
	/** the 3-D window of the XYZ meshes opened */
	RenderFrame renderFrame = null;
	/**
	 * The count of frames placed so far; addImageFrame uses it for the cascade offset.
	 */
	int numImageFrames = 0;
	/** the DICOM files (frames and file information) of the image frames opened from them */
	Hashtable<ImageFrame, DICOMImageStream> dicomStreams = new Hashtable<ImageFrame, DICOMImageStream>();
	/** the cameras calibrated by Calibrate Camera, in order; Calibrate Stereo Pair takes the last two */
	Vector<Camera> calibratedCameras = new Vector<Camera>();
	/** the stereo pair (left, right camera) calibrated by Calibrate Stereo Pair, which Rectify Pair uses */
	Camera[] stereoPair = null;
	/** the image frames (left, right) of the last Dense Matching and its disparity maps, for Reconstruct 3D */
	ImageFrame[] matchedPair = null;
	float[][][] disparityMaps = null;

	/**
	 * Builds and shows the main window.
	 * @param applet not used (null); kept from the SwingSet2 signature
	 * @param gc the screen configuration of the window
	 * @param bundle the resources (labels) of the application
	 */
	public JMiner(Object applet, GraphicsConfiguration gc, ResourceBundle bundle) {
		// The bundle must be set before getString is used for the title and menus.
		super(bundle);
		setLayout(new BorderLayout());

		imageFrameTreePane = new DataResourceTreePane(this, PREFERRED_WIDTH, PREFERRED_HEIGHT);
		imageFrameTreePane.setPreferredSize(new Dimension(PREFERRED_WIDTH, PREFERRED_HEIGHT));
		imageFrameTreePane.addTreeSelectionListener(this);
		add(imageFrameTreePane, BorderLayout.WEST);

		frame = new JFrame(getString("Frame.title"), gc);
		frame.setJMenuBar(createMenus());
		frame.getContentPane().add(this, BorderLayout.CENTER);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				// Closing the main window ends the whole program, including the image frames and
				// the 3-D window.
				System.exit(0);
			}
		});
		frame.pack();
		frame.setVisible(true);
	}

	/**
	 * Builds the menu bar: each menu and item takes its label, mnemonic and
	 * description from the resource bundle.
	 */
	protected JMenuBar createMenus() {
		JMenuBar menuBar = new JMenuBar();

		// File menu
		JMenu fileMenu = createMenu(menuBar, "FileMenu.file_label", "FileMenu.file_mnemonic",
				"FileMenu.accessible_description");
		createMenuItem(fileMenu, "FileMenu.open_label", "FileMenu.open_mnemonic",
				"FileMenu.open_accessible_description", new AbstractAction() {
					public void actionPerformed(ActionEvent e) {
						// Null means the dialog was cancelled, so nothing changes.
						String result = JOptionPane.showInputDialog(frame, getString("FileMenu.open_message"));
						if (result != null)
							setDataResource(result);
					}
				});
		createMenuItem(fileMenu, "FileMenu.browser_label", "FileMenu.browser_mnemonic",
				"FileMenu.browser_accessible_description", new AbstractAction() {
					public void actionPerformed(ActionEvent e) {
						// JMiner's window counts as one of the browser's, so closing the last browser does not quit
						if (ShowEDRProduct.num_windows == 0)
							ShowEDRProduct.num_windows++;
						new ShowEDRProduct();
					}
				});
		fileMenu.addSeparator();
		createMenuItem(fileMenu, "FileMenu.quit_label", "FileMenu.quit_mnemonic",
				"FileMenu.quit_accessible_description", new AbstractAction() {
					public void actionPerformed(ActionEvent e) {
						System.exit(0);
					}
				});

		// Segmentation menu
		JMenu segmentationMenu = createMenu(menuBar, "SegmentationMenu.segmentation_label",
				"SegmentationMenu.segmentation_mnemonic", "SegmentationMenu.accessible_description");
		createMenuItem(segmentationMenu, "SegmentationMenu.bone_label", "SegmentationMenu.bone_mnemonic",
				"SegmentationMenu.bone_accessible_description", new AbstractAction() {
					public void actionPerformed(ActionEvent e) {
						openSegmentation(false);
					}
				});
		createMenuItem(segmentationMenu, "SegmentationMenu.workbench_label", "SegmentationMenu.workbench_mnemonic",
				"SegmentationMenu.workbench_accessible_description", new AbstractAction() {
					public void actionPerformed(ActionEvent e) {
						openSegmentation(true);
					}
				});

		// Stereo menu (Calibrate Camera and Calibrate Stereo Pair come first)
		JMenu stereoMenu = createMenu(menuBar, "StereoMenu.stereo_label", "StereoMenu.stereo_mnemonic",
				"StereoMenu.accessible_description");
		createMenuItem(stereoMenu, "StereoMenu.calibrate_label", "StereoMenu.calibrate_mnemonic",
				"StereoMenu.calibrate_accessible_description", new AbstractAction() {
					public void actionPerformed(ActionEvent e) {
						calibrateCamera();
					}
				});
		createMenuItem(stereoMenu, "StereoMenu.calibrate_pair_label", "StereoMenu.calibrate_pair_mnemonic",
				"StereoMenu.calibrate_pair_accessible_description", new AbstractAction() {
					public void actionPerformed(ActionEvent e) {
						calibrateStereoPair();
					}
				});
		createMenuItem(stereoMenu, "StereoMenu.rectify_label", "StereoMenu.rectify_mnemonic",
				"StereoMenu.rectify_accessible_description", new AbstractAction() {
					public void actionPerformed(ActionEvent e) {
						rectifyPair();
					}
				});
		createMenuItem(stereoMenu, "StereoMenu.dense_label", "StereoMenu.dense_mnemonic",
				"StereoMenu.dense_accessible_description", new AbstractAction() {
					public void actionPerformed(ActionEvent e) {
						denseMatching();
					}
				});
		createMenuItem(stereoMenu, "StereoMenu.reconstruct_label", "StereoMenu.reconstruct_mnemonic",
				"StereoMenu.reconstruct_accessible_description", new AbstractAction() {
					public void actionPerformed(ActionEvent e) {
						reconstruct3D();
					}
				});

		return menuBar;
	}

	/**
	 * Creates a menu of the menu bar from the resource bundle.
	 */
	public JMenu createMenu(JMenuBar menuBar, String label, String mnemonic, String accessibleDescription) {
		JMenu menu = menuBar.add(new JMenu(getString(label)));
		menu.setMnemonic(getMnemonic(mnemonic));
		menu.getAccessibleContext().setAccessibleDescription(getString(accessibleDescription));
		return menu;
	}

	/**
	 * Creates a menu item from the resource bundle.
	 */
	public JMenuItem createMenuItem(JMenu menu, String label, String mnemonic,
			String accessibleDescription, Action action) {
		JMenuItem mi = menu.add(new JMenuItem(getString(label)));
		mi.setMnemonic(getMnemonic(mnemonic));
		mi.getAccessibleContext().setAccessibleDescription(getString(accessibleDescription));
		mi.addActionListener(action);
		// An item without an action is shown disabled.
		if (action == null)
			mi.setEnabled(false);
		return mi;
	}

	/**
	 * Opens the bone segmentation window (or the segmentation workbench) on the
	 * images of the selected image frames, in selection order: all the frames of
	 * a DICOM file, else the image of the frame, each with its DICOM file
	 * information (null for other images).
	 * @param workbench true for the workbench, false for the bone segmentation window
	 */
	void openSegmentation(boolean workbench) {
		Vector<Image> images = new Vector<Image>();
		Vector<FileInfo> imgInfos = new Vector<FileInfo>();
		String title = null;
		Object[] selected = imageFrameTreePane.getSelectedObjects();
		for (int i = 0; i < selected.length; i++) {
			// Folder and file nodes in the selection are skipped.
			if (!(selected[i] instanceof ImageFrame))
				continue;
			ImageFrame imageFrame = (ImageFrame) selected[i];
			DICOMImageStream dicomStream = dicomStreams.get(imageFrame);
			// A frame opened from a DICOM file gives all of that file's frames, not only the one
			// shown.
			Image[] frames = dicomStream != null ? dicomStream.getImages()
					: new Image[] { imageFrame.myImagePane.getOriginalImage() };
			for (int j = 0; j < frames.length; j++) {
				images.add(frames[j]);
				// One info entry is kept per image, so both arrays stay index-aligned. The frames
				// of one DICOM file share the same FileInfo.
				imgInfos.add(dicomStream != null ? dicomStream.getFileInfo() : null);
			}
			// The window is titled after the first selected image frame.
			if (title == null)
				title = imageFrame.getTitle();
		}
		if (images.isEmpty()) {
			JOptionPane.showMessageDialog(frame, getString("SegmentationMenu.select_message"));
			return;
		}
		Image[] imageArray = images.toArray(new Image[0]);
		FileInfo[] infoArray = imgInfos.toArray(new FileInfo[0]);
		if (workbench)
			new BoneSegmentationFrameTest(frame, title, imageArray, infoArray);
		else
			new BoneSegmentationFrame(frame, title, imageArray, infoArray).getFrame().setVisible(true);
	}

	/**
	 * Calibrate Camera: calibrates a camera from the images of the selected image
	 * frames, each with the four corners of the board clicked in calibration mode,
	 * keeps it for Calibrate Stereo Pair and writes it to a file the user names.
	 */
	void calibrateCamera() {
		Vector<ImageFrame> frames = new Vector<ImageFrame>();
		Object[] selected = imageFrameTreePane.getSelectedObjects();
		// Frames without enough clicked corners are left out silently. If none remain, the user is
		// told.
		for (int i = 0; i < selected.length; i++)
			if (selected[i] instanceof ImageFrame && ((ImageFrame) selected[i]).myImagePane.hasSufficientCalibrationData())
				frames.add((ImageFrame) selected[i]);
		if (frames.isEmpty()) {
			JOptionPane.showMessageDialog(frame, getString("StereoMenu.select_calibration_message"));
			return;
		}
		Image[] images = new Image[frames.size()];
		Point[][] points = new Point[frames.size()][];
		for (int i = 0; i < images.length; i++) {
			images[i] = frames.get(i).myImagePane.getOriginalImage();
			points[i] = frames.get(i).myImagePane.getCalibrationPoints();
		}
		Camera camera = new Camera();
		try {
			new StereoCalibrateAlgorithms(this).calibFromGivenImages(camera, images, points, getCalibrationParameters());
		} catch (RuntimeException e) {
			JOptionPane.showMessageDialog(frame, e.getMessage());
			return;
		}
		// The camera is kept before the save dialog, so cancelling the save still keeps it for
		// Calibrate Stereo Pair.
		calibratedCameras.add(camera);
		JFileChooser chooser = new JFileChooser();
		chooser.setDialogTitle(getString("StereoMenu.save_camera_title"));
		if (chooser.showSaveDialog(frame) != JFileChooser.APPROVE_OPTION)
			return;
		try {
			FileOutputStream outputStream = new FileOutputStream(chooser.getSelectedFile());
			camera.writeCameraCalibrationToStream(outputStream);
			outputStream.close();
		} catch (Exception e) {
			JOptionPane.showMessageDialog(frame, e.toString());
		}
	}

	/**
	 * Returns the parameters of the calibration and of its corner detection from
	 * the resource bundle, by the keys and types that they read.
	 */
	public Hashtable getCalibrationParameters() {
		// A value that does not parse as a number throws. Boolean.valueOf gives false for anything
		// but "true" in any case.
		Hashtable parameters = new Hashtable();
		String[] booleans = { "IPMethod", "MatlabMethod" };
		String[] integers = { "windowsize", "refine_windowsize_x", "refine_windowsize_y", "rownumber", "colnumber", "winSize" };
		String[] doubles = { "blocksize_x", "blocksize_y", "corner_threshold1", "corner_threshold2", "edgeStrength",
				"curvature", "fitError", "edgeDistribution", "cornerAngle" };
		for (int i = 0; i < booleans.length; i++)
			parameters.put(booleans[i], Boolean.valueOf(getString("StereoMenu." + booleans[i])));
		for (int i = 0; i < integers.length; i++)
			parameters.put(integers[i], Integer.valueOf(getString("StereoMenu." + integers[i])));
		for (int i = 0; i < doubles.length; i++)
			parameters.put(doubles[i], Double.valueOf(getString("StereoMenu." + doubles[i])));
		// edge_threshold alone is stored as a Float.
		parameters.put("edge_threshold", Float.valueOf(getString("StereoMenu.edge_threshold")));
		return parameters;
	}

	/**
	 * Calibrate Stereo Pair: calibrates the stereo pair of the two cameras last
	 * calibrated (left, then right, from the same views of the board), shows the
	 * result and keeps it for Rectify Pair.
	 */
	void calibrateStereoPair() {
		int n = calibratedCameras.size();
		if (n < 2) {
			JOptionPane.showMessageDialog(frame, getString("StereoMenu.calibrate_cameras_first_message"));
			return;
		}
		// The order of calibration matters: the second to last camera is the left one, the last is
		// the right one.
		Camera left = calibratedCameras.get(n - 2);
		Camera right = calibratedCameras.get(n - 1);
		StereoRectify.stereoCamerasCalib(left, right);
		// The pair holds the same Camera objects as calibratedCameras.
		stereoPair = new Camera[] { left, right };
		JOptionPane.showMessageDialog(frame, new Object[] { getString("StereoMenu.left_camera"), left.toHTMLString(),
				getString("StereoMenu.right_camera"), right.toHTMLString() });
	}

	/**
	 * Returns the two selected image frames in selection order (left, right), or
	 * null after asking the user to select two.
	 */
	ImageFrame[] getSelectedPair() {
		Vector<ImageFrame> frames = new Vector<ImageFrame>();
		Object[] selected = imageFrameTreePane.getSelectedObjects();
		for (int i = 0; i < selected.length; i++)
			if (selected[i] instanceof ImageFrame)
				frames.add((ImageFrame) selected[i]);
		// Exactly two image frames are needed. Their selection order decides which is left and
		// which is right.
		if (frames.size() != 2) {
			JOptionPane.showMessageDialog(frame, getString("StereoMenu.select_pair_message"));
			return null;
		}
		return frames.toArray(new ImageFrame[2]);
	}

	/**
	 * Rectify Pair: rectifies the images of the two selected frames (left, right)
	 * with the calibrated stereo pair and opens the two rectified images.
	 */
	void rectifyPair() {
		if (stereoPair == null) {
			JOptionPane.showMessageDialog(frame, getString("StereoMenu.calibrate_first_message"));
			return;
		}
		ImageFrame[] pair = getSelectedPair();
		if (pair == null)
			return;
		Image[] rectified = new StereoRectify(this).rectifyImages(pair[0].myImagePane.getOriginalImage(),
				pair[1].myImagePane.getOriginalImage(), stereoPair[0], stereoPair[1]);
		for (int i = 0; i < 2; i++)
			makeImageFrame(getString("StereoMenu.rectified_title") + " " + pair[i].getTitle(), rectified[i]);
	}

	/**
	 * Dense Matching: matches the two selected (rectified) frames with the
	 * parameters of the resource bundle and opens the left-right and right-left
	 * disparity maps.
	 */
	void denseMatching() {
		ImageFrame[] pair = getSelectedPair();
		if (pair == null)
			return;
		Image left = pair[0].myImagePane.getOriginalImage();
		Image right = pair[1].myImagePane.getOriginalImage();
		// The format is "WxH" entries separated by commas; for example "5x5, 9x7" gives 5x5 and
		// 9x7. Only a lower-case x splits width from height. Malformed text throws.
		String[] windows = getString("StereoMenu.windowsizes").split(",");
		Dimension[] windowSizes = new Dimension[windows.length];
		for (int i = 0; i < windows.length; i++) {
			String[] size = windows[i].trim().split("x");
			windowSizes[i] = new Dimension(Integer.parseInt(size[0]), Integer.parseInt(size[1]));
		}
		int margin = Integer.parseInt(getString("StereoMenu.image_region_margin"));
		Hashtable parameters = new Hashtable();
		parameters.put("windowsizes", windowSizes);
		parameters.put("cost type", StereoDenseMatch.CostType.toTag(getString("StereoMenu.cost_type")));
		parameters.put("maxdisparity", new Integer(getString("StereoMenu.maxdisparity")));
		parameters.put("maxsequentialocclusions", new Integer(getString("StereoMenu.maxsequentialocclusions")));
		// The margin is cut from every side of the left image; for example 640x480 with margin 10
		// gives Rectangle(10, 10, 620, 460).
		parameters.put("image region", new Rectangle(margin, margin, ImageProcessor.getWidth(left) - 2 * margin,
				ImageProcessor.getHeight(left) - 2 * margin));
		disparityMaps = new StereoDenseMatch().computeStereoDenseMatching(left, right, parameters);
		// The frames are kept with their disparity maps so that Reconstruct 3D uses the same
		// images.
		matchedPair = pair;
		for (int channel = 0; channel < 2; channel++)
			makeImageFrame(getString(channel == 0 ? "StereoMenu.disparity_lr_title" : "StereoMenu.disparity_rl_title")
					+ " " + pair[0].getTitle(), ImageProcessor.render(getDisparityMap(channel), true));
	}

	/**
	 * Returns one channel of the last disparity maps: 0 left-right, 1 right-left.
	 */
	float[][] getDisparityMap(int channel) {
		// disparityMaps is indexed [row][column][channel].
		float[][] map = new float[disparityMaps.length][disparityMaps[0].length];
		for (int r = 0; r < map.length; r++)
			for (int c = 0; c < map[0].length; c++)
				map[r][c] = disparityMaps[r][c][channel];
		return map;
	}

	/**
	 * Reconstruct 3D: the points (and the textured surface) that the left-right
	 * disparity map of the last Dense Matching and the calibrated stereo pair give,
	 * as datasets of the 3-D window.
	 */
	void reconstruct3D() {
		// matchedPair is set together with disparityMaps, so it is non-null here.
		if (stereoPair == null || disparityMaps == null) {
			JOptionPane.showMessageDialog(frame, getString("StereoMenu.match_first_message"));
			return;
		}
		Image left = matchedPair[0].myImagePane.getOriginalImage();
		Image right = matchedPair[1].myImagePane.getOriginalImage();
		float[][] disparity = getDisparityMap(0);
		Stereo3DReconstruction reconstruction = new Stereo3DReconstruction();
		// One 3-D window is created on first use and then shared by all datasets.
		if (renderFrame == null)
			renderFrame = new RenderFrame(getString("RenderFrame.title"));
		String title = matchedPair[0].getTitle();
		BranchGroup points = new BranchGroup();
		Java3DUtils.setStandardPermissions(points);
		points.addChild(reconstruction.reconstructPoints(left, right, disparity, stereoPair[0], stereoPair[1]));
		renderFrame.addDataSet("", title, getString("StereoMenu.points_title") + " " + title, points);
		BranchGroup surface = new BranchGroup();
		Java3DUtils.setStandardPermissions(surface);
		surface.addChild(reconstruction.reconstructQuadrangles(left, right, disparity, stereoPair[0], stereoPair[1]));
		renderFrame.addDataSet("", title, getString("StereoMenu.surface_title") + " " + title, surface);
		renderFrame.setVisible(true);
	}

	/**
	 * Shows a data resource in the tree.
	 * @param source a folder path or a URL
	 */
	public void setDataResource(String source) {
		imageFrameTreePane.setSource(source);
	}

	/**
	 * Opens an image frame, adds it to the tree and shows it.
	 * @param title the title of the frame
	 * @param image the image, or null for an empty pane that myImagePane.setImage fills later
	 * @return the new frame
	 */
	public ImageFrame createImageFrame(String title, Image image) {
		return addImageFrame(new ImageFrame(this, title, image));
	}

	/**
	 * Opens an image frame for a computed image, adds it to the tree and shows it.
	 * @return the new frame
	 */
	public ImageFrame makeImageFrame(String title, Image image) {
		return createImageFrame(title, image);
	}

	/**
	 * Adds an image frame to the tree and shows it beside the main window.
	 * @return the frame
	 */
	public ImageFrame addImageFrame(ImageFrame imageFrame) {
		imageFrameTreePane.addObject(new LinkObject(imageFrame.getTitle(), imageFrame));
		// Frames open to the right of the main window, each 30 pixels further down and right.
		// After ten the offset wraps: the 1st, 11th and 21st frames share offset 0.
		int offset = 30 * (numImageFrames++ % 10);
		imageFrame.setLocation(frame.getX() + frame.getWidth() + offset, frame.getY() + offset);
		imageFrame.setVisible(true);
		return imageFrame;
	}

	/**
	 * Opens the file or URL of a newly selected leaf; a selected image frame
	 * that was closed is shown again.
	 */
	public void valueChanged(TreeSelectionEvent e) {
		TreePath[] paths = e.getPaths();
		for (int i = 0; i < paths.length; i++) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) paths[i].getLastPathComponent();
			// Only newly selected leaves carrying a LinkObject are acted on. Deselected paths are
			// ignored.
			if (e.isAddedPath(i) && !node.getAllowsChildren() && node.getUserObject() instanceof LinkObject) {
				Object linkObj = ((LinkObject) node.getUserObject()).getObject();
				try {
					if (linkObj instanceof ImageFrame) {
						// An image frame that was closed is shown again, not opened twice.
						if (!((ImageFrame) linkObj).isShowing())
							((ImageFrame) linkObj).setVisible(true);
					} else if (linkObj instanceof File) {
						loadURL(((File) linkObj).toURI().toURL());
					} else if (linkObj instanceof URL) {
						loadURL((URL) linkObj);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * Reads a file or URL and opens it with the loader its name calls for
	 * (as ShowEDRProduct.loadURL chooses), in a new image frame.
	 * @param url the data to open
	 */
	public void loadURL(URL url) throws Exception {
		// toURI().getPath() decodes escapes; for example "a%20b.png" becomes "a b.png". The title
		// is the last path segment.
		String path = url.toURI().getPath();
		String title = path.substring(path.lastIndexOf('/') + 1);
		// Lower case makes the extension tests ignore case.
		String name = title.toLowerCase();

		// The whole resource is read into memory so that each loader gets a fresh
		// ByteArrayInputStream.
		InputStream istream = url.openStream();
		ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
		byte[] chunk = new byte[8192];
		int count;
		while ((count = istream.read(chunk)) != -1)
			byteBuffer.write(chunk, 0, count);
		istream.close();
		byte[] streamBytes = byteBuffer.toByteArray();

		Image image = null;
		// This test must come before the plain ".img" branch, because both names end in ".img".
		if (name.endsWith(".img") && (name.indexOf("xyz") != -1 || name.indexOf("xyn") != -1 || name.indexOf("xyl") != -1)) {
			System.out.println("Detected NASA-Produced RDR XYZ file.");
			EDRXYZImageStream xyzStream = new EDRXYZImageStream();
			xyzStream.readStream(new ByteArrayInputStream(streamBytes));
			BranchGroup scene = xyzStream.getScene();
			if (scene != null) {
				if (renderFrame == null)
					renderFrame = new RenderFrame(getString("RenderFrame.title"));
				renderFrame.setXYZEDR(xyzStream, renderFrame.objectIndex);
				renderFrame.addDataSet(path.substring(0, path.lastIndexOf('/') + 1), title, title, scene);
				renderFrame.setVisible(true);
			}
		} else if (name.endsWith(".img")) {
			System.out.println("Detected NASA-Produced RDR or EDR image file.");
			EDRImageStream imgStream = new EDRImageStream();
			imgStream.readStream(new ByteArrayInputStream(streamBytes));
			image = imgStream.getImage();
		} else if (name.endsWith(".ppm") || name.endsWith(".pgm")) {
			System.out.println("Detected PPM or PGM image file.");
			image = new PPMImageStream().createImage(streamBytes);
		} else if (name.endsWith(".gif") || name.endsWith(".png") || name.endsWith(".jpg") || name.endsWith(".jpeg")) {
			System.out.println("Detected GIF, PNG, or JPEG image file.");
			image = new DefaultImageStream().createImage(streamBytes);
		} else if (name.endsWith(".dcm") || name.endsWith(".dic") || name.endsWith(".dc3")) {
			System.out.println("Detected DICOM medical image file.");
			DICOMImageStream dicomStream = new DICOMImageStream();
			dicomStream.readStream(new ByteArrayInputStream(streamBytes));
			Image[] frames = dicomStream.getImages();
			// A DICOM file without readable frames opens nothing.
			if (frames != null) {
				ImageFrame imageFrame = frames.length > 1 ? addImageFrame(new MultiImageFrame(this, title, frames))
						: createImageFrame(title, frames[0]);
				FileInfo fi = dicomStream.getFileInfo();
				// Registering the stream lets openSegmentation use all frames and the file
				// information.
				dicomStreams.put(imageFrame, dicomStream);
				imageFrame.myImagePane.setContrastInfo((int) fi.windowCenter, (int) fi.windowWidth,
						fi.ImageMinIntensityValues, fi.ImageMaxIntensityValues);
			}
		} else if (name.endsWith(".jp2") || name.endsWith(".j2k")) {
			System.out.println("Detected JPEG 2000 image file.");
			image = new JPEG2000ImageStream().createImage(streamBytes);
		} else if (name.endsWith(".ai")) {
			System.out.println("Detected Adobe Illustrator file.");
			// reading renders the visible layers and shows them in an AdobeIllustratorGUI
			new AdobeIllustratorStream().readStream(new ByteArrayInputStream(streamBytes));
		} else {
			System.out.println("File format not recognized: " + url);
		}

		// Only the branches that set image open a frame here. The XYZ, DICOM and Illustrator
		// branches show their own windows.
		if (image != null)
			createImageFrame(title, image);
	}

	public static void main(String[] args) {
		JMiner miner = new JMiner(null,
				GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
						.getDefaultConfiguration(),
				ResourceBundle.getBundle("resources.jminer"));
		// An optional first argument is opened as the data resource.
		if (args.length > 0)
			miner.setDataResource(args[0]);
	}
}
