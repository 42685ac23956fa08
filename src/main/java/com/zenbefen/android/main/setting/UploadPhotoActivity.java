/*
 * Lets the user pick an avatar from the gallery or the camera, shows the decoded picture, saves it
 * as a JPEG in the cache directory and uploads it as multipart form data on a worker thread. A tap
 * on the image opens a chooser. onActivityResult routes the answer to the gallery or camera
 * intent, and their results go to startHandleBitmap. MySavePic then writes the file and starts
 * CThread, which reports back through mHandler messages. On success the server's picture address
 * is stored in the saved user record, and the screen either goes back or opens the registration
 * success screen. filepath, mCurPicFile and totalSize are shared between the UI thread and the
 * background work.
 */
package com.zenbefen.android.main.setting;

import android.app.Activity;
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
import android.widget.TextView;

import com.zenbefen.android.main.base.BaseActivity;
import com.zenbefen.android.main.bean.UserBean;
import com.zenbefen.android.main.bean.WakeManBean;
import com.zenbefen.android.main.component.MyProgressDialog;
import com.zenbefen.android.main.component.SelectActivity;
import com.zenbefen.android.main.constants.Variable;
import com.zenbefen.android.main.home.AppointTAWakeUpActivity;
import net.tsz.afinal.http.CEntity;
import net.tsz.afinal.http.CustomMultiPartEntity;
import com.zenbefen.android.main.util.JsonUtil;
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

public class UploadPhotoActivity extends BaseActivity
{

	private TextView mUserName;// 昵称
	private TextView mSex;// 性别
	private RoundAngleImageView mUserImg;// 头像
	private String nick_name;
	private String sex;
	/**
	 * Address shown by loadUserPhoto; starts as the "photo" extra and is replaced by the server's
	 * answer after a successful upload.
	 */
	private String photo;
	/**
	 * Cleared on every activity result, then set to the picked source path, then overwritten by
	 * MySavePic with the path of the JPEG it writes.
	 */
	private String filepath;
	/**
	 * Set only by initFile, and only when external storage is mounted.
	 */
	private String fileDir;
	private SimpleDateFormat dateFormat;
	/**
	 * The JPEG written for upload; the handler deletes it once the upload ends with COMPLETE or
	 * ERROR.
	 */
	private File mCurPicFile;
	private WakeManBean bean;
	/**
	 * Message codes handled by mHandler; the upload thread posts them to reach the UI thread.
	 */
	private static final int PROGRESS = 1011;
	private static final int COMPLETE = 2022;
	private static final int ERROR = 3033;
	private static final int SUCCESS = 4044;
	private MyProgressDialog mProgressDialog;
	/**
	 * Last upload percentage, reset to 0 when an upload ends; static, so it is shared by all
	 * instances.
	 */
	private static int progress;
	private static final int IMAGE_CODE = 222;// 相册
	private static final int IMAGE_CAPTURE_CODE = 111;// 相机
	private static final int IMAGE_SOURCE = 333;
	/**
	 * Multipart content length, read by the progress listener to turn bytes sent into a
	 * percentage.
	 */
	private long totalSize;
	/**
	 * Camera output path; static, so it outlives this instance, and it stays set after later
	 * gallery picks.
	 */
	private static String imgPath;
	private boolean isShowSuccessRegister = true; // 判断是否显示注册成功界面

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_photo_layout);
		initOptions(R.drawable.moren_touxiang_2x, 150);
		initHeaderViews();
		initViews();
		setListener();
		mTitleTextView.setText("请设置头像");
	}

	private void initViews()
	{
		Intent intent = getIntent();
		bean = intent.getParcelableExtra("bean");
		nick_name = intent.getStringExtra("user_name");
		sex = intent.getStringExtra("sex");
		photo = intent.getStringExtra("photo");
		// Defaults to true when the caller omits the extra.
		isShowSuccessRegister = intent.getBooleanExtra("isShowSuccessRegister", true);
		// Must run before any save, because MySavePic builds its output path from fileDir.
		initFile();
		dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		mUserName = (TextView)findViewById(R.id.nick_name);
		mSex = (TextView)findViewById(R.id.sex);
		mUserImg = (RoundAngleImageView)findViewById(R.id.user_img);
		mProgressDialog = new MyProgressDialog(this, R.style.dialog);
		mProgressDialog.setMessage("上传中,请稍后...");

		mUserName.setText(nick_name);
		// Any value other than "w" shows the male label.
		if (sex.equals("w"))
		{
			mSex.setText("女");
		}
		else
		{
			mSex.setText("男");
		}
		loadUserPhoto();
	}

	private void setListener()
	{
		mUserImg.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(mContext, SelectActivity.class);
				List<String> list = new ArrayList<String>();
				// Order matters: position 0 opens the gallery and 1 the camera, matching the
				// switch in onActivityResult.
				list.add("从手机图库中选取");
				list.add("现在拍照");
				intent.putExtra("data", (ArrayList)list);
				intent.putExtra("no_source_index", true);
				intent.putExtra("title", "选择照片来源");
				startActivityNoAnimForResult(intent, IMAGE_SOURCE);
			}
		});
	}

	/**
	 * 相册照片上传
	 */
	private void fromPhone()
	{
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);// 清除之前的activity
		startActivityNoAnimForResult(intent, IMAGE_CODE);
	}

	/**
	 * 相机照片上传
	 */
	private void fromCamera()
	{
		try
		{
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"yyyyMMdd_HHmmss");
			// The camera writes the full photo to the root of external storage, under a name built
			// from the capture time.
			imgPath = Environment.getExternalStorageDirectory() + "/"
					+ dateFormat.format(new Date()) + ".jpg";
			intent.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(new File(imgPath)));
			startActivityForResult(intent, IMAGE_CAPTURE_CODE);
		}
		catch (Exception e)
		{
			showToast("设备不支持照相功能");
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		filepath = null;
		// Cancelled or failed results are ignored.
		if (resultCode == Activity.RESULT_OK)
		{
			switch (requestCode)
			{
				case IMAGE_CODE:
					Uri originalUri = data.getData();
					Cursor cursor = null;
					try
					{
						String[] proj =
						{ MediaStore.Images.Media.DATA };
						// Asks the media provider for the file path of the picked content.
						cursor = getContentResolver().query(originalUri, proj, null, null, null);
						cursor.moveToFirst();
						filepath = cursor.getString(cursor.getColumnIndex(proj[0]));
						cursor.close();
					}
					catch (Exception e)
					{
						// If the query or the cursor read throws, the URI's own path is used
						// instead.
						filepath = originalUri.getPath();
						if (cursor != null)
						{
							cursor.close();
						}
					}
					startHandleBitmap();
					break;
				case IMAGE_CAPTURE_CODE:
					filepath = imgPath;
					startHandleBitmap();
					break;
				case IMAGE_SOURCE:
					// Defaults to 0 when missing, which opens the gallery.
					int position = data.getIntExtra("position", 0);
					switch (position)
					{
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

	private void startHandleBitmap()
	{
		if (!TextUtils.isEmpty(filepath))
		{
			// This bitmap is both the preview and, through MySavePic, what gets saved and
			// uploaded.
			Bitmap bitmap = Util.getSmallBitmap(filepath);
			mUserImg.setImageBitmap(bitmap);
			// Deletes the camera's full-size file once its bitmap has been decoded.
			if (!TextUtils.isEmpty(imgPath))
			{
				File file = new File(imgPath);
				if (file.exists())
				{
					file.delete();
				}
			}
			new MySavePic().execute(bitmap);
		}
		else
		{
			showToast("选取图片失败");
		}
	}

	private void initFile()
	{
		try
		{
			// When storage is not mounted, fileDir stays null, new File throws, and the toast is
			// shown instead.
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED))
			{
				fileDir = StorageUtils.getCacheDirectory(this).getPath();
			}
			File file = new File(fileDir);
			if (!file.exists())
			{
				file.mkdirs();
			}
		}
		catch (Exception e)
		{
			showToast("请检查SD卡是否正常");
		}
	}

	/**
	 * Created on the main thread, so the upload thread's messages are handled there.
	 */
	Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case PROGRESS:
					// arg1 carries the percentage computed in CThread.
					progress = msg.arg1;
					mProgressDialog.setProgress(progress);
					break;
				case COMPLETE:
					// COMPLETE and ERROR both close the dialog, reset progress and delete the
					// temporary JPEG.
					mProgressDialog.cancel();
					showToast("上传成功");
					progress = 0;
					if (mCurPicFile != null && mCurPicFile.exists())
					{
						mCurPicFile.delete();
					}
					break;
				case ERROR:
					mProgressDialog.cancel();
					showToast("上传失败,请稍候重试");
					progress = 0;
					if (mCurPicFile != null && mCurPicFile.exists())
					{
						mCurPicFile.delete();
					}
					break;
				case SUCCESS:
					loadUserPhoto();
					break;
				default:
					break;
			}
			super.handleMessage(msg);
		}
	};

	class MySavePic extends AsyncTask<Bitmap, String, String>
	{

		@Override
		protected String doInBackground(Bitmap... params)
		{
			Bitmap bitmap = params[0];
			// The name has second precision, so two saves within the same second write to the same
			// file.
			filepath = fileDir + "/" + dateFormat.format(new Date()) + ".jpg";
			mCurPicFile = new File(filepath);
			try
			{
				FileOutputStream fout = new FileOutputStream(mCurPicFile.getPath());
				// Quality 100 keeps the full detail of the bitmap in the upload.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fout);
				fout.flush();
				fout.close();
				return "处理成功";
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return "处理失败";
		}

		@Override
		protected void onPostExecute(String result)
		{
			showToast(result);
			// Only the exact success text returned by doInBackground starts the upload.
			if (result.equals("处理成功"))
			{
				CThread cThread = new CThread(filepath);
				cThread.start();
				// The dialog is shown from the UI thread right after the upload thread starts.
				mProgressDialog.show();
			}
		}

	}

	// 用来处理网络请求
	class CThread extends Thread
	{
		public HttpClient httpClient;
		private String path;

		public CThread(String path)
		{
			this.path = path;
		}

		@SuppressWarnings({ "deprecation", "unused" })
		@Override
		public void run()
		{
			try
			{
				httpClient = new DefaultHttpClient();
				HttpContext localContext = new BasicHttpContext();
				String url = "wake_setting_items.php?access_token=" + Variable.SETTING_USER_TOKEN + "&isavater=1";
				HttpPost httpPost = new HttpPost(Util.getUrl(url, null));
				CustomMultiPartEntity multipartContent = new CustomMultiPartEntity(
						new CEntity.ProgressListener()
						{
							@Override
							public void transferred(long num)
							{
								Message msg = new Message();
								msg.what = PROGRESS;
								// Example: 512 of 2048 bytes sent gives 512 / 2048 * 100 = 25.
								msg.arg1 = (int)((float)num / (float)totalSize * 100);
								mHandler.sendMessage(msg);
							}
						});
				multipartContent.addPart("filedata", new FileBody(new File(path)));
				// Set before execute, so the listener divides by the real length while the body is
				// sent.
				totalSize = multipartContent.getContentLength();
				httpPost.setEntity(multipartContent);
				HttpResponse response = httpClient.execute(httpPost, localContext);
				String serverResponse = EntityUtils.toString(response.getEntity());
				// The connection manager is shut down once the body has been read, before the
				// answer is parsed.
				httpClient.getConnectionManager().shutdown();
				System.out.println("serverResponse-->" + serverResponse);
				// A failure has posted ERROR already.
				if (!saveUserPhotoUrl(serverResponse))
				{
					return;
				}
				CEntity.CompleteListener completeListener = new CEntity.CompleteListener()
				{
					@Override
					public void complete()
					{
						Message msg = new Message();
						msg.what = COMPLETE;
						mHandler.sendMessage(msg);
					}
				};
				// Called directly once the address is saved, so COMPLETE is posted only after a
				// stored result.
				completeListener.complete();
			}
			catch (Exception e)
			{
				// Any exception, whether from the network or while reading the answer, ends as
				// ERROR.
				Message msg = new Message();
				msg.what = ERROR;
				mHandler.sendMessage(msg);
			}

		}
	}

	/**
	 * Stores the avatar's address the server answered. False, with ERROR posted, when the answer
	 * is a refusal or not the expected array.
	 */
	private boolean saveUserPhotoUrl(String response)
	{
		// Any answer containing "ErrorText" counts as a refusal.
		if (response.contains("ErrorText"))
		{
			Message msg = new Message();
			msg.what = ERROR;
			mHandler.sendMessage(msg);
			return false;
		}
		else
		{
			try
			{
				UserBean user = Util.getUserInfo(fdb);
				// The expected answer is a JSON array whose first object holds the address under
				// "return"; for example, [{"return":"a.jpg"}] stores "a.jpg".
				JSONArray array = new JSONArray(response);
				JSONObject json = array.getJSONObject(0);
				user.setIndex_pic(JsonUtil.parseJsonBykey(json, "return"));
				Util.saveUserInfo(fdb, user, true);
				photo = user.getIndex_pic();
			}
			catch (Exception e)
			{
				Message msg = new Message();
				msg.what = ERROR;
				mHandler.sendMessage(msg);
				return false;
			}
			// Reached only when the address was stored.
			if (!isShowSuccessRegister)
			{
				goBack();
			}
			else
			{
				Intent intent = new Intent(UploadPhotoActivity.this, SuccessRegisterActivity.class);
				intent.putExtra("bean", bean);
				startActivity(intent);
				// Registers this activity in Util's list after the success screen is started.
				Util.addActivityToList(this);
			}
		}
		return true;
	}

	private void loadUserPhoto()
	{
		loader.displayImage(Util.getImageUrlByScreen(photo), mUserImg, options);
	}

	@Override
	public void goBack()
	{
		super.goBack();
		// When a bean was passed in, continues to AppointTAWakeUpActivity with it.
		if (null != bean)
		{
			Intent i = new Intent(this, AppointTAWakeUpActivity.class);
			i.putExtra("bean", bean);
			startActivity(i);
		}
		Util.clearActivity();
	}

}
