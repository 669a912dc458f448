package yc.bluetooth.blealarm.ui;

import android.content.DialogInterface;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;

import yc.bluetooth.blealarm.view.LoadingDialog;

/**
 * Base of the app's screens: the loading dialog and the back key. AlertPopwindow shows its alarm
 * only over a screen of this type.
 */
public class ABaseAcitivity extends AppCompatActivity {

    /**
     * Set by screens that registered for the app's alerts (registerBroadcast).
     */
    public boolean isCanAlert = false;
    private LoadingDialog loadingDialog;
    private boolean backKeyEnnabale = true;

    public void showLoadingDialog(String content) {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
            loadingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    loadingDialogDismiss(dialogInterface);
                }
            });
        }
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
        loadingDialog.setContent(content);
    }

    public void closeLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    public boolean loadingdialogIsShowing() {
        return loadingDialog != null && loadingDialog.isShowing();
    }

    /**
     * Called whenever the loading dialog is dismissed.
     */
    public void loadingDialogDismiss(DialogInterface dialogInterface) {
    }

    /**
     * With false the back key does nothing on this screen.
     */
    public void setBackKeyEnnabale(boolean enable) {
        backKeyEnnabale = enable;
    }

    public void registerBroadcast() {
        isCanAlert = true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && !backKeyEnnabale) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        closeLoadingDialog();
        super.onDestroy();
    }
}
