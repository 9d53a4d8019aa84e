/*
 * First-in, first-out queue of WatershedPixel3D objects kept in an ArrayList; AddToEnd appends and
 * RemoveAtFront returns and deletes the oldest entry.
 */
package algorithms.morph.segmentation.watershed;

import java.util.ArrayList;

public class FifoQueue3D {
	ArrayList<WatershedPixel3D> queue = new ArrayList<WatershedPixel3D>();

	public int getCount() {
		return queue.size();
	}

	public void AddToEnd(WatershedPixel3D p) {
		queue.add(p);
	}

	/**
	 * An empty queue makes get(0) throw, and removing index 0 shifts every remaining entry down
	 * one place.
	 */
	public WatershedPixel3D RemoveAtFront() {
		WatershedPixel3D temp = (WatershedPixel3D) queue.get(0);
		queue.remove(0);

		return temp;
	}

	public boolean getIsEmpty() {
		return (queue.size() == 0) ? true : false;
	}

	@Override
	public String toString() {
		return " Count = " + queue.size();
	}
}
