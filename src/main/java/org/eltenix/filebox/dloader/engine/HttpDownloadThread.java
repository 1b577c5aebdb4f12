package org.eltenix.filebox.dloader.engine;

import android.content.Context;
import android.net.http.AndroidHttpClient;
import android.os.PowerManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.channels.AsynchronousCloseException;
import java.text.ParseException;
import java.util.LinkedList;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.HttpHostConnectException;
import org.eltenix.filebox.dloader.data.Item;
import org.eltenix.filebox.dloader.data.ItemStatus;
import org.eltenix.filebox.dloader.utils.Constants;
import org.eltenix.filebox.dloader.utils.FileUtils;
import org.eltenix.filebox.dloader.utils.HttpUtils;
import org.eltenix.filebox.dloader.utils.IOUtils;
import org.eltenix.filebox.dloader.utils.LogUtils;
import org.eltenix.filebox.dloader.utils.StringUtils;
import org.eltenix.filebox.dloader.utils.SystemUtils;

/**
 * This class represents a Thread in which the file download is executed.
 */
public abstract class HttpDownloadThread extends Thread {

    /** Context used to access system services */
    private Context mContext;

    /** Object with state of the download task */
    private DownloadState mState;

    /** Flag indicating whether a pause has been requested */
    private volatile boolean mIsStopRequested;

    /**
     * Constructor that sets the item sent to the thread and creates a new
     * DownloadThread object
     * 
     * @param context Context in which the DownloadManager is running
     * @param item Object containing information about the download
     *        url and file path
     * @throws IllegalStateException when {@link Item#mDownloadUrl} is
     *         not a valid HTTP(S) url
     * @see Item
     */
    public HttpDownloadThread(Context context, Item item) {
        // The URL is checked before any field is set, so an invalid URL leaves no partly built
        // thread and the exception reaches the caller.
        if (!HttpUtils.verifyDownloadUrl(item.mDownloadUrl)) {
            throw new IllegalStateException("Invalid HTTP/HTTPS URL: " + item.mDownloadUrl);
        }
        mIsStopRequested = false;
        mContext = context;
        mState = new DownloadState(item);
    }

    /**
     * Executes the download in a separate thread
     */
    @Override
    public void run() {
        AndroidHttpClient httpClient = null;
        PowerManager.WakeLock wakeLock = null;
        try {
            setPriority(Thread.MIN_PRIORITY);

            // A partial wake lock keeps the CPU running while the screen is off, so the transfer
            // goes on. The finally block releases it on every exit path.
            PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DownloadBlazer");
            wakeLock.acquire();

            // Set up an application http client to execute the http request
            httpClient = HttpUtils.getHttpClient(0);
            // The wait stage runs once, before the request loop. It sets mRequestUrl, which the
            // loop then uses and a redirect may replace.
            performWait(httpClient);

            boolean retry = false;
            // Each pass builds a new request from the current state. A redirect changes
            // mRequestUrl, and a 412 resets the offset and ETag. The loop repeats for as long as
            // RetryRequest is thrown.
            do {
                HttpRequestBase request = buildHttpRequest(
                        mState.mRequestUrl,
                        mState.mBytesDownloaded,
                        mState.mHeaderETag);
                try {
                    performDownload(httpClient, request);
                    retry = false;
                } catch (RetryRequest e) {
                    retry = true;
                }
            } while (retry);

            // The average speed covers only this session, counted from mBytesStart, the offset
            // recorded in transferFile. E.g. resuming at 1,000,000 bytes and ending at 5,000,000
            // after 4000 ms passes 4,000,000 bytes and 4000 ms to calculateSpeed.
            long bytesDifference = mState.mBytesDownloaded - mState.mBytesStart;
            long timeDifference = System.currentTimeMillis() - mState.mTimeStart;
            long averageSpeed = HttpUtils.calculateSpeed(bytesDifference, timeDifference);
            onSuccess(mState.mFilePath, mState.mBytesTotal, averageSpeed, timeDifference);
        } catch (StopRequest e) {
            LogUtils.logWarning(e, "Received StopRequest finalStatus=" + e.mFinalStatus);
            // PENDING stands for a pause or a recoverable network error. It is reported through
            // onStop, not onFailure.
            if (e.mFinalStatus == ItemStatus.PENDING) {
                // Both fields stay -1 until transferFile has seeked. A stop during the wait or the
                // connect therefore reports -1 for speed and time.
                if (mState.mBytesStart != -1 && mState.mTimeStart != -1) {
                    long bytesDifference = mState.mBytesDownloaded - mState.mBytesStart;
                    long timeDifference = System.currentTimeMillis() - mState.mTimeStart;
                    long averageSpeed = HttpUtils.calculateSpeed(bytesDifference, timeDifference);

                    onStop(mState.mBytesTotal, mState.mBytesDownloaded, averageSpeed, timeDifference);
                } else {
                    onStop(mState.mBytesTotal, mState.mBytesDownloaded, -1, -1);
                }
            } else {
                onFailure(e.mFinalStatus, mState.mBytesTotal, mState.mBytesDownloaded);
            }
        } catch (Throwable t) {
            // Any other Throwable, including unchecked exceptions such as a bad Content-Length
            // number, ends as FAILURE_UNKNOWN.
            LogUtils.logWarning(t, "Received Unknown Throwable");
            onFailure(ItemStatus.FAILURE_UNKNOWN, mState.mBytesTotal, mState.mBytesDownloaded);
        } finally {
            // Cleanup runs on success, stop and failure alike, so the client is closed and the
            // wake lock is released exactly once.
            if (httpClient != null) {
                httpClient.close();
            }

            if (wakeLock != null) {
                wakeLock.release();
            }
        }
    }

    /**
     * Requests the thread to stop. May be called from another thread.  The
     * thread stop when possible, but this may take some time.
     */
    public void requestStop() {
        // The flag is set before the interrupt. The transfer loop checks the flag between reads,
        // and the interrupt cuts short the interruptable sleep in performWait.
        mIsStopRequested = true;
        interrupt();
    }

    /**
     * Waits the necessary time to the download proceed
     * that how to work the manager download
     * Executes a test connection to the URL given
     * to get the probable new URL to be downloaded
     * and the time to be waited
     * 
     * @param httpClient http client to be used
     * @throws StopRequest on error or resquest to stop
     */
    private void performWait(HttpClient httpClient) throws StopRequest {
        // -1 is passed because the wait time is known only after the protocol answers.
        onWaitStart(-1);
        
        try {
            Protocol protocol = ProtocolFactory.getProtocol(mState.mDownloadUrl);

            // Without resume support, partial data is discarded. With offset 0 and no ETag,
            // buildHttpRequest sends neither Range nor If-Match.
            if (!protocol.isResumeSupported()) {
                mState.mBytesDownloaded = 0;
                mState.mHeaderETag = null;
            }

            Protocol.ExecuteResult result = protocol.execute(mState.mDownloadUrl, httpClient);
            mState.mRequestUrl = result.mUrl;
            // mWaitTime is in milliseconds and is added to the current clock. A wait of 0 or less
            // skips the loop.
            long waitTill = System.currentTimeMillis() + result.mWaitTime;

            // The wait sleeps in 150 ms steps, so the remaining time can be reported and
            // requestStop can end the wait promptly as PENDING.
            while (System.currentTimeMillis() < waitTill) {
                onWaitUpdate(waitTill - System.currentTimeMillis());
                SystemUtils.interruptableSleep(Constants.UPDATE_DELAY);
            }

            // A final 0 tells listeners the wait is over, even if the last step overshot.
            onWaitUpdate(0);
        } catch (Protocol.ProtocolExecutionException e) {
            throw new StopRequest(
                    ItemStatus.FAILURE_SERVER_ERROR,
                    "Protocol exception occured, Message: " + e.getMessage() + ", StackTrace: " +  StringUtils.getStackTrace(e));
        } catch (InterruptedException e) {
            // An interrupted wait counts as a pause, not a failure.
            throw new StopRequest(ItemStatus.PENDING, "Wait interrupted");
        }
    }

    /**
     * Performs the download operation, i.e. open HTTP connection and download
     * the file
     * 
     * @param httpClient http client to be used
     * @param request HTTP request to be executed
     * @throws StopRequest on error or resquest to stop
     * @throws RetryRequest when a redirection occurs
     */
    private void performDownload(HttpClient httpClient, HttpRequestBase request)
            throws RetryRequest, StopRequest {
        try {
            try {
                // Create the folder for temporary files
                FileUtils.forceMkdir(FileUtils.getTempDirectory());
                // Mode "rw" creates the temporary file if it is absent and keeps existing bytes,
                // so earlier partial data stays in place for the resume; transferFile cuts the
                // file at the offset.
                mState.mOutputFile = getOutputFile(mState.mTempFilePath);
            } catch (IOException e) {
                throw new StopRequest(ItemStatus.FAILURE_DISK_WRITE_ERROR, "Error opening file for writing");
            }

            // Opening the stream can change mBytesTotal, mBytesDownloaded and mHeaderETag, so the
            // space checks must follow it. They compare free space with the bytes still to come.
            // E.g. a total of 10 MB with 4 MB already stored needs 6 MB free.
            mState.mDownloadStream = getDownloadStream(httpClient, request);
            // Check if we can store the temporary file
            if (FileUtils.getFreeSpace(mState.mTempFilePath) < mState.mBytesTotal - mState.mBytesDownloaded) {
                throw new StopRequest(ItemStatus.FAILURE_DISK_SPACE, "Not enough space for temporary file");
            }
            // Check if we can store the resulting file
            if (FileUtils.getFreeSpace(mState.mFilePath) < mState.mBytesTotal - mState.mBytesDownloaded) {
                throw new StopRequest(ItemStatus.FAILURE_DISK_SPACE, "Not enough space for output file");
            }
            // Transfer the file
            transferFile(mState.mDownloadStream, mState.mOutputFile);
            
            // The unique name is chosen only after a complete transfer. mFilePath is replaced with
            // it, so onSuccess reports the actual path.
            try {
                // Move files to download folder with a unique filename
                mState.mFilePath = FileUtils.generateUniqueFilePath(mState.mFilePath);
                // Move the temporary file
                FileUtils.moveFile(mState.mTempFilePath, mState.mFilePath);
            } catch (IOException e) {
                throw new StopRequest(ItemStatus.FAILURE_DISK_WRITE_ERROR, "Error moving temporary file");
            }
        } finally {
            // This runs on success, stop and retry, so every request's connection is released. The
            // stream and file may already be closed after a finished transfer, which closeQuietly
            // tolerates.
            request.abort();
            IOUtils.closeQuietly(mState.mDownloadStream);
            IOUtils.closeQuietly(mState.mOutputFile);
        }  
    }

    /**
     * The actual download transfer
     *
     * @param downloadStream stream of data from the HTTP connection
     * @param outputFile file that will be used
     * @throws StopRequest on error or resquest to stop
     */
    private void transferFile(InputStream downloadStream, RandomAccessFile outputFile) throws StopRequest {
        // 16 KiB are read per pass, and the stop flag is checked once per pass.
        final byte data[] = new byte[4096 * 4];
        int bytesRead;

        try {
            // A file shorter than the stored offset has lost data. Seeking past its end would
            // leave an unwritten gap, so the resume is refused.
            if (outputFile.length() < mState.mBytesDownloaded) {
                throw new StopRequest(ItemStatus.FAILURE_DISK_WRITE_ERROR, "Problem with resuming the download");
            }

            // seek to resume download, and cut off what lies past the offset, e.g. the tail of an
            // older version after a restart from zero
            outputFile.seek(mState.mBytesDownloaded);
            outputFile.setLength(mState.mBytesDownloaded);
        } catch (IOException e) {
            throw new StopRequest(ItemStatus.FAILURE_DISK_WRITE_ERROR, "Problem with resuming the download", e);
        }

        // The session start is recorded only after the seek succeeds. It is the marker run() uses
        // to decide whether a speed can be reported.
        mState.mBytesStart = mState.mBytesDownloaded;
        mState.mTimeStart = System.currentTimeMillis();

        while (!mIsStopRequested) {
            long currentTime = System.currentTimeMillis();
            // One sample is taken per pass. Samples older than 60 s are dropped, but at least two
            // are kept, so speed is a sliding one-minute average. E.g. at t=70 s with samples at
            // 0, 30 and 70 s, the 0 s sample goes and speed is measured over the last 40 s.
            mState.mTimeQueue.add(currentTime);
            mState.mBytesQueue.add(mState.mBytesDownloaded);

            // truncate dates list
            while (mState.mTimeQueue.size() > 2 && (currentTime - mState.mTimeQueue.getFirst() > 60 * 1000)) {
                mState.mTimeQueue.removeFirst();
                mState.mBytesQueue.removeFirst();
            }

            // On the first pass both differences are 0, because the oldest sample is the one just
            // added.
            long bytesRemaining = mState.mBytesTotal - mState.mBytesDownloaded;
            long bytesDifference = mState.mBytesDownloaded - mState.mBytesQueue.getFirst();
            long timeDifference = currentTime - mState.mTimeQueue.getFirst();
            long speed = HttpUtils.calculateSpeed(bytesDifference, timeDifference);
            long timeLeft = HttpUtils.calculateTimeLeft(bytesRemaining, speed);

            // onDownloadStart fires exactly once, before the first read. Later progress callbacks
            // are throttled to at most one per 150 ms.
            if (mState.mIsFirstProgressUpdate) {
                onDownloadStart(mState.mBytesTotal, mState.mBytesDownloaded, mState.mHeaderETag);
                mState.mLastUpdate = System.currentTimeMillis();
                mState.mIsFirstProgressUpdate = false;
            } else if (mState.mLastUpdate + Constants.UPDATE_DELAY < System.currentTimeMillis()) {
                onDownloadUpdate(mState.mBytesTotal, mState.mBytesDownloaded, speed, timeLeft);
                mState.mLastUpdate = System.currentTimeMillis();
            }

            // Read from data stream
            try {
                // Both kinds of read failure end as PENDING, so the download can be resumed later
                // from mBytesDownloaded.
                bytesRead = downloadStream.read(data);
            } catch (AsynchronousCloseException e) {
                throw new StopRequest(ItemStatus.PENDING, "Read interrupted");
            } catch (IOException e) {
                throw new StopRequest(ItemStatus.PENDING, "Error while receiving data", e);
            }

            // -1 means end of stream. Both are closed here and again, quietly, in
            // performDownload's finally.
            if (bytesRead == -1) {
                // The last read operation returns -1, so this is the end
                IOUtils.closeQuietly(downloadStream);
                IOUtils.closeQuietly(outputFile);
                return; // success!
            }

            try {
                // Write data to output file
                outputFile.write(data, 0, bytesRead);
                // The counter advances only after a successful write. It therefore never exceeds
                // the bytes on disk, which the resume length check depends on.
                mState.mBytesDownloaded += bytesRead;
            } catch (AsynchronousCloseException e) {
                throw new StopRequest(ItemStatus.PENDING, "Write interrupted");
            } catch (IOException e) {
                // A closed channel counts as a pause. Any other write error is treated as a disk
                // failure.
                throw new StopRequest(ItemStatus.FAILURE_DISK_WRITE_ERROR, "Error while writing data", e);
            }
            
        }
        
        // Effectively stopped the download by the user.
        throw new StopRequest(ItemStatus.PENDING, "Pause requested");       
    }

    /**
     * Build an HTTP request with the necessary headers to resume the download.
     *
     * @param url string download link
     * @param bytesDownloaded the bytes already downloaded
     * @return an HttpRequestBase with headers for download resuming
     */
    private HttpRequestBase buildHttpRequest(String url, long bytesDownloaded, String eTag) {
        // "bytes=N-" requests everything from offset N. E.g. 1048576 stored bytes give "Range:
        // bytes=1048576-". If-Match makes the server answer 412 if the file changed, which
        // restarts the download from 0.
        HttpGet request = new HttpGet(url);
        // Add headers for download resuming
        if (bytesDownloaded > 0) {
            if (eTag != null) {
                request.addHeader("If-Match", eTag);
            }

            request.addHeader("Range", "bytes=" + bytesDownloaded + "-");
        }

        return request;
    }

    /**
     * Interacts with HTTP connection to obtain information and make possible 
     * to transfer the downloaded file
     * It verifyes if the file exists, is forbidden or is gone, and verifyes that
     * the length and the headers are ok.
     *
     * @param httpClient object that will handle with the request
     * @param request the http request to the server
     * @return the stream with the downloaded file
     * @throws StopRequest on error or resquest to stop
     * @throws RetryRequest retry the request
     */
    private InputStream getDownloadStream(HttpClient httpClient, HttpRequestBase request)
            throws StopRequest, RetryRequest {
        // The InputStream opened from HttpResponse.getEntity().getContent()
        InputStream responseStream = null;

        try {	
            // Redirect and error statuses are mapped here to RetryRequest or StopRequest; only 200
            // and 206 return a stream.
            HttpResponse response = httpClient.execute(request);

            int statusCode = response.getStatusLine().getStatusCode();
            LogUtils.logVeryVerbose("HTTP Status Code: %d", statusCode);

            if (statusCode == 301 || statusCode == 302 ||
                    statusCode == 303 || statusCode == 307) {
                // Redirect
                Header locationHeader = response.getFirstHeader("Location");
                if (locationHeader == null) {
                    throw new StopRequest(ItemStatus.FAILURE_SERVER_ERROR, "Missing 'Location' header on HTTP Redirect");
                }

                // Get the URL
                String location = locationHeader.getValue();
                LogUtils.logInfo("HTTP Redirect Location: " + location);

                try {
                    // Set to new URL
                    mState.mRequestUrl = HttpUtils.resolveUrl(mState.mRequestUrl, location);
                    // A relative Location is resolved against the current request URL.
                    // RetryRequest makes run() rebuild the request with the same offset and ETag.
                    throw new RetryRequest(); // Perform the request again with the new URL
                } catch (ParseException e) {
                    throw new StopRequest(ItemStatus.FAILURE_SERVER_ERROR, "Error on evaluationg redirect location");
                }
            } else if (statusCode == 403) {
                // Forbidden
                throw new StopRequest(ItemStatus.FAILURE_SERVER_FILE_FORBIDDEN, "File forbidden");
            } else if (statusCode == 404) {
                // File not found
                throw new StopRequest(ItemStatus.FAILURE_SERVER_FILE_NOT_FOUND, "File not found");
            } else if (statusCode == 410) {
                // File gone
                throw new StopRequest(ItemStatus.FAILURE_SERVER_FILE_GONE, "File removed from server");
            } else if (statusCode == 412) {
                // Precondition failed
                mState.mBytesDownloaded = 0;
                mState.mHeaderETag = null;
                // 412 means If-Match failed because the file changed. Partial data is discarded
                // and the request is repeated without Range.
                throw new RetryRequest();
            } else if (statusCode == 200 || statusCode == 206) {
                // Success
                int expectedStatusCode = (request.getFirstHeader("Range") == null) ? 200 : 206;

                // A 200 to a Range request carries the whole file, so the offset is reset and
                // writing starts at byte 0.
                if (statusCode == 200 && statusCode != expectedStatusCode) {
                    mState.mBytesDownloaded = 0;
                    LogUtils.logVeryVerbose("Server refused resume. Restarting download.");
                }

                Header lengthHeader = response.getFirstHeader("Content-Length");
                if (lengthHeader != null) {
                    // A 206 Content-Length counts only the remaining bytes, so the offset is
                    // added. E.g. offset 4000 plus length 6000 gives a total of 10000. This runs
                    // after the 200 reset, so a full response yields just its length.
                    mState.mBytesTotal = mState.mBytesDownloaded + Long.parseLong(lengthHeader.getValue());
                }

                Header eTagHeader = response.getFirstHeader("ETag");
                if (eTagHeader != null) {
                    // The new ETag is stored so a later resume can send If-Match.
                    mState.mHeaderETag = eTagHeader.getValue();
                }

                responseStream = response.getEntity().getContent();
            } else {
                throw new StopRequest(ItemStatus.FAILURE_SERVER_ERROR, "Server Respose Code: " + statusCode);
            }

            // The stream is returned open; performDownload's finally closes it.
            return responseStream;
        } catch (HttpHostConnectException e) {
            // Connection and protocol errors end as PENDING, so the download can be retried later
            // instead of failing.
            throw new StopRequest(ItemStatus.PENDING, "Error while openning connection", e);
        } catch (ClientProtocolException e) {
            throw new StopRequest(ItemStatus.PENDING, "Error while openning connection", e);
        } catch (IOException e) {
            throw new StopRequest(ItemStatus.PENDING, "Error while openning connection", e);
        }
    }

    /**
     * Throws StopRequest request if the provided path can not be used to
     * open a suitable file for writing output.
     *
     * @param filePath file path to where the file will be saved
     * @throws StopRequest on error or resquest to stop
     */
    private RandomAccessFile getOutputFile(File filePath) throws StopRequest {
        try {
            // The file is created if absent and is not truncated.
            return new RandomAccessFile(filePath, "rw");
        } catch (IOException e) {
            throw new StopRequest(ItemStatus.FAILURE_DISK_WRITE_ERROR, "Error while opening file for writing", e);
        }
    }

    /**
     * An exception that indicates that a request should be stopped without ending
     * in a failed state.
     */
    private static class StopRequest extends Throwable {

        /** Status of the download */
        public final ItemStatus mFinalStatus;

        /**
         * Constructor that creates and initializes the object
         *
         * @param finalStatus item download state
         * @param message error message
         */
        public StopRequest(ItemStatus finalStatus, String message) {
            super(message);
            mFinalStatus = finalStatus;
        }

        /**
         * Constructor that creates and initializes the object
         *
         * @param finalStatus item download state
         * @param message error message
         * @param throwable context exception
         */
        public StopRequest(ItemStatus finalStatus, String message, Throwable throwable) {
            super(message, throwable);
            mFinalStatus = finalStatus;
        }
    }

    /**
     * An exception that indicates that a request require a retry (i.e. due to
     * a redirection)
     */
    private static class RetryRequest extends Throwable {
    }

    /**
     * Called when the download starts
     *
     * @param bytesTotal    Total bytes of the file to be downloaded.
     * @param bytesDownloaded The bytes downloaded so far.
     * @param eTag            ETag string of the downloaded file.
     */
    protected abstract void onDownloadStart(long bytesTotal, long bytesDownloaded, String eTag);

    /**
     * Called when the file is being downloaded
     *
     * @param bytesTotal Total bytes of the file to be downloaded.
     * @param bytesDownloaded The bytes downloaded so far.
     * @param speed The current speed of the download
     * @param timeLeft The time that is left until the download is finished
     */
    protected abstract void onDownloadUpdate(
            long bytesTotal, long bytesDownloaded, long speed, long timeLeft);

    /**
     * Called when the download enters on the waiting stage
     *
     * @param waitTime The time that is left until the download really starts
     */
    protected abstract void onWaitStart(long waitTime);

    /**
     * Called when the download enters in the waiting stage
     *
     * @param timeLeft The time that is left until the download really starts
     */
    protected abstract void onWaitUpdate(long timeLeft);
    
    /**
     * Called when the download is successful
     *
     * @param filePath The name the file was downloaded to.
     * @param bytesTotal Total bytes of the file that was downloaded.
     * @param speed The average speed of the download.
     * @param timeLeft The time that was taken to download the file.
     */
    protected abstract void onSuccess(File filePath, long bytesTotal, long speed, long timeLeft);

    /**
     * Called when the download is stopped, mostly by user request
     *
     * @param bytesTotal Total bytes of the file that was downloaded.
     * @param bytesDownloaded The bytes downloaded so far.
     * @param speed The average speed of the download.
     * @param timeLeft The time that was taken to download so far.
     */
    protected abstract void onStop(long bytesTotal, long bytesDownloaded, long speed, long timeLeft);

    /**
     * Called when the download has failed
     *
     * @param finalStatus description of what went wrong.
     * @param bytesTotal Total bytes of the file that was downloaded.
     * @param bytesDownloaded The bytes downloaded so far.
     */
    protected abstract void onFailure(ItemStatus finalStatus, long bytesTotal, long bytesDownloaded);

    /**
     * Stores information about the state of the download task.
     */
    private static class DownloadState {

        /** URL entered by user */
        public String mDownloadUrl;

        /** Requested URL (evaluated) */
        public String mRequestUrl;

        /** Total bytes of the file to be downloaded */
        public long mBytesTotal;

        /** The bytes downloaded so far */
        public long mBytesDownloaded;

        /** Path where the file was downloaded */
        public File mFilePath;

        /** Temporary file path */
        public File mTempFilePath;

        /** ETag resource header */
        public String mHeaderETag;

        /** The stream from which the download is read */
        InputStream mDownloadStream;

        /** File where the downloaded data is stored */
        RandomAccessFile mOutputFile;

        /** Number of bytes when monotoring download speed */
        long mBytesStart;

        /** Time stamp when monitoring download speed */
        long mTimeStart;

        /** Lists of bytes downloaded during some time */
        LinkedList<Long> mBytesQueue;

        /** Lists of time during some bytes had been downloaded */
        LinkedList<Long> mTimeQueue;

        /** Time stamp of last progress update */
        long mLastUpdate;

        /** Flag used to dispatch onDownloadStart easily */
        boolean mIsFirstProgressUpdate;

        /**
         * Constructor that creates and initializes the object
         *
         * @param item Object with information of the file to be downloaded
         */
        public DownloadState(Item item) {
            // The offset, total and ETag are taken from the item, so a stored download resumes
            // where it stopped.
            mDownloadUrl = item.mDownloadUrl;

            mFilePath = item.mFilePath;
            mTempFilePath = item.mTempFilePath;

            mBytesTotal = item.mBytesTotal;
            mBytesDownloaded = item.mBytesDownloaded;
            mHeaderETag = item.mHeaderETag;

            mBytesQueue = new LinkedList<Long>();
            mTimeQueue = new LinkedList<Long>();

            mIsFirstProgressUpdate = true;

            // -1 marks a transfer that has not yet reached the seek; run() checks for it.
            mBytesStart = -1;
            mTimeStart = -1;
        }
    }

}
