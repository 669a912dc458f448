/*
 * Runs a camera screen whose capture can be started by the on-screen button or by a broadcast from
 * a Bluetooth device carrying order "01". Capture runs on a worker thread inside
 * CustomSurfaceView, and the bitmap comes back through OnCompleteTakePicListenner to be shown for
 * review. Confirming saves it on another thread and posts the resulting Uri to the main-thread
 * handler, which either opens an image viewer or returns to live preview. The flags canCamera,
 * isSwitchCameaIng and isFroungroud gate capture, camera switching and remote triggers.
 * showTakePic is the single reset back to preview: it re-enables capture and recycles the reviewed
 * bitmap.
 */
package yc.bluetooth.blealarm.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import yc.bluetooth.blealarm.R;
import yc.bluetooth.blealarm.pop.AlertPopwindow;
import yc.bluetooth.blealarm.utils.ProtocalUtil;
import yc.bluetooth.blealarm.utils.StatueBarUtils;
import yc.bluetooth.blealarm.view.CustomSurfaceView;
import yc.bluetooth.blealarm.view.MySurfaceView;

public class CamereActivity extends ABaseAcitivity {

    // 自定义surfaceview
    private CustomSurfaceView surfaceView;
    // 拍照按钮
    private View viewTakePic;
    // 对焦布
    private View cameraFocus;
    // 回退
    private ImageView ivBack;
    // 切换摄像头
    private ImageView ivSwitchCamera;
    // 显示拍摄的照片
    private ImageView ivShowPic;
    // 显示拍摄照片的view
    private RelativeLayout rlShowPicAll;
    // 显示拍摄的照片 的返回
    private ImageView ivShowPicBack;
    // 显示拍摄照片的确定
    private RelativeLayout rlShowPicSure;

    private AlertPopwindow alertPopwindow;

    // 正在切换摄像头
    private boolean isSwitchCameaIng = false;
    // 可以拍照
    private boolean canCamera = true;

    // 返回上一个activity
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // 是否在前台运行
    private boolean isFroungroud = false;
    // 是否首次打开
    private boolean isNew = false;
    // 拍摄的照片
    private Bitmap mBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content, so this order is
        // required.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_camere);
        registerBroadcast();

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        surfaceView = (CustomSurfaceView) findViewById(R.id.sv_take_picture);
        cameraFocus = findViewById(R.id.view_camera_fucus);
        ivBack = (ImageView) findViewById(R.id.iv_back);
        viewTakePic = findViewById(R.id.rl_take_pic_btn);
        ivSwitchCamera = (ImageView) findViewById(R.id.iv_switch_camera);
        ivShowPic = (ImageView) findViewById(R.id.iv_show_pic);
        rlShowPicAll = (RelativeLayout) findViewById(R.id.rl_show_pic);
        ivShowPicBack = (ImageView) findViewById(R.id.iv_show_pic_back);
        rlShowPicSure = (RelativeLayout) findViewById(R.id.rl_show_pic_sure);

        // Runtime permissions exist only from API 23; storage access is requested with code 2 when
        // write access is not yet granted.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            int hasWriteContactsPermission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (hasWriteContactsPermission != PackageManager.PERMISSION_GRANTED) {
                String[] mPermissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
                requestPermissions(mPermissions, 2);
            }
        }

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        viewTakePic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePic();
            }
        });
        ivSwitchCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap during a running switch or an active capture is dropped rather than
                // queued.
                if (isSwitchCameaIng) {
                    return;
                }
                if (!canCamera) {
                    return;
                }
                isSwitchCameaIng = true;
                surfaceView.switchCamera(new OnSwitchCameraListenner() {
                    @Override
                    public void switchSuccess() {
                        // Keeping the flag set for 500 ms after success stops a rapid second tap
                        // from starting another switch at once.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                isSwitchCameaIng = false;
                            }
                        }, 500);
                    }
                });
            }
        });

        surfaceView.setOnCompleteTakePicListenner(new MySurfaceView.OnCompleteTakePicListenner() {
            @Override
            public void backPath(final Bitmap bitmap) {
                // Stored so that showTakePic can recycle it when the user leaves the review panel.
                mBitmap = bitmap;
                showPic(bitmap);
            }
        });
        ivShowPicBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTakePic();
            }
        });
        rlShowPicSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 保存照片
                showLoadingDialog(getString(R.string.saving));
                // Saving runs off the main thread; the Uri goes back to the handler as
                // HANDLER_ENTER_TO_GALLERY, where a null Uri means the save failed.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Looper.prepare();
                        Uri uri = surfaceView.savePic(CamereActivity.this);
                        Message message = handler.obtainMessage();
                        message.obj = uri;
                        message.what = HANDLER_ENTER_TO_GALLERY;
                        handler.sendMessageDelayed(message, 0);
                        // The loop handles what savePic queued on this thread, then ends.
                        Looper.myLooper().quitSafely();
                        Looper.loop();
                    }
                }).start();

            }
        });

        // Registered at most once per instance and unregistered in onDestroy.
        if (null == takeCamereBrocastReciver) {
            takeCamereBrocastReciver = new ReciveTakeCamereBrocastReciver();
            //实例化过滤器并设置要过滤的广播
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("ACTION_RECIVE_MESSAGE_FROM_BLUETOOTH_DEVICE");
            registerReceiver(takeCamereBrocastReciver, intentFilter);
        }
        StatueBarUtils.set6SystemStatueBarModel(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }


    @Override
    protected void onResume() {
        super.onResume();
        isFroungroud = true;
        // The sensor listener is registered here and unregistered in onPause, onStop and
        // onDestroy, so it only runs while the screen is visible.
        surfaceView.mSensorManager.registerListener();
        // Each resume returns to live preview, which discards any photo still under review.
        showTakePic();
    }

    /**
     * Swaps the capture button for the review panel and closes the loading dialog opened by
     * takePic.
     */
    private void showPic(Bitmap bitmap) {
        viewTakePic.setVisibility(View.GONE);
        rlShowPicAll.setVisibility(View.VISIBLE);
        ivShowPic.setImageBitmap(bitmap);
        closeLoadingDialog();
    }

    /**
     * 加载照片
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
    public Bitmap decodeFile(String fpath) {
        Bitmap bit = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPurgeable = true; // 供内存剩余不够图片Bitmap占用时，直接内存不足---（供效率考虑）
        try {
            options.getClass().getField("inNativeAlloc").setBoolean(options, true);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }

        if (fpath != null) {
            bit = BitmapFactory.decodeFile(fpath, options);
        }
        return bit;
    }

    /**
     * Resets the screen to shooting mode: unlocks focus, shows the capture controls, restarts the
     * preview by stopping it first, allows capture again and frees the last photo.
     */
    private void showTakePic() {

        closeLoadingDialog();
        surfaceView.mSensorManager.unLockFocus();
        rlShowPicAll.setVisibility(View.GONE);
        viewTakePic.setVisibility(View.VISIBLE);
        ivSwitchCamera.setVisibility(View.VISIBLE);
        surfaceView.mCamareManager.stopPreview();
        surfaceView.mCamareManager.startPreview();
        canCamera = true;
        // Set to null after recycling, so a repeated call, such as one from onResume after the
        // review back button, skips the recycle.
        if (null != mBitmap && !mBitmap.isRecycled()) {
            mBitmap.recycle();
            mBitmap = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        isFroungroud = false;
        surfaceView.mSensorManager.unRegisterListener();
        closeLoadingDialog();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("CamereActivity", "onPuse");
        isFroungroud = false;
        surfaceView.mSensorManager.unRegisterListener();
        closeLoadingDialog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != takeCamereBrocastReciver)
            unregisterReceiver(takeCamereBrocastReciver);
        if (alertPopwindow != null) {
            alertPopwindow.closePop();
        }
        surfaceView.mSensorManager.unRegisterListener();
        surfaceView.destroyCamera();
        // Once this is null, the handler drops any save result that arrives afterwards.
        surfaceView = null;
    }

    private static final int HANDLER_ENTER_TO_GALLERY = 100;// 进入系统图片选择

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case HANDLER_ENTER_TO_GALLERY:
                    // The screen was closed while the photo was being saved.
                    if (surfaceView == null) {
                        break;
                    }
                    closeLoadingDialog();
                    Uri path = (Uri) msg.obj;
                    // On failure, the screen goes back to shooting mode and a toast reports the
                    // error.
                    if (path == null) {
                        // 保存异常
                        showTakePic();
                        Toast.makeText(CamereActivity.this, R.string.save_failure, Toast.LENGTH_SHORT).show();
                        // 开始预览
                        surfaceView.mCamareManager.startPreview();
                    } else {
                        // 预览
                        surfaceView.mCamareManager.stopPreview();
                        Toast.makeText(CamereActivity.this, R.string.save_success, Toast.LENGTH_SHORT).show();
                        // On success, the saved image opens in an external viewer; the URI grants
                        // let that app read it, and NEW_TASK starts it in its own task.
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setDataAndType(path, "image/*");
                        startActivity(intent);
                    }
                    break;
            }
        }
    };

    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            cameraFocus.setVisibility(View.INVISIBLE);
            cameraFocus.clearAnimation();
        }
    };
    // 动画效果
    private ScaleAnimation mScaleAnimation;

    /**
     * Does nothing while a capture is already running. Otherwise it locks further captures, shows
     * a loading dialog, hides the controls and runs the capture on "photoThread" with its own
     * Looper; the result arrives through backPath.
     */
    public void takePic() {
        if (!canCamera)
            return;
        canCamera = false;
        showLoadingDialog(getString(R.string.handling));
        viewTakePic.setVisibility(View.GONE);
        ivSwitchCamera.setVisibility(View.GONE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                surfaceView.takePic();
                // The loop handles what takePic queued on this thread, then ends.
                Looper.myLooper().quitSafely();
                Looper.loop();
            }
        }, "photoThread").start();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Request code 1 opens the camera once permission is granted; otherwise a toast
            // explains why the permission is needed.
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    surfaceView.openCamera();
                } else {
                    //用户不同意，向用户展示该权限作用
                    Toast.makeText(CamereActivity.this,R.string.open_camera_permission,Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Called by the surface view once a camera switch completes; the activity uses it to release
     * isSwitchCameaIng.
     */
    public interface OnSwitchCameraListenner {
        void switchSuccess();
    }


    //蓝牙广播接收器
    private ReciveTakeCamereBrocastReciver takeCamereBrocastReciver;

    /**
     * Reads the "message" extra, parses it with ProtocalUtil and drops it if the check fails.
     * Order "01" triggers takePic only when no switch is running and the screen is in the
     * foreground; takePic itself ignores the order during an ongoing capture.
     */
    public class ReciveTakeCamereBrocastReciver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("ACTION_RECIVE_MESSAGE_FROM_BLUETOOTH_DEVICE")) {
                BluetoothDevice device = intent.getParcelableExtra("device");
                String message = intent.getStringExtra("message");
                if (null == message)
                    return;
                ProtocalUtil.CheckResult checkResult = ProtocalUtil.getMessageByStr(message);
                if (!checkResult.isResult) {
                    return;
                }
                // 拍照
                if (checkResult.order.equals("01") && !isSwitchCameaIng && isFroungroud) {
                    takePic();
                }
            }
        }
    }

    /**
     * Saves the photo in the same way as the confirm button: the save runs in doInBackground, and
     * onPostExecute, which runs on the main thread, posts the Uri to the handler as
     * HANDLER_ENTER_TO_GALLERY.
     */
    class SavePicAsyncTask extends AsyncTask<Void, Void, Uri> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoadingDialog(getString(R.string.saving));
        }

        @Override
        protected Uri doInBackground(Void... voids) {
            Looper.prepare();
            Uri uri = surfaceView.savePic(CamereActivity.this);
            // The loop handles what savePic queued on this thread, then ends.
            Looper.myLooper().quitSafely();
            Looper.loop();
            return uri;
        }

        @Override
        protected void onPostExecute(Uri uri) {
            super.onPostExecute(uri);
            Log.d("CamereActivity", "s:" + uri);
            Message message = handler.obtainMessage();
            message.obj = uri;
            message.what = HANDLER_ENTER_TO_GALLERY;
            // 通知相册
            handler.sendMessageDelayed(message, 0);
        }
    }

}
