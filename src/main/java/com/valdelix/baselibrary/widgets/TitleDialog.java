/*
 * Shows the view_custom_dialog layout on a transparent window, with an optional title. The title
 * is kept as a string and only applied in onCreate, so setTitleText has to be called before the
 * dialog is first shown; later calls do not reach a view that already exists.
 */
package com.valdelix.baselibrary.widgets;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.valdelix.baselibrary.R;
import com.valdelix.baselibrary.utils.DataUtils;

public class TitleDialog extends Dialog {

    private TextView titleView;
    private String title;

    public TitleDialog(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_custom_dialog);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        titleView = findViewById(R.id.title_tv);

        // When DataUtils.isEmpty reports the title as empty, the title view is set to GONE, so it
        // takes up no space.
        if(DataUtils.isEmpty(title)){
            titleView.setVisibility(View.GONE);
        }else{
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(title);
        }
    }

    public void setTitleText(String message){
        title = message;
    }

    /**
     * The resource is read into a string at once, using the dialog's context.
     */
    public void setTitleText(@StringRes  int titleId){
        title = getContext().getString(titleId);
    }
}
