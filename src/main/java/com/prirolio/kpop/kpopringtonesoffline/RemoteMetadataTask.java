package com.prirolio.kpop.kpopringtonesoffline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches the SHOUTcast status page (/7.html) of a live stream's server and parses it.
 * On the UI thread the callback gets onDownloadError(streamUrl, code) on failure, then always
 * onDownloadComplete, with DownloadResult.empty() on failure.
 */
public class RemoteMetadataTask extends TrackInfoTask<String, DownloadResult> {

    /** The page is not a status page: do not query this stream again. */
    private static final int ERROR_BAD_PAGE = -1;
    /** The server could not be reached; it may be tried again. */
    private static final int ERROR_CONNECTION = -2;
    /** The server has no status page (an HTTP error), so it is no SHOUTcast server: do not query again. */
    private static final int ERROR_NO_STATUS_PAGE = -3;

    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /** Receives the result on the UI thread. */
    public interface DownloadCallback {
        void onDownloadComplete(DownloadResult result);

        /** streamUrl is the stream's own url, the one to leave unqueried for codes -1 and -3. */
        void onDownloadError(String streamUrl, int code);
    }

    private final DownloadCallback callback;
    private String streamUrl;
    private int error;

    public RemoteMetadataTask(DownloadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected DownloadResult doInBackground(String... params) {
        streamUrl = params[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(streamUrl);
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // A SHOUTcast server sends the status page, not the stream, only to a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                error = ERROR_NO_STATUS_PAGE;
                return DownloadResult.empty();
            }
            DownloadResult result = parse(read(connection.getInputStream()));
            if (result == null) {
                error = ERROR_BAD_PAGE;
                return DownloadResult.empty();
            }
            return result;
        } catch (IOException e) {
            error = ERROR_CONNECTION;
            return DownloadResult.empty();
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        if (error != 0)
            callback.onDownloadError(streamUrl, error);
        callback.onDownloadComplete(result);
    }

    /**
     * Parses "current,status,peak,max,unique,bitrate,title" in the page body; the title may hold
     * commas. Null when the page is not in that form.
     */
    static DownloadResult parse(String page) {
        Matcher body = BODY.matcher(page);
        if (!body.find())
            return null;
        String[] values = body.group(1).split(",", 7);
        if (values.length < 7)
            return null;
        try {
            return new DownloadResult(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
                    Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
                    Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
