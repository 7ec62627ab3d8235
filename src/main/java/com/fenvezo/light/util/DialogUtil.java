/*
 * Builds and shows a loading dialog with a message, and dismisses such dialogs only when they are
 * showing.
 */
package com.fenvezo.light.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.fenvezo.light.R;

public class DialogUtil {

    public static final Dialog showLoadingDialog(Context context, String msg, boolean cancelable) {
        Dialog dialog = new Dialog(context, R.style.Dialog_Loading);
        final View view = LayoutInflater.from(context).inflate(R.layout.view_loading_progress, null);
        TextView tv = (TextView) view.findViewById(R.id.tv_message);
        msg = (msg == null) ? context.getString(R.string.loading) : msg;
        tv.setText(msg);
        dialog.setContentView(view);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // Width is four fifths of the first screen-size value, divided first: 1080 / 5 * 4 = 864.
        lp.width = UIUtil.getScreenSize(context)[0] / 5 * 4;
        window.setAttributes(lp);
        // cancelable only controls outside touches; back always cancels because setCancelable is
        // true.
        dialog.setCanceledOnTouchOutside(cancelable);
        dialog.setCancelable(true);
        // The cast needs an Activity context; for a finishing activity the dialog is returned
        // unshown, which hideDialog tolerates.
        if (!((Activity) context).isFinishing()) {
            dialog.show();
        }
        return dialog;
    }


    public static void hideDialog(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
