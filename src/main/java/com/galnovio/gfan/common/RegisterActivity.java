/*
 * Runs the account sign-up screen. It checks the form fields in a fixed order and opens one
 * warning dialog for the first check that fails. When every check passes, the fields go to
 * SessionManager.register, and the result arrives later in the clientDidRegistered callback, where
 * server codes are mapped to dialogs. Dialogs are created through showDialog and onCreateDialog,
 * and this activity is passed in as their listener, so pressing OK routes back to
 * onWarningDialogOK with the dialog id. There, fields are cleared or focused for correction, or
 * the screen closes after success.
 */
package com.galnovio.gfan.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.gfan.sdk.statistics.Collector;
import com.zalmevik.gfan.R;
import com.galnovio.gfan.market.SearchActivity;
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
import com.galnovio.gfan.market.util.DialogUtil;
import com.galnovio.gfan.market.util.Navigate;

import java.util.List;
import java.util.regex.Pattern;

public class RegisterActivity extends Activity implements View.OnClickListener,
        DialogUtil.WarningDialogListener, MarketClientListener {
    public static final Pattern EMAIL_ADDRESS_PATTERN = Pattern
            .compile("[a-zA-Z0-9\\+\\.\\_\\%\\-]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");
    /**
     * Registration result codes compared in clientDidRegistered. A code outside 200 to 203 opens
     * no dialog.
     */
    private static final int CODE_SUCCESS = 200;
    private static final int ERROR_CODE_USERNAME_EXIST = 201;
    private static final int ERROR_CODE_EMAIL_EXIST = 202;
    private static final int ERROR_CODE_OTHER = 203;
    /**
     * Dialog ids passed to showDialog. The same id comes back in onCreateDialog and
     * onWarningDialogOK, so each value must stay unique.
     */
    private static final int DIALOG_PASSWORD_INCONSISTENT = 1;
    private static final int DIALOG_EMAIL_IS_EMPTY = 2;
    private static final int DIALOG_PASSWORD_IS_EMPTY = 3;
    private static final int DIALOG_REGISTERING = 4;
    private static final int DIALOG_EMAIL_FORMAT_ERROR = 5;
    private static final int DIALOG_REGISTRATION_FAILED = 6;
    private static final int DIALOG_EMAIL_ALREADY_EXISTS = 7;
    private static final int DIALOG_PASSWORD_IS_TOO_SHORT = 8;
    private static final int DIALOG_PASSWORD2_IS_EMPTY = 9;
    private static final int DIALOG_USERNAME_IS_EMPTY = 10;
    private static final int DIALOG_USERNAME_EXIST = 11;
    private static final int DIALOG_OTHER = 12;
    private static final int DIALOG_REGISTRATION_SUCCESS = 13;
    private ImageButton ibSearch;
    private TextView tvTitle;
    private ImageButton ivHome;
    private ImageButton ivMydownload;
    private EditText etUsername;
    private EditText etPassword;
    private EditText etPassword2;
    private EditText etEmail;
    private EditText etNickName;
    private EditText etPhone;
    private EditText etRealName;
    private EditText etIDCard;
    private Button btnRegister;
    private Button btnCancel;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Collector.onError(this);
        setContentView(R.layout.activity_register);
        initView();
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
        super.onResume();
    }

    /**
     * The download and search buttons are hidden on this screen; only the logo, register and
     * cancel buttons get click handling.
     */
    private void initView() {
        ivHome = (ImageButton) findViewById(R.id.ib_logo);
        ivHome.setOnClickListener(this);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        ivMydownload = (ImageButton) findViewById(R.id.ib_mydownload);
        ivMydownload.setVisibility(View.GONE);        
        ibSearch = (ImageButton) findViewById(R.id.ib_search);
        ibSearch.setVisibility(View.GONE);
        etUsername = (EditText) findViewById(R.id.et_username);
        etPassword = (EditText) findViewById(R.id.et_password);
        etPassword2 = (EditText) findViewById(R.id.et_confirm_password);
        etEmail = (EditText) findViewById(R.id.et_email);
        etNickName = (EditText) findViewById(R.id.et_nickname);
        etPhone = (EditText) findViewById(R.id.et_phone);
        etRealName = (EditText) findViewById(R.id.et_realname);
        etIDCard = (EditText) findViewById(R.id.et_idcard);
        btnRegister = (Button) findViewById(R.id.btn_register);
        btnRegister.setOnClickListener(this);
        btnCancel = (Button) findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(this);
    }
    
    /**
     * Records this screen as navigation level 1 under the register title, then reads the title
     * back from that level, so the header shows whatever Navigate stores for level 1.
     */
    private void initData() {
        Navigate nav = Navigate.getInstance();
        nav.setNavigate(1,
                getString(R.string.register), RegisterActivity.class);
        tvTitle.setText(nav.getNavigateName(1));
    }    

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_register:
            onClickRegister();
            break;
        case R.id.btn_cancel:
            onClickCancel();
            break;
        case R.id.search:
            onClickSearch();
        case R.id.ib_logo:
            onClickLogo();
            break;            
        default:
            break;
        }
    }

    /**
     * Opens the class stored at navigation level 0. FLAG_ACTIVITY_CLEAR_TOP closes the activities
     * above it when it is already in the task, instead of stacking a new copy.
     */
    private void onClickLogo() {
        Intent intent = new Intent(this, Navigate.getInstance().getNavigateClaz(0));
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  
        startActivity(intent);
    }

    private void onClickSearch() {
        Intent intent = new Intent(this, SearchActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP); 
        startActivity(intent);
        
    }

    private void onClickCancel() {
        finish();
    }

    /**
     * Checks run in order and stop at the first failure, so only one warning shows per click.
     * Empty fields are checked before the passwords are compared, and the passwords are compared
     * before their length is checked.
     */
    private void onClickRegister() {
        String username = etUsername.getText().toString();
        String password = etPassword.getText().toString();
        String password2 = etPassword2.getText().toString();
        String email = etEmail.getText().toString();
        String nickName = etNickName.getText().toString();
        String phone = etPhone.getText().toString();
        String realName = etRealName.getText().toString();
        String idcard = etIDCard.getText().toString();

        if (TextUtils.isEmpty(username)) {
            showDialog(DIALOG_USERNAME_IS_EMPTY);
        } else if (TextUtils.isEmpty(password)) {
            showDialog(DIALOG_PASSWORD_IS_EMPTY);
        } else if (TextUtils.isEmpty(password2)) {
            showDialog(DIALOG_PASSWORD2_IS_EMPTY);
        } else if (!password.equals(password2)) {
            showDialog(DIALOG_PASSWORD_INCONSISTENT);
        } else if (password.length() < 6) {
            showDialog(DIALOG_PASSWORD_IS_TOO_SHORT);
        } else if (TextUtils.isEmpty(email)) {
            showDialog(DIALOG_EMAIL_IS_EMPTY);
        } else if (!EMAIL_ADDRESS_PATTERN.matcher(email).matches()) {
            showDialog(DIALOG_EMAIL_FORMAT_ERROR);
        } else {
            // Nickname, phone, real name and ID card are never checked, so they may be sent as
            // empty strings. No dialog is shown here; the result arrives through
            // clientDidRegistered.
            SessionManager.register(username, password, email, nickName, phone,
                    realName, idcard);
        }
    }

    /**
     * Android calls this once per id and reuses the dialog afterwards. Each warning passes this
     * activity as its listener, so OK presses reach onWarningDialogOK.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg = null;
        switch (id) {
        case DIALOG_PASSWORD_INCONSISTENT:
            dlg = DialogUtil.createOKWarningDialog(this, id,
                    getString(R.string.warning_two_passwords_are_not_same),
                    this);
            break;
        case DIALOG_REGISTERING:
            dlg = DialogUtil.createIndeterminateProgressDialog(this, id,
                    getString(R.string.hint_registering), false, null);
            break;
        case DIALOG_EMAIL_IS_EMPTY:
            dlg = DialogUtil.createOKWarningDialog(this, id,
                    getString(R.string.warning_email_is_empty), this);
            break;
        case DIALOG_PASSWORD_IS_EMPTY:
            dlg = DialogUtil.createOKWarningDialog(this, id,
                    getString(R.string.warning_password_is_empty), this);
            break;
        case DIALOG_EMAIL_FORMAT_ERROR:
            dlg = DialogUtil.createOKWarningDialog(this, id,
                    getString(R.string.warning_email_format_error), this);
            break;
        case DIALOG_REGISTRATION_FAILED:
            dlg = DialogUtil.createOKWarningDialog(this, id,
                    getString(R.string.warning_registration_failed), this);
            break;
        case DIALOG_EMAIL_ALREADY_EXISTS:
            dlg = DialogUtil.createOKWarningDialog(this, id,
                    getString(R.string.warning_email_already_exists), this);
            break;
        case DIALOG_PASSWORD_IS_TOO_SHORT:
            dlg = DialogUtil
                    .createOKWarningDialog(
                            this,
                            id,
                            getString(R.string.warning_password_should_be_longer_than_6),
                            this);
            break;
        case DIALOG_PASSWORD2_IS_EMPTY:
            // Uses the same message as the empty-password warning. The separate id lets
            // onWarningDialogOK focus the confirm field instead of the first password field.
            dlg = DialogUtil.createOKWarningDialog(this, id,
                    getString(R.string.warning_password_is_empty), this);
            break;
        case DIALOG_USERNAME_IS_EMPTY:
            dlg = DialogUtil.createOKWarningDialog(this, id,
                    getString(R.string.warning_username_is_empty), this);
            break;
        case DIALOG_USERNAME_EXIST:
            dlg = DialogUtil.createOKWarningDialog(this, id,
                    getString(R.string.warning_username_exist), this);
            break;
        case DIALOG_OTHER:
            dlg = DialogUtil.createOKWarningDialog(this, id,
                    getString(R.string.warning_other_error), this);
            break;
        case DIALOG_REGISTRATION_SUCCESS:
            dlg = DialogUtil.createOKWarningDialog(this, id,
                    getString(R.string.warning_register_success), this);
            break;
        default:
            // Any id not handled above goes to the Activity default.
            dlg = super.onCreateDialog(id);
            break;
        }
        return dlg;
    }

    @Override
    public void onWarningDialogCancel(int id) {

    }

    /**
     * Called after OK on a warning, with that warning's id, to prepare the form for the next
     * attempt.
     */
    @Override
    public void onWarningDialogOK(int id) {
        switch (id) {
        case DIALOG_PASSWORD_INCONSISTENT:
            // Both password fields are cleared, so the user has to type the password and its
            // confirmation again, and they are checked as a pair on the next attempt.
            etPassword.setText("");
            etPassword2.setText("");
            etPassword.requestFocus();
            break;
        case DIALOG_EMAIL_IS_EMPTY:
            etEmail.requestFocus();
            break;
        case DIALOG_PASSWORD_IS_EMPTY:
            etPassword.requestFocus();
            break;
        case DIALOG_EMAIL_FORMAT_ERROR:
            etEmail.requestFocus();
            break;
        case DIALOG_EMAIL_ALREADY_EXISTS:
            // The email address that was rejected as already registered is erased so a different
            // one can be typed.
            etEmail.setText("");
            etEmail.requestFocus();
            break;
        case DIALOG_PASSWORD2_IS_EMPTY:
            etPassword2.requestFocus();
            break;
        case DIALOG_PASSWORD_IS_TOO_SHORT:
            etPassword.setText("");
            etPassword2.setText("");
            etPassword.requestFocus();
            break;
        case DIALOG_USERNAME_IS_EMPTY:
            etUsername.requestFocus();
            break;
        case DIALOG_USERNAME_EXIST:
            etUsername.setText("");
            etUsername.requestFocus();
            break;
        case DIALOG_OTHER:
            // Clears the username, both passwords and the email; nickname, phone, real name and ID
            // card keep their text.
            etUsername.setText("");
            etPassword.setText("");
            etPassword2.setText("");
            etEmail.setText("");
            break;
        case DIALOG_REGISTRATION_SUCCESS:
            // Successful registration closes this screen.
            finish();
            break;
        }
    }

    /**
     * These MarketClientListener callbacks are empty. Only clientDidRegistered reacts, because
     * this screen starts no other client operation.
     */
    @Override
    public void clientCheckUpgrade(MarketClient client,
            List<UpgradeInfo> upgradeList) {

    }

    @Override
    public void clientDidFailWithError(MarketClient client, int clientOperation,
            int errorCode, String errorMessage) {

    }

    @Override
    public void clientDidGetCategory(MarketClient client,
            Categorys resultCategorys) {

    }

    @Override
    public void clientDidGetComments(MarketClient client, Comments result) {

    }

    @Override
    public void clientDidGetProducts(MarketClient client, Products results,
            int opCode) {

    }

    @Override
    public void clientDidGetRecommendProducts(MarketClient client,
            Products results) {

    }

    @Override
    public void clientDidLogin(MarketClient client, LoginItem loginItem) {

    }

    /**
     * Maps the server result code onto a dialog: 200 opens the success dialog, 201 and 202 open
     * the duplicate username and email warnings, and 203 opens the general error warning.
     */
    @Override
    public void clientDidRegistered(MarketClient client, int errorCode) {
        switch (errorCode) {
        case CODE_SUCCESS:
            showDialog(DIALOG_REGISTRATION_SUCCESS);
            break;
        case ERROR_CODE_USERNAME_EXIST:
            showDialog(DIALOG_USERNAME_EXIST);
            break;
        case ERROR_CODE_EMAIL_EXIST:
            showDialog(DIALOG_EMAIL_ALREADY_EXISTS);
            break;
        case ERROR_CODE_OTHER:
            showDialog(DIALOG_OTHER);
            break;
        }
    }

    @Override
    public void clientDidRequireAuthentication(MarketClient client) {

    }

    @Override
    public void clientDidStart(MarketClient client, int op) {

    }

    @Override
    public void clientDoneSuccess(MarketClient client, int op) {

    }

    @Override
    public void clientGetConsumeSum(MarketClient client,
            Consume resultConsumeSum) {

    }

    @Override
    public void clientGetDownloadUrl(MarketClient client,
            DownloadInfo downloadInfo) {

    }

    @Override
    public void clientGetMyRating(MarketClient client, int myGrade) {

    }

    @Override
    public void clientGetProductDetail(MarketClient client,
            ProductDetail resultProductDetail) {

    }

    @Override
    public void clientNoEnoughCredit(MarketClient client, int needCredit) {

    }

    @Override
    public void clientNoNeedUpdate(MarketClient client, int op) {

    }

    @Override
    public void clientSyncBuyLog(MarketClient client, List<BuyLog> resultLogs) {

    }

    @Override
    public void clientDidCharge(MarketClient client, String result) {
        
    }

    @Override
    public void clientDidQueryChargeResult(MarketClient client,
            List<Order> result) {
        
    }

    @Override
    public void clientDidSyncCardInfo(MarketClient client,
            CardsVerifications cards) {
        
    }

    @Override
    public void clientDidGetConsumeDetail(MarketClient client,
            List<PurchaseLog> result) {
        
    }

    @Override
    public void clientDidGetTopic(MarketClient client, List<TopicItem> result) {
        
    }

    @Override
    public void clientDidQueryChargeResult(MarketClient client, int result) {
        
    }
}
