/*
 * Turns text into a local mp3 path for playback. speak trims the text, then on a background thread
 * looks for a cached file named by an MD5 of the text and voice settings. On a miss it posts a
 * signed JSON request, decodes the base64 audio, writes it to a temp file and renames it into
 * place. Results and errors reach the listener on mainHandler when one is given, otherwise on the
 * worker thread. The executor has a single thread, so requests are handled one at a time in
 * submission order.
 */
package com.dorletec.boss;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * 云端配音：以 JSON POST 请求合成语音，结果缓存为本地 mp3。
 * - time：秒级时间戳
 * - sign：MD5(time + 盐值)
 * - version：根据设备品牌传 harmony 或 android
 */
public final class CloudTtsHelper {

    private static final String TAG = "CloudTtsHelper";

    private static final String TTS_API = "http://api.example/nfc/peiyin/tts_synthesize.php";
    private static final String OPENID = "00000000000";
    private static final int UID = 5904;

    private static final String VOICE = "zh-CN-XiaoxiaoNeural";
    private static final String STYLE = "normal";

    private static final String CACHE_DIR = "tts_cache";
    /**
     * One worker thread runs every lookup and write, so two requests from this class never write
     * the same cache file at once.
     */
    private static final ExecutorService EXEC = Executors.newSingleThreadExecutor();

    public interface PlayListener {
        void onReady(String localPath);
        void onError(String msg);
    }

    private CloudTtsHelper() {}

    public static void speak(Context context, String text, Handler mainHandler, PlayListener listener) {
        // A null context or blank text returns silently, without calling the listener.
        if (context == null || text == null || text.trim().isEmpty()) return;
        final Context appCtx = context.getApplicationContext();
        final String trimmed = text.trim();
        EXEC.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    File cached = getCachedFile(appCtx, trimmed);
                    // A missing or zero-length file counts as a miss, so an empty file is fetched
                    // again rather than played.
                    if (isValidCacheFile(cached)) {
                        notifyReady(mainHandler, listener, cached.getAbsolutePath());
                        return;
                    }
                    File fetched = fetchAndCache(appCtx, trimmed);
                    if (isValidCacheFile(fetched)) {
                        notifyReady(mainHandler, listener, fetched.getAbsolutePath());
                    } else {
                        notifyError(mainHandler, listener, "语音合成失败");
                    }
                } catch (Exception e) {
                    Log.w(TAG, "speak failed", e);
                    String msg = e.getMessage() != null ? e.getMessage() : "语音合成异常";
                    notifyError(mainHandler, listener, msg);
                }
            }
        });
    }

    private static void notifyReady(Handler mainHandler, final PlayListener listener, final String path) {
        // With a handler the callback runs on that handler's thread; without one it runs directly
        // on the executor thread.
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) listener.onReady(path);
                }
            });
        } else if (listener != null) {
            listener.onReady(path);
        }
    }

    private static void notifyError(Handler mainHandler, final PlayListener listener, final String msg) {
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) listener.onError(msg);
                }
            });
        } else if (listener != null) {
            listener.onError(msg);
        }
    }

    private static boolean isValidCacheFile(File f) {
        return f != null && f.isFile() && f.length() > 0;
    }

    private static File getCacheDir(Context context) {
        File dir = new File(context.getCacheDir(), CACHE_DIR);
        // A failed mkdirs is only logged. The later write into this directory then throws, and
        // speak reports that through onError.
        if (!dir.exists() && !dir.mkdirs()) {
            Log.w(TAG, "mkdirs failed: " + dir.getAbsolutePath());
        }
        return dir;
    }

    private static String cacheKey(String text) {
        // Voice, style and the fixed zero rate and pitch are part of the key. Changing any of them
        // yields a different file name instead of reusing old audio.
        String key = text + "|" + VOICE + "|" + STYLE + "|0|0";
        return MD5Util.Md5(key);
    }

    static File getCachedFile(Context context, String text) {
        return new File(getCacheDir(context), cacheKey(text) + ".mp3");
    }

    private static File fetchAndCache(Context context, String text) throws Exception {
        // Unlike the list request, time here is in seconds. The sign is the MD5 of that number's
        // decimal text followed by a fixed salt.
        long time = System.currentTimeMillis() / 1000L;
        String sign = MD5Util.Md5(String.valueOf(time) + "YOUR_SIGN_SALT");

        JSONObject body = new JSONObject();
        body.put("uid", UID);
        body.put("openid", OPENID);
        body.put("time", time);
        body.put("sign", sign);
        body.put("version", resolvePlatformVersion());
        body.put("text", text);
        body.put("voice", VOICE);
        body.put("style", STYLE);
        body.put("rate", 0);
        body.put("pitch", 0);

        String result = HttpToolkit.postJson(TTS_API, body.toString());
        if (result == null || result.trim().isEmpty()) {
            throw new Exception("网络无响应");
        }

        JSONObject resp = new JSONObject(result.trim());
        int code = resp.optInt("code", -1);
        // Code 40201 gets its own default message. Any other code but 200 throws with the server's
        // msg, or a text carrying the code, such as "合成失败 code=500".
        if (code == 40201) {
            throw new Exception(resp.optString("msg", "配音余额不足"));
        }
        if (code != 200) {
            throw new Exception(resp.optString("msg", "合成失败 code=" + code));
        }

        JSONObject data = resp.optJSONObject("data");
        if (data == null) {
            throw new Exception("响应缺少 data");
        }
        String base64 = data.optString("audio_base64", "");
        if (base64.isEmpty()) {
            throw new Exception("响应缺少音频数据");
        }

        // Base64.decode throws IllegalArgumentException on malformed input, and speak reports that
        // as an error.
        byte[] audio = Base64.decode(base64, Base64.DEFAULT);
        if (audio == null || audio.length == 0) {
            throw new Exception("音频解码失败");
        }

        File target = getCachedFile(context, text);
        // Writing to a .tmp sibling first means an interrupted write never leaves a truncated file
        // under the final name that the cache check would accept.
        File tmp = new File(target.getParentFile(), target.getName() + ".tmp");
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(tmp);
            fos.write(audio);
            fos.flush();
        } finally {
            if (fos != null) {
                try { fos.close(); } catch (Exception ignored) {}
            }
        }
        // The old file is removed before the rename. If the rename still fails, the exception
        // makes speak report an error, and the cache entry stays missing.
        if (target.exists() && !target.delete()) {
            Log.w(TAG, "delete old cache failed");
        }
        if (!tmp.renameTo(target)) {
            throw new Exception("缓存写入失败");
        }
        return target;
    }

    /** HUAWEI / HONOR 设备的 version 传 harmony，其余传 android。 */
    private static String resolvePlatformVersion() {
        // Brand and manufacturer are lower-cased and matched by substring, so both "HUAWEI" and
        // "Honor" select harmony; a null field counts as empty.
        String brand = Build.BRAND != null ? Build.BRAND.toLowerCase() : "";
        String manufacturer = Build.MANUFACTURER != null ? Build.MANUFACTURER.toLowerCase() : "";
        if (brand.contains("huawei") || brand.contains("honor")
                || manufacturer.contains("huawei") || manufacturer.contains("honor")) {
            return "harmony";
        }
        return "android";
    }
}
