/*
 * Declares the calls an activity hosting a sliding menu offers: supplying the menu's behind
 * content, toggling the action bar sliding, and showing or toggling content and menus.
 */
package com.brarivan.lib.app;

import android.view.View;
import android.view.ViewGroup;

import com.brarivan.lib.SlidingMenu;

public interface SlidingActivityBase {
    SlidingMenu getSlidingMenu();

    void setBehindContentView(int layoutResId);

    void setBehindContentView(View view);

    void setBehindContentView(View view, ViewGroup.LayoutParams layoutParams);

    void setSlidingActionBarEnabled(boolean enabled);

    void showContent();

    void showMenu();

    void showSecondaryMenu();

    void toggle();
}
