/*
 * A plain holder of one message and its reply. Both times stay as the Strings received, so no date
 * is parsed here and any ordering by them is by text. A reply_time is meaningful only when reply
 * is not empty.
 */
package com.zenbefen.android.main.bean;

/**
 * One message left on a task and its reply. Kept in the local message cache through FinalDb
 * (table per class, the int id as key), so it keeps a plain no-argument constructor. An empty
 * reply means it has not been answered yet.
 */
public class MessageBean {
	/**
	 * The cache key; it has no accessor in this class.
	 */
	private int id;
	private String content;// 留言内容
	private String create_time;// 留言时间
	private String reply;// 回复内容
	private String reply_time;// 回复时间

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

	public String getReply() {
		return reply;
	}

	public void setReply(String reply) {
		this.reply = reply;
	}

	public String getReply_time() {
		return reply_time;
	}

	public void setReply_time(String reply_time) {
		this.reply_time = reply_time;
	}

}
