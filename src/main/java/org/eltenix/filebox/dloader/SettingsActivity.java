/*
 * Shows three download settings (visualization style, notification sound, vibrate) and stores them
 * in the private "settings" file rather than in the preference screen's default storage. onCreate
 * inflates the screen, finds the three preferences and calls loadPreferences to push stored values
 * and summaries into them. Change listeners then keep the summaries current and cache the chosen
 * ringtone URI in mDownloadNotificationValue. That field is the state shared with savePreferences,
 * which onPause calls to write the widgets' state and the cached URI back to the same file.
 */
package org.eltenix.filebox.dloader;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.provider.Settings;

import com.garvelia.ads.wrapper.PloomWrapperActivity1439384186914;

import java.util.HashMap;
import java.util.Map;

/**
 * Settings screen. Values live in the private "settings" file and are written back whenever the
 * screen pauses.
 */
public class SettingsActivity extends PloomWrapperActivity1439384186914 implements Preference.OnPreferenceChangeListener {
	/**
	 * Key of the list preference in the XML; its value is stored under "visualization" in the
	 * settings file, not under this key.
	 */
	private static final String KEY_DOWNLOAD_VISUALIZATION = "Download_Visualization";

	/**
	 * Used to find the ringtone preference and as its storage key in both the settings file and
	 * the default preferences.
	 */
	private static final String KEY_DOWNLOAD_NOTIFICATION = "Download_Notification";
	private static final String KEY_DOWNLOAD_VIBRATE = "Download_Vibrate";

	/**
	 * Stored value used when the settings file has no "visualization" entry.
	 */
	private static final String DEFAULT_VALUE_DOWNLOAD_VISUALIZATION = "circle";

	private ListPreference mDownloadVisualization;
	private RingtonePreference mDownloadNotification;
	private CheckBoxPreference mDownloadVibrate;

	private SharedPreferences mSharedPreferences;

	/**
	 * Maps each stored visualization value to the label shown as the summary; filled once in
	 * loadPreferences.
	 */
	private Map<String, String> mDownloadVisualizationMap = new HashMap<String, String>();
	/**
	 * Chosen ringtone URI as a string; savePreferences writes this field, so it must be set by
	 * loadPreferences before the first pause.
	 */
	private String mDownloadNotificationValue;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Opened before loadPreferences, which reads every stored value from it.
		mSharedPreferences = getSharedPreferences("settings", Context.MODE_PRIVATE);

		setTheme(R.style.Theme_MainNoSplash);

		addPreferencesFromResource(R.xml.preferences);

		mDownloadVisualization = (ListPreference) findPreference(KEY_DOWNLOAD_VISUALIZATION);
		mDownloadNotification = (RingtonePreference) findPreference(KEY_DOWNLOAD_NOTIFICATION);
		mDownloadVibrate = (CheckBoxPreference) findPreference(KEY_DOWNLOAD_VIBRATE);

		loadPreferences();

		mDownloadVisualization.setOnPreferenceChangeListener(this);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() {
		super.onResume();

		// Attached on every resume; setting the same listener again just replaces it.
		mDownloadNotification.setOnPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saved on every pause, so a rotation or a killed process keeps the user's changes.
		savePreferences();
	}

	private void loadPreferences() {
		// Visualization
		String[] visualizations = getResources().getStringArray(R.array.pref_visualizations);
		String[] visualizationValues = getResources().getStringArray(R.array.pref_visualization_values);
		// Values and labels are paired by index, so the label array must be at least as long as
		// the value array.
		for (int i = 0; i < visualizationValues.length; i++) {
			mDownloadVisualizationMap.put(visualizationValues[i], visualizations[i]);
		}

		String downloadVisualizationValue = mSharedPreferences.getString("visualization", DEFAULT_VALUE_DOWNLOAD_VISUALIZATION);
		mDownloadVisualization.setValue(downloadVisualizationValue);
		// If the stored value is not in the map, the summary becomes null.
		mDownloadVisualization.setSummary(mDownloadVisualizationMap.get(downloadVisualizationValue));

		// Notification
		String defaultNotificationValue = mSharedPreferences.getString("Download_NotificationDefault",
				Settings.System.DEFAULT_NOTIFICATION_URI.toString());
		// Fallback chain: the saved Download_Notification value, else
		// Download_NotificationDefault, else the system default notification URI.
		mDownloadNotificationValue = mSharedPreferences.getString(KEY_DOWNLOAD_NOTIFICATION, defaultNotificationValue);
		updateRingtoneSummary(mDownloadNotification, Uri.parse(mDownloadNotificationValue));

		// Copies the value into the default preferences, where the RingtonePreference keeps its
		// persisted value, so the picker opens on the stored choice.
		SharedPreferences.Editor defaultSharedPreferencesEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		defaultSharedPreferencesEditor.putString(KEY_DOWNLOAD_NOTIFICATION, mDownloadNotificationValue);
		defaultSharedPreferencesEditor.commit();

		// Vibrate
		mDownloadVibrate.setChecked(mSharedPreferences.getBoolean(KEY_DOWNLOAD_VIBRATE, true));
	}

	private void savePreferences() {
		SharedPreferences.Editor sharedPreferencesEditor = mSharedPreferences.edit();

		sharedPreferencesEditor.putString("visualization", mDownloadVisualization.getValue());
		sharedPreferencesEditor.putString(KEY_DOWNLOAD_NOTIFICATION, mDownloadNotificationValue);
		sharedPreferencesEditor.putBoolean(KEY_DOWNLOAD_VIBRATE, mDownloadVibrate.isChecked());

		// commit writes synchronously, so the values are on disk before onPause returns.
		sharedPreferencesEditor.commit();
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		String key = preference.getKey();

		if (KEY_DOWNLOAD_VISUALIZATION.equals(key)) {
			// newValue is the raw stored value, so it is looked up in the map to get its label.
			mDownloadVisualization.setSummary(mDownloadVisualizationMap.get(newValue));
		} else if (KEY_DOWNLOAD_NOTIFICATION.equals(preference.getKey())) {
			mDownloadNotificationValue = (String) newValue;
			updateRingtoneSummary((RingtonePreference) preference, Uri.parse(mDownloadNotificationValue));
		}

		// Returning true lets the preference accept and persist the new value.
		return true;
	}

	private void updateRingtoneSummary(RingtonePreference ringtonePreference, Uri value) {
		// When no ringtone can be made from the URI, the summary falls back to the silent label.
		Ringtone ringtone = RingtoneManager.getRingtone(this, value);

		if (ringtone != null) {
			ringtonePreference.setSummary(ringtone.getTitle(this));
		} else {
			ringtonePreference.setSummary(R.string.prefValue_notificationSilent);
		}
	}
	
}
