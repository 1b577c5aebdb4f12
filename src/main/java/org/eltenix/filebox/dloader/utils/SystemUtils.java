/*
 * Wraps Android system services for the app: it classifies the active network and its roaming
 * state, offers sleep helpers, shows and hides the soft keyboard, and builds alert dialogs with
 * one to three buttons. It also checks whether any activity can open a file and gets that
 * activity's icon, requests a media scan, and reads the clipboard. Every dialog helper returns
 * null, without showing anything, when the activity is finishing, so callers must allow for null.
 * setupRingtones links file storage, the media store and the "settings" preferences: it copies the
 * sound once, registers it, and records its content URI under a single key.
 */
package org.eltenix.filebox.dloader.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.ClipboardManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.eltenix.filebox.dloader.R;

public class SystemUtils {
	public static final String TAG = "DX";
	
	/**
	 * Codes returned by getConnectionType. CONNECTION_NONE means there is no active network.
	 */
	public static final int CONNECTION_NONE = 0;
	public static final int CONNECTION_UNKNOWN = 1;
	public static final int CONNECTION_WIFI = 2;
	public static final int CONNECTION_CELL_2G = 3;
	public static final int CONNECTION_CELL_3G = 4;
	public static final int CONNECTION_CELL_4G = 5;

	public static int getConnectionType(Context ctx) {
		int result = CONNECTION_NONE;
		ConnectivityManager conManager = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network leaves the result at CONNECTION_NONE.
		NetworkInfo networkInfo = conManager.getActiveNetworkInfo();
		if (networkInfo != null) {
			int type = networkInfo.getType();
			int subType = networkInfo.getSubtype();
			if (type == ConnectivityManager.TYPE_WIFI) {
				result = CONNECTION_WIFI;
			} else if (type == ConnectivityManager.TYPE_WIMAX) {
				result = CONNECTION_CELL_4G;
			} else {
			    boolean isMobile = type == ConnectivityManager.TYPE_MOBILE
			            || type == ConnectivityManager.TYPE_MOBILE_DUN
			            || type == ConnectivityManager.TYPE_MOBILE_HIPRI
			            || type == ConnectivityManager.TYPE_MOBILE_MMS
			            || type == ConnectivityManager.TYPE_MOBILE_SUPL;
			
			    boolean is3G = isMobile
			            && (subType == TelephonyManager.NETWORK_TYPE_UMTS
			                    || subType == TelephonyManager.NETWORK_TYPE_HSDPA
			                    || subType == TelephonyManager.NETWORK_TYPE_HSUPA
			                    || subType == TelephonyManager.NETWORK_TYPE_HSPA
			                    || subType == TelephonyManager.NETWORK_TYPE_EVDO_0
			                    || subType == TelephonyManager.NETWORK_TYPE_EVDO_A);
			    // Mobile connections whose subtype is not one of the six listed are reported as
			    // CONNECTION_CELL_2G. Other non-Wi-Fi types that are not mobile give
			    // CONNECTION_UNKNOWN.
			    result = is3G ? CONNECTION_CELL_3G : isMobile ? CONNECTION_CELL_2G
			            : CONNECTION_UNKNOWN;
			}
		}
		return result;
	}

	public static boolean isConnectionRoaming(Context ctx) {
		boolean isRoaming = false;
		ConnectivityManager conManager = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = conManager.getActiveNetworkInfo();
		if (networkInfo == null) {
			return false;
		}
		int type = networkInfo.getType();
		// Roaming is read only for the same mobile types that getConnectionType uses, so Wi-Fi and
		// other types always report false.
		boolean isMobile = type == ConnectivityManager.TYPE_MOBILE
				|| type == ConnectivityManager.TYPE_MOBILE_DUN
				|| type == ConnectivityManager.TYPE_MOBILE_HIPRI
				|| type == ConnectivityManager.TYPE_MOBILE_MMS
				|| type == ConnectivityManager.TYPE_MOBILE_SUPL;
		if (isMobile) {
			isRoaming = networkInfo.isRoaming();
		}
		return isRoaming;
	}

	public static void sleep(long duration) {
		try {
			// The interruption is swallowed and the thread's interrupted status, which the
			// exception clears, is not set again. Callers that must stop on interrupt should use
			// interruptableSleep.
			Thread.sleep(duration);
		} catch (InterruptedException e) {
		}
	}
	
	public static void interruptableSleep(long duration) throws InterruptedException {
		Thread.sleep(duration);
	}

	public static void sleep(long sleep, long startMilis, long endMilis) {
		// Pads an operation to a minimum duration. For example, sleep 1000, start 0 and end 300
		// sleep for the remaining 700 ms. If elapsed time is already at least sleep, the method
		// returns at once.
		if ((endMilis - startMilis) < sleep) {
			sleep(sleep + startMilis - endMilis);
		}
	}

	public static void showKeyboard(Context context, View v) {
		InputMethodManager mgr = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
	}

	public static void hideKeyboad(Context context, View v) {
		InputMethodManager mgr = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hiding goes through v's window token, so v must be attached to a window. Flags are 0.
		mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	public static AlertDialog showAlertDialog(final Activity activity,
			int title, int message) {
		AlertDialog dialog;
		// A finishing activity gets no dialog, and null is returned instead.
		if (activity.isFinishing()) {
			dialog = null;
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			dialog = builder.setTitle(title).setMessage(message)
					.setCancelable(false).create();
			// The listener is empty, so OK only dismisses. Because setCancelable(false) is set,
			// back cannot close the dialog and OK is the only way out.
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity
					.getResources().getString(android.R.string.ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			dialog.show();
		}
		return dialog;
	}

	public static AlertDialog showAlertDialogWithFinish(
			final Activity activity, int title, int message) {
		AlertDialog dialog;
		if (activity.isFinishing()) {
			dialog = null;
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			dialog = builder.setTitle(title).setMessage(message)
					.setCancelable(false).create();
			// This two-argument setButton sets the positive button. Since the dialog is not
			// cancelable, the user can leave only through OK, which finishes the activity.
			dialog.setButton(activity.getResources().getString(
					android.R.string.ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							activity.finish();
						}
					});
			dialog.show();
		}
		return dialog;
	}

	public static AlertDialog showAlertDialogWtihRunnable(
			final Activity activity, int title, int message,
			final Runnable okAction) {
		AlertDialog dialog;
		if (activity.isFinishing()) {
			dialog = null;
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			// This dialog is cancelable, so closing it with back dismisses it without running
			// okAction.
			dialog = builder.setTitle(title).setMessage(message)
					.setCancelable(true).create();
			dialog.setButton(activity.getResources().getString(
					android.R.string.ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (okAction != null) {
								okAction.run();
							}
						}
					});
			dialog.show();
		}
		return dialog;
	}

	public static AlertDialog showAlertDialogWtihRunnable(
			final Activity activity, int title, int message, int button1Text,
			final Runnable button1Action, int button2Text,
			final Runnable button2Action) {
		AlertDialog dialog;
		if (activity.isFinishing()) {
			dialog = null;
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			dialog = builder.setTitle(title).setMessage(message)
					.setCancelable(true).create();
			// Any action may be null, and that button then only dismisses the dialog.
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity
					.getResources().getString(button1Text),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (button1Action != null) {
								button1Action.run();
							}
						}
					});
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity
					.getResources().getString(button2Text),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (button2Action != null) {
								button2Action.run();
							}
						}
					});
			dialog.show();
		}
		return dialog;
	}

	public static AlertDialog showAlertDialogWtihRunnable(
			final Activity activity, int title, int message, int button1Text,
			final Runnable button1Action, int button2Text,
			final Runnable button2Action, int button3Text,
			final Runnable button3Action) {
		AlertDialog dialog;
		if (activity.isFinishing()) {
			dialog = null;
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			dialog = builder.setTitle(title).setMessage(message)
					.setCancelable(true).create();
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity
					.getResources().getString(button1Text),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (button1Action != null) {
								button1Action.run();
							}
						}
					});
			// The second button goes in the neutral slot between positive and negative.
			dialog.setButton(DialogInterface.BUTTON_NEUTRAL, activity
					.getResources().getString(button2Text),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (button2Action != null) {
								button2Action.run();
							}
						}
					});
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity
					.getResources().getString(button3Text),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (button3Action != null) {
								button3Action.run();
							}
						}
					});
			dialog.show();
		}
		return dialog;
	}
	
	public static AlertDialog showOpenAppUnavailableDialog(
			final Activity activity, final File path) {

		// Find App launches the intent that IntentUtils builds for path. Cancel passes a null
		// action, so it only dismisses.
		Runnable findAppRunnable = new Runnable() {
			@Override
			public void run() {
				activity.startActivity(IntentUtils.createFindAppIntent(activity, path));
			}
		};

		return showAlertDialogWtihRunnable(activity,
				R.string.dialog_title_open_unknown,
				R.string.dialog_text_open_unknown,
				R.string.button_find_app, findAppRunnable,
				R.string.button_cancel, null);
	}

	public static boolean isOpenFileAvailable(Context context, File filePath) {
		final PackageManager packageManager = context.getPackageManager();
		Intent intent = IntentUtils.createOpenFileIntent(filePath);
		// MATCH_DEFAULT_ONLY limits results to activities with the default category, the ones an
		// implicit startActivity can launch.
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}

	public static Drawable getAppIcon(Context context, File path) {
		final PackageManager packageManager = context.getPackageManager();
		Intent intent = IntentUtils.createOpenFileIntent(path);
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY);
		// Returns the icon of the first resolved activity. With no match, it falls back to the
		// app's launcher drawable.
		for (ResolveInfo info : list) {
			return info.loadIcon(packageManager);
		}

		return context.getResources().getDrawable(
				R.drawable.ic_launcher_app);
	}

	public static void performMediaScan(Context context, File file) {
		// Asks the media scanner, by broadcast, to index just this file.
		Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		scanIntent.setData(Uri.fromFile(file));
		context.sendBroadcast(scanIntent);
	}

	public static String getClipboardText(Context context) {
		ClipboardManager clipboardManager = (ClipboardManager) context
				.getSystemService(Context.CLIPBOARD_SERVICE);
		// Uses the text-only clipboard API and returns null when the clipboard holds no text.
		CharSequence text = clipboardManager.getText();
		return text != null ? text.toString() : null;
	}

	public static void setupRingtones(Context context) throws IOException {
		File targetFile = FileUtils.getNotificationSoundFile();
		// The preference is read before the branch. The sound is copied and registered only when
		// the file is missing, and otherwise only a missing preference is filled in.
		String defaultRingtonePref = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
				.getString("Download_NotificationDefault", null);
		if (!targetFile.exists()) {
			try {
				InputStream ringtoneInputStream = new BufferedInputStream(
						context.getResources().openRawResource(
								R.raw.completed));
				FileUtils.copyStreamToFile(ringtoneInputStream, targetFile);
			} catch (IOException ex) {
				// Copy failures are rethrown as a new IOException that wraps the original cause,
				// and no preference is written.
				throw new IOException(ex);
			}

			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA,
					targetFile.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE,
					"Turbo Downloader Completed");
			values.put(MediaStore.MediaColumns.SIZE, targetFile.length());
			values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/ogg");
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, true);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, true);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, false);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

			Uri mediastoreUri = MediaStore.Audio.Media
					.getContentUriForPath(targetFile.getAbsolutePath());

			// Deleting any existing media-store row for the same path before inserting keeps
			// repeated copies from leaving several rows for one file.
			context.getContentResolver().delete(mediastoreUri,
					MediaStore.MediaColumns.DATA + "=\""
							+ targetFile.getAbsolutePath() + "\"", null);

			// The URI returned by insert is stored as the default notification sound, and commit
			// writes it synchronously.
			Uri ringtoneUri = context.getContentResolver().insert(mediastoreUri,
					values);

			SharedPreferences.Editor editor = context.getSharedPreferences("settings",
						Context.MODE_PRIVATE).edit();
			editor.putString("Download_NotificationDefault", ringtoneUri.toString());
			editor.commit();
			LogUtils.logVerbose("Copying default ringtone success uri=" + ringtoneUri);
		} else {
			// Check if we already copied and set ringtone once
			if (defaultRingtonePref == null) {
				// The file exists but no URI is recorded, so the method looks up the existing row
				// by path. If no row is found it only logs, and the next call tries again.
				Uri mediastoreUri = MediaStore.Audio.Media
						.getContentUriForPath(targetFile.getAbsolutePath());
				Cursor cursor = context.getContentResolver().query(mediastoreUri, 
						new String[] { MediaStore.MediaColumns._ID },
						MediaStore.MediaColumns.DATA + "=\""
								+ targetFile.getAbsolutePath() + "\"", null,
						null);
				if (cursor.moveToFirst()) {
					// Column 0 is _ID, the only projected column, and it is appended to the
					// collection URI.
					Uri ringtoneUri = ContentUris.withAppendedId(
							mediastoreUri, cursor.getLong(0));

					SharedPreferences.Editor editor = context.getSharedPreferences("settings",
							Context.MODE_PRIVATE).edit();
					editor.putString("Download_NotificationDefault", ringtoneUri.toString());
					editor.commit();
					LogUtils.logVerbose("Setting default ringtone success uri=" + ringtoneUri);
				} else {
					LogUtils.logVerbose("Setting default ringtone failed");
				}
				cursor.close();
			} else {
				LogUtils.logVerbose("Default ringtone already copied and set uri=" + defaultRingtonePref);
			}
		}
	}
}
