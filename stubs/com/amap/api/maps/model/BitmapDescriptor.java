/*
 * Stand-in for the Gaode (AMap) map SDK (com.amap.api.maps), which draws from its maker's servers
 * and cannot work here. A marker image. Written from this app's calls.
 */
package com.amap.api.maps.model;

import android.graphics.Bitmap;

public class BitmapDescriptor {

    final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
