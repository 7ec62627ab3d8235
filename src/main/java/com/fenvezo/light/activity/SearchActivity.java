/*
 * Scans for Bluetooth LE lights through the app-wide BluetoothCoreV2Service and lists the devices
 * the service reports in onWaitToConnect. The activity registers itself as the scan's
 * OnConnectChange listener. A tap connects or disconnects a device, a swipe deletes it from
 * RegInfoManager, and a long press renames it. Each device's connection state is kept by MAC in
 * the adapter's statusMap. Service callbacks update the on-screen row for that MAC in place rather
 * than refreshing the whole list. The scan is stopped by the OK button and again in onDestroy.
 */
package com.fenvezo.light.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.fenvezo.light.R;
import com.fenvezo.light.app.App;
import com.fenvezo.light.model.bean.RegInfo;
import com.fenvezo.light.model.dao.RegInfoManager;
import com.fenvezo.light.service.BluetoothCoreV2Service;
import com.fenvezo.light.service.device.AbsDevice;
import com.fenvezo.light.util.UIUtil;
import com.fenvezo.light.widget.ConnectingView;
import com.fenvezo.light.widget.adapter.CommonAdapter;
import com.fenvezo.light.widget.adapter.ViewHolder;
import com.fenvezo.light.widget.swipe.SwipeMenu;
import com.fenvezo.light.widget.swipe.SwipeMenuCreator;
import com.fenvezo.light.widget.swipe.SwipeMenuItem;
import com.fenvezo.light.widget.swipe.SwipeMenuListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchActivity extends Activity implements BluetoothCoreV2Service.OnConnectChange {
    private BluetoothCoreV2Service service;
    private List<RegInfo> mRegInfoList;
    private MyCommonAdapter mMyCommonAdapter;
    SwipeMenuListView mSwipeMenuListView;
    TextView mTvOk;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_search);
        mSwipeMenuListView = (SwipeMenuListView) findViewById(R.id.swipeListView);
        mTvOk = (TextView) findViewById(R.id.tv_ok);
        mRegInfoList = new ArrayList<>();
        // The adapter is built over the still-empty mRegInfoList, so its constructor seeds nothing
        // and statusMap fills only through updateItem.
        mMyCommonAdapter = new MyCommonAdapter(this, mRegInfoList, R.layout.layout_search_light);
        mSwipeMenuListView.setAdapter(mMyCommonAdapter);
        //创建滑动菜单
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                // create "delete" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(SearchActivity.this);
                // set item background
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
                // set item width
                deleteItem.setWidth(UIUtil.dipToPX(SearchActivity.this, 90));
                // set a icon
                deleteItem.setIcon(R.mipmap.ic_delete_trash);
                // add to menu
                menu.addMenuItem(deleteItem);
            }
        };
        mSwipeMenuListView.setMenuCreator(creator);
        // Swipe delete disconnects the device only if it is currently CONNECTED, then removes the
        // record from storage and from the list before redrawing.
        mSwipeMenuListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                RegInfo regInfo = mRegInfoList.get(position);
                // contains is true only for CONNECTED, so a device that is still CONNECTING is
                // deleted without being removed from the service.
                if (mMyCommonAdapter.contains(regInfo.getMac())) {
                    service.removeCheckedDevice(regInfo.getMac());
                }
                RegInfoManager.getInstance().deleteRegInfo(regInfo);
                mRegInfoList.remove(position);
                mMyCommonAdapter.notifyDataSetChanged();
                return true;
            }
        });
        // Long press opens a rename dialog with a fresh EditText; returning true consumes the
        // gesture so the tap handler does not also run.
        mSwipeMenuListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int position, long l) {
                final EditText editText = new EditText(SearchActivity.this);
                new AlertDialog.Builder(SearchActivity.this)
                        .setTitle(R.string.edit_name)
                        .setView(editText)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                String name = editText.getText().toString().trim();
                                // A blank or whitespace-only name changes nothing, but the dialog
                                // is still dismissed.
                                if (!TextUtils.isEmpty(name)) {
                                    RegInfo regInfo = mRegInfoList.get(position);
                                    regInfo.setName(name);
                                    RegInfoManager.getInstance().updateRegInfo(regInfo);
                                    mMyCommonAdapter.notifyDataSetChanged();
                                }
                                dialogInterface.dismiss();
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        })
                        .create()
                        .show();
                return true;
            }
        });
        // A tap toggles: a connected device is removed from the service and any other device is
        // asked to connect. Both branches mark the row CONNECTING until onDeviceConnected or
        // onDeviceDisConnected reports the outcome.
        mSwipeMenuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
                RegInfo regInfo = mRegInfoList.get(pos);
                String mac = regInfo.getMac();
                if (mMyCommonAdapter.contains(mac)) {
                    service.removeCheckedDevice(mac);
                    mMyCommonAdapter.updateItem(mac, MyCommonAdapter.CONNECTING);
                } else {
                    service.connectDevice(regInfo);
                    //修改状态
                    mMyCommonAdapter.updateItem(mac, MyCommonAdapter.CONNECTING);
                }
            }
        });
        mTvOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Scanning stops with a null listener before finishing, so no more results are
                // delivered to this activity.
                service.scanLeDevice(false, null);
                finish();
            }
        });
        // The service is fetched after the listeners are attached; none of them can fire before
        // onCreate returns, so service is set by the time they use it.
        service = App.getInstance().getBluetoothCoreV2Service();
        service.scanLeDevice(true, this);
    }

    @Override
    protected void onDestroy() {
        // Left by the back button as well as by OK: the scan stops and results no longer reach
        // this activity.
        if (service != null) {
            service.scanLeDevice(false, null);
        }
        super.onDestroy();
    }

    /**
     * Replaces the list contents in place so the adapter keeps the same list object; statusMap is
     * not cleared, so MACs seen before keep their last status.
     */
    @Override
    public void onWaitToConnect(List<RegInfo> regInfoList) {
        mRegInfoList.clear();
        mRegInfoList.addAll(regInfoList);
        mMyCommonAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDeviceConnected(final AbsDevice absDevice) {
        // Posted through runOnUiThread so the row is changed on the UI thread, whichever thread
        // the service calls back on.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mMyCommonAdapter.updateItem(absDevice.getDeviceMac(), MyCommonAdapter.CONNECTED);
            }
        });

    }

    @Override
    public void onDeviceDisConnected(final String address) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mMyCommonAdapter.updateItem(address, MyCommonAdapter.NOT_CONNECT);
            }
        });
    }

    /**
     * Binds each RegInfo row to a name and a ConnectingView. Its display state comes from
     * statusMap, which is keyed by MAC and holds one of the three constants.
     */
    class MyCommonAdapter extends CommonAdapter<RegInfo> {
        public static final int NOT_CONNECT = 0;
        public static final int CONNECTING = 1;
        public static final int CONNECTED = 2;
        Map<String, Integer> statusMap = new HashMap<>();


        /**
         * Seeds statusMap from each record's stored reg_state. That value is read back through the
         * same NOT_CONNECT/CONNECTING/CONNECTED switch.
         */
        public MyCommonAdapter(Context context, List<RegInfo> datas, int layoutId) {
            super(context, datas, layoutId);
            for (RegInfo regInfo : datas) {
                statusMap.put(regInfo.getMac(), regInfo.getReg_state());
            }
        }

        /**
         * A MAC that is absent or in any state other than CONNECTED counts as not connected; for
         * example, CONNECTING returns false.
         */
        public boolean contains(String mac) {

            return statusMap.containsKey(mac) && statusMap.get(mac) == CONNECTED;
        }

        /**
         * Linear search by MAC over the adapter's data; -1 means the MAC is not in the list.
         */
        private int getIndex(String mac) {
            for (int i = 0; i < mDatas.size(); i++) {
                if (mDatas.get(i).getMac().equals(mac)) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * Stores the status first, so convert shows it when the row is bound again, then patches
         * the row's view directly if it is on screen.
         */
        private void updateItem(String mac, int status) {
            statusMap.put(mac, status);
            int index = getIndex(mac);
            int firstVisPos = mSwipeMenuListView.getFirstVisiblePosition();
            // 从第一个可见区域之后开始更新
            if (index - firstVisPos >= 0) {
                View convertView = mSwipeMenuListView.getChildAt(index - firstVisPos);
                // Rows below the visible range have no child view and are left for convert to draw
                // when they scroll in.
                if (null != convertView) {
                    ConnectingView connectingView = (ConnectingView) convertView.findViewById(R.id.iv_status);
                    switch (status) {
                        case NOT_CONNECT:
                            connectingView.setDisConnect();
                            break;
                        case CONNECTING:
                            connectingView.setConnecting();
                            break;
                        case CONNECTED:
                            connectingView.setConnected();
                            break;
                    }
                }
            }
        }

        @Override
        public void convert(ViewHolder viewHolder, RegInfo regInfo, int pos) {
            viewHolder.setText(R.id.tv_name, regInfo.getName());
            ConnectingView connectingView = viewHolder.getView(R.id.iv_status);
            if (statusMap.get(regInfo.getMac()) != null) {
                Log.d("TAG", regInfo.getMac() + "________" + statusMap.get(regInfo.getMac()));
                switch (statusMap.get(regInfo.getMac())) {
                    case NOT_CONNECT:
                        connectingView.setDisConnect();
                        break;
                    case CONNECTING:
                        connectingView.setConnecting();
                        break;
                    case CONNECTED:
                        connectingView.setConnected();
                        break;
                }
            } else {
                connectingView.setDisConnect();
            }
        }
    }
}
