/*
 * Holds one page of recommended products with the page's end position and the server's total
 * count.
 */
package com.galnovio.gfan.market.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 返回的推荐商品信息
 */
public class Products {

    /** 本次返回列表结束点 */
    public int endPosition;

    /** 服务器端总数 */
    public int totalSize;

    /** 返回商品列表 */
    public List<ProductItem> productList;

    public Products() {
        // Starts empty so that the list can be appended to and printed without a null check.
        productList = new ArrayList<ProductItem>();
    }

    @Override
    public String toString() {
        String textString = "";
        textString += "" + endPosition + " ";
        textString += "" + totalSize + " ";
        textString += "productList: ";
        for (ProductItem item : productList) {
            textString += item + "/r";
        }
        return textString;
    }
}
