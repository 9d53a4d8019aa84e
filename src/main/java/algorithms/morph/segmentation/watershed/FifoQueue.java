/*
 * First-in, first-out queue of WatershedPixel objects backed by an ArrayList: AddToEnd appends,
 * and RemoveAtFront returns and deletes the oldest entry.
 */
package algorithms.morph.segmentation.watershed;

import java.util.ArrayList;

public class FifoQueue {
	ArrayList<WatershedPixel> queue = new ArrayList<WatershedPixel>();

	public int getCount() {
		return queue.size();
	}

	public void AddToEnd(WatershedPixel p) {
		queue.add(p);
	}

	/**
	 * Throws on an empty queue, so check getIsEmpty first.
	 */
	public WatershedPixel RemoveAtFront() {
		WatershedPixel temp = (WatershedPixel) queue.get(0);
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
