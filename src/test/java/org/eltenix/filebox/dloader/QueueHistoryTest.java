/*
 * Covers the queue and history tabs of MainActivity together with the provider and DataClient
 * rules they rely on. Rows are added through DataClient, finished by changing their status, and
 * read back through the queue and history URIs, which split rows by status. UI tests drive
 * ListView rows with synthetic touches, long presses and dialog clicks, and check which services
 * the activity starts. AsyncService intents are run by hand in runAsync, since Robolectric only
 * records a started service. Provider tests watch content notifications and expect
 * IllegalArgumentException for refused inserts and unknown URIs.
 */
package org.eltenix.filebox.dloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.eltenix.filebox.dloader.data.DataClient;
import org.eltenix.filebox.dloader.data.Download;
import org.eltenix.filebox.dloader.data.Item;
import org.eltenix.filebox.dloader.data.ItemStatus;
import org.eltenix.filebox.dloader.utils.IntentUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The queue and history tabs of MainActivity and the provider rules beneath them. */
@RunWith(RobolectricTestRunner.class)
public class QueueHistoryTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final ContentResolver mCr = mApp.getContentResolver();

    @After
    public void tearDown() {
        TestSupport.reset();
    }

    /** Queue tab lists pending items in order; drag to reorder, cancel, resume the queue. */
    @Test
    public void queueTab() throws Exception {
        // 20480 bytes is exactly 20.0 KB.
        long a = add("a.zip", 20480, false);
        long b = add("b.zip", 1000, false);
        long c = add("c.zip", 1000, false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.queueList);
        // Waits for the loader to fill the list before reading rows.
        TestSupport.idleUntil(() -> list.getChildCount() == 3);
        assertEquals(Arrays.asList("a.zip", "b.zip", "c.zip"), titles(list));
        // 20 KB at the default 2G speed of 2 KB/s.
        assertEquals("20.0 KB", text(list, 0, R.id.sizeText));
        assertEquals("10 seconds", text(list, 0, R.id.timeText));

        // Drag the first row by its icon and release it over the third.
        int y0 = list.getChildAt(0).getTop() + 5, y2 = list.getChildAt(2).getTop() + 5;
        touch(list, MotionEvent.ACTION_DOWN, y0);
        touch(list, MotionEvent.ACTION_MOVE, y2);
        touch(list, MotionEvent.ACTION_UP, y2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("b.zip", "c.zip", "a.zip"), titles(list));
        // The new order is saved in the provider, not only shown in the list.
        assertEquals(Arrays.asList(b, c, a), ids(Download.Items.CONTENT_URI_QUEUE));

        // Cancel b from its context menu.
        contextMenu(list, 0, 0);
        assertEquals(ItemStatus.CANCELLED, DataClient.getHistoryItem(mCr, b).mStatus);
        assertEquals(Arrays.asList(b), ids(Download.Items.CONTENT_URI_HISTORY));
        TestSupport.idleUntil(() -> list.getChildCount() == 2);

        // Resume the queue from the tab's bottom bar.
        shadowOf(mApp).clearStartedServices();
        View queueView = activity.getSupportFragmentManager().findFragmentById(R.id.queueFragment).getView();
        queueView.findViewById(R.id.resumeButton).performClick();
        Intent started = shadowOf(mApp).getNextStartedService();
        assertEquals(DownloadService.class.getName(), started.getComponent().getClassName());
        // Without a RowId extra the service runs the whole queue.
        assertTrue(!started.hasExtra("RowId"));
    }

    /** History tab by day, newest first; open or find an app, retry, clear, clear all. */
    @Test
    @Config(qualifiers = "h800dp")
    public void historyTab() throws Exception {
        // q stays pending to show that the history actions leave the queue alone.
        long q = add("q.zip", 1000, false);
        // Hours after today's midnight, keeping the current minutes: x at 2, y at 1, z at -22,
        // which is 02:00 yesterday. Newest first gives x, y, z, with a Today header on x and a
        // Yesterday header on z.
        long x = finished("x.txt", ItemStatus.SUCCESS, 2);
        long y = finished("y.zip", ItemStatus.FAILURE_SERVER_FILE_NOT_FOUND, 1);
        long z = finished("z.zip", ItemStatus.SUCCESS, -22);
        Intent intent = new Intent(mApp, MainActivity.class).putExtra("DownloadCompleted", true);
        // Recreated as on rotation: the loader hands its cached cursor to the new fragment.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().recreate().get();
        final ListView list = (ListView) activity.findViewById(R.id.historyList);
        TestSupport.idleUntil(() -> list.getChildCount() == 3);
        assertEquals(Arrays.asList("x.txt", "y.zip", "z.zip"), titles(list));
        assertEquals("Today", text(list, 0, R.id.sectionText));
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.sectionText).getVisibility());
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.sectionText).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(2).findViewById(R.id.sectionText).getVisibility());
        assertEquals("Yesterday", text(list, 2, R.id.sectionText));

        // Tapping x with no app for it offers to find one.
        list.performItemClick(list.getChildAt(0), 0, x);
        assertEquals(mApp.getString(R.string.dialog_title_open_unknown),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // With a viewer installed, Open in the context menu starts it.
        Intent view = IntentUtils.createOpenFileIntent(DataClient.getHistoryItem(mCr, x).mFilePath);
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "viewer";
        info.activityInfo.name = "viewer.View";
        info.isDefault = true;
        shadowOf(mApp.getPackageManager()).addResolveInfoForIntent(view, info);
        contextMenu(list, 0, 0);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertTrue(opened.getData().getPath().endsWith("/x.txt"));

        // Clear z: AsyncService removes its row.
        shadowOf(mApp).clearStartedServices();
        // Row 2 is z; menu item 1 clears it, and the activity passes the work to AsyncService.
        contextMenu(list, 2, 1);
        runAsync(20002);
        assertNull(DataClient.getHistoryItem(mCr, z));
        TestSupport.idleUntil(() -> list.getChildCount() == 2);

        // Retry the failed y: pending at the queue's front and DownloadService started for it.
        contextMenu(list, 1, 0);
        Intent retry = shadowOf(mApp).getNextStartedService();
        assertEquals(DownloadService.class.getName(), retry.getComponent().getClassName());
        assertEquals(y, retry.getLongExtra("RowId", -1));
        assertEquals(ItemStatus.PENDING, DataClient.getQueueItem(mCr, y).mStatus);
        // The retried y is placed before q at the queue's front.
        assertEquals(Arrays.asList(y, q), ids(Download.Items.CONTENT_URI_QUEUE));

        // Clear all after the confirm dialog: history empty, queue untouched.
        shadowOf(activity).clickMenuItem(R.id.clearHistoryItem);
        // Clearing starts only after the positive button of the confirm dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runAsync(20001);
        assertEquals(0, ids(Download.Items.CONTENT_URI_HISTORY).size());
        assertEquals(Arrays.asList(y, q), ids(Download.Items.CONTENT_URI_QUEUE));
    }

    /** The provider's queue/history split by status, its notifications and its refusals. */
    @Test
    public void providerSplit() throws Exception {
        ContentValues done = new ContentValues();
        // A row inserted with a finished status through the queue URI must be refused.
        done.put("Status", ItemStatus.SUCCESS.mStatusCode);
        try {
            mCr.insert(Download.Items.CONTENT_URI_QUEUE, done);
            fail("insert of a finished item");
        } catch (IllegalArgumentException expected) {
        }
        long a = add("a.zip", 1, false);
        long b = add("b.zip", 1, false);
        final List<Uri> notified = new ArrayList<Uri>();
        // Watches every URI under the authority, descendants included, to record which URI each
        // change is reported on.
        mCr.registerContentObserver(Uri.parse("content://" + Download.AUTHORITY), true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                notified.add(uri);
            }
        });

        // A final status moves the row from the queue to history and is reported on its history
        // URI.
        DataClient.updateQueueItemStatus(mCr, a, ItemStatus.SUCCESS);
        assertEquals(Arrays.asList(b), ids(Download.Items.CONTENT_URI_QUEUE));
        assertEquals(Arrays.asList(a), ids(Download.Items.CONTENT_URI_HISTORY));
        assertTrue(notified.contains(ContentUris.withAppendedId(Download.Items.CONTENT_URI_HISTORY, a)));

        notified.clear();
        ContentValues pending = new ContentValues();
        pending.put("Status", ItemStatus.PENDING.mStatusCode);
        // Updating through the history URI back to pending returns the row to the queue and is
        // reported on its queue URI.
        mCr.update(ContentUris.withAppendedId(Download.Items.CONTENT_URI_HISTORY, a), pending, null, null);
        assertTrue(notified.contains(ContentUris.withAppendedId(Download.Items.CONTENT_URI_QUEUE, a)));
        assertEquals(0, ids(Download.Items.CONTENT_URI_HISTORY).size());

        DataClient.updateQueueItemStatus(mCr, b, ItemStatus.FAILURE_SERVER_ERROR);
        // Deleting the history collection removes only b; a, pending again, stays.
        mCr.delete(Download.Items.CONTENT_URI_HISTORY, null, null);
        assertEquals(Arrays.asList(a), ids(Download.Items.CONTENT_URI_QUEUE));
        assertEquals(0, ids(Download.Items.CONTENT_URI_HISTORY).size());
        try {
            // /items is neither the queue nor the history URI and is refused.
            ids(Uri.parse("content://" + Download.AUTHORITY + "/items"));
            fail("unknown URI");
        } catch (IllegalArgumentException expected) {
        }
    }

    /** DataClient's queue order: front min-1, back max+1, first pending by order, renumbering. */
    @Test
    public void queueOrdering() throws Exception {
        long b1 = add("b1", 1, false);
        // The first back insert into an empty queue gets 1.0.
        assertEquals(1.0, order(b1), 0);
        // b1 leaves the queue, so it no longer counts for the front and back positions.
        DataClient.updateQueueItemStatus(mCr, b1, ItemStatus.SUCCESS);
        long f1 = add("f1", 1, true);
        // A front insert into the now empty queue gets -1.0.
        assertEquals(-1.0, order(f1), 0);
        long f2 = add("f2", 1, true);
        long b2 = add("b2", 1, false);
        assertEquals(-2.0, order(f2), 0);
        // The back insert takes the highest pending order, -1, plus 1 to give 0.0; b1's 1.0 in
        // history is ignored.
        assertEquals(0.0, order(b2), 0);
        // The first pending item is the one with the lowest order, f2 at -2.
        assertEquals(f2, DataClient.getFirstPendingItem(mCr).mRowId);

        DataClient.fixItemsQueueOrder(mCr);
        // Pending rows are renumbered 0, 1, 2 in their order; b1 in history keeps its 1.0.
        assertEquals(Arrays.asList(0.0, 1.0, 2.0, 1.0), Arrays.asList(order(f2), order(f1), order(b2), order(b1)));
    }

    private long add(String name, long total, boolean front) {
        Item item = TestSupport.item("http://host.test/" + name, name);
        item.mBytesTotal = total;
        return front ? DataClient.insertDownloadItemToFront(mCr, item) : DataClient.insertDownloadItemToBack(mCr, item);
    }

    /** Adds an item and finishes it with the status, LastModified hours after today's midnight. */
    private long finished(String name, ItemStatus status, int hours) {
        long id = add(name, 1000, false);
        DataClient.updateQueueItemStatus(mCr, id, status);
        // Setting HOUR_OF_DAY to 0 keeps the minutes and seconds; a negative hours value moves
        // back past midnight, as -22 does into yesterday.
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.add(Calendar.HOUR_OF_DAY, hours);
        ContentValues values = new ContentValues();
        values.put("LastModified", day.getTimeInMillis());
        // The row is finished by now, so LastModified is written through its history URI.
        mCr.update(ContentUris.withAppendedId(Download.Items.CONTENT_URI_HISTORY, id), values, null, null);
        return id;
    }

    private double order(long id) {
        return DataClient.getQueueItem(mCr, id).mQueueOrder;
    }

    /** Long-presses a row and picks an item of the context menu it opens. */
    private static void contextMenu(ListView list, int row, int item) {
        list.getChildAt(row).performLongClick();
        // The context menu is shown as an AlertDialog list, so item picks an entry by position.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the AsyncService intent that the activity started last; checks its command. */
    private void runAsync(int command) {
        // Idled first so the service start queued by the activity is recorded.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(mApp).getNextStartedService();
        assertEquals(command, intent.getIntExtra("ServiceCommand", -1));
        // onHandleIntent runs on the calling thread, so the work is done when this returns.
        Robolectric.buildService(AsyncService.class, intent).create().get().onHandleIntent(intent);
    }

    private static void touch(View view, int action, int y) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, 10, y, 0);
        view.dispatchTouchEvent(event);
        // Recycled after dispatch, so each call uses a new event.
        event.recycle();
    }

    /** Row ids of a collection in the provider's default order. */
    private List<Long> ids(Uri uri) {
        // A null sort order uses the provider's default; for the queue, the asserts expect queue
        // order.
        Cursor cursor = mCr.query(uri, Download.Items.PROJECTION_ID, null, null, null);
        List<Long> ids = new ArrayList<Long>();
        while (cursor.moveToNext()) {
            ids.add(cursor.getLong(0));
        }
        cursor.close();
        return ids;
    }

    private static String text(ListView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<String>();
        // Only laid-out child rows are read, so rows off screen are not counted.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(text(list, i, R.id.titleText));
        }
        return titles;
    }
}
