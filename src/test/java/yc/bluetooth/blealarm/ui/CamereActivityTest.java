/*
 * Tests the camera screen that a saved, connected key opens from its home page, with the key's
 * shutter frame taking the photo. JpegCamera replaces Camera.takePicture so that the app's jpeg
 * callback receives a real JPEG. Gallery stands in for the MediaStore provider and backs each
 * inserted picture with a temp file. Each test registers camera infos, saves and connects a
 * KeyTag, and reaches the camera screen through open(), which fires surfaceCreated on the
 * preview's fake holder. It then sends the shutter frame and waits for the picture panel to show.
 * One test checks the matrix the shown bitmap was rotated with after the surface is created again;
 * the other confirms the photo and checks both saved copies.
 */
package yc.bluetooth.blealarm.ui;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.hardware.Camera;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import yc.bluetooth.blealarm.KeyTag;
import yc.bluetooth.blealarm.R;
import yc.bluetooth.blealarm.mviewpager.CustomViewPager;
import yc.bluetooth.blealarm.view.CustomSurfaceView;

/** The remote shutter: the key's order 01 takes a photo, which is shown and saved. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CamereActivityTest.JpegCamera.class)
public class CamereActivityTest {

    /** A camera whose pictures are real JPEG images. */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        /**
         * Skips the shutter and raw callbacks and calls only jpeg, synchronously, inside the app's
         * takePicture call. The bytes are a 64x48 bitmap filled with one opaque colour and
         * compressed at quality 90, so decoding yields a real 64x48 image.
         */
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            picture.eraseColor(0xFF3366CC);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
            // The Camera argument is null, so the app's callback gets only the bytes.
            jpeg.onPictureTaken(out.toByteArray(), null);
        }
    }

    /** The phone's gallery: pictures inserted by path, written through their content Uri. */
    public static class Gallery extends ContentProvider {
        /**
         * Static, so the list outlives one provider instance and is shared by every test in the
         * JVM. An entry's position plus one is the row id that insert hands back.
         */
        static final List<File> pictures = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Only the last path part of the DATA value is kept: a DATA of ".../DCIM/yichip/a.jpg"
            // becomes tmpdir/gallery-a.jpg. Nothing is written here; the bytes arrive later
            // through openFile.
            File picture = new File(System.getProperty("java.io.tmpdir"),
                    "gallery-" + new File(values.getAsString(MediaStore.Images.Media.DATA)).getName());
            picture.deleteOnExit();
            pictures.add(picture);
            // The id is the list size after adding, so the first insert returns uri/1 and the
            // second returns uri/2.
            return ContentUris.withAppendedId(uri, pictures.size());
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Reverses insert: id 1 maps to index 0. An id that insert never returned throws
            // IndexOutOfBoundsException.
            File picture = pictures.get((int) ContentUris.parseId(uri) - 1);
            // parseMode("w") gives write-only, create and truncate, so the first write also
            // creates the temp file.
            return ParcelFileDescriptor.open(picture, ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The provider keeps no rows to query, so any query returns null.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * The photo is taken after a switch of camera and a fresh surfaceCreated. It must be shown
     * rotated as for the back camera.
     */
    @Test
    public void aPhotoAfterTheScreenComesBackIsTurnedForTheBackCamera() {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // A default CameraInfo has facing 0, which is CAMERA_FACING_BACK, so camera 0 is the back
        // camera and camera 1 is the front one.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamera.addCameraInfo(1, front);
        KeyTag tag = new KeyTag("AA:BB:CC:DD:EE:01", "TrackerPA").saved();
        MainActivity main = KeyTag.startApp();
        tag.connect();
        CamereActivity camera = open(main);
        camera.findViewById(R.id.iv_switch_camera).performClick();
        KeyTag.idle(600);
        SurfaceHolder holder = ((CustomSurfaceView) camera.findViewById(R.id.sv_take_picture)).getHolder();
        // The cast to FakeSurfaceHolder is needed to reach the registered callbacks, because
        // SurfaceHolder does not expose them.
        for (SurfaceHolder.Callback callback : ((ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks()) {
            callback.surfaceCreated(holder); // made again as the app comes back to the front
        }

        tag.send("5A6B010000C6");
        KeyTag.await(() -> camera.findViewById(R.id.rl_show_pic).getVisibility() == View.VISIBLE);
        Bitmap shown = ((BitmapDrawable) ((ImageView) camera.findViewById(R.id.iv_show_pic)).getDrawable()).getBitmap();
        Matrix backCamera = new Matrix();
        // 90 degrees about (32, 24), the centre of the 64x48 picture made by JpegCamera.
        backCamera.setRotate(90, 32, 24);
        // Matrices are compared by their shadow descriptions, which record the operations applied.
        // The matrix the shown bitmap was created from must read exactly like setRotate(90, 32,
        // 24).
        assertEquals(shadowOf(backCamera).getDescription(), shadowOf(shadowOf(shown).getCreatedFromMatrix()).getDescription());
    }

    /**
     * Taps the take-photo button on the first pager page and takes the CamereActivity it started.
     * It then fires surfaceCreated by hand, because the fake holder does not call its callbacks
     * itself.
     */
    private static CamereActivity open(MainActivity main) {
        KeyTag.idle(1000);
        CustomViewPager pager = main.findViewById(R.id.cvp_device_pager);
        ((DeviceItemFragment) pager.getFragmentByPositon(0)).getView()
                .findViewById(R.id.iv_main_content_take_photo).performClick();
        CamereActivity camera = KeyTag.next(main, CamereActivity.class);
        CustomSurfaceView preview = camera.findViewById(R.id.sv_take_picture);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf(preview)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        return camera;
    }

    /**
     * Gallery is registered under MediaStore.AUTHORITY so the app's MediaStore inserts reach it,
     * and external storage is marked mounted so the app can write to DCIM.
     */
    @Test
    public void keysShutterOrderTakesShowsAndSavesAPhoto() {
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        KeyTag tag = new KeyTag("AA:BB:CC:DD:EE:01", "TrackerPA").saved();
        MainActivity main = KeyTag.startApp();
        tag.connect();
        CamereActivity camera = open(main);

        tag.send("5A6B010000C6");
        KeyTag.await(() -> camera.findViewById(R.id.rl_show_pic).getVisibility() == View.VISIBLE);
        // Confirming the shown picture starts the save. The success toast is awaited because the
        // save ends on its own thread.
        camera.findViewById(R.id.rl_show_pic_sure).performClick();
        String saved = camera.getString(R.string.save_success);
        KeyTag.await(() -> saved.equals(ShadowToast.getTextOfLatestToast()));
        // Exactly one .jpg with content must sit in DCIM/yichip under Robolectric's external
        // storage directory.
        File[] photos = new File(Environment.getExternalStorageDirectory(), "DCIM/yichip").listFiles();
        assertEquals(1, photos.length);
        assertTrue(photos[0].getName().endsWith(".jpg") && photos[0].length() > 0);
        // The gallery copy is non-empty only if the app wrote through the Uri returned by insert,
        // via openFile.
        assertTrue(Gallery.pictures.get(0).length() > 0);
        // Polls every live thread's stack for a frame in any nested or anonymous class of
        // CamereActivity, so work still writing files cannot outlast the test.
        KeyTag.await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> Arrays.stream(thread.getStackTrace())
                .anyMatch(frame -> frame.getClassName().startsWith(CamereActivity.class.getName() + "$")))); // the saving thread ends
    }
}
