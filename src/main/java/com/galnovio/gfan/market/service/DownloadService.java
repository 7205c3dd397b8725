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
import com.galnovio.gfan.market.util.DBUtil;
import com.galnovio.gfan.market.util.Utilities;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DownloadService extends Service {

    private Map<Integer, DownloadThread> taskMap;

    @Override
    public void onCreate() {
        taskMap = new HashMap<Integer, DownloadThread>();
        registerIntentReceivers();

        List<LocalDownloadInfo> list = DBUtil.getDownloadInfos(this, true, (PrefUtil.isLogin(this)?PrefUtil.getUID(this):-1));

        for (LocalDownloadInfo info : list) {
            if (info.status == 1) {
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
            int pid = intent.getIntExtra("extra.key.pid", -1);
            int startStatus = intent.getIntExtra("extra.key.start", -1);
            String fileName = intent.getStringExtra("extra.key.filename");
            String fileUrl = intent.getStringExtra("extra.key.file.url");
            String fileMD5 = intent.getStringExtra("extra.key.file.md5");
            String name = intent.getStringExtra("extra.key.name");
            String shortDes = intent.getStringExtra("extra.key.short.des");
            String iconUrl = intent.getStringExtra("extra.key.icon.url");
            String iconMd5 = intent.getStringExtra("extra.key.icon.md5");
            int versionCode = intent.getIntExtra("extra.key.version.code", -1);
            String pkName = intent.getStringExtra("extra.key.package.name");
            String suffix = intent.getStringExtra("extra.key.suffix");
            int uid = intent.getIntExtra("extra.key.uid", -1);

             if (pid == -1 || pkName == null) {
                sendBroadcast(new Intent("com.galnovio.market.broadcast.download.failed"));
                super.onStart(intent, startId);
                return;
            }
            switch (startStatus) {
            case 1:

                // 从数据库中读取下载信息，如果不存在，则插入
                LocalDownloadInfo info = DBUtil.getDownloadInfo(this, pid, uid);

                if (info == null) {
                    info = new LocalDownloadInfo();
                    info.sFileName = fileName;
                    info.pId = pid;
                    info.sSiteURL = fileUrl;
                    info.md5 = fileMD5;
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

                if (!taskMap.containsKey(pid)) {
                    DownloadThread downloadThread = new DownloadThread(this, info);
                    downloadThread.start();
                    taskMap.put(pid, downloadThread);

                    info.status = 1;
                    DBUtil.updateDownloadInfo(this, info);
                } else if(taskMap.get(pid).getDownloadInfo().uId != info.uId) {
                	taskMap.remove(pid).cancelDownloadThread();
                	
                    DownloadThread downloadThread = new DownloadThread(this, info);
                    downloadThread.start();
                    taskMap.put(pid, downloadThread);

                    info.status = 1;
                    DBUtil.updateDownloadInfo(this, info);
                }
                break;
            case 2:
                DownloadThread downloadThread = taskMap.get(pid);
                if (downloadThread != null) {
                    downloadThread.stopDownloadThread();
                    taskMap.remove(pid);
                }
                break;
            case 3:
                DownloadThread cancelThread = taskMap.remove(pid);

                if (cancelThread != null) {
                    cancelThread.cancelDownloadThread();
                } else {
                    // 如果cancelThread为空，考虑该下载任务未启动，直接清空下载记录、发广播
                    DBUtil.deleteDownloadInfo(this, pid, PrefUtil.isLogin(this) ? PrefUtil
                            .getUID(this) : -1);
                    Intent intent2 = new Intent("com.galnovio.market.broadcast.download.cancel");
                    intent2.putExtra("extra.key.pid", pid);
                    sendBroadcast(intent2);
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

            if ("com.galnovio.market.broadcast.download.success".equals(action)) {
                LocalDownloadInfo downloadInfo = (LocalDownloadInfo) intent
                        .getSerializableExtra("extra.key.download.info");
                if (downloadInfo == null) {
                    return;
                }
                DownloadThread downloadThread = taskMap.get(downloadInfo.pId);
                if (downloadThread == null) {
                    return;
                }
                LocalDownloadInfo taskInfo = downloadThread.getDownloadInfo();
                if (taskInfo != null && taskInfo.uId == downloadInfo.uId) {
                    // 下载完成的任务不再占用该pid，之后可以重新下载
                    taskMap.remove(taskInfo.pId);
                    if ("apk".equalsIgnoreCase(taskInfo.suffix)) {
                        Utilities.installAPK(getApplicationContext(), taskInfo);
                    }
                }
            } else if ("com.galnovio.market.broadcast.download.cancel".equals(action)) {
                // 下载失败或取消的任务不再占用该pid，之后可以重新下载
                taskMap.remove(intent.getIntExtra("extra.key.pid", -1));
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void registerIntentReceivers() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.galnovio.market.broadcast.download.success");
        filter.addAction("com.galnovio.market.broadcast.download.cancel");
        registerReceiver(downloadReceiver, filter);
    }
}
