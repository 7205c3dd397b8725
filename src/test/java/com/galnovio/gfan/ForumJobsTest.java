/*
 * Robolectric tests for the forum jobs: each starts at HomeActivity, moves through the screens by
 * clicks and list taps, and checks both the views and the state the ForumServer (FORUM) records.
 * failNext makes the server fail the next call of a named method, which the fault tests use to
 * check error views and the retries that follow. freshSession logs out and clears caches before
 * each test, so no session carries over between tests. The helpers at the end lay lists out by
 * hand so rows exist as child views, and rows counts only the wrapped adapter's rows, not headers
 * or footers.
 */
package com.galnovio.gfan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.galnovio.gfan.bbs.Constants;
import com.galnovio.gfan.bbs.common.SessionManager;
import com.galnovio.gfan.bbs.common.Utility;
import com.galnovio.gfan.bbs.ui.ForumDetailActivity;
import com.galnovio.gfan.bbs.ui.ForumListActivity;
import com.galnovio.gfan.bbs.ui.HomeActivity;
import com.galnovio.gfan.bbs.ui.ImageActivity;
import com.galnovio.gfan.bbs.ui.TopicDetailActivity;
import com.galnovio.gfan.bbs.ui.WebActivity;
import com.galnovio.gfan.bbs.xmlrpc.XmlrpcUtil;
import com.galnovio.gfan.common.LoginActivity;
import com.galnovio.gfan.common.PrefUtil;
import com.galnovio.gfan.market.MainActivity;
import com.galnovio.gfan.market.TopRecommendProductListActivity;
import com.galnovio.gfan.market.UserCenterActivity;
import com.zalmevik.gfan.R;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.ForumServer;
import stubs.StubServers;

/** The forum jobs F1-F11, each driven from HomeActivity against the forum stand-in, and their fault paths. */
public class ForumJobsTest extends AppTestBase {

    /**
     * One server object shared by all tests; the per-test reseeding puts topic 1001 back at 4
     * posts and forum 2 back at 21 topics, which the counts below rely on.
     */
    private static final ForumServer FORUM = StubServers.FORUM;

    /**
     * Runs after AppTestBase.startStubServers; it clears the saved preferences, the XML-RPC
     * client's login and the session cache, so each test begins logged out.
     */
    @Before
    public void freshSession() {
        PrefUtil.clear();
        XmlrpcUtil.get().logout();
        SessionManager.getInstance().clearCache();
    }

    @Test
    public void f1HomeFeedOfTopTopics() throws Exception {
        HomeActivity home = home();
        ListView feed = list(home);
        assertEquals("【置顶】论坛客户端使用说明", text(row(feed, 1), R.id.item_title));
        // The last of the six feed rows matches the sixth topic of forum 2, in the server's order.
        assertEquals(FORUM.topics("2").get(5).title, text(row(feed, 6), R.id.item_title));

        tap(feed, 0); // the header row outside its buttons opens nothing
        tap(feed, 1);
        // Position 1 is the first topic, because position 0 is the header row.
        TopicDetailActivity topic = next(home, TopicDetailActivity.class);
        assertEquals("机友交流", text(topic, R.id.top_title));
        assertTrue(waitFor(() -> rows(list(topic)) > 0));
    }

    @Test
    public void f2HeaderButtons() throws Exception {
        HomeActivity home = home();
        click(home, R.id.market_button);
        // The market button starts MainActivity, which then starts TopRecommendProductListActivity
        // itself; each next consumes one start.
        assertNotNull(next(next(home, MainActivity.class), TopRecommendProductListActivity.class));
        click(home, R.id.bbs_button);
        assertNotNull(next(home, ForumListActivity.class));
        click(home, R.id.ucenter_button);
        assertNotNull(next(home, UserCenterActivity.class));
    }

    @Test
    public void f3ForumListWithGroups() throws Exception {
        ListView list = list(forumList(home()));
        assertEquals("安卓手机", text(row(list, 0), R.id.title));
        // Position 0 is a group heading and disabled; positions 1 to 3 are forums.
        assertFalse(list.getAdapter().isEnabled(0));
        assertEquals("机友交流", text(row(list, 1), R.id.title));
        assertEquals("软件下载", text(row(list, 2), R.id.title));
        assertEquals("站务公告", text(row(list, 3), R.id.title));
        assertTrue(text(row(list, 1), R.id.number).startsWith("(今日:"));
    }

    @Test
    public void f4ForumTopicsPagingAndSubForums() throws Exception {
        ForumDetailActivity forum = forum2(home());
        ListView list = list(forum);
        // headers: title, sub-forums 21 and 22, the post row; then the group row and 20 topics a page
        assertEquals(4, list.getHeaderViewsCount());
        // The header shows the forum's total of 21 topics, one more than the first page holds.
        assertEquals("主题：21", text(row(list, 0), R.id.post_count));
        // Laying out the last position scrolls to the loading footer, which asks for the next
        // page; the rows go from 21 (group row plus 20 topics) to 22.
        row(list, list.getCount() - 1);
        assertTrue(waitFor(() -> rows(list) == 22));
        // The topic that just arrived sits directly above the footer, hence count minus 2.
        assertEquals("测试主题21", text(row(list, list.getCount() - 2), R.id.topic_title));
        assertEquals(View.GONE, list.findViewById(R.id.progressbar).getVisibility());
        tap(list, list.getCount() - 1); // the loading footer opens nothing

        View sub = row(list, 1);
        assertEquals("新手求助", text(sub, R.id.title));
        sub.performClick();
        // A sub-forum opens another ForumDetailActivity, started from the forum screen.
        ForumDetailActivity help = next(forum, ForumDetailActivity.class);
        assertTrue(waitFor(() -> rows(list(help)) == 3));
        assertEquals("新手提问1", text(row(list(help), 3), R.id.topic_title));
    }

    @Test
    public void f5PostNewTopicWithPrefix() throws Exception {
        ForumDetailActivity forum = forum2(home());
        ListView list = list(forum);
        // Logged out, the post row opens the login screen instead of the panel.
        row(list, 3).performClick();
        login(forum, ForumServer.PASSWORD);

        // After login, the same row opens the post panel.
        row(list, 3).performClick();
        assertEquals(View.VISIBLE, forum.findViewById(R.id.post_panel).getVisibility());
        Spinner prefix = (Spinner) forum.findViewById(R.id.prefix);
        assertEquals("求助", prefix.getAdapter().getItem(1));
        prefix.setSelection(1);
        ((EditText) forum.findViewById(R.id.post_title)).setText("新帖标题");
        ((EditText) forum.findViewById(R.id.edit_content)).setText("新帖内容");
        // The first send fails; the button must be enabled again for the retry below to go
        // through.
        FORUM.failNext("create_topic", 22);
        click(forum, R.id.post_done);
        assertTrue(waitFor(() -> "发表失败，请稍后再试".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(forum.findViewById(R.id.post_done).isEnabled());
        click(forum, R.id.post_done);
        // 21 topics plus the one posted gives 22.
        assertTrue(waitFor(() -> FORUM.topics("2").size() == 22));

        ForumServer.Topic posted = FORUM.topics("2").get(0);
        assertEquals("新帖标题", posted.title);
        // Spinner selection 1 arrives at the server as prefix id "2".
        assertEquals("2", posted.prefixId);
        assertEquals(ForumServer.USER, posted.posts.get(0).author);
        assertTrue(waitFor(() -> "发表成功".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(View.GONE, forum.findViewById(R.id.post_panel).getVisibility());
    }

    @Test
    public void f6ReadTopicAndReplies() throws Exception {
        TopicDetailActivity topic = richTopic(home());
        ListView post = list(topic);
        List<Object> types = new ArrayList<Object>();
        // Starts at 1 to skip the header at position 0; the loop ends at rows, so the reply bar
        // after the data rows is not read.
        for (int i = 1; i <= rows(post); i++) {
            types.add(((HashMap<?, ?>) post.getItemAtPosition(i)).get("data_type"));
        }
        assertEquals(Arrays.asList(0, 1, 0, 2, 0, 4, 0, 1, 3), types);
        // trim drops the whitespace around the body text.
        assertEquals("欢迎使用论坛客户端，本帖介绍常用功能。", text(row(post, 1), R.id.topic_content).trim());
        assertEquals("论坛帮助", text(row(post, 4), R.id.file_name));
        assertEquals("demo.apk", text(row(post, 6), R.id.file_name));
        assertEquals("files.zip", text(row(post, 9), R.id.file_name));
        tap(post, post.getCount() - 1); // the reply bar opens nothing

        ListView replies = replies(topic);
        assertEquals(3, rows(replies));
        tap(replies, replies.getCount() - 1); // nor does the loading footer
        // Replies list newest pieces from position 0; the author text starts with the name
        // followed by "/".
        assertTrue(text(row(replies, 0), R.id.post_author).startsWith("小明/"));
        assertEquals("沙发！感谢分享。", text(row(replies, 0), R.id.post_title));
        assertEquals("沙发！感谢分享。同意楼上", text(row(replies, 1), R.id.post_title));

        // a body and a reply that open with a tag the reader leaves as it is
        ForumListActivity forums = forumList(home());
        // Position 3 of the forum list is the third forum, after the group row.
        tap(list(forums), 3);
        ForumDetailActivity news = next(forums, ForumDetailActivity.class);
        assertTrue(waitFor(() -> rows(list(news)) == 2));
        tap(list(news), 3);
        topic = loaded(next(news, TopicDetailActivity.class));
        assertTrue(text(row(list(topic), 1), R.id.topic_content).endsWith("本版只发公告。"));
        // The replies for this topic already came with the topic, so this armed failure hits the
        // next-page request made at the end of the list below.
        FORUM.failNext("get_thread", 1);
        ListView more = replies(topic);
        assertEquals("[b]收到[/b]，谢谢", text(row(more, 0), R.id.post_title));

        // a failed next page of replies is asked for again when the list comes back to its end
        row(more, more.getCount() - 1);
        // A failed page shows no_data in the list's empty view.
        View none = more.getEmptyView().findViewById(R.id.no_data);
        assertTrue(waitFor(() -> none.getVisibility() == View.VISIBLE));
        // Scrolling back to position 0 and then to the end again lets the list ask for the failed
        // page a second time; 22 rows come back.
        row(more, 0);
        row(more, more.getCount() - 1);
        assertTrue(waitFor(() -> rows(more) == 22));
    }

    @Test
    public void f7ReplyAndQuote() throws Exception {
        TopicDetailActivity topic = richTopic(home());
        // Logged out, the reply button opens the login screen; relogin then returns a restarted
        // topic.
        replyBar(topic).findViewById(R.id.thread_reply).performClick();
        topic = relogin(topic);

        replyBar(topic).findViewById(R.id.thread_reply).performClick();
        View panel = topic.findViewById(R.id.reply_topic_panel);
        assertEquals(View.VISIBLE, panel.getVisibility());
        ((EditText) panel.findViewById(R.id.edit_content)).setText("顶一下");
        panel.findViewById(R.id.post_done).performClick();
        // Topic 1001 starts with 4 posts, so 5 means the reply was stored.
        assertTrue(waitFor(() -> FORUM.topic("1001").posts.size() == 5));
        // The app appends a fixed suffix, after a blank line, to what the user typed.
        assertEquals("顶一下\n\n——来自手机客户端", FORUM.topic("1001").posts.get(4).content);

        // After a successful reply, the topic screen starts itself again to show the new reply.
        TopicDetailActivity reopened = next(topic, TopicDetailActivity.class);
        assertTrue(waitFor(() -> rows(list(reopened)) > 0));
        topic = reopened;
        ListView replies = replies(topic);
        // 3 seeded replies plus the one just posted.
        assertEquals(4, rows(replies));
        tap(replies, 0);
        panel = topic.findViewById(R.id.reply_panel);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // Quote mode fills the content with the quoted reply's text, wrapped in quotes and spaces.
        panel.findViewById(R.id.radio_quote_reply).performClick();
        EditText content = (EditText) panel.findViewById(R.id.edit_content);
        assertEquals("\" 沙发！感谢分享。 \"", content.getText().toString());
        panel.findViewById(R.id.post_done).performClick();
        assertTrue(waitFor(() -> FORUM.topic("1001").posts.size() == 6));
        // The quote is sent first in the post, as the panel showed it.
        assertTrue(FORUM.topic("1001").posts.get(5).content.startsWith("\" 沙发！感谢分享。 \""));
    }

    @Test
    public void f8LoginSyncsBuyLogAndSessionIsRestored() throws Exception {
        // The controller is kept so this screen can be destroyed later, as at the end of a run.
        ActivityController<HomeActivity> start = Robolectric.buildActivity(HomeActivity.class).setup();
        assertTrue(waitFor(() -> rows(list(start.get())) == 6));
        TopicDetailActivity topic = richTopic(start.get());
        View bar = replyBar(topic);
        assertEquals(View.VISIBLE, bar.findViewById(R.id.thread_login).getVisibility());
        bar.findViewById(R.id.thread_login).performClick();
        LoginActivity login = login(topic, ForumServer.PASSWORD);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // Exactly one SyncBuyLog call reached the market server during login.
        assertEquals(1, StubServers.MARKET.requestCount("SyncBuyLog"));
        assertTrue(PrefUtil.isLogin(login));

        // the next start: a new process restores the saved session cookie
        start.destroy();
        // Clears the preferences again; the reply below still posts as the user, so the session
        // comes back without a new login.
        PrefUtil.clear();
        topic = richTopic(home());
        // The login button is hidden because the restored session counts as logged in.
        assertEquals(View.GONE, replyBar(topic).findViewById(R.id.thread_login).getVisibility());
        replyBar(topic).findViewById(R.id.thread_reply).performClick();
        View panel = topic.findViewById(R.id.reply_topic_panel);
        ((EditText) panel.findViewById(R.id.edit_content)).setText("再次启动");
        panel.findViewById(R.id.post_done).performClick();
        assertTrue(waitFor(() -> FORUM.topic("1001").posts.size() == 5));
        // The server took the new post as the user's, so it accepted the restored session.
        assertEquals(ForumServer.USER, FORUM.topic("1001").posts.get(4).author);
    }

    @Test
    public void f9ImageInlineThenImageActivity() throws Exception {
        TopicDetailActivity topic = richTopic(home());
        ListView post = list(topic);
        // The first tap loads the picture into the row.
        tap(post, 2);
        ImageView image = (ImageView) row(post, 2).findViewById(R.id.picture_show);
        // Loaded means the placeholder background is gone and a bitmap is shown.
        assertTrue(waitFor(() -> image.getBackground() == null && image.getDrawable() instanceof BitmapDrawable));
        // the 640 px picture is decoded at a quarter, the last halving that keeps it 70 px or more
        assertEquals(160, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        assertEquals(View.GONE, row(post, 2).findViewById(R.id.click_info).getVisibility());

        // A second tap on the loaded picture starts ImageActivity from the application context, so
        // the start is read from the application's shadow.
        tap(post, 2);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ImageActivity.class.getName(), intent.getComponent().getClassName());
        ImageActivity gallery = Robolectric.buildActivity(ImageActivity.class, intent).setup().get();
        // The picture is cached under the name SessionManager derives from its URL.
        String name = SessionManager.getInstance().getCacheFileName(ForumServer.IMAGE_URL);
        assertTrue(new File(topic.getCacheDir(), Constants.CACHE_DIR + "/" + name).length() > 0);
        // The gallery page refers to the cached file by that name.
        assertTrue(shadowOf((WebView) gallery.findViewById(R.id.gallery)).getLastLoadDataWithBaseURL().data
                .contains("src=\"" + name + "\""));
        // the server has only the files its posts name
        URL other = new URL(ForumServer.IMAGE_URL.replace("pic1", "pic9"));
        assertEquals(404, ((HttpURLConnection) other.openConnection()).getResponseCode());
    }

    @Test
    public void f10AttachmentProgressCancelOpen() throws Exception {
        TopicDetailActivity topic = richTopic(home());
        ListView post = list(topic);
        // Downloads are saved under Utility.OUTPUT in the cache directory, keeping the
        // attachment's name.
        File file = new File(topic.getCacheDir(), Utility.OUTPUT + "/files.zip");
        // A 300 ms pause in the server's download keeps the transfer running long enough to see
        // its percent and cancel it.
        FORUM.downloadPauseMillis = 300;
        tap(post, 9);
        assertTrue(waitFor(() -> text(row(post, 9), R.id.download_percent).endsWith("%")));
        assertEquals(View.VISIBLE, row(post, 9).findViewById(R.id.download_cancel).getVisibility());
        // Tapping a running download cancels it: the hint text returns and the partial file is
        // deleted.
        tap(post, 9);
        assertEquals("点击下载", text(row(post, 9), R.id.click_info));
        assertTrue(waitFor(() -> !file.exists()));

        FORUM.downloadPauseMillis = 0;
        // With no pause the download completes, and the file holds every byte of the attachment.
        tap(post, 9);
        assertTrue(waitFor(() -> "下载完成，点击打开".equals(text(row(post, 9), R.id.click_info))));
        assertEquals(ForumServer.ATTACHMENT_SIZE, file.length());
        // A tap on a finished download opens the file through an ACTION_VIEW intent with its file
        // URI and zip type.
        tap(post, 9);
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Uri.fromFile(file), open.getData());
        assertEquals("application/zip", open.getType());
    }

    @Test
    public void f11LinkInWebActivityAndReplyMenu() throws Exception {
        TopicDetailActivity topic = richTopic(home());
        // Position 4 is the link row (it shows the link title in f6).
        tap(list(topic), 4);
        WebActivity web = next(topic, WebActivity.class);
        assertEquals(ForumServer.LINK_URL, shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());

        ListView replies = replies(topic);
        // A long press on the third reply opens a two-item menu; item 1 opens the reply's bare
        // link in WebActivity.
        assertTrue(row(replies, 2).performLongClick());
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, menu.getListView().getCount());
        shadowOf(menu).clickOnItem(1);
        web = next(topic, WebActivity.class);
        assertEquals(ForumServer.BARE_LINK_URL, text(web, R.id.top_title));
        assertEquals(ForumServer.BARE_LINK_URL,
                shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    @Test
    public void failedLoginShowsError() throws Exception {
        TopicDetailActivity topic = richTopic(home());
        replyBar(topic).findViewById(R.id.thread_login).performClick();
        LoginActivity login = next(topic, LoginActivity.class);
        fillLogin(login, "wrong");
        TextView tip = (TextView) login.findViewById(R.id.alert_tip_text);
        assertTrue(waitFor(() -> "登录失败，用户名或密码错误".equals(tip.getText().toString())));
        // After a failed login the screen stays open, nothing is saved as logged in and no buy-log
        // sync is made.
        assertFalse(login.isFinishing());
        assertFalse(PrefUtil.isLogin(login));
        assertEquals(0, StubServers.MARKET.requestCount("SyncBuyLog"));
    }

    @Test
    public void serverFaultsAreShown() throws Exception {
        // The first home load fails and shows no_data; the search button retries and the full 6
        // rows arrive.
        FORUM.failNext("get_home_data", 4);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        View noData = list(home).findViewById(R.id.no_data);
        assertTrue(waitFor(() -> noData.getVisibility() == View.VISIBLE));
        click(home, R.id.search);
        assertTrue(waitFor(() -> rows(list(home)) == 6));

        FORUM.failNext("get_thread", 7);
        tap(list(home), 1);
        TopicDetailActivity topic = next(home, TopicDetailActivity.class);
        assertTrue(waitFor(() -> topic.findViewById(R.id.no_data).isShown()));
        click(topic, R.id.search);
        // Search on the failed topic starts a new TopicDetailActivity, which loads.
        loaded(next(topic, TopicDetailActivity.class));

        FORUM.failNext("get_forum", 1);
        click(home, R.id.bbs_button);
        ForumListActivity forums = next(home, ForumListActivity.class);
        assertTrue(waitFor(() -> forums.findViewById(R.id.no_data).isShown()));
        click(forums, R.id.search);
        assertTrue(waitFor(() -> rows(list(forums)) == 4));

        FORUM.failNext("get_topic", 6);
        tap(list(forums), 1);
        ForumDetailActivity forum = next(forums, ForumDetailActivity.class);
        TextView text = (TextView) forum.findViewById(R.id.no_data);
        // For this failure the error text shown is "版块不存在", while the one at the end of this test
        // shows "服务器内部错误".
        assertTrue(waitFor(() -> text.isShown() && "版块不存在".equals(text.getText().toString())));

        // a failed next page is asked for again when the list comes back to its end
        click(forum, R.id.search);
        ForumDetailActivity again = next(forum, ForumDetailActivity.class);
        ListView topics = list(again);
        assertTrue(waitFor(() -> rows(topics) == 21));
        FORUM.failNext("get_topic", 1);
        row(topics, topics.getCount() - 1);
        TextView none = (TextView) topics.getEmptyView().findViewById(R.id.no_data);
        assertTrue(waitFor(() -> "服务器内部错误".equals(none.getText().toString())));
        row(topics, 0);
        row(topics, topics.getCount() - 1);
        // The retried page adds the forum's last topic: 21 rows become 22.
        assertTrue(waitFor(() -> rows(topics) == 22));
    }

    @Test
    public void postingWithoutServerSessionIsRefused() throws Exception {
        TopicDetailActivity topic = richTopic(home());
        replyBar(topic).findViewById(R.id.thread_login).performClick();
        topic = relogin(topic);
        // reset clears the server's sessions, so the app still counts as logged in while the
        // server no longer knows the session.
        FORUM.reset(); // the server dropped its sessions

        replyBar(topic).findViewById(R.id.thread_reply).performClick();
        View panel = topic.findViewById(R.id.reply_topic_panel);
        ((EditText) panel.findViewById(R.id.edit_content)).setText("顶一下");
        panel.findViewById(R.id.post_done).performClick();
        assertTrue(waitFor(() -> "发表失败，请稍后再试".equals(ShadowToast.getTextOfLatestToast())));
        // The refused reply left topic 1001 at its 4 seeded posts, and the panel stays open with
        // the text.
        assertEquals(4, FORUM.topic("1001").posts.size());
        assertEquals(View.VISIBLE, panel.getVisibility());
    }

    // ---- helpers ----

    HomeActivity home() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The feed is ready once its six topic rows are in the adapter.
        assertTrue(waitFor(() -> rows(list(home)) == 6));
        return home;
    }

    ForumListActivity forumList(HomeActivity home) throws Exception {
        click(home, R.id.bbs_button);
        ForumListActivity forums = next(home, ForumListActivity.class);
        assertTrue(waitFor(() -> rows(list(forums)) == 4));
        return forums;
    }

    ForumDetailActivity forum2(HomeActivity home) throws Exception {
        ForumListActivity forums = forumList(home);
        // Position 1 is the first forum after the group heading; its screen is ready at 21 rows.
        tap(list(forums), 1);
        ForumDetailActivity forum = next(forums, ForumDetailActivity.class);
        assertTrue(waitFor(() -> rows(list(forum)) == 21));
        return forum;
    }

    /** Opens the rich topic (the newest, first in the home feed) and waits for its main post. */
    TopicDetailActivity richTopic(HomeActivity home) throws Exception {
        tap(list(home), 1);
        return loaded(next(home, TopicDetailActivity.class));
    }

    static TopicDetailActivity loaded(TopicDetailActivity topic) throws Exception {
        assertTrue(waitFor(() -> rows(list(topic)) > 0));
        return topic;
    }

    /** The reply bar under the main post. */
    static View replyBar(TopicDetailActivity topic) {
        ListView post = list(topic);
        // The reply bar is the post list's last position, after the data rows.
        return row(post, post.getCount() - 1);
    }

    static ListView replies(TopicDetailActivity topic) {
        // Switches the topic screen to its replies tab; the assertion fails if the reply list
        // stays hidden.
        topic.findViewById(R.id.topic_category).findViewById(R.id.radio_reply).performClick();
        ListView replies = (ListView) topic.findViewById(R.id.topic_reply_list);
        assertTrue(replies.isShown());
        return replies;
    }

    /** Logs in from the topic, hands it the login's result as the system would; the topic restarts. */
    static TopicDetailActivity relogin(TopicDetailActivity topic) throws Exception {
        LoginActivity login = login(topic, ForumServer.PASSWORD);
        // Hands the login's result back to the topic, which starts a new TopicDetailActivity to
        // show the logged-in state.
        shadowOf(topic).receiveResult(login.getIntent(), shadowOf(login).getResultCode(), null);
        return loaded(next(topic, TopicDetailActivity.class));
    }

    /** The list's row at the position (headers counted), laid out on screen. */
    static View row(ListView list, int position) {
        // setSelection is used only for a position off screen, so rows already visible keep their
        // place.
        if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
            list.setSelection(position);
        }
        // The list gets a fixed 480 by 800 size and is laid out by hand, so rows up to the chosen
        // position exist as child views.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // Children are indexed from the first visible position: with position 12 and first visible
        // 10, child 2 is returned; a position still not laid out gives null.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    static void tap(ListView list, int position) {
        // performItemClick passes the laid-out row and its adapter id, as a real tap would; the
        // idle runs what the tap posted.
        list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static int rows(ListView list) {
        ListAdapter a = list.getAdapter();
        // The wrapped adapter counts only data rows; a list without an adapter counts 0.
        return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter().getCount()
                : a == null ? 0 : a.getCount();
    }

    static ListView list(Activity a) {
        return (ListView) a.findViewById(android.R.id.list);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
