/*
 * Fetches one ad over HTTP on a thread that the constructor starts, turns the JSON answer into a
 * Content with both images already downloaded, and then either shows the ad at once or reports to
 * the app's Handler. Outcomes reach the app only as Handler messages, while drawing is handed to
 * an AdPusher run on the UI thread. m_oContent and m_oAdPusher are shared between the fetch thread
 * and the UI thread. pauseAd, resumeAd and the size refresh do nothing until showAd has made an
 * AdPusher, and showAd does nothing until a fetch has stored a Content.
 */
package com.galdezo.bt;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.RelativeLayout;

import com.galdezo.bt.object.Content;
import com.galdezo.bt.utility.GaldeZoUtil;
import com.galdezo.bt.worker.AdPusher;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Scanner;
import java.util.Hashtable;

/**
 * The ad view. It fetches one ad on a thread of its own, tells the app through its handler
 * (what 84919659, "msg" GaldeZoAdNone, GaldeZoAdFetched or GaldeZoAdDone) and shows the ad
 * through an AdPusher.
 */
public class GaldeZoAd extends RelativeLayout {
    private final Activity m_oActivity;
    private final Handler m_oHandler;
    private final String m_szMediaId;
    private final String m_szZoneId;
    private final boolean m_bShowAdNow;
    private final boolean m_bSoundOff;
    private final Hashtable<String, String> m_htExtraInfo;

    /**
     * Written by the fetch thread and read by showAd on whichever thread calls it; it stays null
     * when the fetch fails or the answer is empty.
     */
    private volatile Content m_oContent = null;
    /**
     * Replaced on each showAd call, so pause, resume and the layout refresh act on the latest
     * pusher only.
     */
    private volatile AdPusher m_oAdPusher = null;

    public GaldeZoAd(Activity p_oActivity, Handler p_oHandler, int p_nLayoutId, String p_szMediaId, String p_szZoneId,
            boolean p_bShowAdNow, boolean p_bSoundOff, Hashtable<String, String> p_htExtraInfo) {
        super(p_oActivity);
        m_oActivity = p_oActivity;
        m_oHandler = p_oHandler;
        m_szMediaId = p_szMediaId;
        m_szZoneId = p_szZoneId;
        m_bShowAdNow = p_bShowAdNow;
        m_bSoundOff = p_bSoundOff;
        m_htExtraInfo = p_htExtraInfo;

        // The network work leaves the constructor at once, so creating the view never waits for
        // the server; the thread reads the fields assigned above, so it must be started last.
        new Thread(new Runnable() {
            public void run() {
                fetchAd();
            }
        }).start();
    }

    /**
     * Read by the renderer when its video is prepared, to decide whether to mute it.
     */
    public boolean isSoundOff() {
        return m_bSoundOff;
    }

    /**
     * Asks the ad server for an ad of this media and zone. An HTTP 204, an empty answer or a failed
     * request means no ad.
     */
    private void fetchAd() {
        Log.d("GaldeZo BT", "fetchAd()");

        // Any path that does not reach the success branch below, an exception included, ends by
        // reporting this value.
        String szMsg = "GaldeZoAdNone";
        HttpURLConnection oConn = null;
        try {
            // Media and zone come first, then every extra pair; each key and value is URL-encoded,
            // so an entry "a b" = "c&d" is sent as &a+b=c%26d.
            StringBuilder sbUrl = new StringBuilder("http://192.168.1.224:20380/a/android/ad?media=")
                    .append(URLEncoder.encode(m_szMediaId, "UTF-8"))
                    .append("&zone=").append(URLEncoder.encode(m_szZoneId, "UTF-8"));
            // An empty table adds nothing; a null one throws here and ends as GaldeZoAdNone.
            for (Map.Entry<String, String> oEntry : m_htExtraInfo.entrySet()) {
                sbUrl.append('&').append(URLEncoder.encode(oEntry.getKey(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(oEntry.getValue(), "UTF-8"));
            }
            oConn = (HttpURLConnection) new URL(sbUrl.toString()).openConnection();
            oConn.setConnectTimeout(GaldeZoUtil.CONNECTION_TIMEOUT_MILLIS);
            oConn.setReadTimeout(GaldeZoUtil.SOCKET_TIMEOUT_MILLIS);
            // Any status other than 200 falls through with szMsg unchanged.
            if (oConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // The \A delimiter makes the whole body a single token; an empty body has no
                // token, so szAnswer becomes "".
                Scanner oScanner = new Scanner(oConn.getInputStream(), "UTF-8").useDelimiter("\\A");
                String szAnswer = oScanner.hasNext() ? oScanner.next().trim() : "";
                if (szAnswer.length() > 0) {
                    // A malformed JSON body or an unparsable colour throws here and is reported as
                    // GaldeZoAdNone.
                    m_oContent = readContent(new JSONObject(szAnswer));
                    if (m_bShowAdNow) {
                        showAd();
                        // Returning skips notifyApp, so in show-now mode the app gets no
                        // GaldeZoAdFetched; the finally block still disconnects and logs.
                        return;
                    }
                    szMsg = "GaldeZoAdFetched";
                }
            }
        } catch (Throwable e) {
            Log.w("GaldeZo BT", "EXP." + e.getStackTrace()[0].getMethodName() + ": ", e);
        } finally {
            if (oConn != null) {
                oConn.disconnect();
            }
            Log.d("GaldeZo BT", "fetchAd().done!");
        }
        notifyApp(szMsg);
    }

    /**
     * The answer's keys name Content's fields without their prefix; a missing key keeps the
     * field's default.
     */
    private Content readContent(JSONObject p_oAd) throws Exception {
        // Starts from a fresh Content so that each opt call can fall back to that field's own
        // initial value, e.g. an answer without adWidth leaves m_nAdWidth as Content sets it.
        Content oContent = new Content();
        oContent.m_szId = p_oAd.optString("id", oContent.m_szId);
        oContent.m_szImageUrl = p_oAd.optString("imageUrl", oContent.m_szImageUrl);
        oContent.m_szImageUrl2 = p_oAd.optString("imageUrl2", oContent.m_szImageUrl2);
        oContent.m_szMovieUrl = p_oAd.optString("movieUrl", oContent.m_szMovieUrl);
        oContent.m_nAdWidth = p_oAd.optInt("adWidth", oContent.m_nAdWidth);
        oContent.m_nAdHeight = p_oAd.optInt("adHeight", oContent.m_nAdHeight);
        oContent.m_szText = p_oAd.optString("text", oContent.m_szText);
        oContent.m_nTextSize = p_oAd.optInt("textSize", oContent.m_nTextSize);
        oContent.m_nFGColor = readColor(p_oAd, "fgColor", oContent.m_nFGColor);
        oContent.m_nBGColor1 = readColor(p_oAd, "bgColor1", oContent.m_nBGColor1);
        oContent.m_nBGColor2 = readColor(p_oAd, "bgColor2", oContent.m_nBGColor2);
        oContent.m_nBGColor3 = readColor(p_oAd, "bgColor3", oContent.m_nBGColor3);
        oContent.m_nBGColor4 = readColor(p_oAd, "bgColor4", oContent.m_nBGColor4);
        oContent.m_szClickUrl = p_oAd.optString("clickUrl", oContent.m_szClickUrl);
        // Both downloads run here on the fetch thread with one try each; a failed download leaves
        // that drawable null instead of failing the ad.
        oContent.m_oImage = (BitmapDrawable) GaldeZoUtil.fetchImage(m_oActivity, oContent.m_szImageUrl, null, true, 1,
                GaldeZoUtil.CONNECTION_TIMEOUT_MILLIS, GaldeZoUtil.SOCKET_TIMEOUT_MILLIS);
        oContent.m_oImage2 = (BitmapDrawable) GaldeZoUtil.fetchImage(m_oActivity, oContent.m_szImageUrl2, null, true, 1,
                GaldeZoUtil.CONNECTION_TIMEOUT_MILLIS, GaldeZoUtil.SOCKET_TIMEOUT_MILLIS);
        return oContent;
    }

    private static int readColor(JSONObject p_oAd, String p_szKey, int p_nDefault) throws Exception {
        // A missing key keeps the default, but a present value that Color.parseColor rejects
        // throws, which fetchAd turns into no ad.
        return p_oAd.has(p_szKey) ? Color.parseColor(p_oAd.getString(p_szKey)) : p_nDefault;
    }

    /**
     * Sends p_szMsg to the app's handler.
     */
    public void notifyApp(String p_szMsg) {
        Log.d("GaldeZo BT", "notifyApp(): " + p_szMsg);
        // Every message carries the same what code, with the outcome in the bundle under "msg";
        // sendMessage queues it for the handler's own thread, so the fetch thread and the video
        // callbacks may both call this.
        Message oMsg = m_oHandler.obtainMessage(84919659);
        Bundle oData = new Bundle();
        oData.putString("msg", p_szMsg);
        oMsg.setData(oData);
        m_oHandler.sendMessage(oMsg);
    }

    /**
     * Shows the fetched ad on the UI thread; before an ad is fetched it does nothing.
     */
    public void showAd() {
        if (m_oContent != null) {
            // A fresh pusher on every call, so calling showAd again draws the ad again.
            m_oAdPusher = new AdPusher(m_oActivity, this, m_oContent);
            // runOnUiThread runs the pusher at once when already on the UI thread and posts it
            // otherwise; fetchAd calls this from the fetch thread.
            m_oActivity.runOnUiThread(m_oAdPusher);
        }
    }

    public void pauseAd() {
        if (m_oAdPusher != null) {
            m_oAdPusher.pauseAd();
        }
    }

    public void resumeAd() {
        if (m_oAdPusher != null) {
            m_oAdPusher.resumeAd();
        }
    }

    @Override
    protected void onSizeChanged(int p_nWidth, int p_nHeight, int p_nOldWidth, int p_nOldHeight) {
        super.onSizeChanged(p_nWidth, p_nHeight, p_nOldWidth, p_nOldHeight);
        // Refreshed after this layout pass, which would drop a size set during it.
        post(new Runnable() {
            public void run() {
                if (m_oAdPusher != null) {
                    m_oAdPusher.refreshLayout();
                }
            }
        });
    }
}
