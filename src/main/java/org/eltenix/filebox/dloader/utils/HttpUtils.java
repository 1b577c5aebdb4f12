/*
 * Static HTTP helpers for the downloader. setupUserAgent fills a shared user agent string that
 * each client from getHttpClient sends; performHttpRequest runs one request and turns non-2xx
 * replies into HttpRedirect or HttpException, leaving the caller to follow redirects;
 * parseFileName and resolveUrl work on the reply's headers and URL, and the speed helpers turn
 * byte counts into rates and times.
 */
package org.eltenix.filebox.dloader.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.webkit.MimeTypeMap;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;

/**
 * HTTP helpers: URL checks, the shared client, requests, file names and speed figures.
 */
public class HttpUtils {
	/**
	 * Matches filename= at the start or after a semicolon; group 1 is a quoted value, group 2 an
	 * unquoted one up to the next semicolon. For example, attachment; filename="a b.txt" gives a
	 * b.txt, and attachment; filename=x.zip; size=3 gives x.zip.
	 */
	private static final Pattern FILENAME_PATTERN = Pattern.compile(
			"(?:^|;)\\s*filename\\s*=\\s*(?:\"([^\"]*)\"|([^;]*))", Pattern.CASE_INSENSITIVE);

	/** "Label/versionName", sent by every client from getHttpClient. */
	private static String sUserAgent;

	/**
	 * Returns true only for an http or https URL with a host.
	 */
	public static boolean verifyDownloadUrl(String url) {
		if (url == null) {
			return false;
		}
		// Uri.parse does not reject malformed input, so a string without a scheme or host simply
		// fails the checks below.
		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme();
		return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
				&& !StringUtils.isNullOrWhitespace(uri.getHost());
	}

	/**
	 * Builds the user agent from the app label and versionName. Call before getHttpClient.
	 */
	public static void setupUserAgent(Context context) {
		PackageManager pm = context.getPackageManager();
		String version = "";
		try {
			version = pm.getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// Own package, always found.
		}
		// When the package lookup fails, version stays "" and the agent is just the label plus
		// "/".
		sUserAgent = pm.getApplicationLabel(context.getApplicationInfo()) + "/" + version;
	}

	/**
	 * Returns a new client with the user agent; it does not follow redirects. Callers pass 0 for
	 * the unused type.
	 */
	public static AndroidHttpClient getHttpClient(int type) {
		return AndroidHttpClient.newInstance(sUserAgent);
	}

	public static void close(HttpClient client) {
		// AndroidHttpClient has its own close; any other client is shut down through its
		// connection manager.
		if (client instanceof AndroidHttpClient) {
			((AndroidHttpClient) client).close();
		} else {
			client.getConnectionManager().shutdown();
		}
	}

	/**
	 * Runs a HEAD or GET request and returns a 2xx response. Any other response is consumed first
	 * so the connection is free again.
	 *
	 * @throws HttpRedirect on 301, 302, 303 or 307 with a Location
	 * @throws HttpException on any other status or an IO failure
	 */
	public static HttpResponse performHttpRequest(HttpClient client, String url, String method)
			throws HttpRedirect, HttpException {
		// Any method other than HEAD, in any letter case, sends a GET.
		HttpUriRequest request = "HEAD".equalsIgnoreCase(method) ? new HttpHead(url)
				: new HttpGet(url);
		try {
			HttpResponse response = client.execute(request);
			int status = response.getStatusLine().getStatusCode();
			if (status >= 200 && status < 300) {
				return response;
			}
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				entity.consumeContent();
			}
			Header location = response.getFirstHeader("Location");
			// Other 3xx codes such as 304, and a redirect without Location, fall through to
			// HttpException with that status.
			if ((status == 301 || status == 302 || status == 303 || status == 307)
					&& location != null) {
				String redirectUrl;
				try {
					redirectUrl = resolveUrl(url, location.getValue());
				} catch (ParseException e) {
					throw new HttpException(status, "Bad redirect location: " + location.getValue());
				}
				// The redirect is reported, not followed; the resolved URL travels in the
				// exception.
				throw new HttpRedirect(redirectUrl);
			}
			throw new HttpException(status, response.getStatusLine().getReasonPhrase());
		} catch (IOException e) {
			// HttpRedirect and HttpException are not IOExceptions, so they pass this catch; a
			// failing execute or consumeContent becomes status -1.
			throw new HttpException(-1, e.toString());
		}
	}

	/**
	 * Runs a GET like performHttpRequest and returns the body decoded with Constants.ENCODING,
	 * or null when there is none.
	 */
	public static String performHttpGet(HttpClient client, String url) throws HttpRedirect,
			HttpException {
		HttpEntity entity = performHttpRequest(client, url, "GET").getEntity();
		try {
			// Reads the whole body into memory; an unsupported Constants.ENCODING is an
			// IOException and also ends as status -1.
			return entity == null ? null : new String(EntityUtils.toByteArray(entity),
					Constants.ENCODING);
		} catch (IOException e) {
			throw new HttpException(-1, e.toString());
		}
	}

	/**
	 * Returns the file name from Content-Disposition, else Content-Location, else the URL path,
	 * adding the content type's extension when the name has none. Returns "" when no name is
	 * found.
	 */
	public static String parseFileName(String url, String contentType, String contentDisposition,
			String contentLocation) {
		String fileName = null;
		if (contentDisposition != null) {
			Matcher matcher = FILENAME_PATTERN.matcher(contentDisposition);
			if (matcher.find()) {
				// The unquoted form can carry trailing spaces, which trim removes.
				fileName = (matcher.group(1) != null ? matcher.group(1) : matcher.group(2)).trim();
			}
		}
		if (StringUtils.isNullOrWhitespace(fileName) && contentLocation != null) {
			// getLastPathSegment is null when the URI has no path segments, so the next fallback
			// is tried.
			fileName = Uri.parse(contentLocation).getLastPathSegment();
		}
		if (StringUtils.isNullOrWhitespace(fileName)) {
			fileName = Uri.parse(url).getLastPathSegment();
		}
		if (StringUtils.isNullOrWhitespace(fileName)) {
			return "";
		}

		// Only the MIME type before any parameters is looked up: "text/html; charset=utf-8"
		// becomes "text/html".
		if (contentType != null && FileUtils.getFileExtension(fileName).length() == 0) {
			int end = contentType.indexOf(';');
			String mimeType = (end < 0 ? contentType : contentType.substring(0, end)).trim()
					.toLowerCase(Locale.US);
			String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
			if (extension != null) {
				fileName += "." + extension;
			}
		}
		return fileName;
	}

	/**
	 * Resolves a Location against the request URL; an absolute location is returned as is.
	 */
	public static String resolveUrl(String baseUrl, String location) throws ParseException {
		try {
			// Relative locations resolve against the base: with a base path /a/b.html, c.zip gives
			// /a/c.zip on the same host, and /d gives /d.
			return new URL(new URL(baseUrl), location).toString();
		} catch (MalformedURLException e) {
			// Offset 0 is used because the failing position is not known.
			throw new ParseException(e.getMessage() + ": " + location, 0);
		}
	}

	/**
	 * Returns bytes per second, or -1 when no time has passed.
	 */
	public static long calculateSpeed(long bytes, long millis) {
		// Example: 5000 bytes in 2000 ms gives 2500 bytes per second.
		return millis <= 0 ? -1 : bytes * 1000 / millis;
	}

	/**
	 * Returns the milliseconds left at the given speed, or -1 when the speed is unknown.
	 */
	public static long calculateTimeLeft(long bytes, long bytesPerSecond) {
		// Example: 10000 bytes left at 2500 bytes per second gives 4000 ms.
		return bytesPerSecond <= 0 ? -1 : bytes * 1000 / bytesPerSecond;
	}

	/**
	 * Thrown by performHttpRequest on a redirect; holds the resolved Location.
	 */
	public static class HttpRedirect extends Exception {
		private final String mRedirectUrl;

		public HttpRedirect(String redirectUrl) {
			super("Redirect to " + redirectUrl);
			mRedirectUrl = redirectUrl;
		}

		public String getRedirectUrl() {
			return mRedirectUrl;
		}
	}

	/**
	 * Thrown on an unexpected HTTP status, or -1 for other failures.
	 */
	public static class HttpException extends Exception {
		public HttpException(int statusCode, String message) {
			// The status is only part of the message; no getter exposes it.
			super("HTTP " + statusCode + ": " + message);
		}
	}
}
