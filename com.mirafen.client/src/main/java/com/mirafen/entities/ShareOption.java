package com.mirafen.entities;

/**
 * Who can see a snippet: everyone (Public), only its creator (Private) or the members of its owner
 * group (Protected).
 */
public enum ShareOption {
	Public, Private, Protected
}
