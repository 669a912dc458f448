/*
 * Shows devices found by a scan, each row with its system name and a signal-strength icon picked
 * from the ssid value. Rows reuse recycled views through a ViewHolder. addData does not filter
 * duplicates, so callers can first ask isHasDevice, which matches by address. Lookups and removals
 * by position treat any index outside 0..size-1 as absent.
 */
package yc.bluetooth.blealarm.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import yc.bluetooth.blealarm.R;
import yc.bluetooth.blealarm.model.BleDevice;

public class FoundDeviceAdapter extends BaseAdapter {
    private Context context;
    //蓝牙设备数据结构
    private List<BleDevice> bluetoothDeviceList;

    public FoundDeviceAdapter(Context context) {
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
        ViewHolder viewHolder;

        if (convertView == null) {
            convertView = View.inflate(context, R.layout.adapter_found_device_view, null);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        String name = bluetoothDeviceList.get(position).bluetoothDevice.getName();
        // A device without a name is shown as the text "null".
        if (name == null)
            name = "null";
        viewHolder.tvName.setText(name);

        //设置信号强度
        int ss = bluetoothDeviceList.get(position).ssid;
        // The three branches cover every value: above -60 gives sign_3, -70 to -60 gives sign_2,
        // and below -70 gives sign_1. For example, -65 gives sign_2.
        if (ss > -60)
            viewHolder.ivSign.setImageResource(R.drawable.sign_3);
        else if (ss >= -70 && ss <= -60)
            viewHolder.ivSign.setImageResource(R.drawable.sign_2);
        else if (ss < -70)
            viewHolder.ivSign.setImageResource(R.drawable.sign_1);

        return convertView;
    }

    public void addData(BleDevice bd) {
        if (bd == null)
            return;
        //直接添加，不检查是否重复
        bluetoothDeviceList.add(bd);
        notifyDataSetChanged();
    }

    public List<BleDevice> getBluetoothDeviceList() {
        return bluetoothDeviceList;
    }

    public void removeDataByPosition(int position) {
        if (position < 0 || position > bluetoothDeviceList.size() - 1)
            return;
        bluetoothDeviceList.remove(position);
        notifyDataSetChanged();
    }

    public boolean isHasDevice(BluetoothDevice bd) {
        if (bd == null)
            return false;
        boolean isHas = false;
        for (BleDevice d : bluetoothDeviceList) {
            if (d.bluetoothDevice.getAddress().equals(bd.getAddress())) {
                isHas = true;
                break;
            }
        }
        return isHas;
    }


    public void clearAllData() {
        bluetoothDeviceList.clear();
        notifyDataSetChanged();
    }

    /**
     * Removes the first entry equal to bd and does not call notifyDataSetChanged, so the list on
     * screen changes only at the next refresh.
     */
    public void removeDataByData(BleDevice bd) {
        if (bd == null)
            return;
        bluetoothDeviceList.remove(bd);
    }

    /**
     * Returns null, and logs it, for any index outside the list.
     */
    public BleDevice getBluedeviceByPosition(int position) {
        if (position < 0 || position > bluetoothDeviceList.size() - 1) {
            Log.d("FoundDeviceAdapter", "return NULL");
            return null;
        }
        return bluetoothDeviceList.get(position);
    }

    class ViewHolder {
        public TextView tvName;
        public ImageView ivSign;

        public ViewHolder(View convertView) {
            tvName = (TextView) convertView.findViewById(R.id.tv_adpater_found_device_name);
            ivSign = (ImageView) convertView.findViewById(R.id.iv_adpater_found_device_sign);
        }
    }
}
