/*
 * Runs the three-page first-run guide. onCreate binds the pager and the dot indicator, then
 * initGuideData fills a GuideViewPager with the Guide1, Guide2 and Guide3 fragments and keeps the
 * dots in step with the selected page. Leaving the guide, either by Back or by swiping past the
 * last page through right2Left, goes through goBack. goBack opens MainActivity only while
 * Variable.IS_FIRST_OPEN is still set, and clears that shared flag first.
 */
package com.zenbefen.android.main.guide;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.widget.TextView;

import com.zenbefen.android.main.activity.MainActivity;
import com.zenbefen.android.main.base.BaseActivity;
import com.zenbefen.android.main.base.BaseFragment;
import com.zenbefen.android.main.constants.Variable;
import com.zenbefen.android.wakeup.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class GuideActivity extends BaseActivity {

	Guide1Fragment guide1;
	Guide2Fragment guide2;
	Guide3Fragment guide3;
	private List<BaseFragment> fragmentsList = null;
	private Bitmap bitmap;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide);
		// Both views must be found before initGuideData, which sets the adapter and writes the
		// first cursor.
		mGuideViewpager = (GuideViewPager) findViewById(R.id.viewpager);
		mGuideMarkTv = (TextView) findViewById(R.id.guide_mark);
		initGuideData();
	}
	
	/**
	 * Decodes a raw resource with RGB_565 at 2 bytes per pixel instead of the 4 bytes of
	 * ARGB_8888, halving the memory for an opaque image.
	 */
	public Bitmap readBitMap(int resId){
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		opt.inPurgeable = true;
		opt.inInputShareable = true;
		// 获取资源图片
		InputStream is = getResources().openRawResource(resId);
		return BitmapFactory.decodeStream(is,null,opt);
	}
	
	private TextView mGuideMarkTv;
	private void initGuideData() {
		fragmentsList = new ArrayList<BaseFragment>();
		guide1 = new Guide1Fragment();
		guide2 = new Guide2Fragment();
		guide3 = new Guide3Fragment();

		fragmentsList.add(guide1);
		fragmentsList.add(guide2);
		fragmentsList.add(guide3);
		
		mGuideViewpager.setAdapter(new GuideViewPagerAdapter(
				getSupportFragmentManager(), fragmentsList));
		mGuideViewpager.setBackGroud(bitmap);
		mGuideViewpager.setCurrentItem(0);
		setGuideCursor(0);
		
		mGuideViewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				setGuideCursor(position);
				switch(position){
				case 0:
					break;
				case 1:
					break;
				
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
	}

	private void setGuideCursor(int position){
		StringBuilder sb=new StringBuilder();
		// Always draws three dots to match the three fragments; for position 1 the output is grey,
		// green, grey, and a position outside 0 to 2 leaves all three grey.
		for(int i=0;i<3;i++){
			String style=(position==i)?"#339900":"#cecece";
			sb.append("<font color='"+style+"'>● </font>");
		}
		mGuideMarkTv.setText(Html.fromHtml(sb.toString()));
	}
	@Override
	public void goBack() {
		if (Variable.IS_FIRST_OPEN) {
			Variable.IS_FIRST_OPEN = false;
			go2Main();
		}
		super.goBack();
	}
	
	@Override
	public void left2Right() {
	}

	// Swiping further on the last guide page leaves the guide.
	@Override
	public void right2Left() {
		// With three pages the last index is 2, so only a swipe on that page triggers goBack.
		if(mGuideViewpager.getCurrentItem() == fragmentsList.size() - 1){
			try {
				goBack();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private void go2Main(){
		try {
			// Unlike the button on the last page, this path sends no module id or index extras.
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
		} catch (Exception e) {
		}
	}

	private GuideViewPager mGuideViewpager ;
}
