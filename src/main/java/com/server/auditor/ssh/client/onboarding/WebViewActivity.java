/*
 * Shows the page named by the url extra in a single full-screen WebView, and finishes at once when
 * the extra is absent.
 */
package com.server.auditor.ssh.client.onboarding;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.WindowManager;
import android.webkit.WebView;

import com.server.auditor.ssh.client.utils.ThemeHelper;

public class WebViewActivity extends Activity {
    public static String extraUrl = "url";

    private void applyDarkTheme() {
        ThemeHelper.applyTheme(this, ThemeHelper.Theme.DefaultDark);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyDarkTheme();
        // The WebView uses the application context and is created before the extra is checked.
        WebView webView = new WebView(getApplicationContext());
        String url = getIntent().getStringExtra(extraUrl);
        if (url == null) {
            finish();
            return;
        }
        setContentView(webView);
        webView.loadUrl(url);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Same FLAG_SECURE toggle as the other onboarding screens: off while resumed, on when
        // paused.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
    }
}
