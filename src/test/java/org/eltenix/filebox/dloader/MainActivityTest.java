/*
 * Drives MainActivity and its helper classes under Robolectric. Rows are seeded into the provider
 * through DataClient, and the activity is built with setup(), optionally with an intent extra that
 * picks a tab. Assertions read views out of the three tab fragments by index through FRAGMENTS.
 * Broadcasts, started services, dialogs and the options menu are observed through Robolectric
 * shadows after idling the main looper. Some tests set DownloadService.mIsRunning or the
 * "settings" preferences before building the activity, so the values are in place when it starts.
 */
package org.eltenix.filebox.dloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.eltenix.filebox.dloader.data.DataClient;
import org.eltenix.filebox.dloader.data.Download;
import org.eltenix.filebox.dloader.data.Item;
import org.eltenix.filebox.dloader.data.ItemStatus;
import org.eltenix.filebox.dloader.utils.IntentUtils;
import org.eltenix.filebox.dloader.utils.RatingUtils;
import org.eltenix.filebox.dloader.view.BannerView;
import org.eltenix.filebox.dloader.view.DxBaseProgressView;
import org.eltenix.filebox.dloader.view.DxTabHost;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Tab index to fragment id: 0 download, 1 queue, 2 history; view and text rely on this order.
     */
    private static final int[] FRAGMENTS = {R.id.downloadFragment, R.id.queueFragment, R.id.historyFragment};
    private Application mApp;
    private ContentResolver mResolver;

    @Before
    public void setUp() {
        TestSupport.reset();
        mApp = RuntimeEnvironment.getApplication();
        mResolver = mApp.getContentResolver();
    }

    @After
    public void tearDown() {
        TestSupport.reset();
    }

    /** The download tab shows the current item, takes refreshes, pauses, starts and opens. */
    @Test
    public void downloadTabShowsCurrentItem() throws Exception {
        // Marks the service as running so the download tab shows a live transfer with its pause
        // button.
        DownloadService.mIsRunning = true;
        // 4000 bytes total with 1000 done: 1000/1024 = 0.98 shows as 1.0 KB and 4000/1024 = 3.906
        // as 3.9 KB.
        Item item = insert("a.zip", 4000, ItemStatus.RUNNING, 1000);
        MainActivity a = start(null).get();
        assertEquals("a.zip", text(a, 0, R.id.titleText));
        assertEquals("host.example", text(a, 0, R.id.urlText));
        assertEquals("1.0 of 3.9 KB", text(a, 0, R.id.bytesText));
        assertEquals(View.VISIBLE, view(a, 0, R.id.pauseButton).getVisibility());

        item.mBytesDownloaded = 2048;
        item.mSpeed = 1024;
        item.mTimeLeft = 120000;
        // The refresh broadcast carries the item's new figures: 2048 bytes show as 2.0 KB and
        // 120000 ms as 2 minutes.
        LocalBroadcastManager.getInstance(a).sendBroadcast(IntentUtils.createRefreshIntent(item));
        idle();
        assertEquals("2.0 of 3.9 KB", text(a, 0, R.id.bytesText));
        assertEquals("2 minutes", text(a, 0, R.id.timeLeftText));
        DxBaseProgressView circle = (DxBaseProgressView) view(a, 0, R.id.progressCircle);
        // The progress circle takes raw bytes, done as progress and total as max.
        assertEquals(2048, circle.getProgress());
        assertEquals(4000, circle.getMax());

        // Captures the command broadcasts so the code sent by the pause button can be checked.
        final List<Intent> commands = new ArrayList<Intent>();
        LocalBroadcastManager.getInstance(a).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                commands.add(intent);
            }
        }, new IntentFilter(IntentUtils.ACTION_DOWNLOAD_COMMAND));
        view(a, 0, R.id.pauseButton).performClick();
        idle();
        // getIntExtra defaults to 0, so a missing command fails this check.
        assertEquals(101, commands.get(0).getIntExtra(IntentUtils.EXTRA_COMMAND, 0));
        // The paused look: the byte text takes this colour and the circle is disabled.
        assertEquals(0xFF8A8A8A, ((TextView) view(a, 0, R.id.bytesText)).getCurrentTextColor());
        assertFalse(circle.isEnabled());

        // Paused with nothing on disk: Start starts the service for the row.
        DownloadService.mIsRunning = false;
        item.mStatus = ItemStatus.PENDING;
        item.mBytesDownloaded = 0;
        DataClient.updateQueueItem(mResolver, item);
        // A rebuilt activity reads the paused row; with nothing on disk its resume button is
        // labelled Start.
        a = start(IntentUtils.createMainActivityIntent(mApp, true)).get();
        assertEquals("Start", text(a, 0, R.id.resumeButton));
        // Cleared first so the next started service is the one caused by this click.
        shadowOf(mApp).clearStartedServices();
        view(a, 0, R.id.resumeButton).performClick();
        Intent service = shadowOf(mApp).getNextStartedService();
        assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());
        assertEquals(item.mRowId, service.getLongExtra(IntentUtils.EXTRA_ROW_ID, -1));

        // Done, with the square chosen in the settings: Open, on the square.
        mApp.getSharedPreferences("settings", 0).edit().putString("visualization", "square").commit();
        item.mStatus = ItemStatus.SUCCESS;
        DataClient.updateQueueItem(mResolver, item);
        a = start(IntentUtils.createMainActivityIntent(mApp, true)).get();
        assertEquals(View.VISIBLE, view(a, 0, R.id.openButton).getVisibility());
        assertEquals(View.GONE, view(a, 0, R.id.resumeButton).getVisibility());
        assertEquals(View.VISIBLE, view(a, 0, R.id.progressSquare).getVisibility());
        assertEquals(View.GONE, view(a, 0, R.id.progressCircle).getVisibility());
    }

    /** Start-up fixes running rows, renumbers the queue, picks the tab and asks for a rating. */
    @Test
    public void startFixesQueuePicksTabAndAsksRating() throws Exception {
        // Three queue rows with unordered fractional and negative QueueOrder values; a is left
        // RUNNING with 5 bytes done.
        long[] rows = {insert("a", 10, ItemStatus.RUNNING, 5).mRowId, insert("b", 10, ItemStatus.PENDING, 0).mRowId,
                insert("c", 10, ItemStatus.PENDING, 0).mRowId};
        DataClient.updateItemQueueOrder(mResolver, rows[0], 2.5);
        DataClient.updateItemQueueOrder(mResolver, rows[1], 0.5);
        DataClient.updateItemQueueOrder(mResolver, rows[2], -3);
        // Ten finished rows with one failure: 9 of 10 successful is exactly 90%.
        for (int i = 0; i < 10; i++) {
            insert("h" + i, 10, i == 0 ? ItemStatus.FAILURE_UNKNOWN : ItemStatus.SUCCESS, 10);
        }
        // With the stored count at 4, this launch is one that asks for a rating, as
        // ratingThresholds shows.
        mApp.getSharedPreferences("settings", 0).edit().putLong("Rating_LaunchCount", 4).commit();

        ActivityController<MainActivity> c = start(null);
        Cursor cur = mResolver.query(Download.Items.CONTENT_URI_QUEUE, Download.Items.PROJECTION_ALL, null, null,
                "QueueOrder");
        String queue = "";
        while (cur.moveToNext()) {
            Item item = DataClient.fromCursor(cur);
            queue += item.mFilePath.getName() + ":" + item.mStatus + ":" + item.mQueueOrder + " ";
        }
        cur.close();
        // Start-up renumbers in the old order c (-3), b (0.5), a (2.5) to 0, 1, 2, and a is no
        // longer RUNNING: all three show the same status code as the pending rows.
        assertEquals("c:100:0.0 b:100:1.0 a:100:2.0 ", queue);
        // With no tab extra the queue tab, index 1, is selected in both the tab host and the
        // action bar.
        assertEquals(1, c.get().mTabHost.getCurrentTab());
        assertEquals(1, c.get().getActionBar().getSelectedNavigationIndex());
        assertEquals(mApp.getString(R.string.dialog_title_rating),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // DownloadCompleted and DownloadFailed open history (2); DownloadStarted opens the
        // download tab (0).
        assertEquals(2, start(new Intent().putExtra("DownloadCompleted", true)).get().mTabHost.getCurrentTab());
        assertEquals(2, start(new Intent().putExtra("DownloadFailed", true)).get().mTabHost.getCurrentTab());
        assertEquals(0, start(new Intent().putExtra("DownloadStarted", true)).get().mTabHost.getCurrentTab());
        // newIntent on the running activity reselects the same way, and an intent with no extra
        // goes back to the queue tab.
        c.newIntent(new Intent().putExtra("DownloadFailed", true));
        assertEquals(2, c.get().getActionBar().getSelectedNavigationIndex());
        c.newIntent(new Intent().putExtra("DownloadStarted", true));
        assertEquals(0, c.get().mTabHost.getCurrentTab());
        c.newIntent(new Intent());
        assertEquals(1, c.get().mTabHost.getCurrentTab());
    }

    /** A rating is asked on every fifth launch once 10 or more downloads reach 90%. */
    @Test
    public void ratingThresholds() {
        // A plain Activity is enough to host the rating dialog.
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // Launch counts 4 and 9 ask while 5 does not; 17 of 19 (89.5%) is below 90%, and 9
        // finished downloads are fewer than 10.
        assertTrue(asksRating(a, 4, 10, 9));
        assertFalse(asksRating(a, 5, 10, 9));
        assertTrue(asksRating(a, 9, 10, 10));
        assertFalse(asksRating(a, 4, 19, 17));
        assertFalse(asksRating(a, 4, 9, 9));
        // Rate now opens the market and stops asking.
        asksRating(a, 4, 10, 10);
        // -1 is AlertDialog.BUTTON_POSITIVE, the rate-now button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(-1).performClick();
        idle();
        assertEquals("market://details?id=org.eltenix.filebox.dloader",
                shadowOf(a).getNextStartedActivity().getDataString());
        // The same figures that asked before now return false, so the choice was stored.
        assertFalse(asksRating(a, 4, 10, 10));
    }

    /** The last day's stats per connection type give the queue's time-left figures, 4G included. */
    @Test
    public void statsGiveTimeLeftPerConnectionType() throws Exception {
        // A 600000-byte pending item, timed from the stats inserted below.
        insert("q.bin", 600000, ItemStatus.PENDING, 0);
        long now = System.currentTimeMillis();
        // Each stat pairs 600000 bytes with a duration, so the item's time left equals that
        // duration: 20000 ms shows as 20 seconds and 60000 ms as 1 minute.
        DataClient.insertStat(mResolver, now, 2, 600000, 20000);
        DataClient.insertStat(mResolver, now, 5, 600000, 60000);
        // 90000000 ms is 25 hours back, outside the last day, so this far slower figure must not
        // be used.
        DataClient.insertStat(mResolver, now - 90000000L, 5, 600000, 6000000);
        network(ConnectivityManager.TYPE_WIFI);
        final MainActivity a = start(null).get();
        // Waits until the queue list is loaded and shows the wifi figure.
        TestSupport.idleUntil(() -> "20 seconds".equals(queueTime(a)));
        // Switching the active network to WiMAX picks the other stat without rebuilding the
        // activity.
        network(ConnectivityManager.TYPE_WIMAX);
        assertEquals("1 minute", queueTime(a));
    }

    /** The action bar's tabs switch the tab host's child, move the banner and swap the menu. */
    @Test
    public void tabsSwitchChildBannerAndMenu() {
        MainActivity a = start(null).get();
        // The order 2, 0, 1 makes each switch leave a different tab and ends on the default one.
        for (int tab : new int[] {2, 0, 1}) {
            a.getActionBar().setSelectedNavigationItem(tab);
            idle();
            assertEquals(tab, a.mTabHost.getDisplayedChild());
            for (int f = 0; f < 3; f++) {
                ViewGroup ads = (ViewGroup) view(a, f, R.id.adContainer);
                // Only the current tab's ad container holds a child, so the banner was moved
                // rather than copied.
                assertEquals(f == tab ? 1 : 0, ads.getChildCount());
            }
            assertTrue(((ViewGroup) view(a, tab, R.id.adContainer)).getChildAt(0) instanceof BannerView);
            // The clear-history menu item exists only while the history tab is shown.
            assertEquals(tab == 2, shadowOf(a).getOptionsMenu().findItem(R.id.clearHistoryItem) != null);
        }
    }

    /** Without an action bar, a tap on DxTabHost's strip selects an enabled tab. */
    @Test
    public void tabStripSelectsOnTap() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // Built directly with an empty attribute set, with no action bar to drive it.
        DxTabHost host = new DxTabHost(a, Robolectric.buildAttributeSet().build());
        for (int i = 0; i < 3; i++) {
            host.addView(new View(a));
        }
        host.setLabels(new String[] {"A", "B", "C"});
        final List<String> changes = new ArrayList<String>();
        host.setOnTabChangedListener(new DxTabHost.OnTabChangeListener() {
            public void onTabChanged(int tab, int previous) {
                changes.add(tab + "<" + previous);
            }
        });
        // 300 px across three labels gives slots 0-100, 100-200 and 200-300.
        host.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        host.layout(0, 0, 300, 400);
        // Down and up both at x = 150 fall in slot 1.
        tap(host, 150, 150);
        assertEquals(1, host.getCurrentTab());
        assertEquals(1, host.getDisplayedChild());
        // Down in slot 0 and up in slot 2 selects nothing: both ends must land in the same slot.
        tap(host, 50, 250);
        host.setTabEnabled(2, false);
        // Slot 2 is disabled, so this tap is ignored and the only change so far is the first tap.
        tap(host, 250, 250);
        assertEquals(1, host.getCurrentTab());
        assertEquals("[1<0]", changes.toString());
        // Two labels still sit in slots of a third of the width, as drawn.
        host.setLabels(new String[] {"A", "B"});
        // 120 is still slot 1, the current tab, yet the listener fires again with 1<1; 250 falls
        // in the third slot, which has no label, and does nothing.
        tap(host, 120, 120);
        tap(host, 250, 250);
        assertEquals("[1<0, 1<1]", changes.toString());
    }

    /** The AdMob stand-in's "Ad" placeholder shows in the current tab's ad container. */
    @Test
    public void bannerShowsAdInCurrentTab() {
        MainActivity a = start(null).get();
        idle();
        // The queue tab, index 1, is the one shown at start-up, so it holds the banner.
        BannerView banner = (BannerView) ((ViewGroup) view(a, 1, R.id.adContainer)).getChildAt(0);
        TextView ad = (TextView) banner.getChildAt(0);
        assertEquals("Ad", ad.getText().toString());
        assertEquals(View.VISIBLE, ad.getVisibility());
    }

    private Item insert(String name, long total, ItemStatus status, long done) {
        // The host part of this URL is what the download tab shows as its URL text.
        Item item = TestSupport.item("http://host.example/f/" + name, name);
        item.mBytesTotal = total;
        // The provider refuses to insert a finished status (see providerSplit), so the row is
        // added first and its status and bytes are written with updateQueueItem.
        item.mRowId = DataClient.insertDownloadItemToBack(mResolver, item);
        item.mStatus = status;
        item.mBytesDownloaded = done;
        DataClient.updateQueueItem(mResolver, item);
        return item;
    }

    private ActivityController<MainActivity> start(Intent intent) {
        // setup() takes the activity through create, start and resume and makes it visible.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    private static View view(MainActivity a, int tab, int id) {
        // Searches only the chosen fragment's view, since the tabs share view ids.
        return a.getSupportFragmentManager().findFragmentById(FRAGMENTS[tab]).getView().findViewById(id);
    }

    private static String text(MainActivity a, int tab, int id) {
        return ((TextView) view(a, tab, id)).getText().toString();
    }

    private static String queueTime(MainActivity a) {
        ListView list = (ListView) view(a, 1, R.id.queueList);
        // Null while the loader has not filled the list, which lets idleUntil keep waiting.
        if (list.getAdapter().getCount() == 0) {
            return null;
        }
        // Builds row 0 straight from the adapter, so it works whether or not the list has laid out
        // its children.
        return ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.timeText)).getText().toString();
    }

    private void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports a connected network of the given type as the active one.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0,
                true, NetworkInfo.State.CONNECTED));
    }

    private boolean asksRating(Activity a, long launches, int finished, int successful) {
        a.getSharedPreferences("settings", 0).edit().putLong("Rating_LaunchCount", launches).commit();
        // Cleared first so a dialog from an earlier call is not taken as a new one.
        ShadowAlertDialog.reset();
        RatingUtils.checkAppRating(a, finished, successful);
        return ShadowAlertDialog.getLatestAlertDialog() != null;
    }

    private static void tap(View v, float downX, float upX) {
        // Both events sit at y = 10, so only x decides which slot is hit.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, downX, 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, upX, 10, 0));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
