/*
 * Holds one page of comments plus the page's end position and the total comment count.
 */
package com.galnovio.gfan.market.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 返回的评论列表信息
 */
public class Comments {

    /** 本次返回列表结束点 */
    public int endPosition;

    /** 评论总数 */
    public int totalSize;

    /** 返回评论列表 */
    public List<CommentItem> commentList;

    public Comments() {
        // Starts empty so that the list can be filled and printed without a null check.
        commentList = new ArrayList<CommentItem>();
    }

    @Override
    public String toString() {
        String textString = "";
        textString += "" + endPosition + " ";
        textString += "" + totalSize + " ";
        textString += "commentList: ";
        for (CommentItem item : commentList) {
            // Each comment goes on its own line.
            textString += item + "\n";
        }
        return textString;
    }

}
