/*
 * Builds a dialog of five WheelViews for year, month, day, hour and minute, all laid out in code
 * and started at the current time. The year and month wheels share one listener that swaps the day
 * wheel's adapter whenever the month length changes. The confirm button reads the five wheel
 * indexes, turns them into a "yyyy-MM-dd HH:mm" string, passes it to the callback set through
 * setCalendarTime, then dismisses the dialog.
 */
package com.zenbefen.android.main.interfaces;

import android.app.Dialog;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenbefen.android.main.calendar.NumericWheelAdapter;
import com.zenbefen.android.main.calendar.OnWheelChangedListener;
import com.zenbefen.android.main.calendar.WheelView;
import com.zenbefen.android.main.constants.Variable;
import com.zenbefen.android.wakeup.R;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期时间选择对话框（年、月、日、时、分）
 */
public class CalendarTime {
	private Context context;
	private Dialog dialog;
	private CalendarTimeCallBack calendarTimeCallBack;

	/**
	 * The app shows both the date and the time wheels and gives no date, so the wheels start at
	 * the current time; isShowDate, isShowTime and date are not read.
	 */
	public CalendarTime(Context context, boolean isShowDate, boolean isShowTime, Date date) {
		this.context = context;
	}

	public void setCalendarTime(CalendarTimeCallBack calendarTimeCallBack) {
		this.calendarTimeCallBack = calendarTimeCallBack;
	}

	/**
	 * Builds the dialog but does not show it; the caller must call show().
	 */
	public Dialog showDateTimePicker() {
		Calendar calendar = Calendar.getInstance();
		// 年份从今年起可选两年：今年和明年
		final int startYear = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int h = calendar.get(Calendar.HOUR_OF_DAY);
		int min = calendar.get(Calendar.MINUTE);

		dialog = new Dialog(context, R.style.dialog);
		float density = context.getResources().getDisplayMetrics().density;
		// 视图在代码中搭建，结构同 time_layout2：标题、一行滚轮、取消与确定两个按钮
		LinearLayout view = new LinearLayout(context);
		view.setOrientation(LinearLayout.VERTICAL);
		view.setBackgroundColor(0xFFFFFFFF);
		int padding = (int) (12 * density);
		view.setPadding(padding, padding, padding, padding);

		TextView title = new TextView(context);
		title.setGravity(Gravity.CENTER);
		title.setText("选择叫醒时间");
		title.setTextColor(0xFF333333);
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
		view.addView(title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		LinearLayout wheels = new LinearLayout(context);
		wheels.setOrientation(LinearLayout.HORIZONTAL);
		wheels.setGravity(Gravity.CENTER_VERTICAL);
		LinearLayout.LayoutParams wheelsLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		wheelsLp.topMargin = (int) (10 * density);
		view.addView(wheels, wheelsLp);

		// Weight 1.4 gives the four-digit year wheel more width than the other wheels at weight 1.
		// Its current item is left at 0, which is startYear, so it begins on this year.
		final WheelView wv_year = addWheel(wheels, 1.4f);
		wv_year.setAdapter(new NumericWheelAdapter(startYear, startYear + 1));
		wv_year.setCyclic(false);
		wv_year.setLabel("年");

		// The month wheel starts at 1, so item index equals Calendar.MONTH.
		final WheelView wv_month = addWheel(wheels, 1);
		wv_month.setAdapter(new NumericWheelAdapter(1, 12));
		wv_month.setCyclic(true);
		wv_month.setCurrentItem(month);
		wv_month.setLabel("月");

		final WheelView wv_day = addWheel(wheels, 1);
		// The day range is sized to the current month of this year, for example 29 for February
		// 2016 and 28 for February 2015. The wheel index is the day minus 1.
		wv_day.setAdapter(new NumericWheelAdapter(1, getDaysOfMonth(startYear, month)));
		wv_day.setCyclic(true);
		wv_day.setCurrentItem(day - 1);
		wv_day.setLabel("日");

		// 年或月改变时，日的范围随该月天数变化（28 到 31 天）
		OnWheelChangedListener dateListener = new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// Reads the current wheel values rather than oldValue and newValue, because either
				// wheel may have fired. The year is startYear plus the year wheel's index.
				int days = getDaysOfMonth(startYear + wv_year.getCurrentItem(), wv_month.getCurrentItem());
				wv_day.setAdapter(new NumericWheelAdapter(1, days));
				// setAdapter keeps the day wheel's index, so a day that is still valid stays
				// selected. A day that no longer exists, such as 31 when moving to April, moves to
				// the last day at index days - 1.
				if (wv_day.getCurrentItem() > days - 1) {
					wv_day.setCurrentItem(days - 1);
				}
			}
		};
		wv_year.addChangingListener(dateListener);
		wv_month.addChangingListener(dateListener);

		final WheelView wv_hours = addWheel(wheels, 1);
		wv_hours.setAdapter(new NumericWheelAdapter(0, 23));
		wv_hours.setCyclic(true);
		wv_hours.setCurrentItem(h);
		wv_hours.setLabel("时");

		final WheelView wv_mins = addWheel(wheels, 1);
		// Minutes are padded to two digits, so 5 reads "05"; hours are shown without padding.
		wv_mins.setAdapter(new NumericWheelAdapter(0, 59, "%02d"));
		wv_mins.setCyclic(true);
		wv_mins.setCurrentItem(min);
		wv_mins.setLabel("分");

		LinearLayout buttons = new LinearLayout(context);
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams buttonsLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		buttonsLp.topMargin = (int) (12 * density);
		view.addView(buttons, buttonsLp);
		Button btn_cancel = addButton(buttons, "取消", R.drawable.gray_button_selector);
		((LinearLayout.LayoutParams) btn_cancel.getLayoutParams()).rightMargin = (int) (8 * density);
		Button btn_sure = addButton(buttons, "确定", R.drawable.button_selector);
		((LinearLayout.LayoutParams) btn_sure.getLayoutParams()).leftMargin = (int) (8 * density);

		// A 15-unit size scaled by density, as in CalendarTime2.
		int textSize = (int) (Variable.DESITY * 15);
		// These sizes replace each wheel's own default. The wheels read TEXT_SIZE when they next
		// measure and draw, which happens after the dialog is shown.
		wv_year.TEXT_SIZE = textSize;
		wv_month.TEXT_SIZE = textSize;
		wv_day.TEXT_SIZE = textSize;
		wv_hours.TEXT_SIZE = textSize;
		wv_mins.TEXT_SIZE = textSize;

		btn_sure.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The callback gets "yyyy-MM-dd HH:mm"; for example 2014, March, 5, 7 and 30 give
				// "2014-03-05 07:30".
				DecimalFormat df = new DecimalFormat("00");
				// Month and day wheels hold indexes counted from 0, hence the + 1; year, hour and
				// minute need no shift beyond the year's startYear offset.
				String time = (startYear + wv_year.getCurrentItem()) + "-"
						+ df.format(wv_month.getCurrentItem() + 1) + "-"
						+ df.format(wv_day.getCurrentItem() + 1) + " "
						+ df.format(wv_hours.getCurrentItem()) + ":" + df.format(wv_mins.getCurrentItem());
				// setCalendarTime() must have been called first, or this call throws.
				calendarTimeCallBack.getDataTime(time);
				dialog.dismiss();
			}
		});
		btn_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		// Uses the screen width held in Variable, so ScreenUtil.initScreenProperties must have run
		// first. For example, 720 pixels at density 2.0 gives a content width of 660.
		dialog.setContentView(view, new ViewGroup.LayoutParams((int) (Variable.WIDTH - 30 * Variable.DESITY), ViewGroup.LayoutParams.WRAP_CONTENT));
		return dialog;
	}

	/**
	 * Each wheel gets zero width and a share of the row by weight, and sizes its own height from
	 * its text size.
	 */
	private WheelView addWheel(LinearLayout parent, float weight) {
		WheelView wheel = new WheelView(context, null);
		parent.addView(wheel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, weight));
		return wheel;
	}

	/**
	 * Buttons split the row equally at weight 1 and are 44 density-scaled units tall. The callers
	 * add a margin on the inner side of each button to leave a gap between them.
	 */
	private Button addButton(LinearLayout parent, String text, int background) {
		Button button = new Button(context);
		button.setText(text);
		button.setTextColor(0xFFFFFFFF);
		button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		button.setBackgroundResource(background);
		float density = context.getResources().getDisplayMetrics().density;
		parent.addView(button, new LinearLayout.LayoutParams(0, (int) (44 * density), 1));
		return button;
	}

	/**
	 * month is 0-based as in Calendar.MONTH.
	 */
	private static int getDaysOfMonth(int year, int month) {
		// clear() drops the time of day and all other fields so only the given year and month
		// count. getActualMaximum then returns 28 to 31, with leap years included.
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, month, 1);
		return c.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	public interface CalendarTimeCallBack {
		public void getDataTime(String time);
	}
}
