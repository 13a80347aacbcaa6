/*
 * Reads and writes string and int values in the private SharedPreferences file named "data". Every
 * call reopens that file by name, so separate UserData instances share the same stored values.
 * Writes use commit(), which blocks until the values reach disk.
 */
package com.dorletec.boss;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class UserData {
    private Context context;
    public UserData(Context context){
        this.context=context;
    }

    /**
     * Overwrites any earlier value under the same key.
     */
    public void saveDate(String str,String data){
        //实例化SharedPreferences对象（第一步）
        SharedPreferences mySharedPreferences= context.getSharedPreferences("data",
                Activity.MODE_PRIVATE);
        //实例化SharedPreferences.Editor对象（第二步）
        SharedPreferences.Editor editor = mySharedPreferences.edit();
        //用putString的方法保存数据
        editor.putString(str, data);
        //提交当前数据
        editor.commit();
    }

    public String getDate(String flag,String defaultdate){
        SharedPreferences sharedzr = context.getSharedPreferences("data",Activity.MODE_PRIVATE);
        // Returns defaultdate only when the key is absent.
        String checkdate=sharedzr.getString(flag,defaultdate);
        return checkdate;
    }

    public String getAD(String flag){
        SharedPreferences sharedzr = context.getSharedPreferences("data",Activity.MODE_PRIVATE);
        // Same as getDate, but with a fixed default of "1".
        String checkdate=sharedzr.getString(flag,"1");
        return checkdate;
    }

    public void saveInt(String str,int data){
        //实例化SharedPreferences对象（第一步）
        SharedPreferences mySharedPreferences= context.getSharedPreferences("data",
                Activity.MODE_PRIVATE);
        //实例化SharedPreferences.Editor对象（第二步）
        SharedPreferences.Editor editor = mySharedPreferences.edit();
        //用putInt的方法保存数据
        editor.putInt(str, data);
        //提交当前数据
        editor.commit();
    }

    /**
     * A key must be read with the same type it was written with. SharedPreferences throws
     * ClassCastException if a string key is read as an int.
     */
    public int getInt(String flag,int i){
        SharedPreferences sharedzr = context.getSharedPreferences("data",Activity.MODE_PRIVATE);
        i=sharedzr.getInt(flag,i);
        return i;
    }
}
