/*
 * Holds a card list and its version; getCardNames copies the card names into an array in list
 * order.
 */
package com.galnovio.gfan.market.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 充值卡列表信息
 */
public class CardsVerifications {

    /** 远程资源版本号 */
    public int version;

    /** 充值卡列表 */
    public List<CardsVerification> cards;

    public CardsVerifications() {
        cards = new ArrayList<CardsVerification>();
    }

    /**
     * 充值卡名称，顺序与 cards 相同
     */
    public String[] getCardNames() {
        // An empty list gives an empty array, never null.
        String[] names = new String[cards.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = cards.get(i).name;
        }
        return names;
    }
}
