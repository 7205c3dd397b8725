/*
 * Runs the charge menu screen: it shows a list of charge options and keeps the list of payment
 * cards in step with a locally stored copy. On creation it registers itself as navigation level 1,
 * fills the list from R.array.charge_selector and asks SessionManager to sync card info using the
 * stored card version. The reply arrives through one of the MarketClientListener callbacks. New
 * cards are saved to preferences and the database, an unchanged version loads cards from the
 * database, and operation code 18 shows an error hint with a retry button. Clicking an option
 * opens a dialog, and picking a card starts PayMoneyInputActivity.
 */
package com.galnovio.gfan.market;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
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
import com.galnovio.gfan.market.model.Products;
import com.galnovio.gfan.market.model.PurchaseLog;
import com.galnovio.gfan.market.model.TopicItem;
import com.galnovio.gfan.market.model.UpgradeInfo;
import com.galnovio.gfan.market.util.DBUtil;
import com.galnovio.gfan.market.util.DialogUtil;
import com.galnovio.gfan.market.util.Navigate;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own listener for button clicks, list rows, DialogUtil dialogs and MarketClient
 * results, so every callback runs in this activity.
 */
public class PayMain extends BaseActivity implements View.OnClickListener,
		DialogUtil.ListDialogListener, DialogUtil.ListCheckboxDialogListener,
		MarketClientListener, DialogUtil.ProgressDialogListener,
		AdapterView.OnItemClickListener {

	/**
	 * Dialog ids passed to showDialog; onCreateDialog switches on them and the DialogUtil
	 * listeners get the same id back.
	 */
	private static final int DIALOG_SHOW_CHARGE_DIRECTIONS = 0;

	private static final int DIALOG_SHOW_PURCHASE_DIRECTIONS = 1;

	private static final int DIALOG_CHARGE = 2;

	private static final int DIALOG_CHARGE_SELECT_CARD = 3;

	private static final int DIALOG_PROGRESS_BAR = 4;

	private static final int DIALOG_QUERY_CREDIT = 5;

	private ImageButton ivHome;

	private TextView tvTitle;

	private ImageButton ivMydownload;

	private ImageButton ibSearch;

	private ViewAnimator mCenterArea;

	private TextView mHintView;

	private Button mRetryButton;

	private ProgressBar mProgressBar;

	/**
	 * Null until a sync callback assigns it, either from the server reply or from the database;
	 * the card selection dialog reads its names.
	 */
	private CardsVerifications mCards;

	private ArrayList<Order> mOrders;

	private ListView listView;

	/**
	 * Formatted into the credit hint when DIALOG_QUERY_CREDIT is first built.
	 */
	private int mCredit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay_main);
		initView();
		initData();
	}

	protected void onResume() {
		super.onResume();
		// Runs on every resume as well as once in initData, so the redirect is repeated whenever
		// the screen comes back to the front.
		SessionManager.redirect(PayMain.this);
	}

	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case DIALOG_SHOW_CHARGE_DIRECTIONS:
			dialog = DialogUtil.createShowHintOKDialog(this, id,
					getString(R.string.charge_title),
					getString(R.string.charge_directions));
			break;
		case DIALOG_SHOW_PURCHASE_DIRECTIONS:
			dialog = DialogUtil.createShowHintOKDialog(this, id,
					getString(R.string.purchase_title),
					getString(R.string.purchase_directions));
			break;
		case DIALOG_CHARGE:
			dialog = DialogUtil.createListDialog(this, id, R.array.charge_selector,
					this);
			break;
		case DIALOG_CHARGE_SELECT_CARD:
			// Android keeps a dialog made through showDialog, so the card names are read from
			// mCards only on first display, with index 0 preselected. The list becomes visible
			// only after mCards is set.
			dialog = DialogUtil.createListCheckboxDialog(this, id,
					mCards.getCardNames(), 0, this);
			break;
		case DIALOG_PROGRESS_BAR:
			dialog = DialogUtil
					.createIndeterminateProgressWhiteTextDialog(this, id,
							getString(R.string.querying), false, this);
			break;
		case DIALOG_QUERY_CREDIT:
			// The credit value is formatted in once; later changes to mCredit do not reach a
			// dialog that was already built.
			dialog = DialogUtil.createShowHintOKDialog(this, id,
					getString(R.string.pay_main_option_3),
					getString(R.string.hint_query_credit, mCredit));
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * {@inheritDoc}
	 */
	public void onListDialogCancel(int id, CharSequence[] items) {
	}

	/**
	 * {@inheritDoc}
	 */
	public void onListDialogOK(int id, int which) {
		// Only DIALOG_CHARGE is handled, and its rows 0, 1 and 2 map to the same dialogs as list
		// positions 0, 1 and 2 in onItemClick, since both use R.array.charge_selector.
		switch (id) {
		case DIALOG_CHARGE:
			switch (which) {
			case 0:
				showDialog(DIALOG_CHARGE_SELECT_CARD);
				break;
			case 1:
				showDialog(DIALOG_SHOW_CHARGE_DIRECTIONS);
				break;
			case 2:
				showDialog(DIALOG_SHOW_PURCHASE_DIRECTIONS);
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void onListDialogOK(int id, CharSequence[] items, int selectedId,
			int selectedIndex) {
		// The extra carries the checked row's position in mCards.getCardNames(), not selectedId.
		// For example, checking the third card sends 2.
		Intent intent = new Intent(this, PayMoneyInputActivity.class);
		intent.putExtra("extra.key.pay.card.id", selectedIndex);
		startActivity(intent);
	}

	/**
	 * {@inheritDoc}
	 */
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		// Positions follow the order of R.array.charge_selector, the array the adapter in initData
		// uses.
		switch (position) {
		case 0:
			showDialog(DIALOG_CHARGE_SELECT_CARD);
			break;
		case 1:
			showDialog(DIALOG_SHOW_CHARGE_DIRECTIONS);
			break;
		case 2:
			showDialog(DIALOG_SHOW_PURCHASE_DIRECTIONS);
			break;
		default:
			break;
		}
	}

	/**
	 * 控件初始化
	 */
	private void initView() {
		ivHome = (ImageButton) this.findViewById(R.id.ib_logo);
		ivHome.setOnClickListener(this);
		tvTitle = (TextView) this.findViewById(R.id.tv_title);
		ivMydownload = (ImageButton) this.findViewById(R.id.ib_mydownload);
		ivMydownload.setVisibility(View.GONE);
		ibSearch = (ImageButton) this.findViewById(R.id.ib_search);
		ibSearch.setVisibility(View.GONE);
		mCenterArea = (ViewAnimator) findViewById(R.id.va_center_area);
		mHintView = (TextView) findViewById(R.id.tv_hint);
		mRetryButton = (Button) findViewById(R.id.btn_retry);
		mRetryButton.setOnClickListener(this);
		mProgressBar = (ProgressBar) findViewById(R.id.pb_progress);
		listView = (ListView) findViewById(R.id.list);
		listView.setOnItemClickListener(this);
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		// Stores this activity under navigation slot 1, and the title is read back from that same
		// slot.
		Navigate.getInstance().setNavigate(1,
				getString(R.string.charge), PayMain.class);
		this.tvTitle.setText(Navigate.getInstance().getNavigateName(1));
		SessionManager.redirect(PayMain.this);
		// Starts empty so mOrders is never null before a charge query returns.
		mOrders = new ArrayList<Order>();
		listView.setAdapter(new ArrayAdapter<String>(this, R.layout.list_item_textview, 
				getResources().getStringArray(R.array.charge_selector)));
		// Starts the card sync; the list appears only once a sync callback calls showListView.
		requestData();
	}

	/**
	 * 显示提示信息（比如加载数据中，加载失败）
	 * 
	 * @param error
	 * @param withRetryButton
	 */
	private void showHint(String error, boolean withRetryButton) {
		// Child 0 of mCenterArea is the hint panel with text, progress bar and retry button; child
		// 1 holds the list.
		mHintView.setText(error);
		mProgressBar.setVisibility(View.GONE);
		mRetryButton.setVisibility(withRetryButton ? View.VISIBLE : View.GONE);
		mCenterArea.setDisplayedChild(0);
	}

	/**
	 * 显示加载中提示信息
	 */
	private void showLoadingHint() {
		mHintView.setText(R.string.loading);
		mProgressBar.setVisibility(View.VISIBLE);
		mRetryButton.setVisibility(View.GONE);
		mCenterArea.setDisplayedChild(0);
	}

	/**
	 * 显示ListView
	 */
	private void showListView() {
		mProgressBar.setVisibility(View.GONE);
		mCenterArea.setDisplayedChild(1);
	}

	/**
	 * 所有控件的监听器
	 */
	@Override
	public void onClick(View v) {
		// Only the retry button and the logo get this listener in initView.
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
		default:
			break;
		}
	}

	/**
	 * 重试按钮的监听器
	 */
	private void onClickRetry() {
		// Puts the spinner back before asking again, so a second failure replaces it with the
		// error hint.
		showLoadingHint();
		requestData();
	}

	/**
	 * Logo点击事件，直接返回到主界面activity
	 */
	private void onClickLogo() {
		// Returns to the activity stored in navigation slot 0. CLEAR_TOP drops the activities
		// above it if it is already in the stack.
		Intent intent = new Intent(this, Navigate.getInstance().getNavigateClaz(0));
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	/**
	 * 进入搜索
	 */
	private void onClickSearch() {
		Intent srIntent = new Intent(this, SearchActivity.class);
		// SINGLE_TOP reuses the search screen if it is already on top.
		srIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(srIntent);
	}

	/**
	 * 进入手机话费充值页面
	 */
	@SuppressWarnings("unused")
	private void onClickOption1() {
		showDialog(DIALOG_CHARGE);
	}

	/**
	 * 查询充值记录
	 */
	@SuppressWarnings("unused")
	private void onClickOption2() {
		// Sends the user id from preferences to the charge query; the progress dialog opened next
		// is dismissed in clientDidQueryChargeResult.
		SessionManager.queryCharge(String.valueOf(PrefUtil.getUID(this)), 5);
		showDialog(DIALOG_PROGRESS_BAR);
	}

	/**
	 * 充值面值查询
	 */
	@SuppressWarnings("unused")
	private void onClickOption3() {
	}

	/**
	 * 充值卡版本号
	 */
	private void requestData() {
		// Sends the card version kept in preferences. clientDidSyncCardInfo saves a newer version,
		// so the next request carries it.
		SessionManager.syncCardInfo(PrefUtil.getCardVersion(PayMain.this));
	}

	/**
	 * {@inheritDoc}
	 */
	public void onProgressDialogCancel(int id) {
	}

	public void clientCheckUpgrade(MarketClient client,
			List<UpgradeInfo> upgradeList) {

	}
	
	public void clientDidCharge(MarketClient client, String result) {

	}

	public void clientDidFailWithError(MarketClient client, int operationCode,
			int resultCode, String error) {
		// Only operation 18 changes the screen, showing the sync error with a retry button; other
		// failure codes are ignored here.
		switch (operationCode) {
		case 18:
			showHint(getString(R.string.hint_sync_charge_info_error), true);
			break;
		default:
			break;
		}
	}

	public void clientDidGetCategory(MarketClient client, Categorys categorys) {

	}

	public void clientDidGetComments(MarketClient client, Comments comments) {

	}

	public void clientDidGetProducts(MarketClient client, Products product, int actionLog) {

	}

	public void clientDidGetRecommendProducts(MarketClient client, Products products) {

	}
	
	public void clientDidLogin(MarketClient client, LoginItem item) {

	}
	
	public void clientDidQueryChargeResult(MarketClient client,
			List<Order> orders) {
		// Closes the querying dialog opened in onClickOption2 before either outcome.
		dismissDialog(DIALOG_PROGRESS_BAR);
		if (orders.isEmpty()) {
			Toast.makeText(this,
					getString(R.string.hint_no_query_log), Toast.LENGTH_SHORT).show();
		} else {
			// The cast needs the listener to pass an ArrayList, because
			// putParcelableArrayListExtra accepts only ArrayList. Any other List type throws
			// ClassCastException.
			mOrders = (ArrayList<Order>) orders;
			Intent intent = new Intent(this, ChargeLogActivity.class);
			intent.putParcelableArrayListExtra("extra.key.chargelog", mOrders);
			startActivity(intent);
		}
	}

	public void clientDidRegistered(MarketClient client, int code) {

	}

	public void clientDidRequireAuthentication(MarketClient client) {

	}

	public void clientDidStart(MarketClient client, int operationCode) {

	}

	public void clientDidSyncCardInfo(MarketClient client,
			CardsVerifications cards) {
		// Saves the version first and then the card list, so preferences and the database describe
		// the same set for the next sync and for clientNoNeedUpdate.
		mCards = cards;
		PrefUtil.setCardVersion(PayMain.this, cards.version);
		DBUtil.updataCardsVerification(PayMain.this, cards.cards);
		showListView();
	}

	public void clientDoneSuccess(MarketClient client, int operationCode) {

	}

	public void clientGetConsumeSum(MarketClient client, Consume consume) {

	}
	
	public void clientGetDownloadUrl(MarketClient client, DownloadInfo info) {

	}

	public void clientGetMyRating(MarketClient client, int rating) {

	}

	public void clientGetProductDetail(MarketClient client,
			ProductDetail productDetail) {

	}

	public void clientNoEnoughCredit(MarketClient client, int operationCode) {

	}

	public void clientNoNeedUpdate(MarketClient client, int operationCode) {
		// The stored version is still current, so the cards come from the database copy that the
		// last clientDidSyncCardInfo wrote.
		mCards = DBUtil.getAllCardsVerification(PayMain.this);
		showListView();
	}
	
	@Override
	public void clientSyncBuyLog(MarketClient client, List<BuyLog> buyLogList) {

	}
	
	@Override
	public void clientDidGetConsumeDetail(MarketClient client, List<PurchaseLog> logs) {
		
	}

	@Override
	public void clientDidQueryChargeResult(MarketClient client, int answer) {
	}
	@Override
	public void clientDidGetTopic(MarketClient client, List<TopicItem> topicItems) {
		
	}

	@Override
	public void onFling() {
		// A fling gesture closes this screen.
		finish();
	}
}
