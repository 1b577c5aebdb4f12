/*
 * Drives SaveActivity against a local HttpServer, reaching it through MainActivity's add-link
 * menu, the clipboard, and VIEW and SEND intents. setUp serves four paths. /r redirects to
 * /m/song.mp3, which is 3000 bytes. /cd serves 100 bytes with a Content-Disposition naming
 * pic.png. /gone answers 404. Because the link lookup is asynchronous, the helpers idle the looper
 * until the name field matches or a dialog appears, and they read dialogs through
 * ShadowAlertDialog. That means ShadowAlertDialog.reset() must come before any wait for a new
 * dialog. tearDown stops the server and resets shared state.
 */
package org.eltenix.filebox.dloader;

import static org.eltenix.filebox.dloader.TestSupport.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;

import org.eltenix.filebox.dloader.data.DataClient;
import org.eltenix.filebox.dloader.data.Download;
import org.eltenix.filebox.dloader.data.Item;
import org.eltenix.filebox.dloader.utils.FileUtils;
import org.eltenix.filebox.dloader.utils.IntentUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SaveActivityTest {
    private HttpServer mServer;
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        mApp = RuntimeEnvironment.getApplication();
        mServer = TestSupport.startServer();
        // Because /r only redirects, a name of song.mp3 proves the lookup followed the redirect.
        mServer.createContext("/r", TestSupport.status(302, "/m/song.mp3"));
        mServer.createContext("/m/song.mp3", new TestSupport.FileHandler(TestSupport.bytes(3000), null));
        mServer.createContext("/cd", new TestSupport.FileHandler(TestSupport.bytes(100), null) {
            public void handle(HttpExchange exchange) throws IOException {
                // The header is set before delegating, so it is already in place when the file
                // handler sends the response.
                exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"pic.png\"");
                super.handle(exchange);
            }
        });
        mServer.createContext("/gone", TestSupport.status(404, null));
    }

    @After
    public void tearDown() {
        mServer.stop(0);
        TestSupport.reset();
    }

    /** "add link" opens SaveActivity; Add checks the link and queries it; Save starts or enqueues. */
    @Test
    public void addLinkQueriesAndSaves() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.addLinkItem);
        // This same intent is reused for every start below, so each start behaves like a fresh tap
        // on "add link".
        Intent add = shadowOf(main).getNextStartedActivity();
        assertEquals(SaveActivity.class.getName(), add.getComponent().getClassName());
        // An older queued item goes in first, so the final queue order shows where a direct save
        // and a queued save each place their item.
        Item old = TestSupport.item("http://old.example/old", "old");
        DataClient.insertDownloadItemToBack(mApp.getContentResolver(), old);

        SaveActivity typed = start(add);
        // With an empty clipboard the field holds only the scheme prefix, which Add rejects as
        // invalid.
        assertEquals("http://", text(typed, R.id.urlEditText));
        typed.findViewById(R.id.buttonAddLink).performClick();
        assertDialog(R.string.msg_url_invalid);
        // A typed link whose query fails goes back to URL entry.
        ((EditText) typed.findViewById(R.id.urlEditText)).setText(url(mServer, "/gone"));
        // Without this reset, awaitDialog would find the earlier invalid-link dialog at once.
        ShadowAlertDialog.reset();
        typed.findViewById(R.id.buttonAddLink).performClick();
        // Add switches to the save step straight away, while the lookup is still running.
        assertEquals(View.VISIBLE, typed.findViewById(R.id.saveLinkContainer).getVisibility());
        clickOk(awaitDialog());
        assertEquals(View.VISIBLE, typed.findViewById(R.id.addLinkContainer).getVisibility());
        // For a typed link, the failed lookup returns to URL entry instead of closing the screen.
        assertFalse(typed.isFinishing());

        // A link on the clipboard, redirected to an .mp3: Music, name and size; bad names refused.
        clipboard("get " + url(mServer, "/r") + " please");
        SaveActivity s = start(add);
        assertEquals(url(mServer, "/r"), text(s, R.id.urlEditText));
        s.findViewById(R.id.buttonAddLink).performClick();
        query(s, "song.mp3");
        // Position 1 is the Music folder, the same index that getOutputDirectory(1) receives in
        // the final queue check.
        assertEquals(1, ((Spinner) s.findViewById(R.id.folderNameSpinner)).getSelectedItemPosition());
        // 3000 / 1024 ≈ 2.93, which is shown as "2.9 KB".
        assertEquals("2.9 KB", text(s, R.id.fileSizeTextView));
        // Clearing the record leaves only this save's service start for the checks below.
        shadowOf(mApp).clearStartedServices();
        // "../x" and a blank name are refused and the screen stays open; only the third click,
        // with song.mp3, saves.
        for (String name : new String[] {"../x", " ", "song.mp3"}) {
            ((EditText) s.findViewById(R.id.fileNameEditText)).setText(name);
            s.findViewById(R.id.buttonSaveLink).performClick();
        }
        assertTrue(s.isFinishing());
        Intent service = shadowOf(mApp).getNextStartedService();
        assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());
        // Exactly one service start happened, so the refused names started nothing.
        assertNull(shadowOf(mApp).getNextStartedService());

        // Content-Disposition names a .png: Pictures; enqueued at the back, main screen opened.
        clipboard(url(mServer, "/cd"));
        s = start(add);
        s.findViewById(R.id.buttonAddLink).performClick();
        query(s, "pic.png");
        assertEquals(2, ((Spinner) s.findViewById(R.id.folderNameSpinner)).getSelectedItemPosition());
        ((CheckBox) s.findViewById(R.id.queueCheckBox)).setChecked(true);
        s.findViewById(R.id.buttonSaveLink).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());

        // Sorting by QueueOrder reads the queue in the order the service would process it.
        Cursor cur = mApp.getContentResolver().query(Download.Items.CONTENT_URI_QUEUE, Download.Items.PROJECTION_ALL,
                null, null, "QueueOrder");
        String queue = "";
        while (cur.moveToNext()) {
            Item item = DataClient.fromCursor(cur);
            queue += item.mFilePath + ":" + item.mBytesTotal + " ";
            if (cur.isFirst()) {
                // The service was started for the head of the queue, which is song.mp3 even though
                // it was saved after the older item.
                assertEquals(item.mRowId, service.getLongExtra(IntentUtils.EXTRA_ROW_ID, -1));
            }
        }
        cur.close();
        // The expected queue is song first, then the older item, then pic. The older item was
        // never looked up, so its total stays -1.
        assertEquals(new File(FileUtils.getOutputDirectory(1), "song.mp3") + ":3000 " + old.mFilePath + ":-1 "
                + new File(FileUtils.getOutputDirectory(2), "pic.png") + ":100 ", queue);
    }

    /** A shared link goes straight to the save step; a bad link or a failed query closes the screen. */
    @Test
    public void sharedLinkOpensSaveStep() throws Exception {
        // A VIEW intent skips URL entry and goes straight to the save step.
        SaveActivity s = start(new Intent(Intent.ACTION_VIEW, Uri.parse(url(mServer, "/m/song.mp3"))));
        assertEquals(View.VISIBLE, s.findViewById(R.id.saveLinkContainer).getVisibility());
        assertEquals(View.GONE, s.findViewById(R.id.addLinkContainer).getVisibility());
        query(s, "song.mp3");
        assertEquals("2.9 KB", text(s, R.id.fileSizeTextView));

        // A SEND intent carries the link inside free text, and it is extracted the same way as
        // from the clipboard.
        Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "see " + url(mServer, "/cd") + " now");
        query(start(send), "pic.png");

        s = start(new Intent(Intent.ACTION_VIEW, Uri.parse("ftp://x/y")));
        // An ftp link is rejected, and confirming the dialog closes the screen.
        clickOk(assertDialog(R.string.msg_url_invalid));
        assertTrue(s.isFinishing());

        ShadowAlertDialog.reset();
        s = start(new Intent(Intent.ACTION_VIEW, Uri.parse(url(mServer, "/gone"))));
        AlertDialog failed = awaitDialog();
        // Unlike the typed case, a failed lookup for a shared link keeps the screen open only
        // until the dialog is confirmed, then finishes it.
        assertFalse(s.isFinishing());
        clickOk(failed);
        assertTrue(s.isFinishing());
    }

    private SaveActivity start(Intent intent) {
        return Robolectric.buildActivity(SaveActivity.class, intent).setup().get();
    }

    /**
     * Waits until the asynchronous lookup fills the name field with the expected name, and returns
     * the same activity.
     */
    private SaveActivity query(final SaveActivity s, final String name) throws Exception {
        TestSupport.idleUntil(() -> name.equals(text(s, R.id.fileNameEditText)));
        return s;
    }

    private void clipboard(String text) {
        ((ClipboardManager) mApp.getSystemService(Context.CLIPBOARD_SERVICE)).setText(text);
    }

    /** Waits for a dialog after ShadowAlertDialog.reset(): a 404 on HEAD gives the invalid-URL one. */
    private AlertDialog awaitDialog() throws Exception {
        // The polling stops as soon as any dialog exists, and the assertion then checks that it
        // carries the invalid-URL message.
        TestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return assertDialog(R.string.msg_url_invalid);
    }

    private AlertDialog assertDialog(int message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mApp.getString(message), shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    private static void clickOk(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs whatever the click posted, such as dismissing the dialog or
        // finishing the activity, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
