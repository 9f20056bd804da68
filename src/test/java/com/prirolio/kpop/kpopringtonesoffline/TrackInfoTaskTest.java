/*
 * Runs AssetTrackInfoTask and FileTrackInfoTask and checks the TrackInfo passed to a callback,
 * which records both the value and the looper it ran on. finish waits for the background result,
 * then idles the main looper so the posted callback runs, and requires delivery on the main
 * looper. The file tests assemble ID3 tags byte by byte: frame appends a text frame, tag wraps the
 * frames in a header followed by audio-like bytes, syncsafe encodes sizes, and write stores the
 * bytes in a temporary file.
 */
package com.prirolio.kpop.kpopringtonesoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    /**
     * Shared by every finish call in a test; each delivery overwrites both fields.
     */
    private TrackInfo delivered;
    private Looper deliveredOn;

    private final TrackInfoCallback callback = new TrackInfoCallback() {
        @Override
        public void onTrackInfo(TrackInfo info) {
            delivered = info;
            deliveredOn = Looper.myLooper();
        }
    };

    private TrackInfo finish(AsyncTask<?, ?, TrackInfo> task) throws Exception {
        // get blocks until the background work returns; the callback is only queued on the main
        // looper, hence the idle that follows.
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
        // assertSame requires that the callback ran on the main looper, not on the worker thread.
        assertSame(Looper.getMainLooper(), deliveredOn);
        return delivered;
    }

    @Test
    public void readsTheTagsOfAShippedAsset() throws Exception {
        AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
        // openFd works only for an asset stored uncompressed in the package.
        task.execute(RuntimeEnvironment.getApplication().getAssets().openFd("Audio260632/alarm_1.mp3"));
        TrackInfo info = finish(task);
        assertEquals("Tone Maker", info.artist);
        assertEquals("Alarms", info.album);
        assertEquals("2026", info.year);
    }

    @Test
    public void readsId3v24FramesOfAFile() throws Exception {
        // Syncsafe sizes (a long title first, so a plain size reading loses the rest), UTF-8 and
        // Latin-1 text, a TDRC timestamp and padding.
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        // 200 UTF-8 bytes give a frame size of 201, encoded as 0,0,1,0x49; read as a plain integer
        // that is 0x149 = 329, overrunning the frames that follow.
        frame(frames, "TIT2", 3, new String(new char[200]).replace('\0', 't'));
        // Two Hangul syllables take three UTF-8 bytes each, so the body is 6 bytes and the size 7.
        frame(frames, "TPE1", 3, "가수");
        // A Latin-1 frame ending in a NUL; the expected album is "Album", with the NUL dropped.
        frame(frames, "TALB", 0, "Album\0");
        // Only the first four characters of the timestamp are expected as the year.
        frame(frames, "TDRC", 3, "2025-03-01");
        // Twenty zero bytes of padding are counted in the tag size but contain no frame.
        frames.write(new byte[20]);
        File file = write(tag(4, frames.toByteArray()));
        TrackInfo info = finish(new FileTrackInfoTask(callback).execute(file.getPath()));
        assertEquals("가수", info.artist);
        assertEquals("Album", info.album);
        assertEquals("2025", info.year);
    }

    @Test
    public void deliversNullWhenNoTagsCanBeRead() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        // A missing file, 64 zero bytes with no "ID3" header, and a version 2 tag must each yield
        // null.
        assertNull(finish(new FileTrackInfoTask(callback).execute(new File(dir, "missing.mp3").getPath())));
        assertNull(finish(new FileTrackInfoTask(callback).execute(write(new byte[64]).getPath())));
        // ID3v2.2 (three-letter frames) is not read.
        assertNull(finish(new FileTrackInfoTask(callback).execute(write(tag(2, new byte[16])).getPath())));
    }

    private static void frame(ByteArrayOutputStream out, String id, int encoding, String text) throws Exception {
        // Encoding 3 means UTF-8; any other value is written as Latin-1, and only 0 and 3 are used
        // here.
        byte[] body = text.getBytes(encoding == 3 ? "UTF-8" : "ISO-8859-1");
        out.write(id.getBytes("ISO-8859-1"));
        // The size counts the encoding byte plus the body, written syncsafe as in version 2.4.
        out.write(syncsafe(body.length + 1));
        // Two zero flag bytes, then the text encoding byte.
        out.write(new byte[] { 0, 0, (byte) encoding });
        out.write(body);
    }

    private static byte[] tag(int version, byte[] frames) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // "ID3", the major version, revision 0 and no flags.
        out.write(new byte[] { 'I', 'D', '3', (byte) version, 0, 0 });
        // The tag size excludes the 10-byte header.
        out.write(syncsafe(frames.length));
        out.write(frames);
        // Bytes after the tag begin like an MPEG audio frame header.
        out.write(new byte[] { (byte) 0xff, (byte) 0xfb, 0, 0 });
        return out.toByteArray();
    }

    private static byte[] syncsafe(int n) {
        // Seven bits per byte with the top bit clear; for example 201 becomes 0,0,1,73. Sizes of
        // 2^28 or more lose their high bits.
        return new byte[] { (byte) (n >> 21 & 0x7f), (byte) (n >> 14 & 0x7f), (byte) (n >> 7 & 0x7f), (byte) (n & 0x7f) };
    }

    private static File write(byte[] bytes) throws Exception {
        // Created in the default temporary directory and not deleted by the test.
        File file = File.createTempFile("track", ".mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }
}
