/*
 * Hosts the boss list fragment and a discover fragment in one container, switching between them by
 * hiding and showing. It also receives the app's local broadcasts. A list reload also resyncs the
 * reminder service through BossServiceStarter, and an upload posts the sorted boss list from a
 * background thread. The list's ticking follows the activity, starting in onResume and stopping in
 * onPause. On create, it also syncs the service, calls GuideDialog.showFirstTime, and shows the
 * update notice when the saved config has isupdate "1".
 */
package com.dorletec.boss;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The boss list and the discover tab, the "+" that adds a boss, the menu, and the app's local
 * broadcasts: REFRESHBOSSLIST, WXLOGIN, ZANZHU and UPLOAD_BOSS_TO_CLOUD.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Menu item ids only need to be distinct within this menu.
     */
    private static final int MENU_SETTING = 1;
    private static final int MENU_UI = 2;
    private static final int MENU_ORDER = 3;
    private static final int MENU_SEARCH = 4;
    private static final int MENU_GUIDE = 5;

    BossListFragment bossListFragment;
    Card1Fragment card1Fragment;
    private String searchText = "";

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the four actions in the filter reach this receiver, so getAction is never null
            // here.
            switch (intent.getAction()) {
                case "REFRESHBOSSLIST":
                    bossListFragment.RefreshList();
                    BossServiceStarter.syncWithRunningTimers(MainActivity.this);
                    break;
                case "WXLOGIN":
                    startActivity(new Intent(MainActivity.this, LoginActivity.class));
                    break;
                case "ZANZHU":
                    showMembershipOffer();
                    break;
                case "UPLOAD_BOSS_TO_CLOUD":
                    uploadBossList();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // After recreation, the fragment manager restores fragments by tag, so an existing list
        // fragment is reused instead of being added a second time; the discover fragment is null
        // if it was never shown.
        Fragment list = getSupportFragmentManager().findFragmentByTag("list");
        bossListFragment = list != null ? (BossListFragment) list : new BossListFragment();
        card1Fragment = (Card1Fragment) getSupportFragmentManager().findFragmentByTag("discover");
        if (list == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.main_container, bossListFragment, "list").commitNow();
        }
        findViewById(R.id.tab_boss).setOnClickListener(v -> showTab(false));
        findViewById(R.id.tab_discover).setOnClickListener(v -> showTab(true));
        findViewById(R.id.btn_add).setOnClickListener(
                v -> VipAccessHelper.ensureCanAdd(this, () -> new BossDialog(this).show()));

        IntentFilter filter = new IntentFilter();
        filter.addAction("REFRESHBOSSLIST");
        filter.addAction("WXLOGIN");
        filter.addAction("ZANZHU");
        filter.addAction("UPLOAD_BOSS_TO_CLOUD");
        // Registered here and removed only in onDestroy, so broadcasts still arrive while the
        // activity is paused.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        BossServiceStarter.syncWithRunningTimers(this);
        GuideDialog.showFirstTime(this);
        UserData ud = new UserData(this);
        if ("1".equals(ud.getDate("isupdate", "0"))) {
            new UpdateManager(this).showNoticeDialog(ud.getDate("title", ""), ud.getDate("downurl", ""),
                    ud.getDate("content", ""));
        }
    }

    /** The discover tab is made the first time it is shown. */
    private void showTab(boolean discover) {
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        // The first switch to discover creates it and adds it to the same container, in the same
        // transaction that shows it.
        if (discover && card1Fragment == null) {
            card1Fragment = new Card1Fragment();
            t.add(R.id.main_container, card1Fragment, "discover");
        }
        if (discover) {
            t.hide(bossListFragment).show(card1Fragment);
        } else {
            t.show(bossListFragment);
            if (card1Fragment != null) {
                t.hide(card1Fragment);
            }
        }
        t.commitNow();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts the list's tick again each time the activity returns to the foreground.
        bossListFragment.refreshRemindTime();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the tick while the activity is in the background, matching the start in onResume.
        bossListFragment.cancelTimer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_SETTING, 0, "提醒设置");
        menu.add(0, MENU_UI, 0, "界面设置");
        menu.add(0, MENU_ORDER, 0, "调整顺序");
        menu.add(0, MENU_SEARCH, 0, "搜索");
        menu.add(0, MENU_GUIDE, 0, "使用说明");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_SETTING:
                new SettingDialog(this).show();
                return true;
            case MENU_UI:
                new UISettingDialog(this).show();
                return true;
            case MENU_ORDER:
                BossSortHelper.openReorderScreen(this);
                return true;
            case MENU_SEARCH:
                showSearch();
                return true;
            case MENU_GUIDE:
                GuideDialog.show(this);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Filters the rows by boss or map name; an empty text shows all again. */
    private void showSearch() {
        final EditText input = new EditText(this);
        input.setHint("Boss名或地图名");
        input.setText(searchText);
        new AlertDialog.Builder(this)
                .setTitle("搜索")
                .setView(input)
                .setNegativeButton("取消", null)
                .setPositiveButton("搜索", (dialog, which) -> {
                    // searchText is kept so the dialog reopens with the last query; it is applied
                    // only if the list already has an adapter.
                    searchText = input.getText().toString().trim();
                    if (bossListFragment.adapter != null) {
                        bossListFragment.adapter.setFilter(searchText);
                    }
                })
                .show();
    }

    private void showMembershipOffer() {
        final UserData ud = new UserData(this);
        // An unset contact gives an empty text, and that is what the copy button copies.
        final String contact = ud.getDate("contactus", "");
        new AlertDialog.Builder(this)
                .setTitle("开通会员")
                .setMessage("会员不限Boss数量，无广告。\n月卡 " + ud.getDate("money1", "") + " 元\n年卡 "
                        + ud.getDate("money12", "") + " 元\n永久 " + ud.getDate("money99", "") + " 元\n\n"
                        + "开通请联系：" + contact)
                .setNegativeButton("关闭", null)
                .setPositiveButton("复制联系方式", (dialog, which) -> {
                    Utils.SaveToClip(this, contact);
                    Toast.makeText(this, "已复制", Toast.LENGTH_SHORT).show();
                })
                .show();
    }

    /** Posts the boss list under the user's openId; nothing is sent when not logged in. */
    private void uploadBossList() {
        // Without a login, nothing is sent and no thread is started.
        if (!VipAccessHelper.isLoggedIn(this)) {
            return;
        }
        final String openId = new UserData(this).getDate("openId", "");
        final JSONArray data = new JSONArray();
        try {
            // Uploads the bosses ordered by sortOrder, then by id.
            for (Collection c : RealmHelper.getInstance().getCollectionList("1")) {
                data.put(new JSONObject().put("id", c.getId()).put("mapName", c.getMapName())
                        .put("bossName", c.getBossName()).put("bosspostion", c.getBosspostion())
                        .put("refreshMinute", c.getRefreshMinute()).put("timeType", c.getTimeType())
                        .put("refreshmode", c.getRefreshmode()).put("sortOrder", c.getSortOrder()));
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A failed JSON put abandons the whole upload.
            return;
        }
        // The post runs on a new thread, because Android rejects network calls made on the main
        // thread.
        new Thread(() -> {
            try {
                String time = System.currentTimeMillis() + "";
                // The form values are URL-encoded, and sign is MD5Util.Md5 of the timestamp text
                // followed by openId: time "1000" and openId "abc" sign "1000abc".
                String result = HttpToolkit.post("http://api.example/nfc/boss/uploadboss.php",
                        "openId=" + URLEncoder.encode(openId, "UTF-8") + "&data="
                                + URLEncoder.encode(data.toString(), "UTF-8") + "&timestamp=" + time
                                + "&sign=" + MD5Util.Md5(time + openId));
                // The server's reply is only printed; a failure changes nothing locally.
                System.out.println("upload result=" + result);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }
}
