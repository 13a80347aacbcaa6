/*
 * Shows a dialog that cannot be cancelled, with four checkboxes backed by UserData string flags
 * under the keys cbmap, cbboss, cbjiange and cbmode, each stored as "1" or "0". onCreate must run
 * before onClick, because it creates the UserData and binds the checkboxes that the click handler
 * reads. Confirming saves all four flags and then sends a local REFRESHBOSSLIST broadcast so that
 * listeners can reload. Cancelling closes the dialog without saving.
 */
package com.dorletec.boss;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class UISettingDialog extends AlertDialog implements View.OnClickListener {

    Context mContext;
    Button mBtnConnect;
    Button mBtnCancel;
    CheckBox cbmap;
    CheckBox cbboss;
    CheckBox cbjiange;
    /**
     * Null until onCreate creates it. onClick relies on that having happened.
     */
    UserData data;
    CheckBox cbmode;
    public UISettingDialog(Context context) {
        super(context);
        mContext = context;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.uisettingdialog);
        cbmap=(CheckBox)findViewById(R.id.cbmap);
        cbboss=(CheckBox)findViewById(R.id.cbboss);
        cbjiange=(CheckBox)findViewById(R.id.cbjiange);
        cbmode=(CheckBox)findViewById(R.id.cbmode);
        // AlertDialog can set this flag when its content has no focusable editor. Clearing it lets
        // the window work with the input method.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        // Back presses and outside touches do nothing, so only the two buttons close the dialog.
        this.setCancelable(false);

        data=new UserData(mContext);
        // The default "1" means a key that has never been saved shows as checked.
        String cbmapbs=data.getDate("cbmap","1");
        String cbbossbs=data.getDate("cbboss","1");
        String cbjiangebs=data.getDate("cbjiange","1");
        String cbmodebs=data.getDate("cbmode","1");
        // Only "1" calls setChecked(true). Any other stored value leaves the box in its layout
        // default state, because setChecked(false) is never called.
        if(cbmapbs.equals("1"))cbmap.setChecked(true);
        if(cbbossbs.equals("1"))cbboss.setChecked(true);
        if(cbjiangebs.equals("1"))cbjiange.setChecked(true);
        if(cbmodebs.equals("1"))cbmode.setChecked(true);

        mBtnCancel = (Button) findViewById(R.id.btn_cancel);
        mBtnCancel.setOnClickListener(this);

        mBtnConnect = (Button) findViewById(R.id.btn_connect);
        mBtnConnect.setOnClickListener(this);

    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_connect: {
                // Each box maps checked to "1" and unchecked to "0", the same encoding onCreate
                // reads back.
                String sz1="1";
                if(cbmap.isChecked())
                {
                    sz1="1";
                }
                else
                {
                    sz1="0";
                }
                data.saveDate("cbmap",sz1);
                String sz2="1";
                if(cbboss.isChecked())
                {
                    sz2="1";
                }
                else
                {
                    sz2="0";
                }
                data.saveDate("cbboss",sz2);
                String sz3="1";
                if(cbjiange.isChecked())
                {
                    sz3="1";
                }
                else
                {
                    sz3="0";
                }
                data.saveDate("cbjiange",sz3);
                String sz4="1";
                if(cbmode.isChecked())
                {
                    sz4="1";
                }
                else
                {
                    sz4="0";
                }
                data.saveDate("cbmode",sz4);

                // UserData writes with commit(), so all four values are already on disk when
                // receivers of this broadcast read them.
                Intent intent = new Intent();
                intent.setAction("REFRESHBOSSLIST");
                LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mContext);
                localBroadcastManager.sendBroadcast(intent);
                dismiss();
                break;
            }
            // Leaves every stored flag as it was.
            case R.id.btn_cancel: {
                dismiss();
                break;
            }
        }
    }

}
