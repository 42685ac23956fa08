/*
 * Shows the photos passed in the launching intent as a swipeable, zoomable full-screen pager, with
 * an optional delete button that asks for confirmation, calls the server delete endpoint and then
 * removes the photo locally. onCreate builds state in a fixed order: the intent data and views
 * first, then listeners, then the adapter, because the listeners and the adapter all read the
 * shared list and page fields. After each successful delete the remaining ids are saved to shared
 * preferences. The back key, a tap on a photo and deleting the last photo all go through the
 * overridden finish, which returns the possibly shortened list to the caller.
 */
package com.zenbefen.android.main.home;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zenbefen.android.main.bean.PhotoBean;
import com.zenbefen.android.main.component.CustomDialog;
import com.zenbefen.android.main.component.CustomToast;
import com.zenbefen.android.main.component.MyProgressDialog;
import com.zenbefen.android.main.constants.Variable;
import com.zenbefen.android.main.util.JsonUtil;
import com.zenbefen.android.main.util.SharedPreferenceService;
import com.zenbefen.android.main.util.Util;
import com.zenbefen.android.main.views.MyViewPager;
import com.zenbefen.android.wakeup.R;
import com.zenbefen.android.widget.fimg.zoom.PhotoView;
import com.zenbefen.android.widget.fimg.zoom.PhotoViewAttacher;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.http.AsyncHttpClient;
import net.tsz.afinal.http.AsyncHttpResponseHandler;

public class PhotoDetailActivity extends FragmentActivity {

	private ImageLoader loader;
	private DisplayImageOptions options;
	private MyViewPager mViewPager;
	private TextView mSumPager;
	private TextView mCurPager;
	private PhotoPagerAdapter adapter;
	/**
	 * Same list object that is handed to PhotoPagerAdapter, so a removal here shows in the pager
	 * once notifyDataSetChanged runs.
	 */
	private List<PhotoBean> list;
	private int index;
	private LayoutInflater mInflater;
	private ImageView mDelImageView;
	private AsyncHttpClient http;
	private MyProgressDialog myProgressDialog;
	/**
	 * When true, the caller's list ends with an extra entry that is not a real photo and is
	 * dropped before display.
	 */
	private boolean isAddNullImage = false;
	private boolean isCanDel = false;
	/**
	 * Position of the selected page, set by onPageSelected; the delete button acts on the photo at
	 * this position.
	 */
	private int page = 0;
	private SharedPreferenceService mPreferenceService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mInflater = getLayoutInflater();
		setContentView(R.layout.photo_detail_layout);
		initAfinal();
		initView();
		setListener();
		setData();
	}

	private void initAfinal() {
		http = new AsyncHttpClient();
	}

	private void initView() {
		Intent intent = getIntent();
		list = intent.getParcelableArrayListExtra("list");
		index = intent.getIntExtra("index", 0);
		isAddNullImage = intent.getBooleanExtra("isAddNullImage", false);
		isCanDel = intent.getBooleanExtra("isCanDel", false);
		if (isAddNullImage) {
			// Drops the trailing extra entry, e.g. five entries become four, so the total shown
			// below counts only real photos.
			list.remove(list.size() - 1);
		}
		loader = ImageLoader.getInstance();
		// Transparent placeholder while loading, for an empty URI and on failure; RGB_565 stores 2
		// bytes per pixel instead of 4, halving bitmap memory for large photos.
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.transprent)
				.showImageForEmptyUri(R.drawable.transprent)
				.showImageOnFail(R.drawable.transprent).cacheInMemory(true)
				.cacheOnDisc(true).imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new FadeInBitmapDisplayer(150)).build();
		mDelImageView = (ImageView) findViewById(R.id.del_img);
		mViewPager = (MyViewPager) findViewById(R.id.photo_pager);
		mCurPager = (TextView) findViewById(R.id.cur_page);
		mSumPager = (TextView) findViewById(R.id.pager_sum);
		// Page numbers are shown 1-based: index 0 with four photos reads "1" and "/4".
		mCurPager.setText(index + 1 + "");
		mSumPager.setText("/" + list.size());
		// The delete button is made visible only when the caller allows deleting; otherwise it
		// keeps the layout's visibility.
		if (isCanDel) {
			mDelImageView.setVisibility(View.VISIBLE);
		}

	}

	private void setListener() {
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				mCurPager.setText(position + 1 + "");
				page = position;
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
		mDelImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With more than one photo the current one can always be deleted; with one left,
				// deletion is refused only when Variable.SETTING_IS_WAKE equals "1".
				if (list.size() > 1) {
					PhotoBean photoBean = list.get(page);
					showDeletePhotoDialog(photoBean.getId());
				}else {
					if("1".equals(Variable.SETTING_IS_WAKE)){// 不允许删除最后一张图片
						showToast("请至少保留一张图片");
					}else{
						PhotoBean photoBean = list.get(page);
						showDeletePhotoDialog(photoBean.getId());
					}
				}
			}
		});
	}

	private void setData() {
		adapter = new PhotoPagerAdapter(list);
		mViewPager.setAdapter(adapter);
		mViewPager.setCurrentItem(index);
	}

	/**
	 * The delete request is sent only from the OK button; cancel just closes the dialog.
	 */
	private void showDeletePhotoDialog(final String id) {
		final CustomDialog customDialog = new CustomDialog(
				PhotoDetailActivity.this, R.style.dialog);
		customDialog.setTitle("删除图片");
		customDialog.setMessage("是否确定删除");
		customDialog.setCanceledOnTouchOutside(false);
		customDialog
				.setmDialogClickCallBack(new CustomDialog.DialogClickCallBack() {

					@Override
					public void setOnOKButton() {
						requestDelPhoto(id);
						customDialog.dismiss();
					}

					@Override
					public void setOnCancelButton() {
						customDialog.dismiss();
					}
				});
		customDialog.show();
	}

	private void requestDelPhoto(String id) {
		// The progress dialog is created on first delete and reused afterwards.
		if (myProgressDialog == null) {
			myProgressDialog = new MyProgressDialog(PhotoDetailActivity.this,
					R.style.dialog);
			myProgressDialog.setMessage("正在删除...");
		}
		myProgressDialog.show();
		String url = Util.getUrl("wake_material_del.php?access_token="
				+ Variable.SETTING_USER_TOKEN + "&id=" + id, null);
		http.get(url, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				myProgressDialog.dismiss();
				// A response body containing "ErrorText" counts as a server error and its message
				// is shown; any other body counts as success.
				if (content.contains("ErrorText")) {
					showToast(JsonUtil.getErrorText(content));
				} else {
					showToast("删除成功");
					// Removes by page, so page must still point at the photo whose id was sent;
					// removal comes before getImageSort so the saved order no longer holds the
					// deleted id.
					list.remove(page);
					getImageSort();
					// Deleting the last photo closes the viewer and returns an empty list through
					// finish.
					if (list.size() == 0) {
						finish();
						showToast("已删除所有图片");
					} else {
						adapter.notifyDataSetChanged();
						mSumPager.setText("/" + list.size());
					}
				}
			}

			@Override
			public void onFailure(Throwable t) {
				myProgressDialog.dismiss();
				// Failure text depends on connectivity: a generic failure message when online, the
				// no-connection string when offline.
				if (Util.isConnected()) {// 有网络连接
					showToast("删除失败");
				} else {// 无网络连接
					showToast(R.string.no_connection);
				}
			}
		});
	}

	private class PhotoPagerAdapter extends PagerAdapter {

		private List<PhotoBean> list;

		public PhotoPagerAdapter(List<PhotoBean> list) {
			this.list = list;
		}

		@Override
		public int getCount() {
			// A null list gives zero pages.
			return list == null ? 0 : list.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public Object instantiateItem(View container, int position) {
			// Each page inflates a fresh layout; the image loads asynchronously and the spinner is
			// shown while loading and hidden on both success and failure.
			View v = mInflater.inflate(R.layout.photo_pager, null);
			final PhotoView img = (PhotoView) v.findViewById(R.id.photo_pager_img);
			final ProgressBar spinner = (ProgressBar) v
					.findViewById(R.id.progressBar);
			String url = list.get(position).getImgUrl();
			loader.displayImage(Util.getBigImageUrlByScreen(url), img, options,
					new SimpleImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							spinner.setVisibility(View.VISIBLE);
						}

						@Override
						public void onLoadingFailed(String imageUri,
								View view, FailReason failReason) {
							spinner.setVisibility(View.GONE);
						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							spinner.setVisibility(View.GONE);
						}
					});

			((ViewPager) container).addView(v, 0);
			// Tapping the photo closes the viewer, returning the current list.
			img.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
				@Override
				public void onViewTap(View view, float x, float y) {
					finish();
				}
			});
			return v;
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE marks every existing page stale, so after a delete the pager destroys
			// and rebuilds its pages instead of keeping a view for the removed photo.
			return PagerAdapter.POSITION_NONE;
		}

		@Override
		public Parcelable saveState() {// 不保存页面状态
			return null;
		}
	}

	@Override
	public void finish() {
		Intent intent = getIntent();
		// The cast holds because list is only ever assigned from getParcelableArrayListExtra,
		// which returns an ArrayList; the result travels back on the launching intent itself.
		intent.putParcelableArrayListExtra("data", (ArrayList<PhotoBean>) list);
		setResult(RESULT_OK, intent);
		super.finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	private void showToast(String str) {
		CustomToast.makeText(PhotoDetailActivity.this, str, Toast.LENGTH_SHORT).show();
	}

	private void showToast(int resId) {
		CustomToast.makeText(PhotoDetailActivity.this, resId, Toast.LENGTH_SHORT).show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A back key press goes through finish so the list is returned; super.onKeyDown is not
		// called.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			finish();
		}
		return false;
	}

	/**
	 * Saves the remaining photo ids as one comma-joined string, e.g. ids 3, 7 and 9 give "3,7,9".
	 */
	private void getImageSort() {
		if (mPreferenceService == null) {
			mPreferenceService = SharedPreferenceService
					.getInstance(PhotoDetailActivity.this);
		}
		StringBuilder sb = new StringBuilder();
		for (PhotoBean bean : list) {
			sb.append(bean.getId() + ",");
		}
		// Strips the trailing comma, e.g. a single id "5," becomes "5"; an empty list stores an
		// empty string.
		if (sb.length() > 1) {
			mPreferenceService.put("get_image_sort_url",
					sb.substring(0, sb.length() - 1));
		} else {
			mPreferenceService.put("get_image_sort_url", "");
		}
	}
}
