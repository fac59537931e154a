/*
 * Non-cancelable dialog that asks for a password. Its layout is inflated in onCreate, and the
 * confirm button is enabled only while the text field holds text. Confirming passes the text to
 * the listener and closes the dialog; the cancel button just dismisses it.
 */
package com.valdelix.baselibrary.widgets;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;

import com.valdelix.baselibrary.R;

public class PasswordDialog extends Dialog {

    private Context context;
    private View contentView;

    private EditText contentEdit;

    private Button cancelButton;
    private Button confirmButton;

    /**
     * Read when confirm is clicked, so it may be set before or after the dialog is shown.
     */
    private OnConfirmListener confirmListener;

    public PasswordDialog(@NonNull Context context) {
        super(context);
        this.context = context;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_password, null);
        setContentView(contentView);
        // Back key and outside touches no longer dismiss the dialog. Only the cancel button, or
        // confirm with a listener set, closes it.
        setCancelable(false);

        contentEdit = contentView.findViewById(R.id.content_et);
        cancelButton = contentView.findViewById(R.id.cancel_btn);
        confirmButton = contentView.findViewById(R.id.confirm_btn);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        contentEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty text disables confirm, so once the field has been edited an empty password
                // cannot be submitted by a click.
                if (s.length() > 0) {
                    confirmButton.setEnabled(true);
                } else {
                    confirmButton.setEnabled(false);
                }
            }
        });


        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String content = contentEdit.getText().toString();

                // Without a listener the click does nothing and the dialog stays open.
                if (confirmListener != null) {
                    confirmListener.onConfirm(content);
                    dismiss();
                }

            }
        });

    }

    /**
     * Returns this so it can be chained after the constructor.
     */
    public PasswordDialog setOnConfirmListener(OnConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
        return this;
    }

    public interface OnConfirmListener {

        void onConfirm(String password);

    }

}
