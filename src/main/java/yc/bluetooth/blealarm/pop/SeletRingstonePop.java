/*
 * Shows a full-screen popup listing ringtones so the user can pick one and confirm it. A tap on a
 * list item marks it in RingstoneAdapter and stores the Ringtone that the adapter returns. The
 * confirm button passes that Ringtone to OnSelectAlermListenner and closes the popup. Every way of
 * closing the popup runs the dismiss listener, which stops any ringtone the adapter is playing.
 */
package yc.bluetooth.blealarm.pop;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.util.List;

import yc.bluetooth.blealarm.R;
import yc.bluetooth.blealarm.adapter.RingstoneAdapter;
import yc.bluetooth.blealarm.model.Ringtone;

public class SeletRingstonePop {
    private PopupWindow popupWindow;
    private ListView lvRingstone;
    private Button btnCancel;
    private Button btnSure;
    private RingstoneAdapter ringstoneAdapter;
    private Context context;
    /**
     * Stays null until an item is tapped; confirm does nothing while it is null.
     */
    private Ringtone ringtone;
    private OnSelectAlermListenner onSelectAlermListenner;

    public SeletRingstonePop(Context context, List<Ringtone> ringtoneList) {
        View view = View.inflate(context, R.layout.select_stone, null);
        lvRingstone = (ListView) view.findViewById(R.id.lv_ringstone_list);
        btnCancel = (Button) view.findViewById(R.id.btn_select_alerm_cancel);
        btnSure = (Button) view.findViewById(R.id.btn_select_alerm_sure);
        this.context = context;
        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // With a null list, neither the adapter nor the item listener is set, which leaves the
        // list empty and confirm inert.
        if (ringtoneList != null) {
            ringstoneAdapter = new RingstoneAdapter(context, ringtoneList);
            lvRingstone.setAdapter(ringstoneAdapter);
            lvRingstone.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ringtone = ringstoneAdapter.changeSelectItem(position);

                }
            });
        }
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Guards the null-list case, where no adapter exists.
                if (ringstoneAdapter == null) {
                    return;
                }
                ringstoneAdapter.closePlayRingstone();
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(popupWindow != null)
                {
                    popupWindow.dismiss();
                }
            }
        });
        btnSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener or a selection the popup stays open, so the user can still
                // pick a ringtone or cancel.
                if(onSelectAlermListenner == null)
                {
                    return;
                }
                if(ringtone == null)
                {
                    return;
                }
                onSelectAlermListenner.select(ringtone);
                if(popupWindow != null)
                {
                    popupWindow.dismiss();
                }
            }
        });


    }

    public void showPop() {
        if (popupWindow == null) {
            return;
        }
        // A popup that is already visible is not shown a second time.
        if(popupWindow.isShowing())
        {
            return;
        }
        // Needs an Activity context, because its decor view is the anchor.
        popupWindow.showAtLocation(((Activity) context).getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }

    public void closePop() {
        if (popupWindow == null) {
            return;
        }
        if (!popupWindow.isShowing()) {
            return;
        }
        popupWindow.dismiss();
    }

    public boolean isShowing() {
        if (popupWindow == null) {
            return false;
        }
        return popupWindow.isShowing();
    }

    public void setOnSelectAlermListenner(OnSelectAlermListenner onSelectAlermListenner )
    {
        this.onSelectAlermListenner = onSelectAlermListenner;
    }

    public interface OnSelectAlermListenner
    {
        void select(Ringtone ringtone);
    }

}
