package app;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.JPanel;

/**
 * The main panel of an application in the style of the SwingSet2 demo:
 * it holds the ResourceBundle from which the application reads the
 * labels, mnemonics and descriptions of its frame and menus.
 */
public class JMainPanel extends JPanel {

	private ResourceBundle bundle = null;

	/**
	 * @param bundle the resources of the application
	 */
	public JMainPanel(ResourceBundle bundle) {
		this.bundle = bundle;
	}

	/**
	 * This method returns a string from the application's resource bundle.
	 * @param key the key of the string
	 * @return the string, or a note naming the missing key
	 */
	public String getString(String key) {
		String value = null;
		try {
			value = bundle.getString(key);
		} catch (MissingResourceException e) {
			System.out.println("java.util.MissingResourceException: Couldn't find value for: " + key);
		}
		if (value == null) {
			value = "Could not find resource: " + key + "  ";
		}
		return value;
	}

	/**
	 * Returns a mnemonic from the resource bundle: the first character of its string.
	 * @param key the key of the mnemonic
	 */
	public char getMnemonic(String key) {
		return (getString(key)).charAt(0);
	}
}
