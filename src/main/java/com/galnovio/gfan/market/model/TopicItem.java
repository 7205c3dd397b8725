package com.galnovio.gfan.market.model;

/**
 * 专题信息
 */
public class TopicItem {

    /** 专题id */
    public int id;

    /** 专题名称 */
    public String name;

}
