/*
 * Shows a dialog-style screen whose content and buttons depend on the EXTRA_DIALOG_TYPE integer in
 * its launch intent: update available, download error, new-version tip or exit confirmation.
 * onCreate binds the views, then initData picks a builder that fills the icon and texts and shows
 * either the two-button or the one-button row, hiding the other. The version name, URI,
 * description and code come from PrefUtil; only the type and the error message are read from
 * extras. The install and retry buttons start DownloadaUpdateTask with the stored URI and close
 * the screen.
 */
package com.galnovio.gfan.update;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalmevik.gfan.R;
import com.galnovio.gfan.common.PrefUtil;

public class UpdateActivity extends Activity {

    /**
     * The types are consecutive integers starting at 1, so initData can use -1 as the missing-type
     * default.
     */
    public static final int TYPE_UPDATE_AVAILABLE = 1;
    public static final int TYPE_UPDATE_ERROR = TYPE_UPDATE_AVAILABLE + 1;
    public static final int TYPE_NEW_VERSION_TIP = TYPE_UPDATE_ERROR + 1;
    public static final int TYPE_EXIT = TYPE_NEW_VERSION_TIP + 1;

    public static final String EXTRA_DIALOG_TYPE = "com.galnovio.gfan.extra.DIALOG_TYPE";
    public static final String EXTRA_UPDATE_VERSION_NAME = "com.galnovio.gfan.extra.VERSION_NAME";
    public static final String EXTRA_UPDATE_CURRENT_TIME = "com.galnovio.gfan.extra.CURRENT_TIME";
    public static final String EXTRA_UPDATE_URI = "com.galnovio.gfan.extra.URI";
    public static final String EXTRA_UPDATE_VERSION_CODE = "com.galnovio.gfan.extra.VERSION_CODE";
    public static final String EXTRA_UPDATE_CONTENT = "com.galnovio.gfan.extra.CONTENT";
    public static final String EXTRA_UPDATE_ERROR_MSG = "com.galnovio.gfan.extra.ERROR_MSG";

    /**
     * CheckUpdateReceiver handles this action by deciding whether to post a reminder notification.
     */
    public static final String BROADCAST_NOTICE_LATER = "com.galnovio.gfan.broadcast.NOTICE_LATER";

    private ImageView ivIcon;
    private TextView tvTitle;
    private TextView tvContent;

    private View layoutTwoBtn;
    private Button btn1;
    private Button btn2;

    private View layoutOneBtn;
    private Button btnSingle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);
        // initView must run before initData because the builders write into the views it looks up.
        initView();
        initData();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret;
        switch (keyCode) {
        // Back is not passed to super.onKeyDown, so the default back handling is skipped and the
        // screen is left through its buttons.
        case KeyEvent.KEYCODE_BACK:
            ret = false;
            break;
        default:
            ret = super.onKeyDown(keyCode, event);
        }

        return ret;
    }

    private void initView() {
        ivIcon = (ImageView) findViewById(R.id.iv_icon);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvContent = (TextView) findViewById(R.id.tv_content);

        layoutTwoBtn = findViewById(R.id.layout_2_btn);
        btn1 = (Button) findViewById(R.id.btn_1);
        btn2 = (Button) findViewById(R.id.btn_2);

        layoutOneBtn = findViewById(R.id.layout_1_btn);
        btnSingle = (Button) findViewById(R.id.btn_single);
    }

    private void initData() {
        // Every time the screen opens, this clears the reminder that CheckUpdateReceiver posts
        // under the same R.drawable.bbs_icon id.
        cancelNotify();
        Intent intent = getIntent();
        int type = intent.getIntExtra(EXTRA_DIALOG_TYPE, -1);
        if (type == -1) {
            finish();
        }

        String errorMsg = intent.getStringExtra(EXTRA_UPDATE_ERROR_MSG);

        String versionName = PrefUtil.getUpdateVersionName(this);
        final String updateUri = PrefUtil.getUpdateUri(this);
        String content = PrefUtil.getUpdateDesc(this);
        int versionCode = PrefUtil.getUpdateVersionCode(this);

        // A type that matches no case leaves the layout's default content.
        switch (type) {
        case TYPE_UPDATE_AVAILABLE:
            buildAvailableView(versionName, updateUri, versionCode);
            break;
        case TYPE_UPDATE_ERROR:
            buildErrorView(errorMsg, updateUri);
            break;
        case TYPE_NEW_VERSION_TIP:
            buildNewVersionTip(versionName, content);
            break;
        case TYPE_EXIT:
            buildExitView();
            break;
        }
    }

    private void buildAvailableView(String versionName, final String updateUri, int versionCode) {
        ivIcon.setImageResource(R.drawable.ic_info);
        tvTitle.setText("发现新版本");
        tvContent.setText(String.format("发现新版 星河商店（远山专用），版本号 %s，是否立即安装？", versionName));

        layoutTwoBtn.setVisibility(View.VISIBLE);
        btn1.setText("是");
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The task gets the application context because this activity finishes immediately
                // while the download carries on.
                DownloadaUpdateTask download = new DownloadaUpdateTask(getApplicationContext());
                download.execute(updateUri);
                finish();
            }
        });
        // Declining only closes the screen; nothing in PrefUtil changes, so the update stays
        // recorded as available.
        btn2.setText("下次再说");
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        layoutOneBtn.setVisibility(View.GONE);
    }

    private void buildErrorView(String errorMsg, final String updateUri) {
        ivIcon.setImageResource(R.drawable.ic_info);
        tvTitle.setText("错误");
        // The message is the EXTRA_UPDATE_ERROR_MSG extra that CheckUpdateReceiver sets after a
        // failed download.
        tvContent.setText(errorMsg);

        layoutTwoBtn.setVisibility(View.VISIBLE);
        btn1.setText("重试");
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry starts a fresh download task from the URI saved in PrefUtil.
                DownloadaUpdateTask download = new DownloadaUpdateTask(getApplicationContext());
                download.execute(updateUri);
                finish();
            }
        });
        btn2.setText("取消");
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        layoutOneBtn.setVisibility(View.GONE);
    }

    private void buildNewVersionTip(String versionName, String content) {
        ivIcon.setImageResource(R.drawable.ic_ok);
        tvTitle.setText(String.format("更新到 %s", versionName));
        tvContent.setText(content);

        layoutTwoBtn.setVisibility(View.GONE);
        layoutOneBtn.setVisibility(View.VISIBLE);
        btnSingle.setText("确定");
        btnSingle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirming clears the update-available flag that CheckUpdateReceiver set when
                // the update was found.
                PrefUtil.setUpdateAvailable(getApplicationContext(), false);
                finish();
            }
        });
    }

    private void buildExitView() {
        ivIcon.setImageResource(R.drawable.ic_info);
        tvTitle.setText("退出");
        tvContent.setText("确定退出星河商店（远山专用）？");

        layoutTwoBtn.setVisibility(View.VISIBLE);
        btn1.setText("确定");
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result code tells a caller that started this screen for a result whether the
                // user confirmed exiting.
                setResult(Activity.RESULT_OK);
                finish();
            }
        });

        btn2.setText("取消");
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        layoutOneBtn.setVisibility(View.GONE);
    }

    private void cancelNotify() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(R.drawable.bbs_icon);
    }
}
