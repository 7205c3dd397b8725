/*
 * Runs the app's calls to a remote market server over HTTP and reports each result to a single
 * listener. Each public-facing method builds an anonymous ClientTask that supplies an XML request
 * body, a response handler and a choice of plain or encrypted body, then starts it on a background
 * thread. ClientTask.doInBackground selects the endpoint by op code, sends a GET or POST, and
 * onPostExecute maps the HTTP status to the matching listener callback, calling the task's
 * onFinished only for ordinary success statuses. The fields for username, password and session key
 * are shared by all tasks. login must run after setUsername and setPassword, because it uses them
 * both for HTTP authentication and to derive the key that unwraps the session key.
 */
package com.galnovio.gfan.market.client;

import android.text.TextUtils;
import android.util.Log;

import com.galnovio.gfan.market.model.BuyLog;
import com.galnovio.gfan.market.model.CardInfo;
import com.galnovio.gfan.market.model.CardsVerifications;
import com.galnovio.gfan.market.model.Categorys;
import com.galnovio.gfan.market.model.Comments;
import com.galnovio.gfan.market.model.Consume;
import com.galnovio.gfan.market.model.DownloadInfo;
import com.galnovio.gfan.market.model.LoginItem;
import com.galnovio.gfan.market.model.Order;
import com.galnovio.gfan.market.model.ProductDetail;
import com.galnovio.gfan.market.model.Products;
import com.galnovio.gfan.market.model.PurchaseLog;
import com.galnovio.gfan.market.model.TopicItem;
import com.galnovio.gfan.market.model.UpgradeInfo;
import android.os.AsyncTask;
import com.galnovio.gfan.market.util.Crypter;
import com.galnovio.gfan.market.util.Utilities;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class MarketClient {

    /**
     * Prefix for the endpoints that end in .ashx. The other entries in URLS are absolute and do
     * not use it.
     */
    private static final String host = "http://apk.market.example/";

    /**
     * One static Crypter serves every instance and every operation: session-key unwrapping,
     * encrypted POST bodies, and the register and purchase password encryption.
     */
    private static final Crypter sCrypter = new Crypter();

    /**
     * Each OP_* value is also the index of its endpoint in URLS, so a value must equal its array
     * position. For example, OP_QUERY_CHARGE_BY_ORDERID is 21 and selects the 22nd entry, even
     * though it is declared between 17 and 18. A new op needs its URL placed at exactly that
     * index, or requests go to the wrong endpoint or throw ArrayIndexOutOfBoundsException in
     * doInBackground.
     */
    public static final int OP_LOGIN = 0;

    public static final int OP_REGISTER = 1;

    public static final int OP_GET_RECOMMEND_PRODUCTS = 2;

    public static final int OP_GET_CATEGORY = 3;

    public static final int OP_GET_PRODUCTS = 4;

    public static final int OP_GET_COMMENTS = 5;

    public static final int OP_ADD_COMMENT = 6;

    public static final int OP_ADD_RATING = 7;

    public static final int OP_PURCHASE_PRODUCT = 8;

    public static final int OP_GET_DOWNLOAD_URL = 9;

    public static final int OP_SEARCH = 10;

    public static final int OP_CHECK_UPGRADE = 11;

    public static final int OP_GET_PRODUCT_DETAIL = 12;

    public static final int OP_GET_CONSUMESUM = 13;

    public static final int OP_SYNC_BUYLOG = 14;

    public static final int OP_GET_MYRATING = 15;

    public static final int OP_CHARGE = 16;//充值请求

    public static final int OP_QUERY_CHARGE = 17;//充值结果查询请求(列表)

    public static final int OP_QUERY_CHARGE_BY_ORDERID = 21;//充值结果查询请求(单条:订单号)

    public static final int OP_SYNC_CARDINFO = 18;

    public static final int OP_GET_CONSUME_DETAIL = 19;

    public static final int OP_GET_TOPIC = 20;
	
	public static final int OP_GET_PRODUCT_DETAIL_GOOGLE = 22;
	
	public static final int OP_GET_DOWNLOAD_URL_GOOGLE = 23;
	
	
	

    /**
     * Pseudo status codes passed to clientDidFailWithError in place of an HTTP status. SC_UNKNOWN
     * means a response arrived but could not be parsed or handled, and SC_NETWORK means no
     * response was obtained. Being negative, they can never collide with real HTTP codes.
     */
    public static final int SC_UNKNOWN = -1;

    public static final int SC_NETWORK = -2;

    public static final int SORT_BY_TIME = 0;

    public static final int SORT_BY_NAME = 1;

    public static final int SORT_BY_RATING = 2;

    public static final int SORT_BY_PRICE = 3;

    public static final int SORT_BY_DOWNLOAD = 4;

    /**
     * The TYPE_* values double as indices into TYPE_STRINGS, which resolveType relies on: index 0
     * is "theme" and index 1 is "widget".
     */
    public static final int TYPE_THEME = 0;

    public static final int TYPE_WIDGET = 1;

    private static final String[] TYPE_STRINGS = {
            "theme", "widget"
    };

    /**
     * Captured into each ClientTask when the task is created, so calling setListener later only
     * affects requests started afterwards.
     */
    private MarketClientListener mListener;

    private String mUserAgent;

    /**
     * Used in two places: as HTTP credentials in createHttpClient, and combined with mPassword in
     * getKey to derive the key that unwraps the login session key.
     */
    private String mUsername;

    private String mPassword;

    /**
     * Only returned by getSessionId and nulled by clearSession.
     */
    private String mSessionId;

    /**
     * Key for encrypting POST bodies of tasks whose shouldAddSessionId returns true, and for
     * getDecryptedResponseBody. login sets it from the decrypted response header, charge
     * overwrites it, and clearSession nulls it. While it is null, bodies are sent as plain
     * text/xml.
     */
    private byte[] mSessionKey;

    /**
     * Holds only the most recently started task. Starting another request replaces this reference
     * without cancelling the earlier task, so cancel and forceCancel can only reach the latest
     * one.
     */
    private ClientTask mThread;

    /**
     * Name of the response header from which login reads the wrapped session key.
     */
    private static final String X_SESSION_KEY = "X-SessionKey";

    /**
     * Request object of the most recent task. It is written on the background thread in
     * doInBackground.
     */
    private HttpUriRequest mLastOp;

    // indexed by the OP_* codes
    private static final String[] URLS = {
            host + "MobileAPI/Login.ashx",
            host + "MobileAPI/Register.ashx",
            "http://api.market.example/market/api/getRecommendProducts",
            host + "MobileAPI/GetCategory.ashx",
            "http://api.market.example/market/api/getProducts",
            host + "MobileAPI/GetComments.ashx",
            host + "MobileAPI/AddComment.ashx",
            host + "MobileAPI/AddRating.ashx",
            host + "MobileAPI/PurchaseProduct.ashx",
            host + "MobileAPI/GetDownloadUrl.ashx",
            "http://api.market.example/market/api/search",
            host + "MobileAPI/CheckUpgrade.ashx",
            host + "MobileAPI/GetProductDetail.ashx",
            host + "MobileAPI/GetConsumeSum.ashx",
            host + "MobileAPI/SyncBuyLog.ashx",
            host + "MobileAPI/GetMyRating.ashx",
            "http://api.market.example/pay/szf/servlet/rechargeRequest",
            "http://api.market.example/pay/szf/sdk/queryListServlet",
            "http://apiproduct.cards.example/getCardConfig",
            host + "MobileAPI/GetConsumeDetail.ashx",
            host + "MobileAPI/GetTopic.ashx",
            "http://api.market.example/pay/szf/sdk/queryServlet",
            "http://api.market.example/market/api/getProductDetail",
            "http://api.market.example/market/api/getDownloadUrl",
    };

    /**
     * Builds a fresh client for every request, and onPostExecute shuts its connection manager down
     * afterwards, so no connections are reused between requests.
     */
    private DefaultHttpClient createHttpClient() {
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        SocketFactory sf = PlainSocketFactory.getSocketFactory();
        // Only the http scheme on port 80 is registered, which matches every entry in URLS. A URL
        // with another scheme would have no registered socket factory.
        schemeRegistry.register(new Scheme("http", sf, 80));

        HttpParams params = new BasicHttpParams();

        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "UTF-8");
        // Turning off Expect: 100-continue makes POST bodies go out immediately, without waiting
        // for an interim server reply.
        HttpProtocolParams.setUseExpectContinue(params, false);
        // Both the connect and read timeouts are 30 seconds. A timeout makes execute throw,
        // doInBackground returns null, and the listener gets SC_NETWORK.
        HttpConnectionParams.setConnectionTimeout(params, 30000);
        HttpConnectionParams.setSoTimeout(params, 30000);

        ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, schemeRegistry);

        DefaultHttpClient client = new DefaultHttpClient(ccm, params);

        // Credentials are attached only when a username is set. The scope is any host, port, realm
        // and scheme, so any authentication challenge from any endpoint is answered with them.
        if (!TextUtils.isEmpty(mUsername)) {
            client.getCredentialsProvider().setCredentials(new AuthScope(AuthScope.ANY_HOST,
                    AuthScope.ANY_PORT, AuthScope.ANY_REALM, AuthScope.ANY_SCHEME),
                    new UsernamePasswordCredentials(mUsername, mPassword));
        }

        return client;
    }

    /**
     * Derives the 16-byte key used by login to decrypt the session key that the server sends in
     * the X-SessionKey header.
     */
    private byte[] getKey() {
        String source = "";
        // Builds the source text only when both the username and the password are non-empty, so a
        // half-filled pair such as "user:" is never hashed. Otherwise the empty source is used as
        // is.
        if (!TextUtils.isEmpty(mUsername) && !TextUtils.isEmpty(mPassword)) {
            source = mUsername + ':' + mPassword;
        }
        // The inner call digests the text and the outer call digests those 16 bytes again, so the
        // result is always a 16-byte array.
        byte[] key = DigestUtils.md5(DigestUtils.md5(source));
        return key;
    }

    /**
     * Cancels only when the current task belongs to the given listener, so one screen cannot
     * cancel a request started by another.
     */
    public void cancel(MarketClientListener client) {
        if (mThread != null && mThread.mClientListener == client) {
            // The listener is cleared before cancelling. Every client* helper checks for null, so
            // any callback this task still reaches is silently dropped.
            mThread.mClientListener = null;
            try {
                // cancel(true) may interrupt the background thread, and any exception it throws is
                // swallowed. AsyncTask does not call onPostExecute for a task that was cancelled
                // before it finished.
                mThread.cancel(true);
            } catch (Exception e) {
            }
            mThread = null;
        }
    }

    /**
     * Same as cancel, but stops the current task whatever listener it carries.
     */
    public void forceCancel() {
        if (mThread != null) {
            mThread.mClientListener = null;
            try {
                mThread.cancel(true);
            } catch (Exception e) {
            }
            mThread = null;
        }
    }

    /**
     * Swaps each adjacent pair in place, turning [a, b, c, d] into [b, a, d, c]. It needs an even
     * length, because for odd lengths b[i + 1] runs past the end. The MD5 digests passed in by
     * register, purchase and charge are always 16 bytes.
     */
    private void swapBytes(byte[] b) {
        for (int i = 0; i < b.length; i += 2) {
            byte tmp = b[i];
            b[i] = b[i + 1];
            b[i + 1] = tmp;
        }
    }

    /**
     * Inverts every bit in place by XOR with 0xff: 0x0F becomes 0xF0 and 0x00 becomes 0xFF.
     * Applying it twice restores the input.
     */
    private void reverseBits(byte[] b) {
        for (int i = 0; i < b.length; ++i) {
            b[i] ^= 0xff;
        }
    }

    // escapes text placed inside the XML request bodies
    private static String escapeXml(String s) {
        // A null argument passes straight through, and StringBuilder.append later writes it as the
        // text "null".
        if (s == null) {
            return null;
        }
        // The ampersand is replaced first so that the ampersands introduced by the later
        // replacements are not escaped again. For example, "a<b&c" becomes "a&lt;b&amp;c", not
        // "a&amp;lt;b...".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    /**
     * Template for one request. Subclasses override getRequestBody, shouldAddSessionId and
     * onFinished. AsyncTask runs onPreExecute on the UI thread, then doInBackground on a worker
     * thread, then onPostExecute back on the UI thread. Each instance can be executed only once,
     * which is why every request method creates a new one.
     */
    private class ClientTask extends AsyncTask<Void, Void, HttpResponse> {

        /**
         * Selects the URL and the User-Agent variant, and is passed back in start, failure and
         * some success callbacks.
         */
        int mOp;

        /**
         * May be null, or be set to null by cancel. All dispatch goes through the null-checking
         * client* helpers.
         */
        MarketClientListener mClientListener;

        /**
         * Created in doInBackground and shut down in onPostExecute's finally block.
         */
        private DefaultHttpClient mClient;

        ClientTask(int op, MarketClientListener listener) {
            mOp = op;
            mClientListener = listener;
        }

        /**
         * The default is to encrypt with mSessionKey when it exists. Among the subclasses shown,
         * only charge keeps this as true; the others return false and always send plain XML.
         */
        protected boolean shouldAddSessionId() {
            return true;
        }

        /**
         * Runs on the UI thread only for statuses below 300 other than 204 and 277. Any exception
         * it throws is reported as an SC_UNKNOWN failure carrying the exception's message.
         */
        protected void onFinished(HttpResponse response) throws Exception {

        }

        /**
         * A null or empty body makes the request a GET. A non-empty body makes it a POST.
         */
        protected String getRequestBody() {
            return null;
        }

        @Override
        protected HttpResponse doInBackground(Void... params) {
            mClient = createHttpClient();
            try {
                // getRequestBody is called here, before the session-key check further down, so a
                // subclass that sets mSessionKey while building its body (as charge does) changes
                // how that same body is encrypted.
                String body = getRequestBody();
                boolean post = !TextUtils.isEmpty(body);

                mLastOp = post ? new HttpPost(URLS[mOp])
                        : new HttpGet(URLS[mOp]);

                if (!TextUtils.isEmpty(mUserAgent)) {
                    // The three ops served by the newer absolute endpoints get "/36" appended to
                    // the agent, so "Foo" is sent as "Foo/36". All other ops send the agent
                    // unchanged. When no agent is set, no header is added and the library default
                    // applies.
                    if (mOp == MarketClient.OP_GET_RECOMMEND_PRODUCTS
                            || mOp == MarketClient.OP_GET_PRODUCTS
                            || mOp == MarketClient.OP_SEARCH) {
                        String userAgent = mUserAgent + "/36";
                        mLastOp.addHeader("User-Agent", userAgent);
                    } else {
                        mLastOp.addHeader("User-Agent", mUserAgent);
                    }
                }

                if (post) {
                    HttpPost httpPost = (HttpPost)mLastOp;

                    // The encrypted body is sent as raw bytes with no content type set. The plain
                    // branch declares text/xml in UTF-8 instead.
                    if (shouldAddSessionId() && mSessionKey != null) {
                        byte[] bodyData = Utilities.getUTF8Bytes(body);
                        byte[] enc = sCrypter.encrypt(bodyData, mSessionKey);
                        httpPost.setEntity(new ByteArrayEntity(enc));
                    } else {
                        StringEntity entity = new StringEntity(body, "UTF-8");
                        entity.setContentType("text/xml; charset=UTF-8");
                        httpPost.setEntity(entity);
                    }
                }

                // The response is returned with its entity stream still unread. onFinished reads
                // it later, before onPostExecute shuts down the connection manager.
                return mClient.execute(mLastOp);

            } catch (Exception e) {
                // Any failure, including one thrown by getRequestBody or a timeout, is only logged
                // here. The null return becomes an SC_NETWORK failure with the message "Unknown
                // error".
                Log.e("MarketMobile", "E", e);
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            // Tells the listener the op has begun, on the UI thread, before any network work
            // starts.
            clientDidStart(mClientListener, mOp);
        }

        @Override
        protected void onPostExecute(HttpResponse response) {
            try {
                if (response == null) {
                    clientDidFailWithError(mClientListener, mOp, SC_NETWORK, "Unknown error");
                } else {
                    int statusCode = response.getStatusLine().getStatusCode();

                    // 401 is tested before the general 300-and-above branch so that it clears the
                    // session and asks for authentication instead of being reported as an ordinary
                    // error.
                    if (statusCode == HttpStatus.SC_UNAUTHORIZED) {
                        clearSession();
                        clientDidRequireAuthentication(mClientListener);
                    } else if (statusCode >= 300) {
                        clientDidFailWithError(mClientListener, mOp, statusCode,
                                getHttpError(statusCode));
                    } else if (statusCode == 277) {//余额不足
                        clientNoEnoughCredit(mClientListener, mOp);
                    } else if (statusCode == HttpStatus.SC_NO_CONTENT) {//无需更新
                        clientNoNeedUpdate(mClientListener, mOp);
                    } else {

                        try {
                            // Parsing happens inside this try, so a malformed body or a null
                            // entity ends as an SC_UNKNOWN failure rather than a crash.
                            onFinished(response);

                        } catch (Exception e) {

                            e.printStackTrace();
                            clientDidFailWithError(mClientListener, mOp, SC_UNKNOWN,
                                    e.getLocalizedMessage());
                        }
                    }
                }
            } finally {
                // Shutdown runs after every handler above has read the body. Moving it earlier
                // would close the stream onFinished depends on.
                mClient.getConnectionManager().shutdown();
            }
        }

        /**
         * Copies the whole entity into memory in chunks of 2048 bytes until read returns -1. An
         * empty entity gives an empty array, and a null entity throws NullPointerException.
         */
        byte[] getResponseBody(HttpEntity entity) throws IOException {

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int len;
            byte[] buf = new byte[2048];
            InputStream is = entity.getContent();
            while ((len = is.read(buf)) != -1) {
                baos.write(buf, 0, len);
            }
            return baos.toByteArray();
        }

        String getResponseBodyAsString(HttpEntity entity) throws IOException {
            // Decodes the collected bytes as UTF-8 for the XML parsers.
            return Utilities.getUTF8String(getResponseBody(entity));
        }

        @SuppressWarnings("unused")
        String getDecryptedResponseBody(HttpEntity entity) throws IOException {
            byte[] b = getResponseBody(entity);
            // Returns null when no session key is held. Otherwise it decrypts the bytes with the
            // current mSessionKey, whichever task last set it.
            return b == null ? null : mSessionKey == null ? null : Utilities
                    .getUTF8String(sCrypter.decrypt(b, mSessionKey));
        }
    }

    /**
     * Case-insensitive lookup: "Widget" returns TYPE_WIDGET (1). Unknown text, and null
     * (equalsIgnoreCase returns false for null), fall back to TYPE_THEME.
     */
    public static int resolveType(String typeString) {
        for (int i = 0; i < TYPE_STRINGS.length; ++i) {
            if (TYPE_STRINGS[i].equalsIgnoreCase(typeString))
                return i;
        }
        return TYPE_THEME;
    }

    /**
     * Sends a registration request and reports the reply's HTTP status through
     * clientDidRegistered. The body is plain XML, and the password inside it is encrypted with a
     * key derived from the username.
     */
    void register(final String username, final String password, final String email,
            final String nickName, final String phone,
            final String realName, final String IDCard) {

        mThread = new ClientTask(OP_REGISTER, mListener) {

            @Override
            protected void onFinished(HttpResponse response) throws Exception {

                clientDidRegistered(mClientListener, response.getStatusLine().getStatusCode());
            }

            @Override
            protected String getRequestBody() {
                // The 16-byte key is the MD5 of the username's UTF-8 bytes with adjacent bytes
                // swapped and every bit inverted, so the same username always yields the same key.
                byte[] key = DigestUtils.md5(Utilities.getUTF8Bytes(username));
                swapBytes(key);
                reverseBits(key);
                byte[] bodyData = Utilities.getUTF8Bytes(password);
                byte[] enc = sCrypter.encrypt(bodyData, key);
                // The ciphertext travels as Base64 text, which needs no XML escaping.
                String passwordEnc = Utilities.getUTF8String(Base64.encodeBase64(enc));

                // The verify code is the Base64 MD5 of the raw, unescaped fields joined in this
                // fixed order, using the encrypted password text. A null field joins in as "null",
                // and email is included even when its element is omitted below.
                byte[] verifyCode = Base64
                        .encodeBase64(DigestUtils.md5(username + passwordEnc + email
                                + nickName + phone + realName + IDCard));

                StringBuilder buf = new StringBuilder();
                buf.append("<request version=\"1\">")
                        .append("<username>").append(escapeXml(username)).append("</username>")
                        .append("<password>")
                        .append(passwordEnc)
                        .append("</password>");
                // Only email is omitted when empty. The other elements are always written, so a
                // null value appears as the text "null".
                if (!TextUtils.isEmpty(email))
                    buf.append("<email>").append(escapeXml(email)).append("</email>");
                buf.append("<nickname>").append(escapeXml(nickName)).append("</nickname>");
                buf.append("<phone>").append(escapeXml(phone)).append("</phone>");
                buf.append("<realname>").append(escapeXml(realName)).append("</realname>");
                buf.append("<idcard>").append(escapeXml(IDCard)).append("</idcard>");
                buf.append("<verifycode>")
                        .append(Utilities.getUTF8String(verifyCode))
                        .append("</verifycode>");
                buf.append("</request>");
                return buf.toString();
            }

            // Registration always goes out as plain text/xml, even if a session key happens to be
            // set.
            @Override
            protected boolean shouldAddSessionId() {
                return false;
            }

        };

        mThread.execute();
    }

    /**
     * Logs in with a GET that has no body; the server sees the user only through the HTTP
     * credentials set in createHttpClient. On success, the session key from the response header
     * becomes mSessionKey for later encrypted requests.
     */
    void login() {
        mThread = new ClientTask(OP_LOGIN, mListener) {

            @Override
            protected void onFinished(HttpResponse response) throws Exception {
                Header skey = response.getFirstHeader(X_SESSION_KEY);
                // A missing session header is reported as a failure with status 401 through
                // clientDidFailWithError. It does not go through clientDidRequireAuthentication,
                // so the session is not cleared here.
                if (skey == null) {

                    clientDidFailWithError(mClientListener, mOp, 401, null);
                } else {

                    String base64Key = skey.getValue();
                    // The header holds Base64 ciphertext that is decrypted with getKey(). The key
                    // is stored before the body is parsed, so it stays set even if parsing then
                    // fails.
                    byte[] encKeyData = Base64.decodeBase64(Utilities.getUTF8Bytes(base64Key));
                    mSessionKey = sCrypter.decrypt(encKeyData, getKey());

                    String body = getResponseBodyAsString(response.getEntity());

                    // An unparsable login body is also reported as status 401.
                    LoginItem item = XMLParser.parseLoginInfo(body);
                    if (item == null) {
                        clientDidFailWithError(mClientListener, mOp, 401, null);
                    } else {
                        // The last login time is recorded only after both the key and the login
                        // body were accepted.
                        SessionManager.setLastLoginTime();
                        clientDidLogin(mClientListener, item);
                    }

                }
            }

            @Override
            protected boolean shouldAddSessionId() {
                return false;
            }
        };

        mThread.execute();
    }

    /**
     * Requests a page of recommended products as plain XML and delivers the parsed Products, or an
     * SC_UNKNOWN failure if the parser returns null.
     */
    void getRecommendProducts(final int type, final int size, final int startPosition,
            final int platform, final String screenSize) {
        mThread = new ClientTask(OP_GET_RECOMMEND_PRODUCTS, mListener) {

            @Override
            protected void onFinished(HttpResponse response) throws Exception {
                String body = getResponseBodyAsString(response.getEntity());
                Products products = XMLParser.parseProducts(body);

                if (products == null) {
                    clientDidFailWithError(mClientListener, mOp, SC_UNKNOWN, null);
                } else {
                    clientDidGetRecommendProducts(mClientListener, products);
                }
            }

            @Override
            protected boolean shouldAddSessionId() {
                return false;
            }

            @Override
            protected String getRequestBody() {
                StringBuilder buf = new StringBuilder();
                // The numbers are written as decimal text, screenSize is inserted as given, and
                // match_type is always 1.
                buf.append("<request version=\"1\">").append("<type>").append(type)
                        .append("</type>").append("<size>").append(size).append("</size>")
                        .append("<start_position>").append(startPosition).append(
                                "</start_position>").append("<platform>").append(platform)
                        .append("</platform>").append("<screen_size>")
                        .append(screenSize).append("</screen_size>")
                        .append("<match_type>").append(1)
                        .append("</match_type>")
                        .append("</request>");
                return buf.toString();
            }
        };

        mThread.execute();
    }

    /**
     * Fetches the category tree. localVersion goes in as an attribute of the root element, not as
     * a child element.
     */
    void getCategory(final int localVersion, final String categoryCord) {
        mThread = new ClientTask(OP_GET_CATEGORY, mListener) {

            @Override
            protected void onFinished(HttpResponse response) throws Exception {

                String body = getResponseBodyAsString(response.getEntity());

                Categorys categorys = XMLParser.parseCategory(body);
                if (categorys == null) {
                    clientDidFailWithError(mClientListener, mOp, SC_UNKNOWN, null);
                } else {
                    clientDidGetCategory(mClientListener, categorys);
                }
            }

            @Override
            protected boolean shouldAddSessionId() {
                return false;
            }

            @Override
            protected String getRequestBody() {

                StringBuilder buf = new StringBuilder();
                buf.append("<request version=\"1\" local_version=\"" + localVersion + "\">")
                        .append("<category_cord>")
                        .append(categoryCord).append("</category_cord>")
                        .append("</request>");
                return buf.toString();
            }
        };

        mThread.execute();
    }

    /**
     * Fetches one page of products for a category in the requested order. The success callback
     * carries mOp, which is OP_GET_PRODUCTS, so a listener shared with search can tell the two
     * replies apart.
     */
    void getProducts(final int size, final int startPosition, final int platform,
            final String screenSize, final int orderBy, final int categoryId) {
        mThread = new ClientTask(OP_GET_PRODUCTS, mListener) {

            @Override
            protected void onFinished(HttpResponse response) throws Exception {
                String body = getResponseBodyAsString(response.getEntity());
                Products products = XMLParser.parseProducts(body);

                if (products == null) {
                    clientDidFailWithError(mClientListener, mOp, SC_UNKNOWN, null);
                } else {
                    clientDidGetProducts(mClientListener, products, mOp);
                }
            }

            @Override
            protected boolean shouldAddSessionId() {
                return false;
            }

            @Override
            protected String getRequestBody() {
                StringBuilder buf = new StringBuilder();
                buf.append("<request version=\"1\">")
                        .append("<size>").append(size).append("</size>")
                        .append("<start_position>").append(startPosition).append(
                                "</start_position>")
                        .append("<platform>").append(platform).append("</platform>")
                        .append("<screen_size>").append(screenSize).append(
                                "</screen_size>")
                        .append("<orderby>").append(orderBy).append("</orderby>")
                        .append("<category_id>").append(categoryId).append("</category_id>")
                        .append("<match_type>").append(1)
                        .append("</match_type>")
                        .append("</request>");
                return buf.toString();
            }
        };

        mThread.execute();
    }

    /**
     * Fetches one page of comments for product pId, starting at startPosition.
     */
    void getComments(final int pId, final int size, final int startPosition) {

        mThread = new ClientTask(OP_GET_COMMENTS, mListener) {

            @Override
            protected void onFinished(HttpResponse response) throws Exception {
                String body = getResponseBodyAsString(response.getEntity());
                Comments comments = XMLParser.parseComments(body);

                if (comments == null) {
                    clientDidFailWithError(mClientListener, mOp, SC_UNKNOWN, null);
                } else {
                    clientDidGetComments(mClientListener, comments);
                }
            }

            @Override
            protected boolean shouldAddSessionId() {
                return false;
            }

            @Override
            protected String getRequestBody() {
                StringBuilder buf = new StringBuilder();

                buf.append("<request version=\"1\">")
                        .append("<p_id>").append(pId).append("</p_id>")
                        .append("<size>").append(size).append("</size>")
                        .append("<start_position>").append(startPosition).append(
                                "</start_position>").append("</request>");
                return buf.toString();
            }
        };

        mThread.execute();
    }

    /**
     * Posts a user's comment on a product. The response body is never read: any reply that reaches
     * onFinished counts as success.
     */
    void addComment(final int pId, final int uId, final String comment) {
        mThread = new ClientTask(OP_ADD_COMMENT, mListener) {

            @Override
            protected void onFinished(HttpResponse response) throws Exception {

                clientDoneSuccess(mClientListener, mOp);
            }

            @Override
            protected boolean shouldAddSessionId() {
                return false;
            }

            @Override
            protected String getRequestBody() {
                StringBuilder buf = new StringBuilder();
                buf.append("<request version=\"1\">")
                        .append("<p_id>").append(pId).append("</p_id>")
                        .append("<uid>").append(uId).append("</uid>")
                        .append("<comment>").append(escapeXml(comment)).append("</comment>")
                        .append("</request>");
                return buf.toString();
            }
        };

        mThread.execute();
    }

    /**
     * Posts a rating for a product and, like addComment, treats any reply that reaches onFinished
     * as success. The rating is sent as written, with no range check here.
     */
    void addRating(final int pId, final int uId, final int rating) {
        mThread = new ClientTask(OP_ADD_RATING, mListener) {

            @Override
            protected void onFinished(HttpResponse response) throws Exception {

                clientDoneSuccess(mClientListener, mOp);
            }

            @Override
            protected boolean shouldAddSessionId() {
                return false;
            }

            @Override
            protected String getRequestBody() {
                StringBuilder buf = new StringBuilder();
                buf.append("<request version=\"1\">")
                        .append("<p_id>").append(pId).append("</p_id>")
                        .append("<uid>").append(uId).append("</uid>")
                        .append("<rating>").append(rating).append("</rating>")
                        .append("</request>");
                return buf.toString();
            }
        };

        mThread.execute();
    }

    /**
     * Buys product pId for user uId. A 277 status becomes clientNoEnoughCredit before this handler
     * runs, and any other success status reaches clientDoneSuccess.
     */
    void purchase(final int uId, final int pId, final String password) {
        mThread = new ClientTask(OP_PURCHASE_PRODUCT, mListener) {

            @Override
            protected void onFinished(HttpResponse response) throws Exception {

                clientDoneSuccess(mClientListener, mOp);
            }

            @Override
            protected boolean shouldAddSessionId() {
                return false;
            }

            @Override
            protected String getRequestBody() {
                // The key is derived as in register, but from the decimal text of uId: for uId 42
                // the digest is taken over "42" before the swap and the inversion.
                byte[] key = DigestUtils.md5(Utilities.getUTF8Bytes(String.valueOf(uId)));
                swapBytes(key);
                reverseBits(key);
                byte[] bodyData = Utilities.getUTF8Bytes(password);
                byte[] enc = sCrypter.encrypt(bodyData, key);
                String passwordEnc = Utilities.getUTF8String(Base64.encodeBase64(enc));

                // The verify code covers uId, pId and the encrypted password text concatenated in
                // that order, with no separators.
                byte[] verifyCode = Base64.encodeBase64(DigestUtils.md5(String.valueOf(uId)
                        + String.valueOf(pId) + passwordEnc));

                StringBuilder buf = new StringBuilder();
                buf.append("<request version=\"1\">")
                        .append("<uid>").append(uId).append("</uid>")
                        .append("<pid>").append(pId).append("</pid>")
                        .append("<password>").append(passwordEnc)
                        .append("</password>")
                        .append("<verify_code>")
                        .append(Utilities.getUTF8String(verifyCode))
                        .append("</verify_code>").append("</request>");
                return buf.toString();
            }
        };

        mThread.execute();

    }

    /**
     * Asks for the download location of product pId for user uId and delivers the parsed
     * DownloadInfo.
     */
    void getDownloadUrl(final int pId, final int uId) {
        mThread = new ClientTask(OP_GET_DOWNLOAD_URL, mListener) {

            @Override
            protected void onFinished(HttpResponse response) throws Exception {

                String body = getResponseBodyAsString(response.getEntity());
                DownloadInfo info = XMLParser.parseDownloadInfo(body);

                if (info == null) {
                    clientDidFailWithError(mClientListener, mOp, SC_UNKNOWN, null);
                } else {
                    clientGetDownloadUrl(mClientListener, info);
                }
            }

            @Override
            protected boolean shouldAddSessionId() {
                return false;
            }

            @Override
            protected String getRequestBody() {
                StringBuilder buf = new StringBuilder();
                buf.append("<request version=\"1\">")
                        .append("<p_id>").append(pId).append("</p_id>")
                        .append("<uid>").append(uId).append("</uid>")
                        .append("</request>");
                return buf.toString();
            }
        };
        mThread.execute();
    }

	/**
	 * Same request and parsing as getDownloadUrl. Only the op code differs, which selects another
	 * entry in URLS.
	 */
	void getDownloadUrlFromGoogle(final int pId, final int uId) {
		mThread = new ClientTask(OP_GET_DOWNLOAD_URL_GOOGLE, mListener) {
						
			@Override
			protected void onFinished(HttpResponse response) throws Exception {

				String body = getResponseBodyAsString(response.getEntity());
				DownloadInfo info = XMLParser.parseDownloadInfo(body);

				if (info == null) {
					clientDidFailWithError(mClientListener, mOp, SC_UNKNOWN,null);
				} else {
					clientGetDownloadUrl(mClientListener, info);
				}
			}

			@Override
			protected boolean shouldAddSessionId() {
				return false;
			}

			@Override
			protected String getRequestBody() {
				StringBuilder buf = new StringBuilder();
				buf.append("<request version=\"1\">")
						.append("<p_id>").append(pId).append("</p_id>")
						.append("<uid>").append(uId).append("</uid>")
						.append("</request>");
				return buf.toString();
			}
		};
		mThread.execute();
	}

    /**
     * Searches by keyword. It reports with the constant OP_SEARCH so the listener can distinguish
     * the result from getProducts, which shares the same callback.
     */
    void search(final int size, final int startPosition, final int platform,
            final String screenSize, final int orderBy, final String keyword) {
        mThread = new ClientTask(OP_SEARCH, mListener) {

            @Override
            protected void onFinished(HttpResponse response) throws Exception {
                String body = getResponseBodyAsString(response.getEntity());
                Products products = XMLParser.parseProducts(body);

                if (products == null) {
                    clientDidFailWithError(mClientListener, mOp, SC_UNKNOWN, null);
                } else {
                    clientDidGetProducts(mClientListener, products, OP_SEARCH);
                }
            }

            @Override
            protected boolean shouldAddSessionId() {
                return false;
            }

            @Override
            protected String getRequestBody() {
                StringBuilder buf = new StringBuilder();
                buf.append("<request version=\"1\">")
                        .append("<size>").append(size).append("</size>")
                        .append("<start_position>").append(startPosition).append(
                                "</start_position>")
                        .append("<platform>").append(platform).append("</platform>")
                        .append("<screen_size>").append(screenSize).append(
                                "</screen_size>")
                        .append("<orderby>").append(orderBy).append("</orderby>")
                        .append("<keyword>").append(escapeXml(keyword)).append("</keyword>")
                        .append("<match_type>").append(1)
                        .append("</match_type>")
                        .append("</request>");
                return buf.toString();
            }
        };

        mThread.execute();
    }

    /**
     * Sends the installed products' ids and version codes and delivers the list the server
     * returns. A 204 reply is reported through clientNoNeedUpdate before onFinished is reached.
     */
    void checkUpgrade(final List<UpgradeInfo> upgradeList) {
        mThread = new ClientTask(OP_CHECK_UPGRADE, mListener) {

            @Override
            protected void onFinished(HttpResponse response) throws Exception {

                String body = getResponseBodyAsString(response.getEntity());
                // This local list shadows the method parameter. Inside onFinished, upgradeList
                // means the parsed reply, not the list that was sent.
                List<UpgradeInfo> upgradeList = XMLParser.parseUpgrades(body);

                if (upgradeList == null) {
                    clientDidFailWithError(mClientListener, mOp, SC_UNKNOWN, null);
                } else {
                    clientCheckUpgrade(mClientListener, upgradeList);
                }
            }

            @Override
            protected boolean shouldAddSessionId() {
                return false;
            }

            @Override
            protected String getRequestBody() {
                StringBuilder buf = new StringBuilder();
                buf.append("<request version=\"1\">");
                buf.append("<products>");
                // Each product becomes one self-closing element carrying attributes. An empty list
                // produces an empty products element. A null list throws inside getRequestBody,
                // which doInBackground turns into an SC_NETWORK failure.
                for (UpgradeInfo info : upgradeList)
                    buf.append("<product p_id=\"").append(info.pId)
                            .append("\" version_code=\"").append(info.version)
                            .append("\"/>");
                buf.append("</products>");
                buf.append("</request>");
                return buf.toString();
            }
        };
        mThread.execute();
    }

    /**
     * Fetches one product's detail. The cached version travels as the local_version attribute, and
     * a 204 reply goes to clientNoNeedUpdate instead of this handler.
     */
    void getProductDetail(final int localVersion, final int pId) {
        mThread = new ClientTask(OP_GET_PRODUCT_DETAIL, mListener) {

            @Override
            protected void onFinished(HttpResponse response) throws Exception {
                String body = getResponseBodyAsString(response.getEntity());
                ProductDetail productDetail = XMLParser.parseProductDetail(body);
                if (productDetail == null) {
                    clientDidFailWithError(mClientListener, mOp, SC_UNKNOWN, null);
                } else {
                    clientGetProductDetail(mClientListener, productDetail);
                }
            }

            @Override
            protected boolean shouldAddSessionId() {
                return false;
            }

            @Override
            protected String getRequestBody() {
                StringBuilder buf = new StringBuilder();
                buf.append("<request version=\"1\" local_version=\"" + localVersion + "\">")
                        .append("<p_id>").append(pId).append("</p_id>")
                        .append("</request>");
                return buf.toString();
            }
        };
        mThread.execute();
    }
	
	/**
	 * Same request and parsing as getProductDetail. Only the op code, and so the URL entry,
	 * differs.
	 */
	void getProductDetailFromGoogle(final int localVersion, final int pId) {
		mThread = new ClientTask(OP_GET_PRODUCT_DETAIL_GOOGLE, mListener) {

			@Override
			protected void onFinished(HttpResponse response) throws Exception {
				String body = getResponseBodyAsString(response.getEntity());
				ProductDetail productDetail = XMLParser.parseProductDetail(body);
				if (productDetail == null) {
					clientDidFailWithError(mClientListener, mOp, SC_UNKNOWN,
							null);
				} else {
					clientGetProductDetail(mClientListener, productDetail);
				}
			}

			@Override
			protected boolean shouldAddSessionId() {
				return false;
			}

			@Override
			protected String getRequestBody() {
				StringBuilder buf = new StringBuilder();
				buf.append(
						"<request version=\"1\" local_version=\""
								+ localVersion + "\">").append("<p_id>")
						.append(pId).append("</p_id>").append("</request>");
				return buf.toString();
			}
		};
		mThread.execute();
	}

    /**
     * Fetches a user's consumption total. Note that this request uses the element name u_id, while
     * most others use uid.
     */
    void getConsumeSum(final int uId) {
        mThread = new ClientTask(OP_GET_CONSUMESUM, mListener) {

            @Override
            protected void onFinished(HttpResponse response) throws Exception {
                String body = getResponseBodyAsString(response.getEntity());
                Consume consume = XMLParser.parseConsume(body);
                if (consume == null) {
                    clientDidFailWithError(mClientListener, mOp, SC_UNKNOWN, null);
                } else {
                    clientGetConsumeSum(mClientListener, consume);
                }
            }

            @Override
            protected boolean shouldAddSessionId() {
                return false;
            }

            @Override
            protected String getRequestBody() {
                StringBuilder buf = new StringBuilder();
                buf.append("<request version=\"1\">")
                        .append("<u_id>").append(uId).append("</u_id>")
                        .append("</request>");
                return buf.toString();
            }
        };
        mThread.execute();

    }

    /**
     * Fetches the purchase log for user uId and delivers it as a list. A null from the parser
     * becomes an SC_UNKNOWN failure.
     */
    void syncBuyLog(final int uId) {
        mThread = new ClientTask(OP_SYNC_BUYLOG, mListener) {

            @Override
            protected void onFinished(HttpResponse response) throws Exception {
                String body = getResponseBodyAsString(response.getEntity());
                List<BuyLog> buyLogList = XMLParser.parseBuyLog(body);
                if (buyLogList == null) {
                    clientDidFailWithError(mClientListener, mOp, SC_UNKNOWN, null);
                } else {
                    clientSyncBuyLog(mClientListener, buyLogList);
                }

            }

            @Override
            protected boolean shouldAddSessionId() {
                return false;
            }

            @Override
            protected String getRequestBody() {

                StringBuilder buf = new StringBuilder();
                buf.append("<request version=\"1\">")
                        .append("<uid>").append(uId).append("</uid>")
                        .append("</request>");
                return buf.toString();
            }
        };
        mThread.execute();
    }

    /**
     * Fetches the rating this user gave a product.
     */
    void getMyRating(final int uId, final int pId) {
        mThread = new ClientTask(OP_GET_MYRATING, mListener) {

            @Override
            protected void onFinished(HttpResponse response) throws Exception {
                String body = getResponseBodyAsString(response.getEntity());
                int myRating = XMLParser.parseMyRating(body);
                // The parser's result is delivered for any value of -1 or above, and only lower
                // values count as failure. For example, -1 reaches clientGetMyRating, while -2
                // becomes an SC_UNKNOWN failure.
                if (myRating < -1) {
                    clientDidFailWithError(mClientListener, mOp, SC_UNKNOWN, null);
                } else {
                    clientGetMyRating(mClientListener, myRating);
                }
            }

            @Override
            protected boolean shouldAddSessionId() {
                return false;
            }

            @Override
            protected String getRequestBody() {

                StringBuilder buf = new StringBuilder();
                buf.append("<request version=\"1\">")
                        .append("<uid>").append(uId).append("</uid>")
                        .append("<p_id>").append(pId).append("</p_id>")
                        .append("</request>");
                return buf.toString();
            }
        };
        mThread.execute();
    }

    /**
     * 充值
     */
    void charge(final String userId, final String password, final String type, final CardInfo card) {
        mThread = new ClientTask(OP_CHARGE, mListener) {

            // The parsed result is forwarded without a null check, so the listener receives
            // whatever parseCharge returns, including null.
            @Override
            protected void onFinished(HttpResponse response) throws Exception {
                String body = getResponseBodyAsString(response.getEntity());
                String result = XMLParser.parseCharge(body);
                clientDidCharge(mClientListener, result);
            }

            @Override
            protected boolean shouldAddSessionId() {
                return true;
            }

            @Override
            protected String getRequestBody() {

                byte[] key = DigestUtils.md5(Utilities.getUTF8Bytes(userId));
                swapBytes(key);
                reverseBits(key);
                byte[] bodyData = Utilities.getUTF8Bytes(password);
                byte[] enc = sCrypter.encrypt(bodyData, key);
                Base64.encodeBase64(enc);

                // charge requests are encrypted with a fixed key instead of the login session key
                String sessionKey = new String("PLACEHOLDER-KEY-");
                // This assignment runs inside getRequestBody, which doInBackground calls before it
                // checks mSessionKey, so this very body is encrypted with these bytes. It also
                // replaces the login key in the shared field: later encrypted requests and
                // getDecryptedResponseBody use these bytes until clearSession or the next login.
                mSessionKey = sessionKey.getBytes();

                StringBuilder buf = new StringBuilder();
                // The root element carries no version attribute. The password is escaped, while
                // the type and card fields are inserted as given.
                buf.append("<request>")
                        .append("<user_id>").append(userId).append("</user_id>")
                        .append("<password>").append(escapeXml(password)).append("</password>")
                        .append("<type>").append(type).append("</type>")
                        .append("<pay_type>").append(card.payType).append("</pay_type>")
                        .append("<card_account>").append(card.cardAccount).append("</card_account>")
                        .append("<card_password>").append(card.cardPassword).append("</card_password>")
                        .append("<card_credit>").append(card.cardCredit).append("</card_credit>")
                        .append("</request>");
                return buf.toString();
            }

        };
        mThread.execute();
    }
    
    /**
     * 查出所需订单号的充值结果
     */
    void queryChargeResult(final String orderId) {
        // Looks up the result of one charge by order id and delivers it as an int status.
        mThread = new ClientTask(OP_QUERY_CHARGE_BY_ORDERID, mListener) {

            @Override
            protected void onFinished(HttpResponse response) throws Exception {
                String body = getResponseBodyAsString(response.getEntity());

                int status = XMLParser.parseQueryChargeResultByOderID(body);
                // The parser signals failure with -1. Every other value is passed to the listener
                // as the order status.
                if (status == -1) {
                    clientDidFailWithError(mClientListener, mOp, SC_UNKNOWN, null);
                } else {
                    clientDidQueryChargeResult(mClientListener, status);
                }
            }

            @Override
            protected boolean shouldAddSessionId() {
                return false;
            }

            @Override
            protected String getRequestBody() {

                StringBuilder buf = new StringBuilder();
                buf.append("<request>")
                .append("<order_id>").append(orderId).append("</order_id>")
                .append("</request>");
                return buf.toString();
            }

        };
        mThread.execute();
    }
    
    /**
     * 查询充值结果(列表)
     */
    void queryChargeResult(final String userId, final int size) {
        // Fetches up to size recent charge results for a user as a list of orders.
        mThread = new ClientTask(OP_QUERY_CHARGE, mListener) {

            @Override
            protected void onFinished(HttpResponse response) throws Exception {
                String body = getResponseBodyAsString(response.getEntity());

                List<Order> orders = XMLParser.parseQueryChargeResult(body);
                if (orders == null) {
                    clientDidFailWithError(mClientListener, mOp, SC_UNKNOWN, null);
                } else {
                    clientDidQueryChargeResult(mClientListener, orders);
                }
            }

            @Override
            protected boolean shouldAddSessionId() {
                return false;
            }

            @Override
            protected String getRequestBody() {

                StringBuilder buf = new StringBuilder();
                // This endpoint takes a criteria root element instead of request.
                buf.append("<criteria>")
                .append("<user_id>").append(userId).append("</user_id>")
                .append("<size>").append(size).append("</size>")
                .append("</criteria>");
                return buf.toString();
            }

        };
        mThread.execute();
    }

    /**
     * Fetches the card configuration. The body carries nothing but the local_version attribute.
     */
    void syncCardInfo(final int localVersion) {
        mThread = new ClientTask(OP_SYNC_CARDINFO, mListener) {

            @Override
            protected void onFinished(HttpResponse response) throws Exception {
                String body = getResponseBodyAsString(response.getEntity());
                CardsVerifications cards = XMLParser.parseSyncCardInfoResult(body);
                if (cards == null) {
                    clientDidFailWithError(mClientListener, mOp, SC_UNKNOWN, null);
                } else {
                    clientDidSyncCardInfo(mClientListener, cards);
                }
            }

            @Override
            protected boolean shouldAddSessionId() {
                return false;
            }

            @Override
            protected String getRequestBody() {

                StringBuilder buf = new StringBuilder();
                buf.append("<request local_version=\"" + localVersion + "\">")
                        .append("</request>");
                return buf.toString();
            }

        };
        mThread.execute();
    }

    /**
     * Fetches a user's detailed purchase records filtered by type. The type is inserted as given.
     */
    void getConsumeDetail(final int uid, final String type) {
        mThread = new ClientTask(OP_GET_CONSUME_DETAIL, mListener) {

            @Override
            protected void onFinished(HttpResponse response) throws Exception {
                final String body = getResponseBodyAsString(response.getEntity());
                List<PurchaseLog> logs = XMLParser.parsePurchaseDetailLog(body);
                if (logs == null) {
                    clientDidFailWithError(mClientListener, mOp, SC_UNKNOWN, null);
                } else {
                    clientDidGetConsumeDetail(mClientListener, logs);
                }

            }

            @Override
            protected boolean shouldAddSessionId() {
                return false;
            }

            @Override
            protected String getRequestBody() {

                StringBuilder buf = new StringBuilder();
                buf.append("<request version=\"1\">")
                   .append("<u_id>").append(uid).append("</u_id>")
                   .append("<type>").append(type).append("</type>")
                   .append("</request>");
                return buf.toString();
            }

        };
        mThread.execute();
    }

    /**
     * Fetches the topic list. The body holds only an empty root element, but because it is
     * non-empty text the request is still sent as a POST.
     */
    void getTopic() {
        mThread = new ClientTask(OP_GET_TOPIC, mListener) {

            @Override
            protected void onFinished(HttpResponse response) throws Exception {
                String body = getResponseBodyAsString(response.getEntity());
                List<TopicItem> item = XMLParser.parseTopicItem(body);
                if (item == null) {

                    clientDidFailWithError(mClientListener, mOp, SC_UNKNOWN, null);
                } else {
                    clientDidGetTopic(mClientListener, item);
                }

            }

            @Override
            protected boolean shouldAddSessionId() {
                return false;
            }

            @Override
            protected String getRequestBody() {
                StringBuilder buf = new StringBuilder();
                buf.append("<request version=\"1\">")
                        .append("</request>");
                return buf.toString();
            }

        };
        mThread.execute();
    }

    /**
     * Like every client* helper below, this checks for a null listener first. That check is what
     * makes cancel silent: a cancelled or listener-less task reaches these helpers and does
     * nothing.
     */
    private void clientDidGetTopic(MarketClientListener client, List<TopicItem> topicList) {
        if (client != null) {
            client.clientDidGetTopic(this, topicList);
        }
    }

    private void clientDidGetConsumeDetail(MarketClientListener client, List<PurchaseLog> purchaseLogList) {
        if (client != null) {
            client.clientDidGetConsumeDetail(this, purchaseLogList);
        }
    }

    private void clientDidSyncCardInfo(MarketClientListener client, CardsVerifications cards) {
        if (client != null) {
            client.clientDidSyncCardInfo(this, cards);
        }
    }

    /**
     * 列表结果
     */
    private void clientDidQueryChargeResult(MarketClientListener client, List<Order> orders) {
        // The two clientDidQueryChargeResult overloads are chosen by argument type. The list comes
        // from the list query and the int status from the order-id query.
        if (client != null) {
            client.clientDidQueryChargeResult(this, orders);
        }
    }
    
    /**
     * 单条结果
     */
    private void clientDidQueryChargeResult(MarketClientListener client, int status) {
        if (client != null) {
            client.clientDidQueryChargeResult(this, status);
        }
    }

    private void clientDidCharge(MarketClientListener client, String result) {
        if (client != null) {
            client.clientDidCharge(this, result);
        }
    }

    private void clientGetMyRating(MarketClientListener client, int myRating) {
        if (client != null) {
            client.clientGetMyRating(this, myRating);
        }
    }

    private void clientSyncBuyLog(MarketClientListener client, List<BuyLog> buyLog) {
        if (client != null) {
            client.clientSyncBuyLog(this, buyLog);
        }
    }

    private void clientGetConsumeSum(MarketClientListener client, Consume consume) {
        if (client != null) {
            client.clientGetConsumeSum(this, consume);
        }
    }

    private void clientGetProductDetail(MarketClientListener client, ProductDetail productDetail) {
        if (client != null) {
            client.clientGetProductDetail(this, productDetail);
        }

    }

    private void clientCheckUpgrade(MarketClientListener client, List<UpgradeInfo> upgradeList) {
        if (client != null) {
            client.clientCheckUpgrade(this, upgradeList);
        }
    }

    private void clientGetDownloadUrl(MarketClientListener client, DownloadInfo downloadInfo) {
        if (client != null) {
            client.clientGetDownloadUrl(this, downloadInfo);
        }
    }

    /**
     * Receives the op so the listener knows which request hit the 277 status.
     */
    private void clientNoEnoughCredit(MarketClientListener client, int op) {
        if (client != null) {
            client.clientNoEnoughCredit(this, op);
        }
    }

    /**
     * Reached for a 204 status on any op, not only on upgrade or detail requests.
     */
    private void clientNoNeedUpdate(MarketClientListener client, int op) {
        if (client != null) {
            client.clientNoNeedUpdate(this, op);
        }
    }

    /**
     * Shared by addComment, addRating and purchase, which differ only in the op passed along.
     */
    private void clientDoneSuccess(MarketClientListener client, int op) {
        if (client != null) {
            client.clientDoneSuccess(this, op);
        }
    }

    private void clientDidGetComments(MarketClientListener client, Comments comments) {
        if (client != null) {
            client.clientDidGetComments(this, comments);
        }
    }

    private void clientDidGetProducts(MarketClientListener client, Products products, int op) {

        if (client != null) {
            client.clientDidGetProducts(this, products, op);
        }
    }

    private void clientDidGetCategory(MarketClientListener client, Categorys categorys) {

        if (client != null) {
            client.clientDidGetCategory(this, categorys);
        }
    }

    private void clientDidGetRecommendProducts(MarketClientListener client, Products products) {
        if (client != null) {
            client.clientDidGetRecommendProducts(this, products);
        }
    }

    /**
     * Called from onPreExecute, so it always comes before the matching success or failure callback
     * of the same task.
     */
    private void clientDidStart(MarketClientListener client, int op) {
        if (client != null) {
            client.clientDidStart(this, op);
        }
    }

    private void clientDidRegistered(MarketClientListener client, int status) {
        if (client != null) {
            client.clientDidRegistered(this, status);
        }
    }

    private void clientDidLogin(MarketClientListener client, LoginItem loginItem) {
        if (client != null) {
            client.clientDidLogin(this, loginItem);
        }
    }

    /**
     * The status is an HTTP code, 401 from login, SC_UNKNOWN or SC_NETWORK, and the error text may
     * be null.
     */
    private void clientDidFailWithError(MarketClientListener client, int op, int status,
            String error) {
        if (client != null) {
            client.clientDidFailWithError(this, op, status, error);
        }
    }

    /**
     * Reached only after onPostExecute has already cleared the session for a 401 status.
     */
    private void clientDidRequireAuthentication(MarketClientListener client) {
        if (client != null) {
            client.clientDidRequireAuthentication(this);
        }
    }

    /**
     * Always returns null, so failures for HTTP statuses of 300 and above reach the listener with
     * a null message.
     */
    private String getHttpError(int statusCode) {
        return null;
    }

    String getUsername() {
        return mUsername;
    }

    /**
     * Read whenever a task builds its client and whenever login derives its key, so it must be set
     * before login is started.
     */
    void setUsername(String username) {
        mUsername = username;
    }

    /**
     * Used with the username for HTTP credentials and in getKey. If it is empty, getKey ignores
     * the username as well.
     */
    void setPassword(String password) {
        mPassword = password;
    }

    /**
     * Only requests created after this call use the new listener. Tasks already running keep the
     * one they captured.
     */
    void setListener(MarketClientListener listener) {
        mListener = listener;
    }

    MarketClientListener getListener() {
        return mListener;
    }

    String getSessionId() {
        return mSessionId;
    }

    /**
     * Called on any 401 status. Afterwards, tasks that would encrypt their body fall back to plain
     * text until login or charge sets a key again.
     */
    void clearSession() {
        mSessionId = null;
        mSessionKey = null;
    }

    public String getUserAgent() {
        return mUserAgent;
    }

    /**
     * Read by each task in doInBackground. An empty value means no User-Agent header is added.
     */
    public void setUserAgent(String userAgent) {
        mUserAgent = userAgent;
    }

}
