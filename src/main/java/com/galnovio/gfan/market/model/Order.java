/*
 * A recharge record passed between components as a Parcel: writeToParcel writes five fields, and
 * the Parcel constructor reads them back in the same order.
 */
package com.galnovio.gfan.market.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 充值记录
 */
public class Order implements Parcelable {

    /** 订单号 */
    public String orderId;

    /** 支付类型 */
    public String payType;

    /** 充值卡面值 */
    public int cardCredit;

    /** 充值状态 */
    public int status;

    /** 充值时间（秒） */
    public long time;

    public Order() {
    }

    public Order(Parcel in) {
        // Must read in exactly the order writeToParcel writes: two strings, two ints, one long.
        // Any mismatch shifts every later field.
        orderId = in.readString();
        payType = in.readString();
        cardCredit = in.readInt();
        status = in.readInt();
        time = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(orderId);
        dest.writeString(payType);
        dest.writeInt(cardCredit);
        dest.writeInt(status);
        dest.writeLong(time);
    }

    /**
     * Android looks this field up by the name CREATOR when it rebuilds an Order from a Parcel.
     */
    public static final Parcelable.Creator<Order> CREATOR = new Parcelable.Creator<Order>() {
        @Override
        public Order createFromParcel(Parcel in) {
            return new Order(in);
        }

        @Override
        public Order[] newArray(int size) {
            return new Order[size];
        }
    };
}
