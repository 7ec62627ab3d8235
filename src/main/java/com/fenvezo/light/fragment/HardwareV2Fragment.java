/*
 * Main control screen for a BLE light. A LightPanelView picks a colour or a white brightness, and
 * each change is sent through the shared LightTool. A LightStateButtonCompat shows whether BLE is
 * unsupported, searching, connecting or connected. The state is re-read on every resume, and while
 * the fragment is resumed a receiver follows adapter on/off broadcasts. Panel changes are
 * throttled to one send per 100 ms through prev, and every send first stops any running LightTool
 * mode. Two text tabs flip the panel between colour and white mode.
 */
package com.fenvezo.light.fragment;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.fenvezo.light.R;
import com.fenvezo.light.activity.SearchActivity;
import com.fenvezo.light.app.BottomFragment;
import com.fenvezo.light.util.LightTool;
import com.fenvezo.light.util.Tools;
import com.fenvezo.light.util.Utils;
import com.fenvezo.light.widget.LightPanelView;
import com.fenvezo.light.widget.LightStateButton;
import com.fenvezo.light.widget.LightStateButtonCompat;

/**
 * V2版本硬件主界面
 */

public class HardwareV2Fragment extends BottomFragment implements View.OnClickListener {
    LightPanelView mLightPanelView;
    TextView mTvPanel, mTvLight;
    LightStateButtonCompat mLightStateButtonCompat;


    /**
     * Time of the last sent colour in milliseconds. It is seeded in initData, so a change within
     * 100 ms of setup is dropped.
     */
    private long prev;


    @Override
    public void onResume() {
        super.onResume();
        // Checked in order: missing BLE support wins, then a missing LightTool connection shows
        // SEARCH, and only a live connection shows CONNECTED.
        if (!Utils.isBLEOk()) {
            mLightStateButtonCompat.setConnectState(LightStateButton.ConnectState.NOT_SUPPORT);
        } else if (!LightTool.getInstance().isConnected()) {
            mLightStateButtonCompat.setConnectState(LightStateButton.ConnectState.SEARCH);
        } else {
            mLightStateButtonCompat.setConnectState(LightStateButton.ConnectState.CONNECTED);
        }
        // Registered on each resume and unregistered in onPause, so the two stay paired; a new
        // receiver object is built each time.
        registerBle();
    }

    @Override
    public void onPause() {
        super.onPause();
        mContext.unregisterReceiver(mBleStuReceiver);
    }

    private BroadcastReceiver mBleStuReceiver;

    private void registerBle() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        mBleStuReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing extra gives -1, which, like the TURNING_ON and TURNING_OFF states,
                // matches no case and leaves the button unchanged.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        mLightStateButtonCompat.setConnectState(LightStateButton.ConnectState.SEARCH);
                        break;
                    case BluetoothAdapter.STATE_ON:
                        mLightStateButtonCompat.setConnectState(LightStateButton.ConnectState.CONNECTING);
                        break;
                }
            }
        };
        mContext.registerReceiver(mBleStuReceiver, intentFilter);
    }


    @Override
    protected void initView(View view, Bundle savedInstanceState) {
        mLightPanelView = (LightPanelView) view.findViewById(R.id.lightPanelView);


        mTvPanel = (TextView) view.findViewById(R.id.tv_panel);
        mLightStateButtonCompat = (LightStateButtonCompat) view.findViewById(R.id.lightStateButtonCompat);
        mTvLight = (TextView) view.findViewById(R.id.tv_light);


        mTvPanel.setSelected(true);

        mTvLight.setOnClickListener(this);
        mTvPanel.setOnClickListener(this);
    }

    @Override
    protected void initData() {

        prev = System.currentTimeMillis();
    }

    @Override
    protected void initEvent() {
        mLightStateButtonCompat.setSearchListener(new LightStateButton.OnSearchListener() {
            @Override
            public void searchEnd() {
                // When a search ends, the button shows LightTool's connection state rather than
                // anything about the search itself.
                if (!LightTool.getInstance().isConnected()) {
                    mLightStateButtonCompat.setConnectState(LightStateButton.ConnectState.SEARCH);
                } else {
                    mLightStateButtonCompat.setConnectState(LightStateButton.ConnectState.CONNECTED);
                }
            }

            @Override
            public void startSearch() {
                startActivity(new Intent(getActivity(), SearchActivity.class));
            }
        });


        mLightStateButtonCompat.setOnStateClickListener(new LightStateButtonCompat.OnStateClickListener() {
            @Override
            public void onStateClick(LightStateButton.ConnectState connectState) {
                // Every tap calls readyBluetoothDevice whatever the current state is; long presses
                // are consumed and do nothing.
                readyBluetoothDevice();
            }

            @Override
            public boolean onLongPressed(LightStateButton.ConnectState connectState) {
                return true;
            }
        });


        mLightPanelView.setColorChangeListener(new LightPanelView.OnColorPanelChangeListener() {
            @Override
            public void onColorChange(int brightNess, int baseColor, int red, int green, int blue) {
                long now = System.currentTimeMillis();
                // Throttle example: with prev at 1000 ms, a change at 1080 is dropped and one at
                // 1101 is sent and becomes the new prev. The last change of a quick drag can be
                // dropped, so the light may not match the panel's final position.
                if (now - prev > 100) {
                    prev = now;
                    if (mLightPanelView.getMode() == LightPanelView.Mode.MODE_COLORS) {
                        // In colour mode the brightness and chosen RGB go through
                        // Tools.generalColor and are sent with level 0. In white mode full white
                        // is sent with the brightness scaled from 0–100 to 0–255, e.g. 60*255/100
                        // = 153 with integer division.
                        int result = Tools.generalColor(brightNess, red, green, blue);
                        sendColor(result);
                    } else {
                        int color = Tools.generalColor(brightNess, 255, 255, 255);
                        sendColor(color, brightNess * 255 / 100);
                    }
                }
            }
        });

        mLightPanelView.setOnCloseClickListener(new LightPanelView.OnCloseClickListener() {
            @Override
            public void onClose(boolean on, int brightNess, int baseColor) {
                // When on is true, black is sent with level 0; otherwise white is sent at the
                // scaled brightness, e.g. 100 gives level 255.
                if (on) {
                    sendColor(0, 0);
                } else {
                    sendColor(Color.WHITE, brightNess * 255 / 100);
                }
            }
        });
    }

    private void readyBluetoothDevice() {
        // Turns Bluetooth on directly if it is disabled; older versions have no BLE support.
        if (!Utils.isBLEEnable(getActivity())) {
            // On API 18 and later the adapter comes from BluetoothManager; once it reports
            // STATE_ON, mBleStuReceiver moves the button to CONNECTING.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
                final BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
                BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
                bluetoothAdapter.enable();
            } else {
                mLightStateButtonCompat.setConnectState(LightStateButton.ConnectState.NOT_SUPPORT);
            }
        } else {
            // Bluetooth is already enabled, so the button goes straight to CONNECTING.
            mLightStateButtonCompat.setConnectState(LightStateButton.ConnectState.CONNECTING);
        }
    }

    private void sendColor(int color) {
        sendColor(color, 0);
    }

    private void sendColor(int color, int level) {
        // ALL_STOP is sent before every colour, so a manual colour overrides any running effect.
        LightTool.getInstance().startMode(LightTool.ALL_STOP, 0);
        LightTool.getInstance().sendColor(color, level);

    }


    @Override
    protected int setContentView() {
        return R.layout.fragment_v2_hardware;
    }

    @Override
    public String setPageTitle() {
        return null;
    }

    @Override
    public void onClick(View v) {
        // Both tabs toggle the mode instead of selecting their own. A tap on either one flips
        // between colour and white and swaps the selected tab, with tv_panel marking colour mode
        // and tv_light marking white mode.
        switch (v.getId()) {
            case R.id.tv_panel:

                if (mLightPanelView.getMode() == LightPanelView.Mode.MODE_WHITE) {
                    mLightPanelView.setMode(LightPanelView.Mode.MODE_COLORS);
                    mTvPanel.setSelected(true);
                    mTvLight.setSelected(false);
                } else {
                    mTvPanel.setSelected(false);
                    mTvLight.setSelected(true);
                    mLightPanelView.setMode(LightPanelView.Mode.MODE_WHITE);
                }


                break;
            case R.id.tv_light:

                if (mLightPanelView.getMode() == LightPanelView.Mode.MODE_WHITE) {
                    mLightPanelView.setMode(LightPanelView.Mode.MODE_COLORS);
                    mTvLight.setSelected(false);
                    mTvPanel.setSelected(true);
                } else {
                    mTvLight.setSelected(true);
                    mTvPanel.setSelected(false);
                    mLightPanelView.setMode(LightPanelView.Mode.MODE_WHITE);
                }

                break;
        }
    }
}
