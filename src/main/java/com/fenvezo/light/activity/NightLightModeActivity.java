/*
 * Night light screen with no views of its own: each time it starts, initEvent sends one color to
 * the light, made by Tools.calculateColor from 8 and white, together with 50.
 */
package com.fenvezo.light.activity;

import android.graphics.Color;

import com.fenvezo.light.R;
import com.fenvezo.light.app.BaseActivity;
import com.fenvezo.light.util.LightTool;
import com.fenvezo.light.util.Tools;

public class NightLightModeActivity extends BaseActivity {

    @Override
    protected void initView() {

    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initEvent() {
        // The color is sent once per start; nothing in this screen changes or resets the light
        // when it closes.
        int cal = Tools.calculateColor(8, Color.WHITE);
        LightTool.getInstance().sendColor(cal, 50);
    }


    @Override
    protected int setLayoutView() {
        return R.layout.activity_nightlight;
    }

    @Override
    protected String setToolbarTitle() {
        return getResources().getString(R.string.nightlight_mode);
    }
}
