/*
 * Pairs an installed package's local version with the newest remote version and a flag for whether
 * an upgrade is due, and copies them into ContentValues.
 */
package com.galnovio.gfan.market.model;

import android.content.ContentValues;

public class InstallInfo {

    /** pId */
    public int pid;

    /** 用户本地持有安装版本号 */
    public int localVersionCode;

    /** 资源最新版本号	Int */
    public int remoteVersionCode;

    /** 应用包名 */
    public String packageName;

    /** 是否需要更新 */
    public boolean upgradeable;

    /**
     * The keys are column names; upgradeable goes in as a Boolean value.
     */
    public void onAddToDatabase(ContentValues cv) {
        cv.put("pid", pid);
        cv.put("local_version_code", localVersionCode);
        cv.put("remote_version_code", remoteVersionCode);
        cv.put("package_name", packageName);
        cv.put("upgradeable", upgradeable);
    }
}
