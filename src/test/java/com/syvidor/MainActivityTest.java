/*
 * Runs MainActivity against the ad server that is started for each test and checks how the app
 * handles each outcome: the ad shown on start, GaldeZoAdNone when the request fails or finds no
 * ad, a new show on GaldeZoAdFetched, and the reload timing after GaldeZoAdDone. One test also
 * checks the options menu.
 */
package com.syvidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.galdezo.bt.GaldeZoAd;

import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import standin.AdServer;
import standin.Start;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends ServedTest {
    @Rule
    public TemporaryFolder m_oTemp = new TemporaryFolder();

    @Test
    public void opensWithAdInVisibleVideoLayout() {
        MainActivity oActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup oLayout = oActivity.findViewById(R.id.layout_video);
        assertEquals(View.VISIBLE, oLayout.getVisibility());
        assertTrue(oLayout.getChildAt(0) instanceof GaldeZoAd);
    }

    @Test
    public void optionsMenuHoldsSettings() {
        MainActivity oActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RoboMenu oMenu = new RoboMenu(oActivity);
        assertTrue(oActivity.onCreateOptionsMenu(oMenu));
        assertEquals(1, oMenu.size());
        assertEquals(R.id.menu_settings, oMenu.getItem(0).getItemId());
        assertEquals("Settings", oMenu.getItem(0).getTitle().toString());
    }

    @Test
    public void servedAdIsShown() throws Exception {
        VideoView vvMovie = Start.shownVideo(openWithAd().get());
        assertEquals("http://192.168.1.224:20380/a/android/video/demo_320x240.mp4",
                shadowOf(vvMovie).getVideoURIString());
    }

    @Test
    public void noAdOrFailedRequestTellsHandlerNone() throws Exception {
        // With nothing listening the connection fails; fetchAd catches this and reports
        // GaldeZoAdNone.
        m_oServer.stop(0);
        assertNoneTold();
        // An empty inventory file holds no zone, so the server answers 204, which fetchAd also
        // reports as GaldeZoAdNone.
        m_oServer = AdServer.start(m_oTemp.newFile().getPath());
        assertNoneTold();
    }

    private static void assertNoneTold() throws Exception {
        ShadowLog.clear();
        MainActivity oActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Start.runUntil(() -> ShadowLog.getLogsForTag("GaldeZo BT").stream()
                .anyMatch(p_oLog -> p_oLog.msg.equals("yy"))));
        ViewGroup oLayout = oActivity.findViewById(R.id.layout_video);
        // No ad was drawn, so the GaldeZoAd inside the video layout must have no child.
        assertEquals(0, ((ViewGroup) oLayout.getChildAt(0)).getChildCount());
    }

    @Test
    public void fetchedMessageShowsAdInVisibleLayout() throws Exception {
        MainActivity oActivity = openWithAd().get();
        ViewGroup oLayout = oActivity.findViewById(R.id.layout_video);
        oLayout.setVisibility(View.INVISIBLE);
        VideoView vvOld = Start.shownVideo(oActivity);
        ((GaldeZoAd) oLayout.getChildAt(0)).notifyApp("GaldeZoAdFetched");
        assertTrue(Start.runUntil(() -> Start.shownVideo(oActivity) != vvOld));
        assertEquals(View.VISIBLE, oLayout.getVisibility());
    }

    @Test
    public void videoEndReloadsTwiceAtOnceThenAfter30s() throws Exception {
        MainActivity oActivity = openWithAd().get();
        for (int nIdx = 1; nIdx <= 3; nIdx++) {
            VideoView vvOld = Start.shownVideo(oActivity);
            // Calls the completion listener that drawAd set, so GaldeZoAdDone reaches the app as
            // it does when a real video ends.
            shadowOf(vvOld).getOnCompletionListener().onCompletion(null);
            ShadowLooper.idleMainLooper(29, TimeUnit.SECONDS);
            // After 29 seconds the video must already be replaced after the first and second ends,
            // but still be the same after the third; one more second must then bring the third
            // reload.
            assertEquals(nIdx == 3, Start.shownVideo(oActivity) == vvOld);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            assertTrue(Start.runUntil(() -> Start.shownVideo(oActivity) != null && Start.shownVideo(oActivity) != vvOld));
        }
    }
}
