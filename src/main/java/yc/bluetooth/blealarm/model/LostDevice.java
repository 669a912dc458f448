package yc.bluetooth.blealarm.model;

import org.litepal.crud.DataSupport;

/**
 * Where and when a saved device was lost: the phone's place at the disconnect. dTime holds epoch
 * milliseconds as text.
 */
public class LostDevice extends DataSupport {
    private String dName;
    private String dAddress;
    private String dDetailAddress;
    private double dLatitude;
    private double dLongitude;
    private String dTime;

    public String getdName() {
        return dName;
    }

    public void setdName(String dName) {
        this.dName = dName;
    }

    public void setdAddress(String dAddress) {
        this.dAddress = dAddress;
    }

    public String getdDetailAddress() {
        return dDetailAddress;
    }

    public void setdDetailAddress(String dDetailAddress) {
        this.dDetailAddress = dDetailAddress;
    }

    public double getdLatitude() {
        return dLatitude;
    }

    public void setdLatitude(double dLatitude) {
        this.dLatitude = dLatitude;
    }

    public double getdLongitude() {
        return dLongitude;
    }

    public void setdLongitude(double dLongitude) {
        this.dLongitude = dLongitude;
    }

    public String getdTime() {
        return dTime;
    }

    public void setdTime(String dTime) {
        this.dTime = dTime;
    }
}
