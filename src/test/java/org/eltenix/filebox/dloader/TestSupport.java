/*
 * Tests serve a download with these helpers. startServer, given paths through createContext with
 * status or a FileHandler, is the server, and url gives the address to fetch from it. item builds
 * an Item aimed at that address. idleUntil then waits for the background work while running
 * whatever it posts to the main looper. reset puts back the statics that DownloadService and
 * AppScreenVO keep on their classes; otherwise a value left by one test would be seen by the next.
 */
package org.eltenix.filebox.dloader;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.garvelia.ads.data.vo.AppScreenVO;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.eltenix.filebox.dloader.data.Item;
import org.eltenix.filebox.dloader.utils.Constants;
import org.eltenix.filebox.dloader.utils.FileUtils;

/**
 * Shared by the tests: a local HTTP server, a bounded wait that idles the main looper, and the
 * reset of static state that outlives a test.
 */
public class TestSupport {

    /** Starts an HTTP server on 127.0.0.1; add paths with createContext. */
    public static HttpServer startServer() throws IOException {
        // Port 0 lets the system pick a free port; url reads it back from getAddress, so tests
        // never hard-code one.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Without an executor, every request runs on the server's single dispatcher thread. A
        // FileHandler waiting on its hold would then block all other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    public static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Answers with a status and no body, with Location when given. */
    public static HttpHandler status(final int code, final String location) {
        return new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                if (location != null) {
                    exchange.getResponseHeaders().set("Location", location);
                }
                // A length of -1 tells HttpExchange that no body follows.
                exchange.sendResponseHeaders(code, -1);
                exchange.close();
            }
        };
    }

    /**
     * Serves bytes with an ETag. A Range "bytes=N-" gets 206 from N unless ignoreRange; an
     * If-Match other than the ETag gets 412. With hold set, the body stops after holdAfter bytes
     * until hold is counted down.
     */
    public static class FileHandler implements HttpHandler {
        public final byte[] mData;
        public final String mETag;
        public boolean mIgnoreRange;
        /**
         * -1 never equals an index of the data, so by default the body is never held.
         */
        public long mHoldAfter = -1;
        /**
         * One countDown releases the hold for good; later awaits return at once.
         */
        public final CountDownLatch mHold = new CountDownLatch(1);
        /**
         * Volatile because the server threads write these fields and the test thread reads them.
         */
        public volatile String mLastRange;
        public volatile String mLastIfMatch;

        public FileHandler(byte[] data, String eTag) {
            mData = data;
            mETag = eTag;
        }

        public void handle(HttpExchange exchange) throws IOException {
            mLastRange = exchange.getRequestHeaders().getFirst("Range");
            mLastIfMatch = exchange.getRequestHeaders().getFirst("If-Match");
            // When no If-Match header is sent, the check is skipped. When one is sent but mETag is
            // null, equals fails, so every such request gets 412.
            if (mLastIfMatch != null && !mLastIfMatch.equals(mETag)) {
                exchange.sendResponseHeaders(412, -1);
                exchange.close();
                return;
            }
            int start = 0;
            int code = 200;
            if (mLastRange != null && !mIgnoreRange) {
                // Every non-digit is stripped, so "bytes=100-" becomes 100. For 1000 bytes of data
                // that gives Content-Range "bytes 100-999/1000" and a 900-byte body.
                start = Integer.parseInt(mLastRange.replaceAll("\\D", ""));
                code = 206;
                exchange.getResponseHeaders().set("Content-Range",
                        "bytes " + start + "-" + (mData.length - 1) + "/" + mData.length);
            }
            if (mETag != null) {
                exchange.getResponseHeaders().set("ETag", mETag);
            }
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            // A HEAD reply carries no body, so Content-Length is set by hand to the full data
            // length, even when the status is 206.
            if ("HEAD".equals(exchange.getRequestMethod())) {
                exchange.getResponseHeaders().set("Content-Length", String.valueOf(mData.length));
                exchange.sendResponseHeaders(code, -1);
                exchange.close();
                return;
            }
            // The body length is what remains after the range start, e.g. 1000 - 100 = 900.
            exchange.sendResponseHeaders(code, mData.length - start);
            OutputStream out = exchange.getResponseBody();
            try {
                for (int i = start; i < mData.length; i++) {
                    // Reached only when the range start is at or before mHoldAfter. Bytes written
                    // so far are flushed first, so the client sees partial progress while the wait
                    // lasts. The wait ends on countDown or after 20 seconds, and writing then goes
                    // on either way.
                    if (i == mHoldAfter) {
                        out.flush();
                        mHold.await(20, TimeUnit.SECONDS);
                    }
                    out.write(mData[i]);
                }
            } catch (InterruptedException e) {
                throw new IOException(e);
            } catch (IOException e) {
                // The client went away, e.g. on pause.
            }
            // Reached after a dropped client too, because the write failure is swallowed above.
            exchange.close();
        }
    }

    public static byte[] bytes(int length) {
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            // Data that differs from byte to byte, so a resume from the wrong offset shows up:
            // index 0 gives 7, index 1 gives 38, and index 9 gives 286, which truncates to 30.
            data[i] = (byte) (i * 31 + 7);
        }
        return data;
    }

    /** A new item for a URL, saved under the name in the downloads folder. */
    public static Item item(String url, String name) {
        Item item = new Item();
        item.mDownloadUrl = url;
        // new File only forms a path; nothing is created on disk by this line.
        item.mFilePath = new File(FileUtils.getOutputDirectory(Constants.FILE_TYPE_DOWNLOAD), name);
        item.mTempFilePath = FileUtils.generateTempFile();
        return item;
    }

    /** Idles the main looper until the condition holds; fails after ten seconds. */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        // The condition is checked before the deadline, so one that already holds returns after a
        // single idle.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Timed out waiting");
            }
            // Runs the callbacks that background threads have posted to the main looper; the short
            // sleep then gives those threads time to go on.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // Drains whatever was posted as the condition became true, so the caller sees its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clears the static state that outlives a test. */
    public static void reset() {
        DownloadService.mIsRunning = false;
        DownloadService.mRowId = -1;
        // With no screens listed, each wrapped activity runs with no ad network.
        AppScreenVO.SCREENS.clear();
    }
}
