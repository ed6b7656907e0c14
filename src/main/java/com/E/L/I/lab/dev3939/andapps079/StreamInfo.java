package com.E.L.I.lab.dev3939.andapps079;

/**
 * A live stream's status as its server reports it on its SHOUTcast-style status page.
 */
public class StreamInfo {

    private static final StreamInfo EMPTY = new StreamInfo();

    /** Non-zero while the stream is online. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    String streamTitle = "";

    /** The one instance that stands for no status. */
    public static StreamInfo empty() {
        return EMPTY;
    }

    /** The song now on the stream; never null. */
    public String getStreamTitle() {
        return streamTitle;
    }
}
