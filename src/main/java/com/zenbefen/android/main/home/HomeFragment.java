/*
 * Shows a pull-to-refresh list of wake-up offers fetched from the server and filtered by a sex
 * value and a time-slot value. Both filter values are kept in Variable and restored from storage
 * whenever the view is created. Loading runs through loadDataFromNet, whose success path,
 * setDataToView, replaces the whole list and adapter. Pulling, shaking the phone and choosing a
 * filter row all go through onRefresh, which delays the request. A header button slides a filter
 * bar in and out, and its two tabs open a list of choices that writes the pick to Variable and
 * storage before reloading.
 */
package com.zenbefen.android.main.home;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zenbefen.android.main.base.BaseActivity;
import com.zenbefen.android.main.base.BaseFragment;
import com.zenbefen.android.main.bean.DBListBean;
import com.zenbefen.android.main.bean.WakeManBean;
import com.zenbefen.android.main.constants.Constants;
import com.zenbefen.android.main.constants.Variable;
import com.zenbefen.android.main.shake.ShakeListener;
import com.zenbefen.android.main.util.JsonUtil;
import com.zenbefen.android.main.util.Util;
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

/**
 * Implementing OnRefreshListener gives user pulls on mRefreshListView and the programmatic calls
 * from refreshWakeListData one shared entry point, onRefresh.
 */
@SuppressLint("InflateParams")
public class HomeFragment extends BaseFragment implements
		OnRefreshListener<ListView> {
	private PullToRefreshListView mRefreshListView; // 刷新控件
	private ListView mListView;
	/**
	 * Stays null until the first successful load, so onFailure can tell "nothing shown yet" apart
	 * from "a list is already on screen".
	 */
	private WakeUpAdapter adapter;
	/**
	 * Replaced wholesale by setDataToView; WakeUpAdapter reads this field on every call rather
	 * than keeping its own copy.
	 */
	private List<WakeManBean> list;
	/**
	 * URIs that have already faded in once; the list belongs to the fragment, so it outlives every
	 * adapter built on refresh.
	 */
	private List<String> displayedImages = Collections
			.synchronizedList(new LinkedList<String>());
	private PauseOnScrollListener listener;
	private Handler mHandler = new Handler();
	/**
	 * One LayoutParams instance shared by every photo row, so all photos get the same height.
	 */
	private RelativeLayout.LayoutParams lp;
	private LayoutInflater mInflater;
	private View mCoverView;
	private LinearLayout mFilterLayout, mSexLayout, mTimeLayout,mCancelLayout;
	private ImageView mSexImageView, mTimeImageView;
	private TextView mSexTextView, mTimeTextView;
	private Animation anim_in, anim_out, anim_out2, anim_in2;
	/**
	 * Which filter tab is open: 0 for none, 1 for sex, 2 for time; both slide-out animations reset
	 * it to 0.
	 */
	private int type = 0;
	private RelativeLayout mFilterListViewLayout; // 筛选listview
	private ListView mFilterListView;
	private ShakeListener mShakeListener = null; // 摇一摇
	private Vibrator mVibrator = null;
	private AudioManager mAaudiomanage = null;
	private ImageView mShakeImg;
	private Animation mShakeingAnim = null;
	private RelativeLayout mShakeLayout = null;
	/**
	 * Only one player is held at a time; playSound releases the previous one and onDestroy
	 * releases the last.
	 */
	private MediaPlayer mCurrentMediaPlayer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initOptions(R.drawable.big_default_pic, 150);
		// The two false arguments leave image loading running during scroll and fling; the
		// override only adds the pull-mode switch.
		listener = new PauseOnScrollListener(loader, false, false) {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				super.onScrollStateChanged(view, scrollState);
				// Pull-to-refresh is disabled while the list flings and restored for idle or touch
				// scrolling, so a fast fling into the top does not start a refresh.
				if (scrollState == OnScrollListener.SCROLL_STATE_FLING) {
					mRefreshListView.setMode(Mode.DISABLED);
				} else {
					mRefreshListView.setMode(Mode.PULL_FROM_START);
				}
			}

		};

		mAaudiomanage = (AudioManager) mContext
				.getSystemService(Context.AUDIO_SERVICE);

		mShakeListener = new ShakeListener(mContext); // 摇一摇
		// The listener stops itself on the first shake, so further shakes are ignored until the
		// delayed runnable below, or onResume, restarts it.
		mShakeListener.setOnShakeListener(new ShakeListener.OnShakeListener() {
			public void onShake() {
				mShakeListener.stop();
				// 展现切换图片
				mShakeImg.setAnimation(mShakeingAnim);
				mShakeLayout.setVisibility(View.VISIBLE);
				
				// The overlay is made visible before this call on purpose: onRefresh checks it and
				// picks the 2000 ms delay instead of 500 ms.
				if (mRefreshListView != null) {
					refreshWakeListData();
				}
				// Passing true for both flags plays the male shake sound in normal ringer mode and
				// vibrates in vibrate mode.
				startRingerMode(true, true, R.raw.shake_sound_male);
				// After 6000 ms the overlay is hidden and shaking re-enabled whether or not the
				// load has finished; setDataToView may hide the overlay sooner. A fragment that is
				// paused or gone by then leaves shaking off: onResume turns it on again.
				mHandler.postDelayed(new Runnable() {
					public void run() {
						if (mVibrator != null) { // 关闭震动
							mVibrator.cancel();
						}

						// A paused fragment must not restart the sensor listener, because onPause
						// stopped it and only onResume should turn it back on.
						if (isResumed()) {
							mShakeListener.start();
						}
						mShakeImg.setAnimation(null);
						mShakeLayout.setVisibility(View.GONE);
					}
				}, 6000);
			}
		});
		// The photo height is 55% of Variable.WIDTH; for a width of 720 it is (int) 396.0 = 396
		// pixels.
		lp = new RelativeLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				(int) (Variable.WIDTH * 0.55));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mInflater = inflater;
		// Inflating with a null root means the layout's own root layout parameters are not applied
		// from a parent.
		mContentView = inflater.inflate(R.layout.home, null);
		initBaseViews();
		initView();
		setListener();
		setHeaderListener();
		// The first request runs after initView has restored SELECT_SEX and SELECT_TIME, which the
		// request URL reads.
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				loadDataFromNet();
			}
		}, 300);
		return mContentView;
	}

	private void initView() {
		mHeaderCenterTv.setText("叫醒");
		mHeaderRightIv.setBackgroundResource(R.drawable.top_icon_filter);
		mHeaderRightIv.setVisibility(View.VISIBLE);

		mCoverView = mContentView.findViewById(R.id.cover_view);
		mRefreshListView = (PullToRefreshListView) mContentView
				.findViewById(R.id.listView);
		mFilterLayout = (LinearLayout) mContentView
				.findViewById(R.id.filter_layout);
		mSexLayout = (LinearLayout) mContentView
				.findViewById(R.id.sex_layout);
		mTimeLayout = (LinearLayout) mContentView
				.findViewById(R.id.time_range_layout);
		mSexImageView = (ImageView) mContentView.findViewById(R.id.sex_img);
		mSexTextView = (TextView) mContentView.findViewById(R.id.sex_txt);
		mTimeImageView = (ImageView) mContentView
				.findViewById(R.id.time_range_img);
		mTimeTextView = (TextView) mContentView.findViewById(R.id.time_range_txt);
		mRefreshListView.setOnRefreshListener(this);
		mListView = mRefreshListView.getRefreshableView();
		mListView.setOnScrollListener(listener);
		// An empty 10 dp footer leaves a gap below the last row.
		TextView tv = new TextView(mContext);
		tv.setHeight(Util.dip2px(mContext, 10));
		mListView.addFooterView(tv);
		
		
		mShakeImg = (ImageView) mContentView.findViewById(R.id.shake_img);
		mShakeLayout =  (RelativeLayout) mContentView.findViewById(R.id.shake_img_layout);
		mShakeingAnim = AnimationUtils.loadAnimation(mContext, R.anim.shake_anim);
		mShakeLayout.setVisibility(View.GONE);
		// 获取筛选数据源
		DBListBean sexBean = (DBListBean) Util.find(fdb, DBListBean.class,
				Constants.GET_SELECT_SEX);

		// With no stored choice the sex filter defaults to "m,w", which the label code below shows
		// as no limit.
		if (sexBean != null) {
			Variable.SELECT_SEX = sexBean.getData();
		} else {
			Variable.SELECT_SEX = "m,w";
		}
		DBListBean timeBean = (DBListBean) Util.find(fdb, DBListBean.class,
				Constants.GET_SELECT_TIME2);
		// A stored "6" means the time filter is off and becomes an empty service_section; any
		// other stored value is used as is.
		if (timeBean != null) {
			if(!(timeBean.getData().equals("6"))){
				Variable.SELECT_TIME = timeBean.getData();
			}else{
				Variable.SELECT_TIME = "";
			}
		} else {
			Variable.SELECT_TIME = "";
		}
		// Any value other than "m" or "w", including the default "m,w", is labelled 不限.
		if (Variable.SELECT_SEX.equals("m")) {
			mSexTextView.setText("男");
		} else {
			if (Variable.SELECT_SEX.equals("w")) {
				mSexTextView.setText("女");
			} else
				mSexTextView.setText("不限");
		}
		
		if (TextUtils.isEmpty(Variable.SELECT_TIME)) {
			mTimeTextView.setText("不限");
			
		} else {
			// Values 1 to 5 map to the same labels as the rows of the time filter list; any other
			// number leaves the label as it is.
			switch (Integer.parseInt(Variable.SELECT_TIME)) {
			case 1:
				mTimeTextView.setText("上午 (06:00-11:00)");
				break;
			case 2:
				mTimeTextView.setText("中午 (11:00-13:00)");
				break;
			case 3:
				mTimeTextView.setText("下午 (13:00-18:00)");
				break;
			case 4:
				mTimeTextView.setText("晚上 (18:00-00:00)");
				break;
			case 5:
				mTimeTextView.setText("凌晨 (00:00-06:00)");
				break;
			case 6:
				mTimeTextView.setText("不限");
				break;
			default:
				break;
			}
		}
	}

	private void setListener() {
		// Tapping the failure screen swaps it for the loading view and retries the same request.
		mLoadingFailureLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mRequestLayout.setVisibility(View.VISIBLE);
				mLoadingFailureLayout.setVisibility(View.GONE);
				loadDataFromNet();
			}
		});

		mHeaderRightIv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// showFilter toggles the filter bar; if a choice list is also open it slides out
				// together with the bar.
				showFilter();
				if (mFilterListViewLayout != null
						&& mFilterListViewLayout.getVisibility() == View.VISIBLE) {
					mFilterListViewLayout.startAnimation(anim_out2);
				}
			}
		});

		// The empty listener makes the bar clickable, so taps on it are consumed instead of
		// reaching the cover view beneath.
		mFilterLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});
		

		mSexLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A tap on the tab that is already open does nothing, so the choice list is not
				// rebuilt or re-animated.
				if (type != 1) {
					type = 1;
					mSexImageView
							.setImageResource(R.drawable.top_icon_sex_click);
					mSexTextView.setTextColor(getResources().getColor(
							R.color.b_press_color));
					mTimeImageView.setImageResource(R.drawable.top_icon_time);
					mTimeTextView.setTextColor(getResources().getColor(
							R.color.b_color));
					showFilterListView(1);
				}
			}
		});

		mTimeLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (type != 2) {
					type = 2;
					mSexImageView.setImageResource(R.drawable.top_icon_sex);
					mSexTextView.setTextColor(getResources().getColor(
							R.color.b_color));
					mTimeImageView
							.setImageResource(R.drawable.top_icon_time_click);
					mTimeTextView.setTextColor(getResources().getColor(
							R.color.b_press_color));
					showFilterListView(2);
				}
			}
		});

		// Any touch on the dimmed cover slides the filter bar out; returning false lets the touch
		// carry on to other handlers.
		mCoverView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mFilterLayout.startAnimation(anim_out);
				return false;
			}
		});

	}
	
	/**
	 * 获取叫醒列表
	 * ?sex=性别&service_section=时间段&access_token=access_token值
	 */
	private void loadDataFromNet() {
		// With the defaults the query reads sex=m,w&service_section=&access_token=…, so an empty
		// time value means no time filter.
		String url = Util.getUrl("wake_list.php?" + "sex="
				+ Variable.SELECT_SEX + "&service_section=" + Variable.SELECT_TIME+"&access_token="
						+ Variable.SETTING_USER_TOKEN, null);
		http.get(url, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String t) {
				// The response can arrive after the fragment has left its activity; it is then
				// dropped to avoid touching detached views.
				if (getActivity() == null) {
					return;
				}
				setDataToView(t);
			}

			@Override
			public void onFailure(Throwable t) {
				if (getActivity() == null) {
					return;
				}
				// The full-screen failure view is used only when nothing has loaded yet; an
				// existing list stays visible and only a toast is shown.
				if (adapter == null) {
					mRequestLayout.setVisibility(View.GONE);
					mLoadingFailureLayout.setVisibility(View.VISIBLE);
				}
				// The refresh indicator must be stopped on failure too, or refreshWakeListData's
				// isRefreshing guard would block later shakes and filter choices.
				mRefreshListView.onRefreshComplete();
				if (Util.isConnected()) {
					showToast(R.string.load_failure);
				} else {
					showToast(R.string.no_connection);
				}
			}
		});
	}

	private void setDataToView(String t) {

		// If the load was started by a shake, the overlay is hidden here, and the match sound
		// plays in normal ringer mode only, since vibration is not requested.
		if (mShakeLayout.getVisibility() == View.VISIBLE) {
			mShakeImg.setAnimation(null);
			
			mShakeLayout.setVisibility(View.GONE);
			startRingerMode(false, true,  R.raw.shake_match);
		}
		mRequestLayout.setVisibility(View.GONE);
		mLoadingFailureLayout.setVisibility(View.GONE);

		// A fresh adapter is built on every load, so the list view rebinds from the top with the
		// new data.
		list = JsonUtil.getWakeUpList(t); // 加载数据
		adapter = new WakeUpAdapter();
		mListView.setAdapter(adapter);
		mRefreshListView.onRefreshComplete();

	}

	@Override
	public void onResume() {
		super.onResume();
		// The shake sensor runs only while the fragment is resumed; onPause and onDestroy stop it.
		if (mShakeListener != null) {
			mShakeListener.start();
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		if (mShakeListener != null) {
			mShakeListener.stop();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mShakeListener != null) {
			mShakeListener.stop();
		}

		if (mVibrator != null) {
			mVibrator.cancel();
		}
		if (mCurrentMediaPlayer != null) {
			mCurrentMediaPlayer.stop();
			mCurrentMediaPlayer.release();
			mCurrentMediaPlayer = null;
		}
	}

	/**
	 * 开启震动
	 */
	public void startVibrato() {
		if (this.mVibrator == null) {
			this.mVibrator = (Vibrator) mContext
					.getSystemService(Context.VIBRATOR_SERVICE);
		}
		// In this pattern the first value is an off period: wait 400 ms, vibrate 200, pause 350,
		// vibrate 200; -1 plays it once without repeating.
		this.mVibrator.vibrate(new long[] { 400, 200, 350, 200 }, -1);
	}

	/**
	 * 开启声音模式
	 * 
	 * @param sound
	 */
	public void startRingerMode(boolean vibMod, boolean ringMod, int sound) {
		// The ringer mode decides the feedback: normal mode plays sound if ringMod is set, vibrate
		// mode vibrates if vibMod is set, and silent mode gives none.
		int rmode = mAaudiomanage.getRingerMode();
		switch (rmode) {
		case AudioManager.RINGER_MODE_NORMAL:
			Util.i("普通模式(响铃)");
			if (ringMod) {
				playSound(sound);
			}

			break;
		case AudioManager.RINGER_MODE_SILENT:
			Util.i("静音模式");
			break;
		case AudioManager.RINGER_MODE_VIBRATE:
			Util.i("震动模式");
			if (vibMod) {
				startVibrato();
			}
			break;
		}
	}
	
	

	/**
	 * 播放声音
	 * 
	 * @param sound
	 */
	private void playSound(int sound) {
		// The previous player is stopped and released before a new one replaces it, so rapid
		// shakes do not stack players.
		if (mCurrentMediaPlayer != null) {
			mCurrentMediaPlayer.stop();
			mCurrentMediaPlayer.release();
		}
		mCurrentMediaPlayer = MediaPlayer.create(mContext, sound);
		// MediaPlayer.create returns null when the resource cannot be prepared, so start is called
		// only on a real player.
		if (mCurrentMediaPlayer != null) {
			mCurrentMediaPlayer.start();
		} 
	}

	public ShakeListener getShakeListener() {
		return mShakeListener;
	}

	/**
	 * Returns null until startVibrato has run once.
	 */
	public Vibrator getVibrator() {
		return mVibrator;
	}

	/**
	 * Starts the refresh spinner and schedules a load through onRefresh unless a refresh is
	 * already under way; used for shakes and filter choices.
	 */
	private void refreshWakeListData() {
		// PullToRefresh 2.1.1 calls the listener only after a pull, not on setRefreshing().
		if (!mRefreshListView.isRefreshing()) {
			mRefreshListView.setRefreshing();
			onRefresh(mRefreshListView);
		}
	}

	private class WakeUpAdapter extends BaseAdapter {
		/**
		 * One listener instance serves every row of this adapter.
		 */
		private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

		@Override
		public int getCount() {
			// Row count comes from the fragment's list field as it is at the moment of the call.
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
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A recycled row reuses its ViewHolder from the tag, so the findViewById lookups run
			// only once per row view.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.wakeup_list_item_wifi,
						null);
				holder.mPhoto = (ImageView) convertView.findViewById(R.id.photo);
				holder.mSexImg = (ImageView) convertView
						.findViewById(R.id.gender_img);
				holder.mViolationTextView = (TextView) convertView
						.findViewById(R.id.violation_cause);
				holder.mUserName = (TextView) convertView
						.findViewById(R.id.user_name);
				holder.mPrice = (TextView) convertView.findViewById(R.id.price);
				holder.mBrief = (TextView) convertView.findViewById(R.id.brief);
				holder.mTime = (TextView) convertView
						.findViewById(R.id.appoint_time);
				holder.mFollowersNum = (TextView) convertView
						.findViewById(R.id.followers_num);
				holder.mViolationsNum = (TextView) convertView
						.findViewById(R.id.violation_num);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final WakeManBean bean = list.get(position);
			holder.mUserName.setText(bean.getUser_name().trim());
			holder.mBrief.setText(bean.getBrief().trim());
			holder.mPrice.setText(bean.getPay_type());
			holder.mFollowersNum.setText(bean.getFlowers_num());

			holder.mTime.setText(bean.getService_stime() + "-"
					+ bean.getService_etime());

			holder.mPhoto.setLayoutParams(lp);
			// An error while starting the image load is printed and ignored, so the rest of the
			// row still binds.
			try {
				loader.displayImage(
						Util.getBigImageUrlByScreen(bean.getWakeup_man_pic()),
						holder.mPhoto, options, animateFirstListener);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Only "w" gets the girl icon; every other value, including an empty one, gets the boy
			// icon.
			if (bean.getSex().equals("w")) {
				holder.mSexImg.setImageResource(R.drawable.girl_icon);
			} else {
				holder.mSexImg.setImageResource(R.drawable.boy_icon);
			}

			holder.mViolationTextView.setText(R.string.failure_appoint);
			holder.mViolationsNum.setText(bean.getFail_appoint_num());

			// The listener is set again on every bind, so a recycled row always opens the bean it
			// currently shows; the cast requires the host context to be a BaseActivity.
			convertView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext,
							AppointDialogActivity.class);
					intent.putExtra("bean", bean);
					((BaseActivity) mContext).startActivityScaleIn(intent);
				}
			});

			return convertView;
		}

		class ViewHolder {
			ImageView mPhoto, mSexImg;
			TextView mViolationTextView, mUserName, mPrice, mBrief, mTime,
					mFollowersNum, mViolationsNum;
		}

	}

	private class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				// The fade runs only the first time a URI finishes loading, so scrolling back or
				// refreshing shows known photos at once.
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 150);
					displayedImages.add(imageUri);
				}
			}
		}
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		// After a shake the load waits 2000 ms so the shake animation shows for a while; otherwise
		// it waits 500 ms.
		long delay = 500;
		if (mShakeLayout.getVisibility() == View.VISIBLE) {
			delay = 2000;
		}
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				loadDataFromNet();
			}
		}, delay);
	}

	private void showFilter() {
		// The animations are created on first use; anim_out's end handler closes the bar and
		// resets the tabs, so every close path shares one reset.
		if (anim_in == null) {
			anim_in = AnimationUtils.loadAnimation(mContext, R.anim.anim_top_in);

			anim_out = AnimationUtils.loadAnimation(mContext,
					R.anim.anim_top_out);
			anim_out.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					type = 0;
					mCoverView.setVisibility(View.GONE);
					mFilterLayout.setVisibility(View.GONE);
					mHeaderRightIv
							.setBackgroundResource(R.drawable.top_icon_filter);
					mSexImageView.setImageResource(R.drawable.top_icon_sex);
					mSexTextView.setTextColor(getResources().getColor(
							R.color.b_color));
					mTimeImageView.setImageResource(R.drawable.top_icon_time);
					mTimeTextView.setTextColor(getResources().getColor(
							R.color.b_color));
				}
			});
		}
		// A hidden bar slides in with the dim cover; a visible bar slides out, and its animation
		// end hides it.
		if (mFilterLayout.getVisibility() == View.GONE) {
			mCoverView.setVisibility(View.VISIBLE);
			mHeaderRightIv
					.setBackgroundResource(R.drawable.top_icon_filter_click);
			mFilterLayout.setVisibility(View.VISIBLE);
			mFilterLayout.startAnimation(anim_in);
		} else {
			mFilterLayout.startAnimation(anim_out);
		}
	}

	private void showFilterListView(int type) {

		// The background is made transparent again before the choice list slides in; it is faded
		// back in after the slide ends.
		if (mFilterListViewLayout != null) {
			mFilterListViewLayout.setBackgroundColor(getResources().getColor(
					android.R.color.transparent));
		}

		// The row order is what ContentTypeAdapter's click handler switches on: 3 rows for sex, 6
		// for time.
		List<String> list = new ArrayList<String>();

		if (type == 1) {
			list.add("男");
			list.add("女");
			list.add("不限");
		} else {
			list.add("上午 (06:00-11:00)");
			list.add("中午 (11:00-13:00)");
			list.add("下午 (13:00-18:00)");
			list.add("晚上 (18:00-00:00)");
			list.add("凌晨 (00:00-06:00)");
			list.add("不限");
		}
		if (anim_in2 == null) {

			anim_in2 = AnimationUtils.loadAnimation(mContext,
					R.anim.anim_bottom_in);
			anim_out2 = AnimationUtils.loadAnimation(mContext,
					R.anim.anim_bottom_out);
			// When the slide-in ends, the background cross-fades from transparent to the dialog
			// drawable over 300 ms.
			anim_in2.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {

					TransitionDrawable td = new TransitionDrawable(
							new Drawable[] {
											new ColorDrawable(mContext.getResources().getColor(
					android.R.color.transparent)), mContext.getResources()
					.getDrawable(R.drawable.dialog_background) });

					mFilterListViewLayout.setBackgroundDrawable(td);
					td.startTransition(300);
				}
			});
			anim_out2.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					// The dimmed background is cleared as soon as the slide-out starts, so only
					// the list appears to move.
					mFilterListViewLayout.setBackgroundColor(getResources()
							.getColor(android.R.color.transparent));
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// The choice list is hidden only after it has slid out, and both tabs return
					// to their normal look.
					mFilterListViewLayout.setVisibility(View.GONE);
					HomeFragment.this.type = 0;
					mSexImageView.setImageResource(R.drawable.top_icon_sex);
					mSexTextView.setTextColor(getResources().getColor(
							R.color.b_color));
					mTimeImageView.setImageResource(R.drawable.top_icon_time);
					mTimeTextView.setTextColor(getResources().getColor(
							R.color.b_color));
				}
			});
		}
		// The views are looked up only after the animations exist, so whenever
		// mFilterListViewLayout is non-null anim_out2 is loaded, which the header click depends
		// on.
		if (mFilterListViewLayout == null) {
			mFilterListViewLayout = (RelativeLayout) mContentView
					.findViewById(R.id.listView_filter_layout);
			mFilterListView = (ListView) mContentView
					.findViewById(R.id.filter_listView);
			mCancelLayout = (LinearLayout) mContentView
					.findViewById(R.id.cancel_layout);
			mCancelLayout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					mFilterLayout.startAnimation(anim_out);
					mFilterListViewLayout.startAnimation(anim_out2);

				}
			});

			// A tap on the dimmed area around the list closes both the list and the bar, the same
			// as the cancel row.
			mFilterListViewLayout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					mFilterLayout.startAnimation(anim_out);
					mFilterListViewLayout.startAnimation(anim_out2);
				}
			});
		}

		mFilterListViewLayout.setVisibility(View.VISIBLE);
		mFilterListViewLayout.startAnimation(anim_in2);
		// A new adapter is built for each opening, carrying the tab type that decides what each
		// row's click sets.
		mFilterListView.setAdapter(new ContentTypeAdapter(list, type));

	}

	private class ContentTypeAdapter extends BaseAdapter {
		private List<String> list;
		private int type;

		public ContentTypeAdapter(List<String> list, int type) {
			this.list = list;
			this.type = type;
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
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(
						R.layout.select_content_item_layout, null);
				holder.mContent = (TextView) convertView
						.findViewById(R.id.content);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The first row gets rounded top corners and the last row rounded bottom corners.
			if (position == 0) {
				convertView
						.setBackgroundResource(R.drawable.top_corner_list_item_selector);
			}
			if (position == list.size() - 1) {
				convertView
						.setBackgroundResource(R.drawable.bottom_corner_list_item_selector);
			}
			final String content = list.get(position);
			holder.mContent.setText(content);
			convertView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Calling this first is enough: onRefresh delays the request by at least 500
					// ms, so the values set below are in place when the URL is built.
					refreshWakeListData();
					switch (position) {
					case 0:
						// For the sex list, rows 0 to 2 pick "m", "w" or "m,w"; for the time list,
						// rows 0 to 4 pick slots "1" to "5".
						if (type == 1) {
							Variable.SELECT_SEX = "m";
							saveSex("m");
							mSexTextView.setText("男");
						} else {
							Variable.SELECT_TIME = "1";
							saveTime("1");
							mTimeTextView.setText("上午 (06:00-11:00)");
						}
						break;
					case 1:
						if (type == 1) {
							Variable.SELECT_SEX = "w";
							saveSex("w");
							mSexTextView.setText("女");
						} else {
							Variable.SELECT_TIME = "2";
							saveTime("2");
							mTimeTextView.setText("中午 (11:00-13:00)");
						}
						break;
					case 2:
						if (type == 1) {
							Variable.SELECT_SEX = "m,w";
							saveSex("m,w");
							mSexTextView.setText("不限");
						} else {
							Variable.SELECT_TIME = "3";
							saveTime("3");
							mTimeTextView.setText("下午 (13:00-18:00)");
						}
						break;
					case 3:
						Variable.SELECT_TIME = "4";
						saveTime("4");
						mTimeTextView.setText("晚上 (18:00-00:00)");
						break;
					case 4:
						Variable.SELECT_TIME = "5";
						saveTime("5");
						mTimeTextView.setText("凌晨 (00:00-06:00)");
						break;
					// The no-limit row sends an empty time value but stores "6", which initView
					// turns back into an empty value on the next start.
					case 5:
						Variable.SELECT_TIME = "";
						saveTime("6");
						mTimeTextView.setText("不限");
						break;
					default:
						break;
					}
					// Each choice closes both the bar and the list; their animation ends reset the
					// tab state.
					mFilterLayout.startAnimation(anim_out);
					mFilterListViewLayout.startAnimation(anim_out2);
				}
			});
			return convertView;
		}

		class ViewHolder {
			TextView mContent;
		}

	}

	/**
	 * Stores the value under the same key initView reads with Util.find, so the choice survives a
	 * new view.
	 */
	private void saveSex(String sex) {
		Util.save(fdb, DBListBean.class, sex, Constants.GET_SELECT_SEX);
	}

	private void saveTime(String time) {
		Util.save(fdb, DBListBean.class, time, Constants.GET_SELECT_TIME2);
	}

}
