/*
 * A login screen that takes a user name and password, signs in through Utility.login and reports
 * the outcome to its caller through the activity result. A TextWatcher keeps the login button
 * enabled only while both fields hold non-blank text, and saved credentials are prefilled when
 * remembering is on. Login results arrive as Handler messages; on success a buy-log sync is
 * started, and the activity finishes in clientSyncBuyLog after storing the returned logs. Back
 * cancels with RESULT_CANCELED.
 */
package com.galnovio.gfan.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.gfan.sdk.statistics.Collector;
import com.zalmevik.gfan.R;
import com.galnovio.gfan.bbs.Constants;
import com.galnovio.gfan.bbs.common.Utility;
import com.galnovio.gfan.bbs.ui.HomeActivity;
import com.galnovio.gfan.bbs.xmlrpc.XmlrpcUtil;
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

import java.util.List;

public class LoginActivity extends Activity
        implements View.OnClickListener, TextWatcher, MarketClientListener {

    private static final String TAG = "LoginActivity";

    private Button btnLogin;

    private Button btnRegister;

    private CheckBox cbAlive;

    private EditText etUsername;

    private EditText etPassword;

    private String mUserName;

    private String mPassword;

    /**
     * Each flag tracks whether its field is blank after trimming; both start true to match the
     * empty fields.
     */
    private boolean mIsNameEmpty = true;

    private boolean mIsPasswordEmpty = true;

    /**
     * Created anew on each login attempt and dismissed by mHandler when a result arrives.
     */
    private ProgressDialog mProgressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Collector.onError(this);
        setContentView(R.layout.activity_login);
        initView();
        // initView must run first because it registers the text watchers. The setText calls in
        // initData then fire afterTextChanged and enable the button for prefilled credentials.
        initData();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Collector.onPause(this);
    }

    @Override
    protected void onResume() {
        Collector.onResume(this);
        SessionManager.redirect(this);
        SessionManager.setUserAgent(this);
        super.onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back sets RESULT_CANCELED explicitly and returns true, so the default back handling does
        // not run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(Activity.RESULT_CANCELED);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void initView() {
        etUsername = (EditText)findViewById(R.id.et_username);
        etPassword = (EditText)findViewById(R.id.et_password);
        cbAlive = (CheckBox)findViewById(R.id.cb_alive);
        // Remembering is on by default; initData can check the box again but never unchecks it.
        cbAlive.setChecked(true);
        btnLogin = (Button)findViewById(R.id.btn_login);
        btnLogin.setOnClickListener(this);
        btnRegister = (Button)findViewById(R.id.btn_register);
        btnRegister.setOnClickListener(this);
        etUsername.addTextChangedListener(this);
        etPassword.addTextChangedListener(this);
        TextView tv = (TextView)findViewById(R.id.logo);
        tv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent navigateback = new Intent(LoginActivity.this.getApplicationContext(),
                        HomeActivity.class);
                // CLEAR_TOP returns to an existing HomeActivity in the task and closes the
                // activities above it, including this one.
                navigateback.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(navigateback);

            }
        });
        TextView navi = (TextView)findViewById(R.id.top_title_navi);
        navi.setVisibility(View.GONE);
    }

    private void initData() {
        // Fields are filled only when the saved flag asks for it; login() writes that flag from
        // the checkbox state.
        if (PrefUtil.shouldRememberPassword(this)) {
            cbAlive.setChecked(true);
            etUsername.setText(PrefUtil.getMarketUsername(this));
            etPassword.setText(PrefUtil.getMarketPassword(this));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_register:
                onClickRegister();
                break;
            case R.id.btn_login:
                login();
                break;
            default:
                break;
        }
    }

    private void login() {
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage(getString(R.string.bbs_login));
        mProgressDialog.show();
        // Any existing session is dropped on both sides first. XmlrpcUtil.logout() also discards
        // the shared client, so the new attempt runs on a fresh one.
        if (PrefUtil.isLogin(this.getApplicationContext())) {
            PrefUtil.logout();
            XmlrpcUtil.get().logout();
        }
        // The checkbox choice is stored before the attempt, so it is kept even if login fails.
        PrefUtil.setRememberPassword(this.getApplicationContext(), cbAlive.isChecked());
        // The text is sent as typed, with any surrounding spaces; trimming is used only for the
        // enable check.
        mUserName = etUsername.getText().toString();
        mPassword = etPassword.getText().toString();
        // The outcome comes back later as a message to mHandler, not as a return value.
        Utility.login(this.getApplicationContext(), mUserName, mPassword, mHandler, 0);
    }

    private void onClickRegister() {
        Intent intent = new Intent(this, RegisterActivity.class);
        // SINGLE_TOP reuses RegisterActivity if it is already on top instead of stacking another
        // copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (TextUtils.isEmpty(etUsername.getText().toString().trim())) {
            mIsNameEmpty = true;
        } else {
            mIsNameEmpty = false;
        }

        if (TextUtils.isEmpty(etPassword.getText().toString().trim())) {
            mIsPasswordEmpty = true;
        } else {
            mIsPasswordEmpty = false;
        }

        // For example, the name "bob" with the password "  " leaves mIsPasswordEmpty true, so the
        // button stays disabled.
        if (!mIsNameEmpty && !mIsPasswordEmpty) {
            btnLogin.setEnabled(true);
        } else {
            btnLogin.setEnabled(false);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Built with the no-argument constructor while the activity is constructed, so messages are
     * handled on the main thread and may touch views.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case Constants.AUTHORIZE_FAILURE:
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }
                    onInfoAlert(R.string.login_error, true);
                    break;
                case Constants.AUTHORIZE_SUCCESS:
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }
                    // The activity is not finished here; it stays open until clientSyncBuyLog
                    // runs. RESULT_OK is set now so that it is the result the caller receives when
                    // the screen closes.
                    SessionManager.syncBuyLog(PrefUtil.getUID(getApplicationContext()));
                    setResult(RESULT_OK);
                    break;
                default:
            }
        }
    };

    private void onInfoAlert(int info, boolean isFadeout) {
        TextView tv = (TextView)findViewById(R.id.alert_tip_text);
        if (tv != null) {
            tv.setVisibility(View.VISIBLE);
            tv.setText(info);
            // The animation plays while the view's final state is already INVISIBLE, so the tip
            // disappears when the fade ends; without fading the tip stays visible.
            if (isFadeout) {
                Animation a = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
                tv.startAnimation(a);
                tv.setVisibility(View.INVISIBLE);
            }
        } else {
            Log.d(TAG, "null");
        }
    }

    /**
     * Of the listener callbacks, only clientSyncBuyLog does any work; the others are left empty.
     */
    @Override
    public void clientDidFailWithError(MarketClient client, int opCode, int errorCode, String errorMessage) {

    }

    @Override
    public void clientDoneSuccess(MarketClient client, int opCode) {

    }

    @Override
    public void clientDidStart(MarketClient client, int opCode) {

    }

    @Override
    public void clientNoNeedUpdate(MarketClient client, int opCode) {

    }

    @Override
    public void clientNoEnoughCredit(MarketClient client, int opCode) {

    }

    @Override
    public void clientDidGetProducts(MarketClient client, Products products, int opCode) {

    }

    @Override
    public void clientDidGetRecommendProducts(MarketClient client, Products products) {

    }

    @Override
    public void clientDidGetTopic(MarketClient client, List<TopicItem> topicItem) {

    }

    @Override
    public void clientDidGetCategory(MarketClient client, Categorys categorys) {

    }

    @Override
    public void clientGetProductDetail(MarketClient client, ProductDetail productDetail) {

    }

    @Override
    public void clientDidGetComments(MarketClient client, Comments comments) {

    }

    @Override
    public void clientDidLogin(MarketClient client, LoginItem loginItem) {

    }

    @Override
    public void clientDidRequireAuthentication(MarketClient client) {

    }

    @Override
    public void clientGetDownloadUrl(MarketClient client, DownloadInfo downloadinfo) {

    }

    @Override
    public void clientDidGetConsumeDetail(MarketClient client, List<PurchaseLog> purchaseLogs) {

    }

    @Override
    public void clientSyncBuyLog(MarketClient client, List<BuyLog> buyLogs) {
        // Stores the synced buy logs, then closes the screen; the caller receives the RESULT_OK
        // set in mHandler's success branch.
        DBUtil.updateBuyedList(this, buyLogs);
        finish();
    }

    @Override
    public void clientGetConsumeSum(MarketClient client, Consume consume) {

    }

    @Override
    public void clientDidQueryChargeResult(MarketClient client, int status) {

    }

    @Override
    public void clientDidCharge(MarketClient client, String url) {

    }

    @Override
    public void clientDidSyncCardInfo(MarketClient client, CardsVerifications cards) {

    }

    @Override
    public void clientGetMyRating(MarketClient client, int rating) {

    }

    @Override
    public void clientDidRegistered(MarketClient client, int status) {

    }

    @Override
    public void clientCheckUpgrade(MarketClient client, List<UpgradeInfo> upgradeInfo) {

    }

    @Override
    public void clientDidQueryChargeResult(MarketClient client, List<Order> orders) {

    }

}
