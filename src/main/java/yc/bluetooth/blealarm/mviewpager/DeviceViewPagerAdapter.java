/*
 * Backs the device pager with a plain list of DeviceItemFragment pages, and because
 * getItemPosition always returns POSITION_NONE, each notifyDataSetChanged makes the pager drop and
 * re-create its pages. Pages are added, removed, updated or closed by list position, by
 * BluetoothInfo address or by BleDevice address. Each element is cast to DeviceItemFragment, so
 * the list must hold only that type.
 */
package yc.bluetooth.blealarm.mviewpager;

import android.bluetooth.BluetoothDevice;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import yc.bluetooth.blealarm.model.BleDevice;
import yc.bluetooth.blealarm.ui.DeviceItemFragment;

/**
 * 使用 FragmentStatePagerAdapter 来实现 Fragment 的切换
 */
public class DeviceViewPagerAdapter extends FragmentStatePagerAdapter {
    public ArrayList<Fragment> fragments = new ArrayList<>();

    public DeviceViewPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * Clears the list first, so this replaces the pages rather than merging them; addItem skips
     * null entries.
     */
    public void addItemAll(List<Fragment> fragmentList) {
        fragments.clear();
        for (Fragment fragment : fragmentList ){
            addItem(fragment);
        }
        notifyDataSetChanged();
    }

    public void addItem(Fragment fragment) {
        if (fragment == null) return;
        fragments.add(fragment);
        notifyDataSetChanged();
        Log.d("MainActivity", "已经添加");
    }

    /**
     * Position must lie in 0 to size, or ArrayList.add throws IndexOutOfBoundsException.
     */
    public void addItem(Fragment fragment, int position) {
        fragments.add(position, fragment);
        notifyDataSetChanged();
    }

    /**
     * Removes the first entry equal to fragment, does nothing if it is absent, and does not close
     * its connection.
     */
    public void removeItem(Fragment fragment) {
        fragments.remove(fragment);
        notifyDataSetChanged();
        Log.d("MainActivity", "已经移除");
    }

    public Fragment removeItem(int position){
            if (position < 0 || position > fragments.size() - 1) return null;
            Fragment fragment = fragments.get(position);
            ((DeviceItemFragment) fragment).close();
            fragments.remove(fragment);
            notifyDataSetChanged();
            return fragment;
    }

    public void updateDeviceName(int position, String name) {
        if (name == null) return;
        if (position < 0 || position > fragments.size() - 1) return;
        DeviceItemFragment deviceItemFragment = (DeviceItemFragment) fragments.get(position);
        deviceItemFragment.updateDeviceName(name);
    }

    /**
     * Scans pages in order and renames only the first whose BluetoothInfo address equals the given
     * one; with no match, no page changes.
     */
    public void updateDeviceName(String address, String name) {
        if (name == null) return;
        for (int i = 0; i < fragments.size(); i++) {
            if (((DeviceItemFragment) fragments.get(i)).getBluetoothInfo().bluetoothAddress.equals(address)) {
                DeviceItemFragment deviceItemFragment = (DeviceItemFragment) fragments.get(i);
                deviceItemFragment.updateDeviceName(name);
                break;
            }
        }
    }

    /**
     * Uses the same first-match scan by BluetoothInfo address as the name update and passes the
     * image path on.
     */
    public void updateDeviceImg(String address, String imgPath) {
        if (imgPath == null) return;
        for (int i = 0; i < fragments.size(); i++) {
            if (((DeviceItemFragment) fragments.get(i)).getBluetoothInfo().bluetoothAddress.equals(address)) {
                DeviceItemFragment deviceItemFragment = (DeviceItemFragment) fragments.get(i);
                deviceItemFragment.updateDeviceImg(imgPath);
                break;
            }
        }
    }

    /**
     * Position must be within the list, or fragments.get throws IndexOutOfBoundsException.
     */
    public void updateDeviceWifiStatue(int position, int wifiStatue) {
        ((DeviceItemFragment) fragments.get(position)).updateDeviceWifiStatue(wifiStatue);
        notifyDataSetChanged();
    }

    /**
     * Keeps scanning after a match, so each page with that device address is updated and
     * notifyDataSetChanged runs once per match; pages without BluetoothInfo are skipped.
     */
    public void updateDeviceWifiStatue(BluetoothDevice bluetoothDevice, int wifiStatue) {
        for (int i = 0; i < fragments.size(); i++) {
            if (((DeviceItemFragment) fragments.get(i)).getBluetoothInfo() != null) {
                if (bluetoothDevice != null && bluetoothDevice.getAddress().equals(((DeviceItemFragment) fragments.get(i)).getBluetoothInfo().bluetoothDevice.getAddress())) {
                    ((DeviceItemFragment) fragments.get(i)).updateDeviceWifiStatue(wifiStatue);
                    notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return super.instantiateItem(container, position);
    }

    /**
     * FragmentStatePagerAdapter calls this for each page it needs, so it returns the stored
     * instance instead of creating a new one.
     */
    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    /**
     * setPrimaryItem sets this to the page currently shown; getCurrentFragment does not read it.
     */
    private Fragment mCurrentFragment;

    /**
     * Returns the page at the given list index rather than mCurrentFragment, or null outside 0 to
     * size-1.
     */
    public Fragment getCurrentFragment(int position) {
        if (position < 0 || position > fragments.size() - 1) return null;
        return fragments.get(position);
    }

    /**
     * Compares the saved BleDevice address with the device's address and skips pages that have no
     * BleDevice or no address.
     */
    public Fragment getFragmentByDevice(BluetoothDevice bluetoothDevice){
        if (bluetoothDevice == null) return null;
        if (fragments == null) return null;
        for (Fragment fragment : fragments){
            BleDevice bleDevice =  ((DeviceItemFragment)fragment).getBleDevice();
            if (bleDevice != null){
                if (bleDevice.getDeAddress() != null){
                    if (bleDevice.getDeAddress().equals(bluetoothDevice.getAddress())){
                        return fragment;
                    }
                }
            }
        }
        return null;
    }

    /**
     * POSITION_NONE tells the pager that no page keeps its position, which is what lets inserts
     * and removals in the middle of the list show up.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        mCurrentFragment = (Fragment) object;
        super.setPrimaryItem(container, position, object);
    }

    /**
     * Closes the connection of the page at that position, which must be in range, and leaves the
     * page in the list.
     */
    public void closeDeviceConnect(int position) {
        DeviceItemFragment deviceItemFragment = (DeviceItemFragment) fragments.get(position);
        if (deviceItemFragment != null) {
            Log.d(DeviceItemFragment.class.getSimpleName(), "将要断开了");
            deviceItemFragment.close();
        }
    }

    /**
     * Null pages are skipped; every other page is switched to its disconnected state and stays in
     * the list.
     */
    public void closeAll() {
        for (Fragment fragment : fragments) {
            if (fragment == null) continue;
            ((DeviceItemFragment) fragment).statueDisconnected();
        }
    }
}
