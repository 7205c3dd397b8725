/*
 * Keeps the market's local records in step with the package installs and removals that the system
 * reports. A full uninstall drops the package's installed and download records. An install or
 * upgrade is recorded only when a download record exists for that package and user; that record is
 * then marked installed, a success broadcast goes out and the downloaded APK is removed.
 */
package com.galnovio.gfan.market.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galnovio.gfan.common.PrefUtil;
import com.galnovio.gfan.market.download.LocalDownloadInfo;
import com.galnovio.gfan.market.model.InstallInfo;
import com.galnovio.gfan.market.util.Constants;
import com.galnovio.gfan.market.util.DBUtil;
import com.galnovio.gfan.market.util.Utilities;

import java.io.File;

public class InstallReceiver extends BroadcastReceiver {
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Package broadcasts carry a package: URI, so the scheme-specific part is the bare package
        // name.
        String packageName = intent.getData().getSchemeSpecificPart();

        boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING,
                false);

        // An update arrives as a removal and an addition, both flagged replacing, so skipping the
        // flagged removal keeps the records that the following addition upgrades.
        if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
            // Packages uninstalled here and not replacing versions
            if (!replacing) {
                DBUtil.uninstall(context, packageName);
                DBUtil.deleteDownloadInfo(context, packageName);
                context.sendBroadcast(new Intent(Constants.BROADCAST_UNINSTALL_SUCCESS));
            }
        } else if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
            InstallInfo info = new InstallInfo();
            
            // The lookup is keyed by package name and the current user id, which is -1 when nobody
            // is logged in.
            LocalDownloadInfo downloadinfo = DBUtil.getDownloadInfo(context, packageName, PrefUtil.isLogin(context)?PrefUtil.getUID(context):-1);
            System.out.println("downloadinfo: " + downloadinfo);
            // Packages installed without a matching download record are ignored, and nothing is
            // written or broadcast.
            if(downloadinfo == null)
            	return;
        	info.pid = downloadinfo.pId;
            info.packageName = downloadinfo.pkgName;
            info.localVersionCode = downloadinfo.versionCode;

            if (!replacing) {
            	// 全新安装产生
        		DBUtil.install(context, info);
            } else {
            	// 覆盖安装产生
        		DBUtil.upgrade(context, info);
            }
            
            downloadinfo.status = Constants.STATUS_INSTALLED;
            DBUtil.updateDownloadInfo(context, downloadinfo);
            
            // 发送安装广播
            Intent installedIntent = new Intent(Constants.BROADCAST_INSTALL_SUCCESS);
            context.sendBroadcast(installedIntent);
            
            Utilities.deleteAPK(downloadinfo);
            System.out.println("downloadInfo.sFilePath + File.separator + downloadInfo.sFileName: " + downloadinfo.sFilePath + File.separator + downloadinfo.sFileName);
        }
    }

}
