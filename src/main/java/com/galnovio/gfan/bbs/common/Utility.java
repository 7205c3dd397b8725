/*
 * Downloads images and APK files over HTTP through the XmlrpcUtil download client, decodes bitmaps
 * and caches them through the SessionManager singleton, and binds them to ImageViews with
 * cancellable background tasks. download checks the cache first. On a miss it puts a placeholder
 * drawable on the view that holds a weak reference to a BitmapDownloaderTask, so a later request
 * for the same view can find that task and cancel or reuse it. The task runs getBitmapFromUrl off
 * the main thread and sets the image only if the view still points at it. The class also maps
 * XML-RPC HashMap results onto objects by reflection, runs the login call with retries, and stores
 * credentials and cookies in shared preferences.
 */
package com.galnovio.gfan.bbs.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.zalmevik.gfan.R;
import com.galnovio.gfan.bbs.Constants;
import com.galnovio.gfan.bbs.xmlrpc.XmlrpcUtil;
import com.galnovio.gfan.common.PrefUtil;
import com.galnovio.gfan.market.util.DBUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.xmlrpc.android.XMLRPCFault;

public class Utility {

    /**
     * Message.what codes sent to caller handlers: ERR for a failed APK or bitmap download, REFRESH
     * for APK progress, NO_MONEY when the download page yields no link. Success of a bitmap load
     * is reported as 0.
     */
    private static final int ERR = 1;

    private static final String TAG = "Utility";

    public static final int MEDIA_READ_ONLY = 10;

    public static final int MEDIA_UNMOUNTED = 11;

    /**
     * Name of the subdirectory under the app cache dir where downloadApkFile writes APKs;
     * clearCache removes it only once it is empty.
     */
    public static final String OUTPUT = "gfan";

    /**
     * Shared cache used by download, getCompressedImage and BitmapDownloaderTask.onPostExecute, so
     * a bitmap cached by any of them is seen by the others.
     */
    private static final SessionManager mCacheManager = SessionManager.getInstance();

    /**
     * saveCookies joins fields with this and cookies with COOKIE_SEPARATOR, and loadCookies splits
     * on the same pair. Cookie names, values and domains are therefore assumed not to contain
     * either character.
     */
    private static final String COOKIE_FIELD_SEPARATOR = "&";

    private static final String COOKIE_SEPARATOR = ";";

    private static final int REFRESH = 2;

    private static final int NO_MONEY = 5;

    /**
     * Returns null on a non-200 status, a missing entity or any exception. The compressed path
     * first saves the body to disk and then downsamples it through getCompressedImage, which also
     * caches the result. The uncompressed path decodes the stream directly and caches nothing
     * here.
     */
    public static Bitmap getBitmapFromUrl(String url, boolean isCompressed,
            Context context) {
        HttpGet httpRequest = new HttpGet(url);
        httpRequest.addHeader("User-Agent", "GfanMobile/0.3.0");
        try {
            HttpResponse response = XmlrpcUtil.get()
                    .getDownloadResponse(httpRequest);
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode != HttpStatus.SC_OK) {
                Log.w("ImageDownloader", "Error " + statusCode
                        + " while retrieving bitmap from " + url);
                return null;
            }
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                InputStream inputStream = null;
                try {
                    inputStream = entity.getContent();
                    if (isCompressed) {
                        File file = SessionManager.getInstance().saveToDisk(
                                url, inputStream, context);
                        if (file == null) {
                            return null;
                        }
                        return getCompressedImage(url, file);
                    } else {
                        return BitmapFactory.decodeStream(new FlushedInputStream(
                                inputStream));
                    }
                } finally {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    // Runs after the stream is closed and even when the try block returns, so the
                    // entity is released on every path, including a failed save.
                    entity.consumeContent();
                }
            }
        } catch (ClientProtocolException e) {
            Log.w("ImageDownloader", "ClientProtocolException " + url);
            return null;
        } catch (IOException e) {
            // Unlike the other catches this one does not return, so it falls through to the final
            // return null with the same result.
            Log.w("ImageDownloader", "IOException " + url);
        } catch (Exception e) {
            Log.w("ImageDownloader", "other exception when download images from " + url);
            return null;
        } finally {
            // Runs after every path, including a successful decode, since the bitmap is fully
            // built before the connection is dropped.
            httpRequest.abort();
        }
        return null;
    }

    /**
     * Decodes the whole stream with purgeable pixel memory and a 16 KB scratch buffer.
     * FlushedInputStream wraps the raw stream as it does in getBitmapFromUrl.
     */
    public static Bitmap getLowQualityImage(InputStream inputStream) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.outHeight = 100;
        opts.outWidth = 100;
        opts.inPurgeable = true;
        opts.inTempStorage = new byte[16 * 1024];
        return BitmapFactory.decodeStream(new FlushedInputStream(inputStream),
                null, opts);
    }

    public static Bitmap getCompressedImage(String url, File file) {
        // Get Size of bitmap
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions into options, with no pixel allocation, so the
        // sample size can be chosen before the real decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        // Find the correct scale value.
        int widthTmp = options.outWidth, heightTmp = options.outHeight;
        // Doubles scale while both halved sides stay at least 70. For a 400x300 file: 200x150
        // gives scale 2, 100x75 gives 4, and the next halving to 50 stops, so it decodes at about
        // 100x75. A file under 140 px on either side keeps scale 1.
        int scale = 1;
        while (true) {
            if (widthTmp / 2 < 70 || heightTmp / 2 < 70) {
                break;
            }
            widthTmp /= 2;
            heightTmp /= 2;
            scale *= 2;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPurgeable = true;
        opts.inTempStorage = new byte[16 * 1024];
        opts.inSampleSize = scale;
        Bitmap bitmap = null;
        try {
            // An OutOfMemoryError leaves bitmap null, so nothing is cached and the caller gets
            // null.
            bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
        } catch (OutOfMemoryError e) {
            // Unable to compress

        }
        if (bitmap != null) {
            SessionManager.getInstance().cacheDrawable(url, bitmap, true);
        }
        return bitmap;
    }

    /**
     * Writes the body to cacheDir/OUTPUT/localName and reports to handler with arg1 = position and
     * obj = v. It returns the file on success and null on every failure or cancel. v must carry a
     * Boolean under R.string.key_1; the loop reads it as the cancel flag, and a missing tag ends
     * in the outer catch as ERR.
     */
    public static File downloadApkFile(final String url, String localName, final int position, final View v,
            final Handler handler, final Context context) {
        File dir = new File(context.getCacheDir(), OUTPUT);

        if (!dir.exists()) {
            dir.mkdirs();
        }

        HttpGet request = new HttpGet(url);

        request.addHeader("User-Agent", "GfanMobile/0.3.0");

        try {
            HttpResponse response = XmlrpcUtil.get()
                    .getDownloadResponse(request);
            final int statusCode = response.getStatusLine().getStatusCode();
            Message msg;
            switch (statusCode) {
                case HttpStatus.SC_MOVED_TEMPORARILY: {
                    // A 302 is taken as a relative Location to an HTML page on BASE_URL. That page
                    // is scraped for the real link, and control then falls into the 200 branch
                    // with request and response replaced.
                    String location = response.getFirstHeader("Location")
                            .getValue();
                    request.abort();

                    HttpGet pageRequest = new HttpGet(Constants.BASE_URL + location);
                    HttpResponse pageResponse = XmlrpcUtil.get().getDownloadResponse(pageRequest);
                    if (pageResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                        pageRequest.abort();

                        msg = handler.obtainMessage();
                        msg.what = ERR;
                        msg.arg1 = position;
                        msg.obj = v;
                        handler.sendMessage(msg);

                        Log.w("ApkDownloader", "Error " + statusCode
                                + " while retrieving apk file from " + url);
                        return null;
                    } else {
                        String downloadUrl = getDownloadURL(pageResponse.getEntity());
                        // getDownloadURL returns null both when the page holds no link and when
                        // reading fails, and every such case is reported as NO_MONEY rather than
                        // ERR.
                        if (TextUtils.isEmpty(downloadUrl)) {
                            pageRequest.abort();
                            
                            msg = handler.obtainMessage();
                            msg.what = NO_MONEY;
                            msg.arg1 = position;
                            msg.obj = v;
                            handler.sendMessage(msg);
                            
                            return null;
                        } else {
                            // Reassigning request lets both finally blocks abort the final APK
                            // request instead of the one already aborted at the redirect.
                            request = new HttpGet(downloadUrl);  // just download the apk file directly, 
                            response = XmlrpcUtil.get().getDownloadResponse(request);
                            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                                // The thrown IOException is caught by the outer catch, which
                                // aborts and sends ERR.
                                throw new IOException("Error " + response.getStatusLine().getStatusCode());
                            }
                        }
                    }
                }
                    // fall through;
                case HttpStatus.SC_OK: {
                    InputStream inputStream = null;
                    FileOutputStream outputStream = null;
                    try {
                        HttpEntity entity = response.getEntity();
                        int totalLength = 0;
                        long downloadTime = System.currentTimeMillis();
                        // totalLength stays 0 without a Content-Length header, and the progress
                        // check below then never sends REFRESH. A value beyond int range makes
                        // parseInt throw, which ends as ERR.
                        if (response.containsHeader("Content-Length")) {
                            String len = response.getFirstHeader("Content-Length").getValue();
                            if (!TextUtils.isEmpty(len)) {
                                totalLength = Integer.parseInt(len);
                            }
                        }
                        float loaded = 0;
                        if (entity != null) {
                            inputStream = entity.getContent();
                            File localFile = new File(dir, localName);
                            localFile.createNewFile();
                            outputStream = new FileOutputStream(localFile);
                            byte[] buffer = new byte[1024 * 4];
                            int downloadedLength;
                            while ((downloadedLength = inputStream.read(buffer)) > 0) {
                                // The flag is checked after each read but before the write. A
                                // cancel deletes the partial file and returns null without sending
                                // any handler message.
                                if ((Boolean) v.getTag(R.string.key_1)) {
                                    // download task is canceled
                                    localFile.delete();
                                    return null;
                                } else {
                                    loaded += downloadedLength;
                                }
                                long currentTime = System.currentTimeMillis();
                                // Sends at most one REFRESH per 250 ms. loaded is a float, so the
                                // division is not truncated: 1,048,576 of 4,194,304 bytes gives
                                // 0.25 * 100 = progress 25.
                                if (currentTime - downloadTime > 250 && totalLength > 0) {
                                    downloadTime = currentTime;
                                    int progress = (int) (loaded / totalLength * 100);
                                    msg = handler.obtainMessage();
                                    msg.what = REFRESH;
                                    msg.obj = v;
                                    msg.arg1 = position;
                                    msg.arg2 = progress;
                                    handler.sendMessage(msg);
                                }
                                outputStream.write(buffer, 0, downloadedLength);
                            }
                            outputStream.flush();
                            entity.consumeContent();
                            return localFile;
                        }
                        // A response with no entity returns null without notifying the handler.
                        return null;
                    } finally {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                        if (outputStream != null) {
                            outputStream.close();
                        }
                        // Closes both streams and aborts here; the outer finally aborts again, and
                        // a second abort has no further effect.
                        request.abort();
                    }
                }
                // Any other status, for example 404, aborts and reports ERR.
                default:
                    request.abort();

                    msg = handler.obtainMessage();
                    msg.what = ERR;
                    msg.arg1 = position;
                    msg.obj = v;
                    handler.sendMessage(msg);

                    Log.w("ApkDownloader", "Error " + statusCode
                            + " while retrieving apk file from " + url);
                    return null;
            }
        } catch (Exception e) {
            request.abort();
            Log.i("ApkDownloader", "Error while retrieving apk file from " + url, e);

            Message msg = handler.obtainMessage();
            msg.what = ERR;
            msg.obj = v;
            msg.arg1 = position;
            handler.sendMessage(msg);
            return null;
        } finally {
            request.abort();
        }
    }

    /**
     * Reads the whole page into one string with line breaks dropped, then takes the first quoted
     * target of a window.location.href assignment and prefixes BASE_URL. A page containing
     * window.location.href ='/d/1.apk' yields BASE_URL + "/d/1.apk". No match or a read error
     * gives null.
     */
    private static String getDownloadURL(HttpEntity entity) {
        String result = null;
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    entity.getContent()));
            String line;
            StringBuilder sb = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            Pattern urlPattern = Pattern.compile("window.location.href ='([^'\\s]+)'");
            // A fixed alert block from the download page, tried only when no redirect link is
            // found.
            Pattern noMoney = Pattern.compile("<div class=\"alert_info\"><p>对不起，您的G币不足(小于 0 )。</p></div>");
            Matcher urlMatcher = urlPattern.matcher(sb.toString());
            if (urlMatcher.find()) {
                String url = urlMatcher.group(1);
                result = Constants.BASE_URL + url;
            } else {
                Matcher noMoneyMatcher = noMoney.matcher(sb.toString());
                // A match and a non-match both end in null here, since result is still null. The
                // caller cannot tell them apart.
                if (noMoneyMatcher.find()) {
                    return null;
                }
            }
            return result;
        } catch (IllegalStateException e) {
            return null;
        } catch (IOException e) {
            return null;
        } finally {
            try {
                // Always releases the entity, whatever the outcome; a failure while releasing is
                // ignored.
                entity.consumeContent();
            } catch (IOException e) {
            }
        }
    }

    // ==================Convert a HashMap to a Predefined Object
    // ===============
    public static Object convertMapToObject(Object result, Class<?> clazz) {
        // Builds a new instance through the no-arg constructor and copies map entries keyed by
        // declared field name. Only String, int/Integer, boolean/Boolean, byte[], Date and Object
        // fields are copied; other types and inherited fields keep their defaults. Returns null
        // for a null result or a failed instantiation. If an access error stops the loop, the
        // object is returned partly filled.
        Object object = null;
        if (result != null) {
            Field[] fields = clazz.getDeclaredFields();
            try {
                object = clazz.newInstance();
                HashMap map = (HashMap) result;
                for (Field field : fields) {
                    field.setAccessible(true);
                    Class<?> fieldClazz = field.getType();
                    String name = field.getName();
                    if (fieldClazz == String.class) {
                        String value = (String) map.get(name);
                        // Empty strings are skipped like missing keys, so such a field keeps its
                        // initializer value rather than "".
                        if (!TextUtils.isEmpty(value)) {
                            field.set(object, value);
                        }
                    } else if (fieldClazz == int.class || fieldClazz == Integer.class) {
                        Integer val = (Integer) map.get(name);
                        if (val != null) {
                            field.setInt(object, val);
                        }
                    } else if (fieldClazz == boolean.class || fieldClazz == Boolean.class) {
                        Boolean b = (Boolean) map.get(name);
                        if (b != null) {
                            field.setBoolean(object, b);
                        }
                    } else if (fieldClazz == byte[].class) {
                         byte[]  b = (byte[]) map.get(name);
                         if (b != null) {
                             field.set(object, b);
                         }
                    } else if (fieldClazz == Date.class)  {
                        Object val = map.get(name);
                        if (val != null) {
                            field.set(object, val);
                        }
                    } else if (fieldClazz == Object.class) {
                        Object val = map.get(name);
                        if (val != null) {
                            field.set(object, val);
                        }
                    }
                }
            } catch (IllegalAccessException e) {
                Log.d(TAG, "IllegalAccessException", e);
            } catch (InstantiationException e) {
                Log.d(TAG, "InstantiationException", e);
            }
        }
        return object;
    }

    /**
     * Expects an Object[] of maps and converts each one with convertMapToObject into a same-length
     * array. A null input gives null, and a null element gives a null entry.
     */
    public static Object[] convertMapsToObjects(Object object, Class<?> clazz) {
        Object[] result = null;
        if (object != null) {
            Object[] objs = (Object[]) object;
            int len = objs.length;
            result = new Object[len];
            for (int i = 0; i < len; i++) {
                result[i] = Utility.convertMapToObject(objs[i], clazz);
            }
        }
        return result;
    }

    /**
     * Writes both credentials to the "gfanclient" preferences and marks them valid. commit()
     * writes synchronously on the calling thread.
     */
    public static void saveUser(Context context, String username,
            String password) {
        SharedPreferences settings = context.getSharedPreferences("gfanclient",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("username", username);
        editor.putString("password", password);
        editor.putBoolean("valid_flag", true);
        editor.commit();
    }

    /**
     * Changes only valid_flag, leaving the stored username and password untouched.
     */
    public static void validateUser(Context context, boolean validate) {
        SharedPreferences settings = context.getSharedPreferences("gfanclient",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("valid_flag", validate);
        editor.commit();
    }

    /**
     * Runs the AUTHORIZE_USER call on an AppAsyncTask, passing the cookies list among its
     * arguments. On success that list is persisted with saveCookies. A login-failed fault sends
     * AUTHORIZE_FAILURE and logs out. Any other fault retries with retryCounter - 1, so 2 allows
     * up to three attempts, and then logs out without a handler message.
     */
    public static void login(final Context context, final String name, final String password,
            final Handler handler, final int retryCounter) {
        final AppAsyncTask loginTask = new AppAsyncTask();
        final ArrayList<Cookie> cookies = new ArrayList<Cookie>();
        loginTask.setResultHandler(new AppAsyncTask.XmlrpcResultHandler() {
            @Override
            public Object handleResultInBackground(Object object) {
                return object;
            }

            @Override
            public void displayResult(Object object) {
                // Results that are not a HashMap are ignored, so neither the handler nor the login
                // state changes.
                if ( object instanceof HashMap) {
                    HashMap result = (HashMap) object;
                    if ((Boolean) result.get(Constants.AUTHORIZE_RESULT)) {
                        if (handler != null) {
                            handler.sendEmptyMessage(Constants.AUTHORIZE_SUCCESS);
                        }
                        Utility.saveCookies(cookies);
                        PrefUtil.setMarketUsernamePassword(context, name, password);
                        // The user id arrives as a String and is parsed into an Integer before it
                        // is stored.
                        PrefUtil.setUID(context, Integer.valueOf((String) result.get(Constants.USER_ID)));
                        PrefUtil.login();
                        // Refreshes the local bought list only after the UID and login state are
                        // stored.
                        DBUtil.updateBuyedList(context, DBUtil.getUpdateBuyedList(context));
                    } else {
                        if (handler != null) {
                            handler.sendEmptyMessage(Constants.AUTHORIZE_FAILURE);
                        }
                        PrefUtil.logout();
                    }
                }

            }

            @Override
            public void handleError(XMLRPCFault fault) {
                if (Constants.FAULT_LOGIN_FAILED == fault.getFaultCode() && handler != null) {
                    handler.sendEmptyMessage(Constants.AUTHORIZE_FAILURE);
                }
                // Each retry builds a fresh task and cookie list, and only the attempt that
                // succeeds persists its cookies.
                if (retryCounter > 0 && Constants.FAULT_LOGIN_FAILED != fault.getFaultCode()) {
                    login(context, name, password, handler, retryCounter - 1);
                } else {
                    PrefUtil.logout();
                }
            }

            @Override
            public void handleRetry() {
                // Only shows a toast; no new request is made here.
                makeEventToast(context,
                        context.getString(R.string.alert_dialog_error));
            }

        });
        loginTask.execute(Constants.AUTHORIZE_USER, cookies, TextUtil.encodeString(name), password);
    }

    public static void makeEventToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Placeholder that shows the default bitmap while holding the pending task through a weak
     * reference, so the view can name its download without keeping the task alive.
     * originalDrawable must be a BitmapDrawable, or the cast throws.
     */
    static class DownloadedBitmapDrawable extends BitmapDrawable {
        private final WeakReference<BitmapDownloaderTask> bitmapDownloaderTaskReference;

        public DownloadedBitmapDrawable(Drawable originalDrawable,
                BitmapDownloaderTask bitmapDownloaderTask) {
            super(((BitmapDrawable) originalDrawable).getBitmap());
            bitmapDownloaderTaskReference = new WeakReference<BitmapDownloaderTask>(
                    bitmapDownloaderTask);
        }

        public BitmapDownloaderTask getBitmapDownloaderTask() {
            return bitmapDownloaderTaskReference.get();
        }
    }
    
    static class DownloadedAnimationDrawable extends AnimationDrawable {
        private final WeakReference<BitmapDownloaderTask> bitmapDownloaderTaskReference;

        /**
         * Copies every frame and its duration from an AnimationDrawable placeholder and loops
         * them, since setOneShot(false) makes the copy repeat. originalDrawable must be an
         * AnimationDrawable.
         */
        public DownloadedAnimationDrawable(Drawable originalDrawable,
                BitmapDownloaderTask bitmapDownloaderTask) {
            super();
            AnimationDrawable ad = (AnimationDrawable) originalDrawable;
               
            int iFrameCount = ad.getNumberOfFrames(); 

            for (int i = 0; i<iFrameCount; i++) 
               super.addFrame(ad.getFrame(i), ad.getDuration(i));

            super.setOneShot(false); 
            
            bitmapDownloaderTaskReference = new WeakReference<BitmapDownloaderTask>(
                    bitmapDownloaderTask);
        }

        public BitmapDownloaderTask getBitmapDownloaderTask() {
            return bitmapDownloaderTaskReference.get();
        }
    }

    /**
     * On a cache hit it sends 0 and sets the bitmap at once. Otherwise, unless the same URL is
     * already loading for this view, it installs a placeholder that names a new task and starts
     * the task. Compressed loads use the animated placeholder as background; others use the bitmap
     * placeholder as the image.
     */
    public static void download(String url, ImageView imageView,
            Drawable defaultBitmap, boolean isCompressed, Handler handler, Context context) {
        if (mCacheManager.existsDrawable(url)) {
        	if (handler != null) {
        		handler.sendEmptyMessage(0);
        	}
            imageView.setImageBitmap(mCacheManager.getImageFromCache(url, context));
        } else if (cancelPotentialDownload(url, imageView)) {
            BitmapDownloaderTask task = new BitmapDownloaderTask(imageView, context);
            if (isCompressed) {
                DownloadedAnimationDrawable ad = new DownloadedAnimationDrawable(defaultBitmap, task);
                // Clearing both slots first keeps an old image from covering the animation, and
                // lets getBitmapDownloaderTask find the new task in the background.
                imageView.setBackgroundDrawable(null);
                imageView.setImageDrawable(null);
                imageView.setBackgroundDrawable(ad);
                ad.start();
            } else {
                DownloadedBitmapDrawable downloadedDrawable = new DownloadedBitmapDrawable(
                        defaultBitmap, task);
                imageView.setImageDrawable(downloadedDrawable);
            }
            // Arguments must stay in the order doInBackground reads them: URL String, Boolean
            // flag, Handler.
            task.execute(url, isCompressed, handler);
		}
	}

    /**
     * Returns false only when the view's current task already has the same URL. Any other task is
     * cancelled and true is returned. A task's url is set only in doInBackground, so a task that
     * has not started yet has a null url and is always cancelled and replaced.
     */
    private static boolean cancelPotentialDownload(String url,
            ImageView imageView) {
        BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);
        if (bitmapDownloaderTask != null) {
            String bitmapUrl = bitmapDownloaderTask.url;
            if ((bitmapUrl == null) || (!bitmapUrl.equals(url))) {
                bitmapDownloaderTask.cancel(true);
            } else {
                // The same URL is already being downloaded.
                return false;
            }
        }
        return true;
    }

    private static BitmapDownloaderTask getBitmapDownloaderTask(
            ImageView imageView) {
        // A null view, a placeholder of another type, or a task already reclaimed through the weak
        // reference all give null.
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            // A row rebound from the cache may show the bitmap while the background still marks the task.
            if (!(drawable instanceof DownloadedBitmapDrawable)) {
                drawable = imageView.getBackground();
            }
            if (drawable instanceof DownloadedBitmapDrawable) {
                DownloadedBitmapDrawable downloadedDrawable = (DownloadedBitmapDrawable) drawable;
                return downloadedDrawable.getBitmapDownloaderTask();
            } else if (drawable instanceof DownloadedAnimationDrawable) {
                DownloadedAnimationDrawable downloadedDrawable = (DownloadedAnimationDrawable) drawable;
                return downloadedDrawable.getBitmapDownloaderTask();
            }
        }
        return null;
    }

    /**
     * Fields are filled in doInBackground and read in onPostExecute. AsyncTask runs the two in
     * that order, so onPostExecute always sees the values set for this run.
     */
    static class BitmapDownloaderTask extends AsyncTask<Object, Void, Bitmap> {
        private String url;

        private Handler handler;

        private boolean isCompressed;

        private final WeakReference<ImageView> imageViewReference;
        
        private Context context;

        public BitmapDownloaderTask(ImageView imageView, Context context) {
            imageViewReference = new WeakReference<ImageView>(imageView);
            this.context = context;
        }

        @Override
        protected Bitmap doInBackground(Object... params) {
            url = (String) params[0];
            isCompressed = (Boolean) params[1];
            handler = (Handler) params[2];
            return Utility.getBitmapFromUrl(url, isCompressed, context);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A cancelled task's bitmap is replaced with null, and that null is still handed to
            // cacheDrawable.
            if (isCancelled()) {
                bitmap = null;
            }
            mCacheManager.cacheDrawable(url, bitmap, isCompressed);
            if (imageViewReference != null) {
                ImageView imageView = imageViewReference.get();
                BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);
                // The bitmap is applied only if the view still names this task. A recycled view
                // now tied to another URL names a different task and is left alone. A reclaimed
                // view gives null here, so nothing is done.
                if (this == bitmapDownloaderTask) {
                    if (handler != null) {
                        if (bitmap == null) {
                            handler.sendEmptyMessage(ERR);
                        } else {
                            handler.sendEmptyMessage(0);
                        }
                    }
                    // Compressed loads showed the animated placeholder as background, so it is
                    // removed before the bitmap is set.
                    if (isCompressed) {
                        imageView.setBackgroundDrawable(null);
                    }
                    imageView.setImageBitmap(bitmap);
                }
            }
        }

    }
    
    
    /**
     * Deletes the files in the CACHE_DIR subfolder first, so that folder is empty when the second
     * loop deletes the top-level entries of the cache dir. File.delete fails on a non-empty
     * folder, so the OUTPUT folder stays while it still holds APKs.
     */
    public static void clearCache(Context context) {
        File file = new File(context.getCacheDir(), Constants.CACHE_DIR);
        File[] files = null;
        if (file.exists()) {
            files = file.listFiles();
            for (File cached : files) {
                cached.delete();
            }
        }
        file = context.getCacheDir();
        if (file.exists()) {
            files = file.listFiles();
            for (File cached : files) {
                cached.delete();
            }
        }
    }

    /**
     * Serializes each cookie as name&value&domain, adding &expiryMillis when it has an expiry
     * date, and ends each with ';'. A cookie sid=abc on domain d with no expiry becomes
     * "sid&abc&d;". The separate "expirydate" key ends up holding the last expiry date in the
     * list.
     */
    public static void saveCookies(List<Cookie> cookies) {
        SharedPreferences.Editor editor = PrefUtil.getEditor();
        StringBuilder sb = new StringBuilder();
        for (Cookie c : cookies) {
            String name = c.getName();
            String value = c.getValue();
            String domain = c.getDomain();
            sb.append(name).append(COOKIE_FIELD_SEPARATOR).append(value).append(COOKIE_FIELD_SEPARATOR)
                    .append(domain);
            Date expiry = c.getExpiryDate();
            if (expiry != null) {
                long exp = expiry.getTime();
                editor.putString("expirydate", String.valueOf(exp));
                sb.append(COOKIE_FIELD_SEPARATOR).append(exp).append(COOKIE_SEPARATOR);
            } else {
                sb.append(COOKIE_SEPARATOR);
            }
        }
        editor.putString("cookies", sb.toString());
        editor.commit();
    }

    public static List<Cookie> loadCookies() {
        // Returns null when nothing was saved or the saved string is empty, rather than an empty
        // list.
        String str = PrefUtil.sPref.getString("cookies", null);
        if (!TextUtils.isEmpty(str)) {
            String[] cookies = str.split(COOKIE_SEPARATOR);
            List<Cookie> cookieList = new ArrayList<Cookie>();

            for (String cStr : cookies) {
                if (!TextUtils.isEmpty(cStr)) {
                    // Each entry must have at least name, value and domain; an entry with fewer
                    // fields throws ArrayIndexOutOfBoundsException here.
                    String[] c = cStr.split(COOKIE_FIELD_SEPARATOR);
                    BasicClientCookie myCookie = new BasicClientCookie(c[0],
                            c[1]);
                    myCookie.setDomain(c[2]);
                    // A fourth field is read as epoch milliseconds and turned back into an expiry
                    // date, matching what saveCookies wrote.
                    if (c.length > 3) {
                        String date = c[3];
                        if (!TextUtils.isEmpty(date)) {
                            long exp = Long.parseLong(date);
                            Calendar cal = Calendar.getInstance();
                            cal.setTimeInMillis(exp);
                            myCookie.setExpiryDate(cal.getTime());
                        }
                    }
                    cookieList.add(myCookie);
                }
            }
            return cookieList;
        }
        return null;
    }
}
