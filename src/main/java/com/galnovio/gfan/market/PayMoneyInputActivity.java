/*
 * Collects a prepaid-card charge. The card id in the intent selects a card type, which sets the
 * allowed amounts and the required lengths of the card number and password. The user picks one
 * amount and types both values, and onClickOk checks them and opens a confirm dialog. Confirming
 * calls requestCharge and shows a progress dialog; clientDidCharge then starts polling with
 * requestQuery. Each reply to clientDidQueryChargeResult or clientDidFailWithError either polls
 * again or swaps the progress dialog for a result dialog, using mOrderID and lastTime, which
 * clientDidCharge sets.
 */
package com.galnovio.gfan.market;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zalmevik.gfan.R;
import com.galnovio.gfan.common.PrefUtil;
import com.galnovio.gfan.market.client.MarketClient;
import com.galnovio.gfan.market.client.MarketClientListener;
import com.galnovio.gfan.market.client.SessionManager;
import com.galnovio.gfan.market.model.BuyLog;
import com.galnovio.gfan.market.model.CardInfo;
import com.galnovio.gfan.market.model.CardsVerification;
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

import java.util.List;

public class PayMoneyInputActivity extends BaseActivity implements
		View.OnClickListener, DialogUtil.WarningDialogListener,
		CompoundButton.OnCheckedChangeListener, MarketClientListener,
		DialogUtil.InputDialogListener, DialogUtil.ProgressDialogListener {

	/**
	 * Dialog ids passed to showDialog and removeDialog. onCreateDialog and onWarningDialogOK
	 * switch on them, and the DialogUtil dialogs hand the same id back to this activity's listener
	 * methods.
	 */
	private static final int DIALOG_CARD_IS_EMPTY = 1;
	private static final int DIALOG_PASSWORD_IS_EMPTY = 2;
	private static final int DIALOG_CHECKBOX_IS_EMPTY = 3;
	private static final int DIALOG_CONFIRM = 4;
	private static final int DIALOG_ERROR_1 = 5;
	private static final int DIALOG_ERROR_2 = 6;
	private static final int DIALOG_ERROR_3 = 7;
	private static final int DIALOG_CONFIRM_PASSWORD = 8;
	private static final int DIALOG_CHARGE_SUCCESS = 9;
	private static final int DIALOG_ACCOUNT_NUM_WRONG = 10;
	private static final int DIALOG_PSD_NUM_WRONG = 11;
	private static final int DIALOG_UNKNOWN_ERROR = 12;
	private static final int DIALOG_PROGRESS_BAR = 13;
	private static final int DIALOG_OUT_TIME = 14;
	private static final int DIALOG_CHARGE_FAILED = 15;
	private static final int DIALOG_CHARGE_CONNECT_FAILED = 16;
	private static final int DIALOG_START_ERROR = 17;
	private static final int DIALOG_CHARGE_CARD_ERROR = 18;
	private static final int DIALOG_CHARGE_CARD_NO_ENOUGH_BALANCE_ERROR = 19;
	private static final int DIALOG_CHARGE_NETWORK_ERROR = 20;
	private static final int DIALOG_CHARGE_CARD_OR_PWD_FAILED = 21;

	private ImageButton ivMydownload;
	private ImageButton ibSearch;
	private ImageButton ivHome;
	private TextView tvTitle;

	private TextView hint;
	private EditText et_card;
	private EditText et_password;
	/**
	 * Index into cardMoney of the selected amount, equal to the checked RadioButton's view id. It
	 * stays -1 until a button is checked, and onClickOk rejects that value first.
	 */
	private int checkedId = -1;

	/**
	 * Position in the stored card-verification list, read from the intent. With -1 (no extra),
	 * initData skips all card setup, so cardVerification, mCard and cardMoney stay null.
	 */
	private int cardId;
	private Button btn_ok;
	private Button btn_cancel;
	/**
	 * Rules for the chosen card type: name, comma-separated credit amounts, account and password
	 * lengths, and pay type.
	 */
	private CardsVerification cardVerification;

	/**
	 * Charge payload: initData sets payType, onClickOk fills the account, password and credit, and
	 * requestCharge sends it.
	 */
	private CardInfo mCard;
	private String mPassword;

	/**
	 * Amounts parsed from cardVerification.credit, in the same order. Index i is both the radio
	 * button's id and the value checkedId takes when it is chosen.
	 */
	private int[] cardMoney;

	private LinearLayout radioGroup;
	/**
	 * Order id from clientDidCharge, sent with every status query.
	 */
	private String mOrderID;
	/**
	 * Time the charge was accepted; isOutTime measures the polling window from here.
	 */
	private long lastTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_pay_money_input);
		initView();
		initData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		SessionManager.redirect(this);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_CARD_IS_EMPTY:
			dialog = DialogUtil.createOKWarningDialog(PayMoneyInputActivity.this,
					id, getString(R.string.warning_account_is_empty), this);
			break;
		case DIALOG_PASSWORD_IS_EMPTY:
			dialog = DialogUtil.createOKWarningDialog(PayMoneyInputActivity.this,
					id, getString(R.string.warning_password_is_empty), this);
			break;
		case DIALOG_CHECKBOX_IS_EMPTY:
			dialog = DialogUtil.createOKWarningDialog(PayMoneyInputActivity.this,
					id, getString(R.string.warning_checkbox_is_empty), this);
			break;
		// Reads cardMoney[checkedId], so it is valid only after an amount is chosen. onClickOk
		// removes the cached copy first, so a changed amount appears in the text.
		case DIALOG_CONFIRM:
			dialog = DialogUtil.createYesNo2TVDialog(PayMoneyInputActivity.this, id,
					String.format(getString(R.string.hint_confirm), cardMoney[checkedId], cardVerification.name),
					getString(R.string.warning_confirm), this);
			break;
		case DIALOG_ERROR_1:
			dialog = DialogUtil.createOKWarningDialog(PayMoneyInputActivity.this,
					id, getString(R.string.pay_error_1), this);
			break;
		case DIALOG_ERROR_2:
			dialog = DialogUtil.createOKWarningDialog(PayMoneyInputActivity.this,
					id, getString(R.string.pay_error_2), this);
			break;
		case DIALOG_ERROR_3:
			dialog = DialogUtil.createOKWarningDialog(PayMoneyInputActivity.this,
					id, getString(R.string.pay_error_3), this);
			break;
		case DIALOG_CONFIRM_PASSWORD:
			dialog = DialogUtil.createInputDialog(PayMoneyInputActivity.this,
					id, getString(R.string.hint_input_password), "", true, this);
			break;
		// The message formats the amount and ten times the amount, e.g. 50 and 500 for a selected
		// 50. Its button also closes the activity.
		case DIALOG_CHARGE_SUCCESS:
			dialog = new AlertDialog.Builder(PayMoneyInputActivity.this).setCancelable(false).setTitle("注意")
					.setMessage(String.format("成功充值%d元，兑换%d兑换卷", cardMoney[checkedId],cardMoney[checkedId]*10))
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									removeDialog(DIALOG_CHARGE_SUCCESS);
									finish();
								}
							}).create();
			break;
		// Embeds the card name and required length, so the message matches the card type fixed in
		// initData.
		case DIALOG_ACCOUNT_NUM_WRONG:
			dialog = DialogUtil.createOKWarningDialog(PayMoneyInputActivity.this,
					id, getString(R.string.warning_card_account_num_wrong,
							cardVerification.name, cardVerification.accountNum), this);
			break;
		case DIALOG_PSD_NUM_WRONG:
			dialog = DialogUtil.createOKWarningDialog(PayMoneyInputActivity.this,
					id, getString(R.string.warning_card_psd_num_wrong,
							cardVerification.name, cardVerification.passwordNum),
					this);
			break;
		case DIALOG_UNKNOWN_ERROR:
			dialog = DialogUtil.createOKWarningDialog(PayMoneyInputActivity.this,
					id, getString(R.string.unknown_error), this);
			break;
		// Stays up while the charge and its polling run. Every outcome handled in the callbacks
		// removes it before showing its result dialog.
		case DIALOG_PROGRESS_BAR:
			dialog = DialogUtil.createIndeterminateProgressWhiteTextDialog(
					PayMoneyInputActivity.this, id, getString(R.string.charging), false, this);
			break;
		// Cannot be cancelled, like the other builder-made dialogs here, so the user must press
		// the button. Unlike the success dialog, this one leaves the activity open.
		case DIALOG_OUT_TIME:
			dialog = new AlertDialog.Builder(PayMoneyInputActivity.this).setCancelable(false).setTitle("注意")
					.setMessage("连接超时，请稍候查询")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									removeDialog(DIALOG_OUT_TIME);
								}
							}).create();
			break;
		case DIALOG_CHARGE_FAILED:
			dialog = new AlertDialog.Builder(PayMoneyInputActivity.this).setCancelable(false).setTitle("注意")
					.setMessage("充值失败")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							removeDialog(DIALOG_CHARGE_FAILED);
						}
					}).create();
			break;
		case DIALOG_CHARGE_CONNECT_FAILED:
			dialog = new AlertDialog.Builder(PayMoneyInputActivity.this).setCancelable(false).setTitle("注意")
					.setMessage("网络连接失败，请重试")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							removeDialog(DIALOG_CHARGE_FAILED);
						}
					}).create();
			break;
		case DIALOG_START_ERROR:
			dialog = new AlertDialog.Builder(PayMoneyInputActivity.this).setCancelable(false).setTitle("注意")
					.setMessage("错误的用户ID")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									removeDialog(DIALOG_START_ERROR);
									finish();
								}
							}).create();
			break;
		case DIALOG_CHARGE_CARD_ERROR:
			dialog = new AlertDialog.Builder(PayMoneyInputActivity.this).setCancelable(false).setTitle("注意")
					.setMessage("卡号或密码错误，请检查后重新输入进行充值")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							removeDialog(DIALOG_CHARGE_CARD_ERROR);
						}
					}).create();
			break;
		case DIALOG_CHARGE_CARD_NO_ENOUGH_BALANCE_ERROR:
			dialog = new AlertDialog.Builder(PayMoneyInputActivity.this).setCancelable(false).setTitle("注意")
					.setMessage("该卡余额已不足，请更换充值卡后再试")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							removeDialog(DIALOG_CHARGE_CARD_NO_ENOUGH_BALANCE_ERROR);
						}
					}).create();
			break;
		case DIALOG_CHARGE_NETWORK_ERROR:
			dialog = new AlertDialog.Builder(PayMoneyInputActivity.this).setCancelable(false).setTitle("注意")
					.setMessage("十分抱歉，远端网络连接异常，本次换取未完成，请稍后再试")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							removeDialog(DIALOG_CHARGE_NETWORK_ERROR);
						}
					}).create();
			break;
		case DIALOG_CHARGE_CARD_OR_PWD_FAILED:
			dialog = new AlertDialog.Builder(PayMoneyInputActivity.this).setCancelable(false).setTitle("注意")
					.setMessage("十分抱歉，卡号或者密码错误，请更换充值卡后再试")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							removeDialog(DIALOG_CHARGE_CARD_OR_PWD_FAILED);
						}
					}).create();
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
	 * Input-error dialogs send focus back to the field to correct. DIALOG_CONFIRM starts the
	 * charge.
	 */
	public void onWarningDialogOK(int id) {
		switch (id) {
		case DIALOG_CARD_IS_EMPTY:
			et_card.requestFocus();
			break;
		case DIALOG_PASSWORD_IS_EMPTY:
			et_password.requestFocus();
			break;
		case DIALOG_CONFIRM:
			// The charge is sent before the progress dialog appears; the callbacks that follow
			// remove that dialog.
			requestCharge();
			showDialog(DIALOG_PROGRESS_BAR);
			break;

		case DIALOG_ERROR_1:
			et_card.requestFocus();
			break;
		case DIALOG_ERROR_2:
			et_card.requestFocus();
			break;
		case DIALOG_ERROR_3:
			et_card.requestFocus();
			break;
		case DIALOG_CHARGE_SUCCESS:
			finish();
			break;
		case DIALOG_ACCOUNT_NUM_WRONG:
			et_card.requestFocus();
			break;
		case DIALOG_PSD_NUM_WRONG:
			et_password.requestFocus();
			break;
		}
	}

	public void onInputDialogCancel(int id) {

	}

	public void onInputDialogOK(int id, String value) {
		switch (id) {
		case DIALOG_CONFIRM_PASSWORD:
			showDialog(DIALOG_PROGRESS_BAR);
			break;
		}
	}

	private void initView() {
		ivHome = (ImageButton) this.findViewById(R.id.ib_logo);
		ivHome.setOnClickListener(this);
		tvTitle = (TextView) this.findViewById(R.id.tv_title);
		ivMydownload = (ImageButton) this.findViewById(R.id.ib_mydownload);
		ivMydownload.setVisibility(View.GONE);
		ibSearch = (ImageButton) findViewById(R.id.ib_search);
		ibSearch.setVisibility(View.GONE);

		hint = (TextView) findViewById(R.id.tv_hint);
		radioGroup = (LinearLayout) findViewById(R.id.layoutRadioGroup);
		et_card = (EditText) findViewById(R.id.et_card);
		et_password = (EditText) findViewById(R.id.et_password);
		btn_ok = (Button) findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(this);
		btn_cancel = (Button) findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(this);
	}

	/**
	 * Registers this screen as navigation level 1 and uses that name as the title. When the intent
	 * carries a card id, it then loads that card's rules, parses its amounts and builds the amount
	 * buttons.
	 */
	private void initData() {
		Navigate navigate = Navigate.getInstance();
		navigate.setNavigate(1, getString(R.string.charge),
				PayMoneyInputActivity.class);
		tvTitle.setText(navigate.getNavigateName(1));

		cardId = this.getIntent()
				.getIntExtra("extra.key.pay.card.id", -1);
		if (cardId != -1) {
			mCard = new CardInfo();
			// cardId indexes the list directly, so it must be a valid position in the list DBUtil
			// returns.
			cardVerification = DBUtil.getAllCardsVerification(this).cards.get(cardId);
			// Example: a credit string of "10,30,50" gives cardMoney {10, 30, 50}. Every piece
			// must be a plain integer, since parseInt throws on blanks or empty pieces.
			String[] tempCardMoney = cardVerification.credit.split(",");
			int len = tempCardMoney.length;
			cardMoney = new int[len];
			for (int i=0; i<len; ++i) {
				cardMoney[i] = Integer.parseInt(tempCardMoney[i]);
			}
			mCard.payType = cardVerification.pay_type;
			hint.setText(String.format(getString(R.string.hint_money_select), cardVerification.name));

			buildView();
		}
	}

	/**
	 * One RadioButton per amount, laid out two to a row inside radioGroup. They are not in a
	 * RadioGroup, so onRadioButtonChanged keeps the selection single.
	 */
	private void buildView() {
		LinearLayout layout = null;
		RadioButton radio = null;
		int size = cardMoney.length;
		// two radio buttons per row; each button's id is its index in cardMoney
		for (int i = 0; i < size; i++) {
			// An even index opens a new row. The row is added to radioGroup when its second button
			// is placed.
			if ((i % 2) == 0) {
				layout = new LinearLayout(this);

				radio = new RadioButton(this);
				radio.setText(String.format(getString(R.string.money_lable),
						String.valueOf(cardMoney[i])));
				radio.setId(i);
				radio.setOnCheckedChangeListener(this);
				layout.addView(radio, new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));

				// With an odd count, e.g. three amounts, index 2 sits alone in its row. It must be
				// added here because no odd index follows to add it.
				if (i == size - 1) {
					radioGroup.addView(layout, new LinearLayout.LayoutParams(
							LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				}

			} else {
				radio = new RadioButton(this);
				radio.setText(String.format(getString(R.string.money_lable),
						String.valueOf(cardMoney[i])));
				radio.setId(i);
				radio.setOnCheckedChangeListener(this);
				layout.addView(radio, new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
				radioGroup.addView(layout, new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			}
		}
	}

	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Only the checking event updates checkedId. The unchecks made by onRadioButtonChanged
		// call back here with isChecked false and are ignored.
		if (isChecked) {
			checkedId = buttonView.getId();
			onRadioButtonChanged(checkedId);
		}
	}

	/**
	 * Unchecks every other amount button, found by its index id under radioGroup, so at most one
	 * stays selected.
	 */
	private void onRadioButtonChanged(int id) {
		int size = cardMoney.length;
		for (int i = 0; i < size; i++) {
			if (i != id) {
				((RadioButton) radioGroup.findViewById(i)).setChecked(false);
			}
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_ok:
			onClickOk();
			break;
		case R.id.btn_cancel:
			onClickCancel();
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

	private void onClickLogo() {
		// Goes to the level-0 screen registered with Navigate. CLEAR_TOP removes the activities
		// above it if it is already on the stack.
		Intent intent = new Intent(this, Navigate.getInstance().getNavigateClaz(0));
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	private void onClickSearch() {
		Intent intent = new Intent(this, SearchActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}

	/**
	 * Checks run in this order: amount chosen, card number present, password present, card length
	 * equals accountNum, password length equals passwordNum. The first failure shows its own
	 * dialog and stops.
	 */
	private void onClickOk() {
		String card = et_card.getText().toString();
		String password = et_password.getText().toString();
		if (checkedId == -1) {
			showDialog(DIALOG_CHECKBOX_IS_EMPTY);
		} else if (TextUtils.isEmpty(card)) {
			showDialog(DIALOG_CARD_IS_EMPTY);
		} else if (TextUtils.isEmpty(password)) {
			showDialog(DIALOG_PASSWORD_IS_EMPTY);
		} else if (card.length() != cardVerification.accountNum) {
			showDialog(DIALOG_ACCOUNT_NUM_WRONG);
		} else if (password.length() != cardVerification.passwordNum) {
			showDialog(DIALOG_PSD_NUM_WRONG);
		} else {
			mCard.cardAccount = et_card.getText().toString();
			mCard.cardPassword = et_password.getText().toString();
			// The credit is sent as the amount times 100, e.g. a selected 50 becomes 5000.
			mCard.cardCredit = cardMoney[checkedId] * 100;
			removeDialog(DIALOG_CONFIRM);
			showDialog(DIALOG_CONFIRM);
		}
	}

	private void onClickCancel() {
		finish();
	}

	// polling of the charge result gives up one minute after the charge was accepted
	private boolean isOutTime() {
		// Only meaningful after clientDidCharge has set lastTime. Polling stops once more than
		// 60000 ms have passed.
		long currentTime = System.currentTimeMillis();
		return (currentTime - lastTime) > (1000 * 60);
	}

	private void requestQuery() {
		SessionManager.queryCharge(mOrderID);
	}

	private void requestCharge() {
		// Sends the user id from preferences, mPassword, a fixed client tag and mCard. The flow
		// continues through this activity's clientDidCharge and clientDidFailWithError callbacks.
		SessionManager.charge(String.valueOf(PrefUtil.getUID(this)), mPassword, "GFanClient", mCard);
	}

	public void onProgressDialogCancel(int id) {

	}

	/**
	 * The empty listener callbacks here and below are required by MarketClientListener and have no
	 * effect on this screen.
	 */
	@Override
	public void clientCheckUpgrade(MarketClient client, List<UpgradeInfo> upgradeList) {

	}

	@Override
	public void clientDidCharge(MarketClient client, String order) {
		// Starts polling: stores the order id, starts the one-minute window and sends the first
		// status query.
		mOrderID = order;
		lastTime = System.currentTimeMillis();
		requestQuery();
	}

	@Override
	public void clientDidFailWithError(MarketClient client, int opCode, int statusCode,
			String error) {
		// opCode 16 ends the flow with a connection dialog. For opCode 21 (the status poll) a
		// failed query is retried the same way as a pending status, until the timeout.
		switch (opCode) {
		case 16:
			removeDialog(DIALOG_PROGRESS_BAR);
			showDialog(DIALOG_CHARGE_CONNECT_FAILED);
			break;
		case 21:
			if (!isOutTime()) {
				requestQuery();
			} else {
				removeDialog(DIALOG_PROGRESS_BAR);
				showDialog(DIALOG_OUT_TIME);
			}
			break;
		}
	}

	@Override
	public void clientDidGetCategory(MarketClient client, Categorys categorys) {

	}

	@Override
	public void clientDidGetComments(MarketClient client, Comments comments) {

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
	public void clientDidQueryChargeResult(MarketClient client, List<Order> orders) {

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
	public void clientDidSyncCardInfo(MarketClient client, CardsVerifications cards) {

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
	public void clientGetProductDetail(MarketClient client, ProductDetail productDetail) {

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
	public void clientDidGetTopic(MarketClient client, List<TopicItem> items) {

	}

	@Override
	public void onFling() {
		// Closes the screen, the same as Cancel.
		finish();
	}

	@Override
	public void clientDidGetConsumeDetail(MarketClient client, List<PurchaseLog> logs) {

	}

	@Override
	public void clientDidQueryChargeResult(MarketClient client, int status) {
		// Status 200 shows success, and 0 polls again within the window. 700, 203 and 107 each
		// replace the progress dialog with their own failure dialog. Any other status leaves the
		// progress dialog up and sends no further query.
		if (status == 200) {
			removeDialog(DIALOG_PROGRESS_BAR);
			showDialog(DIALOG_CHARGE_SUCCESS);
		} else if (status == 0) {
			// still processing: keep polling until timeout
			if (!isOutTime()) {
				requestQuery();
			} else {
				removeDialog(DIALOG_PROGRESS_BAR);
				showDialog(DIALOG_OUT_TIME);
			}
		} else if (status == 700) {
			removeDialog(DIALOG_PROGRESS_BAR);
			showDialog(DIALOG_CHARGE_FAILED);
		} else if (status == 203) {
			removeDialog(DIALOG_PROGRESS_BAR);
			showDialog(DIALOG_CHARGE_CARD_OR_PWD_FAILED);
		} else if (status == 107) {
			removeDialog(DIALOG_PROGRESS_BAR);
			showDialog(DIALOG_CHARGE_CARD_NO_ENOUGH_BALANCE_ERROR);
		}
	}
}
