/*
 * Robolectric tests of the discover tab against the local test server. discover seeds coins and
 * the throw flag, fakes a Wi-Fi connection, opens the tab and waits for cards, and the deck
 * helpers drag the top card. NAME_ASCENDING runs deck..., then open..., then throw..., which gives
 * the order the comment above the class needs.
 */
package com.dorletec.boss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

// The throw test adds a note on the server, so it runs last.
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DiscoverTest {
    @BeforeClass
    public static void server() throws Exception {
        // Started once for the whole class, before any test opens the tab.
        TestHost.startServer();
    }

    private static MainActivity discover(int coins, int throwDone) throws Exception {
        UserData ud = new UserData(RuntimeEnvironment.getApplication());
        ud.saveDate("has_seen_guide", "1");
        // isneedcoin "1" turns the pay wall on, so opening a note and throwing a bottle cost coins
        // in every test here.
        ud.saveDate("isneedcoin", "1");
        ud.saveInt("coins", coins);
        ud.saveInt("throw", throwDone);
        // A device on Wi-Fi: the app reads the network's type name.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        Shadows.shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.findViewById(R.id.tab_discover).performClick();
        // Returns only once the deck holds at least one card view from the first page.
        TestHost.waitFor(() -> a.card1Fragment.swipeDeck.getChildCount() > 0);
        return a;
    }

    private static View top(SwipeDeck deck) {
        // The last child draws on top, so it is the card the user sees and drags.
        return deck.getChildAt(deck.getChildCount() - 1);
    }

    /** Swipes the deck until it hides; returns the cards' texts in order. */
    private static List<String> swipeAll(SwipeDeck deck) throws Exception {
        List<String> seen = new ArrayList<>();
        // The cap of 10 ends the loop if the deck never hides.
        for (int i = 0; deck.getVisibility() == View.VISIBLE && i < 10; i++) {
            TestHost.waitFor(() -> deck.getWidth() > 0);
            seen.add(((TextView) top(deck).findViewById(R.id.txtcontent)).getText().toString());
            // Alternates full-width swipes right and left: +width, -width, +width, and so on.
            drag(deck, (i % 2 == 0 ? 1 : -1) * deck.getWidth());
        }
        return seen;
    }

    private static void drag(SwipeDeck deck, float dx) {
        // Starts at the deck's centre and moves only sideways, by dx, with steps 10 ms apart.
        float x = deck.getWidth() / 2f, y = deck.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        deck.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        deck.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x + dx, y, 0));
        deck.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x + dx, y, 0));
    }

    private static String dialogTitle() {
        Dialog d = ShadowDialog.getLatestDialog();
        // A dismissed or non-appcompat dialog yields "", so a title left over from an earlier
        // dialog is not read again.
        return d instanceof androidx.appcompat.app.AlertDialog && d.isShowing()
                ? ((TextView) d.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString() : "";
    }

    @Test
    public void deckLoadsSwipesToEndAndPages() throws Exception {
        MainActivity a = discover(0, 0);
        Card1Fragment f = a.card1Fragment;
        // The end-of-cards view is visible from the start, before any card is swiped.
        assertEquals(View.VISIBLE, f.tvNomore.getVisibility());
        TestHost.waitFor(() -> f.swipeDeck.getWidth() > 0);
        View first = top(f.swipeDeck);
        // A quarter-width drag falls short of a swipe: the same card stays on top and springs back
        // to a translation of 0.
        drag(f.swipeDeck, f.swipeDeck.getWidth() / 4f);
        assertEquals(first, top(f.swipeDeck));
        assertEquals(0f, first.getTranslationX(), 0f);
        List<String> page1 = swipeAll(f.swipeDeck);
        // The first page holds 5 cards, and after the last swipe the deck hides.
        assertEquals(5, page1.size());
        assertEquals("记得十点刷新的那只，别又错过了。", page1.get(0));
        assertEquals(View.GONE, f.swipeDeck.getVisibility());

        // Tapping the end view loads the next page, here 2 cards; a third tap finds none and only
        // shows a toast.
        f.tvNomore.performClick();
        TestHost.waitFor(() -> f.tvNomore.getVisibility() == View.VISIBLE);
        assertEquals(Arrays.asList("新手求带，周末有空的大佬带带我。", "今晚一起打世界BOSS，缺个奶妈，来的加我。"),
                swipeAll(f.swipeDeck));

        f.tvNomore.performClick();
        TestHost.waitFor(() -> "没有啦".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void openNoteNeedsThrownBottleThenCoin() throws Exception {
        MainActivity a = discover(0, 0);
        View open = top(a.card1Fragment.swipeDeck).findViewById(R.id.txtopen);
        open.performClick();
        // Before any bottle has been thrown, opening a note is refused with a toast and no dialog.
        assertEquals("为了保证体验,请先丢一个漂流瓶！", ShadowToast.getTextOfLatestToast());
        assertEquals("", dialogTitle());

        UserData ud = new UserData(a);
        ud.saveInt("throw", 1);
        open.performClick();
        // With a bottle thrown but 0 coins, the membership dialog opens instead of the note.
        TestHost.waitFor(() -> "开通会员".equals(dialogTitle()));
        ShadowDialog.getLatestDialog().dismiss();

        ud.saveInt("coins", 1);
        // logMark and logSince limit the checks to server requests made after this point.
        long log = TestHost.logMark();
        open.performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Ta的微信号:player_feng", Shadows.shadowOf(d).getMessage().toString());
        // Confirming copies the WeChat id to the clipboard and spends the one coin.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        TestHost.waitFor(cm::hasPrimaryClip);
        assertEquals("player_feng", cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(0, ud.getInt("coins", -1));
        TestHost.waitFor(() -> !TestHost.logSince(log, "READ").isEmpty());
        assertEquals("READ 7 1", String.join(" ", TestHost.logSince(log, "READ").get(0)));
    }

    @Test
    public void throwBottleChecksFieldsThenPosts() throws Exception {
        MainActivity a = discover(0, 0);
        View throwIt = top(a.card1Fragment.swipeDeck).findViewById(R.id.txtthrow);
        throwIt.performClick();
        // With 0 coins, throwing opens the membership dialog even though no bottle has been thrown
        // yet.
        TestHost.waitFor(() -> "开通会员".equals(dialogTitle()));
        ShadowDialog.getLatestDialog().dismiss();

        UserData ud = new UserData(a);
        ud.saveInt("coins", 1);
        throwIt.performClick();
        TestHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof WifiDialog);
        Dialog d = ShadowDialog.getLatestDialog();
        View send = d.findViewById(R.id.btn_connect);
        // nanoTime makes the note text unique, so the card check at the end finds this run's note.
        String text = "throw " + System.nanoTime();
        long log = TestHost.logMark();
        // The fields are checked in order: content, then WeChat id, then gender. Each refusal
        // leaves the dialog open and the throw flag at 0.
        send.performClick();
        assertEquals("纸条内容不能为空", ShadowToast.getTextOfLatestToast());
        ((EditText) d.findViewById(R.id.et_content)).setText(text);
        send.performClick();
        assertEquals("微信号不能为空", ShadowToast.getTextOfLatestToast());
        ((EditText) d.findViewById(R.id.et_wx)).setText("wx_test");
        send.performClick();
        assertEquals("请选择性别", ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());
        assertEquals(0, ud.getInt("throw", 0));

        d.findViewById(R.id.rb_girl).performClick();
        send.performClick();
        // A successful post closes the dialog after exactly one THROW request, sets the throw flag
        // and takes the coin, so 1 becomes 0.
        TestHost.waitFor(() -> !d.isShowing());
        assertEquals(1, TestHost.logSince(log, "THROW").size());
        assertEquals(1, ud.getInt("throw", 0));
        assertEquals(0, ud.getInt("coins", -1));

        // A fresh tab with the throw flag set shows the new note as the top card.
        MainActivity again = discover(0, 1);
        assertEquals(text, ((TextView) top(again.card1Fragment.swipeDeck).findViewById(R.id.txtcontent)).getText().toString());
    }
}
