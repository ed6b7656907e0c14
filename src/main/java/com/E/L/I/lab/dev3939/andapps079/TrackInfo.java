package com.E.L.I.lab.dev3939.andapps079;

/** The tags of a file or asset track. */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;
}
