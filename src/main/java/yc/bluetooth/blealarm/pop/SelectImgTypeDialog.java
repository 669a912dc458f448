/*
 * Shows a full-screen dialog that lets the user take a photo with the camera or pick one from the
 * gallery, and hands the choice to PhotoUtils with a request code the calling Activity can tell
 * apart. show() must be called with the target Uri before a camera tap. The layout is inflated on
 * the first show and reused afterwards. Each option, and a tap on the dark area, dismisses the
 * dialog.
 */
package yc.bluetooth.blealarm.pop;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import yc.bluetooth.blealarm.R;
import yc.bluetooth.blealarm.utils.PhotoUtils;

public class SelectImgTypeDialog implements View.OnClickListener {
    private Context context;
    private AlertDialog dialog;
    private View viewBlack;
    private TextView tvCamera;
    private TextView tvGallery;
    private TextView tvCancel;
    private View inflatView;
    /**
     * Output location for the camera picture, replaced on every show call.
     */
    private Uri uri;
    public static final int TAKE_PICTER_REQUEST_CODE = 100;
    public static final int OPEN_GALERY_REQUEST_CODE = 200;
    public static final int CODE_RESULT_REQUEST = 300;

    public SelectImgTypeDialog(Context context) {
        if (dialog == null) {
            dialog = new AlertDialog.Builder(context).create();
        }
        this.context = context;

    }

    /**
     * 弹出窗口
     *
     * @param context
     */
    public void show(Context context, Uri uri) {
        this.uri = uri;
        // The content is put straight onto the dialog window after show, replacing the default
        // alert layout; listeners are attached only on the first inflate.
        dialog.show();
        if (inflatView == null) {
            inflatView = View.inflate(context, R.layout.dialog_select_img_type, null);
            dialog.setView(inflatView);

            tvCamera = (TextView) inflatView.findViewById(R.id.tv_select_camera);
            tvGallery = (TextView) inflatView.findViewById(R.id.tv_select_gallerty);
            tvCancel = (TextView) inflatView.findViewById(R.id.tv_select_cancel);
            viewBlack = inflatView.findViewById(R.id.view_selcet_black);

            tvCamera.setOnClickListener(this);
            tvGallery.setOnClickListener(this);
            tvCancel.setOnClickListener(this);
            viewBlack.setOnClickListener(this);
        }
        dialog.getWindow().setContentView(inflatView);
        // Colour 0 is fully transparent, so only the inflated layout, including its dark area, is
        // visible across the whole screen.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_select_camera://照相机
                // The context is cast to Activity, so the dialog must be built from an Activity;
                // the picture goes to the Uri from the last show call.
                PhotoUtils.takePicture((Activity)context, uri,TAKE_PICTER_REQUEST_CODE );
                if(dialog != null)
                {
                    dialog.dismiss();
                }
                break;

            case R.id.tv_select_gallerty://图库
                PhotoUtils.openPic((Activity) context, OPEN_GALERY_REQUEST_CODE);
                if(dialog != null)
                {
                    dialog.dismiss();
                }
                break;
            case R.id.view_selcet_black://点击黑色区域
            case R.id.tv_select_cancel: //取消
                if(dialog != null)
                {
                    dialog.dismiss();
                }
                break;
            default:
                break;
        }
    }

    public static void close()
    {

    }


}
