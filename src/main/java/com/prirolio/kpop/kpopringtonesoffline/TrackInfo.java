package com.prirolio.kpop.kpopringtonesoffline;

/**
 * The tags of a track shown in the track info dialog.
 */
public class TrackInfo {
    public String artist = "";
    public String album = "";
    public String year = "";
}
