// Stand-in for the ads SDK's LoadAdError (the ad service is not rebuilt).
package com.google.android.gms.ads;

public final class LoadAdError {
    /** What the stand-in reports for every load: it has no ad to serve. */
    static final LoadAdError NO_FILL = new LoadAdError("No fill.", "com.google.android.gms.ads");

    private final String message;
    private final String domain;

    public LoadAdError(String message, String domain) {
        this.message = message;
        this.domain = domain;
    }

    public String getMessage() {
        return message;
    }

    public String getDomain() {
        return domain;
    }
}
