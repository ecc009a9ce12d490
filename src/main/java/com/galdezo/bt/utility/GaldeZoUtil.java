/*
 * Static helpers for the ad classes: a blocking image download that retries, an ACTION_VIEW launch
 * that swallows its failures, and the default display's pixel size. The two 5-second timeouts are
 * shared; GaldeZoAd passes them both for its ad request and for its image downloads.
 */
package com.galdezo.bt.utility;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Helpers of the ad library: image fetches, intents and the window's size.
 */
public class GaldeZoUtil {
    public static final int CONNECTION_TIMEOUT_MILLIS = 5000;
    public static final int SOCKET_TIMEOUT_MILLIS = 5000;

    /**
     * GETs the image at p_szUrl and decodes it with p_oOptions (null: the defaults), trying
     * p_nTries times. Returns null when every try fails or the data is no image.
     */
    public static Drawable fetchImage(Context p_oContext, String p_szUrl, BitmapFactory.Options p_oOptions,
            boolean p_bUseCaches, int p_nTries, int p_nConnTimeout, int p_nSoTimeout) {
        // Each try opens a new connection; with p_nTries of 0 or less the loop never runs and the
        // result is null.
        for (int nTry = 1; nTry <= p_nTries; nTry++) {
            HttpURLConnection oConn = null;
            try {
                oConn = (HttpURLConnection) new URL(p_szUrl).openConnection();
                oConn.setUseCaches(p_bUseCaches);
                oConn.setConnectTimeout(p_nConnTimeout);
                oConn.setReadTimeout(p_nSoTimeout);
                // An error status makes getInputStream throw, so a 404 counts as a failed try,
                // just like a timeout.
                InputStream oIn = oConn.getInputStream();
                Bitmap oBitmap = BitmapFactory.decodeStream(oIn, null, p_oOptions);
                oIn.close();
                // decodeStream gives null for data that is not an image; that try is logged and
                // the next one starts at once.
                if (oBitmap != null) {
                    return new BitmapDrawable(p_oContext.getResources(), oBitmap);
                }
                Log.w("GaldeZo BT", "fetchImage(): try " + nTry + ", no image: " + p_szUrl);
            } catch (Throwable e) {
                Log.w("GaldeZo BT", "fetchImage(): try " + nTry + ", EXP." + e.getStackTrace()[0].getMethodName() + ": ", e);
            } finally {
                if (oConn != null) {
                    oConn.disconnect();
                }
            }
        }
        return null;
    }

    public static void launchIntent(Activity p_oActivity, String p_szUri) {
        // A URI that no activity can handle, or a null one, throws here and is only logged, so a
        // tap on an ad does not crash the app.
        try {
            p_oActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(p_szUri)));
        } catch (Throwable e) {
            Log.w("GaldeZo BT", "EXP." + e.getStackTrace()[0].getMethodName() + ": ", e);
        }
    }

    /**
     * Index 0 is the window's width and 1 its height, in pixels.
     */
    public static int[] getWindowWH(Activity p_oActivity) {
        DisplayMetrics oMetrics = new DisplayMetrics();
        p_oActivity.getWindowManager().getDefaultDisplay().getMetrics(oMetrics);
        return new int[] {oMetrics.widthPixels, oMetrics.heightPixels};
    }
}
