/*
 * Turns a share-page URL of the form /files/<id>/<name> into calls to the RapidShare rsapi.cgi
 * interface. query asks the checkfiles subroutine for the file's name and size. execute asks the
 * download subroutine for a server host, an auth token and a wait time, then builds the URL the
 * download should use on that host. Both follow up to MAX_REDIRECT_COUNT redirects, parse
 * comma-separated plain-text replies, and wrap encoding, HTTP and parsing failures in
 * ProtocolExecutionException. Resume is reported as unsupported.
 */
package org.eltenix.filebox.dloader.engine.protocols;

import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.client.HttpClient;
import org.eltenix.filebox.dloader.engine.Protocol;
import org.eltenix.filebox.dloader.utils.Constants;
import org.eltenix.filebox.dloader.utils.HttpUtils;

/**
 * RapidShare downloader API
 */
public class RapidShareProtocol implements Protocol {
    // http://www.rapidshare.com/files/<fileid>/<filename>

    public static boolean matches(String url) {
        // Accepts only http or https, a host ending in rapidshare.com in any letter case, and
        // exactly three path segments starting with files; for example, /files/123/a.zip gives the
        // segments files, 123 and a.zip.
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            String host = uri.getHost();

            if (host != null && host.toLowerCase().endsWith("rapidshare.com")) {
                List<String> path = uri.getPathSegments();
                return (path.size() == 3 && path.get(0).equals("files"));
            }
        }

        return false;
    }

    @Override
    public QueryResult query(String url, HttpClient httpClient) throws ProtocolExecutionException {
        if (!matches(url)) {
            throw new IllegalArgumentException("Wrong URL: " + url);
        }

        Uri uri = Uri.parse(url);
        List<String> path = uri.getPathSegments();
        // matches has already guaranteed three segments, so indexes 1 and 2 are in range.
        String fileId = path.get(1);
        String fileName = path.get(2);

        try {
            // Both values are URL-encoded in UTF-8 so that a name with spaces or ampersands cannot
            // break the query string.
            String queryUrl = "http://api.rapidshare.com/cgi-bin/rsapi.cgi?sub=checkfiles&files="
                    + URLEncoder.encode(fileId, Constants.ENCODING) + "&filenames="
                    + URLEncoder.encode(fileName, Constants.ENCODING);

            String queryResult;
            int redirectCount = 0;
            while (true) {
                try {
                    queryResult = HttpUtils.performHttpGet(httpClient, queryUrl);
                    break;
                } catch (HttpUtils.HttpRedirect httpRedirect) {
                    queryUrl = httpRedirect.getRedirectUrl();
                    // The count is incremented before comparing, so with MAX_REDIRECT_COUNT 5 the
                    // sixth redirect throws.
                    if (++redirectCount > Constants.MAX_REDIRECT_COUNT) {
                        throw new HttpUtils.HttpException(-1, "Max redirect count reached");
                    }
                    continue;
                }
            }

            // A valid reply starts with the file id, and its fields are split on commas, with the
            // name at index 1 and the size at index 2. For the reply 123,a.zip,2048 the result is
            // a.zip and 2048. A reply with too few fields throws ArrayIndexOutOfBoundsException,
            // which the RuntimeException catch wraps.
            if (queryResult != null && queryResult.startsWith(fileId)) {
                String data[] = queryResult.split(",");
                fileName = data[1];
                long fileSize = Long.parseLong(data[2]);
                return new QueryResult(fileName, fileSize);
            } else {
                throw new ProtocolExecutionException("Unknown RapidShare response: " + queryResult);
            }
        } catch (UnsupportedEncodingException e) {
            throw new ProtocolExecutionException("Exception when executing protocol", e);
        } catch (HttpUtils.HttpException e) {
            throw new ProtocolExecutionException("Exception when executing protocol", e);
        } catch (RuntimeException e) {
            throw new ProtocolExecutionException("Exception when executing protocol", e);
        }
    }

    @Override
    public ExecuteResult execute(String url, HttpClient httpClient) throws ProtocolExecutionException {
        if (!matches(url)) {
            throw new IllegalArgumentException("Wrong URL: " + url);
        }

        Uri uri = Uri.parse(url);
        List<String> path = uri.getPathSegments();
        String fileId = path.get(1);
        String fileName = path.get(2);

        try {
            String downloadUrl = "http://api.rapidshare.com/cgi-bin/rsapi.cgi?sub=download&fileid="
                    + URLEncoder.encode(fileId, Constants.ENCODING) + "&filename=" + URLEncoder.encode(fileName, Constants.ENCODING) + "&try=1";

            String downloadResult;
            int redirectCount = 0;
            while (true) {
                try {
                    downloadResult = HttpUtils.performHttpGet(httpClient, downloadUrl);
                    break;
                } catch (HttpUtils.HttpRedirect httpRedirect) {
                    downloadUrl = httpRedirect.getRedirectUrl();
                    if (++redirectCount > Constants.MAX_REDIRECT_COUNT) {
                        throw new HttpUtils.HttpException(-1, "Max redirect count reached");
                    }
                    continue;
                }
            }

            // The prefix is removed before splitting, so DL:h1,abc,30 yields h1 as the host, abc
            // as the auth token and 30 as the wait time.
            if (downloadResult != null && downloadResult.startsWith("DL:")) { // DL:hostname,dlauth,wait,...
                downloadResult = downloadResult.substring(3);
                String data[] = downloadResult.split(",");
                String hostname = data[0];
                String dlauth = data[1];

                // The auth token is appended as received, without encoding, while the id and name
                // are encoded as in the first request.
                String executeUrl = "http://" + hostname + "/cgi-bin/rsapi.cgi?sub=download&fileid="
                        + URLEncoder.encode(fileId, Constants.ENCODING) + "&filename="
                        + URLEncoder.encode(fileName, Constants.ENCODING) + "&dlauth=" + dlauth;

                // The wait field becomes the delay carried in ExecuteResult; a non-numeric value
                // throws NumberFormatException, which is wrapped below.
                int retryDelay = Integer.parseInt(data[2]);
                return new ExecuteResult(executeUrl, retryDelay);
            } else {
                throw new ProtocolExecutionException("Unknown RapidShare response: " + downloadResult);
            }
        } catch (UnsupportedEncodingException e) {
            throw new ProtocolExecutionException("Exception when executing protocol", e);
        } catch (HttpUtils.HttpException e) {
            throw new ProtocolExecutionException("Exception when executing protocol", e);
        } catch (RuntimeException e) {
            throw new ProtocolExecutionException("Exception when executing protocol", e);
        }
    }

    @Override
    public boolean isResumeSupported() {
        return false;
    }
}
