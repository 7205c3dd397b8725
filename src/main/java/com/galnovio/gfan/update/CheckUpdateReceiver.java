/*
 * Drives the self-update flow from broadcasts. A start action runs UpdateChecker, and a retrieved
 * result that is newer than the installed versionCode is stored through PrefUtil and shown in
 * UpdateActivity. Download-outcome broadcasts from DownloadaUpdateTask either reopen
 * UpdateActivity with an error and the stored URI, or make the downloaded APK readable and hand it
 * to the system installer. A notice-later action posts a status-bar reminder only while the stored
 * version is still newer than the installed one. PrefUtil is the state these separate broadcasts
 * share.
 */
package com.galnovio.gfan.update;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import com.zalmevik.gfan.R;
import com.galnovio.gfan.common.PrefUtil;
import com.galnovio.gfan.market.util.Utilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

public class CheckUpdateReceiver extends BroadcastReceiver {

    /**
     * These are reset to null at the start of the info-retrieved branch, so values from an earlier
     * broadcast are not reused there.
     */
    private String mUpdateDesc;
    private String mUpdateUri;

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (UpdateChecker.BROADCAST_START_UPDATE.equals(action)) {
            UpdateChecker checker = new UpdateChecker(context.getApplicationContext());
            checker.execute();
        } else if (UpdateChecker.BROADCAST_UPDATE_INFO_RETRIEVED.equals(action)) {
            mUpdateDesc = null;
            mUpdateUri = null;
            try {
                String newVersion = intent.getStringExtra(UpdateChecker.EXTRA_VERSION);
                // A missing version code defaults to -1, which fails the newer-than-installed test
                // below for any non-negative installed versionCode.
                int newVersionCode = intent.getIntExtra(UpdateChecker.EXTRA_VERSION_CODE, -1);
                mUpdateDesc = intent.getStringExtra(UpdateChecker.EXTRA_DESCRIPTION);
                mUpdateUri = intent.getStringExtra(UpdateChecker.EXTRA_URI);

                // Both a description and a version name are required; if either is empty, nothing
                // is saved and no dialog appears.
                if (!TextUtils.isEmpty(mUpdateDesc) && !TextUtils.isEmpty(newVersion)) {
                    final PackageManager pkgMgr = context.getPackageManager();
                    PackageInfo pi = pkgMgr.getPackageInfo(context.getPackageName(), 0);
                    // Only a strictly higher versionCode counts: installed 12 with 13 offered
                    // saves and prompts, while an offer of 12 or lower does nothing. Version names
                    // are never compared.
                    if (newVersionCode > pi.versionCode) {
                        // Everything is saved before the activity starts because UpdateActivity
                        // reads the name, URI, description and code from PrefUtil, not from this
                        // intent.
                        PrefUtil.setUpdateAvailable(context, true);
                        PrefUtil.setUpdateDesc(context, mUpdateDesc);
                        PrefUtil.setUpdateUri(context, mUpdateUri);
                        PrefUtil.setUpdateVersionCode(context, newVersionCode);
                        PrefUtil.setUpdateVersionName(context, newVersion);

                        Intent i = new Intent(context, UpdateActivity.class);
                        // NEW_TASK is required to start an activity from a receiver's context,
                        // which is not an activity.
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.putExtra(UpdateActivity.EXTRA_DIALOG_TYPE, UpdateActivity.TYPE_UPDATE_AVAILABLE);
                        context.startActivity(i);
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                // do nothing
            }
        } else if (DownloadaUpdateTask.BROADCAST_UPDATE_APK_DOWNLOAD_FAILED.equals(action)) {
            Intent i = new Intent(context, UpdateActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra(UpdateActivity.EXTRA_DIALOG_TYPE, UpdateActivity.TYPE_UPDATE_ERROR);
            // The retry URI is the one saved in preferences when the update was found.
            i.putExtra(UpdateActivity.EXTRA_UPDATE_URI, PrefUtil.getUpdateUri(context));
            i.putExtra(UpdateActivity.EXTRA_UPDATE_ERROR_MSG, "网络错误请重试");
            context.startActivity(i);
        } else if (DownloadaUpdateTask.BROADCAST_UPDATE_APK_DOWNLOADED.equals(action)) {
            File file = Utilities.getUpdateFileLocalPath(context);
            // A missing file ends the flow silently, with no error dialog.
            if (file.exists()) {
                // NOTICE: need to check the existence of the apk file
                chmod(file);
                // install the new apk
                Intent instIntent = new Intent(Intent.ACTION_VIEW);
                instIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // A file: URI with the package-archive MIME type opens the system installer for
                // the downloaded APK.
                instIntent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                context.startActivity(instIntent);
            }
        } else if (UpdateActivity.BROADCAST_NOTICE_LATER.equals(action)) {
            try {
                String versionName = PrefUtil.getUpdateVersionName(context);
                String updateUri = PrefUtil.getUpdateUri(context);
                int versionCode = PrefUtil.getUpdateVersionCode(context);
                final PackageManager pkgMgr = context.getPackageManager();
                PackageInfo pi = pkgMgr.getPackageInfo(context.getPackageName(), 0);
                // The reminder is posted only while the saved update is still newer than the
                // installed app. Otherwise the else branch cancels any alarm whose PendingIntent
                // matches this same action with request code 0 and flags 0.
                if (versionCode > pi.versionCode) {
                    postNotify(context.getApplicationContext(), updateUri, versionName);
                } else {
                    Intent lastIntent = new Intent(UpdateActivity.BROADCAST_NOTICE_LATER);
                    PendingIntent lastPendingIntent = PendingIntent.getBroadcast(
                            context.getApplicationContext(), 0, lastIntent, 0);
                    AlarmManager alarmMgr = (AlarmManager) context
                            .getSystemService(Context.ALARM_SERVICE);
                    alarmMgr.cancel(lastPendingIntent);
                }
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
    }

    /**
     * Runs chmod 644 so other processes, such as the installer, can read the file. Its standard
     * output is logged line by line before the process is destroyed. An IOException is only
     * printed, so installation is attempted anyway.
     */
    private static void chmod(File file) {
        try {
            Process proc = Runtime.getRuntime()
                    .exec(new String[] { "chmod", "644", file.getAbsolutePath() });
            if (proc != null) {
                BufferedReader is = new BufferedReader(new InputStreamReader(
                        proc.getInputStream()));
                String line;
                while (null != (line = is.readLine())) {
                    Log.i("XingheMobile", "line:" + line);
                }
                is.close();
                proc.destroy();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the reminder from a custom RemoteViews layout. Tapping it opens UpdateActivity as an
     * update-available dialog, which reads its data from PrefUtil.
     */
    private void postNotify(Context context, String updateUri, String versionName) {
        Notification notify = new Notification();
        notify.icon = R.drawable.ic_notice_update;
        notify.tickerText = "发现新版星河应用";

        Intent intent = new Intent(context, UpdateActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(UpdateActivity.EXTRA_DIALOG_TYPE, UpdateActivity.TYPE_UPDATE_AVAILABLE);
        notify.contentIntent = PendingIntent.getActivity(context, 0, intent, 0);

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                R.layout.status_bar_notice);
        remoteViews.setImageViewResource(R.id.iv_icon, R.drawable.ic_notice_update);
        remoteViews.setTextViewText(R.id.tv_content,
                String.format("星河应用移动版 %s 可用", versionName));
        remoteViews.setTextViewText(R.id.tv_title, "发现新版星河应用");

        notify.contentView = remoteViews;
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // This id is the same one UpdateActivity.cancelNotify cancels, so opening that screen
        // removes the reminder.
        notificationManager.notify(R.drawable.bbs_icon, notify);
    }
}
