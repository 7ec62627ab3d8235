/*
 * Shows a PopMenuLayout in a screen-wide dialog. The layout's entry animation plays when the
 * dialog is shown, and its exit animation starts on back press, on a close tap, or on touches the
 * menu items don't take. The dialog is dismissed only when the exit rotation of the close button
 * ends. setup must be called before show, since the show listener and the back-key handler both
 * use the layout it stores.
 */
package com.fenvezo.light.widget.popo;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.fenvezo.light.R;
import com.fenvezo.light.util.UIUtil;

public class BounceMenuPop extends Dialog {

    private final String TAG = "BounceMenuPop";


    private PopMenuLayout mPopMenuLayout;

    public BounceMenuPop(Context context) {

        super(context, R.style.Dialog_Loading);
        getWindow().setBackgroundDrawable(new ColorDrawable(0xf3f7f7f7));
        setCanceledOnTouchOutside(true);
        setOnShowListener(new OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                getPopMenuLayout().enterAnimation();
            }
        });
        // screenWidth has no initializer, so this value set in the constructor stays and later
        // sizes the window in setup.
        screenWidth = UIUtil.getScreenSize(getContext())[0];
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back only starts the exit animation; the close listener set in setup dismisses the
        // dialog once the close button's rotation ends.
        if (keyCode == KeyEvent.KEYCODE_BACK && this.isShowing()) {
            getPopMenuLayout().outAnimation();
        }

        return false;
    }

    private int screenWidth;

    public BounceMenuPop setup(PopMenuLayout popMenuLayout) {
        this.mPopMenuLayout = popMenuLayout;
        setContentView(mPopMenuLayout);
        getWindow().setWindowAnimations(R.style.dialogWindowAnim_Pop);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = screenWidth;
        getWindow().setAttributes(lp);

        // Touches on the layout that no item consumes start the exit; returning false leaves the
        // event to normal handling.
        mPopMenuLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                getPopMenuLayout().outAnimation();
                return false;
            }
        });

        // Dismissal waits for the exit rotation, so the items have faded out before the window
        // goes away.
        mPopMenuLayout.setOnCloseAnimationListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                dismiss();
            }
        });
        return this;
    }



    public PopMenuLayout getPopMenuLayout() {
        return mPopMenuLayout;
    }



}
