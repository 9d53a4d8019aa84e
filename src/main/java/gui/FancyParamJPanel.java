package gui;

import datastructures.Parameter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableModel;

/**
 * Builds a panel of parameter controls (buttons, checkboxes, lists, float
 * scrollbars, labelled sliders, tables), one below the other, each described
 * by a datastructures.Parameter. addTabbedPane puts the controls added since
 * the previous tab on a tab of their own. display() lays the controls out;
 * getJComponent() then returns the panel to place in a window.
 */
public class FancyParamJPanel {

	Dimension minimumSize;
	boolean keyListenersEnabled = false;

	/** the controls added since the last tab */
	JPanel currentPanel;
	JTabbedPane tabbedPane = null;
	JComponent component = null;

	/** the buttons and checkboxes, to be worked from the keyboard */
	Vector buttonVector = new Vector();
	/** the lists, in the order they were added */
	Vector listVector = new Vector();

	public FancyParamJPanel(Dimension minimumSize)
	{
		this.minimumSize = minimumSize;
		currentPanel = createControlPanel();
	}

	JPanel createControlPanel()
	{
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		return panel;
	}

	/**
	 * Lets the Enter key press the focused button or checkbox.
	 */
	public void enableKeyListeners()
	{
		keyListenersEnabled = true;
	}

	void addControl(JComponent control, Parameter param)
	{
		control.setName(param.getLabel());
		control.setAlignmentX(Component.LEFT_ALIGNMENT);
		currentPanel.add(control);
	}

	/**
	 * Adds a control under a label that shows the parameter's name.
	 */
	void addLabelledControl(JComponent control, Parameter param)
	{
		JPanel labelled = new JPanel(new BorderLayout());
		labelled.add(new JLabel(param.getLabel()), BorderLayout.NORTH);
		labelled.add(control, BorderLayout.CENTER);
		labelled.setMaximumSize(new Dimension(Integer.MAX_VALUE,
			labelled.getPreferredSize().height));
		addControl(labelled, param);
	}

	void addAbstractButton(AbstractButton button, Parameter param)
	{
		button.setToolTipText(param.getLabel());
		buttonVector.addElement(button);
		addControl(button, param);
	}

	public void addButton(String text, ActionListener listener, Parameter param)
	{
		JButton button = new JButton(text);
		button.addActionListener(listener);
		addAbstractButton(button, param);
	}

	/**
	 * Adds a button showing the icon; when the icon could not be loaded,
	 * the button shows the parameter's name instead.
	 */
	public void addButton(Icon icon, ActionListener listener, Parameter param)
	{
		JButton button;
		if (icon == null || icon.getIconWidth() <= 0)
			button = new JButton(param.getLabel());
		else
			button = new JButton(icon);
		button.addActionListener(listener);
		addAbstractButton(button, param);
	}

	public void addCheckbox(String text, boolean state, ItemListener listener, Parameter param)
	{
		JCheckBox checkbox = new JCheckBox(text, state);
		checkbox.addItemListener(listener);
		addAbstractButton(checkbox, param);
	}

	/**
	 * Adds a floatJScrollBar with its current value shown beside it.
	 * @param values {minimum, initial value, maximum, tick spacing (0 for the default)}
	 */
	public void addFloatNumericScrollbar(float[] values, AdjustmentListener listener, Parameter param)
	{
		final floatJScrollBar scrollbar =
			new floatJScrollBar(values[0], values[1], values[2], values[3]);
		final JLabel valueLabel = new JLabel(Float.toString(scrollbar.getFloatValue()));
		scrollbar.addAdjustmentListener(new AdjustmentListener() {
			public void adjustmentValueChanged(AdjustmentEvent e)
			{
				valueLabel.setText(Float.toString(scrollbar.getFloatValue()));
			}
		});
		scrollbar.addAdjustmentListener(listener);
		scrollbar.setName(param.getLabel());
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(scrollbar, BorderLayout.CENTER);
		panel.add(valueLabel, BorderLayout.EAST);
		addLabelledControl(panel, param);
	}

	/**
	 * Adds a list of the items.
	 * @param selected index of the item selected at first, -1 for none
	 * @param selectionMode a ListSelectionModel selection mode
	 */
	public void addList(String[] items, int selected, int selectionMode,
		ListSelectionListener listener, Parameter param)
	{
		JList list = new JList(items);
		list.setSelectionMode(selectionMode);
		if (selected >= 0)
			list.setSelectedIndex(selected);
		list.addListSelectionListener(listener);
		list.setName(param.getLabel());
		list.setVisibleRowCount(4);
		listVector.addElement(list);
		addLabelledControl(new JScrollPane(list), param);
	}

	/**
	 * Adds a slider from 0 to 100 (percent) with the labels spread evenly
	 * along it, from the first at 0 to the last at 100.
	 */
	public void addStringLabeledSlider(String[] labels, ChangeListener listener, Parameter param)
	{
		JSlider slider = new JSlider(0, 100, 50);
		Hashtable labelTable = new Hashtable();
		for (int i=0; i<labels.length; i++)
		{
			int position = (labels.length == 1) ? 0 : i*100/(labels.length-1);
			labelTable.put(new Integer(position), new JLabel(labels[i]));
		}
		slider.setLabelTable(labelTable);
		slider.setPaintLabels(true);
		slider.addChangeListener(listener);
		slider.setName(param.getLabel());
		addLabelledControl(slider, param);
	}

	/**
	 * Adds an editable table showing the model.
	 */
	public void addTable(TableModel model, Parameter param)
	{
		JTable table = new JTable(model);
		table.setName(param.getLabel());
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(table.getTableHeader(), BorderLayout.NORTH);
		panel.add(table, BorderLayout.CENTER);
		addLabelledControl(panel, param);
	}

	/**
	 * Puts the controls added since the previous tab on a tab named by the parameter.
	 */
	public void addTabbedPane(Parameter param)
	{
		if (tabbedPane == null)
			tabbedPane = new JTabbedPane();
		tabbedPane.addTab(param.getLabel(), new JScrollPane(currentPanel));
		currentPanel = createControlPanel();
	}

	/**
	 * @return the lists added with addList, in the order they were added
	 */
	public Vector getListVector()
	{
		return listVector;
	}

	/**
	 * Lays out the controls: the tabs if there are any, and below them the
	 * controls added after the last tab.
	 */
	public void display()
	{
		JPanel panel = new JPanel(new BorderLayout());
		if (tabbedPane != null)
			panel.add(tabbedPane, BorderLayout.CENTER);
		if (currentPanel.getComponentCount() > 0)
		{
			if (tabbedPane != null)
				panel.add(currentPanel, BorderLayout.SOUTH);
			else
				panel.add(new JScrollPane(currentPanel), BorderLayout.CENTER);
		}
		Dimension preferredSize = panel.getPreferredSize();
		panel.setMinimumSize(minimumSize);
		panel.setPreferredSize(new Dimension(Math.max(preferredSize.width + 20, minimumSize.width),
			Math.max(preferredSize.height, minimumSize.height)));
		if (keyListenersEnabled)
		{
			KeyAdapter enterPresses = new KeyAdapter() {
				public void keyPressed(KeyEvent e)
				{
					if (e.getKeyCode() == KeyEvent.VK_ENTER)
						((AbstractButton)e.getSource()).doClick();
				}
			};
			for (int i=0; i<buttonVector.size(); i++)
				((AbstractButton)buttonVector.elementAt(i)).addKeyListener(enterPresses);
		}
		component = panel;
	}

	/**
	 * @return the panel laid out by display()
	 */
	public JComponent getJComponent()
	{
		return component;
	}
}
