/*
 * Static helpers shared across the market code. They parse server strings leniently into numbers
 * with defaults, compare versions, and format sizes and download counts. Others build paths under
 * the app cache directory, such as the screenshot cache files that the download thread fills. The
 * rest launch install, uninstall and open intents, hash bytes with MD5, and decode bitmaps,
 * turning landscape images to portrait.
 */
package com.galnovio.gfan.market.util;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.zalmevik.gfan.R;
import com.galnovio.gfan.market.download.LocalDownloadInfo;
import com.galnovio.gfan.market.model.BuyLog;
import com.galnovio.gfan.market.model.ProductItem;
import com.galnovio.gfan.market.model.Screenshot;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.List;
import java.util.StringTokenizer;

public class Utilities {

    /**
     * Only these four characters are escaped; a percent sign or non-ASCII text passes through
     * unchanged. Example: "a b[1]" becomes "a%20b%5B1%5D".
     */
    public static String escapeSpecialCharForUrlSegments(final String src) {
        return src.replace(" ", "%20").replace("[", "%5B").replace("]", "%5D").replace("|", "%7C");
    }

    /**
     * A null string gives an empty array. The fallback yields Java's modified UTF-8, and an overly
     * long string makes writeUTF throw, which gives an empty array.
     */
    public static byte[] getUTF8Bytes(String string) {
        if (string == null){
            return new byte[0];
        }
        byte[] buff;
        try {
            buff = string.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException ex) {
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(bos);
                dos.writeUTF(string);
                byte[] jdata = bos.toByteArray();
                bos.close();
                dos.close();
                // Skip the two-byte length prefix written by writeUTF.
                buff = new byte[jdata.length - 2];
                System.arraycopy(jdata, 2, buff, 0, buff.length);
            }
            catch (IOException e) {
                buff = new byte[0];
            }
        }
        return buff;
    }

    public static String getUTF8String(byte[] b){
        return (b == null  ? "" : getUTF8String(b, 0, b.length));
    }

    /**
     * Returns "" for a null array or an unsupported encoding. A start or length out of range still
     * throws from the String constructor.
     */
    public static String getUTF8String(byte[] b, int start, int length) {
        String s = "";
        try{
            s = (b==null ? "" : new String(b, start, length, "UTF-8"));
        } catch(UnsupportedEncodingException uex){
        }
        return s;
    }

    /**
     * Parses as a long and then narrows to int, so out-of-range values wrap: "4294967297" becomes
     * 1. Example with a radix: getInt(16, "ff") gives 255. A null, empty or malformed string gives
     * defaultValue.
     */
    public static int getInt(int radix, String value, int defaultValue){
        int myInt;
        try{
            myInt = (null == value ? defaultValue : (int)Long.parseLong(value.trim(), radix));
        } catch(NumberFormatException nfe){
            myInt = defaultValue;
        }
        return myInt;
    }

    public static int getInt(int radix, String value){
        return getInt(radix, value, 0);
    }

    public static int getInt(String value, int defaultValue){
        return getInt(10, value, defaultValue);
    }

    /**
     * A null or malformed string gives 0.
     */
    public static float getFloat(String value) {
        float f;
        try {
            f = null == value ? 0 : Float.parseFloat(value.trim());
        } catch (NumberFormatException nfe) {
            f = 0;
        }

        return f;
    }

    /**
     * Any nonzero integer counts as true; the text "true" fails to parse, gives 0, and so returns
     * false.
     */
    public static boolean getBoolean(String value){
        return getInt(value) != 0;
    }

    public static int getInt(String value){
        return getInt(10, value);
    }

    public static long getLong(String value){
        long l;
        try{
            l = (null == value ? 0 : Long.parseLong(value.trim()));
        } catch(NumberFormatException nfe){
            l = 0;
        }
        return l;
    }

    /**
     * The sign of the result is what matters. Parts are compared numerically, so "1.10" against
     * "1.9" gives 1. If the shared parts are equal, the version with more parts is larger: "1.2"
     * against "1.2.0" gives -1. A non-numeric part counts as 0, so "1.2a" against "1.2" gives -2.
     */
    public static int compareVersion(String v1, String v2){
       String[] partsV1 = v1.split("\\.");
       String[] partsV2 = v2.split("\\.");
       int res = 0;
       int len1 = partsV1.length;
       int len2 = partsV2.length;
       for(int i = 0; i < len1; i++){
           if(i >= len2){
               break;
           }
           else{
               res = getInt(partsV1[i]) - getInt(partsV2[i]);
               if(0 != res){
                   break;
               }
           }
       }
       if(0 == res){
           res = len1- len2;
       }
       return res;
    }

    /**
     * Uses 1024 steps with up to two decimals and drops trailing zeros. Example: 1536 gives
     * "1.5KB" and 1024 gives "1KB".
     */
    public static String getSizeString(long size) {
        if (size < 1024) {
            return size + "B";
        }
        if (size < 1024 * 1024) {
            return new DecimalFormat("###0.##").format(size / 1024f) + "KB";
        }
        if (size < 1024 * 1024 * 1024) {
            return new DecimalFormat("###0.##").format(size / (1024f * 1024f)) + "MB";
        }

        return new DecimalFormat("#######0.##").format(size / (1024f * 1024f * 1024f)) + "GB";
    }

    /**
     * Returns cacheDir/aMarket/<pId>. Permissions are set on the directory only when this call
     * creates it, but on the file path every time. The file itself is not created.
     */
    public static File getLocalTempPath(ProductItem productItem, Context context) {
        final File cacheDir = context.getCacheDir();
        final File file = new File(cacheDir, "/aMarket/"+productItem.pId);
        if (!file.getParentFile().exists()){
            file.getParentFile().mkdirs();
            doChmod(file.getParentFile());
        }
        doChmod(file);
        return file;
    }
    public static File getLocalTempPath(Context context) {
        final File file = new File(context.getCacheDir(), "/aMarket/");
        if (!file.exists()){
            file.mkdirs();
        }
        doChmod(file);
        return file;
    }
    /**
     * The result has the form model/release/app name/version. A null versionName becomes "1.0.0",
     * but a failed package lookup leaves curVersion null, and StringBuilder then appends "null".
     */
    public static String getUserAgent(Context ctx){
        String curVersion = null;
          try{
              PackageManager pm = ctx.getPackageManager();
              PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(),0);
              curVersion = pi.versionName;
              if(curVersion==null){
                  curVersion="1.0.0";
              }
          }
          catch ( PackageManager.NameNotFoundException e ){

          }
          StringBuilder buf = new StringBuilder();
        buf.append(Build.MODEL)
           .append('/')
           .append(Build.VERSION.RELEASE)
           .append('/')
           .append(ctx.getString(R.string.useragent_app_name))
           .append('/')
           .append(curVersion);
        return buf.toString();
    }

    /**
     * A case-insensitive linear scan of every installed package.
     */
    public static boolean isInstalled(Context context, String pkgName) {
        List<PackageInfo> info = context.getPackageManager().getInstalledPackages(PackageManager.GET_ACTIVITIES);
        boolean flag = false;
        for (PackageInfo pInfo : info) {
            if (pkgName.equalsIgnoreCase(pInfo.packageName)) {
                flag = true;
                break;
            }
        }
        return flag;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    /**
     * Files sit directly in the cache directory: id 42 at position 3 maps to "screenshot42_3".
     */
    public static File getCacheFile(Context context, Screenshot screenshot) {
        return new File(context.getCacheDir(), "screenshot" + screenshot.id + "_" + screenshot.position);
    }

    /**
     * Icons use position 0, so a product's icon shares a cache file with its screenshot at
     * position 0.
     */
    public static File getCacheFileIcon(Context context, ProductItem product) {
        Screenshot screenshot = new Screenshot();
        screenshot.id = product.pId;
        screenshot.position = 0;
        return getCacheFile(context, screenshot);
    }

    public static boolean haveBuy(int pid, List<BuyLog> buyLogList) {
        boolean isIn = false;
        for (BuyLog log : buyLogList) {
            if (pid == log.pId) {
                isIn = true;
                break;
            }
        }
        return isIn;
    }

    public static void killProcess(Context context) {
        Log.i(Constants.TAG, "killProcess");
        String packageName = context.getPackageName();
        try {
            String processId = "";
            String inline = "";
            Runtime r = Runtime.getRuntime();
            // Reads the output of ps until the first line containing the package name, a plain
            // substring match.
            Process p = r.exec("ps");
            BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
            while ((inline = br.readLine()) != null) {
                if (inline.contains(packageName)) {
                    Log.i(Constants.TAG, "" + inline);
                    break;
                }
            }
            br.close();
            if (inline == null) { // no line names this process
                return;
            }
            // The second column of the ps line is the process id.
            StringTokenizer processInfoTokenizer = new StringTokenizer(inline);
            int count = 0;
            while (processInfoTokenizer.hasMoreTokens()) {
                count++;
                processId = processInfoTokenizer.nextToken();
                if (count == 2) {
                    break;
                }
            }
            Log.e(Constants.TAG, "kill process : " + processId);
            // -15 sends SIGTERM to the id taken from that line.
            p = r.exec("kill -15 " + processId);

        } catch (IOException ex) {
            Log.e(Constants.TAG, "" + ex.getStackTrace());
        }
    }
    
    /**
     * Does nothing if the file is missing. The file is made readable before being handed to the
     * package installer. The context must be a ContextWrapper, and NEW_TASK lets a non-activity
     * context start the activity.
     */
    public static void installAPK(Context context, String filePath) {   
        File file = new File(filePath);
        if (file.exists()) {
            doChmod(file);

            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            ((ContextWrapper)context).startActivity(i);
        }
    }

    /**
     * Runs chmod as a child process and drains its output until end of stream before destroying
     * it. Failures are only printed.
     */
    private static void doChmod(File file) {
        try {
            final Process proc = Runtime.getRuntime().exec(new String[] {"chmod", "755", file.getAbsolutePath()});
            if (proc != null) {
                final BufferedReader is = new BufferedReader(new InputStreamReader(proc.getInputStream()));
                while (is.readLine() != null) {}
                is.close();
                proc.destroy();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    public static void installAPK(Context context, LocalDownloadInfo info) {   

        String installPath = info.sFilePath + File.separator + info.sFileName;
        installAPK(context, installPath);
    }

    /**
     * ACTION_DELETE with a package: URI opens the system uninstall prompt for that package.
     */
    public static void uninstallAPK(Context context, String pkgName) {
        Uri packageURI = Uri.parse("package:" + pkgName);
        Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
        uninstallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ((ContextWrapper)context).startActivity(uninstallIntent);
    }

    public static void openAPK(Context context, String pkgName) {
        PackageManager pm = context.getPackageManager();
        // This returns null when the package is not installed or has no launchable activity, and
        // the toast reports that case.
        Intent i = pm.getLaunchIntentForPackage(pkgName);
        if (i != null) {
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ((ContextWrapper)context).startActivity(i);
        } else {
            Toast.makeText(context, R.string.open_apk_error_no_launch, Toast.LENGTH_SHORT).show();
        }
    }

    public static String getZHStr(String cord) {
        if (cord.equals("app")) {
            
        }
        return "";
    }
    
    public static String getMD5(File file) {
        return "";
    }
    
    /**
     * Returns 32 lowercase hex characters; bytes below 16 get a leading zero, so 0x0a becomes
     * "0a". The empty string is returned only when MD5 is unavailable.
     */
    public static String getMD5(byte[] bytes) {
        String md5Str = "";
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] md5Bytes = md5.digest(bytes);
            StringBuffer hexValue = new StringBuffer();
            for (int m = 0; m < md5Bytes.length; m++) {
                int val = md5Bytes[m] & 0xff;
                if (val < 16)
                    hexValue.append("0");
                hexValue.append(Integer.toHexString(val));
            }
            md5Str = hexValue.toString();
            return md5Str;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return md5Str;
    }

    public static boolean deleteAPK(LocalDownloadInfo info) {
        File file = new File(info.sFilePath + File.separator + info.sFileName);
        // Returns false when the file is missing or cannot be deleted.
        return file.delete();
    }

    public static int getOSVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * A fixed file name under the aMarket cache directory. Only the directory is created here.
     */
    public static File getUpdateFileLocalPath(Context context) {
        final File cacheDir = context.getCacheDir();
        final File file = new File(cacheDir, "/aMarket/GFanMobile.apk");
        if (!file.getParentFile().exists()){
            file.getParentFile().mkdirs();
            doChmod(file.getParentFile());
        }
        return file;
    }
    
    /**
     * Returns null when the file cannot be decoded or memory runs out, because the
     * OutOfMemoryError is swallowed.
     */
    public static Bitmap createFromPath(File file) {
        Bitmap bm = null;
        BitmapFactory.Options factoryOptions = new BitmapFactory.Options();
        factoryOptions.inPurgeable = true;
        factoryOptions.inTempStorage = new byte[16 * 1024];
        try {
            bm = BitmapFactory.decodeFile(file.getAbsolutePath(), factoryOptions);
        } catch (OutOfMemoryError e) {
        }
        return bm;
    }
    
    public static Bitmap createFromPathRotate(File file) {
        BitmapFactory.Options factoryOptions = new BitmapFactory.Options();
        factoryOptions.inPurgeable = true;
        factoryOptions.inTempStorage = new byte[16 * 1024];
        
        Bitmap tempBM = null;
        try {
            tempBM = BitmapFactory.decodeFile(file.getAbsolutePath(), factoryOptions);
        } catch (OutOfMemoryError e) {
        }
        // A landscape bitmap is turned 90 degrees, so 800x480 becomes 480x800. The result is
        // always portrait or square.
        if (tempBM != null && tempBM.getWidth() > tempBM.getHeight()) {
            Matrix m = new Matrix();
            m.postRotate(90, 0, 0);
            tempBM = Bitmap.createBitmap(tempBM, 0, 0, tempBM.getWidth(), tempBM.getHeight(), m, true);
        }
        return tempBM;
    }
    
    public static Bitmap createFromPathHalf(File file) {
        BitmapFactory.Options factoryOptions = new BitmapFactory.Options();
        factoryOptions.inPurgeable = true;
        factoryOptions.inTempStorage = new byte[16 * 1024];
        // Asks the decoder to subsample each dimension by 3 before the same landscape rotation.
        factoryOptions.inSampleSize = 3;
        
        Bitmap tempBM = null;
        try {
            tempBM = BitmapFactory.decodeFile(file.getAbsolutePath(), factoryOptions);
        } catch (OutOfMemoryError e) {
        }
        if (tempBM != null && tempBM.getWidth() > tempBM.getHeight()) {
            Matrix m = new Matrix();
            m.postRotate(90, 0, 0);
            tempBM = Bitmap.createBitmap(tempBM, 0, 0, tempBM.getWidth(), tempBM.getHeight(), m, true);
        }
        return tempBM;
    }

    /**
     * Reads the whole "channel" asset as UTF-8 and trims surrounding whitespace. A missing asset
     * gives "".
     */
    public static String getChannelDID(Context context) {
        String result = "";
        try {
            AssetManager am = context.getAssets();
            BufferedInputStream bis = new BufferedInputStream(am.open("channel"));
            byte[] buff = new byte[bis.available()];
            bis.read(buff);
            bis.close();
            result = new String(buff, "utf-8");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result.trim();
    }

    /**
     * Each range includes its lower bound and excludes its upper bound: 50 and 99 give "50-100",
     * 250000 gives ">250,000", and negative counts give "<50".
     */
    public static String getDownloadInterval(int downloadNum) {
        return downloadNum < 50 ? "<50" : downloadNum >= 50 && downloadNum < 100 ? "50-100" : downloadNum >= 100
                && downloadNum < 500 ? "100-500" : downloadNum >= 500 && downloadNum < 1000 ? "500-1,000"
                : downloadNum >= 1000 && downloadNum < 5000 ? "1,000-5,000" : downloadNum >= 5000
                        && downloadNum < 10000 ? "5,000-10,000" : downloadNum >= 10000 && downloadNum < 50000 ? "10,000-50,000"
                        : downloadNum >= 50000 && downloadNum < 250000 ? "50,000-250,000" : ">250,000";
    }
}
