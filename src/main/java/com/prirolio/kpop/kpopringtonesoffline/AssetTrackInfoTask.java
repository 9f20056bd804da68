/*
 * doInBackground opens a stream on the first descriptor, reads its tags with readTags and closes
 * the stream; onPostExecute hands the result to the callback given at construction, null when
 * reading failed.
 */
package com.prirolio.kpop.kpopringtonesoffline;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the tags of an asset track, opened by the caller, and closes it.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoCallback callback;

    public AssetTrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        // Only params[0] is read; any further descriptors are ignored.
        try (InputStream in = params[0].createInputStream()) {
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
