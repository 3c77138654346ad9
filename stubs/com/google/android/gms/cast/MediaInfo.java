// Stand-in for Cast's MediaInfo: the TV needs only the URL.
package com.google.android.gms.cast;

public class MediaInfo {
    public static final int STREAM_TYPE_BUFFERED = 1, STREAM_TYPE_LIVE = 2;
    private String contentId;

    public String getContentId() { return contentId; }

    public static class Builder {
        private final MediaInfo info = new MediaInfo();

        public Builder(String contentId) { info.contentId = contentId; }

        /**
         * This stub drops the stream type, content type and metadata, while Cast's MediaInfo keeps
         * them.
         */
        public Builder setStreamType(int streamType) { return this; }

        public Builder setContentType(String contentType) { return this; }

        public Builder setMetadata(MediaMetadata metadata) { return this; }

        public MediaInfo build() { return info; }
    }
}
