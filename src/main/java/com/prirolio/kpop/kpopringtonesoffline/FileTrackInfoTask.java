/*
 * Opens the path on a background thread and hands the stream to the inherited readTags. The result
 * goes to the callback on the UI thread, and it is null when the file cannot be opened or read.
 */
package com.prirolio.kpop.kpopringtonesoffline;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the tags of a track file on storage, given its path.
 */
public class FileTrackInfoTask extends TrackInfoTask<String, TrackInfo> {

    private final TrackInfoCallback callback;

    public FileTrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        try (InputStream in = new FileInputStream(params[0])) {
            return readTags(in);
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
