/*
 * Holds one user's profile, counters, service schedule, token and shell-coin wallet fields as
 * plain strings, and moves them between Android components through a Parcel. Getters and setters
 * read and write the fields one-to-one with no checks, so null and non-numeric text pass through
 * unchanged. writeToParcel emits all 27 fields in a fixed sequence, and CREATOR.createFromParcel
 * reads them back in that same sequence; that shared order is the only thing tying a parcelled
 * slot to its field. toString builds a short comma-joined summary of selected fields.
 */
package com.zenbefen.android.main.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Every field is a String, including the counts, flags and times, so callers must parse numbers or
 * flags themselves and handle null for any value the source left unset.
 */
public class UserBean implements Parcelable{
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
	private String access_token;//Token令牌
	private String beike_num;// 贝壳币数量（钱包）
	private String is_allow_beike;// 是否允许贝壳币进行支付
	private String allow_beike_num;// 允许使用贝壳币的数量
	
	private String home_url;// 个人主页url
	private String photo_data;// 相册
	
	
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

	public String getAccess_token() {
		return access_token;
	}

	public void setAccess_token(String access_token) {
		this.access_token = access_token;
	}

	public String getBeike_num() {
		return beike_num;
	}

	public void setBeike_num(String beike_num) {
		this.beike_num = beike_num;
	}

	public String getIs_allow_beike() {
		return is_allow_beike;
	}

	public void setIs_allow_beike(String is_allow_beike) {
		this.is_allow_beike = is_allow_beike;
	}

	public String getAllow_beike_num() {
		return allow_beike_num;
	}

	public void setAllow_beike_num(String allow_beike_num) {
		this.allow_beike_num = allow_beike_num;
	}

	public String getHome_url() {
		return home_url;
	}

	public void setHome_url(String home_url) {
		this.home_url = home_url;
	}

	public String getPhoto_data() {
		return photo_data;
	}

	public void setPhoto_data(String photo_data) {
		this.photo_data = photo_data;
	}

	/**
	 * Returns 0 because the bean holds only strings and no file descriptors, so no special-content
	 * flag applies.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes fields by position, with no names or tags, and ignores flags because no field is
	 * itself Parcelable. A new field must be written here and read in createFromParcel at the same
	 * index. Otherwise every later value shifts: for example, dropping only the ip write would
	 * make createFromParcel load order_id into ip and user_name into order_id, and so on down the
	 * list.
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
		// The token travels inside the parcel even though toString leaves it out.
		dest.writeString(access_token);
		dest.writeString(beike_num);
		dest.writeString(is_allow_beike);
		dest.writeString(allow_beike_num);
		dest.writeString(home_url);
		dest.writeString(photo_data);
		
	}
	
	
	/**
	 * The Parcelable framework looks up this static field by the name CREATOR to rebuild UserBean
	 * instances and arrays of them.
	 */
	public static final Parcelable.Creator<UserBean> CREATOR = new Parcelable.Creator<UserBean>() {
		
		@Override
		public UserBean[] newArray(int size) {
			// Only allocates the array; its elements stay null until the caller fills them.
			return new UserBean[size];
		}
		
		@Override
		public UserBean createFromParcel(Parcel source){
			// Uses the implicit no-argument constructor and then assigns fields directly instead
			// of through setters, so logic added to a setter would not run for beans rebuilt from
			// a parcel.
			UserBean item = new UserBean();
			// Each readString returns the next string in write order, or null where null was
			// written; the 1st read yields id and the 27th yields photo_data.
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
			item.access_token = source.readString();
			item.beike_num = source.readString();
			item.is_allow_beike = source.readString();
			item.allow_beike_num = source.readString();
			item.home_url = source.readString();
			item.photo_data = source.readString();
			return item;
		}
	};

	
	@Override
	public String toString() {
		// Joins eleven fields with commas: name, avatar path, sex, phone, flowers, refused
		// payments, eggs, refused appointments, failed appointments, shell coins, brief. String
		// concatenation prints an unset field as "null", so a bean with only user_name "A" set
		// gives "A,null,null,…,null". refuse_pay_num comes before eggs_num here, unlike the field
		// order, and id, ip, the token and the times are left out.
		return user_name + "," + index_pic + "," + sex + "," + telephone + "," + flowers_num + "," + refuse_pay_num+ ","+eggs_num+","+ refuse_appoint_num + "," + fail_appoint_num +","+ beike_num + "," + brief;
	}
	
}
