/*
 * Opens MainActivity with a served ad and checks the views drawAd builds under their ids, the tap
 * intent, pause and resume through both the activity lifecycle and the pause button, and
 * refreshLayout's scaling at two window widths. The expected URLs, the colours and the 480x360 ad
 * size are those of the inventory that ServedTest loads.
 */
package com.galdezo.bt.worker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.VideoView;

import com.galdezo.bt.GaldeZoAd;
import com.galdezo.bt.object.Content;
import com.syvidor.MainActivity;
import com.syvidor.ServedTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import standin.Start;

@RunWith(RobolectricTestRunner.class)
public class AdRendererTest extends ServedTest {
    @Test
    public void shownAdHoldsItsTypedViewsAndOpaqueDefaultColours() throws Exception {
        MainActivity oActivity = openWithAd().get();
        ViewGroup oAd = adLayout(oActivity);
        assertNotNull(((ImageView) oAd.findViewById(10001)).getDrawable());
        assertArrayEquals(new int[] {Color.parseColor("#102040"), Color.parseColor("#204080"),
                Color.parseColor("#3060c0"), Color.parseColor("#4080ff")},
                ((GradientDrawable) oAd.findViewById(10003).getBackground()).getColors());
        assertNotNull(((ImageView) oAd.findViewById(10004)).getDrawable());
        assertTrue(oAd.findViewById(10005) instanceof WebView);
        VideoView vvMovie = oAd.findViewById(10006);
        assertEquals("http://192.168.1.224:20380/a/android/video/demo_320x240.mp4", shadowOf(vvMovie).getVideoURIString());
        // Playing at once because drawAd calls start right after adding the video.
        assertTrue(vvMovie.isPlaying());
        // Draws again from a default Content on this thread; the layout is then looked up afresh,
        // and each of its default background colours must have alpha 255.
        new AdPusher(oActivity, (GaldeZoAd) oAd.getParent(), new Content()).run();
        for (int nColor : ((GradientDrawable) adLayout(oActivity).findViewById(10003).getBackground()).getColors()) {
            assertEquals(255, Color.alpha(nColor));
        }
    }

    @Test
    public void tapOpensClickUrl() throws Exception {
        MainActivity oActivity = openWithAd().get();
        // A click on the ad layout itself reaches drawAd's listener, which must start an
        // ACTION_VIEW for the click URL.
        adLayout(oActivity).performClick();
        Intent oIntent = shadowOf(oActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, oIntent.getAction());
        assertEquals("http://www.adnetwork.example/click/9001", oIntent.getDataString());
    }

    @Test
    public void pauseKeepsBannerAndPausesVideoResumeUndoesIt() throws Exception {
        ActivityController<MainActivity> oController = openWithAd();
        ViewGroup oAd = adLayout(oController.get());
        View ivBanner = oAd.findViewById(10004);
        VideoView vvMovie = oAd.findViewById(10006);
        // The activity's lifecycle pause is expected to show the banner and stop the video, and
        // the lifecycle resume to undo both.
        oController.pause();
        assertEquals(View.VISIBLE, ivBanner.getVisibility());
        assertFalse(vvMovie.isPlaying());
        oController.resume();
        assertEquals(View.GONE, ivBanner.getVisibility());
        assertTrue(vvMovie.isPlaying());
        // The pause button chooses by m_bPaused: the lifecycle resume has cleared it, so the first
        // click pauses and the second resumes.
        oAd.findViewById(10005).performClick();
        assertEquals(View.VISIBLE, ivBanner.getVisibility());
        assertFalse(vvMovie.isPlaying());
        oAd.findViewById(10005).performClick();
        assertEquals(View.GONE, ivBanner.getVisibility());
        assertTrue(vvMovie.isPlaying());
    }

    @Test
    public void adWiderThanWindowIsScaledToItsWidth() throws Exception {
        ViewGroup oAd = adLayout(openWithAd().get());
        // The size is waited for rather than read at once, because refreshLayout runs from a post
        // after onSizeChanged; 480x360 in a 320-pixel window gives 320x240.
        assertTrue(Start.runUntil(() -> oAd.getWidth() == 320 && oAd.getHeight() == 240));
    }

    @Test
    @Config(qualifiers = "w640dp-h800dp")
    public void adNarrowerThanWindowKeepsItsSize() throws Exception {
        ViewGroup oAd = adLayout(openWithAd().get());
        // A window 640dp wide is at least 480 pixels wide, so refreshLayout keeps the ad at
        // 480x360.
        assertTrue(Start.runUntil(() -> oAd.getWidth() == 480 && oAd.getHeight() == 360));
    }
}
