// Stand-in for the PagedDragDropGrid library's PagedDragDropGridAdapter: what PagedDragDropGrid
// reads to lay out its pages (page and item counts, item views, rows and columns, -1 meaning as
// many as fit) and how it reports a drag (swapItems, then viewIsDraged).
package ca.laplanete.mobile.pageddragdropgrid;

import android.view.View;

public interface PagedDragDropGridAdapter {

	int pageCount();

	int itemCountInPage(int page);

	View view(int page, int index);

	int rowCount();

	int columnCount();

	void swapItems(int pageIndex, int itemIndexA, int itemIndexB);

	void viewIsDraged();
}
