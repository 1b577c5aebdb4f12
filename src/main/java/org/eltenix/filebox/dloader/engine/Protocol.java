package org.eltenix.filebox.dloader.engine;

import org.apache.http.client.HttpClient;
import org.eltenix.filebox.dloader.data.UrlStatus;

/**
 * This interface represent a file hosting protocol. It exposes
 * operations that should be implemented by all hosting providers
 */
public interface Protocol {
    /**
     * Resolves the URL to be downloaded and the time to wait before downloading.
     *
     * @param uri URL entered by the user
     * @param client http client to be used
     * @return the resolved URL and wait time
     * @throws Protocol.ProtocolExecutionException on protocol error
     */
    public ExecuteResult execute(String uri, HttpClient client)
            throws Protocol.ProtocolExecutionException;

    /**
     * Retrieves the name and size of the file behind the URL.
     *
     * @param uri URL entered by the user
     * @param client http client to be used
     * @return the status, file name and file size
     * @throws Protocol.ProtocolExecutionException on protocol error
     */
    public QueryResult query(String uri, HttpClient client)
            throws Protocol.ProtocolExecutionException;

    /**
     * @return whether an interrupted download can be resumed
     */
    public boolean isResumeSupported();

    /**
     * HttpDownloadThread maps this to FAILURE_SERVER_ERROR, and HttpQueryTask maps it to INVALID.
     */
    public class ProtocolExecutionException extends Exception {
	public ProtocolExecutionException(String detailMessage) {
		super(detailMessage);
	}

	public ProtocolExecutionException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
    }

    public class QueryResult {
        public final UrlStatus mUrlStatus;
        public final String mFileName;
        public final long mFileSize;

        /**
         * A status-only result has a null name and -1 as size.
         */
        public QueryResult(UrlStatus fileStatus) {
            mUrlStatus = fileStatus;
            mFileName = null;
            mFileSize = -1;
        }

        /**
         * This constructor always reports OK.
         */
        public QueryResult(String fileName, long fileSize) {
            mUrlStatus = UrlStatus.OK;
            mFileName = fileName;
            mFileSize = fileSize;
        }
    }

    public class ExecuteResult {
        public final UrlStatus mUrlStatus;
        public final String mUrl;
        public final long mWaitTime;

        /**
         * A status-only result has a null URL and a wait of -1.
         */
        public ExecuteResult(UrlStatus fileStatus) {
            mUrlStatus = fileStatus;
            mUrl = null;
            mWaitTime = -1;
        }

        /**
         * waitTime is in milliseconds; HttpDownloadThread adds it to the current time before
         * requesting mUrl.
         */
        public ExecuteResult(String url, long waitTime) {
            mUrlStatus = UrlStatus.OK;
            mUrl = url;
            mWaitTime = waitTime;
        }
    }
}
