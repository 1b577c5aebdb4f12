package org.eltenix.filebox.dloader.engine;

import android.os.AsyncTask;

import org.apache.http.client.HttpClient;
import org.eltenix.filebox.dloader.data.UrlStatus;
import org.eltenix.filebox.dloader.utils.HttpUtils;
import org.eltenix.filebox.dloader.utils.LogUtils;
import org.eltenix.filebox.dloader.utils.StringUtils;

/**
 * This class represents a AsyncTask that is used
 * to obtain information about a file to be downloaded
 * in background
 */
public class HttpQueryTask extends AsyncTask<Void, Void, UrlStatus> {
	
    /** Item URL to be queried */
    private String mDownloadUrl;

    /** Name of the file represented by the URL */
    private String mFileName;


    /** Size of the file represented by the URL */
    private long mFileSize;

    /**
     * Constructor that creates a new item to be queried
     *
     * @param downloadUrl Text url of the file to be downloaded
     */
    public HttpQueryTask(String downloadUrl) {
        mDownloadUrl = downloadUrl;
    }

    /**
     * @return Retrieve the file name for the given URL
     */
    public String getFileName() {
        return mFileName;
    }

    /**
     * @return Retrieve the file size for the given URL
     */
    public long getFileSize() {
        return mFileSize;
    }
    
    /**
     * Do a background task
     *
     * @param params The parameters of the task. Not used
     * @return Status of the URL {@link UrlStatus}
     */
    @Override
    protected UrlStatus doInBackground(Void ... params) {
        // Verify if the url is valid
        if (!HttpUtils.verifyDownloadUrl(mDownloadUrl)) {
            // Failure, invalid url
            LogUtils.logVerbose("Invalid URL: " + mDownloadUrl);
            // This returns before any client is created, so nothing needs closing.
            return UrlStatus.INVALID;
        }

        HttpClient httpClient = HttpUtils.getHttpClient(0);
        Protocol protocol = ProtocolFactory.getProtocol(mDownloadUrl);
        LogUtils.logVerbose("URL: %s, Protocol: %s", mDownloadUrl, protocol.getClass().getSimpleName());

        try {
            // Query the protocol for the file information
            Protocol.QueryResult result = protocol.query(mDownloadUrl, httpClient);
            // The fields are set only on success. Otherwise getFileName returns null and
            // getFileSize returns 0.
            mFileSize = result.mFileSize;
            mFileName = result.mFileName;
            return result.mUrlStatus;
        } catch (Protocol.ProtocolExecutionException e) {
            LogUtils.logWarning("Exception: %s\nStackTrace: %s", e.toString(), StringUtils.getStackTrace(e));
            return UrlStatus.INVALID;
        } catch (Throwable e) {
            // Every Throwable is caught, so the task always yields a status. Any failure maps to
            // INVALID.
            LogUtils.logWarning("Exception: %s\nStackTrace: %s", e.toString(), StringUtils.getStackTrace(e));
            return UrlStatus.INVALID;
        } finally {
            // The client is closed on every path once it has been created.
            HttpUtils.close(httpClient);
        }
    }
}
