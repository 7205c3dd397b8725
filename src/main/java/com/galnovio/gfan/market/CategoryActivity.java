/*
 * Shows the market's category screen, where a footer RadioGroup picks the topic list, the app
 * category list or the game category list, or opens the download manager. Picking a content tab
 * cancels any pending request, asks SessionManager for categories or topics, and shows a loading
 * panel. The MarketClientListener callbacks then store the reply, attach the matching adapter and
 * switch the ViewAnimator from the hint panel to the list. mCheckedId follows the footer's current
 * choice, while specialCheckedId keeps the last content tab so the footer can be moved back after
 * the download-manager tab or the login prompt. Tapping a row opens a product or topic list for
 * result, and a result code of 4 is passed up and ends this screen.
 */
package com.galnovio.gfan.market;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.zalmevik.gfan.R;
import com.galnovio.gfan.common.AboutActivity;
import com.galnovio.gfan.common.ClientPreferenceActivity;
import com.galnovio.gfan.common.LoginActivity;
import com.galnovio.gfan.common.PrefUtil;
import com.galnovio.gfan.market.client.MarketClient;
import com.galnovio.gfan.market.client.MarketClientListener;
import com.galnovio.gfan.market.client.SessionManager;
import com.galnovio.gfan.market.model.BuyLog;
import com.galnovio.gfan.market.model.CardsVerifications;
import com.galnovio.gfan.market.model.CategoryItem;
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
import com.galnovio.gfan.market.util.DialogUtil;
import com.galnovio.gfan.market.util.Navigate;

import java.util.ArrayList;
import java.util.List;

/**
 * 分类
 */
public class CategoryActivity extends BaseActivity implements View.OnClickListener, MarketClientListener,
        RadioGroup.OnCheckedChangeListener, AdapterView.OnItemClickListener, DialogUtil.WarningDialogListener {

    /**
     * This is a fixed list shared by all instances, used by RegularCategoryAdapter and
     * updateRegularCategoryTitle. It is built once with four entries, the first with id -1,
     * and positions 0 to 3 map to the entries in the order added.
     */
    private static Categorys regularCategorys = new Categorys();
    static {
        // The holder itself gets version 0 and id -1; within this class the adapter and title code
        // read only its categoryList.
        regularCategorys.remoteVersion = 0;
        regularCategorys.categoryId = -1;
        CategoryItem categoryItem = new CategoryItem();
        categoryItem.categoryId = -1;
        categoryItem.categoryName = "专题";
        regularCategorys.categoryList.add(categoryItem);

        CategoryItem themeItem = new CategoryItem();
        themeItem.categoryId = 1;
        themeItem.categoryName = "主题";
        regularCategorys.categoryList.add(themeItem);

        CategoryItem ringtoneItem = new CategoryItem();
        ringtoneItem.categoryId = 2;
        ringtoneItem.categoryName = "铃声";
        regularCategorys.categoryList.add(ringtoneItem);

        CategoryItem ebookItem = new CategoryItem();
        ebookItem.categoryId = 3;
        ebookItem.categoryName = "电子书";
        regularCategorys.categoryList.add(ebookItem);
    }

    /**
     * 底边栏
     */
    private RadioGroup rgFooter;

    /**
     * 中央区域
     */
    private ViewAnimator mCenterArea;

    private TextView mHintView;

    private Button mRetryButton;

    /**
     * 加载动画
     */
    private ProgressBar mProgressBar;

    /**
     * 分类列表
     */
    private ListView listView;

    private TextView tvTitle;

    private ImageButton ivHome;
    private ImageButton ivMydownload;
    private ImageButton ibSearch;

    private ImageView leftView;

    private ImageView rightView;

    /**
     * 分类适配器
     */
    private ListAdapter categoryAdapter;

    /**
     * Shows the four fixed entries of regularCategorys; back or fling puts it on the list again
     * when categoryLevel is 1.
     */
    private ListAdapter regularCategoryAdapter;

    /**
     * Topic reply list, replaced as a whole by clientDidGetTopic; initData starts it as an empty
     * list so TopicAdapter first reports 0 rows.
     */
    private List<TopicItem> topicItems;

    private ListAdapter topicAdapter;

    /**
     * Latest category reply; CategoryAdapter reads this field on every call, so swapping the
     * object in clientDidGetCategory is enough to show new data.
     */
    private Categorys mCategorys;

    /**
     * 点击的id
     */
    private int mCheckedId = -1;

    /**
     * Last content tab (multimedia, app or game) chosen; unlike mCheckedId the download-manager
     * tab does not change it, so onResume and the login prompt's cancel can check it again to
     * return the footer there. It stays -1 until a content tab is picked.
     */
    private int specialCheckedId = -1;

    /**
     * 分类的层级，默认是 0，最多切换一次，所以只有1
     */
    private int categoryLevel = 0;


    private boolean isTopic = false;


    /**
     * Set by onPause so that the next onResume re-checks specialCheckedId, moving the footer off
     * the download-manager tab after returning from that screen or from login.
     */
    private boolean isResume = false;


    /**
     * Dialog ids given to showDialog; onCreateDialog and the warning callbacks switch on them.
     */
    private static final int DIALOG_LOADING = 1;
    private static final int DIALOG_HINT_NEED_LOGIN = 2;

    /**
     * Menu.NONE is 0, so the four menu items get ids 0 to 3, all in group Menu.FIRST.
     */
    private static final int MENU_ID_START = Menu.NONE;
    private static final int MENU_GROUP = Menu.FIRST;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initView must run before initData, since initData sets the title and checks a footer
        // button through views found in initView.
        setContentView(R.layout.activity_category);
        initView();
        initData();
    }

    @Override
    protected void onResume() {
        // The same session setup as initData, repeated on every return to this screen.
        SessionManager.redirect(this);
        SessionManager.setUserAgent(this);
        if (isResume){
            isResume = false;
            // When the footer was left on the download-manager tab, mCheckedId differs from
            // specialCheckedId, so onCheckedChanged treats the content tab as new and requests its
            // data again; if specialCheckedId is still -1 the selection is cleared.
            rgFooter.check(specialCheckedId);
        }

        super.onResume();
    }

    @Override
    protected void onPause() {
        isResume = true;
        super.onPause();
    }

    /**
     * Back on the topic tab at level 1 restores the fixed four-entry list and consumes the key by
     * returning true. In the other handled cases finish() is called and the key still goes on to
     * super.onKeyDown; other keys go straight to super.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            switch(mCheckedId) {
                case R.id.rb_multimedia:
                    if(categoryLevel == 1) {
                        categoryLevel = 0;
                        listView.setAdapter(regularCategoryAdapter);
                        updateTabTitle();
                        return true;
                    } else {
                        finish();
                    }
                    break;
                case R.id.rb_app:
                case R.id.rb_game:
                    finish();
                    break;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Same steps as the back-key handling in onKeyDown, without a key event or return value.
     */
    public void onFling() {
        switch(mCheckedId) {
            case R.id.rb_multimedia:
                if(categoryLevel == 1) {
                    categoryLevel = 0;
                    listView.setAdapter(regularCategoryAdapter);
                    updateTabTitle();
                } else {
                    finish();
                }
                break;
            case R.id.rb_app:
            case R.id.rb_game:
                finish();
                break;
        }
    }

    /**
     * 创建对话框
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case DIALOG_LOADING:
                // Spinner dialog with the querying text; clientGetConsumeSum and the consume-sum
                // failure branch dismiss it.
                dialog = DialogUtil.createIndeterminateProgressDialog(
                        this, id, getString(R.string.querying), false, null);
                break;

            case DIALOG_HINT_NEED_LOGIN:
                // This activity is passed as the listener, so the dialog's buttons report back to
                // onWarningDialogOK and onWarningDialogCancel with this id.
                dialog = DialogUtil.createYesNoWarningDialog(
                        this, id, getString(R.string.warning_need_login), this);
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    public void onWarningDialogCancel(int id) {
        switch(id) {
            case DIALOG_HINT_NEED_LOGIN:
                // Declining login moves the footer back from the download-manager tab; since
                // mCheckedId still holds the download-manager id, onCheckedChanged reloads the
                // content tab.
                rgFooter.check(specialCheckedId);
                break;
        }
    }

    public void onWarningDialogOK(int id) {
        switch(id) {
            case DIALOG_HINT_NEED_LOGIN:
                // The footer stays on the download-manager tab while the login screen runs;
                // onPause sets isResume, so the next onResume moves it back to specialCheckedId.
                Intent intent = new Intent(CategoryActivity.this, LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                startActivity(intent);
                break;
        }
    }

    /**
     * 初始化界面
     */
    private void initView() {
        ivHome = (ImageButton) findViewById(R.id.ib_logo);
        // The logo is hidden, yet it still gets a listener that routes to onClickLogo.
        ivHome.setVisibility(View.GONE);
        ivHome.setOnClickListener(this);

        tvTitle = (TextView) findViewById(R.id.tv_title);
        ivMydownload = (ImageButton) findViewById(R.id.ib_mydownload);
        leftView = (ImageView) findViewById(R.id.market_top_bar_left);
        rightView = (ImageView) findViewById(R.id.market_top_bar_right);
        leftView.setVisibility(View.GONE);
        rightView.setVisibility(View.GONE);

        ivMydownload.setOnClickListener(this);

        ibSearch = (ImageButton) findViewById(R.id.ib_search);
        ibSearch.setOnClickListener(this);
        ibSearch.setFocusableInTouchMode(true);

        // 底边栏
        rgFooter = (RadioGroup)findViewById(R.id.rg_footer);
        // Set before initData checks a button, so that first check already reaches
        // onCheckedChanged and starts a request.
        rgFooter.setOnCheckedChangeListener(this);

        // 中央区域
        mCenterArea = (ViewAnimator)findViewById(R.id.va_center_area);
        // 错误提示
        mHintView = (TextView)findViewById(R.id.tv_hint);
        // 重试按钮
        mRetryButton = (Button)findViewById(R.id.btn_retry);
        mRetryButton.setOnClickListener(this);
        // 加载进度
        mProgressBar = (ProgressBar)findViewById(R.id.pb_progress);
        // 列表
        listView = (ListView)findViewById(R.id.lv_category);
        listView.setOnItemClickListener(this);
    }

    /**
     * 初始化数据
     */
    private void initData() {
        // Slot 1 of the shared Navigate holds the second-level title; it is seeded with the
        // recommend title and later rewritten by updateTabTitle and the row launchers.
        Navigate navigate = Navigate.getInstance();
        navigate.setNavigate(1, getString(R.string.title_recommend), CategoryActivity.class);
        tvTitle.setText(navigate.getNavigateName(1));

        SessionManager.redirect(this);
        SessionManager.setUserAgent(this);

        // Without the checked-id extra nothing below runs: no adapter or data holder is created
        // and no footer button is checked.
        int intentId = getIntent().getIntExtra(Constants.EXTRA_KEY_CHECKED_ID, -1);
        if(intentId != -1) {
            // These must exist before rgFooter.check, because that call goes through
            // onCheckedChanged and starts the request whose reply uses them; an empty Categorys
            // gives CategoryAdapter 0 rows until data arrives.
            mCategorys = new Categorys();
            topicItems = new ArrayList<TopicItem>();

            categoryAdapter = new CategoryAdapter();
            regularCategoryAdapter = new RegularCategoryAdapter();
            topicAdapter = new TopicAdapter();
            listView.setAdapter(categoryAdapter);
            rgFooter.check(intentId);
        }
    }

    private int mPosition;

    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // This is kept for updateRegularCategoryTitle, which uses it as an index into the fixed
        // four-entry regularCategorys list.
        mPosition = position;
        switch(mCheckedId) {
            case R.id.rb_multimedia:
                startTopicProductList(position);
                break;
            case R.id.rb_app:
            case R.id.rb_game:
                startProductList(position);
                break;
        }
    }

    /**
     * 跳转产品展示列表
     * @param position
     */
    private void startProductList(int position) {
        // Slot 1 of Navigate gets the tapped category's name before launch, and the item's
        // categoryId goes out as the extra. Request code 3 is not read in onActivityResult, which
        // switches only on the result code.
        Navigate.getInstance().setNavigate(1, ((CategoryItem)categoryAdapter.getItem(position)).categoryName, CategoryActivity.class);
        int categoryId = ((CategoryItem)categoryAdapter.getItem(position)).categoryId;
        Intent intent = new Intent(this, ProductListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(Constants.EXTRA_KEY_CATEGORY_ID, categoryId);
        startActivityForResult(intent, 3);
    }

    /**
     * 跳转专题展示列表
     * @param position
     */
    private void startTopicProductList(int position) {
        // Rows here come from topicAdapter, so the position indexes topicItems and the topic's id
        // is sent as the extra.
        Navigate.getInstance().setNavigate(1, ((TopicItem)topicAdapter.getItem(position)).name, CategoryActivity.class);
        int topicId = ((TopicItem)topicAdapter.getItem(position)).id;
        Intent intent = new Intent(this, TopicProductListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(Constants.EXTRA_KEY_TOPIC_ID, topicId);
        startActivityForResult(intent, 3);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result code 4 is passed on with setResult(4) and this screen ends, so the code reaches
        // whichever screen started this one.
        switch(resultCode) {
            // 返回首页
            case 4:
                setResult(4);
                finish();
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /* (non-Javadoc)
     * @see android.widget.RadioGroup.OnCheckedChangeListener#onCheckedChanged(android.widget.RadioGroup, int)
     */
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Each content tab reloads only when it is not already current, so checking the current
        // tab again sends no request. categoryLevel returns to 0 on each tab switch.
        switch(checkedId) {
            case R.id.rb_multimedia:
                if(mCheckedId != R.id.rb_multimedia) {
                    mCheckedId = checkedId;
                    specialCheckedId = checkedId;
                    categoryLevel = 0;
                    requestTopic();
                    // The loading panel replaces whatever is shown while the reply is pending.
                    showLoadingHint();
                }
                break;
            case R.id.rb_app:
                if(mCheckedId != R.id.rb_app) {
                    mCheckedId = checkedId;
                    specialCheckedId = checkedId;
                    categoryLevel = 0;
                    // mCategoryCord must be set before requestData, which reads it.
                    mCategoryCord = Constants.CATEGORY_CORD_APP;
                    requestData();
                    showLoadingHint();
                }
                break;
            case R.id.rb_game:
                if(mCheckedId != R.id.rb_game) {
                    mCheckedId = checkedId;
                    specialCheckedId = checkedId;
                    categoryLevel = 0;
                    mCategoryCord = Constants.CATEGORY_CORD_GAME;
                    requestData();
                    showLoadingHint();
                }
                break;
            case R.id.rb_download_manager:
                // This tab changes mCheckedId but not specialCheckedId, so the last content tab
                // can be restored; while it is current, list taps, back and fling match no case.
                if(mCheckedId != R.id.rb_download_manager) {
                    mCheckedId = checkedId;
                    if(PrefUtil.isLogin(this)) {
                        Intent intent = new Intent(this, DownloadManagerActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | (Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED));
                        startActivity(intent);
                    } else {
                        showDialog(DIALOG_HINT_NEED_LOGIN);
                    }
                }
                break;
        }

        // Runs for every checked change; for the download-manager id or -1 no case matches and the
        // title is just set again from slot 1.
        updateTabTitle();
    }

    /**
     * Category kind sent with the category request; set by the app and game tabs.
     */
    private String mCategoryCord;

    /**
     * This sends the stored category version together with the chosen kind, "app" or "game". A
     * reply still in flight is for the tab left, so it is dropped first.
     */
    private void requestData() {
        SessionManager.getClient().cancel(this);
        SessionManager.getCategory(PrefUtil.getCategoryVersion(this), mCategoryCord);
    }

    private void requestTopic() {
        // Same cancel-first order as requestData; the reply comes back through clientDidGetTopic.
        SessionManager.getClient().cancel(this);
        SessionManager.getTopic();
    }

    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    public void onClick(View v) {
        switch(v.getId()) {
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
        }
    }

    private void onClickMydownload() {
        // Same login check as the download-manager tab, but the footer is not touched; cancelling
        // the prompt still re-checks specialCheckedId through onWarningDialogCancel.
        if(PrefUtil.isLogin(this)) {
            Intent intent = new Intent(this, DownloadManagerActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | (Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED));
            startActivity(intent);
        } else {
            showDialog(DIALOG_HINT_NEED_LOGIN);
        }
    }

    private void onClickLogo() {
        Intent intent = new Intent(this, TopRecommendProductListActivity.class);
        intent.putExtra(Constants.EXTRA_KEY_ISBACKHOME, true);
        // CLEAR_TOP with the back-home extra opens the recommend list, closing any screens above
        // an existing instance of it in the task.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * 点击标题栏搜索
     */
    private void onClickSearch() {
        Intent intent = new Intent(this, SearchActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    private void onClickRetry() {
        // mOp holds the op of the last failed request (categories or topics), so retry
        // repeats that request. For any other value, only the loading hint is shown again.
        switch(mOp) {
            // 获取分类
            case MarketClient.OP_GET_CATEGORY:
                requestData();
                break;
            // 获取专题
            case MarketClient.OP_GET_TOPIC:
                requestTopic();
                break;
        }

        // The retry button becomes visible only through showHint in clientDidFailWithError, which
        // stores mOp before it, so a retry always follows a recorded failure.
        showLoadingHint();
    }

    /**
     * Child 0 of the center ViewAnimator is the hint panel and child 1 the list; an error shows
     * text with no spinner and an optional retry button.
     */
    private void showHint(String error, boolean displayRetry) {
        mHintView.setText(error);
        mProgressBar.setVisibility(View.GONE);
        mRetryButton.setVisibility(displayRetry ? View.VISIBLE : View.GONE);

        mCenterArea.setDisplayedChild(0);
    }

    /**
     * Reuses child 0 with the spinner on and retry hidden, so the loading and error states share
     * one panel.
     */
    private void showLoadingHint() {
        mHintView.setText(R.string.loading);
        mProgressBar.setVisibility(View.VISIBLE);
        mRetryButton.setVisibility(View.GONE);

        mCenterArea.setDisplayedChild(0);
    }

    private void showListView() {
        // Only the spinner is hidden; the hint text and retry button keep their state but are off
        // screen once child 1 shows.
        mProgressBar.setVisibility(View.GONE);

        mCenterArea.setDisplayedChild(1);
    }

    /**
     * Op of the last failed request, read by onClickRetry; 0 until a failure arrives.
     */
    private int mOp;

    public void clientDidFailWithError(MarketClient client, int op, int errorCode, String errorString) {
        // Stored for every failure, including ops the switch below ignores.
        mOp = op;

        switch(op) {
            case MarketClient.OP_GET_CATEGORY:
            case MarketClient.OP_GET_TOPIC:
                // -2 表示网络错误
                showHint(errorCode == MarketClient.SC_NETWORK ?
                        getString(R.string.warning_netword_error) : getString(R.string.warning_get_product_error), true);
                // Both list requests fail into the center panel with retry on; any other error
                // code gets the generic message.
                break;

            case MarketClient.OP_GET_CONSUMESUM:
                // The consume-sum query uses the modal dialog instead of the center panel, so its
                // failure dismisses that dialog and shows a toast.
                dismissDialog(DIALOG_LOADING);
                Toast.makeText(this, R.string.hint_query_fail, Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * Refreshes the adapter that belongs to the current tab; other tab ids do nothing.
     */
    private void updateListView() {
        switch(mCheckedId) {
            case R.id.rb_multimedia:
                ((BaseAdapter)topicAdapter).notifyDataSetChanged();
                break;
            case R.id.rb_app:
            case R.id.rb_game:
                ((BaseAdapter)categoryAdapter).notifyDataSetChanged();
                break;
        }
    }

    /**
     * 更新标题栏
     */
    private void updateTabTitle() {
        // Writes the fixed tab name into Navigate slot 1, then shows slot 1; the download-manager
        // tab has no case, so the previous name stays.
        Navigate navigate = Navigate.getInstance();
        switch(mCheckedId) {
            case R.id.rb_multimedia:
                navigate.setNavigate(1, "专题", CategoryActivity.class);
                break;
            case R.id.rb_app:
                navigate.setNavigate(1, "软件", CategoryActivity.class);
                break;
            case R.id.rb_game:
                navigate.setNavigate(1, "游戏", CategoryActivity.class);
                break;
        }

        tvTitle.setText(navigate.getNavigateName(1));
    }

    /**
     * 二级标题栏
     */
    private void updateRegularCategoryTitle() {
        // Only the topic tab changes the name, and mPosition must be 0 to 3 or get throws
        // IndexOutOfBoundsException. With mPosition 2 the title becomes 铃声.
        Navigate navigate = Navigate.getInstance();
        switch(mCheckedId) {
            case R.id.rb_multimedia:
                navigate.setNavigate(1, regularCategorys.categoryList.get(mPosition).categoryName,
                        CategoryActivity.class);
                break;
        }

        tvTitle.setText(navigate.getNavigateName(1));
    }

    /**
     * Callbacks with empty bodies take no action on this screen.
     */
    public void clientCheckUpgrade(MarketClient client, List<UpgradeInfo> infos) {
    }

    public void clientDidGetCategory(MarketClient client, Categorys categorys) {
        mCategorys = categorys;
        // The list is pointed at categoryAdapter again because the topic tab may have left
        // topicAdapter attached.
        listView.setAdapter(categoryAdapter);
        updateListView();
        showListView();
    }

    public void clientDidGetComments(MarketClient client, Comments comments) {
    }

    public void clientDidGetProducts(MarketClient client, Products products, int opCode) {
    }

    public void clientDidGetRecommendProducts(MarketClient client, Products products) {
    }

    public void clientDidLogin(MarketClient client, LoginItem item) {
    }

    public void clientDidRegistered(MarketClient client, int status) {
    }

    public void clientDidRequireAuthentication(MarketClient client) {
    }

    public void clientDidStart(MarketClient client, int op) {
    }

    public void clientDoneSuccess(MarketClient client, int op) {
    }

    public void clientGetConsumeSum(MarketClient client, Consume consume) {
        // Closes the querying dialog, then hands the Consume object to ConsumeActivity as an
        // extra.
        dismissDialog(DIALOG_LOADING);
        Intent intent = new Intent(this, ConsumeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(Constants.EXTRA_KEY_CONSUME, consume);
        startActivity(intent);
    }

    public void clientGetDownloadUrl(MarketClient client, DownloadInfo info) {
    }

    public void clientGetMyRating(MarketClient client, int myRating) {
    }

    public void clientGetProductDetail(MarketClient client, ProductDetail product) {
    }

    public void clientNoEnoughCredit(MarketClient client, int needCredit) {
    }

    public void clientNoNeedUpdate(MarketClient client, int op) {
    }

    public void clientSyncBuyLog(MarketClient client, List<BuyLog> buyLogs) {
    }

    public void clientDidCharge(MarketClient client, String billId) {
    }

    public void clientDidQueryChargeResult(MarketClient client, List<Order> orderList) {
    }

    public void clientDidSyncCardInfo(MarketClient client, CardsVerifications cardsVerifications) {
    }

    public void clientDidGetConsumeDetail(MarketClient client, List<PurchaseLog> logs) {
    }

    public void clientDidGetTopic(MarketClient client, List<TopicItem> topicItems) {
        // The new list replaces the old; setAdapter right after makes the ListView query the
        // adapter again anyway.
        this.topicItems = topicItems;

        updateListView();
        listView.setAdapter(topicAdapter);
        showListView();
    }

    public void clientDidQueryChargeResult(MarketClient client, int status) {
    }

    /**
     * 分类列表适配器
     */
    private final class CategoryAdapter extends BaseAdapter {

        public int getCount() {
            // Reads mCategorys on every call, so a new reply object is picked up without a new
            // adapter; a null list counts as 0 rows.
            return mCategorys.categoryList == null ? 0 : mCategorys.categoryList.size();
        }

        public Object getItem(int position) {
            return mCategorys.categoryList == null ? null : mCategorys.categoryList.get(position);
        }

        public long getItemId(int position) {
            // Row ids are just positions.
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            if(convertView == null) {
                new LinearLayout(CategoryActivity.this);
                // Inflates against parent without attaching, so the row gets the parent's layout
                // params; a recycled row is reused and only its name text is reset.
                view = LayoutInflater.from(CategoryActivity.this).inflate(R.layout.list_item_category, parent, false);
            } else {
                view = convertView;
            }

            CategoryItem item = (CategoryItem)getItem(position);

            TextView tvName = (TextView)view.findViewById(R.id.tv_name);
            tvName.setText(item.categoryName);

            return view;
        }

    }

    private final class RegularCategoryAdapter extends BaseAdapter {

        public int getCount() {
            // Backed by the static four-entry list, so every instance reports the same 4 rows.
            return regularCategorys.categoryList == null ? 0 : regularCategorys.categoryList.size();
        }

        public Object getItem(int position) {
            return regularCategorys.categoryList == null ? null : regularCategorys.categoryList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            if(convertView == null) {
                new LinearLayout(CategoryActivity.this);
                view = LayoutInflater.from(CategoryActivity.this).inflate(R.layout.list_item_category, parent, false);
            } else {
                view = convertView;
            }

            CategoryItem item = (CategoryItem)getItem(position);

            TextView tvName = (TextView)view.findViewById(R.id.tv_name);
            tvName.setText(item.categoryName);

            return view;
        }

    }

    /**
     * 专题列表适配器
     */
    private final class TopicAdapter extends BaseAdapter {

        public int getCount() {
            // topicItems is read on each call, so clientDidGetTopic can swap the list; null gives
            // 0 rows.
            return topicItems == null ? 0 : topicItems.size();
        }

        public Object getItem(int position) {
            return topicItems == null ? null : topicItems.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            if(convertView == null) {
                new LinearLayout(CategoryActivity.this);
                view = LayoutInflater.from(CategoryActivity.this).inflate(R.layout.list_item_category, parent, false);
            } else {
                view = convertView;
            }

            TopicItem item = (TopicItem)getItem(position);

            TextView tvName = (TextView)view.findViewById(R.id.tv_name);
            // Topic rows show the topic name in the same layout the category rows use.
            tvName.setText(item.name);

            return view;
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Ids 0, 1 and 2 are about, settings and exit; id 3 is the login or logout item and uses
        // order 0 like about.
        menu.add(MENU_GROUP,MENU_ID_START + 0,MENU_ID_START + 0,getString(R.string.ic_about)).setIcon(android.R.drawable.ic_menu_info_details);
        menu.add(MENU_GROUP,MENU_ID_START + 1,MENU_ID_START + 1,getString(R.string.ic_preference)).setIcon(android.R.drawable.ic_menu_preferences);
        menu.add(MENU_GROUP,MENU_ID_START + 2,MENU_ID_START + 2,getString(R.string.ic_exit)).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
        menu.add(MENU_GROUP,MENU_ID_START + 3,MENU_ID_START + 0,getString(R.string.alert_dialog_ok)).setIcon(android.R.drawable.ic_menu_add);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (PrefUtil.isLogin()) {
            // Its title and icon are switched each time the menu opens.
            menu.findItem(MENU_ID_START + 3).setTitle(R.string.ic_logout).setIcon(android.R.drawable.ic_menu_delete);
        } else {
            // Logged out, it goes back to the login title and add icon.
            menu.findItem(MENU_ID_START + 3).setTitle(R.string.alert_dialog_ok).setIcon(android.R.drawable.ic_menu_add);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Id 3 acts on the login state at tap time: logged in opens the logout confirmation,
        // otherwise the login screen. Every selection returns true.
        switch (item.getItemId()){
            case MENU_ID_START + 0:
                Intent aboutIntent = new Intent(getApplicationContext(), AboutActivity.class);
                startActivity(aboutIntent);
                break;
            case MENU_ID_START + 1:
                Intent configIntent = new Intent(getApplicationContext(), ClientPreferenceActivity.class);
                startActivity(configIntent);
                break;
            case MENU_ID_START + 2:
                finish();
                break;
            case MENU_ID_START + 3:
                if (PrefUtil.isLogin()){
                    buildLogOutDialog();
                } else {
                    Intent login = new Intent();
                    login.setClass(getApplicationContext(), LoginActivity.class);
                    startActivity(login);
                }
                break;
        }
        return true;
    }

    private void buildLogOutDialog() {
        // Confirming logs out, shows a toast and calls onResume again to repeat the session setup;
        // isResume is false while the screen is in front, so the footer is not re-checked. The
        // cancel button only closes the dialog.
        new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info).setTitle("提示")
                .setMessage("确定要注销账户")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        PrefUtil.logout();
                        Toast.makeText(getApplicationContext(),"注销成功",Toast.LENGTH_SHORT).show();
                        onResume();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).show();
    }
}
