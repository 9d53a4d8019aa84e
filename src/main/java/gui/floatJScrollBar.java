package gui;

import javax.swing.JScrollBar;

/**
 * A horizontal scroll bar over a float range: its integer positions 0..steps
 * are mapped linearly onto [min, max].
 */
public class floatJScrollBar extends JScrollBar {

	static final long serialVersionUID = 1L;

	/** Number of positions when no tick spacing is given. */
	public static final int DEFAULT_STEPS = 100;

	float floatMin;
	float floatMax;
	int steps;

	/**
	 * @param min lowest value
	 * @param value initial value
	 * @param max highest value
	 * @param tick spacing of the positions; 0 for DEFAULT_STEPS positions
	 */
	public floatJScrollBar(float min, float value, float max, float tick)
	{
		super(JScrollBar.HORIZONTAL);
		floatMin = min;
		floatMax = max;
		if (tick > 0)
			steps = Math.max(1, Math.round((max - min)/tick));
		else
			steps = DEFAULT_STEPS;
		setValues(toPosition(value), 0, 0, steps);
	}

	int toPosition(float value)
	{
		if (floatMax == floatMin)
			return 0;
		return Math.round((value - floatMin)/(floatMax - floatMin)*steps);
	}

	public float getFloatValue()
	{
		return floatMin + (floatMax - floatMin)*getValue()/steps;
	}

	public float getFloatMinimum()
	{
		return floatMin;
	}

	public float getFloatMaximum()
	{
		return floatMax;
	}
}
