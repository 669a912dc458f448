/*
 * Stand-in for Google's fused location (com.google.android.gms.location), which needs the Google
 * Play services app and cannot work here. Hands out the location client. Written from this app's
 * calls.
 */
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
