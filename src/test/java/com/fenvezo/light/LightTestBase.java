/*
 * Starts the vendor HTTP server once per test class and points the JVM's HTTP proxy at it. It also
 * grants the Bluetooth permissions before each test and stops any LightTool mode after it. Its
 * helpers connect a light through the app's BluetoothCoreV2Service and answer for the light
 * through Robolectric's Bluetooth shadows, then read back what the app sent: the latest GATT
 * bytes, or colours parsed from BluzManager log lines. Other helpers fill the media store and the
 * player's media info, and lay out lists so that their rows can be read. The server, the
 * provider's songs, the last socket and the amplitude are static, so they carry over between
 * tests.
 */
package com.fenvezo.light;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import com.fenvezo.light.app.App;
import com.fenvezo.light.model.bean.RegInfo;
import com.fenvezo.light.service.BluetoothCoreV2Service;
import com.fenvezo.light.util.LightTool;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import vendor.VendorServer;

/**
 * Runs the app on Robolectric with the vendor server replacement behind the JVM's proxy setting,
 * and makes the input a phone would give: lights, songs in the media store, media for the player.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {LightTestBase.ShadowRfcommDevice.class, LightTestBase.ShadowMicrophone.class})
public abstract class LightTestBase {
    // Service and characteristic UUIDs that the YH and RF lights offer, as acceptGatt builds them
    // on the simulated device.
    static final String YH_SERVICE = "00001803-0000-1000-8000-00805f9b34fb";
    static final String YH_CHARACTERISTIC = "00002a06-0000-1000-8000-00805f9b34fb";
    static final String RF_SERVICE = "0000ffb0-0000-1000-8000-00805f9b34fb";
    static final String RF_CHARACTERISTIC = "0000ffb2-0000-1000-8000-00805f9b34fb";
    // Matches only colour commands, key 0x0483 with arg2 0x00000050, and captures arg1 as hex; the
    // percent-only command, whose arg2 is 0x00000a50, is not matched.
    private static final Pattern COLOR_COMMAND = Pattern.compile("key=0x0483 arg1=0x(\\w+) arg2=0x00000050");

    protected static HttpServer server;
    // A relative path, so it is resolved against the directory the tests run from.
    protected static File serverData = new File("stubs/vendor");

    @BeforeClass
    public static void startServer() throws Exception {
        // The port is read back from the running server rather than fixed, so the proxy setting
        // always names the port actually in use.
        server = VendorServer.start(0, serverData);
        // Requests that follow the JVM's default proxy setting then go to the local server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Before
    public void grantPermissions() {
        // Granted before every test, because Robolectric gives each test a fresh application.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN);
    }

    @After
    public void stopLightMode() {
        // Stops any running mode, so that its colours don't reach the next test's log.
        LightTool.getInstance().startMode(LightTool.ALL_STOP);
    }

    protected static void idle() {
        // Runs only the tasks already due; delayed tasks need idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds, for work done on other threads.
     */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 200 rounds of 20 ms of looper time plus 50 ms of real sleep, about 10 s of wall
        // time, before the final assert.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        // Checks once more, so a success that comes after the last round still passes; otherwise
        // the test fails with this message.
        assertTrue("condition not reached", condition.call());
    }

    protected static BluetoothCoreV2Service bluetooth() {
        // Idles first, so that pending main-looper work has run before the service is fetched.
        idle();
        return App.getInstance().getBluetoothCoreV2Service();
    }

    protected static BluetoothDevice device(String mac) {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
    }

    /**
     * Connects a YH light through the service, as a tap on its row does, and returns its GATT.
     */
    protected static BluetoothGatt connectYH(String mac) {
        bluetooth().connectDevice(new RegInfo("light-1", RegInfo.REG_DEFAULT, mac, RegInfo.YH_TYPE, RegInfo.EXPAND_TYPE_DEFAULT));
        // The connect call opens a GATT, and acceptGatt answers it as the light would.
        return acceptGatt(mac, YH_SERVICE, YH_CHARACTERISTIC);
    }

    protected static BluetoothGatt connectRF(String mac, int type) {
        // type is the RF light's expand type, passed into RegInfo.
        bluetooth().connectDevice(new RegInfo("light-1", RegInfo.REG_DEFAULT, mac, RegInfo.RF_TYPE, type));
        return acceptGatt(mac, RF_SERVICE, RF_CHARACTERISTIC);
    }

    /**
     * Connects a light of the Actions SDK; its stand-in logs each colour command it sends.
     */
    protected static void connectPothai(String mac) {
        // The device is given the same name as the RegInfo before the connection starts.
        shadowOf(device(mac)).setName("LVD-01");
        bluetooth().connectDevice(new RegInfo("LVD-01", RegInfo.REG_DEFAULT, mac, RegInfo.POTHAI_TYPE, -1));
        // Once the connection has settled, the log is cleared, so lastCommand and sentColors see
        // only what the test makes the app send.
        idle();
        ShadowLog.clear();
    }

    /**
     * The colours sent to the Actions SDK light so far, decoded from its log.
     */
    protected static List<Integer> sentColors() {
        List<Integer> colors = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BluzManager")) {
            Matcher m = COLOR_COMMAND.matcher(item.msg);
            if (m.find()) {
                // arg1 holds red in bits 16 to 23, blue in bits 8 to 15 and green in the low byte,
                // so rgb 0x12, 0x34, 0x56 would appear as 0x125634.
                int value = Integer.parseInt(m.group(1), 16);
                colors.add(Color.rgb(value >> 16 & 0xFF, value & 0xFF, value >> 8 & 0xFF));
            }
        }
        return colors;
    }

    /**
     * The light answers the connection with a service holding the given characteristic.
     */
    protected static BluetoothGatt acceptGatt(String mac, String service, String characteristic) {
        // The newest GATT on the device is the one opened by the latest connect.
        List<BluetoothGatt> gatts = shadowOf(device(mac)).getBluetoothGatts();
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        BluetoothGattService gattService = new BluetoothGattService(UUID.fromString(service),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // Readable and writable, so the app can both read the characteristic and write its colour
        // bytes to it.
        gattService.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(characteristic),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_WRITE | BluetoothGattCharacteristic.PERMISSION_READ));
        // The service is made discoverable before the connection is reported, so that any service
        // discovery after the connect finds it.
        shadowOf(gatt).addDiscoverableService(gattService);
        shadowOf(device(mac)).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        idle();
        return gatt;
    }

    protected static int[] written(BluetoothGatt gatt) {
        // Read as unsigned values, so a written byte 0xFF comes back as 255, not -1.
        byte[] bytes = shadowOf(gatt).getLatestWrittenBytes();
        int[] values = new int[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            values[i] = bytes[i] & 0xFF;
        }
        return values;
    }

    /**
     * Songs in the phone's media store, each {name, artist, path, duration ms}; the player knows
     * each path.
     */
    protected static void mediaStore(final Object[]... songs) {
        for (Object[] song : songs) {
            // Each path is registered with ShadowMediaPlayer, with its duration and a 10 ms
            // preparation delay, so the player can load it.
            playable((String) song[2], (Integer) song[3]);
        }
        // The provider is registered under the media authority, the one that MediaStore URIs use.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        // songs is static, so every query sees the array set here until the next call replaces it.
        MediaProvider.songs = songs;
    }

    protected static void playable(String path, int duration) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(duration, 10));
    }

    public static class MediaProvider extends ContentProvider {
        /**
         * Empty by default, so a query made before mediaStore returns no rows.
         */
        static Object[][] songs = new Object[0][];

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Audio.Media._ID,
                    MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.ARTIST,
                    MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION});
            for (int i = 0; i < songs.length; i++) {
                // _ID numbers the rows from 1; the other columns come straight from each song
                // array in the order name, artist, path, duration.
                cursor.addRow(new Object[]{i + 1, songs[i][0], songs[i][1], songs[i][2], songs[i][3]});
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Lights answer insecure RFCOMM the way Robolectric answers secure RFCOMM; the last socket is
     * kept so that a test can read what was sent.
     */
    @Implements(BluetoothDevice.class)
    public static class ShadowRfcommDevice extends ShadowBluetoothDevice {
        /**
         * Static, so only the newest socket is kept, and it stays from one test to the next.
         */
        static BluetoothSocket lastSocket;

        @Implementation
        protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            // Delegates to the shadow's secure RFCOMM method, so an insecure socket behaves the
            // same way.
            lastSocket = createRfcommSocketToServiceRecord(uuid);
            return lastSocket;
        }
    }

    /**
     * The microphone hears the level a test sets.
     */
    @Implements(MediaRecorder.class)
    public static class ShadowMicrophone extends ShadowMediaRecorder {
        /**
         * Starts at 0, a silent microphone; it is volatile so that a value set by the test is seen
         * on other threads.
         */
        static volatile int amplitude;

        @Implementation
        protected int getMaxAmplitude() {
            return amplitude;
        }
    }

    /** Lays a list out on a 320 x 600 px screen, so that its rows exist as children. */
    protected static <L extends android.widget.ListView> L laidOut(L list) {
        // A fixed 320 x 600 px size makes the list create only the rows that fit.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 600);
        return list;
    }

    protected static List<String> texts(android.widget.ListView list, int id) {
        List<String> texts = new ArrayList<>();
        // Reads only the rows currently attached as children, one text per row in order.
        for (int i = 0; i < list.getChildCount(); i++) {
            // A row without the given id makes this throw.
            android.widget.TextView view = list.getChildAt(i).findViewById(id);
            texts.add(view.getText().toString());
        }
        return texts;
    }
}
