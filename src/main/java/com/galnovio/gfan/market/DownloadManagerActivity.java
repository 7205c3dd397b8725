/*
 * Shows the download list for the signed-in user (user id -1 when no one is logged in) and lets
 * each row cancel a download, install a finished file or uninstall an installed app. The list
 * lives in mInfos, which onResume and most broadcasts reload from DBUtil; MyDownloadAdapter reads
 * that field on every call, and updateListView redraws the rows. Rows without a cached icon show a
 * default image and queue the icon on ImageDownloadDaemon, whose refreshScreenshot callback
 * redraws the list once the file exists. onCreate must run initView before initData, and both
 * receivers stay registered from onCreate until onDestroy.
 */
package com.galnovio.gfan.market;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.zalmevik.gfan.R;
import com.galnovio.gfan.common.PrefUtil;
import com.galnovio.gfan.market.download.LocalDownloadInfo;
import com.galnovio.gfan.market.model.Screenshot;
import com.galnovio.gfan.market.util.Constants;
import com.galnovio.gfan.market.util.DBUtil;
import com.galnovio.gfan.market.util.ImageDownloadDaemon;
import com.galnovio.gfan.market.util.Navigate;
import com.galnovio.gfan.market.util.Utilities;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadManagerActivity extends BaseActivity implements View.OnClickListener,
        ImageDownloadDaemon.RefreshScreenshot {
    /**
     * Rows shown by the adapter. Reloads replace the whole list, a cancel replaces it with a
     * filtered copy, and progress updates change entries in place. Row buttons hold a position
     * that indexes into whatever list is current.
     */
    private List<LocalDownloadInfo> mInfos;

    /**
     * Always a MyDownloadAdapter; updateListView relies on that when it casts to BaseAdapter.
     */
    private ListAdapter mDAdapter;

    /**
     * Started in initData and stopped through onDestroyed in onDestroy.
     */
    private ImageDownloadDaemon screenshotDownloader;

    private ImageButton ivHome;
    private TextView tvTitle;
    private ImageButton ivMydownload;
    private ImageButton ibSearch;
    private ListView listView;

    private TextView mHintView;
    private Button mRetryButton;
    private ProgressBar mProgressBar;

    /**
     * Child 0 holds the hint text, progress bar and retry button; child 1 holds the list (see
     * showHint and showListView).
     */
    private ViewAnimator mCenterArea;

    /**
     * 下载的广播监听
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Constants.BROADCAST_DOWNLOAD_UPDATE.equals(action)) {
                // A progress update changes only currentSize on the first row with this id and
                // skips the database. A missing id extra gives -1.
                int id = intent.getIntExtra(Constants.EXTRA_KEY_PRODUCT_ID, -1);
                long currentPos = intent.getLongExtra(Constants.EXTRA_KEY_CURRENT_POSITION, -1);
                for (LocalDownloadInfo info : mInfos) {
                    if (info.pId == id) {
                        info.currentSize = currentPos;
                        break;
                    }
                }
                updateListView();
            } else if (Constants.BROADCAST_DOWNLOAD_START.equals(action)) {
                // A new download can make an empty list non-empty, so this branch also calls
                // updateContent to switch from the hint back to the list.
                mInfos = DBUtil.getDownloadInfos(DownloadManagerActivity.this, true,
                        PrefUtil.isLogin(DownloadManagerActivity.this) ? PrefUtil.getUID(DownloadManagerActivity.this) : -1);
                updateContent(mInfos);
                updateListView();
            } else if (Constants.BROADCAST_DOWNLOAD_STOP.equals(action)) {
                // Stop, success and failure reload rows for their new status but leave the panel
                // as it is.
                mInfos = DBUtil.getDownloadInfos(DownloadManagerActivity.this, true,
                        PrefUtil.isLogin(DownloadManagerActivity.this) ? PrefUtil.getUID(DownloadManagerActivity.this) : -1);
                updateListView();
            } else if (Constants.BROADCAST_DOWNLOAD_SUCCESS.equals(action)) {
                mInfos = DBUtil.getDownloadInfos(DownloadManagerActivity.this, true,
                        PrefUtil.isLogin(DownloadManagerActivity.this) ? PrefUtil.getUID(DownloadManagerActivity.this) : -1);
                updateListView();
            } else if (Constants.BROADCAST_DOWNLOAD_CANCEL.equals(action)) {
                // A cancel drops the row locally rather than reloading. For example, rows with ids
                // [5, 7, 9] and a cancel for 7 leave [5, 9]. If the last row goes, updateContent
                // shows the empty hint.
                int id = intent.getIntExtra(Constants.EXTRA_KEY_PRODUCT_ID, -1);
                List<LocalDownloadInfo> tempInfos = new ArrayList<LocalDownloadInfo>();
                for (LocalDownloadInfo info : mInfos) {
                    if (info.pId != id) {
                        tempInfos.add(info);
                    }
                }
                mInfos = tempInfos;
                updateContent(mInfos);
                updateListView();
            } else if (Constants.BROADCAST_DOWNLOAD_FAILED.equals(action)) {
                mInfos = DBUtil.getDownloadInfos(DownloadManagerActivity.this, true,
                        PrefUtil.isLogin(DownloadManagerActivity.this) ? PrefUtil.getUID(DownloadManagerActivity.this) : -1);
                updateListView();
            }
        }
    };

    /**
     * 安装的广播监听
     */
    private BroadcastReceiver installReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Install start and success reload the rows so they pick up the new status.
            if (Constants.BROADCAST_INSTALL_START.equals(action)) {
                mInfos = DBUtil.getDownloadInfos(DownloadManagerActivity.this, true,
                        PrefUtil.isLogin(DownloadManagerActivity.this) ? PrefUtil.getUID(DownloadManagerActivity.this) : -1);
                updateListView();
            } else if (Constants.BROADCAST_INSTALL_SUCCESS.equals(action)) {
                mInfos = DBUtil.getDownloadInfos(DownloadManagerActivity.this, true,
                        PrefUtil.isLogin(DownloadManagerActivity.this) ? PrefUtil.getUID(DownloadManagerActivity.this) : -1);
                updateListView();
            } else if (Constants.BROADCAST_INSTALL_FAILED.equals(action)) {
            } else if (Constants.BROADCAST_UNINSTALL_SUCCESS.equals(action)) {
                // After an uninstall the reloaded list may be empty, so updateContent runs again
                // to choose between the hint and the list.
                mInfos = DBUtil.getDownloadInfos(DownloadManagerActivity.this, true,
                        PrefUtil.isLogin(DownloadManagerActivity.this) ? PrefUtil.getUID(DownloadManagerActivity.this) : -1);
                updateContent(mInfos);
                updateListView();
            }
        }
    };

    /**
     * initView must come first because initData writes to tvTitle and sets the adapter on
     * listView.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_download_manager);

        initView();
        initData();
    }
    
    @Override
    protected void onResume() {
        // The list is reloaded each time the screen returns to the foreground, and this is where
        // real rows first appear, because initData starts with an empty list.
        mInfos = DBUtil.getDownloadInfos(this, true,
                PrefUtil.isLogin(this) ? PrefUtil.getUID(this) : -1);
        updateContent(mInfos);
        updateListView();

        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // These calls pair with the registrations in registerIntentReceivers. The daemon is
        // stopped after them.
        unregisterReceiver(downloadReceiver);
        unregisterReceiver(installReceiver);

        screenshotDownloader.onDestroyed();

        super.onDestroy();
    }

    /**
     * Looks up the views and wires logo, search and retry to this activity's onClick. The
     * my-download button is hidden on this screen.
     */
    private void initView() {
        ivHome = (ImageButton) findViewById(R.id.ib_logo);
        ivHome.setOnClickListener(this);

        tvTitle = (TextView) findViewById(R.id.tv_title);

        ivMydownload = (ImageButton) findViewById(R.id.ib_mydownload);
        ivMydownload.setVisibility(View.GONE);

        ibSearch = (ImageButton) findViewById(R.id.ib_search);
        ibSearch.setOnClickListener(this);

        mCenterArea = (ViewAnimator) findViewById(R.id.va_center_area);

        mHintView = (TextView) findViewById(R.id.tv_hint);
        mRetryButton = (Button) findViewById(R.id.btn_retry);
        mRetryButton.setOnClickListener(this);
        mProgressBar = (ProgressBar) findViewById(R.id.pb_progress);

        listView = (ListView) findViewById(R.id.lv_product);
    }

    private void initData() {
        // Records this screen's title at navigation index 1, then reads it back for the title bar.
        Navigate navigate = Navigate.getInstance();
        navigate.setNavigate(1, getString(R.string.mydownload), TopRecommendProductListActivity.class);
        tvTitle.setText(navigate.getNavigateName(1));
        
        // The daemon is started before the adapter is set, so icon requests queued from getView
        // have a running downloader.
        screenshotDownloader = new ImageDownloadDaemon(this);
        screenshotDownloader.setListener(this);
        screenshotDownloader.start();

        registerIntentReceivers();

        // Starts with an empty list and shows the list panel. onResume then loads the rows and
        // calls updateContent.
        mInfos = new ArrayList<LocalDownloadInfo>();
        mDAdapter = new MyDownloadAdapter();
        listView.setAdapter(mDAdapter);

        showListView();
    }
    
    /**
     * Download actions go to downloadReceiver and install or uninstall actions go to
     * installReceiver, each through its own filter.
     */
    private void registerIntentReceivers() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Constants.BROADCAST_DOWNLOAD_UPDATE);
        filter.addAction(Constants.BROADCAST_DOWNLOAD_STOP);
        filter.addAction(Constants.BROADCAST_DOWNLOAD_SUCCESS);
        filter.addAction(Constants.BROADCAST_DOWNLOAD_CANCEL);
        filter.addAction(Constants.BROADCAST_DOWNLOAD_START);
        filter.addAction(Constants.BROADCAST_DOWNLOAD_FAILED);
        registerReceiver(downloadReceiver, filter);

        filter = new IntentFilter();
        filter.addAction(Constants.BROADCAST_INSTALL_START);
        filter.addAction(Constants.BROADCAST_INSTALL_SUCCESS);
        filter.addAction(Constants.BROADCAST_INSTALL_FAILED);
        filter.addAction(Constants.BROADCAST_UNINSTALL_SUCCESS);
        registerReceiver(installReceiver, filter);
    }

    /**
     * Called by the daemon once an icon has been fetched. The redraw is posted to the UI thread.
     * getView then finds the cache file and shows the real icon.
     */
    @Override
    public void refreshScreenshot(Screenshot screenshot) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateListView();
            }

        });
    }

    /**
     * Adds the icon to the daemon's queue. The method holds this activity's monitor so that
     * notify() can be called on it.
     */
    private synchronized void scheduleDownloadScreenshot(Screenshot screenshot) {
        screenshotDownloader.addScreenshotDownloadQueue(screenshot);
        notify();
    }

    @Override
    public void onClick(View v) {
        // Handles the title-bar buttons and retry only. Row buttons use the adapter's own
        // listener.
        switch (v.getId()) {
        case R.id.btn_retry:
            onClickRetry();
            break;
        case R.id.ib_logo:
            onClickLogo();
            break;
        case R.id.ib_search:
            onClickSearch();
            break;
        default:
            break;
        }
    }
    
    private void onClickSearch() {
        Intent intent = new Intent(this, SearchActivity.class);
        // SINGLE_TOP reuses a SearchActivity that is already on top of the stack instead of
        // stacking another one.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    private void onClickLogo() {
        Intent intent = new Intent(this, TopRecommendProductListActivity.class);
        startActivity(intent);
    }

    /**
     * Only switches the panel to the loading state; no data is reloaded here.
     */
    private void onClickRetry() {
        showLoadingHint();
    }
    
    /**
     * An empty list shows the no-items hint without a retry
     * button.
     */
    private void updateContent(List<LocalDownloadInfo> infos) {
        if (infos.size() > 0) {
            showListView();
        } else {
            showHint(getString(R.string.hint_download_no_item), false);
        }
    }

    /**
     * Shows the message on child 0 with the progress bar hidden. withRetry decides whether the
     * retry button appears.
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
     * Hides the progress bar and switches to the list child.
     */
    private void showListView() {
        mProgressBar.setVisibility(View.GONE);
        mCenterArea.setDisplayedChild(1);
    }

    private void cancelDownloadThread(LocalDownloadInfo info) {
        // Asks the download service to cancel this product, passing the id both as a number and as
        // a string name, plus the package name. The CANCEL broadcast handled above removes rows
        // with this id.
        Intent intent = new Intent(Constants.DOWNLOAD_SERVICE);
        intent.putExtra(Constants.EXTRA_KEY_PRODUCT_ID, info.pId);
        intent.putExtra(Constants.EXTRA_KEY_START, Constants.SERVICE_STATUS_CANCEL);
        intent.putExtra(Constants.EXTRA_KEY_NAME, String.valueOf(info.pId));
        intent.putExtra(Constants.EXTRA_KEY_PACKAGE_NAME, info.pkgName);
        startService(intent);
    }

    /**
     * Makes the ListView call getView again, so every row is rebuilt from the current mInfos.
     */
    private void updateListView() {
        ((BaseAdapter) mDAdapter).notifyDataSetChanged();
    }

    /**
     * Reads the outer mInfos on every call, so a newly assigned list takes effect at the next
     * notify.
     */
    private final class MyDownloadAdapter extends BaseAdapter implements View.OnClickListener {
        @Override
        public int getCount() {
            // Null guard: a null list counts as zero rows.
            return mInfos == null ? 0 : mInfos.size();
        }

        @Override
        public Object getItem(int position) {
            return mInfos == null ? null : mInfos.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is simply its position.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, so everything below is rebound each time, including
            // re-enabling buttons that onClick may have disabled.
            View productView = convertView;
            if (convertView == null) {
                new LinearLayout(DownloadManagerActivity.this);
                LayoutInflater vi = LayoutInflater.from(DownloadManagerActivity.this);
                productView = vi.inflate(R.layout.list_item_downloading_product, parent, false);
            }

            final LocalDownloadInfo info = (LocalDownloadInfo) getItem(position);
            ImageView ivIcon = (ImageView) productView.findViewById(R.id.iv_icon);
            TextView tvName = (TextView) productView.findViewById(R.id.tv_name);
            ProgressBar pbDownloading = (ProgressBar) productView.findViewById(R.id.pb);
            ProgressBar pbInstalling = (ProgressBar) productView.findViewById(R.id.pb_install);
            TextView tvHint = (TextView) productView.findViewById(R.id.tv_hint);
            TextView tvProgress = (TextView) productView.findViewById(R.id.tv_progress);

            Button btnCancel = (Button) productView.findViewById(R.id.btn_cancel);
            // The position tag is reset on each bind because a recycled button may still carry
            // another row's position.
            btnCancel.setTag(position);
            btnCancel.setOnClickListener(this);
            btnCancel.setFocusable(false);
            btnCancel.setEnabled(true);

            Button btnTrash = (Button) productView.findViewById(R.id.btn_trash);
            btnTrash.setTag(position);
            btnTrash.setOnClickListener(this);
            btnTrash.setFocusable(false);
            btnTrash.setEnabled(true);

            Button btnUpgrade = (Button) productView.findViewById(R.id.btn_upgrade);
            btnUpgrade.setTag(position);
            btnUpgrade.setOnClickListener(this);
            btnUpgrade.setFocusable(false);
            btnUpgrade.setEnabled(true);

            Button btnInstall = (Button) productView.findViewById(R.id.btn_install);
            btnInstall.setTag(position);
            btnInstall.setOnClickListener(this);
            btnInstall.setFocusable(false);
            btnInstall.setEnabled(true);

            // The status decides which controls are visible. Downloading and paused rows show the
            // progress bar and cancel. Downloaded rows show the hint and install. Installing rows
            // show the install spinner and text. Installed rows show the hint and trash. Any other
            // status keeps whatever visibility the recycled view had.
            switch (info.status) {
            case Constants.STATUS_DOWNLOADING:
                pbDownloading.setVisibility(View.VISIBLE);
                tvProgress.setVisibility(View.VISIBLE);
                tvHint.setVisibility(View.GONE);
                btnCancel.setVisibility(View.VISIBLE);
                btnTrash.setVisibility(View.GONE);
                btnUpgrade.setVisibility(View.GONE);
                btnInstall.setVisibility(View.GONE);
                pbInstalling.setVisibility(View.GONE);
                break;
            case Constants.STATUS_PAUSE:
                pbDownloading.setVisibility(View.VISIBLE);
                tvProgress.setVisibility(View.VISIBLE);
                tvHint.setVisibility(View.GONE);

                btnCancel.setVisibility(View.VISIBLE);
                btnTrash.setVisibility(View.GONE);
                btnUpgrade.setVisibility(View.GONE);
                btnInstall.setVisibility(View.GONE);
                pbInstalling.setVisibility(View.GONE);
                break;
            case Constants.STATUS_DOWNLOADED:
                pbDownloading.setVisibility(View.GONE);
                tvProgress.setVisibility(View.GONE);
                tvHint.setVisibility(View.VISIBLE);

                btnCancel.setVisibility(View.GONE);
                btnTrash.setVisibility(View.GONE);
                btnUpgrade.setVisibility(View.GONE);
                btnInstall.setVisibility(View.VISIBLE);
                pbInstalling.setVisibility(View.GONE);
                
                break;
            case Constants.STATUS_INSTALLING:
                pbDownloading.setVisibility(View.GONE);
                tvProgress.setVisibility(View.VISIBLE);
                tvProgress.setText(R.string.installing);
                tvHint.setVisibility(View.GONE);
                
                btnCancel.setVisibility(View.GONE);
                btnTrash.setVisibility(View.GONE);
                btnUpgrade.setVisibility(View.GONE);
                btnInstall.setVisibility(View.GONE);
                pbInstalling.setVisibility(View.VISIBLE);
                break;
            case Constants.STATUS_INSTALLED:
                pbDownloading.setVisibility(View.GONE);
                tvProgress.setVisibility(View.GONE);
                tvHint.setVisibility(View.VISIBLE);
                tvHint.setText(info.shortDes);

                btnCancel.setVisibility(View.GONE);
                btnTrash.setVisibility(View.VISIBLE);
                btnUpgrade.setVisibility(View.GONE);
                btnInstall.setVisibility(View.GONE);
                pbInstalling.setVisibility(View.GONE);
                break;
            default:
                break;
            }

            // Describes the app icon as screenshot position 0 so it can share the screenshot cache
            // and download queue.
            Screenshot screenshot = new Screenshot();
            screenshot.id = info.pId;
            screenshot.position = 0;
            screenshot.url = info.iconUrl;
            screenshot.MD5 = info.iconMd5;
            File file = Utilities.getCacheFile(DownloadManagerActivity.this, screenshot);
            // No cached file: show the default icon and queue a download. When it finishes,
            // refreshScreenshot redraws the row and this branch is skipped.
            if (!file.exists()) {
                ivIcon.setImageResource(R.drawable.default_icon);
                scheduleDownloadScreenshot(screenshot);
            } else {
                ivIcon.setImageBitmap(Utilities.createFromPath(file));
            }
            
            tvName.setText(info.name);
            tvHint.setText(info.shortDes);
            pbDownloading.setMax(100);
            // Computes progress in double so the fraction does not truncate to 0 before scaling.
            // For example, 2,500,000 of 10,000,000 bytes gives 0.25 × 100 = 25.
            int progress = (int) ((double) info.currentSize / info.fileSize * 100);
            pbDownloading.setProgress(progress);
            // An installing row keeps its installing text.
            if (info.status != Constants.STATUS_INSTALLING) {
                tvProgress.setText(getString(R.string.progress, progress));
            }
            return productView;
        }

        @Override
        public void onClick(View v) {
            // Disables the tapped button at once so a second tap cannot resend the action. The
            // next getView re-enables it.
            v.setEnabled(false);
            // The tag is the position given at bind time; it is used to look up the row in the
            // current list.
            LocalDownloadInfo info = (LocalDownloadInfo) this.getItem((Integer) v.getTag());
            switch (v.getId()) {
            case R.id.btn_cancel:
                cancelDownloadThread(info);
                break;
            case R.id.btn_trash:
                // Uninstall is started with the application context, keyed by the row's package
                // name.
                Utilities.uninstallAPK(getApplicationContext(), info.pkgName);
                break;
            case R.id.btn_install:
                Utilities.installAPK(DownloadManagerActivity.this, info);
                break;
            default:
                break;
            }

        }
    }

    @Override
    public void onFling() {
        finish();
    }
}
