/*
 * Static helpers for network presence, MD5 hex digests, a timestamp string, clipboard copying, the
 * app version, membership expiry and a persistent device id. isNotExpired and getOrCreateDeviceId
 * read and write the UserData keys "expire" and "deviceId". The constructor stores a Context in a
 * field, but each static method takes its own Context.
 */
package com.dorletec.boss;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

public class Utils {
    private Context context;
    public Utils(Context context){
        this.context=context;
    }

    /**
     * Returns true whenever there is an active, available network. Both branches yield true
     * whatever the network type or roaming state.
     */
    public static boolean hasInternet(Activity act) {
        boolean has = false;
        ConnectivityManager ctrlcenter = (ConnectivityManager) act.getSystemService(act.CONNECTIVITY_SERVICE);
        NetworkInfo nfo = ctrlcenter.getActiveNetworkInfo();
        if (nfo != null && nfo.isAvailable()) {
            if (nfo.isRoaming()) {
                has = nfo.getTypeName().equals("WIFI") ? true : true;
            } else {
                has = nfo.getTypeName().equals("WIFI") ? true : true;
            }
        }
        return has;
    }

    /*
加密函数
pass 密码
noise 随机盐
 */
    public static String Md5kan92(String pass,String noise)
    {
        // Hashes pass followed by noise. The hex from getMD5OfBytes is already lowercase.
        return calculateMd5(pass+noise).toLowerCase();
    }

    /**
     * 将字符串中的数据转换为MD5码
     *
     * @param str 要转换成MD5码的数据
     * @return 将原始数据转换成的32位十六进制的MD5码
     */
    public static String calculateMd5(String str) {
        String md5 = "";
        // Null or empty input returns "" instead of the digest of an empty string.
        if (str != null && str.length() != 0) {
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            byte[] bytes = str.getBytes();
            md5 = getMD5OfBytes(bytes);
        }
        return md5;
    }

    /**
     * 计算byte型数据的MD5码
     *
     * @param data   要计算的MD5码的byte型数据
     * @return 计算得到的MD5码值，32位十六进制数字字符
     */
    public static String getMD5OfBytes(byte[] data) {
        StringBuffer sb = new StringBuffer("");
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] b = md.digest(data); // 16 bytes数据

            String stmp = "";
            for (int n = 0; n < b.length; n++) {
                // Adding 0x100 forces three hex digits, and substring(1) drops the first one so
                // the leading zero is kept. For example, byte 0x0A becomes 0x10A, then "10a", then
                // "0a".
                stmp = Integer.toString((b[n] & 0xFF) + 0x100, 16).substring(1);
                sb.append(stmp);
            }
        } catch (Exception e) {
            // On failure, whatever has been appended so far is returned, which is "" if MD5 is
            // unavailable.
            e.printStackTrace();
        }

        return sb.toString();
    }

    public static String getDate()
    {
        Calendar cal = Calendar.getInstance();
        String year = String.valueOf(cal.get(Calendar.YEAR));
        // Calendar.MONTH is zero-based, hence the +1.
        String month=String.valueOf(cal.get(Calendar.MONTH)+1);
        String day=String.valueOf(cal.get(Calendar.DAY_OF_MONTH));
        String hour=String.valueOf(cal.get(Calendar.HOUR_OF_DAY));
        String minute=String.valueOf(cal.get(Calendar.MINUTE));
        StringBuffer sb = new StringBuffer();
        // Fields are not zero-padded. Month 3, day 5 at 9:07 gives "...-3-5 9:7".
        sb.append(year+"-"+month+"-"+day+" "+hour+":"+minute);
        return sb.toString();
    }

    /**
     * 复制字符串到粘贴板
     *
     * @param act
     * @param str
     */
    public static void SaveToClip(Context act, String str) {

        ClipboardManager cm = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);

        // The clip is created with a null label.
        cm.setPrimaryClip(ClipData.newPlainText(null, str));
    }

    /**
     * 获取当前应用版本信息
     *
     * @param context
     * @return
     */
    public static String getAppVersion(Context context) {
        // This fallback is returned only if the package lookup fails.
        String version = "21.10.26";
        PackageManager manager = context.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            version = info.versionName;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return version;
    }

    /**
     * 判断会员是否在有效期内（未过期返回true）
     *
     * @param context
     * @return
     */
    public static boolean isNotExpired(Context context) {
        UserData userData = new UserData(context);
        String expireText = userData.getDate("expire", "");
        // Expects the form yyyy-MM-dd HH:mm:ss in the default time zone. A missing, empty or
        // malformed value fails to parse and returns false.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date expireDate = df.parse(expireText);
            // Returns true only while the current time is strictly before the expiry.
            return new Date().before(expireDate);
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * 获取设备唯一标识（本地缓存，只生成一次）
     *
     * @param context
     * @return
     */
    public static String getOrCreateDeviceId(Context context) {
        UserData userData = new UserData(context);
        String deviceId = userData.getDate("deviceId", "");
        // A blank or missing id is replaced once by a random UUID with the dashes removed, which
        // is 32 hex characters. It is then saved and reused until the app data is cleared.
        if (deviceId == null || deviceId.trim().length() == 0) {
            deviceId = UUID.randomUUID().toString().replace("-", "");
            userData.saveDate("deviceId", deviceId);
        }
        return deviceId;
    }

    /**
     * 获取设备型号标识
     *
     * @return
     */
    public static String getDeviceModel() {
        // Null build fields become empty, and spaces become underscores. For example, manufacturer
        // "Acme" and model "X 1" give "Acme_X_1".
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        String model = Build.MODEL == null ? "" : Build.MODEL;
        return (manufacturer + "_" + model).replace(" ", "_");
    }

}
