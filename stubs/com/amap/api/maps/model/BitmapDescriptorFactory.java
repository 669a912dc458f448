/*
 * Stand-in for the Gaode (AMap) map SDK (com.amap.api.maps), which draws from its maker's servers
 * and cannot work here. Makes marker images. Written from this app's calls.
 */
package com.amap.api.maps.model;

import android.graphics.Bitmap;

public class BitmapDescriptorFactory {

    public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
        return new BitmapDescriptor(bitmap);
    }
}
