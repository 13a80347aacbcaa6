/*
 * Shows one page of cards in a swipe deck, fetched from a signed list endpoint. onCreateView sizes
 * the deck and starts a fetch. A background thread stores the response in the shared json field
 * and posts 0 (empty) or 1 (has body) to mHandler, which parses it into VideoMp4 items and binds a
 * fresh adapter. When the deck runs out it hides, and tapping the "no more" label advances the
 * page and fetches again.
 */
package com.dorletec.boss;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.daprlabs.cardstack.SwipeFrameLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Card1Fragment extends Fragment {
    MainActivity activity;
    TextView tvNomore;
    SwipeFrameLayout swipeLayout;
    SwipeDeck swipeDeck;
    Message message;
    String json = "";
    private SwipeDeckAdapter adapter;
    private List<VideoMp4> videos = new ArrayList<>();
    /**
     * page starts at 1 and changes only in nextVideos; size is sent with every request.
     */
    int page = 1;//当前页数
    int size = 5;//每页显示5条

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        activity = (MainActivity) getActivity();
        View rootView = inflater.inflate(R.layout.fragment_discover, container, false);
        tvNomore = (TextView) rootView.findViewById(R.id.tv_nomore);
        swipeLayout = (SwipeFrameLayout) rootView.findViewById(R.id.swipeLayout);
        swipeDeck = (SwipeDeck) rootView.findViewById(R.id.swipe_deck);
        ViewGroup.LayoutParams lp = swipeDeck.getLayoutParams();
        // Integer division runs first, so a 1920 px screen gives 1920 / 4 * 3 = 1440.
        lp.height = ScreenUtil.getScreenHeight(getContext()) / 4 * 3;
        swipeDeck.setLayoutParams(lp);
        swipeDeck.setHardwareAccelerationEnabled(true);
        tvNomore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                nextVideos();
            }
        });
        swipeDeck.setEventCallback(new SwipeDeck.SwipeEventCallback() {
            @Override
            public void cardSwipedLeft(int position) {
            }

            @Override
            public void cardSwipedRight(int position) {
            }

            // Once the deck is hidden, tvNomore (made visible after each successful load) is the
            // way to request the next page.
            @Override
            public void cardsDepleted() {
                swipeDeck.setVisibility(View.GONE);
            }

            @Override
            public void cardActionDown() {

            }

            @Override
            public void cardActionUp() {

            }
        });
        getData();
        return rootView;
    }

    private void getData() {
        if (!SystemUtil.isNetworkConnected(activity)) {
            Toast.makeText(activity, "请检查网络连接~", Toast.LENGTH_SHORT).show();
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The millisecond timestamp is sent as-is, and sign is the MD5 of that text joined
                // with a fixed salt, so the two travel as a pair.
                String time = System.currentTimeMillis() + "";
                String sign = MD5Util.Md5(time + "YOUR_LIST_SALT");
                String url = "http://api.example/nfc/zhitiaobiji/getbijilist.php?page=" + page + "&size=" + size + "&timestamp=" + time + "&sign=" + sign;
                System.out.println("url=" + url);
                // json is written here on the worker thread and read by mHandler when message 1
                // arrives. A null or empty result becomes message 0 instead.
                json = HttpToolkit.getResult(url);
                System.out.println("json=" + json);
                if (TextUtils.isEmpty(json))
                    mHandler.sendEmptyMessage(0);
                else
                    mHandler.sendEmptyMessage(1);
            }
        }).start();
    }

    /**
     * 设置消息途径
     * 把各种情况传入主线程
     */
    Handler mHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            switch (msg.what) {
                case 0:
                    Toast.makeText(activity, "没有啦", Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    try {
                        // The previous page's items are dropped first, so the deck only ever holds
                        // the latest page.
                        videos.clear();
                        JSONObject j = new JSONObject(json);
                        // optJSONArray returns null when "data" is missing or not an array. The
                        // exception ja.length() then throws is caught below and reported as
                        // message 0.
                        JSONArray ja = j.optJSONArray("data");
                        for (int i = 0; i < ja.length(); i++) {
                            JSONObject data = ja.optJSONObject(i);
                            VideoMp4 mp4 = new VideoMp4();
                            // optString yields an empty string for absent keys, so a missing field
                            // does not abort the item.
                            mp4.id = data.optString("id");
                            mp4.content = data.optString("content");
                            mp4.wx = data.optString("wx");
                            mp4.gender = data.optString("gender");
                            mp4.publishtime = data.optString("publishtime");
                            videos.add(mp4);
                        }
                        if (videos.size() > 0) {
                            // Old card views are cleared because each page gets a newly built
                            // adapter rather than appending to the previous one.
                            swipeDeck.removeAllViews();
                            adapter = new SwipeDeckAdapter(videos, activity);
                            swipeDeck.setAdapter(adapter);
                            tvNomore.setVisibility(View.VISIBLE);
                        } else
                            mHandler.sendEmptyMessage(0);//没有数据
                    } catch (Exception e) {
                        e.printStackTrace();
                        mHandler.sendEmptyMessage(0);//没有数据
                    }
                    break;
            }
        }
    };

    private void nextVideos() {
        // The deck is shown again before loading because cardsDepleted hid it.
        swipeDeck.setVisibility(View.VISIBLE);
        tvNomore.setVisibility(View.GONE);
        page++;
        getData();
    }
}
