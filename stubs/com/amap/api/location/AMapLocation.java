/*
 * Stand-in for the Gaode (AMap) location SDK (com.amap.api.location), which needs its maker's
 * servers and cannot work here. A location result, errorCode 0 when it holds a place. Written from
 * this app's calls.
 */
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {

    private int errorCode;
    private String errorInfo = "success";
    private String address = "";

    public AMapLocation(Location location) {
        super(location);
    }

    public AMapLocation(int errorCode, String errorInfo) {
        super("amap");
        this.errorCode = errorCode;
        this.errorInfo = errorInfo;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getLocationDetail() {
        return getLatitude() + "," + getLongitude() + " " + address;
    }
}
