/*
 * Shows a full-screen alert popup for a Bluetooth device that has a row in the local database,
 * with a looping sound and a repeating vibration until it is dismissed. showPop records the
 * device, type and content and posts a delayed message. The handler waits for an ABaseAcitivity to
 * be on top and posts a second delayed message. It shows the popup only if that same activity is
 * still on top and the device is stored. A message alert from a different device while showing
 * only relabels the popup. The popup, vibrator and player are static, and every dismissal stops
 * the alert and clears the device and type.
 */
package yc.bluetooth.blealarm.pop;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.example.bluetoothlibrary.ble.BLEManager;

import java.io.IOException;

import org.litepal.crud.DataSupport;

import yc.bluetooth.blealarm.R;
import yc.bluetooth.blealarm.model.BleDevice;
import yc.bluetooth.blealarm.ui.ABaseAcitivity;
import yc.bluetooth.blealarm.utils.ActivityStack;

// 弹出警告窗口的类

public class AlertPopwindow {

    /**
     * Built once by initPop on the first showPop and then reused; while it is null, no alert has
     * been requested yet.
     */
    private static PopupWindow popupWindow;
    private TextView tvStopAlerm;
    private TextView tvDeviceName;
    private TextView tvAlermContent;
    private BLEManager bleManager = BLEManager.getInstence();
    /**
     * Set by playAlertVoice and released by stopAlert; a held vibrator or a playing player makes
     * playAlertVoice skip a new start.
     */
    private static Vibrator vibrator = null;
    private static MediaPlayer mediaPlayer = null;

    //通知 信息提醒
    public static final int ALERT_TYPE_NOTIFI_MESSAGE = 10;
    // 设备断开连接
    public static final int ALERT_TYPE_DEVICE_DISCONNECT = 11;
    //超出距离 界限
    public static final int ALERT_TYPE_OUT_DISTANCE = 12;
    // 默认
    public static final int ALERT_TYPE_DEFAULT = -1;

    //当前显示的是报警的哪一种类型
    public int alertType = ALERT_TYPE_DEFAULT;

    /**
     * Holds the single instance, created when the holder class is first used.
     */
    static class AlertPopHolder {
        public static AlertPopwindow alertPopwindow = new AlertPopwindow();
    }

    /**
     * Device of the pending or shown alert. showPop sets it last, the delayed handler cases read
     * it instead of the message object, and dismissal clears it.
     */
    private BluetoothDevice bluetoothDevice;
    private String content;
    // 当前的显示上下文
    private Context context;


    /**
     * The context argument is ignored; every call returns the same instance.
     */
    public static AlertPopwindow getInstence(Context context) {
        return AlertPopHolder.alertPopwindow;
    }


    /**
     * The context is stored before the null check, so the later sound uses the latest caller's
     * context. Type and content are overwritten even when the call returns early because a popup
     * is already showing.
     */
    public void showPop(BluetoothDevice bluetoothDevice, String content, Context context, int alertType) {
        this.context = context;
        if (bluetoothDevice == null) {
            return;
        }
        if (popupWindow == null) {
            initPop(context);
        }
        this.alertType = alertType;
        this.content = content;
        if (alertType == ALERT_TYPE_DEVICE_DISCONNECT) { //设备断开连接
            //如果已经显示了的话，直接退出
            if (popupWindow.isShowing()) {
                return;
            } else {
                Message message = handler.obtainMessage();
                message.obj = bluetoothDevice;
                message.what = 100;
                handler.sendMessageDelayed(message, 100);
            }
        } else if (alertType == ALERT_TYPE_NOTIFI_MESSAGE) {  //信息提醒
            //1.如果当前已经在弹出信息提醒
            if (popupWindow.isShowing()) {
                // The same address while showing closes the popup like a toggle. A different
                // address keeps the popup and its running alert and only asks the handler to
                // relabel it.
                if (this.bluetoothDevice.getAddress().equals(bluetoothDevice.getAddress())) {
                    closePop();
                    return;
                } else {
                    //展示新来信息的界面
                    handler.sendEmptyMessage(300);
                }
            } else { //2. 如果当前没有信息提醒
                Message message = handler.obtainMessage();
                message.obj = bluetoothDevice;
                message.what = 100;
                handler.sendMessageDelayed(message, 100);
            }

        } else if (alertType == ALERT_TYPE_OUT_DISTANCE) { //超出距离 提醒
            if (popupWindow.isShowing()) {
                return;
            } else {
                Message message = handler.obtainMessage();
                message.obj = bluetoothDevice;
                message.what = 100;
                handler.sendMessageDelayed(message, 100);
            }
        }

        // Assigned after the checks, so the address comparison above still sees the device on
        // screen.
        this.bluetoothDevice = bluetoothDevice;
    }

    //用于显示弹窗
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // The device in msg.obj is not read; case 200 uses the bluetoothDevice field
                // instead.
                case 100: //在主线程中展示
                    if (popupWindow == null) return;
                    Activity activity = ActivityStack.getTopActivity();
                    if (activity == null) {
                        return;
                    }
                    // Only an ABaseAcitivity gets the second step, posted 100 ms later, so the
                    // popup appears about 200 ms after showPop; a request over any other activity
                    // is dropped.
                    if (activity instanceof ABaseAcitivity) {
                        // 延迟0.1s显示
                        Message m = handler.obtainMessage();
                        m.what = 200;
                        m.obj = activity;
                        handler.sendMessageDelayed(m, 100);
                    }

                    break;
                case 200:
                    Activity shownActivity = (Activity) msg.obj;
                    //等待整个界面都加载ok后才开始在当前界面显示提醒弹窗
                    Log.d("AlertPopwindow", "case 200:");
                    // If another activity came to the top during the delay, nothing is shown and
                    // the request is not retried.
                    if (ActivityStack.getTopActivity() == shownActivity) {
                        Log.d("AlertPopwindow", "((ABaseAcitivity) shownActivity).isWindowReady");
                        if (bluetoothDevice == null) {
                            return;
                        }
                        // A device with no stored BleDevice row never gets a popup, so
                        // setDeviceName and playAlertVoice below find its record by the same
                        // address.
                        if (!DataSupport.isExist(BleDevice.class, "deaddress = ?", bluetoothDevice.getAddress())) {
                            // 如果数据库中不包含此设备，返回
                            return;
                        }
                        popupWindow.showAtLocation(shownActivity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
                        setDeviceName(bluetoothDevice);
                        if (content != null) {
                            tvAlermContent.setText(content);
                        }
                        if (popupWindow.isShowing() && popupWindow.isFocusable()) {
                            playAlertVoice(bluetoothDevice, context);
                        }
                    }
                    break;
                case 300:
                    // Updates the labels of the popup already on screen and leaves the sound and
                    // vibration running.
                    setDeviceName(bluetoothDevice);
                    if (content != null) {
                        tvAlermContent.setText(content);
                    }
                    break;
                default:
            }
        }
    };

    private boolean isAlert = false;

    /**
     * Inflates the alert layout and keeps its three text views for the handler and setDeviceName.
     * The popup fills the screen, takes touches and focus, and its stop text closes it.
     */
    private void initPop(Context context) {
        View view = View.inflate(context, R.layout.pop_show_alert_view, null);
        tvStopAlerm = (TextView) view.findViewById(R.id.tv_pop_alerm_stop);
        tvDeviceName = (TextView) view.findViewById(R.id.tv_pop_alerm_name);
        tvAlermContent = (TextView) view.findViewById(R.id.tv_pop_alerm_content);

        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setTouchable(true);
        popupWindow.setFocusable(true);
        tvStopAlerm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closePop();
            }
        });
        // Every dismissal, from the stop button, from either closePop or from the popup itself,
        // ends here, so the alert is stopped and the state reset in one place.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                bluetoothDevice = null;
                Log.d("AlertPopwindow", "onDismiss 关闭了");
                stopAlert();
                alertType = ALERT_TYPE_DEFAULT;
            }
        });
    }


    /***
     *     停止显示报警窗口
     */
    public void closePop() {
        // stopAlert runs here and again from the dismiss listener; the first run nulls the player,
        // so the second finds no player left to release.
        Log.d("AlertPopwindow", "closePop 关闭了");
        stopAlert();
        if (popupWindow != null) {
            if (popupWindow != null && !popupWindow.isShowing()) {
                return;
            } else {
                popupWindow.dismiss();
            }
        }
    }

    /**
     * Closes only when b matches the current alert's device, comparing addresses without regard to
     * case. With a null b or no current device, nothing happens.
     */
    public void closePop(BluetoothDevice b) {
        if (b == null || bluetoothDevice == null) return;
        if (b.getAddress().equalsIgnoreCase(bluetoothDevice.getAddress())) {
            stopAlert();
            if (popupWindow != null) {
                if (popupWindow != null && !popupWindow.isShowing()) {
                    return;
                } else {
                    popupWindow.dismiss();
                }
            }
        }
    }

    /**
     * Returns false before the first showPop, since the popup is built lazily.
     */
    public boolean isShowing() {

        if (popupWindow == null)
            return false;
        else
            return popupWindow.isShowing();
    }


    /**
     * Returns at once for a null device, while the player is playing, or while a vibrator with
     * hardware is held, so repeated shows do not restart the alert.
     */
    public void playAlertVoice(BluetoothDevice b, Context context) {
        if (b == null) return;
        if (mediaPlayer != null && mediaPlayer.isPlaying()) return;
        if (vibrator != null && vibrator.hasVibrator()) return;
        // The vibrator and player are created together here and released together in stopAlert. A
        // vibrator without hardware stays held after stopAlert, so a missing player is made again.
        if (vibrator == null || mediaPlayer == null) {
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
        AssetFileDescriptor afd = context.getResources().openRawResourceFd(R.raw.error);
        // Restarting on completion loops the sound until stopAlert stops and releases the player.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                mediaPlayer.start();
            }
        });
        // Pattern {300, 500} with repeat index 0 waits 300 ms, vibrates 500 ms, then repeats from
        // the start until cancelled.
        vibrator.vibrate(new long[]{300, 500}, 0);
        BleDevice bleDevice = DataSupport.where("deaddress = ?", b.getAddress()).findFirst(BleDevice.class);
        // The sound is loaded only when a stored record exists; without one, the vibration runs
        // but the player is given no data.
        if (bleDevice != null) {
            Uri u = null;
            // A stored ringtone URI takes priority; without one, the bundled raw error sound is
            // played from the descriptor's offset and length.
            if (bleDevice.ringtoneUrl != null) {
                u = Uri.parse(bleDevice.ringtoneUrl);
            }
            if (afd != null) {
                try {
                    if (u != null) {
                        mediaPlayer.setDataSource(context, u);
                    } else {
                        mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    }
                    afd.close();
                    // volumeValue is used as a percentage and cast to float before dividing, so 50
                    // gives 0.5f on both channels.
                    mediaPlayer.setVolume((float) bleDevice.volumeValue / 100, (float) bleDevice.volumeValue / 100);
                    // prepare is synchronous and must complete before start.
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                    Log.d("AlertPopwindow", "开始播放了");
                } catch (IOException e) {
                    // After a load failure the player is released and dropped, and stopAlert then
                    // skips it.
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
            }
        }
    }

    private void stopAlert() {

        // With no vibrator held, the method returns before it reaches the player.
        if (vibrator == null) return;
        if (!vibrator.hasVibrator())

            Log.d("AlertPopwindow", "vibrator.hasVibrator()");
        // Only a vibrator with hardware is cancelled and cleared; one without hardware stays
        // assigned.
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.cancel();
            vibrator = null;
            Log.d("AlertPopwindow", "停止震动了");
        }
        if (mediaPlayer == null) {
            Log.d("AlertPopwindow", "mediaPlayer == null");
        }
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            Log.d("AlertPopwindow", "停止播放音乐了");
        }
    }

    /**
     * Unlike the handler's show path, this does not record b. A known address shows the stored
     * name. With no address, the Bluetooth name is shown. A missing record or name shows the text
     * NULL.
     */
    public void setDeviceName(BluetoothDevice b) {
        if (b == null) return;
        String name = b.getName();
        String address = b.getAddress();
        if (address == null) {
            if (name == null) {
                tvDeviceName.setText("NULL");
            } else {
                tvDeviceName.setText(name);
            }
            return;
        }
        BleDevice reqBleDevice = DataSupport.where("deaddress = ?", address).findFirst(BleDevice.class);
        String deName = "NULL";
        if (reqBleDevice != null) {
            deName = reqBleDevice.deName;
        }
        if (deName == null) {
            tvDeviceName.setText("NULL");
        } else {
            tvDeviceName.setText(deName);
        }
    }

}
