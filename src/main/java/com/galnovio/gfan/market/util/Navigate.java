/*
 * A process-wide singleton holding a fixed three-slot list of navigation entries, each a display
 * name paired with an activity class. Slot 0 starts out pointing at HomeActivity. The other slots
 * keep a null name and class until setNavigate fills them.
 */
package com.galnovio.gfan.market.util;

import android.app.Activity;

import com.galnovio.gfan.bbs.ui.HomeActivity;

import java.util.ArrayList;
import java.util.List;

public class Navigate {
    // 实例
    private static final Navigate m_instance = new Navigate();
    /**
     * Fixes the list size. Valid positions are 0 to 2; a negative position passes the checks
     * below, but List.get still throws for it.
     */
    private int level = 3;
    private List<NavigateItem> navigateList;

    // 构造函数
    private Navigate() {
        navigateList = new ArrayList<NavigateItem>();
        // The slots are pre-filled so that setNavigate can overwrite an entry by index instead of
        // appending.
        for (int i = 0; i < level; i++) {
            navigateList.add(new NavigateItem());
        }
        setNavigate(0, "示例市场", HomeActivity.class);
    }

    // 获取实例
    public static Navigate getInstance() {
        return m_instance;
    }

    public void setNavigate(int position, String name, Class<? extends Activity> claz) {
        if (position >= level) {
            throw new IndexOutOfBoundsException("position must <" + level);
        }
        NavigateItem item = navigateList.get(position);
        item.name = name;
        item.mClass = claz;
    }

    public String getNavigateName(int position) {
        if (position >= level) {
            throw new IndexOutOfBoundsException("position must <" + level);
        }
        return navigateList.get(position).name;
    }

    public Class<? extends Activity> getNavigateClaz(int position) {
        if (position >= level) {
            throw new IndexOutOfBoundsException("position must <" + level);
        }
        return navigateList.get(position).mClass;
    }
    
    /**
     * Entries are mutable, and setNavigate changes them in place.
     */
    private class NavigateItem {
        public String name;
        public Class<? extends Activity> mClass;
    }
}
