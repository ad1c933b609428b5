package com.mirafen.entities;

import com.mirafen.wsframework.UserWS;

import java.util.ArrayList;
import java.util.List;

/**
 * The logged in user, as the server describes it. Groups and channels are asked to the server on
 * first use and kept until a forced refresh.
 */
public class User {
	private int id;
	private String nickName;
	private String email;
	private int personalGroupID;
	private int defaultGroupID;

	private transient List<Group> groups;
	private transient List<Group> channels;

	public boolean isValid() {
		return id > 0;
	}

	public int getId() {
		return id;
	}

	public String getNickName() {
		return nickName;
	}

	public String getEmail() {
		return email;
	}

	/** The group that only this user is in: snippets shared with it are private. */
	public int getPersonalGroupID() {
		return personalGroupID;
	}

	/** The group that new snippets are shared with unless the user picks another. */
	public int getDefaultGroupID() {
		return defaultGroupID;
	}

	/**
	 * @return a new list with every group of the user (the personal one included)
	 */
	public synchronized List<Group> getGroups(boolean forceRefresh) {
		if (groups == null || forceRefresh) {
			List<Group> fresh = new UserWS().getUserGroups();
			if (fresh != null)
				groups = fresh;
		}
		return groups == null ? new ArrayList<Group>() : new ArrayList<Group>(groups);
	}

	/**
	 * @return a new list with the groups the user may post snippets into
	 */
	public List<Group> getWritableGroups(boolean forceRefresh) {
		List<Group> res = new ArrayList<Group>();
		for (Group g : getGroups(forceRefresh))
			if (g.isWritable())
				res.add(g);
		return res;
	}

	/**
	 * @return a new list with the channels the user is subscribed to
	 */
	public synchronized List<Group> getChannels(boolean forceRefresh) {
		if (channels == null || forceRefresh) {
			List<Group> fresh = new UserWS().getUserChannels();
			if (fresh != null)
				channels = fresh;
		}
		return channels == null ? new ArrayList<Group>() : new ArrayList<Group>(channels);
	}

	@Override
	public String toString() {
		return nickName + "(" + id + ")";
	}
}
