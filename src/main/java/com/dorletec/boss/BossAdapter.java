/*
 * Backs the boss list view. refresh stores the full list, and a filtered copy of it is what every
 * position-based method indexes. A one-second tick on the main thread refills the visible rows in
 * place. Each row's clicks go through operate. Edits are then stored through RealmHelper and
 * announced with a REFRESHBOSSLIST local broadcast, so the host reloads the list. Dragging
 * reorders the filtered list in memory through moveItem, and persistSortOrder writes that order
 * back. The list view is captured in getView, so rebindShownRows does nothing until the first row
 * has been drawn.
 */
package com.dorletec.boss;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the boss list. Each column is a control (see {@link GuideDialog}); a row that the
 * membership rules lock is dimmed and its controls ask {@link VipAccessHelper} first. The
 * remaining time ticks once a second between {@link #refreshRemindTime} and {@link #cancelAllTimers}.
 */
public class BossAdapter extends BaseAdapter {
    private final Context context;
    /**
     * Every boss given to refresh; bosses holds the filtered subset, and all positions refer to
     * bosses.
     */
    private final List<Boss> allBosses = new ArrayList<>();
    private final List<Boss> bosses = new ArrayList<>();
    /**
     * Bound to the main looper, so the tick touches views on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself every 1000 ms, so it keeps running until handler.removeCallbacks drops it.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            rebindShownRows();
            handler.postDelayed(this, 1000);
        }
    };
    private String filter = "";
    private BossListDragHelper dragHelper;
    private AdapterView<?> listView;

    public BossAdapter(List<Boss> list, Context context) {
        this.context = context;
        refresh(list);
        // Ticking starts as soon as the adapter exists; only cancelAllTimers stops it.
        refreshRemindTime();
    }

    public void refresh(List<Boss> list) {
        allBosses.clear();
        allBosses.addAll(list);
        applyFilter();
    }

    /** Shows only rows whose boss or map name contains the text; empty text shows all. */
    public void setFilter(String text) {
        // A null text counts as empty, and spaces are trimmed, so " abc " matches names containing
        // "abc"; String.contains is case-sensitive.
        filter = text == null ? "" : text.trim();
        applyFilter();
    }

    private void applyFilter() {
        bosses.clear();
        for (Boss boss : allBosses) {
            // An empty filter keeps every row; a null name never matches.
            if (filter.isEmpty() || contains(boss.getBossName()) || contains(boss.getMapName())) {
                bosses.add(boss);
            }
        }
        notifyDataSetChanged();
    }

    private boolean contains(String name) {
        return name != null && name.contains(filter);
    }

    /**
     * persistSortOrder numbers only the shown rows from 1, so while a filter hides rows, their
     * stored orders would clash with the renumbered ones.
     */
    public boolean isDragEnabled() {
        return filter.isEmpty();
    }

    public void setDragHelper(BossListDragHelper dragHelper) {
        this.dragHelper = dragHelper;
    }

    public int getCollectionIdAt(int position) {
        // Returns -1 for a position outside the shown rows, such as a drag past the last row.
        return position >= 0 && position < bosses.size() ? bosses.get(position).getId() : -1;
    }

    public int indexOfCollectionId(int collectionId) {
        for (int i = 0; i < bosses.size(); i++) {
            // A linear search that returns -1 when the id is filtered out or no longer in the
            // list.
            if (bosses.get(i).getId() == collectionId) {
                return i;
            }
        }
        return -1;
    }

    public void moveItem(int from, int to) {
        // Removes first, then inserts, so to counts in the shortened list: moving 1 to 3 in
        // [A,B,C,D] gives [A,C,D] and then [A,C,D,B]. Only bosses changes until persistSortOrder.
        bosses.add(to, bosses.remove(from));
        rebindShownRows();
    }

    /**
     * Refills the rows on screen in place. Unlike notifyDataSetChanged, this keeps the list from
     * recycling its rows, which would cancel a drag in progress.
     */
    private void rebindShownRows() {
        if (listView == null) {
            return;
        }
        int first = listView.getFirstVisiblePosition();
        // Stops at whichever runs out first, the visible children or the rows left from first;
        // passing each child as convertView refills it without inflating a new one.
        for (int i = 0; i < listView.getChildCount() && first + i < bosses.size(); i++) {
            getView(first + i, listView.getChildAt(i), listView);
        }
    }

    /** Saves the rows' order as the fixed order. */
    public void persistSortOrder() {
        List<Integer> ids = new ArrayList<>();
        for (Boss boss : bosses) {
            ids.add(boss.getId());
        }
        RealmHelper.getInstance().updateSortOrders(ids);
        // Refreshing with the new order makes allBosses match it, so a later filter change keeps
        // the saved order.
        refresh(new ArrayList<>(bosses));
    }

    public void cancelAllTimers() {
        handler.removeCallbacks(tick);
    }

    public void refreshRemindTime() {
        // Removing first means repeated calls never leave two ticks posting side by side.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    @Override
    public int getCount() {
        return bosses.size();
    }

    @Override
    public Object getItem(int position) {
        return bosses.get(position);
    }

    @Override
    public long getItemId(int position) {
        return bosses.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Records the list so the tick and moveItem can reach its visible children.
        listView = (AdapterView<?>) parent;
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.item_boss, parent, false);
        Boss boss = bosses.get(position);
        final Collection c = boss.getCollection();
        long now = System.currentTimeMillis();
        // Only a future refresh time counts as running; 0 (not started) and -1 (refreshed) both
        // give false.
        boolean running = boss.getNextRefreshTime() > now;
        boolean locked = !VipAccessHelper.canOperateBoss(context, boss.getId());
        UserData ud = new UserData(context);
        row.setAlpha(locked ? 0.45f : 1f);

        // Each column's setting defaults to "1" (shown); the remaining and refresh columns get a
        // fixed "1", so they always show.
        TextView txtMode = column(row, R.id.txt_mode, boss.getRefreshmode() == 1 ? "自动" : "手动",
                ud.getDate("cbmode", "1"));
        TextView txtMap = column(row, R.id.txt_map, boss.getMapName(), ud.getDate("cbmap", "1"));
        TextView txtBoss = column(row, R.id.txt_boss, boss.getBossName(), ud.getDate("cbboss", "1"));
        TextView txtInterval = column(row, R.id.txt_interval, BossTimerHelper.getIntervalText(boss, context),
                ud.getDate("cbjiange", "1"));
        TextView txtRemain = column(row, R.id.txt_remain, BossTimerHelper.getRemainingText(boss, now), "1");
        TextView txtRefresh = column(row, R.id.txt_refresh, BossTimerHelper.getRefreshColumnText(boss, now), "1");
        Button btnStart = (Button) row.findViewById(R.id.btn_start);
        // A lock takes precedence over the running state in the button's label.
        btnStart.setText(locked ? "锁定" : running ? "停止" : "开始");

        final int id = c.getId();
        txtMode.setOnClickListener(v -> operate(id, () -> {
            // Toggles 1 to 0, and any other value to 1.
            c.setRefreshmode(c.getRefreshmode() == 1 ? 0 : 1);
            save(c);
        }));
        txtMap.setOnClickListener(v -> operate(id,
                () -> new EditBossNameDialog(context, c, EditBossNameDialog.EDIT_MAP).show()));
        txtBoss.setOnClickListener(v -> operate(id,
                () -> new EditBossNameDialog(context, c, EditBossNameDialog.EDIT_BOSS).show()));
        // The dialog writes the chosen unit into its boss before 保存, so it gets a stored copy.
        txtInterval.setOnClickListener(v -> operate(id, () -> new EditBossTimeDialog(context, storedCopy(id)).show()));
        txtRemain.setOnClickListener(v -> operate(id, () -> new EditBossDialog(context, c).show()));
        txtRefresh.setOnClickListener(v -> operate(id, () -> new LiveTimeBossDialog(context, c).show()));
        btnStart.setOnClickListener(v -> operate(id, () -> {
            // Checks the time again at click time rather than reusing running, since the row may
            // have been drawn up to a second before.
            if (c.getRefreshTime() > System.currentTimeMillis()) {
                c.setRefreshTime(0);
                c.setLiveTime("未开始");
            } else {
                long next = BossTimerHelper.computeNextRefreshTime(context, c);
                c.setRefreshTime(next);
                c.setLiveTime(BossTimerHelper.formatLiveTime(next));
            }
            save(c);
        }));
        View btnDelete = row.findViewById(R.id.btn_delete);
        btnDelete.setOnClickListener(v -> new AlertDialog.Builder(context)
                .setMessage("删除" + c.getMapName() + "的" + c.getBossName() + "？")
                .setNegativeButton("取消", null)
                .setPositiveButton("删除", (dialog, which) -> {
                    // The delete is not passed through operate, and after removing the row it asks
                    // the host to reload and to upload the new list.
                    RealmHelper.getInstance().deleteCollection(id);
                    reloadList();
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("UPLOAD_BOSS_TO_CLOUD"));
                })
                .show());
        // The position is captured when the row is bound; the one-second rebind keeps it current
        // for the row's content.
        View.OnLongClickListener drag = dragHelper == null ? null : dragHelper.createRowLongClickListener(row, position);
        row.setOnLongClickListener(drag);
        // The columns and buttons take the touch, so they start the row's drag too and hand it the
        // moves that follow; the release still reaches them, which clears their pressed look.
        for (View part : new View[]{txtMode, txtMap, txtBoss, txtInterval, txtRemain, txtRefresh, btnStart, btnDelete}) {
            part.setOnLongClickListener(drag);
            // True only for move events the helper consumes, so downs and ups still reach the
            // view's own click handling.
            part.setOnTouchListener(dragHelper == null ? null : (v, event) -> dragHelper.onTouch(row, event)
                    && event.getActionMasked() == MotionEvent.ACTION_MOVE);
        }
        return row;
    }

    /**
     * Reads the boss fresh from Realm and detaches it with copyFromRealm; get(0) expects the id to
     * still be stored.
     */
    private static Collection storedCopy(int id) {
        Realm realm = RealmHelper.getInstance().getRealm();
        return realm.copyFromRealm(realm.where(Collection.class).equalTo("id", id).findAll()).get(0);
    }

    /** Fills a column and hides it when its UI setting is "0". */
    private static TextView column(View row, int viewId, String text, String shown) {
        TextView view = (TextView) row.findViewById(viewId);
        view.setText(text);
        // Only the exact text "0" hides a column; any other value shows it.
        view.setVisibility("0".equals(shown) ? View.GONE : View.VISIBLE);
        return view;
    }

    private void operate(int collectionId, Runnable action) {
        // The action runs only if VipAccessHelper lets it through.
        VipAccessHelper.ensureCanOperate(context, collectionId, action);
    }

    /** Stores the changed boss; the list's host then reloads it and syncs the reminder service. */
    private void save(Collection c) {
        RealmHelper.getInstance().updateCollection(c);
        reloadList();
    }

    private void reloadList() {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("REFRESHBOSSLIST"));
    }
}
