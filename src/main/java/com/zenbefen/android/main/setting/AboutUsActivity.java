/*
 * Shows an about screen that downloads an introduction text and a team list from wake_about.php,
 * then shows the text and each team member as an image row in an ElasticListView. onCreate builds
 * the views and starts the request. The response handler fills the views and picks one of three
 * states through showWhichLayout: content, loading or failure. Tapping the failure view restarts
 * the request, and the contact link opens the Umeng feedback screen. A row opens an appointment
 * dialog for its person unless that person is the signed-in user, and photos fade in the first
 * time each URL finishes loading.
 */
package com.zenbefen.android.main.setting;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenbefen.android.main.base.BaseActivity;
import com.zenbefen.android.main.bean.WakeManBean;
import com.zenbefen.android.main.constants.Variable;
import com.zenbefen.android.main.home.AppointDialogActivity;
import com.zenbefen.android.main.util.JsonUtil;
import com.zenbefen.android.main.util.Util;
import com.zenbefen.android.main.views.ElasticListView;
import com.zenbefen.android.wakeup.R;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.umeng.fb.FeedbackAgent;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import net.tsz.afinal.http.AsyncHttpResponseHandler;

import org.json.JSONArray;
import org.json.JSONObject;

public class AboutUsActivity extends BaseActivity {

	private ElasticListView mListView;
	private TextView mIntroduce, mContactUs;
	private LinearLayout mContentLayout;
	private WakeUpAdapter adapter;
	/**
	 * Shared by every row's photo, so all photos get the same size; set once in initView.
	 */
	private RelativeLayout.LayoutParams lp;
	private LayoutInflater mInflater;
	private PauseOnScrollListener listener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept for the adapter, which inflates each row with it.
		mInflater = getLayoutInflater();
		setContentView(R.layout.about_us_layout);
		// initBaseViews and initHeaderViews come before initView and setListener, which use the
		// header title and the failure layout; the request starts last, once every view its
		// callbacks touch has been looked up.
		initBaseViews();
		initHeaderViews();
		initView();
		setListener();
		loadDataFromNet();
	}
	
	private void initView(){
		initOptions(R.drawable.big_default_pic, 150);
		// Photo height is 55% of Variable.WIDTH, cast down to an int: a width of 1080 gives 594
		// px, a width of 720 gives 396.
		lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, (int)(Variable.WIDTH * 0.55));
		// With both flags false, image loading carries on while the list scrolls or flings.
		listener = new PauseOnScrollListener(loader, false, false);
		mContactUs = (TextView) findViewById(R.id.contact_us);
		mContentLayout = (LinearLayout) findViewById(R.id.content_layout);
		mIntroduce = (TextView) findViewById(R.id.title);
		mListView = (ElasticListView) findViewById(R.id.listView);
		mListView.setOnScrollListener(listener);
		mTitleTextView.setText("关于我们");
		
		// An empty 10 dp footer leaves a gap below the last row; Util.dip2px turns the dp value
		// into pixels for this screen.
		TextView tv = new TextView(mContext);
		tv.setHeight(Util.dip2px(mContext, 10));
		mListView.addFooterView(tv);
	}
	
	private void setListener(){
		mContactUs.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onFeedBackAction();
			}
		});
		
		mLoadingFailureLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Retry restarts the request and shows the loading view until one of the callbacks
				// replaces it.
				loadDataFromNet();
				showWhichLayout(2);
			}
		});
	}
	
	/**
	 * A new FeedbackAgent is made on each tap of the contact link and opens the Umeng feedback
	 * screen.
	 */
	public void onFeedBackAction() {
        FeedbackAgent agent = new FeedbackAgent(mContext);
        agent.startFeedbackActivity();
    }
	
	private void loadDataFromNet(){
		String url = Util.getUrl("wake_about.php", null);
		http.get(url, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(String t) {
				// A body that contains ErrorText anywhere counts as a server error: its text is
				// shown as a toast and the failure view replaces the content.
				if(t.contains("ErrorText")){
					showToast(JsonUtil.getErrorText(t));
					showWhichLayout(3);
				}else{
					try {
						// Expects a JSON array whose first element holds "team_list" and
						// "introduce". Any exception here, including from an empty array, shows a
						// toast and the failure view.
						JSONObject obj = new JSONArray(t).getJSONObject(0);
						List<WakeManBean> list = JsonUtil.getWakeUpList(JsonUtil.parseJsonBykey(obj, "team_list"));
						mIntroduce.setText(JsonUtil.parseJsonBykey(obj, "introduce"));
						
						adapter = new WakeUpAdapter(list);
						mListView.setAdapter(adapter);
						showWhichLayout(1);
					} catch (Exception e) {
						showToast("数据异常");
						showWhichLayout(3);
					}
				}
			}
			@Override
			public void onFailure(Throwable t, String strMsg) {
				// The toast tells a server or transfer failure apart from a missing connection;
				// either way the failure view is shown, and a tap on it retries.
				if(Util.isConnected()){
					showToast(R.string.load_failure);
				}else{
					showToast(R.string.no_connection);
				}
				showWhichLayout(3);
			}
		});
	}
	
	/**
	 * Switches among three views: 1 shows the content, 2 the loading view, 3 the failure view,
	 * leaving exactly one visible. Any other index leaves the views as they are.
	 */
	private void showWhichLayout(int index) {
		switch (index) {
		case 1:
			mContentLayout.setVisibility(View.VISIBLE);
			mRequestLayout.setVisibility(View.GONE);
			mLoadingFailureLayout.setVisibility(View.GONE);
			break;
		case 2:
			mContentLayout.setVisibility(View.GONE);
			mRequestLayout.setVisibility(View.VISIBLE);
			mLoadingFailureLayout.setVisibility(View.GONE);
			break;
		case 3:
			mContentLayout.setVisibility(View.GONE);
			mRequestLayout.setVisibility(View.GONE);
			mLoadingFailureLayout.setVisibility(View.VISIBLE);
			break;

		default:
			break;
		}
	}
	
	/**
	 * Binds each team member to a row. Its list is the parsed team_list and is not changed after
	 * construction; getItem and getItemId return fixed values, so rows reach their data only
	 * through getView's own lookup into list.
	 */
	private class WakeUpAdapter extends BaseAdapter{
		private List<WakeManBean> list;
		private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

		public WakeUpAdapter(List<WakeManBean> list) {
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
		public View getView(int position, View convertView, ViewGroup parent) {
			final WakeUpAdapter.ViewHolder holder;
			// Row views are recycled: a row is inflated and its children cached in a ViewHolder
			// tag only the first time, and later calls reuse that tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.wakeup_list_item_wifi,
						null);
				holder.mPhoto = (ImageView) convertView
						.findViewById(R.id.photo);
				holder.mSexImg=(ImageView)convertView.findViewById(R.id.gender_img);
				holder.mViolationTextView=(TextView)convertView.findViewById(R.id.violation_cause);
				holder.mUserName=(TextView)convertView.findViewById(R.id.user_name);
				holder.mPrice=(TextView)convertView.findViewById(R.id.price);
				holder.mBrief=(TextView)convertView.findViewById(R.id.brief);
				holder.mTime=(TextView)convertView.findViewById(R.id.appoint_time);
				holder.mFollowersNum=(TextView)convertView.findViewById(R.id.followers_num);
				holder.mViolationsNum=(TextView)convertView.findViewById(R.id.violation_num);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final WakeManBean bean = list.get(position);
			// Name and brief are trimmed of surrounding whitespace; the other fields are shown as
			// they come.
			holder.mUserName.setText(bean.getUser_name().trim());
			holder.mBrief.setText(bean.getBrief().trim());
			holder.mPrice.setText(bean.getPay_type());
			holder.mFollowersNum.setText(bean.getFlowers_num());
			// Service hours are shown as the start and end values joined by a hyphen.
			holder.mTime.setText(bean.getService_stime()+"-"+bean.getService_etime());
			// Every photo gets the shared lp, so its height is 55% of the screen width.
			holder.mPhoto.setLayoutParams(lp);
			loader.displayImage(Util.getBigImageUrlByScreen(bean.getWakeup_man_pic()),
					holder.mPhoto, options, animateFirstListener);
			// Only the exact value w selects the girl icon; any other value shows the boy icon.
			if(bean.getSex().equals("w")){
				holder.mSexImg.setImageResource(R.drawable.girl_icon);
			}else{
				holder.mSexImg.setImageResource(R.drawable.boy_icon);
			}
			holder.mViolationTextView.setText(R.string.failure_appoint);
			holder.mViolationsNum.setText(bean.getFail_appoint_num());
			// A new listener is set on each bind, so a recycled row opens the entry it now shows,
			// not the one it showed before.
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// A match with the signed-in user's id only shows a toast; any other id opens
					// AppointDialogActivity with the entry attached under the key bean.
					if(!bean.getId().equals(Variable.SETTING_USER_ID)){
						Intent intent = new Intent(mContext, AppointDialogActivity.class);
						intent.putExtra("bean", bean);
						startActivityScaleIn(intent);
					}else{
						showToast("抱歉！不能约自己");
					}
				}
			});
			return convertView;
		}

		class ViewHolder {
			ImageView mPhoto, mSexImg;
			TextView mUserName, mViolationTextView, mViolationsNum, mTime, mFollowersNum, mBrief, mPrice;
		}
	}
	
	/**
	 * Fades a photo in over 300 ms only the first time its URI finishes loading; later loads of
	 * the same URI, as in a recycled row, show at once, and a load with no bitmap is ignored.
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
	 * URIs already faded in, shared by all rows for the activity's lifetime and wrapped as a
	 * synchronized list; each contains call scans it from the start.
	 */
	private List<String> displayedImages = Collections
	.synchronizedList(new LinkedList<String>());
}
