package org.eltenix.filebox.dloader;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
