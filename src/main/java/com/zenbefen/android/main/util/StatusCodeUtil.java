/*
 * Maps integer codes to Chinese display labels for order events and for task states.
 * getStatusContent covers event codes 1 to 24 and returns null for any other value. getTaskStatus
 * covers task codes 1 to 10 and returns an empty string for any other value. The CODE constants
 * hold the same numbers as strings, for callers comparing string codes.
 */
package com.zenbefen.android.main.util;

public class StatusCodeUtil {
	/**
	 * Each CODEn equals the decimal text of n, matching the int cases of getStatusContent; CODE5
	 * is "5" and maps to STATUS5.
	 */
	public static final String CODE1 = "1";
	public static final String CODE2 = "2";
	public static final String CODE3 = "3";
	public static final String CODE4 = "4";
	public static final String CODE5 = "5";
	public static final String CODE6 = "6";
	public static final String CODE7 = "7";
	public static final String CODE8 = "8";
	public static final String CODE9 = "9";
	public static final String CODE10 = "10";
	public static final String CODE11 = "11";
	public static final String CODE12 = "12";
	public static final String CODE13 = "13";
	public static final String CODE14 = "14";
	public static final String CODE15 = "15";
	public static final String CODE16 = "16";
	public static final String CODE17 = "17";
	public static final String CODE18 = "18";
	public static final String CODE19 = "19";
	public static final String CODE20 = "20";
	public static final String CODE21 = "21";
	public static final String CODE22 = "22";
	public static final String CODE23 = "23";
	public static final String CODE24 = "24";
	
	
	/**
	 * Labels for event codes; STATUS1 and STATUS2 share their text with TASKSTATUS1 and
	 * TASKSTATUS2, and STATUS20 with TASKSTATUS9.
	 */
	public static final String STATUS1 = "等待付款";
	public static final String STATUS2 = "已付款";
	public static final String STATUS3 = "被取消";
	public static final String STATUS4 = "被放弃";
	public static final String STATUS5 = "醒客拨通电话";
	public static final String STATUS6 = "客人挂断电话";
	public static final String STATUS7 = "客人给醒客一个鲜花";
	public static final String STATUS8 = "客人给醒客一个鸡蛋";
	public static final String STATUS9 = "醒客给客人一个鲜花";
	public static final String STATUS10 = "醒客给客人一个鸡蛋";
	public static final String STATUS11 = "客人拒付";
	public static final String STATUS12 = "醒客投诉";
	public static final String STATUS13 = "撤销拒付";
	public static final String STATUS14 = "撤销投诉";
	public static final String STATUS15 = "客人拒付有效";
	public static final String STATUS16 = "客人拒付无效";
	public static final String STATUS17 = "醒客投诉有效";
	public static final String STATUS18 = "醒客投诉无效";
	public static final String STATUS19 = "任务严重超时";
	public static final String STATUS20 = "网络差已放弃";
	public static final String STATUS21 = "任务超时, 醒客已解释";
	public static final String STATUS22 = "系统自动给醒客鲜花";
	public static final String STATUS23 = "系统自动给约客鲜花";
	public static final String STATUS24 = "交易已结束";
	
	
	
	
	/**
	 * Returns the event label for code; getStatusContent(7) yields STATUS7, while 0, a negative
	 * code or 25 yields null, so callers must check before use.
	 */
	public static String getStatusContent(int code){
		// Starts as null, which is the result for any code without a case.
		String str = null;
		switch (code) {
		case 1:
			str = STATUS1;
			break;
		case 2:
			str = STATUS2;
			break;
		case 3:
			str = STATUS3;
			break;
		case 4:
			str = STATUS4;
			break;	
		case 5:
			str = STATUS5;
			break;
		case 6:
			str = STATUS6;
			break;
		case 7:
			str = STATUS7;
			break;
		case 8:
			str = STATUS8;
			break;
		case 9:
			str =STATUS9;
			break;
		case 10:
			str = STATUS10;
			break;
		case 11:
			str = STATUS11;
			break;
		case 12:
			str = STATUS12;
			break;
		case 13:
			str = STATUS13;
			break;
		case 14:
			str = STATUS14;
			break;
		case 15:
			str = STATUS15;
			break;
		case 16:
			str = STATUS16;
			break;
		case 17:
			str = STATUS17;
			break;
		case 18:
			str = STATUS18;
			break;
		case 19:
			str = STATUS19;
			break;
		case 20:
			str = STATUS20;
			break;
		case 21:
			str = STATUS21;
			break;
		case 22:
			str = STATUS22;
			break;
		case 23:
			str = STATUS23;
			break;
		case 24:
			str = STATUS24;
			break;	
		}
		return str;
	}
	
	/**
	 * Labels for the coarser task lifecycle, separate from the per-event labels above.
	 */
	public static final String TASKSTATUS1 = "等待付款";
	public static final String TASKSTATUS2 = "已付款";
	public static final String TASKSTATUS3 = "已取消";
	public static final String TASKSTATUS4 = "已放弃";
	public static final String TASKSTATUS5 = "任务已过期";
	public static final String TASKSTATUS6 = "叫醒已结束";
	public static final String TASKSTATUS7 = "正在仲裁";
	public static final String TASKSTATUS8 = "交易已成功";
	public static final String TASKSTATUS9 = "网络差已放弃";
	public static final String TASKSTATUS10 = "约定已关闭";
	
	
	/**
	 * Returns the task label for code; getTaskStatus(8) yields TASKSTATUS8, and an unknown code
	 * such as 11 yields an empty string.
	 */
	public static String getTaskStatus(int code){
		// Starts as an empty string, unlike getStatusContent, so the result is never null and can
		// be shown directly.
		String str = "";
		switch (code) {
		case 1:
			str = TASKSTATUS1;
			break;
		case 2:
			str = TASKSTATUS2;
			break;
		case 3:
			str = TASKSTATUS3;
			break;
		case 4:
			str = TASKSTATUS4;
			break;	
		case 5:
			str = TASKSTATUS5;
			break;
		case 6:
			str = TASKSTATUS6;
			break;
		case 7:
			str = TASKSTATUS7;
			break;
		case 8:
			str = TASKSTATUS8;
			break;
		case 9:
			str =TASKSTATUS9;
			break;
		case 10:
			str = TASKSTATUS10;
			break;
		}
		
		return str;
	}
}
