package org.eltenix.filebox.dloader.data;

/**
 * Status enum revealing URL status
 */
public enum UrlStatus {
	/**
	 * Unlike ItemStatus, these carry no code and are not stored by DataProvider.
	 */
	OK,
	NOT_FOUND,
	NO_LONGER_AVAILABLE,
	INVALID
}
