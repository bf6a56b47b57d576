/*
 * Drives the privacy gate through Robolectric the way a user would. Each test starts the app from
 * its launcher intent, finds views by their exact text, ticks boxes and clicks buttons. It then
 * checks the "virginia_privacy_consent" preferences, the next started activity, toasts, and
 * whether the task was removed. Tests seed those preferences before launching to act as a
 * returning user. The withdrawal tests first pass the gate with current consent, open the game
 * activity from the gate's intent and press its withdrawal button. They then give the activity
 * manager a made-up process list, so kills can be checked per pid.
 */
package com.zensarex.privacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.graphics.Insets;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Process;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import launcher.Launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrivacyGateActivityTest.TaskShadow.class)
public class PrivacyGateActivityTest {
    /**
     * Compared against started intents and loaded by reflection in withdrawalFromTheGame, so it
     * must name an Activity class on the test classpath.
     */
    private static final String GAME = "com.unity3d.player.UnityPlayerGameActivity";

    /** Tells finishAndRemoveTask from finish, which Robolectric's own shadow records alike. */
    @Implements(Activity.class)
    public static class TaskShadow extends ShadowActivity {
        /**
         * Only the override below sets this; a plain finish leaves it false, which is how the
         * tests tell leaving the app from closing one screen.
         */
        boolean taskRemoved;

        /**
         * The call to super keeps the normal finishing state, so isFinishing still holds after the
         * flag is recorded.
         */
        @Implementation @Override protected void finishAndRemoveTask() {
            taskRemoved = true;
            super.finishAndRemoveTask();
        }
    }

    /**
     * Read afresh on every call, so assertions see what the activities committed; the same file
     * name is the one the backup-rule check looks for.
     */
    private static SharedPreferences consent() {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("virginia_privacy_consent", Context.MODE_PRIVATE);
    }

    /**
     * Depth-first search that returns the first TextView whose whole text equals text exactly;
     * buttons and checkboxes are TextViews too, so their labels match. Returns null when nothing
     * matches, which tests use to assert a screen is not showing.
     */
    private static TextView find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static TextView find(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    /**
     * Assumes the checkbox is child 0 of the label's parent; throws NullPointerException if the
     * label is not on screen.
     */
    private static void tick(Activity activity, String text) {
        ((CheckBox) ((ViewGroup) find(activity, text).getParent()).getChildAt(0)).setChecked(true);
    }

    private static boolean taskRemoved(Activity activity) {
        return ((TaskShadow) Shadow.extract(activity)).taskRemoved;
    }

    /**
     * Masking lets the intent carry other flags as well; it passes only when both CLEAR_TOP and
     * SINGLE_TOP are set.
     */
    private static void assertGameStarted(Activity gate) {
        Intent game = shadowOf(gate).getNextStartedActivity();
        assertEquals(GAME, game.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
        assertEquals(flags, game.getFlags() & flags);
        assertTrue(gate.isFinishing());
    }

    @Test public void firstLaunchShowsThePromptCentredOverTheImage() throws Exception {
        Activity gate = Launcher.launch();
        assertTrue(gate instanceof PrivacyGateActivity);
        assertEquals(R.style.VirginiaPrivacyTheme, gate.getPackageManager()
                .getActivityInfo(gate.getComponentName(), 0).getThemeResource());
        TextView title = find(gate, "用户协议及隐私政策");
        for (String text : new String[] {"我已详细阅读并同意《用户协议》与《隐私政策》", "同意并继续", "不同意并退出"}) {
            assertEquals(title.getTypeface(), find(gate, text).getTypeface());
        }
        assertNotEquals(Typeface.DEFAULT, title.getTypeface());
        View root = ((ViewGroup) gate.findViewById(android.R.id.content)).getChildAt(0);
        View card = (View) title.getParent();
        // fit gives the rectangle the background image fills. The centres are compared within one
        // pixel because left + width / 2 truncates for an odd width.
        Rect image = PrivacyWindow.fit(root, root.getRootWindowInsets());
        assertEquals(image.centerX(), card.getLeft() + card.getWidth() / 2, 1);
        assertEquals(image.centerY(), card.getTop() + card.getHeight() / 2, 1);
        assertTrue(image.contains(card.getLeft(), card.getTop(), card.getRight(), card.getBottom()));
        assertNull(shadowOf(gate).getNextStartedActivity());
    }

    @Test public void tickedAcceptStoresConsentAndStartsTheGame() throws Exception {
        Activity gate = Launcher.launch();
        // Taken before the click, so the stored accepted_at must fall between this and the moment
        // after the click.
        long before = System.currentTimeMillis();
        tick(gate, "我已详细阅读并同意《用户协议》与《隐私政策》");
        find(gate, "同意并继续").performClick();
        assertEquals(PrivacyGateActivity.POLICY_VERSION, consent().getString("accepted_policy_version", null));
        long acceptedAt = consent().getLong("accepted_at", 0);
        assertTrue(acceptedAt >= before && acceptedAt <= System.currentTimeMillis());
        assertGameStarted(gate);
    }

    @Test public void untickedAcceptToastsAndStoresNothing() throws Exception {
        Activity gate = Launcher.launch();
        find(gate, "同意并继续").performClick();
        assertEquals("请阅读协议并勾选同意后继续。", ShadowToast.getTextOfLatestToast());
        // An empty map means the refusal wrote neither the version nor the timestamp.
        assertTrue(consent().getAll().isEmpty());
        assertNull(shadowOf(gate).getNextStartedActivity());
        assertFalse(gate.isFinishing());
    }

    @Test public void returningLaunchWithTheCurrentVersionStartsTheGameAtOnce() throws Exception {
        // commit rather than apply, so the value is written before launch reads it.
        consent().edit().putString("accepted_policy_version", PrivacyGateActivity.POLICY_VERSION).commit();
        Activity gate = Launcher.launch();
        assertGameStarted(gate);
        assertNull(find(gate, "用户协议及隐私政策"));
    }

    @Test public void returningLaunchWithAnotherVersionPrompts() throws Exception {
        // Any stored version other than POLICY_VERSION counts as outdated and must bring the
        // prompt back.
        consent().edit().putString("accepted_policy_version", "2025-01-01.1").commit();
        Activity gate = Launcher.launch();
        assertNotNull(find(gate, "用户协议及隐私政策"));
        assertNull(shadowOf(gate).getNextStartedActivity());
    }

    @Test public void unresolvableGameKeepsThePromptAndToasts() throws Exception {
        // With checkActivities on, starting a component the manifest does not resolve fails. Here
        // that makes the game start fail, and the gate must toast and keep its prompt instead of
        // finishing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        consent().edit().putString("accepted_policy_version", PrivacyGateActivity.POLICY_VERSION).commit();
        Activity gate = Launcher.launch();
        assertEquals("暂时无法启动游戏，请重试或退出。", ShadowToast.getTextOfLatestToast());
        assertNotNull(find(gate, "不同意并退出"));
        assertFalse(gate.isFinishing());
    }

    /**
     * Both ways out, the decline button with the box ticked and Back, must remove the whole task
     * and leave the preferences empty.
     */
    @Test public void declineAndBackRemoveTheTaskAndStoreNothing() throws Exception {
        Activity declined = Launcher.launch();
        tick(declined, "我已详细阅读并同意《用户协议》与《隐私政策》");
        find(declined, "不同意并退出").performClick();
        Activity backed = Launcher.launch();
        backed.onBackPressed();
        for (Activity gate : Arrays.asList(declined, backed)) {
            assertTrue(taskRemoved(gate));
            assertNull(shadowOf(gate).getNextStartedActivity());
        }
        assertTrue(consent().getAll().isEmpty());
    }

    @Test public void documentLinksOpenTheBundledPages() throws Exception {
        Activity gate = Launcher.launch();
        TextView links = find(gate, "我已详细阅读并同意《用户协议》与《隐私政策》");
        Spanned text = (Spanned) links.getText();
        // Each pair is a link label and the asset file its page should load.
        for (String[] link : new String[][] {{"《用户协议》", "user-agreement.html"}, {"《隐私政策》", "index.html"}}) {
            int start = text.toString().indexOf(link[0]);
            // The range covers only the label's first character, so exactly one span is expected
            // per label.
            ClickableSpan[] spans = text.getSpans(start, start + 1, ClickableSpan.class);
            assertEquals(1, spans.length);
            spans[0].onClick(links);
            Intent intent = shadowOf(gate).getNextStartedActivity();
            assertEquals(PrivacyDocumentActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(link[1], intent.getStringExtra("document"));
            // Built from the captured intent, so the document extra reaches the page. Opening the
            // asset throws if the file is missing, so that line checks the file is bundled.
            Activity document = Robolectric.buildActivity(PrivacyDocumentActivity.class, intent).setup().get();
            WebView page = (WebView) ((ViewGroup) document.findViewById(android.R.id.content)).getChildAt(0);
            assertEquals("file:///android_asset/virginia-privacy/" + link[1], shadowOf(page).getLastLoadedUrl());
            assertNotNull(document.getAssets().open("virginia-privacy/" + link[1]));
        }
        assertFalse(gate.isFinishing());
    }

    @Test public void backupRulesKeepTheConsentOnTheDevice() throws Exception {
        // Each entry is the section tag that holds an exclude of the consent file.
        assertEquals(List.of("full-backup-content/exclude"), excludes(R.xml.virginia_backup_rules));
        assertEquals(List.of("cloud-backup/exclude", "device-transfer/exclude"),
                excludes(R.xml.virginia_data_extraction_rules));
    }

    /** Each exclude of the consent file, as parent/exclude. */
    private static List<String> excludes(int id) throws Exception {
        XmlResourceParser parser = RuntimeEnvironment.getApplication().getResources().getXml(id);
        List<String> found = new ArrayList<>();
        String parent = null;
        // parent holds the latest start tag that is not an exclude, so each matching exclude is
        // labelled by its section. For example, an exclude inside cloud-backup yields
        // "cloud-backup/exclude"; excludes of other domains or paths are skipped.
        for (int event = parser.next(); event != XmlResourceParser.END_DOCUMENT; event = parser.next()) {
            if (event != XmlResourceParser.START_TAG) continue;
            if (!parser.getName().equals("exclude")) parent = parser.getName();
            else if ("sharedpref".equals(parser.getAttributeValue(null, "domain"))
                    && "virginia_privacy_consent.xml".equals(parser.getAttributeValue(null, "path"))) {
                found.add(parent + "/exclude");
            }
        }
        return found;
    }

    /**
     * At xhdpi, 1200 by 540 dp is 2400 by 1080 px. The expected card, 1460 by 838 at (470, 121),
     * has its centre at 470 + 730 = 1200 and 121 + 419 = 540, the middle of the screen.
     */
    @Config(qualifiers = "w1200dp-h540dp-land-xhdpi")
    @Test public void cardMatchesTheDocumentedExample() throws Exception {
        Activity gate = Launcher.launch();
        View card = (View) find(gate, "用户协议及隐私政策").getParent();
        assertEquals(new Rect(470, 121, 470 + 1460, 121 + 838),
                new Rect(card.getLeft(), card.getTop(), card.getRight(), card.getBottom()));
    }

    /**
     * The usable width is 2400 - 100 = 2300, from x 100 to 2400, centred at 1250. The image keeps
     * the full 1080 height at 1920 wide, which is 16:9. Centred on 1250, it spans 290 to 2210 and
     * stays clear of the cutout.
     */
    @Test public void fitKeepsTheImageOutOfACutout() {
        View view = new View(RuntimeEnvironment.getApplication());
        view.layout(0, 0, 2400, 1080);
        WindowInsets insets = new WindowInsets.Builder()
                .setDisplayCutout(new DisplayCutout(Insets.of(100, 0, 0, 0), null, null, null, null))
                .build();
        assertEquals(new Rect(290, 0, 2210, 1080), PrivacyWindow.fit(view, insets));
    }

    // Job 6: the game's call withdraws consent.

    private static Activity withdrawalFromTheGame() throws Exception {
        // Seeded with the current version, so launch passes straight to the game and the game's
        // intent can be taken from the gate.
        consent().edit().putString("accepted_policy_version", PrivacyGateActivity.POLICY_VERSION).commit();
        Activity gate = Launcher.launch();
        Intent gameIntent = shadowOf(gate).getNextStartedActivity();
        Activity game = Robolectric.buildActivity(Class.forName(GAME).asSubclass(Activity.class), gameIntent)
                .setup().get();
        // The game's button starts the withdrawal screen rather than withdrawing at once, as the
        // next two lines check.
        find(game, "撤回隐私授权").performClick();
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(PrivacyWithdrawalActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(PrivacyWithdrawalActivity.class, intent).setup().get();
    }

    private static ActivityManager.RunningAppProcessInfo process(String name, int pid) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(name, pid, null);
        // Each entry gets this app's uid so it reads as one of the app's own processes.
        info.uid = Process.myUid();
        return info;
    }

    private static void setProcesses(List<ActivityManager.RunningAppProcessInfo> processes) {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class)).setProcesses(processes);
    }

    @Test public void withdrawalKillsTheGameClearsConsentAndPromptsNextLaunch() throws Exception {
        Activity withdrawal = withdrawalFromTheGame();
        String name = withdrawal.getPackageName();
        // The process named exactly as the package has a fake pid one above this one. The ":other"
        // process is one higher still, and the withdrawal screen's process uses the real pid. Only
        // the game's pid may be killed.
        int game = Process.myPid() + 1;
        setProcesses(List.of(process(name + ":other", game + 1), process(name, game),
                process(name + ":privacy_withdrawal", Process.myPid())));
        tick(withdrawal, "我已了解撤回授权后的影响");
        find(withdrawal, "撤回并退出").performClick();
        assertTrue(ShadowProcess.wasKilled(game));
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        assertFalse(ShadowProcess.wasKilled(game + 1));
        assertTrue(consent().getAll().isEmpty());
        assertTrue(taskRemoved(withdrawal));
        // A fresh launch shows the prompt again, so the cleared consent is read on the next start.
        assertNotNull(find(Launcher.launch(), "同意并继续"));
    }

    @Test public void withdrawalPromptShowsItsOwnTextsAndRefusesUnticked() throws Exception {
        Activity withdrawal = withdrawalFromTheGame();
        for (String text : new String[] {"撤回隐私授权", "我已了解撤回授权后的影响", "暂不撤回"}) {
            assertNotNull(text, find(withdrawal, text));
        }
        // A killable game process is listed so that an unticked attempt that killed anything would
        // show.
        setProcesses(List.of(process(withdrawal.getPackageName(), Process.myPid() + 1)));
        find(withdrawal, "撤回并退出").performClick();
        assertEquals("请先勾选确认已了解撤回影响。", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowProcess.wasKilled(Process.myPid() + 1));
        assertEquals(PrivacyGateActivity.POLICY_VERSION, consent().getString("accepted_policy_version", null));
        assertFalse(withdrawal.isFinishing());
    }

    @Test public void keepingConsentOnlyClosesTheWithdrawalScreen() throws Exception {
        // Each call runs a whole fresh flow from launch, so the two exits are checked on separate
        // withdrawal screens.
        Activity kept = withdrawalFromTheGame();
        find(kept, "暂不撤回").performClick();
        Activity backed = withdrawalFromTheGame();
        backed.onBackPressed();
        for (Activity withdrawal : Arrays.asList(kept, backed)) {
            // Finishing without task removal means only the withdrawal screen closed.
            assertTrue(withdrawal.isFinishing());
            assertFalse(taskRemoved(withdrawal));
        }
        assertEquals(PrivacyGateActivity.POLICY_VERSION, consent().getString("accepted_policy_version", null));
    }

    @Test public void withdrawalWithoutAProcessListChangesNothing() throws Exception {
        Activity withdrawal = withdrawalFromTheGame();
        // With no processes listed, the withdrawal must refuse with a toast, keep the consent and
        // stay open.
        setProcesses(List.of());
        tick(withdrawal, "我已了解撤回授权后的影响");
        find(withdrawal, "撤回并退出").performClick();
        assertEquals("暂时无法确认游戏运行状态，请重试。", ShadowToast.getTextOfLatestToast());
        assertEquals(PrivacyGateActivity.POLICY_VERSION, consent().getString("accepted_policy_version", null));
        assertFalse(withdrawal.isFinishing());
    }
}
