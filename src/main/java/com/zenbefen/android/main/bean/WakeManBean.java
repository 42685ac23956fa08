/*
 * Carries one person's profile, counters, service schedule, shell-coin count, album data and a
 * second avatar path as plain strings that travel between Android components through a Parcel. The
 * accessors pass values through untouched. writeToParcel and CREATOR.createFromParcel share one
 * 25-slot positional layout, so the order of writes and reads is the class's whole serialization
 * contract.
 */
package com.zenbefen.android.main.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Its first 21 fields and their parcel slots match UserBean, but the layouts diverge from slot 22.
 * Here slot 22 is mShellNum, 23 is is_allow_beike, 24 is photo_data and 25 is wakeup_man_pic.
 * UserBean writes access_token, beike_num, is_allow_beike, allow_beike_num, home_url and
 * photo_data from slot 22 onward. So a parcel written by one class cannot be read by the other's
 * CREATOR.
 */
public class WakeManBean implements Parcelable {
	private String id;
	private String ip;
	private String order_id;
	private String user_name;//用户名
	private String sex;//性别
	private String age;//年龄
	private String index_pic;//头像路径
	private String telephone;//电话
	private String brief;//简介
	private String flowers_num;//所收到的鲜花数量
	private String eggs_num;//所收到的鸡蛋数量
	private String fail_appoint_num;//失败订单数量
	private String refuse_pay_num;//拒绝支付次数
	private String refuse_appoint_num;//拒绝预约次数
	private String is_wake;// 是否唤醒过服务
	private String pay_type;// 可接受支付的方式
	private String service_date;// 服务时间（日期）
	private String service_stime;// 开始时间
	private String service_etime;// 结束时间
	private String create_time;// 创建时间
	private String update_time;// 更新时间
	/**
	 * The shell-coin count is stored as mShellNum with accessors getmShellNum and setmShellNum,
	 * whereas UserBean keeps its wallet count in beike_num; code copying between the two must map
	 * the names by hand.
	 */
	private String mShellNum;// 貝殼数量
	private String is_allow_beike;// 是否允许使用贝壳币作为支付模式
	private String photo_data;// 相册
	private String wakeup_man_pic;// 唤醒人头像
	

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getOrder_id() {
		return order_id;
	}

	public void setOrder_id(String order_id) {
		this.order_id = order_id;
	}

	public String getUser_name() {
		return user_name;
	}

	public void setUser_name(String user_name) {
		this.user_name = user_name;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getAge() {
		return age;
	}

	public void setAge(String age) {
		this.age = age;
	}

	public String getIndex_pic() {
		return index_pic;
	}

	public void setIndex_pic(String index_pic) {
		this.index_pic = index_pic;
	}

	public String getTelephone() {
		return telephone;
	}

	public void setTelephone(String telephone) {
		this.telephone = telephone;
	}

	public String getBrief() {
		return brief;
	}

	public void setBrief(String brief) {
		this.brief = brief;
	}

	public String getFlowers_num() {
		return flowers_num;
	}

	public void setFlowers_num(String flowers_num) {
		this.flowers_num = flowers_num;
	}

	public String getEggs_num() {
		return eggs_num;
	}

	public void setEggs_num(String eggs_num) {
		this.eggs_num = eggs_num;
	}

	public String getFail_appoint_num() {
		return fail_appoint_num;
	}

	public void setFail_appoint_num(String fail_appoint_num) {
		this.fail_appoint_num = fail_appoint_num;
	}

	public String getRefuse_pay_num() {
		return refuse_pay_num;
	}

	public void setRefuse_pay_num(String refuse_pay_num) {
		this.refuse_pay_num = refuse_pay_num;
	}

	public String getRefuse_appoint_num() {
		return refuse_appoint_num;
	}

	public void setRefuse_appoint_num(String refuse_appoint_num) {
		this.refuse_appoint_num = refuse_appoint_num;
	}

	public String getIs_wake() {
		return is_wake;
	}

	public void setIs_wake(String is_wake) {
		this.is_wake = is_wake;
	}

	public String getPay_type() {
		return pay_type;
	}

	public void setPay_type(String pay_type) {
		this.pay_type = pay_type;
	}

	public String getService_date() {
		return service_date;
	}

	public void setService_date(String service_date) {
		this.service_date = service_date;
	}

	public String getService_stime() {
		return service_stime;
	}

	public void setService_stime(String service_stime) {
		this.service_stime = service_stime;
	}

	public String getService_etime() {
		return service_etime;
	}

	public void setService_etime(String service_etime) {
		this.service_etime = service_etime;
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

	public String getmShellNum() {
		return mShellNum;
	}

	public void setmShellNum(String mShellNum) {
		this.mShellNum = mShellNum;
	}

	public String getIs_allow_beike() {
		return is_allow_beike;
	}

	public void setIs_allow_beike(String is_allow_beike) {
		this.is_allow_beike = is_allow_beike;
	}

	public String getPhoto_data() {
		return photo_data;
	}

	public void setPhoto_data(String photo_data) {
		this.photo_data = photo_data;
	}
	
	/**
	 * Stored apart from index_pic, so the bean carries two separate image paths and callers choose
	 * which one to use.
	 */
	public String getWakeup_man_pic() {
		return wakeup_man_pic;
	}

	public void setWakeup_man_pic(String wakeup_man_pic) {
		this.wakeup_man_pic = wakeup_man_pic;
	}

	/**
	 * Returns 0 since only strings are stored and none is a file descriptor.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Values are read back by position, so this sequence must match createFromParcel exactly. The
	 * counts must match too: 25 writes here against 25 reads there.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(ip);
		dest.writeString(order_id);
		dest.writeString(user_name);
		dest.writeString(sex);
		dest.writeString(age);
		dest.writeString(index_pic);
		dest.writeString(telephone);
		dest.writeString(brief);
		dest.writeString(flowers_num);
		dest.writeString(eggs_num);
		dest.writeString(fail_appoint_num);
		dest.writeString(refuse_pay_num);
		dest.writeString(refuse_appoint_num);
		dest.writeString(is_wake);
		dest.writeString(pay_type);
		dest.writeString(service_date);
		dest.writeString(service_stime);
		dest.writeString(service_etime);
		dest.writeString(create_time);
		dest.writeString(update_time);
		dest.writeString(mShellNum);
		dest.writeString(is_allow_beike);
		dest.writeString(photo_data);
		dest.writeString(wakeup_man_pic);

	}
	
	/**
	 * Static field the Parcelable framework finds by the name CREATOR; unparcelling a WakeManBean
	 * throws if it is absent.
	 */
	public static final Parcelable.Creator<WakeManBean> CREATOR = new Parcelable.Creator<WakeManBean>() {
		
		@Override
		public WakeManBean[] newArray(int size) {
			// Allocates only; the slots stay null.
			return new WakeManBean[size];
		}
		
		@Override
		public WakeManBean createFromParcel(Parcel source){
			// Built with the implicit no-argument constructor and filled by direct field
			// assignment, so any setter logic is bypassed.
			WakeManBean item = new WakeManBean();
			// Reads advance one string at a time: read 1 gives id, read 22 gives mShellNum and
			// read 25 gives wakeup_man_pic. A null written in any slot comes back as null.
			item.id = source.readString();
			item.ip = source.readString();
			item.order_id = source.readString();
			item.user_name = source.readString();
			item.sex = source.readString();
			item.age = source.readString();
			item.index_pic = source.readString();
			item.telephone = source.readString();
			item.brief = source.readString();
			item.flowers_num = source.readString();
			item.eggs_num = source.readString();
			item.fail_appoint_num = source.readString();
			item.refuse_pay_num = source.readString();
			item.refuse_appoint_num = source.readString();
			item.is_wake = source.readString();
			item.pay_type = source.readString();
			item.service_date = source.readString();
			item.service_stime = source.readString();
			item.service_etime = source.readString();
			item.create_time = source.readString();
			item.update_time = source.readString();
			item.mShellNum = source.readString();
			item.is_allow_beike = source.readString();
			item.photo_data = source.readString();
			item.wakeup_man_pic = source.readString();
			return item;
		}
	};

}
