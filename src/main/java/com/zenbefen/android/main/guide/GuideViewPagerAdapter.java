/*
 * Feeds a fixed list of fragments to the pager, one page per entry. The list is held, not copied.
 * Because FragmentPagerAdapter reuses each fragment once it has been created, later changes to the
 * list are not picked up for pages already built.
 */
package com.zenbefen.android.main.guide;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.zenbefen.android.main.base.BaseFragment;

import java.util.List;

/**
 * 引导页适配器：每页一个 Fragment，顺序即列表顺序。
 */
public class GuideViewPagerAdapter extends FragmentPagerAdapter {
	private List<BaseFragment> fragmentsList;

	public GuideViewPagerAdapter(FragmentManager fm, List<BaseFragment> fragmentsList) {
		super(fm);
		this.fragmentsList = fragmentsList;
	}

	@Override
	public BaseFragment getItem(int position) {
		return fragmentsList.get(position);
	}

	@Override
	public int getCount() {
		return fragmentsList.size();
	}
}
