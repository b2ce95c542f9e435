/*
 * For each start request carrying a name, URL and icon, this service either opens the installer
 * for an .apk already in a folder on external storage or downloads it with xUtils and then opens
 * the installer. CheckAndDown builds the target path, checks that it stays inside the download
 * folder, and hands new work to a DownLoadTask, which owns a DownNotify for its progress
 * notification. The shared nameList holds the names of downloads in flight, so a repeated request
 * only shows a toast. CounterTimer samples received-byte totals on a timer and posts them to a
 * handler as megabytes per tick.
 */
package com.quabenor;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.kairogame.android.tennis.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class RegisterService extends Service {

    /**
     * Folder under the external storage root; both the apk path and the containment check in
     * CheckAndDown are built from it.
     */
    private String downDir = "ZhangSanDownload";
    /**
     * Names of running downloads; CheckAndDown reads it to block a second download of the same
     * name, DownLoadTask adds to it and removeApkName clears entries.
     */
    private List<String> nameList = new ArrayList<>();

    /**
     * Next notification id; it starts at zero and is advanced after each started download, so each
     * task's notification is replaced only by its own updates.
     */
    private int taskId;
    /**
     * Assigned in DownNotify.CreateNotify and then used by the SetContent methods of every
     * DownNotify.
     */
    private NotificationManager notificationManager;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding yields no interface, so work arrives only through onStartCommand.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        System.out.println("开始一个下载的服务");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        System.out.println("卸载这个下载的服务");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The xUtils request runs asynchronously, so this call returns quickly on the main thread.
        CheckAndDown(intent);
        System.out.println("运行了这个onStartCommand");
        return super.onStartCommand(intent, START_FLAG_REDELIVERY, startId);
    }

    //检测并且下载；
    private void CheckAndDown(Intent intent) {
        // Any exception, including a null intent or a missing extras bundle, is printed and
        // swallowed so that a bad request does not crash the service.
        try {
            Bundle bundle = intent.getExtras();
            String downName = bundle.getString("DownName");
            String downURL = bundle.getString("DownURL");
            Bitmap iconBit = bundle.getParcelable("Icon");
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                // Example: downName "game" gives the external root, then downDir, then game.apk.
                String downPATH = Environment.getExternalStorageDirectory() + File.separator + downDir + File.separator + downName + ".apk";
                File file = new File(downPATH);
                // downName comes from the caller, so a value such as "../x" would resolve outside
                // downDir; such paths return silently before anything is installed or downloaded.
                if (!isInsideDir(file, new File(Environment.getExternalStorageDirectory(), downDir))) {
                    return;
                }
                // An existing file at the path goes straight to the installer without any network
                // request.
                if (file.exists()) {
                    //安装这个应用
                    InstallApk(file);
                } else if (nameList.contains(downName)) {
                    showToastTips("正在下载中。。。" + downName);
                } else {
                    //进行文件下载
                    new DownLoadTask(taskId, downName, downURL).StartDown(downPATH, iconBit);
                    taskId++;
                }

            } else {
                showToastTips("没有装载SD卡");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private boolean isInsideDir(File file, File dir) throws IOException {
        // Canonical paths resolve ".." and symbolic links before the comparison; the trailing
        // separator keeps a sibling folder whose name merely starts with downDir from matching,
        // and getCanonicalPath may throw IOException, which CheckAndDown catches.
        String dirPath = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(dirPath);
    }

    private void InstallApk(File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { //7.0
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // NEW_TASK is needed because startActivity is called from a Service context, not from
            // an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri contentUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        }
        showToastTips("开始安装   " + file.getName());
        startActivity(intent);
    }

    /**
     * One toast is reused, so consecutive messages replace its text instead of queuing separate
     * toasts.
     */
    Toast mToast = null;

    private void showToastTips(String str) {
        if (mToast == null) {
            mToast = Toast.makeText(this, str, Toast.LENGTH_SHORT);
        } else {
            mToast.setText(str);
        }
        mToast.show();
    }

    /**
     * Wraps one notification keyed by id; the builder is kept so that later SetContent calls
     * change only the text or the progress and re-post under the same id.
     */
    class DownNotify {
        private int id;
        private String title;
        private Notification.Builder builder;
        private CounterTimer timer;
        private Bitmap iconBit;

        public DownNotify(int id, String title, Bitmap iconBit) {
            this.id = id;
            this.title = title;
            this.iconBit = iconBit;
            CreateNotify();
        }

        private void CreateNotify() {
            try {
                notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                Intent notificationIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                // Tapping opens the app's launch activity; with request code 0 and
                // FLAG_UPDATE_CURRENT, all these notifications share one PendingIntent.
                PendingIntent intent = PendingIntent.getActivity(RegisterService.this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                builder = new Notification.Builder(RegisterService.this)
                        .setSmallIcon(R.drawable.mch_xlistview_down_arrow)
                        .setLargeIcon(iconBit)
                        .setContentTitle(title)
                        .setContentText("赶紧下载吧，兄弟")
                        .setContentIntent(intent);
                Notification notification = builder.build();
                notificationManager.notify(id, notification);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private float convert(long value) {
            float m_value = 0F;
            try {
                // Bytes to megabytes rounded to one decimal: 5,500,000 bytes is about 5.245 MB,
                // times 10 rounds to 52, giving 5.2.
                m_value = Math.round(value / 1024.0F / 1024.0F * 10.0F) / 10.0F;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return m_value;
        }

        public void SetContent(long current, long total) {
            // 更新通知条进度
            builder.setProgress((int) total, (int) current, false);
            float Currentf = convert(current);
            float Totalf = convert(total);
            // Example: current 3,145,728 and total 10,485,760 show "3.0M/10.0M".
            builder.setContentText(Currentf + "M/" + Totalf + "M");
            notificationManager.notify(id, builder.build());
        }

        public void SetContent(String msg) {
            // 更新通知条文字
            builder.setContentText(msg);
            notificationManager.notify(id, builder.build());
        }

        public void closeTimer() {
            timer = null;
        }

    }

    /**
     * Each timer tick posts a message of one fixed kind; mhandler is bound to the looper of the
     * thread that constructs this object and does the work there.
     */
    class CounterTimer {
        Timer timer = new Timer();
        private final int count = 5;
        private int type;//时间器的时间种类
        private long total_data;
        public float value;//回传的值;

        public static final int MESS_CHANGEPIC = 1;//切换图片组
        public static final int MESS_NETSPEED = 2;
        /**
         * type indexes this array, so the constructor clamps it to 0 or 1.
         */
        public final int MessageTypes[] = {MESS_CHANGEPIC, MESS_NETSPEED};//消息类型

        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // This runs on the Timer's own thread, so it only posts a message and leaves the
                // work to mhandler.
                Message msg = new Message();
                msg.what = MessageTypes[type];
                mhandler.sendMessage(msg);
            }
        };

        public CounterTimer(int delay, int period, int type) {
            // Baseline for the first speed sample, taken before the timer is scheduled.
            total_data = TrafficStats.getTotalRxBytes();
            // Example: type -3 becomes 0 (MESS_CHANGEPIC) and type 7 becomes 1 (MESS_NETSPEED).
            if (type < 0) {
                type = 0;
            } else if (type >= MessageTypes.length) {
                type = MessageTypes.length - 1;
            }
            this.type = type;
            timer.schedule(task, delay, period);
        }

        @SuppressLint("HandlerLeak")
        public Handler mhandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MESS_CHANGEPIC:
                        System.out.println("开始切换图片");
                        break;
                    case MESS_NETSPEED:
                        // value holds the megabytes received since the previous sample, not
                        // divided by the period, so it is a rate per tick only.
                        value = getNetSpeed();
                        System.out.println("计算网速");
                        break;
                    default:
                        break;
                }
            }
        };
        private float convert(long value) {
            float m_value = 0F;
            try {
                m_value = Math.round(value / 1024.0F / 1024.0F * 10.0F) / 10.0F;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return m_value;
        }

        private float getNetSpeed() {
            // TrafficStats totals cover the whole device, not only this download.
            long value = TrafficStats.getTotalRxBytes() - total_data;
            total_data = TrafficStats.getTotalRxBytes();
            return convert(value);
        }
    }

    /**
     * Holds one download's name, URL and notification id; the constructor overwrites the field
     * initializers.
     */
    class DownLoadTask {
        private int task_Id;
        private String apkName = "大航海物语";
        private String downURL = "http://packages.example/20180212150617_393.apk";
        String downDirName = "ZhangSanDownload";
        private DownNotify downNotify;

        public DownLoadTask(int task_id, String apkName, String downURL) {
            this.task_Id = task_id;
            this.apkName = apkName;
            this.downURL = downURL;
        }

        private void downLoad(String pathName) {
            try {
                // The name is added before the request is issued, so an immediate repeat request
                // for it is caught in CheckAndDown.
                nameList.add(apkName);
                RequestParams params = new RequestParams(downURL);
                params.setSaveFilePath(pathName);
                // xUtils saves the response body to pathName and reports through these callbacks;
                // onFinished follows success, error or cancel.
                x.http().get(params, new Callback.ProgressCallback<File>() {
                    // Set by onLoading once current reaches total, so onFinished reports
                    // completion only when the last progress update counted every byte.
                    boolean is_finish = false;

                    @Override
                    public void onSuccess(File result) {
                        // The name is released before installing, so a later request finds the
                        // file and installs it instead of reporting a running download.
                        removeApkName();
                        InstallApk(result);
                        System.out.println("下载文件的名字是" + result.getName());
                        showToastTips("下载成功   " + apkName);
                        downNotify.SetContent("下载成功");
                        downNotify.closeTimer();
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        removeApkName();
                        showToastTips("下载失败   " + apkName);
                        downNotify.SetContent("下载出现问题");
                    }

                    @Override
                    public void onCancelled(Callback.CancelledException cex) {
                        removeApkName();
                        showToastTips("取消下载  " + apkName);
                        downNotify.SetContent("下载取消");
                    }

                    @Override
                    public void onFinished(){
                        if(is_finish){
                            downNotify.SetContent("下载完成");
                        }
                    }

                    @Override
                    public void onWaiting() {
                        showToastTips("等待下载中  " + apkName);
                        downNotify.SetContent("等待下载中");
                    }

                    @Override
                    public void onStarted() {
                        showToastTips("开始下载  " + apkName);
                        downNotify.SetContent("开始下载");
                    }

                    @Override
                    public void onLoading(long total, long current, boolean isDownloading) {
                        System.out.println("正在下载中");
                        downNotify.SetContent(current, total);
                        if(total==current){
                            is_finish=true;
                        }
                    }
                });
            } catch (Exception e) {
                // If setting up the request throws, the name is freed so that a later request can
                // try again.
                e.printStackTrace();
                removeApkName();
            }
        }

        public void StartDown(String DownPath, Bitmap iconBit) {
            // The notification must exist before downLoad runs, because every callback writes to
            // downNotify.
            downNotify = new DownNotify(task_Id, apkName, iconBit);
            downLoad(DownPath);
        }

        void removeApkName() {
            // One entry is added per task, and remove(Object) drops only the first matching entry.
            if (nameList.contains(apkName)) {
                nameList.remove(apkName);
            }
        }
    }

}
