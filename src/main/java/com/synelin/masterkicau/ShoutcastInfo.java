/*
 * Holds one station status snapshot and builds it from the comma-separated body of a status page.
 * parse finds the body tags without regard to case, splits the body into seven fields and fills a
 * new instance, returning null on any mismatch. empty() supplies one zeroed instance for the
 * no-data case.
 */
package com.synelin.masterkicau;

/**
 * Station status read from a SHOUTcast v1 status page (/7.html), whose body is
 * "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle".
 * empty() is the one shared "no station info" instance; callers compare it by reference.
 */
final class ShoutcastInfo {
    /**
     * parse never fills it, so all counts stay 0 and the title stays empty; every caller shares
     * it, so it must not be modified.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    /** 0 = offline, anything else = online. */
    int online;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    private String title = "";

    static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** The song now playing; never null, empty when the server sends none. */
    String getTitle() {
        return title;
    }

    /**
     * Parses the page text; null when it has no body holding six numbers and a title.
     * Example: "<html><body>3,1,9,100,7,128,Song, Part 1</body></html>" gives 3 current, online,
     * peak 9, max 100, 7 unique, 128 kbit/s and the title "Song, Part 1".
     */
    static ShoutcastInfo parse(String page) {
        // Searching the lowered copy lets <BODY> and <body> both match; the indexes are then
        // applied to the original text, so the title keeps its case.
        String lower = page.toLowerCase();
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        // end < start also catches a missing closing tag, since indexOf then returns -1.
        if (start < 0 || end < start) {
            return null;
        }
        // Limit 7 stops splitting after the sixth comma, so commas in the title stay in values[6].
        // Fewer than six commas gives a shorter array, and the result is null.
        String[] values = page.substring(start + "<body>".length(), end).split(",", 7);
        if (values.length != 7) {
            return null;
        }
        ShoutcastInfo info = new ShoutcastInfo();
        try {
            info.currentListeners = Integer.parseInt(values[0].trim());
            info.online = Integer.parseInt(values[1].trim());
            info.peakListeners = Integer.parseInt(values[2].trim());
            info.maxListeners = Integer.parseInt(values[3].trim());
            info.uniqueListeners = Integer.parseInt(values[4].trim());
            info.bitrate = Integer.parseInt(values[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        // Only trimmed; the text is kept as the server sent it.
        info.title = values[6].trim();
        return info;
    }
}
