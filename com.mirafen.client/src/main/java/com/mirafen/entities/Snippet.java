package com.mirafen.entities;

import com.mirafen.utils.Utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * A piece of code kept on the server, with its title, description, tags and properties.
 */
public class Snippet {
	private long id;
	private String name;
	private String descr;
	private String code;
	private int creatorID;
	private String creatorName;
	private int creatorImageNum;
	/** The group the snippet is shared with; 0 makes it public. */
	private int targetGroupID;
	private int ownerGroupID;
	private ShareOption visib = ShareOption.Private;
	private List<String> tags = new ArrayList<String>();
	private List<SnippetProperty> properties = new ArrayList<SnippetProperty>();
	/** The channels the snippet is published on. */
	private List<Integer> channels = new ArrayList<Integer>();
	private String linkToSource;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescr() {
		return descr;
	}

	public void setDescr(String descr) {
		this.descr = descr;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public int getCreatorID() {
		return creatorID;
	}

	public void setCreatorID(int creatorID) {
		this.creatorID = creatorID;
	}

	public String getCreatorName() {
		return creatorName;
	}

	public int getCreatorImageNum() {
		return creatorImageNum;
	}

	public int getTargetGroupID() {
		return targetGroupID;
	}

	public void setTargetGroupID(int targetGroupID) {
		this.targetGroupID = targetGroupID;
	}

	public int getOwnerGroupID() {
		return ownerGroupID;
	}

	public void setOwnerGroupID(int ownerGroupID) {
		this.ownerGroupID = ownerGroupID;
	}

	public ShareOption getVisib() {
		return visib;
	}

	public void setVisib(ShareOption visib) {
		this.visib = visib;
	}

	public List<String> getTags() {
		return tags;
	}

	public void setTags(List<String> tags) {
		this.tags = tags;
	}

	/** The tags as the user types them: space separated, a tag of several words in quotes. */
	public String stringTags() {
		StringBuilder res = new StringBuilder();
		if (tags != null)
			for (String tag : tags)
				res.append(res.length() > 0 ? " " : "").append(tag.contains(" ") ? "\"" + tag + "\"" : tag);
		return res.toString();
	}

	public List<SnippetProperty> getProperties() {
		return properties;
	}

	public void setProperties(List<SnippetProperty> properties) {
		this.properties = properties;
	}

	/** @return the value of the first property with that name (ignoring case), or null */
	public String getPropertyValue(String propName) {
		if (properties != null)
			for (SnippetProperty p : properties)
				if (p.getName() != null && p.getName().equalsIgnoreCase(propName))
					return p.getValue();
		return null;
	}

	public List<Integer> getChannels() {
		return channels == null ? new ArrayList<Integer>() : channels;
	}

	public String getLinkToSource() {
		return linkToSource;
	}

	/** A digest of the code: snippets with the same code have the same hash. */
	public String getCodeHash() {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(Utils.trimNullSafe(code).getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest)
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			return Integer.toHexString(Utils.trimNullSafe(code).hashCode());
		}
	}

	/**
	 * The creator may edit a snippet, and so may who can write into the group that owns a snippet
	 * shared with a group.
	 */
	public boolean canByEdited(User user, boolean forceRefresh) {
		if (user == null || !user.isValid())
			return false;
		if (user.getId() == creatorID)
			return true;
		if (visib != ShareOption.Protected)
			return false;
		for (Group g : user.getWritableGroups(forceRefresh))
			if (g.getId() == ownerGroupID)
				return true;
		return false;
	}

	/** Only the creator changes who can see a snippet. */
	public boolean isAllowedToChangeVisibility(User user, boolean forceRefresh) {
		return user != null && user.isValid() && user.getId() == creatorID;
	}

	/** A title needs more than 3 characters. */
	public static boolean snippetNameIsValid(String name) {
		return Utils.trimNullSafe(name).length() > 3;
	}

	public static boolean snippetDescrIsValid(String descr) {
		return !Utils.trimNullSafe(descr).isEmpty();
	}

	/** The code needs more than 3 characters. */
	public static boolean snippetCodeIsValid(String code) {
		return Utils.trimNullSafe(code).length() > 3;
	}

	@Override
	public String toString() {
		return "Snippet " + id + ": " + name;
	}
}
