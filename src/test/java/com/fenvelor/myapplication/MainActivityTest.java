package com.fenvelor.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String PAGE = "file:///android_asset/app.html";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView web;
    private ShadowWebView shadow;

    /** As the launcher starts it: created, resumed, visible, with focus. */
    private void launch() {
        attach(Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true));
    }

    private void attach(ActivityController<MainActivity> c) {
        controller = c;
        activity = c.get();
        web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        shadow = Shadows.shadowOf(web);
    }

    @Test
    public void startShowsThePageWithTheBridge() {
        launch();
        assertEquals("My Application", activity.getTitle().toString());
        assertEquals(PAGE, shadow.getLastLoadedUrl());
        assertTrue(shadow.getJavascriptInterface("AegShell") != null);
        assertEquals(Color.parseColor("#F5F8FD"), shadow.getBackgroundColor());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getBlockNetworkLoads());
    }
}
