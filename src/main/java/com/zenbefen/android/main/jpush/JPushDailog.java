/*
 * Shows a push message as a dialog-styled screen whose body is the HTML-rendered "jpush_value"
 * extra and whose title is the "jpush_title" extra. Both buttons clear the stored user info
 * through the database handle opened in onCreate. The login button then opens the login screen,
 * or, when the app had not started in this process, saves a relogin flag and opens the app's
 * launcher screen.
 */
package com.zenbefen.android.main.jpush;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenbefen.android.main.constants.Variable;
import com.zenbefen.android.main.setting.LoginActivity;
import com.zenbefen.android.main.util.ScreenUtil;
import com.zenbefen.android.main.util.SharedPreferenceService;
import com.zenbefen.android.main.util.Util;
import com.zenbefen.android.wakeup.R;

import net.tsz.afinal.FinalDb;

public class JPushDailog extends Activity {
	/**
	 * Eight non-breaking-space entities are put in front of the body, so Html.fromHtml indents its
	 * first line.
	 */
	private static final String EMS = "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;";
	public FinalDb fdb;
	private boolean app_has_start = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A zero width means screen properties were never measured in this process, so the app UI
		// has not started; they are measured here so the layout below can be sized.
		if (Variable.WIDTH == 0) {
			app_has_start = false;
			ScreenUtil.initScreenProperties(this);
		}
		// The width is the screen width minus 30 dp; for example, 1080 px at density 3 gives 1080
		// - 90 = 990 px.
		setContentView(getLayoutInflater().inflate(R.layout.jpush_dialog, null), new ViewGroup.LayoutParams((int) (Variable.WIDTH - 30.0F * Variable.DESITY), ViewGroup.LayoutParams.WRAP_CONTENT));
		
		initDB();
		
		Intent it = getIntent();
		String jpush_value = it.getStringExtra("jpush_value");
		String jpush_title  = it.getStringExtra("jpush_title");
		TextView value = (TextView) findViewById(R.id.j_content);
		TextView title = (TextView) findViewById(R.id.j_title);
		// Without a title extra, the title text from the layout stays.
		if(!TextUtils.isEmpty(jpush_title)){
			title.setText(jpush_title);
		}
		value.setText(Html.fromHtml(EMS + jpush_value));
		
	}
	private void initDB() {
		try {
			fdb = FinalDb.create(this, Variable.DATABASE_NAME, Variable.IS_DEBUG, Variable.DATABASE_VERSION, new FinalDb.DbUpdateListener() {
				@Override
				public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
					System.out.println("-->" + oldVersion + "," + newVersion);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void onLoginAction(View v) {
		Util.clearUserInfo(this, fdb);// 清理掉用户信息
		// Without a running app, the launcher screen is started with is_relogin set instead of
		// opening LoginActivity directly.
		if(!app_has_start){
			SharedPreferenceService.getInstance(this).put("is_relogin", true);
			Intent intent = getPackageManager().getLaunchIntentForPackage("com.zenbefen.android.wakeup");
			startActivity(intent);
		}else{
			startActivity(new Intent(this,LoginActivity.class));
		}
		finish();
	}
	
	public void onCancelAction(View v) {
		Util.clearUserInfo(this, fdb);// 清理掉用户信息
		finish();
	}

}
