/*
 * Builds a Swing browser window with a data-resource tree on the left and an image pane in the
 * centre, and loads whatever resource the user picks. Picking a leaf in the tree, or choosing Show
 * File, records its URL or File in treePaneSelectedObjects; showSelectedImages then turns it into
 * a URL and passes it to loadURL. loadURL chooses a loader from substrings of the lowercased URL
 * and reads the whole stream into memory on a SwingWorker thread behind a progress monitor,
 * filling imgStream or xyzStream. The worker's finished() calls renderData, which shows 3D data in
 * a RenderFrame and 2D images in the pane, then clears those fields. A static window count ends
 * the process when the last window closes, and static helpers read sizes, pixels and colour models
 * from AWT images.
 */
package app;

import datastructures.SceneFile;
import datastructures.SharpGeometryInfo;

import gui.DataResourceTreePane;
import gui.ImagePane;
import gui.MemoryMonitor;
import gui.dynamictree.LinkObject;
import gui.j3d.MouseSelectionAdapter;
import gui.j3d.MouseTransformAdapter;
import gui.j3d.SceneGraphTreePane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.PixelGrabber;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.media.j3d.Background;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.DirectionalLight;
import javax.media.j3d.GraphicsConfigTemplate3D;
import javax.media.j3d.Node;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.ProgressMonitor;
import javax.swing.ProgressMonitorInputStream;
import javax.swing.event.MouseInputAdapter;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3f;

import loaders.AdobeIllustratorStream;
import loaders.DICOMImageStream;
import loaders.DataStream3D;
import loaders.DefaultImageStream;
import loaders.EDRImageStream;
import loaders.EDRXYZImageStream;
import loaders.ImageStream;
import loaders.JPEG2000ImageStream;

import swing.SwingWorker;

import utils.Java3DUtils;

import view.VUniverse;

/**
 * Each instance is one browser window, and it registers itself as the tree's selection listener so
 * valueChanged sees every selection.
 */
public class ShowEDRProduct extends JFrame implements TreeSelectionListener {
    DataResourceTreePane treePane;
    /**
     * Created in the constructor; valueChanged clears it and then adds at most one URL or File per
     * selection event.
     */
    ArrayList treePaneSelectedObjects = null;
    ImagePane ipane;
    /**
     * Created lazily by displayCanvas3D when the first 3D data set arrives, and reused for every
     * later one.
     */
    RenderFrame frame3D = null;

    /**
     * Shared by all windows: each constructor adds one, and each close or window-closing event
     * subtracts one, exiting the process when it reaches zero.
     */
    protected static int num_windows = 0;
    boolean autoload = true;
    boolean showMemoryMonitor=false;

    /**
     * The worker in loadURL fills one of these two fields; displayImage and displayCanvas3D read
     * it and set it back to null, so each load is rendered once.
     */
    ImageStream imgStream = null;
    DataStream3D xyzStream = null;
    InputStream istream;

    /**
     * Created on the first toggle of Show Memory Usage and then only shown or hidden.
     */
    MemoryMonitorFrame memMonitorFrame=null;


    /**
     * The monitor's surface is started on construction and again on deiconify, so its graph
     * resumes after the window is restored.
     */
    class MemoryMonitorFrame extends JFrame {
        MemoryMonitorFrame() {
            super("MemoryMonitor");
            MemoryMonitor demo = new MemoryMonitor();
            WindowListener l = new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                }
                public void windowDeiconified(WindowEvent e) {
                    demo.surf.start();
                }
                public void windowIconified(WindowEvent e) {
                }
            };
            addWindowListener(l);

            getContentPane().add("Center", demo);
            pack();
            setSize(new Dimension(200,200));
            setVisible(true);
            demo.surf.start();
        }
    }

    public void updateTreePane() {

    }

    /**
     * Copies the current selection, in order, into an array; when nothing is selected it returns a
     * zero-length array.
     */
    public Object[] getSelectedObjects() {
        ArrayList filteredObjects = new ArrayList();
        Iterator objectIter = treePaneSelectedObjects.iterator();
        while (objectIter.hasNext()) {
            Object obj = objectIter.next();
            filteredObjects.add(obj);
        }
        Object[] objs = (Object[]) filteredObjects.toArray(new Object[0]);
        for (int i = 0; i < objs.length; i++) {
        }
        return objs;
    }

    /**
     * Posts one line per selected object, such as "Object[0] = <path>", to the tree pane's edit
     * area.
     */
    public void updateTreePaneInfo() {
        String str = new String();
        Object[] selectedObjects = getSelectedObjects();
        for (int i = 0; i < selectedObjects.length; i++) {
            str += "Object[" + i + "] = " + selectedObjects[i] + "\n";
        }
        treePane.postToEditPane(str);
    }

    /**
     * Handles only the first path the event reports, and only that path's deepest node, which is
     * the node the user clicked.
     */
    public void valueChanged(TreeSelectionEvent e) {
        boolean optVerbose = true;

        TreePath[] selectedPaths = e.getPaths();
        if (optVerbose)
            System.out.println("TreeSelection : Time = " + System.currentTimeMillis());
        if (selectedPaths != null) {
            treePaneSelectedObjects.clear();
            // only the first selected path is handled
            for (int i = 0; i < 1; i++) {
                if (optVerbose)
                    System.out.println("selectedPath[" + i + "] = " + selectedPaths[i]);

                Object[] pathNodes = selectedPaths[i].getPath();
                // Starting j at length - 1 makes this loop run exactly once, on the last node of
                // the path.
                for (int j = pathNodes.length - 1; j < pathNodes.length; j++) {
                    // DefaultMutableTreeNode.getUserObject() returns the nodes UserObject
                    // This is the object representing the node in the tree.
                    // Here it is a LinkObject pointing at a URL or File data resource.
                    DefaultMutableTreeNode node = (DefaultMutableTreeNode) pathNodes[j];
                    Object nodeInfo = node.getUserObject();
                    if (nodeInfo != null) {

                        if (optVerbose)
                            System.out.println("Path[" + i + "],element[" + j + "] = " + new String(nodeInfo.getClass().toString()));

                        if (nodeInfo instanceof LinkObject) {
                            Object linkObj = ((LinkObject) nodeInfo).getObject();
                            if (optVerbose) {
                                System.out.println("linkObj = " + linkObj.toString());
                            }
                            // Only URL or File targets are recorded, and a load starts at once
                            // only for leaves while autoload is on, so selecting a folder just
                            // records it.
                            if (linkObj instanceof URL || linkObj instanceof File) {
                                treePaneSelectedObjects.add(linkObj);
                                if (node.isLeaf() && autoload) {
                                    showSelectedImages();
                                }
                            }
                        }

                    }
                } // end inner for()
            } // end outer for()
        }
        // Runs even when the event has no paths, so the edit pane always reflects the list as it
        // now stands.
        updateTreePaneInfo();
    }


    /**
     * Checks on both press and release because the platform decides which of the two counts as the
     * popup trigger.
     */
    public static class PopupListener extends MouseAdapter {
        JPopupMenu popup;

        PopupListener(JPopupMenu popupMenu) {
            popup = popupMenu;
        }

        public void mousePressed(MouseEvent e) {
            maybeShowPopup(e);
        }

        public void mouseReleased(MouseEvent e) {
            maybeShowPopup(e);
        }

        private void maybeShowPopup(MouseEvent e) {
            if (e.isPopupTrigger()) {
                popup.show(e.getComponent(), e.getX(), e.getY());
            }
        }
    }

    /**
     * Sizes the frame from the screen: for example, a 1920x1200 screen is over 1600 wide, so it is
     * capped to 1280x1024, giving a 896x716 frame, a 179-pixel tree and a 716-pixel image pane.
     */
    public ShowEDRProduct() {
        super("Image Browser 0.01 - Alpha");

        num_windows++;

        // Heavyweight popups let menus draw above heavyweight components such as a Java 3D canvas.
        JPopupMenu.setDefaultLightWeightPopupEnabled(false);

        getContentPane().setLayout(new BorderLayout());
        Toolkit javakit = Toolkit.getDefaultToolkit();
        Dimension scrsize = javakit.getScreenSize();
        System.out.println("Screen resolution = " + scrsize);
        if (scrsize.width > 1600) {
            scrsize.width = 1280;
            scrsize.height = 1024;
        }
        if (scrsize.height > 1200) {
            scrsize.width = 1280;
            scrsize.height = 1024;
        }
        Dimension framesize = new Dimension((int) (0.7f * scrsize.width), (int) (0.7f * scrsize.height));

        // The tree gets 20% of the frame width and ipane the other 80%, both at full frame height.
        treePane = new DataResourceTreePane(null, (int) (0.2f * framesize.width), framesize.height);
        treePaneSelectedObjects = new ArrayList();

        JPopupMenu treePopupMenu = new JPopupMenu();
        initPopup(treePopupMenu);
        MouseListener treePopupListener = new PopupListener(treePopupMenu);
        treePane.addTreeMouseListener(treePopupListener);
        treePane.addTreeSelectionListener(this);
        getContentPane().add(BorderLayout.WEST, treePane);

        // menubar
        JMenuBar menubar = new JMenuBar();
        setJMenuBar(menubar);

        // menubar menus
        JMenu file = new JMenu("File");
        JMenu viewfns = new JMenu("View");
        JMenu options = new JMenu("Options");
        menubar.add(file);
        menubar.add(viewfns);
        menubar.add(options);

        JCheckBoxMenuItem memMonitorItem;
        viewfns.add(memMonitorItem = new JCheckBoxMenuItem("Show Memory Usage", showMemoryMonitor));
        JCheckBoxMenuItem autoloadItem;
        options.add(autoloadItem = new JCheckBoxMenuItem("AutoLoad Image", autoload));

        JMenuItem openItem;
        file.add(openItem = new JMenuItem("Open Data Resource", KeyEvent.VK_O));
        openItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, ActionEvent.CTRL_MASK));

        JMenu historyMenu;
        file.add(historyMenu = new JMenu("Data Resource History"));
        String[] historyItems = {
                "http://www.lab-server.example/online/data",
                "http://pds-geosciences.wustl.edu/geodata/mer2-m-pancam-2-edr-sci-v1/mer2pc_0xxx/",
                "http://pds-geosciences.wustl.edu/geodata/mer1-m-pancam-2-edr-sci-v1/mer1pc_0xxx/",
                "http://pds-geosciences.wustl.edu/geodata/",
                "http://pdsimg.jpl.nasa.gov/Atlas/MER/mer2po_0xxx/data/",
                "http://pdsimg.jpl.nasa.gov/Atlas/MER/mer1po_0xxx/data/",
                "http://mirror-host.example/mirror"
        };
        // Each history entry gets its own listener, which sets the tree's source to that entry's
        // string.
        for (int i = 0; i < historyItems.length; i++) {
            JMenuItem histItem = new JMenuItem(historyItems[i]);
            // A final copy is needed so the anonymous listener can capture this iteration's
            // string.
            final String histStr = historyItems[i];
            histItem.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    setDataResource(histStr);
                }
            });
            historyMenu.add(histItem);
        }

        JMenuItem newItem;
        file.add(newItem = new JMenuItem("New Window", KeyEvent.VK_N));
        JMenuItem closeItem;
        file.add(closeItem = new JMenuItem("Close Window", KeyEvent.VK_W));
        closeItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_W, ActionEvent.CTRL_MASK));
        file.addSeparator();
        JMenuItem quitItem;
        file.add(quitItem = new JMenuItem("Quit", KeyEvent.VK_Q));
        quitItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q, ActionEvent.CTRL_MASK));

        // First click: the frame is created, and its constructor already makes it visible, then
        // the flag turns true; the next click turns the flag false and hides the showing frame.
        memMonitorItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (memMonitorFrame==null)
                      memMonitorFrame = new MemoryMonitorFrame();
                showMemoryMonitor=!showMemoryMonitor;
                if (showMemoryMonitor && !memMonitorFrame.isShowing()) {
                    memMonitorFrame.show();
                }
                if (!showMemoryMonitor && memMonitorFrame.isShowing()) {
                    memMonitorFrame.hide();
                }
            }
        });

        autoloadItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                autoload = !autoload;
            }
        });


        openItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {

                new JOptionPane("Enter a Data Resource :", JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
                // showInputDialog returns null on Cancel, in which case nothing is changed.
                String result = JOptionPane.showInputDialog(ipane, new String("Open Data Resource"));
                if (result != null) {
                    setDataResource(result);
                }
            }
        });

        newItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                new ShowEDRProduct();
            }
        });

        // Shares the window-closing logic below, so the menu item and the title-bar close both
        // count down num_windows.
        closeItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                close();
                num_windows--;
                if (num_windows == 0) System.exit(0);
            }
        });

        quitItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                System.exit(0);
            }
        });

        this.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                close();
                num_windows--;
                if (num_windows == 0) System.exit(0);
            }
        });

        // The null parent is cast to Component to pick the ImagePane constructor that takes a
        // Component.
        ipane = new ImagePane((Component) null, (int) (0.8f * framesize.width), (int) framesize.height);

        getContentPane().add(BorderLayout.CENTER, ipane);
        pack();
        setVisible(true);
    }

    /**
     * Uses only the first selected object; its toString gives a path for a File or the URL text
     * for a URL, and convertToURL decides which it is. Load errors are printed, not shown to the
     * user.
     */
    public void showSelectedImages() {
        Object[] selectedObjects = getSelectedObjects();
        URL url = convertToURL(selectedObjects[0].toString());

        try {
            loadURL(url);
        } catch (Exception e) {
            System.out.println(e);
        }
    }

    /**
     * Each step is a no-op when its field is null, so a single load only ever shows what the
     * worker filled.
     */
    public void renderData() {
        displayCanvas3D();
        displayImage();
    }

    /**
     * Passes the stream itself along with the render frame's current objectIndex before adding the
     * scene, then drops the stream so the same data is not added again.
     */
    public void displayCanvas3D() {
        if (xyzStream != null) {
            if (frame3D == null) {
                frame3D = new RenderFrame("pane3d");
            }
            BranchGroup scene = xyzStream.getScene();
            if (scene != null) {
                frame3D.setXYZEDR((EDRXYZImageStream) xyzStream, frame3D.objectIndex);
                frame3D.addDataSet("3d file", "3d file", "3d file", scene);
            }
            xyzStream = null;
            if (!frame3D.isShowing()) {
                frame3D.show();
            }
        }
    }

    /**
     * The image is taken out of the stream and the field cleared; a null image leaves the pane's
     * current image in place.
     */
    public void displayImage() {
        Image image = null;
        if (imgStream != null) {
            image = imgStream.getImage();
            imgStream = null;
        }
        if (image != null) ipane.setImage(image);
    }

    // popup menu for the data resource tree
    public void initPopup(JPopupMenu popup) {
        JMenuItem menuitem;
        JMenu actions;

        // Actions menu
        actions = new JMenu("Actions");
        popup.add(actions);
        actions.add(menuitem = new JMenuItem("Show File"));
        menuitem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {

                showSelectedImages();

            }
        });
        // Works on whatever image the pane shows now, and replaces it only when the processor
        // returns a result.
        actions.add(menuitem = new JMenuItem("Histogram Equalize"));
        menuitem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {

                Image image = ipane.getImage();
                Image newImage = ImageProcessor.histogramEqualize(image);
                if (newImage != null) ipane.setImage(newImage);

            }
        });
        actions.add(menuitem = new JMenuItem("Edge Detect"));
        menuitem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {

                Image image = ipane.getImage();
                Image newImage = ImageProcessor.edgeDetect(image);
                if (newImage != null) ipane.setImage(newImage);

            }
        });

        // The Markov random field actions hand the current image to ImageProcessor and do not put
        // any result back into the pane here.
        actions.add(menuitem = new JMenuItem("2D Curve Fitting Markov Random Field"));
        menuitem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {

                Image image = ipane.getImage();
                ImageProcessor.initializeCurve2DMRF(image);
            }
        });

        actions.add(menuitem = new JMenuItem("Smoothing Markov Random Field"));
        menuitem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {

                Image image = ipane.getImage();
                ImageProcessor.initializeSmoothFitting2DMRF(image);
            }
        });

        actions.add(menuitem = new JMenuItem("Multi-Level Markov Random Field"));
        menuitem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {

                Image image = ipane.getImage();
                // Same flow as the other field actions, with 16 passed as the level argument.
                ImageProcessor.initializeMultiLevel2DMRF(image, 16);
            }
        });
    }

    public void close() {
        dispose();
    }

    /**
     * Builds the full window first, so the tree pane exists before the source is set on it.
     */
    public ShowEDRProduct(String source) {
        this();
        setDataResource(source);
    }

    /**
     * Only points the tree at the source; no file is loaded until a node is selected.
     */
    public void setDataResource(String source) {
        treePane.setSource(source);
    }

    public static URL convertToURL(String path_and_filename) {
        URL url = null;
        try {
            if (path_and_filename.indexOf("file:") == -1 &&
                    path_and_filename.indexOf("http:") == -1 &&
                    path_and_filename.indexOf("ftp:") == -1) {
                File file = new File(path_and_filename);
                url = file.toURL();
            } else {
                url = new URL(path_and_filename);
            }
        } catch (MalformedURLException e) {
        }
        return url;
    }

    /**
     * Holds the progress stream of the latest load, replaced on every call to loadURL.
     */
    ProgressMonitorInputStream pmistream = null;

    /**
     * The synchronized block covers only the setup; the actual read happens on the worker thread
     * after this method returns.
     */
    public synchronized void loadURL(final URL url) throws Exception {

        int millisToDecideToPopup = 1;
        int millisToPopup = 1;
        url.toString().toLowerCase();
        url.getPath();
        stripPathChars(url);
        String path_and_filename = url.getPath() + url.getFile();

        URLConnection urlc = url.openConnection();
        // The length the connection reports is used both for the log line and as the progress
        // monitor's maximum.
        long urlfileLength = urlc.getContentLength();
        System.out.println("Stream is " + urlfileLength + " bytes long.");
        // open the input stream for the URL
        istream = new BufferedInputStream(url.openStream());

        String urlStr = url.toString().toLowerCase();

        // The tests match substrings anywhere in the URL, so several flags can be true at once;
        // the if-chain in construct then decides. For example "site_xyz.img" has ".img", no ".jpg"
        // and "xyz", so it is XYZ data, while "site.img" is a plain EDR image.
        final boolean isXYZ_EDR = urlStr.indexOf(".img") != -1 && urlStr.indexOf(".jpg") == -1 && (urlStr.indexOf("xyz") != -1 || urlStr.indexOf("xyn") != -1 || urlStr.indexOf("xyl") != -1);
        final boolean isEDR = urlStr.indexOf(".img") != -1 && urlStr.indexOf(".jpg") == -1 && !isXYZ_EDR;
        final boolean isDICOM = urlStr.indexOf(".dcm") != -1 || urlStr.indexOf(".dic") != -1 || urlStr.indexOf(".dc3") != -1;
        final boolean isJPGPNGorGIF = urlStr.indexOf(".jpg") != -1 || urlStr.indexOf("jpeg") != -1 || urlStr.indexOf("png") != -1 || urlStr.indexOf(".gif") != -1;
        final boolean isJPEG2000 = urlStr.indexOf(".jp2") != -1 || urlStr.indexOf(".j2k") != -1;
        final boolean isAI = urlStr.endsWith(".ai");


        System.out.println("path+file = " + path_and_filename);
        System.out.println("urlString = " + urlStr);

        // The null parent lets the monitor choose its own placement; the 1 ms delays make the
        // progress dialog appear almost at once for slow reads.
        pmistream = new ProgressMonitorInputStream(null, "Reading ", istream);
        // A final alias is needed so the anonymous worker can read from the stream.
        final ProgressMonitorInputStream workerStream = pmistream;
        ProgressMonitor progressMonitor = pmistream.getProgressMonitor();
        progressMonitor.setMillisToDecideToPopup(millisToDecideToPopup);
        progressMonitor.setMillisToPopup(millisToPopup);
        progressMonitor.setMinimum(0);
        progressMonitor.setMaximum((int) urlfileLength);

        // start the read thread
        SwingWorker worker = new SwingWorker() {
            // Runs on the worker thread: it picks a loader in the order XYZ, EDR, DICOM,
            // JPEG/PNG/GIF, JPEG 2000, AI, reads all bytes, then feeds them to that loader. It
            // always returns null.
            public DefaultMutableTreeNode[] construct() {

                if (isXYZ_EDR) {
                    System.out.println("Detected NASA-Produced RDR XYZ file.");
                    xyzStream = new EDRXYZImageStream();
                } else if (isEDR) {
                    System.out.println("Detected NASA-Produced RDR or EDR image file.");
                    imgStream = new EDRImageStream();
                } else if (isDICOM) {
                    System.out.println("Detected DICOM medical image file.");
                    imgStream = new DICOMImageStream();
                } else if (isJPGPNGorGIF) {
                    System.out.println("Detected GIF, PNG, or JPEG image file.");
                    imgStream = new DefaultImageStream();
                } else if (isJPEG2000) {
                    System.out.println("Detected JPEG 2000 image file.");
                    imgStream = new JPEG2000ImageStream();
                } else if (isAI) {
                    System.out.println("Detected Adobe Illustrator file.");
                    imgStream = new AdobeIllustratorStream();
                } else {
                    System.out.println("File format not recognized.");
                }

                // The whole file goes into one byte array, so a length over Integer.MAX_VALUE ends
                // the program here.
                if (urlfileLength > Integer.MAX_VALUE) {
                    System.out.println("Error:File length too large to store in 1-dimensional array");
                    System.exit(0);
                }
                ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
                try {
                    // read in the file
                    byte[] chunk = new byte[8192];
                    int count;
                    while ((count = workerStream.read(chunk)) != -1) byteBuffer.write(chunk, 0, count);
                    workerStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                byte[] streamBytes = byteBuffer.toByteArray();
                ByteArrayInputStream byteStream = null;
                // JPEG, PNG and GIF are decoded straight from the byte array, so they need no
                // stream; JPEG 2000 also uses createImage even though a stream is built.
                if (!isJPGPNGorGIF) byteStream = new ByteArrayInputStream(streamBytes);

                // If no format matched, none of these branches runs and neither field is set, so
                // renderData shows nothing new.
                if (isEDR || isDICOM || isAI) {
                    imgStream.readStream(byteStream);
                } else if (isXYZ_EDR) {
                    xyzStream.readStream(byteStream);
                } else if (isJPGPNGorGIF || isJPEG2000) {
                    try {
                        imgStream.createImage(streamBytes);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                return null;
            }

            // Called once construct returns, so the fields it filled are in place before
            // renderData reads them.
            public void finished() {
                System.out.println("SwingWorker finished() called.");
                renderData();
            }
        };
        worker.start();
    } // end loadURL()

    public String stripPathChars(URL url) {
        URL baseUrl = null;
        String urlString = url.toString();
        StringTokenizer stok = new StringTokenizer(urlString, "/");
        int tocount = stok.countTokens() - 1;
        StringBuffer sb = new StringBuffer(MAX_PATH_LENGTH);
        for (int i = 0; i < tocount; i++) {
            String token = stok.nextToken();
            if (i == 0 && !token.equals("file:")) {
                sb.append(token);
                sb.append(File.separator);
                sb.append(File.separator);
            } else {
                sb.append(token);
                sb.append(File.separator);
            }
        }
        try {
            baseUrl = new URL(sb.toString());
        } catch (MalformedURLException e) {
            System.err.println("Error setting base URL: " + e.getMessage());
        }
        // The result is whatever follows the rebuilt base URL in the original text.
        String path = urlString.substring(baseUrl.toString().length());
        return path;
    }


    /**
     * Only the initial capacity of the buffer in stripPathChars, not a limit on the path.
     */
    private static final int MAX_PATH_LENGTH = 1024;

    /**
     * With no arguments it prints usage and opens an empty window; otherwise only the first
     * argument is used as the data source, and the others are just printed.
     */
    public static void main(String[] args) {
        ShowEDRProduct edrImage = null;

        if (args.length < 1) {
            usage();
            edrImage = new ShowEDRProduct();
        } else {
            for (int i = 0; i < args.length; i++) {
                System.out.println("args[" + i + "] = " + args[i]);
            }
            String filename = args[0];
            edrImage = new ShowEDRProduct(filename);
        }
    }

    public static void usage() {
        System.out.println("usage : ShowEDRProduct <filename.img>");
    }

    /**
     * A BufferedImage reports its size directly; any other image is fully grabbed (-1, -1 means
     * the whole image) just to learn its size. It returns null if the grab fails or is
     * interrupted.
     */
    public static Dimension getDimension(Image image) {
        Dimension imageDimension = null;
        if (image instanceof BufferedImage) { // its pixels need not convert to RGB (signed samples)
            return new Dimension(((BufferedImage) image).getWidth(), ((BufferedImage) image).getHeight());
        }
        try {
            PixelGrabber grabber = new PixelGrabber(image, 0, 0, -1, -1, false);

            if (grabber.grabPixels()) {
                imageDimension = new Dimension((int) grabber.getWidth(), (int) grabber.getHeight());
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return imageDimension;
    }

    /**
     * Gets its width from getDimension, so it needs a grab of the image to succeed.
     */
    public static int getWidth(Image image) {
        Dimension d = getDimension(image);
        return d.width;
    }

    public static int getHeight(Image image) {
        Dimension d = getDimension(image);
        return d.height;
    }

    /**
     * With forceRGB false the grabber keeps the image's own pixel layout, so a byte array comes
     * back only for byte-backed images; int pixels give null.
     */
    public static byte[] getDataBytes(Image image) {
        byte[] pixelData = null;
        try {
            PixelGrabber grabber = new PixelGrabber(image, 0, 0, -1, -1, false);

            if (grabber.grabPixels()) {
                if (grabber.getPixels() instanceof byte[]) {
                    pixelData = (byte[]) grabber.getPixels();
                } else {
                    System.out.println("This image has integer[] pixels not byte[] pixels.");
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return pixelData;
    }

    /**
     * The mirror of getDataBytes: it returns the int pixel array, or null when the image grabs as
     * bytes or the grab fails.
     */
    public static int[] getDataInts(Image image) {
        int[] pixelData = null;
        try {
            PixelGrabber grabber = new PixelGrabber(image, 0, 0, -1, -1, false);

            if (grabber.grabPixels()) {
                if (grabber.getPixels() instanceof int[]) {
                    pixelData = (int[]) grabber.getPixels();
                } else {
                    System.out.println("This image has byte[] pixels not int[] pixels.");
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return pixelData;
    }

    /**
     * Grabs the whole image just to read the colour model the grabber ended up with, and returns
     * null if the grab fails.
     */
    public static ColorModel getColorModel(Image image) {
        ColorModel cm = null;
        try {
            PixelGrabber grabber = new PixelGrabber(image, 0, 0, -1, -1, false);

            if (grabber.grabPixels()) {
                cm = grabber.getColorModel();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return cm;
    }


}
