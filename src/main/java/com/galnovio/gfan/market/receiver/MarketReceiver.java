/*
 * Handles two market broadcasts, an upgrade check and an upgrade notice. A check reads the
 * installed products and posts them as XML to the upgrade endpoint on a background thread. It
 * stores any upgrades the server returns and broadcasts an upgrade notice carrying their count.
 * This same class receives that notice, shows a status-bar notification and saves the count in
 * preferences. The first Context seen is kept statically so the worker thread can reach the
 * database and send broadcasts after onReceive returns.
 */
package com.galnovio.gfan.market.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalmevik.gfan.R;
import com.galnovio.gfan.common.PrefUtil;
import com.galnovio.gfan.market.DownloadManagerActivity;
import com.galnovio.gfan.market.client.XMLParser;
import com.galnovio.gfan.market.model.UpgradeInfo;
import com.galnovio.gfan.market.util.Constants;
import com.galnovio.gfan.market.util.DBUtil;
import com.galnovio.gfan.market.util.Utilities;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class MarketReceiver extends BroadcastReceiver {

    /**
     * Set from the first broadcast and never replaced; checkUpgrade uses it rather than a per-call
     * context.
     */
    private static Context sContext;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (sContext == null) {
            sContext = context;
        }

        if (action.equals(Constants.BROADCAST_NOTICE_UPGRADE)) {
            // A notice without the count extra yields 0, which is still shown and saved.
            int num = intent.getIntExtra(
                    Constants.EXTRA_KEY_UPGRADABLE_NUM, 0);
            showNotification(context, num);
            PrefUtil.setUpgradeNum(context, num);
        } else if (action.equals(Constants.BROADCAST_CHECK_UPGRADE)) {
            // The installed list is read on the calling thread and handed to the worker as a final
            // local.
            final List<UpgradeInfo> list = DBUtil.getInstalled(context);
            // The request blocks until the server answers, so it runs off the main thread.
            new Thread() {
                @Override
                public void run() {
                    checkUpgrade(list);
                }
            }.start();
        }
    }

    private void showNotification(Context context, int num) {
        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        CharSequence from = context.getString(R.string.app_name);

        // 可以更新的app cnt>0,跳转至我的市场界面
        Intent intent = new Intent(context, DownloadManagerActivity.class);

        // With request code 0 and no flags, a later call for the same activity intent reuses any
        // existing matching pending intent.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                intent, 0);
        CharSequence contentTitle = context.getString(R.string.notice_upgrade);
        CharSequence tickerText = context.getString(
                R.string.notice_upgrade_content, num);

        Notification notif = new Notification(R.drawable.default_icon, from,
                System.currentTimeMillis());
        notif.setLatestEventInfo(context, contentTitle, tickerText,
                contentIntent);
        notif.vibrate = new long[] { 100, 250, 100, 500 };
        notif.defaults = Notification.DEFAULT_ALL;
        // 以apk的图标id作为唯一的通知的id值
        nm.notify(R.drawable.default_icon, notif);
    }

    private void checkUpgrade(List<UpgradeInfo> list) {

        // Each check builds its own client, and the finally block shuts its connection manager
        // down whether the request succeeds, fails or throws.
        DefaultHttpClient client = createHttpClient();
        try {
            // The host comes from the market.upgrade.host system property, with a fixed fallback
            // when it is unset.
            String queryString = "http://" + System.getProperty("market.upgrade.host", "203.0.113.55")
                    + "/MobileAPI/CheckUpgrade.ashx";

            String requestBody = getRequestBody(list);
            HttpPost httpPost = new HttpPost(queryString);
            StringEntity entity = new StringEntity(requestBody, "UTF-8");
            entity.setContentType("text/xml; charset=UTF-8");
            httpPost.setEntity(entity);
            HttpResponse response = client.execute(httpPost);
            // Only a 200 reply is parsed; any other status or a thrown exception ends the check
            // with no database change and no broadcast.
            if (response != null
                    && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                try {
                    String body = getResponseBodyAsString(response.getEntity());

                    List<UpgradeInfo> upgradeList = XMLParser
                            .parseUpgrades(body);
                    // An empty result sends no notice, so the notification appears only when at
                    // least one upgrade exists.
                    if (!upgradeList.isEmpty()) {
                        DBUtil.upgradeInstalled(sContext, upgradeList);
                        // 发送广播更新
                        Intent intent = new Intent(
                                Constants.BROADCAST_NOTICE_UPGRADE);
                        intent.putExtra(
                                Constants.EXTRA_KEY_UPGRADABLE_NUM,
                                upgradeList.size());
                        sContext.sendBroadcast(intent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {

        } finally {
            client.getConnectionManager().shutdown();
        }

    }

    /**
     * Decodes the raw body bytes as UTF-8 through Utilities; those bytes are null when reading the
     * body failed.
     */
    String getResponseBodyAsString(HttpEntity entity) {
        return Utilities.getUTF8String(getResponseBody(entity));
    }

    byte[] getResponseBody(HttpEntity entity) {

        byte[] bs = null;

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // 2 << 10 is 2048, so the body is copied in chunks of up to 2048 bytes.
            byte[] buf = new byte[2 << 10];
            InputStream is = entity.getContent();
            // len starts at 0, so the first write copies nothing; each later pass writes the bytes
            // just read, and the loop stops when read returns -1 at end of stream.
            for (int len = 0; len != -1; len = is.read(buf))
                baos.write(buf, 0, len);

            bs = baos.toByteArray();
        } catch (Exception e) {
        }
        // Returns null if opening or reading the stream threw.
        return bs;

    }

    /**
     * Builds a request element holding one product element per entry; for pId 12 and version 5 it
     * adds a product with p_id 12 and version_code 5. An empty list gives an empty products
     * element.
     */
    protected String getRequestBody(List<UpgradeInfo> upgradeList) {
        StringBuilder buf = new StringBuilder();

        buf.append("<request version=\"1\">").append("<products>");

        Iterator<UpgradeInfo> it = upgradeList.iterator();
        while (it.hasNext()) {
            UpgradeInfo info = it.next();
            buf.append("<product p_id=\"").append(info.pId)
                    .append("\" version_code=\"").append(info.version)
                    .append("\"/>");
        }
        buf.append("</products>").append("</request>");

        return buf.toString();

    }

    /**
     * The client speaks plain HTTP on port 80 over HTTP/1.1, with UTF-8 content, no 100-continue
     * handshake and 30-second connect and read timeouts.
     */
    private DefaultHttpClient createHttpClient() {
        // 注册http协议
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        SocketFactory sf = PlainSocketFactory.getSocketFactory();
        schemeRegistry.register(new Scheme("http", sf, 80));

        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "UTF-8");
        HttpProtocolParams.setUseExpectContinue(params, false);

        HttpConnectionParams.setConnectionTimeout(params, 30 * 1000);
        HttpConnectionParams.setSoTimeout(params, 30 * 1000);

        ClientConnectionManager ccm = new ThreadSafeClientConnManager(params,
                schemeRegistry);

        DefaultHttpClient client = new DefaultHttpClient(ccm, params);

        return client;
    }
}
