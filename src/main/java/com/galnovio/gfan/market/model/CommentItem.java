/*
 * One comment with its id, author, date and text; toString joins them with single spaces in that
 * order.
 */
package com.galnovio.gfan.market.model;

public class CommentItem {

    /** 评论ID */
    public int commentId;

    /** 评论作者 */
    public String author;

    /** 评论日期 */
    public long date;

    /** 评论内容 */
    public String comment;

    @Override
    public String toString() {
        String textString = "";
        textString += "" + commentId + " ";
        textString += author + " ";
        textString += "" + date + " ";
        textString += comment;
        return textString;
    }
}
