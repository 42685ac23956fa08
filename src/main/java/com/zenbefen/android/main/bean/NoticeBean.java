/*
 * Plain data holder for one notice: the task id, the notice text and its creation time, all kept
 * as strings and reached through matching getters and setters.
 */
package com.zenbefen.android.main.bean;

/**
 * One notice of the message list; tid is the task it is about, which a tap opens.
 */
public class NoticeBean {
	private String tid;// 任务Id
	private String content;// 通知内容
	private String create_time;// 创建时间

	public String getTid() {
		return tid;
	}

	public void setTid(String tid) {
		this.tid = tid;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getCreate_time() {
		return create_time;
	}

	public void setCreate_time(String create_time) {
		this.create_time = create_time;
	}

}
