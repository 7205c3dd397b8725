/*
 * Pairs a product id with a version number.
 */
package com.galnovio.gfan.market.model;

public class UpgradeInfo {

    public int pId;

    public int version;
}
