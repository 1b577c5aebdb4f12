/*
 * Drives MainActivity through a Robolectric launch with native graphics, so drawing the window
 * yields real pixels rather than a blank bitmap. The steps run in a fixed order. The media
 * provider is registered before the activity exists. The service intent the activity sent is then
 * run by hand, because Robolectric records started services but does not run them. The tab change
 * is settled by idling the main looper. Only then is the decor view drawn into a bitmap and saved.
 */
package org.eltenix.filebox.dloader;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import com.android.providers.media.MediaProvider;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android would, runs its start-up command and writes
 * target/screenshots/main.png. Run it with mvn test -Dtest=StartApp (not part of the test suite).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // The device's part: its media provider, and running the service that MainActivity starts.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The intent MainActivity passed to startService during setup, taken from the shadow
        // application's queue of started services.
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        // onHandleIntent is called directly on the test thread, so its work is finished before the
        // next line reads its results.
        Robolectric.buildService(AsyncService.class, started).create().get().onHandleIntent(started);
        // Prints null when nothing has stored that key, since null is the default passed to
        // getString.
        System.out.println("Notification sound: " + activity.getSharedPreferences("settings", 0)
                .getString("Download_NotificationDefault", null));
        // The user taps the Download tab.
        activity.getActionBar().setSelectedNavigationItem(MainActivity.TAB_DOWNLOAD);
        // Runs the callbacks that the tab change posted to the main looper, so the Download tab's
        // views are in place before drawing.
        shadowOf(Looper.getMainLooper()).idle();

        View decor = activity.getWindow().getDecorView();
        // The size comes from the layout done in setup; a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // A relative path, so it resolves against the working directory, which is the project
        // folder under Maven.
        File file = new File("target/screenshots/main.png");
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        // PNG is lossless, so the quality value of 100 is ignored.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
