/*
 * Shows the logged-in user's wake-up task records as a pull-to-refresh list, split across two
 * radio tabs by task status, with prompts to log in or register and a header button that opens the
 * balance screen. Each resume or pull posts a delayed request. The JSON reply yields account
 * values, stored in shared Variable fields, and a record list kept in all_list. filterData
 * rebuilds the visible rows from all_list for the checked tab. The adapter field doubles as the
 * "something is already shown" flag: while it is null, failures fall back to the retry layout
 * instead of keeping the old rows.
 */
package com.zenbefen.android.main.recoder;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zenbefen.android.main.base.BaseFragment;
import com.zenbefen.android.main.bean.ErrorBean;
import com.zenbefen.android.main.bean.WakeUpRecoderBean;
import com.zenbefen.android.main.cashout.BalanceActivity;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import net.tsz.afinal.http.AsyncHttpResponseHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WakeUpHistoryFragment extends BaseFragment  implements PullToRefreshBase.OnRefreshListener<ListView>
{
	private LinearLayout mLayout;
	private RadioGroup mRadioGroup;
	private RadioButton mRadioButton1;
	private RadioButton mRadioButton2;
	private PullToRefreshListView mRefreshListView;
	private ListView mListView;
	private ImageView mNoDataImage;
	private LayoutInflater mInflater;
	/**
	 * Null until the first successful filterData, and reset to null on logout, so a null value
	 * means no list is on screen yet.
	 */
	private WakeUpRecoderAdapter adapter;
	private PauseOnScrollListener listener;
	/**
	 * URIs whose images have already faded in once; shared by every row's image listener and only
	 * ever grows.
	 */
	private List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());
	private Handler handler = new Handler();
	private ImageView mRegisterImageView;
	private LinearLayout mNoLoginLayout;
	private ImageView mLoginImageView;
	private ImageView mApplyCash;
	/**
	 * Full unfiltered record list from the last applied response; tab switches filter this copy
	 * without a new request.
	 */
	private List<WakeUpRecoderBean> all_list;
	/**
	 * Raw body of the last applied response; an identical body is ignored, so repeated resumes
	 * don't rebuild the list.
	 */
	private String mLastData;
	private JSONObject info_obj; 

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		initOptions(R.drawable.list_default_pic, 150);
		
		// With pauseOnScroll false and pauseOnFling true, image loading stops only during a fling.
		// The override also turns pull-to-refresh off while flinging and back on, pulling from the
		// top only, in any other scroll state.
		listener = new PauseOnScrollListener(loader, false,true) {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				super.onScrollStateChanged(view, scrollState);
				if(scrollState == OnScrollListener.SCROLL_STATE_FLING){
					mRefreshListView.setMode(Mode.DISABLED);
				}else{
					mRefreshListView.setMode(Mode.PULL_FROM_START);
				}
			}
		};
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mInflater = inflater;
		mContentView = inflater.inflate(R.layout.wakeup_history_layout, null);
		// Base views must be found before setListener, which wires both base-class layouts and the
		// views found in initViews.
		initBaseViews();
		initViews();
		setListener();
		return mContentView;
	}
	
	private void initViews() {
		mContentView.findViewById(R.id.header_line).setVisibility(View.GONE);
		mRadioGroup = (RadioGroup)mContentView.findViewById(R.id.header_rg);
		mRadioButton1 = (RadioButton)mContentView.findViewById(R.id.header_rb1);
		mRadioButton2 = (RadioButton)mContentView.findViewById(R.id.header_rb2);
		mNoLoginLayout = (LinearLayout)mContentView.findViewById(R.id.no_login_layout);
		mLayout = (LinearLayout)mContentView.findViewById(R.id.layout);
		mRefreshListView = (PullToRefreshListView)mContentView.findViewById(R.id.listView);
		mHeaderCenterTv = (TextView)mContentView.findViewById(R.id.header_1_center);
		// The scroll listener goes on the inner ListView that PullToRefreshListView wraps, not on
		// the wrapper.
		mListView = mRefreshListView.getRefreshableView();
		mRefreshListView.setOnRefreshListener(this);
		mListView.setOnScrollListener(listener);
		mNoDataImage = (ImageView)mContentView.findViewById(R.id.no_data_image);
		mRegisterImageView = (ImageView)mContentView.findViewById(R.id.register_img);
		mLoginImageView = (ImageView)mContentView.findViewById(R.id.login_img);
		mApplyCash = (ImageView)mContentView.findViewById(R.id.header_1_right);
		mHeaderCenterTv.setText(R.string.wakeup_history);
		mApplyCash.setVisibility(View.VISIBLE);
		mApplyCash.setImageResource(R.drawable.top_icon_money_selector);
	}
	
	private void setListener() {
		mLoadingFailureLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The retry tap starts the request first, then swaps the failure layout for the
				// loading layout until a callback resolves it.
				loadWakeUpRecoder();
				mLayout.setVisibility(View.GONE);
				mRequestLayout.setVisibility(View.VISIBLE);
				mLoadingFailureLayout.setVisibility(View.GONE);
			}
		});
		mRegisterImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().startActivity(new Intent(getActivity(), ReceiveRegisterActivity.class));
			}
		});
		mLoginImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().startActivity(new Intent(getActivity(), LoginActivity.class));
			}
		});
		mHeaderLeftIv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				headerLeftClick();
			}
		});
		mApplyCash.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					// The balance screen opens only once a successful load has set Variable.SCORE;
					// before that the tap does nothing.
					if(!TextUtils.isEmpty(Variable.SCORE)){
						Intent intent = new Intent(getActivity(),BalanceActivity.class);
						getActivity().startActivity(intent);
					}
				} catch (Exception e) {
					e.printStackTrace();
					showToast("暂不能提现");
				}				
			}
		});
		mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Re-filters the cached records only; no request is made on a tab change.
				filterData();
			}
		});
		mHeaderLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the header scrolls the list back to its first row.
				mListView.setSelection(0);
			}
		});
	}
	
	private void loadWakeUpRecoder() {
		// The access token goes in the query string, so an empty token still sends a request and
		// leaves the server to answer with an error.
		String url = Util.getUrl("wake_get_wakeup_log.php?access_token=" + Variable.SETTING_USER_TOKEN,null);
		http.get(url, new AsyncHttpResponseHandler() {
			public void onSuccess(String json) {
				// The reply can arrive after the fragment has left its activity; returning early
				// keeps the callback off detached views.
				if(getActivity() == null){
					return;
				}
				mRefreshListView.onRefreshComplete();
				// An empty body only stops the refresh spinner; all layouts stay as they were.
				if(!TextUtils.isEmpty(json)){
					// Error replies are recognised by the substring "ErrorText" anywhere in the
					// body, before any JSON parsing.
					if(json.contains("ErrorText")){
						ErrorBean bean = JsonUtil.getErrorBean(json);
						showToast(bean.getErrorText());
						// A code that is not a number counts as any other error.
						int code = String.valueOf(bean.getErrorCode()).matches("\\d+") ? Integer.parseInt(bean.getErrorCode()) : -1;
						switch (code) {
						// Code 10 logs the user out locally: stored login cleared, adapter and
						// mLastData dropped together, and a broadcast with isOffLine true sent to
						// the receiver action.
						case 10://未登录
							mNoLoginLayout.setVisibility(View.VISIBLE);
							Util.clearUserInfo(mContext, fdb);
							adapter = null;
							mLastData = null;
							mNoLoginLayout.setVisibility(View.VISIBLE);
							mLayout.setVisibility(View.GONE);
							Intent it = new Intent("com.zenbefen.android.main.JPushReceive");
							it.putExtra("isOffLine", true);
							mContext.sendBroadcast(it);
							break;
						default:
							// Any other error ends a first load on the retry layout, as a failed
							// request does.
							if(adapter == null){
								mLayout.setVisibility(View.GONE);
								mRequestLayout.setVisibility(View.GONE);
								mLoadingFailureLayout.setVisibility(View.VISIBLE);
							}
							break;
						}
					}else{
						try {
							// Because adapter and mLastData are always cleared together, a skipped
							// duplicate normally means its rows are already displayed.
							if(json.equals(mLastData)){
								return;
							}
							mLastData = json;
							// The body is a two-element array: element 0 is an object of account
							// values, element 1 is read with getString and handed to JsonUtil as
							// text for the record list.
							JSONArray array = new JSONArray(json);
							info_obj = array.getJSONObject(0);
							all_list = JsonUtil.getWakeUpRecoderList(array.getString(1));
							//解析数据
							Variable.SCORE = JsonUtil.parseJsonBykey(info_obj, "score");
							Variable.MALL_URL = JsonUtil.parseJsonBykey(info_obj, "integral_mall");
							Variable.MIN_EXCHANGE_BEIKE = JsonUtil.parseJsonBykey(info_obj, "min_cashout_score");
							filterData();
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// A reply without "ErrorText" always ends loading by showing the list
						// layout, whether or not records parsed.
						mLayout.setVisibility(View.VISIBLE);
						mRequestLayout.setVisibility(View.GONE);
						mLoadingFailureLayout.setVisibility(View.GONE);
					}
				}
			}
			@Override
			public void onFailure(Throwable t, String strMsg) {
				if(getActivity() == null){
					return;
				}
				mRefreshListView.onRefreshComplete();
				// The toast tells a lost connection apart from a server or request failure.
				if(Util.isConnected()){
					showToast(R.string.load_failure);
				}else{
					showToast(R.string.no_connection);
				}
				// When rows are already shown they stay on screen after a failure; only a first
				// load falls back to the retry layout.
				if(adapter == null){
					mLayout.setVisibility(View.GONE);
					mRequestLayout.setVisibility(View.GONE);
					mLoadingFailureLayout.setVisibility(View.VISIBLE);
				}
			}
		});
	
	}
	
	
	
	/**
	 * Builds a new list on each call. Tab 1 keeps records whose task status is exactly "2", tab 2
	 * keeps every other one. Statuses "2", "5", "2" give two rows on tab 1 and one row on tab 2.
	 * The first call creates and attaches the adapter; later calls hand it the new list.
	 */
	private void filterData(){
		// nothing loaded yet
		if(all_list == null){
			return;
		}
		List<WakeUpRecoderBean> list = new ArrayList<WakeUpRecoderBean>();
		for (WakeUpRecoderBean bean : all_list) {
			if(mRadioButton1.isChecked()){
				if(bean.getTask_status().equals("2"))
				{
					list.add(bean);
				}
			}
			if(mRadioButton2.isChecked()){
				if (!bean.getTask_status().equals("2"))
				{
					list.add(bean);
				}
			}			
		}
		if(adapter == null){
			adapter = new WakeUpRecoderAdapter(list);
			mListView.setAdapter(adapter);
		}else{
			adapter.notifyAdapter(list);
		}
		// The empty-state image is shown exactly when the filtered list has no rows, so a tab can
		// be empty while the other has records.
		if(list.size() > 0){
			if(mNoDataImage.getVisibility() == View.VISIBLE){
				mNoDataImage.setVisibility(View.GONE);
			}
		}else{
			if(mNoDataImage.getVisibility() == View.GONE){
				mNoDataImage.setVisibility(View.VISIBLE);
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// A non-empty token is taken as logged in; otherwise only the not-logged-in layout is
		// shown and no request is made.
		if(!TextUtils.isEmpty(Variable.SETTING_USER_TOKEN)){
			mNoLoginLayout.setVisibility(View.GONE);
			// The loading layout appears only when nothing is listed yet and it is not already
			// showing, so a resume over existing rows reloads quietly.
			if(mRequestLayout.getVisibility() == View.GONE && adapter == null){
				mLoadingFailureLayout.setVisibility(View.GONE);
				mRequestLayout.setVisibility(View.VISIBLE);
			}
			// Every resume reloads after a 300 ms delay; unchanged replies are then dropped by the
			// mLastData check.
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					loadWakeUpRecoder();
				}
			}, 300);
		}else{
			mNoLoginLayout.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Holds the filtered rows for the current tab; notifyAdapter swaps the whole list. Clicks use
	 * the bean captured in getView, not getItem or getItemId.
	 */
	private class WakeUpRecoderAdapter extends BaseAdapter{

		private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
		private List<WakeUpRecoderBean> list;
		
		public WakeUpRecoderAdapter(List<WakeUpRecoderBean> list) {
			this.list = list;
		}
		
		public void notifyAdapter(List<WakeUpRecoderBean> list){
			this.list = list;
			this.notifyDataSetChanged();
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
			ViewHolder holder;
			// Row views are recycled; the holder found once per inflated row is kept in the view's
			// tag.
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
				holder = (ViewHolder)convertView.getTag();
			}
			final WakeUpRecoderBean bean = list.get(position);
			holder.mWakeUpTime.setText(bean.getWake_time());
			holder.mWakeUpCause.setText(bean.getContent_type_text());
			holder.mGetSalary.setText(bean.getPay_type_text());
			holder.mStatus.setText(bean.getStatus_text());
			holder.mName.setText(bean.getAppoint_user_name());
			try {
				// Numeric task statuses map to three text colors: 1, 7 and 9 to one, 3, 4, 5 and
				// 10 to another, and every other number to a third. A status that is not an
				// integer throws inside the try, and the color is not set in this pass.
				int status = Integer.parseInt(bean.getTask_status());
				switch (status) {
				case 1:
				case 9:
				case 7:
				{
					holder.mStatus.setTextColor(0xfff0af4a);
				}
				break;
				case 3:
				case 4:
				case 5:
				case 10:
				{
					holder.mStatus.setTextColor(0xffe05952);
				}
				break;
				default:
					holder.mStatus.setTextColor(0xff439900);
					break;
				}
			} catch (Exception e) {}	
			// Image options come from initOptions in onCreate; the listener fades an image in only
			// on its first display.
			loader.displayImage(Util.getImageUrlByScreen(bean.getIndexpic()), holder.mUserImageView, options,animateFirstListener);
			// A new listener is set on every bind so a recycled row opens the task of the bean it
			// now shows; the task id goes both into the page URL and into the extra.
			convertView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					String url = Util.getUrl("html5/wake_task_order.php?access_token=" + Variable.SETTING_USER_TOKEN + "&tid=" + bean.getId(),null);
					Intent intent = new Intent(mContext,WebActivity.class);
					intent.putExtra("tid",bean.getId());
					intent.putExtra("url", url);
					getActivity().startActivity(intent);
				}
			});
			return convertView;
		}
		
		class ViewHolder{
			RoundAngleImageView mUserImageView;
			TextView mWakeUpTime;
			TextView mWakeUpCause;
			TextView mStatus;
			TextView mGetSalary;
			TextView mName;
		}
		
	}

	/**
	 * Public reload entry, also used by pull-to-refresh; the spinner stops in either callback
	 * through onRefreshComplete.
	 */
	public void refreshMyTask() {
		loadWakeUpRecoder();
	}
	
	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		// The pull gesture waits 300 ms before reloading, the same delay onResume uses.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				refreshMyTask();				
			}
		}, 300);
	
	}
	
	/**
	 * Clears the stored login and hides the list behind the not-logged-in layout. all_list is
	 * kept; mLastData is dropped with the adapter, so that the next load attaches a fresh one.
	 */
	public void clearRecoder(){
		showToast(R.string.offline);
		Util.clearUserInfo(mContext, fdb);
		adapter = null;
		mLastData = null;
		mNoLoginLayout.setVisibility(View.VISIBLE);
		mLayout.setVisibility(View.GONE);		
	}
	
	/**
	 * The fade-in runs once per URI for the life of this fragment; later displays of the same URI,
	 * including in recycled rows, appear without animation.
	 */
	private class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				// A null bitmap skips this check, so that URI is not recorded and can still fade
				// in on a later successful load.
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 300);
					displayedImages.add(imageUri);
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	
}
