/*
 * Shows the signed-in user's spending summary: a balance, plus an app count and an amount for
 * today, this week, this month and all time. initData stores this screen's title in slot 1 of the
 * Navigate singleton. It then calls SessionManager.redirect and setUserAgent with this activity
 * and requests the summary for the stored UID. When clientGetConsumeSum is called, the Consume is
 * kept in mConsume and copied into the text views, and the ViewAnimator switches to its content
 * child; clientDidFailWithError instead shows child 0 with a message and a retry button. Tapping
 * one of the four period rows opens ConsumeDetailActivity with the matching type extra, and most
 * other listener callbacks are left empty.
 */
package com.galnovio.gfan.market;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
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

import java.util.List;

/**
 * 消费主页
 */
public class ConsumeActivity extends BaseActivity implements View.OnClickListener, MarketClientListener {

    /**
     * Summary last passed to clientGetConsumeSum; it is null until then, and updateView changes
     * nothing while it is null.
     */
    private Consume mConsume;

    /**
     * Two-child switcher: child 0 holds the hint text, progress bar and retry button, and child 1
     * holds the summary content. showHint and showLoadingHint select child 0, and showContentView
     * selects child 1.
     */
    private ViewAnimator mCenterArea;
    private TextView mHintView;
    private Button mRetryButton;
    private ProgressBar mProgressBar;

    private ImageButton ivHome;
    private ImageButton ivMydownload;
    private ImageButton ibSearch;
    private TextView tvTitle;
    private TextView tvWelcome;//欢迎
    private TextView tvCredit;//兑换券余额

    /**
     * Each period has a count view, filled from a ...AppAmount field, and a money view, filled
     * from a ...OAmount field, both set in updateView.
     */
    private TextView tvDayNum;
    private TextView tvDayMoney;
    private TextView tvWeekNum;
    private TextView tvWeekMoney;
    private TextView tvMonthNum;
    private TextView tvMonthMoney;
    private TextView tvAllNum;
    private TextView tvAllMoney;

    /**
     * Clickable period rows; onClick maps each one to a Constants.CONSUME_TYPE_* value for the
     * detail screen.
     */
    private LinearLayout layoutDay;
    private LinearLayout layoutWeek;
    private LinearLayout layoutMonth;
    private LinearLayout layoutAll;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initView, because every findViewById there resolves
        // against it.
        setContentView(R.layout.activity_consume_detail);
        initView();
        // initData writes into tvTitle, so it must run after initView has looked that view up.
        initData();
    }

    @Override
    protected void onResume() {
        // These calls run again on every resume, so they are repeated when the user comes back
        // from the detail screen or any other activity, not only at creation.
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
        // The download and search buttons of the shared title bar are hidden on this screen.
        ivMydownload.setVisibility(View.GONE);

        ibSearch = (ImageButton) findViewById(R.id.ib_search);
        ibSearch.setVisibility(View.GONE);

        tvWelcome = (TextView) findViewById(R.id.tv_welcome);
        tvCredit = (TextView) findViewById(R.id.tv_credit);

        tvDayNum = (TextView) findViewById(R.id.tv_dayConsumeNum);
        tvDayMoney = (TextView) findViewById(R.id.tv_dayConsumeMoney);
        tvWeekNum = (TextView) findViewById(R.id.tv_weekConsumeNum);
        tvWeekMoney = (TextView) findViewById(R.id.tv_weekConsumeMoney);
        tvMonthNum = (TextView) findViewById(R.id.tv_monthConsumeNum);
        tvMonthMoney = (TextView) findViewById(R.id.tv_monthConsumeMoney);
        tvAllNum = (TextView) findViewById(R.id.tv_allConsumeNum);
        tvAllMoney = (TextView) findViewById(R.id.tv_allConsumeMoney);

        layoutDay = (LinearLayout) findViewById(R.id.layout_day);
        layoutDay.setOnClickListener(this);
        layoutWeek = (LinearLayout) findViewById(R.id.layout_week);
        layoutWeek.setOnClickListener(this);
        layoutMonth = (LinearLayout) findViewById(R.id.layout_month);
        layoutMonth.setOnClickListener(this);
        layoutAll = (LinearLayout) findViewById(R.id.layout_all);
        layoutAll.setOnClickListener(this);

        mCenterArea = (ViewAnimator) findViewById(R.id.va_center_area);
        mHintView = (TextView) findViewById(R.id.tv_hint);
        mRetryButton = (Button) findViewById(R.id.btn_retry);
        mRetryButton.setOnClickListener(this);
        mProgressBar = (ProgressBar) findViewById(R.id.pb_progress);
    }

    private void initData() {

        // Slot 1 of the shared Navigate singleton gets this screen's title and class, and the
        // title bar reads the name back from that same slot; ConsumeDetailActivity writes the same
        // slot with ConsumeActivity.class.
        Navigate navigate = Navigate.getInstance();
        navigate.setNavigate(1, this.getString(R.string.title_consume), ConsumeActivity.class);
        tvTitle.setText(navigate.getNavigateName(1));

        // No loading hint is set before this first request, so until a callback arrives the screen
        // shows whichever child the layout starts with.
        SessionManager.redirect(this);
        SessionManager.setUserAgent(this);
        requestData();
    }

    private void updateView() {

        if (mConsume != null) {
            // The welcome line shows the stored market username rather than a field of Consume;
            // each number below appears as its plain String.valueOf text, with no unit or
            // rounding.
            tvWelcome.setText(PrefUtil.getMarketUsername(this));
            tvCredit.setText(String.valueOf(mConsume.accountBalance));
            tvDayNum.setText(String.valueOf(mConsume.dayAppAmount));
            tvDayMoney.setText(String.valueOf(mConsume.dayOAmount));
            tvWeekNum.setText(String.valueOf(mConsume.weekAppAmount));
            tvWeekMoney.setText(String.valueOf(mConsume.weekOAmount));
            tvMonthNum.setText(String.valueOf(mConsume.monthAppAmount));
            tvMonthMoney.setText(String.valueOf(mConsume.monthOAmount));
            tvAllNum.setText(String.valueOf(mConsume.totalAppAmount));
            tvAllMoney.setText(String.valueOf(mConsume.totalOAmount));
        }

    }

    /**
     * Error or notice state: hides the progress bar, shows the retry button only when needRetry is
     * true, and switches to child 0.
     */
    private void showHint(String message, boolean needRetry) {
        mHintView.setText(message);
        mProgressBar.setVisibility(View.GONE);
        mRetryButton.setVisibility(needRetry ? View.VISIBLE : View.GONE);
        mCenterArea.setDisplayedChild(0);
    }

    /**
     * Loading state: the retry button is hidden, so it cannot be tapped again while the spinner is
     * showing.
     */
    private void showLoadingHint() {
        mHintView.setText(R.string.loading);
        mProgressBar.setVisibility(View.VISIBLE);
        mRetryButton.setVisibility(View.GONE);
        mCenterArea.setDisplayedChild(0);
    }

    /**
     * Only the progress bar and the displayed child change; the hint text is left as it was,
     * hidden behind child 1.
     */
    private void showContentView() {
        mProgressBar.setVisibility(View.GONE);
        mCenterArea.setDisplayedChild(1);
    }

    /**
     * Dispatches on the view id; an id that is not listed falls through with no action.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_retry:
                onClickRetry();
                break;
            case R.id.layout_day:
                forwardConsumeDetail(Constants.CONSUME_TYPE_DAY);
                break;
            case R.id.layout_week:
                forwardConsumeDetail(Constants.CONSUME_TYPE_WEEK);
                break;
            case R.id.layout_month:
                forwardConsumeDetail(Constants.CONSUME_TYPE_MONTH);
                break;
            case R.id.layout_all:
                forwardConsumeDetail(Constants.CONSUME_TYPE_ALL);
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

    private void forwardConsumeDetail(String type) {

        // The type string travels under EXTRA_KEY_CONSUME_TYPE and is read back in
        // ConsumeDetailActivity.initData.
        Intent intent = new Intent(this, ConsumeDetailActivity.class);
        intent.putExtra(Constants.EXTRA_KEY_CONSUME_TYPE, type);
        intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        startActivity(intent);
    }

    private void onClickRetry() {
        // Switches back to the loading state first, then repeats the same summary request.
        showLoadingHint();
        requestData();
    }

    @Override
    public void clientCheckUpgrade(MarketClient client, List<UpgradeInfo> list) {
    }

    @Override
    public void clientDidCharge(MarketClient client, String data) {
    }

    @Override
    public void clientDidFailWithError(MarketClient client, int opCode, int statusCode, String data) {
        // opCode is not checked, so any failure reported here replaces the screen. SC_NETWORK gets
        // the network message and every other status gets the summary-failure message, and both
        // offer retry.
        if (statusCode == MarketClient.SC_NETWORK) { // 网络错误
            showHint(getString(R.string.warning_netword_error), true);
        } else {
            showHint(getString(R.string.warning_get_consume_error), true);
        }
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
        // The result is stored before updateView reads it; a null consume leaves the old text in
        // place but still switches to the content child.
        mConsume = consume;
        updateView();
        showContentView();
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

    private void requestData() {
        // The UID is read from PrefUtil on each call, so a retry uses whatever UID is stored at
        // that moment.
        SessionManager.getConsumeSum(PrefUtil.getUID(this));
    }

    @Override
    public void clientDidGetConsumeDetail(MarketClient client, List<PurchaseLog> purchaseLog) {

    }

    @Override
    public void clientDidGetTopic(MarketClient client, List<TopicItem> topic) {

    }

}
