/*
 * Tests the search screen. Scan results are pushed into the activity's LE scan callback with
 * hand-built records, and the tests check which devices RegInfoManager stores, with which type and
 * expand value, and how they appear in the swipe list. Other tests connect each light type through
 * the bluetooth() manager and check the colour written to GATT, to an RFCOMM socket and to the
 * BluzManager log. They also check when links are closed, renaming through the long-press dialog,
 * and deletion through the swipe menu. Each record builder starts from a filler that no check
 * accepts and plants only the bytes one type is recognised by.
 */
package com.fenvezo.light;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.fenvezo.light.activity.SearchActivity;
import com.fenvezo.light.model.bean.RegInfo;
import com.fenvezo.light.model.dao.RegInfoManager;
import com.fenvezo.light.widget.ConnectingView;
import com.fenvezo.light.widget.swipe.SwipeMenuListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;

/**
 * Finding, connecting, renaming and deleting lights on the search screen, and how a scan record
 * is recognised.
 */
public class SearchActivityTest extends LightTestBase {
    /**
     * One address per case. NAMED_MAC carries the LVD-01 name, and OTHER_MAC is used for records
     * or links that must not survive.
     */
    static final String YH_MAC = "11:22:33:44:55:01";
    static final String RF_MAC = "11:22:33:44:55:02";
    static final String EASY_MAC = "11:22:33:44:55:03";
    static final String NAMED_MAC = "11:22:33:44:55:04";
    static final String OTHER_MAC = "11:22:33:44:55:05";

    /** A record that no check accepts. */
    static byte[] plainRecord() {
        // The filler cycles through lowercase 'a' to 'z', so an uppercase marker such as "DA"
        // never appears unless planted.
        byte[] record = new byte[62];
        for (int i = 0; i < record.length; i++) {
            record[i] = (byte) ('a' + i % 26);
        }
        return record;
    }

    /**
     * Plants 'D' and 'A' at bytes 13 and 14. checkDeviceClassifiesRecords shows that the pair at
     * 14 and 15, or an extra pair at 3 and 4, gets the record rejected.
     */
    static byte[] yhRecord() {
        byte[] record = plainRecord();
        record[13] = 'D';
        record[14] = 'A';
        return record;
    }

    static byte[] easyRecord() {
        // Writes the 9 bytes of "ewellchip" at offset 20.
        byte[] record = plainRecord();
        System.arraycopy("ewellchip".getBytes(), 0, record, 20, 9);
        return record;
    }

    /** An RF record: 7 bytes (a MAC and the type) XORed with their checksum, which comes first. */
    static byte[] rfRecord(int type, boolean goodChecksum) {
        // The six address bytes 1 to 6, followed by the type byte.
        byte[] decoded = {1, 2, 3, 4, 5, 6, (byte) type};
        byte[] key = {0x43, 0x68, 0x65, 0x63, 0x6B, 0x41, 0x65, 0x73};
        byte checksum = 0;
        // For each set bit at position b in any of the seven bytes, key[b] is XORed into the
        // checksum. For example, the byte 3 (bits 0 and 1) contributes key[0] ^ key[1].
        for (byte b : decoded) {
            for (int bit = 0; bit < 8; bit++) {
                if ((b >> bit & 1) == 1) {
                    checksum ^= key[bit];
                }
            }
        }
        if (!goodChecksum) {
            // Flipping bit 4 makes the checksum disagree with the contents. Such a record is never
            // stored, as OTHER_MAC shows.
            checksum ^= 0x10;
        }
        byte[] record = plainRecord();
        // The checksum goes at byte 9, and bytes 10 to 16 hold each decoded byte XORed with it.
        // XORing them with byte 9 again gives back the address and type.
        record[9] = checksum;
        for (int i = 0; i < 7; i++) {
            record[10 + i] = (byte) (checksum ^ decoded[i]);
        }
        return record;
    }

    /**
     * Set by open() and used by scan(), so open() must run before any scan.
     */
    private BluetoothAdapter.LeScanCallback scanCallback;

    private SearchActivity open() {
        bluetooth();
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        // The activity registers a single LE scan callback during setup. It is kept so that scan()
        // can deliver results to it directly.
        scanCallback = shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback();
        return activity;
    }

    /**
     * The device name is set only when one is given. The RSSI is fixed at -40, and idling lets the
     * list update posted by the callback run.
     */
    private void scan(String mac, String name, byte[] record) {
        if (name != null) {
            shadowOf(device(mac)).setName(name);
        }
        scanCallback.onLeScan(device(mac), -40, record);
        idle();
    }

    private static RegInfo stored(String mac) {
        return RegInfoManager.getInstance().find(mac);
    }

    private SwipeMenuListView list(SearchActivity activity) {
        return laidOut((SwipeMenuListView) activity.findViewById(R.id.swipeListView));
    }

    /**
     * Returns the resource id the status view's background was created from. This is how the tests
     * tell the connecting icon from the connected one.
     */
    private int statusIcon(SwipeMenuListView list, int row) {
        ConnectingView status = list.getChildAt(row).findViewById(R.id.iv_status);
        return shadowOf(status.getBackground()).getCreatedFromResId();
    }

    @Test
    public void scannedLightsAreStoredOnceAndListed() {
        SearchActivity activity = open();
        scan(YH_MAC, null, yhRecord());
        // The same light is seen twice, and a plain record with an unknown name is seen once. Only
        // one record is stored, listed under the default name "light-1".
        scan(YH_MAC, null, yhRecord());
        scan(OTHER_MAC, "Unknown", plainRecord());

        assertEquals(1, RegInfoManager.getInstance().findAll().size());
        assertEquals(RegInfo.YH_TYPE, stored(YH_MAC).getDevice_type());
        assertEquals(Arrays.asList("light-1"), texts(list(activity), R.id.tv_name));

        // Left by the back button, the screen stops the scan.
        Robolectric.buildActivity(SearchActivity.class).setup().pause().stop().destroy();
        // After the screen is destroyed, no LE scan callback is left registered.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void checkDeviceClassifiesRecords() {
        open();
        // In order: a valid RF record, the same record with a bad checksum, a record carrying
        // "ewellchip", a device named LVD-01, a record with "DA" one byte late, and a record with
        // an extra "DA" early.
        scan(RF_MAC, null, rfRecord(0xA7, true));
        scan(OTHER_MAC, null, rfRecord(0xA7, false));
        scan(EASY_MAC, "Easy-1", easyRecord());
        scan(NAMED_MAC, "LVD-01", plainRecord());
        byte[] lateDa = plainRecord();
        lateDa[14] = 'D';
        lateDa[15] = 'A';
        scan("11:22:33:44:55:06", null, lateDa);
        byte[] earlyDa = yhRecord();
        earlyDa[3] = 'D';
        earlyDa[4] = 'A';
        scan("11:22:33:44:55:07", null, earlyDa);

        assertEquals(RegInfo.RF_TYPE, stored(RF_MAC).getDevice_type());
        // The RF type byte 0xA7 is stored as the expand value.
        assertEquals(0xA7, stored(RF_MAC).getExpand_int());
        assertEquals(null, stored(OTHER_MAC));
        assertEquals(RegInfo.EASY_TYPE, stored(EASY_MAC).getDevice_type());
        assertEquals("Easy-1", stored(EASY_MAC).getName());
        assertEquals(RegInfo.POTHAI_TYPE, stored(NAMED_MAC).getDevice_type());
        assertEquals(null, stored("11:22:33:44:55:06"));
        assertEquals(null, stored("11:22:33:44:55:07"));
    }

    @Test
    public void tappingARowConnectsAndTappingAgainDisconnects() {
        SearchActivity activity = open();
        scan(YH_MAC, null, yhRecord());
        SwipeMenuListView list = list(activity);

        // The tapped row shows the connecting icon until acceptGatt completes the link with the YH
        // service and characteristic. It then shows the connected icon.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(R.mipmap.ic_light_connecting, statusIcon(list, 0));
        BluetoothGatt gatt = acceptGatt(YH_MAC, YH_SERVICE, YH_CHARACTERISTIC);
        assertTrue(bluetooth().isConnected());
        assertEquals(R.mipmap.ic_light_connected, statusIcon(list, 0));

        // A second tap on a connected row disconnects it and closes its GATT.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertFalse(bluetooth().isConnected());
        assertTrue(shadowOf(gatt).isClosed());

        // Seen again, the light's row is overwritten, not stored twice.
        scan(YH_MAC, null, easyRecord());
        assertEquals(1, RegInfoManager.getInstance().findAll().size());
        assertEquals(RegInfo.EASY_TYPE, stored(YH_MAC).getDevice_type());
    }

    @Test
    public void eachLightTypeConnects() throws Exception {
        // The RF light is given expand value 9. The LVD-01 name is set before the POTHAI connect,
        // and the 3 s of looper time let the delayed connects run before the test waits for all
        // three devices.
        bluetooth().connectDevice(new RegInfo("rf", RegInfo.REG_DEFAULT, RF_MAC, RegInfo.RF_TYPE, 9));
        BluetoothGatt rf = acceptGatt(RF_MAC, RF_SERVICE, RF_CHARACTERISTIC);
        shadowOf(device(NAMED_MAC)).setName("LVD-01");
        bluetooth().connectDevice(new RegInfo("LVD-01", RegInfo.REG_DEFAULT, NAMED_MAC, RegInfo.POTHAI_TYPE, -1));
        bluetooth().connectDevice(new RegInfo("Easy", RegInfo.REG_DEFAULT, EASY_MAC, RegInfo.EASY_TYPE, -1));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        waitFor(() -> bluetooth().getScannedDevice().size() == 3);

        // Clearing the log makes sure the last BluzManager entry comes from this send.
        ShadowLog.clear();
        bluetooth().sendColor(Color.rgb(0x12, 0x34, 0x56));
        // For 0x123456, the RF write is the expand value 9 followed by red, green and blue, and
        // the RFCOMM frame is 0x37, the three components, then 0.
        assertArrayEquals(new int[]{9, 0x12, 0x34, 0x56}, written(rf));
        byte[] frame = new byte[5];
        new java.io.DataInputStream(shadowOf(ShadowRfcommDevice.lastSocket).getOutputStreamSink()).readFully(frame);
        assertArrayEquals(new byte[]{0x37, 0x12, 0x34, 0x56, 0}, frame);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("BluzManager");
        // In the log, arg1 holds red in its third byte, then blue, then green: 0x12, 0x56, 0x34
        // gives 0x00125634.
        assertTrue(logs.get(logs.size() - 1).msg.endsWith("arg1=0x00125634 arg2=0x00000050"));
    }

    @Test
    public void linksThatGiveNoLightOrAreReplacedAreClosed() {
        // Lights without the colour characteristic: each link is closed when it drops.
        bluetooth().connectDevice(new RegInfo("yh", RegInfo.REG_DEFAULT, YH_MAC, RegInfo.YH_TYPE, RegInfo.EXPAND_TYPE_DEFAULT));
        // Each light is accepted with the other type's characteristic, so neither finds its colour
        // characteristic. Each link must then be closed when it drops.
        BluetoothGatt yh = acceptGatt(YH_MAC, YH_SERVICE, RF_CHARACTERISTIC);
        bluetooth().connectDevice(new RegInfo("rf", RegInfo.REG_DEFAULT, RF_MAC, RegInfo.RF_TYPE, 9));
        BluetoothGatt rf = acceptGatt(RF_MAC, RF_SERVICE, YH_CHARACTERISTIC);
        shadowOf(device(YH_MAC)).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        shadowOf(device(RF_MAC)).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        idle();
        assertTrue(shadowOf(yh).isClosed());
        assertTrue(shadowOf(rf).isClosed());

        // A second tap while the light still connects replaces the first link.
        bluetooth().connectDevice(new RegInfo("yh", RegInfo.REG_DEFAULT, OTHER_MAC, RegInfo.YH_TYPE, RegInfo.EXPAND_TYPE_DEFAULT));
        // Both connects happen before any link is accepted, so the first GATT opened for OTHER_MAC
        // must be closed.
        bluetooth().connectDevice(new RegInfo("yh", RegInfo.REG_DEFAULT, OTHER_MAC, RegInfo.YH_TYPE, RegInfo.EXPAND_TYPE_DEFAULT));
        assertTrue(shadowOf(shadowOf(device(OTHER_MAC)).getBluetoothGatts().get(0)).isClosed());

        // A bonded light removed before its delayed connect runs.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new java.util.HashSet<>(Arrays.asList(device(NAMED_MAC))));
        bluetooth().connectDevice(new RegInfo("LVD-01", RegInfo.REG_DEFAULT, NAMED_MAC, RegInfo.POTHAI_TYPE, -1));
        bluetooth().removeCheckedDevice(NAMED_MAC);
        // The light is removed before the 3 s of looper time let its delayed connect run. Nothing
        // is asserted, so the step only has to run without throwing.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
    }

    @Test
    public void longPressRenamesButAnEmptyNameChangesNothing() {
        SearchActivity activity = open();
        scan(YH_MAC, null, yhRecord());
        SwipeMenuListView list = list(activity);

        rename(list, "Desk lamp");
        assertEquals("Desk lamp", stored(YH_MAC).getName());
        // A name of only spaces counts as empty and leaves the stored name and the row text
        // unchanged.
        rename(list, "   ");
        assertEquals("Desk lamp", stored(YH_MAC).getName());
        assertEquals(Arrays.asList("Desk lamp"), texts(list(activity), R.id.tv_name));
    }

    private void rename(SwipeMenuListView list, String name) {
        // Calls the long-click listener directly instead of simulating a long press. The dialog's
        // EditText has no known id, so it is found by walking the decor view.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        AlertDialog dialog = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        EditText editText = findEditText((ViewGroup) dialog.getWindow().getDecorView());
        editText.setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Depth-first search that returns the first EditText found, or null if there is none. A
     * subtree that contains a match is searched a second time to return it.
     */
    private static EditText findEditText(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof EditText) {
                return (EditText) child;
            } else if (child instanceof ViewGroup && findEditText((ViewGroup) child) != null) {
                return findEditText((ViewGroup) child);
            }
        }
        return null;
    }

    @Test
    public void swipeThenDeleteDropsTheConnectionAndTheRecord() {
        SearchActivity activity = open();
        scan(YH_MAC, null, yhRecord());
        SwipeMenuListView list = list(activity);
        list.performItemClick(list.getChildAt(0), 0, 0);
        BluetoothGatt gatt = acceptGatt(YH_MAC, YH_SERVICE, YH_CHARACTERISTIC);
        // An RF light is scanned after the connect, so the list has two rows and is laid out
        // again.
        scan(RF_MAC, null, rfRecord(1, true));
        list = list(activity);

        swipeLeft(list, 0);
        ViewGroup row = (ViewGroup) list.getChildAt(0);
        View deleteButton = row.getChildAt(1);
        // The delete button, child 1 of the row, must have slid in from the right, with its x
        // below 320.
        assertTrue(deleteButton.getX() < 320);
        deleteButton.performClick();
        idle();

        assertFalse(bluetooth().isConnected());
        assertTrue(shadowOf(gatt).isClosed());
        assertEquals(null, stored(YH_MAC));
        // Deleting disconnects and closes the link, removes the record and leaves only the RF row,
        // "light-2".
        assertEquals(Arrays.asList("light-2"), texts(list(activity), R.id.tv_name));
    }

    /**
     * Sends a down event at x 300 in the middle of the row, moves to 250 and then 100, and lifts
     * at 100: a 200-pixel leftward drag over 30 ms. MusicListTest uses it too.
     */
    static void swipeLeft(SwipeMenuListView list, int row) {
        View child = list.getChildAt(row);
        float y = child.getTop() + child.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 250, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 100, y, 0));
    }
}
