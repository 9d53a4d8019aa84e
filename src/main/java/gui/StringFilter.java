package gui;

public interface StringFilter {

	/**
	 * @param str the string to check
	 * @return true if string is valid 
	 */
	public boolean accept(String str);
	
	
}
