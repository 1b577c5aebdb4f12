/*
 * Download states, each carrying the numeric code stored in the Item table's Status column and
 * string resource ids for display. Codes 100 to 102 (PENDING, WAITING, RUNNING) are what
 * DataProvider treats as queued; every other code counts as history. toString returns the code so
 * a constant can be concatenated straight into SQL, and valueOf(int) maps a stored code back to
 * its constant.
 */
package org.eltenix.filebox.dloader.data;

import android.content.res.Resources;

import org.eltenix.filebox.dloader.R;

public enum ItemStatus {
	
	PENDING(100, R.string.status_pending),
	
	WAITING(101, R.string.status_waiting),
	
	RUNNING(102, R.string.status_running),
	
	SUCCESS(200, R.string.status_success),
	
	CANCELLED(301, R.string.status_cancelled),
	
	/**
	 * Failure constants share status_failure as primary text and are told apart by their secondary
	 * resource.
	 */
	FAILURE_UNKNOWN(300, R.string.status_failure, R.string.status_failure_unknown),
	
	FAILURE_DISK_SPACE(302, R.string.status_failure, R.string.status_failure_disk_space),
	
	FAILURE_DISK_WRITE_ERROR(303, R.string.status_failure, R.string.status_failure_disk_write_error),
	
	FAILURE_SERVER_ERROR(304, R.string.status_failure, R.string.status_failure_server_error),

	FAILURE_SERVER_RETRY_COUNT_REACHED(
			305, R.string.status_failure, R.string.status_failure_server_retry_count_reached),
	
	FAILURE_SERVER_FILE_FORBIDDEN(306, R.string.status_failure, R.string.status_failure_server_file_forbidden),
	
	FAILURE_SERVER_FILE_NOT_FOUND(307, R.string.status_failure, R.string.status_failure_server_file_not_found),
	
	FAILURE_SERVER_FILE_GONE(308, R.string.status_failure, R.string.status_failure_server_file_gone),
	
	;

	/**
	 * Marker compared by getStatusString to tell whether a constant has secondary text.
	 */
	private static final int mEmptySecondaryResId = R.string.status_substatus_empty;

	public final int mStatusCode;
	public final int mPrimaryResId;
	public final int mSecondaryResId;

	/**
	 * Constants built with two arguments get status_substatus_empty as their secondary id, so
	 * getStatusString shows only their primary text.
	 */
	ItemStatus(int statusCode, int primaryResId) {
		this(statusCode, primaryResId, R.string.status_substatus_empty);
	}
	
	ItemStatus(int statusCode, int primaryResId, int secondaryResId) {
		mStatusCode = statusCode;
		mPrimaryResId = primaryResId;
		mSecondaryResId = secondaryResId;
	}
	
	public String getPrimaryStatusString(Resources resources) {
		return resources.getString(mPrimaryResId);
	}
	
	public String getSecondaryStatusString(Resources resources) {
		return resources.getString(mSecondaryResId);
	}
	
	/**
	 * For FAILURE_DISK_SPACE this gives the failure text followed by the disk-space text in
	 * parentheses; for SUCCESS, only the primary text.
	 */
	public String getStatusString(Resources resources) {
		String statusText = resources.getString(mPrimaryResId);
		
		// Append the secondary status (if any)
		if (mSecondaryResId != mEmptySecondaryResId) {
			statusText += " (" + resources.getString(mSecondaryResId) + ")";
		}
		
		return statusText;		
	}
	
	/**
	 * Yields the code, e.g. "102" for RUNNING, not the constant name; name() gives the name, and
	 * Enum.valueOf(String) would reject this output.
	 */
	@Override
	public String toString() {
		return Integer.toString(mStatusCode);
	}

	/**
	 * Overloads the generated valueOf(String) and compares the code against each constant in turn;
	 * a code that falls through lands in PENDING, which the provider counts as queued.
	 */
	public static ItemStatus valueOf(int statusCode) {
		if (statusCode == PENDING.mStatusCode) {
			return PENDING;
			
		} else if (statusCode == WAITING.mStatusCode) {
			return WAITING;
			
		} else if (statusCode == RUNNING.mStatusCode) {
			return RUNNING;
			
		} else if (statusCode == SUCCESS.mStatusCode) {
			return SUCCESS;
			
		} else if (statusCode == CANCELLED.mStatusCode) {
			return CANCELLED;
			
		} else if (statusCode == FAILURE_UNKNOWN.mStatusCode) {
			return FAILURE_UNKNOWN;
			
		} else if (statusCode == FAILURE_DISK_SPACE.mStatusCode) {
			return FAILURE_DISK_SPACE;
			
		} else if (statusCode == FAILURE_DISK_WRITE_ERROR.mStatusCode) {
			return FAILURE_DISK_WRITE_ERROR;
			
		} else if (statusCode == FAILURE_SERVER_ERROR.mStatusCode) {
			return FAILURE_SERVER_ERROR;
			
		} else if (statusCode == FAILURE_SERVER_FILE_FORBIDDEN.mStatusCode) {
			return FAILURE_SERVER_FILE_FORBIDDEN;
			
		} else if (statusCode == FAILURE_SERVER_FILE_GONE.mStatusCode) {
			return FAILURE_SERVER_FILE_GONE;
			
		} else if (statusCode == FAILURE_SERVER_FILE_NOT_FOUND.mStatusCode) {
			return FAILURE_SERVER_FILE_NOT_FOUND;
			
		} else if (statusCode == FAILURE_SERVER_RETRY_COUNT_REACHED.mStatusCode) {
			return FAILURE_SERVER_RETRY_COUNT_REACHED;
			
		} else {
			// catch all; unknown codes map to PENDING
			return PENDING;
		}
	}
}
