/*
 * Tests PopupAd's popup over MainActivity and the failure paths of fetchImage. The first test
 * checks the popup's size, the images in its three rows, and that each button and the close image
 * act on a click; the second checks that fetchImage gives null for an error answer and makes
 * exactly the tries asked for when nothing listens.
 */
package com.galdezo.bt.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.galdezo.bt.utility.GaldeZoUtil;
import com.syvidor.MainActivity;
import com.syvidor.ServedTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PopupAdTest extends ServedTest {
    @Test
    public void popupShowsItsImagesAndButtonsLaunchIntents() {
        MainActivity oActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A result of true means the popup was shown; the window is then read from Robolectric's
        // record of the latest popup.
        assertTrue(new PopupAd(oActivity, "http://www.adnetwork.example").launchPopupWindow());
        PopupWindow oWindow = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(oWindow.isShowing());
        assertEquals(273, oWindow.getWidth());
        assertEquals(254, oWindow.getHeight());
        TableLayout oTable = (TableLayout) oWindow.getContentView();
        String[] saUris = {"tel:0200000000", "http://www.adnetwork.example",
                "http://video.adnetwork.example/c/mobile/0907_sample.mp4"};
        for (int nIdx = 0; nIdx < 3; nIdx++) {
            // The third row holds the three buttons; in column order, each click must start an
            // ACTION_VIEW for the matching entry of saUris.
            ImageView ivButton = (ImageView) ((TableRow) oTable.getChildAt(2)).getChildAt(nIdx);
            assertNotNull(ivButton.getDrawable());
            ivButton.performClick();
            Intent oIntent = shadowOf(oActivity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, oIntent.getAction());
            assertEquals(saUris[nIdx], oIntent.getDataString());
        }
        assertNotNull(((ImageView) ((TableRow) oTable.getChildAt(1)).getChildAt(0)).getDrawable());
        // The first row holds the close image, whose click must dismiss the window.
        ImageView ivClose = (ImageView) ((TableRow) oTable.getChildAt(0)).getChildAt(0);
        assertNotNull(ivClose.getDrawable());
        ivClose.performClick();
        assertFalse(oWindow.isShowing());
    }

    @Test
    public void fetchImageGivesNullOnErrorAnswerAndAfterItsTriesWhenNothingListens() {
        MainActivity oActivity = Robolectric.buildActivity(MainActivity.class).get();
        // The server answers this path with 404, which makes getInputStream throw, so a single try
        // gives null.
        assertNull(GaldeZoUtil.fetchImage(oActivity, "http://192.168.1.224:20380/a/android/none.png", null, true, 1,
                GaldeZoUtil.CONNECTION_TIMEOUT_MILLIS, GaldeZoUtil.SOCKET_TIMEOUT_MILLIS));
        m_oServer.stop(0);
        // The log is cleared first so the count below covers only this call: with the server
        // stopped, each of the 3 tries fails and logs one "fetchImage(): try" line.
        ShadowLog.clear();
        assertNull(GaldeZoUtil.fetchImage(oActivity, "http://192.168.1.224:20380/a/android/img/8x8/x.png", null, true, 3,
                GaldeZoUtil.CONNECTION_TIMEOUT_MILLIS, GaldeZoUtil.SOCKET_TIMEOUT_MILLIS));
        assertEquals(3, ShadowLog.getLogsForTag("GaldeZo BT").stream()
                .filter(p_oLog -> p_oLog.msg.startsWith("fetchImage(): try")).count());
    }
}
