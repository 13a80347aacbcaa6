/*
 * Separate screen for setting the fixed boss order with up and down buttons. onCreate makes sure
 * sort orders are initialized, then copies the collections returned by getCollectionList("1") into
 * lightweight rows, turning null names into empty strings. Moves change only the in-memory rows
 * list. Saving writes the ids in their current order through updateSortOrders, stores "paixu" as
 * "1", broadcasts REFRESHBOSSLIST and closes. Back closes without saving.
 */
package com.dorletec.boss;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 独立排序页：调整 Boss 的固定顺序。
 */
public class BossReorderActivity extends Activity {

    /**
     * Holds plain copies of the fields this screen needs, so the list keeps no Collection objects.
     */
    private static class ReorderRow {
        int id;
        String mapName;
        String bossName;
    }

    private final List<ReorderRow> rows = new ArrayList<>();
    private ReorderAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_boss_reorder);

        // Runs before the collections are read. The rows are then shown in the order the query
        // returns them.
        RealmHelper.getInstance().ensureSortOrderInitialized();
        List<Collection> collections = RealmHelper.getInstance().getCollectionList("1");
        rows.clear();
        for (Collection item : collections) {
            ReorderRow row = new ReorderRow();
            row.id = item.getId();
            row.mapName = item.getMapName() != null ? item.getMapName() : "";
            row.bossName = item.getBossName() != null ? item.getBossName() : "";
            rows.add(row);
        }

        ListView listView = (ListView) findViewById(R.id.lv_reorder);
        adapter = new ReorderAdapter();
        listView.setAdapter(adapter);

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.btn_save_order).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAndFinish();
            }
        });
    }

    /**
     * Each row's position becomes its sort position. For example, rows with ids [7, 3, 5] pass the
     * list [7, 3, 5] to updateSortOrders.
     */
    private void saveAndFinish() {
        List<Integer> orderedIds = new ArrayList<>(rows.size());
        for (ReorderRow row : rows) {
            orderedIds.add(row.id);
        }
        RealmHelper.getInstance().updateSortOrders(orderedIds);
        new UserData(this).saveDate("paixu", "1");
        // The same REFRESHBOSSLIST action that BossDialog sends, posted after the orders are
        // written.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("REFRESHBOSSLIST"));
        Toast.makeText(this, "顺序已保存", Toast.LENGTH_SHORT).show();
        finish();
    }

    private void moveRow(int from, int to) {
        // Out-of-range moves and moves to the same spot are ignored. For example, pressing up on
        // row 0 asks for index -1, which is dropped.
        if (from < 0 || to < 0 || from >= rows.size() || to >= rows.size() || from == to) {
            return;
        }
        // Removes and then inserts at the target index. With [A, B, C], moveRow(2, 1) removes C to
        // leave [A, B], then inserts it to give [A, C, B].
        ReorderRow row = rows.remove(from);
        rows.add(to, row);
        adapter.notifyDataSetChanged();
    }

    public static void start(Context context) {
        context.startActivity(new Intent(context, BossReorderActivity.class));
    }

    private class ReorderAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Object getItem(int position) {
            return rows.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Uses the boss id as the item id.
            return rows.get(position).id;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(BossReorderActivity.this)
                        .inflate(R.layout.item_boss_reorder, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            ReorderRow row = rows.get(position);
            String label = row.mapName;
            if (!TextUtils.isEmpty(row.bossName)) {
                label = label + " - " + row.bossName;
            }
            holder.label.setText(label);

            // The first row's up button and the last row's down button are disabled and dimmed to
            // 0.35 alpha.
            holder.btnUp.setEnabled(position > 0);
            holder.btnDown.setEnabled(position < rows.size() - 1);
            holder.btnUp.setAlpha(position > 0 ? 1f : 0.35f);
            holder.btnDown.setAlpha(position < rows.size() - 1 ? 1f : 0.35f);

            // The listeners are set again on every bind, because recycled views would otherwise
            // keep an old position. notifyDataSetChanged in moveRow rebinds the rows, so the
            // captured positions stay current after each move.
            holder.btnUp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    moveRow(position, position - 1);
                }
            });
            holder.btnDown.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    moveRow(position, position + 1);
                }
            });
            return convertView;
        }
    }

    /**
     * Cached on each row through setTag, so findViewById runs once per inflated view.
     */
    private static class ViewHolder {
        final TextView label;
        final Button btnUp;
        final Button btnDown;

        ViewHolder(View view) {
            label = (TextView) view.findViewById(R.id.txt_label);
            btnUp = (Button) view.findViewById(R.id.btn_up);
            btnDown = (Button) view.findViewById(R.id.btn_down);
        }
    }
}
