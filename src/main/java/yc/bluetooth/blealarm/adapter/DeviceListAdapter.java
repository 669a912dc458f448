/*
 * Holds the known BLE devices shown in the main list, each row with a name and a connected or
 * disconnected icon. Devices are matched by their BluetoothDevice address: addDevice skips an
 * address already present, and hasDeviced and both updateDeviceConnectStatue overloads compare on
 * it. The address-based updataDeviceName matches on the deAddress field instead. An optional
 * OnDeviceDataChangeListenner hears about each single add and each remove by index, and every
 * method that changes a row calls notifyDataSetChanged.
 */
package yc.bluetooth.blealarm.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import yc.bluetooth.blealarm.R;
import yc.bluetooth.blealarm.model.BleDevice;

public class DeviceListAdapter extends BaseAdapter {
    private List<BleDevice> bluetoothDeviceList;
    private Context context;
    private BleDevice currentShowPage;
    private OnDeviceDataChangeListenner onDeviceDataChangeListenner;

    public DeviceListAdapter(Context context) {
        this.context = context;
        bluetoothDeviceList = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return bluetoothDeviceList.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh view is inflated on every call; no recycled view is reused.
        View contentView = View.inflate(context, R.layout.adapter_device_view, null);

        TextView tvName = (TextView) contentView.findViewById(R.id.tv_device_name);
        ImageView ivStatue = (ImageView) contentView.findViewById(R.id.iv_device_statue);
        ImageView ivIcon = (ImageView) contentView.findViewById(R.id.iv_device_icon);

        // Name precedence runs deName, then the system device name, then the literal "null". For
        // example, deName "" and a system name "Tag1" show "Tag1".
        String name = bluetoothDeviceList.get(position).deName;

        if (name == null || name.equals("")) {
            if (bluetoothDeviceList.get(position).bluetoothDevice.getName() == null ||
                    bluetoothDeviceList.get(position).bluetoothDevice.getName().equals("")) {
                name = "null";
            } else
                name = bluetoothDeviceList.get(position).bluetoothDevice.getName();
        }

        tvName.setText(name);

        //根据设备的状态设置不同的状态
        if (bluetoothDeviceList.get(position).isConnected) {
            ivStatue.setImageResource(R.drawable.connected);
        } else
            ivStatue.setImageResource(R.drawable.disconnect);
        return contentView;
    }

    /**
     * Rows cleared here are not reported to the change listener.
     */
    public void clearAll() {
        bluetoothDeviceList.clear();
        notifyDataSetChanged();
    }

    public BleDevice getDeviceByPosition(int position) {
        if (position < 0 || position > bluetoothDeviceList.size() - 1)
            return null;
        return bluetoothDeviceList.get(position);
    }

    /**
     * A null or empty list returns early and leaves the current rows in place; otherwise the rows
     * are replaced. Each item goes through addDevice, so duplicates are dropped and the listener
     * fires once per added device.
     */
    public void addAllDevice(List<BleDevice> list) {
        if (list == null || list.size() == 0)
            return;

        bluetoothDeviceList.clear();

        for (BleDevice b : list) {
            addDevice(b);
        }
        notifyDataSetChanged();
    }

    /**
     * 添加设备，地址已存在时忽略*
     */
    public void addDevice(BleDevice bd) {
        if (bd == null)
            return;
        // Example: adding a new address to a list of 2 makes it 3 and calls the listener with
        // length 3 and position 2.
        for (BleDevice b : bluetoothDeviceList) {
            if (b.bluetoothDevice.getAddress().equals(bd.bluetoothDevice.getAddress())) {
                return;
            }
        }
        bluetoothDeviceList.add(bd);
        if (onDeviceDataChangeListenner != null)
            onDeviceDataChangeListenner.addDevice(bd, bluetoothDeviceList.size(), bluetoothDeviceList.size() - 1);
        notifyDataSetChanged();
    }

    /**
     * bd is dereferenced without a null check, so callers must pass a device.
     */
    public boolean hasDeviced(BluetoothDevice bd) {
        boolean has = false;

        for (BleDevice b : bluetoothDeviceList) {
            if (b.bluetoothDevice.getAddress().equals(bd.getAddress())) {
                has = true;
                break;
            }
        }
        return has;
    }

    /**
     * 根据位置更改设备的名字
     *
     * @param position
     * @param name
     */
    public void updataDeviceName(int position, String name) {
        if (position < 0 || position > bluetoothDeviceList.size() - 1)
            return;

        if (name == null)
            return;

        bluetoothDeviceList.get(position).deName = name;
        notifyDataSetChanged();
    }

    /**
     * Only the first entry whose deAddress matches is renamed; the list is refreshed even when
     * nothing matched.
     */
    public void updataDeviceName(String address, String name) {
        if (name == null)
            return;

        for (int i = 0; i < bluetoothDeviceList.size(); i++) {
            if (bluetoothDeviceList.get(i).deAddress.equals(address)) {
                bluetoothDeviceList.get(i).deName = name;
                break;
            }
        }
        notifyDataSetChanged();
    }

    public void updateDeviceConnectStatue(BluetoothDevice bd, boolean isConnect) {
        if (bd == null)
            return;
        // Every entry with the address is updated, since the loop has no break.
        for (BleDevice b : bluetoothDeviceList) {
            if (b.bluetoothDevice.getAddress().equals(bd.getAddress())) {
                b.isConnected = isConnect;
            }
        }

        notifyDataSetChanged();
    }

    public void updateDeviceConnectStatue(String deviceAddress, boolean isConnect){
        if (deviceAddress == null)
            return;
        for (BleDevice b : bluetoothDeviceList) {
            if (b.bluetoothDevice.getAddress().equals(deviceAddress)) {
                b.isConnected = isConnect;
            }
        }

        notifyDataSetChanged();
    }
    /**
     * 移除设备
     *
     * @param position
     */
    public void removeDeviceByIndex(int position) {
        if (position < 0 || position > bluetoothDeviceList.size() - 1)
            return;
        // The listener is called before the removal, with the length after it. For example,
        // removing index 1 of 4 devices passes length 3 and position 1.
        if (onDeviceDataChangeListenner != null)
            onDeviceDataChangeListenner.removeDevice(bluetoothDeviceList.get(position),
                    bluetoothDeviceList.size() - 1, position);
        bluetoothDeviceList.remove(position);
        notifyDataSetChanged();
    }

    /**
     * The field itself is returned, so changes made through it skip notifyDataSetChanged and the
     * listener.
     */
    public List<BleDevice> getBluetoothDeviceList() {
        return bluetoothDeviceList;
    }

    public void setOnDeviceDataChangeListenner(OnDeviceDataChangeListenner onDeviceDataChangeListenner) {
        this.onDeviceDataChangeListenner = onDeviceDataChangeListenner;
    }

    public interface OnDeviceDataChangeListenner {
        void addDevice(BleDevice bleDevice, int lengh, int position);

        void removeDevice(BleDevice bleDevice, int lengh, int position);
    }

    /**
     * Returns the first device in the list, or null when the list is empty.
     */
    public BleDevice getCurrentShowPage() {
        if (bluetoothDeviceList.size() > 0)
            return bluetoothDeviceList.get(0);
        else
            return null;
    }
}
