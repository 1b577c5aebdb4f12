/*
 * Checks how rapidshare.com links are handled, using a RapidShareServer that serves a temporary
 * folder and is reached through the JVM's http.proxyHost and http.proxyPort settings. setUp must
 * build the folder, start the server and only then set the proxy port, because start() supplies
 * that port. tearDown undoes the same steps in reverse. Both call TestSupport.reset() so that
 * neither test inherits queue or dialog state. One test covers the save screen's name and size
 * lookup; the other runs DownloadService end to end, including its waiting phase.
 */
package org.eltenix.filebox.dloader;

import static org.eltenix.filebox.dloader.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eltenix.filebox.dloader.data.DataClient;
import org.eltenix.filebox.dloader.data.Item;
import org.eltenix.filebox.dloader.data.ItemStatus;
import org.eltenix.filebox.dloader.utils.IntentUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import rapidshare.RapidShareServer;

/** RapidShare links against the in-process RapidShare stand-in, reached through the JVM's proxy setting. */
@RunWith(RobolectricTestRunner.class)
public class RapidShareTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * 30720 bytes is exactly 30 KB (30720 / 1024 = 30.0), which is why the save screen must show
     * "30.0 KB".
     */
    private final byte[] data = bytes(30720);
    private RapidShareServer rapidShare;

    @Before
    public void setUp() throws Exception {
        reset();
        File folder = Files.createTempDirectory("rapidshare").toFile();
        // The directory name matches the "/files/42/" segment of the links below, and the file's
        // name differs from the links' names ("link.bin", "my link.bin"), so an expected name of
        // movie.bin shows it came from the server.
        new File(folder, "42").mkdir();
        Files.write(new File(folder, "42/movie.bin").toPath(), data);
        rapidShare = new RapidShareServer(folder, 1000);
        System.setProperty("http.proxyHost", "127.0.0.1");
        // start() returns the port it listens on, so the server has to be running before the proxy
        // setting can point at it.
        System.setProperty("http.proxyPort", String.valueOf(rapidShare.start()));
    }

    @After
    public void tearDown() {
        // The proxy properties are JVM-wide, so clearing them keeps later tests in the same JVM
        // from routing HTTP to a stopped port.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        rapidShare.stop();
        reset();
    }

    /**
     * RapidShare: a shared link shows the API's name and size; a file the API lacks ends in
     * the invalid-link dialog.
     */
    @Test
    public void saveScreenQueriesTheApi() throws Exception {
        SaveActivity activity = open("http://rapidshare.com/files/42/link.bin");
        EditText name = activity.findViewById(R.id.fileNameEditText);
        // The lookup finishes asynchronously, so the test idles until the name field fills before
        // reading it.
        idleUntil(() -> name.getText().length() > 0);
        assertEquals("movie.bin", name.getText().toString());
        TextView size = activity.findViewById(R.id.fileSizeTextView);
        assertEquals("30.0 KB", size.getText().toString());

        // No "7" directory exists in the served folder, so this lookup finds nothing and must end
        // in the invalid-link dialog.
        open("http://rapidshare.com/files/7/none.bin");
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.msg_url_invalid), shadowOf(dialog).getMessage().toString());
    }

    /** RapidShare: the download counts down its wait, then lands in its folder. */
    @Test
    public void downloadWaitsThenFetchesTheFile() throws Exception {
        final List<Intent> refreshes = new CopyOnWriteArrayList<>();
        // The receiver is registered before the service starts so that the early WAITING
        // broadcasts are not missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                refreshes.add(intent);
            }
        }, new IntentFilter(IntentUtils.ACTION_ITEM_REFRESH));
        // A space in the link's name must reach the API encoded.
        Item item = item("http://rapidshare.com/files/42/my%20link.bin", "movie.bin");
        // The row id returned by the insert is what the service intent names, so the service loads
        // this exact item.
        long id = DataClient.insertDownloadItemToBack(app.getContentResolver(), item);
        DownloadService service = Robolectric.buildService(DownloadService.class,
                IntentUtils.createDownloadServiceIntent(app, id)).create().startCommand(0, 1).get();
        // Idling until the service stops itself means the whole run, including the wait and the
        // transfer, has finished before anything is checked.
        idleUntil(() -> shadowOf(service).isStoppedBySelf());

        // Defaults of 0 for both extras make a refresh that lacks them fail the match, so this
        // proves that at least one refresh reported WAITING with time still left.
        assertTrue(refreshes.stream().anyMatch(i -> i.getIntExtra(IntentUtils.EXTRA_STATUS, 0)
                == ItemStatus.WAITING.mStatusCode && i.getLongExtra(IntentUtils.EXTRA_TIME_LEFT, 0) > 0));
        // The downloaded bytes must equal the served file byte for byte at the path that
        // TestSupport.item gave the item.
        assertArrayEquals(data, Files.readAllBytes(item.mFilePath.toPath()));
    }

    private SaveActivity open(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setClass(app, SaveActivity.class);
        return Robolectric.buildActivity(SaveActivity.class, intent).setup().get();
    }
}
