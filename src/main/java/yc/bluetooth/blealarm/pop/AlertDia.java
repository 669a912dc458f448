/*
 * Singleton alarm popup: a system-overlay dialog showing a device name and message, together with
 * a looping ringtone and vibration. showPop builds the dialog on first use and chooses the message
 * by alert type. It skips or closes when the dialog is already showing, and otherwise posts a
 * delayed message whose handler shows the dialog and starts the sound. Any dismissal stops
 * vibration and sound and resets the type. Vibrator and MediaPlayer are static. Each device's
 * display name, ringtone and volume come from the LitePal BleDevice row matching its address.
 */
package yc.bluetooth.blealarm.pop;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.example.bluetoothlibrary.ble.BLEManager;

import java.io.IOException;

import org.litepal.crud.DataSupport;

import yc.bluetooth.blealarm.R;
import yc.bluetooth.blealarm.model.BleDevice;

public class AlertDia {

    //三种弹出类型
    //消息通知弹窗
    public static final int ALERT_TYPE_NOTIFI_MESSAGE = 10;
    //设备断开连接弹窗
    public static final int ALERT_TYPE_DEVICE_DISCONNECT = 11;
    //设备离开信号范围窗口
    public static final int ALERT_TYPE_OUT_DISTANCE = 12;
    //默认值
    public static final int ALERT_TYPE_DEFAULT = -1;

    /**
     * Set by every showPop that gets past the null check, and set back to ALERT_TYPE_DEFAULT by
     * the dismiss listener.
     */
    public int alertType = ALERT_TYPE_DEFAULT; //默认值
    /**
     * Device whose name is on the dialog; cleared on dismiss, and read by showPop before being
     * replaced so the two can be compared.
     */
    private BluetoothDevice bluetoothDevice;

    private TextView tvStopAlerm;
    private TextView tvDeviceName;
    private TextView tvAlermContent;

    private Dialog dialog;
    private AlertDialog.Builder builder;
    private Context context;

    //是否正在报警
    private boolean isAlert = false;

    //提示内容
    private String content;

    //震动服务
    private static Vibrator vibrator;
    //音乐播放
    private static MediaPlayer mediaPlayer;

    /**
     * Holder idiom: the instance is created when getInstence first touches this class, and JVM
     * class initialisation makes that happen once.
     */
    static class AlertPopHolder{
        public static AlertDia alertDia = new AlertDia();
    }

    public static AlertDia getInstence(){
        return AlertPopHolder.alertDia;
    }

    /**
     * A Handler built with no Looper binds to the looper of the thread that creates the singleton,
     * so the first getInstence must run on a thread with a looper.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Message 100 is posted only by showPop, which sets content before posting; the dialog
            // is shown on this handler's thread.
            if(msg.what==100){
                //显示popup
                BluetoothDevice b = (BluetoothDevice) msg.obj;
                if(dialog==null){
                    return;
                }
                tvAlermContent.setText(content);
                dialog.show();
                //播放提醒声音
                playAlertVoice(b,context);
            }

        }
    };

    private BLEManager bleManager = BLEManager.getInstence();

    //显示popwindow,type表示类型
    public void showPop(BluetoothDevice bluetoothDevice, Context context, int type){
        // Stored before the null check, so even a call with no device replaces the saved context.
        this.context = context;
        if(bluetoothDevice==null){
            return;
        }
        // The dialog and its views are built once from the first context; later calls reuse them.
        if(dialog==null){
            initPop(context);
        }
        // Captured before setDeviceName replaces it, so the toggle check below compares against
        // the device already on screen.
        BluetoothDevice shownDevice = this.bluetoothDevice;
        // Runs before the type checks, so the name line changes even when the call then returns
        // because the dialog is showing.
        setDeviceName(bluetoothDevice);
        alertType = type;
        //设备断开连接弹窗
        if(type== ALERT_TYPE_DEVICE_DISCONNECT){
            if(dialog.isShowing()){
                return;
            }
            content = context.getString(R.string.tip1);
            Message message = handler.obtainMessage();
            message.obj = bluetoothDevice;
            message.what = 100;
            handler.sendMessageDelayed(message,100);
        }else if(type== ALERT_TYPE_NOTIFI_MESSAGE){
            if(dialog.isShowing()){
                // Toggle rule: a repeat notification for the device already shown closes the
                // popup, while one for a different device leaves it as is.
                if(shownDevice.getAddress().equals(bluetoothDevice.getAddress())){
                    closePop();
                    return;
                }
            }else {
                content = context.getString(R.string.tip2);
                Message message = handler.obtainMessage();
                message.obj = bluetoothDevice;
                message.what = 100;
                handler.sendMessageDelayed(message,100);
            }
        }else if(type== ALERT_TYPE_OUT_DISTANCE){
            //设备离开信号范围
            if(dialog.isShowing()){
                return;
            }
            content = context.getString(R.string.tip1);
            Message message = handler.obtainMessage();
            message.obj = bluetoothDevice;
            message.what = 100;
            handler.sendMessageDelayed(message,100);
        }
    }

    private void initPop(Context context){
        View contentView = View.inflate(context, R.layout.pop_show_alert_view,null);
        tvStopAlerm = contentView.findViewById(R.id.tv_pop_alerm_stop);
        tvDeviceName = contentView.findViewById(R.id.tv_pop_alerm_name);
        tvAlermContent = contentView.findViewById(R.id.tv_pop_alerm_content);
        builder = new AlertDialog.Builder(context);
        builder.setView(contentView);
        dialog = builder.create();
        // A system-level window type lets the dialog appear from a non-Activity context; from
        // Android O apps must use TYPE_APPLICATION_OVERLAY, and both need overlay permission.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            dialog.getWindow().setType((WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY));   //设置类型
        }else{
            dialog.getWindow().setType((WindowManager.LayoutParams.TYPE_SYSTEM_ALERT));   //设置类型
        }
        //隐藏popwindow
        tvStopAlerm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closePop();
            }
        });
        // Runs for every dismissal path, including the stop button, back key and closePop, so the
        // alarm always ends when the dialog goes away.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                bluetoothDevice = null;
                Log.d("AlertPopwindow","onDismiss 关闭了");
                //按返回键 页要终止铃声
                stopAlert();
                alertType = ALERT_TYPE_DEFAULT;
            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                bluetoothDevice = null;
                Log.d("AlertPopwindow","onDismiss 关闭了");
                //按返回键 页要终止铃声
                stopAlert();
                alertType = ALERT_TYPE_DEFAULT;
            }
        });
    }

    public void closePop(){
        Log.d("AlertPopwindow","closePop 关闭了");
        //按返回键 页要终止铃声
        stopAlert();
        if(dialog!=null&&dialog.isShowing()){
            dialog.dismiss();
        }
    }

    public boolean isShowing(){
        if(dialog==null){
            return false;
        }
        return dialog.isShowing();
    }


    public void playAlertVoice(BluetoothDevice bluetoothDevice,Context mContext){
        //播放的时候，不再开启
        if (mediaPlayer!=null&&mediaPlayer.isPlaying() ){
            return;
        }

        //判断是否存在震动
        if(vibrator!=null&&vibrator.hasVibrator()){
            return;
        }

        //没有震动硬件时vibrator在stopAlert后仍保留，播放器需要重新创建
        if (vibrator==null||mediaPlayer==null){
            vibrator=(Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }

        // Opened on every call as the fallback sound; if it is null, nothing is played but
        // vibration still starts.
        AssetFileDescriptor afd = mContext.getResources().openRawResourceFd(R.raw.error);
        // Restarting on completion makes the sound loop until stopAlert stops and releases the
        // player.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                mediaPlayer.start();
            }
        });
        // Waits 300 ms, vibrates 500 ms, and repeat index 0 replays the whole pattern until cancel
        // is called.
        long[] pattern = {300,500};
        vibrator.vibrate(pattern,0);
        //设置音量
        BleDevice device = DataSupport
                .where("deaddress = ?", bluetoothDevice.getAddress())
                .findFirst(BleDevice.class);
        Uri uri=null;
        // A stored ringtone URI takes precedence over the bundled raw sound.
        if(device!=null&&device.ringtoneUrl!=null){
            uri = Uri.parse(device.ringtoneUrl);
        }
        if(afd!=null) {
            try{
                //播放本地音乐
                if(uri!=null){
                    mediaPlayer.setDataSource(mContext, uri);
                }else{
                    //播放默认音乐
                    mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
                afd.close();
                //设置音量
                if(device!=null){
                    // volumeValue is scaled to MediaPlayer's 0–1 range: 80 becomes 0.8 on both
                    // channels.
                    mediaPlayer.setVolume((float)device.volumeValue/100,(float)device.volumeValue/100);
                }
                mediaPlayer.prepare();
                mediaPlayer.start();
                Log.d("AlertPopwindow","开始播放了");

            } catch(IOException e) {
                mediaPlayer.release();
                mediaPlayer = null;
            }

        }
    }

    private void stopAlert(){
        Log.d("AlertPopwindow","将要停止");
        // When vibrator is null, this returns before the player is touched.
        if(vibrator==null){
            Log.d("AlertPopwindow","vibrator == null");
            return;
        }
        if (!vibrator.hasVibrator()){
            Log.d("AlertPopwindow","vibrator.hasVibrator()");
        }
        // Only hardware that vibrates gets vibrator cleared; on devices without it the reference
        // is kept, which playAlertVoice relies on.
        if (vibrator!=null&&vibrator.hasVibrator()){
            vibrator.cancel();
            vibrator = null;
            Log.d("AlertPopwindow","停止震动了");
        }
        if (mediaPlayer==null){
            Log.d("AlertPopwindow","mediaPlayer == null");
        }
        if (mediaPlayer != null){
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            Log.d("AlertPopwindow","停止播放音乐了");
        }
    }

    /**
     * Needs the views from initPop, so it works only after the first showPop. The name comes from
     * the saved BleDevice row, showing "NULL" when there is no row or its name is null. The
     * Bluetooth name is used only when the address itself is null.
     */
    public void setDeviceName(BluetoothDevice bluetoothDevice){
        this.bluetoothDevice = bluetoothDevice;
        String name = bluetoothDevice.getName();
        String address = bluetoothDevice.getAddress();
        if(address==null){
            if(name==null){
                tvDeviceName.setText("NULL");
            }else{
                tvDeviceName.setText(name);
            }
            return;
        }

        BleDevice device = DataSupport
                .where("deaddress = ?", address)
                .findFirst(BleDevice.class);

        String deName = "NULL";
        if(device!=null){
            deName = device.deName;
        }
        if(deName==null){
            tvDeviceName.setText("NULL");
        }else{
            tvDeviceName.setText(deName);
        }

    }



}
