/*
 * Declares thirteen callback actions an implementing class must supply; four take a single string
 * (URL, number or mail address) and the rest take none.
 */
package com.zenbefen.android.main.interfaces;

public interface InfoJSCallBack {

	public void callSystemInfo();

	public void callUserInfo();

	public void goHome();

	public void goUcenter();

	public void goBack();

	public void onRefresh();

	public void goOutlink(String url);

	public void hideTopView();

	public void makeTelephone(String num);

	public void makeMsm(String num);

	public void makeMail(String mail);

	public void showPhotoActionSheet();

	public void showVideoActionSheet();
}
