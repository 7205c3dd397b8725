/*
 * Shows the products of one category, passed in by the starting intent, in two tabs: one ordered
 * by download count and one by time. Each tab keeps its own product list, adapter and next-page
 * offset. The radio group picks the tab, requestData asks SessionManager for a page, and the page
 * comes back through the MarketClientListener callbacks, where it is appended to the current tab's
 * list. Scrolling near the end asks for the next page, with isLoading allowing one request at a
 * time. Row icons come from a cache file or are queued on an ImageDownloadDaemon, whose callback
 * redraws the rows.
 */
package com.galnovio.gfan.market;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.zalmevik.gfan.R;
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
import com.galnovio.gfan.market.util.ImageDownloadDaemon.RefreshScreenshot;
import com.galnovio.gfan.market.util.Navigate;
import com.galnovio.gfan.market.util.Utilities;

import java.io.File;
import java.util.List;

/**
 * One activity serves as click, tab, scroll, selection, item-click, network, icon-download and
 * warning-dialog listener, so each callback first checks a view id, dialog id, op code or the
 * current order type.
 */
public class ProductListActivity extends BaseActivity implements
        OnClickListener, MarketClientListener, OnCheckedChangeListener,
        OnScrollListener, OnItemSelectedListener, RefreshScreenshot,
        OnItemClickListener, DialogUtil.WarningDialogListener {
    /**
     * Dialog ids for showDialog and onCreateDialog: the loading dialog is closed by the
     * consume-sum callbacks, and the login hint offers to open LoginActivity.
     */
    private static final int DIALOG_LOADING = 1;
    private static final int DIALOG_HINT_NEED_LOGIN = 2;

    /**
     * Page size sent with each product request, in both tabs.
     */
    private static final int SIZE = 10;

    private ImageButton ibSearch;
    private RadioGroup rgOrder;
    private ListView listView;
    private TextView tvHint;
    private TextView tvTitle;
    private ImageButton ivMydownload;
    private ImageButton ivHome;
    private String screenSize;
    private int osVersion;
    private View loadingView;

    /**
     * True from requestData until a success or failure callback or a tab change clears it;
     * loadNextData sends nothing while it is set, so at most one page is in flight.
     */
    private boolean isLoading = false;

    private ImageDownloadDaemon screenshotDownloader;

    /**
     * Starts at 0, which matches neither order constant, so the first tab check in initData counts
     * as a change and loads the first page.
     */
    private int mOrderType;
    /**
     * Offset of the next page for each tab. It moves to endPosition + 1 only while items remain,
     * so a retry after a failure asks for the same page again.
     */
    private int downloadStartPosition = 0;
    private int timeStartPosition = 0;
    /**
     * Pages received so far for each tab, grown by mergeProducts. They stay null, and the adapters
     * are never built, when no category id was given.
     */
    private Products mDownloadProducts;
    private Products mTimeProducts;

    private ListAdapter downloadAdapter;
    private ListAdapter timeAdapter;

    /**
     * -1 means the intent carried no category id; initData and updateAllListView skip their list
     * setup in that case.
     */
    private int categoryId = -1;

    private Button mRetryButton;
    private TextView mHintView;
    private ViewAnimator mCenterArea;
    private ProgressBar mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prodcut_list);

        initView();
        initData();
    }

    @Override
    protected void onResume() {
        // The session is set up again on every resume as well as in initData, before any request
        // this screen may send.
        SessionManager.redirect(this);
        SessionManager.setUserAgent(this);
        // Rows read the login state and the bought list each time they are drawn, so redrawing on
        // resume shows purchases or logins made on other screens.
        updateAllListView();
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Stops the icon downloader started in initData.
        screenshotDownloader.onDestroyed();
        super.onDestroy();
    }
     
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case DIALOG_LOADING:
            dialog = DialogUtil.createIndeterminateProgressDialog(this, id,
                    getString(R.string.querying), false, null);
            break;
        case DIALOG_HINT_NEED_LOGIN:
            dialog = DialogUtil.createYesNoWarningDialog(this, id,
                    getString(R.string.warning_need_login), this);
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    public void onWarningDialogCancel(int id) {

    }

    /**
     * Only the login-hint dialog acts on OK; a cancel does nothing.
     */
    public void onWarningDialogOK(int id) {
        switch (id) {
        case DIALOG_HINT_NEED_LOGIN:
            Intent intent = new Intent(this, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            startActivity(intent);
            break;
        default:
            break;
        }

    }

    private void initView() {
        ivHome = (ImageButton) findViewById(R.id.ib_logo);
        ivHome.setOnClickListener(this);
        // The logo button is hidden on this screen, but it still has a listener that returns to
        // the top recommendation list.
        ivHome.setVisibility(View.GONE);

        tvTitle = (TextView) findViewById(R.id.tv_title);

        ivMydownload = (ImageButton) findViewById(R.id.ib_mydownload);
        ivMydownload.setOnClickListener(this);

        ibSearch = (ImageButton) findViewById(R.id.ib_search);
        ibSearch.setOnClickListener(this);
        ibSearch.setFocusableInTouchMode(true);

        rgOrder = (RadioGroup) findViewById(R.id.rg_order);
        rgOrder.setOnCheckedChangeListener(this);

        tvHint = (TextView) findViewById(R.id.tv_hint_num);

        mCenterArea = (ViewAnimator) findViewById(R.id.va_center_area);
        mHintView = (TextView) findViewById(R.id.tv_hint);
        mRetryButton = (Button) findViewById(R.id.btn_retry);
        mRetryButton.setOnClickListener(this);
        mProgressBar = (ProgressBar) findViewById(R.id.pb_progress);

        listView = (ListView) findViewById(R.id.lv_product);
        listView.setOnScrollListener(this);
        listView.setOnItemSelectedListener(this);
        listView.setOnItemClickListener(this);

        loadingView = LayoutInflater.from(this).inflate(
                R.layout.list_item_loading, null, false);
        // The loading footer is added here, before initData sets any adapter; on older Android
        // versions addFooterView after setAdapter throws. updateProgressBar shows or hides it.
        listView.addFooterView(loadingView, null, false);
    }

    private void initData() {
        Navigate navigate = Navigate.getInstance();
        // The title comes from Navigate's stored name at index 1.
        tvTitle.setText(navigate.getNavigateName(1));

        // The downloader calls refreshScreenshot once an icon has been fetched, and that call
        // redraws the rows.
        screenshotDownloader = new ImageDownloadDaemon(this);
        screenshotDownloader.setListener(this);
        screenshotDownloader.start();

        screenSize = PrefUtil.getScreenSize(this);
        osVersion = Utilities.getOSVersion();

        SessionManager.redirect(this);
        SessionManager.setUserAgent(this);

        // Without a category id the lists, adapters and first request are all skipped, and the
        // screen shows only its static views.
        categoryId = getIntent().getIntExtra(Constants.EXTRA_KEY_CATEGORY_ID,
                -1);

        if (categoryId != -1) {
            mDownloadProducts = new Products();
            mTimeProducts = new Products();

            downloadAdapter = new DownloadProductAdapter();
            timeAdapter = new TimeProductAdapter();

            // Checking the download tab fires onCheckedChanged, which sets the adapter and sends
            // the first request.
            rgOrder.check(R.id.rb_download);
        } 
    }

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
     * The download manager needs a login; without one the user is asked to log in first.
     */
    private void onClickMydownload() {
        if (PrefUtil.isLogin(this)) {
            Intent intent = new Intent(this, DownloadManagerActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            startActivity(intent);
        } else {
            showDialog(DIALOG_HINT_NEED_LOGIN);
        }
    }

    private void onClickLogo() {
        Intent intent = new Intent(this, TopRecommendProductListActivity.class);
        intent.putExtra(Constants.EXTRA_KEY_ISBACKHOME, true);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void onClickSearch() {
        Intent intent = new Intent(this, SearchActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * Sends the request for the current tab again, at the same offset that failed.
     */
    private void onClickRetry() {
        showLoadingHint();
        requestData();
    }

    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
        case R.id.rb_download:
            // Picking the tab that is already shown does nothing, so its list is neither reloaded
            // nor reset.
            if (mOrderType != Constants.ORDER_TYPE_DOWNLOAD) {
                // A page still in flight belongs to the list being left, so it is dropped; that
                // list asks for it again once shown empty or scrolled.
                SessionManager.getClient().cancel(this);
                // isLoading is cleared here, because the cancelled request will not call back to
                // do it; otherwise loadNextData would stay blocked.
                isLoading = false;
                updateProgressBar();
                mOrderType = Constants.ORDER_TYPE_DOWNLOAD;
                listView.setAdapter(downloadAdapter);

                // An empty tab shows the loading hint and asks for its first page. A tab that
                // already has items shows them again with its stored total.
                if (mDownloadProducts.productList.isEmpty()) {
                    requestData();
                    tvHint.setText(R.string.loading);
                    showLoadingHint();
                }else{
                    tvHint.setText(getString(R.string.hint_app_num,
                            mDownloadProducts.totalSize));
                    showListView();
                }
            }
            break;
        case R.id.rb_time:
            // Same steps as the download tab, using the time list, adapter and offset.
            if (mOrderType != Constants.ORDER_TYPE_TIME) {
                SessionManager.getClient().cancel(this);
                isLoading = false;
                updateProgressBar();
                mOrderType = Constants.ORDER_TYPE_TIME;
                listView.setAdapter(timeAdapter);

                if (mTimeProducts.productList.isEmpty()) {
                    requestData();
                    tvHint.setText(R.string.loading);
                    showLoadingHint();
                } else {
                    tvHint.setText(getString(R.string.hint_app_num,
                            mTimeProducts.totalSize));
                    showListView();
                }
            }
            break;
        default:
            break;
        }
    }

    private void requestData() {
        // Marks the load as started before the request is sent, so scroll events that come in
        // meanwhile cannot send a second one.
        isLoading = true;
        updateProgressBar();

        // order type 1: by download count, 2: by time
        switch (mOrderType) {
        case Constants.ORDER_TYPE_DOWNLOAD:
            SessionManager.getProducts(SIZE, downloadStartPosition,
                    osVersion, screenSize, Constants.ORDER_TYPE_DOWNLOAD, categoryId);
            break;
        case Constants.ORDER_TYPE_TIME:
            SessionManager.getProducts(SIZE, timeStartPosition,
                    osVersion, screenSize, Constants.ORDER_TYPE_TIME, categoryId);
            break;
        default:
            break;
        }
    }

    private void updateProgressBar() {
        if (isLoading) {
            loadingView.setVisibility(View.VISIBLE);
        } else {
            loadingView.setVisibility(View.GONE);
        }
    }

    public void onItemSelected(AdapterView<?> parent, View v, int position,
            long id) {
        // Moving the selection, for example with a trackball or D-pad, can also load more: the
        // last visible position is checked as in onScrollStateChanged.
        int endPosition = parent.getLastVisiblePosition();
        loadNextData(endPosition);
    }

    public void onNothingSelected(AdapterView<?> parent) {

    }

    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {

    }

    /**
     * Every scroll state runs the near-end check, so a page can be asked for as soon as scrolling
     * starts, not only once it stops.
     */
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch(scrollState){
        case OnScrollListener.SCROLL_STATE_FLING:
        case OnScrollListener.SCROLL_STATE_IDLE:
        case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
            int endPosition = view.getLastVisiblePosition();
            loadNextData(endPosition);
            break;
        }
    }

    public void onItemClick(AdapterView<?> parent, View v, int position,
            long id) {
        startProductDetail(position);
    }

    /**
     * The clicked position indexes the current tab's list directly, so it must be the same
     * position the adapter showed.
     */
    private void startProductDetail(int position) {
        ProductItem item = null;
        switch (mOrderType) {
        case Constants.ORDER_TYPE_DOWNLOAD:
            item = mDownloadProducts.productList.get(position);
            break;
        case Constants.ORDER_TYPE_TIME:
            item = mTimeProducts.productList.get(position);
            break;
        default:
            break;
        }

        Intent intent = new Intent(this, ProductDetailActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(Constants.EXTRA_KEY_PRODUCT_ITEM, item);
        startActivity(intent);
    }

    /**
     * Loads more when nothing is in flight, the server has more items, and the last visible row is
     * within five of the adapter count. For example, with a count of 11 a last visible position of
     * 6 or more sends the request.
     */
    private void loadNextData(int endPosition) {
        int count = listView.getAdapter().getCount();

        if (!isLoading && isNeedLoading() && endPosition >= count - 5) {
            requestData();
        }
    }

    private boolean isNeedLoading() {
        Products products = null;
        switch (mOrderType) {
        case Constants.ORDER_TYPE_DOWNLOAD:
            products = mDownloadProducts;
            break;
        case Constants.ORDER_TYPE_TIME:
            products = mTimeProducts;
            break;
        default:
            break;
        }

        // Items remain while the last received index is below totalSize - 1. With totalSize 25, a
        // first page ending at 9 gives 9 < 24, so more is needed; once endPosition reaches 24 no
        // further request is sent.
        return products == null ? false
                : products.endPosition < products.totalSize - 1;
    }

    /**
     * Child 0 of the center animator is the hint panel and child 1 is the list; a hint replaces
     * the whole list area.
     */
    private void showHint(String error, boolean withRetry) {
        mHintView.setText(error);
        mProgressBar.setVisibility(View.GONE);
        mRetryButton.setVisibility(withRetry ? View.VISIBLE : View.GONE);
        mCenterArea.setDisplayedChild(0);
    }

    private void showLoadingHint() {
        mHintView.setText(R.string.loading);
        mProgressBar.setVisibility(View.VISIBLE);
        mRetryButton.setVisibility(View.GONE);
        mCenterArea.setDisplayedChild(0);
    }

    private void showListView() {
        mProgressBar.setVisibility(View.GONE);
        mCenterArea.setDisplayedChild(1);
    }

    /**
     * The downloader may call this from its own thread, so the redraw is posted to the UI thread.
     * The screenshot argument is not used; the whole visible list is redrawn, and the fetched icon
     * is picked up from its cache file.
     */
    public void refreshScreenshot(final Screenshot screenshot) {
        runOnUiThread(new Runnable() {

            public void run() {
                updateListView();
            }

        });
    }

    /**
     * Called from getView for each row whose icon is not cached yet, so the same icon can be
     * queued more than once while the row is drawn again before the download finishes.
     */
    private synchronized void scheduleDownloadScreenshot(Screenshot screenshot) {
        screenshotDownloader.addScreenshotDownloadQueue(screenshot);
        notify();
    }

    private void updateListView() {
        switch (mOrderType) {
        case Constants.ORDER_TYPE_DOWNLOAD:
            ((BaseAdapter) downloadAdapter).notifyDataSetChanged();
            break;
        case Constants.ORDER_TYPE_TIME:
            ((BaseAdapter) timeAdapter).notifyDataSetChanged();
            break;
        default:
            break;
        }
    }

    /**
     * Redraws both tabs, unlike updateListView, which redraws only the tab shown.
     */
    private void updateAllListView() {
        // Without a category id the adapters were never created.
        if (categoryId == -1) {
            return;
        }
        ((BaseAdapter) downloadAdapter).notifyDataSetChanged();
        ((BaseAdapter) timeAdapter).notifyDataSetChanged();
    }

    /**
     * Appends the new page and takes its endPosition and totalSize as the list's new bounds. Items
     * are not checked for duplicates.
     */
    private void mergeProducts(Products oldProducts, Products newProducts) {
        oldProducts.endPosition = newProducts.endPosition;
        oldProducts.totalSize = newProducts.totalSize;
        oldProducts.productList.addAll(newProducts.productList);
    }

    /**
     * Reads mDownloadProducts live, so mergeProducts followed by notifyDataSetChanged is enough to
     * show a new page; item ids are just row positions.
     */
    private final class DownloadProductAdapter extends BaseAdapter {
        public int getCount() {
            return mDownloadProducts.productList == null ? 0
                    : mDownloadProducts.productList.size();
        }

        public Object getItem(int position) {
            return mDownloadProducts.productList == null ? null
                    : mDownloadProducts.productList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View productView;

            if (convertView == null) {
                productView = LayoutInflater.from(ProductListActivity.this)
                        .inflate(R.layout.list_item_product, parent, false);
            } else {
                productView = convertView;
            }

            ProductItem product = (ProductItem) getItem(position);

            ImageView ivIcon = (ImageView) productView
                    .findViewById(R.id.iv_icon);
            TextView tvName = (TextView) productView.findViewById(R.id.tv_name);
            TextView tvDescription = (TextView) productView
                    .findViewById(R.id.tv_description);
            TextView tvHint = (TextView) productView.findViewById(R.id.tv_hint);
            RatingBar rb = (RatingBar) productView
                    .findViewById(R.id.rb_rating);

            // The icon is handled as a screenshot at position 0 with the product id, URL and MD5,
            // which is what getCacheFile and the downloader use to find or fetch it.
            Screenshot screenshot = new Screenshot();
            screenshot.id = product.pId;
            screenshot.position = 0;
            screenshot.url = product.iconUrl;
            screenshot.MD5 = product.iconMD5;
            File file = Utilities.getCacheFile(ProductListActivity.this,
                    screenshot);
            // A missing cache file shows the default icon and queues a download; the row is drawn
            // again when refreshScreenshot fires.
            if (!file.exists()) {
                ivIcon.setImageResource(R.drawable.default_icon);
                scheduleDownloadScreenshot(screenshot);
            } else {
                ivIcon.setImageBitmap(Utilities.createFromPath(file));
            }

            tvName.setText(product.name);
            tvDescription.setText(product.shortDescription);
            // Pay category 1 shows "free". Category 2 shows "bought" when the user is logged in
            // and the product id is in the stored bought list; otherwise it shows the price.
            switch (product.payCategroy) {
            case 1:
                tvHint.setText(R.string.free);
                break;
            case 2:
                if (PrefUtil.isLogin(ProductListActivity.this)
                        && Utilities.haveBuy(product.pId, 
                                DBUtil.getUpdateBuyedList(ProductListActivity.this))){
                    tvHint.setText(R.string.have_buy);
                } else {
                    tvHint.setText( getString(R.string.duihuanquan_unit, product.price));
                }
                break;
            }
            // Ratings arrive scaled by ten, so a value of 35 shows as 3.5 stars.
            rb.setRating(product.rating / 10f);

            return productView;
        }
    }

    /**
     * Same row layout as DownloadProductAdapter, but reads mTimeProducts.
     */
    private final class TimeProductAdapter extends BaseAdapter {
        public int getCount() {
            return mTimeProducts.productList == null ? 0
                    : mTimeProducts.productList.size();
        }

        public Object getItem(int position) {
            return mTimeProducts.productList == null ? null
                    : mTimeProducts.productList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View productView;

            if (convertView == null) {
                productView = LayoutInflater.from(ProductListActivity.this)
                        .inflate(R.layout.list_item_product, parent, false);
            } else {
                productView = convertView;
            }

            ProductItem product = (ProductItem) getItem(position);

            ImageView ivIcon = (ImageView) productView
                    .findViewById(R.id.iv_icon);
            TextView tvName = (TextView) productView.findViewById(R.id.tv_name);
            TextView tvDescription = (TextView) productView
                    .findViewById(R.id.tv_description);
            TextView tvHint = (TextView) productView.findViewById(R.id.tv_hint);
            RatingBar rb = (RatingBar) productView
                    .findViewById(R.id.rb_rating);

            Screenshot screenshot = new Screenshot();
            screenshot.id = product.pId;
            screenshot.position = 0;
            screenshot.url = product.iconUrl;
            screenshot.MD5 = product.iconMD5;
            File file = Utilities.getCacheFile(ProductListActivity.this,
                    screenshot);
            if (!file.exists()) {
                ivIcon.setImageResource(R.drawable.default_icon);
                scheduleDownloadScreenshot(screenshot);
            } else {
                ivIcon.setImageBitmap(Utilities.createFromPath(file));
            }

            tvName.setText(product.name);
            tvDescription.setText(product.shortDescription);
            switch (product.payCategroy) {
            case 1:
                tvHint.setText(R.string.free);
                break;
            case 2:
                if (PrefUtil.isLogin(ProductListActivity.this)
                        && Utilities.haveBuy(product.pId, 
                                DBUtil.getUpdateBuyedList(ProductListActivity.this))){
                    tvHint.setText(R.string.have_buy);
                } else {
                    tvHint.setText( getString(R.string.duihuanquan_unit, product.price));
                }
                break;
            }
            rb.setRating(product.rating / 10f);

            return productView;
        }
    }

    public void clientCheckUpgrade(MarketClient client,
            List<UpgradeInfo> upgradeList) {

    }

    /**
     * A failed product request unblocks loading, hides the footer and shows a hint with retry; the
     * message depends on whether the status code is the network-error code.
     */
    public void clientDidFailWithError(MarketClient client, int opCode,
            int statusCode, String error) {
        switch (opCode) {
        case MarketClient.OP_GET_PRODUCTS:
            isLoading = false;
            updateProgressBar();

            // The hint replaces the list area even when the tab already has items, so Retry is the
            // way back to the list from here.
            showHint(statusCode == MarketClient.SC_NETWORK ? getString(R.string.warning_netword_error) : getString(R.string.warning_get_product_error), true);
            break;
        case MarketClient.OP_GET_CONSUMESUM:
            dismissDialog(DIALOG_LOADING);
            Toast.makeText(this, R.string.hint_query_fail, Toast.LENGTH_SHORT)
                    .show();
            break;
        default:
            break;
        }
    }

    public void clientDidGetCategory(MarketClient client, Categorys categories) {

    }

    public void clientDidGetComments(MarketClient client, Comments comments) {

    }

    /**
     * The page is merged into whichever list mOrderType selects when the response arrives; opCode
     * is not read. A tab change drops the page in flight, so that is the list it was asked for.
     */
    public void clientDidGetProducts(MarketClient client, Products products,
            int opCode) {
        // Clearing isLoading first lets the next scroll event request the following page.
        isLoading = false;

        updateProgressBar();

        switch (mOrderType) {
        case Constants.ORDER_TYPE_DOWNLOAD:
            mergeProducts(mDownloadProducts, products);

            // The offset moves only while items remain. After the last page it stays put, and
            // isNeedLoading keeps any further request from being sent.
            if (isNeedLoading()) {
                downloadStartPosition = mDownloadProducts.endPosition + 1;
            }
            break;
        case Constants.ORDER_TYPE_TIME:
            mergeProducts(mTimeProducts, products);

            if (isNeedLoading()) {
                timeStartPosition = mTimeProducts.endPosition + 1;
            }
            break;
        default:
            break;
        }

        // The count shown is the total from this response, not the number of items loaded so far.
        tvHint.setText(getString(R.string.hint_app_num, products.totalSize));
        updateListView();
        showListView();
    }

    public void clientDidGetRecommendProducts(MarketClient client,
            Products products) {

    }

    public void clientDidLogin(MarketClient client, LoginItem user) {

    }

    public void clientDidRegistered(MarketClient client, int statusCode) {

    }

    public void clientDidRequireAuthentication(MarketClient client) {

    }

    public void clientDidStart(MarketClient client, int opCode) {

    }

    public void clientDoneSuccess(MarketClient client, int opCode) {

    }

    /**
     * Closes the loading dialog and opens the consume screen with the returned totals.
     */
    public void clientGetConsumeSum(MarketClient client, Consume consume) {
        dismissDialog(DIALOG_LOADING);
        Intent intent = new Intent(this, ConsumeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(Constants.EXTRA_KEY_CONSUME, consume);
        startActivity(intent);
    }

    public void clientGetDownloadUrl(MarketClient client, DownloadInfo info) {

    }

    public void clientGetMyRating(MarketClient client, int rating) {

    }

    public void clientGetProductDetail(MarketClient client,
            ProductDetail productDetail) {

    }

    public void clientNoEnoughCredit(MarketClient client, int opCode) {

    }

    public void clientNoNeedUpdate(MarketClient client, int opCode) {

    }

    public void clientSyncBuyLog(MarketClient client, List<BuyLog> result) {

    }

    public void clientDidCharge(MarketClient client, String order) {

    }

    public void clientDidQueryChargeResult(MarketClient client, List<Order> orders) {

    }

    public void clientDidSyncCardInfo(MarketClient client, CardsVerifications cards) {

    }

    public void clientDidGetConsumeDetail(MarketClient client,
            List<PurchaseLog> logs) {

    }

    public void clientDidGetTopic(MarketClient client, List<TopicItem> topic) {

    }

    /**
     * A fling gesture closes this screen.
     */
    public void onFling() {
        finish();
    }

    public void clientDidQueryChargeResult(MarketClient client, int status) {

    }
}
