/*
 * Shows a camera preview in a SurfaceView and lets the user tap to focus, pinch to zoom, switch
 * between back and front cameras, take a picture and save it as a JPEG. The surface callbacks
 * drive the inner camera helper: surfaceCreated opens camera id 0, surfaceChanged reapplies
 * preview and picture sizes, and surfaceDestroyed releases the camera and the surface. An
 * accelerometer helper, registered in the constructor, asks the camera to autofocus when the phone
 * moves, but only while its focus flag is set; taps, captures and each trigger clear that flag.
 * takePic passes the JPEG bytes to a background task that decodes and turns them into the shared
 * bm field and hands the result to a listener, and savePic writes that bitmap to storage.
 * currentCameraType is shared state: the camera helper writes it and the decode task reads it to
 * pick the rotation.
 */
package yc.bluetooth.blealarm.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import yc.bluetooth.blealarm.ui.CamereActivity;
import yc.bluetooth.blealarm.utils.Config;
import yc.bluetooth.blealarm.utils.PhotoUtils;

@SuppressWarnings("deprecation")
public class CustomSurfaceView extends SurfaceView implements SurfaceHolder.Callback, Camera.AutoFocusCallback {

    private Context context;
    private SurfaceHolder holder;
    private Bitmap bm = null;
    /**
     * Written by CameraManger when it opens or switches a camera, and read by
     * BytesToBitmapAsyncTask to choose the rotation for the captured frame.
     */
    private int currentCameraType = Camera.CameraInfo.CAMERA_FACING_BACK;
    private int screenWidth;
    private int screenHeight;
    /**
     * Either "4:3" or "16:9". It is computed once in the constructor and applied to the layout
     * height on every onLayout.
     */
    private String screenRate;
    private static final int MODE_INIT = 0;

    private static final int MODE_ZOOM = 1;
    /**
     * MODE_INIT means a single-finger gesture that becomes a tap-to-focus on release. MODE_ZOOM is
     * set once a second finger lands and stays set until the next ACTION_DOWN.
     */
    private int mode = MODE_INIT;
    /**
     * Finger spacing at the last applied zoom step, in pixels. It is only moved forward when a
     * step is applied, so small moves add up.
     */
    private float startDis;
    private Point point;
    public CameraManger mCamareManager;
    public SensorManger mSensorManager;
    private boolean isTouch;
    /**
     * Set by the orientation listener to 0, 90, 180 or 270. It is separate from the local of the
     * same name in getPreviewDegree.
     */
    private int degree;
    private OrientationEventListener orientationEventListener;

    public CustomSurfaceView(Context context) {
        this(context, null);
    }

    public CustomSurfaceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The context is cast to Activity for the display size and rotation, so this view must be
     * created with an Activity context or the cast throws. The sensor listener is registered here,
     * while the camera itself is opened later in surfaceCreated.
     */
    public CustomSurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        holder = getHolder();
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        holder.addCallback(this);
        holder.setKeepScreenOn(true);
        // Pixel size of the default display in its current rotation. These values feed the
        // aspect-ratio choice and the 4:3 height calculation.
        screenHeight = ((Activity) context).getWindowManager().getDefaultDisplay().getHeight();
        screenWidth = ((Activity) context).getWindowManager().getDefaultDisplay().getWidth();

        mSensorManager = new SensorManger(context);
        mCamareManager = new CameraManger(context, holder);
        // initSensorManager must run before registerListener, because registerListener uses the
        // SensorManager that initSensorManager fetches.
        mSensorManager.initSensorManager(this);
        mSensorManager.registerListener();
        mSensorManager.setAccelSensorListener(new SensorManger.OnAccelSensorListener() {
            @Override
            public void onAccelSensor() {
                // A detected shake starts a camera autofocus pass, with this view as the ignored
                // focus callback.
                mCamareManager.setCameraAutoFocus(CustomSurfaceView.this);  //自动聚焦
            }
        });
        screenRate = getSurfaceViewSize(screenWidth, screenHeight);

        // Maps the device angle to a capture angle. Readings below 10 or above 350 give 90,
        // readings between 171 and 189 give 270, readings between 261 and 279 give 180, and every
        // other reading gives 0. For example, 5 gives 90, 180 gives 270, 270 gives 180 and 90
        // gives 0.
        orientationEventListener = new OrientationEventListener(context) {
            @Override
            public void onOrientationChanged(int orientation) {
                // ORIENTATION_UNKNOWN (device lying flat) leaves the last degree unchanged.
                if (orientation == ORIENTATION_UNKNOWN) return;
                int expectedDegrees = 0;
                //根据摄像头实际方向来调整(实际测试如果不调整则照片会出现横着或者画面旋转效果，做此操作主要是控制拍照方向)
                if ((orientation <= 350 && orientation >= 10)) {
                    if (orientation <= 80 || orientation >= 100) {
                        if (orientation > 170 && orientation < 190) {
                            expectedDegrees = 270;
                        } else if (orientation > 260 && orientation < 280) {
                            expectedDegrees = 180;
                        }
                    }
                } else {
                    expectedDegrees = 90;
                }
                degree = expectedDegrees;
            }
        };
    }

    /**
     * Passes the current display rotation and screen size so the newly opened camera gets the same
     * orientation and size choices. It does nothing if the camera helper is missing.
     */
    public void switchCamera(CamereActivity.OnSwitchCameraListenner onSwitchCameraListenner) {
        if (mCamareManager == null) return;
        mCamareManager.turnCamera(CustomSurfaceView.this, getPreviewDegree(), screenWidth, screenHeight, onSwitchCameraListenner);
    }

    public void openCamera() {
        if (mCamareManager == null) return;
        mCamareManager.openCamera(CustomSurfaceView.this, getPreviewDegree(), screenWidth, screenHeight);
    }

    /**
     * Clearing the shake flag first stops accelerometer-driven autofocus from firing during the
     * capture. The JPEG bytes arrive on the callback and are decoded off the main thread.
     */
    public void takePic() {
        mSensorManager.lockFocus();
        mCamareManager.takePicture(context, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                Log.d("CameraManger", "拍照返回了");
                new BytesToBitmapAsyncTask().execute(data);
            }
        });
    }

    //SurfaceView的大小
    public String getSurfaceViewSize(int screenWidth, int screenHeight) {
        // Compares width/height with 1.33 within 0.2. So 1200x900 (1.33) gives "4:3", and a
        // portrait 1080x1920 (0.56) gives "16:9".
        if (equalRate(screenWidth, screenHeight, 1.33f)) {
            return "4:3";
        } else {
            return "16:9";
        }
    }

    /**
     * True when the ratio falls within 0.2 of the rate inclusive, so for 1.33 any ratio from 1.13
     * to 1.53 matches. A zero height gives an infinite or NaN float and returns false.
     */
    public boolean equalRate(int screenWidth, int screenHeight, float rate) {
        return Math.abs((float) screenWidth / screenHeight - rate) <= 0.2;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The surface height is re-set on every layout pass so it follows the ratio chosen at
        // construction.
        setSurfaceViewSize(screenRate);
    }

    //设置surfaceView的尺寸
    private void setSurfaceViewSize(String ratio) {
        // getLayoutParams must be non-null here, which holds once the view has a parent during
        // layout.
        ViewGroup.LayoutParams params = getLayoutParams();

        if (ratio.equals("16:9")) {
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        } else if (ratio.equals("4:3")) {
            // Height follows the screen width at 4:3. For example, a 1080 px width gives 1440.
            params.height = screenWidth * 4 / 3;
        }
        setLayoutParams(params);
    }


    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The mask strips the pointer index, so a second finger arrives as ACTION_POINTER_DOWN
        // instead of ACTION_DOWN.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                mode = MODE_INIT;
                break;
            case MotionEvent.ACTION_UP:
                // Only a gesture that never had a second finger becomes a tap-to-focus. After a
                // pinch, the mode stays ZOOM, so lifting the fingers does not refocus.
                if (mode == MODE_INIT) {
                    point = new Point((int) event.getX(), (int) event.getY());
                    mSensorManager.lockFocus(); //锁定传感器自动聚焦
                    // Autofocus runs only if the focus area was accepted. isTouch is false when
                    // there is no camera or the device supports no focus areas.
                    isTouch = mCamareManager.setCameraFocusAreas(point);
                    if (isTouch) {
                        mCamareManager.setCameraAutoFocus(CustomSurfaceView.this); //调用相机自动聚焦
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:// 又有手指按下屏幕
                if (event.getPointerCount() < 2) {
                    return super.onTouchEvent(event);
                }
                mode = MODE_ZOOM;
                startDis = spacing(event); // 事件间距
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == MODE_ZOOM) { // 缩放
                    if (event.getPointerCount() < 2) {
                        return true;
                    }
                    float endDis = spacing(event); // 结束距离
                    // Each full 10 px change in spacing is one zoom step, truncated toward zero.
                    // For example, going from 100 to 125 gives +2, and startDis becomes 125. Going
                    // from 100 to 95 gives 0, so nothing happens and startDis stays at 100.
                    int scale = (int) ((endDis - startDis) / 10f);  //每10px缩放一次
                    if (scale >= 1 || scale <= -1) {
                        mCamareManager.setCameraZoom(scale);
                        startDis = endDis;
                    }
                }
                break;
        }
        return true;
    }

    /**
     * Straight-line distance between pointer 0 and pointer 1. Callers make sure at least two
     * pointers are down before calling.
     */
    private float spacing(MotionEvent event) {
        if (event == null) {
            return 0;
        }
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);  //两点间距公式
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // Each new surface opens camera id 0, so after the surface is recreated the preview is
        // back on the back camera.
        mCamareManager.openCamera(CustomSurfaceView.this, getPreviewDegree(), screenWidth, screenHeight);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Reapplies the preview and picture sizes. The preview is started here only if it is not
        // already running.
        mCamareManager.setCameraParameters(screenWidth, screenHeight);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        destroyCamera();
    }

    /**
     * Releases the camera first and then the surface. surfaceDestroyed calls this, and it can also
     * be called directly.
     */
    public void destroyCamera() {
        if (mCamareManager != null) {
            mCamareManager.destroyCamera();
        }
        // Releases the holder's Surface object after the camera no longer draws to it.
        holder.getSurface().release();
    }

    /**
     * The focus result is ignored. This callback exists so the view can be passed wherever an
     * AutoFocusCallback is needed.
     */
    @Override
    public void onAutoFocus(boolean success, Camera camera) {

    }


    /**
     * Turns the display rotation into the angle for Camera.setDisplayOrientation. A portrait
     * display (ROTATION_0) gives 90, and a landscape display turned left (ROTATION_90) gives 0.
     */
    private int getPreviewDegree() {
        // 获得手机的方向
        @SuppressWarnings("deprecation")
        int rotation = ((Activity) context).getWindowManager().getDefaultDisplay().getRotation();
        int degree = 0;
        // 根据手机的方向计算相机预览画面应该选择的角度
        switch (rotation) {
            case Surface.ROTATION_0:
                degree = 90;
                break;
            case Surface.ROTATION_90:
                degree = 0;
                break;
            case Surface.ROTATION_180:
                degree = 270;
                break;
            case Surface.ROTATION_270:
                degree = 180;
                break;
        }
        return degree;
    }

    /**
     * Writes the last decoded picture as a full-quality JPEG under DCIM/yichip on external
     * storage, named with the current millisecond time, and returns a Uri for it. It returns null
     * when there is no picture, when storage is not mounted, or when an I/O error occurs.
     */
    public Uri savePic(Context context) {
        if (bm == null) return null;
        BufferedOutputStream bos = null;
        Uri imageFilePath = null;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            try {
                String filePath = Environment.getExternalStorageDirectory() + "/DCIM/yichip";
                File dir = new File(filePath);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                // For example, a capture at millisecond 1700000000000 is written to
                // .../DCIM/yichip/yichip1700000000000.jpg.
                filePath = filePath + "/yichip" + System.currentTimeMillis() + ".jpg";
                File file = new File(filePath);
                if (!file.exists()) {
                    file.createNewFile();
                }
                bos = new BufferedOutputStream(new FileOutputStream(file));
                // The compress result is not checked. A recycled bitmap leaves an empty file, and
                // the Uri is still returned.
                if (bm != null && !bm.isRecycled()) {
                    bm.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                }
                Uri uriForFile = Config.getUriForFile(context, file);
                // The same bitmap is also handed to PhotoUtils with the file Uri, after the JPEG
                // stream is written but before it is flushed and closed in the finally block.
                PhotoUtils.saveBitmapFile(context, bm, uriForFile);
                return uriForFile;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                imageFilePath = null;
            } catch (IOException e) {
                e.printStackTrace();
                imageFilePath = null;
            } finally {
                try {
                    if (bos != null) {
                        bos.flush();
                        bos.close();
                    }
                    // The finally block runs even after the return above, so each saved picture
                    // can be saved only once. If storage is not mounted, this block is skipped and
                    // bm is kept.
                    bm = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            Toast.makeText(context, "没有检测到内存卡", Toast.LENGTH_SHORT).show();
        }
        return imageFilePath;
    }

    private MySurfaceView.OnCompleteTakePicListenner onCompleteTakePicListenner;

    public void setOnCompleteTakePicListenner(MySurfaceView.OnCompleteTakePicListenner onCompleteTakePicListenner) {
        this.onCompleteTakePicListenner = onCompleteTakePicListenner;
    }

    public interface OnCompleteTakePicListenner {
        void backPath(Bitmap bitmap);
    }

    /**
     * Turns the raw JPEG bytes into an upright bitmap on a worker thread and delivers it on the
     * main thread.
     */
    class BytesToBitmapAsyncTask extends AsyncTask<byte[], Void, Bitmap> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(final byte[]... params) {
            // The decoded bitmap is stored in the shared bm field, and bm is replaced by the
            // transformed copy below, so savePic always sees the turned image.
            bm = BitmapFactory.decodeByteArray(params[0], 0, params[0].length);
            Matrix m = new Matrix();
            // Back camera frames are turned 90 degrees; front camera frames are turned 270 degrees
            // and then mirrored horizontally. A 4000x3000 frame becomes 3000x4000.
            // currentCameraType is set by turnCamera and openCamera.
            if (currentCameraType == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                m.setRotate(270, (float) bm.getWidth() / 2, (float) bm.getHeight() / 2);
                m.postScale(-1, 1);
            } else if (currentCameraType == Camera.CameraInfo.CAMERA_FACING_BACK) {
                m.setRotate(90, (float) bm.getWidth() / 2, (float) bm.getHeight() / 2);
            }
            // Filtering is on (last argument true), so rotated pixels are smoothed.
            bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
            return bm;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            cancel(true);
            // The listener gets the transformed bitmap, which is the same object now held in bm.
            if (onCompleteTakePicListenner != null) onCompleteTakePicListenner.backPath(bitmap);
        }
    }

    /**
     * 相机类
     */
    public class CameraManger {
        /**
         * Selector values for findMinResolution and findBestResolution: TYPE_PREVIEW reads preview
         * sizes, and any other value reads picture sizes.
         */
        public static final int TYPE_PREVIEW = 0;
        public static final int TYPE_PICTURE = 1;
        /**
         * Upper bound in pixels. For picture sizes it applies to both width and height, and for
         * preview sizes it applies to width only.
         */
        public static final int ALLOW_PIC_LEN = 2000;
        /**
         * Tracks whether the preview is running, so startPreview and setCameraParameters do not
         * start it twice.
         */
        private boolean isView = false;
        private Camera camera;
        private SurfaceHolder holder;
        private Context context;
        // 预览是后置还是前置 0是后置，1是前置，防止预览崩溃，默认正0
        private int cameraPosition = 0;
        private boolean isBackCamera = false;
        private CameraManger instance;
        private MediaPlayer mShootSound;

        /**
         * Keeps the view's holder, which every opened camera is attached to as its preview
         * display.
         */
        private CameraManger(Context context, SurfaceHolder holder) {
            this.context = context;
            this.holder = holder;
        }

        public CameraManger getInstance(Context context, SurfaceHolder holder) {
            if (instance == null) {
                instance = new CameraManger(context, holder);
            }
            return instance;
        }

        // 打开相机
        public void openCamera(Camera.AutoFocusCallback autoFocusCallback, int degrees, int screenWidth, int screenHeight) {
            try {
                // Always opens camera id 0 and resets cameraPosition and currentCameraType to match.
                cameraPosition = 0;
                currentCameraType = Camera.CameraInfo.CAMERA_FACING_BACK;
                // If opening or setup throws, any camera opened so far is released and isView is
                // cleared, so the helper goes back to having no camera.
                camera = Camera.open(cameraPosition);
                camera.setPreviewDisplay(holder);
                camera.setDisplayOrientation(degrees);
                camera.cancelAutoFocus();
                // isView is still false at this point on a first open, so setCameraParameters
                // starts the preview before autofocus is requested.
                setCameraParameters(screenWidth, screenHeight);
                camera.autoFocus(autoFocusCallback);
                isView = true;
            } catch (Exception e) {
                if (null == camera) {
                    return;
                }
                camera.release();
                camera = null;
                isView = false;
            }
        }

        /**
         * Applies the widest preview size up to 2000 px, auto focus mode, full-quality JPEG, and a
         * picture size that matches the screen ratio. It then starts the preview if it is not
         * running. Any failure is only logged and clears isView.
         */
        public void setCameraParameters(int screenWidth, int screenHeight) {
            try {
                if (null != camera) {
                    Camera.Parameters parameters = camera.getParameters();
                    Camera.Size previewSize = findFitPreResolution(parameters);
                    parameters.setPreviewSize(previewSize.width, previewSize.height);
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    parameters.setPictureFormat(ImageFormat.JPEG);// 设置图片格式
                    parameters.setJpegQuality(100);
                    Camera.Size picSize = null;
                    // Uses the same 1.33 ± 0.2 test as the layout, so a 4:3-shaped screen asks for
                    // 4:3 pictures and every other shape asks for 16:9.
                    if (equalRate(screenWidth, screenHeight, 1.33f)) {
                        picSize = findFitPicResolution(parameters, 4f / 3);
                    } else {
                        picSize = findFitPicResolution(parameters, 16f / 9);
                    }
                    parameters.setPictureSize(picSize.width, picSize.height);
                    camera.setParameters(parameters);
                    // Parameters are set on a running preview without restarting it. Only a
                    // stopped preview is started here.
                    if (isView) {
                        return;
                    }
                    camera.startPreview();
                    isView = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                isView = false;
            }
        }

        /**
         * Toggles between camera id 0 and id 1, using the facing constants as ids. Back to front
         * happens only when the device reports more than one camera, and front to back happens
         * unconditionally. If the back camera is not open, nothing changes and the listener is not
         * called.
         */
        public void turnCamera(final Camera.AutoFocusCallback autoFocusCallback, final int degrees, int screenWidth, final int screenHeight, CamereActivity.OnSwitchCameraListenner onSwitchCameraListenner) {
            if (camera != null && cameraPosition == Camera.CameraInfo.CAMERA_FACING_BACK) {
                if (Camera.getNumberOfCameras() > 1) {
                    camera.stopPreview();
                    camera.release();
                    camera = null;
                    // The preview is closed before the other camera is opened, because Camera.open
                    // fails while the old one is still held.
                    currentCameraType = Camera.CameraInfo.CAMERA_FACING_FRONT;
                    camera = Camera.open(currentCameraType);
                    try {
                        camera.setPreviewDisplay(holder);
                        camera.setDisplayOrientation(degrees);
                        camera.cancelAutoFocus();
                        setCameraParameters(screenWidth, screenHeight);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // isView was not reset when the old camera was released, so
                    // setCameraParameters skipped starting the preview. This explicit start is
                    // what shows the front camera.
                    camera.startPreview();
                    cameraPosition = Camera.CameraInfo.CAMERA_FACING_FRONT;
                    isBackCamera = false;
                    isView = true;
                    if (onSwitchCameraListenner != null) {
                        onSwitchCameraListenner.switchSuccess();
                    }
                }

            } else if (cameraPosition == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                camera.stopPreview();
                camera.release();
                camera = null;
                // Here isView is set to true before setCameraParameters, so the preview is started
                // by the explicit call below. Autofocus is requested only for the back camera.
                currentCameraType = Camera.CameraInfo.CAMERA_FACING_BACK;
                camera = Camera.open(currentCameraType);
                cameraPosition = Camera.CameraInfo.CAMERA_FACING_BACK;
                isBackCamera = true;
                isView = true;
                try {
                    camera.setPreviewDisplay(holder);
                    camera.setDisplayOrientation(degrees);
                    camera.cancelAutoFocus();
                    setCameraParameters(screenWidth, screenHeight);
                    camera.startPreview();
                    camera.autoFocus(autoFocusCallback);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (onSwitchCameraListenner != null) {
                    onSwitchCameraListenner.switchSuccess();
                }
            }

        }

        /**
         * Moves the zoom by scale steps and keeps it between 0 and getMaxZoom. For example, 28 + 5
         * with a maximum of 30 gives 30. The camera must be open, because there is no null check.
         */
        public void setCameraZoom(int scale) {
            Camera.Parameters params = camera.getParameters();
            int zoom = params.getZoom() + scale;
            if (zoom < 0) {
                zoom = 0;
            }
            if (zoom > params.getMaxZoom()) {
                zoom = params.getMaxZoom();
            }
            params.setZoom(zoom);
            camera.setParameters(params);
        }

        /**
         * Returns true only when a focus area was set on the camera. The caller then starts an
         * autofocus pass.
         */
        @SuppressWarnings("deprecation")
        public boolean setCameraFocusAreas(Point point) {
            if (camera == null) {
                return false;
            }
            Camera.Parameters params = null;
            try {
                params = camera.getParameters();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            // Devices that report no focus areas keep their default focus, and tap-to-focus is
            // skipped.
            if (params.getMaxNumFocusAreas() <= 0) {
                return false;
            }
            List<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
            // The tap is mapped from view pixels to the -1000..1000 range that Camera.Area accepts,
            // boxed 300 units each way, then clamped to that range. On a 1000x2000 view a tap at
            // (200, 500) maps to (-600, -500) and gives the rect (-900, -800, -300, -200).
            int x = point.x * 2000 / getWidth() - 1000;
            int y = point.y * 2000 / getHeight() - 1000;
            int left = x - 300;
            int top = y - 300;
            int right = x + 300;
            int bottom = y + 300;
            // Each side is clamped on its own, so a tap near an edge gives a box smaller than 600
            // units. For example, x = -900 gives left -1000 and right -600.
            left = left < -1000 ? -1000 : left;
            top = top < -1000 ? -1000 : top;
            right = right > 1000 ? 1000 : right;
            bottom = bottom > 1000 ? 1000 : bottom;
            // 100 is the area weight, and it is the only area in the list.
            focusAreas.add(new Camera.Area(new Rect(left, top, right, bottom), 100));
            params.setFocusAreas(focusAreas);
            try {
                camera.setParameters(params);
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        public void setCameraAutoFocus(Camera.AutoFocusCallback autoFocusCallback) {
            try {
                if (camera != null) {
                    camera.autoFocus(autoFocusCallback);  //手动对焦
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        /**
         * Any exception from takePicture is reported with a toast instead of being thrown. No
         * capture happens while the camera is closed.
         */
        public void takePicture(final Context context, Camera.PictureCallback jpeg) {
            try {
                if (camera != null) {
                    Log.d("CameraManger", "按下拍照");
                    // The raw-data callback is null, so only the JPEG callback gets image data.
                    camera.takePicture(new Camera.ShutterCallback() {//设置快门回调
                        @Override
                        public void onShutter() {
                        }
                    }, null, jpeg);
                }
            } catch (Exception e) {
                Toast.makeText(context, "拍照出现异常，请退出重新进入拍照", Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Releases the shutter sound player if one has been set.
         */
        public void closeShutterSound() {
            if (mShootSound != null)
                mShootSound.release();
        }

        /**
         * Does nothing when there is no camera or the preview is already running, and marks the
         * preview as running otherwise.
         */
        public void startPreview() {
            if (null == camera) {
                return;
            }
            if (isView) {
                return;
            }
            camera.startPreview();
            isView = true;
        }

        public void stopPreview() {
            if (null == camera) {
                return;
            }
            camera.stopPreview();
            isView = false;
        }

        /**
         * Stops the preview and releases the camera, so a later openCamera can open it again.
         * Calling it again has no effect.
         */
        public void destroyCamera() {
            if (null != camera) {
                camera.stopPreview();
                camera.release();
                camera = null;
                isView = false;
            }
        }

        /**
         * Returns the size with the smallest width, keeping the first one on ties, or null when
         * the list is null.
         */
        private Size findMinResolution(Camera camera, int type) throws Exception {
            Camera.Parameters params = camera.getParameters();
            List<Size> resolutionList = type == TYPE_PREVIEW ? params.getSupportedPreviewSizes() : params.getSupportedPictureSizes();
            if (resolutionList == null) return null;
            Size getResolution = resolutionList.get(0);
            for (Size size : resolutionList) {
                if (size.width < getResolution.width) {
                    getResolution = size;
                }
            }
            return getResolution;
        }

        /**
         * Sorts a copy of the supported sizes by how far the integer-truncated width/height
         * quotient is from 1, and returns the last entry after sorting. A 1920x1080 size has a
         * quotient of 1, and a 4000x1000 size has a quotient of 4.
         */
        public Size findBestResolution(Camera.Parameters params, double ratio, int type) throws Exception {
            List<Size> resolutionList = type == TYPE_PREVIEW ? params.getSupportedPreviewSizes() : params.getSupportedPictureSizes();
            List<Size> sortedList = new ArrayList<Size>(resolutionList);
            Collections.sort(sortedList, new Comparator<Size>() {
                @Override
                public int compare(Size o1, Size o2) {
                    int aspectRatio1 = (o1.width / o1.height);
                    int aspectRatio2 = (o2.width / o2.height);
                    if (Math.abs(aspectRatio1 - 1) > Math.abs(aspectRatio2 - 1)) {
                        return 1;
                    } else {
                        return -1;
                    }
                }
            });
            return sortedList.get(sortedList.size() - 1);
        }

        /**
         * 找出支持的比例中，最大的尺寸
         */
        private Size findFitPicResolution(Camera.Parameters parameters, float rate) throws Exception {
            // Keeps the widest size whose float width/height equals the rate exactly and whose
            // sides both fit in 2000. For example, with 4000x3000, 1600x1200 and 1280x960 at 4:3,
            // the result is 1600x1200. If nothing matches, the first supported size is returned.
            List<Camera.Size> picList = parameters.getSupportedPictureSizes();

            Size fitSize = null;//未调整尺寸之前,挑选出来的最适合的尺寸

            for (Camera.Size s : picList) {
                // 判断是否比例相同
                float r = (float) (s.width) / (float) (s.height);
                if (r == rate && s.width <= ALLOW_PIC_LEN && s.height <= ALLOW_PIC_LEN) {
                    if (null != fitSize) {
                        if (s.width > fitSize.width) {
                            fitSize = s;
                        }
                    } else {
                        fitSize = s;
                    }
                }
            }
            if (fitSize == null) {
                return picList.get(0);
            }
            return fitSize;
        }

        /**
         * 找出最适合的预览尺寸
         */
        private Size findFitPreResolution(Camera.Parameters parameters) throws Exception {
            // Keeps the widest preview size whose width is at most 2000, keeping the first one on
            // ties. For example, 1920x1080 is chosen over 1280x720, and 2560x1440 is skipped. If
            // nothing fits, the first supported size is returned.
            List<Camera.Size> sizeList = parameters.getSupportedPreviewSizes();
            Size fitSize = null;
            //找出最大的，但不能超过2000
            for (Camera.Size s : sizeList) {
                if (s.width <= ALLOW_PIC_LEN) {
                    if (null != fitSize) {
                        if (s.width > fitSize.width) {
                            fitSize = s;
                        }
                    } else {
                        fitSize = s;
                    }
                }
            }
            if (fitSize == null) {
                return sizeList.get(0);
            }
            return fitSize;
        }

    }

    /**
     * 传感器管理类,用来检测手机震动
     */
    public static class SensorManger implements SensorEventListener {
        private Context context;
        /**
         * Not assigned in this class.
         */
        public SensorManger intance;
        private SensorManager sensorManager;             // 系统传感器管理对象
        private Sensor mAccelSensor;                    // 加速度传感器
        /**
         * Only ever reset to false in onSensorChanged.
         */
        private boolean mInvalidate = false;
        private boolean mInitialized = false;                           // 是否初始化过的标志变量
        private float mLastX = 0.0f;                                    //上次传感器x轴上的加速度
        private float mLastY = 0.0f;
        private float mLastZ = 0.0f;
        /**
         * Gate for shake-triggered focus. It starts false, so no shake focus fires until
         * unLockFocus sets it. Each trigger and each lockFocus call clears it again.
         */
        private boolean autoFocus;
        private OnAccelSensorListener accelSensorListener;

        private SensorManger(Context context) {
            this.context = context;
        }

        //初始化传感器
        public void initSensorManager(CustomSurfaceView customSurfaceView) {
            // Must be called before registerListener and unRegisterListener, which both use this
            // SensorManager.
            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            mAccelSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }

        public void registerListener() {
            // SENSOR_DELAY_UI gives update rates suited to the user interface. Callbacks arrive
            // here until unRegisterListener is called.
            sensorManager.registerListener(this, mAccelSensor, SensorManager.SENSOR_DELAY_UI);
        }

        public void unRegisterListener() {
            sensorManager.unregisterListener(this);
        }

        // 锁定焦距
        public void lockFocus() {
            autoFocus = false;
        }

        // 解锁焦距
        public void unLockFocus() {
            autoFocus = true;
        }

        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            // 只处理加速度传感器
            if (sensorEvent.sensor.getType() != Sensor.TYPE_ACCELEROMETER) {
                return;
            }
            if (mInvalidate) {
                mInvalidate = false;
            }
            float x = sensorEvent.values[0];
            float y = sensorEvent.values[1];
            float z = sensorEvent.values[2];
            // The first reading becomes the baseline, so its deltas are zero and it never triggers
            // focus.
            if (!mInitialized) {
                mLastX = x;
                mLastY = y;
                mLastZ = z;
                mInitialized = true;
            }
            // A change of more than 0.5 m/s² on any axis since the last event counts as a shake.
            // Because the first matching axis clears autoFocus, one event fires the listener at
            // most once.
            float deltaX = Math.abs(mLastX - x);
            float deltaY = Math.abs(mLastY - y);
            float deltaZ = Math.abs(mLastZ - z);
            //手机晃动的时候
            if (deltaX > 0.5 && autoFocus) {
                autoFocus = false;
                if (accelSensorListener != null) {
                    accelSensorListener.onAccelSensor();  //自动聚焦
                }
            }
            if (deltaY > 0.5 && autoFocus) {
                autoFocus = false;
                if (accelSensorListener != null) {
                    accelSensorListener.onAccelSensor();  //自动聚焦
                }
            }
            if (deltaZ > 0.5 && autoFocus) {
                autoFocus = false;
                if (accelSensorListener != null) {
                    accelSensorListener.onAccelSensor();  //自动聚焦
                }
            }
            // The baseline moves forward on every event, so only sudden changes count, not a slow
            // drift.
            mLastX = x;
            mLastY = y;
            mLastZ = z;
        }


        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

        /**
         * CustomSurfaceView sets this to run camera autofocus when a shake is detected.
         */
        public void setAccelSensorListener(OnAccelSensorListener accelSensorListener) {
            this.accelSensorListener = accelSensorListener;
        }

        interface OnAccelSensorListener {
            void onAccelSensor();
        }
    }
}
