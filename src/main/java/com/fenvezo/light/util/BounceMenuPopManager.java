/*
 * Drives a single bounce popup that shows either a mode menu or a scene menu, and routes taps from
 * them. show swaps the popup's content view and click listener by id, inflating each menu on first
 * use and reusing it afterwards. Mode-menu taps open a mode activity and dismiss the popup. The
 * more-scenes button instead dismisses the popup and shows it again with the scene menu.
 * Scene-menu taps stop any running LightTool animation and send one fixed color, leaving the popup
 * open.
 */
package com.fenvezo.light.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;

import com.fenvezo.light.R;
import com.fenvezo.light.activity.DriveMosquitoModeActivity;
import com.fenvezo.light.activity.InterestModeActivity;
import com.fenvezo.light.activity.KaraokeModeActivity;
import com.fenvezo.light.activity.NightLightModeActivity;
import com.fenvezo.light.activity.SleepModeActivity;
import com.fenvezo.light.widget.popo.BounceMenuPop;
import com.fenvezo.light.widget.popo.PopMenuLayout;

public class BounceMenuPopManager {

    /**
     * Public id for the mode menu; MORE_SCENE is reached only through the mode menu's more button.
     */
    public static final int MODE = 37;
    private static final int MORE_SCENE = 36;
    /**
     * One popup instance serves both menus; show replaces its content each time.
     */
    private final BounceMenuPop mMenuPopWindow;
    private PopMenuLayout mTabDiscoverMenuView;
    private PopMenuLayout mTabHardMenuView;
    private PopMenuLayout mTabAlarmMenuView;
    private PopMenuLayout mMoreSceneMenuView;
    private Activity mActivity;
    private PopMenuLayout.OnMenuClickListener mOnHardMenuClickListener = new PopMenuLayout.OnMenuClickListener() {
        @Override
        public void onMenuClick(int id, View view) {
            // Dispatches on the tapped view's resource id; the id argument is not used.
            switch (view.getId()) {
                case R.id.btn_mode_sleep: {
                    mActivity.startActivity(new Intent(mActivity, SleepModeActivity.class));
                    mMenuPopWindow.dismiss();
                    break;
                }
                case R.id.btn_mode_mosquito: {
                    mActivity.startActivity(new Intent(mActivity, DriveMosquitoModeActivity.class));
                    mMenuPopWindow.dismiss();
                    break;
                }
                case R.id.btn_mode_more: {
                    // The same popup is reused, so it is dismissed before show loads the scene
                    // menu into it.
                    mMenuPopWindow.dismiss();
                    show(MORE_SCENE);
                    break;
                }
                case R.id.btn_mode_interest: {
                    mActivity.startActivity(new Intent(mActivity, InterestModeActivity.class));
                    mMenuPopWindow.dismiss();
                    break;
                }
                case R.id.btn_mode_karaoke: {
                    mActivity.startActivity(new Intent(mActivity, KaraokeModeActivity.class));
                    mMenuPopWindow.dismiss();
                    break;
                }
                case R.id.btn_mode_nightlight: {
                    mActivity.startActivity(new Intent(mActivity, NightLightModeActivity.class));
                    mMenuPopWindow.dismiss();
                    break;
                }
            }
        }
    };
    private PopMenuLayout.OnMenuClickListener mMoreSceneMenuClickListener = new PopMenuLayout.OnMenuClickListener() {
        @Override
        public void onMenuClick(int id, View view) {
            // Each scene sends one color from Tools and leaves the popup open, so several scenes
            // can be tried in turn.
            switch (view.getId()) {
                case R.id.btn_mode_moon: {
                    sendColor(Color.parseColor(Tools.COLOR_MOON));
                    break;
                }
                case R.id.btn_mode_dinner: {
                    sendColor(Color.parseColor(Tools.COLOR_DINNER));
                    break;
                }
                case R.id.btn_mode_spring: {
                    sendColor(Color.parseColor(Tools.COLOR_SPRING));
                    break;
                }
                case R.id.btn_mode_sea: {
                    sendColor(Color.parseColor(Tools.COLOR_SEA));
                    break;
                }
                case R.id.btn_mode_sun: {
                    sendColor(Color.parseColor(Tools.COLOR_SUN_RISE));
                    break;
                }
                case R.id.btn_mode_autumn: {
                    sendColor(Color.parseColor(Tools.COLOR_AUTUMN));
                    break;
                }
                case R.id.btn_mode_read: {
                    // Reading light is the only scene that passes brightness 255; the others go
                    // through sendColor(int), which passes 0.
                    sendColor(Color.WHITE, 255);
                    break;
                }
                case R.id.btn_mode_desert: {
                    sendColor(Color.parseColor(Tools.COLOR_DESERT));
                    break;
                }
                case R.id.btn_mode_rain: {
                    sendColor(Color.parseColor(Tools.COLOR_RAIN));
                    break;
                }
            }
        }
    };

    public BounceMenuPopManager(Activity activity) {
        this.mActivity = activity;
        mMenuPopWindow = new BounceMenuPop(activity);
    }

    public void show(int id) {
        // An id matching neither branch skips setup, and the popup is shown with no new content.
        if (id == MODE) {
            if (null == mTabHardMenuView) {
                // Inflated with a null parent on first use only, then kept for later shows.
                mTabHardMenuView = (PopMenuLayout) LayoutInflater.from(mActivity).inflate(R.layout.layout_hardware_menu_v2, null);
            }
            mMenuPopWindow.setup(mTabHardMenuView);
            mMenuPopWindow.getPopMenuLayout().setOnMenuClickListener(mOnHardMenuClickListener);
        } else if (id == MORE_SCENE) {
            if (null == mMoreSceneMenuView) {
                mMoreSceneMenuView = (PopMenuLayout) LayoutInflater.from(mActivity).inflate(R.layout.layout_scene_menu_v2, null);
            }
            mMenuPopWindow.setup(mMoreSceneMenuView);
            mMenuPopWindow.getPopMenuLayout().setOnMenuClickListener(mMoreSceneMenuClickListener);
        }
        mMenuPopWindow.show();
    }

    private void sendColor(int color) {
        sendColor(color, 0);
    }

    /**
     * Stopping with ALL_STOP first cancels any running animation loop, which would otherwise keep
     * overwriting this color; ALL_STOP starts no new mode.
     */
    private void sendColor(int color, int brightness) {
        LightTool.getInstance().startMode(LightTool.ALL_STOP);
        LightTool.getInstance().sendColor(color, brightness);
    }
}
