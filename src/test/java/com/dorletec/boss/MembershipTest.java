/*
 * Robolectric tests cover the free-boss quota, boss locking, rewarded ads, the membership offer
 * and phone login. They drive MainActivity and LoginActivity through their views and read results
 * from RealmHelper, UserData, RewardQuota and the request log kept by TestHost's server. reset
 * runs before and after each test: it turns ad fill off, clears RewardedVideoHelper's static
 * instance by reflection and drops VipAccessHelper's cache, so none of them carries over between
 * tests. Helpers store bosses directly through RealmHelper, open MainActivity with the guide
 * marked as seen, and find a boss's start button by the boss name in the visible list. Server-side
 * effects such as captcha, SMS, login and upload are read with TestHost.logMark and logSince, as
 * entries split into string fields.
 */
package com.dorletec.boss;

import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.beizi.fusion.AdSdk;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MembershipTest {
    /**
     * JUnit makes a new instance for each test, so these are built again for every test.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final UserData ud = new UserData(app);

    @BeforeClass
    public static void server() throws Exception {
        TestHost.startServer();
    }

    @Before
    @After
    public void reset() throws Exception {
        // Fill is off by default, so only tests that enable it can get an ad.
        AdSdk.setFillForTesting(false);
        // the helper keeps a preloaded ad between tests
        Field f = RewardedVideoHelper.class.getDeclaredField("sInstance");
        f.setAccessible(true);
        f.set(null, null);
        VipAccessHelper.invalidateCache();
    }

    @Test
    public void addPastFreeQuotaShowsDialogAndAddsNothing() {
        // A quota of 1 with one boss already stored makes the next add go over the free count.
        ud.saveInt("bosscount", 1);
        boss(1, "a", 1);
        MainActivity m = main();
        AlertDialog d = tapAdd(m);
        assertEquals("免费名额已用完", shadowOf(d).getTitle());
        assertEquals("看视频", d.getButton(BUTTON_POSITIVE).getText());
        assertEquals("开通会员", d.getButton(BUTTON_NEUTRAL).getText());
        // The store still holds one boss, so the quota dialog added nothing.
        assertEquals(1, RealmHelper.getInstance().getCollectionList().size());
        d.dismiss();
        // With isad set to "0", the quota dialog still shows but its watch-video button is GONE.
        ud.saveDate("isad", "0");
        d = tapAdd(m);
        assertTrue(d.isShowing());
        assertEquals(View.GONE, d.getButton(BUTTON_POSITIVE).getVisibility());
        d.dismiss();
        // Setting isneedcoin to "0" removes the quota, so addBoss gets the BossDialog and the
        // second boss is stored.
        ud.saveDate("isneedcoin", "0");
        addBoss(m, "b");
        assertEquals(2, RealmHelper.getInstance().getCollectionList().size());
    }

    @Test
    public void lockedBossDoesNothingAndMembershipOpensIt() {
        ud.saveInt("bosscount", 1);
        // With a quota of 1, "old" (time 1000) is the free boss and "new" (time 2000) is locked,
        // even though "new" has the lower id.
        boss(1, "new", 2000);
        boss(2, "old", 1000);
        MainActivity m = main();
        assertEquals("开始", start(m, "old").getText());
        start(m, "new").performClick();
        assertEquals("该 Boss 已锁定", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // A refresh time of 0 shows the tap on the locked boss did not start its timer.
        assertEquals(0, TestHost.stored(1).getRefreshTime());
        start(m, "old").performClick();
        assertTrue(TestHost.stored(2).getRefreshTime() > System.currentTimeMillis());
        ud.saveDate("isLogin", "1");
        // A login plus an expiry one day ahead (86400000 ms) counts as active membership. The
        // cache is dropped so the new values are read.
        ud.saveDate("expire", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + 86400000L)));
        VipAccessHelper.invalidateCache();
        start(m, "new").performClick();
        assertTrue(TestHost.stored(1).getRefreshTime() > System.currentTimeMillis());
        // Once membership has expired, tapping the running locked boss shows a new dialog. Its
        // refresh time stays positive, so the timer is not reset to 0.
        ud.saveDate("expire", "2000-01-01 00:00:00");
        VipAccessHelper.invalidateCache();
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        start(m, "new").performClick();
        assertNotSame(before, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(TestHost.stored(1).getRefreshTime() > 0);
    }

    @Test
    public void rewardThroughAdUnlocksBossAndAddsOne() throws Exception {
        // Fill is on, so the rewarded ad loads and completes. With a quota of 0 the single boss
        // starts locked.
        AdSdk.setFillForTesting(true);
        ud.saveInt("bosscount", 0);
        boss(1, "a", 1);
        MainActivity m = main();
        start(m, "a").performClick();
        // The dialog's positive button watches the video. The reward then starts the boss's timer
        // in the background.
        ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick();
        TestHost.waitFor(() -> TestHost.stored(1).getRefreshTime() > 0);
        // The reward stores the boss id as unlocked for today, and the row now shows the running
        // label.
        assertEquals(Set.of(1), RewardQuota.getUnlockIds(m));
        assertEquals("停止", start(m, "a").getText());
        // A second watch through the add dialog grants one pending add, which opens the
        // BossDialog.
        tapAdd(m).getButton(BUTTON_POSITIVE).performClick();
        TestHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof BossDialog);
        // The pending add stays at 1 until a boss is added, and adding "b" uses it.
        assertEquals(1, RewardQuota.getPendingAdd(m));
        addBoss(m, "b");
        assertEquals(0, RewardQuota.getPendingAdd(m));
        assertEquals("开始", start(m, "b").getText());
        // Two watches have been used, so one is left; rewardQuotaKeepsTodaysGrantsOnly shows that
        // three grants in a day use them all up.
        assertEquals(1, RewardQuota.remainingWatches(m));
    }

    @Test
    public void noFillShowsFailureAndOpensLogin() throws Exception {
        // Fill stays off from reset, so the watch fails. The test expects a toast and then a start
        // of LoginActivity.
        ud.saveInt("bosscount", 0);
        MainActivity m = main();
        tapAdd(m).getButton(BUTTON_POSITIVE).performClick();
        TestHost.waitFor(() -> shadowOf(m).peekNextStartedActivity() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("暂无广告"));
        assertEquals(LoginActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
        // A failed watch grants nothing and opens no BossDialog.
        assertEquals(0, RewardQuota.getPendingAdd(m));
        assertFalse(ShadowDialog.getLatestDialog() instanceof BossDialog);
    }

    @Test
    public void membershipOfferShowsPricesAndCopiesContact() throws Exception {
        // The offer message is built from these stored prices and the contact, each price followed
        // by " 元".
        ud.saveDate("isLogin", "1");
        ud.saveDate("money1", "6");
        ud.saveDate("money12", "30");
        ud.saveDate("money99", "98");
        ud.saveDate("contactus", "wx: help");
        ud.saveInt("bosscount", 0);
        MainActivity m = main();
        tapAdd(m).getButton(BUTTON_NEUTRAL).performClick();
        // The offer is an androidx AlertDialog, not the platform one that tapAdd returns, so it is
        // found through ShadowDialog.
        TestHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        androidx.appcompat.app.AlertDialog d = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        String msg = ((TextView) d.findViewById(android.R.id.message)).getText().toString();
        assertTrue(msg, msg.contains("6 元") && msg.contains("30 元") && msg.contains("98 元") && msg.contains("wx: help"));
        // The positive button copies the stored contact to the clipboard, which may happen later,
        // so the test polls.
        d.getButton(BUTTON_POSITIVE).performClick();
        ClipboardManager cm = m.getSystemService(ClipboardManager.class);
        TestHost.waitFor(cm::hasPrimaryClip);
        assertEquals("wx: help", cm.getPrimaryClip().getItemAt(0).getText().toString());
        // Copying the contact does not turn on membership.
        assertFalse(VipAccessHelper.isVipActive(m));
    }

    @Test
    public void loginWithWrongThenRightCode() throws Exception {
        // The mark limits logSince to entries logged after this point, so entries from earlier
        // tests are ignored.
        long mark = TestHost.logMark();
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The login screen requests a captcha when it opens. Field 1 of the CAPTCHA entry is typed
        // into the picture-code box.
        TestHost.waitFor(() -> !TestHost.logSince(mark, "CAPTCHA").isEmpty());
        ((CheckBox) a.findViewById(R.id.cb_read_terms)).setChecked(true);
        type(a, R.id.phone_num, "13800138000");
        type(a, R.id.edit_pic, TestHost.logSince(mark, "CAPTCHA").get(0)[1]);
        a.findViewById(R.id.btn_get_code).performClick();
        // Field 1 of the SMS entry is the phone number and field 2 is the code sent.
        TestHost.waitFor(() -> !TestHost.logSince(mark, "SMS").isEmpty() && "验证码已发送".equals(ShadowToast.getTextOfLatestToast()));
        String[] sms = TestHost.logSince(mark, "SMS").get(0);
        assertEquals("13800138000", sms[1]);
        // The "x" prefix makes the code wrong, so login must fail and leave isLogin at "0".
        type(a, R.id.edit_code, "x" + sms[2]);
        // After a code is sent, the get-code button stays disabled.
        assertFalse(a.findViewById(R.id.btn_get_code).isEnabled());
        a.findViewById(R.id.btn_login).performClick();
        TestHost.waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(a.isFinishing());
        assertEquals("0", ud.getDate("isLogin", "0"));
        type(a, R.id.edit_code, sms[2]);
        a.findViewById(R.id.btn_login).performClick();
        TestHost.waitFor(a::isFinishing);
        assertEquals("1", ud.getDate("isLogin", "0"));
        // Field 2 of the LOGIN entry is stored as openId, and vip is stored as "0".
        assertEquals(TestHost.logSince(mark, "LOGIN").get(0)[2], ud.getDate("openId", ""));
        assertEquals("0", ud.getDate("vip", ""));
    }

    @Test
    public void loginFormStopsWithMessages() {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        String terms = "请先同意用户协议和隐私政策";
        // Without the terms box checked, both login buttons stop with the same message before any
        // field is checked.
        assertEquals(terms, tap(a, R.id.btn_login));
        assertEquals(terms, tap(a, R.id.wxlogin));
        ((CheckBox) a.findViewById(R.id.cb_read_terms)).setChecked(true);
        // Once the terms are accepted, the phone number is checked first, then the picture code
        // for get-code, then whether a code was fetched for login.
        assertEquals("请输入手机号", tap(a, R.id.btn_get_code));
        assertEquals("请输入手机号", tap(a, R.id.btn_login));
        type(a, R.id.phone_num, "13800138000");
        assertEquals("请输入图形码", tap(a, R.id.btn_get_code));
        type(a, R.id.edit_code, "123456");
        assertEquals("请获取验证码", tap(a, R.id.btn_login));
        // With every field filled, WeChat login still stops because WeChat is not installed in the
        // test environment.
        assertEquals("未安装微信", tap(a, R.id.wxlogin));
        assertFalse(a.isFinishing());
    }

    @Test
    public void uploadOnlyWhenLoggedIn() throws Exception {
        ud.saveDate("openId", "u1");
        MainActivity m = main();
        long mark = TestHost.logMark();
        // Adding a boss while logged out sends no upload, so only the add after login is logged.
        addBoss(m, "a");
        ud.saveDate("isLogin", "1");
        addBoss(m, "b");
        TestHost.waitFor(() -> !TestHost.logSince(mark, "UPLOAD").isEmpty());
        List<String[]> up = TestHost.logSince(mark, "UPLOAD");
        assertEquals(1, up.size());
        // The upload entry holds the openId and the boss count at that moment, 2 after the second
        // add.
        assertArrayEquals(new String[]{"UPLOAD", "u1", "2"}, up.get(0));
        ((View) start(m, "a").getParent()).findViewById(R.id.btn_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(BUTTON_POSITIVE).performClick();
        // Deleting "a" after confirming sends another upload with the count down to 1.
        TestHost.waitFor(() -> TestHost.logSince(mark, "UPLOAD").size() == 2);
        assertArrayEquals(new String[]{"UPLOAD", "u1", "1"}, TestHost.logSince(mark, "UPLOAD").get(1));
    }

    @Test
    public void rewardQuotaKeepsTodaysGrantsOnly() {
        // The fingerprint must change each time the set of unlocked ids changes.
        String fp = RewardQuota.unlockFingerprint(app);
        RewardQuota.grantPendingAdd(app);
        RewardQuota.grantPendingAdd(app);
        // Consuming a pending add for id 7 turns one of the two pending adds into an unlock of 7.
        RewardQuota.consumePendingAddIfNeeded(app, 7);
        assertEquals(1, RewardQuota.getPendingAdd(app));
        assertEquals(Set.of(7), RewardQuota.getUnlockIds(app));
        assertNotEquals(fp, fp = RewardQuota.unlockFingerprint(app));
        // Two grants so far still allow a watch. The third grant, the unlock of 9, leaves no
        // watches.
        assertTrue(RewardQuota.canWatch(app));
        RewardQuota.grantUnlock(app, 9);
        assertEquals(Set.of(7, 9), RewardQuota.getUnlockIds(app));
        assertNotEquals(fp, fp = RewardQuota.unlockFingerprint(app));
        assertFalse(RewardQuota.canWatch(app));
        assertEquals(0, RewardQuota.remainingWatches(app));
        // A past reward_day makes the stored grants count as another day's. Pending adds drop to
        // 0, watching is allowed again, and the unlock set empties.
        ud.saveDate("reward_day", "20000101");
        assertTrue(RewardQuota.canWatch(app));
        assertEquals(0, RewardQuota.getPendingAdd(app));
        // With no pending add left, consuming for id 8 unlocks nothing.
        RewardQuota.consumePendingAddIfNeeded(app, 8);
        assertTrue(RewardQuota.getUnlockIds(app).isEmpty());
        assertNotEquals(fp, RewardQuota.unlockFingerprint(app));
    }

    private MainActivity main() {
        // Marking the guide as seen keeps the guide dialog from being the latest dialog in the
        // tests.
        ud.saveDate("has_seen_guide", "1");
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Stores a boss directly, with sortOrder equal to the id. The time value decides which bosses
     * count as free under the quota.
     */
    private static void boss(int id, String name, long time) {
        Collection c = new Collection();
        c.setId(id);
        c.setMapName("m");
        c.setBossName(name);
        c.setRefreshMinute(30);
        c.setTimeType(1);
        c.setTime(time);
        c.setSortOrder(id);
        RealmHelper.getInstance().insertCollection(c);
    }

    private static AlertDialog tapAdd(MainActivity m) {
        m.findViewById(R.id.btn_add).performClick();
        // Returns whatever AlertDialog was shown last, so if the click opens no AlertDialog it can
        // return an earlier one.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void addBoss(MainActivity m, String name) {
        m.findViewById(R.id.btn_add).performClick();
        // Assumes the add button opens a BossDialog. The cast fails if the quota dialog appears
        // instead.
        BossDialog d = (BossDialog) ShadowDialog.getLatestDialog();
        type(d.findViewById(R.id.et_map), "m");
        type(d.findViewById(R.id.et_boss), name);
        type(d.findViewById(R.id.et_time), "30");
        d.findViewById(R.id.btn_connect).performClick();
        // Runs the posted work so the new boss is in the list before the next lookup.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The start button of the row of that boss in the shown list. */
    private static TextView start(MainActivity m, String boss) {
        // Idles first so the list shows the latest data. Only rows that are currently laid out as
        // children are searched.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ListView lv = m.findViewById(R.id.filesList);
        for (int i = 0; i < lv.getChildCount(); i++) {
            View row = lv.getChildAt(i);
            if (boss.contentEquals(((TextView) row.findViewById(R.id.txt_boss)).getText())) {
                return row.findViewById(R.id.btn_start);
            }
        }
        throw new AssertionError("no row " + boss);
    }

    private static void type(View v, String text) {
        ((TextView) v).setText(text);
    }

    private static void type(LoginActivity a, int id, String text) {
        type(a.findViewById(id), text);
    }

    private static String tap(LoginActivity a, int id) {
        // Toasts are reset first, so the returned text comes only from this click, or is null if
        // the click shows none.
        ShadowToast.reset();
        // Calls the activity's click handler directly with the view, instead of performing a
        // click.
        a.loginClick(a.findViewById(id));
        return ShadowToast.getTextOfLatestToast();
    }
}
