// Stand-in for Google Play services' PublisherAdRequest (an ad service, not rebuilt): it only
// carries the location the app hands it. Only the members the app calls.
package com.google.android.gms.ads.doubleclick;

import android.location.Location;

public class PublisherAdRequest {
    private final Location location;

    private PublisherAdRequest(Location location) {
        this.location = location;
    }

    public static final class Builder {
        private Location location;

        public Builder setLocation(Location location) {
            this.location = location;
            return this;
        }

        public PublisherAdRequest build() {
            return new PublisherAdRequest(location);
        }
    }
}
