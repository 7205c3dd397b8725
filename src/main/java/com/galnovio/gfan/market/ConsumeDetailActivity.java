/*
 * Lists the individual purchase records for one period chosen on ConsumeActivity. The period
 * string arrives as an intent extra and is kept in mType. It is sent with the stored UID in every
 * request, retries included. clientDidGetConsumeDetail replaces mLogs, tells ConsumeLogAdapter to
 * refresh and switches the ViewAnimator to the list child; any failure shows a retry hint on child
 * 0. The adapter reads mLogs directly, so replacing that field is what changes the rows drawn.
 */
package com.galnovio.gfan.market;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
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
import com.galnovio.gfan.market.model.Products;
import com.galnovio.gfan.market.model.PurchaseLog;
import com.galnovio.gfan.market.model.TopicItem;
import com.galnovio.gfan.market.model.UpgradeInfo;
import com.galnovio.gfan.market.util.Constants;
import com.galnovio.gfan.market.util.Navigate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 消费详情页，分别有今天、本周、本月、全部四个选项
 */
public class ConsumeDetailActivity extends BaseActivity implements MarketClientListener, View.OnClickListener {

    /**
     * Period type taken from the launching intent; it holds a Constants.CONSUME_TYPE_* string when
     * opened from ConsumeActivity, is null if the extra is absent, and is passed to the request
     * unchanged.
     */
    private String mType;

    /**
     * Two-child switcher: child 0 holds the hint, progress bar and retry button, and child 1 holds
     * the purchase list.
     */
    private ViewAnimator mCenterArea;
    private TextView mHintView;
    private Button mRetryButton;
    private ProgressBar mProgressBar;

    private ImageButton ivHome;
    private ImageButton ivMydownload;
    private ImageButton ibSearch;
    private TextView tvTitle;

    private ListView listView;
    /**
     * Starts empty so the adapter reports zero rows before the first response. The callback later
     * replaces it as a whole and may set it to null, which the adapter treats as empty.
     */
    private List<PurchaseLog> mLogs = new ArrayList<PurchaseLog>();
    /**
     * Declared as ListAdapter but created as ConsumeLogAdapter, which updateListView casts to
     * BaseAdapter in order to notify it.
     */
    private ListAdapter logAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initView, because every findViewById there resolves
        // against it.
        setContentView(R.layout.activity_consume_detail_log);
        initView();
        // initData sets tvTitle and starts the request, so it must follow initView.
        initData();
    }

    @Override
    protected void onResume() {
        // These calls run again on every resume, not only at creation.
        SessionManager.redirect(this);
        SessionManager.setUserAgent(this);
        super.onResume();
    }

    @Override
    public void onFling() {
        finish();
    }

    private void initView() {
        ivHome = (ImageButton) findViewById(R.id.ib_logo);
        ivHome.setOnClickListener(this);

        tvTitle = (TextView) findViewById(R.id.tv_title);

        ivMydownload = (ImageButton) findViewById(R.id.ib_mydownload);
        ivMydownload.setVisibility(View.GONE);

        ibSearch = (ImageButton) findViewById(R.id.ib_search);
        ibSearch.setVisibility(View.GONE);

        mCenterArea = (ViewAnimator) findViewById(R.id.va_center_area);
        mHintView = (TextView) findViewById(R.id.tv_hint);
        mRetryButton = (Button) findViewById(R.id.btn_retry);
        mRetryButton.setOnClickListener(this);
        mProgressBar = (ProgressBar) findViewById(R.id.pb_progress);

        listView = (ListView) findViewById(R.id.lv_product);
        // The adapter is attached at creation while mLogs is still empty, so the list shows no
        // rows until data arrives.
        listView.setAdapter(logAdapter = new ConsumeLogAdapter());
    }

    private void initData() {

        Navigate navigate = Navigate.getInstance();
        // Writes the same slot 1 entry as ConsumeActivity, with ConsumeActivity.class, so this
        // screen shows the same consumption title.
        navigate.setNavigate(1, this.getString(R.string.title_consume), ConsumeActivity.class);
        tvTitle.setText(navigate.getNavigateName(1));

        SessionManager.redirect(this);
        SessionManager.setUserAgent(this);

        // Read before requestData; otherwise the first request would carry a null type.
        mType = getIntent().getStringExtra(Constants.EXTRA_KEY_CONSUME_TYPE);

        requestData();
    }

    public void onClick(View v) {
        // Only the retry, search and logo ids are handled; any other id does nothing.
        switch (v.getId()) {
            case R.id.btn_retry:
                onClickRetry();
                break;
            case R.id.search:
                onClickSearch();
                break;
            case R.id.ib_logo:
                onClickLogo();
                break;
        }
    }

    private void onClickSearch() {
        Intent intent = new Intent(this, SearchActivity.class);
        // SINGLE_TOP reuses an existing SearchActivity only when it is already at the top of the
        // task.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    private void onClickLogo() {
        // Navigate slot 0 is treated as the home screen; CLEAR_TOP finishes any activities above
        // an existing instance of it.
        Class<?> clz = Navigate.getInstance().getNavigateClaz(0);
        Intent intent = new Intent(this, clz);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void onClickRetry() {
        // Shows the loading state, then repeats the request with the same mType.
        showLoadingHint();
        requestData();
    }

    private void showHint(String message, boolean needRetry) {
        mHintView.setText(message);
        mProgressBar.setVisibility(View.GONE);
        // The retry button is shown only when needRetry is true, and the view switches to the hint
        // child.
        mRetryButton.setVisibility(needRetry ? View.VISIBLE : View.GONE);
        mCenterArea.setDisplayedChild(0);
    }

    private void showLoadingHint() {
        // The retry button is hidden while loading, so it cannot be tapped again until a callback
        // replaces this state.
        mHintView.setText(R.string.loading);
        mProgressBar.setVisibility(View.VISIBLE);
        mRetryButton.setVisibility(View.GONE);
        mCenterArea.setDisplayedChild(0);
    }

    private void showListView() {
        // Only the spinner and the displayed child change; the hint text stays behind child 1.
        mProgressBar.setVisibility(View.GONE);
        mCenterArea.setDisplayedChild(1);
    }

    private void updateListView() {
        ((BaseAdapter)logAdapter).notifyDataSetChanged();
    }

    private void requestData() {
        // The UID comes from PrefUtil on each call, together with the period kept from the intent.
        SessionManager.getConsumeDetail(PrefUtil.getUID(this), mType);
    }

    @Override
    public void clientCheckUpgrade(MarketClient client, List<UpgradeInfo> list) {
    }

    @Override
    public void clientDidCharge(MarketClient client, String data) {
    }

    @Override
    public void clientDidFailWithError(MarketClient client, int opCode, int statusCode, String data) {
        // Unlike ConsumeActivity, this screen shows the same detail-failure message with retry for
        // every failure, network or otherwise.
        showHint(getString(R.string.warning_get_consume_detail_failed), true);

    }

    @Override
    public void clientDidGetCategory(MarketClient client, Categorys cats) {
    }

    @Override
    public void clientDidGetComments(MarketClient client, Comments comments) {
    }

    @Override
    public void clientDidGetProducts(MarketClient client, Products products, int opcode) {
    }

    @Override
    public void clientDidGetRecommendProducts(MarketClient client, Products products) {
    }

    @Override
    public void clientDidLogin(MarketClient client, LoginItem item) {
    }

    @Override
    public void clientDidQueryChargeResult(MarketClient client, List<Order> orders) {
    }

    @Override
    public void clientDidQueryChargeResult(MarketClient client, int status) {
    }

    @Override
    public void clientDidRegistered(MarketClient client, int status) {
    }

    @Override
    public void clientDidRequireAuthentication(MarketClient client) {
    }

    @Override
    public void clientDidStart(MarketClient client, int opCode) {
    }

    @Override
    public void clientDidSyncCardInfo(MarketClient client, CardsVerifications cards) {
    }

    @Override
    public void clientDoneSuccess(MarketClient client, int opCode) {
    }

    @Override
    public void clientGetConsumeSum(MarketClient client, Consume consume) {
    }

    @Override
    public void clientGetDownloadUrl(MarketClient client, DownloadInfo downloadInfo) {

    }

    @Override
    public void clientGetMyRating(MarketClient client, int ratingScore) {
    }

    @Override
    public void clientGetProductDetail(MarketClient client, ProductDetail product) {
    }

    @Override
    public void clientNoEnoughCredit(MarketClient client, int opCode) {
    }

    @Override
    public void clientNoNeedUpdate(MarketClient client, int opCode) {
    }

    @Override
    public void clientSyncBuyLog(MarketClient client, List<BuyLog> buyLogs) {

    }

    @Override
    public void clientDidGetConsumeDetail(MarketClient client, List<PurchaseLog> purchaseLog) {
        // The reference is swapped rather than copied, so the adapter reads the callback's list
        // directly; the notify afterwards is what makes the ListView redraw.
        mLogs = purchaseLog;
        updateListView();
        showListView();
    }

    /**
     * Reads the outer mLogs on every call and keeps no copy of its own.
     */
    private final class ConsumeLogAdapter extends BaseAdapter {

        public int getCount() {
            // A null list counts as zero rows, so getView is not asked for any position.
            return mLogs == null ? 0 : mLogs.size();
        }

        public Object getItem(int position) {
            return mLogs == null ? null : mLogs.get(position);
        }

        public long getItemId(int position) {
            // The row id is simply its position.
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled: a row is inflated only when the ListView supplies no convertView,
            // and otherwise the old row's text views are overwritten.
            if (convertView == null) {
                LayoutInflater vi = LayoutInflater.from(ConsumeDetailActivity.this);
                convertView = vi.inflate(R.layout.list_item_consume_log, parent, false);
            }
            PurchaseLog log = (PurchaseLog) getItem(position);
            TextView tvTime = (TextView) convertView.findViewById(R.id.tv_time);
            TextView tvName = (TextView) convertView.findViewById(R.id.tv_name);
            TextView tvType = (TextView) convertView.findViewById(R.id.tv_type);
            TextView tvCredit = (TextView) convertView.findViewById(R.id.tv_credit);

            // log.time is treated as epoch milliseconds and shown as a date only, in the default
            // time zone, so the time of day is dropped.
            long time = log.time;
            Date date = new Date();
            date.setTime(time);
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            tvTime.setText(dateFormat.format(date));
            tvName.setText(log.name);
            // Every '#' in the category path is shown as an arrow; for example "Games#Puzzle"
            // becomes "Games->Puzzle".
            tvType.setText(log.category.replace("#", "->"));
            // The price is inserted into the duihuanquan_unit format string resource.
            tvCredit.setText(getString(R.string.duihuanquan_unit, log.price));
            return convertView;
        }
    }

    @Override
    public void clientDidGetTopic(MarketClient client, List<TopicItem> topic) {

    }
}
