/*
 * Caches one icon Drawable per file extension, fetching it once through SystemUtils.getAppIcon and
 * reusing it until clear releases all entries.
 */
package org.eltenix.filebox.dloader.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Application icon may be heavy enough
 */
public class FileIconCache {
    private Context mContext;
    private HashMap<String, Drawable> mIconCache;

    public FileIconCache(Context context) {
        mContext = context;
        mIconCache = new HashMap<String, Drawable>();
    }

    public Drawable getIcon(String fileExtension) {
        Drawable drawable = mIconCache.get(fileExtension);
        if (drawable == null) {
            drawable = SystemUtils.getAppIcon(mContext, new File("fakefile." + fileExtension));
            mIconCache.put(fileExtension, drawable);
        }

        return mIconCache.get(fileExtension);
    }

    public void clear() {
        for (Map.Entry<String, Drawable> item : mIconCache.entrySet()) {
            // Callbacks are detached before the entries are dropped, so cached drawables stop
            // referencing the last view they were drawn in.
            item.getValue().setCallback(null);
            item.setValue(null);
        }

        mIconCache.clear();
    }
}
