/*
 * Drag-to-reorder for the boss ListView. A row's long-click listener starts a drag, but only when
 * fixed sort is selected and the adapter allows dragging. The dragged row then routes its touch
 * events here: each move maps the finger to a list position and asks the adapter to move the item,
 * and lifting or cancelling ends the drag and has the adapter persist the order. The dragged item
 * is tracked by collection id, not by position, because every move shifts positions.
 */
package com.dorletec.boss;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

/**
 * 处理 Boss 列表 ListView 内拖拽排序。
 */
public class BossListDragHelper implements View.OnTouchListener {
    private final ListView listView;
    private final Context context;
    private BossAdapter adapter;
    private View dragRowView;
    /**
     * -1 means no drag is in progress, and onTouch ignores events while it holds that value.
     */
    private int dragCollectionId = -1;

    public BossListDragHelper(ListView listView, BossAdapter adapter, Context context) {
        this.listView = listView;
        this.adapter = adapter;
        // Keeps only the application context, which is used for the sort-setting check and for
        // toasts.
        this.context = context.getApplicationContext();
    }

    /**
     * Also registers this helper with the new adapter through setDragHelper, which is how the
     * helper stays reachable after its creator drops the reference.
     */
    public void bindAdapter(BossAdapter adapter) {
        this.adapter = adapter;
        if (adapter != null) {
            adapter.setDragHelper(this);
        }
    }

    /**
     * The row and position are captured when the listener is created. Returning true consumes the
     * long click.
     */
    public View.OnLongClickListener createRowLongClickListener(final View rowView, final int position) {
        return new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                startDragFromRow(rowView, position);
                return true;
            }
        };
    }

    public void startDragFromRow(View rowView, int position) {
        if (!BossSortHelper.isFixedSort(context)) {
            Toast.makeText(context, "请先在设置中选择「固定排序」", Toast.LENGTH_SHORT).show();
            return;
        }
        if (adapter == null || !adapter.isDragEnabled()) {
            Toast.makeText(context, "搜索状态下无法拖动排序", Toast.LENGTH_SHORT).show();
            return;
        }
        startDrag(rowView, position);
    }

    private void startDrag(View rowView, int position) {
        dragCollectionId = adapter.getCollectionIdAt(position);
        // A negative id from the adapter means there is no item at that position, so no drag
        // starts.
        if (dragCollectionId < 0) {
            return;
        }
        dragRowView = rowView;
        rowView.setBackgroundColor(Color.parseColor("#33AAAAAA"));
        // The touch listener goes on the row itself, so the move and up events of the same gesture
        // reach onTouch.
        rowView.setOnTouchListener(this);
        ViewParent parent = listView.getParent();
        if (parent != null) {
            // Stops both the parent and the list from intercepting the gesture, so vertical moves
            // reorder rows instead of scrolling the list.
            parent.requestDisallowInterceptTouchEvent(true);
        }
        listView.requestDisallowInterceptTouchEvent(true);
        Toast.makeText(context, "拖动调整顺序，松手保存", Toast.LENGTH_SHORT).show();
    }

    /**
     * Converts raw screen coordinates into list-local ones. For example, with the list's top at
     * screen y 200 and the finger at raw y 350, pointToPosition receives y 150.
     */
    private int positionFromEvent(MotionEvent event) {
        int[] loc = new int[2];
        listView.getLocationOnScreen(loc);
        int x = (int) (event.getRawX() - loc[0]);
        int y = (int) (event.getRawY() - loc[1]);
        return listView.pointToPosition(x, y);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (dragCollectionId < 0 || adapter == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE: {
                int target = positionFromEvent(event);
                // Ignores dividers or points outside any row (INVALID_POSITION), and positions at
                // or beyond the adapter's count.
                if (target != AdapterView.INVALID_POSITION && target < adapter.getCount()) {
                    // The current index is looked up by id on every move, because earlier moves
                    // have already shifted it.
                    int from = adapter.indexOfCollectionId(dragCollectionId);
                    if (from >= 0 && from != target) {
                        adapter.moveItem(from, target);
                    }
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                endDrag();
                return true;
            default:
                // Other actions are still consumed, so the list does not handle them while a drag
                // is active.
                return true;
        }
    }

    private void endDrag() {
        if (dragRowView != null) {
            dragRowView.setOnTouchListener(null);
            dragRowView.setBackgroundColor(Color.TRANSPARENT);
            dragRowView = null;
        }
        ViewParent parent = listView.getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(false);
        }
        listView.requestDisallowInterceptTouchEvent(false);
        // The order is saved only if a drag was actually running, and the id is reset afterward so
        // later touches are ignored.
        if (dragCollectionId >= 0 && adapter != null) {
            adapter.persistSortOrder();
        }
        dragCollectionId = -1;
    }
}
