// Stand-in for the ads SDK's InitializationStatus (the ad service is not rebuilt).
package com.google.android.gms.ads.initialization;

public final class InitializationStatus {
}
