/*
 * Builds and shows a popup ad over the activity. launchPopupWindow fetches four button images and
 * one ad image through GaldeZoUtil.fetchImage. It stacks them in a three-row TableLayout (close
 * button, ad image, then call, web and video buttons) and shows the table in a 273x254 PopupWindow
 * placed around the window centre taken from GaldeZoUtil.getWindowWH. The buttons hand fixed tel:
 * and http URIs to GaldeZoUtil.launchIntent, and a pressed button is dimmed until release.
 * getPopupWindow returns m_oPopupWindow, which is null until launchPopupWindow reaches the
 * window's construction.
 */
package com.galdezo.bt.worker;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.VideoView;

import com.galdezo.bt.utility.GaldeZoUtil;

public class PopupAd {
    /**
     * Assigned just before the window is shown. Each launchPopupWindow call builds a new window
     * and overwrites this reference.
     */
    private PopupWindow m_oPopupWindow = null;
    private Activity m_oActivity = null;
    private String m_szIntentUrl = null;

    public PopupAd(Activity p_oActivity, String p_szIntentUrl) {
        m_oActivity = p_oActivity;
        m_szIntentUrl = p_szIntentUrl;
    }

    public PopupWindow getPopupWindow() {
        return m_oPopupWindow;
    }

    /**
     * The null guard and the swallowed Throwable let this be called before any window exists.
     */
    private void dismissPopupWindow() {
        try {
            if (m_oPopupWindow != null) {
                m_oPopupWindow.dismiss();
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Returns true only after showAsDropDown returns; any Throwable on the way is logged and false
     * is returned. A throw from showAsDropDown itself leaves m_oPopupWindow holding the unshown
     * window even though the result is false.
     */
    public boolean launchPopupWindow() {
        boolean bResult = false;

        try {
            // All four stops are black, so this is a solid black background; it is given to the
            // popup window at setBackgroundDrawable below.
            GradientDrawable gbBG = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[] {Color.rgb(0,0,0), Color.rgb(0,0,0), Color.rgb(0,0,0), Color.rgb(0,0,0)});

            // Close-button image. The later fetches differ only in URL and all pass GaldeZoUtil's
            // connection and socket timeout constants. If a fetch yields null, the ImageView is
            // left without an image.
            Drawable dClose = GaldeZoUtil.fetchImage(m_oActivity, "http://192.168.1.224:20380/a/android/img/32x32/close.png",
                    null, true, 1,
                    GaldeZoUtil.CONNECTION_TIMEOUT_MILLIS, GaldeZoUtil.SOCKET_TIMEOUT_MILLIS);
            ImageView ivClose = new ImageView(m_oActivity);
            ivClose.setImageDrawable(dClose);
            ivClose.setScaleType(ImageView.ScaleType.CENTER);
            ivClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View p_oView) {
                    try {
                        // Reads the field at click time, so it dismisses whichever window the
                        // latest launchPopupWindow created.
                        m_oPopupWindow.dismiss();
                    } catch (Throwable e) {
                        Log.w("GaldeZo BT", "EXP." + e.getStackTrace()[0].getMethodName() + ": ", e);
                    }
                }
            });
            // Press feedback sets alpha 100 on ACTION_DOWN and 255 on ACTION_UP. Returning false
            // leaves the event unconsumed, so the view's own touch handling still runs and the
            // click listener above still fires.
            ivClose.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View p_oView, MotionEvent p_oMe) {
                    Log.d("GaldeZo BT", "ivClose.onTouch." + p_oMe.getAction());
                    switch (p_oMe.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            Log.d("GaldeZo BT", "ACTION_DOWN");
                            ((ImageView)p_oView).setAlpha(100);
                            break;
                        }
                        case MotionEvent.ACTION_UP: {
                            Log.d("GaldeZo BT", "ACTION_UP");
                            ((ImageView)p_oView).setAlpha(255);
                            break;
                        }
                    }
                    return false;
                }
            });

            // Call button image. Its press feedback repeats the close button's.
            Drawable dCall = GaldeZoUtil.fetchImage(m_oActivity, "http://192.168.1.224:20380/a/android/img/91x52/phone_r.png",
                    null, true, 1,
                    GaldeZoUtil.CONNECTION_TIMEOUT_MILLIS, GaldeZoUtil.SOCKET_TIMEOUT_MILLIS);
            ImageView ivCall = new ImageView(m_oActivity);
            ivCall.setImageDrawable(dCall);
            ivCall.setScaleType(ImageView.ScaleType.CENTER);
            ivCall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View p_oView) {
                    // A tap on the call button hands a tel: URI to GaldeZoUtil.launchIntent.
                    GaldeZoUtil.launchIntent(m_oActivity, "tel:0200000000");
                }
            });
            // Same dimming and unconsumed return as the close button's listener, so taps still
            // reach onClick.
            ivCall.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View p_oView, MotionEvent p_oMe) {
                    Log.d("GaldeZo BT", "ivCall.onTouch." + p_oMe.getAction());
                    switch (p_oMe.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            Log.d("GaldeZo BT", "ACTION_DOWN");
                            ((ImageView)p_oView).setAlpha(100);
                            break;
                        }
                        case MotionEvent.ACTION_UP: {
                            Log.d("GaldeZo BT", "ACTION_UP");
                            ((ImageView)p_oView).setAlpha(255);
                            break;
                        }
                    }
                    return false;
                }
            });

            Drawable dWeb = GaldeZoUtil.fetchImage(m_oActivity, "http://192.168.1.224:20380/a/android/img/91x52/www_m.png",
                    null, true, 1,
                    GaldeZoUtil.CONNECTION_TIMEOUT_MILLIS, GaldeZoUtil.SOCKET_TIMEOUT_MILLIS);
            ImageView ivWeb = new ImageView(m_oActivity);
            ivWeb.setImageDrawable(dWeb);
            ivWeb.setScaleType(ImageView.ScaleType.CENTER);
            ivWeb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View p_oView) {
                    // Opens a fixed http URL through GaldeZoUtil.launchIntent rather than showing
                    // it inside the popup.
                    GaldeZoUtil.launchIntent(m_oActivity, "http://www.adnetwork.example");
                }
            });
            // Same press feedback as the other buttons.
            ivWeb.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View p_oView, MotionEvent p_oMe) {
                    Log.d("GaldeZo BT", "ivWeb.onTouch." + p_oMe.getAction());
                    switch (p_oMe.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            Log.d("GaldeZo BT", "ACTION_DOWN");
                            ((ImageView)p_oView).setAlpha(100);
                            break;
                        }
                        case MotionEvent.ACTION_UP: {
                            Log.d("GaldeZo BT", "ACTION_UP");
                            ((ImageView)p_oView).setAlpha(255);
                            break;
                        }
                    }
                    return false;
                }
            });
            
            Drawable dVideo = GaldeZoUtil.fetchImage(m_oActivity, "http://192.168.1.224:20380/a/android/img/91x52/video_l.png",
                    null, true, 1,
                    GaldeZoUtil.CONNECTION_TIMEOUT_MILLIS, GaldeZoUtil.SOCKET_TIMEOUT_MILLIS);
            ImageView ivVideo = new ImageView(m_oActivity);
            ivVideo.setImageDrawable(dVideo);
            ivVideo.setScaleType(ImageView.ScaleType.CENTER);
            ivVideo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View p_oView) {
                    // Hands the clip's URL to launchIntent, apart from the VideoView set up below.
                    GaldeZoUtil.launchIntent(m_oActivity, "http://video.adnetwork.example/c/mobile/0907_sample.mp4");
                }
            });
            ivVideo.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View p_oView, MotionEvent p_oMe) {
                    Log.d("GaldeZo BT", "ivVideo.onTouch." + p_oMe.getAction());
                    switch (p_oMe.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            Log.d("GaldeZo BT", "ACTION_DOWN");
                            ((ImageView)p_oView).setAlpha(100);
                            break;
                        }
                        case MotionEvent.ACTION_UP: {
                            Log.d("GaldeZo BT", "ACTION_UP");
                            ((ImageView)p_oView).setAlpha(255);
                            break;
                        }
                    }
                    return false;
                }
            });
            
            Uri oUri = Uri.parse("http://192.168.1.224:20380/a/android/video/demo_320x240.mp4");
            // setKeepScreenOn holds the screen on only while this view is attached to a window.
            // The MediaController supplies play and seek controls, and start() is called as soon
            // as the URI is set.
            VideoView vvAd= new VideoView(m_oActivity);
            vvAd.setKeepScreenOn(true);
            vvAd.setVideoURI(oUri);
            vvAd.setMediaController(new MediaController(m_oActivity));
            vvAd.start();
            vvAd.requestFocus();
            
            // Image for the middle row.
            Drawable dAd = GaldeZoUtil.fetchImage(m_oActivity, "http://192.168.1.224:20380/a/android/img/225x170/01.png",
                    null, true, 1,
                    GaldeZoUtil.CONNECTION_TIMEOUT_MILLIS, GaldeZoUtil.SOCKET_TIMEOUT_MILLIS);
            ImageView ivAd = new ImageView(m_oActivity);
            ivAd.setImageDrawable(dAd);
            ivAd.setScaleType(ImageView.ScaleType.CENTER);

            
            // Row 1: close button, Row 2: ad image, Row 3: call / web / video buttons
            TableRow oTR1 = new TableRow(m_oActivity);
            oTR1.setBackgroundColor(Color.BLACK);
            TableRow.LayoutParams oTRLP1 = new TableRow.LayoutParams();
            // Row 3 has three cells, so the table has three columns. Span 3 lets the close and ad
            // cells stretch across all of them.
            oTRLP1.span = 3;
            // Keeps the close button at the right end of the top row, vertically centred.
            oTRLP1.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
            oTR1.addView(ivClose, oTRLP1);

            TableRow oTR2 = new TableRow(m_oActivity);
            oTR2.setBackgroundColor(Color.BLACK);
            TableRow.LayoutParams oTRLP2 = new TableRow.LayoutParams();
            oTRLP2.span = 3;
            oTRLP2.gravity = Gravity.CENTER;
            oTR2.addView(ivAd, oTRLP2);

            TableRow oTR3 = new TableRow(m_oActivity);
            oTR3.setBackgroundColor(Color.BLACK);
            TableRow.LayoutParams oTRLP3 = new TableRow.LayoutParams();
            // One LayoutParams object is shared by all three buttons, so each gets span 1 and
            // centre gravity. Changing it later would change all three.
            oTRLP3.span = 1;
            oTRLP3.gravity = Gravity.CENTER;
            oTR3.addView(ivCall, oTRLP3);
            oTR3.addView(ivWeb, oTRLP3);
            oTR3.addView(ivVideo, oTRLP3);
            
            TableLayout oTL = new TableLayout(m_oActivity);
            oTL.addView(oTR1);
            oTL.addView(oTR2);
            oTL.addView(oTR3);

            // Gives width then height, as the two log lines show.
            int[] naWinWH = GaldeZoUtil.getWindowWH(m_oActivity);
            
            Log.d("GaldeZo BT", "Win.W: " + naWinWH[0]);
            Log.d("GaldeZo BT", "Win.H: " + naWinWH[1]);
            
            // Fixed popup size. Integer division does the centring: for a 480x800 window, nOffX =
            // 240 - 136 = 104 and nOffY = 400 - 127 = 273.
            int nAdWidth  = 273;
            int nAdHeight = 254;
            int nOffX = naWinWH[0]/2 - nAdWidth/2;
            int nOffY = naWinWH[1]/2 - nAdHeight/2;

            // With focusable false here and at setFocusable below, key input stays with the
            // activity.
            m_oPopupWindow = new PopupWindow(oTL, nAdWidth, nAdHeight, false);
            m_oPopupWindow.setBackgroundDrawable(gbBG);                        
            m_oPopupWindow.setFocusable(false);
            // Touches outside the popup's bounds are reported to the popup window.
            m_oPopupWindow.setOutsideTouchable(true);           
            // The table is its own anchor. The centring offsets are passed as the x and y offsets
            // from it.
            m_oPopupWindow.showAsDropDown(oTL, nOffX, nOffY);

            bResult = true;
        } catch (Throwable e) {
            Log.w("GaldeZo BT", "EXP." + e.getStackTrace()[0].getMethodName() + ": ", e);
        }

        return bResult;
    }
}
