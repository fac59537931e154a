/*
 * Shows the dialog_media_prog layout as a full-screen dialog with a see-through background that
 * does not dim what lies behind it. The window settings are applied in onStart, after onCreate has
 * set the content, so they are applied again each time the dialog starts.
 */
package com.valdelix.baselibrary.widgets;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import com.valdelix.baselibrary.R;

public class MediaProgressDialog extends Dialog {

    /**
     * Assigned in onStart; null until the dialog first starts.
     */
    private Window window;

    public MediaProgressDialog(@NonNull Context context) {
        super(context);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_media_prog);
    }

    @Override
    protected void onStart() {
        super.onStart();

        window = this.getWindow();

        window.setBackgroundDrawableResource(android.R.color.transparent);
        // Clearing FLAG_DIM_BEHIND removes the default darkening of the screen behind the dialog.
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        this.setCanceledOnTouchOutside(true);
        this.setCancelable(true);

        // With FLAG_NOT_TOUCH_MODAL, touches outside the window's bounds go to the windows behind
        // it instead of being taken by the dialog.
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.CENTER;
        //使用ViewGroup.LayoutParams，以便Dialog 宽度充满整个屏幕
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;

        // The edited attributes take effect only once they are written back here.
        window.setAttributes(params);
    }
}
