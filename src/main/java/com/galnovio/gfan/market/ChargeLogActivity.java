/*
 * Shows the charge records (Order objects) for the UID stored in PrefUtil in a list. onCreate
 * wires the views, then initData registers this screen in Navigate, calls SessionManager, builds
 * the adapter over mOrders and sends the charge query. The reply comes back through the
 * MarketClientListener callbacks. A result replaces mOrders and flips the ViewAnimator to the
 * list. A failure shows the hint panel with a retry button that repeats the query. Most of the
 * other listener callbacks are left empty here.
 */
package com.galnovio.gfan.market;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.galnovio.gfan.market.util.Navigate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ChargeLogActivity extends BaseActivity implements
		View.OnClickListener, MarketClientListener {
	/**
	 * Child 0 is displayed for hints and loading, child 1 for the list; showHint, showLoadingHint
	 * and showListView switch between them.
	 */
	private ViewAnimator mCenterArea;
	private TextView mHintView;
	private Button mRetryButton;
	private ProgressBar mProgressBar;
	private ChargeLogAdapter mChargeLogAdapter;
	private ListView lv_chargeLog;
	/**
	 * Backing list that ChargeLogAdapter reads directly; clientDidQueryChargeResult swaps in the
	 * delivered list by reference rather than copying entries into it.
	 */
	private ArrayList<Order> mOrders;
	/**
	 * Status labels indexed in getView, which reads indexes 0 through 4, so the charge_log_status
	 * array needs at least five entries.
	 */
	private String[] statusHint;
	private ImageButton ivHome, ivMydownload, ibSearch;
	private TextView tvTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chargelog);
		initView();
		initData();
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
		lv_chargeLog = (ListView) findViewById(R.id.lv_chargelog);
	}

	private void initData() {
		Navigate navigate = Navigate.getInstance();
		// Stores this screen as navigation level 1 so the title can be read back from it; level 0
		// is the screen the logo button returns to.
		navigate.setNavigate(1, getString(R.string.charge_log),
				ChargeLogActivity.class);
		tvTitle.setText(navigate.getNavigateName(1));
		// These SessionManager calls run before requestData below and are repeated in onResume.
		SessionManager.redirect(this);
		SessionManager.setUserAgent(this);
		statusHint = getResources().getStringArray(R.array.charge_log_status);
		mOrders = new ArrayList<Order>();
		mChargeLogAdapter = new ChargeLogAdapter();
		lv_chargeLog.setAdapter(mChargeLogAdapter);

		// First query; after this the screen changes only when clientDidQueryChargeResult or
		// clientDidFailWithError runs.
		requestData();
	}

	@Override
	protected void onResume() {
		// Repeats the two SessionManager calls from initData each time the screen comes back to
		// the foreground, before the superclass resume runs.
		SessionManager.redirect(this);
		SessionManager.setUserAgent(this);
		super.onResume();
	}

	@Override
	public void onClick(View v) {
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
	 * Switches to the loading state first, so the old error text and retry button are hidden while
	 * the repeated query is pending.
	 */
	private void onClickRetry() {
		showLoadingHint();
		requestData();
	}

	private void onClickLogo() {
		// With FLAG_ACTIVITY_CLEAR_TOP, an existing instance of the level-0 screen comes forward
		// and the activities above it are finished, instead of a new copy being stacked.
		Intent intent = new Intent(this, Navigate.getInstance().getNavigateClaz(
				0));
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	private void onClickSearch() {
		Intent intent = new Intent(this, SearchActivity.class);
		// With FLAG_ACTIVITY_SINGLE_TOP, a SearchActivity already on top of the stack is reused
		// rather than launched again.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}

	private void requestData() {
		// Sends the PrefUtil UID as a string together with a fixed 50; nothing here waits for the
		// reply.
		SessionManager.queryCharge(
				String.valueOf(PrefUtil.getUID(this)), 50);
	}

	/**
	 * Error state: hides the spinner, shows the retry button only when withRetry is true, and
	 * brings child 0 forward.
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

	/**
	 * Only the spinner is hidden; the hint text and retry button keep their last settings while
	 * child 1 is displayed instead.
	 */
	private void showListView() {
		mProgressBar.setVisibility(View.GONE);
		mCenterArea.setDisplayedChild(1);
	}

	@Override
	public void clientCheckUpgrade(MarketClient client,
			List<UpgradeInfo> upgradeList) {

	}

	@Override
	public void clientDidCharge(MarketClient client, String url) {

	}

	/**
	 * Every failure, whatever the operation, ends in the hint state with retry enabled; only the
	 * message depends on whether the status code is the network one.
	 */
	@Override
	public void clientDidFailWithError(MarketClient client, int operation,
			int statusCode, String error) {
		// status code -2 signals a network failure
		showHint(statusCode == MarketClient.SC_NETWORK ? getString(R.string.warning_netword_error)
				: getString(R.string.hint_query_charge_log_error), true);
	}

	@Override
	public void clientDidGetCategory(MarketClient client, Categorys categorys) {

	}

	@Override
	public void clientDidGetComments(MarketClient client, Comments comments) {

	}

	@Override
	public void clientDidGetConsumeDetail(MarketClient client,
			List<PurchaseLog> consumeDetailList) {

	}

	@Override
	public void clientDidGetProducts(MarketClient client, Products products,
			int opCode) {

	}

	@Override
	public void clientDidGetRecommendProducts(MarketClient client,
			Products products) {

	}

	@Override
	public void clientDidGetTopic(MarketClient client, List<TopicItem> topicData) {

	}

	@Override
	public void clientDidLogin(MarketClient client, final LoginItem loginItem) {

	}

	@Override
	public void clientDidQueryChargeResult(MarketClient client,
			List<Order> orderDatas) {
		// An empty result keeps the previous mOrders (the empty list from initData on a first
		// query) and shows a toast. It still switches to the list view, so the user sees an empty
		// list rather than the hint panel.
		if (orderDatas.isEmpty()) {
			Toast.makeText(this, getString(R.string.hint_no_query_log),
					Toast.LENGTH_SHORT).show();
		} else {
			// The cast requires the client to deliver an ArrayList; the adapter then reads this
			// same list.
			mOrders = (ArrayList<Order>) orderDatas;
		}
		updateListView();
		showListView();
	}

	@Override
	public void clientDidRegistered(MarketClient client, int statusCode) {

	}

	@Override
	public void clientDidRequireAuthentication(MarketClient client) {

	}

	@Override
	public void clientDidStart(MarketClient client, int operation) {

	}

	@Override
	public void clientDidSyncCardInfo(MarketClient client,
			CardsVerifications verifications) {

	}

	@Override
	public void clientDoneSuccess(MarketClient client, int operationCode) {

	}

	@Override
	public void clientGetConsumeSum(MarketClient client, Consume consume) {

	}

	@Override
	public void clientGetDownloadUrl(MarketClient client, DownloadInfo info) {

	}

	@Override
	public void clientGetMyRating(MarketClient client, int rating) {

	}

	@Override
	public void clientGetProductDetail(MarketClient client,
			ProductDetail productDetail) {

	}

	@Override
	public void clientNoEnoughCredit(MarketClient client, int pid) {

	}

	@Override
	public void clientNoNeedUpdate(MarketClient client, int operation) {

	}

	@Override
	public void clientSyncBuyLog(MarketClient client, List<BuyLog> infos) {

	}

	private final class ChargeLogAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Reports zero rows while no list is set.
			return mOrders == null ? 0 : mOrders.size();
		}

		@Override
		public Object getItem(int position) {
			return mOrders == null ? null : mOrders.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are just positions, so they change whenever the list is replaced.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// Inflates a row only when the ListView has no recycled view to reuse; passing false
			// leaves attaching the row to the ListView.
			if (view == null) {
				new LinearLayout(ChargeLogActivity.this);
				LayoutInflater vi = LayoutInflater.from(ChargeLogActivity.this);
				view = vi.inflate(R.layout.list_item_chargelog, parent, false);
			}
			Order order = (Order) getItem(position);
			// The child views are looked up on every call, whether the row is recycled or new.
			TextView tv_gfancredit = (TextView) view
					.findViewById(R.id.tv_gfancredit);
			TextView tv_paytype = (TextView) view.findViewById(R.id.tv_paytype);
			TextView tv_cardcredit = (TextView) view
					.findViewById(R.id.tv_cardcredit);
			TextView tv_status = (TextView) view.findViewById(R.id.tv_status);
			TextView tv_time = (TextView) view.findViewById(R.id.tv_time);
			ImageView iv = (ImageView) view.findViewById(R.id.iv);

			// Shown amount is cardCredit divided by 100 and then multiplied by 10, so 5000 gives
			// 50 and then 500. The pay line below uses the same division and shows 50.
			tv_gfancredit.setText(getString(R.string.duihuanquan_unit,
					(order.cardCredit / 100 * 10)));
			tv_paytype.setText(DBUtil.getCardName(ChargeLogActivity.this,
					order.payType));
			tv_cardcredit.setText(String.format(
					getString(R.string.pay_unit), String.valueOf(order.cardCredit / 100)));
			// Each status code picks a label index, colour and icon: 200 uses label 0, 0 uses
			// label 1, 700 label 2, 203 label 4, and any other code label 3. The last three cases
			// share the same colour and the error icon.
			if (order.status == 200) {
				tv_status.setTextColor(Color.argb(0xff, 0x00, 0xac, 0x24));
				tv_status.setText(String.valueOf(statusHint[0]));
				iv.setImageResource(R.drawable.ic_right);
			} else if (order.status == 0) {
				tv_status.setTextColor(Color.argb(0xff, 0x1d, 0x7d, 0xff));
				tv_status.setText(String.valueOf(statusHint[1]));
				iv.setImageResource(R.drawable.ic_doing);
			} else if (order.status == 700) {
				tv_status.setTextColor(Color.argb(0xff, 0xff, 0x67, 0x1d));
				tv_status.setText(String.valueOf(statusHint[2]));
				iv.setImageResource(R.drawable.ic_error);
			} else if (order.status == 203) {
				tv_status.setTextColor(Color.argb(0xff, 0xff, 0x67, 0x1d));
				tv_status.setText(String.valueOf(statusHint[4]));
				iv.setImageResource(R.drawable.ic_error);
			} else {
				tv_status.setTextColor(Color.argb(0xff, 0xff, 0x67, 0x1d));
				tv_status.setText(String.valueOf(statusHint[3]));
				iv.setImageResource(R.drawable.ic_error);
			}
			// time is treated as seconds and scaled to milliseconds for Date, so 1,500,000,000
			// becomes 1,500,000,000,000.
			long time = order.time * 1000;
			Date date = new Date();
			date.setTime(time);

			// A new formatter for each row, using the default locale and time zone, prints only
			// the date part.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			tv_time.setText(dateFormat.format(date));
			return view;
		}

	}

	private void updateListView() {
		// Runs after mOrders may have been replaced; the adapter reads the field on each call, so
		// notifying is enough to show the new rows.
		mChargeLogAdapter.notifyDataSetChanged();
	}

	/**
	 * Closing the screen is this activity's response to the onFling hook declared by its
	 * superclass.
	 */
	@Override
	public void onFling() {
		finish();
	}

	@Override
	public void clientDidQueryChargeResult(MarketClient client, int status) {

	}

}
