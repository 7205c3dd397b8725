/*
 * Holds one topic's list and detail data as a Serializable value. Titles, names and content are
 * kept as raw byte arrays, while ids and urls are strings. Only forum name, full content and the
 * image array have setters, so the remaining fields are filled by means outside the class, such as
 * deserialization or reflection.
 */
package com.galnovio.gfan.bbs.vo;

import java.io.Serializable;
import java.util.Date;

public class Topic implements Serializable {
	private static final long serialVersionUID = -3494351016464883759L;
	private String forum_id;
	private String topic_id;
	private byte[] forum_name;
	private byte[] topic_title;
	private byte[] topic_author_name;
	private String icon_url;
	private Date last_reply_time;
	private int reply_number;
	private boolean new_post;
	private int view_number;
	private byte[] short_content;
	private String author_info;//简介
	private String update_info;//更新信息
	private byte[] full_content;//正文
	private Object[] all_image;//附件
	private byte[] post_author_name;//帖子作者用户名
	
	public String getForum_id() {
		return forum_id;
	}
	public String getTopic_id() {
		return topic_id;
	}
	public byte[] getForum_name() {
		return forum_name;
	}
	public void setForum_name(byte[] forum_name) {
		this.forum_name = forum_name;
	}
	public byte[] getTopic_title() {
		return topic_title;
	}
	public byte[] getTopic_author_name() {
		return topic_author_name;
	}
	public String getIcon_url() {
		return icon_url;
	}
	public Date getLast_reply_time() {
		return last_reply_time;
	}
	/**
	 * Counts and the new-post flag are returned boxed from primitive fields, so these getters
	 * never return null; a count that was never set reads as 0.
	 */
	public Integer getReply_number() {
		return reply_number;
	}
	public Boolean getNew_post() {
		return new_post;
	}
	public Integer getView_number() {
		return view_number;
	}
	public byte[] getShort_content() {
		return short_content;
	}
	public String getAuthor_info() {
		return author_info;
	}
	public String getUpdate_info() {
		return update_info;
	}
	public byte[] getFull_content() {
		return full_content;
	}
	public void setFull_content(byte[] full_content) {
		this.full_content = full_content;
	}
	public byte[] getPost_author_name() {
		return post_author_name;
	}
	/**
	 * Elements are untyped Objects, so callers must cast them to whatever the filling code stored.
	 */
	public Object[] getAll_image() {
		return all_image;
	}
	public void setAll_image(Object[] all_image) {
		this.all_image = all_image;
	}
	
}
