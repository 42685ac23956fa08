/*
 * Builds a dialog with four cyclic wheels for choosing a start and an end time of day, prefilled
 * from two optional dates, and hands the chosen range back as text. The callback must be set with
 * setCalendarTime before confirm is pressed, and the caller must show the returned Dialog itself.
 * Confirming asks Util.checkTime whether the range is accepted; an accepted range is formatted
 * like "09:05-10:30" and the dialog closes, while a rejected one shows a toast and leaves the
 * dialog open.
 */
package com.zenbefen.android.main.interfaces;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.zenbefen.android.main.calendar.NumericWheelAdapter;
import com.zenbefen.android.main.calendar.WheelView;
import com.zenbefen.android.main.component.CustomToast;
import com.zenbefen.android.main.constants.Variable;
import com.zenbefen.android.main.util.Util;
import com.zenbefen.android.wakeup.R;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 时间段选择对话框
 */
public class CalendarTime2 {
	private Context context;
	private Dialog dialog;
	private Date mDate1;
	private Date mDate2;
	public CalendarTimeCallBack calendarTimeCallBack;
	public CalendarTime2(Context context,Date date1,Date date2){
		this.context=context;
		this.mDate1 = date1;
		this.mDate2 = date2;
	}
	
	public void setCalendarTime(CalendarTimeCallBack calendarTimeCallBack){
		this.calendarTimeCallBack=calendarTimeCallBack;
	}
	
	public Dialog showDateTimePicker(){
		Calendar calendar = Calendar.getInstance();
		Calendar calendar2 = Calendar.getInstance();
		// A null start date leaves the start at the current time.
		if (null != mDate1) {
			calendar.setTime(mDate1);
		}
		if (null != mDate2) {
			calendar2.setTime(mDate2);
		} else {
			// A null end date defaults to now plus 30 minutes, e.g. opened at 14:10 the wheels
			// read 14:10 and 14:40.
			calendar2.setTimeInMillis(System.currentTimeMillis() + 30 * 60 * 1000);
		}
		
		final int h = calendar.get(Calendar.HOUR_OF_DAY);
		final int min = calendar.get(Calendar.MINUTE);
		final int h2 = calendar2.get(Calendar.HOUR_OF_DAY);
		final int min2 = calendar2.get(Calendar.MINUTE);
		dialog=new Dialog(context,R.style.dialog);
		LayoutInflater inflater=(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view=inflater.inflate(R.layout.time_layout2, null);
		final WheelView wv_hours = (WheelView)view. findViewById(R.id.hour);
		// Each adapter starts at 0, so a wheel's item index equals its hour or minute value and
		// setCurrentItem(h) selects that hour directly.
		wv_hours.setAdapter(new NumericWheelAdapter(0, 23));
		wv_hours.setCyclic(true);
		wv_hours.setCurrentItem(h);
		wv_hours.setLabel("时");

		final WheelView wv_mins = (WheelView)view.findViewById(R.id.mins);
		wv_mins.setAdapter(new NumericWheelAdapter(0, 59, "%02d"));
		wv_mins.setCyclic(true);
		wv_mins.setCurrentItem(min);
		wv_mins.setLabel("分");

		final WheelView wv_hours2 = (WheelView)view. findViewById(R.id.hour2);
		wv_hours2.setAdapter(new NumericWheelAdapter(0, 23));
		wv_hours2.setCyclic(true);
		wv_hours2.setCurrentItem(h2);
		wv_hours2.setLabel("时");

		final WheelView wv_mins2 = (WheelView)view.findViewById(R.id.mins2);
		wv_mins2.setAdapter(new NumericWheelAdapter(0, 59, "%02d"));
		wv_mins2.setCyclic(true);
		wv_mins2.setCurrentItem(min2);
		wv_mins2.setLabel("分");

		// Wheel text scales with screen density, e.g. density 2.0 gives 30.
		int textSize = (int) (Variable.DESITY*15);
		wv_hours.TEXT_SIZE = textSize;
		wv_mins.TEXT_SIZE = textSize;
		wv_hours2.TEXT_SIZE = textSize;
		wv_mins2.TEXT_SIZE = textSize;

		Button btn_sure = (Button) view.findViewById(R.id.btn_datetime_sure);
		Button btn_cancel = (Button) view.findViewById(R.id.btn_datetime_cancel);
		btn_sure.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean ifCheck=Util.checkTime(wv_hours.getCurrentItem(), 
						wv_mins.getCurrentItem(), 
						wv_hours2.getCurrentItem(), 
						wv_mins2.getCurrentItem());
				if(ifCheck){//代表时间符合要求
				    StringBuilder sb=new StringBuilder();
					DecimalFormat df = new DecimalFormat("00"); 
				    sb.append(df.format(wv_hours.getCurrentItem())+":"+df.format(wv_mins.getCurrentItem()));
				    sb.append("-");
				    sb.append(df.format(wv_hours2.getCurrentItem())+":"+df.format(wv_mins2.getCurrentItem()));
					// Throws if no callback was set, since calendarTimeCallBack is used without a
					// null check.
					calendarTimeCallBack.getDataTime(sb.toString());
			        dialog.dismiss();
				}else{//时间不符合要求
					CustomToast.makeText(context, "时间间隔必须大于30分钟", Toast.LENGTH_SHORT).show();
				}
			}
		});
		btn_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		// Dialog width is Variable.WIDTH minus 30 density-scaled units, e.g. 720 at density 2.0
		// gives 660.
		dialog.setContentView(view, new ViewGroup.LayoutParams((int)(Variable.WIDTH-30*Variable.DESITY), ViewGroup.LayoutParams.WRAP_CONTENT));
		return dialog;
	}
	
	public interface CalendarTimeCallBack{
		public void getDataTime(String time);
	}
}
