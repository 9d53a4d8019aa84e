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

import loaders.DICOMImageStream;
import loaders.DataStream3D;
import loaders.DefaultImageStream;
import loaders.EDRImageStream;
import loaders.EDRXYZImageStream;
import loaders.ImageStream;

import swing.SwingWorker;

import utils.Java3DUtils;

import view.VUniverse;

public class ShowEDRProduct extends JFrame implements TreeSelectionListener {
    DataResourceTreePane treePane;
    ArrayList treePaneSelectedObjects = null;
    ImagePane ipane;
    Canvas3DFrame frame3D = null;

    protected static int num_windows = 0;
    boolean autoload = true;
    boolean showMemoryMonitor=false;

    ImageStream imgStream = null;
    DataStream3D xyzStream = null;
    InputStream istream;

    MemoryMonitorFrame memMonitorFrame=null;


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

    public void updateTreePaneInfo() {
        String str = new String();
        Object[] selectedObjects = getSelectedObjects();
        for (int i = 0; i < selectedObjects.length; i++) {
            str += "Object[" + i + "] = " + selectedObjects[i] + "\n";
        }
        treePane.postToEditPane(str);
    }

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
        updateTreePaneInfo();
    }


    public class PopupListener extends MouseAdapter {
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

    public ShowEDRProduct() {
        super("Image Browser 0.01 - Alpha");

        num_windows++;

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
        for (int i = 0; i < historyItems.length; i++) {
            JMenuItem histItem = new JMenuItem(historyItems[i]);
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

        ipane = new ImagePane((Component) null, (int) (0.8f * framesize.width), (int) framesize.height);

        getContentPane().add(BorderLayout.CENTER, ipane);
        pack();
        setVisible(true);
    }

    public void showSelectedImages() {
        Object[] selectedObjects = getSelectedObjects();
        URL url = convertToURL(selectedObjects[0].toString());

        try {
            loadURL(url);
        } catch (Exception e) {
            System.out.println(e);
        }
    }

    public void renderData() {
        displayCanvas3D();
        displayImage();
    }

    public void displayCanvas3D() {
        if (xyzStream != null) {
            if (frame3D == null) {
                frame3D = new Canvas3DFrame("pane3d");
            }
            BranchGroup scene = xyzStream.getScene();
            if (scene != null) {
                frame3D.addDataSet("3d file", "3d file", "3d file", scene);
            }
            xyzStream = null;
            if (!frame3D.isShowing()) {
                frame3D.show();
            }
        }
    }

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
                ImageProcessor.initializeMultiLevel2DMRF(image, 16);
            }
        });
    }

    public void close() {
        dispose();
    }

    public ShowEDRProduct(String source) {
        this();
        setDataResource(source);
    }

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

    ProgressMonitorInputStream pmistream = null;

    public synchronized void loadURL(final URL url) throws Exception {

        int millisToDecideToPopup = 1;
        int millisToPopup = 1;
        url.toString().toLowerCase();
        url.getPath();
        stripPathChars(url);
        String path_and_filename = url.getPath() + url.getFile();

        URLConnection urlc = url.openConnection();
        long urlfileLength = urlc.getContentLength();
        System.out.println("Stream is " + urlfileLength + " bytes long.");
        // open the input stream for the URL
        istream = new BufferedInputStream(url.openStream());

        String urlStr = url.toString();

        final boolean isXYZ_EDR = urlStr.indexOf(".img") != -1 && urlStr.indexOf(".jpg") == -1 && (urlStr.indexOf("xyz") != -1 || urlStr.indexOf("xyn") != -1 || urlStr.indexOf("xyl") != -1);
        final boolean isEDR = urlStr.indexOf(".img") != -1 && urlStr.indexOf(".jpg") == -1 && !isXYZ_EDR;
        final boolean isDICOM = urlStr.indexOf(".dcm") != -1 || urlStr.indexOf(".dic") != -1 || urlStr.indexOf(".dc3") != -1;
        final boolean isJPGPNGorGIF = urlStr.indexOf(".jpg") != -1 || urlStr.indexOf("jpeg") != -1 || urlStr.indexOf("png") != -1 || urlStr.indexOf(".gif") != -1;


        System.out.println("path+file = " + path_and_filename);
        System.out.println("urlString = " + urlStr);

        pmistream = new ProgressMonitorInputStream(null, "Reading ", istream);
        ProgressMonitor progressMonitor = pmistream.getProgressMonitor();
        progressMonitor.setMillisToDecideToPopup(millisToDecideToPopup);
        progressMonitor.setMillisToPopup(millisToPopup);
        progressMonitor.setMinimum(0);
        progressMonitor.setMaximum((int) urlfileLength);

        // start the read thread
        SwingWorker worker = new SwingWorker() {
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
                } else {
                    System.out.println("File format not recognized.");
                }

                if (urlfileLength > Integer.MAX_VALUE) {
                    System.out.println("Error:File length too large to store in 1-dimensional array");
                    System.exit(0);
                }
                ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
                try {
                    // read in the file
                    byte[] chunk = new byte[8192];
                    int count;
                    while ((count = pmistream.read(chunk)) != -1) byteBuffer.write(chunk, 0, count);
                    pmistream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                byte[] streamBytes = byteBuffer.toByteArray();
                ByteArrayInputStream byteStream = null;
                if (!isJPGPNGorGIF) byteStream = new ByteArrayInputStream(streamBytes);

                if (isEDR || isDICOM) {
                    imgStream.readStream(byteStream);
                } else if (isXYZ_EDR) {
                    xyzStream.readStream(byteStream);
                } else if (isJPGPNGorGIF) {
                    try {
                        imgStream.createImage(streamBytes);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                return null;
            }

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
        String path = urlString.substring(baseUrl.toString().length());
        return path;
    }


    private static final int MAX_PATH_LENGTH = 1024;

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

    public static Dimension getDimension(Image image) {
        Dimension imageDimension = null;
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

    public static int getWidth(Image image) {
        Dimension d = getDimension(image);
        return d.width;
    }

    public static int getHeight(Image image) {
        Dimension d = getDimension(image);
        return d.height;
    }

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

    class Canvas3DFrame extends JFrame implements TreeSelectionListener {
        public Renderer pane3d;
        SceneGraphTreePane otreePane; int objectIndex = 0;
        ArrayList otreePaneSelectedObjects = new ArrayList();
        ArrayList objectList = new ArrayList();



        Canvas3DFrame(String title) {
            super(title);

            JPopupMenu.setDefaultLightWeightPopupEnabled(false);

            // prepare window
            getContentPane().setLayout(new BorderLayout());
            GraphicsConfigTemplate3D template = new GraphicsConfigTemplate3D();
            GraphicsDevice dsp = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
            GraphicsConfiguration bestGC = dsp.getBestConfiguration(template);

            Toolkit javakit = Toolkit.getDefaultToolkit();
            Dimension scrsize = javakit.getScreenSize();
            System.out.println("Screen resolution = " + scrsize);
            if (scrsize.width > 1600)  {scrsize.width = 1280; scrsize.height = 1024; }
            if (scrsize.height > 1200) { scrsize.width = 1280; scrsize.height = 1024; }
            Dimension framesize = new Dimension((int) (0.5f * scrsize.width), (int) (0.7f * scrsize.height));

            pane3d = new Renderer(null, framesize.width, framesize.height, bestGC);
            getContentPane().add(BorderLayout.CENTER, pane3d);

            // Scene Graph Tree
            otreePane = new SceneGraphTreePane(pane3d.getVirtualUniverse(), (int) (0.2f * framesize.width), (int) framesize.height);
            otreePane.setViewType(2);
            otreePane.setLabelType(2);
            otreePane.setShowUnreachableNodes(false);
            otreePaneSelectedObjects = new ArrayList();
            otreePane.addTreeSelectionListener(this);
            getContentPane().add(BorderLayout.WEST, otreePane);

            // tree popup menu
            JPopupMenu treePopupMenu = new JPopupMenu();

            // view menu
            JMenu view = new JMenu("View");
            treePopupMenu.add(view);

            // actions menu
            JMenu actions = new JMenu("Actions");
            treePopupMenu.add(actions);
            JMenuItem menuitem;

            // add popup listener
            MouseListener treePopupListener = new PopupListener(treePopupMenu);
            otreePane.addTreeMouseListener(treePopupListener);

            // initialize popup menu items
            actions.add(menuitem = new JMenuItem("Delete"));
            menuitem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    int[] selectedObjects = getSelectedObjectIndices();
                    for (int i = 0; i < selectedObjects.length; i++) {
                        pane3d.deleteDataSet(selectedObjects[i]);
                        objectList.remove(new Integer(selectedObjects[i]));
                        System.out.println("Object removed, there are now " + objectList.size() + " objects rendered.");
                    }
                    updateTreePane();
                }
            });

            pack();
            setVisible(true);

        }

        Canvas3D getCanvas3D() {
            return pane3d;
        }


        /**
         * Adds a scene branch to the 3d pane, tagging it with a SceneFile
         * built from dir and file, and refreshes the scene graph tree.
         */
        public void addDataSet(String dir, String file, String menuname, BranchGroup BG) {

            if (BG != null) {
                SceneFile newfile = new SceneFile(objectIndex, dir, file);
                BG.setUserData(newfile);
                pane3d.addChild(BG);
                pane3d.setViewingTransform(objectIndex);
                objectList.add(new Integer(objectIndex));
                objectIndex++;
                updateTreePane();
                System.out.println("Object " + (objectIndex - 1) + " added there are now " + objectList.size() + " objects rendered.");
            }
        }

        public void deleteAll() {
            for (int i = objectList.size() - 1; i >= 0; i--) {
                int setnum = ((Integer) objectList.get(i)).intValue();
                pane3d.deleteDataSet(setnum);
                objectList.remove(new Integer(setnum));
                System.out.println("Object removed, there are now " + objectList.size() + " objects rendered.");
            }
            updateTreePane();
        }

        public int[] getSelectedObjectIndices() {
            // keep only the Integer dataset indices
            ArrayList filteredObjects = new ArrayList();
            Iterator objectIter = otreePaneSelectedObjects.iterator();
            while (objectIter.hasNext()) {
                Object obj = objectIter.next();
                if (obj instanceof Integer)
                    filteredObjects.add(obj);
            }
            Integer[] indices = (Integer[]) filteredObjects.toArray(new Integer[0]);
            int[] intVals = new int[indices.length];
            for (int i = 0; i < intVals.length; i++) intVals[i] = indices[i].intValue();
            return intVals;
        }

        public void updateTreePane() {
            otreePane.updateTree(pane3d.getVirtualUniverse());
            updateTreePaneInfo();
        }

        public void updateTreePaneInfo() {
            String str = new String();
            int[] selectedObjects = getSelectedObjectIndices();
            TransformGroup spinTG = null;
            for (int i = 0; i < selectedObjects.length; i++) {
                spinTG = pane3d.searchTransformTree(selectedObjects[i]);
                str += "Dataset " + selectedObjects[i] + "\n";
                if (spinTG != null) {
                    Transform3D t3D = new Transform3D();
                    spinTG.getTransform(t3D);
                    str += "transform = " + t3D.toString();
                } else {
                    str += "search for dataset " + selectedObjects[i] + " returned null.\n";
                }

            }
        }

        public void valueChanged(TreeSelectionEvent e) {
            boolean optVerbose = false;
            TreePath[] selectedPaths = ((JTree) e.getSource()).getSelectionPaths();
            if (selectedPaths != null) {

                otreePaneSelectedObjects.clear();
                for (int i = 0; i < selectedPaths.length; i++) {
                    if (optVerbose)
                        System.out.println("selectedPath[" + i + "] = " + selectedPaths[i]);

                    Object[] pathNodes = selectedPaths[i].getPath();
                    for (int j = pathNodes.length - 1; j < pathNodes.length; j++) {
                        // DefaultMutableTreeNode.getUserObject() returns the nodes UserObject
                        // This is the object representing the node in the tree.
                        // Here it is a Java3D scene graph node.
                        DefaultMutableTreeNode node = (DefaultMutableTreeNode) pathNodes[j];
                        Object nodeInfo = node.getUserObject();
                        if (nodeInfo != null){
                              if (optVerbose)
                                  System.out.println("Path[" + i + "],element[" + j + "] = " + new String(nodeInfo.getClass().toString()));
                              // Only Java3D nodes are handled
                              if (nodeInfo instanceof Node) {
                                  Node j3DNode = (Node) nodeInfo;
                                  if (j3DNode != null) {
                                      Object j3DNodeUserData = j3DNode.getUserData();
                                      if (j3DNodeUserData instanceof SceneFile) { // this is one of our objects
                                          SceneFile j3DNodeSceneData = (SceneFile) j3DNodeUserData;
                                          if (i == 0) {
                                              j3DNodeSceneData.getCenter();
                                          }
                                          pane3d.searchTransformTree(j3DNodeSceneData.getFileNum());
                                          otreePaneSelectedObjects.add(new Integer(j3DNodeSceneData.getFileNum()));
                                      } else if (j3DNodeUserData instanceof SharpGeometryInfo) {
                                          SharpGeometryInfo j3DNodeGeometryInfo = (SharpGeometryInfo) j3DNodeUserData;
                                          System.out.println("Selected Shape3D containing " + j3DNodeGeometryInfo);
                                          otreePaneSelectedObjects.add(j3DNode);
                                      }
                                  }
                              }
                        }
                    } // end inner for()
                } // end outer for() selectedPaths.length
            }
            updateTreePaneInfo();
        }

    }


    class Canvas3DPane extends Canvas3D  {


        public BranchGroup behaviorG = new BranchGroup();

        //   surface display node components:
        public TransformGroup objTrans = new TransformGroup();
        public TransformGroup objScale;
        public TransformGroup interfaceTrans = new TransformGroup();
        public Color3f bgColor = new Color3f( 0.35f, 0.35f, 0.35f );
        public Background bgNode = new Background( bgColor );
        public TransformGroup lightsTG = null;


        public VUniverse universe3D;
        BranchGroup objRoot, objShapes;
        public BoundingSphere bounds;

        // dataset currently selected by the mouse; -1 means none
        int selected_dataset = -1;

        private MouseTransformAdapter mouseTransformAdapter ;
        private MouseSelectionAdapter mouseSelectionAdapter ;

        Canvas3DPane(GraphicsConfiguration graphicsConfiguration) {
            super(graphicsConfiguration);
        }

        Canvas3DPane(int width, int height, GraphicsConfiguration graphicsConfiguration) {
            this(graphicsConfiguration);
            setBounds(new Rectangle(0, 0, width, height));
            universe3D = new VUniverse(this);
            BranchGroup scene = createSceneGraph();
            scene.setCapability(3);
            getScreen3D();
            universe3D.addBranchGraph(scene);
        }


        public BranchGroup createSceneGraph() {
            objRoot = new BranchGroup();//scene root
            Java3DUtils.setStandardPermissions(objRoot);
            Java3DUtils.setStandardPermissions(objTrans);
            objScale = new TransformGroup();
            Java3DUtils.setStandardPermissions(objScale);
            Transform3D t3d = new Transform3D();
            t3d.setScale(1.0);
            objScale.setTransform(t3d);
            objScale.setCapability(12);

            // bounding sphere used for light influencing bounds and background bounds
            bounds = new BoundingSphere(new Point3d(0.0, 0.0, 0.0), 100.0);

            BranchGroup lightsBG = new BranchGroup();
            Java3DUtils.setStandardPermissions(lightsBG);
            lightsBG.setUserData(new SceneFile(-1));
            lightsTG = new TransformGroup();
            lightsTG.setCapability(12);
            lightsTG.setCapability(13);
            lightsTG.setCapability(14);
            lightsTG.setCapability(17);
            lightsTG.setCapability(18);


            Transform3D lightsTransform = new Transform3D();
            lightsTG.setTransform(lightsTransform);


            Color3f light1Color = new Color3f(1.0f, 1.0f, 0.9f);
            Vector3f light1Direction = new Vector3f(4.0f, -7.0f, -12.0f);
            Color3f light2Color = new Color3f(.3f, .3f, 0.4f);
            Vector3f light2Direction = new Vector3f(-6.0f, -2.0f, -1.0f);

            lightsTG.addChild(lightsBG);
            DirectionalLight light1 = new DirectionalLight(light1Color, light1Direction);
            light1.setInfluencingBounds(bounds);
            DirectionalLight light2 = new DirectionalLight(light2Color, light2Direction);
            light2.setInfluencingBounds(bounds);

            lightsBG.addChild(light1);
            lightsBG.addChild(light2);
            objRoot.addChild(lightsTG);

            // Shapes root:
            objShapes = new BranchGroup();
            Java3DUtils.setStandardPermissions(objShapes);
            objRoot.addChild(objScale);
            objScale.addChild(objShapes);
            objShapes.addChild(objTrans);
            Java3DUtils.setStandardPermissions( behaviorG );
            objRoot.addChild(behaviorG);
            bgNode.setCapability(16);
            bgNode.setCapability(17);
            bgNode.setApplicationBounds(bounds);
            objRoot.addChild(bgNode);
            return objRoot;
        }

        public void setMouseInputAdapter(MouseInputAdapter mia) {
            MouseListener[] mla = getMouseListeners();
            MouseMotionListener[] mmla = getMouseMotionListeners();
            for (int i = 0; i < mla.length; i++) removeMouseListener(mla[i]);
            for (int i = 0; i < mmla.length; i++) removeMouseMotionListener(mmla[i]);
            if (mia != null) {
                addMouseMotionListener(mia);
                addMouseListener(mia);
            }
        }

        public void addChild( BranchGroup child) {
            System.out.println("Renderer::addChild(BranchGroup child)");

            BranchGroup newgroup = new BranchGroup();
            newgroup.setCapability(12);
            newgroup.setCapability(11);
            newgroup.setCapability(14);
            newgroup.setCapability(1);
            Java3DUtils.setStandardPermissions(newgroup);

            TransformGroup spinTg = new TransformGroup();
            Java3DUtils.setStandardPermissions(spinTg);
            spinTg.setPickable(true);
            Transform3D t3d = new Transform3D();
            t3d.setIdentity();
            t3d.setScale(1);
            spinTg.setTransform(t3d);
            spinTg.addChild(child);
            newgroup.addChild(spinTg);
            objTrans.addChild(newgroup);
        }


    }

}
