/*
 * Builds title-less dialogs in the dialog style, fills each window with the supplied view, and
 * sizes it from the display's shorter side. The window height wraps the content. Both factories
 * return null when the activity or the view is null. Only createCenteredDialog also returns null
 * for a finishing activity.
 */
package com.sn.cloudsync.common;

import android.app.Activity;
import android.app.Dialog;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.sn.cloudsync.activity.R;

public class DialogUtils {


    /**
     * Width is the shorter display side minus the side margin on both edges; e.g. a 1080x1920
     * display with a 24px margin gives 1080 - 48 = 1032px. The dialog is returned unshown, so the
     * caller must call show().
     */
    public static Dialog createCenteredDialog(Activity activity, View root) {
        Dialog dialog = null;
        if (null != activity
                && null != root
                && !activity.isFinishing()) {
            int padding = activity.getResources().getDimensionPixelOffset(R.dimen.dialog_margin_left_right);
            dialog = new Dialog(activity, R.style.dialog);
            // set dialog
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            Window window = dialog.getWindow();
            window.setContentView(root,
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.FILL_PARENT,
                            ViewGroup.LayoutParams.FILL_PARENT));
            // set layout params
            WindowManager windowManager = activity.getWindowManager();
            Display display = windowManager.getDefaultDisplay();
            int screenWidth;
            // Using the smaller side gives the same width in portrait and landscape.
            if (display.getWidth() < display.getHeight()) {
                screenWidth = display.getWidth();
            } else {
                screenWidth = display.getHeight();
            }
            final int width = screenWidth - padding * 2;
            window.setLayout(
                    width,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );

        }
        return dialog;
    }

    /**
     * Width is half the shorter display side plus the padding on both edges; e.g. 1080x1920 with
     * 16px padding gives 540 + 32 = 572px.
     */
    public static Dialog createWideDialog(Activity activity, View root) {
        Dialog dialog = null;
        if (null != activity
                && null != root) {
            int padding = activity.getResources().getDimensionPixelOffset(R.dimen.padding_Parent_left);
            dialog = new Dialog(activity, R.style.dialog);
            // set dialog
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // The dialog is shown before its content and size are set, so it is returned already
            // visible.
            dialog.show();
            Window window = dialog.getWindow();
            window.setContentView(root,
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.FILL_PARENT,
                            ViewGroup.LayoutParams.FILL_PARENT));
            // set layout params
            WindowManager windowManager = activity.getWindowManager();
            Display display = windowManager.getDefaultDisplay();
            int screenWidth;
            if (display.getWidth() < display.getHeight()) {
                screenWidth = display.getWidth() / 2;
            } else {
                screenWidth = display.getHeight() / 2;
            }
            final int width = screenWidth + padding * 2;
            window.setLayout(
                    width,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );

        }
        return dialog;
    }

}
