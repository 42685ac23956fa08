/*
 * Holds the photos of one grid page in a list and changes that list in place. addItem appends to
 * the end. removeItem and deleteItem drop the item at an index. swapItems exchanges two positions.
 */
package com.zenbefen.android.main.bean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One page of the photo grid. It works on the list it is given, not on a copy, so changes are
 * seen by whoever else holds that list.
 */
public class Page {
	private List<PhotoBean> items = new ArrayList<PhotoBean>();

	public List<PhotoBean> getItems() {
		return items;
	}

	public void setItems(List<PhotoBean> items) {
		this.items = items;
	}

	public void addItem(PhotoBean item) {
		items.add(item);
	}

	/**
	 * Returns the removed photo; deleteItem does the same removal without returning it. Both throw
	 * IndexOutOfBoundsException for an index outside the list.
	 */
	public PhotoBean removeItem(int itemIndex) {
		return items.remove(itemIndex);
	}

	public void deleteItem(int itemIndex) {
		items.remove(itemIndex);
	}

	public void swapItems(int itemA, int itemB) {
		Collections.swap(items, itemA, itemB);
	}

}
