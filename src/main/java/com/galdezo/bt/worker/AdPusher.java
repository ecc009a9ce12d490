/*
 * Turns one Content into an ad layout through AdRenderer.drawAd and makes that layout the only
 * child of the GaldeZoAd container. run() keeps the renderer it creates in m_oAdRenderer, and
 * refreshLayout, pauseAd and resumeAd only forward to it, so they must follow run(). Before run()
 * they meet a null renderer and the exception is silently swallowed. run, displayAd and the three
 * forwarding methods all catch Throwable, so their failures never reach the caller.
 */
package com.galdezo.bt.worker;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.galdezo.bt.GaldeZoAd;
import com.galdezo.bt.object.Content;

/**
 * Renders one Content and swaps the result into the GaldeZoAd container. run() changes views, so
 * it must run on the UI thread.
 */
public class AdPusher implements Runnable {
    private final Activity m_oActivity;
    private GaldeZoAd m_oGaldeZoAd;
    private Content m_oContent;

    /**
     * Null until run(). Each run() replaces it with a new renderer, and later pause, resume and
     * refresh calls go to that latest one.
     */
    private AdRenderer m_oAdRenderer;
    private RelativeLayout m_oAdLayout;
    
    public AdPusher(Activity p_oActivity, GaldeZoAd p_oGaldeZoAd, Content p_oContent) {
        m_oActivity = p_oActivity;
        m_oGaldeZoAd = p_oGaldeZoAd;
        m_oContent = p_oContent;

        m_oAdRenderer = null;
        m_oAdLayout = null;
    }
    
    public void run() {
        Log.d("GaldeZo BT", "run()");

        try {
            m_oAdRenderer = new AdRenderer(m_oActivity, m_oGaldeZoAd, m_oContent);
            if (m_oAdRenderer != null) {
                m_oAdLayout = m_oAdRenderer.drawAd();
                if (m_oAdLayout != null) {
                    // When drawAd returns null the container is not touched, so the previous ad
                    // stays on screen.
                    displayAd(m_oAdLayout, m_oContent);
                }
            }
        } catch (Throwable e) {
            Log.w("GaldeZo BT", "EXP." + e.getStackTrace()[0].getMethodName() + ": ", e);
        } finally {
            Log.d("GaldeZo BT", "run().done!");
        }
    }    
    
    private Content getContent() {
        return m_oContent;
    }

    /**
     * Null before run(), and still null if drawAd returned null or threw.
     */
    public RelativeLayout getAdLayout() {
        return m_oAdLayout;
    }

    private void displayAd(ViewGroup p_oAdView, Content p_oContent) {
        Log.d("GaldeZo BT", "displayAd()");

        try {
            View oView = null;
            
            // 設定 alpha 值
            int nChildCount = p_oAdView.getChildCount();
            // Only direct children are visited, and each id is cast to a fixed view type. A child
            // with one of these ids but another type throws ClassCastException. That aborts the
            // method before removeAllViews, so the old ad stays.
            for (int nIdx = 0; nIdx<nChildCount; nIdx++) {
                oView = p_oAdView.getChildAt(nIdx);
                
                // 背景圖
                if (oView.getId() == 10001) {
                    ((ImageView)oView).setAlpha(255);
                // 漸層
                } else if (oView.getId() == 10003) {
                    // Content's four background colours become evenly spaced top-to-bottom
                    // gradient stops, set as this child's background.
                    GradientDrawable gdBlend = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, 
                        new int[] {p_oContent.m_nBGColor1, p_oContent.m_nBGColor2, p_oContent.m_nBGColor3, p_oContent.m_nBGColor4});
                    ((ImageView)oView).setBackgroundDrawable(gdBlend);
                // 前景圖
                } else if (oView.getId() == 10004) {
                    ((ImageView)oView).setAlpha(255);
                // Pause Button
                } else if (oView.getId() == 10005) {
                    ((WebView)oView).setPressed(false);
                // VideoView
                } else if (oView.getId() == 10006) {
                    ((SurfaceView)oView).setPressed(false);
                }
            }

            // 清空現有廣告並置入新廣告
            m_oGaldeZoAd.removeAllViews();
            RelativeLayout.LayoutParams oLayoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // WRAP_CONTENT plus CENTER_IN_PARENT asks for the ad to be centred at its own wrapped
            // size.
            oLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            m_oGaldeZoAd.addView(p_oAdView, oLayoutParams);
        } catch (Throwable e) {
            Log.w("GaldeZo BT", "EXP." + e.getStackTrace()[0].getMethodName() + ": ", e);
        } finally {
            Log.d("GaldeZo BT", "displayAd().done!");
        }
    }
    
    public void refreshLayout() {
        try {
            m_oAdRenderer.refreshLayout();
        } catch (Throwable e) {
        }           
    }
    
    public void pauseAd() {
        try {
            // Both calls share one try, so if keepFullPageBanner throws, the media player is not
            // paused.
            m_oAdRenderer.keepFullPageBanner();
            m_oAdRenderer.pauseMediaPlayer();         
        } catch (Throwable e) {
        }
    }
    
    public void resumeAd() {
        try {
            // Mirror of pauseAd: a throw from removeFullPageBanner skips resumeMediaPlayer.
            m_oAdRenderer.removeFullPageBanner();
            m_oAdRenderer.resumeMediaPlayer();
        } catch (Throwable e) {
        }
    }
    
}
