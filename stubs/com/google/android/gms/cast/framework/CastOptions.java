// Stand-in for Cast's CastOptions.
package com.google.android.gms.cast.framework;

public class CastOptions {
    private String receiverApplicationId;

    public String getReceiverApplicationId() { return receiverApplicationId; }

    public static class Builder {
        private final CastOptions options = new CastOptions();

        public Builder setReceiverApplicationId(String id) { options.receiverApplicationId = id; return this; }

        /**
         * Later setters alter built options, unlike Cast.
         */
        public CastOptions build() { return options; }
    }
}
