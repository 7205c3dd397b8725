/*
 * Holds where a product's file can be fetched and that file's MD5; toString joins the id, URL and
 * MD5 with spaces.
 */
package com.galnovio.gfan.market.model;

/**
 * 下载info
 */
public class DownloadInfo {
    /** product id */
    public int pId;

    /** url下载地址 */
    public String url;

   /** apk md 5 */
   public String fileMD5;

    @Override
    public String toString() {
        String textString = "";
        textString += "" + pId + " ";
        textString += url + " ";
        textString += fileMD5;
        return textString;
    }
}
