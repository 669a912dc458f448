/*
 * Holds one Bluetooth device's user settings (name, address, alert and first-install flags,
 * volume, alarm distance, ringtone and image path) alongside its live BluetoothDevice and
 * BluetoothGatt objects. Extending LitePal's DataSupport lets it be saved as a database row, and
 * Parcelable lets it be passed in a Parcel. writeToParcel and the Parcel constructor must handle
 * the fields in the same order, with CREATOR joining the two.
 */
package yc.bluetooth.blealarm.model;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.os.Parcel;
import android.os.Parcelable;

import org.litepal.crud.DataSupport;

public class BleDevice extends DataSupport implements Parcelable {
    public int deId;
    public String deName;
    public String deAddress;
    public BluetoothDevice bluetoothDevice;
    public boolean isConnected;
    public int ssid;
    /**
     * writeToParcel does not write this field, so a copy rebuilt from a Parcel has it set to null.
     */
    public BluetoothGatt bluetoothGatt;
    /**
     * The defaults on isAlert, isFirstInstall, volumeValue and alermDis only apply to objects made
     * with the no-argument constructor; the Parcel constructor overwrites each of them with the
     * value that was written.
     */
    public boolean isAlert = true;
    public boolean isFirstInstall = true;
    public int volumeValue = 100;
    public int alermDis = 20;
    public String ringtoneName;
    public String ringtoneUrl;
    public String imgPath;


    public int getAlermDis() {
        return alermDis;
    }

    public void setAlermDis(int alermDis) {
        this.alermDis = alermDis;
    }

    public String getImgPath() {
        return imgPath;
    }

    public void setImgPath(String imgPath) {
        this.imgPath = imgPath;
    }

    public int getDeId() {
        return deId;
    }

    public void setDeId(int deId) {
        this.deId = deId;
    }

    public String getDeName() {
        return deName;
    }

    public void setDeName(String deName) {
        this.deName = deName;
    }

    public String getDeAddress() {
        return deAddress;
    }

    public void setDeAddress(String deAddress) {
        this.deAddress = deAddress;
    }

    public boolean isConnected() {
        return isConnected;
    }

    public void setConnected(boolean connected) {
        isConnected = connected;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
        this.bluetoothDevice = bluetoothDevice;
    }

    public int getVolumeValue() {
        return volumeValue;
    }

    public void setVolumeValue(int volumeValue) {
        this.volumeValue = volumeValue;
    }


    public String getRingtoneName() {
        return ringtoneName;
    }

    public void setRingtoneName(String ringtoneName) {
        this.ringtoneName = ringtoneName;
    }

    public String getRingtoneUrl() {
        return ringtoneUrl;
    }

    public void setRingtoneUrl(String ringtoneUrl) {
        this.ringtoneUrl = ringtoneUrl;
    }

    public int getSsid() {
        return ssid;
    }

    public void setSsid(int ssid) {
        this.ssid = ssid;
    }

    public boolean isAlert() {
        return isAlert;
    }

    public void setAlert(boolean alert) {
        isAlert = alert;
    }

    public BluetoothGatt getBluetoothGatt() {
        return bluetoothGatt;
    }

    public void setBluetoothGatt(BluetoothGatt bluetoothGatt) {
        this.bluetoothGatt = bluetoothGatt;
    }

    public boolean isFirstInstall() {
        return isFirstInstall;
    }

    public void setFirstInstall(boolean firstInstall) {
        isFirstInstall = firstInstall;
    }

    /**
     * Parcelable needs this to rebuild instances: createFromParcel delegates to the protected
     * Parcel constructor, and newArray only allocates an empty array of the requested size.
     */
    public static final Creator<BleDevice> CREATOR = new Creator<BleDevice>() {
        @Override
        public BleDevice createFromParcel(Parcel in) {
            return new BleDevice(in);
        }

        @Override
        public BleDevice[] newArray(int size) {
            return new BleDevice[size];
        }
    };

    public BleDevice() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding, removing or reordering
     * a field on one side without the other shifts every later read onto the wrong bytes.
     */
    protected BleDevice(Parcel in) {
        deId = in.readInt();
        deName = in.readString();
        deAddress = in.readString();
        // Booleans travel as a single byte, 1 for true and 0 for false, so any nonzero byte reads
        // back as true.
        isConnected = in.readByte() != 0;
        bluetoothDevice = in.readParcelable(BluetoothDevice.class.getClassLoader());
        ssid = in.readInt();
        isAlert = in.readByte() != 0;
        isFirstInstall = in.readByte() != 0;
        volumeValue = in.readInt();
        ringtoneName = in.readString();
        ringtoneUrl = in.readString();
        imgPath = in.readString();
        alermDis = in.readInt();
    }

    /**
     * Returns 0 because no file descriptors are written into the Parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(deId);
        dest.writeString(deName);
        dest.writeString(deAddress);
        dest.writeByte((byte) (isConnected ? 1 : 0));
        // The flags are passed on to the nested BluetoothDevice; a null device is written as a
        // null marker that readParcelable turns back into null.
        dest.writeParcelable(bluetoothDevice, flags);
        dest.writeInt(ssid);
        dest.writeByte((byte) (isAlert ? 1 : 0));
        dest.writeByte((byte) (isFirstInstall ? 1 : 0));
        dest.writeInt(volumeValue);
        dest.writeString(ringtoneName);
        dest.writeString(ringtoneUrl);
        dest.writeString(imgPath);
        dest.writeInt(alermDis);
    }
}
