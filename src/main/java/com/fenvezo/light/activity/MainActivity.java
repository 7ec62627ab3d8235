/*
 * Main screen. It puts a hardware fragment into the real_content container and hides the back
 * button. Its right button opens a pop-up menu in MODE. The back key sends the task to the
 * background instead of finishing, and destroying the activity releases app-wide resources through
 * App.
 */
package com.fenvezo.light.activity;

import com.fenvezo.light.R;
import com.fenvezo.light.app.App;
import com.fenvezo.light.app.BaseActivity;
import com.fenvezo.light.fragment.HardwareV2Fragment;
import com.fenvezo.light.util.BounceMenuPopManager;

/**
 * 主界面
 */
public class MainActivity extends BaseActivity {

    private BounceMenuPopManager mMenuPopManager;

    @Override
    protected String setToolbarTitle() {
        return getString(R.string.app_name);
    }

    @Override
    protected void initView() {
        // replace rather than add, so the container never holds more than this one fragment.
        getSupportFragmentManager().beginTransaction().replace(R.id.real_content, new HardwareV2Fragment()).commit();
        // Created once here so onRightButtonClick can reuse the same manager on every tap.
        mMenuPopManager = new BounceMenuPopManager(this);
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void onRightButtonClick() {
        mMenuPopManager.show(BounceMenuPopManager.MODE);
    }

    @Override
    protected boolean setBackShown() {
        return false;
    }

    @Override
    protected void initEvent() {

    }

    @Override
    public void onBackPressed() {
        // With false this moves the task back only when this activity is the task's root;
        // otherwise the back key does nothing.
        moveTaskToBack(false);
    }

    @Override
    protected int setRightButtonSrc() {
        return R.mipmap.ic_more;
    }

    @Override
    protected int setLayoutView() {
        return R.layout.activity_main;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy, so App's resources are released after the base class
        // teardown.
        App.getInstance().release();
    }
}
