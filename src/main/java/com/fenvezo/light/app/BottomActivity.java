/*
 * Same lifecycle frame as BaseActivity without the shared title bar: onCreate registers with
 * ApplicationManager, drops the window title, shows the subclass layout and calls initTopBar,
 * initView, initData and initEvent in that order; onDestroy unregisters.
 */
package com.fenvezo.light.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;

/**
 * Screen without a window title; the layout of setLayoutView() draws its own top bar.
 */
public abstract class BottomActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ApplicationManager.getinstance().pushActivity(this);
        // Must run before setContentView, since Android rejects window features requested after
        // the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(setLayoutView());
        initTopBar();
        initView();
        initData();
        initEvent();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ApplicationManager.getinstance().removeActivity(this);
    }

    protected abstract void initTopBar();

    protected abstract void initView();

    protected abstract void initData();

    protected abstract void initEvent();

    protected abstract int setLayoutView();
}
