/*
 * Downloads the update APK named by the first execute argument over HTTP into
 * Utilities.getUpdateFileLocalPath, reporting progress in a status-bar notification.
 * doInBackground builds a fresh client, checks the status and Content-Length, and hands the
 * response to processGetResponse, which streams it to disk and refreshes the notification after
 * each chunk. onPostExecute then broadcasts success or failure (the actions CheckUpdateReceiver
 * handles), deletes the file on failure and removes the progress notification. mApkSize must be
 * set before streaming because the progress bar and text depend on it.
 */
package com.galnovio.gfan.update;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.RemoteViews;

import com.zalmevik.gfan.R;
import com.galnovio.gfan.market.MainActivity;
import com.galnovio.gfan.market.util.Utilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class DownloadaUpdateTask extends AsyncTask<String, Void, Boolean> {

    /**
     * postProgressNotify and cancelNotify share this id, so each progress post replaces the same
     * notification and the final cancel removes it.
     */
    public static final int NOTIFY_ID = R.layout.activity_login_new;
    public static final String BROADCAST_UPDATE_APK_DOWNLOADED = "com.galnovio.gfan.broadcast.UPDATE_APK_DOWNLOADED";
    public static final String BROADCAST_UPDATE_APK_DOWNLOAD_FAILED = "com.galnovio.gfan.broadcast.UPDATE_APK_DOWNLOAD_FAILED";

    private Context mContext;
    /**
     * Holds the total byte count from Content-Length; it stays 0 until the header is read, and the
     * progress text shows 0% in that case.
     */
    private int mApkSize;
    /**
     * Static, so all task instances share it. It is true from the start of doInBackground until
     * that method's finally block, whatever the outcome.
     */
    public static boolean isDownloadRunning = false;

    public DownloadaUpdateTask(Context context) {
        mContext = context;
    }

    /**
     * Only the http scheme on port 80 is registered, so an https URI has no socket factory and the
     * request ends in doInBackground's catch, returning false.
     */
    private DefaultHttpClient createHttpClient() {
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        final SocketFactory sf = PlainSocketFactory.getSocketFactory();
        final Scheme httpScheme = new Scheme("http", sf, 80);
        schemeRegistry.register(httpScheme);

        final HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "UTF-8");
        HttpProtocolParams.setUseExpectContinue(params, false);
        // Connect and read timeouts are 30 seconds each. The retry handler below retries up to 3
        // times, but not requests already fully sent.
        HttpConnectionParams.setConnectionTimeout(params, 30000);
        HttpConnectionParams.setSoTimeout(params, 30000);
        final ClientConnectionManager ccm = new ThreadSafeClientConnManager(
                params, schemeRegistry);
        final DefaultHttpClient httpClient = new DefaultHttpClient(ccm, params);
        httpClient.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(3, false));
        return httpClient;
    }

    private boolean processGetResponse(HttpResponse resp) throws IOException {
        byte[] buf = new byte[4096];
        int r;
        int acc = 0;
        FileOutputStream fos = null;
        HttpEntity entity = resp.getEntity();
        InputStream is = entity.getContent();
        // With no body stream, this returns false before the destination file is touched.
        if (is == null) {
            return false;
        }

        File dstFile = Utilities.getUpdateFileLocalPath(mContext);
        // Any earlier file at the destination is removed first; failing to delete it or to create
        // the parent directory aborts with false.
        if (dstFile.exists()) {
            if (!dstFile.delete()) {
                return false;
            }
        }
        File parent = dstFile.getParentFile();
        if (!parent.exists()) {
            if (!parent.mkdirs()) {
                return false;
            }
        }

        try {
            fos = new FileOutputStream(dstFile);
            r = is.read(buf);
            while (r != -1) {
                fos.write(buf, 0, r);
                // acc counts the bytes written so far, and the notification is rebuilt after every
                // read of up to 4096 bytes.
                acc += r;
                postProgressNotify(mContext, acc);
                r = is.read(buf);
            }
        } catch (Exception e) {
            return false;
        } finally {
            if (null != fos) {
                try {
                    fos.flush();
                    fos.close();
                } catch (IOException ignored) {
                }
            }
            if (null != is) {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
        }
        return true;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        Thread.currentThread().setName("Download aMarket Task");
        isDownloadRunning = true;
        postProgressNotify(mContext, 0);

        DefaultHttpClient httpClient = createHttpClient();
        try {
            // Only params[0] is used, and Utilities escapes its special characters before the
            // request is built.
            HttpGet method = new HttpGet(Utilities.escapeSpecialCharForUrlSegments(params[0]));
            HttpResponse resp = httpClient.execute(method);
            // Any status below 300 counts as success; 3xx and error codes fail the download.
            if (resp.getStatusLine()
                    .getStatusCode() < 300) {
                // A response without Content-Length is rejected outright; otherwise its value
                // becomes mApkSize for the progress display.
                Header header = resp.getFirstHeader("Content-Length");
                if (header == null) {
                    return false;
                }
                mApkSize = Utilities.getInt(header.getValue());
                // Reposted so the notification shows the real total before the first chunk
                // arrives, for example 0k/2000k (0%).
                postProgressNotify(mContext, 0);
                return processGetResponse(resp);
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // Runs on every path, including the early returns, so the flag is cleared and the
            // connection manager is shut down.
            isDownloadRunning = false;
            httpClient.getConnectionManager().shutdown();
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // result is never null here because every path in doInBackground returns true or false.
        if (result) {
            Intent intent = new Intent(BROADCAST_UPDATE_APK_DOWNLOADED);
            mContext.sendBroadcast(intent);
        } else {
            Intent intent = new Intent(BROADCAST_UPDATE_APK_DOWNLOAD_FAILED);
            mContext.sendBroadcast(intent);
            File f = Utilities.getUpdateFileLocalPath(mContext);
            if (f.exists()) {
                f.delete();
            }
        }
        cancelNotify(mContext);
    }

    private void postProgressNotify(Context context, int progressValue) {
        Notification notify = new Notification();
        notify.icon = R.drawable.ic_downloading;
        notify.tickerText = context.getString(R.string.notif_downloading);

        Intent intent = new Intent(context, MainActivity.class);
        notify.contentIntent = PendingIntent.getActivity(context, 0, intent, 0);

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                R.layout.status_bar_downloading);
        remoteViews.setImageViewResource(R.id.iv_icon, R.drawable.ic_downloading);
        remoteViews.setProgressBar(R.id.pb_progress, mApkSize, progressValue, false);
        // The percentage is computed in long so large files don't overflow int: 1,024,000 of
        // 2,048,000 bytes shows 1000k/2000k (50%), and a zero size shows 0%.
        remoteViews.setTextViewText(
                R.id.tv_progress,
                String.format(
                        "%dk/%dk (%d%%)",
                        progressValue / 1024,
                        mApkSize / 1024,
                        (mApkSize == 0 ? 0 : (progressValue * 100L) / mApkSize)));
        remoteViews.setTextViewText(R.id.tv_title, context.getString(R.string.notif_downloading));

        notify.contentView = remoteViews;
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFY_ID, notify);
    }

    private void cancelNotify(Context context) {
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFY_ID);
    }
}
