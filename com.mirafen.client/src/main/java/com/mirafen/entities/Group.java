package com.mirafen.entities;

/**
 * A group of users, or a channel: snippets are shared with groups and published on channels.
 */
public class Group {
	private int id;
	private String name;
	/** True when the user may post snippets into this group. */
	private boolean writable;

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public boolean isWritable() {
		return writable;
	}

	@Override
	public String toString() {
		return name + "(" + id + ")";
	}
}
