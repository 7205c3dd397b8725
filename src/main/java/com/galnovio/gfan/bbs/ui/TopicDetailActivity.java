/*
 * Shows one forum topic: it fetches the thread's posts over XML-RPC with AppAsyncTask in pages of
 * 20, splits off the first post as the main post, and shows the rest as replies. The main post
 * goes into mPostList as a header, its content pieces in a TopicAdapter and a reply bar footer.
 * Replies go into mReplyList through an AppListAdapter whose footer drives lazy loading. Control
 * runs from onCreate through a LOADING message to startAsyncTask, handleResultInBackground and
 * displayResult, which sends REFRESHING. Taps on content items download images inline or files
 * through ApkDownloadAsyncTask, and each item's state is kept in its own data map under
 * DOWNLOAD_STATUS. Two reply panels post with REPLY_TOPIC and restart the activity when the post
 * succeeds.
 */
package com.galnovio.gfan.bbs.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gfan.sdk.statistics.Collector;
import com.zalmevik.gfan.R;
import com.galnovio.gfan.bbs.Constants;
import com.galnovio.gfan.bbs.common.AppAsyncTask;
import com.galnovio.gfan.bbs.common.LoadingDrawable;
import com.galnovio.gfan.bbs.common.TextUtil;
import com.galnovio.gfan.bbs.common.Utility;
import com.galnovio.gfan.bbs.vo.Topic;
import com.galnovio.gfan.common.LoginActivity;
import com.galnovio.gfan.common.PrefUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.xmlrpc.android.XMLRPCFault;

/**
 * 帖子内容页
 */
public class TopicDetailActivity extends Activity
        implements AppAsyncTask.XmlrpcResultHandler, AppListAdapter.LazyloadListener,
        AdapterView.OnItemClickListener, RadioGroup.OnCheckedChangeListener {
    /**
     * Tag for the warnings logged when a page load or a post fails.
     */
    private static final String TAG = TopicDetailActivity.class.getSimpleName();

    /**
     * Public message codes. mDownloadHandler turns each of these into a reset item and a toast.
     */
    public static final int MEDIA_READ_ONLY = 10;
    public static final int MEDIA_UNMOUNTED = 11;

    /**
     * The three handlers share these codes, and several share a value: LOADING and OK are 0,
     * TIMEOUT and REFRESH are 2, START and END are 3. Which meaning applies depends only on the
     * handler that receives the message.
     */
    private static final int LOADING = 0;
    private static final int ERR = 1;//error
    private static final int TIMEOUT = 2;//time out
    private static final int OK = 0;//download ok
    private static final int NO_MONEY = 5;//don't have enough money
    private static final int START = 3;//start downloading
    /**
     * END has the same value as START, so an END sent to mHandler runs the START branch, which
     * shows or hides the footer spinner.
     */
    private static final int END = 3;//loading more end
    private static final int REFRESH = 2;//downloading in progress
    private static final int CANCEL = 4;//cancle downloading

    /**
     * Has the value 1, the same as ERR, and is only sent to mHandler.
     */
    private static final int REFRESHING = 1;//refreshing

    // 分页大小
    private static final int ITEM_PER_PAGE = 19;

    /**
     * Forum name shown in the top bar, set by updateTitle.
     */
    private String mTitle;
    /**
     * Read from the intent in updateTitle. Its topic id goes into every page request, its forum id
     * into every reply post, and displayResult stores the main post's images on it.
     */
    private Topic mTopic;
    /**
     * Set when a reply row is tapped. The quote radio button in the single-post reply panel wraps
     * it in quotes.
     */
    private String mQuoteString;// 回复时要引用的内容

    /**
     * The main post list, which uses the platform list id.
     */
    private ListView mPostList;
    /**
     * The reply list, hidden until the reply tab is checked.
     */
    private ListView mReplyList;
    /**
     * Empty view for both lists, holding the spinner and the no-data text.
     */
    private FrameLayout mLoading;
    /**
     * Shown in place of the spinner after the first load fails.
     */
    private TextView mNoData;

    /**
     * Both footer fields are set by createFooterView during the first displayResult. They stay
     * null until then, so the START and REFRESHING branches must not run before it.
     */
    private FrameLayout mFooterLoading;
    private ProgressBar mFooterProgress;

    /**
     * Spinner inside mLoading, visible while the first page is fetched.
     */
    private ProgressBar mProgress;

    /**
     * Panel for replying to a single post, with a plain/quote radio group.
     */
    private RelativeLayout mReplyPanel;
    /**
     * Panel for replying to the topic, opened from the reply bar footer.
     */
    private RelativeLayout mReplyTopicPanel;
    /**
     * Tabs that switch between the main post and the replies.
     */
    private RadioGroup mTopicCategory;

    private RadioButton mRadioMain;
    private RadioButton mRadioReply;

    /**
     * The latest page-loading task. Each startAsyncTask replaces it, and onDestroy cancels it.
     */
    private AppAsyncTask mCurrentTask;

    // 回复面板，每次回复主题、单独回复返回顶层都检测下状态
    private boolean mIsReplyPanelOpen;// 回复单个帖子
    /**
     * Both flags change only together with their panel's visibility, in the toggle methods and in
     * onCheckedChanged. onKeyDown, onItemClick and the reply bar read them.
     */
    private boolean mIsReplyTopicPanelOpen;// 回复主题

    /**
     * False for the first load, which carries the main post and replies. lazyload sets it and
     * nothing clears it, so every later result is appended to the reply adapter.
     */
    private boolean mIsLazyload = false;
    /**
     * First post index of the next request, advanced in displayResult.
     */
    private int mStartIndex = 0;
    /**
     * Total post count from the latest result, compared against mStartIndex in isEnd.
     */
    private int mTotalNum = 0;

    /**
     * False only while a lazily loaded page is pending.
     */
    private boolean mIsLoaded = true;

    // 是否已经加载过数据
    private boolean mIsLoadOver = true;

    /**
     * Created with the activity on the main thread, so its messages update the views there. It
     * drives the first load and the reply footer.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case LOADING://loading
                    // The reply tab stays disabled until REFRESHING, so the reply list can't be
                    // shown before its adapter exists.
                    mIsLoadOver = false;
                    mProgress.setVisibility(View.VISIBLE);
                    mNoData.setVisibility(View.GONE);
                    mRadioReply.setEnabled(false);
                    startAsyncTask();
                    break;
                case REFRESHING:
                    // First load done: the refresh button works again, and the footer spinner
                    // shows only if more pages remain.
                    mIsLoadOver = true;
                    mRadioReply.setEnabled(true);
                    mPostList.setVisibility(View.VISIBLE);
                    mProgress.setVisibility(View.GONE);
                    mNoData.setVisibility(View.GONE);
                    if (isEnd()) {
                        mFooterProgress.setVisibility(View.GONE);
                    } else {
                        mFooterProgress.setVisibility(View.VISIBLE);
                    }
                    break;
                case TIMEOUT:
                    // Sets mIsLoaded back to true so that isEnd can become true again after a
                    // failed page.
                    mIsLoadOver = true;
                    mIsLoaded = true;
                    mProgress.setVisibility(View.GONE);
                    mNoData.setVisibility(View.VISIBLE);
                    break;
                case START:
                    // Also reached by END after each lazy page.
                    if (isEnd()) {
                        mFooterProgress.setVisibility(View.GONE);
                    } else {
                        mFooterProgress.setVisibility(View.VISIBLE);
                    }
                    break;
                default:
                    break;
            }
        }

    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Statistics Collector hooks: onError here, and onResume/onPause in the lifecycle methods
        // below.
        Collector.onError(this);
        Intent intent = getIntent();
        // Without an intent, no layout is set and nothing loads.
        if (null != intent) {
            setContentView(R.layout.bbs_topic_layout);
            // Must run before the LOADING message, because startAsyncTask reads mTopic.
            updateTitle(intent);
            // init views
            mPostList = (ListView) findViewById(android.R.id.list);
            mReplyList = (ListView) findViewById(R.id.topic_reply_list);

            mLoading = (FrameLayout) findViewById(R.id.loading);
            mProgress = (ProgressBar) mLoading.findViewById(R.id.progressbar);
            mNoData = (TextView) mLoading.findViewById(R.id.no_data);

            // Only list settings are applied here; displayResult attaches the adapters once data
            // arrives.
            initPostListAdapter();
            initReplyListAdapter();

            mReplyPanel = (RelativeLayout) findViewById(R.id.reply_panel);
            mTopicCategory = (RadioGroup) findViewById(R.id.topic_category);
            mRadioMain = (RadioButton) mTopicCategory.findViewById(R.id.radio_main);
            mRadioReply = (RadioButton) mTopicCategory.findViewById(R.id.radio_reply);
            mTopicCategory.setOnCheckedChangeListener(this);
            // onCreateContextMenu reads a LinkedHashMap of url to text from the long-pressed reply
            // row's tag.
            registerForContextMenu(mReplyList);
            // Gives the first view with the progressbar id in this layout the LoadingDrawable
            // animation.
            ProgressBar progressbar = (ProgressBar) findViewById(R.id.progressbar);
            progressbar.setIndeterminateDrawable(new LoadingDrawable(getApplicationContext()));
            mReplyTopicPanel = (RelativeLayout) findViewById(R.id.reply_topic_panel);

            ImageButton refresh = (ImageButton) findViewById(R.id.search);
            View.OnClickListener refreshClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Restarts the activity with its own intent, but only when no first load is
                    // pending. mIsLoadOver is false only between LOADING and REFRESHING or
                    // TIMEOUT.
                    if (mIsLoadOver) {
                        Intent intent = getIntent();
                        finish();
                        startActivity(intent);
                    }
                }
            };
            refresh.setOnClickListener(refreshClick);

            // Posting the message starts the load after onCreate has returned.
            mHandler.sendEmptyMessage(LOADING);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Collector.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Collector.onPause(this);
    }

    /**
     * Sets no adapter; only divider, empty view and click handling.
     */
    private void initPostListAdapter() {
        mPostList.setDivider(getResources().getDrawable(R.drawable.bbs_dot_line));
        mPostList.setHeaderDividersEnabled(true);
        mPostList.setFooterDividersEnabled(false);
        mPostList.setVisibility(View.VISIBLE);
        // Both lists share mLoading, so the spinner shows for whichever visible list is still
        // empty.
        mPostList.setEmptyView(mLoading);
        mPostList.setOnItemClickListener(this);
    }

    private void initReplyListAdapter() {
        mReplyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The list wraps its adapter with the footer, so position maps through it, and the
                // footer row yields null.
                HashMap<String, Object> data = (HashMap<String, Object>)
                        mReplyList.getItemAtPosition(position);
                if (data == null) {// the loading footer
                    return;
                }
                // 引用回复的东西
                mQuoteString = TextUtil.decodeString((byte[]) data.get("post_content"));
                // Opens the panel if it is closed and closes it if it is open. mQuoteString is
                // updated either way.
                toggleReplyPanel();
            }
        });
        // Hidden until the reply tab is checked in onCheckedChanged.
        mReplyList.setVisibility(View.GONE);
        mReplyList.setFooterDividersEnabled(false);
        mReplyList.setEmptyView(mLoading);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the page task is cancelled here; reply posts and file downloads are not tracked.
        if (mCurrentTask != null) {
            mCurrentTask.cancel(true);
            mCurrentTask = null;
        }
    }

    /**
     * 初始化附加内容布局
     */
    private void initReplyThreadView() {
        // Runs each time the single-post panel opens, replacing the radio group's listener.
        final EditText content = (EditText) mReplyPanel.findViewById(R.id.edit_content);
        RadioGroup radioGroup = (RadioGroup) mReplyPanel.findViewById(R.id.reply);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.radio_reply) {
                    content.setText(null);
                } else if (checkedId == R.id.radio_quote_reply) {
                    // For example, with mQuoteString "hi" the box gets "\" hi \"".
                    content.setText("\" " + mQuoteString + " \"");
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code is not checked: any RESULT_OK, such as a finished login, restarts the
        // page so the reply bar and panels see the new login state.
        if (resultCode == RESULT_OK) {
            Intent intent = getIntent();
            finish();
            startActivity(intent);
        }
    }

    /**
     * 处理数据
     */
    public Object handleResultInBackground(Object obj) {
        // Only a Map result is reshaped; anything else is returned unchanged. The cast assumes the
        // map is a HashMap holding "posts" and "total_post_num".
        if (obj instanceof Map) {
            HashMap<?, ?> resultMap = (HashMap<?, ?>) obj;
            ArrayList<HashMap<String, Object>> postList = new ArrayList<HashMap<String, Object>>();

            Object[] posts = (Object[]) resultMap.get("posts");
            // 总的回复帖子量
            mTotalNum = (Integer) resultMap.get("total_post_num");

            HashMap<String, Object> post;
            int length = posts.length;
            for (int i = 0; i < length; i++) {
                post = (HashMap<String, Object>) posts[i];
                // 为了让适配器可以直接使用，需要做一些处理：
                // 1.需要合并发表信息。
                post.put("author_info", createAuthorInfo(post));
                postList.add(post);
            }
            return postList;
        }
        return obj;
    }

    @Override
    public void displayResult(Object obj) {
        // The first result holds the main post at index 0 and the first replies after it, so it
        // must contain at least one post.
        if (!mIsLazyload) {// 主楼+跟贴
            ArrayList<HashMap<String, Object>> data = (ArrayList<HashMap<String, Object>>) obj;
            // 主楼数据
            HashMap<String, Object> mainPost = data.get(0);
            // After removal, data holds only replies and becomes the reply adapter's list.
            data.remove(0);

            Object[] attachments = (Object[]) mainPost.get("attachments");
            mTopic.setAll_image((Object[]) mainPost.get("allimage"));
            // 回复数据
            AppListAdapter replyAdapter = new AppListAdapter(this, data,
                    R.layout.bbs_reply_list_item, new String[]{"author_info", "post_content"},
                    new int[]{R.id.post_author, R.id.post_title}, false);
            replyAdapter.setLazyloadListener(this);
            // The footer is added before setAdapter, so the list wraps the adapter in a
            // HeaderViewListAdapter. The casts below and in lazy loading rely on that wrapper.
            mReplyList.addFooterView(createFooterView(mReplyList));
            mReplyList.setAdapter(replyAdapter);
            mReplyList.setVisibility(View.GONE);
            mReplyList.setItemsCanFocus(true);

            // 主楼
            TopicAdapter adapter = new TopicAdapter(getApplicationContext(), null,
                    new String[]{Constants.TOPIC_CONTENT, "file_name", "data"},
                    new int[]{R.id.topic_content, R.id.file_name, R.id.picture_show});

            // The header is not selectable. The reply bar footer is selectable, but onItemClick
            // returns when its item is null.
            mPostList.addHeaderView(initHeaderView(mPostList, mainPost), null, false);
            mPostList.addFooterView(createReplyView(mPostList, mainPost), null, true);
            mPostList.setAdapter(adapter);

            // analyzeContent splits the text with the attachment list into typed items, which
            // onItemClick dispatches on DATA_TYPE.
            String content = TextUtil.decodeString((byte[]) mainPost.get("post_content"));
            ((TopicAdapter) ((HeaderViewListAdapter) mPostList.getAdapter()).getWrappedAdapter())
                    .addData(TextUtil.analyzeContent(content, attachments));

            mHandler.sendEmptyMessage(REFRESHING);
        } else {
            ((AppListAdapter) ((HeaderViewListAdapter) mReplyList.getAdapter()).getWrappedAdapter())
                    .addData((ArrayList<HashMap<String, Object>>) obj);
            // Sends END, which mHandler handles as START to refresh the footer spinner.
            mHandler.sendEmptyMessage(END);
        }
        // Each request covers mStartIndex to mStartIndex+19, so the next page starts 20 later: 0,
        // then 20, then 40.
        mStartIndex += (ITEM_PER_PAGE + 1);
        // Marks the lazy page as finished so that isEnd can report the end again.
        mIsLoaded = true;
    }

    @Override
    public void handleError(XMLRPCFault e) {
        // A fault on any page shows the no-data text in the empty view.
        Log.w(TAG, "refresh topic detail becase of XMLRPCFault");
        mHandler.sendEmptyMessage(TIMEOUT);
    }

    @Override
    public void handleRetry() {
        Log.w(TAG, "refresh topic detail becase of connection error");
        // A connection error switches to the no-data view, as a fault does.
        mHandler.sendEmptyMessage(TIMEOUT);
    }

    /**
     * Reached through AppListAdapter.LazyloadListener. It reuses startAsyncTask, which replaces
     * mCurrentTask.
     */
    public void lazyload() {
        mIsLoaded = false;
        mIsLazyload = true;
        // mIsLoaded stays false until displayResult runs or the request fails, so isEnd is false
        // while a page is being fetched.
        startAsyncTask();
    }

    private void startAsyncTask() {
        // For example, start 20 gives end 39.
        int endIndex = mStartIndex + ITEM_PER_PAGE;
        mCurrentTask = new AppAsyncTask();
        mCurrentTask.setResultHandler(this);
        // Arguments go in the order method name, topic id, start index, end index.
        mCurrentTask.execute(Constants.GET_THREAD, mTopic.getTopic_id(), mStartIndex, endIndex);
    }

    /**
     * 创建主楼回帖信息
     */
    private String createAuthorInfo(HashMap<String, Object> post) {
        // String.valueOf turns a null name into "null" instead of failing.
        String authorName = TextUtil.decodeString((byte[]) post.get("post_author_name"));
        Date postTime = (Date) post.get("post_time");
        Calendar replyTime = Calendar.getInstance(Locale.getDefault());
        // Without post_time, the Calendar keeps the current time, so the reply appears as just
        // posted.
        if (postTime != null) {
            replyTime.setTime(postTime);
        }
        // Gives "name/" plus the reply_on string and a relative time at minute granularity, such
        // as "5 minutes ago".
        return new StringBuilder(String.valueOf(authorName)).append("/").
                append(getApplicationContext().getString(R.string.reply_on)).
                append(DateUtils.getRelativeTimeSpanString(replyTime.getTime().getTime(),
                        System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS)).toString();
    }

    /**
     * Builds the main list's footer with a reply link, and a login link that is hidden once the
     * user is logged in.
     */
    private View createReplyView(ViewGroup parent, HashMap<String, Object> post) {
        LayoutInflater inflater = (LayoutInflater) getApplicationContext().
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.bbs_reply_bar, parent, false);
        TextView reply = (TextView) v.findViewById(R.id.thread_reply);
        TextView login = (TextView) v.findViewById(R.id.thread_login);
        if (PrefUtil.isLogin(getApplicationContext())) {
            login.setVisibility(View.GONE);
        } else {
            login.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openLoginActivity();
                }
            });
        }
        reply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The topic panel opens only while the single-post panel is closed; a second tap
                // closes it again.
                if (!mIsReplyPanelOpen) {// 回复主题的时候，单独回复
                    toggleReplyTopicPanel();
                }
            }
        });
        return v;
    }

    /**
     * All header fields come from mTopic, not from the post map.
     */
    private View initHeaderView(ViewGroup parent, HashMap<String, Object> post) {
        LayoutInflater inflater = (LayoutInflater) getApplicationContext().
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.bbs_topic_header, parent, false);

        TextView title = (TextView) v.findViewById(R.id.topic_title);
        title.setText(TextUtil.decodeString(mTopic.getTopic_title()));

        TextView author = (TextView) v.findViewById(R.id.topic_author);
        author.setText(mTopic.getAuthor_info());

        TextView update = (TextView) v.findViewById(R.id.topic_update);
        update.setText(mTopic.getUpdate_info());
        return v;
    }

    /**
     * Stores the new footer in mFooterLoading and mFooterProgress, replacing any earlier one.
     */
    private View createFooterView(ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) getApplicationContext().
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mFooterLoading = (FrameLayout) inflater.inflate(R.layout.bbs_loading, parent, false);
        mFooterProgress = (ProgressBar) mFooterLoading.findViewById(R.id.progressbar);
        mFooterProgress.setIndeterminateDrawable(new LoadingDrawable(getApplicationContext()));
        mFooterProgress.setVisibility(View.VISIBLE);
        return mFooterLoading;
    }

    public boolean isEnd() {
        // True only when no page is pending and the next start is past the last index. With 25
        // posts, after the first page start is 20 and 20 >= 25 is false; after the second page it
        // is 40, so loading stops. Before any result, start 0 and total 0 already count as ended.
        return mIsLoaded && (mStartIndex >= mTotalNum);
    }

    /**
     * Exposes mIsLoaded, which is false only while a lazy page is pending.
     */
    public boolean isLoaded() {
        return mIsLoaded;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes whichever reply panel is open, the single-post panel first, and clears its
        // text.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mIsReplyPanelOpen) {
                // Reset runs before the toggle, because resetReplyPanel reads mIsReplyPanelOpen
                // and the toggle clears it.
                resetReplyPanel(mReplyPanel);
                toggleReplyPanel();
                return true;
            } else if (mIsReplyTopicPanelOpen) {
                resetReplyPanel(mReplyTopicPanel);
                toggleReplyTopicPanel();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The intent must carry a Topic under INTENT_DATA; otherwise mTopic is null and the forum name
     * check fails.
     */
    private void updateTitle(Intent intent) {
        mTopic = (Topic) intent.getSerializableExtra(Constants.INTENT_DATA);
        // Without a forum name on the topic, the plain "title" extra is used instead.
        if (mTopic.getForum_name() == null) {
            mTitle = intent.getStringExtra("title");
        } else {
            mTitle = TextUtil.decodeString(mTopic.getForum_name());
        }
        TextView title = (TextView) findViewById(R.id.top_title);
        // Tapping the title scrolls whichever list is visible back to its first row.
        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 回退到顶部
                if (mReplyList != null && mReplyList.isShown()) {
                    mReplyList.setSelection(0);
                } else if (mPostList != null && mPostList.isShown()) {
                    mPostList.setSelection(0);
                }
            }
        });
        TextView navi = (TextView) findViewById(R.id.top_title_navi);
        title.setText(mTitle);
        navi.setText(R.string.top_bar_topic);
        TextView logo = (TextView) findViewById(R.id.logo);
        logo.setBackgroundResource(R.drawable.bbs_back_button);
        // The logo acts as a back button and just finishes the activity.
        logo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Shows the reply label while either panel is open, and the topic label otherwise.
     */
    private void toggleNaviTitle() {
        TextView navigation = (TextView) findViewById(R.id.top_title_navi);
        if (!mIsReplyPanelOpen && !mIsReplyTopicPanelOpen) {
            navigation.setText(R.string.top_bar_topic);
        } else {
            navigation.setText(R.string.top_bar_reply);
        }
    }

    /**
     * Opening needs a login. Without one, LoginActivity is started and the flag stays false, so
     * the panel remains closed.
     */
    private void toggleReplyPanel() {
        if (!mIsReplyPanelOpen) {
            if (!PrefUtil.isLogin(getApplicationContext())) {
                openLoginActivity();
            } else {
                mReplyPanel.setVisibility(View.VISIBLE);
                // The flag flips only once the panel is actually shown.
                mIsReplyPanelOpen = !mIsReplyPanelOpen;
                ((EditText) mReplyPanel.findViewById(R.id.edit_content)).setText(null);
                // Reinstalls the plain/quote listener so the quote uses the current mQuoteString.
                initReplyThreadView();

                Button post = (Button) mReplyPanel.findViewById(R.id.post_done);
                // Enabled again because the previous tap disabled it.
                post.setEnabled(true);
                post.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Disabled on tap so one reply isn't posted twice. replyTopic enables it
                        // again for empty text or a failed post; reopening the panel also enables it.
                        v.setEnabled(false);
                        replyTopic(mReplyPanel);
                    }
                });
            }
        } else {
            mReplyPanel.setVisibility(View.GONE);
            mIsReplyPanelOpen = !mIsReplyPanelOpen;
        }
        toggleNaviTitle();
    }

    /**
     * Same flow as toggleReplyPanel, but this panel has no quote radio group.
     */
    private void toggleReplyTopicPanel() {
        if (!mIsReplyTopicPanelOpen) {
            if (!PrefUtil.isLogin(getApplicationContext())) {
                openLoginActivity();
            } else {
                mReplyTopicPanel.setVisibility(View.VISIBLE);
                mIsReplyTopicPanelOpen = !mIsReplyTopicPanelOpen;
                ((EditText) mReplyTopicPanel.findViewById(R.id.edit_content)).setText(null);
                Button post = (Button) mReplyTopicPanel.findViewById(R.id.post_done);
                post.setEnabled(true);
                post.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Disabled on tap so that one post isn't sent twice; replyTopic enables it
                        // again when the post can't go out.
                        v.setEnabled(false);
                        replyTopic(mReplyTopicPanel);
                    }
                });
            }
        } else {
            mReplyTopicPanel.setVisibility(View.GONE);
            mIsReplyTopicPanelOpen = !mIsReplyTopicPanelOpen;
        }
        toggleNaviTitle();
    }

    /**
     * Request code 1; onActivityResult restarts the page on any RESULT_OK.
     */
    private void openLoginActivity() {
        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
        startActivityForResult(intent, 1);
    }

    /**
     * Reads the text from the given panel, so one method serves both panels.
     */
    private void replyTopic(final View parent) {
        String content = ((EditText) parent.
                findViewById(R.id.edit_content)).getText().toString();
        // Empty text sends nothing; the button is enabled again and a toast asks for content.
        if (TextUtils.isEmpty(content)) {
            Button post = (Button) parent.findViewById(R.id.post_done);
            post.setEnabled(true);
            Utility.makeEventToast(getApplicationContext(), getString(R.string.alert_post_not_null));
        } else {
            // A new task for each post, not kept in mCurrentTask, so onDestroy does not cancel it.
            AppAsyncTask postTask = new AppAsyncTask();
            postTask.setResultHandler(new AppAsyncTask.XmlrpcResultHandler() {
                @Override
                public void handleRetry() {
                    Log.w(TAG, "post new reply becase of connection error");
                    // Restores the button so that the user can try again with the same text.
                    parent.findViewById(R.id.post_done).setEnabled(true);
                    Utility.makeEventToast(getApplicationContext(), getString(R.string.alert_post_error));
                }

                @Override
                public Object handleResultInBackground(Object obj) {
                    return obj;
                }

                @Override
                public void handleError(XMLRPCFault e) {
                    Log.w(TAG, "post new reply becase of XMLRPCFault");
                    // Switches to the UI thread with runOnUiThread before touching views.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            parent.findViewById(R.id.post_done).setEnabled(true);
                            Utility.makeEventToast(getApplicationContext(), getString(R.string.alert_post_error));
                        }
                    });
                }

                @Override
                public void displayResult(Object obj) {
                    HashMap<String, Object> resultMap = (HashMap<String, Object>) obj;
                    // The response must hold a Boolean under "result"; unboxing a missing value
                    // would throw.
                    boolean result = (Boolean) resultMap.get("result");
                    // On success the page restarts so the new reply shows up. On failure the panel
                    // stays open with its text and its button enabled.
                    if (result) {
                        Utility.makeEventToast(getApplicationContext(), getString(R.string.alert_post_ok));
                        // 刷新本页
                        Intent intent = getIntent();
                        finish();
                        startActivity(intent);
                    } else {
                        parent.findViewById(R.id.post_done).setEnabled(true);
                        Utility.makeEventToast(getApplicationContext(), getString(R.string.alert_post_error));
                    }
                }
            });
            
            // R.string.tag is appended to the text before it is encoded. The empty byte arrays are
            // sent as given, with the topic id and forum id around them.
            postTask.execute(Constants.REPLY_TOPIC, mTopic.getTopic_id(), new byte[]{},
                    TextUtil.encodeString(new StringBuilder(content).append(getString(R.string.tag)).toString()), 
                    new byte[]{}, mTopic.getForum_id());
        }
    }

    /**
     * Handles taps on the main post's content items and ignores header rows and any tap while a
     * reply panel is open.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        HeaderViewListAdapter headerAdapter = (HeaderViewListAdapter) parent.getAdapter();
        int headerCount = headerAdapter.getHeadersCount();
        if (position >= headerCount && !mIsReplyPanelOpen && !mIsReplyTopicPanelOpen) {
            HashMap<String, Object> data = (HashMap<String, Object>)
                    mPostList.getItemAtPosition(position);
            if (data == null) {// the reply bar footer
                return;
            }
            // DATA_TYPE, set by TextUtil.analyzeContent, picks the action for the item.
            int type = (Integer) data.get(Constants.DATA_TYPE);
            switch (type) {
                case Constants.TYPE_IMAGE: {// 图片
                    String imageUrl = (String) data.get("data");
                    clickImage(position, imageUrl, view);
                    break;
                }
                case Constants.TYPE_URL: {// 链接
                    String url = (String) data.get("data");
                    clickUrl(url, view);
                    break;
                }
                case Constants.TYPE_ATTACHMENT: {// 附件
                    String attFileName = (String) data.get("file_name");
                    String attUrl = (String) data.get("data");
                    // Attachments and APK links share the same download flow.
                    clickApk(position, attFileName, attUrl, view);
                    break;
                }
                case Constants.TYPE_APK: {// apk 链接
                    String apkFileName = (String) data.get("file_name");
                    String apkUrl = (String) data.get("data");
                    clickApk(position, apkFileName, apkUrl, view);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * 图片
     */
    private void clickImage(final int position, final String url, View v) {
        // A READY or RETRY image starts loading into the row, and a DOWNLOADED image opens
        // ImageActivity. A tap while it is still DOWNLOADING does nothing.
        final ImageView icon = (ImageView) v.findViewById(R.id.pic_icon);
        final TextView info = (TextView) v.findViewById(R.id.click_info);
        final ImageView image = (ImageView) v.findViewById(R.id.picture_show);

        HashMap<String, Object> data = (HashMap<String, Object>) mPostList.getItemAtPosition(position);
        Object obj = data.get(Constants.DOWNLOAD_STATUS);
        int status = Constants.READY;
        if (null == obj) {
            // First tap on this item: record READY in its map so later taps see a status.
            data.put(Constants.DOWNLOAD_STATUS, Constants.READY);// 0表示初始状态，1表示正在下载，2表示下载成功
        } else {
            status = (Integer) obj;
        }
        // This handler is local to one tap, holding that row's views and position. START is sent
        // below; the other codes arrive through the handler passed to Utility.download.
        Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case OK:
                        icon.setVisibility(View.GONE);
                        info.setVisibility(View.GONE);
                        image.setVisibility(View.VISIBLE);
                        // Marks the item DOWNLOADED, so the next tap opens the full image.
                        saveDownloadStatus(position, Constants.DOWNLOADED, null);
                        break;
                    case ERR:
                        icon.setVisibility(View.VISIBLE);
                        icon.setImageResource(R.drawable.bbs_warning);
                        info.setVisibility(View.VISIBLE);
                        info.setText(R.string.post_apk_download_error);
                        image.setVisibility(View.GONE);
                        // RETRY lets the next tap start the download again.
                        saveDownloadStatus(position, Constants.RETRY, null);
                        break;
                    case START:
                        icon.setVisibility(View.GONE);
                        info.setVisibility(View.GONE);
                        image.setVisibility(View.VISIBLE);
                        saveDownloadStatus(position, Constants.DOWNLOADING, null);
                        break;
                    default:
                        break;
                }
            }
        };
        if (status == Constants.READY || status == Constants.RETRY) {
            handler.sendEmptyMessage(START);
            AnimationDrawable loadingDrawable = new LoadingDrawable(getApplicationContext());
            Utility.download(url, image, loadingDrawable, true, handler, this);
        } else if (status == Constants.DOWNLOADED) {
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), ImageActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(Constants.INTENT_DATA, url);
            // The application context is used to start the activity, which needs
            // FLAG_ACTIVITY_NEW_TASK.
            getApplicationContext().startActivity(intent);
        }
    }

    /**
     * url
     */
    private void clickUrl(String url, View v) {
        // Opens the link inside the app's WebActivity.
        Intent i = new Intent(getApplicationContext(), WebActivity.class);
        i.putExtra("url", url);
        startActivity(i);
    }

    /**
     * Tracks file downloads. msg.arg1 is the item position and msg.obj is the row view, except for
     * OK, where obj holds the view and the File.
     */
    final Handler mDownloadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int position = msg.arg1;
            switch (msg.what) {
                case OK:
                    Object[] rs = (Object[]) msg.obj;
                    View v = (View) rs[0];
                    File file = (File) rs[1];
                    // Stores the File under DOWNLOAD_DATA so that the next tap can open it.
                    saveDownloadStatus(position, Constants.DOWNLOADED, file);
                    refreshApkItemUIStatus(v, Constants.DOWNLOADED, "");
                    break;
                case ERR:
                    // Each failure resets the item to READY, so the next tap starts a fresh
                    // download.
                    saveDownloadStatus(position, Constants.READY, null);
                    refreshApkItemUIStatus((View) msg.obj, Constants.READY, "");
                    Utility.makeEventToast(getApplicationContext(), getString(R.string.post_apk_download_error));
                    break;
                case NO_MONEY:
                    saveDownloadStatus(position, Constants.READY, null);
                    refreshApkItemUIStatus((View) msg.obj, Constants.READY, "");
                    Utility.makeEventToast(getApplicationContext(), getString(R.string.alert_no_money));
                    break;
                case MEDIA_READ_ONLY:
                    saveDownloadStatus(position, Constants.READY, null);
                    refreshApkItemUIStatus((View) msg.obj, Constants.READY, "");
                    Utility.makeEventToast(getApplicationContext(), getString(R.string.alert_media_readonly));
                    break;
                case MEDIA_UNMOUNTED:
                    saveDownloadStatus(position, Constants.READY, null);
                    refreshApkItemUIStatus((View) msg.obj, Constants.READY, "");
                    Utility.makeEventToast(getApplicationContext(), getString(R.string.alert_media_unmount));
                    break;
                case START:
                    ((View) msg.obj).setTag(R.string.key_1, false);
                    saveDownloadStatus(position, Constants.DOWNLOADING, null);
                    refreshApkItemUIStatus((View) msg.obj, Constants.DOWNLOADING, "");
                    break;
                case CANCEL:
                    ((View) msg.obj).setTag(R.string.key_1, true);
                    saveDownloadStatus(position, Constants.READY, null);
                    refreshApkItemUIStatus((View) msg.obj, Constants.READY, "");
                    removeMessages(REFRESH);
                    break;
                // arg2 is the percentage; for example, 42 gives "42%".
                case REFRESH:
                    // 判断下是否已经取消了
                    View tempView = (View) msg.obj;
                    // The tag must already be set; clickApk sets it before the task starts.
                    boolean isCancel = (Boolean) tempView.getTag(R.string.key_1);
                    if (!isCancel) {
                        String progress = new StringBuilder(String.valueOf(msg.arg2)).append("%").toString();
                        saveDownloadStatus(position, Constants.DOWNLOADING, null);
                        refreshApkItemUIStatus(tempView, Constants.DOWNLOADING, progress);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 刷新apk下载UI
     *
     * @param status 0.初始 1.downloading 2.ok
     */
    private void refreshApkItemUIStatus(View v, int status, String progress) {
        // In file rows, picture_show is a ProgressBar. Each status shows one set of views and
        // hides the rest.
        ImageView icon = (ImageView) v.findViewById(R.id.pic_icon);
        TextView info = (TextView) v.findViewById(R.id.click_info);
        ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.picture_show);

        TextView downloadProgress = (TextView) v.findViewById(R.id.download_percent);
        TextView cancel = (TextView) v.findViewById(R.id.download_cancel);
        TextView fileNameText = (TextView) v.findViewById(R.id.file_name);

        switch (status) {
            case Constants.READY:
                progressBar.setVisibility(View.GONE);
                downloadProgress.setVisibility(View.GONE);
                cancel.setVisibility(View.GONE);
                fileNameText.setVisibility(View.VISIBLE);

                icon.setVisibility(View.VISIBLE);
                info.setVisibility(View.VISIBLE);
                info.setText(R.string.post_apk_download);
                break;
            case Constants.DOWNLOADING:
                icon.setVisibility(View.GONE);
                info.setVisibility(View.GONE);
                fileNameText.setVisibility(View.GONE);

                cancel.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                downloadProgress.setVisibility(View.VISIBLE);
                downloadProgress.setText(progress);
                break;
            // The file name view is left as it was, so the finished row keeps its name.
            case Constants.DOWNLOADED:
                progressBar.setVisibility(View.GONE);
                icon.setVisibility(View.VISIBLE);
                info.setText(R.string.post_apk_download_over);
                info.setVisibility(View.VISIBLE);
                downloadProgress.setVisibility(View.GONE);
                cancel.setVisibility(View.GONE);
                break;

            default:
                break;
        }
    }

    /**
     * apk 并且由线程来执行下载
     */
    private void clickApk(final int position, final String fileName, final String url, View v) {
        // Moves an item through READY, DOWNLOADING and DOWNLOADED: a tap starts, cancels or opens
        // the file. Other statuses fall through.
        HashMap<String, Object> data = (HashMap<String, Object>) mPostList.getItemAtPosition(position);
        Object obj = data.get(Constants.DOWNLOAD_STATUS);
        int status = Constants.READY;
        if (null == obj) {
            data.put(Constants.DOWNLOAD_STATUS, Constants.READY);// 0表示初始状态，1表示正在下载，2表示下载成功
        } else {
            status = (Integer) obj;
        }

        if (status == Constants.READY) {
            Message msg = mDownloadHandler.obtainMessage();
            msg.what = START;
            msg.arg1 = position;
            msg.obj = v;
            // START is only queued here, so the row switches to DOWNLOADING on a later loop pass.
            mDownloadHandler.sendMessage(msg);
            // the task reads the cancel flag at once, before START is handled
            v.setTag(R.string.key_1, false);
            ApkDownloadAsyncTask task = new ApkDownloadAsyncTask();
            // Parameters go in the order url, file name, position, row view, handler, matching
            // doInBackground.
            task.execute(url, fileName, position, v, mDownloadHandler);
        } else if (status == Constants.DOWNLOADING) {// 正在下载，即将取消
            final Message msg = mDownloadHandler.obtainMessage();
            msg.what = CANCEL;
            msg.arg1 = position;
            msg.obj = v;
            // Put at the front of the queue so the cancel is handled before any pending progress
            // updates.
            mDownloadHandler.sendMessageAtFrontOfQueue(msg);
        } else if (status == Constants.DOWNLOADED) {// 下载成功
            // The File saved by the OK message.
            File file = (File) data.get(Constants.DOWNLOAD_DATA);
            Intent i = new Intent();
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.setAction(Intent.ACTION_VIEW);

            Uri fileUri = Uri.fromFile(file);
            // The MIME type is chosen by extension. Other files get no data or type, and starting
            // the viewer may then fail.
            if (file.getName().endsWith(".apk")) {
                i.setDataAndType(fileUri,
                        "application/vnd.android.package-archive");
            } else if (file.getName().endsWith(".zip")) {
                i.setDataAndType(fileUri, "application/zip");
            } else if (file.getName().endsWith(".rar")) {
                i.setDataAndType(fileUri, "application/x-rar-compressed");
            }
            try {
                getApplicationContext().startActivity(i);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(getApplicationContext(), getString(R.string.alert_openfile_error),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Writes into the item's own map, which the adapter holds, so the status survives later taps.
     * A null obj leaves any saved file in place.
     */
    private void saveDownloadStatus(int position, int status, Object obj) {
        HashMap<String, Object> data = (HashMap<String, Object>) mPostList
                .getItemAtPosition(position);
        data.put(Constants.DOWNLOAD_STATUS, status);
        if (obj != null) {
            data.put(Constants.DOWNLOAD_DATA, obj);
        }
    }

    /**
     * Downloads one file in the background and reports success to the handler it was given.
     */
    class ApkDownloadAsyncTask extends AsyncTask<Object, Integer, File> {
        private Handler mHandler;
        private int position;
        private View v;

        @Override
        protected File doInBackground(Object... params) {
            String url = (String) params[0];
            String fileName = (String) params[1];
            position = (Integer) params[2];
            v = (View) params[3];
            // The handler passed in replaces, inside this task, the activity's field of the same
            // name.
            mHandler = (Handler) params[4];
            return Utility.downloadApkFile(url, fileName, position, v, mHandler,
                    TopicDetailActivity.this);
        }

        @Override
        protected void onPostExecute(File result) {
            // Only success is posted from here; other outcomes are left to
            // Utility.downloadApkFile.
            if (result != null) {
                Message msg = new Message();
                msg.arg1 = position;
                msg.what = OK;
                msg.obj = new Object[]{v, result};
                mHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Resets the plain radio button only while the single-post panel is open, since only that
     * panel has it, then clears the text.
     */
    private void resetReplyPanel(View parent) {
        if (mIsReplyPanelOpen) {
            ((RadioButton) parent.findViewById(R.id.radio_reply)).setChecked(true);
        }
        ((EditText) parent.findViewById(R.id.edit_content)).setText(null);
    }

    /**
     * Disables the checked tab so it can't be reselected, swaps the lists, and closes the panel
     * that belongs to the list being hidden.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (R.id.radio_main == checkedId) {
            mRadioMain.setEnabled(false);
            mRadioReply.setEnabled(true);
            mPostList.setVisibility(View.VISIBLE);
            mReplyList.setVisibility(View.GONE);

            if (mIsReplyPanelOpen) {
                mReplyPanel.setVisibility(View.GONE);
                mIsReplyPanelOpen = !mIsReplyPanelOpen;
            }
        } else if (R.id.radio_reply == checkedId) {
            mRadioMain.setEnabled(true);
            mRadioReply.setEnabled(false);
            mReplyList.setVisibility(View.VISIBLE);
            mPostList.setVisibility(View.GONE);
            if (mIsReplyTopicPanelOpen) {
                mReplyTopicPanel.setVisibility(View.GONE);
                mIsReplyTopicPanelOpen = !mIsReplyTopicPanelOpen;
            }
        }
    }

    /**
     * Builds one menu item for each link stored in the long-pressed row's tag, in insertion order,
     * using ids and orders 0, 1, 2 and so on.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        LinkedHashMap<String, String> urls = (LinkedHashMap<String, String>) info.targetView
                .getTag();
        if (null != urls && !urls.isEmpty()) {
            int index = 0;
            for (String url : urls.keySet()) {
                String text = urls.get(url);
                MenuItem item = menu.add(Menu.NONE, index, index, text);
                index++;
                Intent intent = new Intent(getApplicationContext(), WebActivity.class);
                intent.putExtra("url", url);
                // Each item carries its own WebActivity intent, which onContextItemSelected
                // starts.
                item.setIntent(intent);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Assumes every item has an intent, as those built in onCreateContextMenu do.
        startActivity(item.getIntent());
        return true;
    }
}
