/*
 * Supplies a paged drag-and-drop grid with square photo cells built from one page of PhotoBean
 * items, plus a trailing empty cell showing an add-picture image when fewer than eight photos
 * exist. The grid asks view for each cell and calls the swap, move and delete methods as items are
 * rearranged, and each of these edits the shared Page objects in place. Clicking a photo opens a
 * detail screen over the whole first page, while clicking the empty cell asks a hosting
 * WakeUpSettingActivity for its dialog. After a drag, the ids on the first page are saved as a
 * comma-separated string on a background thread.
 */
package com.zenbefen.android.main.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import ca.laplanete.mobile.pageddragdropgrid.PagedDragDropGrid;
import ca.laplanete.mobile.pageddragdropgrid.PagedDragDropGridAdapter;

import com.zenbefen.android.main.bean.Page;
import com.zenbefen.android.main.bean.PhotoBean;
import com.zenbefen.android.main.constants.Variable;
import com.zenbefen.android.main.home.PhotoDetailActivity;
import com.zenbefen.android.main.setting.WakeUpSettingActivity;
import com.zenbefen.android.main.util.SharedPreferenceService;
import com.zenbefen.android.main.util.Util;
import com.zenbefen.android.wakeup.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MyPagedDragDropGridAdapter implements PagedDragDropGridAdapter {
	
	private DisplayImageOptions options;
	private Context context;
	private ImageLoader loader;
	private PagedDragDropGrid gridview;
	/**
	 * Only the constructor adds to this list, so it holds exactly one page and the moves between
	 * pages find no neighbour.
	 */
	private List<Page> pages = new ArrayList<Page>();
	private LinearLayout.LayoutParams lp;
	private boolean isAddNullImage;
	private SharedPreferenceService mPreferenceService;


	
	public MyPagedDragDropGridAdapter(Context context, PagedDragDropGrid gridview, List<PhotoBean> itemsList,ImageLoader loader,DisplayImageOptions options) {
		this.context = context;
		this.gridview = gridview;
		this.loader = loader;
		this.options = options;		

		Page page = new Page();
		// Append an empty item (shown as the "add picture" cell) while there is room
		if (itemsList.size()<8) {
			// This adds to the caller's own list, so the caller also sees the extra empty bean;
			// with 3 photos the page holds 4 items.
			itemsList.add(new PhotoBean());
			isAddNullImage = true;
		}else {
			isAddNullImage = false;
		}
		page.setItems(itemsList);
		this.pages.add(page);

		// Each cell image is a square a quarter of the screen width, so a width of 1080 gives 270
		// by 270; lp is still null at this point.
		if (lp == null) {
			lp = new LinearLayout.LayoutParams(Variable.WIDTH/4, Variable.WIDTH/4);
		}
	}

	public int pageCount() {
		return this.pages.size();
	}
	
	/**
	 * A page index past the end yields an empty list, so itemCountInPage reports 0 for it, while
	 * getItem on such a page throws IndexOutOfBoundsException.
	 */
	private List<PhotoBean> itemsInPage(int page) {
		return (this.pages.size() > page) ? this.pages.get(page).getItems() : Collections.<PhotoBean>emptyList();
	}


	public View view(int pageNumber, int itemNumber) {
		
		LinearLayout layout=new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		
		ImageView icon = new ImageView(this.context);
		icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
		
		PhotoBean item = getItem(pageNumber, itemNumber);
		
		icon.setPadding(5, 5, 5, 5);
		
		// Beans with a URL load through the image loader at a screen-dependent URL; a bean without
		// one falls back to the add-picture selector.
		if (!TextUtils.isEmpty(item.getImgUrl())) {
			this.loader.displayImage(Util.getImageUrlByScreen(item.getImgUrl()), icon, options);
		}else {
			icon.setImageResource(R.drawable.add_pic_selector);
		}
		layout.addView(icon, lp);
		// The tag carries the bean id so the click listener can find the bean's position again.
		layout.setTag(item.getId());
		layout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		// Only even-numbered pages get the pressed-state background and forward long presses to
		// the grid itself; page 0, the only page, qualifies.
		if (pageNumber%2==0) {
			setViewBackground(layout);
			layout.setClickable(true);
			layout.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					return gridview.onLongClick(v);
				}
			});
		
		}
		layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// A non-empty tag marks a photo: the whole first page is sent with the index of
				// the tapped bean, and the activity starts only if an item's id matches the tag;
				// an empty tag marks the add cell.
				if (!TextUtils.isEmpty((String)v.getTag())) {
				
					List<PhotoBean> list = getPage(0).getItems();
					Intent intent = new Intent(context, PhotoDetailActivity.class);
					intent.putParcelableArrayListExtra("list", (ArrayList<? extends Parcelable>) list);
					intent.putExtra("isAddNullImage", isAddNullImage);
					intent.putExtra("isCanDel", true);
					
					for(int i = 0; i < list.size(); i++){
						PhotoBean bean = list.get(i);
						if (bean.getId() == v.getTag()) {
							intent.putExtra("index", i);
							context.startActivity(intent);
							return;
						}
					}
				
				}else {
					if (context instanceof WakeUpSettingActivity) {
						((WakeUpSettingActivity)context).showModifyUserInfoDialog();
					}
				}
			}
		});
		return layout;
	}
	
	private void setViewBackground(LinearLayout layout) {
		layout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.base_list_item_selector));
	}

	
	private PhotoBean getItem(int pageNumber, int itemNumber) {
		List<PhotoBean> items = itemsInPage(pageNumber);
		return items.get(itemNumber);
	}


	public int rowCount() {
		return -1;
	}


	public int columnCount() {
		return -1;
	}


	public int itemCountInPage(int page) {
		return itemsInPage(page).size();
	}

	/**
	 * Logs each page number followed by the ids of its items.
	 */
	public void printLayout() {
		int pageNumber = 0;
		for(Page page : pages) {
			Log.d("Page", Integer.toString(pageNumber++));
			for (PhotoBean item : page.getItems()) {
				Log.d("Item", item.getId()+"");
			}
		}
	}
	
	// Returns the underlying Page object for a given page number.
	public Page getPage(int pageIndex) {
		return this.pages.get(pageIndex);
	}


	public void swapItems(int pageNumber, int itemA, int itemB) {
		getPage(pageNumber).swapItems(itemA, itemB);
	}


	/**
	 * Removes the item at newItemNumber from the old page and appends it to the end of the
	 * previous page; on page 0 there is no previous page and nothing changes.
	 */
	public void moveItemToPreviousPage(int oldPageNumber, int newItemNumber) {
		int newPageNumber = oldPageNumber - 1;
		if(newPageNumber >= 0) {
			Page oldPage = getPage(oldPageNumber);
			Page newPage = getPage(newPageNumber);		
			PhotoBean item = oldPage.removeItem(newItemNumber);		
			newPage.addItem(item);
		}
	}


	/**
	 * Same move in the other direction, guarded by pageCount, so on the last page nothing moves.
	 */
	public void moveItemToNextPage(int oldPageNumber, int newItemNumber) {		
		int newPageNumber = oldPageNumber + 1;		
		if(newPageNumber < pageCount()) {		
			Page oldPage = getPage(oldPageNumber);		
			Page newPage = getPage(newPageNumber);		
			PhotoBean item = oldPage.removeItem(newItemNumber);		
			newPage.addItem(item);		
		}		
	}


	public void deleteItem(int pageNumber, int itemNumber) {
		getPage(pageNumber).deleteItem(itemNumber);
	}


	public int deleteDropZoneLocation() {
		return 2;
	}


	public boolean showRemoveDropZone(){
		return true;
	}

	
	@Override
	public void viewIsDraged() {
		// The preferences service is fetched on the first drag and reused afterwards.
		if (mPreferenceService == null) {
			mPreferenceService = SharedPreferenceService.getInstance(context);
		}
		// The id string is built and saved off the UI thread, reading page 0 as it is when the
		// thread runs.
		new Thread(){
			public void run() {
		
				StringBuilder ids = new StringBuilder();
				List<PhotoBean> list = itemsInPage(0);
				// Items with an empty id are skipped, and the trailing comma is cut, so ids a and
				// b give "a,b"; an empty page, or one with no ids, stores an empty string.
				if (list != null && list.size() > 0) {
					for (PhotoBean photoBean : list) {
						if (!TextUtils.isEmpty(photoBean.getId()))
							ids.append(photoBean.getId()+",");
					}
					mPreferenceService.put("get_image_sort_url", ids.length() > 0 ? ids.substring(0, ids.length()-1) : "");
				}else {
					mPreferenceService.put("get_image_sort_url", "");
				}
			};
		}.start();
		
	}
}
