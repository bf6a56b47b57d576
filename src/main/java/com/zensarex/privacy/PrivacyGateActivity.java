/*
 * Shows a consent screen before the game activity starts, and in withdrawal mode lets the player
 * revoke that consent. onCreate reads isWithdrawal once into the withdrawing flag, which then
 * picks every text, button action and back behaviour. If consent is needed, showPrompt builds the
 * whole view tree in code. layoutPrompt then fits the card over a 16:9 background rectangle after
 * each layout or inset change. Accepting commits the policy version and time before launchGame
 * runs. Withdrawing stops the package's main process, clears the stored consent and removes the
 * task.
 */
package com.zensarex.privacy;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class PrivacyGateActivity extends Activity {
    /**
     * Consent counts only when the stored value equals this string exactly, so changing it makes
     * every player accept again.
     */
    public static final String POLICY_VERSION = "2026-10-20.1";
    private static final String PREFS = "virginia_privacy_consent";
    private static final String ACCEPTED = "accepted_policy_version";

    private FrameLayout root;
    private LinearLayout card;
    private Bitmap background;
    /**
     * Set while a start of the game activity is in progress, so repeated calls start it only once.
     */
    private boolean launching;
    private boolean withdrawing;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        PrivacyWindow.immersive(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::closePrompt);
        // Read once here; the prompt texts and listeners built later all branch on this field.
        withdrawing = isWithdrawal();
        // Withdrawal mode always shows the prompt, even when consent is stored. Any stored value
        // other than the current version also shows it.
        if (!withdrawing && POLICY_VERSION.equals(preferences().getString(ACCEPTED, ""))) {
            launchGame();
        } else {
            showPrompt();
        }
    }

    /**
     * Overridden by the withdrawal subclass; the same screen code serves both modes.
     */
    protected boolean isWithdrawal() {
        return false;
    }

    private SharedPreferences preferences() {
        return getSharedPreferences(PREFS, MODE_PRIVATE);
    }

    public static void requestWithdrawal(Activity activity) {
        activity.startActivity(new Intent(activity, PrivacyWithdrawalActivity.class));
    }

    private void showPrompt() {
        // If the asset cannot be opened, the exception is ignored and background stays null. The
        // artwork then draws only the dim overlay on the dark root colour.
        try (InputStream inputStream = getAssets().open("virginia-privacy/background.png")) {
            background = BitmapFactory.decodeStream(inputStream);
        } catch (IOException ignored) {
        }
        root = new FrameLayout(this);
        root.setBackgroundColor(Color.rgb(16, 20, 16));
        View artwork = new View(this) {
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

            @Override protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                // The image rectangle is recomputed on every draw, so it follows size and cutout
                // changes without cached state.
                Rect target = PrivacyWindow.fit(root, root.getRootWindowInsets());
                paint.setColor(Color.WHITE);
                if (background != null) canvas.drawBitmap(background, null, target, paint);
                // A black fill at alpha 118 of 255 is drawn over the same rectangle to darken the
                // artwork behind the card.
                paint.setColor(Color.argb(118, 0, 0, 0));
                canvas.drawRect(target, paint);
            }
        };
        root.addView(artwork, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundColor(Color.rgb(160, 142, 115));
        card.setElevation(dp(10));
        // Added without layout params, so the card fills the root until layoutPrompt gives it
        // sized FrameLayout params.
        root.addView(card);

        TextView title = text(withdrawing ? "撤回隐私授权" : "用户协议及隐私政策", 22);
        title.setBackground(PrivacyWindow.panel(Color.rgb(228, 210, 184), Color.BLACK, dp(10)));
        title.setGravity(Gravity.CENTER);
        card.addView(title, new LinearLayout.LayoutParams(MATCH_PARENT, dp(52)));

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(false);
        TextView body = text(withdrawing
                ? "撤回后将关闭游戏，并停止本次 Unity 与音频组件运行。您的本地存档不会因此删除。下次启动时，需要重新阅读并同意协议后才能进入游戏。"
                : "欢迎来到《弗吉尼亚的房间》。本游戏由张三（示例工作室）运营。\n\n游戏会在本地保存进度和音量设置。为显示画面、适配设备及播放声音，Unity 引擎和 Wwise 音频组件会使用必要的设备、系统、图形与音频信息；Unity 还会读取设备支持的传感器类型或能力信息。具体处理方式及第三方组件说明，请阅读以下协议。\n\n点击“同意并继续”，表示您已阅读并同意《用户协议》和《隐私政策》，之后才会启动 Unity 引擎。未成年人请在监护人指导下阅读。",
                15);
        body.setPadding(dp(12) * 2, dp(12), dp(12) * 2, dp(12));
        body.setLineSpacing(dp(3), 1.0f);
        scroll.addView(body);
        // Zero height with weight 1 makes the scroll area take whatever height the title and
        // footer leave inside the card.
        card.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1.0f));

        LinearLayout footer = new LinearLayout(this);
        footer.setOrientation(LinearLayout.VERTICAL);
        footer.setGravity(Gravity.CENTER);
        footer.setPadding(dp(12), dp(4), dp(12), dp(10));
        footer.setBackground(PrivacyWindow.panel(Color.rgb(228, 210, 184), Color.BLACK, dp(10)));

        CheckBox agreement = new CheckBox(this);
        agreement.setChecked(false);
        agreement.setButtonTintList(ColorStateList.valueOf(Color.rgb(39, 35, 29)));
        LinearLayout agreementRow = new LinearLayout(this);
        agreementRow.setGravity(Gravity.CENTER);
        agreementRow.addView(agreement, new LinearLayout.LayoutParams(dp(44), dp(44)));
        TextView checkText = text(withdrawing
                ? "我已了解撤回授权后的影响"
                : "我已详细阅读并同意《用户协议》与《隐私政策》", 15);
        // Links are added only in consent mode, where the text contains both bracketed titles that
        // addDocumentLink searches for.
        if (!withdrawing) {
            SpannableString links = new SpannableString(checkText.getText());
            addDocumentLink(links, "《用户协议》", "user-agreement.html");
            addDocumentLink(links, "《隐私政策》", "index.html");
            checkText.setText(links);
            // Without a movement method, the ClickableSpans would draw but would not receive taps.
            checkText.setMovementMethod(LinkMovementMethod.getInstance());
        }
        agreementRow.addView(checkText, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        footer.addView(agreementRow, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        LinearLayout buttons = new LinearLayout(this);
        buttons.setGravity(Gravity.CENTER);
        Button accept = button(withdrawing ? "撤回并退出" : "同意并继续", true);
        Button decline = button(withdrawing ? "暂不撤回" : "不同意并退出", false);
        LinearLayout.LayoutParams acceptLayout = new LinearLayout.LayoutParams(0, dp(44), 1);
        // Outer margins are 24dp and inner margins 12dp each, so the 24dp gap between the buttons
        // matches the edge gaps.
        acceptLayout.setMargins(dp(12) * 2, 0, dp(12), 0);
        buttons.addView(accept, acceptLayout);
        LinearLayout.LayoutParams declineLayout = new LinearLayout.LayoutParams(0, dp(44), 1);
        declineLayout.setMargins(dp(12), 0, dp(12) * 2, 0);
        buttons.addView(decline, declineLayout);
        decline.setOnClickListener(view -> {
            // In withdrawal mode, declining only closes this screen and leaves the running game as
            // it was. In consent mode, declining removes the whole task.
            if (withdrawing) finish();
            else finishAndRemoveTask();
        });
        accept.setOnClickListener(view -> {
            // The checkbox must be ticked first; otherwise only a toast is shown and nothing is
            // stored.
            if (!agreement.isChecked()) {
                Toast.makeText(this, withdrawing ? "请先勾选确认已了解撤回影响。" : "请阅读协议并勾选同意后继续。", Toast.LENGTH_SHORT).show();
            } else if (withdrawing) {
                withdraw();
            } else {
                agree();
            }
        });
        footer.addView(buttons, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        card.addView(footer, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        // Any size change of the root reruns the card layout; layoutPrompt only sets params when
        // values differ, which stops a layout loop.
        root.addOnLayoutChangeListener((view, left, top, right, bottom,
                oldLeft, oldTop, oldRight, oldBottom) -> layoutPrompt());
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            // Posted so the layout reads the root's size after the inset change has been laid out.
            root.post(this::layoutPrompt);
            artwork.invalidate();
            return insets;
        });
        setContentView(root);
        // Posted because the root has no width until its first layout pass.
        root.post(this::layoutPrompt);
    }

    private void layoutPrompt() {
        // Returns early before the first layout, when the size is still zero.
        if (root == null || root.getWidth() == 0) return;
        Rect image = PrivacyWindow.fit(root, root.getRootWindowInsets());
        int margin = dp(16);
        // Card keeps a 1331:764 aspect, centred inside the fitted background image.
        int maxWidth = Math.max(1, Math.min(dp(730), image.width() - margin * 2));
        // Example at density 2 with a 1600x900 image: margin is 32. maxWidth is min(1460, 1536) =
        // 1460, and maxHeight is min(838, 836) = 836.
        int maxHeight = Math.max(1, Math.min(Math.round(maxWidth * 764f / 1331f), image.height() - margin * 2));
        // Width is shrunk to match the clamped height. In the example, round(836*1331/764) = 1456,
        // giving a 1456x836 card.
        int width = Math.min(maxWidth, Math.round(maxHeight * 1331f / 764f));
        int left = image.centerX() - width / 2;
        // Margins are measured from the root's origin. With the example image at 0,0, this gives
        // left 800-728 = 72 and top 450-418 = 32.
        int top = image.centerY() - maxHeight / 2;
        FrameLayout.LayoutParams current = (FrameLayout.LayoutParams) card.getLayoutParams();
        if (current.width != width || current.height != maxHeight ||
                current.leftMargin != left || current.topMargin != top) {
            FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(width, maxHeight);
            layout.leftMargin = left;
            layout.topMargin = top;
            card.setLayoutParams(layout);
        }
    }

    private TextView text(String value, int size) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTypeface(PrivacyWindow.font(this));
        view.setTextColor(Color.rgb(29, 26, 22));
        return view;
    }

    private void addDocumentLink(SpannableString links, String value, String document) {
        // The span covers the first occurrence of the title, and tapping it opens the document
        // viewer. The HTML file name is passed in the "document" extra.
        int start = links.toString().indexOf(value);
        links.setSpan(new ClickableSpan() {
            @Override public void onClick(View widget) {
                Intent intent = new Intent(PrivacyGateActivity.this, PrivacyDocumentActivity.class);
                intent.putExtra("document", document);
                startActivity(intent);
            }

            @Override public void updateDrawState(TextPaint paint) {
                paint.setColor(Color.rgb(39, 35, 29));
                paint.setUnderlineText(true);
            }
        }, start, start + value.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private Button button(String value, boolean primary) {
        Button button = new Button(this);
        button.setText(value);
        button.setTextSize(15);
        button.setTypeface(PrivacyWindow.font(this));
        button.setAllCaps(false);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setTextColor(primary ? Color.WHITE : Color.rgb(29, 26, 22));
        button.setBackground(PrivacyWindow.panel(primary ? Color.BLACK : Color.WHITE, 0, dp(9)));
        return button;
    }

    private void agree() {
        SharedPreferences.Editor editor = preferences().edit()
                .putString(ACCEPTED, POLICY_VERSION)
                .putLong("accepted_at", System.currentTimeMillis());
        // commit writes synchronously and reports failure, so the game starts only after consent
        // has been stored.
        if (!editor.commit()) {
            Toast.makeText(this, "无法保存同意记录，请重试。", Toast.LENGTH_LONG).show();
            return;
        }
        launchGame();
    }

    private void launchGame() {
        if (launching) return;
        launching = true;
        Intent game = new Intent();
        game.setClassName(getPackageName(), "com.unity3d.player.UnityPlayerGameActivity");
        // Clear-top and single-top reuse an existing game activity in this task instead of
        // stacking a second one.
        game.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        try {
            startActivity(game);
            overridePendingTransition(0, 0);
            // This gate finishes once the game has started, so back from the game does not return
            // here.
            finish();
        } catch (ActivityNotFoundException | SecurityException error) {
            launching = false;
            // root is null when onCreate launched directly with stored consent. The prompt is
            // built then, so the activity is not left blank after a failed start.
            if (root == null) showPrompt();
            Log.e("VirginiaPrivacy", "Unity activity could not be started", error);
            Toast.makeText(this, "暂时无法启动游戏，请重试或退出。", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The null check below means nothing is killed or cleared when the process list cannot be
     * read.
     */
    private void withdraw() {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager == null
                ? null : manager.getRunningAppProcesses();
        if (processes == null) {
            Toast.makeText(this, "暂时无法确认游戏运行状态，请重试。", Toast.LENGTH_LONG).show();
            return;
        }
        // Stop the app's main process (where the game runs) if it is separate from this one.
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // Skips processes of other apps and this activity's own process.
            if (process.uid != Process.myUid() || process.pid == Process.myPid()) continue;
            if (getPackageName().equals(process.processName)) {
                Process.killProcess(process.pid);
            }
        }
        // Runs after the kill, so the game is stopped even if clearing the consent record then
        // fails.
        if (!preferences().edit().clear().commit()) {
            Toast.makeText(this, "无法清除授权记录，请重试。", Toast.LENGTH_LONG).show();
            return;
        }
        finishAndRemoveTask();
    }

    private void closePrompt() {
        // Back follows the same rule as the decline button.
        if (withdrawing) finish();
        else finishAndRemoveTask();
    }

    @Override public void onBackPressed() {
        closePrompt();
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Immersive flags are reapplied each time the window regains focus.
        if (hasFocus) PrivacyWindow.immersive(this);
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        if (background != null) {
            // Frees the decoded background's pixel memory once the screen is gone.
            background.recycle();
            background = null;
        }
    }

    private int dp(int value) { return PrivacyWindow.dp(this, value); }
}
