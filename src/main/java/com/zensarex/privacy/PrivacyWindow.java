/*
 * Shared window and styling helpers for the consent screens. They cover immersive fullscreen
 * setup, a 16:9 image rectangle that avoids display cutouts, dp conversion, rounded panel
 * drawables and one cached serif font.
 */
package com.zensarex.privacy;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

final class PrivacyWindow {
    /**
     * Held in a static field, so the font asset is loaded at most once per process and shared by
     * both screens.
     */
    private static Typeface chineseFont;

    private PrivacyWindow() {
    }

    static Typeface font(Activity activity) {
        if (chineseFont == null) {
            chineseFont = Typeface.createFromAsset(
                    activity.getAssets(), "virginia-privacy/fonts/SourceHanSerifCN-Medium.otf");
        }
        return chineseFont;
    }

    static void immersive(Activity activity) {
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.setStatusBarColor(Color.BLACK);
        window.setNavigationBarColor(Color.BLACK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams params = window.getAttributes();
            // Android 11 and later may draw into the cutout on every edge; Android 9 and 10 only
            // on the short edges.
            params.layoutInDisplayCutoutMode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                    : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(params);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            window.setNavigationBarContrastEnforced(false);
        // These legacy flags hide the status and navigation bars and let content lay out behind
        // them. With sticky mode, the bars return only briefly after a swipe.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    // Largest 16:9 rectangle centred within the area not covered by a display cutout.
    static Rect fit(View view, WindowInsets insets) {
        // Example: a 2400x1080 view with an 80px left cutout gives a safe width of 2320. Since
        // 2320/1080 is wider than 16:9, the width becomes 1920, which yields Rect(280, 0, 2200,
        // 1080).
        int left = 0;
        int top = 0;
        int right = view.getWidth();
        int bottom = view.getHeight();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && insets != null) {
            DisplayCutout cutout = insets.getDisplayCutout();
            if (cutout != null) {
                left = cutout.getSafeInsetLeft();
                top = cutout.getSafeInsetTop();
                right -= cutout.getSafeInsetRight();
                bottom -= cutout.getSafeInsetBottom();
            }
        }
        // Clamped to at least 1 so the ratio below never divides by zero.
        int safeWidth = Math.max(1, right - left);
        int safeHeight = Math.max(1, bottom - top);
        if (safeWidth / (float) safeHeight > 16f / 9f) {
            safeWidth = Math.round(safeHeight * 16f / 9f);
        } else {
            safeHeight = Math.round(safeWidth * 9f / 16f);
        }
        int imageLeft = (left + right - safeWidth) / 2;
        int imageTop = (top + bottom - safeHeight) / 2;
        return new Rect(imageLeft, imageTop,
                imageLeft + safeWidth, imageTop + safeHeight);
    }

    static int dp(Activity activity, float value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    static GradientDrawable panel(int fill, int stroke, float radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(radius);
        // A zero stroke colour means no border; otherwise a 1px border is drawn, as for the
        // black-edged title and footer.
        if (stroke != 0) drawable.setStroke(1, stroke);
        return drawable;
    }
}
