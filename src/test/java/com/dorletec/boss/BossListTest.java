/*
 * Robolectric tests of the boss-timer screen in MainActivity. Most tests seed Collection rows
 * through RealmHelper, build the activity, and act through its rows, dialogs and options menu.
 * They then check both the stored rows and the drawn text. The helpers share the main field, so
 * open must run before list, row, text, click or menu. list fills the ListView again on each call,
 * so rows read afterwards show the adapter's current data.
 */
package com.dorletec.boss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BossListTest {
    /**
     * The UserData store the app reads; tests change its keys before or during a run.
     */
    private UserData ud;
    private MainActivity main;

    @Before
    public void setUp() {
        ud = new UserData(RuntimeEnvironment.getApplication());
        // Marking the guide as seen keeps the guide dialog from covering the list on open, and
        // isneedcoin "0" keeps actions from charging coins.
        ud.saveDate("has_seen_guide", "1");
        ud.saveDate("isneedcoin", "0");
    }

    /**
     * Inserts a stopped boss whose sort order and time both equal its id, so rows list in id
     * order. Time type 1 is shown as minutes in the interval text (30/2m). The object is returned
     * without being re-read, so later setters on it are not stored until updateCollection is
     * called.
     */
    private static Collection boss(int id, String map, String name, int minutes) {
        Collection c = new Collection();
        c.setId(id);
        c.setMapName(map);
        c.setBossName(name);
        c.setRefreshMinute(minutes);
        c.setTimeType(1);
        c.setSortOrder(id);
        c.setTime(id);
        RealmHelper.getInstance().insertCollection(c);
        return c;
    }

    private void open() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private ListView list() {
        ListView lv = main.findViewById(R.id.filesList);
        // Robolectric does no real layout, so the ListView's children are filled from the adapter
        // here; without this step getChildAt returns null.
        shadowOf(lv).populateItems();
        return lv;
    }

    private View row(int position) {
        return list().getChildAt(position);
    }

    private TextView text(int position, int id) {
        return row(position).findViewById(id);
    }

    /**
     * Returns the latest dialog even when the click opened none, so callers use the result only
     * after clicks that open one.
     */
    private Dialog click(int position, int id) {
        row(position).findViewById(id).performClick();
        TestHost.idle();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Item ids used in these tests: 1 settings, 2 columns, 3 reorder screen, 4 search, 5 guide.
     */
    private void menu(int itemId) {
        main.onOptionsItemSelected(new RoboMenuItem(itemId));
        TestHost.idle();
    }

    private static void type(Dialog d, int id, String text) {
        ((EditText) d.findViewById(id)).setText(text);
    }

    private static void confirm(Dialog d) {
        d.findViewById(R.id.btn_connect).performClick();
        TestHost.idle();
    }

    @Test
    public void addNeedsEveryFieldThenListsTheBoss() {
        open();
        main.findViewById(R.id.btn_add).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof BossDialog);
        type(d, R.id.et_map, "遗忘之都");
        type(d, R.id.et_boss, "黑暗龙");
        // Map and boss are filled but the interval is empty, so the add is refused and nothing is
        // stored.
        confirm(d);
        assertEquals("刷新间隔时间不能为空", ShadowToast.getTextOfLatestToast());
        assertTrue(RealmHelper.getInstance().getCollectionList().isEmpty());
        type(d, R.id.et_time, "30");
        confirm(d);
        // The first added boss gets id 1 and sort order 1, and because it is not started it shows
        // the not-started text.
        Collection c = TestHost.stored(1);
        assertEquals("黑暗龙", c.getBossName());
        assertEquals(30, c.getRefreshMinute());
        assertEquals(1, c.getSortOrder());
        assertEquals("黑暗龙", text(0, R.id.txt_boss).getText().toString());
        assertEquals("未开始", text(0, R.id.txt_remain).getText().toString());
    }

    @Test
    public void startCountsDownAndStopClears() {
        boss(1, "遗忘之都", "黑暗龙", 30);
        open();
        long before = System.currentTimeMillis();
        click(0, R.id.btn_start);
        long next = TestHost.stored(1).getRefreshTime();
        // The click falls between before and the second clock read, so the stored time must lie 30
        // minutes after some moment in that span.
        assertTrue(next >= before + 30 * 60000L && next <= System.currentTimeMillis() + 30 * 60000L);
        assertEquals("停止", ((TextView) text(0, R.id.btn_start)).getText().toString());
        // Under an hour the remaining time is shown as mm:ss, so a second or so after a 30-minute
        // start it reads 29:5x.
        assertTrue(text(0, R.id.txt_remain).getText().toString().startsWith("29:5"));
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(LongRunningService.class.getName(), service.getComponent().getClassName());
        click(0, R.id.btn_start);
        assertEquals(0, TestHost.stored(1).getRefreshTime());
        assertEquals("开始", ((TextView) text(0, R.id.btn_start)).getText().toString());
    }

    @Test
    public void eachColumnEditsItsField() {
        boss(1, "遗忘之都", "黑暗龙", 30);
        open();
        long now = System.currentTimeMillis();
        Dialog d = click(0, R.id.txt_interval);
        // Choosing seconds and then cancelling must leave the time type at 1.
        d.findViewById(R.id.rbsecond).performClick();
        d.findViewById(R.id.btn_cancel).performClick();
        // The timer is started first so that the interval edit below also moves the next refresh
        // time.
        click(0, R.id.btn_start);
        assertEquals(1, TestHost.stored(1).getTimeType());
        d = click(0, R.id.txt_interval);
        type(d, R.id.et_time, "25");
        confirm(d);
        assertEquals(25, TestHost.stored(1).getRefreshMinute());
        assertTrue(TestHost.stored(1).getRefreshTime() >= now + 25 * 60000L);

        // The remaining-time dialog sets only the next refresh, 8 minutes out, so that time stays
        // under now + 9 minutes while the interval stays 25.
        d = click(0, R.id.txt_remain);
        type(d, R.id.et_time, "8");
        confirm(d);
        assertEquals(25, TestHost.stored(1).getRefreshMinute());
        assertTrue(TestHost.stored(1).getRefreshTime() < now + 9 * 60000L);

        long opened = System.currentTimeMillis();
        d = click(0, R.id.txt_refresh);
        // The assert only bounds the result: the new refresh time is after the dialog opened and
        // no more than 24 hours later.
        d.findViewById(R.id.btn_confirm).performClick();
        long refresh = TestHost.stored(1).getRefreshTime();
        assertTrue(refresh > opened && refresh <= opened + 24 * 3600000L);
        assertEquals("刷新时间设置成功", ShadowToast.getTextOfLatestToast());

        // A tap on the mode column toggles the mode with no dialog: refreshmode becomes 1 and the
        // cell shows the automatic label.
        click(0, R.id.txt_mode);
        assertEquals(1, TestHost.stored(1).getRefreshmode());
        assertEquals("自动", text(0, R.id.txt_mode).getText().toString());

        d = click(0, R.id.txt_map);
        // A name of only spaces is refused after trimming; the padded name below is stored and
        // shown trimmed.
        type(d, R.id.et_name, "  ");
        confirm(d);
        assertEquals("地图名称不能为空", ShadowToast.getTextOfLatestToast());
        type(d, R.id.et_name, " 冰封峡谷 ");
        confirm(d);
        assertEquals("冰封峡谷", TestHost.stored(1).getMapName());
        assertEquals("冰封峡谷", text(0, R.id.txt_map).getText().toString());
    }

    @Test
    public void deleteAsksFirst() {
        boss(1, "遗忘之都", "黑暗龙", 30);
        open();
        row(0).findViewById(R.id.btn_delete).performClick();
        android.app.AlertDialog ask = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
        assertNotNull(TestHost.stored(1));
        row(0).findViewById(R.id.btn_delete).performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.idle();
        assertEquals(null, TestHost.stored(1));
        assertEquals(0, list().getAdapter().getCount());
    }

    @Test
    public void searchFiltersByBossOrMapAndStopsDrag() {
        // paixu "1" selects fixed sort, so the matches come back in sort order 1, 3.
        ud.saveDate("paixu", "1");
        boss(1, "遗忘之都", "黑暗龙", 30);
        boss(2, "冰封峡谷", "雪怪", 20);
        boss(3, "龙之谷", "火龙", 60);
        open();
        menu(4);
        AlertDialog search = (AlertDialog) ShadowDialog.getLatestDialog();
        // "龙" matches 黑暗龙 by boss name and 火龙 by both boss and map (龙之谷); 雪怪 on 冰封峡谷 matches
        // neither, which leaves 2 rows.
        findEdit(search).setText("龙");
        search.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.idle();
        assertEquals(2, list().getAdapter().getCount());
        assertEquals("火龙", text(1, R.id.txt_boss).getText().toString());
        // Dragging needs the full list, so a long press while the list is filtered only shows a
        // toast.
        row(0).performLongClick();
        assertEquals("搜索状态下无法拖动排序", ShadowToast.getTextOfLatestToast());
        menu(4);
        search = (AlertDialog) ShadowDialog.getLatestDialog();
        findEdit(search).setText("");
        search.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.idle();
        assertEquals(3, list().getAdapter().getCount());
    }

    /**
     * The search dialog's input is found by type: a depth-first walk from the decor view returns
     * the first EditText, or null if there is none.
     */
    private static EditText findEdit(Dialog d) {
        return find(d.getWindow().getDecorView());
    }

    private static EditText find(View v) {
        if (v instanceof EditText) {
            return (EditText) v;
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                EditText e = find(g.getChildAt(i));
                if (e != null) {
                    return e;
                }
            }
        }
        return null;
    }
    /**
     * Reads only the rows the ListView has built as children, in display order.
     */
    private List<String> names() {
        List<String> names = new java.util.ArrayList<>();
        ListView lv = list();
        for (int i = 0; i < lv.getChildCount(); i++) {
            names.add(((TextView) lv.getChildAt(i).findViewById(R.id.txt_boss)).getText().toString());
        }
        return names;
    }

    @Test
    public void reorderScreenSavesTheFixedOrder() {
        boss(1, "A", "一", 30);
        boss(2, "B", "二", 30);
        open();
        // Without fixed sort, the reorder screen is refused with a toast.
        menu(3);
        assertEquals("请先在「提醒设置」中选择「固定排序」", ShadowToast.getTextOfLatestToast());
        ud.saveDate("paixu", "1");
        menu(3);
        Intent screen = shadowOf(main).getNextStartedActivity();
        // Robolectric does not launch started activities, so the recorded intent is built into an
        // activity by hand.
        BossReorderActivity reorder = Robolectric.buildActivity(BossReorderActivity.class, screen).setup().get();
        ListView lv = reorder.findViewById(R.id.lv_reorder);
        shadowOf(lv).populateItems();
        // Moving the first row down and saving swaps the sort orders: id 2 gets 1 and id 1 gets 2,
        // and MainActivity's list then shows 二 before 一.
        lv.getChildAt(0).findViewById(R.id.btn_down).performClick();
        reorder.findViewById(R.id.btn_save_order).performClick();
        TestHost.idle();
        assertEquals(1, TestHost.stored(2).getSortOrder());
        assertEquals(2, TestHost.stored(1).getSortOrder());
        assertEquals(java.util.Arrays.asList("二", "一"), names());
    }

    @Test
    public void dragMovesARowOnlyInFixedSort() {
        boss(1, "A", "一", 30);
        boss(2, "B", "二", 30);
        boss(3, "C", "三", 30);
        open();
        // Before fixed sort is set, a long press only shows a toast and starts no drag.
        row(0).performLongClick();
        assertEquals("请先在设置中选择「固定排序」", ShadowToast.getTextOfLatestToast());
        ud.saveDate("paixu", "1");
        View first = row(0);
        // The vertical centre of each row on screen, taken before any row moves, serves as the
        // drag targets.
        float[] y = new float[3];
        for (int i = 0; i < 3; i++) {
            int[] at = new int[2];
            row(i).getLocationOnScreen(at);
            y[i] = at[1] + row(i).getHeight() / 2f;
        }
        long t = SystemClock.uptimeMillis();
        // The DOWN is sent at row 0's centre before the long press; the MOVEs then cross to the
        // centres of rows 1 and 2, and the UP drops the row there.
        first.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y[0], 0));
        first.performLongClick();
        assertEquals("拖动调整顺序，松手保存", ShadowToast.getTextOfLatestToast());
        first.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, y[1], 0));
        first.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, y[2], 0));
        first.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, y[2], 0));
        TestHost.idle();
        // Dropping 一 into the last slot renumbers all three rows: ids 1, 2 and 3 get sort orders
        // 3, 1 and 2, which read back as 二, 三, 一.
        assertEquals(java.util.Arrays.asList(3, 1, 2),
                java.util.Arrays.asList(TestHost.stored(1).getSortOrder(), TestHost.stored(2).getSortOrder(), TestHost.stored(3).getSortOrder()));
        assertEquals(java.util.Arrays.asList("二", "三", "一"), names());

        // A finger's long press on the boss name, which takes the touch, drags its row as well.
        ListView lv = main.findViewById(R.id.filesList);
        // The rows are laid out again after the reorder so that their screen positions are
        // current.
        lv.requestLayout();
        org.robolectric.shadows.ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        int[] name = new int[2];
        int[] top = new int[2];
        lv.getChildAt(2).findViewById(R.id.txt_boss).getLocationOnScreen(name);
        lv.getChildAt(0).getLocationOnScreen(top);
        View decor = main.getWindow().getDecorView();
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, name[0] + 5, name[1] + 5, 0));
        // The press is held for a second, past the platform's long-press timeout, before moving.
        // The events go through the decor view, so the list's own touch handling sees them.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, name[0] + 5, top[1] + 5, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, name[0] + 5, top[1] + 5, 0));
        TestHost.idle();
        // Dragging 一 from the bottom row to the top row restores the order, with id 1 back at sort
        // order 1.
        assertEquals(java.util.Arrays.asList("一", "二", "三"), names());
        assertEquals(1, TestHost.stored(1).getSortOrder());
    }

    @Test
    public void sortByRemainingTimeOrFixedOrder() {
        long now = System.currentTimeMillis();
        boss(1, "A", "idle", 30);
        // setRefreshTime on the returned object is not stored; the row is re-read and updated
        // below instead.
        boss(2, "B", "later", 30).setRefreshTime(now + 600000);
        Collection soon = boss(3, "C", "soon", 30);
        soon.setRefreshTime(now + 60000);
        RealmHelper.getInstance().updateCollection(soon);
        Collection later = TestHost.stored(2);
        later.setRefreshTime(now + 600000);
        RealmHelper.getInstance().updateCollection(later);
        android.content.Context ctx = RuntimeEnvironment.getApplication();
        // Sorted by time, the boss due in 1 minute comes first, then the one due in 10 minutes,
        // and the unstarted boss comes last.
        List<Boss> byTime = BossSortHelper.loadBossList(ctx);
        assertEquals("soon", byTime.get(0).getBossName());
        assertEquals("later", byTime.get(1).getBossName());
        assertEquals("idle", byTime.get(2).getBossName());
        ud.saveDate("paixu", "1");
        // With the ids given as 2, 1, 3, fixed sort lists later (id 2) first and idle (id 1)
        // second.
        RealmHelper.getInstance().updateSortOrders(java.util.Arrays.asList(2, 1, 3));
        List<Boss> fixed = BossSortHelper.loadBossList(ctx);
        assertEquals("later", fixed.get(0).getBossName());
        assertEquals("idle", fixed.get(1).getBossName());
    }

    @Test
    public void settingsAndColumnsAndGuideFromTheMenu() {
        boss(1, "A", "一", 30);
        open();
        menu(1);
        Dialog settings = ShadowDialog.getLatestDialog();
        settings.findViewById(R.id.rbvibrate).performClick();
        settings.findViewById(R.id.rb5).performClick();
        // rbhalf halves the shown interval, so 30 minutes reads as 30/2m below.
        settings.findViewById(R.id.rbhalf).performClick();
        assertEquals(View.GONE, settings.findViewById(R.id.btn_reorder_boss).getVisibility());
        // The reorder button appears only once fixed sort (rbpaixu2, saved as paixu "1") is
        // chosen.
        settings.findViewById(R.id.rbpaixu2).performClick();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.btn_reorder_boss).getVisibility());
        confirm(settings);
        assertEquals("vibrate", ud.getDate("type", ""));
        assertEquals("5", ud.getDate("minute", ""));
        assertEquals("1", ud.getDate("paixu", ""));
        assertEquals("30/2m", text(0, R.id.txt_interval).getText().toString());
        // Index 3 of getCompoundDrawables is the bottom drawable, and the interval header carries
        // one after the change.
        assertNotNull(((TextView) main.findViewById(R.id.txtjiange)).getCompoundDrawables()[3]);

        menu(2);
        Dialog columns = ShadowDialog.getLatestDialog();
        // Unchecking the map column hides both the header and the row's map cell.
        columns.findViewById(R.id.cbmap).performClick();
        confirm(columns);
        assertEquals(View.GONE, main.findViewById(R.id.txtmap).getVisibility());
        assertEquals(View.GONE, text(0, R.id.txt_map).getVisibility());

        menu(5);
        Dialog guide = ShadowDialog.getLatestDialog();
        assertTrue(guide instanceof GuideDialog);
        guide.findViewById(R.id.tv_guide_skip).performClick();
        assertEquals("1", ud.getDate("has_seen_guide", ""));
    }

    @Test
    public void newIdsAreFreeAndSortOrdersAreRepaired() {
        RealmHelper db = RealmHelper.getInstance();
        // On an empty table the next free id is 1; with ids 1 to 3 stored and id 2 deleted it is
        // 4, so freed ids are not reused.
        assertEquals(1, db.getMaxId());
        boss(1, "A", "一", 30);
        boss(2, "B", "二", 30);
        boss(3, "C", "三", 30);
        db.deleteCollection(2);
        assertEquals(4, db.getMaxId());
        assertEquals(3, db.getMaxSortOrder());
        Collection c = TestHost.stored(3);
        // Giving id 3 sort order 1 makes it clash with id 1; the repair renumbers the two rows to
        // 1 and 2 and keeps id 1 first.
        c.setSortOrder(1);
        db.updateCollection(c);
        db.ensureSortOrderInitialized();
        assertEquals(1, TestHost.stored(1).getSortOrder());
        assertEquals(2, TestHost.stored(3).getSortOrder());
    }

    @Test
    public void halfIntervalsAndRemainingText() {
        android.content.Context ctx = RuntimeEnvironment.getApplication();
        Collection c = new Collection();
        c.setRefreshMinute(5);
        c.setTimeType(1);
        c.setYanchi(3);
        ud.saveDate("ishalf", "1");
        long before = System.currentTimeMillis();
        // Half of 5 minutes is 150000 ms, and a yanchi of 3 adds 3000 ms to give 153000; the extra
        // 1000 allows for the clock moving during the call.
        long next = BossTimerHelper.computeNextRefreshTime(ctx, new Boss(c)) - before;
        assertTrue(next >= 153000 && next < 153000 + 1000);
        c.setTimeType(2);
        // In seconds the same values give 2500 + 3000 = 5500 ms, so yanchi adds seconds in both
        // time types.
        next = BossTimerHelper.computeNextRefreshTime(ctx, c) - before;
        assertTrue(next >= 5500 && next < 5500 + 1000);
        assertEquals("5/2s", BossTimerHelper.getIntervalText(new Boss(c), ctx));

        long now = System.currentTimeMillis();
        // A refresh time of 0 reads as not started and -1 as refreshed; 3725000 ms ahead shows
        // hours, while 65000 ms ahead shows only mm:ss.
        assertEquals("未开始", BossTimerHelper.getRemainingText(new Boss(c), now));
        c.setRefreshTime(-1);
        assertEquals("已刷新", BossTimerHelper.getRemainingText(new Boss(c), now));
        c.setRefreshTime(now + 3725000);
        assertEquals("01:02:05", BossTimerHelper.getRemainingText(new Boss(c), now));
        c.setRefreshTime(now + 65000);
        assertEquals("01:05", BossTimerHelper.getRemainingText(new Boss(c), now));
        c.setRefreshTime(now - 1);
        c.setLiveTime("12:30");
        assertEquals("已刷新", BossTimerHelper.getRemainingText(new Boss(c), now));
        // Once the refresh time has passed, the refresh column shows the stored live time string.
        assertEquals("12:30", BossTimerHelper.getRefreshColumnText(new Boss(c), now));

        SimpleDateFormat day = new SimpleDateFormat("yyyy-M-d H:m");
        // The pattern is formatted both before and after Utils.getDate, so the test still passes
        // if the minute turns over between the calls.
        String minute = day.format(new Date());
        String date = Utils.getDate();
        assertTrue(date, date.equals(minute) || date.equals(day.format(new Date())));
    }
    @Test
    public void announcementOpensItsLinkOrStorePageAndCloses() {
        ud.saveDate("gonggaourl", "http://bosstimer.example/boss");
        open();
        main.findViewById(R.id.txt_gonggao).performClick();
        // A gonggaourl that is a web link is opened as the intent's data.
        assertEquals("http://bosstimer.example/boss", shadowOf(main).getNextStartedActivity().getDataString());
        ud.saveDate("gonggaourl", "com.example.game");
        main.findViewById(R.id.txt_gonggao).performClick();
        // A bare package name is turned into a market details link, and that start is recorded on
        // the application rather than on the activity.
        assertEquals("market://details?id=com.example.game",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        main.findViewById(R.id.imgclosess).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.llbar).getVisibility());
    }

    @Test
    public void rowsTickOnlyWhileShown() throws Exception {
        boss(1, "遗忘之都", "黑暗龙", 30);
        org.robolectric.android.controller.ActivityController<MainActivity> c =
                Robolectric.buildActivity(MainActivity.class).setup();
        main = c.get();
        click(0, R.id.btn_start);
        TextView remain = text(0, R.id.txt_remain);
        String shown = remain.getText().toString();
        c.pause();
        // A real sleep moves the wall clock that the countdown is computed from; idling the looper
        // then runs any due ticks, and a paused screen must draw none of them.
        Thread.sleep(1100);
        org.robolectric.shadows.ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(shown, remain.getText().toString());
        c.resume();
        TestHost.idle();
        // By the time the activity resumes, more than a second has passed, so the text differs.
        assertTrue(!shown.equals(remain.getText().toString()));
    }
}
