/*
 * Application subclass that, once created, binds the Bluetooth core service and the music service
 * and keeps the instances taken from their binders for the rest of the app, reachable through
 * getInstance(). The Bluetooth service is bound only on API 18 and later. When it connects, the
 * cached device-name list from shared preferences is pushed into it first. The service is then
 * handed to LightTool, and a fresh list is requested over HTTP; on reply code 0 that list replaces
 * the cached one both in the service and in preferences. The bound flags track which connections
 * are live, so release() unbinds only those.
 */
package com.fenvezo.light.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.util.ArrayMap;
import android.util.Log;
import android.widget.Toast;

import com.fenvezo.light.R;
import com.fenvezo.light.config.API;
import com.fenvezo.light.model.DeviceCode;
import com.fenvezo.light.service.BluetoothCoreV2Service;
import com.fenvezo.light.service.MusicService;
import com.fenvezo.light.util.HttpUtil;
import com.fenvezo.light.util.LightTool;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.litepal.LitePalApplication;

public class App extends LitePalApplication {
    /**
     * Assigned in onCreate before any binding, so getInstance() returns null only before the
     * application has been created.
     */
    private static App sInstance;

    private BluetoothCoreV2Service mBluetoothCoreV2Service;

    private MusicService musicService;
    /**
     * Each is true from its onServiceConnected until its onServiceDisconnected; release() reads
     * them to unbind only connections that were established.
     */
    private boolean musicServiceBind, bluetoothServiceBind;

    public MusicService getMusicService() {
        return musicService;
    }

    public BluetoothCoreV2Service getBluetoothCoreV2Service() {
        return mBluetoothCoreV2Service;
    }


    /**
     * Saved as a string set under one key, so duplicates collapse and order is lost: ["a","b","a"]
     * is stored as {"a","b"}. A null list leaves the stored set untouched, and commit() writes
     * synchronously.
     */
    public void updateDeviceNameList(List<String> deviceNameList) {
        if (deviceNameList != null) {
            Set<String> set = new HashSet<>();
            set.addAll(deviceNameList);
            getSharedPreferences("DEVICE_NAME_LIST", MODE_PRIVATE).edit().putStringSet("DEVICE_NAME_LIST", set).commit();
        }


    }

    /**
     * Copies the cached set into a list in the set's iteration order and hands it to the Bluetooth
     * service; does nothing if no set was ever saved. mBluetoothCoreV2Service must already be set,
     * which holds when this is called from the connection callback.
     */
    public void setDeviceNameList() {
        Set<String> stringSet = getSharedPreferences("DEVICE_NAME_LIST", MODE_PRIVATE).getStringSet("DEVICE_NAME_LIST", null);
        if (stringSet != null) {
            List<String> deviceNameList = new ArrayList<>();
            Iterator<String> iterator = stringSet.iterator();
            while (iterator.hasNext()) {
                String item = iterator.next();
                deviceNameList.add(item);
            }
            mBluetoothCoreV2Service.setDeviceNameList(deviceNameList);
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        bindService();
    }

    private ServiceConnection mMusicServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // A binder of any other type is ignored, leaving musicService null and
            // musicServiceBind false.
            if (service instanceof MusicService.LocalBinder) {
                MusicService.LocalBinder binder = (MusicService.LocalBinder) service;
                musicService = binder.getMusicService();
                musicServiceBind = true;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            musicService = null;
            musicServiceBind = false;

        }
    };

    /**
     * 开启蓝牙连接服务
     */
    protected ServiceConnection mBluetoothServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Unchecked cast: the binder is assumed to be BluetoothCoreV2Service.LocalBinder.
            BluetoothCoreV2Service.LocalBinder bluetoothCoreV2Service = (BluetoothCoreV2Service.LocalBinder) service;
            mBluetoothCoreV2Service = bluetoothCoreV2Service.getBlueCoreV2Service();
            bluetoothServiceBind = true;
            // The cached names are applied before the network request so the service has a list
            // straight away.
            setDeviceNameList();
            LightTool.getInstance().setBluetoothCoreV2Service(mBluetoothCoreV2Service);

            ArrayMap<String, Object> params = new ArrayMap<>();
            params.put("aaa", "bbb");
            // The request runs on every connection, and its list replaces the cached one only when
            // the reply's code is 0.
            new HttpUtil().httpGet(API.BASE_HOST + API.GET_DEVICE_CODE, params, new HttpUtil.Callback() {
                @Override
                public void onSuccess(String result) {

                    DeviceCode deviceCode = DeviceCode.parseJson(result);
                    if (deviceCode.getCode() == 0) {
                        List<String> deviceNameList = deviceCode.getResult();
                        mBluetoothCoreV2Service.setDeviceNameList(deviceNameList);
                        updateDeviceNameList(deviceNameList);
                    }
                }


                @Override
                public void onFailed() {
                    // On failure only a log line is written; the cached list applied above stays
                    // in effect.
                    Log.e("TAG", "请求失败");
                }
            });


        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // LightTool's reference is cleared along with this field so it stops holding the
            // disconnected service.
            mBluetoothCoreV2Service = null;
            LightTool.getInstance().setBluetoothCoreV2Service(null);
            bluetoothServiceBind = false;


        }
    };

    public void bindService() {
        // Below Android 4.3 (API 18) only a toast is shown, and getBluetoothCoreV2Service() keeps
        // returning null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) { // before Android 4.3
            Toast.makeText(this, getString(R.string.ble_not_supported), Toast.LENGTH_LONG).show();

        } else {
            Intent serviceIntent = new Intent(this, BluetoothCoreV2Service.class);
            bindService(serviceIntent, mBluetoothServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The music service is bound on every version, whatever the Bluetooth branch did.
        bindService(new Intent(this, MusicService.class), mMusicServiceConnection, Context.BIND_AUTO_CREATE);
    }


    public static synchronized App getInstance() {
        return sInstance;
    }


    /**
     * Each connection is unbound only when its flag shows it connected, and LightTool is released
     * afterwards in every case.
     */
    public void release() {
        if (mBluetoothServiceConnection != null && bluetoothServiceBind) {
            unbindService(mBluetoothServiceConnection);
        }
        if (mMusicServiceConnection != null && musicServiceBind) {
            unbindService(mMusicServiceConnection);
        }
        LightTool.getInstance().release();


    }
}
