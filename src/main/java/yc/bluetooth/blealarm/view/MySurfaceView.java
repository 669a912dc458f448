/*
 * Hosts a camera preview on a SurfaceView. The surface callbacks open the chosen camera, asking
 * for the camera permission first on Android M and later. They set the display orientation, focus
 * mode, JPEG quality and a preview/picture size matched to the screen's aspect ratio, then start
 * the preview. Touches become a focus and metering area in the camera's coordinate space.
 * takePicture hands the JPEG to a background task that decodes and rotates it into the shared bm
 * field and reports it to a listener, and savePic later writes that same bitmap to storage.
 */
package yc.bluetooth.blealarm.view;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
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

/**
 * The constructor registers the view as its holder's callback, so the camera's lifetime follows
 * the surface; the view also receives the results of every autofocus pass it starts.
 */
public class MySurfaceView extends SurfaceView implements SurfaceHolder.Callback, Camera.AutoFocusCallback {

    private static final String TAG = "MySurfaceView";
    /**
     * The pre-M branch of surfaceCreated previews through this field rather than its parameter.
     */
    private SurfaceHolder holder;
    /**
     * Open camera, or null when none is open; openCamera and the pre-M branch of surfaceCreated
     * only open a new camera while this is null, and every path that drops it releases it first.
     */
    private Camera mCamera;
    private Context context;
    /**
     * Last decoded and rotated photo, written by the background task and read by savePic, which
     * returns null while this is still null.
     */
    private Bitmap bm = null;
    /**
     * Camera id passed to Camera.open and also compared with the CameraInfo facing constants, so
     * ids and facing values are treated as the same numbers (back 0, front 1); starting at 1 means
     * the front camera opens first when two or more cameras exist.
     */
    private int currentCameraType = 1;//当前打开的摄像头
    /**
     * Shared parameters object; each configure path and focusOnRect reload it with getParameters
     * before changing and applying it.
     */
    private Camera.Parameters parameters;
    private OnCameraFoucusListenner onCameraFoucusListenner;

    /**
     * Display size read once in the constructor; only the width/height ratio is used, to choose
     * between 4:3 and 16:9 sizes.
     */
    private int screenHeight;//屏幕高度
    private int screenWidth;//屏幕宽度
    private OnCompleteTakePicListenner onCompleteTakePicListenner;

    /**
     * Selects which supported-size list findMinResolution and findBestResolution read; any value
     * other than TYPE_PREVIEW means picture sizes.
     */
    public static final int TYPE_PREVIEW=0;
    public static final int TYPE_PICTURE=1;
    public MySurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Log.i(TAG, "new View ...");
        this.context = context;
        holder = getHolder();
        holder.addCallback(this);
        // The context must be an Activity: it is cast here for the display size and again in
        // surfaceCreated to request the permission.
        Activity a = (Activity) context;
        screenHeight = a.getWindowManager().getDefaultDisplay().getHeight(); // 屏幕高度
        screenWidth = a.getWindowManager().getDefaultDisplay().getWidth(); // 屏幕宽度
    }

    /**
     * On M and later without the permission, only the request is made and no camera opens here, so
     * a later openCamera call must open it. The pre-M branch configures the camera but leaves
     * startPreview to surfaceChanged, which the holder calls after creation.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.i(TAG, "surfaceCreated..." );
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (context.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ((Activity) context).requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
            } else {
                openCamera();
            }
        } else {
            if (mCamera == null) {
                //只有一个摄像头时使用0号摄像头
                if (Camera.getNumberOfCameras()<2){
                    // With a single camera only id 0, the back-facing value, is valid, so the
                    // front default of 1 is replaced.
                    currentCameraType =Camera.CameraInfo.CAMERA_FACING_BACK;
                }
                mCamera = Camera.open(currentCameraType);
                try {
                    // Rotates only the on-screen preview by 90 degrees for portrait; the JPEG data
                    // is not rotated by this, which is why the background task rotates the bitmap
                    // itself.
                    mCamera.setDisplayOrientation(90);
                    mCamera.setPreviewDisplay(MySurfaceView.this.holder);//设置显示层预览
                    parameters = mCamera.getParameters();
                    //实现自动对焦
                    mCamera.cancelAutoFocus();//先要取消掉进程中所有的聚焦功能
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                    parameters.setJpegQuality(100);


                    // The screen ratio is width/height, below 1 in portrait, e.g. 1080/1920 =
                    // 0.5625 is more than 0.2 away from 1.33, so the 16:9 branch is taken.
                    Camera.Size size ;
                    //界面宽高比是标准的
                    if (equalRate(screenWidth,screenHeight,1.33f)){
                        //设置的预览界面宽高比为4:3
                        size=  findFitPicResolution(parameters,(float)4/3);
                    }else {
                        //设置的预览界面宽高比为16:9
                        size=  findFitPicResolution(parameters,(float)16/9);
                    }
                    //设置预览界面尺寸
                    parameters.setPreviewSize(size.width, size.height);
                    //指定照片保存尺寸
                    parameters.setPictureSize(size.width, size.height);
                    // Any focus run is cancelled again right before the new parameters are
                    // applied, then one autofocus pass starts whose result goes to onAutoFocus.
                    mCamera.cancelAutoFocus();
                    mCamera.setParameters(parameters);
                    mCamera.autoFocus(this);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 打开相机
     */
    public void openCamera() {
        // Opens and configures a camera only when none is open, then starts the preview in every
        // case, so calling it again just restarts the preview of the camera already open.
        if (mCamera == null) {
            //只有一个摄像头时使用0号摄像头
            if (Camera.getNumberOfCameras()<2){
                currentCameraType =Camera.CameraInfo.CAMERA_FACING_BACK;
            }
            mCamera = Camera.open(currentCameraType);
            try {
                mCamera.setDisplayOrientation(90);
                mCamera.setPreviewDisplay(holder);//设置显示层预览
                parameters = mCamera.getParameters();
                //实现自动对焦
                mCamera.cancelAutoFocus();//先要取消掉进程中所有的聚焦功能
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                parameters.setJpegQuality(100);

                // Preview and picture get the same size, picked from the supported picture sizes
                // by the screen's ratio.
                Camera.Size size ;
                //界面宽高比是标准的
                if (equalRate(screenWidth,screenHeight,1.33f)){
                    //设置的预览界面宽高比为4:3
                    size=  findFitPicResolution(parameters,(float)4/3);
                }else {
                    //设置的预览界面宽高比为16:9
                    size=  findFitPicResolution(parameters,(float)16/9);
                }
                parameters.setPreviewSize(size.width, size.height);
                parameters.setPictureSize(size.width, size.height);
                mCamera.cancelAutoFocus();
                mCamera.setParameters(parameters);
                mCamera.autoFocus(this);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        mCamera.startPreview();
    }
    /**
     * Upper bound in pixels on both sides of any size findFitPicResolution chooses.
     */
    public static final int ALLOW_PIC_LEN=2000;//图片最大边
    /**
     * Keeps the widest supported picture size whose float width/height equals the ratio exactly
     * and whose sides both fit ALLOW_PIC_LEN; for 16/9, 1920x1080 gives 1.7777778 and matches,
     * while 2560x1440 is excluded by the 2000 bound. On equal widths the first listed wins. If
     * nothing matches, the first supported size is returned whatever its ratio, and an empty list
     * makes get(0) throw, which the callers catch.
     */
    private Camera.Size findFitPicResolution(Camera.Parameters param, float ratio) throws Exception {
        List<Camera.Size> allSupportSize = param.getSupportedPictureSizes();
        Camera.Size fitSize=null;
        for (Camera.Size size :allSupportSize){
            float workRate= (float) size.width/size.height;
            if (workRate==ratio){
                if (size.width<=ALLOW_PIC_LEN&&size.height<=ALLOW_PIC_LEN){
                    if (fitSize==null)
                        fitSize=size;
                    else if (size.width>fitSize.width)fitSize=size;
                }
            }
        }
        if (fitSize==null){//没有找到图片大小
            return allSupportSize.get(0);
        }
        return fitSize;
    }
    /**
     * True when width/height lies within 0.2 of specialRate, so with 1.33 any ratio from 1.13 to
     * 1.53 counts.
     */
    private boolean equalRate(int screenWidth, int screenHeight, float specialRate) {
        return Math.abs((float)screenWidth/screenHeight-specialRate)<=0.2;

    }
    /**
     * Returns the supported preview or picture size with the smallest width, the first listed on
     * ties, or null when the list is null.
     */
    private Camera.Size findMinResolution(Camera camera,int type) throws Exception {
        List<Camera.Size> supportedPreviewResolutions = null;
        Camera.Parameters param = camera.getParameters();
        if (type==TYPE_PREVIEW){
             supportedPreviewResolutions = param.getSupportedPreviewSizes();
        }else {
             supportedPreviewResolutions = param.getSupportedPictureSizes();
        }
        if (supportedPreviewResolutions == null) return null;
        Camera.Size min = supportedPreviewResolutions.get(0);
        for (Camera.Size r : supportedPreviewResolutions) {
            if (r.width < min.width) {
                min = r;
            }
        }
        return min;
    }

    public Camera.Size findBestResolution(Camera.Parameters param, double screenAspectRatio, int type) throws Exception {
        List<Camera.Size> rawSupportedSizes = null;
        if (type==TYPE_PREVIEW){
            rawSupportedSizes = param.getSupportedPreviewSizes();
        }else {
            rawSupportedSizes = param.getSupportedPictureSizes();
        }
        // Copying into a new ArrayList lets the sort run without reordering the list held by the
        // parameters.
        ArrayList<Camera.Size> supporteds = new ArrayList<Camera.Size>(rawSupportedSizes);
        // Sort by how close the integer aspect ratio is to 1
        Collections.sort(supporteds, new Comparator<Camera.Size>() {
            @Override public int compare(Camera.Size left, Camera.Size right) {
                int cWidthLeft = left.width;
                int cWidthRight = right.width;
                int cHeightLeft = left.height;
                int cHeightRight = right.height;

                // Integer division truncates, so 1920x1080, 1280x720 and 640x480 all give 1 and
                // compare as equally close; a size of ratio 2 or more sorts after them, and the
                // last element after sorting is returned.
                int cRatioLeft = cWidthLeft / cHeightLeft;
                int cRatioRight = cWidthRight / cHeightRight;

                return Math.abs(cRatioLeft - 1) <= Math.abs(cRatioRight - 1) ? -1 : 1;
            }
        });

        // Pick the last one
        return supporteds.get(supporteds.size() - 1);
    }
    /**
     * 获取当前的相机
     * @return
     */
    public int getCurrentCameraType() {
        return currentCameraType;
    }

    /**
     * Restarts the preview after every size or format change; does nothing while no camera is
     * open, e.g. before the permission is granted.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.i(TAG, "surfaceChanged..." );
        if (mCamera == null) return;
        mCamera.startPreview();
    }

    /**
     * Releasing and nulling the camera with the surface is what lets the next surfaceCreated or
     * openCamera open one again.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.i(TAG, "surfaceChanged..." );
        if (mCamera!=null){
            mCamera.release();
            mCamera=null;
        }
    }

    /**
     * Any event triggers a focus request. Returning false does not consume the gesture, so usually
     * only the down event of each gesture reaches this view.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        int x= (int) event.getX();
        int y= (int) event.getY();

        this.focusOnTouch(x,y);

        return false;
    }

    /**
     * 切换摄像头
     */
    public void switchCamera() {
        // With fewer than two cameras nothing changes. Otherwise the id flips between back and
        // front; if no camera is open, openCamera opens the new id, else the current camera is
        // stopped and released before the other id is opened and configured the same way.
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        if (Camera.getNumberOfCameras()<2) return;
        if (currentCameraType==Camera.CameraInfo.CAMERA_FACING_BACK){
            currentCameraType = Camera.CameraInfo.CAMERA_FACING_FRONT;
        }else if (currentCameraType==Camera.CameraInfo.CAMERA_FACING_FRONT){
            currentCameraType=Camera.CameraInfo.CAMERA_FACING_BACK;
        }
        if (mCamera==null){
            openCamera();
            return;
        }
        mCamera.stopPreview();
        mCamera.release();
        mCamera=null;
        mCamera= Camera.open(currentCameraType);
        try {
            mCamera.setDisplayOrientation(90);
            mCamera.setPreviewDisplay(holder);//设置显示层预览
            parameters = mCamera.getParameters();
            //实现自动对焦
            mCamera.cancelAutoFocus();//先要取消掉进程中所有的聚焦功能
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            parameters.setJpegQuality(100);

            Camera.Size size ;
            //界面宽高比是标准的
            if (equalRate(screenWidth,screenHeight,1.33f)){
                //设置的预览界面宽高比为4:3
                size=  findFitPicResolution(parameters,(float)4/3);
            }else {
                //设置的预览界面宽高比为16:9
                size=  findFitPicResolution(parameters,(float)16/9);
            }
            parameters.setPreviewSize(size.width, size.height);
            parameters.setPictureSize(size.width, size.height);
            mCamera.cancelAutoFocus();
            mCamera.setParameters(parameters);
            mCamera.autoFocus(this);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        mCamera.startPreview();
    }

    /**
     * 拍照
     */
    public void takePicture() {
        // No-op without an open camera; the shutter and raw callbacks only log, and the photo is
        // handled by the jpeg callback.
        if (mCamera == null) return;
        mCamera.takePicture(shutter, raw, jpeg);
    }

    /**
     * 关闭相机
     */
    public void clearCamera() {
        // Like surfaceDestroyed, but also stops the preview and clears any preview callback before
        // releasing; openCamera can open a camera again afterwards.
        if (mCamera!=null){
            mCamera.stopPreview();
            mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera = null;
        }
    }

    private Camera.ShutterCallback shutter=new Camera.ShutterCallback() {
        //快门被打开时
        @Override
        public void onShutter() {
            Log.i(TAG, "shutter");
        }
    };

    private Camera.PictureCallback raw =new Camera.PictureCallback() {

        //相机捕获原始图像时
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            Log.i(TAG, "raw");
        }
    };
    /**
     * The camera stops its preview after taking a picture, so the finally block restarts it
     * whether or not the task could be started.
     */
    private Camera.PictureCallback jpeg =new Camera.PictureCallback() {
        //相机捕获JPEG图像时
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            //在后台解码并旋转图片
            try {
                BytesToBitmapAsyncTask task = new BytesToBitmapAsyncTask();
                // Decoding runs off the main thread; the result is delivered in onPostExecute on
                // the main thread.
                task.execute(data);
            } catch (Exception e) {
                e.printStackTrace();
            }finally {
                //相机重用
                if (mCamera != null) {
                    mCamera.stopPreview();
                    mCamera.startPreview();
                }
            }
        }
    };
    /**
     * Expects a rect already in the camera's -1000..1000 space. It is used with the maximum weight
     * 1000 as the only focus area and only metering area, each only when the camera supports such
     * areas, then any running focus is cancelled and one autofocus pass starts; errors are only
     * logged.
     */
    protected void focusOnRect(Rect rect){
        if(mCamera != null){
            parameters =  mCamera.getParameters();
            if(parameters == null){
                return;
            }
            parameters.setFocusMode(Camera.Parameters.FLASH_MODE_AUTO);
            if(parameters.getMaxNumFocusAreas() > 0){
                List<Camera.Area> areas = new ArrayList<>();
                areas.add(new Camera.Area(rect, 1000));
                parameters.setFocusAreas(areas);
            }
            if(parameters.getMaxNumMeteringAreas() > 0){
                List<Camera.Area> areas = new ArrayList<>();
                areas.add(new Camera.Area(rect, 1000));
                parameters.setMeteringAreas(areas);
            }
            mCamera.cancelAutoFocus();
            try {
                mCamera.setParameters(parameters);
                mCamera.autoFocus(this);
            }catch (Exception e){
                e.printStackTrace();
            }

        }
    }
    /**
     * Positions 0 to 5 select auto, continuous-video, EDOF, fixed, infinity and macro focus. An
     * unsupported mode only shows a toast, and any other position leaves the mode as it was; the
     * parameters are written back either way. Needs an open camera, as mCamera is used without a
     * null check.
     */
    public void setFocusMode(Context context, int position) {
        Camera.Parameters parameters = mCamera.getParameters();
        List<String> modes = parameters.getSupportedFocusModes();
        switch (position) {
            case 0:
                if (modes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                } else {
                    Toast.makeText(context, "Auto Mode not supported",
                            Toast.LENGTH_SHORT).show();
                }
                break;
            case 1:
                if (modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                } else {
                    Toast.makeText(context, "Continuous Mode not supported",
                            Toast.LENGTH_SHORT).show();
                }
                break;
            case 2:
                if (modes.contains(Camera.Parameters.FOCUS_MODE_EDOF)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_EDOF);
                } else {
                    Toast.makeText(context, "EDOF Mode not supported",
                            Toast.LENGTH_SHORT).show();
                }
                break;
            case 3:
                if (modes.contains(Camera.Parameters.FOCUS_MODE_FIXED)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
                } else {
                    Toast.makeText(context, "Fixed Mode not supported",
                            Toast.LENGTH_SHORT).show();
                }
                break;
            case 4:
                if (modes.contains(Camera.Parameters.FOCUS_MODE_INFINITY)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
                } else {
                    Toast.makeText(context, "Infinity Mode not supported",
                            Toast.LENGTH_SHORT).show();
                }
                break;
            case 5:
                if (modes.contains(Camera.Parameters.FOCUS_MODE_MACRO)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
                } else {
                    Toast.makeText(context, "Macro Mode not supported",
                            Toast.LENGTH_SHORT).show();
                }
                break;
        }
        mCamera.setParameters(parameters);
    }

    /**
     * Inner class, so it writes bm and reads currentCameraType and the listener of the enclosing
     * view directly.
     */
    class BytesToBitmapAsyncTask extends AsyncTask<byte[], Void, Bitmap> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Runs on a background thread; bm is reassigned here without synchronization with savePic.
         */
        @Override
        protected Bitmap doInBackground(byte[]... data) {
            bm = BitmapFactory.decodeByteArray(data[0], 0, data[0].length);
            Matrix matrix = new Matrix();
            // Rotates about the centre, 270 degrees for the front camera and 90 for the back, to
            // match the 90-degree preview; any other id leaves the matrix as identity.
            if (currentCameraType ==Camera.CameraInfo.CAMERA_FACING_FRONT){
                matrix.setRotate(270f, bm.getWidth() / 2f, bm.getHeight() / 2f);
            }else if(currentCameraType ==Camera.CameraInfo.CAMERA_FACING_BACK){
                matrix.setRotate(90f, bm.getWidth() / 2f, bm.getHeight() / 2f);
            }
            // A 90 or 270 degree rotation swaps the sides, e.g. 1920x1080 becomes 1080x1920; the
            // filter flag smooths the resampling.
            bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
            return bm;
        }

        /**
         * Passes bm, the same bitmap doInBackground returned, so savePic can later write it.
         */
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            if (onCompleteTakePicListenner!=null)
                onCompleteTakePicListenner.backPath(bm);
        }
    }

    /**
     * 点击区域聚焦：将点击位置换算到相机使用的(-1000,-1000)~(1000,1000)坐标系，
     * 以点击点为中心向上下左右各扩100，超出范围的坐标取边界值，再根据该Rect进行聚焦。
     */
    private void focusOnTouch(int x, int y) {
        // The listener gets the raw view coordinates, before any mapping to camera space.
        if (onCameraFoucusListenner!=null)
            onCameraFoucusListenner.focus(x,y);
        // 100 view pixels on each side of the touch. The display is turned 90 degrees, so the
        // camera's x runs down the view and its y runs from the view's right edge to its left.
        // For a 1080x1920 view and y=960, top 860 maps to 860*2000/1920-1000 = -105 on the left.
        int left =x - 100, right = x + 100, top = y - 100, bottom = y + 100;
        Rect rect = new Rect(left, top, right, bottom);
        int l = rect.top * 2000 / this.getHeight() - 1000;
        int t = 1000 - rect.right * 2000 / this.getWidth();
        int r = rect.bottom * 2000 / this.getHeight() - 1000;
        int b = 1000 - rect.left * 2000 / this.getWidth();
        int left2 = l < -1000 ? -1000 : l;// 如果左坐标小于-1000 那么取-1000
        int top2 = t < -1000 ? -1000 : t;// 上
        int right2 = r > 1000 ? 1000 : r;// 右
        int bottom2 = b > 1000 ? 1000 : b;// 底部

        focusOnRect(new Rect(left2, top2, right2, bottom2));// 根据Rect进行聚焦。
    }

    /**
     * Only logs the outcome of each autofocus pass; nothing waits on it.
     */
    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        Log.d(TAG, "onAutoFocus : " + success);
    }
    /**
     * Called with the touch position in view pixels each time a touch starts a focus request.
     */
    public interface OnCameraFoucusListenner{
        void focus(int x,int y);//焦点位置坐标
    }
    public void setOnCameraFoucusListenner(OnCameraFoucusListenner onCameraFoucusListenner){
        this.onCameraFoucusListenner=onCameraFoucusListenner;
    }

    /**
     * 保存图片，并返回保存的路径
     *
     * @param context
     */
    public String savePic(Context context) {
        // Writes the last captured bitmap as a quality-100 JPEG to a new file in DCIM whose name
        // ends in the current milliseconds, asks the media scanner to index it, and returns the
        // path. Returns null when no picture exists, when storage is not mounted (after a toast)
        // or when writing fails. The finally block runs after return path, so the stream is
        // flushed and closed and the preview restarted before the caller gets the path.
        if (bm==null)return null;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            BufferedOutputStream buf = null;
            try {
                //往DCIM目录存放，文件不存在则创建
                Log.i(TAG, "Environment.getExternalStorageDirectory()=" + Environment.getExternalStorageDirectory());
                String path = Environment.getExternalStorageDirectory() + "/DCIM/samplecam" + System.currentTimeMillis() + ".jpg";
                File file = new File(path);
                if (!file.exists()) {
                    file.createNewFile();
                }
                buf = new BufferedOutputStream(new FileOutputStream(file));
                bm.compress(Bitmap.CompressFormat.JPEG, 100, buf);
                Uri localUri = Uri.fromFile(file);
                // The scan broadcast lets the media store pick up the new file.
                Intent localIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", localUri);
                context.sendBroadcast(localIntent);
                return  path;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (buf!=null){
                        buf.flush();
                        buf.close();
                    }
                    if (mCamera != null) {
                        mCamera.stopPreview();
                        mCamera.startPreview();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            Toast.makeText(context, "没有检测到内存卡", Toast.LENGTH_SHORT).show();
        }
        return null;
    }
    /**
     * Receives the decoded, rotated bitmap rather than a path, on the main thread from
     * onPostExecute.
     */
    public interface OnCompleteTakePicListenner{
        void backPath(Bitmap bitmap);
    }

    public void setOnCompleteTakePicListenner(OnCompleteTakePicListenner onCompleteTakePicListenner) {
        this.onCompleteTakePicListenner = onCompleteTakePicListenner;
    }
}
