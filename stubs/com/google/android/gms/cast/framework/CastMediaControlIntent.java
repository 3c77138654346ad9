// Stand-in for Cast's CastMediaControlIntent.
package com.google.android.gms.cast.framework;

public class CastMediaControlIntent {
    public static final String DEFAULT_MEDIA_RECEIVER_APPLICATION_ID = "CC1AD845";

    /**
     * Null id isn't rejected, unlike Cast.
     */
    public static String categoryForCast(String receiverApplicationId) {
        return "com.google.android.gms.cast.CATEGORY_CAST/" + receiverApplicationId;
    }
}
