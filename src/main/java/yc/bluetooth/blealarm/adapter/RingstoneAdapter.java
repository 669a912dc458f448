/*
 * Lists the ringtones to choose from, with exactly one row marked as selected, and plays the
 * selected one on tap. The constructor adds a "none" entry at index 0 of the caller's own list, so
 * that list grows by one and its original indices shift up by one. currentSelectIndex tracks the
 * selected row. changeSelectItem either toggles playback of that row or moves the selection,
 * stopping the old sound and playing the new one.
 */
package yc.bluetooth.blealarm.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import yc.bluetooth.blealarm.R;
import yc.bluetooth.blealarm.model.Ringtone;
import yc.bluetooth.blealarm.utils.Config;

public class RingstoneAdapter extends BaseAdapter {
    private Context context;

    private List<Ringtone> ringtoneList;
    private int currentSelectIndex = 0;

    public RingstoneAdapter(Context context, List<Ringtone> ringtoneList) {
        this.context = context;
        this.ringtoneList = ringtoneList;
        Ringtone ringtone = new Ringtone();
        ringtone.name = context.getString(R.string.none);
        ringtone.url = null;
        ringtone.ringtone = null;
        // The "none" entry starts out selected when no ringtone is configured in Config or the
        // configured one has no sound.
        if (Config.ringtone == null || Config.ringtone.ringtone == null)
            ringtone.isSelect = true;
        else
            ringtone.isSelect = false;

        this.ringtoneList.add(0, ringtone);
        // Takes the last entry flagged as selected; if none is flagged, the index stays 0.
        for (int i = 0; i < this.ringtoneList.size(); i++) {
            if (this.ringtoneList.get(i).isSelect) currentSelectIndex = i;
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return ringtoneList.size();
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
        View contentView = View.inflate(context, R.layout.ringstone_view, null);

        TextView name = (TextView) contentView.findViewById(R.id.tv_ringstone_name);
        ImageView select = (ImageView) contentView.findViewById(R.id.iv_ringstone_select);

        name.setText(ringtoneList.get(position).name);

        if (ringtoneList.get(position).isSelect) {
            select.setVisibility(View.VISIBLE);
            // currentSelectIndex is also set in the constructor, before any row is drawn.
            currentSelectIndex = position;
        } else
            select.setVisibility(View.GONE);

        return contentView;
    }

    public Ringtone getRingstoneByIndex(int index) {
        if (index < 0 || index > ringtoneList.size() - 1)
            return null;
        return ringtoneList.get(index);
    }

    //有可能调节到  None
    public Ringtone changeSelectItem(int index) {
        if (index < 0 || index > ringtoneList.size() - 1)
            return null;

        Ringtone returnRingtone = null;

        //是当前的铃声
        if (index == currentSelectIndex) {
            if (ringtoneList.get(currentSelectIndex).ringtone != null) {
                if (ringtoneList.get(currentSelectIndex).ringtone.isPlaying())
                    ringtoneList.get(currentSelectIndex).ringtone.stop();
                else
                    ringtoneList.get(currentSelectIndex).ringtone.play();
            }

            returnRingtone = getRingstoneByIndex(currentSelectIndex);
        } else {
            // Example: moving from index 0 to 3 clears row 0's flag, stops its sound, flags row 3,
            // plays its sound and sets currentSelectIndex to 3.
            ringtoneList.get(currentSelectIndex).isSelect = false;

            //停止之前选中的铃声
            if (ringtoneList.get(currentSelectIndex).ringtone != null) {
                ringtoneList.get(currentSelectIndex).ringtone.stop();
            }

            Ringtone ringtone = ringtoneList.get(index);
            ringtone.isSelect = true;

            if (ringtone != null && ringtone.ringtone != null) {
                ringtone.ringtone.play();
            }

            currentSelectIndex = index;
            notifyDataSetChanged();
            returnRingtone = ringtone;
        }

        return returnRingtone;
    }

    /**
     * Stops the selected ringtone only if it is actually playing; a "none" selection does nothing.
     */
    public void closePlayRingstone() {
        if (ringtoneList.get(currentSelectIndex).ringtone != null && ringtoneList.get(currentSelectIndex).ringtone.isPlaying()) {
            ringtoneList.get(currentSelectIndex).ringtone.stop();
        }
    }
}
