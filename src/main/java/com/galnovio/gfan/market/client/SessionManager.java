/*
 * Keeps one process-wide MarketClient behind static methods. Every request wrapper creates the
 * client on first use through init, with empty credentials and the current user agent, then
 * forwards its arguments. Results go to whichever MarketClientListener redirect last installed, so
 * a screen has to redirect before it issues requests. destroy drops the client together with its
 * credentials, while semiDestroy only detaches the listener. A separate login timestamp drives the
 * relogin check.
 */
package com.galnovio.gfan.market.client;

import android.content.Context;
import android.text.TextUtils;

import com.galnovio.gfan.market.model.CardInfo;
import com.galnovio.gfan.market.model.UpgradeInfo;
import com.galnovio.gfan.market.util.Utilities;

import java.util.List;

public class SessionManager {
    private static MarketClient sClient;
    private static String sUserAgent;

    /**
     * This is 30 minutes in milliseconds: 1800 s × 1000 = 1,800,000.
     */
    private static final long TIME_OUT = 1800 * 1000;
    /**
     * It starts at 0, so isNeedRelogin returns true until setLastLoginTime is first called.
     */
    private static long lastLoginTime;

    public static void setLastLoginTime() {
        lastLoginTime = System.currentTimeMillis();
    }

    public static boolean isNeedRelogin() {
        // For example, after a login at time t, the check is true at t + 1,800,001 ms and still
        // false at exactly t + 1,800,000, because the comparison is strict.
        return (System.currentTimeMillis() - lastLoginTime) > TIME_OUT;
    }

    private static void init() {
        // The client copies sUserAgent as it is at this moment. A client created before
        // setUserAgent keeps a null agent until setUserAgent pushes one.
        sClient = new MarketClient();
        sClient.setUsername("");
        sClient.setPassword("");
        sClient.setUserAgent(sUserAgent);
    }

    /**
     * destroy this session
     */
    public static void destroy() {
        // Cancels the current listener's requests and discards the client, so the next call builds
        // a fresh one with empty credentials.
        if (sClient != null) {
            sClient.cancel(sClient.getListener());
            sClient.setListener(null);
            sClient = null;
        }
    }

    public static void semiDestroy() {
        // Cancels and detaches like destroy but keeps the client object and its credentials for
        // the next redirect.
        if (sClient != null) {
            sClient.cancel(sClient.getListener());
            sClient.setListener(null);

        }
    }
    /**
     * update the credential for this session.
     *
     * @param username
     *            the username
     * @param password
     *            the password
     */
    public static void updateCredential(String username, String password) {
        if (sClient == null) {
            init();
        }
        sClient.setUsername(username);
        sClient.setPassword(password);
        // Also calls clearSession, unlike setUserAndPsd, which only sets the two fields.
        sClient.clearSession();
    }

    /**
     * Redirect the client to a new listener, cancelling the requests of the old one.
     *
     * @param listener
     *            the <code>MarketClientListener</code>
     */
    public static void redirect(MarketClientListener listener) {
        if (sClient == null) {
            init();
        }
        // This is a reference comparison. Redirecting to the listener already set keeps its
        // pending requests, while a different listener first has the old one's requests cancelled.
        if (sClient.getListener() != listener) {
            sClient.cancel(sClient.getListener());
            sClient.setListener(listener);
        }
    }

    /**
     * check whether need login for this session.
     *
     * @return true or false
     */
    public static boolean needLogin() {
        // TextUtils.isEmpty counts both a null and an empty session id as not logged in.
        return sClient == null || TextUtils.isEmpty(sClient.getSessionId());
    }

    /**
     * check whether need to go to registration activity for this session.
     *
     * @return true or false
     */
    public static boolean needRegister() {
        // This stays true until a username other than the one init sets has been stored through
        // updateCredential or setUserAndPsd.
        return sClient == null || "".equals(sClient.getUsername());
    }

    /**
     * get the <code>MarketClient</code>.
     *
     * @return the <code>MarketClient</code>
     */
    public static MarketClient getClient() {
        if (sClient == null) {
            init();
        }
        return sClient;
    }

    /**
     * start a Login request.
     */
    public static void login() {
        if (sClient == null) {
            init();
        }
        // Login and register cancel the current listener's outstanding requests before starting.
        // The other wrappers don't cancel, so their requests run side by side.
        sClient.cancel(sClient.getListener());
        sClient.login();
    }

    /**
     * start a registration request with <code>MarketClient</code>
     *
     * @param username
     *            the username
     * @param password
     *            the password
     */
    public static void register(String username, String password, String email, String nickName,
            String phone, String realName, String IDCard) {
        if (sClient == null) {
            init();
        }
        sClient.cancel(sClient.getListener());
        sClient.register(username, password, email, nickName, phone, realName, IDCard);
    }

    public static void getRecommendProducts(int type, int size, int startPosition, int platform,
            String screenSize) {
        if (sClient == null) {
            init();
        }
        sClient.getRecommendProducts(type, size, startPosition, platform, screenSize);
    }

    public static void getCategory(int localVersion, String categoryCord) {
        if (sClient == null) {
            init();
        }
        sClient.getCategory(localVersion, categoryCord);
    }

    public static void getProducts(int size, int startPosition, int platform,
            String screenSize, int orderBy, int categoryId) {
        if (sClient == null) {
            init();
        }
        sClient.getProducts(size, startPosition, platform, screenSize, orderBy, categoryId);
    }

    public static void getComments(int pid, int size, int startPosition) {
        if (sClient == null) {
            init();
        }
        sClient.getComments(pid, size, startPosition);
    }

    public static void addComment(int pid, int uid, String comments) {
        if (sClient == null) {
            init();
        }
        sClient.addComment(pid, uid, comments);
    }

    public static void addRating(int pid, int uid, int stars) {
        if (sClient == null) {
            init();
        }
        sClient.addRating(pid, uid, stars);
    }

    public static void purchase(int uid, int pid, String password) {
        if (sClient == null) {
            init();
        }
        sClient.purchase(uid, pid, password);
    }

    public static void getDownloadUrl(int pid, int uid, int sourceType) {
        if (sClient == null) {
            init();
        }

        // sourceType 1 selects the FromGoogle variant, and any other value uses the regular call.
        // getProductDetail branches the same way.
        if (sourceType == 1) {
            sClient.getDownloadUrlFromGoogle(pid, uid);
        } else {
            sClient.getDownloadUrl(pid, uid);
        }
    }

    public static void search(int size, int startPosition, int platform,
            String screenSize, int orderBy, String keyword) {
        if (sClient == null) {
            init();
        }
        sClient.search(size, startPosition, platform, screenSize, orderBy, keyword);
    }

    public static void checkUpgrade(List<UpgradeInfo> list) {
        if (sClient == null) {
            init();
        }
        sClient.checkUpgrade(list);
    }

    public static void getProductDetail(int localVersion, int pid, int sourceType) {
        if (sClient == null) {
            init();
        }

        if (sourceType == 1) {
            sClient.getProductDetailFromGoogle(localVersion, pid);
        } else {
            sClient.getProductDetail(localVersion, pid);
        }
    }

    public static void getConsumeSum(int uid) {
        if (sClient == null) {
            init();
        }
        sClient.getConsumeSum(uid);
    }

    public static void syncBuyLog(int uid) {
        if (sClient == null) {
            init();
        }

        sClient.syncBuyLog(uid);
    }

    public static void getMyRating(int uid, int pid) {
        if (sClient == null) {
            init();
        }
        sClient.getMyRating(uid, pid);
    }

    public static void charge(String userId, String password, String type, CardInfo card) {
        if (sClient == null) {
            init();
        }
        sClient.charge(userId, password, type, card);
    }

    public static void queryCharge(String userId, int size) {
        if (sClient == null) {
            init();
        }
        sClient.queryChargeResult(userId, size);
    }

    public static void syncCardInfo(int localVersion) {
        if (sClient == null) {
            init();
        }
        sClient.syncCardInfo(localVersion);
    }

    public static void getConsumeDetail(int uid, String type) {
        if (sClient == null) {
            init();
        }
        sClient.getConsumeDetail(uid, type);
    }

    public static void getTopic() {
        if (sClient == null) {
            init();
        }
        sClient.getTopic();
    }

    /**
     * This overload queries by order id, while the other takes a user id and a result size.
     */
    public static void queryCharge(String orderId) {
        if (sClient == null) {
            init();
        }
        sClient.queryChargeResult(orderId);
    }

    /**
     * Cancels pending requests and returns true if a session id already exists. Otherwise it
     * starts a login and returns false.
     */
    private static boolean loginCheck() {
        if (sClient == null) {
            init();
        }
        sClient.cancel(sClient.getListener());
        boolean needLogin = needLogin();
        if (needLogin) {
            sClient.login();
        }
        return !needLogin;
    }

    /**
     * @return the sUserAgent
     */
    public static String getUserAgent() {
        return sUserAgent;
    }

    /**
     * @param context used to build the user agent when it is not set yet.
     */
    public static void setUserAgent(Context context) {
        // The agent is built from the context only once. Later calls reuse it and just push it to
        // the client, which init may have just created.
        if (TextUtils.isEmpty(sUserAgent)) {
            sUserAgent = Utilities.getUserAgent(context);
        }
        if (sClient == null) {
            init();
        }
        sClient.setUserAgent(sUserAgent);
    }
    /**
     * Sets credentials without clearing the session, unlike updateCredential.
     */
    public static void setUserAndPsd(String user, String password) {
        if (sClient == null) {
            init();
        }
        sClient.setUsername(user);
        sClient.setPassword(password);
    }
}
