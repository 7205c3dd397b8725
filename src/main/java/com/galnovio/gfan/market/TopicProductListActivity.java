/*
 * Shows the products of one topic as a paged list that loads more as the user nears its end.
 * onCreate builds the views, starts an icon download daemon and, when the intent carries a topic
 * id, asks SessionManager for a first page of SIZE products. Results and errors come back through
 * the MarketClientListener callbacks, which merge each page into one Products object and switch
 * the center ViewAnimator between its hint child and its list child. Scrolling, item selection and
 * the retry button all lead to requestData, and the isLoading flag keeps scroll-driven paging from
 * starting a second request while one is pending. Row icons are read from a cache file or queued
 * for download, and the daemon's refreshScreenshot callback redraws the list once a file arrives.
 */
package com.galnovio.gfan.market;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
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
import com.galnovio.gfan.market.util.Navigate;
import com.galnovio.gfan.market.util.Utilities;

import java.io.File;
import java.util.List;

/**
 * 专题下的产品列表
 * 
 */
public class TopicProductListActivity extends BaseActivity implements View.OnClickListener,MarketClientListener,AbsListView.OnScrollListener,AdapterView.OnItemSelectedListener,AdapterView.OnItemClickListener,ImageDownloadDaemon.RefreshScreenshot,DialogUtil.WarningDialogListener{
    /**
     * Set by requestData and cleared by both result callbacks; being static, its value is shared
     * by every instance of this activity.
     */
    private static boolean isLoading = false;
    private ListView listView;
 // icon downloader
    private ImageDownloadDaemon screenshotDownloader;
    /**
     * Dialog ids passed to showDialog and handled in onCreateDialog and onWarningDialogOK.
     */
    private static final int DIALOG_LOADING = 1;
    private static final int DIALOG_HINT_NEED_LOGIN = 2;
    private ImageButton ivHome,ivMydownload, ibSearch;
    private View loadingView;// footer
    private TextView tvTitle; // title
    /**
     * Page size sent with every product request.
     */
    private static final int SIZE = 10;
    /**
     * Offset of the next page to request; it moves forward only after a page arrives and more
     * products remain.
     */
    private int mStartPosition = 0; // start position
    private ProgressBar mProgressBar;// loading progress
    private ViewAnimator mCenterArea;// viewSwitcher
    private ListAdapter mAdapter;
    private TextView mHintView;
    private Button mRetryButton;
    /**
     * Holds every page received so far; its endPosition and totalSize always reflect the latest
     * page.
     */
    private Products mProducts;// recommend products
    private String screenSize;
    private int osVersion; 
    /**
     * Stays -1 when the intent has no topic id, in which case no request is ever made.
     */
    private int mTopicId;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topic_prodcut_list);
        initView();
        initData();
    }
    
    @Override
    protected void onResume() {
        // The same two SessionManager calls run in initData, and again here on every return to the
        // screen.
        SessionManager.redirect(this);
        SessionManager.setUserAgent(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Stops the daemon started in initData, so this relies on initData having run.
        screenshotDownloader.onDestroyed();
        super.onDestroy();
    }

    private void initView() {
        ivHome = (ImageButton) findViewById(R.id.ib_logo);
        // The logo button is hidden but keeps its listener, so onClickLogo is reachable only if it
        // is shown again.
        ivHome.setVisibility(View.GONE);
        ivHome.setOnClickListener(this);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        ivMydownload = (ImageButton) findViewById(R.id.ib_mydownload);
        ivMydownload.setOnClickListener(this);
        ibSearch = (ImageButton) findViewById(R.id.ib_search);
        ibSearch.setOnClickListener(this);
        ibSearch.setFocusableInTouchMode(true);
        mCenterArea = (ViewAnimator) findViewById(R.id.va_center_area);
        mHintView = (TextView) findViewById(R.id.tv_hint);
        mRetryButton = (Button) findViewById(R.id.btn_retry);
        mRetryButton.setOnClickListener(this);
        mProgressBar = (ProgressBar) findViewById(R.id.pb_progress);
        listView = (ListView) findViewById(R.id.lv_product);
        listView.setOnScrollListener(this);
        listView.setOnItemSelectedListener(this);
        listView.setOnItemClickListener(this);
        // The footer shows progress while a page loads; updateProgressBar toggles its visibility.
        loadingView = LayoutInflater.from(this).inflate(R.layout.list_item_loading, null, false);  
        // Passing false for isSelectable keeps the footer from being selected or clicked, so
        // onItemClick positions always index productList; it is added before initData sets the
        // adapter, since older ListView versions require footers before setAdapter.
        listView.addFooterView(loadingView, null, false);  
    }
    
    private void initData() {
        Navigate navigate = Navigate.getInstance();
        tvTitle.setText(navigate.getNavigateName(1));
        // The daemon reports finished downloads back through refreshScreenshot on this activity.
        screenshotDownloader = new ImageDownloadDaemon(this);
        screenshotDownloader.setListener(this);
        screenshotDownloader.start();
        screenSize = PrefUtil.getScreenSize(this);
        osVersion = Utilities.getOSVersion();
        SessionManager.redirect(this);
        SessionManager.setUserAgent(this);
        mProducts = new Products(); 
        mAdapter = new ProductAdapter();
        listView.setAdapter(mAdapter);
        // The first page is requested only for a real topic id; with -1 the list stays empty and
        // no hint is shown.
        mTopicId = getIntent().getIntExtra(Constants.EXTRA_KEY_TOPIC_ID, -1);
        if (mTopicId != -1) {
            requestData();
        }
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_LOADING:
                // Both dialogs are built by DialogUtil, and the login hint reports its buttons
                // back to this activity as the WarningDialogListener.
                dialog = DialogUtil.createIndeterminateProgressDialog(this, id, getString(R.string.querying), false, null);
                break;
            case DIALOG_HINT_NEED_LOGIN:
                dialog = DialogUtil.createYesNoWarningDialog(this, id, getString(R.string.warning_need_login), this);
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public void onWarningDialogCancel(int id) {
    }

    @Override
    public void onWarningDialogOK(int id) {
        switch (id) {
            // Confirming the login hint opens LoginActivity; cancelling it does nothing.
            case DIALOG_HINT_NEED_LOGIN:
                Intent intent = new Intent(this, LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                startActivity(intent);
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
    
    private void onClickMydownload() {
        // The download manager is opened only for a logged-in user; otherwise the login hint
        // dialog is shown instead.
        if (PrefUtil.isLogin(this)) {
            Intent intent = new Intent(this, DownloadManagerActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            startActivity(intent);
        } else {
            showDialog(DIALOG_HINT_NEED_LOGIN);
        }
    }
    
    private void onClickLogo() {
        Intent intent = new Intent(this, TopRecommendProductListActivity.class);
        intent.putExtra(Constants.EXTRA_KEY_ISBACKHOME, true);
        // CLEAR_TOP finishes any activities above an existing instance of the recommend list so
        // that instance comes back to the front.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void onClickSearch() {
        Intent intent = new Intent(this, SearchActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }
    
    private void onClickRetry() {
        // Retry repeats the failed request with the unchanged mStartPosition, so the same page is
        // asked for again.
        showLoadingHint();
        requestData();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
        // Moving the selection with keys also triggers paging, judged by the last visible row
        // rather than the selected one.
        int endPosition = parent.getLastVisiblePosition();
        loadNextData(endPosition);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
            // All three scroll states run the same check, so every change of scroll state may
            // start loading the next page.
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
    public void onItemClick(AdapterView<?> parent, View v, int position,
            long id) {
        startProductDetail(position);
    }
    
    private void startProductDetail(int position) {
        // Position maps straight onto productList because the list has no header and its footer
        // cannot be clicked.
        ProductItem item = mProducts.productList.get(position);
        Intent intent = new Intent(this, ProductDetailActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(Constants.EXTRA_KEY_PRODUCT_ITEM, item);
        startActivity(intent);
    }
    private void updateListView() {
        ((BaseAdapter) mAdapter).notifyDataSetChanged();
    }
    
    private void requestData() {
        // The flag is set before the request goes out so scroll events arriving meanwhile see it
        // and do not request again.
        isLoading = true;
        updateProgressBar();
        // The answer arrives asynchronously through clientDidGetRecommendProducts or
        // clientDidFailWithError.
        SessionManager.getRecommendProducts(mTopicId, SIZE, mStartPosition, osVersion, screenSize);
    }
    private void updateProgressBar() {  
        if (isLoading) {  
            loadingView.setVisibility(View.VISIBLE);  
        } else {  
            loadingView.setVisibility(View.GONE);  
        }  
    }
    private void showHint(String error, boolean withRetry) {
        mHintView.setText(error);
        mProgressBar.setVisibility(View.GONE);
        mRetryButton.setVisibility(withRetry ? View.VISIBLE : View.GONE);
        // Child 0 of the center area holds the hint text, progress bar and retry button; child 1
        // holds the list.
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
    
    private void loadNextData(int endPosition) {
        // The list view's adapter wraps ProductAdapter and counts the loading footer too; with 10
        // products count is 11, so the next page is requested once the last visible position
        // reaches 6 or more.
        int count = listView.getAdapter().getCount();
        if (!isLoading && isNeedLoading() && endPosition >= count - 5) {
            requestData();
        }
    }
    
    private boolean isNeedLoading() {
        // Compares the last loaded index with the total; for example endPosition 9 and totalSize
        // 25 gives 9 < 24, so more pages remain, while endPosition 24 ends paging.
        return mProducts == null ? false : mProducts.endPosition < mProducts.totalSize - 1;
    }
    
    private void forwardCategory(int checkedId) {
        Intent intent = new Intent(this, CategoryActivity.class);
        intent.putExtra(Constants.EXTRA_KEY_CHECKED_ID, checkedId);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Request code 2; onActivityResult checks only the result code.
        startActivityForResult(intent, 2);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (resultCode) {
            // Result code 4 from any started activity closes this screen as well.
            case 4:
                finish();
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    private void mergeProducts(Products oldProducts, Products newProducts) {
        // The newest page's end position and total replace the old ones, and its products are
        // appended after those already loaded.
        oldProducts.endPosition = newProducts.endPosition;
        oldProducts.totalSize = newProducts.totalSize;
        oldProducts.productList.addAll(newProducts.productList);
    }
    
    @Override
    public void refreshScreenshot(Screenshot screenshot) {
        // The callback may come from the downloader's thread, so the adapter refresh is posted to
        // the main thread where list changes must happen.
        runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                updateListView();
            }
        });
    }
    /**
     * Queues the icon with the daemon and then calls notify on this activity's monitor, which the
     * synchronized modifier makes it hold.
     */
    private synchronized void scheduleDownloadScreenshot(Screenshot screenshot) {
        screenshotDownloader.addScreenshotDownloadQueue(screenshot);
        notify();
    }
    
    private final class ProductAdapter extends BaseAdapter {
        
        @Override
        public int getCount() {
            // A null product list counts as empty, so the adapter can be attached before any page
            // arrives.
            return mProducts.productList == null ? 0 : mProducts.productList.size();
        }

        @Override
        public Object getItem(int position) {
            return mProducts.productList == null ? null : mProducts.productList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View productView;
            if (convertView == null) {
                // Icons are described to the cache and downloader as a Screenshot at position 0
                // keyed by the product id.
                new LinearLayout(TopicProductListActivity.this);
                productView = LayoutInflater.from(TopicProductListActivity.this).inflate(R.layout.list_item_product, parent, false);
            } else {
                productView = convertView;
            }
            
            ProductItem product = (ProductItem) getItem(position);
            // icon
            ImageView ivIcon = (ImageView) productView.findViewById(R.id.iv_icon);
            // name 
            TextView tvName = (TextView) productView.findViewById(R.id.tv_name);
            // description
            TextView tvDescription = (TextView) productView.findViewById(R.id.tv_description);
            // price hint
            TextView tvHint = (TextView) productView.findViewById(R.id.tv_hint);
            // rating 0-5
            RatingBar rb = (RatingBar) productView.findViewById(R.id.rb_rating);

            // download icon - icon
            Screenshot screenshot = new Screenshot();
            screenshot.id = product.pId;
            screenshot.position = 0;
            screenshot.url = product.iconUrl;
            screenshot.MD5 = product.iconMD5;
            File file = Utilities.getCacheFile(TopicProductListActivity.this, screenshot);
            // Without a cached file the row shows the default icon and queues a download; when it
            // finishes, refreshScreenshot redraws the list and this branch then finds the file.
            if (!file.exists()) {
                ivIcon.setImageResource(R.drawable.default_icon);
                scheduleDownloadScreenshot(screenshot);
            } else {
                ivIcon.setImageBitmap(Utilities.createFromPath(file));
            }
            // set name
            tvName.setText(product.name);
            // set description
            tvDescription.setText(product.shortDescription);
            // set hint
            switch (product.payCategroy) {
            // Pay category 1 shows the free label; for any value other than 1 or 2 the hint text
            // is not set here.
            case 1:
                tvHint.setText(R.string.free);
                break;
            case 2:
                // login -> check buy record，otherwise show integral
                if (PrefUtil.isLogin(TopicProductListActivity.this) && Utilities.haveBuy(product.pId, DBUtil.getUpdateBuyedList(TopicProductListActivity.this))) {
                    tvHint.setText(R.string.have_buy);
                    
                } else {
                    tvHint.setText(getString(R.string.duihuanquan_unit, product.price));
                }
                break;
            default:
                break;
            }
            // set rating
            rb.setRating(product.rating / 10f);
            
            return productView;
        }
                
    }
    
    @Override
    public void clientCheckUpgrade(MarketClient client,
            List<UpgradeInfo> upgradeList) {
    }

    @Override
    public void clientDidFailWithError(MarketClient client, int opCode,
            int statusCode, String error) {
        switch (opCode) {
        case MarketClient.OP_GET_RECOMMEND_PRODUCTS:  
            // Only failures of the recommend-products request are handled; the hint shows a
            // network message for SC_NETWORK and a general product error otherwise, always with
            // retry.
            isLoading = false;
            updateProgressBar();
            showHint(statusCode == MarketClient.SC_NETWORK ? getString(R.string.warning_netword_error) : getString(R.string.warning_get_product_error), true);
            break;
        default:
            break;
    }
    }

    @Override
    public void clientDidGetCategory(MarketClient client,
            Categorys categorys) {
    }

    @Override
    public void clientDidGetComments(MarketClient client,
            Comments comments) {
    }

    @Override
    public void clientDidGetProducts(MarketClient client,
            Products products, int opCode) {
    }

    @Override
    public void clientDidGetRecommendProducts(MarketClient client,
            Products products) {
        // Clearing the flag first hides the footer and lets the next scroll request another page.
        isLoading = false;
        updateProgressBar();
                
        mergeProducts(mProducts, products);
        
        // The start offset moves past the last loaded product only when more remain, so for
        // endPosition 9 of 25 the next request starts at 10.
        if (isNeedLoading()) {
            mStartPosition = mProducts.endPosition + 1;
        }
        
        updateListView();
        // Switches to the list child, replacing the loading or error hint.
        showListView();
    }

    @Override
    public void clientDidLogin(MarketClient client, LoginItem item) {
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
        // dismissDialog expects DIALOG_LOADING to have been shown through showDialog, otherwise
        // Android throws IllegalArgumentException.
        dismissDialog(DIALOG_LOADING);
        Intent intent = new Intent(this, ConsumeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(Constants.EXTRA_KEY_CONSUME, consume);
        startActivity(intent);
    }

    @Override
    public void clientGetDownloadUrl(MarketClient client,
            DownloadInfo info) {
    }

    @Override
    public void clientGetMyRating(MarketClient client, int myRating) {
    }

    @Override
    public void clientGetProductDetail(MarketClient client,
            ProductDetail productDetail) {
    }

    @Override
    public void clientNoEnoughCredit(MarketClient client, int opCode) {
    }

    @Override
    public void clientNoNeedUpdate(MarketClient client, int opCode) {
    }

    @Override
    public void clientSyncBuyLog(MarketClient client,
            List<BuyLog> buyLogList) {
        // The buy logs are stored first so the refreshed rows read the updated list when choosing
        // the bought label.
        DBUtil.updateBuyedList(this, buyLogList);  
        updateListView();
        showListView();
    }

    @Override
    public void clientDidCharge(MarketClient client, String order) {
        
    }

    @Override
    public void clientDidQueryChargeResult(MarketClient client,
            List<Order> orderList) {
        
    }

    @Override
    public void clientDidSyncCardInfo(MarketClient client,
            CardsVerifications cardsVerifications) {
        
    }

    @Override
    public void clientDidGetConsumeDetail(MarketClient client,
            List<PurchaseLog> consumeLogList) {
        
    }

    @Override
    public void clientDidGetTopic(MarketClient client, List<TopicItem> topicList) {
        
    }
    
    @Override
    public void onFling() {
        // A fling reported here closes the screen.
        finish();
    }

    @Override
    public void clientDidQueryChargeResult(MarketClient client, int status) {
        
    }
    
}
