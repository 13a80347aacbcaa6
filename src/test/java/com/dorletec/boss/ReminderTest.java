/*
 * Robolectric tests cover LongRunningService, which BossServiceStarter starts only while a stored
 * boss timer is running. The service checks stored bosses and sends local broadcasts for reminders
 * and refreshes. setUp registers a receiver for four actions that collects each broadcast into
 * got, and await polls until a broadcast with the requested action arrives, then drains the main
 * looper. start destroys any earlier service controller, asks the starter to sync, and builds the
 * service from the intent it started, so a running timer must be stored first. tearDown
 * unregisters the receiver and destroys the last service, so ticks do not run on into the next
 * test.
 */
package com.dorletec.boss;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    private Application app;
    private UserData ud;
    /**
     * Holds the current service so the next start or tearDown can destroy it.
     */
    private ServiceController<LongRunningService> sc;
    /**
     * Only the receiver adds to this list; tests clear it between phases.
     */
    private final List<Intent> got = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            got.add(intent);
        }
    };

    @BeforeClass
    public static void server() throws Exception {
        TestHost.startServer();
    }

    @Before
    public void setUp() {
        // Drops the cached membership result so each test reads the stored values afresh.
        VipAccessHelper.invalidateCache();
        app = RuntimeEnvironment.getApplication();
        ud = new UserData(app);
        IntentFilter f = new IntentFilter();
        for (String a : new String[]{"smart", "playmusic", "vibrate", "REFRESHBOSSLIST"}) {
            f.addAction(a);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, f);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        if (sc != null) {
            sc.destroy();
        }
    }

    /**
     * The refresh time is now plus in, so a negative in gives a time already past. Mode 1
     * reschedules on refresh and mode 0 clears, as refreshReschedulesAutoAndClearsManual checks.
     */
    private static Collection boss(int id, String name, long in, int mode, long time) {
        Collection c = new Collection();
        c.setId(id);
        c.setMapName("图" + id);
        c.setBossName(name);
        c.setRefreshMinute(10);
        c.setTimeType(1);
        c.setRefreshTime(System.currentTimeMillis() + in);
        c.setRefreshmode(mode);
        c.setTime(time);
        RealmHelper.getInstance().insertCollection(c);
        return c;
    }

    private static void at(Collection c, long in) {
        c.setRefreshTime(System.currentTimeMillis() + in);
        // Writes the change through RealmHelper so the running service sees the new refresh time.
        RealmHelper.getInstance().updateCollection(c);
    }

    private LongRunningService start() {
        if (sc != null) {
            sc.destroy();
        }
        // The assert below fails when no stored timer is running, because the starter then starts
        // no service.
        BossServiceStarter.syncWithRunningTimers(app);
        Intent i = shadowOf(app).getNextStartedService();
        assertNotNull(i);
        // Builds the service from the exact intent the starter sent.
        sc = Robolectric.buildService(LongRunningService.class, i).create().startCommand(0, 1);
        return sc.get();
    }

    private Intent await(String action) throws Exception {
        TestHost.waitFor(() -> find(action) != null);
        // Drains the main looper so work posted while handling the broadcast finishes before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return find(action);
    }

    private Intent find(String action) {
        // Returns the first matching broadcast in arrival order.
        for (Intent i : got) {
            if (action.equals(i.getAction())) {
                return i;
            }
        }
        return null;
    }

    @Test
    public void serviceRunsOnlyWhileATimerRunsAndStopsItself() throws Exception {
        ud.saveDate("type", "mute");
        // A refresh time already 5000 ms past is not a running timer, so no service starts.
        boss(1, "旧王", -5000, 0, 1);
        BossServiceStarter.syncWithRunningTimers(app);
        assertNull(shadowOf(app).getNextStartedService());
        Collection c = boss(2, "火龙", 120000, 0, 2);
        LongRunningService s = start();
        Notification n = shadowOf(s).getLastForegroundNotification();
        // The foreground notification text is built from the running boss's map and boss names.
        assertEquals("图2的火龙倒计时中", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.laba, n.getSmallIcon().getResId());
        assertFalse(shadowOf(s).isStoppedBySelf());
        // A refresh time of -1 ends the last running timer, and the service must then stop itself.
        c.setRefreshTime(-1);
        RealmHelper.getInstance().updateCollection(c);
        TestHost.waitFor(() -> shadowOf(s).isStoppedBySelf());
    }

    @Test
    public void reminderFollowsTheSavedType() throws Exception {
        ud.saveDate("type", "music");
        // The first tick runs at once and must land in the window (59000, 60000] ms before refresh.
        Collection c = boss(1, "火龙", 59990, 1, 1);
        start();
        // A reminder playmusic broadcast carries value 1, while the refresh broadcast in
        // refreshReschedulesAutoAndClearsManual carries 0.
        assertEquals(1, await("playmusic").getIntExtra("value", -1));

        got.clear();
        ud.saveDate("type", "vibrate");
        at(c, 59990);
        start();
        await("vibrate");
        Vibrator v = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrate mode uses this six-step pattern of 100 ms pauses and 1000 ms pulses.
        assertArrayEquals(new long[]{100, 1000, 100, 1000, 100, 1000}, shadowOf(v).getPattern());

        // A check that comes late, past the moment the reminder is due, still sends it.
        got.clear();
        ud.saveDate("type", "music");
        // At 62000 ms the first check is before the window, so nothing arrives within 300 ms.
        at(c, 62000);
        start();
        Thread.sleep(300);
        TestHost.idle();
        assertTrue(got.isEmpty());
        // Sleeps until 58500 ms before refresh, 500 ms past the end of the window, and the
        // reminder is still expected.
        Thread.sleep(c.getRefreshTime() - 58500 - System.currentTimeMillis());
        await("playmusic");

        // Mute: neither the reminder nor the refresh sends anything.
        ud.saveDate("type", "mute");
        // This mode-0 boss is expired while the mute setting is stored, and its refresh time must
        // become -1 with no broadcast at all.
        Collection done = boss(2, "石魔", 120000, 0, 2);
        got.clear();
        at(c, 59990);
        start();
        at(done, -1000);
        TestHost.waitFor(() -> TestHost.stored(2).getRefreshTime() == -1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(got.isEmpty());
    }

    @Test
    public void smartReminderIsSpokenThroughCloudTts() throws Exception {
        ud.saveDate("type", "smart");
        long mark = TestHost.logMark();
        // Two bosses reach their reminder in the same check; each is spoken with its own text.
        boss(1, "火龙", 59990, 1, 1);
        boss(2, "石魔", 59990, 1, 2);
        start();
        String text = await("smart").getStringExtra("text");
        // The first smart broadcast carries boss 1's text. The server log must show one TTS
        // request for each boss.
        assertEquals("图1的火龙还有1分钟刷新", text);
        File dir = new File(app.getCacheDir(), "tts_cache");
        // Both files must be cached with more than 44 bytes each before the header is read.
        TestHost.waitFor(() -> {
            File[] fs = dir.listFiles((d, name) -> name.endsWith(".mp3"));
            return fs != null && fs.length == 2 && fs[0].length() > 44 && fs[1].length() > 44;
        });
        byte[] head = new byte[4];
        try (FileInputStream in = new FileInputStream(dir.listFiles((d, name) -> name.endsWith(".mp3"))[0])) {
            assertEquals(4, in.read(head));
        }
        // The cached .mp3 files are expected to start with a RIFF header.
        assertEquals("RIFF", new String(head, "US-ASCII"));
        List<String> spoken = new ArrayList<>();
        for (String[] line : TestHost.logSince(mark, "TTS")) {
            spoken.add(String.join(" ", line));
        }
        assertEquals(2, spoken.size());
        assertTrue(spoken.contains("TTS " + text));
        assertTrue(spoken.contains("TTS 图2的石魔还有1分钟刷新"));
    }

    @Test
    public void refreshReschedulesAutoAndClearsManual() throws Exception {
        ud.saveDate("type", "music");
        Collection auto = boss(1, "火龙", 120000, 1, 1);
        Collection manual = boss(2, "石魔", 120000, 0, 2);
        LongRunningService s = start();
        at(auto, -1000);
        at(manual, -1000);
        await("REFRESHBOSSLIST");
        // Refreshing sends playmusic with value 0, unlike the reminder's 1.
        assertEquals(0, find("playmusic").getIntExtra("value", -1));
        // The auto boss's refresh minute is 10, so its new time is about now plus 600000 ms, which
        // puts the remaining time between 9 and 10 minutes.
        long left = TestHost.stored(1).getRefreshTime() - System.currentTimeMillis();
        assertTrue(left > 9 * 60000 && left <= 10 * 60000);
        assertEquals(-1, TestHost.stored(2).getRefreshTime());
        // The rescheduled auto timer is still running, so the service keeps going.
        assertFalse(shadowOf(s).isStoppedBySelf());
    }

    @Test
    public void lockedBossExpiresSilently() throws Exception {
        // Coins are needed and the quota is 1, so only one of the two bosses is free.
        ud.saveDate("isneedcoin", "1");
        ud.saveInt("bosscount", 1);
        ud.saveDate("type", "music");
        // The free boss is the oldest by time, not the lowest id.
        Collection locked = boss(1, "火龙", 120000, 1, 20);
        boss(2, "石魔", 120000, 1, 10);
        start();
        // The locked boss expires to -1 without any broadcast, while the free boss's timer stays
        // in the future.
        at(locked, -1000);
        TestHost.waitFor(() -> TestHost.stored(1).getRefreshTime() == -1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(got.isEmpty());
        assertTrue(TestHost.stored(2).getRefreshTime() > System.currentTimeMillis());
    }

    @Test
    public void cloudTtsErrorReachesListener() throws Exception {
        String port = System.getProperty("http.proxyPort");
        String[] err = new String[1];
        // The socket closes before the request, so the call through this proxy port finds no
        // listener.
        try (java.net.ServerSocket closed = new java.net.ServerSocket(0)) {
            System.setProperty("http.proxyPort", "" + closed.getLocalPort());
        }
        try {
            CloudTtsHelper.speak(app, "无法合成", new Handler(Looper.getMainLooper()),
                    new CloudTtsHelper.PlayListener() {
                        @Override
                        public void onReady(String path) {
                            // A ready path is stored with its own prefix, so if playback succeeds
                            // it fails the final assert with a clear value.
                            err[0] = "ready " + path;
                        }

                        @Override
                        public void onError(String msg) {
                            err[0] = msg;
                        }
                    });
            TestHost.waitFor(() -> err[0] != null);
        } finally {
            System.setProperty("http.proxyPort", port);
        }
        // The connection failure reaches onError with this message.
        assertEquals("网络无响应", err[0]);
    }
}
