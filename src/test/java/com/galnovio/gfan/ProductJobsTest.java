/*
 * Walks through one app's page in the market under Robolectric: opening it from the recommended
 * list, downloading through DownloadService, installing and uninstalling through system-style
 * intents and broadcasts, buying, rating and commenting, each checked both on screen and against
 * what MARKET recorded. The market activity is built once per test into the market field and
 * reused by open, and by logIn when a test logs in over it. Robolectric only records the services
 * and activities the app starts, so the helpers take those intents and build the components
 * themselves (startService, started, next). Logging in goes through the need-login dialog and
 * login(), with the screen underneath paused and resumed around it.
 */
package com.galnovio.gfan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.galnovio.gfan.bbs.ui.HomeActivity;
import com.galnovio.gfan.common.LoginActivity;
import com.galnovio.gfan.common.PrefUtil;
import com.galnovio.gfan.market.CommentActivity;
import com.galnovio.gfan.market.DownloadManagerActivity;
import com.galnovio.gfan.market.MainActivity;
import com.galnovio.gfan.market.PayMain;
import com.galnovio.gfan.market.ProductDetailActivity;
import com.galnovio.gfan.market.ScreenshotActivity;
import com.galnovio.gfan.market.SearchActivity;
import com.galnovio.gfan.market.TopRecommendProductListActivity;
import com.galnovio.gfan.market.client.SessionManager;
import com.galnovio.gfan.market.model.ProductItem;
import com.galnovio.gfan.market.service.DownloadService;
import com.galnovio.gfan.market.util.Constants;
import com.galnovio.gfan.market.util.DBUtil;
import com.zalmevik.gfan.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

import stubs.MarketServer;
import stubs.StubServers;

/** An app's page from the market's list: detail, downloading, download manager, buying, rating, comments (M6-M11). */
public class ProductJobsTest extends AppTestBase {

    private static final MarketServer MARKET = StubServers.MARKET;

    /**
     * The application whose recorded service starts, activity starts and broadcasts the helpers
     * read.
     */
    private Application app;

    /**
     * Built lazily by market(); JUnit makes a new test instance per test method, so every test
     * starts without one.
     */
    private ActivityController<TopRecommendProductListActivity> market;

    @Before
    public void loggedOut() {
        app = RuntimeEnvironment.getApplication();
        PrefUtil.clear();
        SessionManager.destroy();
        // Mounted external storage is set so the app sees storage it can write its downloads to.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Home -> market button -> the recommended apps. */
    private TopRecommendProductListActivity market() throws Exception {
        if (market == null) {
            HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
            click(home, R.id.market_button);
            next(home, MainActivity.class);
            // Kept as a controller rather than taken through next, so logIn can pause and resume
            // the market and open can read what it starts.
            market = Robolectric.buildActivity(TopRecommendProductListActivity.class,
                    shadowOf(home).getNextStartedActivity()).setup();
        }
        return market.get();
    }

    /** Pages the market's list on (scrolling to its end) until the app's row shows, and opens the app's page. */
    private ActivityController<ProductDetailActivity> open(int pId) throws Exception {
        // Page 0 waits for more than one row, the footer alone, and later pages scroll to the end
        // and wait for the count to grow; each pass scans every row but the last, the loading
        // footer, for pId, and at most three pages are read. E.g. ten products plus the footer
        // give a count of 11, and rows 0 to 9 are scanned.
        final ListView list = (ListView) market().findViewById(R.id.lv_product);
        int position = -1;
        for (int page = 0; position < 0 && page < 3; page++) {
            final int shown = list.getAdapter().getCount();
            if (page > 0) {
                scrollToEnd(list);
            }
            final int before = page == 0 ? 1 : shown;
            assertTrue(waitFor(() -> list.getAdapter().getCount() > before));
            for (int i = 0; i < list.getAdapter().getCount() - 1; i++) {
                if (((ProductItem) list.getItemAtPosition(i)).pId == pId) {
                    position = i;
                }
            }
        }
        // getView builds a fresh row for the click, since the wanted row may be off screen.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // The page is built from the intent the market started; an enabled download button is what
        // tells the test that the detail has arrived.
        ActivityController<ProductDetailActivity> page = Robolectric.buildActivity(
                ProductDetailActivity.class, shadowOf(market.get()).getNextStartedActivity()).setup();
        final View download = page.get().findViewById(R.id.btn_download);
        assertTrue(waitFor(() -> download.isEnabled()));
        return page;
    }

    private static void scrollToEnd(ListView list) {
        // Selecting count - 2, the last product before the footer, and idling the main looper lays
        // out the end; onScrollStateChanged is then called with IDLE on the activity, which is the
        // list's scroll listener, and that asks for the next page.
        list.setSelection(list.getAdapter().getCount() - 2);
        shadowOf(Looper.getMainLooper()).idle();
        ((AbsListView.OnScrollListener) list.getContext()).onScrollStateChanged(list,
                AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /** Answers the need-login dialog with yes and logs in as tester on the login screen; the screen under it resumes. */
    private void logIn(ActivityController<? extends Activity> under) throws Exception {
        assertEquals("此操作需要登录，是否现在登录？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        answer(DialogInterface.BUTTON_POSITIVE);
        // The pause and resume around login() stand for the login screen covering the page, so the
        // page's resume runs once the session exists.
        under.pause();
        login(under.get(), "secret");
        under.resume();
    }

    private static AlertDialog answer(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        // The button's click handler can post work to the main looper; idling runs it before the
        // caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    /** The download button: the app asks for the URL, then for DownloadService by its action. */
    private Intent clickDownload(Activity page) throws Exception {
        click(page, R.id.btn_download);
        Intent asked = startedService();
        // This action-only intent is what ImplicitServiceShadow lets through for the app's target
        // SDK.
        assertEquals("com.galnovio.gfan.market.DOWNLOAD_SERVICE", asked.getAction());
        return asked;
    }

    /** The system starts the service the app asked for. */
    private static ServiceController<DownloadService> startService(Intent asked) {
        // Start id 1; later downloads on the same controller pass ids 2 and 3 through
        // startCommand.
        return Robolectric.buildService(DownloadService.class, asked).create().startCommand(0, 1);
    }

    private Intent startedService() throws Exception {
        final Intent[] asked = new Intent[1];
        // The one-slot array lets the lambda hand the intent out; getNextStartedService removes
        // what it returns, so each started service is read only once.
        assertTrue(waitFor(() -> (asked[0] = shadowOf(app).getNextStartedService()) != null));
        return asked[0];
    }

    /** The next activity started with this action (the installer, the uninstaller). */
    private Intent started(final String action) throws Exception {
        final Intent[] found = new Intent[1];
        assertTrue(waitFor(() -> {
            // Started activities are drained in order until one has the action, so other
            // activities started before it are dropped from the queue.
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null;) {
                if (action.equals(i.getAction())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        }));
        return found[0];
    }

    /**
     * A package broadcast as the system sends it: to the manifest receivers its filter (action and package: scheme)
     * resolves to. Robolectric registers manifest receivers without their data scheme, so it is resolved here.
     */
    private void systemSends(String action, String pkg) throws Exception {
        Intent intent = new Intent(action, Uri.parse("package:" + pkg));
        // Exactly one receiver must match; it is built by class name through its no-argument
        // constructor and called on the test thread, then the looper is idled for whatever it
        // posts.
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        assertEquals(1, receivers.size());
        for (ResolveInfo r : receivers) {
            ((BroadcastReceiver) Class.forName(r.activityInfo.name).newInstance()).onReceive(app, intent);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The stand-in's screenshot N draws N bars down the picture. */
    private static int bars(ImageView view) {
        // Samples column 60 at y 76, 106, 136 and 166 against y 46, counting while they match, up
        // to 5; e.g. if 76 and 106 match and 136 differs, n stops at 3.
        Bitmap b = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int n = 1;
        while (n < 5 && b.getPixel(60, 46 + 30 * n) == b.getPixel(60, 46)) {
            n++;
        }
        return n;
    }

    /** M6: the page shows the app's detail, icon and screenshots; a screenshot opens the viewer, which pages. */
    @Test
    public void detailWithScreenshots() throws Exception {
        // App 1021 is opened from the recommended list with its detail loaded.
        final ActivityController<ProductDetailActivity> detail = open(1021);
        ProductDetailActivity page = detail.get();
        assertEquals("飞机大战", text(page, R.id.tv_name));
        assertEquals("1.0", text(page, R.id.tv_version));
        assertEquals("星火游戏", text(page, R.id.tv_author));
        assertEquals("下载次数：50,000-250,000", text(page, R.id.tv_downloadNum));
        assertEquals("4.5", text(page, R.id.tv_rating));
        assertEquals("(110人评分)", text(page, R.id.tv_ratingNum));
        assertEquals("免费", text(page, R.id.tv_price));
        assertTrue(text(page, R.id.tv_description).startsWith("飞机大战：驾驶战机击落敌机。"));
        assertTrue(text(page, R.id.tv_size).endsWith("KB"));
        final ImageView icon = (ImageView) page.findViewById(R.id.iv_icon);
        final ImageView shot3 = (ImageView) page.findViewById(R.id.iv_screenshot3);
        // A drawable still created from the placeholder resource means that image has not landed;
        // both the icon and the third screenshot must have replaced theirs.
        assertTrue(waitFor(() -> shadowOf(icon.getDrawable()).getCreatedFromResId() != R.drawable.default_icon
                && shadowOf(shot3.getDrawable()).getCreatedFromResId() != R.drawable.tempshot));
        // The fourth screenshot slot stays hidden, so this app has three screenshots.
        assertFalse(shown(page, R.id.iv_screenshot4));

        assertTrue(new File(app.getCacheDir(), "screenshot1021_3").delete()); // the viewer fetches picture 3 itself
        shot3.performClick();
        ScreenshotActivity viewer = next(page, ScreenshotActivity.class);
        final ImageView show = (ImageView) viewer.findViewById(R.id.iv_show);
        assertTrue(waitFor(() -> shadowOf(show.getDrawable()).getCreatedFromResId() != R.drawable.tempshot));
        // Picture 3 is the last one, so the right button is hidden; left goes from 3 to 2 to 1 and
        // is hidden at the first.
        assertEquals(3, bars(show));
        assertFalse(shown(viewer, R.id.btn_right));
        click(viewer, R.id.btn_left);
        assertEquals(2, bars(show));
        click(viewer, R.id.btn_left);
        assertEquals(1, bars(show));
        assertFalse(shown(viewer, R.id.btn_left));
        click(viewer, R.id.btn_right);
        assertEquals(2, bars(show));

        // The search and logo buttons start their activities at once, while my downloads needs a
        // login, which is declined here.
        click(page, R.id.ib_search);
        assertEquals(SearchActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        click(page, R.id.ib_logo);
        assertEquals(TopRecommendProductListActivity.class.getName(),
                shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        click(page, R.id.ib_mydownload);
        assertEquals("此操作需要登录，是否现在登录？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        answer(DialogInterface.BUTTON_NEGATIVE);

        // The page again, the icon's first answer cut short and screenshots 1 and 2 failing: the failed answers keep
        // none of the daemon's connections, and the icon then comes through the daemon after the empty slots, whole.
        File iconFile = new File(app.getCacheDir(), "screenshot1021_0");
        // The size of the whole cached icon is kept to check that a cut-short answer leaves no
        // partial file behind.
        long iconSize = iconFile.length();
        assertTrue(iconFile.delete());
        for (int n = 1; n <= 2; n++) {
            assertTrue(new File(app.getCacheDir(), "screenshot1021_" + n).delete());
            MARKET.failNext("/shot/1021_" + n + ".png");
        }
        // The next icon answer is ended early.
        MARKET.cutNext("/icon/1021.png");
        synchronized (MARKET) { // no answers meanwhile, so the detail comes only once the test holds the page
            // recreate rebuilds the page in the same controller, so detail.get() now returns the
            // new activity.
            detail.recreate();
        }
        synchronized (detail.get()) { // its daemon takes nothing till the detail has queued the slots and the icon
            assertTrue(waitFor(() -> detail.get().findViewById(R.id.btn_download).isEnabled()));
        }
        final ImageView again = (ImageView) detail.get().findViewById(R.id.iv_icon);
        assertTrue(waitFor(() -> shadowOf(again.getDrawable()).getCreatedFromResId() != R.drawable.default_icon));
        // The icon fetched again through the daemon is the same size as the first whole copy.
        assertEquals(iconSize, iconFile.length());
    }

    /** M7: a free app downloads through DownloadService, goes to the installer, and once installed the page offers open and uninstall. */
    @Test
    public void downloadFreeAppAndInstall() throws Exception {
        final ProductDetailActivity page = open(1021).get();
        // The service is built from the intent the page asked for, and the download then runs
        // through to the installer.
        startService(clickDownload(page));
        // The installing layout shows right after the service starts, while the download runs.
        assertTrue(shown(page, R.id.layout_installing));
        Intent installer = started(Intent.ACTION_VIEW);
        assertEquals("application/vnd.android.package-archive", installer.getType());
        ProductItem item = page.getIntent().getParcelableExtra(Constants.EXTRA_KEY_PRODUCT_ITEM);
        // The file given to the installer is the whole APK: its length equals the product's
        // appSize.
        assertEquals(item.appSize, new File(installer.getData().getPath()).length());

        // The package-added broadcast records 1021 as installed, and the page switches to open and
        // uninstall while keeping the purchase layout shown.
        systemSends(Intent.ACTION_PACKAGE_ADDED, "com.example.market.planes");
        assertEquals(1021, DBUtil.getInstalled(app).get(0).pId);
        assertTrue(waitFor(() -> shown(page, R.id.btn_open) && shown(page, R.id.btn_uninstall)
                && !shown(page, R.id.btn_download) && shown(page, R.id.layout_purchase)));
        click(page, R.id.btn_uninstall);
        // Uninstall starts ACTION_DELETE on the app's package URI.
        assertEquals("package:com.example.market.planes", started(Intent.ACTION_DELETE).getDataString());
    }

    /** M8: the download manager lists a download in progress (cancel) and a finished one (install, then remove). */
    @Test
    public void downloadManager() throws Exception {
        // Logging in over the market first means every page opened later is already logged in.
        click(market(), R.id.ib_mydownload);
        logIn(market);
        // The first download runs to the installer; the second, for 1014, is asked for now and
        // started on the same controller inside the held block.
        ServiceController<DownloadService> service = startService(clickDownload(open(1021).get()));
        started(Intent.ACTION_VIEW);
        Intent second = clickDownload(open(1014).get());
        final DownloadManagerActivity manager;
        final ListView list;
        synchronized (MARKET) { // the stand-in answers nothing meanwhile: the second download stays in progress
            service.withIntent(second).startCommand(0, 2);
            click(market.get(), R.id.ib_mydownload);
            manager = next(market.get(), DownloadManagerActivity.class);
            list = (ListView) manager.findViewById(R.id.lv_product);
            assertTrue(waitFor(() -> list.getAdapter().getCount() == 2));
            // Row 0 is the download still in progress at 0%; cancelling it makes the app ask the
            // service again, and that request is fed to the controller with start id 3.
            View row = list.getAdapter().getView(0, null, list);
            assertEquals("日历助手", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
            assertEquals("0%", ((TextView) row.findViewById(R.id.tv_progress)).getText().toString());
            row.findViewById(R.id.btn_cancel).performClick();
            service.withIntent(startedService()).startCommand(0, 3);
        }
        // Once the server answers again only the finished download remains.
        assertTrue(waitFor(() -> list.getAdapter().getCount() == 1));
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("飞机大战", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
        row.findViewById(R.id.btn_install).performClick();
        // Install hands the finished file to the installer, from the download folder named after
        // the pId.
        assertTrue(started(Intent.ACTION_VIEW).getData().getPath().endsWith("/aMarket/1021"));

        systemSends(Intent.ACTION_PACKAGE_ADDED, "com.example.market.planes");
        row = list.getAdapter().getView(0, null, list);
        // After install the finished row offers the trash button, which uninstalls.
        assertEquals(View.VISIBLE, row.findViewById(R.id.btn_trash).getVisibility());
        row.findViewById(R.id.btn_trash).performClick();
        assertEquals("package:com.example.market.planes", started(Intent.ACTION_DELETE).getDataString());
        systemSends(Intent.ACTION_PACKAGE_REMOVED, "com.example.market.planes");
        // Package removal drops the row, and the empty list shows its no-downloads hint.
        assertEquals(0, list.getAdapter().getCount());
        assertEquals("暂无下载任务", text(manager, R.id.tv_hint));
    }

    /** M9: buying a paid app when logged in asks for the password; billing answers no credit, and the top-up is offered. */
    @Test
    public void buyPaidAppWithoutCredit() throws Exception {
        ActivityController<ProductDetailActivity> page = open(1022);
        // 1022 is paid, so the button reads buy; tapping it logged out asks for a login first.
        assertEquals("购买", text(page.get(), R.id.btn_download));
        click(page.get(), R.id.btn_download);
        logIn(page);
        click(page.get(), R.id.btn_download);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("购买此软件需要30兑换券，请输入密码确认购买", ((TextView) ask.findViewById(R.id.password_view)).getText().toString());
        ((EditText) ask.findViewById(R.id.password_edit)).setText("secret");
        answer(DialogInterface.BUTTON_POSITIVE);
        // Billing's answer replaces the password dialog with a new one, so the test waits until
        // the latest dialog changes.
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != ask));
        assertEquals("您的兑换券余额不足，是否现在充值？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertTrue(shown(page.get(), R.id.layout_purchase));
        // One purchase request, no purchase stored under 100, and no download URL asked for: a
        // refused purchase stops before any download.
        assertEquals(1, MARKET.requestCount("PurchaseProduct"));
        assertTrue(MARKET.getPurchases(100).isEmpty());
        assertEquals(0, MARKET.requestCount("GetDownloadUrl"));
        answer(DialogInterface.BUTTON_POSITIVE);
        // Answering yes to the top-up offer opens PayMain.
        next(page.get(), PayMain.class);
    }

    /** M10: rating an app is sent as mine; once the app is installed its page shows my rating. */
    @Test
    public void rateAndShowMyRating() throws Exception {
        ActivityController<ProductDetailActivity> page = open(1014);
        // Rating asks for a login first; after it the rating dialog opens and its RatingBar set to
        // 4 is what gets sent.
        click(page.get(), R.id.btn_rating);
        logIn(page);
        click(page.get(), R.id.btn_rating);
        ((RatingBar) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.rb_rating)).setRating(4);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(waitFor(() -> "评分成功".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(4, MARKET.getRating(100, 1014));

        // Installing 1014 and opening its page again makes the page show the rating area with the
        // 4 stars given.
        startService(clickDownload(page.get()));
        started(Intent.ACTION_VIEW);
        systemSends(Intent.ACTION_PACKAGE_ADDED, "com.example.market.calendar");
        final ProductDetailActivity again = open(1014).get();
        assertTrue(waitFor(() -> shown(again, R.id.layoutClickRatings)));
        assertEquals(4f, ((RatingBar) again.findViewById(R.id.myRatingsView)).getRating(), 0f);
        assertTrue(shown(again, R.id.postMoments));
    }

    /** M11: the comments tab pages through the comments; a logged-in user posts one; CommentActivity does the same. */
    @Test
    public void readAndPostComments() throws Exception {
        ActivityController<ProductDetailActivity> page = open(1001);
        ProductDetailActivity detail = page.get();
        // The tab label counts the app's 12 comments before any of them are loaded.
        assertEquals("评论(12)", text(detail, R.id.rb_ratingtab));
        synchronized (MARKET) { // the tab left and opened again before the first page comes
            click(detail, R.id.rb_ratingtab);
            click(detail, R.id.rb_app_des);
            click(detail, R.id.rb_ratingtab);
        }
        final ListView list = (ListView) detail.findViewById(R.id.lv_product);
        assertTrue(waitFor(() -> list.getAdapter().getCount() == 11)); // 10 and the loading row
        scrollToEnd(list);
        // Scrolling to the end loads the rest of the 12 comments, raising the count from 11 to 13;
        // row 11 is the twelfth and oldest.
        assertTrue(waitFor(() -> list.getAdapter().getCount() == 13));
        assertEquals("第一个评论", ((TextView) list.getAdapter().getView(11, null, list)
                .findViewById(R.id.tv_comment)).getText().toString());

        click(detail, R.id.tv_click_comment);
        logIn(page);
        click(detail, R.id.tv_click_comment);
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.edit_content)).setText("好用，推荐");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(waitFor(() -> "评论发表成功".equals(ShadowToast.getTextOfLatestToast())));
        // The new comment comes first on the server, posted under the name logged in with.
        assertEquals("好用，推荐", MARKET.getComments(1001).get(0).text);
        assertEquals("tester", MARKET.getComments(1001).get(0).author);

        Intent intent = new Intent(detail, CommentActivity.class).putExtra(Constants.EXTRA_KEY_PRODUCT_ITEM,
                (ProductItem) detail.getIntent().getParcelableExtra(Constants.EXTRA_KEY_PRODUCT_ITEM));
        MARKET.failNext("GetComments"); // the first load fails; its retry loads the list
        CommentActivity comments = Robolectric.buildActivity(CommentActivity.class, intent).setup().get();
        assertTrue(waitFor(() -> comments.findViewById(R.id.btn_retry).isShown()));
        click(comments, R.id.btn_retry);
        final ListView all = (ListView) comments.findViewById(R.id.lv_product);
        // With 13 comments now, the first page shows 10 plus the loading row, the newest first.
        assertTrue(waitFor(() -> all.getAdapter().getCount() == 11));
        assertEquals("共13条评论", text(comments, R.id.tv_hint));
        assertEquals("好用，推荐", ((TextView) all.getAdapter().getView(0, null, all)
                .findViewById(R.id.tv_comment)).getText().toString());
        scrollToEnd(all);
        // All 13 comments plus one more row make 14 once the second page has loaded.
        assertTrue(waitFor(() -> all.getAdapter().getCount() == 14));
        click(comments, R.id.btn_comment);
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.edit_content)).setText("第二条");
        // The toast count is compared rather than the latest text, since the latest toast already
        // says the comment was posted.
        final int toasts = ShadowToast.shownToastCount();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(waitFor(() -> ShadowToast.shownToastCount() > toasts));
        assertEquals("评论发表成功", ShadowToast.getTextOfLatestToast());
        assertEquals("第二条", MARKET.getComments(1001).get(0).text);
    }

    /**
     * A failed download URL: when asking for it fails, the page tells so and offers the download again. When every
     * fetch of the file fails, the download is given up; asked again, a fetch that fails once is tried again and the
     * whole file goes to the installer; so it does when an answer is cut short and the next sends the whole file.
     */
    @Test
    public void failedDownloadUrl() throws Exception {
        ProductDetailActivity page = open(1021).get();
        MARKET.failNext("GetDownloadUrl");
        click(page, R.id.btn_download);
        // A failed URL request ends in the failure toast, keeps the purchase layout and starts no
        // service.
        assertTrue(waitFor(() -> "下载失败".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(shown(page, R.id.layout_purchase));
        assertNull(shadowOf(app).getNextStartedService());

        for (String path : new String[] { "/apk/1021.apk", "/apk/1021", "1021.apk", "apk/", ".apk" }) {
            MARKET.failNext(path); // the next five fetches of the file fail
        }
        // With five failures queued, the first download uses them all, and waitFor sees five
        // fetches and no download record left for 1021.
        ServiceController<DownloadService> service = startService(clickDownload(page));
        assertTrue(waitFor(() -> MARKET.requestCount("/apk/1021.apk") == 5
                && DBUtil.getDownloadInfo(app, 1021, -1) == null));
        MARKET.failNext("/apk/1021.apk");
        // Asked again with one more failure queued, the fetch fails once, is tried again and
        // succeeds, which brings the fetches of that file to 7.
        service.withIntent(clickDownload(open(1021).get())).startCommand(0, 2);
        Intent installer = started(Intent.ACTION_VIEW);
        assertEquals(7, MARKET.requestCount("/apk/1021.apk"));
        ProductItem item = page.getIntent().getParcelableExtra(Constants.EXTRA_KEY_PRODUCT_ITEM);
        assertEquals(item.appSize, new File(installer.getData().getPath()).length());

        // Another app's file: its answer is cut short halfway, and the next answer sends the whole file though the
        // rest was asked for. The download goes on, and the whole file goes to the installer.
        MARKET.cutNext("/apk/1014.apk");
        MARKET.wholeNext("/apk/1014.apk");
        service.withIntent(clickDownload(open(1014).get())).startCommand(0, 3);
        File apk = new File(started(Intent.ACTION_VIEW).getData().getPath());
        // The file given to the installer is compared byte for byte with a fresh fetch from the
        // download URL recorded for 1014.
        try (InputStream whole = new URL(DBUtil.getDownloadInfo(app, 1014, -1).sSiteURL).openStream()) {
            assertArrayEquals(whole.readAllBytes(), Files.readAllBytes(apk.toPath()));
        }
        for (Intent sent : shadowOf(app).getBroadcastIntents()) { // the download given up was not told as paused too
            assertFalse("com.galnovio.market.broadcast.download.stop".equals(sent.getAction()));
        }
    }

    /** Commenting logged out asks to log in, on the page and on CommentActivity; nothing is posted. */
    @Test
    public void commentWithoutLogin() throws Exception {
        ProductDetailActivity page = open(1021).get();
        // Logged out, yes on the need-login dialog goes to LoginActivity, on the page and on
        // CommentActivity alike.
        click(page, R.id.tv_click_comment);
        answer(DialogInterface.BUTTON_POSITIVE);
        next(page, LoginActivity.class);
        Intent intent = new Intent(page, CommentActivity.class).putExtra(Constants.EXTRA_KEY_PRODUCT_ITEM,
                (ProductItem) page.getIntent().getParcelableExtra(Constants.EXTRA_KEY_PRODUCT_ITEM));
        CommentActivity comments = Robolectric.buildActivity(CommentActivity.class, intent).setup().get();
        click(comments, R.id.btn_comment);
        assertEquals("此操作需要登录，是否现在登录？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        answer(DialogInterface.BUTTON_POSITIVE);
        next(comments, LoginActivity.class);
        // No AddComment request ever reached the server.
        assertEquals(0, MARKET.requestCount("AddComment"));
    }

    /** An empty comment is refused on the page and not sent. */
    @Test
    public void emptyComment() throws Exception {
        ActivityController<ProductDetailActivity> page = open(1021);
        click(page.get(), R.id.tv_click_comment);
        logIn(page);
        click(page.get(), R.id.tv_click_comment);
        // Posting with the edit box left empty is refused with a toast before any request goes
        // out.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("评论内容不能为空", ShadowToast.getTextOfLatestToast());
        assertEquals(0, MARKET.requestCount("AddComment"));
    }
}
