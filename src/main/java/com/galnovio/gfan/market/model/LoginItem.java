/*
 * Holds the user id and active flag returned by a login; toString gives the uid, a space, then
 * isActive.
 */
package com.galnovio.gfan.market.model;

/**
 * 登录操作返回的信息入口
 */
public class LoginItem {

    public int uid;

    public boolean isActive;

    @Override
    public String toString() {
        String textString = "";
        textString += "" + uid + " ";
        textString += "" + isActive;
        return textString;
    }
}
