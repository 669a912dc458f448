/*
 * Wraps ProgressDialog as a full-screen indeterminate loading dialog that the back key and outside
 * touches cannot close. Its custom layout and text view are attached only inside show(), after the
 * base dialog is shown. show and dismiss keep a private flag that isShowing reports in place of
 * the base class state.
 */
package yc.bluetooth.blealarm.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import yc.bluetooth.blealarm.R;

//加载对话框，不可取消，点击外部也无法关闭。

public class LoadingDialog extends ProgressDialog {


    private TextView tvContent;
    private boolean isShowing = false;

    public LoadingDialog(Context context, int themeResId) {
        super(context, themeResId);
        init(getContext());
    }

    public LoadingDialog(Context context){
        this(context, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Re-applies the non-cancelable settings when the dialog is created, on top of the call
        // made in the constructor.
        init(getContext());
    }

    private void init(Context context) {
        Log.d("ABaseAcitivity","设置了 init(Context context)");
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    /**
     * tvContent exists only after show(), so calling this earlier throws NullPointerException.
     * Null is ignored and an empty string hides the text.
     */
    public void setContent(String str) {
        if(str == null){
            return;
        }
        if(str.equals("")){
            tvContent.setVisibility(View.GONE);
        }else{
            tvContent.setVisibility(View.VISIBLE);
            tvContent.setText(str);
        }
    }

    @Override
    public void show() {
        super.show();
        isShowing = true;
        // Setting the layout after super.show() replaces the default progress view, so tvContent
        // is looked up again on every show.
        setContentView(R.layout.view_loadingdialog);
        tvContent = (TextView) findViewById(R.id.tv_dialog_content);

        setIndeterminate(true);

        // MATCH_PARENT in both directions makes the dialog window cover the whole screen.
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        attributes.gravity = Gravity.CENTER;        //布局方位
        attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
        attributes.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(attributes);
    }



    @Override
    public void dismiss() {
        super.dismiss();
        isShowing = false;
    }

    @Override
    public boolean isShowing() {
        return isShowing;
    }
}
