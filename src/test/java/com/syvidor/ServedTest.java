package com.syvidor;

import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import standin.AdServer;
import standin.Start;

/** Runs each test against the ad server stand-in serving stubs/inventory.properties. */
public abstract class ServedTest {
    protected HttpServer m_oServer;

    @Before
    public void startServer() throws Exception {
        m_oServer = AdServer.start("stubs/inventory.properties");
    }

    @After
    public void stopServer() {
        m_oServer.stop(0);
    }

    /** Opens MainActivity as the launcher does and runs it until the served ad shows. */
    protected ActivityController<MainActivity> openWithAd() throws Exception {
        ActivityController<MainActivity> oController = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(Start.runUntil(() -> Start.shownVideo(oController.get()) != null));
        return oController;
    }

    /** The shown ad's layout, as AdRenderer.drawAd built it. */
    protected static ViewGroup adLayout(MainActivity p_oActivity) {
        ViewGroup oLayout = p_oActivity.findViewById(R.id.layout_video);
        return (ViewGroup) ((ViewGroup) oLayout.getChildAt(0)).getChildAt(0);
    }
}
