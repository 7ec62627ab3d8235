/*
 * Bound Android service that scans for Bluetooth LE lights, records each recognised one in the
 * database and connects to them through one manager per device type. scanLeDevice installs a
 * listener, gives it the stored and connected lights, and starts a scan that stops after
 * SCAN_PERIOD. Each new address seen in the scan callback is marked in mRegInfoMap and classified
 * by checkDevice, which saves a RegInfo and passes the refreshed database list to the listener.
 * connectDevice creates a DeviceManager per MAC, and the managers report back through onConnect
 * and onDisConnect, which maintain mCheckedDeviceMap and notify the listener. When the adapter
 * turns off or the service is destroyed, every manager is closed.
 */
package com.fenvezo.light.service;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.fenvezo.light.model.bean.RegInfo;
import com.fenvezo.light.model.dao.RegInfoManager;
import com.fenvezo.light.service.device.AbsDevice;
import com.fenvezo.light.service.manager.DeviceConnectChange;
import com.fenvezo.light.service.manager.DeviceManager;
import com.fenvezo.light.service.manager.EasyDeviceManager;
import com.fenvezo.light.service.manager.PothaiLandDeviceManager;
import com.fenvezo.light.service.manager.RFDeviceManager;
import com.fenvezo.light.service.manager.YHDeviceManager;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.litepal.crud.DataSupport;

public class BluetoothCoreV2Service extends Service implements DeviceConnectChange {

    /**
     * 本地连接类
     */
    private LocalBinder mLocalBinder = new LocalBinder();

    /**
     * 所要扫描的设备名列表
     */
    private List<String> mDeviceNameList = new ArrayList<>();

    /**
     * 蓝牙灯的颜色属性
     */
    private int mColor = Color.RED;

    /**
     * AbsDevice 用来存储连接好的设备 key:mac   value:AbsDevice
     */
    private Hashtable<String, AbsDevice> mCheckedDeviceMap = new Hashtable<>();

    /**
     * 用来存储设备的连接管理器 key:mac   value:DeviceManager
     */
    private Hashtable<String, DeviceManager> mManagerMap = new Hashtable<>();

    /**
     * 扫描到蓝牙设备可以用注册信息结构存储
     */
    private Hashtable<String, RegInfo> mRegInfoMap = new Hashtable<>();

    /**
     * Only one listener is held, and each scanLeDevice call replaces it. Every callback is skipped
     * while it is null.
     */
    private OnConnectChange mOnConnectChangeListener;

    /**
     * Called by the managers, since connectDevice passes this service to their connect methods.
     */
    @Override
    public void onConnect(AbsDevice device) {
        addCheckedDevice(device);
    }

    /**
     * Only the connected entry is dropped here. The manager stays in mManagerMap until
     * removeCheckedDevice, removeAll or a later connectDevice for the same MAC closes it.
     */
    @Override
    public void onDisConnect(String mac) {
        disConnect(mac);
    }

    public interface OnConnectChange{
        void onDeviceConnected(AbsDevice absDevice);
        void onDeviceDisConnected(String mac);
        /**
         * Receives the whole stored list of known lights each time, not only the ones just found.
         */
        void onWaitToConnect(List<RegInfo> regInfos);

    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mLocalBinder;
    }

    /**
     * 设置蓝牙灯的颜色
     * @param color
     */
    public void setColor(int color) {
        mColor = color;
    }

    /**
     * 得到蓝牙灯的颜色
     * @return
     */
    public int getColor() {
        return mColor;
    }

    /**
     * 设置要扫描的蓝牙名字列表
     * @param deviceNameList
     */
    public void setDeviceNameList(List<String> deviceNameList) {
        // Replaces the list object, including the default "LVD-01" added in onCreate. The service
        // then uses the caller's list directly.
        this.mDeviceNameList = deviceNameList;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void onCreate() {
        super.onCreate();
        /**
         * 获取蓝牙适配器，没有适配器时抛出异常
         */
        BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            // A device with no Bluetooth adapter makes service creation fail here.
            throw new IllegalStateException();
        }
        // The handler is bound to the thread running onCreate, so the delayed scan stop runs on
        // that thread.
        mHandler = new Handler();
        // This must run before any scanLeDevice call, because starting and stopping a scan use the
        // callback created here.
        initBluetoothScanCallback();
        /**
         * 初始化蓝牙广播接收器,这里监听蓝牙状态
         */
        registerBle();
        /**
         * 默认扫描的设备名
         */
        mDeviceNameList.add("LVD-01");
    }

    /**
     * 蓝牙广播接收器,这里监听蓝牙状态
     */
    private void registerBle() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        mBleStuReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing extra gives -1, which matches no case.
                int bleStu = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                switch (bleStu) {
                    case BluetoothAdapter.STATE_OFF:
                        // Only STATE_OFF is handled. removeAll closes every manager, but no
                        // listener callback is made here.
                        removeAll();
                        break;
                }
            }
        };
        registerReceiver(mBleStuReceiver, intentFilter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after killing it.
        return START_STICKY;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void scanLeDevice(final boolean enable, OnConnectChange onConnectChange) {
        mOnConnectChangeListener = onConnectChange;
        if (mOnConnectChangeListener != null) {
            // getDevicesFromDB also rebuilds mRegInfoMap from the database. Addresses that were
            // seen earlier but not recognised therefore lose their placeholder and are classified
            // again in this scan, while stored lights are skipped.
            mOnConnectChangeListener.onWaitToConnect(getDevicesFromDB());
            if (mCheckedDeviceMap.size() > 0){//如果已经连接上设备，先将其加到右边
                for (AbsDevice absDevice:mCheckedDeviceMap.values()){
                    mOnConnectChangeListener.onDeviceConnected(absDevice);
                }
            }
        }
        if (enable) {
            // Each enabled call replaces the stop posted before, so the scan ends SCAN_PERIOD ms
            // (10 s) after this call.
            mHandler.removeCallbacksAndMessages(null);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                }
            }, SCAN_PERIOD);
            // A null UUID filter means every advertising device is reported to the callback.
            mBluetoothAdapter.startLeScan(null,mLeScanCallback);
        } else {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    public boolean isConnected(){
        // True while at least one device has reported connecting and has not since been dropped.
        return mCheckedDeviceMap.size() > 0;
    }
    /**
     * 从数据库读取设备，并重建注册信息表
     */
    List<RegInfo> getDevicesFromDB () {
        List<RegInfo> devices = DataSupport.findAll(RegInfo.class);
        // Uses the same lock as the scan callback, so a reload cannot interleave with a
        // placeholder insert.
        synchronized (mRegInfoMap) {
            mRegInfoMap.clear();
            if (devices.size() > 0) {
                for (RegInfo device:devices){
                    mRegInfoMap.put(device.getMac(),device);
                }
            }
        }
        return devices;
    }

    public List<AbsDevice> getScannedDevice() {
        return new ArrayList<>(mCheckedDeviceMap.values());
    }

    /**
     * 只负责往右边加
     * @param absDevice
     */
    private void addCheckedDevice(AbsDevice absDevice) {
        // Keyed by MAC, so a second report for the same light replaces its entry, but the listener
        // is still called again.
        mCheckedDeviceMap.put(absDevice.getDeviceMac(), absDevice);
        if (mOnConnectChangeListener != null) {
            mOnConnectChangeListener.onDeviceConnected(absDevice);
        }
    }

    public void sendColor(int color) {
        setColor(color);
        // A copy, since lights connect and drop on the Bluetooth threads meanwhile.
        for (AbsDevice device : new ArrayList<>(mCheckedDeviceMap.values())) {
            // Progress is sent as 0 here. The other overload passes a caller-given value.
            device.sendColor(color,0);
            try {
                // 逐个设备发送，每次间隔休眠
                Thread.sleep(20);
            }catch (InterruptedException e){
                e.printStackTrace();
            }
        }
    }

    public void sendColor(int color, int progress) {
        setColor(color);
        for (AbsDevice device : new ArrayList<>(mCheckedDeviceMap.values())) {
            device.sendColor(color,progress);
            try {
                Thread.sleep(20);
            }catch (InterruptedException e){
                e.printStackTrace();
            }
        }
    }

    /**
     * 从集合中删除该对象
     * @param mac
     */
    public void removeCheckedDevice(String mac) {
        /**
         * 1、删除设备
         * 2、关闭连接
         * 3、删除连接管理器
         * 4、删除注册信息
         */
        mCheckedDeviceMap.remove(mac);
        // Unlike disConnect, this also closes the manager and forgets the registration entry.
        // Removing the entry lets the next scan classify this address again, and no listener
        // callback is made.
        DeviceManager deviceManager = mManagerMap.get(mac);
        if (deviceManager != null) {
            deviceManager.close();
        }
        mManagerMap.remove(mac);
        mRegInfoMap.remove(mac);
    }

    /**
     * 单个断开连接
     * @param mac
     */
    public void disConnect(String mac) {
        mCheckedDeviceMap.remove(mac);
        if (mOnConnectChangeListener != null){
            mOnConnectChangeListener.onDeviceDisConnected(mac);
        }
    }

    /**
     * 删除列表中所有的设备
     */
    public void removeAll() {
        mCheckedDeviceMap.clear();
        // Every manager is closed before the map is cleared. mRegInfoMap is left as it is.
        for (String mac : mManagerMap.keySet()) {
            DeviceManager deviceManager = mManagerMap.get(mac);
            deviceManager.close();
        }
        mManagerMap.clear();
    }

    /**
     * Runs under both the service lock and, when called from the scan callback, the mRegInfoMap
     * lock. The tests run in order and the first match wins: YH, then RF checksum, then the Easy
     * marker, then the name list.
     */
    private synchronized void checkDevice(BluetoothDevice device,byte[] scanRecord) {
        int deviceSize = getScannedDevice().size();
        // Numbered from the count of connected devices, not stored rows. For example, with two
        // connected lights the new one is named "light-3", so names can repeat across scans.
        String tname = String.format("light-%d", deviceSize + 1);
        // This runs for every device before the YH test and reads scanRecord indices 9 to 16, so a
        // record shorter than 17 bytes throws.
        int rf_star_expand = isRFStarDevice(device, scanRecord);
        RegInfo regInfo = null;
        if(isYuHaoDevice(device, scanRecord)){
            regInfo = new RegInfo(tname,RegInfo.REG_DEFAULT, device.getAddress(),RegInfo.YH_TYPE, RegInfo.EXPAND_TYPE_DEFAULT);
        }else if(rf_star_expand != -1){
            regInfo = new RegInfo(tname, RegInfo.REG_DEFAULT, device.getAddress(), RegInfo.RF_TYPE, rf_star_expand);
        }else if(isEasyDevice(scanRecord)){
            regInfo = new RegInfo(device.getName(), RegInfo.REG_DEFAULT, device.getAddress(), RegInfo.EASY_TYPE, RegInfo.EXPAND_TYPE_DEFAULT);
        }else if(mDeviceNameList.contains(device.getName())){//波兰外观灯或者其他名字灯
            regInfo = new RegInfo(device.getName(), RegInfo.REG_DEFAULT, device.getAddress(), RegInfo.POTHAI_TYPE, RegInfo.EXPAND_TYPE_DEFAULT);
        }

        if(regInfo != null){
            // Upserts by MAC, so a light seen again keeps its row id but gets the new name and
            // type.
            RegInfoManager.getInstance().saveDevice(regInfo);
            if (mOnConnectChangeListener != null) {
                mOnConnectChangeListener.onWaitToConnect(getDevicesFromDB());
            }
        }
    }

    // 是否是易美灯
    private boolean isEasyDevice(byte[] scanrecord) {
        // The bytes are decoded with the platform charset, and the marker may appear anywhere in
        // the record.
        return new String(scanrecord).contains("ewellchip");
    }
    /*按设备类型创建对应的管理器并连接*/
    public void connectDevice(RegInfo device){
        // A string that is not a valid Bluetooth address makes getRemoteDevice throw.
        BluetoothDevice bleDevice = mBluetoothAdapter.getRemoteDevice(device.getMac());
        if (bleDevice == null) {
            return;
        }
        // A manager left from an earlier link to this light is closed before a new one takes its
        // place.
        DeviceManager oldManager = mManagerMap.remove(bleDevice.getAddress());
        if (oldManager != null) {
            oldManager.close();
        }

        // For a type outside the four cases, nothing connects, and because the old manager was
        // already removed, this MAC has no manager entry.
        switch(device.getDevice_type()){
            case RegInfo.RF_TYPE:
                RFDeviceManager rfDeviceManage = new RFDeviceManager(this);
                // Only RF lights receive expand_int, the byte recovered by isRFStarDevice.
                rfDeviceManage.connect(bleDevice,device.getExpand_int(),this);
                mManagerMap.put(bleDevice.getAddress(),rfDeviceManage);
                break;
            case RegInfo.YH_TYPE:
                YHDeviceManager yhDeviceManage = new YHDeviceManager(this);
                yhDeviceManage.connect(bleDevice,this);
                mManagerMap.put(bleDevice.getAddress(),yhDeviceManage);
                break;
            case RegInfo.POTHAI_TYPE:
                Log.e(tag, "connect pothailan device name = " + bleDevice.getName());
                PothaiLandDeviceManager pothaiLandDeviceManage = new PothaiLandDeviceManager(this);
                pothaiLandDeviceManage.connect(bleDevice, this);
                mManagerMap.put(bleDevice.getAddress(),pothaiLandDeviceManage);
                break;
            case RegInfo.EASY_TYPE:
                Log.e(tag, "connect Easy device name = " + bleDevice.getName());
                EasyDeviceManager easyDeviceManage = new EasyDeviceManager(this);
                easyDeviceManage.connect(bleDevice, this);
                mManagerMap.put(bleDevice.getAddress(),easyDeviceManage);
                break;

        }
    }

    private int isRFStarDevice(BluetoothDevice device,byte[] scanRecord){
        byte[] temp1 = new byte[8];
        int m = 0;
        // i runs from 9 to 16 while m runs from 0 to 7, so temp1 holds scanRecord[9..16]. For
        // example, temp1[0] is scanRecord[9] and temp1[7] is scanRecord[16].
        for (int i = temp1.length + 1; i <= 16; i++) {
            if (m < temp1.length) {
                temp1[m] = scanRecord[i];
                m++;
            }
        }
        byte[] mac = new byte[7];
        boolean isRFStar = arrayCrcDecode(7, temp1, mac);
        if (isRFStar) {
            // The seventh decoded byte is returned unsigned (0–255), so a match never returns the
            // -1 that means "not RF".
            return mac[6] & 0xFF;
        }
        return -1;
    }
    /**
     * rf Star crc校验算法
     * @param arrayLengh
     * @param arrayEncode
     * @param arrayDecode
     * @return
     */
    private boolean arrayCrcDecode(int arrayLengh, byte[] arrayEncode,
                                   byte[] arrayDecode) {
        // 解码第一步，异或
        for (int i = 0; i < arrayLengh; i++) {
            // Byte 0 of the input is both the XOR key and the expected checksum. For example,
            // input bytes 0x05 and 0x06 give a first decoded byte of 0x03.
            arrayDecode[i] = (byte) (arrayEncode[0] ^ arrayEncode[i + 1]);
        }
        // 解码第二步，crc校验
        byte crcChecksum = crcCheckSum(arrayLengh, arrayDecode);
        if (crcChecksum == arrayEncode[0]) {
            // 校验
            return true;
        } else {
            // 不校验
            return false;
        }
    }
    /**
     * rf Star crc校验算法
     * @param arrayLengh
     * @param array
     * @return
     */
    private byte crcCheckSum(int arrayLengh, byte[] array) {
        // For each set bit j of each input byte, the result is XORed with entry j of this table.
        // For example, a single input byte 0x03 has bits 0 and 1 set and yields crcPassword[0] ^
        // crcPassword[1].
        byte[] crcPassword = { (byte) 0x43, (byte) 0x68, (byte) 0x65,
                (byte) 0x63, (byte) 0x6B, (byte) 0x41, (byte) 0x65,
                (byte) 0x73 };
        byte CRC_Temp;

        byte CRC_Checkout = 0;

        for (int i = 0; i < arrayLengh; i++) {

            CRC_Temp = array[i];
            for (int j = 0; j < 8; j++) {

                if ((CRC_Temp & 0x01) == 0x01) {

                    CRC_Checkout ^= crcPassword[j];

                }
                // On a negative byte the signed shift copies the sign bit in from the top, but in
                // eight steps only original bits 0–7 reach bit 0, so all eight bits are still
                // tested.
                CRC_Temp >>= 1;
            }
        }

        return CRC_Checkout;
    }
    private boolean isYuHaoDevice(BluetoothDevice device,byte[] scanRecord){
        /*后面两位是大写的DA，况且又在特定的scanrecord位置，就这样把*/
        return new String(scanRecord).indexOf("DA") == 13;
    }

    private BluetoothAdapter.LeScanCallback mLeScanCallback;

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void initBluetoothScanCallback() {

        mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                Log.d(tag, String.format("device:%s   rssi:%d  scanRecord:%s", device.toString(), rssi, new String(scanRecord)));
                synchronized (mRegInfoMap){
                    List<String> listKey = new ArrayList<>(mRegInfoMap.keySet());
                    if (!listKey.contains(device.getAddress())){
                        // The placeholder goes in before classification, so an address reported
                        // repeatedly during one scan is classified only once, whether or not it
                        // turns out to be a light.
                        mRegInfoMap.put(device.getAddress(),new RegInfo()/*只占位*/);
                        checkDevice(device,scanRecord);
                    }
                }
            }
        };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver was registered in onCreate, so unregistering it here pairs with that call.
        removeAll();
        unregisterReceiver(mBleStuReceiver);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    private static final String tag = "BluetoothCoreService";

    private Handler mHandler;

    private BluetoothAdapter mBluetoothAdapter;

    private BroadcastReceiver mBleStuReceiver;


    // Stops scanning after 10 seconds.
    private static final long SCAN_PERIOD = 10000;

    public class LocalBinder extends Binder {
        /**
         * Lets a client in the same process call the service's methods directly once bound.
         */
        public BluetoothCoreV2Service getBlueCoreV2Service(){
            return BluetoothCoreV2Service.this;
        }
    }
}
