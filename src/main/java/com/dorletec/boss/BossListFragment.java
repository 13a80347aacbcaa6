/*
 * Fragment showing the boss list, with a scrolling notice banner and column headers above it.
 * onCreateView binds the views and then calls initList, which loads bosses through BossSortHelper,
 * creates a BossAdapter and attaches a drag helper. Later reloads reuse the adapter through
 * refresh and fall back to initList when no adapter exists yet. Header visibility comes from
 * UserData flags, and the timer methods forward to the adapter when one exists.
 */
package com.dorletec.boss;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class BossListFragment extends Fragment {
    ListView lvFiles;

    BossAdapter adapter;
    /**
     * Replaced on every load, so callers must not keep a reference to an older list.
     */
    public List<Boss> bossList = new ArrayList<>();
    TextView txtMode;
    TextView txtmap;
    TextView txtboss;
    TextView txt_gonggao;
    TextView txtjiange;
    ImageView imgclose;

    LinearLayout llbar;
    UserData mUserData;
    private MainActivity activity;

    public void initList() {
        // Returns early before the view is created or after the fragment is detached, since
        // lvFiles or the context is missing then.
        if (getContext() == null || lvFiles == null) {
            return;
        }
        // The access cache is cleared before loading, so the rows reflect current access state.
        VipAccessHelper.invalidateCache();
        // 获取Boss对象列表
        bossList = BossSortHelper.loadBossList(getContext());

        // 设置适配器
        adapter = new BossAdapter(bossList, getContext());
        lvFiles.setAdapter(adapter);
        // The helper is not stored in this fragment; bindAdapter hands it to the adapter through
        // setDragHelper.
        new BossListDragHelper(lvFiles, adapter, getContext()).bindAdapter(adapter);
        applyListHeaderUi();
    }

    /**
     * 重新加载列表（在初始化之后）
     */
    public void reloadBossList() {
        if (getContext() == null || lvFiles == null) {
            return;
        }
        VipAccessHelper.invalidateCache();
        bossList = BossSortHelper.loadBossList(getContext());
        // Falls back to a full initialization when no adapter exists yet; otherwise the existing
        // adapter is updated in place.
        if (adapter == null) {
            initList();
            return;
        }
        adapter.refresh(bossList);
        applyListHeaderUi();
    }

    private void applyListHeaderUi() {
        // Each flag defaults to "1", so a header shows when nothing is saved. Only the exact value
        // "0" hides it.
        String modevaluse = mUserData.getDate("cbmode", "1");
        String mapvalue = mUserData.getDate("cbmap", "1");
        String bossvalue = mUserData.getDate("cbboss", "1");
        String jiagevalue = mUserData.getDate("cbjiange", "1");
        if (mapvalue.equals("0")) {
            txtmap.setVisibility(View.GONE);
        } else {
            txtmap.setVisibility(View.VISIBLE);
        }
        if (bossvalue.equals("0")) {
            txtboss.setVisibility(View.GONE);
        } else {
            txtboss.setVisibility(View.VISIBLE);
        }
        if (jiagevalue.equals("0")) {
            txtjiange.setVisibility(View.GONE);
        } else {
            txtjiange.setVisibility(View.VISIBLE);
        }
        if (modevaluse.equals("0")) {
            txtMode.setVisibility(View.GONE);
        } else {
            txtMode.setVisibility(View.VISIBLE);
        }

        if (mUserData.getDate("ishalf", "0").equals("0")) {
            txtjiange.setCompoundDrawables(null, null, null, null);
        } else {
            // setCompoundDrawables draws nothing useful without bounds, so the intrinsic size is
            // set first.
            Drawable drawble = getResources().getDrawable(R.mipmap.half);
            drawble.setBounds(0, 0, drawble.getIntrinsicWidth(), drawble.getIntrinsicHeight());
            txtjiange.setCompoundDrawables(null, null, null, drawble);
        }
    }

    // 刷新列表
    public void RefreshList() {
        reloadBossList();
    }

    /**
     * Null checks make this and refreshRemindTime no-ops before the first adapter exists.
     */
    public void cancelTimer() {
        System.out.println("cancelTimer====");
        if (adapter != null) {
            adapter.cancelAllTimers();
        }
    }

    public void refreshRemindTime() {
        System.out.println("refreshRemindTime====");
        if (adapter != null) {
            adapter.refreshRemindTime();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The cast assumes the host is MainActivity; any other host throws ClassCastException
        // here.
        activity = (MainActivity) this.getActivity();
        // mUserData must be set before initList, because applyListHeaderUi reads it.
        mUserData = new UserData(getContext());
        View view = inflater.inflate(R.layout.list_fragment, container, false);
        txt_gonggao = (TextView) view.findViewById(R.id.txt_gonggao);
        txtMode = (TextView) view.findViewById(R.id.txtMode);
        txtboss = (TextView) view.findViewById(R.id.txtboss);
        txtmap = (TextView) view.findViewById(R.id.txtmap);
        txtjiange = (TextView) view.findViewById(R.id.txtjiange);
        imgclose = (ImageView) view.findViewById(R.id.imgclosess);
        llbar = (LinearLayout) view.findViewById(R.id.llbar);
        imgclose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the notice bar for this view only; nothing is saved.
                llbar.setVisibility(View.GONE);
            }
        });
        String strGonggao = mUserData.getDate("gonggao", "欢迎使用Boss计时器！官网 http://bosstimer.example/boss");
        txt_gonggao.setText(strGonggao);
        //设置跑马灯
        txt_gonggao.setSelected(true);
        txt_gonggao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = new UserData(getContext()).getDate("gonggaourl", "http://bosstimer.example/boss");
                // The prefix check ignores case, so http and https links open in a viewer. Any
                // other value is passed on as an app package name.
                if (url.toLowerCase().startsWith("http")) {
                    Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                    startActivity(intent);
                } else {
                    // 非链接时按应用包名跳转到应用市场
                    AppMarketUtils.launchAppDetail(getContext(), url);
                }
            }
        });

        // 初始化UI组件

        lvFiles = view.findViewById(R.id.filesList);
        // 设置事件监听
        lvFiles.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
        // Called only after lvFiles is assigned, since initList returns early while it is null.
        initList();
        return view;
    }

}
