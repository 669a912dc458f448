/*
 * Shows a full-screen popup of options for one device in the pager (rename, delete, open settings,
 * cancel) and carries out the chosen action. showPop(position, pager) must run first: it records
 * the position, the pager and the fragment's BleDevice, which the private actions later read. Each
 * option dismisses the popup, calls the optional OnDeviceOptionListenner, then acts itself, so the
 * listener runs before any change is made. Delete and rename keep three places in step by device
 * address: the DeviceListAdapter, the CustomViewPager and the LitePal tables for BleDevice and
 * LostDevice.
 */
package yc.bluetooth.blealarm.pop;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;

import org.litepal.crud.DataSupport;

import yc.bluetooth.blealarm.R;
import yc.bluetooth.blealarm.adapter.DeviceListAdapter;
import yc.bluetooth.blealarm.model.BleDevice;
import yc.bluetooth.blealarm.model.BluetoothInfo;
import yc.bluetooth.blealarm.model.LostDevice;
import yc.bluetooth.blealarm.model.TempValue;
import yc.bluetooth.blealarm.mviewpager.CustomViewPager;
import yc.bluetooth.blealarm.ui.DeviceItemFragment;
import yc.bluetooth.blealarm.ui.DeviceSettingActivity;

public class EditDevicePop {
    private PopupWindow mPop;
    private View viewDelete;
    private View viewEditName;
    private View viewCancel;
    private View viewSetting;
    private Context context;
    /**
     * Device taken from the pager fragment in showPop; only the rename dialog reads it, while
     * delete looks up its device in the adapter instead.
     */
    private BleDevice bleDevice;
    /**
     * Index shared by the pager and the adapter; every action uses the value from the last
     * showPop(position, ...) call.
     */
    private int selectPosition;
    private CustomViewPager customViewPager;
    private DeviceListAdapter deviceListAdapter;
    private OnDeviceOptionListenner onDeviceOptionListenner;
    public EditDevicePop(Context context, DeviceListAdapter deviceListAdapter)
    {
        this.context = context;
        this.deviceListAdapter = deviceListAdapter;
        if(mPop == null)
        {
            View view = View.inflate(context, R.layout.pop_edit_device, null);
            viewEditName = view.findViewById(R.id.tv_pop_editdevice_editname);
            viewDelete = view.findViewById(R.id.tv_pop_editdevice_delete);
            viewCancel = view.findViewById(R.id.tv_pop_editdevice_cancel);
            viewSetting = view.findViewById(R.id.tv_pop_editdevice_setting);

            // MATCH_PARENT on both axes makes the popup cover the window, so the click listener on
            // the root view below turns a tap on its background into a dismiss; taps on the option
            // views go to their own listeners.
            mPop = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closePop();
                }
            });
            viewCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closePop();

                }
            });
            //删除设备
            viewDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closePop();
                    if(onDeviceOptionListenner != null)
                    {
                        onDeviceOptionListenner.deleteDevice();
                    }
                    removeDevice();
                }
            });
            //修改名称
            viewEditName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closePop();
                    if(onDeviceOptionListenner != null)
                    {
                        onDeviceOptionListenner.editeDevice();
                    }
                    editDeviceName();
                }
            });
            viewSetting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closePop();
                    if(onDeviceOptionListenner != null)
                    {
                        onDeviceOptionListenner.intoSetting();
                    }
                    intoSetting();
                }
            });
        }
    }

    /**
     * Shows the popup without changing position or device, so any action then works on whatever
     * the last showPop(position, ...) stored.
     */
    public void showPop()
    {
        if(mPop == null)
        {
            return;
        }
        // The context must be an Activity; its decor view is the anchor and the popup is centred
        // with no offset.
        mPop.showAtLocation(((Activity) context).getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }
    public void showPop(int position, CustomViewPager customViewPager)
    {
        if(mPop == null)return;
        this.selectPosition = position;
        this.customViewPager = customViewPager;
        // If the pager has no fragment at this position, bleDevice keeps its previous value.
        DeviceItemFragment f = (DeviceItemFragment) customViewPager.getFragmentByPositon(position);
        if(f != null)
        {
            bleDevice = f.getBleDevice();
        }
        mPop.showAtLocation(((Activity) context).getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }
    public void closePop()
    {
        if(mPop == null)return;
        mPop.dismiss();
    }
    /**
     * 前往设置页面
     */
    private void intoSetting()
    {
        BluetoothInfo info = customViewPager.getBluetoothInfo(selectPosition);
        if(info == null)
        {
            return;
        }
        Intent intent = new Intent(context, DeviceSettingActivity.class);
        // The info is handed over through the static TempValue field, set before startActivity;
        // the intent itself carries no extras.
        TempValue.bluetoothInfo = info;
        context.startActivity(intent);
    }
    /**
     * 删除设备
     */
    private void removeDevice()
    {
        BleDevice bleDevice = deviceListAdapter.getDeviceByPosition(selectPosition);
        if(bleDevice == null)
        {
            return;
        }
        // The stored deAddress is preferred and the live BluetoothDevice address is the fallback;
        // with neither, the delete stops before anything is changed.
        String address = null;
        if(bleDevice.deAddress != null)
        {
            address = bleDevice.deAddress;
        }
        else if(bleDevice.bluetoothDevice != null)
        {
            address = bleDevice.bluetoothDevice.getAddress();
        }
        if(address == null )
        {
            Log.d("MainActivity","address is null");
            return;
        }
        // The connection is closed before removal because, once the pager entry is removed,
        // selectPosition would point at the following device.
        customViewPager.closeConnect(selectPosition);

        //从数据库中删除该设备
        DataSupport.deleteAll(BleDevice.class, "deaddress = ?", address);
        //从未连接设备数据库中删除相关的数据
        DataSupport.deleteAll(LostDevice.class, "daddress=?", address);

        // Pager and adapter are cut at the same index so their positions stay aligned for later
        // calls.
        customViewPager.remove(selectPosition);
        deviceListAdapter.removeDeviceByIndex(selectPosition);
    }
    /**
     * 编辑设备名称
     */
    private void editDeviceName()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = View.inflate(context, R.layout.edit_device_name_item_view, null);
        final EditText et = (EditText) view.findViewById(R.id.et_eidt_device_name);
        // Example: an empty deName with the Bluetooth name "Tag1" puts "Tag1" in the box; if both
        // are empty, the box shows the literal text "null".
        String name = bleDevice.deName;
        //如果名称为空，则用蓝牙的设备名称
        if(name == null || name.equals(""))
        {
            if(bleDevice.bluetoothDevice.getName() == null || bleDevice.bluetoothDevice.getName().equals(""))
                name = "null";
            else
                name = bleDevice.bluetoothDevice.getName();
        }
        et.setText(name);
        // Places the cursor after the last character so typing appends to the name.
        et.setSelection(name.length());
        builder.setTitle(R.string.edit_device_name);
        builder.setView(view);
        builder.setPositiveButton(R.string.confire, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(et.getText() == null)
                {
                    return;
                }
                // An empty entry closes the dialog without changing anything.
                if(et.getText().toString().length() == 0)
                {
                    return;
                }
                //UI更新名称
                deviceListAdapter.updataDeviceName(selectPosition, et.getText().toString());

                //装载列表更新名称
                customViewPager.updateDeviceName(selectPosition, et.getText().toString());
                ContentValues values = new ContentValues();
                values.put("dename", et.getText().toString());
                //更新该设备的设备名称数据
                DataSupport.updateAll(BleDevice.class,values, "deaddress=?", String.valueOf(bleDevice.getDeAddress()));

                ContentValues lostValues = new ContentValues();
                lostValues.put("dname", et.getText().toString());
                //未连接设备更新设备名称
                DataSupport.updateAll(LostDevice.class, lostValues, "dAddress=?", String.valueOf(bleDevice.getDeAddress()));
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();

    }
    public boolean isShowing()
    {
        if(mPop == null)return false;
        return mPop.isShowing();
    }

    /**
     * Callbacks fired before the popup performs the matching action itself.
     */
    public interface OnDeviceOptionListenner
    {
        void deleteDevice();
        void editeDevice();
        void intoSetting();
    }
    public void setOnDeviceOptionListenner(OnDeviceOptionListenner onDeviceOptionListenner)
    {
        this.onDeviceOptionListenner = onDeviceOptionListenner;
    }
}
