/*
 * Read-only adapter over the LostDevice list given by the caller, who keeps the same list object;
 * each row is inflated fresh and shows the device name, the time it was recorded and its detail
 * address.
 */
package yc.bluetooth.blealarm.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import yc.bluetooth.blealarm.R;
import yc.bluetooth.blealarm.model.LostDevice;
import yc.bluetooth.blealarm.utils.Config;

public class LostDeviceAdapter extends BaseAdapter {
    private Context context;
    private List<LostDevice> lostDevices;

    public LostDeviceAdapter(Context context, List<LostDevice> lostDevices) {
        this.context = context;
        this.lostDevices = lostDevices;
    }

    @Override
    public int getCount() {
        return lostDevices.size();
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
        View contentView = View.inflate(context, R.layout.pop_lost_device_view, null);

        TextView tvName = (TextView) contentView.findViewById(R.id.tv_pop_lost_device_name);
        TextView tvAddress = (TextView) contentView.findViewById(R.id.tv_pop_lost_device_address);
        TextView tvDetaileAddress = (TextView) contentView
                .findViewById(R.id.tv_pop_lost_device_detaile_address);
        tvDetaileAddress.setText(lostDevices.get(position).getdDetailAddress());
        // The time stamp is formatted by Config.stampToDate and shown in the view whose id names
        // an address.
        tvAddress.setText(Config.stampToDate(lostDevices.get(position).getdTime()));
        tvName.setText(lostDevices.get(position).getdName());

        return contentView;
    }
}
