/*
 * Shows the signed-in user's wake-up records fetched from a server, with pull-to-refresh, an
 * avatar per row and a tap-through to a web page for each record. onResume and the pull gesture
 * both schedule loadBeWakeUpRecoder 300 ms later on the shared handler. Its callbacks switch
 * between the no-login, loading, retry, empty and list layouts, and either create the adapter or
 * hand it a new list. A null adapter means nothing has been shown yet, so errors fall back to the
 * retry layout, and mLastData lets an unchanged response body be skipped. clearRecoder resets
 * both, so the next load starts over.
 */
package com.zenbefen.android.main.recoder;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zenbefen.android.main.base.BaseFragment;
import com.zenbefen.android.main.bean.ErrorBean;
import com.zenbefen.android.main.bean.WakeUpRecoderBean;
import com.zenbefen.android.main.constants.Variable;
import com.zenbefen.android.main.setting.LoginActivity;
import com.zenbefen.android.main.setting.ReceiveRegisterActivity;
import com.zenbefen.android.main.util.JsonUtil;
import com.zenbefen.android.main.util.Util;
import com.zenbefen.android.main.views.RoundAngleImageView;
import com.zenbefen.android.main.web.WebActivity;
import com.zenbefen.android.wakeup.R;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import net.tsz.afinal.http.AsyncHttpResponseHandler;

/**
 * 被唤醒记录
 *
 */
public class BeWakeUpHistoryFragment extends BaseFragment implements PullToRefreshBase.OnRefreshListener<ListView> {

	/**
	 * Built in onCreate and attached in initViews, so it already exists when onCreateView runs.
	 */
	private PauseOnScrollListener listener;
	private PullToRefreshListView mRefreshListView;
	private LinearLayout mLayout,mNoLoginLayout;
	private RelativeLayout mNoDataLayout;
	/**
	 * Raw body of the last non-error response. A later identical body is neither parsed nor
	 * redrawn; it is set to null on error code 10 and in clearRecoder so the next identical body
	 * is drawn again.
	 */
	private String mLastData;
	private ListView mListView;
	/**
	 * Runs the delayed loads posted by onResume and onRefresh.
	 */
	private Handler handler = new Handler();
	private WakeUpRecoderAdapter adapter;
	private TextView mBeWakeupNum;
	private ImageView mRegisterImageView, mLoginImageView;

	private LayoutInflater mInflater;

	/**
	 * URIs whose images have already faded in, shared by all rows and never cleared, so each URI
	 * animates once for the fragment's life.
	 */
	private List<String> displayedImages = Collections
			.synchronizedList(new LinkedList<String>());

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initOptions(R.drawable.list_default_pic, 150);

		// The flags pause image loading during a fling but not during an ordinary scroll.
		listener = new PauseOnScrollListener(loader, false, true) {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				super.onScrollStateChanged(view, scrollState);
				// Pull-to-refresh is turned off while a fling is in progress and restored to
				// top-only pulling in every other scroll state.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
					mRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
				} else {
					mRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
				}
			}
		};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mInflater = inflater;
		// setListener uses mLoadingFailureLayout, mRequestLayout, mHeaderLeftIv and mHeaderLayout,
		// none of which is assigned in this class, so initBaseViews has to run before it.
		mContentView = inflater.inflate(R.layout.be_wakeup_history_layout, null);
		initBaseViews();
		initViews();
		setListener();
		return mContentView;
	}

	private void initViews() {
		mNoLoginLayout = (LinearLayout) mContentView.findViewById(R.id.no_login_layout);
		mLayout = (LinearLayout) mContentView.findViewById(R.id.layout);
		mRefreshListView = (PullToRefreshListView) mContentView.findViewById(R.id.listView);
		mHeaderCenterTv = (TextView) mContentView.findViewById(R.id.header_1_center);
		// The adapter and scroll listener go on the inner ListView, not on the pull-to-refresh
		// wrapper.
		mListView = mRefreshListView.getRefreshableView();
		mRefreshListView.setOnRefreshListener(this);
		mListView.setOnScrollListener(listener);
		mBeWakeupNum = (TextView)mContentView.findViewById(R.id.be_wakeup_num);
		mNoDataLayout = (RelativeLayout) mContentView.findViewById(R.id.no_data_layout);
		mRegisterImageView = (ImageView)mContentView.findViewById(R.id.register_img);
		mLoginImageView = (ImageView)mContentView.findViewById(R.id.login_img);
		//设置标题
		mHeaderCenterTv.setText(R.string.be_wakeup_history);
	}

	private void setListener() {
		// Retry starts the request, then shows the loading layout; the response callbacks replace
		// it with the matching layout.
		mLoadingFailureLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadBeWakeUpRecoder();
				mLayout.setVisibility(View.GONE);
				mRequestLayout.setVisibility(View.VISIBLE);
				mLoadingFailureLayout.setVisibility(View.GONE);
			}
		});
		//去注册
		mRegisterImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().startActivity(new Intent(getActivity(), ReceiveRegisterActivity.class));
			}
		});
		//去登录
		mLoginImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().startActivity(new Intent(getActivity(), LoginActivity.class));
			}
		});

		mHeaderLeftIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				headerLeftClick();
			}
		});

		// Tapping the header jumps the list back to its first row.
		mHeaderLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListView.setSelection(0);
			}
		});
	}

	/**
	 * 被唤醒记录
	 */
	private void loadBeWakeUpRecoder(){
		String url = Util.getUrl("wake_get_be_waken_log.php?access_token="+ Variable.SETTING_USER_TOKEN,null);
		http.get(url, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(String t) {
				// Once the fragment has no activity, the response is dropped without touching any
				// view.
				if(getActivity() == null) return;
				// The refresh indicator is ended for every outcome, including an empty body, which
				// changes nothing else.
				mRefreshListView.onRefreshComplete();
				if(!TextUtils.isEmpty(t)){
					// Any body containing "ErrorText" is treated as an error payload; everything
					// else is parsed as the record list.
					if(t.contains("ErrorText")){
						ErrorBean bean = JsonUtil.getErrorBean(t);
						showToast(bean.getErrorText());
						// Error code 10 switches to the login prompt and forgets the last response,
						// so that the reload after a new login shows the list again; any other code
						// (or one that is not a number) ends a first load on the retry layout.
						switch (String.valueOf(bean.getErrorCode()).matches("\\d+") ? Integer.parseInt(bean.getErrorCode()) : -1) {
						case 10:
							mLastData = null;
							mNoLoginLayout.setVisibility(View.VISIBLE);
							mLayout.setVisibility(View.GONE);
							mRequestLayout.setVisibility(View.GONE);
							mLoadingFailureLayout.setVisibility(View.GONE);
							break;
						default:
							if (adapter == null) {
								mLayout.setVisibility(View.GONE);
								mRequestLayout.setVisibility(View.GONE);
								mLoadingFailureLayout.setVisibility(View.VISIBLE);
							}
							break;
						}
					}else{
						// If two loads return the same body, the second only stops the indicator
						// and leaves the layouts as they are.
						if (!t.equals(mLastData)) {
							mLastData = t;
							List<WakeUpRecoderBean> list = JsonUtil.getWakeUpRecoderList(t);
							// The first list response creates and attaches the adapter; later ones
							// swap its list.
							if(adapter == null){
								adapter = new WakeUpRecoderAdapter(list);
								mListView.setAdapter(adapter);
							}else{
								adapter.notifyAdapter(list);
							}
							// An empty list shows the no-data layout and leaves the count text
							// unchanged.
							if(list.size() == 0){
								mNoDataLayout.setVisibility(View.VISIBLE);
								mLayout.setVisibility(View.GONE);
								mRequestLayout.setVisibility(View.GONE);
								mLoadingFailureLayout.setVisibility(View.GONE);
							}else{
								// For example, three records put the count 3 into the header text
								// above the list.
								mBeWakeupNum.setText("共 "+list.size()+" 次被醒客叫醒, 记录如下");
								mNoDataLayout.setVisibility(View.GONE);
								mLayout.setVisibility(View.VISIBLE);
								mRequestLayout.setVisibility(View.GONE);
								mLoadingFailureLayout.setVisibility(View.GONE);
							}
						}
					}
				}
			}

			@Override
			public void onFailure(Throwable error) {
				if(getActivity() == null) return;
				mRefreshListView.onRefreshComplete();
				// The toast tells being offline apart from any other failure.
				if (Util.isConnected()) {
					showToast(R.string.load_failure);
				} else {
					showToast(R.string.no_connection);
				}

				// Layouts change only when nothing has been shown yet, so a failed refresh keeps
				// the current list on screen.
				if (adapter == null) {
					mLayout.setVisibility(View.GONE);
					mRequestLayout.setVisibility(View.GONE);
					mLoadingFailureLayout.setVisibility(View.VISIBLE);
				}
			}
		});

	}

	@Override
	public void onResume() {
		super.onResume();
		// A non-empty token is taken as signed in; without one, only the no-login layout is shown
		// and no request is made.
		if(!TextUtils.isEmpty(Variable.SETTING_USER_TOKEN)){
			mNoLoginLayout.setVisibility(View.GONE);
			// The loading layout is shown only when no list exists and it is not already visible,
			// so a reload over an existing list keeps the list.
			if (mRequestLayout.getVisibility() == View.GONE && adapter == null) {
				mLoadingFailureLayout.setVisibility(View.GONE);
				mRequestLayout.setVisibility(View.VISIBLE);
			}
			// Every resume posts a new load, so returning to the fragment always asks the server
			// again.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					loadBeWakeUpRecoder();
				}
			}, 300);
		}else{
			mNoLoginLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Same path the pull gesture takes, exposed for callers outside the fragment.
	 */
	public void refreshMyTask() {
		loadBeWakeUpRecoder();
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				refreshMyTask();
			}
		}, 300);
	}

	/**
	 * Clears the stored user info and forgets both the adapter and the last response. The next
	 * successful load then builds a new adapter and is not skipped as a duplicate. The ListView
	 * keeps its old adapter until that load replaces it.
	 */
	public void clearRecoder() {
		showToast(R.string.offline);
		Util.clearUserInfo(mContext, fdb);
		adapter = null;
		mLastData = null;
		mNoLoginLayout.setVisibility(View.VISIBLE);
		mLayout.setVisibility(View.GONE);
	}

	/**
	 * A null bitmap does nothing; a recycled row loading an already-seen URI shows it without the
	 * 300 ms fade.
	 */
	private class AnimateFirstDisplayListener extends SimpleImageLoadingListener {
		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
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
	 * Keeps only the list reference it is given; rows are read from it by position.
	 */
	private class WakeUpRecoderAdapter extends BaseAdapter {

		private List<WakeUpRecoderBean> list;

		private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

		public WakeUpRecoderAdapter(List<WakeUpRecoderBean> list){
			this.list = list;
		}

		/**
		 * Each call swaps in the list just parsed from a new response and redraws the rows.
		 */
		public void notifyAdapter(List<WakeUpRecoderBean> list){
			this.list = list;
			notifyDataSetChanged();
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
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// New rows are inflated and get a holder as their tag; recycled rows reuse that holder
			// instead of looking up their views again.
			if(convertView == null){
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.task_recoder_list_item, null);
				holder.mUserImageView = (RoundAngleImageView)convertView.findViewById(R.id.user_img);
				holder.mWakeUpTime = (TextView)convertView.findViewById(R.id.wakeup_time);
				holder.mWakeUpCause = (TextView)convertView.findViewById(R.id.wakeup_cause);
				holder.mStatus = (TextView)convertView.findViewById(R.id.status);
				holder.mGetSalary = (TextView)convertView.findViewById(R.id.get_salary);
				holder.mName = (TextView)convertView.findViewById(R.id.name);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}

			final WakeUpRecoderBean bean = list.get(position);
			holder.mWakeUpTime.setText(bean.getWake_time());
			holder.mWakeUpCause.setText(bean.getContent_type_text());
			holder.mGetSalary.setText(bean.getPay_type_text());
			holder.mStatus.setText(bean.getStatus_text());
			holder.mName.setText(bean.getAccept_user_name());
			try {
				// The status number falls into three colour groups: 1, 9 and 7; 5, 4, 10 and 3;
				// and all others. A status of "4", for example, takes the second colour. A value
				// that does not parse leaves the text colour as it was.
				switch (Integer.parseInt(bean.getTask_status())) {
					case 1:
					case 9:
					case 7:
						holder.mStatus.setTextColor(0xfff0af4a);
						break;
					case 5:
					case 4:
					case 10:
					case 3:
						holder.mStatus.setTextColor(0xffe05952);
						break;
					default:
						holder.mStatus.setTextColor(0xff439900);
						break;
				}
			} catch (Exception e) {}

			// The URL comes from Util.getImageUrlByScreen; the options are the ones set up in
			// onCreate with the default list picture.
			loader.displayImage(Util.getImageUrlByScreen(bean.getIndexpic()), holder.mUserImageView,options,animateFirstListener);

			// The listener is replaced on every bind, so a recycled row always opens its current
			// record, passing its id and page URL to WebActivity.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String url = Util.getUrl("html5/wake_task_order.php?access_token=" + Variable.SETTING_USER_TOKEN + "&tid=" + bean.getId(), null);
					Intent intent = new Intent(mContext, WebActivity.class);
					intent.putExtra("tid", bean.getId());
					intent.putExtra("url", url);
					getActivity().startActivity(intent);
				}
			});

			return convertView;
		}

		/**
		 * Caches one row's child views so that getView looks them up once per inflated row.
		 */
		class ViewHolder{
			RoundAngleImageView mUserImageView;
			TextView mWakeUpTime;
			TextView mWakeUpCause;
			TextView mStatus;
			TextView mGetSalary;
			TextView mName;
		}
	}

}
