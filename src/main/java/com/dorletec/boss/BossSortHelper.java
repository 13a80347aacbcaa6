/*
 * The stored "paixu" mode ("1" is fixed order; any other value, or a null context, counts as "0")
 * is passed to the collection query and decides whether the loaded Boss list is then re-sorted by
 * time left. The reorder screen opens only in fixed mode; otherwise a toast asks the user to pick
 * it.
 */
package com.dorletec.boss;

import android.content.Context;
import android.widget.Toast;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 排序数据入口；仅在固定排序时跳转到 {@link BossReorderActivity}。
 */
public final class BossSortHelper {
  private BossSortHelper() {}

  public static String getPaixu(Context context) {
    if (context == null) return "0";
    UserData ud = new UserData(context.getApplicationContext());
    return ud.getDate("paixu", "0");
  }

  public static boolean isFixedSort(Context context) {
    return "1".equals(getPaixu(context));
  }

  public static void openReorderScreen(Context context) {
    if (context == null) return;
    if (!isFixedSort(context)) {
      Toast.makeText(context, "请先在「提醒设置」中选择「固定排序」", Toast.LENGTH_LONG).show();
      return;
    }
    BossReorderActivity.start(context);
  }

  public static List<Collection> loadCollections(Context context) {
    return RealmHelper.getInstance().getCollectionList(getPaixu(context));
  }

  public static List<Boss> loadBossList(Context context) {
    List<Boss> list = BossConverter.fromCollectionList(loadCollections(context));
    applySortOrder(context, list);
    return list;
  }

  public static void applySortOrder(Context context, List<Boss> list) {
    if (list == null || list.isEmpty()) return;
    // In fixed mode the order returned by the collection query is kept untouched.
    if (isFixedSort(context)) return;
    sortByRemainingTime(list);
  }

  private static void sortByRemainingTime(List<Boss> list) {
    // now is read once so every comparison in this sort uses the same instant.
    final long now = System.currentTimeMillis();
    Collections.sort(
        list,
        new Comparator<Boss>() {
          @Override
          public int compare(Boss a, Boss b) {
            long ca = a.getNextRefreshTime() - now;
            long cb = b.getNextRefreshTime() - now;
            boolean aExec = ca > 0;
            boolean bExec = cb > 0;
            // Bosses still counting down come first, nearest first (30s left sorts before 90s).
            // All bosses at or past now compare equal and, since Collections.sort is stable, keep
            // their relative order at the end.
            if (aExec && !bExec) return -1;
            if (!aExec && bExec) return 1;
            if (aExec && bExec) return Long.compare(ca, cb);
            return 0;
          }
        });
  }
}
