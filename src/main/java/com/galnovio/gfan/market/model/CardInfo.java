/*
 * Plain holder for one payment card's account, credit, password and pay type.
 */
package com.galnovio.gfan.market.model;

/**
 * 消费卡信息
 */
public class CardInfo {
	public String cardAccount;
	public int    cardCredit;
	public String cardPassword;
    public String payType;		//支付协议卡类型
}
