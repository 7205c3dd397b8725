/*
 * Holds the persistent state of one download: its source URL and target file, how far it has got,
 * and the app data shown with it. It is Serializable so it can travel as an Intent extra.
 * onAddToDatabase maps its fields to table columns.
 */
package com.galnovio.gfan.market.download;

import android.content.ContentValues;

import com.galnovio.gfan.market.util.Constants;

import java.io.Serializable;

public class LocalDownloadInfo implements Serializable {

    private static final long serialVersionUID = 2281064397928613054L;

    public String sSiteURL; // 文件的下载地址

    public String sFilePath; // 下载文件保存到本地的路径

    public String sFileName; //文件的名称

    /**
     * Long.MAX_VALUE marks an unknown size; FileFetch replaces it from Content-Length on the first
     * response.
     */
    public long fileSize = Long.MAX_VALUE; // 文件的总大小

    /**
     * Bytes already written; a new FileFetch starts its Range request and its file offset here.
     */
    public long currentSize = 0;   //文件当前大小

    public boolean isNew = true;

    public int status = Constants.STATUS_DOWNLOADING;   // 下载状态

    public int pId;

    public String iconUrl;

    public String iconMd5;

    public String name;

    public String shortDes;

    public String md5;

    public int versionCode;

    public int uId;

    public String pkgName;

    public String suffix;

    public LocalDownloadInfo() {

    }

    public LocalDownloadInfo(String sURL, String sPath, String sName) {
        this.sSiteURL = sURL;
        this.sFilePath = sPath;
        this.sFileName = sName;
    }


    /**
     * Every field except isNew is written, and versionCode goes under local_version_code; the keys
     * must match the download table's column names.
     */
    public void onAddToDatabase(ContentValues cv) {
        cv.put("pid", pId);
        cv.put("file_name", sFileName);
        cv.put("path", sFilePath);
        cv.put("url", sSiteURL);
        cv.put("current_size", currentSize);
        cv.put("size", fileSize);
        cv.put("status", status);
        cv.put("name", name);
        cv.put("short_des", shortDes);
        cv.put("uid", uId);
        cv.put("md5", md5);
        cv.put("icon_url", iconUrl);
        cv.put("icon_md5", iconMd5);
        cv.put("local_version_code", versionCode);
        cv.put("package_name", pkgName);
        cv.put("suffix", suffix);
    }
}
