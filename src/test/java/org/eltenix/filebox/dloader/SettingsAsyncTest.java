/*
 * Checks that the settings screen stores its choices in the "settings" preferences, and that
 * MainActivity and DownloadService then follow them. It also checks AsyncService's background
 * start-up. The settings test changes preferences through the screen, recreates the screen and
 * pauses it, then reads the stored values directly. It then starts a real download to inspect the
 * finished notification. The start-up test registers a MediaProvider and runs the service's
 * handler twice to cover a lost preference. Only the first test starts a server; tearDown stops it
 * when present and resets shared state.
 */
package org.eltenix.filebox.dloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;

import com.android.providers.media.MediaProvider;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;

import org.eltenix.filebox.dloader.data.DataClient;
import org.eltenix.filebox.dloader.data.Item;
import org.eltenix.filebox.dloader.utils.FileUtils;
import org.eltenix.filebox.dloader.utils.IntentUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The settings screen and what follows it, and AsyncService's start-up work. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAsyncTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * This is the same preferences file the app writes, so stored values can be read back
     * directly.
     */
    private final SharedPreferences mSettings = mApp.getSharedPreferences("settings", Context.MODE_PRIVATE);
    private HttpServer mServer;

    @After
    public void tearDown() {
        // The server is null after backgroundStartup, which never starts one.
        if (mServer != null) {
            mServer.stop(0);
        }
        TestSupport.reset();
    }

    /** Settings choose square and no vibration; the download tab and service follow them. */
    @Test
    @SuppressWarnings("deprecation")
    public void settings() throws Exception {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity activity = controller.get();
        ListPreference visualization = (ListPreference) activity.findPreference("Download_Visualization");
        assertEquals("Circle", visualization.getSummary());
        // What ListPreference does when an entry is picked: ask the listener, then store it.
        assertTrue(visualization.getOnPreferenceChangeListener().onPreferenceChange(visualization, "square"));
        visualization.setValue("square");
        assertEquals("Square", visualization.getSummary());
        ((CheckBoxPreference) activity.findPreference("Download_Vibrate")).setChecked(false);
        // A rotation keeps the choices.
        activity = controller.recreate().get();
        assertEquals("Square", activity.findPreference("Download_Visualization").getSummary());
        assertFalse(((CheckBoxPreference) activity.findPreference("Download_Vibrate")).isChecked());
        activity.finish();
        // The values are read only after pause. Note that the visualization choice is stored under
        // "visualization", not under its preference key.
        controller.pause();
        assertEquals("square", mSettings.getString("visualization", null));
        assertFalse(mSettings.getBoolean("Download_Vibrate", true));
        String sound = Settings.System.DEFAULT_NOTIFICATION_URI.toString();
        // The notification sound defaults to the system's default notification URI without the
        // test setting it.
        assertEquals(sound, mSettings.getString("Download_Notification", null));

        Intent intent = new Intent(mApp, MainActivity.class).putExtra("DownloadStarted", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The "square" choice shows the square progress view and hides the circle.
        assertEquals(View.VISIBLE, main.findViewById(R.id.progressSquare).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.progressCircle).getVisibility());

        // A finished download's notification has the sound and no vibration.
        mServer = TestSupport.startServer();
        mServer.createContext("/f.zip", new TestSupport.FileHandler(TestSupport.bytes(100), "e"));
        Item item = TestSupport.item(TestSupport.url(mServer, "/f.zip"), "f.zip");
        // The row id doubles as the notification id, and notification ids are ints, hence the
        // cast.
        final int rowId = (int) DataClient.insertDownloadItemToBack(mApp.getContentResolver(), item);
        Robolectric.buildService(DownloadService.class, IntentUtils.createDownloadServiceIntent(mApp, rowId))
                .create().startCommand(0, 1);
        final NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        final String finished = mApp.getString(R.string.notification_ticker_finished);
        // Earlier progress updates may post under the same id, so the wait lasts until the ticker
        // is the finished one.
        TestSupport.idleUntil(() -> shadowOf(nm).getNotification(rowId) != null
                && finished.equals(shadowOf(nm).getNotification(rowId).tickerText));
        Notification notification = shadowOf(nm).getNotification(rowId);
        assertEquals(sound, String.valueOf(notification.sound));
        // With vibration turned off, the vibrate bit must be clear in the notification defaults.
        assertEquals(0, notification.defaults & Notification.DEFAULT_VIBRATE);
    }

    /**
     * Background start-up installs the completion sound, remembers its MediaStore URI and
     * deletes temp files that no queued item names.
     */
    @Test
    public void backgroundStartup() throws Exception {
        // MediaStore inserts and queries need a provider registered under its authority.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        Item item = TestSupport.item("http://host.test/a.zip", "a.zip");
        DataClient.insertDownloadItemToBack(mApp.getContentResolver(), item);
        File stale = FileUtils.generateTempFile();
        // The temp directory must exist before empty files can be created in it.
        FileUtils.forceMkdir(FileUtils.getTempDirectory());
        // Two empty temp files: one that the queued item names, and one that no item names.
        new FileOutputStream(item.mTempFilePath).close();
        new FileOutputStream(stale).close();

        Intent intent = IntentUtils.createAsyncCommandIntent(mApp, AsyncService.COMMAND_BACKGROUND_INITIALIZE);
        AsyncService service = Robolectric.buildService(AsyncService.class, intent).create().get();
        // The handler is called directly, so all start-up work is finished when it returns.
        service.onHandleIntent(intent);
        InputStream raw = mApp.getResources().openRawResource(R.raw.completed);
        byte[] expected = raw.readAllBytes();
        raw.close();
        File sound = FileUtils.getNotificationSoundFile();
        // The installed sound file must hold exactly the bytes of the raw resource.
        assertArrayEquals(expected, Files.readAllBytes(sound.toPath()));
        Uri remembered = Uri.parse(mSettings.getString("Download_NotificationDefault", ""));
        assertEquals(MediaStore.AUTHORITY, remembered.getAuthority());
        Cursor row = mApp.getContentResolver().query(remembered, new String[] { MediaStore.MediaColumns.DATA },
                MediaStore.MediaColumns._ID + "=?", new String[] { remembered.getLastPathSegment() }, null);
        assertTrue(row.moveToFirst());
        assertEquals(sound.getAbsolutePath(), row.getString(0));
        row.close();
        assertTrue(item.mTempFilePath.exists());
        // Only the temp file that no queued item names is deleted.
        assertFalse(stale.exists());

        // With the sound in place and the preference lost, the next start finds the same row.
        mSettings.edit().remove("Download_NotificationDefault").commit();
        service.onHandleIntent(intent);
        // The second run must restore the identical URI, so it reuses the existing row rather than
        // adding one with a new id.
        assertEquals(remembered.toString(), mSettings.getString("Download_NotificationDefault", null));
    }
}
