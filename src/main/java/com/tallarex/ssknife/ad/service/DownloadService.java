/*
 * Runs APK downloads in the background and mirrors their state in status-bar notifications.
 * onStartCommand reads an AdResponse from the intent and starts a DownloadTask, giving it this
 * service's handler. The task then posts 65538 (start), 65539 (progress), 65540 (finished) and
 * 65541 (failed) messages, and the handler rewrites one shared notification builder for each. A
 * broadcast receiver turns a note intent into a 65542 message, which looks up the stored name and
 * notification id for that package. The receivers registered in onCreate stay registered until
 * onDestroy.
 */
package com.tallarex.ssknife.ad.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.tallarex.ssknife.ad.data.AdResponse;
import com.tallarex.ssknife.ad.util.AppPrefs;
import com.tallarex.ssknife.ad.util.UtFileProvider;
import com.tallarex.ssknife.ad.view.NoteActivity;
import com.tallarex.ssknife.high.R;

import java.io.File;
import java.util.List;

public class DownloadService extends Service {

    // Variables for download and progress notification in status bar
    Messenger messenger;
    Context context;
    /**
     * DownloadTask reads and increments this counter so each download gets its own notification
     * id, starting at 1000. The same id is later stored per package, so the install notification
     * replaces the download one.
     */
    static public int nextNotificationId = 1000;
    Notification notification;
    NotificationManager notificationManager;
    NotificationCompat.Builder builder;
    
    NoteReceiver receiver;
    ActivateReceiver installReceiver;
    
    AdResponse adResponse;

    // Handler for the download thread, we can post progress messages to it
   
    private Handler handler = new Handler() {
        // The handler is built with the no-argument constructor while the service is created, so
        // it runs on that thread's looper. All notification work therefore happens on one thread,
        // even though DownloadTask posts from background threads.
        public void handleMessage(Message msg) {
            // arg1 carries the notification id for the download cases. 65542 ignores it and takes
            // its id from preferences instead.
            int tid = msg.arg1;
            int progress = msg.arg2;
            Bundle b = msg.getData();
            String name = b.getString("name");

            switch (msg.what) {
            case 65538: { // download started
                showStartNotification(name);
                notificationManager.notify(tid, notification);
                break;
            }
            case 65539: { // download progress
                // The task sends -1 when neither size is known, and 0 at the very start. Either
                // way the bar is left as it was and only a generic text is shown.
                if(progress>0){                	
                	builder.setProgress(100, progress, false);
                	builder.setContentTitle("下载中:"+name).setContentText("下载进度:"+progress+"%");
                }else{
                	builder.setContentTitle("下载中:"+name).setContentText("应用下载中...");
                }
                
            	notification=builder.build();
            	notificationManager.notify(tid, notification);
                break;
            }
            case 65540: { // download finished
            	// Drops any progress update still queued, so it cannot overwrite the finished
            	// notification afterwards.
            	if(handler.hasMessages(65539)){
            		 handler.removeMessages(65539);
            	}
            	String filePath = b.getString("filepath");
            	
            	builder.setContentTitle("下载完成:"+name).setContentText("点击安装").setProgress(100, 100, false).setAutoCancel(true);
         	
            	
            	Intent intent=new Intent(Intent.ACTION_VIEW);  
            	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        		// Above API 23 the file is exposed through a content URI with a temporary read
        		// grant instead of a file URI. The installer opens only when the user taps the
        		// notification.
        		if(Build.VERSION.SDK_INT > 23){
            	//安装意图
        			File file = new File(filePath);
                	//获取文件uri地址
        			Uri contentUri = UtFileProvider.getUriForFile(context, "ut.high.application.fileprovider", file);
        			//添加临时权限标记
		            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		            //设置安装的路径
		            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        		}else{
        			
        			intent.setDataAndType(Uri.fromFile(new File(filePath)),  
                             "application/vnd.android.package-archive");  
        		}
            	
            	PendingIntent pi = PendingIntent.getActivity(context, 0, intent, 0); 
            	notification=builder.setContentIntent(pi).build();
            	notificationManager.notify(tid, notification);   
            	
            	break;
            }
            case 65541: { // download failed
            	builder.setContentTitle("下载出错:"+name).setContentText("下载出错").setAutoCancel(true);
            	
            	notification=builder.build();
            	notificationManager.notify(tid, notification); 
            	
            	break;
            }
            case 65542:{ // package installed
            	try{
            		// The bundle "name" here is a package name. The title comes from the display
            		// name stored under apps_name and the id from apps_note, both written by
            		// DownloadTask after a successful download. Reusing that id replaces the
            		// finished-download notification. Any exception, such as a missing or
            		// non-numeric id, is caught and nothing is shown.
            		String pkg = AppPrefs.getValue(context, "apps_name", name);
            		builder.setContentTitle("安装完成:"+pkg).setContentText("点击打开").setProgress(100, 0, false).setAutoCancel(true);
            		Intent intent = new Intent(context, NoteActivity.class);
            		intent.putExtra("pkg", name);
            		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            		String noteid = AppPrefs.getValue(context, "apps_note", name);
                	PendingIntent pi = PendingIntent.getActivity(context, Integer.valueOf(noteid), intent, 0); 
                	notification=builder.setContentIntent(pi).build();
                	notificationManager.notify(Integer.valueOf(noteid), notification);   
            	}catch (Exception e) {
            		
            	}        	        	
            	break;
            }
                
            }
        }
    };

    // Called when service is created by OS
    public void onCreate() {
        super.onCreate();
        context=this;
        receiver = new NoteReceiver();
        IntentFilter filter = new IntentFilter();  
        filter.addAction("com.ut.activate.intent.note");
        // NoteReceiver acts only on the note action. Connectivity broadcasts reach it but do not
        // pass its action check.
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);//添加系统网络变化监听
        registerReceiver(receiver, filter); 
        installReceiver = new ActivateReceiver();
        IntentFilter installFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        // Package-added broadcasts carry a package: data URI, so the filter needs this scheme to
        // match them.
        installFilter.addDataScheme("package");
        registerReceiver(installReceiver, installFilter);
        Log.w("onCreate", "Start new download Service");
    }

	private class NoteReceiver extends BroadcastReceiver{
        
        @Override
        public void onReceive(Context context, Intent intent) {
        	
        	if ("com.ut.activate.intent.note".equals(intent.getAction())){
        		
        		String pkg = intent.getStringExtra("pkg");
        		// The receiver forwards to the handler instead of notifying here, so the install
        		// update shares the same builder and thread as the download updates.
        		if(handler!=null){
        			Message msg = Message.obtain();
                    msg.what = 65542;
                    msg.arg1 = -1;
                    msg.arg2 = 100;
                    Bundle b = new Bundle();
                    b.putString("name", pkg);
                    msg.setData(b);
                    handler.sendMessage(msg);
        		}
        	}        
        }
    }
    
  
    public IBinder onBind(Intent i) {
        return null;
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.w("onStartCommand", "Start new download Service");
        // A null intent or a missing "key" extra stops only this start id and asks the system not
        // to recreate the service for it.
        if (intent == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        String key = intent.getStringExtra("key");
        if (TextUtils.isEmpty(key) ) {
        	Log.w("", "Failto Start new download Service");
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        
        messenger=(Messenger) intent.getExtras().get("messenger");
        adResponse = (AdResponse)intent.getSerializableExtra("ad_domain");

        // The four report lists go in fixed positions that DownloadTask relies on: start, done,
        // install, active.
        new DownloadTask(this,  adResponse.getDownloadUrl(), adResponse.getFileName(), adResponse.getDisplayName(), adResponse.getTotalSize(),messenger, handler).execute(new List[]{adResponse.getStartReportUrls(), adResponse.getDoneReportUrls(), adResponse.getInstallReportUrls(), adResponse.getActiveReportUrls()});
        return super.onStartCommand(intent, flags, startId);
    }
    
    public void onDestroy() {
        super.onDestroy();
        // The receivers registered in onCreate are unregistered here, so they do not outlive the
        // service.
        if(receiver != null){
        	unregisterReceiver(receiver);//注销监听
        }
        unregisterReceiver(installReceiver);
    }

    // Prepare the progress notification for this download
    private void showStartNotification(String name) {
        notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. Older versions ignore the channel id
        // given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            
            NotificationChannel mChannel = new NotificationChannel("notification_med", "simple", NotificationManager.IMPORTANCE_DEFAULT);
        
            notificationManager.createNotificationChannel(mChannel);
        }
        
        // This builder replaces any previous one, and the fields set here are the base for the
        // later progress, finished and failed updates.
        builder  = new NotificationCompat.Builder(context, "notification_med");
        builder.setContentTitle("开始下载:"+name)
        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.note_def))
        .setSmallIcon(R.drawable.note_def)
        .setDefaults(Notification.DEFAULT_LIGHTS)
        .setPriority(Notification.PRIORITY_MAX)
        .setAutoCancel(false)
        .setContentText("下载进度:0%")
        .setProgress(100, 0, false);
        notification=builder.build();
    }
}
