/*
 * Records a voice clip while the user holds the record image, plays it back or discards it, and
 * uploads it in the background as a multipart POST. Pressing starts an AMR recording into a new
 * file under the cache directory and three staggered ripple animations; releasing stops both. A
 * clip shorter than MIN_TIME is deleted, otherwise the send, cancel and play controls replace the
 * record image. filePath is the shared state: startRecord sets it, stopRecord and cancel null it,
 * and playback and send read it. CThread sends its progress and result as messages to mHandler,
 * which updates the dialog and, on success, leaves via goBack.
 */
package com.zenbefen.android.main.setting;

import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zenbefen.android.main.activity.MainActivity;
import com.zenbefen.android.main.base.BaseActivity;
import com.zenbefen.android.main.component.MyProgressDialog;
import com.zenbefen.android.main.constants.Constants;
import com.zenbefen.android.main.constants.Variable;
import net.tsz.afinal.http.CEntity;
import net.tsz.afinal.http.CustomMultiPartEntity;
import com.zenbefen.android.main.util.Util;
import com.zenbefen.android.wakeup.R;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class UploadRecorderActivity extends BaseActivity {

	/**
	 * Three sets, each pairing a fade from opaque to transparent with a 1x to 2.5x scale around
	 * the centre, repeating every 1000 ms to form a ripple.
	 */
	private Animation anim1, anim2, anim3, anim4, anim5, anim6;
	private AnimationSet set1, set2, set3;
	/**
	 * Message codes sent by CThread and switched on in mHandler.handleMessage.
	 */
	private static final int PROGRESS = 1011;
	private static final int COMPLETE = 2022;
	private static final int ERROR = 3033;
	private Button mSendButton, mCancelButton;
	/**
	 * Last reported percent; it is reset to 0 after COMPLETE or ERROR so the next upload starts
	 * from zero.
	 */
	private static int progress = 0;
	private LinearLayout mButtonLayout;
	private ImageView mRecorderImageView, mPlayImageView;
	/**
	 * In milliseconds; stopRecord deletes any clip shorter than this.
	 */
	private static final int MIN_TIME = 3000;
	private MediaRecorder mediaRecorder;
	private MediaPlayer mediaPlayer;
	private String filePath;
	/**
	 * Multipart content length, set in CThread before the request runs so the progress callback
	 * can divide by it.
	 */
	private long totalSize;
	private File dir;
	private long startTime;
	private MyProgressDialog mProgressDialog;
	private ImageView img1, img2, img3;
	private Handler handler = new Handler();
	/**
	 * True between ACTION_DOWN and ACTION_UP; the delayed ripple runnables check it so that no
	 * ripple starts after a quick release.
	 */
	private boolean isRecording = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// setContentView must run before initAnim and initView because both look up views, and
		// initSaveFile must run before any press because startRecord builds the path from dir.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recorder_layout);
		initAnim();
		initHeaderViews();
		initSaveFile();
		initView();
		setListener();
	}

	/**
	 * Each image gets its own animation instances because the three are started at different
	 * times.
	 */
	private void initAnim() {
		anim1 = new AlphaAnimation(1, 0);
		anim1.setDuration(1000);
		anim1.setInterpolator(new LinearInterpolator());
		anim1.setRepeatCount(Animation.INFINITE);
		anim1.setRepeatMode(Animation.RESTART);

		anim2 = new ScaleAnimation(1, 2.5f, 1, 2.5f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		anim2.setDuration(1000);
		anim2.setInterpolator(new LinearInterpolator());
		anim2.setRepeatCount(Animation.INFINITE);
		anim2.setRepeatMode(Animation.RESTART);

		anim3 = new AlphaAnimation(1, 0);
		anim3.setDuration(1000);
		anim3.setInterpolator(new LinearInterpolator());
		anim3.setRepeatCount(Animation.INFINITE);
		anim3.setRepeatMode(Animation.RESTART);

		anim4 = new ScaleAnimation(1, 2.5f, 1, 2.5f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		anim4.setDuration(1000);
		anim4.setInterpolator(new LinearInterpolator());
		anim4.setRepeatCount(Animation.INFINITE);
		anim4.setRepeatMode(Animation.RESTART);

		anim5 = new AlphaAnimation(1, 0);
		anim5.setDuration(1000);
		anim5.setInterpolator(new LinearInterpolator());
		anim5.setRepeatCount(Animation.INFINITE);
		anim5.setRepeatMode(Animation.RESTART);

		anim6 = new ScaleAnimation(1, 2.5f, 1, 2.5f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		anim6.setDuration(1000);
		anim6.setInterpolator(new LinearInterpolator());
		anim6.setRepeatCount(Animation.INFINITE);
		anim6.setRepeatMode(Animation.RESTART);

		// With fill-after off, clearAnimation returns the image to its untransformed size and
		// alpha.
		set1 = new AnimationSet(true);
		set1.setFillAfter(false);
		set1.addAnimation(anim1);
		set1.addAnimation(anim2);

		set2 = new AnimationSet(true);
		set2.setFillAfter(false);
		set2.addAnimation(anim3);
		set2.addAnimation(anim4);

		set3 = new AnimationSet(true);
		set3.setFillAfter(false);
		set3.addAnimation(anim5);
		set3.addAnimation(anim6);

		img1 = (ImageView) findViewById(R.id.bowen1);
		img2 = (ImageView) findViewById(R.id.bowen2);
		img3 = (ImageView) findViewById(R.id.bowen3);
	}

	private void initView() {
		mProgressDialog = new MyProgressDialog(this, R.style.dialog);
		mProgressDialog.setMessage("上传中,请稍后...");
		mButtonLayout = (LinearLayout) findViewById(R.id.button_layout);
		mRecorderImageView = (ImageView) findViewById(R.id.recorder_img);
		mPlayImageView = (ImageView) findViewById(R.id.play_recorder_img);
		mSendButton = (Button) findViewById(R.id.button1);
		mCancelButton = (Button) findViewById(R.id.button2);
		mTitleTextView.setText("提交录音");
	}

	private void setListener() {
		mRecorderImageView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					isRecording = true;
					mRecorderImageView.setImageResource(R.drawable.click_recorder_2x);
					startRecord();
					startAnim();
					break;
				case MotionEvent.ACTION_UP:
					isRecording = false;
					stopRecord();
					stopAnim();
					break;
				}
				// Returning true consumes ACTION_DOWN, so this view also receives the matching
				// ACTION_UP.
				return true;
			}
		});
		mPlayImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Toggles playback: with no player it creates one from filePath, with a playing
				// player it pauses, and with a paused one it resumes.
				if (mediaPlayer == null) {
					playRecorder();
					mPlayImageView.setImageResource(R.drawable.stop_selector);
				} else {
					if (mediaPlayer.isPlaying()) {
						mediaPlayer.pause();
						mPlayImageView.setImageResource(R.drawable.play_selector);
					} else {
						mediaPlayer.start();
						mPlayImageView.setImageResource(R.drawable.stop_selector);
					}
				}
			}
		});
		mSendButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				(new CThread(filePath)).start();
				// The dialog is reset and shown on the UI thread while CThread uploads the current
				// filePath; PROGRESS messages then advance it.
				mProgressDialog.setProgress(0);
				mProgressDialog.show();
			}
		});
		mCancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Returns the screen to its recording state, releases any player and deletes the
				// clip.
				mButtonLayout.setVisibility(View.GONE);
				mPlayImageView.setVisibility(View.GONE);
				mRecorderImageView.setVisibility(View.VISIBLE);
				if (mediaPlayer != null) {
					mediaPlayer.stop();
					mediaPlayer.release();
					mediaPlayer = null;
				}
				// The try swallows failures; new File(null) throws NullPointerException when
				// filePath has already been cleared.
				try {
					File file = new File(filePath);
					file.delete();
					filePath = null;
				} catch (Exception e) {

				}
			}
		});
	}

	private void initSaveFile() {
		dir = new File(StorageUtils.getCacheDirectory(this).getPath());
		if (!dir.exists()) {
			dir.mkdirs();
		}
	}

	private void startRecord() {
		startTime = System.currentTimeMillis();
		// Named by the current time in milliseconds, so each press writes a new file instead of
		// overwriting the last one.
		filePath = dir.getAbsolutePath() + "/" + System.currentTimeMillis()
				+ ".amr";
		mediaRecorder = new MediaRecorder();
		mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		// AMR narrow-band format and encoder, matching the .amr extension.
		mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		mediaRecorder.setOutputFile(filePath);
		try {
			mediaRecorder.prepare();
			mediaRecorder.start();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void stopRecord() {
		// Example: release 2500 ms after the press gives 2500 < 3000, so the file is deleted and a
		// toast is shown; release after 3200 ms shows the send and play controls.
		long millis = (System.currentTimeMillis() - startTime);
		if (millis < MIN_TIME) {
			mRecorderImageView.setImageResource(R.drawable.normal_recorder2x);
			try {
				File file = new File(filePath);
				file.delete();
				filePath = null;
			} catch (Exception e) {

			}
			showToast("录音时间太短");
		} else {
			mButtonLayout.setVisibility(View.VISIBLE);
			mPlayImageView.setVisibility(View.VISIBLE);
			mRecorderImageView.setVisibility(View.GONE);
			mRecorderImageView.setImageResource(R.drawable.normal_recorder2x);
		}

		// The recorder is stopped and released in both branches so the microphone is freed; the
		// null marks that no recorder is active.
		if (mediaRecorder != null) {
			try {
				mediaRecorder.stop();
			} catch (RuntimeException e) {
				// stop throws when no sound was recorded: a short tap, or a failed prepare.
			}
			mediaRecorder.release();
			mediaRecorder = null;
		}
	}

	private void playRecorder() {
		// 开始播放录音
		try {
			// A fresh player per play; the completion listener releases it and nulls mediaPlayer,
			// so the next click starts from the beginning.
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setDataSource(filePath);
			mediaPlayer.prepare();
			mediaPlayer.start();
			mediaPlayer
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

						@Override
						public void onCompletion(MediaPlayer mp) {
							mp.stop();
							mp.release();
							mediaPlayer = null;
							mPlayImageView
									.setImageResource(R.drawable.play_selector);
						}
					});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void startAnim() {
		// Delays of 100, 400 and 700 ms space the ripples 300 ms apart within each 1000 ms cycle.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (isRecording) {
					img1.setVisibility(View.VISIBLE);
					img1.startAnimation(set1);
				}
			}
		}, 100);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (isRecording) {
					img2.setVisibility(View.VISIBLE);
					img2.startAnimation(set2);
				}
			}
		}, 400);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (isRecording) {
					img3.setVisibility(View.VISIBLE);
					img3.startAnimation(set3);
				}
			}
		}, 700);
	}

	private void stopAnim() {
		img1.clearAnimation();
		img2.clearAnimation();
		img3.clearAnimation();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases any player still held when the activity ends.
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	/**
	 * Posts the file at path as the field filedata to wake_sound_upload.php with the user token,
	 * reporting every outcome to mHandler, because this thread must not touch views.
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
				HttpPost httpPost = new HttpPost(Util.getUrl("wake_sound_upload.php?access_token="
						+ Variable.SETTING_USER_TOKEN, null));
				CustomMultiPartEntity multipartContent = new CustomMultiPartEntity(
						new CEntity.ProgressListener() {
							@Override
							public void transferred(long num) {
								Message msg = new Message();
								msg.what = PROGRESS;
								// Example: 51200 of 204800 bytes gives 0.25 * 100 = 25.
								msg.arg1 = (int) ((num / ((float) totalSize)) * 100);
								mHandler.sendMessage(msg);
							}
						});
				multipartContent.addPart("filedata", new FileBody(new File(
						path)));
				// Read before execute, so totalSize is set before the first transferred callback.
				totalSize = multipartContent.getContentLength();
				httpPost.setEntity(multipartContent);
				HttpResponse response = httpClient.execute(httpPost,
						httpContext);
				String serverResponse = EntityUtils.toString(response
						.getEntity());
				// The connection manager is shut down only after the body has been read into
				// serverResponse.
				httpClient.getConnectionManager().shutdown();
				System.out.println("serverResponse-->" + serverResponse);
				// A refusal comes back as a body holding ErrorText: ERROR, not COMPLETE.
				if (serverResponse.contains("ErrorText")) {
					throw new IOException(serverResponse);
				}

				CEntity.CompleteListener completeListener = new CEntity.CompleteListener() {
					@Override
					public void complete() {
						Message msg = new Message();
						msg.what = COMPLETE;
						mHandler.sendMessage(msg);
					}
				};
				// The listener is called directly here; all it does is send COMPLETE.
				completeListener.complete();
			} catch (Exception e) {
				// Any failure, whether network, I/O or the ErrorText throw above, ends here and
				// sends ERROR.
				Message msg = new Message();
				msg.what = ERROR;
				mHandler.sendMessage(msg);
			}
		}

	}

	/**
	 * Created on the UI thread, so handleMessage runs there and may update the dialog and start
	 * activities.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(final Message msg) {
			switch (msg.what) {
			case PROGRESS:
				progress = msg.arg1;
				mProgressDialog.setProgress(progress);
				break;
			case COMPLETE:
				// On success the dialog closes, a toast is shown and goBack leaves the screen.
				mProgressDialog.cancel();
				showToast("上传成功");
				progress = 0;
				goBack();
				break;
			case ERROR:
				// On failure the activity stays open with filePath intact, so the user can send
				// again.
				mProgressDialog.cancel();
				showToast("上传失败");
				progress = 0;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public void goBack() {
		// Opens MainActivity on the WAKEUP_HISTORY module with index 4, then lets the base class
		// finish its own back handling.
		Intent intent = new Intent(mContext, MainActivity.class);
		intent.putExtra("module_id", Constants.WAKEUP_HISTORY);
		intent.putExtra("index", 4);
		startActivity(intent);
		super.goBack();
	}
}
