/*
 * Runs file downloads with one worker thread per product id and tracks them in taskMap. On
 * creation it restarts every saved download still marked downloading for the current user. Each
 * later command carries a product id and an action. Start reuses or creates the saved record and
 * launches a worker; pause stops the worker and drops it; cancel stops the worker or, when none
 * runs, deletes the record itself. A receiver registered on creation drops finished or cancelled
 * workers and starts installation of a successfully downloaded APK.
 */
package com.galnovio.gfan.market.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.galnovio.gfan.common.PrefUtil;
import com.galnovio.gfan.market.download.DownloadThread;
import com.galnovio.gfan.market.download.LocalDownloadInfo;
import com.galnovio.gfan.market.util.Constants;
import com.galnovio.gfan.market.util.DBUtil;
import com.galnovio.gfan.market.util.Utilities;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DownloadService extends Service {

    /**
     * Holds at most one running worker per product id; entries are removed on pause, cancel, a
     * user switch and the success or cancel broadcasts, so the same product can be downloaded
     * again.
     */
    private Map<Integer, DownloadThread> taskMap;

    @Override
    public void onCreate() {
        taskMap = new HashMap<Integer, DownloadThread>();
        // Registering first means the receiver is already listening when the resumed workers
        // start.
        registerIntentReceivers();

        // Saved downloads are read for the logged-in user, or for -1 when nobody is logged in.
        List<LocalDownloadInfo> list = DBUtil.getDownloadInfos(this, true, (PrefUtil.isLogin(this)?PrefUtil.getUID(this):-1));

        for (LocalDownloadInfo info : list) {
            if (info.status == Constants.STATUS_DOWNLOADING) {
                DownloadThread downloadThread = new DownloadThread(this, info);
                downloadThread.start();
                taskMap.put(info.pId, downloadThread);
            }
        }
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(downloadReceiver);
        super.onDestroy();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        if (intent != null) {
            int pid = intent.getIntExtra(Constants.EXTRA_KEY_PRODUCT_ID, -1);
            int startStatus = intent.getIntExtra(Constants.EXTRA_KEY_START, -1);
            String fileName = intent.getStringExtra(Constants.EXTRA_KEY_FILE_NAME);
            String fileUrl = intent.getStringExtra(Constants.EXTRA_KEY_FILE_URL);
            String fileMD5 = intent.getStringExtra(Constants.EXTRA_KEY_FILE_MD5);
            String name = intent.getStringExtra(Constants.EXTRA_KEY_NAME);
            String shortDes = intent.getStringExtra(Constants.EXTRA_KEY_SHORT_DES);
            String iconUrl = intent.getStringExtra(Constants.EXTRA_KEY_ICON_URL);
            String iconMd5 = intent.getStringExtra(Constants.EXTRA_KEY_ICON_MD5);
            int versionCode = intent.getIntExtra(Constants.EXTRA_KEY_VERSION_CODE, -1);
            String pkName = intent.getStringExtra(Constants.EXTRA_KEY_PACKAGE_NAME);
            String suffix = intent.getStringExtra(Constants.EXTRA_KEY_SUFFIX);
            int uid = intent.getIntExtra(Constants.EXTRA_KEY_UID, -1);

             // A command without a product id or package name fails at once with a failure
             // broadcast and touches no records.
             if (pid == -1 || pkName == null) {
                sendBroadcast(new Intent(Constants.BROADCAST_DOWNLOAD_FAILED));
                super.onStart(intent, startId);
                return;
            }
            switch (startStatus) {
            case Constants.SERVICE_STATUS_START:

                // 从数据库中读取下载信息，如果不存在，则插入
                LocalDownloadInfo info = DBUtil.getDownloadInfo(this, pid, uid);

                // Only a first request builds a record from the extras and inserts it. A record
                // already saved for this pid and uid is used as stored, so its fields take
                // precedence over the extras.
                if (info == null) {
                    info = new LocalDownloadInfo();
                    info.sFileName = fileName;
                    info.pId = pid;
                    info.sSiteURL = fileUrl;
                    info.md5 = fileMD5;
                    // The file always goes to the local temp path from Utilities, whatever the
                    // intent carries.
                    info.sFilePath = Utilities.getLocalTempPath(this).toString();
                    info.name = name;
                    info.shortDes = shortDes;
                    info.iconUrl = iconUrl;
                    info.iconMd5 = iconMd5;
                    info.suffix = suffix;
                    info.uId = uid;
                    info.pkgName = pkName;
                    info.versionCode = versionCode;
                    DBUtil.insertDownloadInfo(this, info);
                }

                // A pid with no worker gets one, and the record is marked downloading so onCreate
                // can resume it after a restart.
                if (!taskMap.containsKey(pid)) {
                    DownloadThread downloadThread = new DownloadThread(this, info);
                    downloadThread.start();
                    taskMap.put(pid, downloadThread);

                    info.status = Constants.STATUS_DOWNLOADING;
                    DBUtil.updateDownloadInfo(this, info);
                } else if(taskMap.get(pid).getDownloadInfo().uId != info.uId) {
                	taskMap.remove(pid).cancelDownloadThread();
                	
                    DownloadThread downloadThread = new DownloadThread(this, info);
                    downloadThread.start();
                    taskMap.put(pid, downloadThread);

                    info.status = Constants.STATUS_DOWNLOADING;
                    DBUtil.updateDownloadInfo(this, info);
                }
                break;
            case Constants.SERVICE_STATUS_PAUSE:
                // Pausing removes the entry so that a later start launches a fresh worker; pausing
                // a pid with no worker does nothing.
                DownloadThread downloadThread = taskMap.get(pid);
                if (downloadThread != null) {
                    downloadThread.stopDownloadThread();
                    taskMap.remove(pid);
                }
                break;
            case Constants.SERVICE_STATUS_CANCEL:
                DownloadThread cancelThread = taskMap.remove(pid);

                // With no running worker, cleanup happens here. The record is deleted under the
                // current login id (-1 when logged out) rather than the uid extra, and the cancel
                // broadcast that the receiver below handles is sent.
                if (cancelThread != null) {
                    cancelThread.cancelDownloadThread();
                } else {
                    // 如果cancelThread为空，考虑该下载任务未启动，直接清空下载记录、发广播
                    DBUtil.deleteDownloadInfo(this, pid, PrefUtil.isLogin(this) ? PrefUtil
                            .getUID(this) : -1);
                    Intent cancelIntent = new Intent(Constants.BROADCAST_DOWNLOAD_CANCEL);
                    cancelIntent.putExtra(Constants.EXTRA_KEY_PRODUCT_ID, pid);
                    sendBroadcast(cancelIntent);
                }
                break;
            }
            super.onStart(intent, startId);
        }
    }

    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (Constants.BROADCAST_DOWNLOAD_SUCCESS.equals(action)) {
                LocalDownloadInfo downloadInfo = (LocalDownloadInfo) intent
                        .getSerializableExtra(Constants.EXTRA_KEY_DOWNLOAD_INFO);
                if (downloadInfo == null) {
                    return;
                }
                DownloadThread downloadThread = taskMap.get(downloadInfo.pId);
                if (downloadThread == null) {
                    return;
                }
                LocalDownloadInfo taskInfo = downloadThread.getDownloadInfo();
                // A success counts only when the running worker for that pid belongs to the same
                // user as the finished download, so a result from a replaced worker of another
                // user is ignored.
                if (taskInfo != null && taskInfo.uId == downloadInfo.uId) {
                    // 下载完成的任务不再占用该pid，之后可以重新下载
                    taskMap.remove(taskInfo.pId);
                    // Only files whose suffix matches the APK constant, in any letter case, go to
                    // the installer.
                    if (Constants.SUFFIX_APK.equalsIgnoreCase(taskInfo.suffix)) {
                        Utilities.installAPK(getApplicationContext(), taskInfo);
                    }
                }
            } else if (Constants.BROADCAST_DOWNLOAD_CANCEL.equals(action)) {
                // 下载失败或取消的任务不再占用该pid，之后可以重新下载
                taskMap.remove(intent.getIntExtra(Constants.EXTRA_KEY_PRODUCT_ID, -1));
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // No binding is offered; the service is driven only through start commands.
        return null;
    }

    private void registerIntentReceivers() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Constants.BROADCAST_DOWNLOAD_SUCCESS);
        filter.addAction(Constants.BROADCAST_DOWNLOAD_CANCEL);
        registerReceiver(downloadReceiver, filter);
    }
}
