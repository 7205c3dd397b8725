/*
 * Runs keyword searches against the market service and lists the matching products page by page. A
 * search cleans the keyword, resets the accumulated Products and requests ten items from offset 0.
 * Results come back through the MarketClientListener callbacks, where each page is merged into
 * mTimeProducts and the next offset is advanced. Scrolling or selecting near the end of the list
 * requests the next page while no request is in flight and more items remain. Each row shows the
 * product icon from its cache file, or a default icon while the icon is queued on an image
 * download daemon whose callback redraws the list; failures switch the center area to a hint with
 * a retry button.
 */
package com.galnovio.gfan.market;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.zalmevik.gfan.R;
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
import com.galnovio.gfan.market.util.ImageDownloadDaemon;
import com.galnovio.gfan.market.util.Utilities;

import java.io.File;
import java.util.List;

public class SearchActivity extends BaseActivity implements View.OnClickListener,
        MarketClientListener, AbsListView.OnScrollListener, AdapterView.OnItemSelectedListener,
        ImageDownloadDaemon.RefreshScreenshot, AdapterView.OnItemClickListener {

    /**
     * Page size sent with every search request.
     */
    private static final int SIZE = 10;
    /**
     * Substrings stripped from the keyword in onClickSearch before it is sent.
     */
    private static final String[] filter = {"&", "<", ">"};
    private ViewAnimator mCenterArea;
    private TextView mHintView;
    private Button mRetryButton;
    private ProgressBar mProgressBar;
    /**
     * True from requestData until a success or failure callback. It keeps loadNextData from
     * sending a second request and controls the footer spinner.
     */
    private boolean isLoading = false;

    private String screenSize;
    private int osVersion;
    /**
     * Cleaned keyword of the current search, reused by paging and retry.
     */
    private String keyword;

    private ImageDownloadDaemon screenshotDownloader;

    private EditText etSearch;
    private Button btnSearch;

    private ListView listView;

    /**
     * Holds all pages of the current search; its endPosition and totalSize come from the latest
     * page and decide whether more pages exist.
     */
    private Products mTimeProducts;
    private ListAdapter timeAdapter;
    /**
     * Offset of the next page to request: 0 for a new search, then endPosition + 1 of the merged
     * results.
     */
    private int timeStartPosition = 0;

    /**
     * List footer shown while a page loads; it is added as not selectable, so it cannot be
     * selected or clicked as an item.
     */
    private View loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search_prodcut_list);

        initView();
        initData();
    }

    @Override
    protected void onResume() {
        // Session setup repeats on every resume, and the list is redrawn so the bought or price
        // hints follow the current login and purchase records.
        SessionManager.redirect(this);
        SessionManager.setUserAgent(this);
        updateAllListView();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Tells the downloader this activity is ending; the downloader is created in initData.
        screenshotDownloader.onDestroyed();
        super.onDestroy();
    }

    private void initView() {
        etSearch = (EditText) findViewById(R.id.et_search);
        btnSearch = (Button) findViewById(R.id.btn_search);
        btnSearch.setOnClickListener(this);
        mCenterArea = (ViewAnimator) findViewById(R.id.va_center_area);
        mHintView = (TextView) findViewById(R.id.tv_hint);
        mRetryButton = (Button) findViewById(R.id.btn_retry);
        mRetryButton.setOnClickListener(this);
        mProgressBar = (ProgressBar) findViewById(R.id.pb_progress);
        listView = (ListView) findViewById(R.id.lv_product);
        listView.setOnScrollListener(this);
        listView.setOnItemSelectedListener(this);
        listView.setOnItemClickListener(this);
        loadingView = LayoutInflater.from(this).inflate(R.layout.list_item_loading, null, false);
        // The footer is added here, before initData sets the adapter; older Android versions
        // require footers to be added before setAdapter.
        listView.addFooterView(loadingView, null, false);
    }

    private void initData() {

        // Started before the adapter is set, since getView may queue icons as soon as rows are
        // drawn.
        screenshotDownloader = new ImageDownloadDaemon(this);
        screenshotDownloader.setListener(this);
        screenshotDownloader.start();

        screenSize = PrefUtil.getScreenSize(this);
        osVersion = Utilities.getOSVersion();

        SessionManager.redirect(this);
        SessionManager.setUserAgent(this);
        mTimeProducts = new Products();

        timeAdapter = new TimeProductAdapter();
        listView.setAdapter(timeAdapter);
        // The list starts out shown and empty; the footer stays hidden because isLoading is false.
        showListView();
        updateProgressBar();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_retry:
            onClickRetry();
            break;
        case R.id.btn_search:
            onClickSearch();
            break;
        }
    }

    private void onClickSearch() {
        String keyword = etSearch.getText().toString();
        // Emptiness is checked on the raw text, before the filtered characters are removed.
        if (!TextUtils.isEmpty(keyword)) {
            // Hidden keywords show the SDK cp id and the channel id
            if(keyword.equals("xyz is a good man")) {
                Toast.makeText(this, R.string.sdk_cpid, Toast.LENGTH_SHORT).show();
            } else if(keyword.equals("xyz is a great man")) {
                Toast.makeText(this, Utilities.getChannelDID(this), Toast.LENGTH_SHORT).show();
            }
            
            // Removes every occurrence of each filtered string, e.g. "a&b<c>" becomes "abc".
            for (int i = 0; i < filter.length; i++) {
                keyword = keyword.replace(filter[i], "");
            }
            
            // requestData sends this field, not the local, so paging and retry reuse the cleaned
            // value.
            this.keyword = keyword;
            // A new search drops a page still in flight for the previous keyword, discards earlier
            // results and restarts at offset 0. Each new page is appended to this list.
            SessionManager.getClient().cancel(this);
            mTimeProducts = new Products();
            timeStartPosition = 0;
            requestData();
            showLoadingHint();
        } else {
            Toast.makeText(this, R.string.warning_search_keyword_empty,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Repeats the last request with the same keyword and offset, so a failed later page resumes
     * where it stopped.
     */
    private void onClickRetry() {
        showLoadingHint();
        requestData();
    }

    private void requestData() {
        // Set before the request so scroll events cannot start a duplicate until a callback clears
        // it.
        isLoading = true;
        updateProgressBar();
        SessionManager.search(SIZE, timeStartPosition, osVersion,
                screenSize, 2, keyword);
    }
    
    private void updateProgressBar() {
        if (isLoading) {
            loadingView.setVisibility(View.VISIBLE);
        } else {
            loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Keyboard or trackball selection uses the same near-end check as scrolling.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View v, int position,
            long id) {
        int endPosition = parent.getLastVisiblePosition();
        loadNextData(endPosition);
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
    }

    /**
     * Every scroll state, idle included, checks whether the last visible row is close enough to
     * the end to fetch more.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
        case SCROLL_STATE_IDLE:
        case SCROLL_STATE_TOUCH_SCROLL:
        case SCROLL_STATE_FLING:
            int endPosition = view.getLastVisiblePosition();
            loadNextData(endPosition);
            break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        startProductDetail(position);
    }

    /**
     * The position indexes productList directly; this holds because the list has no header views
     * and the footer cannot be clicked.
     */
    private void startProductDetail(int position) {
        ProductItem item = mTimeProducts.productList.get(position);

        Intent intent = new Intent(this, ProductDetailActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(Constants.EXTRA_KEY_PRODUCT_ITEM, item);
        startActivity(intent);
    }

    /**
     * Fetches the next page when no request is running, more items remain, and the last visible
     * position is within five of the adapter count; e.g. with a count of 20, positions 15 and
     * above trigger it.
     */
    private void loadNextData(int endPosition) {
        int count = listView.getAdapter().getCount();

        if (!isLoading && isNeedLoading() && (endPosition >= count - 5)) {
            requestData();
        }
    }

    /**
     * More pages remain while the last loaded index is below totalSize - 1; e.g. totalSize 25 with
     * endPosition 9 gives true, and with endPosition 24 gives false.
     */
    private boolean isNeedLoading() {
        return mTimeProducts == null ? false
                : (mTimeProducts.endPosition < mTimeProducts.totalSize - 1);
    }

    /**
     * Child 0 of the ViewAnimator is the hint panel and child 1 is the list; this shows the panel
     * with a message and, if asked, the retry button.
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
     * Posted to the UI thread because the adapter and its views may only be changed there;
     * redrawing rebinds the visible rows, so a newly cached icon is picked up.
     */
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
     * notify() requires holding this activity's monitor, which the synchronized modifier supplies.
     */
    private synchronized void scheduleDownloadScreenshot(Screenshot screenshot) {
        screenshotDownloader.addScreenshotDownloadQueue(screenshot);
        notify();
    }

    /**
     * Reads mTimeProducts on each call, so replacing that object in onClickSearch and then calling
     * notifyDataSetChanged is enough to show new results.
     */
    private final class TimeProductAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mTimeProducts.productList == null ? 0 : mTimeProducts.productList.size(); 
        }

        @Override
        public Object getItem(int position) {
            return mTimeProducts.productList == null ? null : mTimeProducts.productList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View productView;
            // A row is inflated only when no recycled view is offered; otherwise the recycled row
            // is reused and rebound below.
            if (convertView == null) {
                new LinearLayout(SearchActivity.this);
                LayoutInflater vi = LayoutInflater.from(SearchActivity.this);
                productView = vi.inflate(R.layout.list_item_search_product,
                        parent, false);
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
            RatingBar rb = (RatingBar) productView.findViewById(R.id.rb_rating);
            ImageView ivSource = (ImageView) productView
                    .findViewById(R.id.iv_source);

            // Icons are described with position 0 and the icon MD5, unlike the one-based
            // screenshot positions used by the viewer.
            Screenshot screenshot = new Screenshot();
            screenshot.id = product.pId;
            screenshot.position = 0;
            screenshot.url = product.iconUrl;
            screenshot.MD5 = product.iconMD5;

            File file = Utilities.getCacheFile(
                    SearchActivity.this, screenshot);

            // A missing cache file shows the default icon and queues the download; the refresh
            // callback redraws the list when it ends.
            if (!file.exists()) {
                ivIcon.setImageResource(R.drawable.default_icon);
                scheduleDownloadScreenshot(screenshot);
            } else {
                ivIcon.setImageBitmap(Utilities.createFromPath(file));
            }

            tvName.setText(product.name);
            tvDescription.setText(product.shortDescription);

            // Category 1 is shown as free. Category 2 shows the bought text when the user is
            // logged in and the product is in the stored bought list; otherwise it shows the price
            // in the unit string.
            switch (product.payCategroy) {
            case 1:
                tvHint.setText(R.string.free);
                break;
            case 2:
                if (PrefUtil.isLogin(SearchActivity.this)
                        && Utilities.haveBuy(product.pId,
                                DBUtil.getUpdateBuyedList(SearchActivity.this))) {
                    tvHint.setText(R.string.have_buy);
                    break;
                }
                tvHint.setText(getString(R.string.duihuanquan_unit,
                        product.price));
                break;
            }
            // Ratings are stored in tenths: 35 becomes 3.5 stars.
            rb.setRating(product.rating / 10.0f);
            if (product.sourceType == 1) {
                ivSource.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the badge's space, so the row layout stays the same whether or
                // not the badge shows.
                ivSource.setVisibility(View.INVISIBLE);
            }
            return productView;
        }
    }

    /**
     * Same as updateAllListView; both rebind the visible rows from mTimeProducts.
     */
    private void updateListView() {
        ((BaseAdapter) timeAdapter).notifyDataSetChanged();
    }

    private void updateAllListView() {
        ((BaseAdapter) timeAdapter).notifyDataSetChanged();
    }

    /**
     * Appends a page: the paging fields are taken from the newest page, and its items are added
     * after the existing ones. oldProducts.productList must be non-null for addAll.
     */
    private void mergeProducts(Products oldProducts, Products newProducts) {
        oldProducts.endPosition = newProducts.endPosition;
        oldProducts.totalSize = newProducts.totalSize;
        oldProducts.productList.addAll(newProducts.productList);
    }


    /**
     * Of the client callbacks, only clientDidFailWithError and clientDidGetProducts act; the
     * others are empty implementations of the listener.
     */
    @Override
    public void clientCheckUpgrade(MarketClient client,
            List<UpgradeInfo> upgradeList) {
    }

    @Override
    public void clientDidFailWithError(MarketClient client, int opCode,
            int statusCode, String error) {
        // isLoading is cleared first so paging can go on after a retry. The network status picks
        // the connection message; any other status picks the generic product error.
        isLoading = false;
        updateProgressBar();
        
        showHint(
                statusCode == MarketClient.SC_NETWORK ? getString(R.string.warning_netword_error) : getString(R.string.warning_get_product_error),
                true);
    }

    @Override
    public void clientDidGetCategory(MarketClient client, Categorys categorys) {

    }

    @Override
    public void clientDidGetComments(MarketClient client, Comments comments) {
    }

    @Override
    public void clientDidGetProducts(MarketClient client, Products products,
            int opCode) {
        // An empty page only shows a toast and leaves the existing results and offset unchanged;
        // otherwise the page is merged and the offset moves past it, e.g. endPosition 9 gives
        // timeStartPosition 10.
        isLoading = false;
        updateProgressBar();
        
        if(products.productList.isEmpty()) {
            Toast.makeText(this, R.string.hint_search_no_result, Toast.LENGTH_SHORT).show();
        } else {

            mergeProducts(mTimeProducts, products);
            // When no more items remain the offset is left as it is, and isNeedLoading also stops
            // further requests.
            if (isNeedLoading()) {
                timeStartPosition = mTimeProducts.endPosition + 1;
            }
        }
        
        // The list is shown in both cases, replacing the loading or error panel.
        updateListView();
        showListView();
    }

    @Override
    public void clientDidGetRecommendProducts(MarketClient client,
            Products products) {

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

    }

    @Override
    public void clientGetDownloadUrl(MarketClient client, DownloadInfo info) {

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
    public void clientSyncBuyLog(MarketClient client, List<BuyLog> buyLogList) {
    }

    @Override
    public void clientDidCharge(MarketClient client, String order) {
    }

    @Override
    public void clientDidQueryChargeResult(MarketClient client,
            List<Order> orders) {
    }

    @Override
    public void clientDidSyncCardInfo(MarketClient client, CardsVerifications cards) {
    }

    @Override
    public void clientDidGetConsumeDetail(MarketClient client,
            List<PurchaseLog> logs) {
    }

    @Override
    public void clientDidGetTopic(MarketClient client, List<TopicItem> items) {
    }

    /**
     * A fling reported through this override closes the search screen.
     */
    @Override
    public void onFling() {
        finish();
    }

    @Override
    public void clientDidQueryChargeResult(MarketClient client, int status) {
    }
}
