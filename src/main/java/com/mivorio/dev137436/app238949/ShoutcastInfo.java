package com.mivorio.dev137436.app238949;

/**
 * Status of a SHOUTcast station as its v1 status page (/7.html) reports it.
 */
public class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    /** Non-zero while the station's source is connected. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbit/s. */
    public int bitrate;
    private String streamTitle = "";

    /**
     * The shared "no information" value; callers compare with it by identity.
     */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * The song now playing, or "" when none is known.
     */
    public String getStreamTitle() {
        return streamTitle;
    }

    /**
     * Parses the body of a status page, "CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE" (the
     * title may contain commas), for example "3,1,10,100,2,128,Artist - Title". Returns null when
     * the body has fewer fields or a count is not a number.
     */
    static ShoutcastInfo parse(String body) {
        String[] fields = body.trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        ShoutcastInfo info = new ShoutcastInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        info.streamTitle = fields[6].trim();
        return info;
    }
}
