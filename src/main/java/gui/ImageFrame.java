package gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.management.NotificationListener;
import javax.swing.ButtonGroup;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;

/**
 * A window showing one image in an ImagePane, with a status line below it
 * and menus for the pane's mouse mode and zoom.
 * When the fourth calibration point is clicked, the pane calls
 * myNotificationListener with this frame as handback.
 */
public class ImageFrame extends JFrame {

	/** size of a pane made without an image */
	public static final int DEFAULT_WIDTH = 320;
	public static final int DEFAULT_HEIGHT = 240;

	public ImagePane myImagePane = null;

	public NotificationListener myNotificationListener = null;

	protected JLabel statusLine = new JLabel(" ");

	/**
	 * @param parent the component that opens the frame
	 * @param filename the title
	 * @param image the image to show; if null the pane is empty until myImagePane.setImage is called
	 */
	public ImageFrame(Component parent, String filename, Image image) {
		super(filename);

		if (image != null) {
			myImagePane = new ImagePane(parent, image);
			// room for the pane's border, so the whole image shows without scroll bars
			Insets insets = myImagePane.getInsets();
			Dimension size = myImagePane.getPreferredSize();
			myImagePane.setPreferredSize(new Dimension(size.width + insets.left + insets.right,
					size.height + insets.top + insets.bottom));
		} else
			myImagePane = new ImagePane(parent, DEFAULT_WIDTH, DEFAULT_HEIGHT);
		myImagePane.myImageFrame = this;

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(myImagePane, BorderLayout.CENTER);
		getContentPane().add(statusLine, BorderLayout.SOUTH);
		setJMenuBar(createMenuBar());
		pack();
	}

	/**
	 * The Mouse menu sets the pane's mouse mode, the View menu its zoom.
	 */
	protected JMenuBar createMenuBar() {
		JMenuBar menubar = new JMenuBar();

		JMenu mouseMenu = new JMenu("Mouse");
		ButtonGroup modeGroup = new ButtonGroup();
		createModeItem(mouseMenu, modeGroup, "Stroke (show position)", ImagePane.MODE_MOUSE_STROKE2D);
		createModeItem(mouseMenu, modeGroup, "Calibration (click 4 corners)", ImagePane.MODE_MOUSE_CALIBRATION);
		createModeItem(mouseMenu, modeGroup, "Click (select points)", ImagePane.MODE_MOUSE_CLICK2D);
		menubar.add(mouseMenu);

		JMenu viewMenu = new JMenu("View");
		createZoomItem(viewMenu, "Zoom In", 2.0f);
		createZoomItem(viewMenu, "Zoom Out", 0.5f);
		createZoomItem(viewMenu, "Actual Size", 0.0f);
		menubar.add(viewMenu);

		return menubar;
	}

	private void createModeItem(JMenu menu, ButtonGroup group, String label, final int mode) {
		JMenuItem mi = menu.add(new JRadioButtonMenuItem(label, myImagePane.getMouseMode() == mode));
		group.add(mi);
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				myImagePane.setMouseMode(mode);
			}
		});
	}

	/**
	 * @param factor the zoom step; 0 sets the scale back to 1
	 */
	private void createZoomItem(JMenu menu, String label, final float factor) {
		JMenuItem mi = menu.add(new JMenuItem(label));
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (factor == 0.0f)
					myImagePane.setScale(1.0f);
				else
					myImagePane.setScale(myImagePane.getScale() * factor);
			}
		});
	}

	public NotificationListener getNotificationListener() {
		return myNotificationListener;
	}

	/**
	 * Shows a message on the status line.
	 */
	public void setStatus(String status) {
		statusLine.setText(status);
	}
}
