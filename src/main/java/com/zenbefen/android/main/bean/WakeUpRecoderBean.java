/*
 * Holds one wake-up record as eleven strings passed through a Parcel: creation time, appointing
 * and accepting user names, an avatar path, wake time, pay, content and status texts, and raw
 * status and task status. writeToParcel and CREATOR.createFromParcel share one eleven-slot order
 * that maps each value back to its field.
 */
package com.zenbefen.android.main.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * status, status_text and task_status are independent fields; nothing here derives one from
 * another or keeps them consistent, so each must be filled from its own source.
 */
public class WakeUpRecoderBean implements Parcelable {
	private String id;
	private String create_time;// 创建时间
	private String appoint_user_name;// 预约人
	private String accept_user_name;// 接收人
	/**
	 * Named indexpic, without the underscore that index_pic has in the user beans, so code copying
	 * avatar paths between them must map the names explicitly.
	 */
	private String indexpic;// 头像路径
	private String wake_time;// 唤醒时间
	private String pay_type_text;// 支付方式文字
	private String content_type_text;// 内容类型文字
	private String status_text;// 状态文字
	private String status;// 状态
	private String task_status;// 任务状态
	

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCreate_time() {
		return create_time;
	}

	public void setCreate_time(String create_time) {
		this.create_time = create_time;
	}

	public String getAppoint_user_name() {
		return appoint_user_name;
	}

	public void setAppoint_user_name(String appoint_user_name) {
		this.appoint_user_name = appoint_user_name;
	}

	public String getAccept_user_name() {
		return accept_user_name;
	}

	public void setAccept_user_name(String accept_user_name) {
		this.accept_user_name = accept_user_name;
	}

	public String getIndexpic() {
		return indexpic;
	}

	public void setIndexpic(String indexpic) {
		this.indexpic = indexpic;
	}

	public String getWake_time() {
		return wake_time;
	}

	public void setWake_time(String wake_time) {
		this.wake_time = wake_time;
	}
	
	public String getPay_type_text() {
		return pay_type_text;
	}

	public void setPay_type_text(String pay_type_text) {
		this.pay_type_text = pay_type_text;
	}

	public String getContent_type_text() {
		return content_type_text;
	}

	public void setContent_type_text(String content_type_text) {
		this.content_type_text = content_type_text;
	}

	public String getStatus_text() {
		return status_text;
	}

	public void setStatus_text(String status_text) {
		this.status_text = status_text;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
	
	public String getTask_status() {
		return task_status;
	}

	public void setTask_status(String task_status) {
		this.task_status = task_status;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writes in declaration order, with status in slot 10 and task_status in slot 11. Both are
		// strings, so swapping these two writes without swapping the matching reads would silently
		// exchange their values instead of failing.
		dest.writeString(id);
		dest.writeString(create_time);
		dest.writeString(appoint_user_name);
		dest.writeString(accept_user_name);
		dest.writeString(indexpic);
		dest.writeString(wake_time);
		dest.writeString(pay_type_text);
		dest.writeString(content_type_text);
		dest.writeString(status_text);
		dest.writeString(status);
		dest.writeString(task_status);
	}
	
	
	public static final Parcelable.Creator<WakeUpRecoderBean> CREATOR = new Parcelable.Creator<WakeUpRecoderBean>() {
		
		@Override
		public WakeUpRecoderBean[] newArray(int size) {
			// Allocates only; the elements stay null.
			return new WakeUpRecoderBean[size];
		}
		
		@Override
		public WakeUpRecoderBean createFromParcel(Parcel source){
			// Uses the implicit no-argument constructor and direct field assignment, so setters
			// are bypassed for rebuilt records.
			WakeUpRecoderBean item = new WakeUpRecoderBean();
			item.id = source.readString();
			item.create_time = source.readString();
			item.appoint_user_name = source.readString();
			item.accept_user_name = source.readString();
			item.indexpic = source.readString();
			item.wake_time = source.readString();
			item.pay_type_text = source.readString();
			item.content_type_text = source.readString();
			item.status_text = source.readString();
			item.status = source.readString();
			item.task_status = source.readString();
			return item;
		}
	};

}
