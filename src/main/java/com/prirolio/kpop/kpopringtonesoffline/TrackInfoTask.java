package com.prirolio.kpop.kpopringtonesoffline;

import android.os.AsyncTask;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Common type of the tasks that fetch a track's information while the progress dialog shows.
 * Also reads the ID3v2.3/2.4 tags (artist, album, year) that the tag tasks look up.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

    /**
     * Reads the ID3v2 tag at the start of the stream, or returns null when there is none.
     * Missing frames are left "".
     */
    static TrackInfo readTags(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        byte[] header = new byte[10];
        in.readFully(header);
        int version = header[3];
        if (header[0] != 'I' || header[1] != 'D' || header[2] != '3' || (version != 3 && version != 4))
            return null;
        byte[] tag = new byte[syncsafe(header, 6)];
        in.readFully(tag);

        TrackInfo info = new TrackInfo();
        int pos = 0;
        // Frames: a 4-byte id, a 4-byte size (syncsafe in 2.4) and 2 flag bytes; padding ends them.
        while (pos + 10 <= tag.length && tag[pos] != 0) {
            String id = new String(tag, pos, 4, "ISO-8859-1");
            int size = version == 4 ? syncsafe(tag, pos + 4)
                    : (tag[pos + 4] & 0xff) << 24 | (tag[pos + 5] & 0xff) << 16 | (tag[pos + 6] & 0xff) << 8 | (tag[pos + 7] & 0xff);
            pos += 10;
            if (size <= 0 || pos + size > tag.length)
                break;
            if (id.equals("TPE1"))
                info.artist = text(tag, pos, size);
            else if (id.equals("TALB"))
                info.album = text(tag, pos, size);
            else if (id.equals("TYER") || id.equals("TDRC")) {
                // A TDRC timestamp such as "2026-05-01" gives its year.
                String year = text(tag, pos, size);
                info.year = year.length() > 4 ? year.substring(0, 4) : year;
            }
            pos += size;
        }
        return info;
    }

    private static int syncsafe(byte[] b, int at) {
        return (b[at] & 0x7f) << 21 | (b[at + 1] & 0x7f) << 14 | (b[at + 2] & 0x7f) << 7 | (b[at + 3] & 0x7f);
    }

    // A text frame: an encoding byte (0 Latin-1, 1 UTF-16 with BOM, 2 UTF-16BE, 3 UTF-8), then the text.
    private static String text(byte[] b, int at, int size) {
        String[] charsets = { "ISO-8859-1", "UTF-16", "UTF-16BE", "UTF-8" };
        String value = new String(b, at + 1, size - 1, Charset.forName(charsets[b[at] & 3]));
        int end = value.indexOf('\0');
        return (end >= 0 ? value.substring(0, end) : value).trim();
    }
}
