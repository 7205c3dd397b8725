/*
 * Requests products in pages of ten through SessionManager.getRecommendProducts, appends each
 * reply to mNewProducts, and shows them in a ListView whose footer spins while a request is
 * pending. Scrolling or selecting near the end of the list asks for the next page, as long as the
 * last reply's endPosition is below totalSize - 1. Icons come from a cache file or are queued on
 * an ImageDownloadDaemon, whose callback redraws the list; "bought" labels come from the buy log
 * that DBUtil stores after a login sync. Title-bar buttons, footer radio tabs and the options menu
 * open other screens, some only after login. Results from those screens and from the back key's
 * exit screen decide when this activity finishes.
 */
package com.galnovio.gfan.market;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.zalmevik.gfan.R;
import com.galnovio.gfan.bbs.common.Utility;
import com.galnovio.gfan.bbs.ui.HomeActivity;
import com.galnovio.gfan.common.AboutActivity;
import com.galnovio.gfan.common.ClientPreferenceActivity;
import com.galnovio.gfan.common.LoginActivity;
import com.galnovio.gfan.common.PrefUtil;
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
import com.galnovio.gfan.market.model.ProductItem;
import com.galnovio.gfan.market.model.Products;
import com.galnovio.gfan.market.model.PurchaseLog;
import com.galnovio.gfan.market.model.Screenshot;
import com.galnovio.gfan.market.model.TopicItem;
import com.galnovio.gfan.market.model.UpgradeInfo;
import com.galnovio.gfan.market.util.Constants;
import com.galnovio.gfan.market.util.DBUtil;
import com.galnovio.gfan.market.util.DialogUtil;
import com.galnovio.gfan.market.util.ImageDownloadDaemon;
import com.galnovio.gfan.market.util.Navigate;
import com.galnovio.gfan.market.util.Utilities;
import com.galnovio.gfan.update.DownloadaUpdateTask;
import com.galnovio.gfan.update.UpdateActivity;
import com.galnovio.gfan.update.UpdateChecker;

import java.io.File;
import java.util.List;

/**
 * <B>文件名</B>：TopRecommendProductListActivity.java <br>
 * <B>文件描述</B>：精品推荐 <br>
 */
public class TopRecommendProductListActivity extends BaseActivity implements
        View.OnClickListener, MarketClientListener, RadioGroup.OnCheckedChangeListener,
        AbsListView.OnScrollListener, AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener,
        ImageDownloadDaemon.RefreshScreenshot, DialogUtil.WarningDialogListener {

    /**
     * Page size sent with each request: ten products per call.
     */
    private static final int SIZE = 10;

    private static final int DIALOG_LOADING = 1;
    private static final int DIALOG_HINT_NEED_LOGIN = 2;
    private static final int DIALOG_HINT_CRASH = 3;
    /**
     * Static, so it is shared by every instance of this activity. It is true from requestData
     * until a reply or failure arrives, and while it is true loadNextData cannot send a second
     * request.
     */
    private static boolean isLoading = false;
    /**
     * Also static. It remembers the last footer tab acted on, so onCheckedChanged does not reopen
     * the same screen when the same id is reported again; -1 means no tab.
     */
    private static long footerCheckId = -1;

    private ViewAnimator mCenterArea;
    private TextView mHintView;
    private ProgressBar mProgressBar;
    private Button mRetryButton;

    private TextView tvTitle;
    private ImageButton ivHome;
    private ImageButton ibSearch;
    private ImageButton ivMydownload;

    private RadioGroup rgFooter;

    private ListView listView;

    /**
     * Start offset passed with the next request. It moves to endPosition + 1 after each reply that
     * leaves more products to fetch.
     */
    private int newStartPosition = 0;

    private ListAdapter newAdapter;

    private ImageDownloadDaemon screenshotDownloader;

    private String screenSize;

    private int osVersion;

    private View loadingView;

    /**
     * Holds every product loaded so far. The adapter reads its productList, and isNeedLoading
     * reads its endPosition and totalSize.
     */
    private Products mNewProducts;

    private static final int MENU_ID_START = 0;
    private static final int MENU_GROUP = 1;

    private ProgressDialog mProgressDialog;

    private com.galnovio.gfan.bbs.common.SessionManager mSessionManager;

    /**
     * Set from the launch intent. When true, initData logs in through SessionManager, and
     * clientDidLogin stores that result once and then clears the flag.
     */
    private boolean isAutoLogin;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A return home closes this instance at once: nothing below runs, and onDestroy follows
        // without onResume.
        boolean isBackHome = getIntent().getBooleanExtra(Constants.EXTRA_KEY_ISBACKHOME, false);
        if (isBackHome) {
            Intent i = new Intent(this, HomeActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            this.finish();
            return;
        }
        setContentView(R.layout.activity_recommend_prodcut_list);
        try {
            PackageManager pm = getPackageManager();
            PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
            // The tip opens when an update is flagged and the installed versionCode has reached
            // the stored update version code. For example, installed 12 with stored 12 opens
            // UpdateActivity with the current version name and the saved description.
            if (PrefUtil.isUpdateAvailable(this) && pi.versionCode >= PrefUtil.getUpdateVersionCode(this)) {
                    Intent intent = new Intent(this, UpdateActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra(UpdateActivity.EXTRA_DIALOG_TYPE, UpdateActivity.TYPE_NEW_VERSION_TIP);
                    intent.putExtra(UpdateActivity.EXTRA_UPDATE_VERSION_NAME, pi.versionName);
                    intent.putExtra(UpdateActivity.EXTRA_UPDATE_CONTENT, PrefUtil.getUpdateDesc(this));
                    startActivity(intent);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Only the first connected network matters. It schedules a repeating
        // BROADCAST_START_UPDATE broadcast, first two seconds from now and then daily, unless a
        // download is running. The loop stops there either way; with no connected network no alarm
        // is set.
        ConnectivityManager connManager = (ConnectivityManager) getApplicationContext().getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] networks = connManager.getAllNetworkInfo();
        for (NetworkInfo networkInfo : networks) {
            if (networkInfo.isConnected()) {
                if (!DownloadaUpdateTask.isDownloadRunning) {
                    PendingIntent updateIntent = PendingIntent.getBroadcast(this, 0, new Intent(
                            UpdateChecker.BROADCAST_START_UPDATE), 0);
                    AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                    am.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + 2000,
                            AlarmManager.INTERVAL_DAY, updateIntent);
                }
                break;
            }
        }
        // initView must run first, because initData sets the adapter on listView and the text on
        // tvTitle, and both are found there.
        initView();
        initData();
    }

    @Override
    protected void onResume() {
        // Runs on every return to the screen. Clearing the footer group and footerCheckId lets the
        // user pick the same tab again after coming back from it.
        SessionManager.redirect(this);
        SessionManager.setUserAgent(this);
        rgFooter.check(-1);
        footerCheckId = -1;
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // This stops the downloader started in initData, which a return home never reaches.
        if (screenshotDownloader != null) {
            screenshotDownloader.onDestroyed();
        }
        super.onDestroy();
    }

    /**
     * Binds the title bar, footer tabs, hint area and list, and registers this activity as their
     * listener.
     */
    private void initView() {
        ivHome = (ImageButton) findViewById(R.id.ib_logo);
        ivHome.setImageResource(R.drawable.bbs_home_logo);
        ivHome.setOnClickListener(this);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        ivMydownload = (ImageButton) findViewById(R.id.ib_mydownload);
        ivMydownload.setOnClickListener(this);
        ibSearch = (ImageButton) findViewById(R.id.ib_search);
        ibSearch.setFocusableInTouchMode(true);
        ibSearch.setOnClickListener(this);
        rgFooter = (RadioGroup) findViewById(R.id.rg_footer);
        rgFooter.setOnCheckedChangeListener(this);

        mCenterArea = (ViewAnimator) findViewById(R.id.va_center_area);
        mHintView = (TextView) findViewById(R.id.tv_hint);
        mRetryButton = (Button) findViewById(R.id.btn_retry);
        mRetryButton.setOnClickListener(this);
        mProgressBar = (ProgressBar) findViewById(R.id.pb_progress);

        listView = (ListView) findViewById(R.id.lv_product);
        listView.setOnScrollListener(this);
        listView.setOnItemSelectedListener(this);
        listView.setOnItemClickListener(this);
        // The loading footer is added before initData sets the adapter. Because isSelectable is
        // false, it cannot be selected or clicked, so onItemClick only receives product rows.
        loadingView = LayoutInflater.from(this).inflate(R.layout.list_item_loading, null, false);
        listView.addFooterView(loadingView, null, false);
    }

    private void initData() {
        Navigate navigate = Navigate.getInstance();
        // Slot 1 of Navigate now points to this screen and supplies the title; onClickLogo goes to
        // the class in slot 0.
        navigate.setNavigate(1, "", TopRecommendProductListActivity.class);
        tvTitle.setText(navigate.getNavigateName(1));
        // A remembered password triggers a background login when not logged in. Its result comes
        // back through mHandler, whose success and failure branches dismiss this progress dialog.
        if (!PrefUtil.isLogin(getApplicationContext())
                && PrefUtil.shouldRememberPassword(getApplicationContext())) {
            String userName = PrefUtil.getMarketUsername(getApplicationContext());
            String password = PrefUtil.getMarketPassword(getApplicationContext());
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setMessage(getString(R.string.bbs_login));
            mProgressDialog.show();
            Utility.login(getApplicationContext(), userName, password, mHandler, 2);
        }
        // Started here and stopped in onDestroy. getView queues icons on it through
        // scheduleDownloadScreenshot.
        screenshotDownloader = new ImageDownloadDaemon(this);
        screenshotDownloader.setListener(this);
        screenshotDownloader.start();

        screenSize = PrefUtil.getScreenSize(this);
        osVersion = Utilities.getOSVersion();
        SessionManager.redirect(this);
        SessionManager.setUserAgent(this);
        isAutoLogin = getIntent().getBooleanExtra(Constants.EXTRA_KEY_AUTO_LOGIN, false);
        if (isAutoLogin) {
            String username = PrefUtil.getMarketUsername(this);
            String password = PrefUtil.getMarketPassword(this);
            SessionManager.setUserAndPsd(username, password);
            SessionManager.login();
        }
        // Products starts empty, so the first request fetches from offset 0.
        mNewProducts = new Products();
        newAdapter = new NewProductAdapter();
        listView.setAdapter(newAdapter);

        // The first page is requested. The centre area then shows the loading hint until
        // clientDidGetRecommendProducts switches to the list or a failure puts up the retry hint.
        requestData();
        showLoadingHint();
     }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case DIALOG_LOADING:
            dialog = DialogUtil.createIndeterminateProgressDialog(this, id,
                    getString(R.string.querying), false, null);
            break;
        case DIALOG_HINT_NEED_LOGIN:
            dialog = DialogUtil.createYesNoWarningDialog(this, id,
                    getString(R.string.warning_need_login),this);
            break;
        case DIALOG_HINT_CRASH:
            dialog = DialogUtil.createOKWarningDialog(this, id,
                    getString(R.string.hint_crash), this);
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    @Override
    public void onWarningDialogCancel(int id) {
        switch (id) {
        case DIALOG_HINT_NEED_LOGIN:
            rgFooter.check(-1);
            footerCheckId = -1;
            break;
        default:
            break;
        }
    }

    @Override
    public void onWarningDialogOK(int id) {
        Intent intent = null;
        switch (id) {
        case DIALOG_HINT_NEED_LOGIN:
            intent = new Intent(this, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            startActivity(intent);
            break;
        case DIALOG_HINT_CRASH:
            finish();
            break;
        default:
            break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_retry:
            onClickRetry();
            break;
        case R.id.ib_logo:
        	onClickLogo();
        	break;
        case R.id.ib_mydownload:
        	onClickMydownload();
        	break;
        case R.id.ib_search:
        	onClickSearch();
        	break;
        default:
            break;
        }
    }

    /**
     * Same login gate as the download manager footer tab: logged-in users go straight to
     * DownloadManagerActivity, and others get the login prompt.
     */
    private void onClickMydownload(){
    	if (PrefUtil.isLogin(this)) {
			Intent intent = new Intent(this, DownloadManagerActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			startActivity(intent);
		} else {
			showDialog(DIALOG_HINT_NEED_LOGIN);
		}
    }
    
    private void onClickLogo(){
    	// CLEAR_TOP plus finish returns to the screen in Navigate slot 0 without leaving this one
    	// on the stack.
    	Intent intent = new Intent(this,  Navigate.getInstance().getNavigateClaz(0));
    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
    }
    
    private void onClickSearch(){
    	Intent intent = new Intent(this, SearchActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
    }
    
    /**
     * The retry button only appears after a failed request. It restores the loading hint and
     * resends the request with an unchanged newStartPosition, so the same page is asked for again.
     */
    private void onClickRetry() {
        showLoadingHint();
        requestData();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
        int endPosition = parent.getLastVisiblePosition();
        loadNextData(endPosition);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
        case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
        case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
        case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
            int endPosition = view.getLastVisiblePosition();
            loadNextData(endPosition);
            break;
        default:
            break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        startProductDetail(position);
    }

    /**
     * position indexes productList directly. This lines up because the list has no header and the
     * footer row cannot be clicked.
     */
    private void startProductDetail(int position) {
        ProductItem item = mNewProducts.productList.get(position);
        Intent intent = new Intent(this, ProductDetailActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(Constants.EXTRA_KEY_PRODUCT_ITEM, item);
        startActivity(intent);
    }

    private void updateListView() {
        ((BaseAdapter) newAdapter).notifyDataSetChanged();
    }

    private void requestData() {
        // Setting isLoading before the call keeps loadNextData from sending a duplicate request.
        // clientDidGetRecommendProducts and the OP_GET_RECOMMEND_PRODUCTS failure branch clear it.
        isLoading = true;
        updateProgressBar();
        SessionManager.getRecommendProducts(Constants.RECOMMEND_TYPE_NEW, SIZE, newStartPosition,
                osVersion, screenSize);
    }
    
    /**
     * The footer spinner follows isLoading: visible while a request is pending, gone otherwise.
     */
    private void updateProgressBar() {
        if (isLoading) {
            loadingView.setVisibility(View.VISIBLE);
        } else {
            loadingView.setVisibility(View.GONE);
        }
    }
    
    /**
     * Child 0 of mCenterArea is the hint panel. It is used for errors, and shows the retry button
     * only when withRetry is true.
     */
    private void showHint(String error, boolean withRetry) {
        mHintView.setText(error);
        mProgressBar.setVisibility(View.GONE);
        mRetryButton.setVisibility(withRetry ? View.VISIBLE : View.GONE);
        mCenterArea.setDisplayedChild(0);
    }
    
    /**
     * Used at start and on retry: spinner on, retry hidden, hint panel in front.
     */
    private void showLoadingHint(){
        mHintView.setText(R.string.loading);
        mProgressBar.setVisibility(View.VISIBLE);
        mRetryButton.setVisibility(View.GONE);
        mCenterArea.setDisplayedChild(0);
    }
    
    /**
     * Child 1 of mCenterArea is the product list.
     */
    private void showListView(){
        mProgressBar.setVisibility(View.GONE);
        mCenterArea.setDisplayedChild(1);
    }

    private void loadNextData(int endPosition) {
        // Because a footer was added, getAdapter returns a wrapping adapter whose count includes
        // the footer row. With 10 products the count is 11, so a request is sent once the last
        // visible position reaches 6.
        int count = listView.getAdapter().getCount();
        if (!isLoading && isNeedLoading()){
            if (endPosition >= count - 5) {
                requestData();
            }
        }
    }

    private boolean isNeedLoading() {
        // More pages remain while the last loaded index is below totalSize - 1. For example,
        // endPosition 9 with totalSize 25 gives 9 < 24, true; endPosition 24 gives false. A null
        // mNewProducts means nothing to load.
        return mNewProducts == null ? false : mNewProducts.endPosition < mNewProducts.totalSize - 1;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
        case R.id.rb_multimedia:
            if (footerCheckId != checkedId) {
                forwardCategory(checkedId);
            }
            footerCheckId = checkedId;
            break;
        case R.id.rb_app:
            if (footerCheckId != checkedId) {
                forwardCategory(checkedId);
            }
            footerCheckId = checkedId;
            break;
        case R.id.rb_game:
            if (footerCheckId != checkedId) {
                forwardCategory(checkedId);
            }
            footerCheckId = checkedId;
            break;
        case R.id.rb_download_manager:
            if (footerCheckId != checkedId) {
                if (PrefUtil.isLogin(this)) {
                    Intent intent = new Intent(this, DownloadManagerActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    startActivity(intent);
                } else {
                    showDialog(DIALOG_HINT_NEED_LOGIN);
                }
            }
            footerCheckId = checkedId;
            break;
        default:
            break;
        }
    }

    /**
     * Started for result with request code 2; onActivityResult acts on the result code it returns.
     */
    private void forwardCategory(int checkedId) {
        Intent intent = new Intent(this, CategoryActivity.class);
        intent.putExtra(Constants.EXTRA_KEY_CHECKED_ID, checkedId);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent, 2);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (resultCode) {
        case RESULT_OK:
            finish();
            Utility.clearCache(getApplicationContext());
            break;
        case 4:
            finish();
            break;
        default:
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Totals come from the newest reply and its items are appended. For example, a first page of
     * 10 and then a second of 10 leaves 20 items, with endPosition taken from the second reply.
     */
    private void mergeProducts(Products oldProducts, Products newProducts) {
        oldProducts.endPosition = newProducts.endPosition;
        oldProducts.totalSize = newProducts.totalSize;
        oldProducts.productList.addAll(newProducts.productList);
    }

    @Override
    public void refreshScreenshot(Screenshot screenshot) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                updateListView();
            }
        });
        
    }

    /**
     * synchronized is required because notify() must be called while holding this object's
     * monitor; otherwise it throws IllegalMonitorStateException.
     */
    private synchronized void scheduleDownloadScreenshot(Screenshot screenshot) {
        screenshotDownloader.addScreenshotDownloadQueue(screenshot);
        notify();
    }

    @Override
    public void clientCheckUpgrade(MarketClient client,
            List<UpgradeInfo> upgradeList) {
       
    }

    @Override
    public void clientDidFailWithError(MarketClient client, int opCode, int statusCode,
            String error) {
        switch (opCode) {
        case MarketClient.OP_GET_RECOMMEND_PRODUCTS:
            isLoading = false;
            updateProgressBar();
            showHint(statusCode == MarketClient.SC_NETWORK ? getString(R.string.warning_netword_error)
                    : getString(R.string.warning_get_product_error), true);
            break;
        case MarketClient.OP_GET_CONSUMESUM:
            dismissDialog(DIALOG_LOADING);
            Toast.makeText(this, R.string.hint_query_fail, Toast.LENGTH_SHORT).show();
            break;
        default:
            break;
        }
    }

    @Override
    public void clientDidGetCategory(MarketClient client, Categorys categorys) {
       
    }

    @Override
    public void clientDidGetComments(MarketClient client, Comments comments) {
       
    }

    @Override
    public void clientDidGetProducts(MarketClient client, Products products, int opCode) {
       
    }

    @Override
    public void clientDidGetRecommendProducts(MarketClient client, Products products) {
        isLoading = false;
        updateProgressBar();
        mergeProducts(mNewProducts, products);
        if (isNeedLoading()) {
            newStartPosition = mNewProducts.endPosition + 1;
        }
        updateListView();
        showListView();
        if (!isAutoLogin) {
            showListView();
        }
    }
    
    @Override
    public void clientDidLogin(MarketClient client, LoginItem item) {
        if (isAutoLogin) {
            isAutoLogin = false;
            PrefUtil.setUID(this, item.uid);
            PrefUtil.setIsActive(this, item.isActive);
            PrefUtil.login();
            SessionManager.syncBuyLog(PrefUtil.getUID(this));
        }
    }

    @Override
    public void clientDidRegistered(MarketClient client, int statusCode) {
       
    }

    @Override
    public void clientDidRequireAuthentication(MarketClient client) {
       
    }

    @Override
    public void clientDidStart(MarketClient client, int opCode) {
       
    }

    @Override
    public void clientDoneSuccess(MarketClient client, int opCode) {
    }

    @Override
    public void clientGetConsumeSum(MarketClient client, Consume consume) {
        dismissDialog(DIALOG_LOADING);
        Intent intent = new Intent(this, ConsumeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(Constants.EXTRA_KEY_CONSUME, consume);
        startActivity(intent);
    }
    @Override
    public void clientGetDownloadUrl(MarketClient client, DownloadInfo info) {
        
    }

    @Override
    public void clientGetMyRating(MarketClient client, int myRating) {
        
    }

    @Override
    public void clientGetProductDetail(MarketClient client, ProductDetail productDetail) {
        
    }

    @Override
    public void clientNoEnoughCredit(MarketClient client, int opCode) {
        
    }

    @Override
    public void clientNoNeedUpdate(MarketClient client, int opCode) {
       
    }

    @Override
    public void clientSyncBuyLog(MarketClient client, List<BuyLog> buyLogList) {
        DBUtil.updateBuyedList(this, buyLogList);
        updateListView();
        showListView();

    }

    @Override
    public void clientDidCharge(MarketClient client, String order) {
       
    }

    @Override
    public void clientDidQueryChargeResult(MarketClient client, List<Order> orders) {
        
    }
    
    @Override
    public void clientDidSyncCardInfo(MarketClient client,
            CardsVerifications cards) {
    }

    @Override
    public void clientDidGetConsumeDetail(MarketClient client, List<PurchaseLog> logs) {
        
    }

    @Override
    public void clientDidGetTopic(MarketClient client, List<TopicItem> items) {
        
    }

    @Override
    public void onFling() {
        this.finish();
    }

    @Override
    public void clientDidQueryChargeResult(MarketClient client, int status) {
       
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(MENU_GROUP, MENU_ID_START, MENU_ID_START, getString(R.string.ic_about)).setIcon(
                android.R.drawable.ic_menu_info_details);
        menu.add(MENU_GROUP, MENU_ID_START + 1, MENU_ID_START + 1, getString(R.string.ic_preference)).setIcon(
                android.R.drawable.ic_menu_preferences);
        menu.add(MENU_GROUP, MENU_ID_START + 2, MENU_ID_START + 2, getString(R.string.ic_exit)).setIcon(
                android.R.drawable.ic_menu_close_clear_cancel);
        menu.add(MENU_GROUP, MENU_ID_START + 3, MENU_ID_START, getString(R.string.alert_dialog_ok)).setIcon(
                android.R.drawable.ic_menu_add);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (PrefUtil.isLogin()) {
            menu.findItem(MENU_ID_START + 3).setTitle(R.string.ic_logout).setIcon(android.R.drawable.ic_menu_delete);
        } else {
            menu.findItem(MENU_ID_START + 3).setTitle(R.string.alert_dialog_ok).setIcon(android.R.drawable.ic_menu_add);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent aboutIntent = null;
        Intent configIntent = null;
        switch (item.getItemId()) {
        case MENU_ID_START:
             aboutIntent = new Intent(getApplicationContext(), AboutActivity.class);
             startActivity(aboutIntent);
             break;
        case MENU_ID_START + 1:
            configIntent = new Intent(getApplicationContext(),
                    ClientPreferenceActivity.class);
            startActivity(configIntent);
            break;
        case MENU_ID_START + 2:
            this.finish();
            break;
        case MENU_ID_START + 3:
            // Logged-in users get the logout confirmation; others go to LoginActivity.
            if (PrefUtil.isLogin()) {
                buildLogOutDialog();
            } else {
                Intent login = new Intent();
                login.setClass(getApplicationContext(), LoginActivity.class);
                startActivity(login);
            }
        default:
            break;
        }
        return true;
    }

    /**
     * Confirming logs out, shows a toast and runs onResume, which sets the session redirect and
     * user agent again and clears the footer tab. Cancel only closes the dialog.
     */
    private void buildLogOutDialog() {
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle("提示")
                .setMessage("确定要注销账户")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        PrefUtil.logout();
                        Toast.makeText(getApplicationContext(), "注销成功", Toast.LENGTH_SHORT).show();
                        onResume();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).show();
    }
  
    /**
     * Created while the activity is built, so it handles messages on the main thread. It receives
     * the outcome of the background login started in initData.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 同步购买记录
                case com.galnovio.gfan.bbs.Constants.AUTHORIZE_SUCCESS: {
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }
                    // After a background login, the buy log for the stored uid is synced;
                    // clientSyncBuyLog then stores it and redraws the list.
                    SessionManager.syncBuyLog(PrefUtil.getUID(getApplicationContext()));
                    break;
                }
                // Background login failed: the progress dialog closes and a toast is shown.
                case com.galnovio.gfan.bbs.Constants.AUTHORIZE_FAILURE: {
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }
                    Utility.makeEventToast(getApplicationContext(),
                            getString(R.string.alert_login_failure));
                    break;
                }
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent i = new Intent(getApplicationContext(), UpdateActivity.class);
            i.putExtra(UpdateActivity.EXTRA_DIALOG_TYPE, UpdateActivity.TYPE_EXIT);
            startActivityForResult(i, 1);
        } else {
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }

    /**
     * Adapter over mNewProducts.productList; getCount returns 0 when that list is null.
     */
    private final class NewProductAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mNewProducts.productList == null ? 0 : mNewProducts.productList
                    .size();
        }

        @Override
        public Object getItem(int position) {
            return mNewProducts.productList == null ? null : mNewProducts.productList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled. A new row is inflated and its views are cached in a ViewHolder
            // tag, and later reuse reads the tag instead of looking the views up again.
            if (convertView == null) {
                convertView = LayoutInflater.from(TopRecommendProductListActivity.this)
                        .inflate(R.layout.list_item_product, parent, false);
                holder = new ViewHolder();
                holder.ivIcon = (ImageView) convertView.findViewById(R.id.iv_icon);
                holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
                holder.tvDescription = (TextView) convertView
                        .findViewById(R.id.tv_description);
                holder.tvHint = (TextView) convertView.findViewById(R.id.tv_hint);
                holder.rb = (RatingBar) convertView.findViewById(R.id.rb_rating);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            ProductItem product = (ProductItem) getItem(position);
            // The icon is described as a Screenshot at position 0, keyed by product id, url and
            // MD5; getCacheFile maps it to a local file.
            Screenshot screenshot = new Screenshot();
            screenshot.id = product.pId;
            screenshot.position = 0;
            screenshot.url = product.iconUrl;
            screenshot.MD5 = product.iconMD5;
            File file = Utilities.getCacheFile(TopRecommendProductListActivity.this,
                    screenshot);
            // A missing file shows the default icon and queues the download. When the download
            // finishes, refreshScreenshot redraws the list and this check then finds the file.
            if (!file.exists()) {
                holder.ivIcon.setImageResource(R.drawable.default_icon);
                scheduleDownloadScreenshot(screenshot);
            } else {
                holder.ivIcon.setImageBitmap(Utilities.createFromPath(file));
            }
            holder.tvName.setText(product.name);
            holder.tvDescription.setText(product.shortDescription);
            // Case 1 shows the free label. Case 2 shows the bought label only when the user is
            // logged in and the id is in the stored buy list; otherwise it shows the price. Any
            // other value leaves the text the recycled row already had.
            switch (product.payCategroy) {
            case 1:
                holder.tvHint.setText(R.string.free);
                break;
            case 2:
                if (PrefUtil.isLogin(TopRecommendProductListActivity.this)
                        && Utilities.haveBuy(product.pId,
                                DBUtil.getUpdateBuyedList(TopRecommendProductListActivity.this))) {
                    holder.tvHint.setText(R.string.have_buy);
                } else {
                    holder.tvHint.setText(getString(R.string.duihuanquan_unit, product.price));
                }
                break;
            default:
                break;
            }
            // The rating is divided by ten for the bar: 35 becomes 3.5.
            holder.rb.setRating(product.rating / 10f);
            return convertView;
        }

        class ViewHolder {
            ImageView ivIcon;
            TextView tvName;
            TextView tvDescription;
            TextView tvHint;
            RatingBar rb;
        }
    }
}
