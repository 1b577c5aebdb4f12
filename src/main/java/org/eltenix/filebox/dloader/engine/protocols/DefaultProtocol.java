/*
 * Resolves a plain http or https URL to a file name and size by sending HEAD requests and
 * following redirects until a non-redirect response arrives. At the download step it hands the URL
 * back unchanged. query reads Content-Type, Content-Disposition and Content-Location from that
 * final response and passes them, with the final URL, to HttpUtils.parseFileName, and
 * Content-Length becomes the size. After the URL check, HTTP and runtime failures in query surface
 * as ProtocolExecutionException.
 */
package org.eltenix.filebox.dloader.engine.protocols;

import android.net.Uri;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.eltenix.filebox.dloader.engine.Protocol;
import org.eltenix.filebox.dloader.utils.Constants;
import org.eltenix.filebox.dloader.utils.HttpUtils;

/**
 * Protocol for launched from user typed URL and so on
 */
public class DefaultProtocol implements Protocol {
    // http://host/path
    // https://host/path

    public static boolean matches(String url) {
        // A URL without a scheme gives a null scheme, and equalsIgnoreCase returns false for null,
        // so such input is refused instead of throwing.
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    @Override
    public QueryResult query(String url, HttpClient httpClient) throws ProtocolExecutionException {
        if (!matches(url)) {
            throw new IllegalArgumentException("Wrong URL: " + url);
        }

        try {
            // Stays -1 when the response carries no Content-Length header.
            long fileSize = -1;
            String fileName = null;
            String contentLocation = null;
            String contentDisposition = null;
            // Replaced on every redirect, so the file name is later parsed from the last URL
            // reached rather than the one given.
            String redirectUrl = url;
            int redirectCount = 0;

            while (true) {
                HttpResponse response;

                try {
                    // Redirect responses arrive as an HttpRedirect exception instead of a
                    // response, and that exception is what drives this loop.
                    response = HttpUtils.performHttpRequest(httpClient, redirectUrl, "HEAD");
                } catch (HttpUtils.HttpRedirect httpRedirect) {
                    redirectUrl = httpRedirect.getRedirectUrl();
                    // The count is incremented before comparing. With MAX_REDIRECT_COUNT 5, five
                    // redirects are followed and the sixth throws.
                    if (++redirectCount > Constants.MAX_REDIRECT_COUNT) {
                        throw new HttpUtils.HttpException(-1, "Max redirect count reached");
                    }
                    continue;
                }

                String contentType = null;
                Header contentTypeHeader = response.getFirstHeader("Content-Type");
                if (contentTypeHeader != null) {
                    contentType = contentTypeHeader.getValue();
                }

                Header contentDispositionHeader = response.getFirstHeader("Content-Disposition");
                if (contentDispositionHeader != null) {
                    contentDisposition = contentDispositionHeader.getValue();
                }

                Header contentLocationHeader = response.getFirstHeader("Content-Location");
                if (contentLocationHeader != null) {
                    contentLocation = contentLocationHeader.getValue();
                }

                fileName = HttpUtils.parseFileName(redirectUrl, contentType, contentDisposition, contentLocation);

                Header contentLengthHeader = response.getFirstHeader("Content-Length");
                if (contentLengthHeader != null) {
                    // A non-numeric length throws NumberFormatException, a RuntimeException that
                    // the outer catch wraps.
                    fileSize = Long.parseLong(contentLengthHeader.getValue());
                }
                break;
            }

            return new QueryResult(fileName, fileSize);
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

        // No request is made here: the given URL is downloaded directly with a zero delay.
        return new ExecuteResult(url, 0);
    }

    @Override
    public boolean isResumeSupported() {
        return true;
    }
}
