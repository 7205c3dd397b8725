/*
 * Holds one forum's attributes as a Serializable value with getters only. It has no setters and no
 * constructor taking values, so its fields can be filled only by means that bypass them, such as
 * Java deserialization or reflection. Name and description are raw bytes rather than strings, and
 * child is untyped.
 */
package com.galnovio.gfan.bbs.vo;

import java.io.Serializable;

public class Forum implements Serializable{
	/**
	 * Changing this value makes previously serialized Forum objects unreadable.
	 */
	private static final long serialVersionUID = -5923811451944192883L;
	private Object child;
	private boolean is_protected;
	private String logo_url;
	private byte[] description;
	private String forum_id;
	private int unread_count;
	private String parent_id;
	private byte[] forum_name;
	private boolean new_post;
	private String url;
	private boolean sub_only;

	public String getForum_id() {
		return this.forum_id;
	}

	public byte[] getForum_name() {
		return this.forum_name;
	}

	public byte[] getDescription() {
		return this.description;
	}

	public Object getChild() {
		return child;
	}

	public String getParent_id() {
		return parent_id;
	}

	public String getLogo_url() {
		return this.logo_url;
	}

	public int getUnread_count() {
		return unread_count;
	}

	public boolean isNew_post() {
		return new_post;
	}

	public boolean isIs_protected() {
		return this.is_protected;
	}

	public String getUrl() {
		return url;
	}

	public boolean isSub_only() {
		return sub_only;
	}
}
