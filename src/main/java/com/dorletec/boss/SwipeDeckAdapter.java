/*
 * Binds a list of VideoMp4 items to swipe-deck cards, reusing each card through a ViewHolder kept
 * in the view's tag. Each card shows an avatar chosen by gender, the publishtime and content text,
 * and two buttons. The open button shows the item's wx value in a dialog. It requires the "throw"
 * flag in UserData, and when "isneedcoin" is "1" it also needs a positive "coins" balance, which
 * it spends. The throw button opens a WifiDialog under the same coin check. With no coins, both
 * buttons send a local "ZANZHU" broadcast instead.
 */
package com.dorletec.boss;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.List;

public class SwipeDeckAdapter extends BaseAdapter {

    /**
     * Backing list read by position in getCount, getItem and every click handler, so clicks always
     * see the list most recently passed to refresh.
     */
    private List<VideoMp4> data;
    private MainActivity activity;
    private LayoutInflater inflater;
    /**
     * Most recent WifiDialog opened by the throw button; each throw click replaces it with a new
     * dialog.
     */
    private WifiDialog mDialog;
    MediaPlayer player;
    public SwipeDeckAdapter(List<VideoMp4> data,MainActivity activity) {
        this.data = data;
        this.activity = activity;
        inflater = (LayoutInflater) activity.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Replaces the list reference rather than copying its contents, then asks the deck to redraw
     * from the new list.
     */
    public void refresh(List<VideoMp4> data){
        this.data  = data;
        this.notifyDataSetChanged();
    }





    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int i) {
        return data.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids describe slots rather than specific items across
        // a refresh.
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;

        // Only a fresh card is inflated and has its child views looked up; a recycled card reuses
        // the holder stored in its tag.
        if (view == null) {
            view = inflater.inflate(R.layout.card_item, viewGroup, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();

        }

       // Only a gender of exactly "1" shows the boy image; any other value shows the girl image.
       if(data.get(position).gender.equals("1")){
           holder.imghead.setImageResource(R.mipmap.boy);
       }else {
           holder.imghead.setImageResource(R.mipmap.girl);
       }

        //用这个可以设置drawable的大小
        Drawable drawable= holder.txtopen.getCompoundDrawables()[1] ;
        // Index 1 of getCompoundDrawables is the top drawable, shrunk to half size, so a 96x64
        // icon gets Rect(0,0,48,32). getMinimumWidth reads the intrinsic size rather than the
        // current bounds, so a recycled card gets the same half size instead of shrinking again.
        Rect rect = new Rect(0, 0, drawable.getMinimumWidth()/2, drawable.getMinimumHeight()/2);
        drawable .setBounds(rect);
        Drawable drawablethrow = holder.txtthrow.getCompoundDrawables()[1];
        Rect rectthrow = new Rect(0, 0, drawablethrow.getMinimumWidth()/2, drawablethrow.getMinimumHeight()/2);
        drawablethrow .setBounds(rectthrow);
        // setCompoundDrawables applies the bounds set above; the intrinsic-bounds variant would
        // undo the halving.
        holder.txtopen.setCompoundDrawables(null,drawable, null,null );
        holder.txtthrow.setCompoundDrawables(null,drawablethrow, null,null );
        holder.txtcity.setText(data.get(position).publishtime);
        holder.txtcontent.setText(data.get(position).content);

        //打开
        holder.txtopen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int isok = 0;
                isok = new UserData(activity).getInt("throw",0);
                // Revealing a contact requires the stored "throw" flag to be 1; any other value
                // only shows a toast asking the user to throw a bottle first.
                if (isok==1){
                    String isneedcoin = new UserData(activity).getDate("isneedcoin","1");
                    // With isneedcoin at its default "1", revealing costs one coin; any other
                    // value shows the dialog for free.
                    if(isneedcoin.equals("1")){
                        int point = new UserData(activity).getInt("coins",0);
                        if(point>0){
                            // The copy button puts wx on the clipboard and confirms with a toast;
                            // the close button only dismisses the dialog.
                            AlertDialog dialog = new AlertDialog.Builder(activity).setMessage("Ta的微信号:"+data.get(position).wx).setPositiveButton("复制", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    SystemUtil.copyToClipBoard(activity,data.get(position).wx);
                                    Toast.makeText(activity,"已成功复制！",Toast.LENGTH_SHORT).show();

                                }
                            }).setNegativeButton("关闭", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            }).show();

                            //减少一次机会
                            new Thread(new Runnable() {
                                @Override
                                public void run() {

                                    // Runs on a background thread because HttpToolkit.post does
                                    // network I/O. The sign is the MD5 of the millisecond time
                                    // followed by the id, so time "1000" with id 42 hashes
                                    // "100042". The reply is only printed and failures are only
                                    // logged.
                                    try {
                                        //当前时间戳
                                        String time = System.currentTimeMillis()+"";
                                        String sign = MD5Util.Md5(time+data.get(position).id);

                                        String result = HttpToolkit.post("http://service.example/nfc/zhitiaobiji/readbiji.php", "id="+data.get(position).id+"&timestamp="+time+"&sign="+sign);
                                        System.out.println("result="+result);

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }


                                }
                            }).start();

                            // The coin is spent locally right after the dialog and request start,
                            // without waiting for the reply, so 3 coins become 2.
                            point--;
                            new UserData(activity).saveInt("coins",point);
                        }else {
                            // An empty balance reveals nothing and instead broadcasts the local
                            // ZANZHU action for any receiver registered for it.
                            Intent it = new Intent();
                            it.setAction("ZANZHU");
                            LocalBroadcastManager.getInstance(activity).sendBroadcast(it);
                        }
                    }else {
                        AlertDialog dialog = new AlertDialog.Builder(activity).setMessage("Ta的微信号:"+data.get(position).wx).setPositiveButton("复制", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                SystemUtil.copyToClipBoard(activity,data.get(position).wx);
                                Toast.makeText(activity,"已成功复制！",Toast.LENGTH_SHORT).show();

                            }
                        }).setNegativeButton("关闭", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).show();

                    }

                }else {
                    Toast.makeText(activity,"为了保证体验,请先丢一个漂流瓶！",Toast.LENGTH_SHORT).show();
                }
            }

        });




        //丢出这个
        holder.txtthrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Throwing checks no "throw" flag and spends no coin here; it needs a positive
                // balance only when isneedcoin is "1".
                String isneedcoin = new UserData(activity).getDate("isneedcoin","1");
                if(isneedcoin.equals("1")) {
                    int point = new UserData(activity).getInt("coins", 0);
                    if (point>0) {

                         mDialog = new WifiDialog(activity);
                        mDialog.show();

                    } else {
                        Intent it = new Intent();
                        it.setAction("ZANZHU");
                        LocalBroadcastManager.getInstance(activity).sendBroadcast(it);
                    }
                }else {
                    mDialog = new WifiDialog(activity);
                    mDialog.show();
                }
            }

        });
        // Gives the card body a listener that does nothing on click.
        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


            }

        });
        return view;
    }


    /**
     * Holds the child views found once in the constructor, so a recycled card skips findViewById.
     */
    static
    class ViewHolder {
        TextView txtwx;
        ImageView imghead;
        CardView cardView;

        TextView txtcity;

        TextView txtcontent;
        TextView txtthrow;//丢出
        TextView txtopen;//打开


        ViewHolder(View view) {
            imghead = (ImageView) view.findViewById(R.id.imghead);
            cardView = (CardView)view.findViewById(R.id.card_view);

            txtcity = (TextView)view.findViewById(R.id.txtcity);
            txtcontent = (TextView)view.findViewById(R.id.txtcontent);
            txtthrow = (TextView)view.findViewById(R.id.txtthrow);
            txtopen = (TextView)view.findViewById(R.id.txtopen);
        }
    }
}
