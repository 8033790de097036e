/*
 * Downloads an update package on the IntentService worker thread, checks that it is signed like
 * the installed app, and opens the system installer. onHandleIntent streams the URL into the path
 * from Config.getUpdateDownloadPath while posting started, progress and finished messages to
 * mHandler. The handler, created with the service and so run on the main thread, replaces one
 * notification under NOTIFICATION_ID_DOWNLOADING and sets the PreferenceSetting downloading flag
 * on start and clears it on finish. A finished message with arg1 1 carries the File and launches
 * the installer; unmounted storage, a thrown exception or a signature mismatch all end with arg1 0
 * and a failure notification.
 */
package com.android.wifidirect;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.android.wifidirect.notification.NotificationBase;
import com.android.wifidirect.notification.NotificationCenter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

public class UpdateDownloadService extends IntentService {

    private static final int MSG_DOWNLOAD_STARTED = 1000;
    private static final int MSG_DOWNLOAD_PROGRESS_CHANGED = 1001;
    private static final int MSG_DOWNLOAD_FINISHED = 1002;

    private NotificationManager mNotificationManager;

    /**
     * Progress step size as a fraction; 0.001 means a new notification at most once per tenth of a
     * percent.
     */
    private static final float SLOT = 0.001f; // 0-1F
    /**
     * Step index of the last progress message sent, compared with the next computed step.
     */
    private float mLastProgress;

    public UpdateDownloadService(String name) {
        super(name);
    }

    public UpdateDownloadService() {
        this("DownloadService");
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DOWNLOAD_STARTED:
                    NotificationBase.Builder startedBuilder = new NotificationBase.Builder(UpdateDownloadService.this);
                    startedBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
                    // Indeterminate bar until the first progress message arrives.
                    startedBuilder.setProgress(100, 0, true);
                    startedBuilder.setOngoing(true);
                    startedBuilder.setAutoCancel(true);
                    startedBuilder.setTicker(getString(R.string.upgrade_downloading));
                    startedBuilder.setContentTitle(getString(R.string.upgrade_downloading));
                    startedBuilder.setContentInfo("0%");
                    mNotificationManager.notify(NotificationCenter.NOTIFICATION_ID_DOWNLOADING,
                            startedBuilder.getNotification());
                    PreferenceSetting.setDownloading(UpdateDownloadService.this, true);
                    break;
                case MSG_DOWNLOAD_PROGRESS_CHANGED:
                    // arg1 holds the whole percent computed in sendProgressChanged.
                    int progress = msg.arg1;
                    NotificationBase.Builder progressBuilder = new NotificationBase.Builder(UpdateDownloadService.this);
                    progressBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
                    progressBuilder.setProgress(100, progress, false);
                    progressBuilder.setOngoing(true);
                    progressBuilder.setAutoCancel(true);
                    progressBuilder.setContentTitle(getString(R.string.upgrade_downloading));
                    progressBuilder.setContentInfo(progress + "%");
                    mNotificationManager.notify(NotificationCenter.NOTIFICATION_ID_DOWNLOADING,
                            progressBuilder.getNotification());
                    break;

                case MSG_DOWNLOAD_FINISHED:
                    // arg1 is 1 only for a download that passed the signature check.
                    boolean success = msg.arg1 == 1;
                    NotificationBase.Builder finishedBuilder = new NotificationBase.Builder(UpdateDownloadService.this);
                    finishedBuilder.setSmallIcon(android.R.drawable.stat_sys_download_done);
                    finishedBuilder.setOngoing(false);
                    finishedBuilder.setAutoCancel(true);
                    finishedBuilder.setContentTitle(getString(success ? R.string.upgrade_download_success
                            : R.string.upgrade_download_failed));
                    mNotificationManager.notify(NotificationCenter.NOTIFICATION_ID_DOWNLOADING,
                            finishedBuilder.getNotification());
                    if (success) {
                        File apkFile = (File) msg.obj;
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // A file URI with the package archive MIME type opens the installer for
                        // the downloaded file.
                        intent.setDataAndType(Uri.fromFile(apkFile),
                                "application/vnd.android.package-archive");
                        try {
                            getApplicationContext().startActivity(intent);
                        } catch (Exception e) {
                            com.java.wifiquicktrans.System.printStackTrace(e);
                        }
                        // The notification is removed only after the installer was started; on
                        // failure it stays with the failed title.
                        mNotificationManager.cancel(NotificationCenter.NOTIFICATION_ID_DOWNLOADING);
                    }
                    // The downloading flag is cleared on both outcomes.
                    PreferenceSetting.setDownloading(UpdateDownloadService.this, false);
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    protected void onHandleIntent(Intent intent) {
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        int newVersionCode = intent.getIntExtra("versionCode", -1);
        String strUrl = intent.getStringExtra("url");
        String apkName = intent.getStringExtra("apkName");

        // Posted first, so even an immediate failure shows the started notification and then the
        // failed one.
        mHandler.sendEmptyMessage(MSG_DOWNLOAD_STARTED);

        try {
            // 判断SD卡是否存在，并且是否具有读写权限
            int count = 0;
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                // 获得存储卡的路径
                String savePath = Config.getUpdateDownloadPath(this);
                File file = new File(savePath);
                File parent = file.getParentFile();
                // Creates missing parent directories so the output stream can open the file.
                if (!parent.exists()) {
                    parent.mkdirs();
                }
                File apkFile = new File(savePath);

                // 创建连接
                URL url = new URL(strUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Asking for identity encoding makes getContentLength report the byte count that
                // read delivers, not a compressed size.
                conn.setRequestProperty("Accept-Encoding", "identity");
                conn.connect();
                // 获取文件大小
                int length = conn.getContentLength();
                // 创建输入流
                InputStream is = conn.getInputStream();

                FileOutputStream fos = new FileOutputStream(apkFile);

                // 缓存
                byte buf[] = new byte[1024];

                // 写入到文件中
                while (true) {
                    // read returns -1 at end of stream, which the numread check below treats as
                    // completion.
                    int numread = is.read(buf);
                    count += numread;
                    sendProgressChanged(count, length);
                    if (numread <= 0) {
                        fos.close();
                        is.close();

                        // The check runs after both streams are closed; a mismatching file is
                        // deleted and the loop exit leads to the failure message.
                        if (!hasSameSignatureAsApp(apkFile)) {
                            apkFile.delete();
                            break;
                        }

                        Message msg = mHandler.obtainMessage(MSG_DOWNLOAD_FINISHED);
                        msg.arg1 = 1;
                        msg.obj = apkFile;
                        mHandler.sendMessage(msg);
                        // Returning skips the failure message sent after the try block.
                        return; // ignore error prompt
                    }
                    // 写入文件
                    fos.write(buf, 0, numread);
                }
            }
        } catch (Exception e) {
        }
        Message msg = mHandler.obtainMessage(MSG_DOWNLOAD_FINISHED);
        msg.arg1 = 0;
        mHandler.sendMessage(msg);
    }

    /**
     * The archive must parse, have this app's package name and carry at least one signature; then
     * the installed signatures must match it in count and order through Arrays.equals. Any miss,
     * including this package not being found, gives false.
     */
    private boolean hasSameSignatureAsApp(File apkFile) {
        PackageManager pm = getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(),
                PackageManager.GET_SIGNATURES);
        if (archive == null || !getPackageName().equals(archive.packageName)
                || archive.signatures == null || archive.signatures.length == 0) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(getPackageName(),
                    PackageManager.GET_SIGNATURES);
            return installed.signatures != null
                    && Arrays.equals(installed.signatures, archive.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * For example 512000 of 1024000 bytes gives progress 0.5, step 500 and arg1 50; a message is
     * sent only when the step changes. Each call with a known size also sleeps about 5 ms, which
     * slows the copy loop.
     */
    private void sendProgressChanged(long count, long size) {
        // Without a content length (-1) no share of the download is known, so none is shown.
        if (size <= 0) {
            return;
        }
        float progress = (float) count / size;
        int progressStep = (int) (progress / SLOT);

        if (progressStep != mLastProgress) {
            mLastProgress = progressStep;
            Message msg = mHandler.obtainMessage(MSG_DOWNLOAD_PROGRESS_CHANGED);
            msg.arg1 = (int) (progress * 100);
            mHandler.sendMessage(msg);
        }

        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            com.java.wifiquicktrans.System.printStackTrace(e);
        }
    }
}
