/*
 * Represents one wake-up task record as ten strings passed between Android components through a
 * Parcel: publisher and acceptor ids, payment and content types, wake time, status, order id and
 * the two timestamps. writeToParcel and CREATOR.createFromParcel use the same fixed ten-slot
 * order, which maps each parcelled value back to its field.
 */
package com.zenbefen.android.main.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Ids, types, status and times all stay raw strings; nothing here parses or validates them, so
 * callers must handle null and the value formats themselves.
 */
public class WakeTaskBean implements Parcelable {
	private String id;
	private String publish_user_id;// 发起端Id
	private String accept_user_id;// 接收端Id
	private String pay_type;// 支付方式
	private String content_type;// 语音类型
	private String wake_time;// 唤醒时间
	private String status;// 任务状态
	private String order_id;// 订单Id
	private String create_time;// 创建时间
	private String update_time;// 更新时间

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPublish_user_id() {
		return publish_user_id;
	}

	public void setPublish_user_id(String publish_user_id) {
		this.publish_user_id = publish_user_id;
	}

	public String getAccept_user_id() {
		return accept_user_id;
	}

	public void setAccept_user_id(String accept_user_id) {
		this.accept_user_id = accept_user_id;
	}

	public String getPay_type() {
		return pay_type;
	}

	public void setPay_type(String pay_type) {
		this.pay_type = pay_type;
	}

	public String getContent_type() {
		return content_type;
	}

	public void setContent_type(String content_type) {
		this.content_type = content_type;
	}

	public String getWake_time() {
		return wake_time;
	}

	public void setWake_time(String wake_time) {
		this.wake_time = wake_time;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getOrder_id() {
		return order_id;
	}

	public void setOrder_id(String order_id) {
		this.order_id = order_id;
	}

	public String getCreate_time() {
		return create_time;
	}

	public void setCreate_time(String create_time) {
		this.create_time = create_time;
	}

	public String getUpdate_time() {
		return update_time;
	}

	public void setUpdate_time(String update_time) {
		this.update_time = update_time;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The slot order is id, publisher, acceptor, pay type, content type, wake time, status,
		// order id, create time, update time. Removing only the content_type write would make
		// createFromParcel put wake_time into content_type and status into wake_time, shifting
		// every later field one place.
		dest.writeString(id);
		dest.writeString(publish_user_id);
		dest.writeString(accept_user_id);
		dest.writeString(pay_type);
		dest.writeString(content_type);
		dest.writeString(wake_time);
		dest.writeString(status);
		dest.writeString(order_id);
		dest.writeString(create_time);
		dest.writeString(update_time);

	}

	public static final Parcelable.Creator<WakeTaskBean> CREATOR = new Parcelable.Creator<WakeTaskBean>() {

		@Override
		public WakeTaskBean[] newArray(int size) {
			// Allocates only; the elements stay null.
			return new WakeTaskBean[size];
		}

		@Override
		public WakeTaskBean createFromParcel(Parcel source) {
			// Built with the implicit no-argument constructor and filled by direct field
			// assignment, so setters are never invoked here.
			WakeTaskBean item = new WakeTaskBean();
			// Reads follow the write order exactly: the 1st read is id and the 10th is
			// update_time.
			item.id = source.readString();
			item.publish_user_id = source.readString();
			item.accept_user_id = source.readString();
			item.pay_type = source.readString();
			item.content_type = source.readString();
			item.wake_time = source.readString();
			item.status = source.readString();
			item.order_id = source.readString();
			item.create_time = source.readString();
			item.update_time = source.readString();
			return item;
		}
	};

}
