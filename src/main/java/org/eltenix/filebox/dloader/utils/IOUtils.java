/*
 * Closes any Closeable while swallowing IOException, so cleanup in catch and finally blocks cannot
 * replace the original error with a close failure.
 */
package org.eltenix.filebox.dloader.utils;

import java.io.Closeable;
import java.io.IOException;

/**
 * Stream helpers.
 */
public class IOUtils {
	/**
	 * Closes the stream or file, ignoring null and any IOException.
	 */
	public static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				// Ignored.
			}
		}
	}
}
