package com.zensarex.privacy;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows one bundled policy page, named by the "document" extra, from assets/virginia-privacy.
 * Back finishes it and returns to the prompt.
 */
public final class PrivacyDocumentActivity extends Activity {
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        PrivacyWindow.immersive(this);
        WebView page = new WebView(this);
        page.loadUrl("file:///android_asset/virginia-privacy/" + getIntent().getStringExtra("document"));
        setContentView(page);
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) PrivacyWindow.immersive(this);
    }
}
