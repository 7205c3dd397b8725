/*
 * Plain record of one purchase: product name, category, price and time.
 */
package com.galnovio.gfan.market.model;

public class PurchaseLog {

    /** 商品名称 */
    public String name;

    /** 分类 */
    public String category;

    /** 消费价格 */
    public int price;

    /** 消费时间 */
    public long time;

}
