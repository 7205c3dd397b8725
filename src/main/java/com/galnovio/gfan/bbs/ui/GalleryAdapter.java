/*
 * Feeds a gallery of images from an array of maps, each giving the image address under the key
 * url. A null array counts as zero items. For each position it reuses the recycled ImageView if
 * one is passed in, shows the full-size image from SessionManager when its cache already holds
 * that address, and otherwise hands the view to Utility.download with the bbs_forum_icon drawable
 * as placeholder.
 */
package com.galnovio.gfan.bbs.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.zalmevik.gfan.R;
import com.galnovio.gfan.bbs.common.SessionManager;
import com.galnovio.gfan.bbs.common.Utility;

import java.util.HashMap;

/*
 * Adapter for gallery.
 */
public class GalleryAdapter extends BaseAdapter {

    private Context mContext;
    private Object[] mDataSource;

    public GalleryAdapter(Context context, Object[] dataSource) {
        this.mContext = context;
        this.mDataSource = dataSource;
    }

    @Override
    public int getCount() {
        return mDataSource != null ? mDataSource.length : 0;
    }

    @Override
    public Object getItem(int position) {
        return mDataSource != null ? mDataSource[position] : null;
    }

    @Override
    public long getItemId(int position) {
        // The position itself serves as the row id.
        return mDataSource != null ? position : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String url = (String) ((HashMap<String, Object>) mDataSource[position])
                .get("url");
        ImageView img;

        // Recycled views are always ImageViews created here, so the cast is sound for views this
        // adapter produced.
        if (convertView == null) {
            img = new ImageView(mContext);
        } else {
            img = (ImageView) convertView;
        }

        // The cache lookup only decides the branch; on a hit the bitmap actually shown is fetched
        // again through getFullsizeImage.
        Bitmap bmp = SessionManager.getInstance().getImageFromCache(url, mContext);

        if (bmp == null) {
            BitmapDrawable defaultDrawable = (BitmapDrawable) mContext
                    .getResources().getDrawable(R.drawable.bbs_forum_icon);
            Utility.download(url, img, defaultDrawable, true, null, mContext);
        } else {
            img.setImageBitmap(SessionManager.getInstance().getFullsizeImage(url, mContext));
        }
        return img;
    }

}
