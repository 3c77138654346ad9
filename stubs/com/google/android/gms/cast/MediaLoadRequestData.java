// Stand-in for Cast's MediaLoadRequestData.
package com.google.android.gms.cast;

public class MediaLoadRequestData {
    private MediaInfo mediaInfo;
    private boolean autoplay;

    public MediaInfo getMediaInfo() { return mediaInfo; }

    public boolean getAutoplay() { return autoplay; }

    public static class Builder {
        private final MediaLoadRequestData request = new MediaLoadRequestData();

        public Builder setMediaInfo(MediaInfo mediaInfo) { request.mediaInfo = mediaInfo; return this; }

        public Builder setAutoplay(boolean autoplay) { request.autoplay = autoplay; return this; }

        /**
         * This stub drops the start position, whereas Cast's request keeps it for the receiver.
         */
        public Builder setCurrentTime(long currentTime) { return this; }

        public MediaLoadRequestData build() { return request; }
    }
}
