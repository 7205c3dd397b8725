/*
 * Holds one level's child categories together with the remote version number and the parent
 * category id.
 */
package com.galnovio.gfan.market.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 分类列表信息，返回下级分类列表
 */
public class Categorys {

    /** 远程资源版本号 */
    public int remoteVersion;

    /** 在哪个级别的商品分类下 */
    public int categoryId;

    /** 返回下级分类列表 */
    public List<CategoryItem> categoryList;

    public Categorys() {
        // Starts empty so that callers and toString can add items and iterate without a null
        // check.
        categoryList = new ArrayList<CategoryItem>();
    }

    @Override
    public String toString() {
        String textString = "";
        textString += "" + remoteVersion + " ";
        textString += "" + categoryId + " ";
        textString += "categoryList: ";
        for (CategoryItem item : categoryList) {
            // Items are joined with no separator between them.
            textString += item;
        }
        return textString;
    }
}
