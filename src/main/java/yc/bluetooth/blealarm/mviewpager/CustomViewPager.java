/*
 * A ViewPager that shows one DeviceItemFragment page per device and passes add, remove, update and
 * close requests through to its DeviceViewPagerAdapter, while keeping its own fragmentList next to
 * the adapter's list. After each add or remove it refreshes mTotal from the adapter's count, and
 * setIndicator passes that count to the page indicator. Each fragment it adds is given the
 * ConnectDeviceController that is current at that moment, so setConnectDeviceController should
 * come before pages are added. It needs an AppCompatActivity context, whose support
 * FragmentManager backs the adapter.
 */
package yc.bluetooth.blealarm.mviewpager;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import yc.bluetooth.blealarm.adapter.DeviceListAdapter;
import yc.bluetooth.blealarm.model.BleDevice;
import yc.bluetooth.blealarm.model.BluetoothInfo;
import yc.bluetooth.blealarm.ui.DeviceItemFragment;
import yc.bluetooth.blealarm.utils.ConnectDeviceController;

public class CustomViewPager extends ViewPager {
    private static final String TAG = "CustomViewPager";
    private int mCurrentPos;
    private int mItem = -100;
    private int mTotal;
    public DeviceViewPagerAdapter mPagerAdapter;
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private ViewIndicator mViewIndicator;
    public List<Fragment> fragmentList;
    private List<BleDevice> bleDeviceList;
    private Context context;
    private FragmentTransaction fragmentTransaction;
    private ConnectDeviceController connectDeviceController;
    /**
     * Records the last disallow-intercept request so that dispatchTouchEvent knows whether a child
     * has blocked interception.
     */
    private boolean mIsDisallowIntercept = false;


    public CustomViewPager(Context context) {
        this(context, null);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        AppCompatActivity activity = (AppCompatActivity) context;
        mPagerAdapter = new DeviceViewPagerAdapter(activity.getSupportFragmentManager());
        setAdapter(mPagerAdapter);
        this.context = context;
        fragmentList = new ArrayList<>();
        bleDeviceList = new ArrayList<>();
        fragmentTransaction =  activity.getSupportFragmentManager().beginTransaction();
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        mIsDisallowIntercept = disallowIntercept;
        super.requestDisallowInterceptTouchEvent(disallowIntercept);
    }

    /**
     * When a second finger is down while a child has disallowed interception, interception is
     * briefly turned back on so the pager itself can see the multi-pointer event, and then the
     * child's request is restored; single-pointer events pass through unchanged.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getPointerCount() > 1 && mIsDisallowIntercept) {
            requestDisallowInterceptTouchEvent(false);
            boolean handled = super.dispatchTouchEvent(ev);
            requestDisallowInterceptTouchEvent(true);
            return handled;
        } else {
            return super.dispatchTouchEvent(ev);
        }
    }

    /**
     * 设置当前页指示器
     */
    public void setIndicator(ViewIndicator mViewIndicator) {
        this.mViewIndicator = mViewIndicator;
        // Uses the page count as of the last add or remove, so an indicator set before any pages
        // exist is given 0.
        this.mViewIndicator.setIndicatorViewNum(mTotal);
    }

    /**
     * Replaces the contents of both this list and the adapter's list with the given pages; each
     * element must be a DeviceItemFragment or the cast throws ClassCastException.
     */
    public void addAll(List<Fragment> fragmentList) {
        this.fragmentList.clear();
        this.fragmentList.addAll(fragmentList);
        for (Fragment fragment : fragmentList) {
            ((DeviceItemFragment) fragment).setConnectDeviceController(connectDeviceController);
        }
        mPagerAdapter.addItemAll(fragmentList);
        mTotal = mPagerAdapter.getCount();
    }

    /**
     * Builds a page for a non-null device, gives it the list adapter and the controller, appends
     * it and jumps to it; for example, with two pages already shown, mTotal becomes 3 and the
     * pager moves to index 2.
     */
    public void add(BleDevice bleDevice, BluetoothGatt bluetoothGatt, DeviceListAdapter deviceListAdapter) {
        if (bleDevice == null) return;
        DeviceItemFragment deviceItemFragment = DeviceItemFragment.newInstance(bleDevice);
        deviceItemFragment.deviceListAdapter = deviceListAdapter;
        deviceItemFragment.setConnectDeviceController(connectDeviceController);
        fragmentList.add(deviceItemFragment);
        mPagerAdapter.addItem(deviceItemFragment);
        mTotal =  mPagerAdapter.getCount();
        setCurrentItem( mTotal - 1);
    }

    public void add(Fragment fragment, int position, DeviceListAdapter deviceListAdapter) {
        // Positions from 0 up to the current size are accepted, where size means append; a larger
        // position or a null fragment is ignored.
        if (position > fragmentList.size()) return;
        if (fragment == null) return;
       ((DeviceItemFragment)fragment).setConnectDeviceController(connectDeviceController);
        fragmentList.add(position, fragment);
        mPagerAdapter.addItem(fragment, position);
        mTotal = mPagerAdapter.getCount();
    }

    public void remove(Fragment fragment) {
        mPagerAdapter.removeItem(fragment);
        mTotal = mPagerAdapter.getCount();
    }

    /**
     * Valid positions are 0 to size-1 of fragmentList; any other position returns null. The
     * adapter closes the page's connection before dropping it, and both lists drop the page.
     */
    public List<Fragment> remove(int position) {
        if (position < 0 || position > fragmentList.size() - 1) return null;
        Fragment fragment = mPagerAdapter.removeItem(position);
        fragmentList.remove(fragment);
        fragmentTransaction.detach(fragment);
        mTotal = mPagerAdapter.getCount();
        return fragmentList;
    }

    /**
     * Ends the connection of the page at a valid position without removing the page; positions out
     * of range are ignored.
     */
    public void closeConnect(int position){
        if (position < 0 || position > fragmentList.size() - 1) return;
        mPagerAdapter.closeDeviceConnect(position);
    }

    /**
     * 设备重新排序
     */
    public void reSort() {

    }

    public void updateDeviceName(int position, String name) {
        if (name == null) return;
        mPagerAdapter.updateDeviceName(position, name);
    }

    /**
     * The adapter renames only the first page whose BluetoothInfo address matches.
     */
    public void updateDeviceName(String address, String name){
        if (name == null) return;
        mPagerAdapter.updateDeviceName(address, name);
    }

    public void updateDeviceImg(String address, String name){
        if (name == null) return;
        mPagerAdapter.updateDeviceImg(address, name);
    }

    public void updateDeviceWifiStatue(int position, int wifiStatue) {
        mPagerAdapter.updateDeviceWifiStatue(position, wifiStatue);
    }

    public void updateDeviceWifiStatue(BluetoothDevice bluetoothDevice, int wifiStatue) {
        mPagerAdapter.updateDeviceWifiStatue(bluetoothDevice, wifiStatue);
    }

    /**
     * Ignores a missing adapter or a position outside 0 to count-1, so callers need not check the
     * page count first.
     */
    public void selectCurrentDevice(int position) {
        if (mPagerAdapter == null) return;
        if (position < 0 || position >= mPagerAdapter.getCount()) return;
        setCurrentItem(position);
    }

    /**
     * Returns the page at that list position, which need not be the page on screen, or null when
     * out of range.
     */
    public Fragment getFragmentByPositon(int positon){
        if (mPagerAdapter == null) return null;
        return mPagerAdapter.getCurrentFragment(positon);
    }

    /**
     * Matches on the saved BleDevice address rather than on BluetoothInfo, returning the first
     * page found or null.
     */
    public Fragment getFragmentByDevice(BluetoothDevice bluetoothDevice){
        if (mPagerAdapter == null) return null;
        if (bluetoothDevice == null) return null;
        return mPagerAdapter.getFragmentByDevice(bluetoothDevice);
    }

    /**
     * Puts every page into its disconnected state through the adapter, without removing any pages.
     */
    public void closeAllDevice(){
        mPagerAdapter.closeAll();
    }

    /**
     * Reads straight from the adapter's list after a range check, and returns null if that slot
     * holds null.
     */
    public BluetoothInfo getBluetoothInfo(int position){
        if (position < 0 || position >= mPagerAdapter.getCount()) return null;
        DeviceItemFragment fragment = (DeviceItemFragment) mPagerAdapter.fragments.get(position);
        if (fragment == null) return null;
        return fragment.getBluetoothInfo();
    }

    public void setConnectDeviceController(ConnectDeviceController connectDeviceController) {
        this.connectDeviceController = connectDeviceController;
    }
}
