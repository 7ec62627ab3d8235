/*
 * Runs light animation modes on a lamp by sending a stream of colors through the Bluetooth
 * service. Each mode is a CancelCallable loop submitted to one single-thread executor, so at most
 * one loop runs at a time and the next waits in the queue. startMode stops the current loop by
 * setting its volatile stop flag, then runMode queues the new one; each loop checks the flag at
 * every step and so ends within one step. The brightness and speed setters change static fields
 * that running loops read at every step.
 */
package com.fenvezo.light.util;

import android.graphics.Color;

import com.fenvezo.light.app.App;
import com.fenvezo.light.service.BluetoothCoreV2Service;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

/**
 *  场景模式控制类
 */
public class LightTool {


    /**
     * Matches no case in runMode, so startMode(ALL_STOP) stops the running loop and starts
     * nothing.
     */
    public final static int ALL_STOP = -1;

    public static final int RED_QUICK = 1;

    public static final int THREE_BREATH = 2;

    public static final int THREE_CHANGE = 3;

    public static final int SUN_RISE = 6;

    public static final int SINGLE_BREATH = 5;

    public static final int RED_BREATH = 9;

    public static final int ILOVEYOU = 7;

    public static final int IMISSYOU = 8;

    /**
     * Scale for setBrightnessProgress: progress 100 gives 70 + 7 = 77.
     */
    static final int MAX_BRIGHTNESS = 70;

    /**
     * Longest step time in ms for setSplashProgress; progress 0 gives 4000, progress 100 gives
     * 4000 - 3990 = 10.
     */
    static final int MAX_SPLASH_PERIOD = 4000;

    /**
     * Longest breath step in ms; progress 100 gives 200 - 195 = 5.
     */
    static final int MAX_BREATH_TIME = 200;

    /**
     * Level used by threeChange for its bright phase.
     */
    private static int mBirghtNess = 35;

    /**
     * Step time in ms for redQuick, which sleeps a fifth of it per step, and for threeChange.
     */
    private static int mDuration = 2000;

    /**
     * Sleep per breath step: used whole by singleColor and halved by threeBreath.
     */
    private static int mBreathDuration = 100;

    /**
     * Breath modes cap their ramp at this value minus 20, but never below 6.
     */
    private static int mBreathBrightNess = 35;

    /**
     * Created lazily by getInstance and never replaced, so release affects every later caller too.
     */
    private static LightTool instance = null;

    /**
     * One worker thread: a queued mode starts only after the current loop returns.
     */
    private ExecutorService executorService;

    /**
     * The loop most recently queued by runMode; null before any mode, after release, or after an
     * unknown mode.
     */
    private CancelCallable cancelCallable;

    private final String tag = "LightTool";

    private LightTool() {
        executorService = Executors.newSingleThreadExecutor();
    }

    private static final String DEVICE_NAME_LIST = "DEVICE_NAME_LIST";

    private BluetoothCoreV2Service mBluetoothCoreV2Service;

    public void setBluetoothCoreV2Service(BluetoothCoreV2Service bluetoothCoreV2Service){
        mBluetoothCoreV2Service = bluetoothCoreV2Service;
    }

    public static LightTool getInstance() {
        if (instance == null) {
            instance = new LightTool();
        }
        return instance;
    }

    public void startMode(int mode) {
        startMode(mode, 0);
    }

    public void startMode(int mode, int singleColor) {
        // cancel only sets the flag; the old loop keeps running on the worker until its next
        // check, and the new task waits behind it.
        if (cancelCallable != null) {
            cancelCallable.cancel();
            try {
                // Since cancel has set mStop, this call on the caller's thread returns at once:
                // every CancelCallable checks the flag before its first send.
                cancelCallable.call();
                runMode(mode, singleColor);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            runMode(mode, singleColor);
        }
    }

    public void release() {
        // The running mode is stopped; shutdown alone lets its loop run on.
        if (cancelCallable != null) {
            cancelCallable.cancel();
        }
        cancelCallable = null;
        // After shutdown the executor rejects new tasks while getInstance still returns this
        // instance, so a later mode start throws RejectedExecutionException.
        executorService.shutdown();
    }

    public void runMode(int mode, int singleColor) {
        // Cleared first so an unknown mode leaves nothing to cancel. runMode does not stop the
        // previous loop itself; a looping mode left running holds the only worker, so call
        // startMode instead.
        cancelCallable = null;
        switch (mode) {
            case RED_QUICK:
                cancelCallable = redQuickCallable();
                executorService.submit(new FutureTask(cancelCallable));
                break;

            case THREE_BREATH:
                cancelCallable = threeBreathCallable();
                executorService.submit(new FutureTask(cancelCallable));
                break;

            case THREE_CHANGE:
                cancelCallable = threeChangeCallable();
                executorService.submit(new FutureTask(cancelCallable));
                break;
            case SUN_RISE:
                cancelCallable = sunRiseCallable();
                executorService.submit(new FutureTask(cancelCallable));
                break;

            case SINGLE_BREATH:
            // Both breathing modes use the caller's singleColor, which is 0 when started through
            // startMode(mode).
            case RED_BREATH:
                cancelCallable = singleColorCallable(singleColor);
                executorService.submit(new FutureTask(cancelCallable));
                break;
            case IMISSYOU:
                cancelCallable = iMissYouCallable();
                executorService.submit(new FutureTask(cancelCallable));
                break;
            case ILOVEYOU:
                cancelCallable = iLoveYouCallable();
                executorService.submit(new FutureTask(cancelCallable));
                break;
        }
    }

    /**
     * Maps progress 0..100 to 7..77; 50 gives 35 + 7 = 42. At progress 27 or less the breath
     * ramps keep one step each way, 5 up and 6 down.
     */
    public void setBrightnessProgress(int progress) {
        mBirghtNess = ((progress * MAX_BRIGHTNESS) / 100) + 7;
        mBreathBrightNess = ((progress * MAX_BRIGHTNESS) / 100) + 7;
    }

    public void setSplashProgress(int progress) {
        // Linear from 4000 ms at progress 0 down to 10 ms at 100; progress 50 gives -1995 + 4000 =
        // 2005 ms and breath -97 + 200 = 103 ms, as division truncates toward zero.
        mDuration = (-progress * (MAX_SPLASH_PERIOD - 10)) / 100 + MAX_SPLASH_PERIOD;
        mBreathDuration = (-progress * (MAX_BREATH_TIME - 5)) / 100 + MAX_BREATH_TIME;
    }

    public void sendColor(int value) {
        sendColor(value, 0);
    }

    public void sendColor(int value ,int brightness){
        // Fetches the service from App on every send instead of using the field set by
        // setBluetoothCoreV2Service; without a service the color is dropped silently.
        BluetoothCoreV2Service service = App.getInstance().getBluetoothCoreV2Service();
        if (service != null){
            service.sendColor(value,brightness);
        }
    }

    public boolean isConnected(){
        // Uses the field set through setBluetoothCoreV2Service; false until one is set.
        return mBluetoothCoreV2Service != null ? mBluetoothCoreV2Service.isConnected() : false;

    }

    public int getColor(){
        // Returns 0 while no service is set.
        return mBluetoothCoreV2Service != null ? mBluetoothCoreV2Service.getColor() : 0;


    }

    /**
     * Ramps up from 5 to mBreathBrightNess - 21, then down to 6, one step per mBreathDuration, and
     * at least one step each way. With the default 35 that is 5..14 up and 15..6 down.
     */
    private CancelCallable singleColorCallable(final int color) {
        return new CancelCallable() {
            @Override
            public Object call() throws Exception {
                // mStop is checked before every step, so a cancel ends the loop after at most one
                // mBreathDuration sleep.
                while (!mStop) {
                    int c;
                    for (int i = 5; i < Math.max(mBreathBrightNess - 20, 6); i++) {
                        if (mStop) {
                            return null;
                        }
                        c = Tools.calculateColor(i, color);
                        sendColor(c);
                        try {
                            Thread.sleep(mBreathDuration);
                        } catch (Exception e) {

                        }
                    }

                    for (int i = Math.max(mBreathBrightNess - 20, 6); i > 5; i--) {
                        if (mStop) {
                            return null;
                        }
                        c = Tools.calculateColor(i, color);
                        sendColor(c);
                        try {
                            Thread.sleep(mBreathDuration);
                        } catch (Exception e) {
                        }
                    }
                }
                return null;
            }
        };
    }

    private CancelCallable redQuickCallable() {
        return new CancelCallable() {
            @Override
            public Object call() throws Exception {
                while (!mStop) {
                    int color = Color.RED;
                    // Six steps up, 0 to 50 by 10, then six down; 50 and 0 are each sent twice at
                    // the turns. With mDuration 2000 each step sleeps 400 ms, about 4.8 s per
                    // cycle.
                    for (int i = 0; i <= 50; i = i + 10) {
                        if (mStop) {
                            return null;
                        }
                        color = Tools.calculateColor(i, Color.RED);
                        sendColor(color);
                        try {
                            Thread.sleep(mDuration / 5);
                        } catch (Exception e) {
                        }
                    }

                    for (int i = 50; i >= 0; i = i - 10) {
                        if (mStop) {
                            return null;
                        }
                        color = Tools.calculateColor(i, Color.RED);
                        sendColor(color);
                        try {
                            Thread.sleep(mDuration / 5);
                        } catch (Exception e) {
                        }
                    }
                }
                return null;
            }
        };
    }

    private CancelCallable threeChangeCallable() {
        return new CancelCallable() {
            // Yellow, purple and red, in that order.
            int[] mColors = new int[]{Color.YELLOW, Color.rgb(128, 0, 128), Color.RED};

            @Override
            public Object call() throws Exception {
                while (!mStop) {
                    for (int i = 0; i < 3; i++) {
                        if (mStop) {
                            return null;
                        }
                        // Each color shows at level mBirghtNess for mDuration, then at level 5 for
                        // mDuration / 3; the defaults give 2000 ms and 666 ms.
                        int calColor = Tools.calculateColor(mBirghtNess, mColors[i]);
                        sendColor(calColor);

                        try {
                            Thread.sleep(mDuration);
                        } catch (Exception e) {

                        }

                        if (mStop) {
                            return null;
                        }

                        calColor = Tools.calculateColor(5, mColors[i]);
                        sendColor(calColor);
                        try {
                            Thread.sleep(mDuration / 3);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }

                return null;
            }


        };
    }

    private CancelCallable sunRiseCallable() {
        return new CancelCallable() {
            @Override
            public Object call() throws Exception {
                // runs the sunrise sequence once
                if (!mStop) {
                    // Three fixed reds 220 ms apart open the sequence; its timing ignores the
                    // speed setting.
                    int color = Color.rgb(170, 0, 0);
                    sendColor(color);
                    try {
                        Thread.sleep(220);
                    } catch (Exception e) {

                    }

                    if (mStop) {
                        return null;
                    }
                    color = Color.rgb(187, 0, 0);
                    sendColor(color);
                    try {
                        Thread.sleep(220);
                    } catch (Exception e) {

                    }

                    if (mStop) {
                        return null;
                    }
                    color = Color.rgb(255, 0, 0);
                    sendColor(color);
                    try {
                        Thread.sleep(220);
                    } catch (Exception e) {

                    }

                    if (mStop) {
                        return null;
                    }

                    int g = 0;
                    // 205 steps raise green from 0 to 204, sleeping 280 ms before each send, about
                    // 57 s in all; an interrupted sleep skips that step's send.
                    for (g = 0; g <= 204; g++) {
                        if (mStop) {
                            return null;
                        }
                        try {
                            Thread.sleep(280);
                            color = Color.rgb(255, g, 0);
                            sendColor(color);
                        } catch (Exception e) {
                        }

                    }

                    if (mStop) {
                        return null;
                    }

                    // The loop exits with g at 205, so the final ramp is based on rgb(255, 205, 0)
                    // rather than the last color sent.
                    color = Color.rgb(255, g, 0);
                    // Sixteen levels, 50 to 65, at 208 ms each, about 3.3 s, before ending on
                    // white at brightness 255.
                    for (int bright = 50; bright <= 65; bright++) {
                        if (mStop) {
                            return null;
                        }
                        int tmp = Tools.calculateColor(bright, color);
                        sendColor(tmp);
                        try {
                            Thread.sleep(208);
                        } catch (Exception e) {
                        }
                    }
                    sendColor(Color.WHITE,255);
                }
                return null;
            }
        };
    }

    private CancelCallable iMissYouCallable() {
        return new CancelCallable() {
            @Override
            public Object call() throws Exception {
                // One cycle: two reds for 80 and 100 ms, 41 green steps from 0 to 200 at 30 ms,
                // then six levels from 50 to 75 at 50 ms, about 1.7 s in all.
                while (!mStop) {

                    if (mStop) {
                        break;
                    }
                    int color = Color.rgb(187, 0, 0);
                    sendColor(color);
                    try {
                        Thread.sleep(80);
                    } catch (Exception e) {

                    }

                    if (mStop) {
                        break;
                    }
                    color = Color.rgb(255, 0, 0);
                    sendColor(color);
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {

                    }

                    if (mStop) {
                        break;
                    }

                    int g = 0;

                    for (g = 0; g <= 204; g += 5) {
                        if (mStop) {
                            return null;
                        }
                        try {
                            Thread.sleep(30);
                            color = Color.rgb(255, g, 0);
                            sendColor(color);
                        } catch (Exception e) {
                        }
                    }

                    if (mStop) {
                        break;
                    }

                    // g ends at 205 here, as in the sunrise mode.
                    color = Color.rgb(255, g, 0);
                    for (int bright = 50; bright <= 75; bright += 5) {
                        if (mStop) {
                            return null;
                        }
                        int tmp = Tools.calculateColor(bright, color);
                        // Each level is also sent as the brightness argument.
                        sendColor(tmp, bright);
                        try {
                            Thread.sleep(50);
                        } catch (Exception e) {
                        }
                    }
                }
                return null;
            }
        };
    }

    private CancelCallable iLoveYouCallable() {
        return new CancelCallable() {
            @Override
            public Object call() throws Exception {
                while (!mStop) {
                    int color;
                    // Levels 0, 20, 40, 60 and back down, 100 ms each: eight steps, 800 ms per
                    // cycle, with 60 and 0 sent twice at the turns.
                    for (int i = 0; i <= 60; i += 20) {
                        if (mStop) {
                            return null;
                        }
                        color = Tools.calculateColor(i, Color.RED);
                        sendColor(color);
                        try {
                            Thread.sleep(100);
                        } catch (Exception e) {
                        }
                    }

                    for (int i = 60; i >= 0; i -= 20) {
                        if (mStop) {
                            return null;
                        }
                        color = Tools.calculateColor(i, Color.RED);
                        sendColor(color);
                        try {
                            Thread.sleep(100);
                        } catch (Exception e) {
                        }
                    }
                }

                return null;
            }
        };
    }

    private CancelCallable threeBreathCallable() {
        return new CancelCallable() {
            // One parsed hex color, then purple, then red, each breathed once per cycle.
            int[] mColors = new int[]{Color.parseColor("#b66f00"), Color.rgb(128, 0, 128), Color.RED};

            @Override
            public Object call() throws Exception {
                while (!mStop) {
                    for (int colorIndex = 0; colorIndex < mColors.length; colorIndex++) {
                        int c;
                        // Same ramps as singleColorCallable at half the step time; the defaults
                        // give 20 steps of 50 ms per color, 3 s per cycle.
                        for (int i = 5; i < Math.max(mBreathBrightNess - 20, 6); i++) {
                            if (mStop) {
                                return null;
                            }
                            c = Tools.calculateColor(i, mColors[colorIndex]);
                            sendColor(c);
                            try {
                                Thread.sleep(mBreathDuration / 2);
                            } catch (Exception e) {
                            }
                        }

                        for (int i = Math.max(mBreathBrightNess - 20, 6); i > 5; i--) {
                            if (mStop) {
                                return null;
                            }
                            c = Tools.calculateColor(i, mColors[colorIndex]);
                            sendColor(c);
                            try {
                                Thread.sleep(mBreathDuration / 2);
                            } catch (Exception e) {
                            }
                        }
                    }
                }
                return null;
            }
        };
    }

    /**
     * Inner class, so each loop reads LightTool's current settings and sends through its
     * sendColor.
     */
    abstract class CancelCallable implements Callable<Object> {
        /**
         * volatile so a cancel from the caller's thread is seen by the worker thread. It is never
         * reset, so a cancelled instance stays stopped.
         */
        protected volatile boolean mStop = false;

        protected void cancel() {
            mStop = true;
        }
    }

}
