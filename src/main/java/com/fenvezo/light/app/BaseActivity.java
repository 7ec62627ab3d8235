/*
 * Gives subclasses a shared screen frame. onCreate registers the activity with ApplicationManager,
 * sets activity_base, inflates the subclass layout into its base_content container and then wires
 * the title bar from the subclass hooks. After that it calls initView, initData and initEvent in
 * that order, so views found in initView are ready for the other two. onDestroy unregisters the
 * activity, so each push is matched by one removal.
 */
package com.fenvezo.light.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvezo.light.R;

/**
 * Screen with its own title bar (back button, title, right image button) above the layout of
 * setLayoutView().
 */
public abstract class BaseActivity extends FragmentActivity {

    /**
     * Set in onCreate before any init method runs; calling setToolbarTitle(String) before onCreate
     * would throw, since the field is still null.
     */
    protected TextView mToolbarTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ApplicationManager.getinstance().pushActivity(this);
        setContentView(R.layout.activity_base);
        // attachToRoot is true, so the subclass layout becomes a child of base_content and its
        // views can be found with findViewById from here on.
        LayoutInflater.from(this).inflate(setLayoutView(), (ViewGroup) findViewById(R.id.base_content), true);
        mToolbarTitle = (TextView) findViewById(R.id.tv_title);
        // setToolbarTitle() is read before initView, so it cannot rely on anything the init
        // methods set up.
        mToolbarTitle.setText(setToolbarTitle());

        View back = findViewById(R.id.btn_back);
        if (setBackShown()) {
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setBackPress();
                }
            });
        } else {
            back.setVisibility(View.GONE);
        }

        ImageButton right = (ImageButton) findViewById(R.id.ib_right);
        // setRightButtonSrc() is called twice, so it must return the same resource id both times.
        if (setRightButtonSrc() != 0) {
            right.setImageResource(setRightButtonSrc());
            right.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onRightButtonClick();
                }
            });
        } else {
            right.setVisibility(View.GONE);
        }

        initView();
        initData();
        initEvent();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ApplicationManager.getinstance().removeActivity(this);
    }

    protected abstract void initView();

    protected abstract void initData();

    protected abstract void initEvent();

    protected abstract int setLayoutView();

    protected abstract String setToolbarTitle();

    /**
     * Overload of the abstract setToolbarTitle(); this one changes the title text after onCreate
     * rather than supplying the first one.
     */
    protected void setToolbarTitle(String title) {
        mToolbarTitle.setText(title);
    }

    protected boolean setBackShown() {
        return true;
    }

    protected void setBackPress() {
        finish();
    }

    /**
     * 0 hides the right button.
     */
    protected int setRightButtonSrc() {
        return 0;
    }

    protected void onRightButtonClick() {
    }

    protected void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }
}
