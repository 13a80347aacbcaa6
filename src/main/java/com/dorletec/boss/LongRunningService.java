/*
 * Keeps a foreground service running while boss countdown timers are active, checking them once
 * per second and sounding reminders and refresh alerts. A Timer thread posts each tick to
 * mHandler, where checkBossReminders loads the collections and broadcasts a local "smart",
 * "playmusic" or "vibrate" alert for each timer that enters the reminder window or expires, then
 * reschedules or clears the expired ones. CommandReceiver turns those broadcasts back into
 * mHandler messages that play an asset sound, vibrate, or speak text through system TTS or cloud
 * TTS. After each tick the notification is reposted when its text changes, and the service stops
 * itself once no timer is active.
 */
package com.dorletec.boss;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.baidu.tts.client.SpeechSynthesizer;
import com.baidu.tts.client.TtsMode;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class LongRunningService extends Service implements TextToSpeech.OnInitListener {
    /**
     * Runs the once-per-second poll on its own thread; startTimer replaces it and onDestroy
     * cancels it.
     */
    private Timer timer;
    private UserData userData;
    private Vibrator mVibrator;
    private MediaPlayer mediaPlayer;
    CommandReceiver cmdReceiver;
    private TextToSpeech mTextToSpeech;
    /**
     * Plays downloaded cloud speech, apart from mediaPlayer, which plays the asset alerts; it is
     * released on completion, on failure and in onDestroy.
     */
    private MediaPlayer ttsMediaPlayer;

    protected String appId = "YOUR_APP_ID";
    protected String appKey = "YOUR_API_KEY";
    protected String secretKey = "YOUR_SECRET_KEY";
    protected String sn;
    private static final String TEMP_DIR = "/sdcard/baiduTTS";
    protected SpeechSynthesizer mSpeechSynthesizer;
    protected Handler mainHandler;
    /**
     * True when system TTS can speak Chinese; seeded in onCreate from the value onInit saved, then
     * set again when onInit runs.
     */
    private boolean isTextToSpeech = false;
    private boolean isOnlineSDK = true;
    private TtsMode ttsMode = TtsMode.ONLINE;

    private static final String CHANNEL_ID = "BossTimerServiceChannel";
    /**
     * Text of the last posted notification, compared each tick so the notification is reposted
     * only when its text changes.
     */
    private String lastNotificationText;
    /**
     * Time of the previous tick, or 0 before the first; the gap between ticks sizes the reminder
     * window.
     */
    private long lastCheckTime;


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        cmdReceiver = new CommandReceiver();
        userData = new UserData(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("playmusic");
        intentFilter.addAction("vibrate");
        intentFilter.addAction("smart");
        // These are the actions sendReminder and sendRefreshNotification broadcast, so the service
        // hears its own alerts through CommandReceiver and handles them on mHandler.
        LocalBroadcastManager.getInstance(this).registerReceiver(cmdReceiver,
                intentFilter);

        mVibrator = (Vibrator) getApplication().getSystemService(
                Service.VIBRATOR_SERVICE);

        // Handler for the listener built in initTTs; it only prints each message object.
        mainHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                if (msg.obj != null) {
                    System.out.println("mainHandler===msg.obj.toStri"
                            + msg.obj.toString());
                }

            }
        };

        isTextToSpeech = userData.getInt("isTextToSpeech", 0) == 1 ? true
                : false;

        // On API 26 and above the channel must exist before enterForegroundOrStop posts the
        // notification that uses it.
        createNotificationChannel();
        // With no active timer the service has already stopped itself, so TTS and polling are
        // never started.
        if (!enterForegroundOrStop()) {
            return;
        }

        initTextToSpeech();

        // TTS engine setup finishes later in onInit, so speech asked for before then depends on
        // the saved flag.
        startTimer();
    }

    /**
     * 进入前台运行；无活动计时器则停止服务
     */
    private boolean enterForegroundOrStop() {
        // startForeground runs before the count check, so even the stopping path enters the
        // foreground once before stopForeground(true) removes the notification.
        int count = BossServiceStarter.countActiveTimers(this);
        // Recording the text here lets the first tick's updateForegroundIfNeeded see it unchanged
        // and skip reposting.
        lastNotificationText = BossServiceStarter.buildNotificationText(this);
        startForeground(1, createNotification());
        if (count <= 0) {
            stopForeground(true);
            stopSelf();
            return false;
        }
        return true;
    }

    private Notification createNotification() {
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward instead of stacking a
        // new one.
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_IMMUTABLE exists from API 23, so older releases get only FLAG_UPDATE_CURRENT.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                        : PendingIntent.FLAG_UPDATE_CURRENT);

        // The content text is rebuilt here from the current timers; ongoing and non-auto-cancel
        // keep the notification in place while the service runs.
        return new NotificationCompat.Builder(getApplication(), CHANNEL_ID)
                .setContentTitle("Boss计时器正在倒计时")
                .setContentText(BossServiceStarter.buildNotificationText(this))
                .setSmallIcon(R.drawable.laba)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setAutoCancel(false)
                .build();
    }

    private void createNotificationChannel() {
        // Notification channels exist only from API 26; below that the builder ignores the channel
        // id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "Boss倒计时提醒",
                    NotificationManager.IMPORTANCE_LOW
            );
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Maps value to an alert asset: 0 to the refresh sound, 1, 3 and 5 to the matching reminder
     * sounds; any other value opens nothing and returns.
     */
    private void initMediaPlayer(int value) {

        try {
            AssetFileDescriptor fileDescriptor = null;
            if (value == 1) {
                fileDescriptor = this.getAssets()
                        .openFd("boss1.mp3");
            } else if (value == 0) {
                fileDescriptor = this.getAssets()
                        .openFd("newbossrefresh.mp3");
            } else if (value == 3) {
                fileDescriptor = this.getAssets()
                        .openFd("boss3.mp3");
            } else if (value == 5) {
                fileDescriptor = this.getAssets()
                        .openFd("boss5.mp3");
            }

            if (fileDescriptor != null) {

                // A sound still playing is cut off: the old player is reset and released before a
                // new one replaces it.
                if (mediaPlayer != null) {
                    mediaPlayer.reset();
                    mediaPlayer.release();
                    mediaPlayer = null;

                }

                try {

                    mediaPlayer = new MediaPlayer();
                    // The listener is set before prepareAsync, so playback starts once the
                    // asynchronous preparation finishes.
                    mediaPlayer
                            .setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                                @Override
                                public void onPrepared(MediaPlayer mp) {
                                    mediaPlayer.start();
                                }
                            });
                    mediaPlayer.setDataSource(
                            fileDescriptor.getFileDescriptor(),
                            fileDescriptor.getStartOffset(),
                            fileDescriptor.getLength());
                    mediaPlayer.prepareAsync();

                } catch (Exception e) {
                    System.out.println("e" + e);
                }
                // setDataSource no longer needs the descriptor once it returns, so it is closed
                // here whether or not player setup succeeded.
                fileDescriptor.close();

            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start re-checks active timers, reposting the notification or stopping the service;
        // the returned flag is not used here.
        enterForegroundOrStop();
        // If the system kills the service it is not recreated; polling resumes only when something
        // starts it again.
        return START_NOT_STICKY;
    }

    /**
     * 启动定时器
     */
    private void startTimer() {
        // Cancelling any earlier timer keeps a single polling thread.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        timer = new Timer();
        // Starts at once and repeats every 1000 ms; the timer thread only posts, so loading,
        // updating and broadcasting all run on mHandler's thread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        checkBossReminders();
                    }
                });
            }
        }, 0, 1000);
    }

    /**
     * 检查Boss重生提醒；循环中出现>0为前台倒计时，=-1为无定时器。
     */
    private void checkBossReminders() {
        // Every tick reloads all collections, so timers set or cleared elsewhere are seen within
        // about a second.
        List<Collection> collections = BossSortHelper.loadCollections(this);
        long now = System.currentTimeMillis();
        // The first tick has no previous time, so it assumes one period of 1000 ms.
        long sinceLast = lastCheckTime > 0 ? now - lastCheckTime : 1000;
        lastCheckTime = now;
        String type = userData.getDate("type", "smart");
        // The stored value must be a decimal integer string, since parseInt throws on anything
        // else.
        int minute = Integer.parseInt(userData.getDate("minute", "1"));
        // For minute "1" this is 60000 ms; with ticks 1000 ms apart the window below is (59000,
        // 60000].
        long reminderMs = (long) minute * 60 * 1000;

        for (Collection item : collections) {
            long refreshTime = item.getRefreshTime();
            // Zero or negative, including the -1 written on expiry, means no timer.
            if (refreshTime <= 0) {
                continue;
            }

            // Bosses this account may not operate get no alerts; once overdue their timer is
            // cleared and saved so they stop counting as active.
            if (!VipAccessHelper.canOperateBoss(this, item.getId())) {
                if (refreshTime <= now) {
                    item.setRefreshTime(-1);
                    RealmHelper.getInstance().updateCollection(item);
                }
                continue;
            }

            long diff = refreshTime - now;
            // The window spans the time since the previous check (one tick for the first):
            // (reminderMs - sinceLast, reminderMs]. A late tick widens it, so it is never skipped,
            // and each timer still gets at most one reminder.
            if (diff > 0 && diff <= reminderMs && diff > reminderMs - sinceLast) {
                // Example: reminderMs 60000, sinceLast 1000 and diff 59400 fire here; the next
                // tick sees diff 58400, not above 59000, and stays silent.
                sendReminder(item, type, minute);
            }

            // Expiry is announced once because the time is then replaced, by the next refresh time
            // for mode 1 or by -1 otherwise.
            if (diff <= 0) {
                sendRefreshNotification(item, type);
                if (item.getRefreshmode() == 1) {
                    updateBossRefreshTime(item);
                } else {
                    item.setRefreshTime(-1);
                    RealmHelper.getInstance().updateCollection(item);
                }
            }
        }
        // Runs after every item is processed so the notification reflects timers just cleared or
        // rescheduled.
        updateForegroundIfNeeded();
    }

    private void updateForegroundIfNeeded() {
        // This is how polling ends: stopSelf leads to onDestroy, which cancels the timer.
        if (!BossServiceStarter.hasActiveTimer(this)) {
            stopForeground(true);
            stopSelf();
            return;
        }
        String text = BossServiceStarter.buildNotificationText(this);
        // Identical text skips startForeground, so the notification is not reposted every second.
        if (text.equals(lastNotificationText)) {
            return;
        }
        lastNotificationText = text;
        startForeground(1, createNotification());
    }

    private void sendReminder(Collection collection, String type, int minute) {
        // type is the stored alert mode; any value other than these three sends nothing.
        switch (type) {
            case "smart":
                String startText = collection.getMapName() + "的" + collection.getBossName() + "还有"
                        + minute + "分钟刷新";
                Intent smartIntent = new Intent();
                smartIntent.putExtra("text", startText);
                smartIntent.setAction("smart");
                LocalBroadcastManager.getInstance(this).sendBroadcast(smartIntent);
                break;
            case "music":
                int m = minute;
                // Only 1, 3 and 5 have reminder sounds, so any other lead time falls back to 1;
                // minute 10 sends value 1 and plays boss1.mp3.
                if (m != 1 && m != 3 && m != 5) {
                    m = 1;
                }
                Intent musicIntent = new Intent();
                musicIntent.putExtra("value", m);
                musicIntent.setAction("playmusic");
                LocalBroadcastManager.getInstance(this).sendBroadcast(musicIntent);
                break;
            case "vibrate":
                Intent vibrateIntent = new Intent();
                vibrateIntent.setAction("vibrate");
                LocalBroadcastManager.getInstance(this).sendBroadcast(vibrateIntent);
                break;
        }
    }

    private void sendRefreshNotification(Collection collection, String type) {
        switch (type) {
            case "smart":
                String refreshText = collection.getMapName() + "的" + collection.getBossName() + "已经刷新";
                Intent smartIntent = new Intent();
                smartIntent.putExtra("text", refreshText);
                smartIntent.setAction("smart");
                LocalBroadcastManager.getInstance(this).sendBroadcast(smartIntent);
                break;
            case "music":
                Intent musicIntent = new Intent();
                // Value 0 selects the refresh sound in initMediaPlayer.
                musicIntent.putExtra("value", 0);
                musicIntent.setAction("playmusic");
                LocalBroadcastManager.getInstance(this).sendBroadcast(musicIntent);
                break;
            case "vibrate":
                Intent vibrateIntent = new Intent();
                vibrateIntent.setAction("vibrate");
                LocalBroadcastManager.getInstance(this).sendBroadcast(vibrateIntent);
                break;
        }
    }

    private void updateBossRefreshTime(Collection collection) {
        // The next time and its formatted live time are saved together, then REFRESHBOSSLIST tells
        // other local receivers to reload; CommandReceiver does not handle that action.
        long newRefreshTime = BossTimerHelper.computeNextRefreshTime(this, collection);
        collection.setRefreshTime(newRefreshTime);
        collection.setLiveTime(BossTimerHelper.formatLiveTime(newRefreshTime));
        RealmHelper.getInstance().updateCollection(collection);

        Intent intent = new Intent();
        intent.setAction("REFRESHBOSSLIST");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        if (cmdReceiver != null) {
            try {
                // A failure to unregister is ignored so the rest of the cleanup still runs.
                LocalBroadcastManager.getInstance(this).unregisterReceiver(
                        cmdReceiver);
            } catch (Exception e) {
                // ignore
            }
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // The timer is cancelled first so no new ticks are posted, then queued ticks and alert
        // messages are dropped.
        mHandler.removeCallbacksAndMessages(null);
        if (mTextToSpeech != null) {
            mTextToSpeech.stop();
            mTextToSpeech.shutdown();
        }
        releaseTtsMediaPlayer();

    }

    /**
     * Turns this service's local broadcasts into mHandler messages, so playback, vibration and
     * speech run on the handler's thread.
     */
    private class CommandReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("playmusic")) {

                // -1 when the extra is missing; values other than 0, 1, 3 and 5 are ignored.
                int value = intent.getIntExtra("value", -1);
                if (value == 0) {
                    mHandler.sendEmptyMessage(0);
                } else if (value == 1) {
                    mHandler.sendEmptyMessage(1);
                } else if (value == 3) {
                    mHandler.sendEmptyMessage(3);
                } else if (value == 5) {
                    mHandler.sendEmptyMessage(5);
                }
            }

            if (intent.getAction().equals("vibrate")) {

                mHandler.sendEmptyMessage(6);
            }

            if (intent.getAction().equals("smart")) {
                // Message 7 carries this broadcast's text, so a later "smart" broadcast arriving
                // first does not replace what this one speaks.
                String text = intent.getStringExtra("text");
                System.out.println("text==" + text);
                mHandler.obtainMessage(7, text).sendToTarget();
            }

        }
    }

    /**
     * Message codes: 0, 1, 3 and 5 play the matching alert asset, 6 vibrates, and 7 speaks the
     * text carried in obj.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {

                case 0:// 默认
                    initMediaPlayer(0);
                    break;
                case 1:// 1分钟
                    initMediaPlayer(1);

                    break;
                case 3:// 3分钟

                    initMediaPlayer(3);
                    break;
                case 5:// 5分钟

                    initMediaPlayer(5);
                    break;
                case 6:
                    // Pattern: wait 100 ms then vibrate 1000 ms, three times, about 3.3 s in all;
                    // -1 means no repeat.
                    mVibrator.vibrate(new long[]{100, 1000, 100, 1000, 100, 1000}, -1);
                    break;

                case 7:
                    String text = (String) msg.obj;
                    if (!TextUtils.isEmpty(text)) {
                        // The mode is read again here, so switching away from smart before this
                        // message runs silences it.
                        if ("smart".equals(userData.getDate("type", "smart"))) {
                            speakSmartVoice(text);
                        }

                    }
                    break;

                default:
                    break;
            }
        }
    };

    private void speakSmartVoice(final String speakText) {
        // System TTS is used only when the saved flag and the field both allow it, the engine
        // exists and nothing is playing; otherwise, including while it is still speaking, the text
        // goes to cloud TTS.
        if (userData.getInt("isTextToSpeech", 0) == 1 && isTextToSpeech
                && mTextToSpeech != null && !mTextToSpeech.isSpeaking()) {
            // QUEUE_FLUSH drops anything still queued on the engine.
            mTextToSpeech.speak(speakText, TextToSpeech.QUEUE_FLUSH, null);
            Log.d("LongRunningService", "system TTS: " + speakText);
            return;
        }

        // onReady hands the returned audio path to playTtsMp3; onError only logs.
        CloudTtsHelper.speak(this, speakText, mHandler,
                new CloudTtsHelper.PlayListener() {
                    @Override
                    public void onReady(String audioPath) {
                        System.out.println("speakSmartVoice==" + audioPath);
                        playTtsMp3(audioPath);
                    }

                    @Override
                    public void onError(String message) {
                        Log.w("LongRunningService", "cloud TTS: " + message
                                + " text=" + speakText);
                    }
                });
    }

    private void playTtsMp3(String audioPath) {
        // An empty or null path plays nothing.
        if (TextUtils.isEmpty(audioPath)) {
            return;
        }
        try {
            // Any clip still playing is stopped and released before the new one starts.
            releaseTtsMediaPlayer();
            ttsMediaPlayer = new MediaPlayer();
            ttsMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            ttsMediaPlayer.setDataSource(audioPath);
            ttsMediaPlayer
                    .setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            // Releasing on completion frees the player as soon as the clip ends.
                            releaseTtsMediaPlayer();
                        }
                    });
            // prepare blocks the calling thread until the file is ready; any failure in setup or
            // start is logged and the player released.
            ttsMediaPlayer.prepare();
            ttsMediaPlayer.start();
        } catch (Exception e) {
            Log.w("LongRunningService",
                    "playTtsMp3 failed: " + e.getMessage());
            releaseTtsMediaPlayer();
        }
    }

    /**
     * Stop and release each sit in their own try, so a player in an invalid state is still
     * released and the field always ends null.
     */
    private void releaseTtsMediaPlayer() {
        if (ttsMediaPlayer != null) {
            try {
                if (ttsMediaPlayer.isPlaying()) {
                    ttsMediaPlayer.stop();
                }
            } catch (Exception e) {
                // ignore
            }
            try {
                ttsMediaPlayer.release();
            } catch (Exception e) {
                // ignore
            }
            ttsMediaPlayer = null;
        }
    }

    private void initTextToSpeech() {
        // Passing this as the listener makes the engine call onInit once its setup finishes.
        mTextToSpeech = new TextToSpeech(this, this);
        mTextToSpeech.setPitch(1.0f);
        mTextToSpeech.setSpeechRate(1.0f);
    }

    @Override
    public void onInit(int status) {
        System.out.println("speechtext==status==" + status);
        // Chinese must be set and supported; the flag and its saved copy are written together so
        // the next onCreate starts from this result.
        if (status == TextToSpeech.SUCCESS) {
            int result = mTextToSpeech.setLanguage(Locale.CHINA);
            System.out.println("speechtext==result==" + result);
            if (result != TextToSpeech.LANG_MISSING_DATA && result != TextToSpeech.LANG_NOT_SUPPORTED) {
                isTextToSpeech = true;
                userData.saveInt("isTextToSpeech", 1);
            } else {
                isTextToSpeech = false;
                userData.saveInt("isTextToSpeech", 0);
            }
        } else {
            isTextToSpeech = false;
            userData.saveInt("isTextToSpeech", 0);
        }
    }

    /**
     * Configures the SDK synthesizer: listener on mainHandler, app credentials, then speaker,
     * volume, speed and pitch as strings, then init in ttsMode; each return code goes to
     * checkResult.
     */
    private void initTTs() {

        UiMessageListener listener = new UiMessageListener(mainHandler);

        mSpeechSynthesizer = SpeechSynthesizer.getInstance();
        mSpeechSynthesizer.setContext(this);
        mSpeechSynthesizer.setSpeechSynthesizerListener(listener);

        int result = mSpeechSynthesizer.setAppId(appId);
        checkResult(result, "setAppId");

        result = mSpeechSynthesizer.setApiKey(appKey, secretKey);
        checkResult(result, "setApiKey");

        // 设置发音人
        mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_SPEAKER, "0");

        // 设置合成音量
        mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_VOLUME, "9");

        // 设置语速
        mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_SPEED, "5");

        // 设置语调
        mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_PITCH, "5");

        result = mSpeechSynthesizer.initTts(ttsMode);

        checkResult(result, "initTts");
    }

    private void checkResult(int result, String method) {
        // Zero means success; other codes are only printed and setup continues.
        if (result != 0) {
            System.out.println("error code :" + result + " method:" + method);
        }
    }

}
