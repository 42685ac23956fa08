/*
 * Carries a wake-up matter between screens in an Intent or Bundle. writeToParcel flattens the two
 * Strings, and CREATOR builds a new object from them, so the receiver gets an object of its own. A
 * null value or text survives the trip as null.
 */
package com.zenbefen.android.main.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One wake-up matter (叫醒事项): value is the id sent as content_type, text what is shown.
 */
public class ContentBean implements Parcelable {
	private String value;
	private String text;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	@Override
	public int describeContents() {
		// 0 because the object holds no file descriptors.
		return 0;
	}

	/**
	 * value, then text; createFromParcel reads them in the same order.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(value);
		dest.writeString(text);
	}

	/**
	 * Android looks this field up by name, so it must stay public, static and named CREATOR.
	 */
	public static final Parcelable.Creator<ContentBean> CREATOR = new Parcelable.Creator<ContentBean>() {

		@Override
		public ContentBean[] newArray(int size) {
			// Elements start as null; Android fills them when it reads an array.
			return new ContentBean[size];
		}

		@Override
		public ContentBean createFromParcel(Parcel source) {
			ContentBean item = new ContentBean();
			item.value = source.readString();
			item.text = source.readString();
			return item;
		}
	};

}
