/*
 * Holds the summary of one product as shown in a list: id, type, name, price, pay category, size,
 * icon, short description, rating, package, version and source type. It is Parcelable so it can be
 * passed between components. writeToParcel and the Parcel constructor must handle the thirteen
 * fields in the same order and with the same types.
 */
package com.galnovio.gfan.market.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
* 商品详细信息
*/
public class ProductItem implements Parcelable {
    /** 主键 */
    public int pId;

    /** 商品类型 */
    public String productType;

    /** 名称 */
    public String name;

    /** 原价 */
    public int price;

    /** 商品价格类型 */
    public int payCategroy;

    /** 下载大小 */
    public long appSize;

    /** 商品图标URL */
    public String iconUrl;

    /** icon md5 */
    public String iconMD5;

    /** 商品介绍 */
    public String shortDescription;

    /** 评分 */
    public int rating;

    /** 包名 */
    public String packageName;

    /** 版本号	Int */
    public int versionCode;

    /** 应用包类型 */
    public int sourceType;


    /**
     * Leaves every field at its default, 0 or null, for filling one by one.
     */
    public ProductItem() {
    }

    public ProductItem(Parcel in) {
        // Reads back in the order writeToParcel writes; appSize must use readLong to match
        // writeLong, or every later field would be misread.
        pId = in.readInt();
        productType = in.readString();
        name = in.readString();
        price = in.readInt();
        payCategroy = in.readInt();
        appSize = in.readLong();
        iconUrl = in.readString();
        iconMD5 = in.readString();
        shortDescription = in.readString();
        rating = in.readInt();
        packageName = in.readString();
        versionCode = in.readInt();
        sourceType = in.readInt();
    }

    @Override
    public String toString() {
        // Joins the fields with single spaces; null strings print as "null".
        String textString = "";
        textString += "" + pId + " ";
        textString += productType + " ";
        textString += name + " ";
        textString += "" + price + " ";
        textString += "" + payCategroy + " ";
        textString += "" + appSize + " ";
        textString += iconUrl + " ";
        textString += iconMD5 + " ";
        textString += shortDescription + " ";
        textString += "" + rating + " ";
        textString += packageName + " ";
        textString += "" + versionCode;
        return textString;
    }

    @Override
    public int describeContents() {
        // Zero, because only ints, a long and strings are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The writing order is the contract with ProductItem(Parcel), so change both together.
        dest.writeInt(pId);
        dest.writeString(productType);
        dest.writeString(name);
        dest.writeInt(price);
        dest.writeInt(payCategroy);
        dest.writeLong(appSize);
        dest.writeString(iconUrl);
        dest.writeString(iconMD5);
        dest.writeString(shortDescription);
        dest.writeInt(rating);
        dest.writeString(packageName);
        dest.writeInt(versionCode);
        dest.writeInt(sourceType);
    }

    public static final Creator<ProductItem> CREATOR = new Parcelable.Creator<ProductItem>() {

        @Override
        public ProductItem createFromParcel(Parcel source) {
            // Rebuilds the item through the Parcel constructor.
            return new ProductItem(source);
        }

        @Override
        public ProductItem[] newArray(int size) {
            throw new UnsupportedOperationException();
        }
    };
}
