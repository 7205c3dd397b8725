package com.galnovio.gfan.market.model;

/**
 * 商品截图
 */
public class Screenshot {

    /** 截图唯一id */
    public int id;

    /** 图片url */
    public String url;

    /** 图片md5 */
    public String MD5;

    /** 截图位置 */
    public int position;

}
