/*
 * Lists the users on the signed-in user's blacklist, fetched from wake_blacklist.php with the
 * access token, in rows that swipe to reveal a delete button. Tapping delete sends
 * wake_rm_black.php for that entry. On success DelViewAtPosition slides and fades the row out,
 * clearView then collapses its height, and only when the collapse ends is the entry taken out of
 * list and the adapter refreshed. mPendingDismisses carries each collapsing row from clearView to
 * that end step, where the row's look is also restored for reuse. Errors show toasts and, where
 * nothing has loaded yet, a failure view that retries on a tap.
 */
package com.zenbefen.android.main.setting;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zenbefen.android.main.base.BaseActivity;
import com.zenbefen.android.main.bean.ErrorBean;
import com.zenbefen.android.main.bean.WakeManBean;
import com.zenbefen.android.main.component.CustomDialog;
import com.zenbefen.android.main.component.MyProgressDialog;
import com.zenbefen.android.main.constants.Variable;
import com.zenbefen.android.main.util.JsonUtil;
import com.zenbefen.android.main.util.Util;
import com.zenbefen.android.main.views.RoundAngleImageView;
import com.zenbefen.android.main.views.SwipeView;
import com.zenbefen.android.wakeup.R;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import net.tsz.afinal.http.AsyncHttpResponseHandler;

public class BlackListActivity extends BaseActivity {

	private ListView mListView;
	/**
	 * The adapter holds this same list object, so when clearView removes entries here the rows
	 * shown change with them.
	 */
	private List<WakeManBean> list;
	private BlackListAdapter adapter;
	/**
	 * Gives each row's content part the width Variable.WIDTH, with a height that wraps its
	 * content.
	 */
	private LinearLayout.LayoutParams lp;
	private LayoutInflater mInflater;
	private PauseOnScrollListener listener;
	/**
	 * Created on the first removal and reused for later ones.
	 */
	private MyProgressDialog myProgressDialog;
	/**
	 * Shown when the blacklist is empty, whether the server reports code 80 or returns an empty
	 * list.
	 */
	private ImageView mNoDataImageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mInflater = getLayoutInflater();
		setContentView(R.layout.blacklist_layout);
		initBaseViews();
		initHeaderViews();
		initView();
		setListener();
		loadDataFromNet();
	}

	private void initView() {
		initOptions(R.drawable.default_pic, 150);
		// Image loading goes on during a slow scroll but pauses during a fling.
		listener = new PauseOnScrollListener(loader, false, true);
		mTitleTextView.setText("黑名单");
		mNoDataImageView = (ImageView) findViewById(R.id.no_data_image);
		mListView = (ListView) findViewById(R.id.listView);
		mListView.setOnScrollListener(listener);
		lp = new LinearLayout.LayoutParams(Variable.WIDTH, ViewGroup.LayoutParams.WRAP_CONTENT);
	}
	
	private void setListener(){
		mLoadingFailureLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Retry restarts the request and shows the loading view in place of the list and
				// the failure view.
				loadDataFromNet();
				mListView.setVisibility(View.GONE);
				mRequestLayout.setVisibility(View.VISIBLE);
				mLoadingFailureLayout.setVisibility(View.GONE);
			}
		});
		
		// Returning false leaves every touch to the list's own handling.
		mListView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});
	}

	private void loadDataFromNet() {
		String url = Util.getUrl("wake_blacklist.php?access_token="
				+ Variable.SETTING_USER_TOKEN, null);
		http.get(url, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String t) {
				// A body that contains ErrorText anywhere is treated as a server error.
				if (t.contains("ErrorText")) {
					ErrorBean bean = JsonUtil.getErrorBean(t);
					showToast(bean.getErrorText());
					// Error code 80 (empty blacklist) shows the no-data image, any other code the
					// failure layout, which retries on a tap. A non-numeric code makes parseInt throw.
					if(Integer.parseInt(bean.getErrorCode()) == 80){
						mRequestLayout.setVisibility(View.GONE);
						mNoDataImageView.setVisibility(View.VISIBLE);
					} else {
						mRequestLayout.setVisibility(View.GONE);
						mLoadingFailureLayout.setVisibility(View.VISIBLE);
					}
				} else {
					// The adapter gets the same list object the removal step later edits.
					list = JsonUtil.getWakeUpList(t);
					adapter = new BlackListAdapter(list);
					mListView.setAdapter(adapter);
					// An empty result still shows the list, with the no-data image and a toast
					// added.
					if(list.size() == 0){
						showToast("无黑名单");
						mNoDataImageView.setVisibility(View.VISIBLE);
					}
					mListView.setVisibility(View.VISIBLE);
					mRequestLayout.setVisibility(View.GONE);
					mLoadingFailureLayout.setVisibility(View.GONE);
				}
			}

			@Override
			public void onFailure(Throwable t, String strMsg) {
				if (Util.isConnected()) {
					showToast(R.string.load_failure);
				} else {
					showToast(R.string.no_connection);
				}
				// Only when no load has ever succeeded does the failure view replace the list;
				// after a success, a failed request keeps the rows already shown.
				if (adapter == null) {
					mListView.setVisibility(View.GONE);
					mRequestLayout.setVisibility(View.GONE);
					mLoadingFailureLayout.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/**
	 * Binds blacklist entries to swipeable rows; getItem and getItemId return fixed values, so
	 * rows reach their data only through getView's own lookup into list.
	 */
	private class BlackListAdapter extends BaseAdapter {

		private List<WakeManBean> list;
		private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

		public BlackListAdapter(List<WakeManBean> list) {
			this.list = list;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final BlackListAdapter.ViewHolder holder;
			// Row views are recycled: children are looked up and cached in the ViewHolder tag only
			// when a row is first inflated.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.wakeup_list_item2,
						null);
				holder.mContentLayout = (LinearLayout) convertView.findViewById(R.id.content_layout);
				holder.mSwipeView = (SwipeView) convertView.findViewById(R.id.swipe_view);
				holder.mPhoto = (RoundAngleImageView) convertView
						.findViewById(R.id.photo);
				holder.mSexImg = (ImageView) convertView
						.findViewById(R.id.gender_img);
				holder.mUserName = (TextView) convertView
						.findViewById(R.id.user_name);
				holder.mBrief = (TextView) convertView.findViewById(R.id.brief);
				holder.mDelTextView = (TextView) convertView.findViewById(R.id.del);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The swipe view is wired to the list and to this row's content and delete parts on
			// every bind, so recycled rows are set up again too.
			holder.mSwipeView.setParentView(mListView);
			holder.mSwipeView.setContentViewAndDelView(holder.mContentLayout, holder.mDelTextView);
			holder.mContentLayout.setLayoutParams(lp);
			// The same scroll call DelViewAtPosition makes before sliding a row away, made here on
			// every bind so a recycled row starts from that scroll position.
			holder.mSwipeView.smoothScrollTo(-2147483647, 0);
			final WakeManBean bean = list.get(position);
			holder.mUserName.setText(bean.getUser_name());
			holder.mBrief.setText(bean.getBrief());
			loader.displayImage(Util.getImageUrlByScreen(bean.getIndex_pic()),
					holder.mPhoto, options, animateFirstListener);
			// Only the exact value w selects the girl icon; any other value shows the boy icon.
			if (bean.getSex().equals("w")) {
				holder.mSexImg.setImageResource(R.drawable.girl_icon);
			} else {
				holder.mSexImg.setImageResource(R.drawable.boy_icon);
			}
			// Final copies for the delete listener, which is replaced on each bind so a recycled
			// row acts on the entry it now shows.
			final View rowView = convertView;
			final SwipeView sp = holder.mSwipeView;
			holder.mContentLayout.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					System.out.println("onLongClick");
					return false;
				}
			});
			holder.mDelTextView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The row's entry, not its position: an earlier removal may shift the positions
					// before this one's answer comes.
					removeBlackList(bean.getId(), sp, rowView, bean);
				}
			});
			return convertView;
		}

		class ViewHolder {
			RoundAngleImageView mPhoto;
			ImageView mSexImg;
			TextView mUserName, mDelTextView, mBrief;
			LinearLayout mContentLayout;
			SwipeView mSwipeView;
		}
	}

	/**
	 * Fades each photo in over 300 ms the first time its URI loads; repeats of that URI, as in
	 * recycled rows, show at once, and a load with no bitmap is ignored.
	 */
	private class AnimateFirstDisplayListener extends
			SimpleImageLoadingListener {

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 300);
					displayedImages.add(imageUri);
				}
			}
		}
	}
	/**
	 * URIs already faded in, kept for the activity's lifetime in a synchronized wrapper; each
	 * contains call scans it from the start.
	 */
	private List<String> displayedImages = Collections
			.synchronizedList(new LinkedList<String>());

	/**
	 * Sends the removal for one uid, with the token and the uid in the query string. The progress
	 * dialog is shown while the request runs and is dismissed first in both callbacks. On an
	 * ErrorText body or a failure only a toast appears and the row stays; on success the row's
	 * exit animation starts.
	 */
	private void removeBlackList(String uid, final SwipeView sp, final View convertView, final WakeManBean bean) {
		if (myProgressDialog == null) {
			myProgressDialog = new MyProgressDialog(mContext, R.style.dialog);
			myProgressDialog.setMessage("请稍后...");
		}
		myProgressDialog.show();
		String url = Util.getUrl("wake_rm_black.php?access_token="
				+ Variable.SETTING_USER_TOKEN + "&uid=" + uid, null);
		
		http.get(url, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String t) {
				myProgressDialog.dismiss();
				if (t.contains("ErrorText")) {
					showToast(JsonUtil.getErrorText(t));
				} else {
					showToast("移除成功");
					DelViewAtPosition(convertView, sp, bean);
				}
			}

			@Override
			public void onFailure(Throwable t, String strMsg) {
				myProgressDialog.dismiss();
				if (Util.isConnected()) {
					showToast("移除失败");
				} else {
					showToast(R.string.no_connection);
				}
			}
		});
	}
	
	/**
	 * Slides the row right by the screen width while fading it to transparent over 200 ms, then
	 * hands it to clearView when that ends; the entry stays in list until the collapse that
	 * follows is done.
	 */
	public void DelViewAtPosition(final View view, final SwipeView sp, final WakeManBean bean){
		sp.smoothScrollTo(-2147483647, 0);
        view.animate().translationX(Variable.WIDTH).alpha(0).setDuration(200).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                clearView(view, bean);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });
    }
	
	private void clearView(final View view, final WakeManBean bean) {
		// The row's own layout params are changed in place on each frame; originalHeight is read
		// before any change so it can be put back afterward.
		final ViewGroup.LayoutParams lp = view.getLayoutParams();
		final int originalHeight = view.getHeight();
			// Shrinks the row from its current height down to 1 px over 300 ms, so a 180 px row
			// falls from 180 to 1.
			ValueAnimator animator = ValueAnimator.ofInt(originalHeight, 1).setDuration(300);
			animator.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {
				}

				@Override
				public void onAnimationRepeat(Animator animation) {
				}

				@Override
				public void onAnimationEnd(Animator animation) {

					ViewGroup.LayoutParams lp;
					// Sorting puts the highest positions first, so each removal leaves the indexes
					// still waiting unshifted: with pending positions 2 and 5, index 5 goes and
					// then 2, whereas removing 2 first would make the second removal take the
					// entry first at 6.
					Collections.sort(mPendingDismisses);
					int[] dismissPositions = new int[mPendingDismisses.size()];
					for (int i = mPendingDismisses.size() - 1; i >= 0; i--) {
						dismissPositions[i] = mPendingDismisses.get(i).position;
					}
					for (int position : dismissPositions) {
						list.remove(position);
					}
					// The refresh rebinds rows and may reuse the views just collapsed; the loop
					// below restores their alpha, offset and height so a reused row shows again.
					adapter.notifyDataSetChanged();
					if(list.size() == 0){
						mNoDataImageView.setVisibility(View.VISIBLE);
					}
					for (PendingDismissData pendingDismiss : mPendingDismisses) {
						// Reset view presentation
						pendingDismiss.view.setAlpha(1f);
						pendingDismiss.view.setTranslationX(0);
						lp = pendingDismiss.view.getLayoutParams();
						lp.height = originalHeight;
						pendingDismiss.view.setLayoutParams(lp);
					}
					// Cleared so the next removal starts with no pending rows.
					mPendingDismisses.clear();
				}

				@Override
				public void onAnimationCancel(Animator animation) {
				}
			});

			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator valueAnimator) {
						lp.height = (Integer) valueAnimator.getAnimatedValue();
						view.setLayoutParams(lp);
				}
			});

			// Registered before start so onAnimationEnd finds this row among the pending
			// dismissals, at the entry's position in the list as it is now.
			mPendingDismisses.add(new PendingDismissData(list.indexOf(bean), view));
			animator.start();
	}
	/**
	 * A row waiting for its collapse animation to end, with its list position when its collapse
	 * began.
	 */
	class PendingDismissData implements Comparable<PendingDismissData> {
		public int position;
		public View view;

		public PendingDismissData(int position, View view) {
			this.position = position;
			this.view = view;
		}

		// Sorts by descending position so rows are removed from the end first
		@Override
		public int compareTo(PendingDismissData other) {
			return other.position - this.position;
		}
	}

	private List<PendingDismissData> mPendingDismisses = new ArrayList<PendingDismissData>();
	/**
	 * Overridden with an empty body, and the base class's version is not called.
	 */
	@Override
	public void left2Right() {
	}

	/**
	 * Builds and shows a confirmation dialog whose OK and cancel callbacks each only dismiss it.
	 */
	private void showRemoveDialog(String uid, View convertView, int position) {
		final CustomDialog dialog = new CustomDialog(mContext, R.style.dialog);
		dialog.setTitle("移除黑名单");
		dialog.setMessage("是否确定移除？");
		dialog.setPositiveText("确定");
		dialog.setNegativeText("不移除了");
		dialog.setmDialogClickCallBack(new CustomDialog.DialogClickCallBack() {

			@Override
			public void setOnOKButton() {
				dialog.dismiss();
			}

			@Override
			public void setOnCancelButton() {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
}
