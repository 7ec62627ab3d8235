/*
 * Connects a light through the Actions SDK path and checks the command values sent for a colour,
 * the integer colour conversions in Tools, how LightTool's repeating modes keep sending colours
 * and how ALL_STOP ends them, and how MusicList treats good and broken replies. Commands are read
 * back from the BluzManager log tag, and the tests clear it at chosen points so that only the
 * commands that follow are counted.
 */
package com.fenvezo.light;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.fenvezo.light.model.MusicEntity;
import com.fenvezo.light.model.MusicList;
import com.fenvezo.light.util.LightTool;
import com.fenvezo.light.util.Tools;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/**
 * The rules the app rests on: the Actions light's command values, the colour maths, LightTool's
 * modes and their stop, and the parsing of the online song list.
 */
public class LightRulesTest extends LightTestBase {
    static final String MAC = "44:22:33:44:55:01";

    /**
     * The newest BluzManager log line is the last command sent; with an empty log the get throws.
     */
    private static String lastCommand() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("BluzManager");
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void actionsLightPutsBlueInTheMiddleOrSendsOnlyThePercent() {
        connectPothai(MAC);
        bluetooth().sendColor(Color.rgb(0x12, 0x34, 0x56), 10);
        // 0x0a in arg2 is the 10 passed as the brightness, while arg1 is zero and carries no
        // colour.
        assertTrue(lastCommand().endsWith("arg1=0x00000000 arg2=0x00000a50"));
    }

    @Test
    public void colourMaths() {
        int[] hsl = new int[3];
        // Pure red gives hue 0, saturation 255 and lightness 127 on a 0 to 255 scale, and
        // converting back yields 254 for red, not 255.
        Tools.RGB2HSL(255, 0, 0, hsl);
        assertArrayEquals(new int[]{0, 255, 127}, hsl);
        int[] rgb = new int[3];
        Tools.HSL2RGB(0, 255, 127, rgb);
        assertArrayEquals(new int[]{254, 0, 0}, rgb);
        // Blue's hue is 170, two thirds of 255.
        Tools.RGB2HSL(0, 0, 255, hsl);
        assertEquals(170, hsl[0]);

        // calculateColor(8, white) gives 20 on each channel, and calculateColor(50, red) gives the
        // same 254, 0, 0 as the round trip above.
        assertEquals(Color.rgb(20, 20, 20), Tools.calculateColor(8, Color.WHITE));
        assertEquals(Color.rgb(254, 0, 0), Tools.calculateColor(50, Color.RED));
        // generalColor at 50 halves each channel: 200, 100, 0 becomes 100, 50, 0.
        assertEquals(Color.rgb(100, 50, 0), Tools.generalColor(50, 200, 100, 0));
        // getMinFromMs writes minutes and seconds: 125000 ms is 02:05, and one hour stays in
        // minutes as 60:00.
        assertEquals("02:05", Tools.getMinFromMs(125000));
        assertEquals("60:00", Tools.getMinFromMs(3600000));
    }

    @Test
    public void modesSendTheirColoursUntilStopped() throws Exception {
        connectPothai(MAC);
        LightTool.getInstance().setSplashProgress(100);
        LightTool.getInstance().startMode(LightTool.RED_QUICK);
        // The mode sends over time, so waitFor polls until four colours are logged. Each must be a
        // shade of red with no green or blue, and the second must equal calculateColor(10, RED).
        waitFor(() -> sentColors().size() >= 4);
        for (int color : sentColors()) {
            assertEquals(0, Color.green(color));
            assertEquals(0, Color.blue(color));
        }
        assertEquals(Tools.calculateColor(10, Color.RED), (int) sentColors().get(1));

        // Starting a new mode replaces RED_QUICK, and the log is cleared right after, so only
        // SINGLE_BREATH's colours count, starting at calculateColor(5, BLUE).
        LightTool.getInstance().startMode(LightTool.SINGLE_BREATH, Color.BLUE);
        ShadowLog.clear();
        waitFor(() -> sentColors().size() >= 2);
        assertEquals(Tools.calculateColor(5, Color.BLUE), (int) sentColors().get(0));

        // After ALL_STOP, 100 ms lets any send already under way land, then the log is cleared and
        // a further 200 ms must add no colour.
        LightTool.getInstance().startMode(LightTool.ALL_STOP);
        Thread.sleep(100);
        ShadowLog.clear();
        Thread.sleep(200);
        assertTrue(sentColors().isEmpty());
    }

    /**
     * One song object in JSON; the last parse case removes its group object.
     */
    private static final String SONG = "{\"id\":1,\"title\":\"T\",\"album\":null,\"artist\":\"A\",\"url\":\"u.mp3\","
            + "\"duration\":1000,\"size\":12,\"group\":{\"id\":2,\"name\":\"g\",\"desc\":\"d\"},"
            + "\"createDate\":\"2016\",\"introduction\":\"i\"}";

    @Test
    public void musicListParsesGoodAndBadReplies() {
        MusicList good = MusicList.parseJson("{\"code\":0,\"msg\":\"ok\",\"result\":[" + SONG + "]}");
        MusicEntity song = good.getResult().get(0);
        assertEquals("T", song.getTitle());
        assertEquals("u.mp3", song.getUrl());
        assertEquals(1000, song.getDuration());
        assertEquals(2, song.getGroup().getId());

        // A reply without a result field still parses, with a null result. A song missing its
        // group, or text that is not JSON, makes parseJson itself return null.
        assertNull(MusicList.parseJson("{\"code\":0,\"msg\":\"ok\"}").getResult());
        assertNull(MusicList.parseJson("{\"code\":0,\"msg\":\"ok\",\"result\":[" + SONG.replace(",\"group\":{\"id\":2,\"name\":\"g\",\"desc\":\"d\"}", "") + "]}"));
        assertNull(MusicList.parseJson("not json"));
    }
}
