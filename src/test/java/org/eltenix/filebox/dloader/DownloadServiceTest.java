/*
 * Exercises DownloadService end to end under Robolectric. Each test starts a local HTTP server and
 * registers handlers that serve byte arrays, redirects or bare status codes. It then inserts queue
 * rows through DataClient, starts the service for one row or for the whole queue, and waits until
 * the service stops itself. Results are read back from the provider rows, the files on disk, the
 * headers each handler recorded and the notifications posted under each row id. TestSupport.reset
 * runs before the server starts and again after it stops, bracketing every test.
 */
package org.eltenix.filebox.dloader;

import static org.eltenix.filebox.dloader.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;

import org.eltenix.filebox.dloader.data.DataClient;
import org.eltenix.filebox.dloader.data.Download;
import org.eltenix.filebox.dloader.data.Item;
import org.eltenix.filebox.dloader.data.ItemStatus;
import org.eltenix.filebox.dloader.utils.FileUtils;
import org.eltenix.filebox.dloader.utils.IntentUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** DownloadService and HttpDownloadThread against a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    /**
     * Created fresh in setUp and stopped in tearDown; each test adds its own handlers with
     * createContext.
     */
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        reset();
        server = startServer();
    }

    @After
    public void tearDown() {
        // A zero delay makes HttpServer.stop close at once instead of waiting for open exchanges
        // to finish.
        server.stop(0);
        reset();
    }

    /** Download: a queue run fetches every pending item, a single download stops after its own. */
    @Test
    public void downloadsQueueThenSingleItem() throws Exception {
        byte[] data = bytes(70000);
        // Serves data with this ETag; the test later sets mHoldAfter, counts down mHold and reads
        // the recorded Range and If-Match of the last request.
        FileHandler file = new FileHandler(data, "\"e\"");
        server.createContext("/f.bin", file);
        // A 302 pointing at the real file, so the first item must follow a redirect to get its
        // bytes.
        server.createContext("/moved", status(302, url(server, "/f.bin")));
        // Occupying f.bin in output directory 0 forces the service to pick another name, asserted
        // below as f-1.bin.
        File taken = new File(FileUtils.getOutputDirectory(0), "f.bin");
        taken.getParentFile().mkdirs();
        taken.createNewFile();
        long first = insert(item("/moved", "f.bin"));
        long second = insert(item("/f.bin", "g.bin"));
        // -1 runs the whole queue, so both pending items finish before the service stops itself.
        run(-1);
        assertEquals(new File(taken.getParent(), "f-1.bin"), row(first).mFilePath);
        assertArrayEquals(data, read(first));
        assertArrayEquals(data, read(second));

        // From here the handler pauses after 30000 bytes until mHold is counted down, which keeps
        // the single download in flight long enough to see its started notification.
        file.mHoldAfter = 30000;
        long single = insert(item("/f.bin", "h.bin"));
        long next = insert(item("/f.bin", "i.bin"));
        // Started with a row id, the service downloads only that row; next must still be pending
        // afterwards.
        DownloadService service = start(single);
        idleUntil(() -> notification(single) != null);
        assertEquals(app.getString(R.string.notification_ticker_started),
                notification(single).tickerText.toString());
        file.mHold.countDown();
        stopped(service);
        assertArrayEquals(data, read(single));
        assertEquals(ItemStatus.PENDING, row(next).mStatus);
        Notification finished = notification(single);
        assertEquals(app.getString(R.string.notification_ticker_finished), finished.tickerText.toString());
        assertEquals("h.bin", finished.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(app.getString(R.string.notification_text_finished),
                finished.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Finished transfers leave at least one row in the stats table.
        Cursor stats = resolver.query(Download.Stats.CONTENT_URI, null, null, null, null);
        assertTrue(stats.getCount() > 0);
        stats.close();
    }

    /** Pause puts the item back to pending and stops the service; resume sends Range and If-Match. */
    @Test
    public void pausesThenResumesFromBytesOnDisk() throws Exception {
        // 200000 bytes with a hold at 50000 leaves the transfer stopped well short of the end.
        byte[] data = bytes(200000);
        FileHandler file = new FileHandler(data, "\"v1\"");
        file.mHoldAfter = 50000;
        server.createContext("/p.bin", file);
        Item item = item("/p.bin", "p.bin");
        long id = insert(item);
        DownloadService service = start(id);
        // The temp file reaching exactly 50000 bytes while the row is RUNNING shows the handler is
        // held at its limit.
        idleUntil(() -> row(id).mStatus == ItemStatus.RUNNING && item.mTempFilePath.length() == 50000);
        // The pause command goes out as a local broadcast; idling the main looper delivers it to
        // the service.
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                IntentUtils.createServiceCommandIntent(DownloadService.COMMAND_PAUSE));
        shadowOf(Looper.getMainLooper()).idle();
        // The interrupt does not end a blocked socket read; the next bytes let the loop see the stop flag.
        file.mHold.countDown();
        stopped(service);
        Item paused = row(id);
        assertEquals(ItemStatus.PENDING, paused.mStatus);
        // The stored byte count must equal what is really on disk, because the resume below starts
        // its Range there.
        assertEquals(item.mTempFilePath.length(), paused.mBytesDownloaded);
        assertTrue(paused.mBytesDownloaded < data.length);

        // Running only this row resumes it; the handler keeps the headers of the request that
        // finished it.
        run(id);
        assertArrayEquals(data, read(id));
        assertEquals("bytes=" + paused.mBytesDownloaded + "-", file.mLastRange);
        assertEquals("\"v1\"", file.mLastIfMatch);
    }

    /** 403, 404, 410 and 5xx end in history with their status and failure notification. */
    @Test
    public void serverErrorsEndWithTheirFailureStatus() throws Exception {
        // Parallel arrays: index i pairs each served code with the failure status the item should
        // end with.
        int[] codes = {403, 404, 410, 500};
        ItemStatus[] statuses = {ItemStatus.FAILURE_SERVER_FILE_FORBIDDEN,
                ItemStatus.FAILURE_SERVER_FILE_NOT_FOUND, ItemStatus.FAILURE_SERVER_FILE_GONE,
                ItemStatus.FAILURE_SERVER_ERROR};
        Item[] items = new Item[codes.length];
        for (int i = 0; i < codes.length; i++) {
            // The second argument of status is the redirect target used for the 302 above; these
            // handlers have none and only answer with the code.
            server.createContext("/" + codes[i], status(codes[i], null));
            items[i] = item("/" + codes[i], codes[i] + ".bin");
            insert(items[i]);
        }
        run(-1);
        for (int i = 0; i < codes.length; i++) {
            // Failed items leave the queue, so they are read from history, and their partial temp
            // file must be gone.
            assertEquals(statuses[i], DataClient.getHistoryItem(resolver, items[i].mRowId).mStatus);
            assertFalse(items[i].mTempFilePath.exists());
            Notification failed = notification(items[i].mRowId);
            assertEquals(app.getString(R.string.notification_ticker_failed), failed.tickerText.toString());
            assertEquals(statuses[i].getStatusString(app.getResources()),
                    failed.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        }
    }

    /** A 412 to If-Match restarts without Range; a 200 to a Range request rewrites from byte 0. */
    @Test
    public void changedFileOrRefusedRangeRestartsFromZero() throws Exception {
        byte[] data = bytes(40000);
        // This handler's ETag differs from the stored one, so a resume with If-Match is refused
        // and the download starts again.
        FileHandler changed = new FileHandler(data, "\"new\"");
        FileHandler whole = new FileHandler(data, null);
        // whole ignores Range and always answers with the full body.
        whole.mIgnoreRange = true;
        server.createContext("/changed", changed);
        server.createContext("/whole", whole);
        // The new version is shorter than the 5000 bytes on disk: none of the old tail stays.
        byte[] shorter = bytes(3000);
        server.createContext("/shorter", new FileHandler(shorter, "\"new\""));
        // Every partial row claims 5000 bytes on disk: a and c with a stale ETag, b with none.
        long a = insert(partial("/changed", "\"old\""));
        long b = insert(partial("/whole", null));
        long c = insert(partial("/shorter", "\"old\""));
        run(-1);
        assertArrayEquals(data, read(a));
        // Null after the run: the last request to changed, the restart, carried no Range header.
        assertNull(changed.mLastRange);
        assertArrayEquals(shorter, read(c));
        assertArrayEquals(data, read(b));
        // whole did receive a Range request, yet the file equals data, so the full 200 body was
        // written from byte 0 rather than appended after the 5000 zero bytes.
        assertEquals("bytes=5000-", whole.mLastRange);
    }

    /** A disk write error fails the item and stops the queue. */
    @Test
    public void diskWriteErrorStopsTheQueue() throws Exception {
        server.createContext("/d.bin", new FileHandler(bytes(1000), null));
        Item bad = item("/d.bin", "d.bin");
        // createTempFile makes an ordinary file; using it as a directory makes the temp path
        // impossible to create.
        File plain = File.createTempFile("plain", null);
        bad.mTempFilePath = new File(plain, "part");
        long a = insert(bad);
        long b = insert(item("/d.bin", "e.bin"));
        run(-1);
        // The write error fails a and ends the run, so b is never started.
        assertEquals(ItemStatus.FAILURE_DISK_WRITE_ERROR, row(a).mStatus);
        assertEquals(ItemStatus.PENDING, row(b).mStatus);

        // A download folder on a volume with no free space (/proc) fails before the transfer.
        Item full = item("/d.bin", "f.bin");
        full.mFilePath = new File("/proc/downloads/f.bin");
        // Inserted at the front and run by its own row id so it is the item processed; the id is
        // also stored on the item.
        long c = full.mRowId = DataClient.insertDownloadItemToFront(resolver, full);
        run(c);
        assertEquals(ItemStatus.FAILURE_DISK_SPACE, row(c).mStatus);
    }

    /** An item at the retry limit fails without a request and the next one downloads. */
    @Test
    public void retryLimitSkipsToTheNextItem() throws Exception {
        byte[] data = bytes(1000);
        server.createContext("/r.bin", new FileHandler(data, null));
        Item tired = item("/missing", "q.bin");
        long a = insert(tired);
        // Set after the insert, so it only reaches the row through updateQueueItem.
        tired.mRetryCount = 3;
        DataClient.updateQueueItem(resolver, tired);
        long b = insert(item("/r.bin", "r.bin"));
        run(-1);
        // A request would have ended in FAILURE_SERVER_FILE_NOT_FOUND.
        assertEquals(ItemStatus.FAILURE_SERVER_RETRY_COUNT_REACHED, row(a).mStatus);
        assertArrayEquals(data, read(b));
    }

    /**
     * Builds an item whose URL points at this test's server.
     */
    private Item item(String path, String name) {
        return TestSupport.item(url(server, path), name);
    }

    /** An item with 5000 bytes already on disk. */
    private Item partial(String path, String eTag) throws Exception {
        // The file name comes from the path: /changed gives changed.bin.
        Item item = item(path, path.substring(1) + ".bin");
        item.mBytesDownloaded = 5000;
        item.mHeaderETag = eTag;
        item.mTempFilePath.getParentFile().mkdirs();
        // 5000 zero bytes match mBytesDownloaded, so a resume asks for bytes=5000-.
        Files.write(item.mTempFilePath.toPath(), new byte[5000]);
        return item;
    }

    private long insert(Item item) {
        // Stores the new row id on the item, since later lookups and notifications use mRowId.
        return item.mRowId = DataClient.insertDownloadItemToBack(resolver, item);
    }

    /** Starts the service for one row, or for the queue when rowId is -1. */
    private DownloadService start(long rowId) {
        Intent intent = rowId < 0 ? IntentUtils.createDownloadServiceIntent(app)
                : IntentUtils.createDownloadServiceIntent(app, rowId);
        // startCommand(0, 1) delivers the intent with no flags and start id 1 after create, as a
        // real start would.
        return Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1).get();
    }

    private Item row(long id) {
        return DataClient.getQueueItem(resolver, id);
    }

    /** Waits until the service has stopped itself, after its last item's notification. */
    private void stopped(DownloadService service) throws Exception {
        // Returns only once the service has called stopSelf, which is how a run signals it is
        // over.
        idleUntil(() -> shadowOf(service).isStoppedBySelf());
    }

    private void run(long rowId) throws Exception {
        // Starts the service and blocks until it stops; used where only the end state matters.
        stopped(start(rowId));
    }

    private byte[] read(long id) throws Exception {
        // Reads the final file path stored in the row, not the temp path.
        return Files.readAllBytes(row(id).mFilePath.toPath());
    }

    private Notification notification(long id) {
        // Each item's notification is looked up by its row id narrowed to int.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification((int) id);
    }
}
