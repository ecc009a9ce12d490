/*
 * Builds the view tree of one ad and keeps the views that later calls change: the background image
 * that refreshLayout resizes, the banner that the keep and remove methods toggle, and the video
 * that the pause and resume methods stop and restart. drawAd must run first, since those
 * references are null until then. Every filling view is aligned to the background image's id, so
 * resizing that image resizes them all.
 */
package com.galdezo.bt.worker;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.galdezo.bt.GaldeZoAd;
import com.galdezo.bt.object.Content;
import com.galdezo.bt.utility.GaldeZoUtil;

/**
 * Builds the views of one ad and drives its video, its full-page banner and its pause button. The
 * background image (10001) sets the ad's size; the other filling views align to it.
 */
public class AdRenderer {
    private final Activity m_oActivity;
    private final GaldeZoAd m_oGaldeZoAd;
    private final Content m_oContent;

    private ImageView m_ivImage = null;
    private ImageView m_ivBanner = null;
    private VideoView m_vvMovie = null;
    /**
     * Playback position in milliseconds, saved on pause so that resume can seek back to it.
     */
    private int m_nPosition = 0;
    /**
     * Set only by pauseMediaPlayer and resumeMediaPlayer, so the pause button also follows pauses
     * that come through the app.
     */
    private boolean m_bPaused = false;

    public AdRenderer(Activity p_oActivity, GaldeZoAd p_oGaldeZoAd, Content p_oContent) {
        m_oActivity = p_oActivity;
        m_oGaldeZoAd = p_oGaldeZoAd;
        m_oContent = p_oContent;
    }

    public RelativeLayout drawAd() {
        Log.d("GaldeZo BT", "drawAd()");

        RelativeLayout oAdLayout = new RelativeLayout(m_oActivity);
        oAdLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View p_oView) {
                GaldeZoUtil.launchIntent(m_oActivity, m_oContent.m_szClickUrl);
            }
        });

        // 漸層
        ImageView ivBlend = new ImageView(m_oActivity);
        ivBlend.setId(10003);
        // Views stack in the order they are added, so this one is at the bottom; RelativeLayout
        // resolves its alignment to 10001 even though that view is added later.
        oAdLayout.addView(ivBlend, fillAd());

        // 背景圖
        m_ivImage = new ImageView(m_oActivity);
        m_ivImage.setId(10001);
        m_ivImage.setImageDrawable(m_oContent.m_oImage);
        m_ivImage.setScaleType(ImageView.ScaleType.FIT_XY);
        // Explicit pixel size from the answer; refreshLayout rewrites these params when the window
        // is narrower.
        oAdLayout.addView(m_ivImage, new RelativeLayout.LayoutParams(m_oContent.m_nAdWidth, m_oContent.m_nAdHeight));

        m_vvMovie = new VideoView(m_oActivity);
        m_vvMovie.setId(10006);
        // Muting waits for onPrepared because the MediaPlayer exists only from then on.
        m_vvMovie.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer p_oPlayer) {
                if (m_oGaldeZoAd.isSoundOff()) {
                    p_oPlayer.setVolume(0f, 0f);
                }
            }
        });
        m_vvMovie.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer p_oPlayer) {
                // The end of the video is the only point where the renderer reports to the app.
                m_oGaldeZoAd.notifyApp("GaldeZoAdDone");
            }
        });
        m_vvMovie.setVideoURI(Uri.parse(m_oContent.m_szMovieUrl));
        oAdLayout.addView(m_vvMovie, fillAd());
        // Calling start before the video is prepared only asks VideoView to play once it is ready.
        m_vvMovie.start();

        TextView tvText = new TextView(m_oActivity);
        tvText.setText(m_oContent.m_szText);
        tvText.setTextColor(m_oContent.m_nFGColor);
        // The one-argument setTextSize takes scaled pixels (sp).
        tvText.setTextSize(m_oContent.m_nTextSize);
        RelativeLayout.LayoutParams oTextParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The text sits on the image's bottom edge and is centred across the ad layout, not across
        // the image.
        oTextParams.addRule(RelativeLayout.ALIGN_BOTTOM, 10001);
        oTextParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        oAdLayout.addView(tvText, oTextParams);

        // 前景圖
        m_ivBanner = new ImageView(m_oActivity);
        m_ivBanner.setId(10004);
        m_ivBanner.setImageDrawable(m_oContent.m_oImage2);
        m_ivBanner.setScaleType(ImageView.ScaleType.FIT_XY);
        // Added after the video and text, so it covers them while visible.
        m_ivBanner.setVisibility(View.GONE);
        oAdLayout.addView(m_ivBanner, fillAd());

        // Pause Button
        WebView wvPause = new WebView(m_oActivity);
        wvPause.setId(10005);
        wvPause.loadData("<b>Pause</b>", "text/html", "UTF-8");
        wvPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View p_oView) {
                // the same steps as the app's pause and resume, through AdPusher
                if (m_bPaused) {
                    m_oGaldeZoAd.resumeAd();
                } else {
                    m_oGaldeZoAd.pauseAd();
                }
            }
        });
        // 64x32 pixels at the image's top-right corner; it is added last, so it stays above the
        // banner and can still be tapped while the banner covers the ad.
        RelativeLayout.LayoutParams oPauseParams = new RelativeLayout.LayoutParams(64, 32);
        oPauseParams.addRule(RelativeLayout.ALIGN_TOP, 10001);
        oPauseParams.addRule(RelativeLayout.ALIGN_RIGHT, 10001);
        oAdLayout.addView(wvPause, oPauseParams);

        return oAdLayout;
    }

    /**
     * Layout params that give a view the bounds of the background image.
     */
    private RelativeLayout.LayoutParams fillAd() {
        // The WRAP_CONTENT size gives way to the four alignments, so the view spans exactly the
        // image's bounds.
        RelativeLayout.LayoutParams oParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        oParams.addRule(RelativeLayout.ALIGN_LEFT, 10001);
        oParams.addRule(RelativeLayout.ALIGN_TOP, 10001);
        oParams.addRule(RelativeLayout.ALIGN_RIGHT, 10001);
        oParams.addRule(RelativeLayout.ALIGN_BOTTOM, 10001);
        return oParams;
    }

    /**
     * An ad wider than the window is scaled down to the window's width, keeping its aspect; else
     * it keeps its own size.
     */
    public void refreshLayout() {
        int nWinWidth = GaldeZoUtil.getWindowWH(m_oActivity)[0];
        int nWidth = m_oContent.m_nAdWidth;
        int nHeight = m_oContent.m_nAdHeight;
        if (nWidth > nWinWidth) {
            // Multiplying before dividing keeps integer precision: a 480x360 ad in a 320-pixel
            // window gives 360*320/480 = 240, so 320x240.
            nHeight = nHeight * nWinWidth / nWidth;
            nWidth = nWinWidth;
        }
        ViewGroup.LayoutParams oParams = m_ivImage.getLayoutParams();
        oParams.width = nWidth;
        oParams.height = nHeight;
        // Only the image is resized; the views from fillAd follow it through their rules.
        m_ivImage.setLayoutParams(oParams);
    }

    public void keepFullPageBanner() {
        m_ivBanner.setVisibility(View.VISIBLE);
    }

    public void removeFullPageBanner() {
        m_ivBanner.setVisibility(View.GONE);
    }

    public void pauseMediaPlayer() {
        m_nPosition = m_vvMovie.getCurrentPosition();
        m_vvMovie.pause();
        m_bPaused = true;
    }

    public void resumeMediaPlayer() {
        m_vvMovie.seekTo(m_nPosition);
        m_vvMovie.start();
        m_bPaused = false;
    }
}
