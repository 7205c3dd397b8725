/*
 * Shows the comments for one product passed in the starting intent, under a header with its icon,
 * name and price, and lets a logged-in user post a new comment. Comments are fetched in pages
 * through SessionManager. The answers come back through the MarketClientListener callbacks on this
 * activity, which merge each page into the shared mComments object that the inner adapter reads.
 * The isLoading flag and startPosition tie these steps together: requestData sets the flag and
 * asks for the page at startPosition, and the success or failure callback clears it. Scrolling
 * near the end of the list asks for the next page until the server's total is reached.
 */
package com.galnovio.gfan.market;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.zalmevik.gfan.R;
import com.galnovio.gfan.common.LoginActivity;
import com.galnovio.gfan.common.PrefUtil;
import com.galnovio.gfan.market.client.MarketClient;
import com.galnovio.gfan.market.client.MarketClientListener;
import com.galnovio.gfan.market.client.SessionManager;
import com.galnovio.gfan.market.download.LocalDownloadInfo;
import com.galnovio.gfan.market.model.BuyLog;
import com.galnovio.gfan.market.model.CardsVerifications;
import com.galnovio.gfan.market.model.Categorys;
import com.galnovio.gfan.market.model.CommentItem;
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
import com.galnovio.gfan.market.util.Utilities;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Only the comment-related callbacks of MarketClientListener do any work here; the others are
 * empty, and onFling closes the screen.
 */
public class CommentActivity extends BaseActivity implements View.OnClickListener, MarketClientListener,
        AbsListView.OnScrollListener, AdapterView.OnItemSelectedListener, DialogUtil.InputDialogListener,
        DialogUtil.WarningDialogListener {

    /**
     * Number of comments asked for in each page request.
     */
    private static final int SIZE = 10;

    private static final int DIALOG_COMMENT = 1;

    private static final int DIALOG_HINT_NEED_LOGIN = 2;

    /**
     * Set while a page request is outstanding, so scroll and selection events do not send a second
     * request for the same page.
     */
    private boolean isLoading = false;

    /**
     * Server offset of the next page to fetch. It starts at 0 and moves to the last received
     * endPosition plus one after each page while more remain.
     */
    private int startPosition = 0;

    private Button btnDownload;

    private ProductItem mProductItem;

    /**
     * Holds every page received so far; endPosition and totalSize hold the values from the latest
     * page.
     */
    private Comments mComments;

    private ListView listView;

    private CommentAdapter commentAdapter;

    /**
     * Footer row shown under the list while a page is loading.
     */
    private View loadingView;

    private ImageView ivIcon;

    private TextView tvName;

    private TextView tvPrice;

    private TextView tvHint;

    private Button btnComment;

    // ** Error TipView */
    private ViewAnimator mCenterArea;

    private TextView mHintView;

    private Button mRetryButton;

    private ProgressBar mProgressBar;

    /* ** end */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_comment_list);

        initView();

        initData();
    }

    @Override
    protected void onResume() {
        // The session redirect and user agent are set again on each resume, before the base class
        // runs its own resume work.
        SessionManager.redirect(this);
        SessionManager.setUserAgent(this);
        super.onResume();
    }

    private void initView() {
        ivIcon = (ImageView) findViewById(R.id.iv_icon);
        tvName = (TextView) findViewById(R.id.tv_name);
        btnDownload = (Button) findViewById(R.id.btn_download);
        btnDownload.setOnClickListener(this);
        tvPrice = (TextView) findViewById(R.id.tv_price);
        tvHint = (TextView) findViewById(R.id.tv_hint);

        mCenterArea = (ViewAnimator) findViewById(R.id.va_center_area);
        mHintView = (TextView) findViewById(R.id.tv_hint);

        mRetryButton = (Button) findViewById(R.id.btn_retry);
        mRetryButton.setOnClickListener(this);
        mProgressBar = (ProgressBar) findViewById(R.id.pb_progress);

        listView = (ListView) findViewById(R.id.lv_product);

        listView.setOnScrollListener(this);
        listView.setOnItemSelectedListener(this);

        btnComment = (Button) findViewById(R.id.btn_comment);
        btnComment.setOnClickListener(this);

        loadingView = LayoutInflater.from(CommentActivity.this).inflate(
                R.layout.list_item_loading, null, false);
        // The footer is added here, before initData sets the adapter, because older Android
        // versions reject footers added after an adapter. The false flag keeps the footer from
        // being selectable.
        listView.addFooterView(loadingView, null, false);
    }

    private void initData() {
        SessionManager.redirect(this);

        SessionManager.setUserAgent(this);

        // When the extra is missing, nothing below runs, so no adapter is set and no request is
        // made.
        mProductItem = getIntent()
                .getParcelableExtra(Constants.EXTRA_KEY_PRODUCT_ITEM);
        if (mProductItem != null) {

            tvHint.setText(getString(R.string.loading));

            // Category 1 shows the free label, and 2 shows the price formatted with the
            // duihuanquan_unit string; any other value leaves the price view as laid out.
            switch (mProductItem.payCategroy) {
                case 1:
                    tvPrice.setText(R.string.free);
                    break;
                case 2:
                    tvPrice.setText(getString(R.string.duihuanquan_unit, mProductItem.price));
                    break;
            }

            // The lookup uses the user id when logged in and -1 otherwise. The bought list is
            // checked only when no local download record exists, and a match replaces the price
            // with the bought label.
            LocalDownloadInfo downloadInfo = DBUtil.getDownloadInfo(this, mProductItem.pId,
                    PrefUtil.isLogin(this) ? PrefUtil.getUID(this) : -1);
            if (downloadInfo == null) {
                if (Utilities.haveBuy(mProductItem.pId, DBUtil.getUpdateBuyedList(this))) {
                    tvPrice.setText(R.string.have_buy);
                }
            }
            // A Screenshot at position 0 carrying the icon URL and MD5 is used as the key for
            // finding the cached icon file; if nothing is cached, the default icon is shown
            // instead.
            Screenshot screenshot = new Screenshot();
            screenshot.id = mProductItem.pId;
            screenshot.position = 0;
            screenshot.url = mProductItem.iconUrl;
            screenshot.MD5 = mProductItem.iconMD5;
            File file = Utilities.getCacheFile(this, screenshot);
            if (!file.exists()) {
                ivIcon.setImageResource(R.drawable.default_icon);
            } else {
                Bitmap bmp = Utilities.createFromPath(file);
                ivIcon.setImageBitmap(bmp);
            }
            tvName.setText(mProductItem.name);

            // mComments must exist before the adapter is set, because the adapter's getCount reads
            // it directly.
            mComments = new Comments();
            commentAdapter = new CommentAdapter();
            listView.setAdapter(commentAdapter);

            // Fetches the first page, since startPosition is still 0.
            requestData();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_download:
                onClickDownload();
                break;
            case R.id.btn_comment:
                onClickComment();
                break;
            case R.id.btn_retry:
                // Puts the center area back into its loading state, then asks again for the page
                // at the unchanged startPosition.
                showLoadingHint();
                requestData();
                break;
        }
    }

    private void onClickDownload() {
    }

    /**
     * Logged-in users get the comment input dialog; others get a yes/no warning whose OK button
     * opens the login screen.
     */
    private void onClickComment() {
        if (PrefUtil.isLogin(this)) {
            showDialog(DIALOG_COMMENT);
        } else {
            showDialog(DIALOG_HINT_NEED_LOGIN);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The activity framework calls this on the first showDialog for an id, then keeps and
        // reuses the returned dialog for later calls with that id. Both dialogs report back to
        // this activity through the DialogUtil listener interfaces.
        Dialog dialog = null;
        switch (id) {
            case DIALOG_COMMENT:
                dialog = DialogUtil.createCommentDialog(this, id, this);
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

    @Override
    public void onWarningDialogCancel(int id) {

    }

    @Override
    public void onWarningDialogOK(int id) {
        switch (id) {
            case DIALOG_HINT_NEED_LOGIN:
                Intent intent = new Intent(this, LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onInputDialogCancel(int id) {

    }

    @Override
    public void onInputDialogOK(int id, String value) {
        // Empty or null text is rejected with a toast and nothing is sent. Otherwise the comment
        // is posted, and the outcome arrives later as OP_ADD_COMMENT in clientDoneSuccess or
        // clientDidFailWithError.
        if (!TextUtils.isEmpty(value)) {
            SessionManager.addComment(mProductItem.pId, PrefUtil.getUID(this), value);
        } else {
            Toast.makeText(this, R.string.warning_comment_fail_empty, Toast.LENGTH_SHORT).show();
        }
    }

    private void requestData() {
        // The flag is set before the call so the footer becomes visible and no other request
        // starts until a callback clears it.
        isLoading = true;
        updateProgressBar();
        SessionManager.getComments(mProductItem.pId, SIZE, startPosition);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
        // Selection changes, such as moving through the list with keys, use the same end-of-list
        // check as scrolling.
        int endPosition = parent.getLastVisiblePosition();
        loadNextData(endPosition);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:// 空闲状态
            case AbsListView.OnScrollListener.SCROLL_STATE_FLING:// 滚动状态
            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:// 触摸后滚动
                // Every scroll state runs the same check, so the next page can be requested when
                // the user starts scrolling, while flinging, and when the list stops.
                int endPosition = view.getLastVisiblePosition();
                loadNextData(endPosition);
                break;
        }
    }

    private void loadNextData(int endPosition) {
        // The count comes from the list's own adapter, which includes the loading footer. With 10
        // comments plus the footer the count is 11, so a last visible position of 6 or more starts
        // the next request, as long as none is in flight and more remain.
        int count = listView.getAdapter().getCount();
        if (!isLoading && isNeedLoading()) {
            if (endPosition >= count - 5) {
                requestData();
            }
        }
    }

    private boolean isNeedLoading() {
        // endPosition is the server offset of the last received comment. With totalSize 25 and
        // pages of 10, endPosition 9 and 19 give true, while 24 gives false and paging stops.
        return mComments.endPosition < mComments.totalSize - 1;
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

        // Child 0 of the center area is the hint pane, shared by the error and loading states;
        // withRetry shows the retry button only when another attempt is offered.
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
        // Child 1 of the center area is the comment list itself.
        mCenterArea.setDisplayedChild(1);
    }

    private void updateListView() {
        commentAdapter.notifyDataSetChanged();
    }

    /**
     * Appends the new page and takes over its position and total, so each page is expected to
     * follow the one before it.
     */
    private void mergeComments(Comments oldComments, Comments newComments) {
        oldComments.endPosition = newComments.endPosition;
        oldComments.totalSize = newComments.totalSize;
        oldComments.commentList.addAll(newComments.commentList);
    }

    @Override
    public void clientCheckUpgrade(MarketClient client, List<UpgradeInfo> upgradeList) {

    }

    @Override
    public void clientDidFailWithError(MarketClient client, int opCode, int statusCode, String error) {
        // For a failed comment page, the flag is cleared so a later scroll or the retry button can
        // ask again. A network status gets its own message and any other status gets the generic
        // one. A failed post only shows a toast.
        switch (opCode) {
            case MarketClient.OP_GET_COMMENTS:
                isLoading = false;
                updateProgressBar();
                String errorInfo;
                if (statusCode == MarketClient.SC_NETWORK) {
                    errorInfo = getString(R.string.warning_netword_error);
                } else {
                    errorInfo = getString(R.string.warning_get_product_error);
                }
                showHint(errorInfo, true);
                break;
            case MarketClient.OP_ADD_COMMENT:
                Toast.makeText(this, R.string.hint_comment_fail, Toast.LENGTH_SHORT).show();
                break;
        }
    }

    @Override
    public void clientDidGetCategory(MarketClient client, Categorys categorys) {

    }

    @Override
    public void clientDidGetComments(MarketClient client, Comments comments) {
        // The footer is hidden before merging. startPosition moves forward only while more
        // comments remain, so after the last page it keeps pointing at that page.
        isLoading = false;
        updateProgressBar();
        mergeComments(mComments, comments);
        if (isNeedLoading()) {
            startPosition = mComments.endPosition + 1;
        }

        // The count shown is the server's total, not the number of comments loaded so far.
        tvHint.setText(getString(R.string.hint_comment_num, mComments.totalSize));

        updateListView();
        showListView();

        // The toast appears only when nothing at all has been loaded, even after this page.
        if (mComments.commentList.isEmpty()) {
            Toast.makeText(this, R.string.hint_no_comments, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void clientDidGetProducts(MarketClient client, Products products, int opCode) {

    }

    @Override
    public void clientDidGetRecommendProducts(MarketClient client, Products products) {

    }

    @Override
    public void clientDidLogin(MarketClient client, LoginItem item) {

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
    public void clientDoneSuccess(MarketClient client, int opCode) {
        switch (opCode) {
            case MarketClient.OP_ADD_COMMENT:
                // A successful comment post is reported with a toast only; the shown list is left
                // as it is.
                Toast.makeText(this, R.string.hint_comment_success, Toast.LENGTH_SHORT).show();
                break;
        }
    }

    @Override
    public void clientGetConsumeSum(MarketClient client, Consume consume) {

    }

    @Override
    public void clientGetDownloadUrl(MarketClient client, DownloadInfo product) {

    }

    @Override
    public void clientGetMyRating(MarketClient client, int ratingValue) {

    }

    @Override
    public void clientGetProductDetail(MarketClient client, ProductDetail detailInfo) {

    }

    @Override
    public void clientNoEnoughCredit(MarketClient client, int need) {

    }

    @Override
    public void clientNoNeedUpdate(MarketClient client, int opCode) {

    }

    @Override
    public void clientSyncBuyLog(MarketClient client, List<BuyLog> log) {

    }

    @Override
    public void onFling() {
        // A fling gesture reported by the base activity closes this screen.
        finish();
    }

    @Override
    public void clientDidCharge(MarketClient client, String charge) {

    }

    @Override
    public void clientDidQueryChargeResult(MarketClient client, List<Order> orders) {

    }

    @Override
    public void clientDidQueryChargeResult(MarketClient client, int status) {

    }

    @Override
    public void clientDidSyncCardInfo(MarketClient client, CardsVerifications cards) {

    }

    @Override
    public void clientDidGetConsumeDetail(MarketClient client, List<PurchaseLog> logs) {

    }

    @Override
    public void clientDidGetTopic(MarketClient client, List<TopicItem> topic) {
    }

    /**
     * Reads mComments through the outer activity, so merging a page and calling
     * notifyDataSetChanged is enough to show it.
     */
    private final class CommentAdapter extends BaseAdapter implements View.OnClickListener {

        @Override
        public int getCount() {
            // A null list counts as empty.
            return mComments.commentList == null ? 0 : mComments.commentList.size();
        }

        @Override
        public Object getItem(int position) {
            return mComments.commentList == null ? null : mComments.commentList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            // A row is inflated only when no recycled view is given; a recycled row keeps its
            // views, and only their texts are replaced.
            if (convertView == null) {
                new LinearLayout(CommentActivity.this);
                view = LayoutInflater.from(CommentActivity.this).inflate(
                        R.layout.list_item_comment, parent, false);
            } else {
                view = convertView;
            }

            CommentItem item = (CommentItem) getItem(position);

            TextView tvAuthor = (TextView) view.findViewById(R.id.tv_author);
            TextView tvTime = (TextView) view.findViewById(R.id.tv_time);
            TextView tvComment = (TextView) view.findViewById(R.id.tv_comment);

            tvAuthor.setText(item.author);

            // The date is taken as milliseconds since the epoch and shown as year-month-day
            // hour:minute in the device's default time zone.
            long time = item.date;
            Date date = new Date();
            date.setTime(time);
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            tvTime.setText(dateFormat.format(date));

            tvComment.setText(item.comment);

            return view;
        }

        @Override
        public void onClick(View v) {

        }

    }

}
