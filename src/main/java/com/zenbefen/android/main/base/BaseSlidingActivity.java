/*
 * Wraps a BaseActivity in a SlidingMenu. onCreate makes the menu view right after the base setup,
 * setBehindContentView hands the menu view to it, and onPostCreate, which runs after the
 * subclass's onCreate, moves the window content into it. The SlidingActivityBase calls go straight
 * to the menu. goBack is replaced, so the back key, the header button and the left-to-right swipe
 * from BaseActivity all open the menu instead of closing the screen.
 */
package com.zenbefen.android.main.base;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.brarivan.lib.SlidingMenu;
import com.brarivan.lib.app.SlidingActivityBase;

/**
 * 带侧边栏的Activity的父类<br>
 * 
 * The view given to setContentView is the content above; the one given to setBehindContentView
 * is the menu behind it. Both must be set in onCreate: the SlidingMenu takes the window content
 * over in onPostCreate.
 */
public abstract class BaseSlidingActivity extends BaseActivity implements SlidingActivityBase {

	private SlidingMenu mSlidingMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created before the subclass's onCreate goes on, so setBehindContentView there already
		// has a menu to hand the view to.
		mSlidingMenu = new SlidingMenu(this);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Needs setContentView and setBehindContentView done, which is why it runs here and not in
		// onCreate.
		mSlidingMenu.attachToActivity(this);
	}

	/**
	 * Views of the menu are found as well, also before onPostCreate, so fragments can be put into
	 * the menu's containers from onCreate.
	 */
	@Override
	public <T extends View> T findViewById(int id) {
		T v = super.findViewById(id);
		if (v != null) {
			return v;
		}
		// The menu holds the behind view from setMenu onward, so its children are found here
		// before the content moves in.
		return mSlidingMenu.findViewById(id);
	}

	@Override
	public SlidingMenu getSlidingMenu() {
		return mSlidingMenu;
	}

	@Override
	public void setBehindContentView(int layoutResId) {
		// Inflated with a null root, so the root's layout parameters from the layout file are
		// dropped.
		setBehindContentView(getLayoutInflater().inflate(layoutResId, null));
	}

	@Override
	public void setBehindContentView(View view) {
		setBehindContentView(view, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	public void setBehindContentView(View view, ViewGroup.LayoutParams layoutParams) {
		mSlidingMenu.setMenu(view);
	}

	/**
	 * Only the window content slides, whatever is asked.
	 */
	@Override
	public void setSlidingActionBarEnabled(boolean enabled) {
	}

	@Override
	public void showContent() {
		mSlidingMenu.showContent();
	}

	@Override
	public void showMenu() {
		mSlidingMenu.showMenu();
	}

	/**
	 * There is only a menu on the left, so no secondary menu can show: the content is shown.
	 */
	@Override
	public void showSecondaryMenu() {
		mSlidingMenu.showContent();
	}

	@Override
	public void toggle() {
		mSlidingMenu.toggle();
	}

	/**
	 * The menu is this screen's home: going back from a module shows the menu.
	 */
	@Override
	public void goBack() {
		showMenu();
	}
}
