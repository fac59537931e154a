/*
 * Opens the library's dialogs on a set-up BaseActivity and checks what they show and how they
 * close. It covers BaseActivity's loading dialog and toast, a TitleDialog with an empty title,
 * PasswordDialog's confirm and cancel paths, and MediaProgressDialog's window attributes.
 */
package com.valdelix.baselibrary.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.valdelix.baselibrary.R;
import com.valdelix.baselibrary.base.BaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    private final BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();

    @Test
    public void baseActivityShowsItsLoadingDialogAndToasts() {
        activity.showLoading(false);
        // showLoading opens a TitleDialog, found as the latest dialog, whose title shows the
        // check_device string.
        TitleDialog loading = (TitleDialog) ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        TextView title = loading.findViewById(R.id.title_tv);
        assertEquals(activity.getString(R.string.check_device), title.getText().toString());
        assertEquals(View.VISIBLE, title.getVisibility());
        activity.hideLoading();
        assertFalse(loading.isShowing());

        activity.showToastById(R.string.check_device);
        assertEquals(activity.getString(R.string.check_device), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void titleDialogHidesAnEmptyTitle() {
        TitleDialog dialog = new TitleDialog(activity);
        dialog.setTitleText("");
        dialog.show();
        // An empty title removes the title view from the layout: GONE rather than INVISIBLE.
        assertEquals(View.GONE, dialog.findViewById(R.id.title_tv).getVisibility());
    }

    @Test
    public void passwordDialogConfirmsTheTypedText() {
        String[] confirmed = {null};
        PasswordDialog dialog = new PasswordDialog(activity).setOnConfirmListener(p -> confirmed[0] = p);
        dialog.show();
        View confirm = dialog.findViewById(R.id.confirm_btn);
        // Confirm stays disabled until the field holds text, and typing enables it.
        assertFalse(confirm.isEnabled());

        ((EditText) dialog.findViewById(R.id.content_et)).setText("secret1");
        assertTrue(confirm.isEnabled());
        // Confirming hands the typed text to the listener and dismisses the dialog.
        confirm.performClick();
        assertEquals("secret1", confirmed[0]);
        assertFalse(dialog.isShowing());

        PasswordDialog cancelled = new PasswordDialog(activity);
        cancelled.show();
        // Cancel dismisses the dialog as well, with no listener set.
        cancelled.findViewById(R.id.cancel_btn).performClick();
        assertFalse(cancelled.isShowing());
    }

    @Test
    public void mediaProgressDialogCoversTheScreenWithoutBlockingIt() {
        MediaProgressDialog dialog = new MediaProgressDialog(activity);
        dialog.show();
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        // The window spans the full width. FLAG_NOT_TOUCH_MODAL lets touches outside it reach the
        // windows behind, and FLAG_DIM_BEHIND is not set.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, params.width);
        assertTrue((params.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL) != 0);
        assertEquals(0, params.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }
}
