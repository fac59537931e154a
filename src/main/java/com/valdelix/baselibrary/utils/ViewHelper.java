/*
 * Static view helpers: null-tolerant text and visibility checks, dp-to-pixel conversion, enabling
 * with dimming, bulk visibility changes and version-dependent color lookup.
 */
package com.valdelix.baselibrary.utils;

import android.content.Context;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.ColorRes;

public class ViewHelper {
    public static String getTrimmedText(EditText editText) {
        return editText != null ? editText.getText().toString().trim() : "";
    }

    public static int dpToPx(Context context, float dp) {
        // The cast truncates rather than rounds: 10.5 dp at density 1.5 gives 15.75, which is
        // returned as 15.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static boolean isVisible(View view) {
        return view != null && view.getVisibility() == View.VISIBLE;
    }


    /**
     * Disabled views are dimmed to alpha 0.3 and enabled ones are restored to 1; a null view
     * throws NullPointerException.
     */
    public static void setViewEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (enabled) {
            view.setAlpha(1F);
        } else {
            view.setAlpha(0.3F);
        }
    }

    public static void setViewsEnabled(boolean enabled, View... views) {
        for (View view : views) {
            view.setEnabled(enabled);
            if (enabled) {
                view.setAlpha(1F);
            } else {
                view.setAlpha(0.3F);
            }
        }
    }

    /**
     * A null array is ignored, but a null element inside it throws NullPointerException.
     */
    public static void setVisible(View... views) {
        if (views == null)
            return;
        for (View v : views) {
            v.setVisibility(View.VISIBLE);
        }
    }

    public static void setInvisible(View... views) {
        if (views == null)
            return;
        for (View v : views) {
            v.setVisibility(View.INVISIBLE);
        }
    }

    public static void setGone(View... views) {
        if (views == null)
            return;
        for (View v : views) {
            v.setVisibility(View.GONE);
        }
    }


    /**
     * @description 版本适配
     */
    public static int getColor(@ColorRes int id) {
        final int sdk = Build.VERSION.SDK_INT;
        if (sdk >= Build.VERSION_CODES.M) {
            return AppInfoUtils.getContext().getResources().getColor(id, null);
        } else {
            return AppInfoUtils.getContext().getResources().getColor(id);
        }
    }


}
