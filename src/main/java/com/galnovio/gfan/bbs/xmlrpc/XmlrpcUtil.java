/*
 * Holds one shared XML-RPC client for the forum endpoint and routes forum calls, raw HTTP requests
 * and session changes through it. On construction, if the preferences report a logged-in user, it
 * restores the saved cookie session, or logs the user out when the stored expiry has passed or is
 * missing. Callers get the instance through get(). logout() closes the client and drops the
 * instance, so the next get() builds a new one that rereads the login state. The request and
 * session methods are synchronized on the instance, and handleXmlRpcFault turns server fault codes
 * into localized messages.
 */
package com.galnovio.gfan.bbs.xmlrpc;

import android.content.Context;
import android.text.TextUtils;

import com.zalmevik.gfan.R;
import com.galnovio.gfan.bbs.common.Utility;
import com.galnovio.gfan.common.PrefUtil;

import java.io.IOException;
import java.util.Calendar;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.cookie.Cookie;
import org.xmlrpc.android.XMLRPCClient;
import org.xmlrpc.android.XMLRPCException;
import org.xmlrpc.android.XMLRPCFault;

public class XmlrpcUtil {

    /**
     * Created when the class loads, set to null by logout() and recreated lazily in get().
     */
    private static XmlrpcUtil sInstance = new XmlrpcUtil();

    /**
     * Null after logout(); every instance method checks it and then returns null or does nothing.
     */
    private XMLRPCClient mClient;

    private XmlrpcUtil() {
        mClient = new XMLRPCClient("http://bbs.forum.example/plugins/dabandeng/mobiquo/mobiquo.php");
        if (PrefUtil.isLogin()) {
            loginWithCookies();
        }
    }

    private void loginWithCookies() {
        // Without loaded preferences nothing is restored, and the client starts with no cookies.
        if (PrefUtil.sPref == null) {
            return;
        }
        // Restore the saved session cookies unless they have expired
        String expirydate = PrefUtil.sPref.getString("expirydate", null);
        if (!TextUtils.isEmpty(expirydate)) {
            Calendar cNow = Calendar.getInstance();
            Calendar cExpiryDate = Calendar.getInstance();
            // The stored value is epoch milliseconds as a decimal string; a non-numeric value
            // makes Long.parseLong throw NumberFormatException out of the constructor.
            cExpiryDate.setTimeInMillis(Long.parseLong(expirydate));
            // compareTo is positive only when now is strictly later than the expiry. For example,
            // a stored "1000" (one second after the epoch) is always past, so the user is logged
            // out; a time equal to now still counts as valid.
            if (cNow.compareTo(cExpiryDate) > 0) {
                PrefUtil.logout();
            } else {
                List<Cookie> cookies = Utility.loadCookies();
                // When no cookies are loaded, the client keeps whatever cookies it has and the
                // login state is left as it is.
                if (cookies != null) {
                    mClient.setCookies(cookies);
                }
            }
        } else {
            // A missing or empty expiry is treated like an expired one.
            PrefUtil.logout();
        }
    }

    public static XmlrpcUtil get() {
        // This is only true after logout() cleared the instance; the new instance repeats the
        // cookie restore in its constructor.
        if (sInstance == null) {
            sInstance = new XmlrpcUtil();
        }
        return sInstance;
    }

    /**
     * Returns the decoded XML-RPC result, or null when the method name is empty or logout() has
     * closed the client. With no arguments, or a null varargs array, it uses call(methodName);
     * otherwise callEx gets the whole argument array.
     */
    public synchronized Object doRequest(final String methodName, final Object... args)
            throws XMLRPCException {
        if (TextUtils.isEmpty(methodName)) {
            return null;
        }
        if (mClient == null) {
            return null;
        }
        if (args == null || args.length == 0) {
            return mClient.call(methodName);
        }
        return mClient.callEx(methodName, args);
    }

    /**
     * Runs an arbitrary HTTP request through the shared client under the same lock as the XML-RPC
     * calls, so the two never overlap; returns null after logout().
     */
    public synchronized HttpResponse getDownloadResponse(HttpUriRequest request)
            throws IOException {
        if (mClient == null) {
            return null;
        }
        return mClient.execute(request);
    }

    /**
     * Only hands basic credentials to the client for later requests; no request is sent and
     * nothing is checked here.
     */
    public synchronized void login(final String username, final String password) {
        if (mClient != null) {
            mClient.setBasicAuthentication(username, password);
        }
    }

    public synchronized void clearCookies() {
        if (mClient != null) {
            mClient.clearCookies();
        }
    }

    /**
     * Cookies are cleared before close, and both mClient and sInstance are nulled. A caller still
     * holding this instance gets null results, while get() hands out a fresh one; a second call
     * does nothing.
     */
    public synchronized void logout() {
        if (mClient != null) {
            mClient.clearCookies();
            mClient.close();
            mClient = null;
            sInstance = null;
        }
    }

    /**
     * Maps fault codes 1 to 11 and 18 to 29 to string resources. Any other code, such as 0 or 12,
     * yields an empty string, so callers must cope with an empty message.
     */
    public static String handleXmlRpcFault(Context ctx, final XMLRPCFault fault) {
        String errMsg = "";
        switch (fault.getFaultCode()) {
            case 1:
                errMsg = ctx.getString(R.string.XML_FAULT_1);
                break;
            case 2:
                errMsg = ctx.getString(R.string.XML_FAULT_2);
                break;
            case 3:
                errMsg = ctx.getString(R.string.XML_FAULT_3);
                break;
            case 4:
                errMsg = ctx.getString(R.string.XML_FAULT_4);
                break;
            case 5:
                errMsg = ctx.getString(R.string.XML_FAULT_5);
                break;
            case 6:
                errMsg = ctx.getString(R.string.XML_FAULT_6);
                break;
            case 7:
                errMsg = ctx.getString(R.string.XML_FAULT_7);
                break;
            case 8:
                errMsg = ctx.getString(R.string.XML_FAULT_8);
                break;
            case 9:
                errMsg = ctx.getString(R.string.XML_FAULT_9);
                break;
            case 10:
                errMsg = ctx.getString(R.string.XML_FAULT_10);
                break;
            case 11:
                errMsg = ctx.getString(R.string.XML_FAULT_11);
                break;
            case 18:
                errMsg = ctx.getString(R.string.XML_FAULT_18);
                break;
            case 19:
                errMsg = ctx.getString(R.string.XML_FAULT_19);
                break;
            case 20:
                errMsg = ctx.getString(R.string.XML_FAULT_20);
                break;
            case 21:
                errMsg = ctx.getString(R.string.XML_FAULT_21);
                break;
            case 22:
                errMsg = ctx.getString(R.string.XML_FAULT_22);
                break;
            case 23:
                errMsg = ctx.getString(R.string.XML_FAULT_23);
                break;
            case 24:
                errMsg = ctx.getString(R.string.XML_FAULT_24);
                break;
            case 25:
                errMsg = ctx.getString(R.string.XML_FAULT_25);
                break;
            case 26:
                errMsg = ctx.getString(R.string.XML_FAULT_26);
                break;
            case 27:
                errMsg = ctx.getString(R.string.XML_FAULT_27);
                break;
            case 28:
                errMsg = ctx.getString(R.string.XML_FAULT_28);
                break;
            case 29:
                errMsg = ctx.getString(R.string.XML_FAULT_29);
                break;
            default:
        }
        return errMsg;
    }
}
