/*
 * Records one bought app by product id and package name, both for printing and for a database row.
 */
package com.galnovio.gfan.market.model;

import android.content.ContentValues;

/**
 * 已购买的应用
 */
public class BuyLog {
    public int pId;
	public String packageName;

    @Override
    public String toString() {
        String textString = "";
        textString += "" + pId + " ";
        textString += packageName;
        return textString;
    }

    public void onAddToDatabase(ContentValues cv) {
        cv.put("pid", pId);
        cv.put("package_name", packageName);
    }
}
