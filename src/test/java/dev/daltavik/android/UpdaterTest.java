package dev.daltavik.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The app's update against the release stand-in: the check, the release page, the download and the install. */
@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
    /**
     * Same name that release("v0.3.22", ...) writes: "banana-native-" + tag + ".apk".
     */
    private static final String APK = "banana-native-v0.3.22.apk";
    private StandIn stand;
    private ActivityController<MainActivity> controller;
    private Activity activity;

    @Before
    public void freshProcess() throws Exception {
        // Updater's static fields outlive a test in the same JVM. Each one is reset to false if it
        // is a boolean and to null otherwise, as in a fresh process, so an earlier test's check or
        // pending file cannot leak in.
        for (String f : new String[] {"checkedThisStart", "receiverOn", "pending"}) {
            var field = Updater.class.getDeclaredField(f);
            field.setAccessible(true);
            field.set(null, field.getType() == boolean.class ? (Object) false : null);
        }
        // The StandIn constructor blocks until the machine-wide port lock is free, so each test
        // holds it from here until close.
        stand = new StandIn();
    }

    @After
    public void close() throws Exception {
        if (controller != null) controller.pause().stop().destroy();
        stand.close();
    }

    private byte[] release(String tag, String notes) throws Exception {
        // 600 × 1024 = 614400 bytes, which the page shows as "0.6 MB". The random seed is the
        // tag's hash, so the same tag always yields the same bytes.
        byte[] apk = new byte[600 * 1024];
        new Random(tag.hashCode()).nextBytes(apk);
        // A release is the folder REPO/tag holding notes.md and the apk named after the tag.
        stand.put(UpdateCheck.REPO + "/" + tag + "/notes.md", notes.getBytes(StandardCharsets.UTF_8));
        stand.put(UpdateCheck.REPO + "/" + tag + "/banana-native-" + tag + ".apk", apk);
        return apk;
    }

    /** The host starts the app's launcher activity. */
    private void start() {
        Home.phone();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }


    /** The first view of that type whose text or description holds s, on the release page (the content's top view). */
    private <T extends View> T find(Class<T> type, String s) {
        // The release page is expected to be the last child added to the content view, so the
        // search starts there and not in the activity's own layout.
        ViewGroup content = activity.findViewById(android.R.id.content);
        return find(content.getChildAt(content.getChildCount() - 1), type, s);
    }

    private static <T extends View> T find(View v, Class<T> type, String s) {
        // A TextView is matched by its text, any other view by its content description, so an
        // ImageView is found by its picture's caption. The search is depth-first and returns the
        // first match.
        CharSequence said = v instanceof TextView ? ((TextView) v).getText() : v.getContentDescription();
        if (type.isInstance(v) && said != null && said.toString().contains(s)) return type.cast(v);
        if (v instanceof ViewGroup g)
            for (int i = 0; i < g.getChildCount(); i++) {
                T t = find(g.getChildAt(i), type, s);
                if (t != null) return t;
            }
        return null;
    }

    private static AlertDialog dialog(String title) {
        var d = ShadowAlertDialog.getLatestAlertDialog();
        // Only the latest alert dialog counts, and only while it is showing with exactly this
        // title. Otherwise null is returned, so waitFor keeps polling.
        return d != null && d.isShowing() && title.equals(String.valueOf(shadowOf(d).getTitle())) ? d : null;
    }

    private File[] downloads() {
        // listFiles gives null when the folder does not exist, and that case counts as no
        // downloads.
        File[] l = new File(activity.getCacheDir(), "updates").listFiles();
        return l == null ? new File[0] : l;
    }

    @Test
    public void theCheckAtStartShowsTheNewerReleaseWithItsNotesAndPictures() throws Exception {
        release("v0.3.21", "当前版本");
        release("v0.3.22", "## 新功能\n\n- 更快的**准备**\n\n![截图](https://raw.githubusercontent.com/pics/shot.png)\n\n"
                + "![别处的图](https://" + UpdateCheck.FORGEJO_HOST + "/pics/shot.png)\n");
        stand.put("pics/shot.png", ReleaseImagesTest.png(1200, 600));
        stand.up();
        start();
        // The check and the picture load run off the main thread, so the test waits for the loaded
        // image before asserting on the page.
        Home.waitFor(() -> find(ImageView.class, "截图") != null);
        assertNotNull(find(TextView.class, "有可用更新"));
        assertNotNull(find(TextView.class, "版本 0.3.22 有新版本"));
        assertNotNull(find(TextView.class, APK + " · 0.6 MB · 来自 GitHub"));
        // The Markdown bold marks are expected to be dropped from the shown text.
        assertNotNull(find(TextView.class, "更快的准备"));
        // The stand-in serves it, but the Forgejo host is no picture host of the GitHub release: its caption stays.
        assertNull(find(ImageView.class, "别处的图"));
        assertNotNull(find(TextView.class, "别处的图"));
    }

    @Test
    public void updateDownloadsTheApkAndHandsItToThePackageInstaller() throws Exception {
        byte[] apk = release("v0.3.22", "修复");
        stand.up();
        start();
        Home.waitFor(() -> find(Button.class, "更新") != null && find(TextView.class, "有可用更新") != null);
        find(Button.class, "更新").performClick();
        // Not yet allowed to install apps: the checked download waits while the user goes to settings.
        Home.waitFor(() -> dialog("允许安装") != null);
        // The apk is already downloaded and checked before install permission is asked, and
        // Updater.pending() holds that file.
        assertArrayEquals(apk, Files.readAllBytes(Updater.pending().toPath()));
        dialog("允许安装").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:dev.daltavik.android", String.valueOf(settings.getData()));

        // Once installs are allowed, running the activity back through restart and resume lets the
        // pending apk go to an installer session. The updates folder is then expected to be empty.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        controller.pause().stop().restart().start().resume();
        var installer = activity.getPackageManager().getPackageInstaller();
        assertEquals(1, installer.getAllSessions().size());
        assertEquals("dev.daltavik.android", installer.getAllSessions().get(0).getAppPackageName());
        assertEquals(0, downloads().length);
        // The installer asks the user to confirm: the app opens its screen.
        var confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // The first receiver registered on the application is taken to be Updater's status
        // receiver. Its action carries a pending-user-action status whose EXTRA_INTENT the app
        // must start.
        var status = shadowOf(activity.getApplication()).getRegisteredReceivers().get(0).intentFilter.getAction(0);
        activity.sendBroadcast(new Intent(status).setPackage(activity.getPackageName())
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(confirm.getAction(), shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void anApkWhoseDigestDiffersFromTheListIsRefused() throws Exception {
        byte[] apk = release("v0.3.22", "修复");
        stand.up();
        start();
        Home.waitFor(() -> find(TextView.class, "有可用更新") != null);
        // The file changes on the server after the list was read.
        apk[0]++;
        stand.put(UpdateCheck.REPO + "/v0.3.22/" + APK, apk);
        find(Button.class, "更新").performClick();
        Home.waitFor(() -> dialog("更新未安装") != null);
        assertTrue(shadowOf(dialog("更新未安装")).getMessage().toString().startsWith("下载文件的 SHA-256 与发布页不一致（"));
        assertNull(Updater.pending());
        assertEquals(0, downloads().length);
    }

    @Test
    public void noNewerHttpsApkMeansUpToDate() throws Exception {
        release("v0.3.20", "旧版");
        // The .url file gives v0.3.22's apk as a plain http link. Only the older v0.3.20 is left,
        // so the app reports that it is up to date.
        stand.put(UpdateCheck.REPO + "/v0.3.22/" + APK + ".url",
                ("http://github.com/" + UpdateCheck.REPO + "/releases/download/v0.3.22/" + APK).getBytes());
        stand.up();
        start();
        // The manual check answers with a toast even when nothing newer is found.
        Updater.checkNow(activity);
        Home.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("已是最新版本（v0.3.21)", ShadowToast.getTextOfLatestToast());
        assertNull(find(TextView.class, "有可用更新"));
    }

    @Test
    public void withoutNetworkTheCheckSaysSo() throws Exception {
        // The server was never started, so both GitHub and the Forgejo host are unreachable. The
        // toast joins the two reasons with "; ".
        start();
        Updater.checkNow(activity);
        Home.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("检查更新失败：无网络（无法访问 GitHub); 无网络（无法访问 " + UpdateCheck.FORGEJO_HOST + ")",
                ShadowToast.getTextOfLatestToast());
        assertNull(find(TextView.class, "有可用更新"));
    }
}
