package gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;

import loaders.AdobeIllustratorStream;

/**
 * A window that shows the image an AdobeIllustratorStream rendered (its offscreenImg)
 * in a scroll pane, with the list of its layers on the left. Clicking a layer
 * switches its visibility and renders the stream again; the window listens to the
 * stream's "render" events and shows the new image.
 */
public class AdobeIllustratorGUI extends JFrame implements ActionListener {

	AdobeIllustratorStream aiStream;
	JLabel imageLabel = new JLabel();

	public AdobeIllustratorGUI(AdobeIllustratorStream aiStream) {
		super("Adobe Illustrator");
		this.aiStream = aiStream;
		if (aiStream.getImage() != null) {
			imageLabel.setIcon(new ImageIcon(aiStream.getImage()));
		}
		aiStream.addActionListener(this);

		final JList layerList = new JList(aiStream.getLayers().toArray());
		layerList.setCellRenderer(new ListCellRenderer() {
			JCheckBox box = new JCheckBox();
			public java.awt.Component getListCellRendererComponent(JList list, Object value, int index,
					boolean isSelected, boolean cellHasFocus) {
				AdobeIllustratorStream.AILayer layer = (AdobeIllustratorStream.AILayer) value;
				box.setText(layer.getName());
				box.setSelected(layer.getVisible());
				box.setForeground(layer.getRGB());
				box.setBackground(Color.white);
				return box;
			}
		});
		layerList.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				int index = layerList.locationToIndex(e.getPoint());
				if (index == -1) {
					return;
				}
				ArrayList layers = AdobeIllustratorGUI.this.aiStream.getLayers();
				AdobeIllustratorStream.AILayer layer = (AdobeIllustratorStream.AILayer) layers.get(index);
				layer.setVisible(!layer.getVisible());
				layerList.repaint();
				AdobeIllustratorGUI.this.aiStream.render();
			}
		});

		JScrollPane imagePane = new JScrollPane(imageLabel);
		imagePane.setPreferredSize(new Dimension(600, 600));
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(new JScrollPane(layerList), BorderLayout.WEST);
		getContentPane().add(imagePane, BorderLayout.CENTER);
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		pack();
	}

	/** shows the image of a "render" event */
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() instanceof Image) {
			imageLabel.setIcon(new ImageIcon((Image) e.getSource()));
		}
	}

	public void close() {
		dispose();
	}
}
