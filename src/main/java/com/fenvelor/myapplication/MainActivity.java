/*
 * Hosts one full-screen WebView that loads a bundled HTML page with network loads blocked, draws
 * it under transparent system bars, and tells the page its safe-area insets through
 * window.__insets in density-independent pixels. Insets are pushed from several triggers: page
 * finish, the WebView's insets listener, window focus, configuration change and the page's ready()
 * call. The page sets system-bar icon colours through AegShell.setBars, which stores two flags and
 * reapplies them on the UI thread. Back presses go first to WebView history, then ask the page
 * whether it is at its root before finishing.
 */
package com.fenvelor.myapplication;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.view.DisplayCutout;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Locale;

/**
 * 壳：只负责加载本地 app.html，并把安全区（状态栏/导航栏/刘海）经 window.__insets 传给页面。
 *
 * 要点：
 *  - 用 Android 系统自带 android.webkit.WebView。
 *  - 系统栏透明 + edge-to-edge（Q+ 关闭对比度强制）；图标亮/暗由 JS 经 AegShell 告知。
 *  - WindowInsets.getInsets(Type)（API 30+）同时报告状态栏与导航栏。
 *  - 返回键在 onKeyDown(keyCode) 中处理。
 */
public class MainActivity extends Activity {

    private static final String PAGE = "file:///android_asset/app.html";

    /**
     * Null before onCreate and after onDestroy; pushInsets, callInsetsJs and onKeyDown check for
     * null before using it.
     */
    private WebView web;
    // 状态栏/导航栏图标是否用深色，由 JS 经 AegShell 随界面切换。
    private boolean statusDark = false;
    /**
     * These defaults apply on the first applyBarAppearance in onCreate: light status icons and
     * dark navigation icons, until the page calls setBars.
     */
    private boolean navDark = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        applyEdgeToEdge();

        web = new WebView(this);
        // Shown behind the page until it paints.
        web.setBackgroundColor(Color.parseColor("#F5F8FD"));
        web.setOverScrollMode(View.OVER_SCROLL_NEVER);
        web.setVerticalScrollBarEnabled(false);
        web.setHorizontalScrollBarEnabled(false);
        // 不让壳自己吞掉 inset。
        web.setFitsSystemWindows(false);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setAllowFileAccess(true);
        s.setLoadsImagesAutomatically(true);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        s.setUseWideViewPort(false);
        s.setLoadWithOverviewMode(false);
        s.setTextZoom(100);
        // With network loads blocked, the page can only pull in local files, which
        // setAllowFileAccess permits.
        s.setBlockNetworkLoads(true);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setCacheMode(WebSettings.LOAD_NO_CACHE);
        s.setMediaPlaybackRequiresUserGesture(true);
        if (Build.VERSION.SDK_INT >= 26) {
            s.setSafeBrowsingEnabled(false);
        }

        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs once the page's scripts have loaded, so window.__insets can exist when it
                // is called.
                pushInsets();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true cancels every navigation the page starts, so the WebView stays on
                // PAGE.
                return true;
            }
        });
        web.setWebChromeClient(new WebChromeClient());
        // App 端 JS 调用原生壳（setBars/ready）。
        web.addJavascriptInterface(new Shell(), "AegShell");

        // 把 WebView 收到的 WindowInsets 传给 JS。
        web.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                // Insets go to the page on every dispatch, including the keyboard showing or
                // hiding.
                pushInsets(insets);
                if (Build.VERSION.SDK_INT >= 30) {
                    // 只补输入法高出导航栏的部分 = max(0, ime − navBar)，键盘收起时 padding 归 0。
                    // ime/navBar 经 V30 取得，只在 API 30+ 调用。
                    int imeExtra = Math.max(0, V30.imeBottom(insets) - V30.navBottom(insets));
                    // The IME inset is measured from the screen bottom, so it covers the
                    // navigation bar, which the page already gets as its bottom inset. Example:
                    // keyboard 900 px, nav bar 126 px gives 774 px of padding; keyboard hidden
                    // gives max(0, 0 − 126) = 0.
                    v.setPadding(0, 0, 0, imeExtra);
                }
                return insets;
            }
        });

        setContentView(web);
        web.loadUrl(PAGE);
    }

    /** edge-to-edge：透明系统栏、关闭对比度强制、图标颜色按 JS 告知切换。 */
    private void applyEdgeToEdge() {
        Window w = getWindow();
        if (Build.VERSION.SDK_INT >= 28) {
            V28.cutoutShortEdges(w);        // 页面绘入刘海区
        }
        if (Build.VERSION.SDK_INT >= 30) {
            V30.decorFitsNothing(w);        // 内容铺到所有系统栏下方
        }
        View decor = w.getDecorView();
        // ORs into the current flags so bits set elsewhere, such as the light-bar bits, survive
        // the repeated calls from onWindowFocusChanged.
        int vis = decor.getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        vis &= ~View.SYSTEM_UI_FLAG_FULLSCREEN & ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;   // 不隐藏状态栏和导航栏
        decor.setSystemUiVisibility(vis);
        w.setStatusBarColor(Color.TRANSPARENT);
        w.setNavigationBarColor(Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= 29) {
            V29.noContrast(w);              // Q+ 关掉系统栏对比度强制
        }
        // Run after each edge-to-edge pass so the icon colours the page last chose are applied
        // again.
        applyBarAppearance();
    }

    /** 按 JS 告知的设置切换系统栏图标颜色。 */
    private void applyBarAppearance() {
        Window w = getWindow();
        if (Build.VERSION.SDK_INT >= 30) {
            V30.bars(w, statusDark, navDark);
            return;
        }
        View decor = w.getDecorView();
        int vis = decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        // "Dark" icons map to the LIGHT_* flags, which ask for dark icons on a light bar.
        if (statusDark) vis |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR; else vis &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        // The light navigation bar flag exists only from API 26, so below that the navigation icon
        // colour is left alone.
        if (Build.VERSION.SDK_INT >= 26) {
            if (navDark) vis |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR; else vis &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }
        decor.setSystemUiVisibility(vis);
    }

    private void pushInsets() {
        WindowInsets ins = getWindow().getDecorView().getRootWindowInsets();
        // getRootWindowInsets is null while the decor view is not attached, for example early in
        // the lifecycle; resource dimensions stand in then.
        if (ins != null) pushInsets(ins); else pushFallbackInsets();
    }

    private void pushInsets(WindowInsets insets) {
        if (web == null || insets == null) return;
        float density = getResources().getDisplayMetrics().density;
        // Guards the divisions below against zero.
        if (density <= 0f) density = 1f;
        int top, bottom, left, right;
        if (Build.VERSION.SDK_INT >= 30) {
            int[] p = V30.safeInsets(insets);
            top = p[0]; bottom = p[1]; left = p[2]; right = p[3];
        } else {
            top    = insets.getSystemWindowInsetTop();
            bottom = insets.getSystemWindowInsetBottom();
            left   = insets.getSystemWindowInsetLeft();
            right  = insets.getSystemWindowInsetRight();
            // Below API 30 each edge takes the larger of the system-window inset and the cutout
            // safe inset. Example: status bar 84 px and cutout top 100 px give top 100 px, which
            // at density 2.625 is sent as 38.10.
            if (Build.VERSION.SDK_INT >= 28) {
                int[] cs = V28.cutoutSafe(insets);
                top    = Math.max(top, cs[0]);
                bottom = Math.max(bottom, cs[1]);
                left   = Math.max(left, cs[2]);
                right  = Math.max(right, cs[3]);
            }
        }
        callInsetsJs(top / density, bottom / density, left / density, right / density);
    }

    private void pushFallbackInsets() {
        float density = getResources().getDisplayMetrics().density;
        // Only top and bottom are estimated; the sides are sent as 0.
        if (density <= 0f) density = 1f;
        callInsetsJs(dimen("status_bar_height", 24f) / density, dimen("navigation_bar_height", 48f) / density, 0f, 0f);
    }

    /**
     * Returns physical pixels. getIdentifier gives 0 when the name is absent, and a size of 0 also
     * falls back. Example: a 48 dp fallback at density 2.75 is truncated to 132 px.
     */
    private int dimen(String name, float fallbackDp) {
        int id = getResources().getIdentifier(name, "dimen", "android");
        if (id > 0) {
            int v = getResources().getDimensionPixelSize(id);
            if (v > 0) return v;
        }
        return (int) (fallbackDp * getResources().getDisplayMetrics().density);
    }

    private void callInsetsJs(float top, float bottom, float left, float right) {
        if (web == null) return;
        // Locale.US keeps the decimal point a dot; a locale that uses a comma would split each
        // number into two JS arguments.
        String js = String.format(Locale.US,
                "window.__insets&&window.__insets(%.2f,%.2f,%.2f,%.2f)", top, bottom, left, right);
        web.evaluateJavascript(js, null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && web != null) {
            if (web.canGoBack()) {
                web.goBack();
                return true;
            }
            // 页面不在根部时交给页面的 history.back()，否则退出。
            web.evaluateJavascript(
                "(function(){try{return !window.__atRoot||window.__atRoot()?'1':'0';}catch(e){return '1';}})()",
                new ValueCallback<String>() {
                    @Override public void onReceiveValue(String value) {
                        // The script's result arrives JSON-encoded, so "0" comes back as "\"0\""
                        // and only the digit is searched for. A null result, '1' (at root, or no
                        // __atRoot defined) or a thrown error all end in finish(), so a failing
                        // page never traps the user.
                        if (value == null || value.indexOf('0') < 0) {
                            finish();
                        } else {
                            web.evaluateJavascript("history.back()", null);
                        }
                    }
                });
            // The key is consumed at once; finishing or going back happens later in the callback.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs each time focus returns, redoing the window setup and resending insets.
        if (hasFocus) { applyEdgeToEdge(); pushInsets(); }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Posted rather than run directly, so the insets are read on a later UI-thread pass after
        // this callback returns.
        web.post(new Runnable() {
            @Override public void run() { pushInsets(); }
        });
    }

    @Override
    protected void onDestroy() {
        if (web != null) {
            // The field is nulled after destroy so the null-guarded methods do nothing afterwards.
            web.loadUrl("about:blank");
            web.destroy();
            web = null;
        }
        super.onDestroy();
    }

    // ---- JS ↔ 原生壳 ----
    /** JS 调用原生壳能力，经 @JavascriptInterface 暴露。 */
    private class Shell {
        /** 页面就绪后调用：补一次安全区注入。 */
        @JavascriptInterface
        public void ready() {
            // JavascriptInterface methods are called on a WebView background thread, so window and
            // WebView work is moved to the UI thread.
            runOnUiThread(new Runnable() {
                @Override public void run() { pushInsets(); }
            });
        }

        /** 告知状态栏/导航栏图标是否用深色，由 JS 在界面切换时调用。 */
        @JavascriptInterface
        public void setBars(final boolean darkStatusBar, final boolean darkNavBar) {
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    // Repeated calls with unchanged values leave the window untouched.
                    if (statusDark == darkStatusBar && navDark == darkNavBar) return;
                    statusDark = darkStatusBar;
                    navDark = darkNavBar;
                    applyBarAppearance();
                }
            });
        }
    }

    // 仅在对应 API 级别及以上调用的辅助类。
    private static class V28 {
        static void cutoutShortEdges(Window w) {
            android.view.WindowManager.LayoutParams lp = w.getAttributes();
            // Lets the window draw into the cutout on the short edges of the screen.
            lp.layoutInDisplayCutoutMode = android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            w.setAttributes(lp);
        }
        static int[] cutoutSafe(WindowInsets ins) {
            DisplayCutout c = ins.getDisplayCutout();
            // With no cutout, zeros leave the system-window insets unchanged under Math.max.
            return c == null ? new int[]{0, 0, 0, 0}
                    : new int[]{ c.getSafeInsetTop(), c.getSafeInsetBottom(),
                                 c.getSafeInsetLeft(), c.getSafeInsetRight() };
        }
    }

    private static class V30 {
        static void decorFitsNothing(Window w) {
            w.setDecorFitsSystemWindows(false);
        }
        static void bars(Window w, boolean darkStatus, boolean darkNav) {
            android.view.WindowInsetsController c = w.getInsetsController();
            if (c == null) return;
            int a = (darkStatus ? android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS : 0)
                    | (darkNav ? android.view.WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS : 0);
            // The mask limits the change to the two light-appearance bits. Example: darkStatus
            // true and darkNav false give a = LIGHT_STATUS_BARS, so the navigation bit is cleared
            // and other appearance bits are kept.
            c.setSystemBarsAppearance(a, android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                    | android.view.WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
        }
        /**
         * Order is top, bottom, left, right, the same as cutoutSafe. Top combines status bar and
         * cutout, bottom combines navigation bar and cutout, and each side takes all three, since
         * in landscape the navigation bar can sit on a side.
         */
        static int[] safeInsets(WindowInsets ins) {
            int[] out = new int[4];
            Insets status = ins.getInsets(WindowInsets.Type.statusBars());
            Insets nav = ins.getInsets(WindowInsets.Type.navigationBars());
            Insets cut = ins.getInsets(WindowInsets.Type.displayCutout());
            out[0] = Math.max(status.top, cut.top);
            out[1] = Math.max(nav.bottom, cut.bottom);
            out[2] = Math.max(status.left, Math.max(nav.left, cut.left));
            out[3] = Math.max(status.right, Math.max(nav.right, cut.right));
            return out;
        }
        static int imeBottom(WindowInsets ins) { return ins.getInsets(WindowInsets.Type.ime()).bottom; }
        static int navBottom(WindowInsets ins) { return ins.getInsets(WindowInsets.Type.navigationBars()).bottom; }
    }

    private static class V29 {
        /**
         * Without this, the system may tint the transparent bars to keep icons readable, covering
         * the page behind them.
         */
        static void noContrast(Window w) {
            w.setStatusBarContrastEnforced(false);
            w.setNavigationBarContrastEnforced(false);
        }
    }
}
