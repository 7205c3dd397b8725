/*
 * One category's id and name; toString gives the id, a space, then the name.
 */
package com.galnovio.gfan.market.model;

public class CategoryItem {

    /** 本级Id */
    public int categoryId;

    /** 本级分类名称 */
    public String categoryName;

    @Override
    public String toString() {
        String textString = "";
        textString += "" + categoryId + " ";
        textString += categoryName;
        return textString;
    }
}
