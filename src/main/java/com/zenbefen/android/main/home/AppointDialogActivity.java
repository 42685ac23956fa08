/*
 * Shows one person's profile, taken from the WakeManBean passed in the intent under "bean", as a
 * scrolling list with a large header picture, an info row and photo rows. onCreate calls
 * initBaseInfo, initView and setListener in that order: initView needs the image loader, options
 * and HTTP client built first, and setListener needs the views it finds. initView fills the
 * adapter from the bean's embedded photo data, then loadUserPhoto fetches the server's list and
 * swaps it in when it arrives. Scrolling past most of the header image shows a title bar, and the
 * appoint button opens login or the appointment screen depending on the stored token.
 */
package com.zenbefen.android.main.home;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenbefen.android.main.bean.PhotoBean;
import com.zenbefen.android.main.bean.WakeManBean;
import com.zenbefen.android.main.constants.Variable;
import com.zenbefen.android.main.setting.LoginActivity;
import com.zenbefen.android.main.util.JsonUtil;
import com.zenbefen.android.main.util.Util;
import com.zenbefen.android.main.views.PullListView;
import com.zenbefen.android.main.views.RoundAngleImageView;
import com.zenbefen.android.wakeup.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import net.tsz.afinal.http.AsyncHttpClient;
import net.tsz.afinal.http.AsyncHttpResponseHandler;

public class AppointDialogActivity extends FragmentActivity {
	private TextView mUserName;
	private LinearLayout mHeaderLayout;
	private PullListView mPullListView;
	private UserPhotosAdapter adapter;
	private ImageView mCloseImg;
	private Button mAppointBtn;
	private AsyncHttpClient http;
	private WakeManBean bean;
	private Context mContext;
	private LayoutInflater mInflater;
	private View mContentView;
	private ImageLoader loader;
	private DisplayImageOptions options,options2;
	/**
	 * Fades in each image that actually loaded and records its URI in displayedImages.
	 */
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	/**
	 * Wrapped in a synchronized list, so adds from any thread are serialised.
	 */
	private List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());
	private Animation anim; 
	private View mHeaderView;
	private ImageView mUserImageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		mInflater = getLayoutInflater();
		mContentView = mInflater.inflate(R.layout.wakeup_dialog_layout2, null);
		// Width is fixed to Variable.WIDTH; the height matches the parent.
		setContentView(mContentView,new ViewGroup.LayoutParams(Variable.WIDTH, ViewGroup.LayoutParams.MATCH_PARENT));
		initBaseInfo();
		initView();
		setListener();
	}

	private void initBaseInfo() {
		http = new AsyncHttpClient(); 
		loader = ImageLoader.getInstance();
		// options is used for photo rows, with a transparent placeholder, and options2 for the
		// header and avatar, with a default picture. Both cache in memory and on disk and decode
		// as RGB_565, at 2 bytes per pixel instead of 4.
		options = new DisplayImageOptions.Builder().showStubImage(R.drawable.transprent)
				.showImageForEmptyUri(R.drawable.transprent).showImageOnFail(R.drawable.transprent)
				.cacheInMemory(true).cacheOnDisc(true).imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		options2 = new DisplayImageOptions.Builder().showStubImage(R.drawable.big_default_pic)
				.showImageForEmptyUri(R.drawable.big_default_pic).showImageOnFail(R.drawable.big_default_pic)
				.cacheInMemory(true).cacheOnDisc(true).imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	/**
	 * setOverScrollMode and the OVER_SCROLL constants used in the scroll listener need API level
	 * 9.
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private void initView() {
		// The bean extra must be present: it is read below without a null check.
		bean = this.getIntent().getParcelableExtra("bean");
		mHeaderView = mInflater.inflate(R.layout.home_dialog_header_layout, null);
		mAppointBtn = (Button)findViewById(R.id.appoint_ta_button);
		mCloseImg = (ImageView)findViewById(R.id.close_img);
		mPullListView = (PullListView)findViewById(R.id.pull_listView);
		mUserImageView = (ImageView)mHeaderView.findViewById(R.id.header_image);
		mHeaderLayout = (LinearLayout)findViewById(R.id.header_layout);
		mUserName = (TextView)findViewById(R.id.header_nick_name);
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(Variable.WIDTH, (int)(Variable.WIDTH*0.55));
		mHeaderView.setLayoutParams(lp);
		mPullListView.addHeaderView(mHeaderView);
		// With both flags false, the loader is never paused while scrolling or flinging. The
		// subclass adds the title-bar toggle on top of the base behaviour.
		mPullListView.setOnScrollListener(new PauseOnScrollListener(loader, false, false){
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
				// Child 0 is the topmost visible row. If it is the header, the bar shows once the
				// header has scrolled past its height minus 45 dp. With WIDTH 720 and DESITY 2
				// that is 396 - 90 = 306 px, so a top of -307 shows it. Any other row on top means
				// the header is gone, so the bar shows.
				View v = view.getChildAt(0);
				if(v != null){
					if(mHeaderView == v){
						if(Math.abs(v.getTop()) > (int)(Variable.WIDTH*0.55-45*Variable.DESITY)){
							// The visibility checks make the fade and icon swap run only on a
							// change, not on every scroll callback.
							if(mHeaderLayout.getVisibility() == View.GONE){
								mHeaderLayout.setVisibility(View.VISIBLE);
								mHeaderLayout.startAnimation(anim);
								mCloseImg.setImageResource(R.drawable.close_gray);
							}
						}else{
							if(mHeaderLayout.getVisibility() == View.VISIBLE){
								mHeaderLayout.setVisibility(View.GONE);
								mCloseImg.setImageResource(R.drawable.close_white);
							}
						}
					}else{
						if(mHeaderLayout.getVisibility() == View.GONE){
							mHeaderLayout.setVisibility(View.VISIBLE);
							mHeaderLayout.startAnimation(anim);
							mCloseImg.setImageResource(R.drawable.close_gray);
						}
					}
				}

			}
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				super.onScrollStateChanged(view, scrollState);
				// Overscroll is allowed only during a fling; any other scroll state turns it off.
				// Any exception here is dropped.
				try {
					if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING)  
						mPullListView.setOverScrollMode(View.OVER_SCROLL_ALWAYS);  
					else { 
						mPullListView.setOverScrollMode(View.OVER_SCROLL_NEVER); 
					}
				} catch (Exception e) {}  
			}
		});
		// An empty 80 dp footer leaves blank space after the last row.
		TextView tv2 = new TextView(mContext);
		tv2.setHeight(Util.dip2px(mContext, 80));
		mPullListView.addFooterView(tv2);
		// Sets the name in the title bar; the info row shows its own copy.
		mUserName.setText(bean.getUser_name());
		// Must run before loadUserPhoto, because the response handler uses the adapter created
		// here.
		setDataToView();
		loadUserPhoto(bean.getId());
		// 使用ALPHA透明动画效果  
		anim = new AlphaAnimation(0.0f, 1.0f); 
		anim.setDuration(300); // 动画时间  
		anim.setFillAfter(false);
	}

	private void setListener() {
		mCloseImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
		mAppointBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				delaySwitch();
			}
		});
	}

	/**
	 * reset data
	 */
	private void setDataToView() {
		// Only "m" picks the first label; any other value picks the second.
		if(bean.getSex().equals("m")){
			mAppointBtn.setText("约他叫醒");
		}else{
			mAppointBtn.setText("约她叫醒");
		}
		// The adapter starts empty, and getCount then reports 1, so the info row shows at once.
		adapter = new UserPhotosAdapter(new ArrayList<PhotoBean>());
		mPullListView.setAdapter(adapter);
		// The embedded photo data feeds the list, and its first image fills the header. If parsing
		// fails or the list is empty, get(0) throws. The catch then loads a null URI so options2's
		// empty-URI picture shows. An empty list has already been handed to the adapter by then.
		try{
			List<PhotoBean> list = JsonUtil.getImageList(bean.getPhoto_data());
			adapter.notifyDataSetChanged(list);
			loader.displayImage(Util.getBigImageUrlByScreen(list.get(0).getImgUrl()), mUserImageView, options2, animateFirstListener);
		}catch(Exception e){
			loader.displayImage(null, mUserImageView, options2, animateFirstListener);
		}
	}

	//用户的相册资料
	private void loadUserPhoto(String uid){
		// photoUrl is kept so the handler applies a response only when its URL matches this
		// request. A body of "ErrorCode" is ignored, keeping the current list.
		String url = Util.getUrl("wake_material_list.php?uid="+uid, null);
		final String photoUrl = url;
		http.get(url, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(String content, String url) {
				if(url.equals(photoUrl)){
					if(!content.equals("ErrorCode")){
						List<PhotoBean> list = JsonUtil.getImageList(content);
						adapter.notifyDataSetChanged(list);
					}
				}
			}
			@Override
			public void onFailure(Throwable error) {
				// Only calls Util.isConnected and ignores its result; the list stays as it was.
				Util.isConnected();
			}
		});
	}

	/**
	 * mContext is this activity, so starts made through it in delaySwitch also get the slide
	 * transition.
	 */
	@Override
	public void startActivity(Intent it) {
		super.startActivity(it);
		this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Asks the client to cancel requests registered under mContext, allowing interruption.
		if(http != null)http.cancelRequests(mContext, true);
	}

	public void delaySwitch(){
		// finish is posted 300 ms ahead, so the next screen is started first while this one stays
		// until the delay ends.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				finish();
			}
		}, 300);
		// An empty token sends the user to login. Otherwise the appointment screen opens. Both
		// receive the same bean under "bean".
		if(TextUtils.isEmpty(Variable.SETTING_USER_TOKEN)){
			Intent intent = new Intent(mContext,LoginActivity.class);
			intent.putExtra("bean", bean);
			mContext.startActivity(intent);
		}else{
			Intent intent = new Intent(mContext,AppointTAWakeUpActivity.class);
			intent.putExtra("bean", bean);
			mContext.startActivity(intent);
		}
	}

	/**
	 * Finishes with a scale-and-fade exit rather than the slide used for forward navigation.
	 */
	public void goBack(){
		finish();
		this.overridePendingTransition(R.anim.slide_null, R.anim.anim_scale_fade_out);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back on key-down calls goBack. Every key returns false, and super.onKeyDown is never
		// called.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			goBack();
		}
		return false;
	}

	/**
	 * Row 0 is always the profile row built from the activity's bean. Rows 1 and up show list
	 * entries at the same index, so list entry 0 never gets a photo row.
	 */
	private class UserPhotosAdapter extends BaseAdapter{
		final int TYPE_PHOTO = 1, TYPE_OTHER = 2;
		private List<PhotoBean> list;
		/**
		 * Scratch size holder: each photo row overwrites its width and height, then copies it.
		 */
		private RelativeLayout.LayoutParams lp;
		public UserPhotosAdapter(List<PhotoBean> list){
			this.list = list;
			lp = new RelativeLayout.LayoutParams(Variable.WIDTH, (int)(Variable.WIDTH*0.55)); 
		}
		public void notifyDataSetChanged(List<PhotoBean> list){
			this.list = list;
			this.notifyDataSetChanged();
		}
		@Override
		public int getCount() {
			// Example: an empty list gives 1 row, the profile only; 4 photos give 4 rows, the
			// profile plus entries 1 to 3.
			return list.size()==0?1:list.size();
		}
		@Override
		public Object getItem(int position) {return null;}
		@Override
		public long getItemId(int position) {return 0;}
		@Override
		public int getItemViewType(int position) {
			if(position == 0){
				return TYPE_OTHER;
			}else{
				return TYPE_PHOTO;
			}
		}
		@Override
		public int getViewTypeCount() {
			return 3;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final int type = getItemViewType(position);
			ViewHolder holder = null;
			// A fresh view is inflated for its type. A recycled view keeps its holder, and only
			// photo rows are resized, since the last photo may have had another ratio.
			if(convertView == null){
				holder = new ViewHolder();
				if(type == TYPE_PHOTO){
					convertView = mInflater.inflate(R.layout.dialog_list_image_layout, null);
					holder.mImageView = (ImageView)convertView.findViewById(R.id.photo);
					PhotoBean bean = list.get(position);
					// Rate is height over width; 0 falls back to 0.55. With WIDTH 720 and DESITY 2
					// the image is 660 px wide, so rate 1.5 gives 990 px and the default gives 363
					// px. lp only carries the size: each photo gets a copy of its own.
					if(bean.getRate() != 0){
						lp.width = (int) (Variable.WIDTH - 30*Variable.DESITY);
						lp.height = (int)((Variable.WIDTH - 30*Variable.DESITY) * bean.getRate());
					}else{
						lp.width = (int) (Variable.WIDTH - 30*Variable.DESITY);
						lp.height = (int)((Variable.WIDTH - 30*Variable.DESITY) * 0.55);
					}
					holder.mImageView.setLayoutParams(new RelativeLayout.LayoutParams(lp));
					holder.mImageView.setTag(bean.getImgUrl());
				}else if(type == TYPE_OTHER){
					convertView = mInflater.inflate(R.layout.home_dialog_item, null);
					holder.mUserImageView = (RoundAngleImageView)convertView.findViewById(R.id.user_img);
					holder.mUserName = (TextView)convertView.findViewById(R.id.user_name);
					holder.mPayType = (TextView)convertView.findViewById(R.id.pay_type);
					holder.mBrief = (TextView)convertView.findViewById(R.id.brief);
					holder.mSexImg = (ImageView)convertView.findViewById(R.id.gender_img);
					holder.num1 = (TextView)convertView.findViewById(R.id.num1);
					holder.num2 = (TextView)convertView.findViewById(R.id.num2);
					holder.num3 = (TextView)convertView.findViewById(R.id.num3);
					holder.num4 = (TextView)convertView.findViewById(R.id.num4);
					holder.num5 = (TextView)convertView.findViewById(R.id.num5);
					holder.appoint_time = (TextView)convertView.findViewById(R.id.can_appoint_time);
					holder.mServiceDate = (TextView)convertView.findViewById(R.id.service_date);
				}
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
				if(type == TYPE_PHOTO){
					PhotoBean bean = list.get(position);
					if(bean.getRate() != 0){
						lp.width = (int) (Variable.WIDTH - 30*Variable.DESITY);
						lp.height = (int)((Variable.WIDTH - 30*Variable.DESITY) * bean.getRate());
					}else{
						lp.width = (int) (Variable.WIDTH - 30*Variable.DESITY);
						lp.height = (int)((Variable.WIDTH - 30*Variable.DESITY) * 0.55);
					}
					holder.mImageView.setLayoutParams(new RelativeLayout.LayoutParams(lp));
					holder.mImageView.setTag(bean.getImgUrl());
				}
			}
			// Inside this branch, bean is the activity field, not the per-photo local, so the row
			// always shows the profile being viewed.
			if(type == TYPE_OTHER){
				holder.mUserName.setText(bean.getUser_name().trim());
				holder.mBrief.setText(bean.getBrief().trim());
				// Adds the unit character after the pay-type value.
				holder.mPayType.setText(bean.getPay_type()+"分");
				holder.appoint_time.setText(bean.getService_stime()+"-"+bean.getService_etime());
				if(bean.getSex().equals("m"))
					holder.mSexImg.setImageResource(R.drawable.boy_icon);
				else
					holder.mSexImg.setImageResource(R.drawable.girl_icon);
				holder.num1.setText(" "+bean.getFlowers_num());
				holder.num2.setText(" "+bean.getRefuse_pay_num());
				holder.num3.setText(" "+bean.getRefuse_appoint_num());
				holder.num4.setText(" "+bean.getEggs_num());
				holder.num5.setText(" "+bean.getFail_appoint_num());
				// Checks service_date for each digit 1 to 7 and appends the matching weekday,
				// Monday to Sunday, in fixed order. Input order and repeated digits make no
				// difference. Example: "71" gives "一    日" after trim removes trailing spaces.
				StringBuilder builder = new StringBuilder();
				if(bean.getService_date().contains("1")){
					builder.append("一    ");
				}
				if(bean.getService_date().contains("2")){
					builder.append("二    ");
				}
				if(bean.getService_date().contains("3")){
					builder.append("三    ");
				}
				if(bean.getService_date().contains("4")){
					builder.append("四    ");
				}
				if(bean.getService_date().contains("5")){
					builder.append("五    ");
				}
				if(bean.getService_date().contains("6")){
					builder.append("六    ");
				}
				if(bean.getService_date().contains("7")){
					builder.append("日");
				}
				holder.mServiceDate.setText(builder.toString().trim());
				// The avatar uses options2, so a missing or failed image shows the default
				// picture.
				loader.displayImage(Util.getBigImageUrlByScreen(bean.getIndex_pic()), holder.mUserImageView, options2, animateFirstListener);
			}else if(type == TYPE_PHOTO){
				loader.displayImage(Util.getBigImageUrlByScreen((String)holder.mImageView.getTag()), holder.mImageView, options, animateFirstListener);
			}
			return convertView;
		}
		/**
		 * Only the fields for the row's type are set; the others stay null.
		 */
		class ViewHolder{
			ImageView mImageView;
			RoundAngleImageView mUserImageView;
			TextView mUserName;
			TextView mPayType;
			TextView mBrief;
			ImageView mSexImg;
			TextView num1;
			TextView num2;
			TextView num3;
			TextView num4;
			TextView num5;
			TextView appoint_time;
			TextView mServiceDate;
		}
	}

	private class AnimateFirstDisplayListener extends SimpleImageLoadingListener {
		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			// Fades over 150 ms only when a bitmap arrived; failed or empty loads keep their
			// placeholder without animation.
			if (loadedImage != null) {
				FadeInBitmapDisplayer.animate((ImageView) view, 150);
				displayedImages.add(imageUri);
			}
		}
	}
}
