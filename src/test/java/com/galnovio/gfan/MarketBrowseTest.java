/*
 * Drives the market's browsing screens under Robolectric, starting from HomeActivity, and checks
 * what the lists, titles, hints and toasts show while MARKET supplies the answers, injects
 * failures and counts requests by method name. Each test reaches its screen through openMarket or
 * openCategory, then polls with waitFor until the products or rows and the ViewAnimator's current
 * child have settled, comparing the rows() strings with the expected ones. freshSession runs
 * before every test so no saved login or session leaks from one test into the next. Blocks
 * synchronized on MARKET make several taps before any answer arrives, to check that the last
 * choice is the one that ends up on screen.
 */
package com.galnovio.gfan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.galnovio.gfan.bbs.ui.HomeActivity;
import com.galnovio.gfan.common.PrefUtil;
import com.galnovio.gfan.market.CategoryActivity;
import com.galnovio.gfan.market.MainActivity;
import com.galnovio.gfan.market.ProductListActivity;
import com.galnovio.gfan.market.SearchActivity;
import com.galnovio.gfan.market.TopRecommendProductListActivity;
import com.galnovio.gfan.market.TopicProductListActivity;
import com.galnovio.gfan.market.client.SessionManager;
import com.galnovio.gfan.market.model.ProductItem;
import com.zalmevik.gfan.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.MarketServer;
import stubs.StubServers;

/** Browsing the market from the home screen: M1-M5 and the title bar's logo, then their failed and empty loads. */
public class MarketBrowseTest extends AppTestBase {

    /**
     * The server object comes from StubServers; failNext, requestCount and the held-monitor blocks
     * all act on this one instance.
     */
    private static final MarketServer MARKET = StubServers.MARKET;

    @Before
    public void freshSession() {
        // Clearing preferences and then destroying the session means a remembered login from an
        // earlier test cannot log this one in automatically.
        PrefUtil.clear();
        SessionManager.destroy();
    }

    @Test
    public void m1RecommendedListPagesOnScroll() throws Exception {
        TopRecommendProductListActivity top = openMarket();
        ListView list = (ListView) top.findViewById(R.id.lv_product);
        // The first page holds ten products; shown also requires that the ViewAnimator has
        // switched from its loading view to the list itself.
        assertTrue(waitFor(() -> products(list) == 10 && shown(top, list)));
        assertEquals(Arrays.asList("飞机大战 免费 4.5", "坦克大战 30兑换券 4.0", "日历助手 免费 4.0"),
                rows(list).subList(0, 3));

        // Dragging past the end asks for the next page, so the count goes from 10 to 20, and the
        // server has seen exactly two getRecommendProducts calls, one per page.
        dragUp(list);
        assertTrue(waitFor(() -> products(list) == 20));
        assertEquals(2, MARKET.requestCount("getRecommendProducts"));
    }

    @Test
    public void m2CategoriesAndTopicsFromFooterTabs() throws Exception {
        // The footer tab id decides what CategoryActivity lists: rb_app and rb_game give
        // categories, and rb_multimedia gives topics.
        CategoryActivity category = openCategory(R.id.rb_app);
        ListView list = (ListView) category.findViewById(R.id.lv_category);
        assertTrue(waitFor(() -> rows(list).equals(Arrays.asList("系统工具", "影音娱乐", "生活助手"))));

        // Switching tabs reuses the same activity and ListView, reloading the rows and setting the
        // title bar.
        click(category, R.id.rb_game);
        assertTrue(waitFor(() -> rows(list).equals(Arrays.asList("休闲益智", "动作射击"))));
        assertEquals("游戏", title(category));
        click(category, R.id.rb_multimedia);
        assertTrue(waitFor(() -> rows(list).equals(Arrays.asList("装机必备", "精品游戏"))));
    }

    @Test
    public void m3CategoryAppsByDownloadsOrTime() throws Exception {
        CategoryActivity category = openCategory(R.id.rb_app);
        ListView categories = (ListView) category.findViewById(R.id.lv_category);
        assertTrue(waitFor(() -> categories.getCount() == 3));
        // Position 0 is the first category, whose name later shows as the product list's title.
        categories.performItemClick(categories.getChildAt(0), 0, 0);
        ProductListActivity products;
        synchronized (MARKET) { // the time tab chosen before the first page by downloads comes
            // With the server held, the first load by downloads is still pending when the time tab
            // is picked, so the list must finish ordered by time.
            products = next(category, ProductListActivity.class);
            click(products, R.id.rb_time);
        }
        ListView list = (ListView) products.findViewById(R.id.lv_product);
        TextView count = (TextView) products.findViewById(R.id.tv_hint_num);
        // Six products in time order prove that the late downloads-order page did not overwrite
        // the later choice.
        assertTrue(waitFor(() -> products(list) == 6 && shown(products, list)));
        assertEquals(Arrays.asList("桌面时钟 免费 3.5", "系统清理大师 20兑换券 4.0", "电量助手 免费 4.0"),
                rows(list).subList(0, 3));

        synchronized (MARKET) { // back to the time tab before the first page by downloads comes
            // Downloads and then time, tapped inside one held block: a downloads request goes out,
            // but time is the tab left chosen.
            click(products, R.id.rb_download);
            click(products, R.id.rb_time);
        }
        // Checked without waiting: coming back to the time tab, whose page is already loaded,
        // keeps the list on screen rather than the loading view.
        assertTrue(shown(products, list));
        // Downloads picked after the block loads that order for real; the hint reports the
        // category's six apps.
        click(products, R.id.rb_download);
        assertTrue(waitFor(() -> products(list) == 6 && shown(products, list)));
        assertEquals("共6个软件", count.getText().toString());
        assertEquals("系统工具", title(products));
        assertEquals(Arrays.asList("文件管家 免费 4.5", "网络浏览器 免费 4.0", "电量助手 免费 4.0"),
                rows(list).subList(0, 3));
    }

    @Test
    public void m4TopicApps() throws Exception {
        CategoryActivity category = openCategory(R.id.rb_multimedia);
        ListView topics = (ListView) category.findViewById(R.id.lv_category);
        // The multimedia tab lists two topics, and the first one is opened.
        assertTrue(waitFor(() -> topics.getCount() == 2));
        topics.performItemClick(topics.getChildAt(0), 0, 0);
        TopicProductListActivity topic = next(category, TopicProductListActivity.class);
        ListView list = (ListView) topic.findViewById(R.id.lv_product);

        assertTrue(waitFor(() -> products(list) == 5 && shown(topic, list)));
        assertEquals("装机必备", title(topic));
        assertEquals(Arrays.asList("日历助手 免费 4.0", "电量助手 免费 4.0", "天气预报 免费 4.5"),
                rows(list).subList(0, 3));
    }

    @Test
    public void m5SearchResultsEmptyKeywordAndNoResult() throws Exception {
        TopRecommendProductListActivity top = openMarket();
        click(top, R.id.ib_search);
        SearchActivity search = next(top, SearchActivity.class);
        ListView list = (ListView) search.findViewById(R.id.lv_product);

        // An empty keyword is refused on the device with a toast, and no search request reaches
        // the server.
        click(search, R.id.btn_search);
        assertEquals("请输入搜索关键字", ShadowToast.getTextOfLatestToast());
        assertEquals(0, MARKET.requestCount("search"));

        synchronized (MARKET) { // a new keyword before the first one's page comes
            search("助手", search);
            search("播放器", search);
        }
        // Only the second keyword's two results may appear; the earlier, still pending search must
        // not replace them.
        assertTrue(waitFor(() -> products(list) == 2 && shown(search, list)));
        assertEquals(Arrays.asList("视频播放器 30兑换券 4.0", "音乐播放器 免费 4.5"), rows(list));

        search("不存在的软件", search);
        // A keyword with no match ends in a toast rather than a list; waitFor is needed because
        // the toast follows the server's answer.
        assertTrue(waitFor(() -> "没有找到相关软件".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void logoLeadsBackHome() throws Exception {
        TopRecommendProductListActivity top = openMarket();
        // The logo starts HomeActivity and finishes the market screen, so that screen is not left
        // under home.
        click(top, R.id.ib_logo);
        next(top, HomeActivity.class);
        assertTrue(top.isFinishing());
    }

    @Test
    public void recommendedPagesFailThenRetry() throws Exception {
        // a remembered password that no longer logs in: the login spinner closes with the failure toast
        PrefUtil.setRememberPassword(RuntimeEnvironment.getApplication(), true);
        // Stored credentials that no longer log in make the automatic login fail as the market
        // opens.
        PrefUtil.setMarketUsernamePassword(RuntimeEnvironment.getApplication(), "tester", "wrong");
        // Only the next getRecommendProducts call fails, so the first page shows retry and the
        // retry then succeeds.
        MARKET.failNext("getRecommendProducts");
        TopRecommendProductListActivity top = openMarket();
        ListView list = (ListView) top.findViewById(R.id.lv_product);
        assertTrue(waitFor(() -> "自动登录失败，请重新登录".equals(ShadowToast.getTextOfLatestToast())));
        // The login progress dialog must be closed, not left covering the retry view.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(waitFor(() -> retryShown(top)));
        assertEquals("获取软件信息失败", hint(top));
        click(top, R.id.btn_retry);
        assertTrue(waitFor(() -> products(list) == 10 && shown(top, list)));

        // A failed second page also shows retry instead of the list.
        MARKET.failNext("getRecommendProducts");
        dragUp(list);
        assertTrue(waitFor(() -> retryShown(top)));
        click(top, R.id.btn_retry);
        assertTrue(waitFor(() -> products(list) == 20 && shown(top, list)));
        // Item 10 is the first product of page two, which shows that the retried page was appended
        // to page one and did not replace it.
        assertEquals("菜谱大全", ((ProductItem) list.getItemAtPosition(10)).name);
    }

    @Test
    public void categoriesAndTheirAppsFailThenRetry() throws Exception {
        // A failed GetCategory load on the app tab shows retry; the retried load shows the three
        // categories.
        MARKET.failNext("GetCategory");
        CategoryActivity category = openCategory(R.id.rb_app);
        ListView categories = (ListView) category.findViewById(R.id.lv_category);
        assertTrue(waitFor(() -> retryShown(category)));
        click(category, R.id.btn_retry);
        assertTrue(waitFor(() -> categories.getCount() == 3 && shown(category, categories)));

        MARKET.failNext("getProducts");
        // The third category (position 2) is opened; its first product differs from the first
        // category's.
        categories.performItemClick(categories.getChildAt(2), 2, 2);
        ProductListActivity products = next(category, ProductListActivity.class);
        ListView list = (ListView) products.findViewById(R.id.lv_product);
        assertTrue(waitFor(() -> retryShown(products)));
        assertEquals("获取软件信息失败", hint(products));
        click(products, R.id.btn_retry);
        assertTrue(waitFor(() -> products(list) == 6 && shown(products, list)));
        assertEquals("天气预报 免费 4.5", rows(list).get(0));

        Robolectric.buildActivity(ProductListActivity.class).setup(); // no category id: opens empty
    }

    @Test
    public void topicsAndTheirAppsFailThenRetry() throws Exception {
        // A failed GetTopic load on the multimedia tab shows retry; the retried load shows both
        // topics.
        MARKET.failNext("GetTopic");
        CategoryActivity category = openCategory(R.id.rb_multimedia);
        ListView topics = (ListView) category.findViewById(R.id.lv_category);
        assertTrue(waitFor(() -> retryShown(category)));
        click(category, R.id.btn_retry);
        assertTrue(waitFor(() -> rows(topics).equals(Arrays.asList("装机必备", "精品游戏")) && shown(category, topics)));

        // A topic's products come through getRecommendProducts, so failing that method fails the
        // second topic's first load.
        MARKET.failNext("getRecommendProducts");
        topics.performItemClick(topics.getChildAt(1), 1, 1);
        TopicProductListActivity topic = next(category, TopicProductListActivity.class);
        ListView list = (ListView) topic.findViewById(R.id.lv_product);
        assertTrue(waitFor(() -> retryShown(topic)));
        click(topic, R.id.btn_retry);
        // The second topic holds four products.
        assertTrue(waitFor(() -> products(list) == 4 && shown(topic, list)));
        assertEquals("飞机大战 免费 4.5", rows(list).get(0));
    }

    @Test
    public void searchFailsThenRetries() throws Exception {
        TopRecommendProductListActivity top = openMarket();
        click(top, R.id.ib_search);
        SearchActivity search = next(top, SearchActivity.class);
        ListView list = (ListView) search.findViewById(R.id.lv_product);
        // The failure is set only after the search screen is open, so the search request is the
        // one that fails.
        MARKET.failNext("search");
        search("播放器", search);
        assertTrue(waitFor(() -> retryShown(search)));
        assertEquals("获取软件信息失败", hint(search));
        click(search, R.id.btn_retry);
        assertTrue(waitFor(() -> products(list) == 2 && shown(search, list)));
    }

    // ---- helpers ----

    private static TopRecommendProductListActivity openMarket() throws Exception {
        // setup takes the activity through create, start and resume; next then follows the
        // activity each screen starts.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        click(home, R.id.market_button);
        MainActivity main = next(home, MainActivity.class);
        // MainActivity starts the recommended list, which is the screen every browsing test begins
        // from.
        return next(main, TopRecommendProductListActivity.class);
    }

    private static CategoryActivity openCategory(int tab) throws Exception {
        TopRecommendProductListActivity top = openMarket();
        // Waiting for the first page before tapping a tab keeps the tab's screen from racing the
        // initial load.
        assertTrue(waitFor(() -> products((ListView) top.findViewById(R.id.lv_product)) == 10));
        click(top, tab);
        return next(top, CategoryActivity.class);
    }

    private static void search(String keyword, SearchActivity search) {
        ((EditText) search.findViewById(R.id.et_search)).setText(keyword);
        // The keyword is set in the edit box first, because the search button reads it from there.
        click(search, R.id.btn_search);
    }

    /** Products in the list, without the loading footer. */
    private static int products(ListView list) {
        // getCount includes footer views, so subtracting them makes 10 mean ten products; e.g. 11
        // rows with one footer give 10.
        return list.getCount() - list.getFooterViewsCount();
    }

    private static boolean shown(Activity activity, ListView list) {
        // va_center_area switches between the loading, retry and list views; the list counts as
        // shown only when it is the current child and visible.
        ViewAnimator center = (ViewAnimator) activity.findViewById(R.id.va_center_area);
        return center.getCurrentView() == list && list.isShown();
    }

    private static String title(Activity activity) {
        return ((TextView) activity.findViewById(R.id.tv_title)).getText().toString();
    }

    private static String hint(Activity activity) {
        return ((TextView) activity.findViewById(R.id.tv_hint)).getText().toString();
    }

    private static boolean retryShown(Activity activity) {
        return activity.findViewById(R.id.btn_retry).isShown();
    }

    /** The rows on screen: a product's name, price hint and stars; a category's or topic's name. */
    private static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        // Only rows that are laid out are read, which is why callers compare short lists or take
        // subList(0, 3).
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView name = (TextView) row.findViewById(R.id.tv_name);
            // Rows without tv_name, such as the loading footer, are skipped.
            if (name == null) {
                continue;
            }
            // Product rows carry a RatingBar and category or topic rows do not; its float rating
            // turns into strings such as 4.5 or 4.0.
            RatingBar rating = (RatingBar) row.findViewById(R.id.rb_rating);
            out.add(rating == null ? name.getText().toString() : name.getText() + " "
                    + ((TextView) row.findViewById(R.id.tv_hint)).getText() + " " + rating.getRating());
        }
        return out;
    }

    /** Drags the list up by its height as a finger would. */
    private static void dragUp(ListView list) {
        long down = SystemClock.uptimeMillis();
        int x = list.getWidth() / 2;
        // Starting 5 pixels inside the bottom edge keeps the touch within the list.
        int y = list.getHeight() - 5;
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Moves 20 pixels every 10 ms until y is 25 or less; for a 400-pixel list that goes 395,
        // 375 and so on down to 15, over 19 moves.
        for (int t = 10; y > 25; t += 10) {
            y -= 20;
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + t, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        // held still before lifting, so no fling follows
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 500, MotionEvent.ACTION_MOVE, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 500, MotionEvent.ACTION_UP, x, y, 0));
    }
}
