/*
 * Downloads an APK from a URL into the app's private files directory while showing a progress
 * dialog, then hands the file to the system installer. showNoticeDialog stores the title, URL and
 * message, builds the dialog and starts a worker thread. That thread copies the stream in
 * 1024-byte chunks and posts DOWNLOAD and DOWNLOAD_FINISH messages to mHandler, which updates the
 * views on the handler's thread and calls installApk. The progress and cancelUpdate fields are
 * shared between the worker thread and the UI. The file name is the URL's last path segment,
 * computed the same way in the thread and in installApk.
 */
package com.dorletec.boss;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

public class UpdateManager {

    HashMap<String, String> mHashMap;

    public AlertDialog.Builder builder;
    /* 下载中 */
    private static final int DOWNLOAD = 1;
    /* 下载结束 */
    private static final int DOWNLOAD_FINISH = 2;

    private Context mContext;
    /* 下载保存路径 */
    private String mSavePath;
    /* 记录进度条数量 */
    private int progress = 0;

    /**
     * Bound when the dialog is built. mHandler writes to it, so DOWNLOAD messages must come after
     * showDownloadDialog.
     */
    private ProgressBar mProgress;
    /* 是否取消更新 */
    private boolean cancelUpdate = false;

    private String downloadurl="";
    private String title="";
    private String content="";
    private TextView mTextView;
    private Dialog mDownloadDialog;

    public UpdateManager(Context context) {
        this.mContext = context;
    }

    //外部接口让主Activity调用
    public void showNoticeDialog(String title,String downloadurl,String content) {
        // Kept in fields because the worker thread and installApk read them later.
        this.title=title;
        this.downloadurl=downloadurl;
        this.content=content;

            showDownloadDialog();

    }


    /**
     * 显示软件下载对话框
     */
    private void showDownloadDialog() {
        // 构造软件下载对话框
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        // Title and message come from the caller. setCancelable(false) leaves the Cancel button as
        // the only way to close the dialog early.
        builder.setTitle(this.title);
        builder.setMessage(this.content);
        builder.setCancelable(false);
        // 给下载对话框增加进度条
        final LayoutInflater inflater = LayoutInflater.from(mContext);
        View v = inflater.inflate(R.layout.softupdate_progress, null);

        mProgress = (ProgressBar) v.findViewById(R.id.update_progress);

        mTextView = (TextView) v.findViewById(R.id.textView1);

        builder.setView(v);
        // 取消更新
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            // The worker checks cancelUpdate only after writing a chunk. At most one more chunk is
            // written before the loop closes the streams, and DOWNLOAD_FINISH is not sent, so no
            // install starts.
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // 设置取消状态
                cancelUpdate = true;
            }
        });
        mDownloadDialog = builder.create();
        mDownloadDialog.show();
        // 下载文件
        downloadApk();
    }

    /**
     * 下载apk文件
     */
    private void downloadApk() {
        // 启动新线程下载软件
        new downloadApkThread().start();
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs UpdateManager.
     * That thread must be the UI thread for the view updates and toasts to be allowed.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DOWNLOAD:
                    // 设置进度条位置
                    mProgress.setProgress(progress);
                    // With progress 42 the label reads "42/%".
                    mTextView.setText( progress+ "/%");
                    break;
                case DOWNLOAD_FINISH:
                    // 安装文件
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        boolean haveInstallPermission = mContext.getPackageManager().canRequestPackageInstalls();
                        if (!haveInstallPermission) {// 没有未知来源应用安装权限
                            Toast.makeText(mContext, "应用缺少安装未知软件权限", Toast.LENGTH_SHORT).show();
                        } else {
                            installApk();
                        }
                    } else {
                        installApk();
                    }
                // DOWNLOAD_FINISH falls through to here, and this case only breaks.
                default:
                    break;
            }
        }

        ;
    };

    /**
     * 下载文件线程
     *
     *
     */
    private class downloadApkThread extends Thread {
        @Override
        public void run() {
            // The whole transfer runs in one try block. If external storage is not mounted,
            // nothing is downloaded, but the dialog is still dismissed after the try.
            try {
                // 判断SD卡是否存在，并且是否具有读写权限
                if (Environment.getExternalStorageState().equals(
                        Environment.MEDIA_MOUNTED)) {
                    // 获得应用私有目录的路径，其他应用无法替换下载的安装包
                    String filesPath = mContext.getFilesDir() + "/";
                    // The file is saved under <filesDir>/download.
                    mSavePath = filesPath + "download";

                    System.out.println("path===" + mSavePath);
                    URL url = new URL(downloadurl);
                    // 创建连接
                    HttpURLConnection conn = (HttpURLConnection) url
                            .openConnection();
                    conn.connect();
                    // 获取文件大小
                    int length = conn.getContentLength();
                    // 创建输入流
                    InputStream is = conn.getInputStream();

                    File file = new File(mSavePath);
                    // 判断文件目录是否存在
                    if (!file.exists()) {
                        // mkdir creates only the final directory level. The files directory above
                        // it already exists for the app.
                        file.mkdir();
                    }
                    // For example, a URL ending in /path/app.apk gives app.apk.
                    String app_name=downloadurl.substring(downloadurl.lastIndexOf("/")+1,downloadurl.length());


                    Log.e("appdev", "app_name:"+app_name);

                    File apkFile = new File(mSavePath,  app_name);
                    FileOutputStream fos = new FileOutputStream(apkFile);
                    int count = 0;
                    // 缓存
                    byte buf[] = new byte[1024];
                    // 写入到文件中
                    do {
                        // read returns -1 at the end of the stream.
                        int numread = is.read(buf);
                        // count is updated before the end check, so the final -1 read lowers it by
                        // one. Example: 51200 of 102400 bytes gives progress (51200/102400)*100 =
                        // 50.
                        count += numread;
                        // 计算进度条位置
                        progress = (int) (((float) count / length) * 100);
                        // 更新进度
                        mHandler.sendEmptyMessage(DOWNLOAD);
                        // The DOWNLOAD message for this pass is queued first, so the bar updates
                        // before the install message is handled.
                        if (numread <= 0) {
                            // 下载完成
                            mHandler.sendEmptyMessage(DOWNLOAD_FINISH);
                            break;
                        }
                        // 写入文件
                        fos.write(buf, 0, numread);
                    } while (!cancelUpdate);// 点击取消就停止下载.
                    fos.close();
                    is.close();
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
                // Toasts must be shown from the handler's thread, so the toast is posted through
                // mHandler.
                mHandler.post(() -> Toast.makeText(mContext, "下载失败", Toast.LENGTH_SHORT).show());
            } catch (IOException e) {
                e.printStackTrace();
                mHandler.post(() -> Toast.makeText(mContext, "下载失败", Toast.LENGTH_SHORT).show());
            }
            // 取消下载对话框显示
            mDownloadDialog.dismiss();
        }
    }

    ;

    /**
     * 安装APK文件
     */
    private void installApk() {

        try
        {


        // This repeats the thread's name derivation, so it finds the file only while downloadurl
        // is unchanged.
        String app_name=downloadurl.substring(downloadurl.lastIndexOf("/")+1,downloadurl.length());
        File apkfile = new File(mSavePath, app_name);

        // If no file was written, the method returns without any message.
        if (!apkfile.exists()) {
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK is needed because mContext may not be an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            Uri apkUri = FileProvider.getUriForFile(mContext, mContext.getPackageName()+".myfileprovider", apkfile);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(apkfile), "application/vnd.android.package-archive");
        }
        mContext.startActivity(intent);
         }
        catch (Exception ex)
        {
            // Any failure here, such as no activity able to handle the intent, is only logged.
            ex.printStackTrace();
        }
    }



}
