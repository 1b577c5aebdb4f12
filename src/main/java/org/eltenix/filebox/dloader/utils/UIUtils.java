/*
 * Reports whether the platform has ActionBar by trying to load that class by name.
 */
package org.eltenix.filebox.dloader.utils;

public class UIUtils {
	public static boolean hasActionBar() {
		boolean result = false;
		try {
			Class.forName("android.app.ActionBar");
			result = true;
		} catch (ClassNotFoundException e) {
		}
		return result;
	}
}
