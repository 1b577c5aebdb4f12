/*
 * Checks small rules that the screens and service rely on, without a device. These are ItemStatus
 * code mapping and text, the refresh broadcast's round trip of an Item, StringUtils formatting,
 * and the redirect limit that DefaultProtocol enforces. The tests share only the application and
 * its resources. The redirect test owns its HttpServer and HttpClient and releases both in a
 * finally block, so a failed assertion still frees the port and the connections.
 */
package org.eltenix.filebox.dloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.res.Resources;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.text.DateFormat;
import java.util.Calendar;

import org.apache.http.client.HttpClient;
import org.eltenix.filebox.dloader.data.Item;
import org.eltenix.filebox.dloader.data.ItemStatus;
import org.eltenix.filebox.dloader.engine.Protocol;
import org.eltenix.filebox.dloader.engine.protocols.DefaultProtocol;
import org.eltenix.filebox.dloader.utils.HttpUtils;
import org.eltenix.filebox.dloader.utils.IntentUtils;
import org.eltenix.filebox.dloader.utils.StringUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final Resources mRes = mApp.getResources();

    /** Status codes map back to their constants (unknown: PENDING); the text adds a secondary only when there is one. */
    @Test
    public void itemStatusCodes() {
        for (ItemStatus status : ItemStatus.values()) {
            // Every constant must survive code → valueOf → constant, and toString must give the
            // bare numeric code.
            assertSame(status, ItemStatus.valueOf(status.mStatusCode));
            assertEquals(String.valueOf(status.mStatusCode), status.toString());
        }
        // An unknown code falls back to PENDING rather than throwing or giving null.
        assertSame(ItemStatus.PENDING, ItemStatus.valueOf(999));
        assertEquals("Completed", ItemStatus.SUCCESS.getStatusString(mRes));
        // Failure statuses that have a secondary reason append it in parentheses; SUCCESS above
        // has none and so gets no suffix.
        assertEquals("Failed (file removed)", ItemStatus.FAILURE_SERVER_FILE_GONE.getStatusString(mRes));
    }

    /** The refresh broadcast carries every field of an item into a recycled one. */
    @Test
    public void refreshIntentRoundTrip() {
        Item item = new Item();
        // Every field gets a distinct non-default value, so any field dropped while packing or
        // unpacking shows up as a mismatch.
        item.mRowId = 5;
        item.mStatus = ItemStatus.RUNNING;
        item.mDownloadUrl = "http://host/a.bin";
        item.mFilePath = new File("/d/a.bin");
        item.mTempFilePath = new File("/t/a.tmp");
        item.mBytesTotal = 1000;
        item.mBytesDownloaded = 400;
        item.mLastModified = 123;
        item.mRetryCount = 2;
        item.mHeaderETag = "etag";
        item.mTimeLeft = 60000;
        item.mSpeed = 300;
        item.mQueueOrder = 1.5;
        Item recycled = new Item();
        // unpackRefreshIntent fills and returns the same Item it was given, which lets a receiver
        // reuse one Item for every broadcast.
        assertSame(recycled, IntentUtils.unpackRefreshIntent(recycled, IntentUtils.createRefreshIntent(item)));
        assertEquals(5, recycled.mRowId);
        assertSame(ItemStatus.RUNNING, recycled.mStatus);
        assertEquals(item.mDownloadUrl, recycled.mDownloadUrl);
        assertEquals(item.mFilePath, recycled.mFilePath);
        assertEquals(item.mTempFilePath, recycled.mTempFilePath);
        assertEquals(1000, recycled.mBytesTotal);
        assertEquals(400, recycled.mBytesDownloaded);
        assertEquals(123, recycled.mLastModified);
        assertEquals(2, recycled.mRetryCount);
        assertEquals("etag", recycled.mHeaderETag);
        assertEquals(60000, recycled.mTimeLeft);
        assertEquals(300, recycled.mSpeed);
        // A delta of 0 demands an exact match, because 1.5 is exactly representable as a double.
        assertEquals(1.5, recycled.mQueueOrder, 0);
    }

    /** Sizes, progress, speeds, periods and dates as the screens show them; links found in text. */
    @Test
    public void stringFormats() {
        // 768 stays in whole bytes, while 800 is already shown in KB (800 / 1024 ≈ 0.78, rounded
        // to one decimal gives 0.8).
        assertEquals("768 B", StringUtils.formatSize(mRes, 768));
        assertEquals("0.8 KB", StringUtils.formatSize(mRes, 800));
        assertEquals("768.0 KB", StringUtils.formatSize(mRes, 768 * 1024));
        // 1536 * 1024 bytes is 1.5 * 1024 * 1024, so it shows as 1.5 MB.
        assertEquals("1.5 MB", StringUtils.formatSize(mRes, 1536 * 1024));
        // A negative size, such as an unknown total, formats to an empty string.
        assertEquals("", StringUtils.formatSize(mRes, -1));
        // Both numbers take the total's unit: 512 KB appears as "0.5" because the total, 2048 KB,
        // is shown in MB.
        assertEquals("0.5 of 2.0 MB", StringUtils.formatSizeProgress(mRes, 512 * 1024, 2048 * 1024));
        assertEquals("1.0 of 4.0 KB", StringUtils.formatSizeProgress(mRes, 1024, 4096));
        assertEquals("100 of 500 B", StringUtils.formatSizeProgress(mRes, 100, 500));
        assertEquals("500 B/s", StringUtils.formatSpeed(mRes, 500));
        assertEquals("2.0 KB/s", StringUtils.formatSpeed(mRes, 2048));
        assertEquals("3.0 MB/s", StringUtils.formatSpeed(mRes, 3 * 1024 * 1024));
        // Periods are given in milliseconds: 1000 gives the singular "1 second" and 30000 gives
        // the plural.
        assertEquals("1 second", StringUtils.formatTimePeriod(mRes, 1000));
        assertEquals("30 seconds", StringUtils.formatTimePeriod(mRes, 30000));
        assertEquals("1 minute", StringUtils.formatTimePeriod(mRes, 60000));
        assertEquals("2 hours", StringUtils.formatTimePeriod(mRes, 2 * 3600000));
        assertEquals("", StringUtils.formatTimePeriod(mRes, -1));
        // Fixing the hour at noon keeps each one-day step back inside the intended calendar day
        // whatever the current time of day.
        Calendar noon = Calendar.getInstance();
        noon.set(Calendar.HOUR_OF_DAY, 12);
        assertEquals("Today", StringUtils.formatDate(mRes, noon.getTimeInMillis()));
        noon.add(Calendar.DAY_OF_MONTH, -1);
        assertEquals("Yesterday", StringUtils.formatDate(mRes, noon.getTimeInMillis()));
        noon.add(Calendar.DAY_OF_MONTH, -1);
        // Beyond yesterday, the date falls back to the default locale's long date format.
        assertEquals(DateFormat.getDateInstance(DateFormat.LONG).format(noon.getTime()),
                StringUtils.formatDate(mRes, noon.getTimeInMillis()));
        // Only the first link in the text is returned.
        assertEquals("https://a.b/c", StringUtils.parseUrl("see https://a.b/c or http://d.e"));
        // The link ends at the line break.
        assertEquals("http://d.e/f", StringUtils.parseUrl("get http://d.e/f\nnow"));
        assertNull(StringUtils.parseUrl("no link here"));
    }

    /** Regression: a query follows five redirects and refuses a sixth (MAX_REDIRECT_COUNT is 5). */
    @Test
    public void queryRedirectLimit() throws Exception {
        HttpServer server = TestSupport.startServer();
        HttpUtils.setupUserAgent(mApp);
        // The user agent is set from the app first, then one client is shared by both queries
        // below.
        HttpClient client = HttpUtils.getHttpClient(0);
        try {
            server.createContext("/f.bin", new TestSupport.FileHandler(TestSupport.bytes(10), "e"));
            // This builds a chain: /r1 redirects to /f.bin and each /rN to /r(N-1). Starting at
            // /r5 therefore takes exactly five redirects to reach the file, and starting at /r6
            // takes six.
            for (int i = 1; i <= 6; i++) {
                server.createContext("/r" + i, TestSupport.status(302, i == 1 ? "/f.bin" : "/r" + (i - 1)));
            }
            Protocol.QueryResult result = new DefaultProtocol().query(TestSupport.url(server, "/r5"), client);
            // The file name comes from the final URL after the redirects, not from "/r5".
            assertEquals("f.bin", result.mFileName);
            try {
                new DefaultProtocol().query(TestSupport.url(server, "/r6"), client);
                // Reaching this line means the sixth redirect was followed, so the test fails.
                fail();
            } catch (Protocol.ProtocolExecutionException expected) {
            }
        } finally {
            HttpUtils.close(client);
            server.stop(0);
        }
    }
}
