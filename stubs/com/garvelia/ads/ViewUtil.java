// Stand-in for the ad framework's view helpers.
package com.garvelia.ads;

import android.content.Context;

public class ViewUtil {

	// the app's package, where the plug-ins look up their resources
	public static final String RESOURCE_PACKAGE_NAME = "org.eltenix.filebox.dloader";

	public static float convertDpToPixel(float dp, Context context) {
		return dp * context.getResources().getDisplayMetrics().density;
	}
}
