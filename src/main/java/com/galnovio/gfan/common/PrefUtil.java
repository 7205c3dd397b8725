/*
 * Persists the app's settings and account state in the default SharedPreferences through static
 * getters and setters that share one lazily created handle, sPref. Most methods take a Context
 * only so they can call init the first time, then read or write one key with a fixed default. Each
 * setter commits straight away. The market username, password and UID are not stored as plain
 * text: they pass through encrypt to become Base64 text, and decrypt reverses that when they are
 * read. restoreDefault wipes every key but writes the saved credentials back.
 */
package com.galnovio.gfan.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.galnovio.gfan.bbs.xmlrpc.XmlrpcUtil;
import com.galnovio.gfan.market.util.Crypter;
import com.galnovio.gfan.market.util.Utilities;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;

public class PrefUtil {
    /**
     * Read only by isAutoClearCache, which returns false when the key is absent; no method in this
     * class writes this key.
     */
    private static final String P_CLEAR_CACHE = "auto_clear_cache";

    public static final String P_UPDATE_AVAILABLE = "pref.update.available";
    public static final String P_UPDATE_DESC = "pref.update.desc";
    public static final String P_UPDATE_URI = "pref.update.uri";
    public static final String P_UPDATE_VERSION_CODE = "pref.update.version.code";
    public static final String P_UPDATE_VERSION_NAME = "pref.update.version.name";
    /**
     * Holds the Base64 output of encrypt rather than the typed username; getMarketUsername
     * decrypts it back, so writing plain text here directly would not read back correctly.
     */
    public static final String P_MARKET_USERNAME = "pref.market.username";
    public static final String P_MARKET_PASSWORD = "pref.market.password";
    public static final String P_REMEMBER_PASSWORD = "pref.remember.password";
    public static final String P_ISACTIVE = "pref.isActive";
    public static final String P_ISLOGIN = "pref.isLogin";
    public static final String P_SCREEN_SIZE = "pref.screen.size";
    public static final String P_CARD_VERSION = "pref.card.version";
    public static final String P_CATEGORY_VERSION = "pref.category.version";
    public static final String P_UPGRADE_NUM = "pref.upgrade.num";
    /**
     * Stored as the encrypted decimal text of the UID, not as an int, so it has to be read through
     * getUID rather than getInt.
     */
    public static final String P_UID = "pref.uid";
    public static final String P_OS_VERSION = "pref.os.version";

    /**
     * Shared by every method. It stays null until init runs, and clear sets it back to null.
     * Methods that take a Context reinitialise it on demand; login, logout and getEditor do not.
     */
    public static SharedPreferences sPref = null;
    /**
     * The null check makes repeated calls cheap, and later calls keep the first handle whatever
     * Context they pass.
     */
    public static void init(Context context) {
        if (sPref == null) {
            sPref = PreferenceManager.getDefaultSharedPreferences(context);
        }
    }

    /**
     * Only drops the handle; nothing stored is removed. The next call that takes a Context creates
     * the handle again through init.
     */
    public static void clear() {
        sPref = null;
    }

    /**
     * Returns null rather than throwing when init has not run, so callers must check for null
     * before using the editor.
     */
    public static SharedPreferences.Editor getEditor() {
        return sPref == null ? null : sPref.edit();
    }

    /**
     * Resets every preference to its default but keeps the market account. The remember-password
     * flag, UID, login flag, update data and versions are all erased.
     */
    public static void restoreDefault(Context ctx)

    {
        if (sPref == null) {
            init(ctx);
        }
        // Both values are read and decrypted before clearing, because editor.clear removes their
        // keys.
        String username = getMarketUsername(ctx);
        String password = getMarketPassword(ctx);
        SharedPreferences.Editor editor = sPref.edit();
        editor.clear();
        editor.commit();
        // setMarketUsernamePassword skips empty values, so a username or password that was never
        // stored stays absent after the reset.
        setMarketUsernamePassword(ctx,username, password);
    }

    /**
     * Reverses encrypt: the stored Base64 text becomes bytes, and Crypter decrypts them with the
     * shared derived key. Empty input, a failed Base64 decode or a null result from Crypter all
     * return "" instead of null.
     */
    private static String decrypt(String ciphertext) {
        if (TextUtils.isEmpty(ciphertext)) {
            return "";
        }

        byte[] cipherbyte = Base64.decodeBase64(Utilities.getUTF8Bytes(ciphertext));
        if (cipherbyte == null) {
            return "";
        }

        Crypter crypter = new Crypter();
        // The key is the MD5 digest of the MD5 digest of a fixed string, which gives a 16-byte
        // array. encrypt derives the key the same way, and the two must stay identical or stored
        // values can no longer be read.
        byte[] plaindata = crypter.decrypt(cipherbyte,
                DigestUtils.md5(DigestUtils.md5("PLACEHOLDER_KEY".getBytes())));

        return plaindata == null ? "" : Utilities.getUTF8String(plaindata);
    }

    /**
     * Returns null for null input. Otherwise the UTF-8 bytes are encrypted with the same derived
     * key as decrypt, and the result is Base64 encoded so it can be stored as a preference string.
     */
    private static String encrypt(String plaindata) {
        if (plaindata == null) {
            return null;
        }
        byte[] plaindatabyte = Utilities.getUTF8Bytes(plaindata);
        Crypter crypter = new Crypter();
        byte[] cipherDataBytes = crypter.encrypt(plaindatabyte,
                DigestUtils.md5(DigestUtils.md5("PLACEHOLDER_KEY".getBytes())));

        // Base64 output is plain ASCII, so turning it into a UTF-8 string loses nothing, and
        // decrypt can turn it back into the same bytes.
        return Utilities.getUTF8String(Base64.encodeBase64(cipherDataBytes));
    }

    public static String getMarketUsername(Context ctx) {
        if (sPref == null) {
            init(ctx);
        }
        String username = sPref.getString(P_MARKET_USERNAME, null);
        // A missing key returns "" without calling decrypt. A stored value that cannot be decoded
        // also returns "", so callers cannot tell the two cases apart.
        return username == null ? "" : decrypt(username);
    }

    public static String getMarketPassword(Context ctx) {
        if (sPref == null) {
            init(ctx);
        }
        String password = sPref.getString(P_MARKET_PASSWORD, null);
        return password == null ? "" : decrypt(password);
    }

    /**
     * Writes only the arguments that are non-empty, so passing "" or null for one of them leaves
     * its stored value as it was. Both writes go out in one commit.
     */
    public static void setMarketUsernamePassword(Context ctx,
            String username, String password) {
        if (sPref == null) {
            init(ctx);
        }
        Editor editor = sPref.edit();
        if (!TextUtils.isEmpty(username)) {
            editor.putString(P_MARKET_USERNAME, encrypt(username));
        }
        if (!TextUtils.isEmpty(password)) {
            editor.putString(P_MARKET_PASSWORD, encrypt(password));
        }
        editor.commit();
    }

    public static boolean shouldRememberPassword(Context ctx) {
        if (sPref == null) {
            init(ctx);
        }
        return sPref.getBoolean(P_REMEMBER_PASSWORD, false);
    }
    
    public static boolean isAutoClearCache(Context ctx) {
        if (sPref == null) {
            init(ctx);
        }
        return sPref.getBoolean(P_CLEAR_CACHE, false);
    }    

    public static void setRememberPassword(Context ctx, boolean shouldRememberPassword) {
        if (sPref == null) {
            init(ctx);
        }
        Editor editor = sPref.edit();
        editor.putBoolean(P_REMEMBER_PASSWORD, shouldRememberPassword);
        editor.commit();
    }

    public static void setUID(Context ctx, int uid) {
        if (sPref == null) {
            init(ctx);
        }
        Editor editor = sPref.edit();
        // A UID of zero or below is not written, but commit still runs, so any UID stored earlier
        // stays in place.
        if (uid > 0) {
            editor.putString(P_UID, encrypt(String.valueOf(uid)));
        }
        editor.commit();
    }

    public static int getUID(Context ctx) {
        if (sPref == null) {
            init(ctx);
        }
        String uid = sPref.getString(P_UID, null);
        // Returns -1 when no UID has been stored. If a stored value decrypts to "",
        // Integer.parseInt throws NumberFormatException.
        return uid == null ? -1 : Integer.parseInt(decrypt(uid));
    }

    public static boolean isActive(Context ctx) {
        if (sPref == null) {
            init(ctx);
        }
        return sPref.getBoolean(P_ISACTIVE, false);
    }

    public static void setIsActive(Context ctx, boolean isActive) {
        if (sPref == null) {
            init(ctx);
        }
        Editor editor = sPref.edit();
        editor.putBoolean(P_ISACTIVE, isActive);
        editor.commit();
    }

    public static boolean isLogin(Context ctx) {
        if (sPref == null) {
            init(ctx);
        }
        return sPref.getBoolean(P_ISLOGIN, false);
    }

    /**
     * Takes no Context, so it cannot initialise the handle and reports false until init has run.
     */
    public static boolean isLogin() {
        return sPref == null ? false : sPref.getBoolean(P_ISLOGIN, false);
    }
    
    /**
     * Takes no Context and does not check sPref, so init must have run first or this throws
     * NullPointerException. logout has the same precondition.
     */
    public static void login() {
        Editor editor = sPref.edit();
        editor.putBoolean(P_ISLOGIN, true);
        editor.commit();
    }

    public static void logout() {
        Editor editor = sPref.edit();
        editor.putBoolean(P_ISLOGIN, false);
        editor.commit();
        // Cookies are cleared only after the logged-out flag is committed.
        XmlrpcUtil.get().clearCookies();
    }

    public static String getScreenSize(Context ctx) {
        if (sPref == null) {
            init(ctx);
        }
        // Returned when no size has been stored: two numbers joined by '#', the format a caller
        // must use for setScreenSize.
        return sPref.getString(P_SCREEN_SIZE, "240#432");
    }

    public static void setScreenSize(Context ctx, String screenSize) {
        if (sPref == null) {
            init(ctx);
        }
        Editor editor = sPref.edit();
        editor.putString(P_SCREEN_SIZE, screenSize);
        editor.commit();
    }

    public static void setCardVersion(Context ctx, int version) {
        if (sPref == null) {
            init(ctx);
        }
        Editor editor = sPref.edit();
        editor.putInt(P_CARD_VERSION, version);
        editor.commit();
    }

    public static int getCardVersion(Context ctx) {
        if (sPref == null) {
            init(ctx);
        }
        // -1 means no card version has been stored yet; getCategoryVersion uses the same default.
        return sPref.getInt(P_CARD_VERSION, -1);
    }

    public static void setCategoryVersion(Context ctx, int version) {
        if (sPref == null) {
            init(ctx);
        }
        Editor editor = sPref.edit();
        editor.putInt(P_CATEGORY_VERSION, version);
        editor.commit();
    }

    public static int getCategoryVersion(Context ctx) {
        if (sPref == null) {
            init(ctx);
        }
        return sPref.getInt(P_CATEGORY_VERSION, -1);
    }
    public static int getUpgradeNum(Context ctx){
        if (sPref == null) {
            init(ctx);
        }
        // 0 is returned until setUpgradeNum stores a count.
        return sPref.getInt(P_UPGRADE_NUM, 0);
    }
    public static void setUpgradeNum(Context ctx,int num){
        if (sPref == null) {
            init(ctx);
        }
        Editor editor = sPref.edit();
        editor.putInt(P_UPGRADE_NUM, num);
        editor.commit();
    }  
    public static boolean isUpdateAvailable(Context ctx){
        if (sPref == null) {
            init(ctx);
        }
        return sPref.getBoolean(P_UPDATE_AVAILABLE, false);
    }
    public static void setUpdateAvailable(Context ctx,boolean update){
        if (sPref == null) {
            init(ctx);
        }
        Editor editor = sPref.edit();
        editor.putBoolean(P_UPDATE_AVAILABLE, update);
        editor.commit();
    }    
    public static int getUpdateVersionCode(Context ctx){
        if (sPref == null) {
            init(ctx);
        }
        // 0 is returned until setUpdateVersionCode stores a value. The update description, URI and
        // version name below default to "" in the same way.
        return sPref.getInt(P_UPDATE_VERSION_CODE, 0);
    }
    public static void setUpdateVersionCode(Context ctx,int versionCode){
        if (sPref == null) {
            init(ctx);
        }
        Editor editor = sPref.edit();
        editor.putInt(P_UPDATE_VERSION_CODE, versionCode);
        editor.commit();
    } 
    public static String getUpdateDesc(Context ctx){
        if (sPref == null) {
            init(ctx);
        }
        return sPref.getString(P_UPDATE_DESC, "");
    }
    public static void setUpdateDesc(Context ctx, String desc){
        if (sPref == null) {
            init(ctx);
        }
        Editor editor = sPref.edit();
        editor.putString(P_UPDATE_DESC, desc);
        editor.commit();
    }     
    public static String getUpdateUri(Context ctx){
        if (sPref == null) {
            init(ctx);
        }
        return sPref.getString(P_UPDATE_URI, "");
    }
    public static void setUpdateUri(Context ctx, String uri){
        if (sPref == null) {
            init(ctx);
        }
        Editor editor = sPref.edit();
        editor.putString(P_UPDATE_URI, uri);
        editor.commit();
    }
    public static String getUpdateVersionName(Context ctx){
        if (sPref == null) {
            init(ctx);
        }
        return sPref.getString(P_UPDATE_VERSION_NAME, "");
    }
    public static void setUpdateVersionName(Context ctx, String versionName){
        if (sPref == null) {
            init(ctx);
        }
        Editor editor = sPref.edit();
        editor.putString(P_UPDATE_VERSION_NAME, versionName);
        editor.commit();
    }       
}
