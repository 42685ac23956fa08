/*
 * Runs the screen where a user sets up or edits their wake-up service profile: price, accepted
 * shell payment count, service weekdays, service hours and a sortable photo grid. User data loads
 * from the local store shortly after creation and fills the views. Each picker result is saved
 * locally at once, and also synced to the server only when the user already has is_wake "1".
 * Otherwise the commit button sends everything together. A new photo goes from gallery or camera
 * through compression, a JPEG written to the cache directory and a background multipart upload,
 * and then the grid is rebuilt. Photo order is kept as a comma-separated id string in shared
 * preferences under "get_image_sort_url".
 */
package com.zenbefen.android.main.setting;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import ca.laplanete.mobile.pageddragdropgrid.PagedDragDropGrid;

import com.zenbefen.android.main.adapter.MyPagedDragDropGridAdapter;
import com.zenbefen.android.main.base.BaseActivity;
import com.zenbefen.android.main.bean.PhotoBean;
import com.zenbefen.android.main.bean.UserBean;
import com.zenbefen.android.main.component.MyProgressDialog;
import com.zenbefen.android.main.component.SelectActivity;
import com.zenbefen.android.main.component.SelectActivity2;
import com.zenbefen.android.main.constants.Variable;
import com.zenbefen.android.main.interfaces.CalendarTime2;
import net.tsz.afinal.http.CEntity;
import net.tsz.afinal.http.CustomMultiPartEntity;
import com.zenbefen.android.main.util.JsonUtil;
import com.zenbefen.android.main.util.UserInfoProcessor;
import com.zenbefen.android.main.util.Util;
import com.zenbefen.android.wakeup.R;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.http.AsyncHttpResponseHandler;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;

/**
 * 
 * @Description:(设置醒客页面)
 * @ClassName:WakeUpSettingActivity.java
 */
public class WakeUpSettingActivity extends BaseActivity implements CalendarTime2.CalendarTimeCallBack {

	private LayoutInflater mInflater;
	private View mContentView;
	private Button mCommitButton;
	private LinearLayout mImageViewContainer;

	private LinearLayout.LayoutParams lp;
	private MyPagedDragDropGridAdapter adapter;

	private LinearLayout mServicePriceLayout, mAcceptBeikeLayout, mServiceDateLayout, mServiceTimeLayout;
	private TextView mServicePrice, mAcceptBeike, mServiceDate, mServiceTime;
	private TextView mSortTip;
	private UserBean userBean;
	/**
	 * Created on the main thread, so the delayed profile load and the Runnable posted from the
	 * upload thread both run on the UI thread.
	 */
	private Handler handler = new Handler();
	private CalendarTime2 mCalendarTime2;
	private Dialog mTimeDialog;

	/**
	 * Request codes for startActivity…ForResult. Each one selects a branch in onActivityResult, so
	 * they must stay distinct.
	 */
	private static final int IMAGE_CAPTURE_CODE = 111;
	private static final int IMAGE_CODE = 222;
	private static final int DEL_IMAGE_CODE = 333;
	private static final int PAY_TYPE_CODE = 444;
	private static final int ALLOW_BEIKE_CODE = 555;
	private static final int SERVICE_DATE_CODE = 666;
	private static final int ADD_IMAGE_CODE = 777;
	/**
	 * Start and end of the service period as "HH:mm" strings, taken from the stored profile or
	 * from the time picker callback.
	 */
	private String etime;
	private String stime;
	private MyProgressDialog mProgressDialog, myProgressDialog;
	/**
	 * Path the camera is told to write to. onActivityResult and startHandleBitmap read it after
	 * the camera activity returns.
	 */
	private static String imgPath;
	private String filepath;
	/**
	 * Last upload percentage reported to the dialog. It is reset to 0 when an upload completes or
	 * fails.
	 */
	private static int progress = 0;
	/**
	 * Byte length of the multipart body. It is set on the upload thread before the request
	 * executes, so progress callbacks can divide by it.
	 */
	private long totalSize;
	/**
	 * Message codes handled by mHandler for upload progress, success and failure.
	 */
	private static final int PROGRESS = 1011;
	private static final int COMPLETE = 2022;
	private static final int ERROR = 3033;
	/**
	 * Number of photos in the grid as last built. The delete-result branch compares against it to
	 * skip a rebuild when the count is unchanged.
	 */
	private int photo_num;
	/**
	 * Compressed JPEG being uploaded. It is deleted after either a COMPLETE or an ERROR message.
	 */
	private File mCurPicFile;
	private String fileDir;
	private SimpleDateFormat dateFormat;
	private Bitmap bitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mInflater = getLayoutInflater();
		mContentView = mInflater.inflate(R.layout.setting_wakeup_layout, null);
		setContentView(mContentView);
		initOptions(R.drawable.default_pic, 150);
		initHeaderViews();
		initView();
		setListener();

		// Loads the profile 300 ms after creation. Until this runs userBean is null, and the click
		// handlers and onResume depend on it being set. Failures are swallowed, which leaves the
		// views empty.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {

				try {
					userBean = Util.getUserInfo(fdb);
					setUserInfoToView();
				} catch (Exception e) {
				}
			}
		}, 300);
	}

	private void initView() {
		mCommitButton = (Button) findViewById(R.id.become_wakeup);
		mImageViewContainer = (LinearLayout) findViewById(R.id.imageContainer);
		mServicePriceLayout = (LinearLayout) findViewById(R.id.service_price_layout);
		mAcceptBeikeLayout = (LinearLayout) findViewById(R.id.accept_beike_layout);
		mServiceTimeLayout = (LinearLayout) findViewById(R.id.service_time_layout);
		mServiceDateLayout = (LinearLayout) findViewById(R.id.service_date_layout);

		mServicePrice = (TextView) findViewById(R.id.service_price);
		mAcceptBeike = (TextView) findViewById(R.id.accept_beike_num);
		mServiceDate = (TextView) findViewById(R.id.service_date);
		mServiceTime = (TextView) findViewById(R.id.service_time);
		mSortTip = (TextView) findViewById(R.id.sort_tip);
		myProgressDialog = new MyProgressDialog(mContext, R.style.dialog);
		// Sets fileDir and dateFormat. MySavePic later uses both to name the compressed file, e.g.
		// "<cacheDir>/20240101120000.jpg".
		initFile();
		dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
	}

	private void setListener() {

		mServicePriceLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, SelectActivity.class);
				List<String> list = new ArrayList<String>();
				list.add("200 分");
				list.add("500 分");
				list.add("1000 分");
				intent.putExtra("data", (ArrayList<String>) list);
				intent.putExtra("title", "选择服务价格");

				// Maps the stored price to the row the selector pre-selects: 200 gives 0, 500
				// gives 1, 1000 gives 2. Zero, empty or non-numeric input gives -1, meaning no row
				// is selected. Other numbers put no extra in at all.
				if (!TextUtils.isEmpty(userBean.getPay_type())) {
					try {
						int position = Integer.parseInt(userBean.getPay_type());
						switch (position) {
						case 200:
							intent.putExtra("source_index", 0);
							break;

						case 500:
							intent.putExtra("source_index", 1);
							break;

						case 1000:
							intent.putExtra("source_index", 2);
							break;

						case 0:
							intent.putExtra("source_index", -1);
							break;

						default:
							break;
						}
					} catch (Exception e) {
						intent.putExtra("source_index", -1);
					}
				} else {
					intent.putExtra("source_index", -1);
				}

				startActivityNoAnimForResult(intent, PAY_TYPE_CODE);
			}
		});

		mAcceptBeikeLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, SelectActivity.class);
				List<String> list = new ArrayList<String>();
				list.add("3 次");
				list.add("10 次");
				list.add("50 次");
				list.add("不限");
				intent.putExtra("data", (ArrayList<String>) list);
				intent.putExtra("title", "接受贝壳\"支付\"次数");
				// Same mapping for the accepted count: 3, 10 and 50 give rows 0 to 2. The literal
				// string "null" and empty values give -1.
				if (!TextUtils.isEmpty(userBean.getAllow_beike_num()) && !"null".equals(userBean.getAllow_beike_num())) {
					try {
						int position = Integer.parseInt(userBean.getAllow_beike_num());
						switch (position) {
						case 3:
							intent.putExtra("source_index", 0);
							break;

						case 10:
							intent.putExtra("source_index", 1);
							break;

						case 50:
							intent.putExtra("source_index", 2);
							break;

						case 0:
							intent.putExtra("source_index", -1);
							break;

						default:
							break;
						}
					} catch (Exception e) {
						// non-numeric value means "unlimited"
						intent.putExtra("source_index", 3);
					}
				} else {
					intent.putExtra("source_index", -1);
				}

				startActivityNoAnimForResult(intent, ALLOW_BEIKE_CODE);
			}
		});

		mServiceDateLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(mContext, SelectActivity2.class);
				List<String> list = new ArrayList<String>();
				list.add("周一");
				list.add("周二");
				list.add("周三");
				list.add("周四");
				list.add("周五");
				list.add("周六");
				list.add("周日");
				intent.putExtra("data", (ArrayList<String>) list);
				// Passes the current weekday string so the multi-select screen can pre-check days.
				// The result comes back under the same key.
				intent.putExtra("check_data", userBean.getService_date());
				intent.putExtra("title", "选择服务日期");
				startActivityNoAnimForResult(intent, SERVICE_DATE_CODE);
			}
		});

		mServiceTimeLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The picker dialog is built once and then reused. Later opens show the range from
				// the first build, not any time chosen since.
				if (mTimeDialog == null) {
					Date date1;
					Date date2;
					if (!TextUtils.isEmpty(userBean.getService_stime())) {
						date1 =
								new Date(Util.getTimeLong(userBean.getService_stime(),
										new SimpleDateFormat("HH:mm")));
						date2 =
								new Date(Util.getTimeLong(userBean.getService_etime(),
										new SimpleDateFormat("HH:mm")));
					} else {
						// With no saved period, the picker starts at the whole day, 00:00 to
						// 23:59.
						date1 = new Date(Util.getTimeLong("00:00", new SimpleDateFormat("HH:mm")));
						date2 = new Date(Util.getTimeLong("23:59", new SimpleDateFormat("HH:mm")));
					}

					mCalendarTime2 = new CalendarTime2(mContext, date1, date2);
					mCalendarTime2.setCalendarTime(WakeUpSettingActivity.this);
					mTimeDialog = mCalendarTime2.showDateTimePicker();
				}
				mTimeDialog.show();
			}
		});

		mCommitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A first page holding exactly one item counts as no photos uploaded. The checks
				// then run in order price, count, start time, weekdays, and the first empty field
				// stops the commit with a toast.
				if (adapter.itemCountInPage(0) == 1) {
					showToast("请至少上传一张图片");
				} else {
					if (TextUtils.isEmpty(userBean.getPay_type())) {
						showToast("请设置服务价格");
					} else if (TextUtils.isEmpty(userBean.getAllow_beike_num())) {
						showToast("请设置接受\"贝壳\"次数");
					} else if (TextUtils.isEmpty(userBean.getService_stime())) {
						showToast("请设置服务时段");
					} else if (TextUtils.isEmpty(userBean.getService_date())) {
						showToast("请设置服务日期");
					} else {
						becomeWakeUpMan(userBean.getPay_type(), userBean.getAllow_beike_num(),
								userBean.getService_date(), userBean.getService_stime(), userBean.getService_etime());
					}
				}

			}

		});
	}

	private void setUserInfoToView() {
		// An existing wake-up user gets the settings title and no commit button, because each
		// change is synced as soon as it is picked.
		if (userBean != null && userBean.getIs_wake().equals("1")) {
			mTitleTextView.setText("醒客设置");
			mCommitButton.setVisibility(View.GONE);
		} else {
			mTitleTextView.setText("成为醒客");
			mCommitButton.setVisibility(View.VISIBLE);
		}

		// Builds the grid from the stored photo JSON. The grid is still reordered by the saved id
		// order in addImageViewToContainer.
		addImageViewToContainer(JsonUtil.getImageList(userBean.getPhoto_data()));

		if (!TextUtils.isEmpty(userBean.getPay_type()) && !"null".equals(userBean.getPay_type())) {
			mServicePrice.setText(userBean.getPay_type() + "分");
		} else {
			mServicePrice.setText("");
		}

		if (!TextUtils.isEmpty(userBean.getAllow_beike_num()) && !"null".equals(userBean.getAllow_beike_num())) {

			mAcceptBeike.setText(userBean.getAllow_beike_num() + "次");
		} else {
			mAcceptBeike.setText("");

		}

		setServiceDate();

		// Only the start time decides whether the period is shown. With "08:00" and "09:30" the
		// text becomes "08:00~09:30".
		stime = userBean.getService_stime();
		etime = userBean.getService_etime();
		if (!TextUtils.isEmpty(stime)) {
			mServiceTime.setText(stime + "~" + etime);
		} else {
			mServiceTime.setText("");
		}
	}

	/**
	 * Turns the digits found anywhere in service_date into weekday labels in fixed
	 * Monday-to-Sunday order, whatever the input order. For example "5,1,3" shows Monday,
	 * Wednesday, Friday, separated by four spaces with the trailing spaces trimmed.
	 */
	private void setServiceDate() {
		StringBuilder builder = new StringBuilder();
		if (userBean.getService_date().contains("1")) {
			builder.append("周一" + "    ");
		}

		if (userBean.getService_date().contains("2")) {
			builder.append("周二" + "    ");
		}

		if (userBean.getService_date().contains("3")) {
			builder.append("周三" + "    ");
		}

		if (userBean.getService_date().contains("4")) {
			builder.append("周四" + "    ");
		}

		if (userBean.getService_date().contains("5")) {
			builder.append("周五" + "    ");
		}

		if (userBean.getService_date().contains("6")) {
			builder.append("周六" + "    ");
		}

		if (userBean.getService_date().contains("7")) {
			builder.append("周日" + "    ");
		}
		mServiceDate.setText(builder.toString().trim());
	}

	@Override
	public void getDataTime(String time) {
		// Expects "start-end". For example "08:00-09:30" gives stime "08:00" and etime "09:30". A
		// string without "-" would make index 1 throw.
		String[] service_time_array = time.split("-");
		stime = service_time_array[0];
		etime = service_time_array[1];
		mServiceTime.setText(stime + "~" + etime);
		userBean.setService_stime(stime);
		userBean.setService_etime(etime);
		Util.saveUserInfo(fdb, userBean, false);
		// Only a user who is already a wake-up user is synced right away, sent as "08:00,09:30".
		// Other users send the period with the commit.
		if ("1".equals(userBean.getIs_wake())) {
			UserInfoProcessor.startSyncServiceTime(stime + "," + etime);
		}

	}

	private void fromPhone() {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityNoAnimForResult(intent, IMAGE_CODE);
	}

	private void fromCamera() {
		try {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// The file name is a second-resolution timestamp in the external storage root, so two
			// captures in the same second share one path.
			imgPath =
					Environment.getExternalStorageDirectory() + "/"
							+ new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".jpg";
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(imgPath)));
			startActivityForResult(intent, IMAGE_CAPTURE_CODE);
		} catch (Exception e) {
			showToast("设备不支持照相功能");
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Cleared on every result, so startHandleBitmap only sees a path set by this call's
		// capture or gallery branch.
		filepath = null;
		ContentResolver cr = this.getContentResolver();

		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case IMAGE_CAPTURE_CODE:
				filepath = imgPath;
				startHandleBitmap();
				break;

			case IMAGE_CODE:
				Uri uri = data.getData();
				try {
					// Resolves the content URI to a file path through the MediaStore DATA column.
					// A missing row or column throws, which lands in the fallback.
					String[] projection = { MediaStore.Images.Media.DATA };
					Cursor cursor = cr.query(uri, projection, null, null, null);
					cursor.moveToFirst();
					filepath = cursor.getString(cursor.getColumnIndex(projection[0]));
					cursor.close();
				} catch (Exception e) {
					// fall back to the raw uri path when the media store lookup fails
					filepath = uri.getPath();
				}
				startHandleBitmap();
				break;

			case DEL_IMAGE_CODE:
				List<PhotoBean> list = data.getParcelableArrayListExtra("data");
				// Rebuilds only when the returned list size differs from what the grid last
				// showed.
				if (photo_num != list.size()) {
					addImageViewToContainer(list);
				}
				break;

			case PAY_TYPE_CODE:
				// A result without "position" defaults to 0, so it stores 200. An index outside 0
				// to 2 keeps the old value but still saves and refreshes the label.
				int index = data.getIntExtra("position", 0);

				switch (index) {
				case 0:
					// 200分
					userBean.setPay_type("200");
					break;

				case 1:
					// 500分
					userBean.setPay_type("500");
					break;

				case 2:
					// 1000分
					userBean.setPay_type("1000");
					break;

				default:
					break;
				}

				// Saved locally every time. It is pushed to the server only for an existing
				// wake-up user.
				Util.saveUserInfo(fdb, userBean, false);
				mServicePrice.setText(userBean.getPay_type() + "分");
				if ("1".equals(userBean.getIs_wake())) {
					UserInfoProcessor.startSyncPayType(userBean.getPay_type());
				}
				break;

			case ALLOW_BEIKE_CODE:
				int beikeIndex = data.getIntExtra("position", 0);

				switch (beikeIndex) {
				case 0:
					// 3次
					userBean.setAllow_beike_num("3");
					break;

				case 1:
					// 10次
					userBean.setAllow_beike_num("10");
					break;

				case 2:
					// 50次
					userBean.setAllow_beike_num("50");
					break;

				// The unlimited option is stored as the non-numeric label itself. The pickers and
				// becomeWakeUpMan detect it because Integer.parseInt fails on it.
				case 3:
					// 不限
					userBean.setAllow_beike_num("不限");
					break;

				default:
					break;
				}

				Util.saveUserInfo(fdb, userBean, false);
				mAcceptBeike.setText(userBean.getAllow_beike_num() + "次");
				if ("1".equals(userBean.getIs_wake())) {
					UserInfoProcessor.startSyncAllowBeike(userBean.getAllow_beike_num());
				}
				break;

			// Stores the weekday string exactly as the multi-select screen returned it and
			// refreshes the label from it.
			case SERVICE_DATE_CODE:
				String check_data = data.getStringExtra("check_data");
				userBean.setService_date(check_data);
				setServiceDate();
				Util.saveUserInfo(fdb, userBean, false);
				if ("1".equals(userBean.getIs_wake())) {
					UserInfoProcessor.startSyncServiceDate(check_data);
				}
				break;

			case ADD_IMAGE_CODE:
				// Row 0 of the source selector opens the gallery and row 1 opens the camera. Any
				// other index does nothing.
				int sourceIndex = data.getIntExtra("position", 0);

				switch (sourceIndex) {
				case 0:
					fromPhone();
					break;

				case 1:
					fromCamera();
					break;

				default:
					break;
				}
				break;

			default:
				break;
			}

		}

	}

	/**
	 * The progress dialog is shown before the downscale in Util.getSmallBitmap, which runs on the
	 * UI thread. The camera's file at imgPath is deleted once the bitmap is in memory. The
	 * compressed copy is then written by MySavePic.
	 */
	private void startHandleBitmap() {
		if (filepath != null) {
			myProgressDialog.setMessage("压缩图片中...");
			myProgressDialog.show();
			bitmap = Util.getSmallBitmap(filepath);
			// imgPath is static and is not cleared here, so after one camera use this also deletes
			// that path on later gallery picks if the file still exists.
			if (!TextUtils.isEmpty(imgPath)) {
				File file = new File(imgPath);
				if (file.exists()) {
					file.delete();
				}
			}
			new MySavePic().execute(bitmap);
		} else {
			showToast("选取图片失败");
		}
	}

	/**
	 * fileDir is assigned only when external storage is mounted. Otherwise it stays null, and the
	 * exception from building the File is swallowed.
	 */
	private void initFile() {
		try {
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				this.fileDir = StorageUtils.getCacheDirectory(WakeUpSettingActivity.this).getPath();
			}
			File file = new File(this.fileDir);
			if (!file.exists()) {
				file.mkdirs();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Called on the upload thread with the raw server body. It frees the compressed bitmap first,
	 * then treats any body containing "ErrorText" as an error.
	 */
	private void saveUserInfo(String data) {
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
			bitmap = null;
		}
		if (data.contains("ErrorText")) {
			showToast(JsonUtil.getErrorText(data));
		} else {
			try {
				userBean = Util.getUserInfo(fdb);
				// On success the body is a JSON array, and its first element is the new photo JSON
				// saved to the local profile.
				JSONArray array = new JSONArray(data);
				userBean.setPhoto_data(array.getString(0));
				Util.saveUserInfo(fdb, userBean, true);
				// View and preference work is posted to the main-thread handler, because this
				// method runs on CThread.
				handler.post(new Runnable() {

					@Override
					public void run() {

						List<PhotoBean> list = JsonUtil.getImageList(userBean.getPhoto_data());
						String data = mSharedPreferenceService.get("get_image_sort_url", "");
						// With no saved order yet, it is built from every photo id with the
						// trailing comma removed, e.g. ids 12, 15 give "12,15".
						if (TextUtils.isEmpty(data)) {
							StringBuilder builder = new StringBuilder();
							if (list != null && list.size() > 0) {
								for (PhotoBean bean : list) {
									if (!TextUtils.isEmpty(bean.getId())) {
										builder.append(bean.getId() + ",");
									}
								}

								mSharedPreferenceService.put("get_image_sort_url", builder.substring(0,
										builder.length() - 1));
							} else {
								mSharedPreferenceService.put("get_image_sort_url", "");
							}

						} else {
							// With an existing order, only the id of the last photo in the server
							// list is appended. For example "12,15" plus new id 20 becomes
							// "12,15,20".
							data += "," + list.get(list.size() - 1).getId();
							mSharedPreferenceService.put("get_image_sort_url", data);
						}
						addImageViewToContainer(JsonUtil.getImageList(userBean.getPhoto_data()));

					}
				});
			} catch (Exception e) {
			}

		}

	}

	/**
	 * Order string that the grid was last built from. It starts null, so the first call always
	 * builds the grid.
	 */
	private String sort_data = null;

	/**
	 * Rebuilds the photo grid only when the saved order string has changed since the last build.
	 * This makes repeated calls from onResume and the result branches cheap when nothing moved.
	 */
	private void addImageViewToContainer(List<PhotoBean> imgUrlList) {

		if (imgUrlList == null || imgUrlList.size() == 0) {
			imgUrlList = new ArrayList<PhotoBean>();
		}

		String data = mSharedPreferenceService.get("get_image_sort_url", "");

		// String.equals returns false for a null sort_data, so the first call always builds.
		if (!data.equals(sort_data)) {

			if (!TextUtils.isEmpty(data)) {
				List<PhotoBean> sortedList = new ArrayList<PhotoBean>();
				Map<String, PhotoBean> map = new HashMap<String, PhotoBean>();
				for (PhotoBean bean : imgUrlList) {
					map.put(bean.getId(), bean);
				}

				// Photos are laid out in the saved id order, e.g. "15,12" shows photo 15 first. An
				// empty order string clears the list, so no photos are shown.
				String[] ids = data.split(",");
				for (int i = 0; i < ids.length; i++) {
					sortedList.add(map.get(ids[i]));
				}

				imgUrlList.clear();
				imgUrlList.addAll(sortedList);
			} else {
				imgUrlList.clear();
			}

			mSortTip.setText(getResources().getString(R.string.drag_photo_tip, imgUrlList.size()));
			mImageViewContainer.removeAllViews();

			// Height is rows times a quarter of the screen width, plus 10. Under 8 photos it
			// counts one cell more than the photos: 3 photos fill 4 cells, which is 1 row; 4
			// photos need 5 cells, which is 2 rows. From 8 photos it uses size/4 rows, e.g. 8
			// gives 2.
			if (imgUrlList.size() < 8) {
				if ((imgUrlList.size() + 1) % 4 == 0) {
					lp =
							new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
									((imgUrlList.size() + 1) / 4) * (Variable.WIDTH / 4) + 10);
				} else {
					lp =
							new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
									((imgUrlList.size() + 1) / 4 + 1) * (Variable.WIDTH / 4) + 10);
				}
			} else {
				lp =
						new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, imgUrlList.size() / 4
								* (Variable.WIDTH / 4) + 10);
			}

			mImageViewContainer.setLayoutParams(lp);
			PagedDragDropGrid dropGrid = new PagedDragDropGrid(mContext);
			adapter = new MyPagedDragDropGridAdapter(mContext, dropGrid, imgUrlList, loader, options);
			dropGrid.setAdapter(adapter);

			mImageViewContainer.addView(dropGrid);
			// Records the count and order that were applied, for the change checks on later calls.
			photo_num = imgUrlList.size();
			sort_data = data;
		}

	}

	public void showModifyUserInfoDialog() {

		Intent intent = new Intent(mContext, SelectActivity.class);
		List<String> list = new ArrayList<String>();
		list.add("从手机图库中选取");
		list.add("现在拍照");
		intent.putExtra("data", (ArrayList<String>) list);
		intent.putExtra("no_source_index", true);
		intent.putExtra("title", "选择照片来源");
		startActivityNoAnimForResult(intent, ADD_IMAGE_CODE);
	}

	/**
	 * Writes the compressed bitmap off the UI thread as a JPEG at quality 100. On success it
	 * starts the upload thread and swaps the compression dialog for the upload dialog.
	 */
	class MySavePic extends AsyncTask<Bitmap, String, String> {

		@Override
		protected String doInBackground(Bitmap... params) {
			String result;
			Bitmap bitmap = params[0];
			// Overwrites the shared filepath field from the background thread. onPostExecute then
			// reads it to know which file to upload.
			filepath = fileDir + "/" + dateFormat.format(new Date()) + ".jpg";
			mCurPicFile = new File(filepath);
			try {
				FileOutputStream fout = new FileOutputStream(mCurPicFile.getPath());
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fout);
				fout.flush();
				fout.close();
				result = "处理成功";
			} catch (Exception e) {
				e.printStackTrace();
				result = "处理失败";
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			myProgressDialog.cancel();
			// Success is signalled by comparing against the exact result string set in
			// doInBackground, so both literals must stay in sync.
			if (result.equals("处理成功")) {
				CThread thread = new CThread(filepath);
				thread.start();
				if (mProgressDialog == null) {
					mProgressDialog = new MyProgressDialog(WakeUpSettingActivity.this, R.style.dialog);
				}
				mProgressDialog.setMessage("上传中,请稍后...");
				mProgressDialog.show();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilds the grid on return from other screens. This is skipped before the delayed load
		// has set userBean.
		if (userBean != null) {
			addImageViewToContainer(JsonUtil.getImageList(userBean.getPhoto_data()));
		}
	}

	/**
	 * Handles upload messages on the main thread. Completion and error both close the dialog,
	 * reset progress and delete the temporary JPEG.
	 */
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case PROGRESS:
				progress = msg.arg1;
				mProgressDialog.setProgress(progress);
				break;

			case COMPLETE:
				mProgressDialog.cancel();
				showToast("上传成功");
				progress = 0;
				if (mCurPicFile != null) {
					mCurPicFile.delete();
				}
				break;

			case ERROR:
				mProgressDialog.cancel();
				showToast("上传失败,请稍候重试");
				progress = 0;
				if (mCurPicFile != null) {
					mCurPicFile.delete();
				}
				break;
			}
			super.handleMessage(msg);
		}

	};

	/**
	 * Posts the compressed file as a multipart "filedata" part to the settings endpoint with the
	 * user's token. It reports progress through mHandler and passes the response body to
	 * saveUserInfo.
	 */
	class CThread extends Thread {

		public HttpClient httpClient;
		private String path;

		public CThread(String path) {
			this.path = path;
		}

		@Override
		public void run() {
			try {
				httpClient = new DefaultHttpClient();
				HttpContext httpContext = new BasicHttpContext();
				HttpPost httpPost =
						new HttpPost(Util.getUrl("wake_setting_items.php?access_token="
								+ Variable.SETTING_USER_TOKEN, null));

				CustomMultiPartEntity cEntity =
						new CustomMultiPartEntity(new CEntity.ProgressListener() {

							@Override
							public void transferred(long num) {
								Message msg = new Message();
								msg.what = PROGRESS;
								// Percent of bytes sent, e.g. 512 of 2048 gives 25.
								msg.arg1 = (int) ((num / (float) totalSize) * 100);
								mHandler.sendMessage(msg);
							}
						});

				cEntity.addPart("filedata", new FileBody(new File(path)));

				// Must be set before execute, because transferred callbacks fire during the send
				// and divide by it.
				totalSize = cEntity.getContentLength();
				httpPost.setEntity(cEntity);
				HttpResponse response = httpClient.execute(httpPost, httpContext);
				String serverResponse = EntityUtils.toString(response.getEntity());
				httpClient.getConnectionManager().shutdown();
				System.out.println("serverResponse-->" + serverResponse);
				// Reached only when execute and the body read succeed. An exception before this
				// point sends ERROR instead of COMPLETE.
				saveUserInfo(serverResponse);

				CEntity.CompleteListener completeListener =
						new CEntity.CompleteListener() {

							@Override
							public void complete() {
								Message msg = new Message();
								msg.what = COMPLETE;
								mHandler.sendMessage(msg);
							}
						};
				// Called directly rather than by the entity, so COMPLETE is sent after
				// saveUserInfo has posted its grid refresh.
				completeListener.complete();
			} catch (Exception e) {
				Message msg = new Message();
				msg.what = ERROR;
				mHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * After the base back handling, it sends the saved photo order to the server from a new
	 * thread, but only when an order exists.
	 */
	@Override
	public void goBack() {
		super.goBack();
		new Thread()
		{
			public void run() {

				String data = mSharedPreferenceService.get("get_image_sort_url", "");
				if (!TextUtils.isEmpty(data)) {
					UserInfoProcessor.startUserPhotos(data);
				}
			}
		}.start();

	}

	/**
	 * Converts the display values into the server's codes and posts them. A success marks the user
	 * as a wake-up user locally and leaves the screen.
	 */
	private void becomeWakeUpMan(String pay_type, String allow_beike_num, String service_date, String service_stime,
			String service_etime) {
		myProgressDialog.setMessage("正在提交...");
		myProgressDialog.show();

		Map<String, String> map = new HashMap<String, String>();

		try {
			// Prices 200, 500 and 1000 map to codes "1", "2" and "3". Another number adds no
			// pay_type key, and a non-numeric value sends it empty.
			int position = Integer.parseInt(pay_type);
			switch (position) {
			case 200:
				map.put("pay_type", "1");
				break;

			case 500:
				map.put("pay_type", "2");
				break;

			case 1000:
				map.put("pay_type", "3");
				break;

			default:
				break;
			}
		} catch (Exception e) {
			//防止报错
			map.put("pay_type", "");
		}
		// Counts 3, 10 and 50 map to codes "1", "2" and "3". The unlimited label fails to parse
		// and becomes "-1".
		if (!TextUtils.isEmpty(allow_beike_num)) {
			try {
				int position = Integer.parseInt(allow_beike_num);

				switch (position) {
				case 3:
					map.put("allow_beike_num", "1");
					break;

				case 10:
					map.put("allow_beike_num", "2");
					break;

				case 50:
					map.put("allow_beike_num", "3");
					break;

				default:
					break;
				}
			} catch (Exception e) {
				//防止报错
				map.put("allow_beike_num", "-1");
			}
		} else {
			map.put("allow_beike_num", "");
		}
		map.put("service_date", service_date);
		map.put("service_stime", service_stime);
		map.put("service_etime", service_etime);

		String url =
				Util.getUrl("wake_setting_items.php?access_token=" + Variable.SETTING_USER_TOKEN, map);

		http.post(url, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				myProgressDialog.dismiss();
				// Success is decided only by the absence of "ErrorCode" in the body. On success,
				// is_wake is set to "1" and saved before leaving, so the next visit shows the
				// settings title.
				if (!content.contains("ErrorCode")) {
					showToast("您已成为醒客");
					userBean.setIs_wake("1");
					Util.saveUserInfo(fdb, userBean, false);
					goBack();
				} else {
					showToast(JsonUtil.getErrorText(content));
				}

			}

			@Override
			public void onFailure(Throwable error) {
				myProgressDialog.dismiss();
				if (Util.isConnected()) {
					showToast(R.string.error_connection);
				} else {
					showToast(R.string.no_connection);
				}
			}
		});
	}

	@Override
	public void left2Right() {
	    
	}
}
