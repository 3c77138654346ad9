// Stand-in for Cast's MediaMetadata: the TV shows none.
package com.google.android.gms.cast;

public class MediaMetadata {
    public static final int MEDIA_TYPE_MOVIE = 1;
    public static final String KEY_TITLE = "title";

    public MediaMetadata(int mediaType) { }

    public void putString(String key, String value) { }
}
