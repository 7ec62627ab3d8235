/*
 * Starts MainActivity under Robolectric against a local HTTP server and saves what the activity
 * drew. The server starts and the proxy properties are set before the activity is built, so
 * plain-HTTP requests made during start-up reach that server. The server is stopped whether or not
 * the rest succeeds.
 */
package com.fenvezo.light;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.fenvezo.light.activity.MainActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import vendor.VendorServer;

/**
 * Starts the app the way Android would on a phone, with Robolectric as the host: the vendor server
 * replacement behind the JVM's proxy setting, App bound to its services, then MainActivity, whose
 * screen is saved as a PNG. Run by the README's start command only.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws Exception {
        HttpServer server = VendorServer.start(0, new File("stubs/vendor"));
        System.setProperty("http.proxyHost", "127.0.0.1");
        // The port is read back from the server because port 0 lets the system choose one. These
        // properties reroute only http URLs, not https.
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Robolectric runs main-looper tasks only when the looper is idled. This loop, about
            // two seconds in all, lets callbacks posted from background threads run.
            for (int i = 0; i < 20; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }
            View screen = activity.getWindow().getDecorView();
            // This needs the decor view already laid out by setup(). A zero width or height makes
            // createBitmap throw.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File png = new File("target/main-screen.png").getAbsoluteFile();
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Main screen: " + png);
        } finally {
            server.stop(0);
        }
    }
}
