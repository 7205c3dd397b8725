/*
 * Runs the market's user center, where a radio group switches a ViewAnimator between a hint and
 * loading page (child 0), a charge list (child 1) and an account list (child 2). onResume rebuilds
 * both lists from string arrays according to PrefUtil's login state, so the rows change after
 * login, registration or logout. A single item-click handler routes taps by list id and row
 * position to the login, registration, charge, charge-log and consumption screens. The logout row
 * opens a yes/no dialog, and its confirm handler logs out and repopulates the lists at once.
 */
package com.galnovio.gfan.market;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.zalmevik.gfan.R;
import com.galnovio.gfan.common.LoginActivity;
import com.galnovio.gfan.common.PrefUtil;
import com.galnovio.gfan.common.RegisterActivity;
import com.galnovio.gfan.market.util.DialogUtil;
import com.galnovio.gfan.market.util.Navigate;

public class UserCenterActivity extends BaseActivity implements View.OnClickListener,
        RadioGroup.OnCheckedChangeListener, AdapterView.OnItemClickListener, DialogUtil.YesNoDialogListener {
    private ViewAnimator mCenterArea;
    private RadioGroup rgControl;

    private ImageButton ivHome;
    private ImageButton ivSearch;
    private ImageButton ivMydownload;
    private TextView tvTitle;

    private ProgressBar mProgressBar;
    private TextView mHintView;
    private Button mRetryButton;

    private ListView lvCharge;
    private ListView lvAccount;

    private static final int P_PHONE_CARD = 0;
    private static final int P_CHARGE_LOG = 2;
    private static final int P_PURCHASE_LOG = 3;
    private static final int P_LOGOUT = 4;

    /**
     * These are row positions in the account list while logged out. The same positions 0 and 1
     * mean charge log and consumption once logged in, because onResume swaps the rows.
     */
    private static final int P_REGISTER = 0;
    private static final int P_LOGIN = 1;

    /**
     * This id goes to showDialog and comes back through onCreateDialog and onYesDialog, so all
     * three must use the same value.
     */
    private static final int DIALOG_LOGOUT = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_center);

        initView();

        initData();
    }

    @Override
    protected void onResume() {
        // When logged out, accounts[0] and accounts[1] become positions 0 and 1. When logged in,
        // accounts[2] to accounts[4] become positions 0, 1 and 2, which onItemClick maps to charge
        // log, consumption and logout. The array must therefore hold at least five entries.
        final String[] accounts = this.getResources().getStringArray(R.array.account);
        if (!PrefUtil.isLogin(this)) {
            lvAccount.setAdapter(new UserCenterAdapter(UserCenterActivity.this, new String[] { accounts[0], accounts[1] }));
            // The charge list gets no rows while logged out, so its only actionable row, position
            // 0, can't be tapped.
            lvCharge.setAdapter(new UserCenterAdapter(UserCenterActivity.this, new String[] {}));
        } else {
            lvAccount.setAdapter(new UserCenterAdapter(UserCenterActivity.this, new String[] { accounts[2], accounts[3], accounts[4] }));
            lvCharge.setAdapter(new UserCenterAdapter(UserCenterActivity.this, this.getResources().getStringArray(R.array.charge)));
        }
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        // Only DIALOG_LOGOUT is built here, with the activity as the yes/no listener; any other id
        // falls back to the default dialog creation.
        switch (id) {
            case DIALOG_LOGOUT:
                dialog = DialogUtil.createYesNoDialog(this, id, getString(R.string.warning_confirm_logout), this);
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public void onNoDialog(int id) {
    }

    @Override
    public void onYesDialog(int id) {
        switch (id) {
            case DIALOG_LOGOUT:
                PrefUtil.logout();
                // Calling onResume directly rebuilds the adapters from the new login state, so the
                // account list drops to its two logged-out rows and the charge list empties
                // without waiting for the lifecycle.
                this.onResume();
                break;
        }
    }

    /**
     * This must run after setContentView, because findViewById searches the inflated layout. It
     * registers the activity as the listener for button clicks, radio changes and both lists' item
     * clicks.
     */
    private void initView() {
        // navigate bar
        ivHome = (ImageButton) findViewById(R.id.ib_logo);
        ivHome.setOnClickListener(this);

        tvTitle = (TextView) findViewById(R.id.tv_title);

        ivMydownload = (ImageButton) findViewById(R.id.ib_mydownload);
        // The download and search buttons of the shared navigation bar are hidden on this screen.
        ivMydownload.setVisibility(View.GONE);

        ivSearch = (ImageButton) findViewById(R.id.ib_search);
        ivSearch.setVisibility(View.GONE);

        rgControl = (RadioGroup) findViewById(R.id.rg_control);
        rgControl.setOnCheckedChangeListener(this);

        mCenterArea = (ViewAnimator) findViewById(R.id.va_center_area);
        mHintView = (TextView) findViewById(R.id.tv_hint);
        mRetryButton = (Button) findViewById(R.id.btn_retry);
        mRetryButton.setOnClickListener(this);
        mProgressBar = (ProgressBar) findViewById(R.id.pb_progress);

        lvCharge = (ListView) findViewById(R.id.lv_charge);
        lvCharge.setOnItemClickListener(this);
        lvAccount = (ListView) findViewById(R.id.lv_account);
        lvAccount.setOnItemClickListener(this);
    }

    private void initData() {

        // init navigate bar
        Navigate navigate = Navigate.getInstance();

        // Stores this screen's title as navigation level 1. The title bar then reads the name back
        // from Navigate rather than from the resource.
        navigate.setNavigate(1, this.getString(R.string.title_account), TopRecommendProductListActivity.class);

        tvTitle.setText(navigate.getNavigateName(1));

        // Checking the account button fires onCheckedChanged, which shows child 2 on start. This
        // works only because initView has already registered the listener.
        rgControl.check(R.id.rb_account);

    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.rb_account:
                showAccountView();
                break;
            case R.id.rb_charge:
                showChargeView();
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the id of the clicked view to the matching handler.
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
        // SINGLE_TOP reuses SearchActivity if it is already on top of the stack instead of
        // creating another instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    private void onClickLogo() {
        // Opens the class stored as navigation level 0. CLEAR_TOP closes the activities above an
        // existing instance of it, so the user returns to that screen instead of stacking a new
        // one.
        Intent intent = new Intent(this, Navigate.getInstance().getNavigateClaz(0));
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void onClickRetry() {
        // Retry only switches the hint page into its loading state.
        showLoadingHint();
    }

    /**
     * Shows child 0 with the given message and always hides the spinner. needRetry decides whether
     * the retry button appears.
     */
    private void showHint(String error, boolean needRetry) {
        mHintView.setText(error);
        mProgressBar.setVisibility(View.GONE);
        mRetryButton.setVisibility(needRetry ? View.VISIBLE : View.GONE);
        mCenterArea.setDisplayedChild(0);
    }

    private void showLoadingHint() {
        mHintView.setText(R.string.loading);
        mProgressBar.setVisibility(View.VISIBLE);
        mRetryButton.setVisibility(View.GONE);
        mCenterArea.setDisplayedChild(0);
    }

    private void showChargeView() {
        mCenterArea.setDisplayedChild(1);
    }

    private void showAccountView() {
        mCenterArea.setDisplayedChild(2);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Both lists share this handler, so it branches first on the list's view id and then on
        // the row position. For example, tapping position 1 of the account list opens
        // ConsumeActivity when logged in and LoginActivity when logged out.
        switch (parent.getId()) {
            case R.id.lv_charge:
                switch (position) {
                    case P_PHONE_CARD:
                        forwardCharge();
                        break;
                }
                break;
            case R.id.lv_account:
                switch (position) {
                    case P_REGISTER:
                        // Login state is read again at click time, not taken from what onResume
                        // displayed.
                        if (PrefUtil.isLogin(this.getApplicationContext())) {
                            forwardChargeLog();
                        } else {
                            forwardRegister();
                        }
                        break;
                    case P_LOGIN:
                        if (PrefUtil.isLogin(this.getApplicationContext())) {
                            forwardConsume();
                        } else {
                            forwardLogin();
                        }
                        break;
                    // Only the logged-in account list has a position 2, so this case always means
                    // the logout row.
                    case 2:
                        logout();
                        break;
                }
                break;
        }
    }

    private void forwardLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        startActivity(intent);
    }

    private void forwardRegister() {
        Intent intent = new Intent(this, RegisterActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        startActivity(intent);
    }

    private void forwardConsume() {
        Intent intent = new Intent(this, ConsumeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        startActivity(intent);
    }

    private void forwardCharge() {
        Intent intent = new Intent(this, PayMain.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        startActivity(intent);
    }

    private void forwardChargeLog() {
        Intent intent = new Intent(this, ChargeLogActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        startActivity(intent);
    }

    private void logout() {
        // This does not log out directly: showDialog goes through onCreateDialog, and only a yes
        // answer reaches PrefUtil.logout.
        showDialog(DIALOG_LOGOUT);
    }

    /**
     * Binds a plain string array to rows of list_item_textview, writing one string into each row's
     * tv view.
     */
    private final class UserCenterAdapter extends BaseAdapter {

        private String[] mDatas;
        private Context mContext;

        public UserCenterAdapter(Context context, String[] datas) {
            mContext = context;
            mDatas = datas;
        }

        @Override
        public int getCount() {
            // A null array gives zero rows, the same as the empty array used for the logged-out
            // charge list.
            return mDatas == null ? 0 : mDatas.length;
        }

        @Override
        public Object getItem(int position) {
            return mDatas == null ? null : mDatas[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = null;
            // A recycled row is reused when one is passed in, and a new one is inflated only
            // otherwise. attachToRoot is false because the ListView adds the row itself.
            if (convertView == null) {
                new LinearLayout(this.mContext);
                v = LayoutInflater.from(mContext).inflate(R.layout.list_item_textview, parent, false);
            } else {
                v = convertView;
            }
            String data = (String) this.getItem(position);
            TextView tv = (TextView) v.findViewById(R.id.tv);
            tv.setText(data);
            return v;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Returning false makes the ListView ask isEnabled for each row.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            // Every row of both lists can be opened: while logged in they hold the charge log,
            // consumption, logout and the card top-up, never register or login.
            return true;
        }
    }

    /**
     * Array adapter whose row enabling and text colouring depend on login state. It is built from
     * a layout resource id and a string array.
     */
    private static class MyArrayAdapter<T> extends ArrayAdapter<String> {

        public MyArrayAdapter(Context context, int textViewResourceId, String[] objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            System.out.println("positon 1 : " + position);
            if (convertView != null) {
                System.out.println("positon 2 : " + position);
                // Only a recycled view at position 2, while logged in, is recoloured and returned
                // unchanged. First-time views and all other rows go through ArrayAdapter's default
                // binding.
                if (PrefUtil.isLogin(this.getContext()) && position == 2) {
                    System.out.println("positon 3 : " + position);
                    TextView tv = (TextView) convertView.findViewById(R.id.tv);
                    tv.setTextColor(Color.parseColor("#c2c2c2"));
                    return convertView;
                }
            }
            return super.getView(position, convertView, parent);
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            // When logged in, positions 0 and 1 (P_REGISTER, P_LOGIN) are disabled and other rows
            // are enabled. When logged out, every row is enabled.
            if (PrefUtil.isLogin(this.getContext())) {
                if (position == P_REGISTER || position == P_LOGIN) {
                    return false;
                } else {
                    return true;
                }
            } else {
                return true;
            }
        }
    }

    @Override
    public void onFling() {
        // A fling reported through BaseActivity closes this screen.
        this.finish();
    }
}
