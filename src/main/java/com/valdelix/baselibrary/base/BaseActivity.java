/*
 * Base activity with small helpers for screens: full-screen window setup, launching an activity by
 * its class, short toasts, and one loading dialog. showLoading creates the dialog on first use and
 * reuses it after that, and hideLoading dismisses it.
 */
package com.valdelix.baselibrary.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;

import com.valdelix.baselibrary.R;
import com.valdelix.baselibrary.widgets.TitleDialog;

public class BaseActivity extends AppCompatActivity {

    /**
     * 加载Loading
     */
    private TitleDialog loadingDialog;

    /**
     * 隐藏状态栏
     */
    public void setFullScreen() {
        // requestWindowFeature must run before any content is added, so call this before
        // setContentView. The screen is also kept on while the window shows.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public void launchActivity(Class<? extends Activity> activity) {
        startActivity(new Intent(this, activity));
    }

    public Context asContext() {
        return this;
    }

    public void showToastById(@StringRes int id) {
        showToast(getString(id));
    }

    public void showToast(String msg) {
        Toast.makeText(asContext(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * 展示加载框
     *
     * @param outsideClick 是否外触弹框
     */
    public void showLoading(boolean outsideClick) {
        // The dialog is created once and then reused. Its title is always R.string.check_device,
        // and outsideClick controls both outside taps and the back key.
        if (loadingDialog == null) {
            loadingDialog = new TitleDialog(this.asContext());
        }
        loadingDialog.setTitleText(R.string.check_device);
        loadingDialog.setCanceledOnTouchOutside(outsideClick);
        loadingDialog.setCancelable(outsideClick);
        loadingDialog.show();
    }

    /**
     * 隐藏加载框
     */
    public void hideLoading() {
        // Does nothing if showLoading was never called.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }
}
