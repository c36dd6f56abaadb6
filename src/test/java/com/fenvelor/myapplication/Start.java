/*
 * Runs MainActivity once under Robolectric from a plain main method and prints what the shell did
 * at each stage, from launch through page finish to destroy. main hands the class to JUnit so that
 * Robolectric's runner builds the emulated Android environment before start() runs. start() then
 * reads the WebView's shadow after each step.
 */
package com.fenvelor.myapplication;

import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start, not a test: Robolectric stands in for a device and runs MainActivity as the launcher
 * would (created, resumed, visible, with focus), the page reports it has loaded, and this prints
 * what the shell did. Run with: mvn -q test-compile exec:java
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        // Going through JUnitCore rather than calling start() directly is what brings in the
        // Robolectric sandbox, since only the runner named in RunWith sets it up.
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Robolectric's looper threads would keep the JVM alive.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
        MainActivity activity = controller.get();
        WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ShadowWebView shadow = Shadows.shadowOf(web);
        System.out.println("activity: " + activity.getTitle());
        System.out.println("page loaded: " + shadow.getLastLoadedUrl());
        System.out.println("bridge AegShell: " + shadow.getJavascriptInterface("AegShell").getClass().getName());
        // Focus was given during setup, so this prints the script the shell ran on gaining focus.
        System.out.println("javascript on focus: " + shadow.getLastEvaluatedJavascript());
        // No page really loads, so page finish is reported by hand with the URL the shell loaded.
        shadow.getWebViewClient().onPageFinished(web, shadow.getLastLoadedUrl());
        System.out.println("javascript on page finished: " + shadow.getLastEvaluatedJavascript());
        controller.pause().stop().destroy();
        System.out.println("after destroy: " + shadow.getLastLoadedUrl() + ", destroyed " + shadow.wasDestroyCalled());
    }
}
