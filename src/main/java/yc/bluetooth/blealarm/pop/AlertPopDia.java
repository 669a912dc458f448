/*
 * Shows one full-screen alert popup for a Bluetooth device, with a looping sound and a repeating
 * vibration until it is dismissed. Callers get the single instance and call showPop. By alert
 * type, showPop decides whether to post a delayed show message. The handler then centres the popup
 * on the top activity, fills in the device name from the stored BleDevice record and starts the
 * sound and vibration. The popup, vibrator and media player are static and shared. The stop button
 * or closePop dismisses the popup, and the dismiss listener stops the alert, clears the device and
 * resets the type.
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
import yc.bluetooth.blealarm.utils.ActivityStack;

public class AlertPopDia {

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
     * Both are set by playAlertVoice and released by stopAlert; a held vibrator or a playing
     * player is what playAlertVoice treats as an alert already running.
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
        public static AlertPopDia alertPopDia = new AlertPopDia();
    }

    /**
     * Device of the alert on screen, set by setDeviceName when the popup is shown and cleared on
     * dismiss; message alerts compare addresses against it.
     */
    private BluetoothDevice bluetoothDevice;
    private String content;
    // 当前的显示上下文
    private Context context;


    /**
     * The context argument is ignored; every call returns the same instance.
     */
    public static AlertPopDia getInstence(Context context) {
        return AlertPopHolder.alertPopDia;
    }


    /**
     * The context is stored before the null check, so the handler plays the sound with the latest
     * caller's context. Type and content are overwritten even when the call then returns because a
     * popup is already showing. An unrecognised type posts nothing but still records the device.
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
                // The show is posted with a 100 ms delay rather than done here, so the popup is
                // attached from the handler's thread.
                Message message = handler.obtainMessage();
                message.obj = bluetoothDevice;
                message.what = 100;
                handler.sendMessageDelayed(message, 100);
            }
        } else if (alertType == ALERT_TYPE_NOTIFI_MESSAGE) {  //信息提醒
            //1.如果当前已经在弹出信息提醒
            if (popupWindow.isShowing()) {
                // A second message alert from the same address acts as a toggle and closes the
                // popup; one from another address while showing changes nothing on screen.
                if (this.bluetoothDevice.getAddress().equals(bluetoothDevice.getAddress())) {
                    closePop();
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
        // Stored last so that the comparison above sees the device on screen.
        this.bluetoothDevice = bluetoothDevice;
    }

    //用于显示弹窗
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        // Only what 100 is handled; msg.obj carries the device the show was requested for.
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 100) {
                BluetoothDevice b = (BluetoothDevice) msg.obj;
                if (popupWindow == null) return;
                // With no activity on the stack there is no window to attach to, so the request is
                // dropped and not retried.
                Activity activity = ActivityStack.getTopActivity();
                if (activity == null) {
                    return;
                }
                popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
                setDeviceName(b);
                if (content != null) {
                    tvAlermContent.setText(content);
                }
                // initPop made the popup focusable, so the sound starts whenever showAtLocation
                // left the popup showing.
                if (popupWindow.isShowing() && popupWindow.isFocusable()) {
                    playAlertVoice(b, context);
                }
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
        // Every dismissal, from the stop button, from closePop or from the popup itself, ends
        // here, so the alert is stopped and the state reset in one place.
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
     * Returns false before the first showPop, since the popup is built lazily.
     */
    public boolean isShowing() {

        if (popupWindow == null)
            return false;
        else
            return popupWindow.isShowing();
    }


    /**
     * Returns at once while the player is playing or a vibrator with hardware is held, so repeated
     * shows do not restart the alert.
     */
    public void playAlertVoice(BluetoothDevice b, Context context) {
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
        Uri u = null;
        // A stored ringtone URI takes priority; without one, the bundled raw error sound is played
        // from the descriptor's offset and length.
        if (bleDevice != null && bleDevice.ringtoneUrl != null) {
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
                if (bleDevice != null) {
                    // volumeValue is used as a percentage and cast to float before dividing, so 80
                    // gives 0.8f on both channels; with no stored record the player keeps its
                    // default volume.
                    mediaPlayer.setVolume((float) bleDevice.volumeValue / 100, (float) bleDevice.volumeValue / 100);
                }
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

    private void stopAlert() {

        Log.d("AlertPopwindow", "将要停止");
        // With no vibrator held, the method returns before it reaches the player.
        if (vibrator == null) {
            Log.d("AlertPopwindow", "vibrator == null");
            return;
        }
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
     * Also records b as the current device, which the message-alert address check in showPop
     * relies on. A known address shows the stored name. With no address, the Bluetooth name is
     * shown. A missing record or name shows the text NULL.
     */
    public void setDeviceName(BluetoothDevice b) {
        bluetoothDevice = b;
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
