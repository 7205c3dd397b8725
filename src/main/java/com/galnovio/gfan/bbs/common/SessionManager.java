/*
 * Caches downloaded images in three tiers shared process-wide through one eagerly built instance:
 * a weak-keyed map for bitmaps cached with isFull false, a ten-entry access-ordered map for full
 * bitmaps, and a map from image URL to a file name under the gfan/cache folder. getImageFromCache
 * checks the tiers in that order and decodes disk hits through Utility.getCompressedImage.
 * saveToDisk fills the disk tier, and cacheDrawable fills the memory tiers.
 */
package com.galnovio.gfan.bbs.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.galnovio.gfan.bbs.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.WeakHashMap;

public class SessionManager {

    private static SessionManager mInstance = new SessionManager();
    private final static int MAX_IMAGE_IN_MEMORY = 10;
    /**
     * Counter for cache file names; it starts at 0 in each process and gives 0.png, 1.png and so
     * on.
     */
    private static int sFileIndex = 0;

    /**
     * Keys are held weakly, so an entry can vanish once its URL string is unreachable elsewhere;
     * until then the bitmap values are held strongly.
     */
    private final WeakHashMap<String, Bitmap> mDrawableCache = new WeakHashMap<String, Bitmap>();
    /**
     * The true flag selects access order, so iteration starts at the least recently read or
     * written entry; get and put count as accesses, but containsKey does not.
     */
    private final LinkedHashMap<String, Bitmap> mImageHolderL1 = new LinkedHashMap<String, Bitmap>(
            MAX_IMAGE_IN_MEMORY, 0.75f, true);
    private final HashMap<String, String> mImageHolderL2 = new HashMap<String, String>();

    private SessionManager() {

    }

    public static SessionManager getInstance() {
        return mInstance;
    }

    /**
     * Returns true even if the file recorded in mImageHolderL2 has since been deleted, because
     * only the map is checked.
     */
    public boolean existsDrawable(String imageUrl) {

        if (mDrawableCache.containsKey(imageUrl)) {
            return true;
        }
        if (mImageHolderL1.containsKey(imageUrl)) {
            return true;
        }

        return mImageHolderL2.containsKey(imageUrl);
    }

    public synchronized void cacheDrawable(String imageUrl, Bitmap compressBmp,
            boolean isFull) {
        if (compressBmp == null) {
            // it should not go here
            return;
        }
        if (!isFull) {
            mDrawableCache.put(imageUrl, compressBmp);
            return;
        }

        if (mImageHolderL1.size() < MAX_IMAGE_IN_MEMORY) {
            mImageHolderL1.put(imageUrl, compressBmp);
            return;
        }

        // evict and recycle the least recently used bitmap
        Iterator<String> iterator = mImageHolderL1.keySet().iterator();
        if (iterator.hasNext()) {
            String oldKey = iterator.next();
            Bitmap oldBmp = mImageHolderL1.get(oldKey);
            oldBmp.recycle();
            mImageHolderL1.remove(oldKey);
            mImageHolderL1.put(imageUrl, compressBmp);
        }
    }

    public File saveToDisk(String imageUrl, InputStream inputStream,
            Context ctx) {
        File dirFile = new File(ctx.getCacheDir(), Constants.CACHE_DIR);
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }

        // generate a file name
        String fileName = sFileIndex++ + ".png";

        File file = new File(dirFile, fileName);

        FileOutputStream outputStream = null;
        try {
            file.createNewFile();
            outputStream = new FileOutputStream(file);

            byte[] buffer = new byte[8 * 1024];
            int len = -1;
            // read returns -1 at end of stream, and a return of 0 would also end the loop.
            while ((len = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, len);
            }
            // The URL is mapped only after the whole stream has been copied, so a copy that throws
            // leaves no entry.
            mImageHolderL2.put(imageUrl, fileName);

            return file;
        } catch (IOException e) {
            Log.d("image", "IOException", e);
            return null;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {

            }
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {

            }
        }

    }

    public String getCacheFileName(String imageUrl) {

        if (TextUtils.isEmpty(imageUrl)) {
            return null;
        }

        return mImageHolderL2.get(imageUrl);
    }

    public Uri getFileUri(Context ctx) {
        File dirFile = new File(ctx.getCacheDir(), Constants.CACHE_DIR);
        return Uri.fromFile(dirFile);
    }

    public synchronized Bitmap getImageFromCache(String imageUrl,
            Context context) {

        if (mDrawableCache.containsKey(imageUrl)) {
            return mDrawableCache.get(imageUrl);
        }

        if (mImageHolderL1.containsKey(imageUrl)) {
            return mImageHolderL1.get(imageUrl);
        }

        if (mImageHolderL2.containsKey(imageUrl)) {
            String fileName = mImageHolderL2.get(imageUrl);
            File dirFile = new File(context.getCacheDir(), Constants.CACHE_DIR);
            File file = new File(dirFile, fileName);

            // A missing file drops its stale mapping, so later existsDrawable calls return false
            // for that URL.
            if (file.exists()) {
               return  Utility.getCompressedImage(imageUrl, file);
                
            } else {
                mImageHolderL2.remove(imageUrl);
            }
        }

        return null;
    }

    /**
     * Reads the disk tier directly and skips the memory maps; on OutOfMemoryError it falls back to
     * getImageFromCache, which may return a memory copy or a compressed decode instead of the
     * full-size image.
     */
    public Bitmap getFullsizeImage(String imageUrl, Context ctx) {
        Bitmap bitmap = null;
        File dirFile = new File(ctx.getCacheDir(), Constants.CACHE_DIR);
        String fileName = mImageHolderL2.get(imageUrl);
        if (TextUtils.isEmpty(fileName)) {          
            return null;
        }
        File file = new File(dirFile, fileName);
        try {
            bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        } catch (OutOfMemoryError e) {
            bitmap = getImageFromCache(imageUrl, ctx);
        }

        return bitmap;
    }

    /**
     * Drops only the full-bitmap entries and the disk-name entries: the weak map is kept, files
     * stay on disk, and the removed bitmaps are not recycled.
     */
    public void clearCache() {

        if (mImageHolderL1 != null) {
            mImageHolderL1.clear();
        }
        if (mImageHolderL2 != null) {
            mImageHolderL2.clear();
        }
    }

}
