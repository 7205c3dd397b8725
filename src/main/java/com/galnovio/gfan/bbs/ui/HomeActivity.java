/*
 * Shows the forum home screen. It has a list of top topics fetched in the background, a header row
 * of three buttons that open other screens, and a footer that shows either a spinner or a no-data
 * text. onCreate builds the views first, then preLogin checks connectivity, schedules a daily
 * update-check broadcast and starts the fetch. The fetch answers through handleResultInBackground,
 * displayResult, handleError and handleRetry. Every footer change goes through mHandler, whose
 * LOADING, REFRESH and RETRY messages also set mIsLoaded, the flag that gates the refresh button.
 * The back key and the menu handle exit, about and preferences, while the warning dialogs start
 * the update download and install.
 */
package com.galnovio.gfan.bbs.ui;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gfan.sdk.statistics.Collector;
import com.zalmevik.gfan.R;
import com.galnovio.gfan.bbs.Constants;
import com.galnovio.gfan.bbs.common.AppAsyncTask;
import com.galnovio.gfan.bbs.common.LoadingDrawable;
import com.galnovio.gfan.bbs.common.TextUtil;
import com.galnovio.gfan.bbs.common.Utility;
import com.galnovio.gfan.bbs.vo.Topic;
import com.galnovio.gfan.bbs.xmlrpc.XmlrpcUtil;
import com.galnovio.gfan.common.AboutActivity;
import com.galnovio.gfan.common.ClientPreferenceActivity;
import com.galnovio.gfan.common.PrefUtil;
import com.galnovio.gfan.market.MainActivity;
import com.galnovio.gfan.market.UserCenterActivity;
import com.galnovio.gfan.market.client.MarketClient;
import com.galnovio.gfan.market.client.MarketClientListener;
import com.galnovio.gfan.market.client.SessionManager;
import com.galnovio.gfan.market.model.BuyLog;
import com.galnovio.gfan.market.model.CardsVerifications;
import com.galnovio.gfan.market.model.Categorys;
import com.galnovio.gfan.market.model.Comments;
import com.galnovio.gfan.market.model.Consume;
import com.galnovio.gfan.market.model.DownloadInfo;
import com.galnovio.gfan.market.model.LoginItem;
import com.galnovio.gfan.market.model.Order;
import com.galnovio.gfan.market.model.ProductDetail;
import com.galnovio.gfan.market.model.Products;
import com.galnovio.gfan.market.model.PurchaseLog;
import com.galnovio.gfan.market.model.TopicItem;
import com.galnovio.gfan.market.model.UpgradeInfo;
import com.galnovio.gfan.market.util.DBUtil;
import com.galnovio.gfan.market.util.DialogUtil;
import com.galnovio.gfan.market.util.Navigate;
import com.galnovio.gfan.market.util.Utilities;
import com.galnovio.gfan.update.DownloadaUpdateTask;
import com.galnovio.gfan.update.UpdateActivity;
import com.galnovio.gfan.update.UpdateChecker;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xmlrpc.android.XMLRPCFault;

/**
 * Implements four listener interfaces: async-task results, list row clicks, warning-dialog buttons
 * and market client callbacks.
 */
public class HomeActivity extends Activity implements AppAsyncTask.XmlrpcResultHandler,
        AdapterView.OnItemClickListener, DialogUtil.WarningDialogListener, MarketClientListener {
    private static final String TAG = "HomeActivity";
    /**
     * Dialog ids handed to onCreateDialog and echoed back to onWarningDialogOK; they only need to
     * differ from each other.
     */
    private static final int DIALOG_UPDATE_AVAILABLE = 29;
    private static final int DIALOG_FAILED_TO_DOWNLOAD_UPDATE = 30;
    private static final int DIALOG_UPDATE_APK_DOWNLOADED = 31;
    /**
     * All menu items share one group; item ids are MENU_ID_START plus 0, 1 and 2 for about,
     * preferences and exit.
     */
    private static final int MENU_GROUP = 1;
    private static final int MENU_ID_START = 0;
    /**
     * Message codes for mHandler; each sets both the footer views and mIsLoaded.
     */
    private static final int LOADING = 0;
    private static final int REFRESH = 1;
    private static final int RETRY = 2;

    private ListView mTopList;
    /**
     * True while no fetch is in flight. It starts true so refresh works before any load, and only
     * LOADING sets it false.
     */
    private boolean mIsLoaded = true;
    private ProgressBar mProgress;
    private TextView mNoData;
    /**
     * Footer view that holds mProgress and mNoData, built in createFooterView.
     */
    private FrameLayout mLoading;
    /**
     * Message for the update-available dialog; mUpdateUri is the address passed to
     * DownloadaUpdateTask when the user accepts.
     */
    private String mUpdateDesc;
    private String mUpdateUri;
    /**
     * Broadcast fired by the repeating alarm set in preLogin.
     */
    private PendingIntent mUpdateIntent;

    /**
     * Created with the activity on the main thread, so it binds to the main looper, and the
     * background-callback paths update views through it.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // A fetch is starting: spinner on, no-data text hidden, refresh blocked.
            case LOADING:
                mIsLoaded = false;
                mProgress.setVisibility(View.VISIBLE);
                mNoData.setVisibility(View.GONE);
                break;
            // Data arrived: footer emptied and refresh allowed again.
            case REFRESH:
                mIsLoaded = true;
                mProgress.setVisibility(View.GONE);
                mNoData.setVisibility(View.GONE);
                break;
            // No network or a failed fetch: the no-data text is shown and refresh is allowed again
            // so the user can retry.
            case RETRY:
                mIsLoaded = true;
                mProgress.setVisibility(View.GONE);
                mNoData.setVisibility(View.VISIBLE);
                break;
            default:
                break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Collector.onError(this);

        // Registers this activity as navigation entry 0 with a fixed title.
        Navigate navigate = Navigate.getInstance();
        navigate.setNavigate(0, "机锋网", HomeActivity.class);

        try {
            PackageManager packageManager = this.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(this.getPackageName(), 0);
            // Shows the new-version tip once the installed version code has reached the version
            // recorded as the pending update. Example: with stored update code 12, installed code
            // 12 shows the tip and installed code 11 shows nothing.
            if (PrefUtil.isUpdateAvailable(this)
                    && packageInfo.versionCode >= PrefUtil.getUpdateVersionCode(this)) {
                Intent intent = new Intent(this, UpdateActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra(UpdateActivity.EXTRA_DIALOG_TYPE, UpdateActivity.TYPE_NEW_VERSION_TIP);
                intent.putExtra(UpdateActivity.EXTRA_UPDATE_VERSION_NAME, packageInfo.versionName);
                intent.putExtra(UpdateActivity.EXTRA_UPDATE_CONTENT, PrefUtil.getUpdateDesc(this));
                startActivity(intent);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // initView must run first because it creates mProgress and mNoData, which the LOADING or
        // RETRY message sent by preLogin will touch.
        initView();
        preLogin();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Collector.onPause(this);
    }

    /**
     * Looks for any connected network. With one, it schedules the update alarm and starts the
     * topic fetch; without one, it shows the retry state at once.
     */
    private void preLogin() {
        ConnectivityManager cm = (ConnectivityManager)this.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] networks = cm.getAllNetworkInfo();
        boolean hasConnection = false;
        for (NetworkInfo network : networks) {
            if (network.isConnected()) {
                hasConnection = true;
                // No alarm is set while DownloadaUpdateTask reports a download in progress.
                if (!DownloadaUpdateTask.isDownloadRunning) {
                    // Same request code and intent each time, so getBroadcast returns the matching
                    // PendingIntent and setRepeating replaces the earlier alarm instead of adding
                    // another.
                    mUpdateIntent = PendingIntent.getBroadcast(this, 0,
                            new Intent(
                                    UpdateChecker.BROADCAST_START_UPDATE), 0);
                    AlarmManager am = (AlarmManager)this
                            .getSystemService(ALARM_SERVICE);
                    // The first broadcast comes 2 s from now (1000 * 2 ms), then once a day; RTC
                    // uses wall-clock time and does not wake a sleeping device.
                    am.setRepeating(AlarmManager.RTC, System.currentTimeMillis()
                            + 1000 * 2, AlarmManager.INTERVAL_DAY, mUpdateIntent);
                }
                // Only the first connected network matters.
                break;
            }
        }

        if (!hasConnection) {
            mHandler.sendEmptyMessage(RETRY);
        } else {
            PrefUtil.init(this.getApplicationContext());
            // Marks a load in flight, so the refresh button is ignored until REFRESH or RETRY
            // arrives; sent before the task starts, so a quick answer's RETRY comes after it.
            mHandler.sendEmptyMessage(LOADING);
            startAsyncTask();
        }
    }

    @Override
    protected void onResume() {
        Collector.onResume(this);
        SessionManager.redirect(this);
        SessionManager.setUserAgent(this);
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Ends the XML-RPC session when the activity is destroyed.
        XmlrpcUtil.get().logout();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        // Back never closes the screen directly. It opens UpdateActivity in exit mode, and
        // onActivityResult finishes only on RESULT_OK.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            Intent i = new Intent(this.getApplicationContext(),
                    UpdateActivity.class);
            i.putExtra(UpdateActivity.EXTRA_DIALOG_TYPE, UpdateActivity.TYPE_EXIT);
            startActivityForResult(i, 1);
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code is not checked; 1 is the only code this class starts for a result.
        // finish only marks the activity to close, so the cache clear below still runs.
        if (RESULT_OK == resultCode) {
            this.finish();
            if (PrefUtil.isAutoClearCache(this.getApplicationContext())) {
                Utility.clearCache(this.getApplicationContext());
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(MENU_GROUP, MENU_ID_START, 0,
                getString(R.string.ic_about)).setIcon(
                android.R.drawable.ic_menu_info_details);
        menu.add(MENU_GROUP, MENU_ID_START + 1, 1,
                getString(R.string.ic_preference)).setIcon(
                android.R.drawable.ic_menu_preferences);
        menu.add(MENU_GROUP, MENU_ID_START + 2, 2,
                getString(R.string.ic_exit)).setIcon(
                android.R.drawable.ic_menu_close_clear_cancel);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Ids match onCreateOptionsMenu; any other id is ignored but still reported as handled.
        switch (item.getItemId()) {
        case MENU_ID_START + 1:
            Intent configIntent = new Intent(this.getApplicationContext(),
                    ClientPreferenceActivity.class);
            startActivity(configIntent);
            break;

        case MENU_ID_START:
            Intent aboutIntent = new Intent(this.getApplicationContext(),
                    AboutActivity.class);
            startActivity(aboutIntent);
            break;

        case MENU_ID_START + 2:
            // Exiting from the menu skips the confirmation and the cache clearing done on the
            // back-key path.
            this.finish();
            break;
        }
        return true;
    }

    private void initView() {
        this.setContentView(R.layout.bbs_detail_content);
        mTopList = (ListView)this.findViewById(android.R.id.list);
        mTopList.setOnItemClickListener(this);
        // The view with id search acts as the refresh button on this screen.
        ImageButton refresh = (ImageButton)this.findViewById(R.id.search);
        refresh.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Ignored while mIsLoaded is false, that is, between LOADING and the next REFRESH
                // or RETRY.
                if (mIsLoaded) {
                    ((AppListAdapter)((HeaderViewListAdapter)mTopList
                            .getAdapter()).getWrappedAdapter()).clearData();
                    mHandler.sendEmptyMessage(LOADING);
                    startAsyncTask();
                }
            }
        });

        // Starts with no data (null); rows come from addData in displayResult, and each map's
        // topic_title is bound to item_title.
        AppListAdapter adapter = new AppListAdapter(
                this.getApplicationContext(), null,
                R.layout.bbs_pop_list_item, new String[] { "topic_title" },
                new int[] { R.id.item_title }, false);
        // Header and footer are added before setAdapter, the order older platform versions
        // require. The footer is added as not selectable, so tapping the spinner or no-data text
        // opens nothing.
        mTopList.addHeaderView(createButtonHeaderView(mTopList), null, true);
        mTopList.addFooterView(createFooterView(mTopList), null, false);
        mTopList.setAdapter(adapter);
        TextView logo = (TextView)this.findViewById(R.id.logo);
        logo.setClickable(false);

        TextView topTitleNavi = (TextView)this.findViewById(R.id.top_title_navi);
        topTitleNavi.setVisibility(View.GONE);

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case DIALOG_UPDATE_AVAILABLE:
            dialog = DialogUtil.createYesNoWarningDialog(this, id,
                    mUpdateDesc, this);
            break;
        case DIALOG_FAILED_TO_DOWNLOAD_UPDATE:
            dialog = DialogUtil.createYesNoWarningDialog(this, id,
                    getString(R.string.warning_failed_to_download_update), this);
            break;
        case DIALOG_UPDATE_APK_DOWNLOADED:
            dialog = DialogUtil.createYesNoWarningDialog(this, id,
                    getString(R.string.warning_update_apk_downloaded), this);
            break;
        default:
            break;
        }
        return dialog;

    }

    /**
     * Value of a result block's type field that marks the top-topic list.
     */
    private final static int TOP_TOPIC = 1;

    /**
     * Expects an Object[] of maps, each holding an Integer type, and for TOP_TOPIC an Object[]
     * data of topic maps. Each topic map gets author_info and update_info added in place and goes
     * into the returned list for displayResult. Only the first TOP_TOPIC block counts: if its data
     * is empty or absent, the scan stops and returns null. A result that is not an array also
     * gives null.
     */
    public Object handleResultInBackground(Object result) {

        if (result instanceof Object[]) {
            Object[] data = (Object[])result;
            for (Object obj : data) {
                HashMap<String, Object> map = (HashMap<String, Object>)obj;
                int type = (Integer)map.get("type");
                if (TOP_TOPIC == type) {
                    Object[] items = (Object[])map.get("data");
                    if (items != null && items.length > 0) {
                        ArrayList<HashMap<String, Object>> topTopicList = new ArrayList<HashMap<String, Object>>();
                        HashMap<String, Object> item = null;
                        for (Object objItem : items) {
                            item = (HashMap<String, Object>)objItem;
                            item.put("author_info", createAuthorInfo(item));
                            // update_info is just the topic's first_time value, cast to String.
                            item.put("update_info", (String)(item.get("first_time")));
                            topTopicList.add(item);
                        }
                        // Returns at the first matching block; later blocks are never read.
                        return topTopicList;
                    }
                    break;
                }
            }
        }
        return null;
    }

    /**
     * Appends the list to the existing rows and sends REFRESH; a null result sends nothing.
     */
    public void displayResult(Object topTopicList) {
        if (topTopicList != null) {
            AppListAdapter adapter = ((AppListAdapter)((HeaderViewListAdapter)mTopList
                    .getAdapter()).getWrappedAdapter());
            adapter.addData((ArrayList<HashMap<String, Object>>)topTopicList);
            mHandler.sendEmptyMessage(REFRESH);
        }
    }

    /**
     * Both failure paths end in RETRY, which re-enables refresh and shows the no-data text.
     */
    public void handleError(XMLRPCFault e) {
        Log.w(TAG, "Search top topic failure because of XMLRPCFault");
        mHandler.sendEmptyMessage(RETRY);
    }

    /**
     * Connection failure, as opposed to the server fault handled above.
     */
    public void handleRetry() {
        Log.w(TAG, "Search top topic failure because of connection error");
        mHandler.sendEmptyMessage(RETRY);
    }

    /**
     * Builds a row's author line from the author name, reply count and view count. Example: a name
     * decoding to abc with 3 replies and 40 views gives "abc | 3/40". reply_number and view_number
     * must be present Integers.
     */
    private Object createAuthorInfo(HashMap<String, Object> item) {
        String author = TextUtil.decodeString((byte[])item
                .get("topic_author_name"));

        int reply = ((Integer)item.get("reply_number")).intValue();
        int view = ((Integer)item.get("view_number")).intValue();
        return author + " | " + reply + "/" + view;
    }

    /**
     * Inflates the footer and keeps its spinner and no-data text in fields for mHandler; the
     * spinner uses a LoadingDrawable as its indeterminate animation.
     */
    private View createFooterView(ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater)this
                .getApplicationContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
        mLoading = (FrameLayout)inflater.inflate(R.layout.bbs_loading, parent,
                false);
        mProgress = (ProgressBar)mLoading.findViewById(R.id.progressbar);
        mProgress.setIndeterminateDrawable(new LoadingDrawable(this
                .getApplicationContext()));
        mNoData = (TextView)mLoading.findViewById(R.id.no_data);
        return mLoading;
    }

    /**
     * Header row with three buttons, each starting another screen: MainActivity, ForumListActivity
     * or UserCenterActivity.
     */
    private View createButtonHeaderView(ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater)this
                .getApplicationContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.bbs_home_header, parent,
                false);
        TextView button = (TextView)v.findViewById(R.id.market_button);
        button.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Intent i = new Intent();
                i.setClass(getApplicationContext(),
                        MainActivity.class);
                startActivity(i);
            }

        });

        button = (TextView)v.findViewById(R.id.bbs_button);
        button.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Intent i = new Intent();
                i.setClass(getApplicationContext(),
                        ForumListActivity.class);
                startActivity(i);
            }

        });

        button = (TextView)v.findViewById(R.id.ucenter_button);
        button.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Intent i = new Intent();
                i.setClass(getApplicationContext(),
                        UserCenterActivity.class);
                startActivity(i);
            }

        });

        return v;
    }

    /**
     * A new task is built for each fetch and reports back to this activity through the
     * result-handler methods above.
     */
    private void startAsyncTask() {
        AppAsyncTask topicTask = new AppAsyncTask();
        topicTask.setResultHandler(this);
        topicTask.execute(Constants.GET_HOME_DATA, "6");
    }

    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {

        // position includes header rows, so the header count is subtracted to index the wrapped
        // adapter. With one header, position 1 maps to item 0; the header row itself opens nothing.
        int count = ((HeaderViewListAdapter)parent.getAdapter())
                .getHeadersCount();
        if (position < count) {
            return;
        }
        AppListAdapter adapter = (AppListAdapter)((HeaderViewListAdapter)parent
                .getAdapter()).getWrappedAdapter();
        // The row's map, including the added author_info and update_info, is turned into a Topic
        // and handed to TopicDetailActivity under INTENT_DATA.
        Topic item = (Topic)Utility.convertMapToObject(
                (HashMap<String, Object>)adapter.getItem(position - count),
                Topic.class);
        Intent intent = new Intent(this.getApplicationContext(),
                TopicDetailActivity.class);
        intent.putExtra(Constants.INTENT_DATA, item);
        startActivity(intent);
    }

    /**
     * Accepting either the first offer or the retry after a failed download starts a new
     * DownloadaUpdateTask for mUpdateUri.
     */
    public void onWarningDialogOK(int id) {
        switch (id) {
        case DIALOG_FAILED_TO_DOWNLOAD_UPDATE:
        case DIALOG_UPDATE_AVAILABLE:
            new DownloadaUpdateTask(this.getApplicationContext())
                    .execute(mUpdateUri);
            break;
        case DIALOG_UPDATE_APK_DOWNLOADED:
            // Hands the downloaded APK to the system installer through ACTION_VIEW with the
            // package-archive MIME type; if the file is not there, nothing happens.
            File file = Utilities.getUpdateFileLocalPath(this);
            if (file.exists()) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(file),
                        "application/vnd.android.package-archive");
                startActivity(intent);
            }
            break;
        default:
            break;
        }
    }

    /**
     * Declining any update dialog only closes it.
     */
    public void onWarningDialogCancel(int id) {
    }

    /**
     * Of the MarketClientListener callbacks, only clientSyncBuyLog does anything; the rest are
     * empty.
     */
    @Override
    public void clientDidStart(MarketClient client, int login) {
    }

    @Override
    public void clientSyncBuyLog(MarketClient client, List<BuyLog> states) {
        // Stores the synced purchase log through DBUtil.
        DBUtil.updateBuyedList(this, states);
    }

    @Override
    public void clientDidFailWithError(MarketClient client, int ops, int status,
            String error) {
    }

    @Override
    public void clientNoNeedUpdate(MarketClient client, int ops) {
    }

    @Override
    public void clientDoneSuccess(MarketClient client, int ops) {
    }

    @Override
    public void clientNoEnoughCredit(MarketClient client, int ops) {
    }

    @Override
    public void clientDidGetProducts(MarketClient client,
            Products products, int ops) {
    }

    @Override
    public void clientDidGetRecommendProducts(MarketClient client,
            Products appList) {
    }

    @Override
    public void clientDidGetTopic(MarketClient client,
            List<TopicItem> topics) {
    }

    @Override
    public void clientDidGetCategory(MarketClient client,
            Categorys categories) {
    }

    @Override
    public void clientGetDownloadUrl(MarketClient client, DownloadInfo info) {
    }

    @Override
    public void clientDidGetConsumeDetail(MarketClient client,
            List<PurchaseLog> purchases) {
    }

    @Override
    public void clientDidRequireAuthentication(MarketClient client) {
    }

    @Override
    public void clientDidLogin(MarketClient client, LoginItem loginuser) {
    }

    @Override
    public void clientCheckUpgrade(MarketClient client,
            List<UpgradeInfo> upgradeList) {
    }

    @Override
    public void clientGetProductDetail(MarketClient client,
            ProductDetail product) {
    }

    @Override
    public void clientDidGetComments(MarketClient client,
            Comments comments) {
    }

    @Override
    public void clientDidCharge(MarketClient client, String alixPayOrder) {
    }

    @Override
    public void clientDidRegistered(MarketClient client, int status) {
    }

    @Override
    public void clientGetMyRating(MarketClient client, int rating) {
    }

    @Override
    public void clientDidQueryChargeResult(MarketClient client, int chargeId) {
    }

    @Override
    public void clientDidQueryChargeResult(MarketClient client,
            List<Order> marketOrders) {
    }

    @Override
    public void clientDidSyncCardInfo(MarketClient client, CardsVerifications cards) {
    }

    @Override
    public void clientGetConsumeSum(MarketClient client, Consume consumeSum) {
    }

}
