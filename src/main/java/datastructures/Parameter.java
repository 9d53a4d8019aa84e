package datastructures;

/**
 * Describes one control of a parameter panel (gui.FancyParamJPanel): the label
 * it is shown with and the kind of control it is.
 * Control types: 0 button, 1 checkbox, 6 list, 8 float scrollbar,
 * 9 string labelled slider, 10 tab, 13 table.
 */
public class Parameter {

	String label;
	int type;

	public Parameter(String label, int type)
	{
		this.label = label;
		this.type = type;
	}

	public String getLabel()
	{
		return label;
	}
}
