/*
 * Robolectric tests of start-up built on LightTestBase. They start MainActivity and check the
 * bound services, the device names stored in the DEVICE_NAME_LIST preferences, the first screen,
 * and what happens when the name server is down or the main screen closes; one test parses
 * DeviceCode replies directly.
 */
package com.fenvezo.light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.fenvezo.light.activity.MainActivity;
import com.fenvezo.light.app.App;
import com.fenvezo.light.model.DeviceCode;
import com.fenvezo.light.model.bean.RegInfo;
import com.fenvezo.light.model.dao.RegInfoManager;
import com.fenvezo.light.service.BluetoothCoreV2Service;
import com.fenvezo.light.util.LightTool;
import com.fenvezo.light.widget.LightStateButton;
import com.fenvezo.light.widget.LightStateButtonCompat;

import org.junit.Test;
import org.robolectric.Robolectric;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The start binds both services, loads the device names and shows the main screen.
 */
public class AppStartTest extends LightTestBase {

    /**
     * Null until a name list has been stored, which the tests take as the sign that loading
     * finished.
     */
    private Set<String> storedNames() {
        return App.getInstance().getSharedPreferences("DEVICE_NAME_LIST", Context.MODE_PRIVATE)
                .getStringSet("DEVICE_NAME_LIST", null);
    }

    @Test
    public void startBindsServicesFetchesNamesAndShowsMainScreen() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Nothing but the request holds its callback, while its answer waits for the main thread.
        idle();
        // The sleep and the collection both come before waitFor, so stored names show the callback
        // outlived a garbage collection.
        Thread.sleep(500);
        System.gc();
        waitFor(() -> storedNames() != null);

        assertNotNull(App.getInstance().getMusicService());
        assertNotNull(App.getInstance().getBluetoothCoreV2Service());
        assertEquals(new HashSet<>(Arrays.asList("LVD-01", "LVD-02", "FV-Light")), storedNames());
        assertEquals(activity.getString(R.string.app_name),
                ((android.widget.TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        assertNotNull(activity.findViewById(R.id.lightPanelView));
        LightStateButtonCompat button = activity.findViewById(R.id.lightStateButtonCompat);
        assertEquals(LightStateButton.ConnectState.SEARCH, button.getConnectState());
    }

    @Test
    public void namesStoredBeforeStayInUseWhenTheServerIsDown() throws Exception {
        // With the server stopped the name request fails, so the list stored just before must be
        // left as it is.
        server.stop(0);
        try {
            App.getInstance().updateDeviceNameList(Arrays.asList("Stored-Light"));
            Robolectric.buildActivity(MainActivity.class).setup();
            Thread.sleep(300);
            idle();
            assertEquals(new HashSet<>(Arrays.asList("Stored-Light")), storedNames());

            // A scanned device carrying the stored name is registered with RegInfo.POTHAI_TYPE, so
            // the kept list is still used when scan results are matched.
            bluetooth().scanLeDevice(true, null);
            shadowOf(device("77:22:33:44:55:01")).setName("Stored-Light");
            shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback()
                    .onLeScan(device("77:22:33:44:55:01"), -40, SearchActivityTest.plainRecord());
            assertEquals(RegInfo.POTHAI_TYPE, RegInfoManager.getInstance().find("77:22:33:44:55:01").getDevice_type());
        } finally {
            // Restarts the server for the following tests even when an assertion failed.
            startServer();
        }
    }

    @Test
    public void theNamesAreAskedForWithAGetThatCarriesItsParametersInTheQuery() throws Exception {
        List<String> asked = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port; the recorder notes each request's method and
        // query, then answers 404 with no body.
        HttpServer recorder = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        recorder.createContext("/", exchange -> {
            asked.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getQuery());
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        recorder.start();
        // Moving http.proxyPort to the recorder sends the request there; the finally block
        // restores the base server's port.
        System.setProperty("http.proxyPort", String.valueOf(recorder.getAddress().getPort()));
        try {
            waitFor(() -> !asked.isEmpty());
            assertEquals("GET aaa=bbb", asked.get(0));
        } finally {
            recorder.stop(0);
            System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        }
    }

    @Test
    public void closingTheMainScreenStopsTheRunningLightEffect() throws Exception {
        org.robolectric.android.controller.ActivityController<MainActivity> main =
                Robolectric.buildActivity(MainActivity.class).setup();
        BluetoothCoreV2Service service = bluetooth();
        // Two colour readings 500 ms apart after destroy must match, so the effect started here
        // must no longer be changing the colour.
        LightTool.getInstance().startMode(LightTool.THREE_BREATH);
        try {
            main.pause().stop().destroy();
            Thread.sleep(200);
            int color = service.getColor();
            Thread.sleep(500);
            assertEquals(color, service.getColor());
        } finally {
            // Clears the LightTool singleton by reflection, so later tests get a new instance
            // rather than this one.
            java.lang.reflect.Field instance = LightTool.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    @Test
    public void deviceCodeParsesGoodAndBadReplies() {
        DeviceCode good = DeviceCode.parseJson("{\"code\":0,\"result\":[\"LVD-01\",\"X-2\"]}");
        assertEquals(0, good.getCode());
        assertEquals(Arrays.asList("LVD-01", "X-2"), good.getResult());
        // Non-JSON and a reply missing result both keep the default code; an empty result with
        // code 3 still parses and keeps 3.
        assertTrue(DeviceCode.parseJson("<html>error</html>").getCode() != 0);
        assertTrue(DeviceCode.parseJson("{\"code\":0}").getCode() != 0);
        assertEquals(3, DeviceCode.parseJson("{\"code\":3,\"result\":[]}").getCode());
    }
}
