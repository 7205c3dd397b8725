/*
 * Holds a product's full detail: versions, publish time, author, download and rating counts, long
 * description and package name. It also holds five screenshot paths, where screenshotN pairs with
 * screenmd5_N by its number. It is Serializable, so the fixed serialVersionUID decides which
 * stored or passed copies can be read back.
 */
package com.galnovio.gfan.market.model;

import java.io.Serializable;

public class ProductDetail implements Serializable {

    /**
     * Fixed so that compatible changes, such as an added field, do not by themselves stop older
     * serialized copies from being read.
     */
    private static final long serialVersionUID = 9027701566317108365L;

    /**
     * 资源最新版本号	int
     */
    public int remoteVersion;

    /** product id */
    public int pId;

    /**
     * 发布时间 long
     */
    public long publishTime;

    /**
     * 版本名称 String
     */
    public String versionName;

    /**
     * 作者	String
     */
    public String authorName;

    /**
     * 下载次数	int
     */
    public int downloadCount;

    /**
     * 评分	int
     */
    public int ratingCount;

    /**
     * 截图1路径	String
     */
    public String screenshot1;

    /**
     * 截图2路径	String
     */
    public String screenshot2;

    /**
     * 截图3路径String
     */
    public String screenshot3;

    /**
     * 截图4路径String
     */
    public String screenshot4;

    /**
     * 截图5路径String
     */
    public String screenshot5;

    /** md5 1 */
    public String screenmd5_1;

    /** md5 2 */
    public String screenmd5_2;

    /** md5 3 */
    public String screenmd5_3;

    /** md5 4 */
    public String screenmd5_4;

    /** md5 5 */
    public String screenmd5_5;

    /**
     * 长描述信息	String
     */
    public String longDescription;

    /**
     * 评论总数	int
     */
    public int commentsCount;

    /**
     * 版本号	int
     */
    public int versionCode;

    /**
     * 包名	String
     */
    public String packageName;

    @Override
    public String toString() {
        // Joins the fields with single spaces in declaration order; numbers become text through
        // the leading empty string, and null strings print as "null".
        String textString = "";
        textString += "" + remoteVersion + " ";
        textString += "" + pId + " ";
        textString += "" + publishTime + " ";
        textString += versionName + " ";
        textString += authorName + " ";
        textString += "" + downloadCount + " ";
        textString += "" + ratingCount + " ";
        textString += screenshot1 + " ";
        textString += screenshot2 + " ";
        textString += screenshot3 + " ";
        textString += screenshot4 + " ";
        textString += screenshot5 + " ";
        textString += screenmd5_1 + " ";
        textString += screenmd5_2 + " ";
        textString += screenmd5_3 + " ";
        textString += screenmd5_4 + " ";
        textString += screenmd5_5 + " ";
        textString += longDescription + " ";
        textString += "" + commentsCount + " ";
        textString += "" + versionCode;
        return textString;
    }
}
