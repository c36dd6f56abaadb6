/*
 * Drives MainActivity under Robolectric and checks what its WebView shell does. It covers loading
 * the bundled page with a JavaScript bridge, the edge-to-edge window setup, sending insets to the
 * page in dp, keyboard padding, bar icon colours, back-key handling and teardown. Each test first
 * calls launch() or attach(), which fill the shared fields that bridge() and back() read, so those
 * helpers must never run before one of them. Most checks read the WebView's shadow, chiefly the
 * last loaded URL and the last script evaluated.
 */
package com.fenvelor.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Insets;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String PAGE = "file:///android_asset/app.html";
    /**
     * The back-key script calls a page function by this name, so finding it in the last evaluated
     * script shows the shell asked the page rather than going back in history.
     */
    private static final String BACK_SCRIPT_MARK = "__atRoot";
    private static final int LIGHT_STATUS = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS;
    private static final int LIGHT_NAV = WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;

    /**
     * These four are set only by attach(); a test that launches more than once leaves them
     * pointing at the latest activity.
     */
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
        // The WebView is taken as the first child of the content frame, so the cast fails if the
        // activity puts anything else there first.
        web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        shadow = Shadows.shadowOf(web);
    }

    /** Calls the page's bridge as JS would, then runs what it posted to the main looper. */
    private void bridge(String name, Object... args) throws Exception {
        Object shell = shadow.getJavascriptInterface("AegShell");
        // Every public method with this name is invoked, so overloads would all run; if none
        // matches, nothing runs and no assertion fails. setAccessible lets the call through when
        // the bridge class itself is not public.
        for (Method m : shell.getClass().getMethods()) {
            if (m.getName().equals(name)) {
                assertTrue(name + " is reachable from JS", m.isAnnotationPresent(JavascriptInterface.class));
                m.setAccessible(true);
                m.invoke(shell, args);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    private boolean back() {
        // Calls onKeyDown directly, so the result is whether the activity itself consumed the key,
        // without dispatch through the window.
        return activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    private static WindowInsets insets(Insets status, Insets cutout, Insets nav, Insets ime) {
        return new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.statusBars(), status)
                .setInsets(WindowInsets.Type.displayCutout(), cutout)
                .setInsets(WindowInsets.Type.navigationBars(), nav)
                .setInsets(WindowInsets.Type.ime(), ime)
                .build();
    }

    @Test
    public void startShowsThePageWithTheBridge() {
        launch();
        assertEquals("My Application", activity.getTitle().toString());
        assertEquals(PAGE, shadow.getLastLoadedUrl());
        assertTrue(shadow.getJavascriptInterface("AegShell") != null);
        assertEquals(Color.parseColor("#F5F8FD"), shadow.getBackgroundColor());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        // With network loads blocked, the page can only use what it can load without the network.
        assertTrue(web.getSettings().getBlockNetworkLoads());
    }

    @Test
    public void drawsEdgeToEdgeUnderVisibleTransparentBars() {
        launch();
        Window w = activity.getWindow();
        assertEquals(Color.TRANSPARENT, w.getStatusBarColor());
        assertEquals(Color.TRANSPARENT, w.getNavigationBarColor());
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                w.getAttributes().layoutInDisplayCutoutMode);
        assertFalse(w.isStatusBarContrastEnforced());
        assertFalse(w.isNavigationBarContrastEnforced());
        int vis = w.getDecorView().getSystemUiVisibility();
        int under = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        // Masking with under checks that both layout flags are set whatever other bits are on, and
        // the next line requires the hide flags to be clear, so the bars stay shown while content
        // draws beneath them.
        assertEquals(under, vis & under);
        assertEquals(0, vis & (View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION));
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void dispatchedInsetsReachThePageInDpWithDecimalPoints() {
        launch();
        Locale before = Locale.getDefault();
        // xxhdpi is 3 px per dp, so top takes the larger of status bar and cutout, 96 px → 32,
        // bottom 126 → 42, left 30 → 10, right 0. A German default would format 32,00 with a
        // comma, so the assertion proves the formatting ignores the locale. The finally block
        // restores the locale for later tests.
        Locale.setDefault(Locale.GERMANY);
        try {
            // Cutout 96 over a 72 px status bar, a 126 px navigation bar with 30 px on the left.
            web.dispatchApplyWindowInsets(insets(Insets.of(0, 72, 0, 0), Insets.of(0, 96, 0, 0),
                    Insets.of(30, 0, 0, 126), Insets.NONE));
        } finally {
            Locale.setDefault(before);
        }
        // The arguments run top, bottom, left, right, the order of the function the page defines
        // (see thePageAnswersTheShell).
        assertEquals("window.__insets&&window.__insets(32.00,42.00,10.00,0.00)", shadow.getLastEvaluatedJavascript());
    }

    @Test
    public void missingRootInsetsFallBackToTheFrameworkBarHeights() {
        // Created but not yet attached to a window: there are no root insets.
        attach(Robolectric.buildActivity(MainActivity.class).create());
        // Robolectric loads no real page, so the page-finished callback is fired by hand to make
        // the shell send insets.
        shadow.getWebViewClient().onPageFinished(web, PAGE);
        // Without root insets the shell still sends a top of 24 and a bottom of 48 dp at the
        // default density, with zero sides.
        assertEquals("window.__insets&&window.__insets(24.00,48.00,0.00,0.00)", shadow.getLastEvaluatedJavascript());
    }

    @Test
    public void readyFocusAndConfigurationChangesResendTheInsets() throws Exception {
        launch();
        // With no history each back() evaluates the back script, replacing the last evaluated
        // script. The assertion after each step can then pass only if that step sent the insets
        // afresh.
        back();
        bridge("ready");
        assertTrue(shadow.getLastEvaluatedJavascript().startsWith("window.__insets&&"));
        back();
        controller.windowFocusChanged(true);
        assertTrue(shadow.getLastEvaluatedJavascript().startsWith("window.__insets&&"));
        back();
        activity.onConfigurationChanged(new Configuration(activity.getResources().getConfiguration()));
        // Idling runs anything the shell posted for the configuration change before the check.
        ShadowLooper.idleMainLooper();
        assertTrue(shadow.getLastEvaluatedJavascript().startsWith("window.__insets&&"));
    }

    @Test
    public void keyboardPadsOnlyWhatRisesAboveTheNavigationBar() {
        launch();
        web.dispatchApplyWindowInsets(insets(Insets.NONE, Insets.NONE, Insets.of(0, 0, 0, 126), Insets.of(0, 0, 0, 900)));
        // A 900 px keyboard over a 126 px navigation bar gives 900 − 126 = 774 px of padding; once
        // the keyboard is gone the padding returns to 0, not 126.
        assertEquals(774, web.getPaddingBottom());
        web.dispatchApplyWindowInsets(insets(Insets.NONE, Insets.NONE, Insets.of(0, 0, 0, 126), Insets.NONE));
        assertEquals(0, web.getPaddingBottom());
    }

    @Test
    public void setBarsSwitchesIconColoursAndIgnoresRepeats() throws Exception {
        launch();
        WindowInsetsController bars = activity.getWindow().getInsetsController();
        // After launch only the light navigation icons flag is set.
        assertEquals(LIGHT_NAV, bars.getSystemBarsAppearance());
        bridge("setBars", true, false);
        assertEquals(LIGHT_STATUS, bars.getSystemBarsAppearance());
        bridge("setBars", false, true);
        assertEquals(LIGHT_NAV, bars.getSystemBarsAppearance());
        // Clearing the appearance directly on the controller bypasses the shell. The next setBars
        // repeats the previous request and is skipped, so the 0 remains: the shell compares
        // against its own last request, not the controller's state.
        bars.setSystemBarsAppearance(0, LIGHT_STATUS | LIGHT_NAV);
        bridge("setBars", false, true);
        assertEquals(0, bars.getSystemBarsAppearance());
    }

    @Test
    public void backKeyGoesBackInHistoryFirst() {
        launch();
        shadow.setCanGoBack(true);
        assertTrue(back());
        // With history the key goes back exactly once and the page is not asked.
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(shadow.getLastEvaluatedJavascript().contains(BACK_SCRIPT_MARK));
    }

    @Test
    public void backKeyWithoutHistoryLetsThePageDecide() {
        // At root ("1") and no answer (null) finish; "0" sends the page back.
        for (String answer : new String[] {"\"1\"", null}) {
            launch();
            assertTrue(back());
            assertTrue(shadow.getLastEvaluatedJavascript().contains(BACK_SCRIPT_MARK));
            shadow.getLastEvaluatedJavascriptCallback().onReceiveValue(answer);
            assertTrue(answer, activity.isFinishing());
        }
        launch();
        back();
        shadow.getLastEvaluatedJavascriptCallback().onReceiveValue("\"0\"");
        assertFalse(activity.isFinishing());
        // Answer "0" keeps the activity open and makes the shell run history.back() in the page
        // instead.
        assertEquals("history.back()", shadow.getLastEvaluatedJavascript());
    }

    @Test
    public void linksAndScriptsCannotNavigateAway() {
        launch();
        // Returning true means the WebView loads nothing itself, whatever the URL.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "https://example.org/"));
    }

    @Test
    public void destroyBlanksTheWebViewAndLeavesLaterBackKeysToTheActivity() {
        launch();
        // Teardown loads about:blank and destroys the WebView. A later back key then neither goes
        // back nor evaluates the back script.
        controller.pause().stop().destroy();
        assertEquals("about:blank", shadow.getLastLoadedUrl());
        assertTrue(shadow.wasDestroyCalled());
        back();
        assertEquals(0, shadow.getGoBackInvocations());
        assertFalse(shadow.getLastEvaluatedJavascript().contains(BACK_SCRIPT_MARK));
    }

    @Test
    public void thePageAnswersTheShell() throws Exception {
        launch();
        InputStream in = activity.getAssets().open("app.html");
        // The \A delimiter matches only at the start of input, so next() returns the whole file as
        // one token.
        String page = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        in.close();
        // Each string is a hook the shell relies on: the cover viewport, the two functions it
        // evaluates, and the bridge calls the page makes.
        for (String part : new String[] {"viewport-fit=cover", "window.__insets = function (top, bottom, left, right)",
                "window.__atRoot = function", "AegShell.setBars(", "AegShell.ready()", "history.pushState("}) {
            assertTrue(part, page.contains(part));
        }
    }
}
