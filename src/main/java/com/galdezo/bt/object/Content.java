/*
 * Plain data holder for one ad: identifiers, colours, image, text and layout sizes, click,
 * landing, view and movie URLs, each a public mutable field. Every string starts empty except
 * m_szEndDate, which starts null, as do both BitmapDrawable fields.
 */
package com.galdezo.bt.object;

import android.graphics.drawable.BitmapDrawable;

public class Content {
    public String m_szId = "";
    public String m_szCampaignId = "";
    public String m_szType = "";
    public int m_nShowType = 0;
    /**
     * Colour fields are ARGB; the defaults are opaque.
     */
    public int m_nFGColor = 0xffe0ffff; // #e0ffff
    /**
     * AdPusher.displayAd reads these four in this order as the top-to-bottom stops of a
     * GradientDrawable. Four evenly spaced stops mean that, with these defaults, the top colour
     * fades to #348781 by one third of the height and stays solid below that.
     */
    public int m_nBGColor1 = 0xfffdeef4; // #fdeef4
    public int m_nBGColor2 = 0xff348781; // #348781
    public int m_nBGColor3 = 0xff348781; // #348781
    public int m_nBGColor4 = 0xff348781; // #348781
    
    public String m_szImageUrl = "";
    public BitmapDrawable m_oImage = null;
    public int m_nAdWidth  = 0;
    public int m_nAdHeight = 0;
    public int m_nImageWidth  = 0;
    public int m_nImageHeight = 0;
    public String m_szText = "";
    public String m_szTextPosition = "";
    public int m_nTextWidth  = 0;
    public int m_nTextHeight = 0;
    public int m_nTextSize = 9;
    public String m_szContent = "";
    public String m_szClickUrlOri = "";
    public String m_szClickUrl = "";
    public String m_szLandingUrl = "";
    public boolean m_bLandingDirectly = false;
    public String m_szViewUrl = "";
    public int m_nBandWidth = 0;
    public int m_nPlayer = 0;
    public boolean m_bDefaultTitle = true;
    public int m_nButton = 0;
    public int m_nImageRight = 0;
    public int m_nImageTop = 0;
    
    public String m_szEndDate;
    public String m_szMovieUrl = "";
    public String m_szImageUrl2 = "";
    public BitmapDrawable m_oImage2 = null;
    public String m_szMovieUrl2 = "";
    public String m_szTitle = "";
    public int m_nAdType = 1;
}
