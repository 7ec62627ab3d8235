/*
 * Shows one button that switches the light between two preset colors and changes its own label to
 * match. initData sends the first color and sets mMode to 0. Each click reads mMode, sends the
 * other color and label, and flips mMode, so mMode follows the color last sent.
 */
package com.fenvezo.light.activity;

import android.graphics.Color;
import android.view.View;
import android.widget.Button;

import com.fenvezo.light.R;
import com.fenvezo.light.app.BaseActivity;
import com.fenvezo.light.util.LightTool;
import com.fenvezo.light.util.Tools;

public class DriveMosquitoModeActivity extends BaseActivity {

    Button btnWenzi;

    @Override
    protected void initView() {
        btnWenzi = (Button) findViewById(R.id.btn_wenzi);
    }

    @Override
    protected void initData() {
        btnWenzi.setText(R.string.drive_mosquito2);
        LightTool.getInstance().sendColor(Color.parseColor(Tools.COLOR_DRIVE_MOSQUITO));
        mMode = 0;
    }

    @Override
    protected void initEvent() {
        btnWenzi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In state 0 a click moves to state 1 with the second color; in state 1 it returns
                // to the first color and label.
                if (mMode == 0) {
                    mMode = 1;
                    LightTool.getInstance().sendColor(Color.parseColor(Tools.COLOR_SLEEP_DRIVE_MOSQUITO));
                    btnWenzi.setText(R.string.sleep_drive_mosquito);
                } else {
                    btnWenzi.setText(R.string.drive_mosquito2);
                    LightTool.getInstance().sendColor(Color.parseColor(Tools.COLOR_DRIVE_MOSQUITO));
                    mMode = 0;
                }
            }
        });
    }

    @Override
    protected int setLayoutView() {
        return R.layout.activity_drive_mosquito;
    }

    /**
     * 0 means the first color and label are showing and 1 the second. It starts at 0 and changes
     * only in initData and the click handler.
     */
    private int mMode;

    @Override
    protected String setToolbarTitle() {
        return getString(R.string.drive_mosquito_mode);
    }
}
