/*
 * Fetches a JSON update record over plain HTTP on an AsyncTask worker thread and, when it names a
 * version, broadcasts it with its extras to the rest of the app. doInBackground builds a fresh
 * client with createHttpClient, reads the whole body through getBodyAsString, parses it and shuts
 * the client down. Nothing is returned to the UI thread, so receivers of the broadcast get the
 * data only through its extras; any failure only produces a log line and no broadcast.
 */
package com.galnovio.gfan.update;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.galnovio.gfan.market.util.Utilities;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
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
import org.json.JSONObject;
import org.json.JSONTokener;

public class UpdateChecker extends AsyncTask<Void, Void, Void> {

    /**
     * Action strings for broadcasts; only the second is sent by this class.
     */
    public static final String BROADCAST_START_UPDATE = "com.galnovio.gfan.broadcast.START_UPDATE";
    public static final String BROADCAST_UPDATE_INFO_RETRIEVED = "com.galnovio.gfan.broadcast.UPDATE_INFO_RETRIEVED";

    /**
     * Extra keys the broadcast carries; receivers must read EXTRA_VERSION_CODE as an int.
     */
    public static final String EXTRA_URI = "uri";
    public static final String EXTRA_VERSION = "version";
    public static final String EXTRA_VERSION_CODE = "version.code";
    public static final String EXTRA_DESCRIPTION = "desc";

    /**
     * Held for the task's lifetime and used only to send the broadcast.
     */
    private Context mContext;

    public UpdateChecker(Context context) {
        mContext = context;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Naming the worker thread makes it identifiable in thread dumps and logs.
        Thread.currentThread().setName("Update Checker");

        DefaultHttpClient httpClient = createHttpClient();
        HttpGet request = new HttpGet("http://update.example/market/tv/update.json");
        try {
            HttpResponse response = httpClient.execute(request);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                String body = getBodyAsString(response.getEntity());
                // Keeps only the span from the first opening brace to the last closing brace, so
                // text around the object is dropped; an empty body or one without braces makes
                // substring throw, which the catch below absorbs.
                body = body.substring(body.indexOf("{"), body.lastIndexOf("}") + 1);
                JSONObject json = new JSONObject(new JSONTokener(body));
                // getString and getInt throw JSONException when a key is missing, so desc, link
                // and version_code must all be present or nothing is broadcast.
                String version = json.getString("version");
                if (!TextUtils.isEmpty(version)) {
                    Intent outgoing = new Intent(BROADCAST_UPDATE_INFO_RETRIEVED);
                    outgoing.putExtra(EXTRA_VERSION, version);

                    String descJson = json.getString("desc");
                    if (!TextUtils.isEmpty(descJson)) {
                        outgoing.putExtra(EXTRA_DESCRIPTION, descJson);
                    }

                    String uriJson = json.getString("link");
                    if (!TextUtils.isEmpty(uriJson)) {
                        outgoing.putExtra(EXTRA_URI, uriJson);
                    }

                    // A non-numeric version_code also throws here, after the other extras were set
                    // but before sending.
                    int versionCode = json.getInt("version_code");
                    outgoing.putExtra(EXTRA_VERSION_CODE, versionCode);

                    mContext.sendBroadcast(outgoing);
                }
            }
        } catch (Exception e) {
            // getLocalizedMessage can be null, and Log.e would get a null message.
            if (e.getLocalizedMessage() != null)
                Log.e("aMarket", e.getLocalizedMessage());
        } finally {
            // Runs on every path and releases the pooled connections, since each call builds its
            // own client.
            httpClient.getConnectionManager().shutdown();
        }
        return null;
    }


    private DefaultHttpClient createHttpClient() {
        SchemeRegistry registry = new SchemeRegistry();
        SocketFactory factory = PlainSocketFactory.getSocketFactory();
        // Only the http scheme is registered, so an https request would fail for lack of a scheme.
        registry.register(new Scheme("http", factory, 80));

        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "UTF-8");
        HttpProtocolParams.setUseExpectContinue(params, false);

        // Both the connect and read timeouts are 30000 ms.
        HttpConnectionParams.setConnectionTimeout(params, 30 * 1000);
        HttpConnectionParams.setSoTimeout(params, 30 * 1000);

        ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);
        DefaultHttpClient client = new DefaultHttpClient(ccm, params);
        // Retries a failed request up to 3 times, but not one whose request was already fully
        // sent.
        client.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(3, false));
        return client;
    }

    private String getBodyAsString(HttpEntity entity) {
        String result = "";
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[2048];
            InputStream inputStream = entity.getContent();
            int len = 0;
            // len starts at 0 so the first write copies nothing; each later pass writes the bytes
            // read before, until read returns -1 at end of stream.
            while (len != -1) {
                outputStream.write(buffer, 0, len);
                len = inputStream.read(buffer);
            }
            result = Utilities.getUTF8String(outputStream.toByteArray());
        } catch (Exception e) {
            // Any read or decode failure yields an empty string instead of throwing to the caller.
            result = "";
        }
        return result;
    }

}
