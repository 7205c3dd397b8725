/*
 * Holds one card type's pay type, the counts of account and password entries, and the credit, and
 * copies them into ContentValues for a database row.
 */
package com.galnovio.gfan.market.model;

import android.content.ContentValues;

public class CardsVerification {
    public String name;
    /** 支付类型 */
    public String pay_type;
    /** 填写的卡号数 */
	public int accountNum;
    /** 填写的密码数 */
    public int passwordNum;
    /** 信誉度 */
    public String credit;

    /**
     * name is stored under card_name; the other keys repeat the field names.
     */
    public void onAddToDatabase(ContentValues cv) {
        cv.put("card_name", name);
        cv.put("pay_type", pay_type);
        cv.put("accountNum", accountNum);
        cv.put("passwordNum", passwordNum);
        cv.put("credit", credit);
    }
}
