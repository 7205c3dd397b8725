/*
 * Drives the app's self-update, installed-app upgrade check, settings, About and exit flows end to
 * end under Robolectric, against StubServers.MARKET, whose answers each test scripts with
 * setUpdateVersionCode, failNext and stallNext. Background work is started as the system would
 * start it, by firing the app's scheduled AlarmManager alarms. The activities the app then opens
 * are taken from the application's started-activity queue and built with Robolectric so their
 * buttons can be clicked. resetAppState runs before each test because preferences and the static
 * download flag outlive one test. Dialog answers reach HomeActivity only as activity results that
 * the test hands back itself.
 */
package com.galnovio.gfan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.galnovio.gfan.bbs.common.Utility;
import com.galnovio.gfan.bbs.ui.HomeActivity;
import com.galnovio.gfan.common.AboutActivity;
import com.galnovio.gfan.common.ClientPreferenceActivity;
import com.galnovio.gfan.common.PrefUtil;
import com.galnovio.gfan.market.CategoryActivity;
import com.galnovio.gfan.market.DownloadManagerActivity;
import com.galnovio.gfan.market.MainActivity;
import com.galnovio.gfan.market.TopRecommendProductListActivity;
import com.galnovio.gfan.market.model.InstallInfo;
import com.galnovio.gfan.market.util.DBUtil;
import com.galnovio.gfan.market.util.Utilities;
import com.galnovio.gfan.update.DownloadaUpdateTask;
import com.galnovio.gfan.update.UpdateActivity;
import com.zalmevik.gfan.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.StubServers;

/** U1 self-update, U2 upgrade check of installed apps, U3 settings and About, U4 exit, and their faults. */
public class UpdateSettingsTest extends AppTestBase {

    /**
     * The application Robolectric made for the current test; it is set anew before each test so
     * the helpers never reach an earlier test's instance.
     */
    private Application app;

    @Before
    public void resetAppState() {
        app = RuntimeEnvironment.getApplication();
        PrefUtil.clear();
        // isDownloadRunning is static, so a value left by one test would carry into the next test
        // run in the same JVM.
        DownloadaUpdateTask.isDownloadRunning = false;
    }

    /** Fires the scheduled alarm whose broadcast has this action, as the system would. */
    private void fireAlarm(String action) throws Exception {
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Only the first scheduled alarm whose saved intent has this action is sent; alarms
        // without a PendingIntent are skipped.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            PendingIntent pi = alarm.operation;
            if (pi != null && action.equals(shadowOf(pi).getSavedIntent().getAction())) {
                pi.send();
                // Sending only posts the broadcast; idling the main looper runs the receiver
                // before this method returns.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Fails loudly rather than passing silently when the app never scheduled an alarm with
        // this action.
        throw new AssertionError("no alarm for " + action);
    }

    /** Waits for the app to start an activity from outside an activity (a receiver, a task). */
    private Intent startedByApp() throws Exception {
        // Ten seconds is the default wait; the stalled-download step passes a longer one.
        return startedByApp(10000);
    }

    private Intent startedByApp(long millis) throws Exception {
        final Intent[] started = new Intent[1];
        // getNextStartedActivity() removes the intent it returns, so the lambda keeps it in a
        // one-slot array, which is also the only way a lambda can hand a value out. On timeout,
        // null is returned and dialog() then fails on assertNotNull.
        waitFor(millis, () -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        return started[0];
    }

    /**
     * A missing EXTRA_DIALOG_TYPE reads as -1, which matches no type and so fails the check; the
     * activity is then built from that same intent, so it shows the dialog the app asked for.
     */
    private static UpdateActivity dialog(Intent intent, int type) {
        assertNotNull(intent);
        assertEquals(UpdateActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(type, intent.getIntExtra(UpdateActivity.EXTRA_DIALOG_TYPE, -1));
        return Robolectric.buildActivity(UpdateActivity.class, intent).setup().get();
    }

    /**
     * Throws ClassCastException if the view is not a TextView and NullPointerException if the id
     * is not in the layout.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void selfUpdateOffersDownloadsInstallsAndTellsTheNewVersion() throws Exception {
        // Version code 2 is above the installed app's, so the check the alarm starts finds an
        // update; the test later raises the installed code to 2 to stand for a finished install.
        StubServers.MARKET.setUpdateVersionCode(2);
        Robolectric.buildActivity(HomeActivity.class).setup();
        fireAlarm("com.galnovio.gfan.broadcast.START_UPDATE");

        UpdateActivity offer = dialog(startedByApp(), UpdateActivity.TYPE_UPDATE_AVAILABLE);
        assertTrue(text(offer, R.id.tv_content).contains("1.1"));
        // failNext fails only the next request for the apk: the first download ends in the error
        // dialog, and later attempts are free to go further.
        StubServers.MARKET.failNext("market-update.apk");
        click(offer, R.id.btn_1);

        UpdateActivity retry = dialog(startedByApp(), UpdateActivity.TYPE_UPDATE_ERROR);
        assertEquals("重试", text(retry, R.id.btn_1));
        // a download that stalls midway times out and is told as failed
        StubServers.MARKET.stallNext("market-update.apk");
        click(retry, R.id.btn_1);
        // The wait is 45 s instead of 10 because the stalled download must run into its timeout
        // before the error dialog opens.
        retry = dialog(startedByApp(45000), UpdateActivity.TYPE_UPDATE_ERROR);
        // The running flag has to be cleared after a timed-out attempt, so that the next click
        // starts a fresh download.
        assertFalse(DownloadaUpdateTask.isDownloadRunning);
        // This third attempt is neither failed nor stalled, so it completes and the app starts the
        // package installer.
        click(retry, R.id.btn_1);

        Intent install = startedByApp();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer intent must point at the very file the app downloaded to, and that file
        // must not be empty.
        File apk = Utilities.getUpdateFileLocalPath(app);
        assertEquals(apk.getAbsolutePath(), install.getData().getPath());
        assertTrue(apk.length() > 0);

        // the installer put the new version in place; the next start tells about it
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
        // The tip is started by the new HomeActivity itself, so its intent is read from the
        // activity's shadow rather than the application's queue.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        UpdateActivity tip = dialog(shadowOf(home).getNextStartedActivity(), UpdateActivity.TYPE_NEW_VERSION_TIP);
        assertEquals("更新到 1.1", text(tip, R.id.tv_title));
        click(tip, R.id.btn_single);
        assertFalse(PrefUtil.isUpdateAvailable(app));
    }

    @Test
    public void selfUpdateCheckWithNoNewerVersionOrFailingOpensNothing() throws Exception {
        // The first check runs with no newer version on offer and the second against a failed
        // update.json request; neither may mark an update.
        Robolectric.buildActivity(HomeActivity.class).setup();
        fireAlarm("com.galnovio.gfan.broadcast.START_UPDATE");
        StubServers.MARKET.failNext("update.json");
        fireAlarm("com.galnovio.gfan.broadcast.START_UPDATE");
        // Waiting for both requests to reach the server makes the assertion below see the outcome
        // of both checks instead of racing them.
        assertTrue(waitFor(() -> StubServers.MARKET.requestCount("update.json") == 2));
        assertFalse(PrefUtil.isUpdateAvailable(app));
        // the checks run one after another: the first dialog must come from a third, newer answer
        StubServers.MARKET.setUpdateVersionCode(2);
        fireAlarm("com.galnovio.gfan.broadcast.START_UPDATE");
        dialog(startedByApp(), UpdateActivity.TYPE_UPDATE_AVAILABLE);
        // A count of exactly three shows that no check was repeated or dropped on the way to the
        // dialog.
        assertEquals(3, StubServers.MARKET.requestCount("update.json"));
    }

    /**
     * Puts an installed app into the app's database with this product id and local version code;
     * of the two added in the upgrade test, only pid 1001 is expected to come back upgradable.
     */
    private void installed(int pid, int versionCode, String pkg) {
        InstallInfo info = new InstallInfo();
        info.pid = pid;
        info.localVersionCode = versionCode;
        info.packageName = pkg;
        DBUtil.install(app, info);
    }

    @Test
    public void upgradeCheckMarksUpgradableAppsAndNotifies() throws Exception {
        installed(1001, 4, "com.example.market.filemanager");
        installed(1002, 3, "com.example.market.battery");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The market screen is opened before the alarm fires; fireAlarm fails if no alarm with the
        // upgrade action has been scheduled by then.
        click(home, R.id.market_button);
        next(home, MainActivity.class);
        // holding lets the test go on only once the helper thread owns the lock, so the alarm
        // below is sure to meet a held server; answer releases it early.
        final CountDownLatch holding = new CountDownLatch(1);
        final CountDownLatch answer = new CountDownLatch(1);
        new Thread(() -> {
            synchronized (StubServers.MARKET) { // the stand-in answers nothing till it is let (at most 5 s)
                holding.countDown();
                try {
                    answer.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                }
            }
        }).start();
        holding.await();
        fireAlarm("com.galnovio.market.broadcast.check.upgrade");

        // the main thread does not wait for the answer
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // No notification may exist yet: had the check run on the main thread, fireAlarm's looper
        // idle would have blocked until the 5 s ran out, and the notification would already be
        // there.
        assertNull(shadowOf(nm).getNotification(R.drawable.default_icon));
        // Releases the server; the helper thread leaves its synchronized block and the pending
        // request gets its answer.
        answer.countDown();
        assertTrue(waitFor(() -> shadowOf(nm).getNotification(R.drawable.default_icon) != null));
        // Of the two installed apps only pid 1001 (version 4) is upgradable, so the count is 1 in
        // the database, in PrefUtil and in the notification text.
        assertEquals(1, DBUtil.getUpgradableProducts(app).productList.size());
        assertEquals(1001, DBUtil.getUpgradableProducts(app).productList.get(0).pId);
        assertEquals(1, PrefUtil.getUpgradeNum(app));
        Notification n = shadowOf(nm).getNotification(R.drawable.default_icon);
        assertEquals("有1个软件可以更新", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // getSavedIntent reads the intent held in the PendingIntent without sending it.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(DownloadManagerActivity.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void failedUpgradeCheckMarksNothing() throws Exception {
        installed(1001, 4, "com.example.market.filemanager");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        click(home, R.id.market_button);
        next(home, MainActivity.class);
        // Only the CheckUpgrade request fails; the screens opened before it load normally.
        StubServers.MARKET.failNext("CheckUpgrade");
        fireAlarm("com.galnovio.market.broadcast.check.upgrade");

        // Waiting for the one request makes sure the check has really run; without it, the empty
        // results below would pass before anything happened.
        assertTrue(waitFor(() -> StubServers.MARKET.requestCount("CheckUpgrade") == 1));
        assertTrue(DBUtil.getUpgradableProducts(app).productList.isEmpty());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    /** A cached image as the app keeps them. */
    private File cachedImage() throws Exception {
        // The cache tests check that clearing removes a file at this path. createNewFile is
        // asserted, so a file left behind by an earlier test fails here instead of passing
        // unnoticed.
        File f = new File(app.getCacheDir(), Utility.OUTPUT + "/cache/icon.png");
        f.getParentFile().mkdirs();
        assertTrue(f.createNewFile());
        return f;
    }

    /** Picks the options-menu item with this title, as a user would, and returns what it started. */
    private static Intent menu(Activity a, int title) {
        // Builds the menu as the activity would, including its onPrepareOptionsMenu changes, and
        // matches items by the title's text, so the test follows what a user sees rather than item
        // ids.
        RoboMenu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        a.onPrepareOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (a.getString(title).equals(menu.getItem(i).getTitle().toString())) {
                a.onOptionsItemSelected(menu.getItem(i));
                // Returns null when the item starts nothing; callers then fail on getComponent().
                return shadowOf(a).getNextStartedActivity();
            }
        }
        throw new AssertionError("no menu item " + a.getString(title));
    }

    private static void clickPreference(PreferenceActivity pa, String key) {
        ListView list = pa.getListView();
        Object pref = pa.findPreference(key);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items are matched by identity against the adapter's entries to find the row
            // position; performItemClick on that row starts the preference's own click handling,
            // as a tap would.
            if (list.getAdapter().getItem(i) == pref) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                // Idling runs whatever the click posted, such as a dialog or a preference write,
                // before the caller checks the outcome.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    @Test
    public void settingsAndAboutFromTheMenus() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        click(home, R.id.market_button);
        Activity top = next(next(home, MainActivity.class), TopRecommendProductListActivity.class);
        ((RadioButton) top.findViewById(R.id.rb_app)).performClick();
        Activity category = next(top, CategoryActivity.class);
        // Each of the three screens must offer both About and settings in its own options menu.
        for (Activity a : new Activity[] { home, top, category }) {
            assertEquals(AboutActivity.class.getName(), menu(a, R.string.ic_about).getComponent().getClassName());
            assertEquals(ClientPreferenceActivity.class.getName(),
                    menu(a, R.string.ic_preference).getComponent().getClassName());
        }

        // About is built from the intent the category screen's menu started, so it runs with
        // exactly what the app passes.
        Activity about = Robolectric.buildActivity(AboutActivity.class, menu(category, R.string.ic_about)).setup().get();
        assertEquals("版本：1.0", text(about, R.id.version_hint));
        PreferenceActivity settings = Robolectric.buildActivity(ClientPreferenceActivity.class,
                menu(home, R.string.ic_preference)).setup().get();
        // The preference starts off because resetAppState cleared the preferences; one click on
        // its row turns it on.
        assertFalse(PrefUtil.isAutoClearCache(app));
        clickPreference(settings, "auto_clear_cache");
        assertTrue(PrefUtil.isAutoClearCache(app));

        File cached = cachedImage();
        // clear_cache only asks first: the file goes only after the dialog's positive button, and
        // idling runs any work that click posted before the file is checked.
        clickPreference(settings, "clear_cache");
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(cached.exists());
    }

    /** Presses back on the home screen, answers the exit dialog with this button and hands its result back. */
    private static void exit(HomeActivity home, int button) {
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The back press has to start UpdateActivity for a result rather than finish; if it starts
        // nothing, the null result fails here with a NullPointerException.
        Intent asked = shadowOf(home).getNextStartedActivityForResult().intent;
        UpdateActivity dialog = dialog(asked, UpdateActivity.TYPE_EXIT);
        assertEquals("退出", text(dialog, R.id.tv_title));
        click(dialog, button);
        assertTrue(dialog.isFinishing());
        // Robolectric does not route the dialog's result to home by itself; receiveResult finds
        // the request code used for this intent and calls home's onActivityResult with the
        // dialog's result code.
        shadowOf(home).receiveResult(asked, shadowOf(dialog).getResultCode(), null);
    }

    @Test
    public void backAsksBeforeExitAndClearsTheCache() throws Exception {
        // The key is written straight into the default shared preferences, the same key the
        // settings test toggles through its screen.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("auto_clear_cache", true).commit();
        File cached = cachedImage();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

        // btn_2 declines: home stays open and the cached file is kept.
        exit(home, R.id.btn_2);
        assertFalse(home.isFinishing());
        assertTrue(cached.exists());

        // btn_1 confirms: home finishes and, with auto_clear_cache on, the cached image is
        // removed.
        exit(home, R.id.btn_1);
        assertTrue(home.isFinishing());
        assertFalse(cached.exists());
    }
}
