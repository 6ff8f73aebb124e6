/*
 * Stand-in for the mobile-ads SDK's AdRequest (play-services-ads, not served).
 * It carries nothing: the stand-in ads load no ad.
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
