package gui;

import static org.junit.Assert.assertEquals;

import datastructures.Parameter;

import java.awt.Dimension;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

import org.junit.Test;

/**
 * The layout rules of the parameter panel builder.
 */
public class FancyParamJPanelTest {

	/** A tab holds the controls added before it; a missing icon leaves the button its name. */
	@Test
	public void tabsHoldTheControlsBeforeThem() {
		FancyParamJPanel panel = new FancyParamJPanel(new Dimension(150, 300));
		// A tab takes the controls added since the previous tab: One and Two go to First, and
		// Three goes to Second.
		panel.addButton("One", null, new Parameter("One", 0));
		// The icon file does not exist, so the button falls back to the parameter name "Two".
		panel.addButton(new ImageIcon("/no/such/icon.jpeg"), null, new Parameter("Two", 0));
		panel.addTabbedPane(new Parameter("First", 10));
		panel.addCheckbox("Three", true, null, new Parameter("Three", 1));
		panel.addTabbedPane(new Parameter("Second", 10));
		panel.display();

		JTabbedPane tabs = (JTabbedPane) panel.getJComponent().getComponent(0);
		assertEquals(2, tabs.getTabCount());
		assertEquals("Second", tabs.getTitleAt(1));
		JPanel first = (JPanel) ((JScrollPane) tabs.getComponentAt(0)).getViewport().getView();
		assertEquals(2, first.getComponentCount());
		assertEquals("Two", ((AbstractButton) first.getComponent(1)).getText());
	}

	/** The float scroll bar maps its positions onto the float range, in steps of the tick spacing. */
	@Test
	public void floatScrollBarMapsPositionsOntoItsRange() {
		// The range -10 to 10 at 0.5 per position gives (10 - (-10)) / 0.5 = 40 positions. The
		// start value 0 sits at position 20.
		floatJScrollBar bar = new floatJScrollBar(-10f, 0f, 10f, 0.5f);
		assertEquals(0f, bar.getFloatValue(), 1e-6f);
		assertEquals(40, bar.getMaximum());
		bar.setValue(40);
		assertEquals(10f, bar.getFloatValue(), 1e-6f);
		bar.setValue(3);
		// Position 3 is -10 + 3 * 0.5 = -8.5.
		assertEquals(-8.5f, bar.getFloatValue(), 1e-6f);
	}
}
