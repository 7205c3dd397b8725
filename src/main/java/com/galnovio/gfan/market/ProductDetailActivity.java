/*
 * Shows the detail screen for one product taken from the launching intent and drives its download,
 * install, open, uninstall, purchase, rating and comment actions. onCreate builds the views, then
 * fills what the summary ProductItem allows and sends requests through SessionManager. The replies
 * are handled in the MarketClientListener callbacks near the end, which store mProductDetail,
 * merge comment pages into mComments and switch the button panels. Button state is rebuilt from
 * the local download database in updateBtnView on resume and on install or uninstall broadcasts.
 * Screenshots come from a disk cache filled by an ImageDownloadDaemon whose refresh callback
 * redraws on the UI thread. Fields such as isLoading, startPosition, canFinish and the two success
 * flags carry state between a request and its reply.
 */
package com.galnovio.gfan.market;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.KeyEvent;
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.zalmevik.gfan.R;
import com.galnovio.gfan.bbs.common.LoadingDrawable;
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
import com.galnovio.gfan.market.util.ImageDownloadDaemon;
import com.galnovio.gfan.market.util.Navigate;
import com.galnovio.gfan.market.util.Utilities;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * One activity implements every listener itself, so the same instance receives clicks, tab
 * changes, list scrolling and selection, dialog results, screenshot refreshes and network replies.
 * The empty methods exist only because the interfaces require them.
 */
public class ProductDetailActivity extends Activity implements View.OnClickListener,
        MarketClientListener, ImageDownloadDaemon.RefreshScreenshot, DialogUtil.RatingDialogListener,
        DialogUtil.WarningDialogListener, DialogUtil.InputDialogListener, RadioGroup.OnCheckedChangeListener,
        AbsListView.OnScrollListener, AdapterView.OnItemSelectedListener {

    /**
     * Dialog ids go to showDialog, come back into onCreateDialog and reach the dialog listener
     * callbacks, which switch on them to tell which dialog answered. They must stay distinct from
     * one another.
     */
    private static final int DIALOG_RATING = 0;
    private static final int DIALOG_HINT_NEED_LOGIN = 1;
    private static final int DIALOG_PURCHASE = 2;
    private static final int DIALOG_HINT_NEED_ACTIVE = 3;
    private static final int DIALOG_COMMENT = 4;
    private static final int DIALOG_NO_BALANCE = 5;

    /**
     * Number of comments asked for per page; together with startPosition it gives the window
     * requested from the server.
     */
    private static final int SIZE = 10;
    
    private TextView tvDownloadNum;
    private TextView tvName;
    private TextView tvSize;
    private TextView tvPublish;
    private TextView tvVersion;
    private TextView tvAuthor;
    private TextView tvPrice;
    private RatingBar rbRating;
    private TextView tvRating;
    private TextView tvRatingNum;

    /**
     * Five screenshot slots matching screenshot1 to screenshot5 of the detail and cache positions
     * 1 to 5; cache position 0 is used for the icon.
     */
    private ImageView ivScreenshot1;
    private ImageView ivScreenshot2;
    private ImageView ivScreenshot3;
    private ImageView ivScreenshot4;
    private ImageView ivScreenshot5;

    private TextView tvDescription;
    private TextView tvComment;
    private RadioGroup rgTab;
    private RadioButton rbAppDes;
    private RadioButton rbRatingtab;

    private ImageView ivIcon;
    private ImageButton ivMydownload;
    private ImageButton ivHome;
    private TextView tvTitle;
    
    private Button btnDownload;
    private Button btnOpen;
    private Button btnUninstall;
    private Button btnRating;
    private View layoutPurchase;
    private View layoutInstalling;
    private ProgressBar pbLoading;
    
    /**
     * Summary passed in the launching intent under EXTRA_KEY_PRODUCT_ITEM; almost every method
     * reads it, from initData onward.
     */
    private ProductItem mProductItem;
    /**
     * Null until clientGetProductDetail stores the reply. Screenshot click listeners are attached
     * only in updateView and the uninstall button is enabled only after the reply, so those paths
     * see it set.
     */
    private ProductDetail mProductDetail;
    private ImageDownloadDaemon screenshotDownloader;

    /**
     * Child 0 is the hint and loading panel, child 1 the comment list, child 2 the description;
     * showHint, showLoadingHint, showListView and showDesView switch between them.
     */
    private ViewAnimator mCenterArea;
    private TextView mHintView;
    private Button mRetryButton;
    private ProgressBar mProgressBar;
    private ListView listView;
    private CommentAdapter commentAdapter;
    /**
     * List footer visible while a comment page is being fetched; updateProgressBar ties its
     * visibility to isLoading.
     */
    private View loadingView;

    private TextView tvRatingComment;
    private LinearLayout layoutClickRating;
    private RatingBar rbHintRating;
    private ImageButton ibSearch;
    private ImageView ivDividerRating;
    private LinearLayout layoutPostComment;
    
    /**
     * True from requestData until the comment reply or its failure arrives; it blocks a second
     * page request and drives the footer.
     */
    private boolean isLoading = false;
    /**
     * Offset of the next comment page; it advances to endPosition + 1 after each reply while more
     * comments remain, and stays put after a failure so Retry asks for the same page.
     */
    private int startPosition = 0;
    
    /**
     * Last row read from the local download database for this product and user, or null when there
     * is none; onClickOpen and the install action read it.
     */
    private LocalDownloadInfo downloadInfo;
    /**
     * The user's rating as reported by the server, 5 until then; the rating dialog opens at 5
     * whenever this is zero or below.
     */
    private int myRating = 5;
    /**
     * Rating just submitted; it becomes myRating only when the server confirms it in
     * clientDoneSuccess.
     */
    private int addRating = 0;
    /**
     * Tab checked last; comment replies redraw the list only while this is the comment tab.
     */
    private int mCheckedId = -1;
    /**
     * The next two flags join the rating reply and the detail reply, which may arrive in either
     * order; the second one to arrive shows the rating row.
     */
    private boolean getRatingSuccess = false;
    private boolean getDetailSuccess = false;
    
    /**
     * All comment pages loaded so far; its endPosition and totalSize decide whether another page
     * is needed.
     */
    private Comments mComments;
    
    /**
     * False while a download URL request is pending; onKeyDown swallows Back until the URL arrives
     * or the request fails.
     */
    private boolean canFinish = true;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initView must run before initData, because initData writes into the views it looks up.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_detail);
        initView();
        initData();
    }

    @Override
    protected void onResume() {
        // Button state is rebuilt each time the screen comes to the front, so an install or
        // download finished elsewhere shows here.
        updateBtnView();
        
        SessionManager.redirect(this);
        SessionManager.setUserAgent(this);

        // For a logged-in user whose copy is installed, the rating is fetched and the rating
        // button disabled; a failed fetch re-enables it in clientDidFailWithError.
        if (PrefUtil.isLogin(this)) {
            LocalDownloadInfo info = DBUtil.getDownloadInfo(this, mProductItem.pId,
                    PrefUtil.getUID(this));
            if (info != null && info.status == Constants.STATUS_INSTALLED) {
                SessionManager.getMyRating(PrefUtil.getUID(this), mProductItem.pId);
                btnRating.setEnabled(false);
            }
        }
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Each of these undoes a start made in initData; unregisterReceiver throws
        // IllegalArgumentException if the receiver was never registered.
        screenshotDownloader.onDestroyed();
        unregisterReceiver(installReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Returning false without calling super skips the default Back handling that would
                // finish the activity, so the screen stays while a download URL is pending.
                if(!canFinish){
                    return false;
                }else{
                    return super.onKeyDown(keyCode, event);
                }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Looks up every view and makes this activity the listener for clicks, tabs, scrolling and
     * item selection. The screenshot views get their click listener later, in updateView.
     */
    private void initView() {
        ivHome = (ImageButton) findViewById(R.id.ib_logo);
        ivHome.setOnClickListener(this);

        tvTitle = (TextView) findViewById(R.id.tv_title);
        
        ivMydownload = (ImageButton) findViewById(R.id.ib_mydownload);
        ivMydownload.setOnClickListener(this);

        ibSearch = (ImageButton) findViewById(R.id.ib_search);
        ibSearch.setOnClickListener(this);

        ivIcon = (ImageView) findViewById(R.id.iv_icon);
        tvDownloadNum = (TextView) findViewById(R.id.tv_downloadNum);
        tvName = (TextView) findViewById(R.id.tv_name);
        tvSize = (TextView) findViewById(R.id.tv_size);
        tvPublish = (TextView) findViewById(R.id.tv_publish);
        tvVersion = (TextView) findViewById(R.id.tv_version);
        tvAuthor = (TextView) findViewById(R.id.tv_author);

        btnDownload = (Button) findViewById(R.id.btn_download);
        btnDownload.setOnClickListener(this);
        btnOpen = (Button) findViewById(R.id.btn_open);
        btnOpen.setOnClickListener(this);
        btnUninstall = (Button) findViewById(R.id.btn_uninstall);
        btnUninstall.setOnClickListener(this);

        tvPrice = (TextView) findViewById(R.id.tv_price);
        rbRating = (RatingBar) findViewById(R.id.rb_rating);
        tvRating = (TextView) findViewById(R.id.tv_rating);
        tvRatingNum = (TextView) findViewById(R.id.tv_ratingNum);
        btnRating = (Button) findViewById(R.id.btn_rating);
        btnRating.setOnClickListener(this);
        
        ivScreenshot1 = (ImageView) findViewById(R.id.iv_screenshot1);
        ivScreenshot2 = (ImageView) findViewById(R.id.iv_screenshot2);
        ivScreenshot3 = (ImageView) findViewById(R.id.iv_screenshot3);
        ivScreenshot4 = (ImageView) findViewById(R.id.iv_screenshot4);
        ivScreenshot5 = (ImageView) findViewById(R.id.iv_screenshot5);
        tvDescription = (TextView) findViewById(R.id.tv_description);
        
        layoutPurchase = findViewById(R.id.layout_purchase);
        layoutInstalling = findViewById(R.id.layout_installing);
        pbLoading = (ProgressBar) findViewById(R.id.pb_loading);
        // The install progress spinner uses the app's own loading drawable instead of the default.
        LoadingDrawable loadingDrawable = new LoadingDrawable(getApplicationContext());
        pbLoading.setIndeterminateDrawable(loadingDrawable);
        
        tvComment = (TextView) findViewById(R.id.tv_click_comment);
        tvComment.setOnClickListener(this);
        rgTab = (RadioGroup) findViewById(R.id.rg_tab);
        rbAppDes = (RadioButton) findViewById(R.id.rb_app_des);
        rbRatingtab = (RadioButton) findViewById(R.id.rb_ratingtab);
        rgTab.setOnCheckedChangeListener(this);
        
        mCenterArea = (ViewAnimator) findViewById(R.id.va_center_area);
        mHintView = (TextView) findViewById(R.id.tv_hint);
        mRetryButton = (Button) findViewById(R.id.btn_retry);
        mRetryButton.setOnClickListener(this);
        mProgressBar = (ProgressBar) findViewById(R.id.pb_progress);
        
        tvRatingComment = (TextView)findViewById(R.id.tv_lable_rating_comment);

        layoutClickRating = (LinearLayout)findViewById(R.id.layoutClickRatings);
        layoutClickRating.setOnClickListener(this);

        rbHintRating = (RatingBar) findViewById(R.id.myRatingsView);

        ivDividerRating = (ImageView) findViewById(R.id.iv_divider);
        layoutPostComment = (LinearLayout) findViewById(R.id.postMoments);
        layoutPostComment.setOnClickListener(this);
        
        
        listView = (ListView) findViewById(R.id.lv_product);
        listView.setOnScrollListener(this);
        listView.setOnItemSelectedListener(this);
        loadingView = LayoutInflater.from(this).inflate(R.layout.list_item_loading, null, false);
        // Added as a footer that cannot be selected; from here on listView.getAdapter() returns a
        // wrapper whose count includes this footer, which loadNextData relies on.
        listView.addFooterView(loadingView, null, false);
    }
    
    private void initData() {
        // Registers the install receiver first, then sets the title, starts the screenshot daemon,
        // reads the product and fills what the summary allows before the full detail is requested.
        registerIntentReceivers();

        Navigate navigate = Navigate.getInstance();
        // Navigation entry 1 is set to this screen and its stored name is shown as the title.
        navigate.setNavigate(1, getString(R.string.title_product_detail),
                ProductDetailActivity.class);
        tvTitle.setText(navigate.getNavigateName(1));
        
        screenshotDownloader = new ImageDownloadDaemon(this, true);
        screenshotDownloader.setListener(this);
        // The daemon must be running before scheduleDownloadScreenshot is first used, which the
        // icon lookup just below may do.
        screenshotDownloader.start();
        
        SessionManager.redirect(this);
        SessionManager.setUserAgent(this);
        
        mProductItem = getIntent().getParcelableExtra(
                Constants.EXTRA_KEY_PRODUCT_ITEM);
        // When the intent carries no product, none of the fields set below are filled.
        if (mProductItem != null) {
            // payCategroy 1 shows a free download with tag 1, and 2 shows a buy button with tag 3
            // and the price; other values set neither text nor tag here.
            switch (mProductItem.payCategroy) {
                case 1:
                    btnDownload.setText(R.string.download);
                    // The tag picks the action in onClickDownload: 1 asks for a download URL, 2
                    // installs the downloaded file, 3 starts a purchase.
                    btnDownload.setTag(1);
                    tvPrice.setTextColor(Color.parseColor("#72ff00"));
                    tvPrice.setText(R.string.free);
                    break;
                case 2:
                    btnDownload.setText(R.string.buy);
                    btnDownload.setTag(3);
                    tvPrice.setTextColor(Color.parseColor("#ffba00"));
                    tvPrice.setText(getString(R.string.duihuanquan_unit, mProductItem.price));
                    break;
            }
            
            // The icon is cached as position 0 of this product; a cached file is shown at once,
            // otherwise a placeholder is shown and a download queued. refreshScreenshot redraws
            // through updateScreenshot, which does so only once the detail has arrived.
            Screenshot screenshot = new Screenshot();
            screenshot.id = mProductItem.pId;
            screenshot.position = 0;
            screenshot.url = mProductItem.iconUrl;
            screenshot.MD5 = mProductItem.iconMD5;
            File file = Utilities.getCacheFile(this, screenshot);
            if (!file.exists()) {
                ivIcon.setImageResource(R.drawable.default_icon);
                scheduleDownloadScreenshot(screenshot);
            } else {
                ivIcon.setImageBitmap(Utilities.createFromPath(file));
            }
            
            tvName.setText(mProductItem.name);
            tvSize.setText(Utilities.getSizeString(mProductItem.appSize));
            // The stored rating is ten times the star value: 45 becomes 4.5 stars and the text
            // "4.5".
            float rating = mProductItem.rating / 10.0f;
            rbRating.setRating(rating);
            tvRating.setText(String.valueOf(rating));
            rbRatingtab.setText(R.string.comment_lab_no_num);
            // For sourceType 1 the comment tab is disabled, and showRatingView also returns early.
            if (mProductItem.sourceType == 1) {
                rbRatingtab.setEnabled(false);
            }
            
            // The reply lands in clientGetProductDetail, which re-enables the two buttons disabled
            // just below.
            SessionManager.getProductDetail(-1, mProductItem.pId, mProductItem.sourceType);
            
            // 下载按钮先不可用，请求成功后再可用
            btnDownload.setEnabled(false);
            btnUninstall.setEnabled(false);
            // Checking the description tab calls onCheckedChanged when it changes the selection,
            // which shows center child 2 and records mCheckedId.
            rgTab.check(R.id.rb_app_des);
            
            mComments = new Comments();
            // The adapter reads mComments directly in getCount and getView, so merging a page and
            // notifying is enough to show it.
            commentAdapter = new CommentAdapter();
            listView.setAdapter(commentAdapter);
        }
    }
    
    /**
     * Starts from the download button alone, then picks a state from the local record: a status
     * below STATUS_DOWNLOADED shows the installing panel, exactly downloaded shows Install with
     * tag 2, and anything higher shows Open and Uninstall. This relies on the status constants
     * growing in that order.
     */
    private void updateBtnView() {
        btnDownload.setVisibility(View.VISIBLE);
        btnOpen.setVisibility(View.GONE);
        btnUninstall.setVisibility(View.GONE);
        
        // 设置Button状态
        downloadInfo = DBUtil.getDownloadInfo(this, mProductItem.pId,
                PrefUtil.isLogin(this) ? PrefUtil.getUID(this) : -1);
        if (downloadInfo != null) {
            if (downloadInfo.status < Constants.STATUS_DOWNLOADED) {
                showInstallingView();
            } else if (downloadInfo.status == Constants.STATUS_DOWNLOADED) {
                showPurchaseView();
                btnDownload.setText(R.string.install);
                btnDownload.setTag(2);
            } else {
                showPurchaseView();
                btnDownload.setVisibility(View.GONE);
                btnOpen.setVisibility(View.VISIBLE);
                btnUninstall.setVisibility(View.VISIBLE);
            }
        } else {
            // With no local record the free or paid choice is made again; a paid product found in
            // the local bought list shows Download with tag 1 and the bought text in place of the
            // price.
            switch (mProductItem.payCategroy) {
                case 1:
                    btnDownload.setText(R.string.download);
                    btnDownload.setTag(1);
                    tvPrice.setTextColor(Color.parseColor("#72ff00"));
                    tvPrice.setText(R.string.free);
                    break;
                case 2:
                    if (Utilities.haveBuy(mProductItem.pId, DBUtil.getUpdateBuyedList(this))) {
                        btnDownload.setText(R.string.download);
                        btnDownload.setTag(1);
                        tvPrice.setTextColor(Color.parseColor("#72ff00"));
                        tvPrice.setText(R.string.have_buy);
                    } else {
                        btnDownload.setText(R.string.buy);
                        btnDownload.setTag(3);
                        tvPrice.setTextColor(Color.parseColor("#ffba00"));
                        tvPrice.setText(getString(R.string.duihuanquan_unit, mProductItem.price));
                    }
                    break;
            }
        }
    }

    /**
     * Shows the user's rating row, except for sourceType 1; a rating above zero also reveals the
     * post-comment row, so with a rating of 0 only the rating row appears.
     */
    private void showRatingView(float rating) {
        if(mProductItem.sourceType == 1){
            return;
        }
        rbHintRating.setRating(rating);
        tvRatingComment.setVisibility(View.VISIBLE);
        layoutClickRating.setVisibility(View.VISIBLE);
        if(rating > 0){
            showPostCommentView();
        }
    }

    private void showPostCommentView() {
        ivDividerRating.setVisibility(View.VISIBLE);
        layoutPostComment.setVisibility(View.VISIBLE);
    }

    /**
     * The installing and purchase panels are never both visible; this helper and the next each
     * show one and hide the other.
     */
    private void showInstallingView(){
        layoutInstalling.setVisibility(View.VISIBLE);
        layoutPurchase.setVisibility(View.GONE);
    }
    
    private void showPurchaseView(){
        layoutInstalling.setVisibility(View.GONE);
        layoutPurchase.setVisibility(View.VISIBLE);
    }
    
    @Override
    public void onClick(View v) {
        // Dispatch by view id; the rating button and the rating row share one handler, as do the
        // post-comment row and the comment text.
        switch (v.getId()) {
            case R.id.btn_retry:
                onClickRetry();
                break;
            case R.id.btn_download:
                onClickDownload(v);
                break;
            case R.id.btn_rating:
            case R.id.layoutClickRatings:
                onClickRating();
                break;
            case R.id.postMoments:
            case R.id.tv_click_comment:
                onClickComment();
                break;
            case R.id.iv_screenshot1:
                onClickScreenshot(0);
                break;
            case R.id.iv_screenshot2:
                onClickScreenshot(1);
                break;
            case R.id.iv_screenshot3:
                onClickScreenshot(2);
                break;
            case R.id.iv_screenshot4:
                onClickScreenshot(3);
                break;
            case R.id.iv_screenshot5:
                onClickScreenshot(4);
                break;
            case R.id.btn_open:
                onClickOpen();
                break;
            case R.id.btn_uninstall:
                onClickUninstall();
                break;
            case R.id.ib_search:
                onClickSearch();
                break;
            case R.id.ib_logo:
                onClickLogo();
                break;
            case R.id.ib_mydownload:
                onClickMydownload();
                break;
        }
    }

    /**
     * The download manager needs a logged-in user; otherwise the login prompt appears, whose OK
     * opens LoginActivity.
     */
    private void onClickMydownload() {
        if (PrefUtil.isLogin(this)) {
            Intent intent = new Intent(this, DownloadManagerActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            startActivity(intent);
        } else {
            showDialog(DIALOG_HINT_NEED_LOGIN);
        }
    }

    private void onClickLogo() {
        Intent intent = new Intent(this, TopRecommendProductListActivity.class);
        intent.putExtra(Constants.EXTRA_KEY_ISBACKHOME, true);
        // If the home list is already in the task, FLAG_ACTIVITY_CLEAR_TOP finishes the activities
        // above it, this one included.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
    
    private void onClickOpen() {
        // downloadInfo is set by updateBtnView, and the Open button is shown only when that record
        // exists with a status past downloaded.
        Utilities.openAPK(this, downloadInfo.pkgName);
    }
    
    private void onClickSearch() {
        Intent intent = new Intent(this, SearchActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }
    
    private void onClickComment(){
        if(PrefUtil.isLogin(this)){
            showDialog(DIALOG_COMMENT);
        }else{
            showDialog(DIALOG_HINT_NEED_LOGIN);
        }
    }
    
    private void onClickRetry(){
        // Retry appears after a failed comment page; because startPosition advances only on
        // success, the same page is asked for again.
        showLoadingHint();
        requestData();
    }
    
    private void requestData() {
        // The flag is set before the request goes out, so scroll events arriving meanwhile cannot
        // start a second page.
        isLoading = true;
        updateProgressBar();
        SessionManager.getComments(mProductItem.pId, SIZE, startPosition);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Keyboard or trackball selection also triggers paging, with the same threshold as
        // scrolling.
        int lastVisiblePosition = parent.getLastVisiblePosition();
        loadNextData(lastVisiblePosition);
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
        // All three scroll states run the same check, so paging is tested when scrolling starts,
        // during a fling and when it stops.
        switch (scrollState) {
        case AbsListView.OnScrollListener.SCROLL_STATE_FLING: // 滑罢
        case AbsListView.OnScrollListener.SCROLL_STATE_IDLE: // 空闲状态
        case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL: // 正在滚动
            int lastVisiblePosition = view.getLastVisiblePosition();
            loadNextData(lastVisiblePosition);
            break;
        }
       
    }

    /**
     * Asks for the next page when none is pending, more remain, and the last visible row is within
     * five of the end. The count includes the loading footer: with 10 comments the count is 11, so
     * a last visible position of 6 or more triggers a request.
     */
    private void loadNextData(int lastVisiblePosition) {
        int count = listView.getAdapter().getCount();
        if (!isLoading && isNeedLoading()) {
            if (lastVisiblePosition >= count - 5) {
                requestData();
            }
        }
    }

    private boolean isNeedLoading() {
        // 尾页的endPosition是totalSize-1
        return mComments.endPosition < mComments.totalSize - 1;
    }
    
    private void updateProgressBar() {
        if (isLoading) {
            loadingView.setVisibility(View.VISIBLE);
        } else {
            loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Shows a message in the hint panel; withRetry decides whether the retry button is offered.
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
    
    private void updateListView() {
        // The adapter holds no copy of its own, so notifying after a merge is all a redraw needs.
        commentAdapter.notifyDataSetChanged();
    }

    private void showDesView() {
        mProgressBar.setVisibility(View.GONE);
        mCenterArea.setDisplayedChild(2);
    }
    
    /**
     * Passes the whole detail and the 0-based index of the tapped slot, 0 to 4, whereas the cache
     * positions of the same screenshots run from 1 to 5.
     */
    private void onClickScreenshot(int id) {
        Intent intent = new Intent(this, ScreenshotActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        intent.putExtra(Constants.EXTRA_KEY_PRODUCT_ITEM, mProductDetail);
        intent.putExtra(Constants.EXTRA_KEY_SCREENSHOT_ID, id);
        startActivity(intent);
    }
    
    private void onClickUninstall() {
        // Reads the package name from the detail; the uninstall button is enabled only after the
        // detail reply.
        Utilities.uninstallAPK(this, mProductDetail.packageName);
    }
    
    private void onClickDownload(View v) {
        // The tag set in initData or updateBtnView selects the action, as an Integer unboxed here.
        int flag = (Integer) v.getTag();
        switch (flag) {
            case 1:
                // Shows the installing panel at once and holds Back until clientGetDownloadUrl or
                // the failure callback clears canFinish; the uid is -1 when logged out.
                showInstallingView();
                SessionManager.getDownloadUrl(mProductItem.pId, PrefUtil.isLogin(this) ? PrefUtil
                        .getUID(this) : -1, mProductItem.sourceType);
                canFinish = false;
                break;
            case 2:
                Utilities.installAPK(this, downloadInfo);
                break;
            case 3:
                // A paid download needs mounted external storage; without it a toast is shown and
                // no dialog opens.
                if (!(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))) {
                    Toast.makeText(this, R.string.hint_no_sdcard, Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    if (PrefUtil.isLogin(this)) {
                        showDialog(DIALOG_PURCHASE);
                    } else {
                        showDialog(DIALOG_HINT_NEED_LOGIN);
                    }
                }
                break;
        }
    }
    
    private void onClickRating() {
        if (PrefUtil.isLogin(this)) {
            showDialog(DIALOG_RATING);
        } else {
            showDialog(DIALOG_HINT_NEED_LOGIN);
        }
    }

    /**
     * showDialog calls this only the first time an id is used; Activity keeps the returned dialog
     * and shows it again for later calls, so the starting stars and rating count baked in here are
     * those of the first showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_RATING:
                // Starting stars are myRating when positive, else 5; the rating count is 0 while
                // the detail has not arrived.
                dialog = DialogUtil.createRatingDialog(this, id, myRating <= 0 ? 5 : myRating,
                        mProductDetail == null ? 0 : mProductDetail.ratingCount, this);
                break;
            case DIALOG_PURCHASE:
                // The entered text is passed unchanged to SessionManager.purchase in
                // onInputDialogOK.
                dialog = DialogUtil.createInputDialog(this, id, getString(R.string.hint_purchase, mProductItem.price), null, true,
                        this);
                break;
            case DIALOG_HINT_NEED_ACTIVE:
                dialog = DialogUtil.createOKWarningDialog(this, id, getString(R.string.hint_need_active), this);
                break;
            case DIALOG_HINT_NEED_LOGIN:
                dialog = DialogUtil.createYesNoWarningDialog(this, id, getString(R.string.warning_need_login), this);
                break;
            case DIALOG_COMMENT:
                dialog = DialogUtil.createCommentDialog(this, id, this);
                break;
            case DIALOG_NO_BALANCE:
                dialog = DialogUtil.createYesNoWarningDialog(this, id, getString(R.string.warning_no_balance), this);
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }


    @Override
    public void onInputDialogCancel(int id) {

    }


    @Override
    public void onInputDialogOK(int id, String text) {
        // A purchase sends the text with the user and product ids and shows the installing panel
        // meanwhile; clientNoEnoughCredit brings the purchase panel back if the balance is too
        // low.
        switch (id) {
            case DIALOG_PURCHASE:
                SessionManager.purchase(PrefUtil.getUID(this), mProductItem.pId, text);
                showInstallingView();
                break;
            case DIALOG_COMMENT:
                // Empty comment text is refused here with a toast, and nothing is sent.
                if(!TextUtils.isEmpty(text)){
                    SessionManager.addComment(mProductItem.pId, PrefUtil.getUID(this), text);
                }else{
                    Toast.makeText(this, R.string.warning_comment_fail_empty, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    public void onWarningDialogCancel(int id) {

    }

    @Override
    public void onWarningDialogOK(int id) {
        // The login prompt opens LoginActivity, the low-balance dialog opens PayMain, and the
        // need-active dialog closes with no further action.
        switch (id) {
            case DIALOG_HINT_NEED_LOGIN:
                Intent intent = new Intent(this, LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                startActivity(intent);
                break;
            case DIALOG_NO_BALANCE:
                Intent payIntent = new Intent(this, PayMain.class);
                payIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                startActivity(payIntent);
                break;
            case DIALOG_HINT_NEED_ACTIVE:
                break;
        }
    }

    @Override
    public void onRatingDialogCancel() {
        
    }

    @Override
    public void onRatingDialogOK(int id, float ratings) {
        // The float stars are cut to an int, so 3.5 becomes 3. Both rows are shown before the
        // server answers, and showPostCommentView runs even when showRatingView returned early or
        // the rating was 0.
        addRating = (int) ratings;
        SessionManager.addRating(mProductDetail.pId, PrefUtil.getUID(this), addRating);
        showRatingView(addRating);
        showPostCommentView();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        mCheckedId = checkedId;
        switch (checkedId) {
            case R.id.rb_app_des:
                showDesView();
                break;
            case R.id.rb_ratingtab:
                // With no comments yet the loading panel is shown and page one requested;
                // otherwise the pages already loaded are shown.
                if (mComments.commentList.isEmpty()) {
                    showLoadingHint();
                    // A first page still in flight is not asked for again.
                    if (!isLoading) {
                        requestData();
                    }
                } else {
                    showListView();
                }
                break;
        }
    }

    private void updateView() {
        // Fills the fields that only the full detail carries; each screenshot slot is hidden when
        // its URL is empty, and the click listeners are attached here so a tap always finds the
        // detail set.
        tvDownloadNum.setText(getString(R.string.unit_download,
                Utilities.getDownloadInterval(mProductDetail.downloadCount)));
        
        // publishTime is taken as epoch milliseconds and shown as yyyy-MM-dd in the device's
        // default time zone.
        long time = mProductDetail.publishTime;
        Date date = new Date();
        date.setTime(time);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        tvPublish.setText(format.format(date));
        
        tvVersion.setText(mProductDetail.versionName);
        tvAuthor.setText(mProductDetail.authorName);
        
        tvRatingNum.setText(getString(R.string.unit_pingji, mProductDetail.ratingCount));

        ivScreenshot1.setVisibility(TextUtils.isEmpty(mProductDetail.screenshot1) ? View.GONE
                : View.VISIBLE);
        ivScreenshot1.setOnClickListener(this);
        ivScreenshot2.setVisibility(TextUtils.isEmpty(mProductDetail.screenshot2) ? View.GONE
                : View.VISIBLE);
        ivScreenshot2.setOnClickListener(this);
        ivScreenshot3.setVisibility(TextUtils.isEmpty(mProductDetail.screenshot3) ? View.GONE
                : View.VISIBLE);
        ivScreenshot3.setOnClickListener(this);
        ivScreenshot4.setVisibility(TextUtils.isEmpty(mProductDetail.screenshot4) ? View.GONE
                : View.VISIBLE);
        ivScreenshot4.setOnClickListener(this);
        ivScreenshot5.setVisibility(TextUtils.isEmpty(mProductDetail.screenshot5) ? View.GONE
                : View.VISIBLE);
        ivScreenshot5.setOnClickListener(this);
        updateScreenshot();
        
        tvDescription.setText(mProductDetail.longDescription);
        
        // The tab label carries the count only when it is positive.
        if (mProductDetail.commentsCount > 0) {
            rbRatingtab.setText(getString(R.string.comment_lab, mProductDetail.commentsCount));
        } else {
            rbRatingtab.setText(R.string.comment_lab_no_num);
        }
    }

    /**
     * Checks the cache for all five screenshots and the icon; each missing file shows a
     * placeholder and queues a download, so calling this again after a download swaps in whatever
     * is now on disk. Nothing happens until the detail has arrived.
     */
    private void updateScreenshot() {
        if (mProductDetail != null) {
            Screenshot screenshot = new Screenshot();
            screenshot.id = mProductDetail.pId;
            screenshot.position = 1;
            screenshot.url = mProductDetail.screenshot1;
            screenshot.MD5 = mProductDetail.screenmd5_1;
            File file = Utilities.getCacheFile(this, screenshot);
            if (!file.exists()) {
                ivScreenshot1.setImageResource(R.drawable.tempshot);
                scheduleDownloadScreenshot(screenshot);
            } else {
                ivScreenshot1.setImageBitmap(Utilities.createFromPathHalf(file));
            }
            
            screenshot = new Screenshot();
            screenshot.id = mProductDetail.pId;
            screenshot.position = 2;
            screenshot.url = mProductDetail.screenshot2;
            screenshot.MD5 = mProductDetail.screenmd5_2;
            file = Utilities.getCacheFile(this, screenshot);
            if (!file.exists()) {
                ivScreenshot2.setImageResource(R.drawable.tempshot);
                scheduleDownloadScreenshot(screenshot);
            } else {
                ivScreenshot2.setImageBitmap(Utilities.createFromPathHalf(file));
            }
            
            screenshot = new Screenshot();
            screenshot.id = mProductDetail.pId;
            screenshot.position = 3;
            screenshot.url = mProductDetail.screenshot3;
            screenshot.MD5 = mProductDetail.screenmd5_3;
            file = Utilities.getCacheFile(this, screenshot);
            if (!file.exists()) {
                ivScreenshot3.setImageResource(R.drawable.tempshot);
                scheduleDownloadScreenshot(screenshot);
            } else {
                ivScreenshot3.setImageBitmap(Utilities.createFromPathHalf(file));
            }
            
            screenshot = new Screenshot();
            screenshot.id = mProductDetail.pId;
            screenshot.position = 4;
            screenshot.url = mProductDetail.screenshot4;
            screenshot.MD5 = mProductDetail.screenmd5_4;
            file = Utilities.getCacheFile(this, screenshot);
            if (!file.exists()) {
                ivScreenshot4.setImageResource(R.drawable.tempshot);
                scheduleDownloadScreenshot(screenshot);
            } else {
                ivScreenshot4.setImageBitmap(Utilities.createFromPathHalf(file));
            }
            
            screenshot = new Screenshot();
            screenshot.id = mProductDetail.pId;
            screenshot.position = 5;
            screenshot.url = mProductDetail.screenshot5;
            screenshot.MD5 = mProductDetail.screenmd5_5;
            file = Utilities.getCacheFile(this, screenshot);
            if (!file.exists()) {
                ivScreenshot5.setImageResource(R.drawable.tempshot);
                scheduleDownloadScreenshot(screenshot);
            } else {
                ivScreenshot5.setImageBitmap(Utilities.createFromPathHalf(file));
            }
            
            // The icon is redone here as well, so a refresh after its download updates it, but
            // only once the detail exists because of the null check above.
            screenshot = new Screenshot();
            screenshot.id = mProductItem.pId;
            screenshot.position = 0;
            screenshot.url = mProductItem.iconUrl;
            screenshot.MD5 = mProductItem.iconMD5;
            file = Utilities.getCacheFile(this, screenshot);
            if (!file.exists()) {
                ivIcon.setImageResource(R.drawable.default_icon);
                scheduleDownloadScreenshot(screenshot);
            } else {
                ivIcon.setImageBitmap(Utilities.createFromPath(file));
            }
        }
    }
    
    @Override
    public void refreshScreenshot(Screenshot screenshot) {
        // Views may only be touched on the UI thread, so the redraw is posted with runOnUiThread;
        // it redraws every slot, not only the screenshot named.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateScreenshot();
            }
        });
    }
    
    /**
     * notify wakes at most one thread waiting on this activity's monitor; the synchronized
     * modifier supplies the lock that notify requires, without which it throws
     * IllegalMonitorStateException.
     */
    private synchronized void scheduleDownloadScreenshot(Screenshot screenshot) {
        screenshotDownloader.addScreenshotDownloadQueue(screenshot);
        notify();
    }
    
    /**
     * Receives the four actions registered below but acts only on install and uninstall success:
     * it rebuilds the buttons and, for a logged-in user whose copy is now installed, asks for the
     * rating as onResume does.
     */
    private BroadcastReceiver installReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Constants.BROADCAST_INSTALL_SUCCESS.equals(action)
                    || Constants.BROADCAST_UNINSTALL_SUCCESS.equals(action)) {
                updateBtnView();
                if (PrefUtil.isLogin(ProductDetailActivity.this)) {
                    LocalDownloadInfo info = DBUtil.getDownloadInfo(ProductDetailActivity.this,
                            mProductItem.pId, PrefUtil.getUID(ProductDetailActivity.this));
                    if (info != null && info.status == Constants.STATUS_INSTALLED) {
                        SessionManager.getMyRating(PrefUtil.getUID(ProductDetailActivity.this),
                                mProductItem.pId);
                        btnRating.setEnabled(false);
                    }
                }
            }
        }
    };
    
    /**
     * Registered once in initData and unregistered in onDestroy, so broadcasts are received for
     * the whole life of the activity, not only while it is visible.
     */
    private void registerIntentReceivers() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Constants.BROADCAST_INSTALL_START);
        intentFilter.addAction(Constants.BROADCAST_INSTALL_SUCCESS);
        intentFilter.addAction(Constants.BROADCAST_INSTALL_FAILED);
        intentFilter.addAction(Constants.BROADCAST_UNINSTALL_SUCCESS);
        registerReceiver(installReceiver, intentFilter);
    }

    /**
     * Sends a start command to the download service by action; the file is named after the product
     * id, and the uid is -1 when logged out, matching the lookup in updateBtnView.
     */
    private void startDownloadThread(int pId, String url, String fileMD5, String name,
            String shortDes, String iconUrl, String iconMd5, int versionCode, String pkgName) {
        Intent intent = new Intent(Constants.DOWNLOAD_SERVICE);
        intent.putExtra(Constants.EXTRA_KEY_PRODUCT_ID, pId);
        intent.putExtra(Constants.EXTRA_KEY_START, Constants.SERVICE_STATUS_START);
        intent.putExtra(Constants.EXTRA_KEY_FILE_NAME, String.valueOf(pId));
        intent.putExtra(Constants.EXTRA_KEY_FILE_URL, url);
        intent.putExtra(Constants.EXTRA_KEY_FILE_MD5, fileMD5);
        intent.putExtra(Constants.EXTRA_KEY_NAME, name);
        intent.putExtra(Constants.EXTRA_KEY_SHORT_DES, shortDes);
        intent.putExtra(Constants.EXTRA_KEY_ICON_URL, iconUrl);
        intent.putExtra(Constants.EXTRA_KEY_ICON_MD5, iconMd5);
        intent.putExtra(Constants.EXTRA_KEY_VERSION_CODE, versionCode);
        intent.putExtra(Constants.EXTRA_KEY_PACKAGE_NAME, pkgName);
        intent.putExtra(Constants.EXTRA_KEY_SUFFIX, Constants.SUFFIX_APK);
        intent.putExtra(Constants.EXTRA_KEY_UID,
                PrefUtil.isLogin(this) ? PrefUtil.getUID(this) : -1);
        startService(intent);
    }

    /**
     * Sends a pause command for this product; the name extra joins the id and the APK suffix with
     * a dot, so product 42 gives "42." followed by the suffix.
     */
    private void pauseDownloadThread(int pId) {
        Intent intent = new Intent(Constants.DOWNLOAD_SERVICE);
        intent.putExtra(Constants.EXTRA_KEY_PRODUCT_ID, pId);
        intent.putExtra(Constants.EXTRA_KEY_START, Constants.SERVICE_STATUS_PAUSE);
        intent.putExtra(Constants.EXTRA_KEY_NAME, pId + "." + Constants.SUFFIX_APK);
        startService(intent);
    }
    
    /**
     * Appends a page to dst and takes over its end position and total; pages stay in order because
     * isLoading allows only one request at a time.
     */
    private void mergeComments(Comments dst, Comments src) {
        dst.endPosition = src.endPosition;
        dst.totalSize = src.totalSize;
        dst.commentList.addAll(src.commentList);
    }
    
    @Override
    public void clientCheckUpgrade(MarketClient client, List<UpgradeInfo> upgradeList) {
    }

    @Override
    public void clientDidFailWithError(MarketClient client, int opCode, int statusCode, String error) {
        // A failed comment page clears loading and offers retry; a failed download URL request
        // frees Back, restores the purchase panel and shows a toast; a failed rating fetch
        // re-enables the rating button disabled in onResume or the receiver.
        switch (opCode) {
            case MarketClient.OP_GET_COMMENTS:
                isLoading = false;
                updateProgressBar();
                showHint(getString(R.string.warning_get_product_error), true);
                break;
            case MarketClient.OP_ADD_RATING:
                hintRatingResult(false);
                break;
            // Case 8 shows the purchase-failed toast and brings back the purchase panel that
            // onInputDialogOK replaced.
            case 8:
                hintPurchaseResult(false);
                showPurchaseView();
                break;
            case MarketClient.OP_GET_DOWNLOAD_URL:
                canFinish = true;
                showPurchaseView();
                Toast.makeText(this, R.string.download_failed, Toast.LENGTH_SHORT).show();
                break;
            case MarketClient.OP_GET_MYRATING:
                btnRating.setEnabled(true);
                break;
        }
    }

    private void checkSDCard() {
        if (!(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))) {
            Toast.makeText(this, R.string.hint_rating_success, Toast.LENGTH_SHORT).show();
            return;
        }
    }
    
    private void hintRatingResult(boolean success) {
        Toast.makeText(this, success ? R.string.hint_rating_success : R.string.hint_rating_faile,
                Toast.LENGTH_SHORT).show();
    }
    
    private void hintPurchaseResult(boolean success) {
        Toast.makeText(this,
                success ? R.string.hint_purchase_success : R.string.hint_purchase_failed,
                Toast.LENGTH_SHORT).show();
    }
    
    @Override
    public void clientDidGetCategory(MarketClient client, Categorys categorys) {
    }

    @Override
    public void clientDidGetComments(MarketClient client, Comments comments) {
        // Merges the page and advances startPosition only while more remain: a page ending at 9 of
        // 25 sets it to 10, while on the last page it stays and isNeedLoading stops further
        // requests.
        isLoading = false;
        updateProgressBar();
        mergeComments(mComments, comments);
        if (isNeedLoading()) {
            startPosition = mComments.endPosition + 1;
        }
        // The list is redrawn only while the comment tab is checked; otherwise the merged data
        // waits, and onCheckedChanged shows it when that tab is chosen.
        if (mCheckedId == R.id.rb_ratingtab) {
            updateListView();
            showListView();
            if (mComments.commentList.isEmpty()) {
                Toast.makeText(this, R.string.hint_no_comments, Toast.LENGTH_SHORT).show();
            }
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
        // A confirmed rating becomes myRating, the value later dialogs and the rating row use.
        switch (opCode) {
            case MarketClient.OP_ADD_COMMENT:
                Toast.makeText(this, R.string.hint_comment_success, Toast.LENGTH_SHORT).show();
                break;
            case MarketClient.OP_ADD_RATING:
                hintRatingResult(true);
                myRating = addRating;
                break;
            // Case 8 goes on to ask for the download URL for the logged-in user, holds Back until
            // it arrives, and syncs the bought list, whose reply clientSyncBuyLog stores for
            // updateBtnView.
            case 8:
                SessionManager.getDownloadUrl(mProductItem.pId, PrefUtil.getUID(this),
                        mProductItem.sourceType);
                canFinish = false;
                SessionManager.syncBuyLog(PrefUtil.getUID(this));
                break;
        }
    }

    @Override
    public void clientGetConsumeSum(MarketClient client, Consume consume) {
    }

    @Override
    public void clientGetDownloadUrl(MarketClient client, DownloadInfo downloadInfo) {
        // URL and checksum come from the reply, name, description and icon from the summary, and
        // version code and package name from the detail; Back is freed once the service is
        // started.
        startDownloadThread(downloadInfo.pId, downloadInfo.url, downloadInfo.fileMD5,
                mProductItem.name, mProductItem.shortDescription, mProductItem.iconUrl,
                mProductItem.iconMD5, mProductDetail.versionCode, mProductDetail.packageName);
        canFinish = true;
    }

    @Override
    public void clientGetMyRating(MarketClient client, int myRating) {
        // The rating is stored for the dialog in every case but shown only if the detail already
        // arrived; otherwise clientGetProductDetail shows it.
        getRatingSuccess = true;
        if (getDetailSuccess) {
            showRatingView(myRating);
        }
        this.myRating = myRating;
    }

    @Override
    public void clientGetProductDetail(MarketClient client, ProductDetail productDetail) {
        // If the rating reply came first and its row is not yet visible, the stored myRating is
        // shown; then the detail is stored, the two buttons disabled in initData are enabled and
        // the fields filled.
        getDetailSuccess = true;
        if (getRatingSuccess && layoutClickRating.getVisibility() != View.VISIBLE) {
            showRatingView(myRating);
        }
        mProductDetail = productDetail;
        btnDownload.setEnabled(true);
        btnUninstall.setEnabled(true);
        updateView();
    }
    
    @Override
    public void clientNoEnoughCredit(MarketClient client, int opCode) {
        // Offers the top-up dialog, whose OK opens PayMain, and restores the purchase panel
        // replaced when the purchase was sent.
        showDialog(DIALOG_NO_BALANCE);
        showPurchaseView();
    }

    @Override
    public void clientNoNeedUpdate(MarketClient client, int opCode) {
    }

    @Override
    public void clientSyncBuyLog(MarketClient client, List<BuyLog> buyLogList) {
        // Stores the bought list that updateBtnView checks for paid products with no local
        // download record.
        DBUtil.updateBuyedList(this, buyLogList);
    }

    @Override
    public void clientDidCharge(MarketClient client, String order) {
    }

    @Override
    public void clientDidQueryChargeResult(MarketClient client, List<Order> orders) {
    }

    @Override
    public void clientDidSyncCardInfo(MarketClient client, CardsVerifications cards) {
    }

    @Override
    public void clientDidGetConsumeDetail(MarketClient client, List<PurchaseLog> logs) {
    }

    @Override
    public void clientDidGetTopic(MarketClient client, List<TopicItem> items) {
    }

    @Override
    public void clientDidQueryChargeResult(MarketClient client, int status) {
    }
    
    /**
     * Rows are read straight from mComments.commentList, with the row position used as its id.
     */
    private final class CommentAdapter extends BaseAdapter implements View.OnClickListener {

        @Override
        public int getCount() {
            // A null comment list counts as empty.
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
        public View getView(int position, View view, ViewGroup parent) {
            // A recycled row is reused as it is; only a missing one is inflated from
            // list_item_comment.
            if (view == null) {
                new LinearLayout(ProductDetailActivity.this);
                view = LayoutInflater.from(ProductDetailActivity.this).inflate(
                        R.layout.list_item_comment, parent, false);
            }

            CommentItem commentItem = (CommentItem) getItem(position);
            TextView tvAuthor = (TextView) view.findViewById(R.id.tv_author);
            TextView tvTime = (TextView) view.findViewById(R.id.tv_time);
            TextView tvComment = (TextView) view.findViewById(R.id.tv_comment);

            tvAuthor.setText(commentItem.author);

            // The comment date is taken as epoch milliseconds and shown as yyyy-MM-dd HH:mm in the
            // device's default time zone.
            long time = commentItem.date;
            Date date = new Date();
            date.setTime(time);
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            tvTime.setText(format.format(date));
            tvComment.setText(commentItem.comment);

            return view;
        }

        @Override
        public void onClick(View v) {
        }

    }
}
