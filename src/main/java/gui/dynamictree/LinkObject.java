package gui.dynamictree;

/**
 * The user object of a node in a DynamicTreePanel: a name to show
 * in the tree and the object (a File, a URL or an ImageFrame) the node points at.
 */
public class LinkObject {

	String name;
	Object object;

	/**
	 * @param name the label of the node
	 * @param object the File, URL or ImageFrame the node points at
	 */
	public LinkObject(String name, Object object) {
		this.name = name;
		this.object = object;
	}

	public Object getObject() {
		return object;
	}

	public String toString() {
		return name;
	}
}
