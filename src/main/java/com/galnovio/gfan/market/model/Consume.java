/*
 * Holds an account's balance and its spending counts per day, week, month and in total, each split
 * between two kinds. It is Parcelable: writeToParcel writes the nine ints and the Parcel
 * constructor reads them back. This works only while both keep the same field order. CREATOR is
 * what Android uses to rebuild the object from a parcel.
 */
package com.galnovio.gfan.market.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 返回该账户近期累计消费信息
 */
public class Consume implements Parcelable {

    /**
     * 帐号余额
     */
    public int accountBalance;

    /** 当日收费适合中消费数量 */
    public int dayAppAmount;

    /** 当日收费公益中消费数量 */
    public int dayOAmount;

    /** 7天应用中收费消费数量 */
    public int weekAppAmount;

    /** 7天公益中收费消费数量 */
    public int weekOAmount;

    /** 本月应用中收费消费数量 */
    public int monthAppAmount;

    /** 本月公益中收费消费数量 */
    public int monthOAmount;

    /** 应用中历史累计收费消费数量 */
    public int totalAppAmount;

    /** 公益中历史累计收费消费数量 */
    public int totalOAmount;

    public Consume() {}

    @Override
    public String toString() {
        // Fields appear in declaration order, separated by single spaces.
        String textString = "";
        textString += "" + accountBalance + " ";
        textString += "" + dayAppAmount + " ";
        textString += "" + dayOAmount + " ";
        textString += "" + weekAppAmount + " ";
        textString += "" + weekOAmount + " ";
        textString += "" + monthAppAmount + " ";
        textString += "" + monthOAmount + " ";
        textString += "" + totalAppAmount + " ";
        textString += "" + totalOAmount;
        return textString;
    }

    @Override
    public int describeContents() {
        // Zero, because the parcel holds only ints and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match Consume(Parcel); adding or moving a field on one side alone
        // shifts every later value.
        dest.writeInt(accountBalance);
        dest.writeInt(dayAppAmount);
        dest.writeInt(dayOAmount);
        dest.writeInt(weekAppAmount);
        dest.writeInt(weekOAmount);
        dest.writeInt(monthAppAmount);
        dest.writeInt(monthOAmount);
        dest.writeInt(totalAppAmount);
        dest.writeInt(totalOAmount);
    }

    public Consume(Parcel in) {
        // Reads in write order: for example, the third int read is dayOAmount because
        // writeToParcel wrote it third.
        accountBalance = in.readInt();
        dayAppAmount = in.readInt();
        dayOAmount = in.readInt();
        weekAppAmount = in.readInt();
        weekOAmount = in.readInt();
        monthAppAmount = in.readInt();
        monthOAmount = in.readInt();
        totalAppAmount = in.readInt();
        totalOAmount = in.readInt();
    }

    public static final Parcelable.Creator<Consume> CREATOR = new Parcelable.Creator<Consume>() {
        @Override
        public Consume createFromParcel(Parcel in) {
            // Delegates to the Parcel constructor, which consumes the nine ints.
            return new Consume(in);
        }

        @Override
        public Consume[] newArray(int size) {
            throw new UnsupportedOperationException();
        }
    };
}
