/*
 * Shows the signed-in user's profile, read from fdb into a UserBean, and lets the user edit the
 * nickname, sex and signature through child screens; each accepted edit updates the view and the
 * bean, is saved back to fdb and is synced through UserInfoProcessor. A new photo comes from the
 * gallery or the camera. Its path goes through startHandleBitmap, which shrinks the image, then
 * MySavePic writes it as a JPEG into the cache directory, then CThread uploads it as a multipart
 * POST. The worker thread reports progress, errors and the new picture to mHandler on the main
 * thread. The steps pass state to each other through the fields filepath, imgPath, mCurPicFile and
 * totalSize.
 */
package com.zenbefen.android.main.setting;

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
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenbefen.android.main.base.BaseActivity;
import com.zenbefen.android.main.bean.UserBean;
import com.zenbefen.android.main.component.MyProgressDialog;
import com.zenbefen.android.main.component.SelectActivity;
import com.zenbefen.android.main.constants.Variable;
import net.tsz.afinal.http.CEntity;
import net.tsz.afinal.http.CustomMultiPartEntity;
import com.zenbefen.android.main.util.JsonUtil;
import com.zenbefen.android.main.util.UserInfoProcessor;
import com.zenbefen.android.main.util.Util;
import com.zenbefen.android.main.views.RoundAngleImageView;
import com.zenbefen.android.wakeup.R;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class UserInfoActivity extends BaseActivity {
	private LinearLayout mModifyUserName;
	private LinearLayout mModifyUserSex;
	private RelativeLayout mModifyPhoto;
	private LinearLayout mModifySignature;
	private RelativeLayout mModifyPassword;

	private TextView mUserName;
	private TextView mUserSex;
	private RoundAngleImageView mUserImageView;
	private TextView mUserSignature;

	/**
	 * Created on first use by MySavePic, with second resolution, to name cache files.
	 */
	private SimpleDateFormat dateFormat;
	/**
	 * Cleared on every result and then set to the picked or captured image. MySavePic later
	 * replaces it with the cache file path that CThread uploads.
	 */
	private String filepath;
	/**
	 * Camera output path set by fromCamera and read back when IMAGE_CAPTURE_CODE returns, because
	 * that result carries no path of its own.
	 */
	private static String imgPath;
	/**
	 * The cache copy being uploaded, deleted by mHandler on COMPLETE or ERROR.
	 */
	private File mCurPicFile;
	private String fileDir;
	private UserBean bean;
	private MyProgressDialog mProgressDialog;
	private MyProgressDialog myProgressDialog;
	/**
	 * Written on the upload thread before the request runs, and used by the progress listener as
	 * the denominator.
	 */
	private long totalSize;
	private Bitmap bitmap;

	/**
	 * Request codes for startActivityForResult, each routed by its own case in onActivityResult.
	 */
	private static final int SEX_CODE = 0;
	private static final int NAME_CODE = 1;
	private static final int BRIEF_CODE = 2;
	private static final int ADD_IMAGE_CODE = 111;
	private static final int IMAGE_CAPTURE_CODE = 222;
	private static final int IMAGE_CODE = 333;

	/**
	 * Message codes handled by mHandler.
	 */
	private static final int PROGRESS = 1011;
	private static final int COMPLETE = 2022;
	private static final int ERROR = 3033;
	private static final int SUCCESS = 4044;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_info_layout);
		initOptions(R.drawable.moren_touxiang_2x, 150);
		initHeaderViews();
		initView();
		setListener();
	}

	private void initView() {
		initFile();
		mModifyPhoto = (RelativeLayout) findViewById(R.id.modify_photo);
		mModifyUserName = (LinearLayout) findViewById(R.id.modify_nick_name);
		mModifyUserSex = (LinearLayout) findViewById(R.id.modify_gender);
		mModifySignature = (LinearLayout) findViewById(R.id.modify_signature);
		mModifyPassword = (RelativeLayout) findViewById(R.id.modify_password);

		mUserImageView = (RoundAngleImageView) findViewById(R.id.user_img);
		mUserName = (TextView) findViewById(R.id.user_name);
		mUserSex = (TextView) findViewById(R.id.gender);
		mUserSignature = (TextView) findViewById(R.id.user_signature);

		mTitleTextView.setText("个人信息");

		// The bean must be loaded before setDataToView and before any click listener reads it.
		bean = Util.getUserInfo(fdb);
		setDataToView();
	}

	private void initFile() {
		try {
			// The cache directory is chosen only when external storage is mounted, and any
			// exception here is swallowed.
			if (Environment.getExternalStorageState()
					.equals(Environment.MEDIA_MOUNTED)) {
				fileDir = StorageUtils.getCacheDirectory(UserInfoActivity.this).getPath();
			}
			File file = new File(fileDir);
			if (!file.exists()) {
				file.mkdirs();
			}
		} catch (Exception e) {
		}
	}

	private void setListener() {
		mModifyPhoto.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, SelectActivity.class);
				List<String> list = new ArrayList<String>();
				list.add("从手机图库中选取");
				list.add("现在拍照");
				// The cast selects the Serializable putExtra overload, since List has no overload
				// of its own; the list order fixes the positions read back in ADD_IMAGE_CODE.
				intent.putExtra("data", (ArrayList<String>) list);
				intent.putExtra("no_source_index", true);
				intent.putExtra("title", "选择照片来源");
				startActivityNoAnimForResult(intent, ADD_IMAGE_CODE);
			}
		});

		mModifyUserName.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext,
						ModifyUserInfoActivity.class);
				intent.putExtra("data", bean.getUser_name());
				intent.putExtra("title", "修改昵称");
				startActivityForResult(intent, NAME_CODE);
			}
		});

		mModifyUserSex.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, SelectActivity.class);
				List<String> list = new ArrayList<String>();
				list.add("男");
				list.add("女");
				intent.putExtra("data", (ArrayList<String>) list);
				// Preselects the current choice by matching the list order: 女 is index 1, anything
				// else is index 0.
				if ("女".equals(mUserSex.getText().toString())) {
					intent.putExtra("source_index", 1);
				} else {
					intent.putExtra("source_index", 0);
				}
				intent.putExtra("title", "选择性别");
				startActivityNoAnimForResult(intent, SEX_CODE);
			}
		});

		mModifySignature.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext,
						ModifyUserInfoActivity.class);
				intent.putExtra("data", bean.getBrief());
				intent.putExtra("title", "修改签名");
				startActivityForResult(intent, BRIEF_CODE);
			}
		});

		mModifyPassword.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(mContext, ResetPasswordActivity2.class));
			}
		});
	}

	private void setDataToView() {
		mUserName.setText(bean.getUser_name());
		// Only "w" shows as female; any other value, null included, shows as male.
		if ("w".equals(bean.getSex())) {
			mUserSex.setText("女");
		} else {
			mUserSex.setText("男");
		}
		mUserSignature.setText(bean.getBrief());
		loader.displayImage(Util.getImageUrlByScreen(bean.getIndex_pic()),
				mUserImageView, options);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Only RESULT_OK is handled, so cancelled pickers change nothing. A fresh bean is read from
	 * fdb, edited and saved back once at the end for every accepted result.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cleared so that a result which sets no path makes startHandleBitmap show its failure
		// toast.
		filepath = null;
		String rdata = null;
		if (data != null) {
			rdata = data.getStringExtra("data");
		}

		if (RESULT_OK == resultCode) {
			// This local copy shadows the field, so each case updates both of them to keep the
			// screen and the stored record in step.
			UserBean bean = Util.getUserInfo(fdb);
			int index;
			switch (requestCode) {
			case NAME_CODE:
				bean.setUser_name(rdata);
				this.bean.setUser_name(rdata);
				mUserName.setText(rdata);
				UserInfoProcessor.startSyncUserName(rdata);
				break;
			case SEX_CODE:
				// Position 0 maps to "m" and any other position to "w", matching the list built in
				// the sex click listener.
				index = data.getIntExtra("position", 0);
				if (index == 0) {
					mUserSex.setText("男");
					bean.setSex("m");
				} else {
					mUserSex.setText("女");
					bean.setSex("w");
				}
				this.bean.setSex(bean.getSex());
				UserInfoProcessor.startSyncUserSex(bean.getSex());
				break;
			case BRIEF_CODE:
				bean.setBrief(rdata);
				this.bean.setBrief(rdata);
				mUserSignature.setText(rdata);
				UserInfoProcessor.startSyncUserBrief(rdata);
				break;

			case ADD_IMAGE_CODE:
				// Position 0 opens the gallery and 1 opens the camera, in the order the options
				// were added to the list.
				index = data.getIntExtra("position", 0);
				switch (index) {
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

			case IMAGE_CAPTURE_CODE:
				filepath = imgPath;
				startHandleBitmap();
				break;
			case IMAGE_CODE:
				Uri uri = data.getData();
				Cursor cursor = null;
				try {
					// Asks the media store for the file path behind the content Uri; if anything
					// throws, the Uri's own path is used instead.
					String[] projection = { MediaStore.Images.Media.DATA }; // media
																			// database
					cursor = getContentResolver().query(uri, projection,
							null, null, null);
					cursor.moveToFirst();

					filepath = cursor.getString(cursor
							.getColumnIndex(projection[0]));
					cursor.close();
				} catch (Exception e) {
					filepath = uri.getPath();
					if (cursor != null) {
						cursor.close();
					}
				}
				startHandleBitmap();
				break;
			}
			// Runs for every accepted result, including the photo cases that leave the bean
			// unchanged.
			Util.saveUserInfo(fdb, bean, false);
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
			Intent imageCaptureIntent = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);
			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"yyyyMMdd_HHmmss");
			// The file is named with a yyyyMMdd_HHmmss timestamp in the external storage root, and
			// the camera app writes to it through EXTRA_OUTPUT.
			imgPath = Environment.getExternalStorageDirectory() + "/"
					+ dateFormat.format(new Date()) + ".jpg";
			imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(new File(imgPath)));
			startActivityForResult(imageCaptureIntent, IMAGE_CAPTURE_CODE);
		} catch (Exception e) {
			// Any failure to start the camera falls back to this toast.
			showToast("设备不支持照相功能");
		}
	}

	private void startHandleBitmap() {
		if (filepath != null) {
			if (myProgressDialog == null) {
				myProgressDialog = new MyProgressDialog(mContext,
						R.style.dialog);
			}
			myProgressDialog.setMessage("压缩图片中...");
			myProgressDialog.show();
			// Decoding runs on the main thread while the dialog is shown.
			bitmap = Util.getSmallBitmap(filepath);

			// Removes the camera's full-size file once it has been decoded. imgPath keeps its
			// value, so later gallery picks repeat this check, but exists() is then false.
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
	 * Writes the shrunk bitmap to a timestamped JPEG in fileDir off the main thread, then starts
	 * the upload if the write worked.
	 */
	class MySavePic extends AsyncTask<Bitmap, String, String> {

		@Override
		protected String doInBackground(Bitmap... params) {
			Bitmap bitmap = params[0];
			String returnText = "";
			if (dateFormat == null) {
				dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
			}
			// Two saves within the same second would get the same name and overwrite each other.
			filepath = fileDir + "/" + dateFormat.format(new Date()) + ".jpg";
			mCurPicFile = new File(filepath);
			try {
				FileOutputStream fout = new FileOutputStream(
						mCurPicFile.getPath());
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fout);
				fout.flush();
				fout.close();
				// onPostExecute compares against this exact string, so the two must stay
				// identical.
				returnText = "处理成功";
			} catch (Exception e) {
				e.printStackTrace();
				returnText = "处理失败";
			}
			return returnText;
		}

		@Override
		protected void onPostExecute(String result) {
			myProgressDialog.cancel();
			if (result.equals("处理成功")) {
				// The upload runs on its own thread; only the dialog is handled here.
				CThread thread = new CThread(filepath);
				thread.start();
				if (mProgressDialog == null) {
					mProgressDialog = new MyProgressDialog(
							UserInfoActivity.this, R.style.dialog);
				}
				mProgressDialog.setMessage("上传中,请稍后...");
				mProgressDialog.show();
			}
		}
	}

	/**
	 * Last reported percentage, reset to 0 when an upload ends.
	 */
	private static int progress = 0;
	/**
	 * Runs on the main thread and applies every UI effect that the upload thread requests.
	 */
	Handler mHandler = new Handler() {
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
				if (mCurPicFile != null && mCurPicFile.exists()) {
					mCurPicFile.delete();
				}
				break;
			case ERROR:
				mProgressDialog.cancel();
				showToast("上传失败");
				progress = 0;
				if (mCurPicFile != null && mCurPicFile.exists()) {
					mCurPicFile.delete();
				}
				break;

			case SUCCESS:
				loader.displayImage(
						Util.getImageUrlByScreen(bean.getIndex_pic()),
						mUserImageView, options);
				break;
			}
			super.handleMessage(msg);
		}

	};

	/**
	 * Runs one multipart upload of the file at path, and posts PROGRESS, SUCCESS, COMPLETE or
	 * ERROR to mHandler.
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
				HttpPost httpPost = new HttpPost(
						Util.getUrl("wake_setting_items.php?access_token="
								+ Variable.SETTING_USER_TOKEN + "&isavater=1", null));
				CustomMultiPartEntity multipartContent = new CustomMultiPartEntity(
						new CEntity.ProgressListener() {
							@Override
							public void transferred(long num) {
								Message msg = new Message();
								msg.what = PROGRESS;
								// Converts bytes sent into a percentage: for example, 512 of 2048
								// bytes gives 0.25 × 100 = 25.
								msg.arg1 = (int) ((num / (float) totalSize) * 100);
								mHandler.sendMessage(msg);
							}
						});
				multipartContent.addPart("filedata", new FileBody(new File(path)));
				// The length is read before execute so the listener has its denominator by the
				// time bytes flow.
				totalSize = multipartContent.getContentLength();
				httpPost.setEntity(multipartContent);
				HttpResponse response = httpClient.execute(httpPost,
						httpContext);
				String serverResponse = EntityUtils.toString(response
						.getEntity());
				httpClient.getConnectionManager().shutdown();
				System.out.println("serverResponse-->" + serverResponse);
				// Runs on this worker thread, and every UI effect goes through mHandler. A failure
				// has posted ERROR already.
				if (!saveUserPhotoUrl(serverResponse)) {
					return;
				}
				CEntity.CompleteListener completeListener = new CEntity.CompleteListener() {
					public void complete() {
						Message msg = new Message();
						msg.what = COMPLETE;
						mHandler.sendMessage(msg);
					}
				};
				// Called directly, so COMPLETE is posted right after a successful
				// saveUserPhotoUrl, following SUCCESS.
				completeListener.complete();
			} catch (Exception e) {
				e.printStackTrace();
				Message msg = new Message();
				msg.what = ERROR;
				mHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * A response containing "ErrorText" is a failure. Otherwise the body must be a JSON array
	 * whose first object's "return" value becomes the new index_pic, which is persisted before
	 * SUCCESS is posted. False, with ERROR posted, on a failure.
	 */
	private boolean saveUserPhotoUrl(String data) {
		if (data.contains("ErrorText")) {
			Message msg = new Message();
			msg.what = ERROR;
			mHandler.sendMessage(msg);
			return false;
		} else {
			JSONObject obj = null;
			try {
				JSONArray array = new JSONArray(data);
				obj = array.getJSONObject(0);
				bean.setIndex_pic(JsonUtil.parseJsonBykey(obj, "return"));
				Util.saveUserInfo(fdb, bean, true);
				Message msg = new Message();
				msg.what = SUCCESS;
				mHandler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				Message msg = new Message();
				msg.what = ERROR;
				mHandler.sendMessage(msg);
				return false;
			}
		}
		return true;
	}
}
