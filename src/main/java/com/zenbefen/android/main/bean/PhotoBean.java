/*
 * Carries one album photo, made of its id, its picture address and its height-to-width ratio. The
 * class is Parcelable so it can travel in Intents and Bundles. writeToParcel and
 * CREATOR.createFromParcel must agree on the order and type of every field.
 */
package com.zenbefen.android.main.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One photo of a user's album. A bean made with the no-argument constructor has a null id and
 * url, which the photo grid shows as its "add picture" cell.
 */
public class PhotoBean implements Parcelable {
	private String id;// 图片Id
	private String imgUrl;// 图片地址
	/**
	 * Height over width, so 1.5 is a portrait picture; 0 when the size is unknown.
	 */
	private float rate;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public float getRate() {
		return rate;
	}

	public void setRate(float rate) {
		this.rate = rate;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * id, imgUrl and rate, in that order; createFromParcel reads them back in the same order.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(imgUrl);
		// The ratio is written as a float, so the reader must use readFloat at this same position.
		// A new field must go in at the same place in both methods.
		dest.writeFloat(rate);
	}

	/**
	 * Android looks this field up by name, so it must stay public, static and named CREATOR.
	 */
	public static final Parcelable.Creator<PhotoBean> CREATOR = new Parcelable.Creator<PhotoBean>() {

		@Override
		public PhotoBean[] newArray(int size) {
			return new PhotoBean[size];
		}

		@Override
		public PhotoBean createFromParcel(Parcel source) {
			// Fills the fields directly rather than through the setters. A null id or url written
			// to the parcel reads back as null, so an "add picture" bean stays one after the trip.
			PhotoBean item = new PhotoBean();
			item.id = source.readString();
			item.imgUrl = source.readString();
			item.rate = source.readFloat();
			return item;
		}
	};

}
